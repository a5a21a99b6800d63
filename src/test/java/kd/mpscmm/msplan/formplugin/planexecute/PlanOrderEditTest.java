/*
 * Drives the plan order edit plug-in through the host's FormView. Each test reloads the example
 * data, may alter store rows, opens a new, existing or copied order, and types values. It then
 * checks the fields, rows, enabled and visible states, mandatory flags, tips and lookups that
 * result. open, reopen and copy replace the shared view and model, and the instance helpers act on
 * the last one opened. Rows added here follow the example's numbering: a material's plan is at its
 * id plus 200 and its manufacturing info at its id plus 100.
 */
package kd.mpscmm.msplan.formplugin.planexecute;

import static java.time.DayOfWeek.FRIDAY;
import static java.time.DayOfWeek.SATURDAY;
import static java.time.DayOfWeek.SUNDAY;
import static java.time.DayOfWeek.WEDNESDAY;
import static kd.mpscmm.msplan.example.ExampleData.BOM;
import static kd.mpscmm.msplan.example.ExampleData.CHILD_BOUGHT;
import static kd.mpscmm.msplan.example.ExampleData.CHILD_MADE;
import static kd.mpscmm.msplan.example.ExampleData.INV_ORG;
import static kd.mpscmm.msplan.example.ExampleData.MADE_PART;
import static kd.mpscmm.msplan.example.ExampleData.ORG;
import static kd.mpscmm.msplan.example.ExampleData.PLANNER;
import static kd.mpscmm.msplan.example.ExampleData.SUBSTITUTE;
import static kd.mpscmm.msplan.example.ExampleData.day;
import static kd.mpscmm.msplan.example.ExampleData.toDate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.DataStore;
import kd.mpscmm.msplan.example.ExampleData;

/**
 * Tests of the plan order form through the host's part: opening, typing values, rows,
 * operations, tabs and lookups.
 */
class PlanOrderEditTest {
    /**
     * Set by open, reopen and copy. The instance helpers always read the view opened last.
     */
    private FormShowParameter param;
    private PlanOrderEdit plugin;
    private FormView view;
    private IDataModel model;

    /**
     * Tests change store rows, so the data set is reloaded before each one.
     */
    @BeforeEach
    void setUp() {
        ExampleData.load();
    }

    @Test
    void openingFromAMenuTakesCaptionAndLockedTypeAndStartsCleared() {
        // Each menu order type with the caption it must give.
        String[][] cases = {{"10030", "自制计划建议"}, {"10040", "外购计划建议"}, {"10050", "委外计划建议"}};
        for (String[] c : cases) {
            open(c[0], null);
            assertEquals(c[1], param.getCaption());
            // The type comes from the menu, and the field is then locked.
            assertEquals(c[0], model.getValue("ordertype"));
            assertEquals(Boolean.FALSE, view.isEnable("ordertype"));
            // Taking the type set an unfold date; the new order is then cleared.
            assertNull(model.getValue("unfoldbomdate"));
        }
    }

    @Test
    void choosingMaterialFillsTheOrderFromItsPlan() {
        // Tags are put on the plan before opening, so the test can see them copied to the order.
        plan(MADE_PART).set("plantags", "T1");
        open("10030", MADE_PART);
        assertEquals("T1", model.getValue("plantags"));
        // Plan 300 is MADE_PART + 200. The order date is today because no date was typed.
        assertEquals(MADE_PART + 200, id("materialplanid"));
        assertEquals(new BigDecimal("0.95"), model.getValue("yield"));
        assertEquals(PLANNER, id("planpersonid"));
        assertEquals(10L, id("unit"));
        assertEquals("10030", model.getValue("materialattr"));
        assertEquals(day(0), model.getValue("orderdate"));
        assertEquals(BOM, id("bom"));
        // A hand row is added so the test can see the org change keep it while the substitutes go.
        view.addRow("entryentity");
        // Changing the org clears material, BOM and unfold date without raising the
        // empty-unfold-date tip.
        model.setValue("proorpurorg", INV_ORG);
        assertNull(model.getValue("material"));
        assertNull(model.getValue("bom"));
        assertNull(model.getValue("unfoldbomdate"));
        assertEquals(List.of(1, 0), List.of(model.getEntryRowCount("entryentity"), model.getEntryRowCount("copentry")));
        assertFalse(view.getTipNotifications().contains("展BOM时间不能为空。"));
    }

    @Test
    void bomBuildsOrderRowsAndSubstitutesAndClearingKeepsHandRows() {
        // A child valid only later is left out.
        bomRows(BOM).add(DataStore.row(503L, "entrymaterial", mft(CHILD_MADE), "entryvaliddate", day(30)));
        open("10030", MADE_PART);
        LocalDate fri = next(FRIDAY);
        model.setValue("orderdate", toDate(fri));
        // Expected: 10 × 2 / 1 = 20.00 standard, and 20 × 1.05 = 21.00 required, so loss is 1.00.
        // Row 502 is 1/4 = 0.25 whatever the quantity, and its fixed scrap of 1 gives 1.25
        // required.
        assertEquals("B 101 20.00 21.00 1.00", row(0));
        assertEquals("B 102 0.25 1.25 1.00", row(1));
        assertEquals(2, model.getEntryRowCount("entryentity"));
        DynamicObject first = model.getEntryRowEntity("entryentity", 0);
        // The start date is the Tuesday four days on. Row 501, with lead time 0, is required that
        // day; row 502, with lead time 1, on Wednesday.
        assertEquals(toDate(fri.plusDays(4)), first.getDate("entryrequiredate"));
        assertEquals(toDate(fri.plusDays(5)), model.getEntryRowEntity("entryentity", 1).getDate("entryrequiredate"));
        assertEquals(ORG, first.getLong("entrysupplyorg"));
        assertEquals("B", first.getString("wastagerateformula"));
        DynamicObject sub = model.getEntryRowEntity("copentry", 0);
        assertEquals(SUBSTITUTE, sub.getLong("copentrymaterial"));
        // 0.25 per unit × 10 = 2.50.
        assertEquals("2.50", sub.getBigDecimal("copentryallqty").toPlainString());
        // 450 is the BOM's own ECN in the data set.
        assertEquals(450L, id("ecnversion"));
        assertEquals(Boolean.TRUE, view.isVisible("advconap"));

        view.addRow("entryentity");
        // Clearing the BOM leaves only the hand row, whose mode is empty, and drops the
        // substitutes and the ECN.
        model.setValue("bom", null);
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertNull(model.getEntryRowEntity("entryentity", 0).getString("entrymode"));
        assertEquals(0, model.getEntryRowCount("copentry"));
        assertNull(model.getValue("ecnversion"));
        assertEquals(Boolean.FALSE, view.isVisible("advconap"));
    }

    @Test
    void dateChainCountsWorkingDaysFromAFriday() {
        open("10030", MADE_PART);
        LocalDate fri = next(FRIDAY);
        model.setValue("orderdate", toDate(fri));
        // Preprocessing 1.2 -> 2 working days, fixed lead time 3, inspection 1.
        assertEquals(toDate(fri.plusDays(4)), model.getValue("startdate"));
        assertEquals(toDate(fri.plusDays(7)), model.getValue("enddate"));
        assertEquals(toDate(fri.plusDays(10)), model.getValue("availabledate"));
        // A purchased part's available date is not moved to a working day.
        open("10040", CHILD_BOUGHT);
        model.setValue("availabledate", toDate(next(SATURDAY)));
        assertEquals(toDate(next(SATURDAY)), model.getValue("availabledate"));
    }

    @Test
    void orderQuantityRebuildsRowsUnlockedAndRescalesThemLocked() {
        // Row 502 gets replace plan 570 with method A before opening, so the order builds the row
        // with it.
        bomRows(BOM).get(1).set("entryreplaceplan", DataStore.add("mpdm_replaceplan", 570L, "replacemethod", "A"));
        open("10030", MADE_PART);
        model.setValue("entryscraprate", new BigDecimal("0.1"), 0);
        // With a hand scrap rate of 0.1: 20 × 1.1 = 22.00.
        assertEquals("B 101 20.00 22.00 2.00", row(0));
        // Unlocked, the quantity change rebuilds the rows from the BOM, so row 501 is back at 5%:
        // 40 × 1.05 = 42.00.
        model.setValue("orderqty", 20);
        assertEquals("B 101 40.00 42.00 2.00", row(0));
        assertEquals("B 102 0.50 1.50 1.00", row(1)); // the replace-plan row is rescaled 0.25 x 20 / 10

        // Locked, the rows are kept and rescaled. Row 501 keeps the 0.1 rate, so 60 × 1.1 = 66.00.
        // Row 502 goes 0.50 × 30 / 20 = 0.75. The substitute is 0.25 × 30 = 7.50.
        model.setValue("materiallock", true);
        model.setValue("entryscraprate", new BigDecimal("0.1"), 0);
        model.setValue("orderqty", 30);
        assertEquals("B 101 60.00 66.00 6.00", row(0));
        assertEquals("B 102 0.75 1.75 1.00", row(1));
        assertEquals("7.50", model.getEntryRowEntity("copentry", 0).getBigDecimal("copentryallqty").toPlainString());
    }

    @Test
    void handRowTakesItsPlanAndItsRequiredDateStaysBetweenStartAndEnd() {
        // CHILD_MADE's plan gets a 10% wastage rate, while material 150 below has no plan at all.
        plan(CHILD_MADE).set("wastagerate", new BigDecimal("0.1"));
        DataStore.add("bd_material", 150L, "masterid", 150L, "number", "NO-PLAN");
        open("10030", MADE_PART);
        LocalDate wed = next(WEDNESDAY);
        model.setValue("orderdate", toDate(wed));
        // The new row 2 is required on the start date, Friday, which is two working days after
        // Wednesday.
        view.invokeOperation("newentry");
        assertEquals(toDate(wed.plusDays(2)), model.getValue("entryrequiredate", 2));
        // Focus stays on row 0 while row 2 is typed into. Row 2 must get plan 302 while row 0
        // keeps 301.
        model.setEntryCurrentRowIndex("entryentity", 0);
        model.setValue("entrymaterial", CHILD_MADE, 2);
        DynamicObject hand = model.getEntryRowEntity("entryentity", 2);
        assertEquals(List.of(CHILD_MADE + 200, CHILD_BOUGHT + 200), List.of(hand.getLong("entrymaterialplanid"),
            model.getEntryRowEntity("entryentity", 0).getLong("entrymaterialplanid")));
        assertEquals(10L, hand.getLong("entryunit"));
        assertEquals("B", hand.getString("wastagerateformula"));
        assertEquals(new BigDecimal("0.1"), hand.getBigDecimal("entryscraprate"));
        assertEquals(ORG, hand.getLong("entrysupplyorg"));
        // A material without a plan is refused: the row's material and unit are emptied and a tip
        // is raised.
        model.setValue("entrymaterial", 150L, 2);
        assertNull(hand.get("entrymaterial"));
        assertNull(hand.get("entryunit"));
        assertTrue(view.getTipNotifications().contains("无物料计划信息，请先维护后再新增。"));

        // Mode A opens the material for editing, and mode B locks the quantity numerator.
        model.setValue("entrymode", "A", 2);
        assertEquals(Boolean.TRUE, view.isEnable("entrymaterial", 2));
        model.setValue("entrymode", "B", 2);
        assertEquals(Boolean.FALSE, view.isEnable("entryqtynumerator", 2));

        // Start is Friday, end the next Wednesday: a Saturday snaps to Monday, a later day is refused.
        model.setValue("entryrequiredate", toDate(wed.plusDays(3)), 2);
        // The Saturday wed+3 moves to the Monday wed+5.
        assertEquals(toDate(wed.plusDays(5)), hand.getDate("entryrequiredate"));
        model.setValue("entryrequiredate", toDate(wed.plusDays(30)), 2);
        assertEquals(toDate(wed.plusDays(5)), hand.getDate("entryrequiredate"));
        // Row index 2 is named as the third row in the tip.
        assertTrue(view.getTipNotifications().contains("订单物料第3行，需求日期不在计划开始时间和计划完成时间之间。"));
    }

    @Test
    void auxiliaryPropertyAndConfiguredCodePickTheBom() {
        // Material 120 has one plan-affecting auxiliary key, color. So the property becomes
        // mandatory, and no BOM is picked until it is set.
        material(120L, "10030", "auxptyentry",
            new DynamicObject[] {DataStore.row(1L, "auxpty", "color", "isaffectplan", true)});
        bom(520L, 120L, "auxproperty", DataStore.add("bd_auxproperty", 530L, "value", "{\"color\":\"red\"}"));
        bom(521L, 120L, "auxproperty", DataStore.add("bd_auxproperty", 531L, "value", "{\"color\":\"blue\",\"s\":5}"));
        DataStore.add("bd_auxproperty", 532L, "value", "{\"color\":\"blue\"}");
        open("10030", 120L);
        assertTrue(mustInput("auxproperty"));
        assertNull(model.getValue("bom"));
        // Property 530 belongs to BOM 520 itself, which makes it an exact match.
        model.setValue("auxproperty", 530L);
        assertEquals(520L, id("bom"));
        // No BOM has property 532: its plan-affecting key is matched in the JSON value.
        model.setValue("auxproperty", 532L);
        // 532's color, blue, equals 531's. The extra key s on 531 does not stop the match.
        assertEquals(521L, id("bom"));
        model.setValue("auxproperty", null);
        assertNull(model.getValue("bom"));

        // Material 130 is configured (configproperties 2). The configured code is required instead
        // of the property, and the code picks the BOM.
        material(130L, "10030", "configproperties", "2");
        bom(523L, 130L, "configuredcode", DataStore.add("bd_configuredcode", 540L, "material", 130L));
        bom(524L, 130L, "configuredcode", DataStore.add("bd_configuredcode", 541L, "material", 130L));
        model.setValue("material", 130L);
        assertTrue(mustInput("configuredcode"));
        assertFalse(mustInput("auxproperty"));
        model.setValue("configuredcode", 541L);
        assertEquals(524L, id("bom"));
        model.setValue("configuredcode", null);
        assertNull(model.getValue("bom"));
    }

    @Test
    void unfoldDateIsCheckedAgainstTheVersionAndRebuildsSubstitutes() {
        // Substitute 511 becomes valid only in 30 days, so an unfold date of today leaves it out.
        DataStore.get("pdm_mftbom", BOM).getDynamicObjectCollection("copentry").add(DataStore.row(511L,
            "copentrymaterial", mft(CHILD_MADE), "copentryqty", BigDecimal.ONE, "copentryvaliddate", day(30),
            "copentryinvaliddate", day(365)));
        open("10030", MADE_PART);
        Object date = model.getValue("unfoldbomdate");
        assertEquals(1, model.getEntryRowCount("copentry"));
        // An empty unfold date is refused and the old one is restored, which keeps the
        // substitutes.
        model.setValue("unfoldbomdate", null);
        assertEquals(date, model.getValue("unfoldbomdate"));
        assertEquals(List.of(1, true), List.of(model.getEntryRowCount("copentry"), view.isVisible("advconap")));
        // Day 400 is past the version's end at day 365, so it is refused too.
        model.setValue("unfoldbomdate", day(400));
        assertEquals(date, model.getValue("unfoldbomdate"));
        assertEquals(List.of("展BOM时间不能为空。", "展BOM时间不在有效期内。"), view.getTipNotifications());
        // Day 40 is inside the version and after 511's start, so both substitutes appear, with 511
        // at 1 × 10 = 10.
        model.setValue("unfoldbomdate", day(40));
        assertEquals(2, model.getEntryRowCount("copentry"));
        assertEquals("10", model.getEntryRowEntity("copentry", 1).getBigDecimal("copentryallqty").toPlainString());
    }

    @Test
    void existingOrderIsShownByItsStatus() {
        open("10030", MADE_PART);
        // The entity of the order just opened is reopened as an existing bill.
        DynamicObject bill = ((AbstractFormDataModel) model).getDataEntity();
        reopen(bill);
        // In its first status, BOM and unfold date are mandatory, and BOM row 502 is locked.
        assertTrue(mustInput("bom"));
        assertTrue(mustInput("unfoldbomdate"));
        assertEquals(Boolean.FALSE, view.isEnable("entrymaterial", 1));
        assertEquals(Boolean.TRUE, view.isVisible("advconap"));
        assertNull(view.getStatus());

        DynamicObject m = material(120L, "10030", "configproperties", "2", "auxptyentry",
            new DynamicObject[] {DataStore.row(1L, "auxpty", "color", "isaffectplan", true)});
        bill.set("material", m);
        // Status D with a configured, plan-affecting material: expects view status, save hidden,
        // BOM optional, and code and property mandatory. With no substitutes, the advanced panel
        // hides.
        bill.set("billstatus", "D");
        bill.getDynamicObjectCollection("copentry").clear();
        reopen(bill);
        assertEquals(OperationStatus.VIEW, view.getStatus());
        assertEquals(Boolean.FALSE, view.isEnable("contentpanelflex"));
        assertEquals(Boolean.FALSE, view.isVisible("bar_save"));
        assertEquals(Boolean.FALSE, view.isVisible("advconap"));
        assertFalse(mustInput("bom"));
        assertTrue(mustInput("configuredcode"));
        assertTrue(mustInput("auxproperty"));
    }

    @Test
    void lookupsAreNarrowed() {
        // Lookup data. Group 820 in ORG offers the planner, and group 822 in INV_ORG offers user
        // 801. ECN 451 has no BOM, and 452 belongs to BOM 508. The codes and versions each belong
        // to one of two materials.
        DynamicObject other = DataStore.add("bos_user", 801L, "name", "Other");
        DataStore.add("mpdm_demandgroup", 820L, "createorg", ORG, "enable", "1", "entryentity",
            new DynamicObject[] {DataStore.row(821L, "operator", PLANNER, "businessarea", "MRP")});
        DynamicObject group = DataStore.add("mpdm_demandgroup", 822L, "createorg", INV_ORG, "entryentity",
            new DynamicObject[] {DataStore.row(823L, "operator", other, "businessarea", "MRP")});
        DataStore.add("pdm_ecnversion", 451L, "number", "ECN00");
        DataStore.add("pdm_ecnversion", 452L, "number", "ECN02", "bom", bom(508L, CHILD_MADE));
        DataStore.add("bd_configuredcode", 540L, "material", MADE_PART);
        DataStore.add("bd_configuredcode", 541L, "material", CHILD_MADE);
        DataStore.add("bd_materialversion", 560L, "material", CHILD_MADE);
        DataStore.add("bd_materialversion", 561L, "material", MADE_PART);
        open("10030", MADE_PART);
        // BOM 508 belongs to CHILD_MADE, so only BOM 500 is offered.
        assertEquals(List.of(BOM), f7("bom"));
        // Of the two orgs, only ORG has fisplan set.
        assertEquals(List.of(ORG), f7("proorpurorg"));
        // Offers ECNs tied to this BOM or to none. 452 is tied to BOM 508.
        assertEquals(List.of(450L, 451L), f7("ecnversion"));
        assertEquals(List.of(540L), f7("configuredcode"));
        assertEquals(List.of(PLANNER), f7("planpersonid"));
        // Once the plan has a demand group, the planner lookup follows that group.
        plan(MADE_PART).set("plangroup", group);
        assertEquals(List.of(801L), f7("planpersonid"));
        view.invokeOperation("newentry");
        model.setValue("entrymaterial", CHILD_MADE);
        assertEquals(List.of(560L), f7("entryversion"));
        assertEquals(List.of(541L), f7("entryconfiguredcode"));
        // Both orgs, which both have fisinventory set, are offered as supply orgs.
        assertEquals(List.of(ORG, INV_ORG), f7("entrysupplyorg"));
    }

    @Test
    void tabCopySaveAndBillType() {
        open("10030", MADE_PART);
        // A row added to the BOM after opening shows once the tab is selected: 10 × 1 / 1 = 10.00
        // with no scrap.
        bomRows(BOM).add(DataStore.row(503L, "entrymaterial", mft(SUBSTITUTE), "entryqtytype", "A",
            "entryqtynumerator", 1, "entryqtydenominator", 1));
        view.selectTab("tabpageap1");
        assertEquals("B 103 10.00 10.00 0.00", row(2));
        // Save and submit carry the islog variable, but audit does not.
        assertEquals("islog", view.invokeOperation("save").getOption().getVariableValue("islog"));
        assertEquals("islog", view.invokeOperation("submit").getOption().getVariableValue("islog"));
        assertNull(view.invokeOperation("audit").getOption().getVariableValue("islog"));
        // The id is 0 before a bill type is chosen, then the chosen type's id.
        assertEquals(0L, plugin.getCurrentBillId());
        DataStore.add("bos_billtype", 900L, "number", "PO");
        model.setValue("billtype", 900L);
        assertEquals(900L, plugin.getCurrentBillId());

        // The copied BOM's version has expired: the copy, a new bill, takes the current BOM as of today.
        DataStore.get("bd_bomversion", 400L).set("invaliddate", day(-1));
        bom(505L, MADE_PART, "version", DataStore.add("bd_bomversion", 401L, "effectdate", day(-10),
            "invaliddate", day(365)), "entryentity", new DynamicObject[] {DataStore.row(509L, "entrymaterial",
            mft(CHILD_MADE), "entryqtytype", "B", "entryqtynumerator", 1, "entryqtydenominator", 1)});
        DynamicObject bill = ((AbstractFormDataModel) model).getDataEntity();
        bill.set("billstatus", "C");
        bill.set("unfoldbomdate", day(-5));
        // The copy opens in status A on BOM 505, the only one with a current version. Its type B
        // row is 1 / 1 = 1.00. The source bill keeps BOM 500.
        copy(bill);
        assertEquals(List.of(505L, "A"), List.of(id("bom"), model.getValue("billstatus")));
        assertEquals("B 102 1.00 1.00 0.00", row(0));
        assertFalse(((Date) model.getValue("unfoldbomdate")).before(day(0)));
        assertEquals(BOM, bill.getLong("bom"));
        // A configured material without a code: no BOM, no unfold date, no BOM rows.
        DataStore.get("bd_material", MADE_PART).set("configproperties", "2");
        copy(bill);
        assertEquals(List.of(0L, 0), List.of(id("bom"), model.getEntryRowCount("entryentity")));
        assertNull(model.getValue("unfoldbomdate"));
    }

    private void copy(DynamicObject bill) {
        view = FormView.openCopy(param(null), bill, new PlanOrderEdit());
        model = view.getModel();
        // Every copy must open without tips.
        assertEquals(List.of(), view.getTipNotifications());
    }

    @Test
    void workingDaysAtTheCalendarsEnds() {
        open("10030", MADE_PART);
        // The calendar ends 180 days ahead, so step back to its last working day.
        LocalDate last = LocalDate.now().plusDays(180);
        while (last.getDayOfWeek() == SATURDAY || last.getDayOfWeek() == SUNDAY) {
            last = last.minusDays(1);
        }
        model.setValue("startdate", toDate(last));
        // The end date would lie beyond the calendar, so it stays empty.
        assertNull(model.getValue("enddate"));
        assertTip("计划完成日期是默认计划日历范围之外的日期。");
        // The available date runs past the calendar's last day and is counted in calendar days.
        model.setValue("enddate", toDate(last));
        assertEquals(day(181), model.getValue("availabledate"));
        assertTip("可用日期是默认计划日历范围之外的日期");
        // An end date past the calendar gives an available date one calendar day later.
        model.setValue("enddate", day(200));
        assertEquals(day(201), model.getValue("availabledate"));
        assertTip("计划完成日期、可用日期等是默认计划日历范围之外的日期");

        // An order date before the calendar's first day, day -60, is kept, but it empties every
        // later date.
        model.setValue("orderdate", day(-100));
        assertEquals(day(-100), model.getValue("orderdate"));
        assertNull(model.getValue("startdate"));
        assertNull(model.getValue("enddate"));
        assertNull(model.getValue("availabledate"));
        assertTip("计划准备日期是默认计划日历范围之外的日期。");
    }

    @Test
    void quantityFormulasAndAZeroDenominator() {
        plan(CHILD_BOUGHT).set("wastagerateformula", "A");
        open("10030", MADE_PART);
        // Formula A: (standard + fixed scrap) / (1 - rate).
        assertEquals("B 101 20.00 21.05 1.05", row(0));
        model.setValue("entryfixscrap", 1, 0);
        assertEquals("B 101 20.00 22.11 2.11", row(0));
        model.setValue("entryqtytype", "B", 0);
        // Type B ignores the order quantity: 2 / 1 = 2.00 and 3 / 0.95 = 3.16. Then 1.5 / 0.95 =
        // 1.58, and 1.75 / 0.95 = 1.84.
        assertEquals("B 101 2.00 3.16 1.16", row(0));
        model.setValue("entryqtydenominator", 4, 0);
        assertEquals("B 101 0.50 1.58 1.08", row(0));
        model.setValue("entryqtynumerator", 3, 0);
        assertEquals("B 101 0.75 1.84 1.09", row(0));
        view.invokeOperation("newentry");
        // A blank row reads as mode null, material 0 and zero quantities.
        assertEquals("null 0 0.00 0.00 0.00", row(2));
    }

    @Test
    void handEditsOfRowQuantitiesAreCheckedAndZeroTheScrap() {
        open("10030", MADE_PART);
        // The user's focus on the row typed into.
        model.setEntryCurrentRowIndex("entryentity", 0);
        // A scrap rate of 1 is out of range, and a required quantity of 0 is refused. Both keep
        // their old values, 0.05 and 21.00.
        model.setValue("entryscraprate", 1, 0);
        model.setValue("entryrequireqty", 0, 0);
        assertEquals("B 101 20.00 21.00 1.00", row(0));
        assertEquals(new BigDecimal("0.05"), model.getEntryRowEntity("entryentity", 0).get("entryscraprate"));
        assertEquals(List.of("变动损耗率超出大于等于0小于1的范围。", "订单物料第1行，需求数量必须大于0"),
            view.getTipNotifications());
        model.setValue("entryfixscrap", 1, 0);
        // A typed required quantity of 25 is kept as typed, and the scrap rate, fixed scrap and
        // loss drop to zero.
        model.setValue("entryrequireqty", 25, 0);
        DynamicObject r = model.getEntryRowEntity("entryentity", 0);
        assertEquals("B 101 20.00 25 0", row(0));
        assertEquals(0, r.getBigDecimal("entryscraprate").signum() + r.getBigDecimal("entryfixscrap").signum());
    }

    @Test
    void bomVersionIsTheLatestValidOnTheUnfoldDateElseTheOneWithout() {
        // BOM 505 is valid from day -10, and 506 has no version. 507 starts at day 30, and 500's
        // version at day -365.
        DynamicObject v401 = DataStore.add("bd_bomversion", 401L, "effectdate", day(-10), "invaliddate", day(365));
        bom(505L, MADE_PART, "version", v401);
        bom(506L, MADE_PART);
        bom(507L, MADE_PART, "version", DataStore.add("bd_bomversion", 402L, "effectdate", day(30),
            "invaliddate", day(365)));
        open("10030", MADE_PART);
        // Of the versions valid today, 505's started last.
        assertEquals(505L, id("bom"));
        // Once both earlier versions start only at day 20, none is valid today, so the BOM without
        // a version is chosen. Clearing and re-setting the material makes the order pick again.
        v401.set("effectdate", day(20));
        DataStore.get("bd_bomversion", 400L).set("effectdate", day(20));
        model.setValue("material", null);
        model.setValue("material", MADE_PART);
        assertEquals(506L, id("bom"));
    }

    @Test
    void materialPlanIsRestrictedByOrderType() {
        // MADE_PART's attribute, 10030, does not match order type 10040, so the material is
        // refused.
        open("10040", MADE_PART);
        assertNull(model.getValue("material"));
        assertEquals(List.of("不存在物料属性与订单类型一致的物料计划信息。"), view.getTipNotifications());

        // Attribute 10020 is none of the three plannable codes.
        material(140L, "10020");
        plan(CHILD_MADE).set("yield", new BigDecimal("95"));
        // Opened without a menu type, the order takes its type from the material: 10040.
        open(null, CHILD_BOUGHT);
        assertEquals("10040", model.getValue("ordertype"));
        model.setValue("material", 140L);
        // The refused material leaves the previous one in place.
        assertEquals(CHILD_BOUGHT, id("material"));
        assertEquals(List.of("不存在物料属性为自制件、外购件或外协件的物料计划信息。"), view.getTipNotifications());
        model.setValue("material", CHILD_MADE);
        // A yield of 95 on the plan arrives as zero.
        assertEquals(0, ((BigDecimal) model.getValue("yield")).signum());
    }

    @Test
    void dateChainRefusals() {
        open("10030", MADE_PART);
        LocalDate fri = next(FRIDAY);
        model.setValue("orderdate", toDate(fri));
        model.setValue("materiallock", true);
        // A start date before the order date is refused, and the Tuesday is restored.
        model.setValue("startdate", toDate(fri.minusDays(1)));
        assertEquals(toDate(fri.plusDays(4)), model.getValue("startdate"));
        // The locked rows are left alone: no row date is moved or refused.
        assertEquals(toDate(fri.plusDays(4)), model.getEntryRowEntity("entryentity", 0).getDate("entryrequiredate"));
        model.setValue("materiallock", false);
        // An end date before the start date is refused.
        model.setValue("enddate", toDate(fri.plusDays(3)));
        assertEquals(toDate(fri.plusDays(7)), model.getValue("enddate"));
        // A start date outside the calendar empties the end and available dates.
        model.setValue("startdate", day(200));
        assertNull(model.getValue("enddate"));
        assertNull(model.getValue("availabledate"));

        // Variable lead time: 130 x 3 / 100 = 3.9 -> 4 working days, refused while the quantity is 0.
        DynamicObject plan = plan(MADE_PART);
        plan.set("leadtimetype", "B");
        plan.set("changeleadtime", new BigDecimal("3"));
        plan.set("changebatch", new BigDecimal("100"));
        // With quantity 0, the start date stays at day 200.
        model.setValue("orderqty", 0);
        assertEquals(day(200), model.getValue("startdate"));
        model.setValue("orderqty", 130);
        // Quantity 130 rebuilds the chain: a Tuesday start, then 4 working days to the Monday at
        // fri+10.
        assertEquals(toDate(fri.plusDays(4)), model.getValue("startdate"));
        assertEquals(toDate(fri.plusDays(10)), model.getValue("enddate"));
        // Tips arrive in the order the refusals happened.
        assertEquals(List.of("计划开始日期必须大于计划准备日期。", "计划完成日期必须大于计划开始日期。",
            "计划开始日期是默认计划日历范围之外的日期。", "当物料有变动提前期，请先录入订单数量。"), view.getTipNotifications());
    }

    @Test
    void headerLookupsRefuseWithoutTheirParentField() {
        // With no type, no material and the org cleared, each of the five lookups is refused.
        open(null, null);
        model.setValue("proorpurorg", null);
        for (String key : new String[] {"planpersonid", "entrysupplyorg", "bom", "ecnversion", "configuredcode"}) {
            assertNull(f7(key), key);
        }
        model.setValue("proorpurorg", ORG);
        // With the org set, the planner lookup is still refused, now for lack of a material.
        assertNull(f7("planpersonid"));
        assertEquals(List.of("请先录入供应组织", "请先录入供应组织", "请先录入物料。", "请录入BOM", "请先录入物料", "请先录入物料"),
            view.getTipNotifications());
        // A purchased part has no unfold date.
        model.setValue("material", CHILD_BOUGHT);
        // A purchased part gets no unfold date, so the BOM lookup fails with an error, not a tip.
        assertNull(f7("bom"));
        assertEquals(List.of("展BOM时间不能为空。"), view.getErrorNotifications());
    }

    @Test
    void rowAndConfiguredLookupsRefuse() {
        material(130L, "10030", "configproperties", "2");
        open("10030", 130L);
        // Even with an unfold date, a configured material without a code refuses the BOM lookup.
        model.setValue("unfoldbomdate", day(0));
        assertNull(f7("bom"));
        // With no rows, the row lookups refuse without a tip. After a row is added, each refuses
        // with a row tip.
        assertNull(f7("entryversion"));
        assertNull(f7("entryconfiguredcode"));
        view.invokeOperation("newentry");
        assertNull(f7("entryversion"));
        assertNull(f7("entryconfiguredcode"));
        assertEquals(List.of("请先录入配置号。", "订单物料第1行，请先录入组件编码。", "订单物料第1行，请先录入组件编码。"),
            view.getTipNotifications());
    }

    /** The show parameter of a plan order, opened from a list menu passing orderType unless it is null. */
    private FormShowParameter param(String orderType) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("msplan_planorder");
        // Without a type, no parent list is opened, as for reopened and copied bills.
        if (orderType != null) {
            ListShowParameter menu = new ListShowParameter();
            menu.setCustomParam("orderType", orderType);
            p.setParentPageId(FormView.openList(menu).getPageId());
            p.setCustomParam("orderType", orderType);
        }
        return p;
    }

    /** Opens a new order for ORG with quantity 10 and, unless null, the material. */
    private void open(String orderType, Long material) {
        param = param(orderType);
        plugin = new PlanOrderEdit();
        view = FormView.openNew(param, plugin);
        model = view.getModel();
        // Sets the org first, then quantity 10, which the expected row quantities scale from, then
        // the material.
        model.setValue("proorpurorg", ORG);
        model.setValue("orderqty", 10);
        if (material != null) {
            model.setValue("material", material);
        }
    }

    private void reopen(DynamicObject bill) {
        view = FormView.openExisting(param(null), bill, new PlanOrderEdit());
        model = view.getModel();
    }

    /** A material with an audited plan of the attribute in ORG and its manufacturing info. */
    private static DynamicObject material(long id, String attr, Object... values) {
        // Extra field pairs go on the material, and masterid and base unit 10 are then forced.
        DynamicObject m = DataStore.add("bd_material", id, values);
        m.set("masterid", id);
        m.set("baseunit", DataStore.get("bd_measureunits", 10L));
        DataStore.add("mpdm_materialplan", id + 200, "createorg", ORG, "masterid", m, "status", "C", "enable", "1",
            "materialattr", attr);
        DataStore.add("bd_materialmftinfo", id + 100, "masterid", m, "createorg", ORG, "status", "C", "enable", "1");
        return m;
    }

    /** An audited, enabled BOM of the material in ORG. */
    private static DynamicObject bom(long id, long material, Object... values) {
        DynamicObject bom = DataStore.add("pdm_mftbom", id, values);
        // The BOM points at the manufacturing info at id + 100, as the example's BOM does.
        bom.set("material", mft(material));
        bom.set("createorg", ORG);
        bom.set("status", "C");
        bom.set("enable", "1");
        return bom;
    }

    private static DynamicObject mft(long material) {
        return DataStore.get("bd_materialmftinfo", material + 100);
    }

    private static DynamicObject plan(long material) {
        return DataStore.get("mpdm_materialplan", material + 200);
    }

    private static List<DynamicObject> bomRows(long bom) {
        return DataStore.get("pdm_mftbom", bom).getDynamicObjectCollection("entryentity");
    }

    private static LocalDate next(DayOfWeek day) {
        // TemporalAdjusters.next never returns today, so the weekday lies one to seven days ahead,
        // well inside the calendar.
        return LocalDate.now().with(TemporalAdjusters.next(day));
    }

    private long id(String key) {
        DynamicObject value = (DynamicObject) model.getValue(key);
        // Returns 0 for an empty value, so empty fields compare as 0L.
        return value == null ? 0L : value.getLong("id");
    }

    /** Entry mode, material id, standard, required and loss quantity of an order material row. */
    private String row(int i) {
        DynamicObject r = model.getEntryRowEntity("entryentity", i);
        // toPlainString keeps the scale, so a typed 25 shows as 25 and a computed 20 as 20.00.
        return r.getString("entrymode") + " " + r.getLong("entrymaterial") + " "
            + r.getBigDecimal("entrystandqty").toPlainString() + " "
            + r.getBigDecimal("entryrequireqty").toPlainString() + " " + r.getBigDecimal("entrylossqty").toPlainString();
    }

    private boolean mustInput(String key) {
        return ((FieldEdit) view.getControl(key)).isMustInput();
    }

    private void assertTip(String tip) {
        // When the expected tip is missing, the failure message lists all tips.
        assertTrue(view.getTipNotifications().contains(tip), () -> view.getTipNotifications().toString());
    }

    /** The ids the lookup offers, or null when it is refused. */
    private List<Long> f7(String key) {
        List<DynamicObject> rows = view.openF7(key);
        // A null from openF7 means the lookup was refused; otherwise this returns the offered ids
        // in order.
        return rows == null ? null : rows.stream().map(r -> r.getLong("id")).toList();
    }
}
