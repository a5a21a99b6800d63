/*
 * Drives the material and plan scope relation form plugin through an in-memory form view and
 * checks what the form does to fields, entry rows, mandatory flags, lookups and messages. Before
 * each test, the example data is loaded and then extended by extraData, so every test starts from
 * a fresh store. Each test sets values through the model, opens lookups or answers confirms
 * through the view, and compares the results against fixed ids and message texts. The helpers set,
 * ids, must and offered wrap those model and view calls so that each result comes back as a plain
 * list.
 */
package kd.mpscmm.msplan.formplugin.planscope;

import static kd.mpscmm.msplan.example.ExampleData.CHILD_BOUGHT;
import static kd.mpscmm.msplan.example.ExampleData.INV_ORG;
import static kd.mpscmm.msplan.example.ExampleData.LOCATION;
import static kd.mpscmm.msplan.example.ExampleData.MADE_PART;
import static kd.mpscmm.msplan.example.ExampleData.ORG;
import static kd.mpscmm.msplan.example.ExampleData.PLAN_SCOPE;
import static kd.mpscmm.msplan.example.ExampleData.WAREHOUSE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.FieldEdit;
import kd.bos.servicehelper.DataStore;
import kd.mpscmm.msplan.example.ExampleData;

/**
 * The material and plan scope relation form: dependent fields, material plan check and confirm,
 * mandatory flags and the narrowed lookups, on the example data plus the rows the lookups read.
 */
class MatPlanScopRelaPluginTest {
    /**
     * A second warehouse, created in extraData with a single location row pointing at LOC2.
     */
    private static final long WH2 = 620L;
    private static final long LOC2 = 630L;
    /**
     * A material whose two material plan rows in extraData both fail the check that the refusal
     * test expects.
     */
    private static final long NO_PLAN = 104L;
    /**
     * Compared by equality with getConfirmMessages, so any change to this text breaks two tests.
     */
    private static final String CONFIRM = "修改“物料编码”会清空分录值，确定操作吗？";

    private FormView view;
    private IDataModel model;

    @BeforeEach
    void setUp() {
        // Must run before extraData, which fetches the ORG, INV_ORG and WAREHOUSE rows through
        // DataStore.get.
        ExampleData.load();
        extraData();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("msplan_matplanscoprela");
        view = FormView.openNew(p, new MatPlanScopRelaPlugin());
        model = view.getModel();
        // Every test starts with ORG as the create org, and the lookup and material plan
        // expectations below assume it.
        model.setValue("createorg", ORG);
    }

    @Test
    void parentChangeClearsDependants() {
        set("planscope", PLAN_SCOPE, "in_storage_warehouse", WAREHOUSE, "in_storage_shipping", LOCATION,
                "supplier_org", INV_ORG, "supplier_warehouse", WAREHOUSE, "supplier_shipping", LOCATION);
        // Changing the supplier org from INV_ORG to ORG leaves the org set but empties both fields
        // beneath it.
        model.setValue("supplier_org", ORG);
        assertEquals(Arrays.asList(ORG, null, null), ids("supplier_org", "supplier_warehouse", "supplier_shipping"));
        set("supplier_warehouse", WAREHOUSE, "supplier_shipping", LOCATION, "supplier_warehouse", WH2);
        assertEquals(Arrays.asList(ORG, WH2, null), ids("supplier_org", "supplier_warehouse", "supplier_shipping"));
        // Clearing the in-storage warehouse empties its org and location but keeps the plan scope
        // above it.
        model.setValue("in_storage_warehouse", null);
        assertEquals(Arrays.asList(PLAN_SCOPE, null, null, null), ids("planscope", "in_storage_org",
                "in_storage_warehouse", "in_storage_shipping"));
        set("in_storage_warehouse", WAREHOUSE, "in_storage_shipping", LOCATION, "planscope", null);
        assertEquals(Arrays.asList(null, null, null), ids("in_storage_org", "in_storage_warehouse",
                "in_storage_shipping"));
    }

    @Test
    void inStorageWarehouseFillsOrgFromPlanScopeWarehouse() {
        // No plan scope is set in this test, yet the org is still expected to be INV_ORG.
        model.setValue("in_storage_warehouse", WAREHOUSE);
        assertEquals(List.of(INV_ORG), ids("in_storage_org"));
    }

    @Test
    void materialFillsAttributeAndChangeConfirmedClearsRows() {
        model.setValue("material", MADE_PART);
        assertEquals("10030", model.getValue("materialattr"));
        assertEquals(List.of(), view.getConfirmMessages()); // a first choice asks nothing
        view.addRow("entrymatplanscop");
        view.addRow("entrymatplanscop");
        // Two rows now exist, so this change asks for confirmation, and the attribute is already
        // switched before any answer.
        model.setValue("material", CHILD_BOUGHT);
        assertEquals("10040", model.getValue("materialattr"));
        assertEquals(List.of(CONFIRM), view.getConfirmMessages());
        // Yes removes both rows and keeps the new material, and emptying the rows raises no
        // further confirm.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, model.getEntryRowCount("entrymatplanscop"));
        assertEquals(List.of(CHILD_BOUGHT), ids("material"));
        assertEquals(1, view.getConfirmMessages().size());
    }

    @Test
    void cancelledMaterialChangePutsOldMaterialBackWithoutNewConfirm() {
        model.setValue("material", CHILD_BOUGHT);
        view.addRow("entrymatplanscop");
        model.setValue("material", MADE_PART);
        // Cancel restores the previous material and attribute and keeps the row, and putting the
        // old value back must not ask again.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(List.of(CHILD_BOUGHT), ids("material"));
        assertEquals("10040", model.getValue("materialattr"));
        assertEquals(1, model.getEntryRowCount("entrymatplanscop"));
        assertEquals(1, view.getConfirmMessages().size());
        model.setValue("material", MADE_PART); // the rejected material can be chosen again
        assertEquals(2, view.getConfirmMessages().size());
    }

    @Test
    void materialWithoutAuditedEnabledPlanOfCreateOrgIsRefused() {
        // its plans: one of the create org not audited, one audited of another org
        model.setValue("material", MADE_PART);
        // Refused after MADE_PART was accepted: material and attribute are emptied rather than set
        // back to MADE_PART.
        model.setValue("material", NO_PLAN);
        assertEquals(List.of("“创建组织”下未维护“已审核”、“可用”的“物料计划信息”，不允许新增“物料与计划范围关系表”。"),
                view.getErrorNotifications());
        assertNull(model.getValue("material"));
        assertNull(model.getValue("materialattr"));
        model.setValue("material", NO_PLAN); // refused again when chosen straight away
        // Error notifications accumulate, so the second refusal makes the count two.
        assertEquals(2, view.getErrorNotifications().size());
        assertNull(model.getValue("material"));
    }

    @Test
    void interAssistAndPlanTypeSetMandatoryFields() {
        model.setValue("is_inter_assist", true);
        assertEquals(List.of(true), must("inter_assist_type"));
        model.setValue("inter_assist_type", 751L);
        // Turning the flag off also empties the type chosen while it was on.
        model.setValue("is_inter_assist", false);
        assertEquals(List.of(false), must("inter_assist_type"));
        assertNull(model.getValue("inter_assist_type"));
        // Plan type A makes only reorder mandatory, and switching to B moves the flags to max and
        // min.
        model.setValue("plantype", "A");
        assertEquals(List.of(true, false, false), must("reorder", "max", "min"));
        model.setValue("plantype", "B");
        assertEquals(List.of(false, true, true), must("reorder", "max", "min"));
    }

    @Test
    void operatorPlanScopeAndSupplierOrgLookupsAreNarrowed() {
        // Of users 801 to 804, only 801 is offered: 802 sits on a PUR line, 803 in a group of
        // INV_ORG, and 804 in a group whose enable is "0".
        assertEquals(List.of(801L), offered("operator"));
        // The scopes 701 and 702 added in extraData are not offered.
        assertEquals(List.of(PLAN_SCOPE), offered("planscope"));
        // Org 3, whose fisinventory is false, is left out.
        assertEquals(List.of(ORG, INV_ORG), offered("supplier_org"));
    }

    @Test
    void supplierOrgLookupLeavesOutCreateOrgThatIsNoInventoryOrg() {
        // Flipping ORG's own inventory flag removes it from the list that the previous test
        // expects.
        DataStore.get("bos_org", ORG).set("fisinventory", Boolean.FALSE);
        assertEquals(List.of(INV_ORG), offered("supplier_org"));
    }

    @Test
    void warehouseAndLocationLookupsAreNarrowedByTheirParents() {
        set("planscope", PLAN_SCOPE, "in_storage_warehouse", WAREHOUSE, "supplier_org", INV_ORG,
                "supplier_warehouse", WH2);
        assertEquals(List.of(WH2), offered("supplier_warehouse"));
        // LOC2 is the only location on WH2's entry row.
        assertEquals(List.of(LOC2), offered("supplier_shipping"));
        assertEquals(List.of(WAREHOUSE), offered("in_storage_warehouse"));
        assertEquals(List.of(LOCATION), offered("in_storage_shipping"));
    }

    @Test
    void interAssistTypeLookupFollowsMaterialAttribute() {
        model.setValue("material", CHILD_BOUGHT);
        // 752, 753 and 754 each differ from 751 in exactly one of createorg, type or enable, and
        // none of them is ever offered.
        assertEquals(List.of(751L), offered("inter_assist_type"));
        model.setValue("material", MADE_PART);
        assertEquals(List.of(750L, 751L), offered("inter_assist_type"));
    }

    @Test
    void lookupsRefuseWhileTheirParentIsEmpty() {
        // Every lookup is opened with its parent still empty, so each returns null and adds one
        // error.
        for (String key : new String[] {"supplier_warehouse", "supplier_shipping", "in_storage_warehouse",
            "in_storage_shipping", "inter_assist_type"}) {
            assertNull(offered(key), key);
        }
        // The errors appear in the same order as the keys above.
        assertEquals(List.of("请先选择“供货组织”。", "请先选择“供货仓库”。", "请先填写“计划范围”。", "请先选择“入库仓库”。",
                "请先填写“物料编码”。"), view.getErrorNotifications());
    }

    /** Sets the key/value pairs in order. */
    private void set(Object... keyValues) {
        // Pairs are applied in order, because each setValue may clear fields set earlier; an odd
        // count throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            model.setValue((String) keyValues[i], keyValues[i + 1]);
        }
    }

    /** The ids of the referenced values (null when empty). */
    private List<Object> ids(String... keys) {
        // Stream.toList accepts null elements, so empty fields stay as nulls in the result, and a
        // non-reference value fails the cast.
        return Arrays.stream(keys).map(k -> (DynamicObject) model.getValue(k))
                .map(o -> o == null ? null : o.getPkValue()).toList();
    }

    /** The mandatory flags of the fields. */
    private List<Boolean> must(String... keys) {
        // Throws ClassCastException if the control is not a FieldEdit.
        return Arrays.stream(keys).map(k -> ((FieldEdit) view.getControl(k)).isMustInput()).toList();
    }

    /** The ids the lookup offers, or null when it is refused. */
    private List<Object> offered(String key) {
        // A null result means the lookup was refused, which differs from an empty list.
        List<DynamicObject> rows = view.openF7(key);
        return rows == null ? null : rows.stream().map(DynamicObject::getPkValue).toList();
    }

    /** Users in demand groups, a second warehouse and plan scopes, warehouse setups, collaboration types. */
    private static void extraData() {
        // Both rows come from ExampleData.load, which must already have run.
        DynamicObject org = DataStore.get("bos_org", ORG);
        DynamicObject inv = DataStore.get("bos_org", INV_ORG);
        // Org 3 is not an inventory org and serves as the negative case for the supplier org
        // lookup.
        DataStore.add("bos_org", 3L, "masterid", 3L, "fisinventory", Boolean.FALSE);
        DataStore.add("bos_org_relation", 1L, "fromorg", org, "toorg", inv, "fromviewtype", "04", "toviewtype", "05");
        // Index 0 is left unused, so u[i] has id 800 + i.
        DynamicObject[] u = new DynamicObject[5];
        for (int i = 1; i < 5; i++) {
            u[i] = DataStore.add("bos_user", 800L + i, "name", "User " + i);
        }
        // Group 900 belongs to ORG and is enabled, with one MRP line and one PUR line; 910 and 920
        // each vary one condition.
        DataStore.add("mpdm_demandgroup", 900L, "createorg", org, "enable", "1", "entryentity", new DynamicObject[] {
            DataStore.row(901L, "operator", u[1], "businessarea", "MRP"),
            DataStore.row(902L, "operator", u[2], "businessarea", "PUR")});
        DataStore.add("mpdm_demandgroup", 910L, "createorg", inv, "enable", "1", "entryentity",
                new DynamicObject[] {DataStore.row(911L, "operator", u[3], "businessarea", "MRP")});
        DataStore.add("mpdm_demandgroup", 920L, "createorg", org, "enable", "0", "entryentity",
                new DynamicObject[] {DataStore.row(921L, "operator", u[4], "businessarea", "MRP")});

        DynamicObject wh = DataStore.get("bd_warehouse", WAREHOUSE);
        // WH2 is its own master, with one location row whose location is created inline.
        DynamicObject wh2 = DataStore.add("bd_warehouse", WH2, "masterid", WH2, "number", "WH-02", "entryentity",
                new DynamicObject[] {DataStore.row(621L, "location", DataStore.add("bd_location", LOC2))});
        DynamicObject scope1 = DataStore.add("msplan_planscope", 701L, "masterid", 701L, "createorg", org);
        DynamicObject scope2 = DataStore.add("msplan_planscope", 702L, "masterid", 702L, "createorg", inv);
        // Scope 701's link to WH2 is disabled, while scope 702's link for INV_ORG below is
        // enabled.
        DataStore.add("msplan_planscope_whs", 720L, "createorg", org, "planscope", scope1, "warehouse", wh2,
                "invorg", org, "enable", "0");
        DataStore.add("msplan_planscope_whs", 730L, "createorg", inv, "planscope", scope2, "warehouse", wh2,
                "invorg", inv, "enable", "1");
        // Three setups with different org and initstatus combinations, all sharing the fixed
        // startstatus and enable from whSetup.
        whSetup(740L, INV_ORG, wh2, "B");
        whSetup(741L, INV_ORG, wh, "A");
        whSetup(742L, ORG, wh, "B");

        // 750 and 751 differ only in type; the last three vary org, status and enable from 751.
        collabType(750L, "A", org, "C", "1");
        collabType(751L, "B", org, "C", "1");
        collabType(752L, "B", inv, "C", "1");
        collabType(753L, "B", org, "A", "1");
        collabType(754L, "B", org, "C", "0");

        // The material has no attribute of its own; only its plan rows carry one.
        DynamicObject noPlan = DataStore.add("bd_material", NO_PLAN, "masterid", NO_PLAN, "number", "M-104");
        DataStore.add("mpdm_materialplan", 304L, "createorg", org, "masterid", noPlan, "status", "A", "enable", "1",
                "materialattr", "10030");
        DataStore.add("mpdm_materialplan", 305L, "createorg", inv, "masterid", noPlan, "status", "C", "enable", "1",
                "materialattr", "10030");
    }

    /**
     * Only id, org, warehouse and initstatus vary between calls; startstatus is always "B" and
     * enable is always "1".
     */
    private static void whSetup(long id, long org, DynamicObject warehouse, String initStatus) {
        DataStore.add("im_warehousesetup", id, "org", org, "warehouse", warehouse, "initstatus", initStatus,
                "startstatus", "B", "enable", "1");
    }

    /**
     * The number is derived from the id, so 750 gives "CT-750".
     */
    private static void collabType(long id, String type, DynamicObject org, String status, String enable) {
        DataStore.add("mpdm_inter_collabortype", id, "number", "CT-" + id, "type", type, "createorg", org,
                "status", status, "enable", enable);
    }
}
