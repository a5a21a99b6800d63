/*
 * Runs the plan scope and plan order plug-ins once against the example data and prints what they
 * produced. The store is filled first. Each scope list plug-in is then asked how its bill opens.
 * The relation form is given an org, material, scope and warehouse and read back. Last, a plan
 * order is opened under a list carrying orderType 10030, given org, quantity and material, and its
 * dates, rows and substitutes are printed.
 */
package kd.mpscmm.msplan.example;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.mpscmm.msplan.formplugin.planexecute.PlanOrderEdit;
import kd.mpscmm.msplan.formplugin.planscope.MatPlanScopRelaPlugin;
import kd.mpscmm.msplan.formplugin.planscope.PlanScopeDefListPlugin;
import kd.mpscmm.msplan.formplugin.planscope.PlanscopWarhouDefListPlugin;

/**
 * Does the host's part once: fills the store, opens a bill from each plan scope list, works the material and
 * plan scope relation form, and enters a plan order opened from a list menu, printing what the plug-ins computed.
 */
public final class PlanOrderExample {
    /**
     * Prints the date followed by the short weekday name, so the printed dates show where weekends
     * were skipped.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd EEE");

    private PlanOrderExample() {
    }

    /**
     * Runs the example.
     */
    public static void main(String[] args) {
        // Must run first, because every plug-in below reads the store.
        ExampleData.load();

        BillShowParameter scopeBill = FormView.openList(new ListShowParameter(), new PlanScopeDefListPlugin())
                .showBill("msplan_planscope");
        System.out.println("Plan scope bill opens as: " + scopeBill.getOpenStyle().getShowType());
        BillShowParameter warehouseBill = FormView.openList(new ListShowParameter(), new PlanscopWarhouDefListPlugin())
                .showBill("msplan_planscope_whs");
        System.out.println("Plan scope warehouse bill opens as: " + warehouseBill.getOpenStyle().getShowType());

        // The form is given org, material, plan scope and warehouse, and materialattr and
        // in_storage_org are then read back from the model.
        FormShowParameter relaParam = new FormShowParameter();
        relaParam.setFormId("msplan_matplanscoprela");
        IDataModel rela = FormView.openNew(relaParam, new MatPlanScopRelaPlugin()).getModel();
        rela.setValue("createorg", ExampleData.ORG);
        rela.setValue("material", ExampleData.MADE_PART);
        rela.setValue("planscope", ExampleData.PLAN_SCOPE);
        rela.setValue("in_storage_warehouse", ExampleData.WAREHOUSE);
        System.out.println("Relation: material attribute " + rela.getValue("materialattr") + ", in-storage org "
                + name(rela.getValue("in_storage_org")));

        ListShowParameter menu = new ListShowParameter();
        menu.setCustomParam("orderType", "10030");
        // The list, opened with orderType, becomes the order's parent page, and the order's own
        // parameter carries the same type.
        FormView list = FormView.openList(menu);
        FormShowParameter orderParam = new FormShowParameter();
        orderParam.setFormId("msplan_planorder");
        orderParam.setParentPageId(list.getPageId());
        orderParam.setCustomParam("orderType", "10030");
        IDataModel order = FormView.openNew(orderParam, new PlanOrderEdit()).getModel();
        // Sets org, then quantity 10, then material, in the same order the tests use to open an
        // order.
        order.setValue("proorpurorg", ExampleData.ORG);
        order.setValue("orderqty", 10);
        order.setValue("material", ExampleData.MADE_PART);

        // bom is read as an object; the made part's BOM, BOM-P-100, is what the material brings
        // in.
        System.out.println("Plan order: " + orderParam.getCaption() + ", order type " + order.getValue("ordertype")
                + ", BOM " + ((DynamicObject) order.getValue("bom")).getString("number"));
        // Prints the header dates in chain order, from order date to available date.
        for (String key : new String[] {"orderdate", "startdate", "enddate", "availabledate"}) {
            System.out.println("  " + key + ": " + DAY.format((Date) order.getValue(key)));
        }
        // Prints one line per order material row: mode, material number, standard, required and
        // loss quantities, and required date.
        for (DynamicObject row : order.getEntryEntity("entryentity")) {
            System.out.println("  row " + row.getString("entrymode") + " " + number(row.get("entrymaterial"))
                    + ": standard " + row.getBigDecimal("entrystandqty") + ", required "
                    + row.getBigDecimal("entryrequireqty") + ", loss " + row.getBigDecimal("entrylossqty")
                    + ", required on " + DAY.format(row.getDate("entryrequiredate")));
        }
        for (DynamicObject row : order.getEntryEntity("copentry")) {
            System.out.println("  substitute " + number(row.get("copentrymaterial")) + ": "
                    + row.getBigDecimal("copentryqty") + " each, total " + row.getBigDecimal("copentryallqty"));
        }
    }

    /**
     * Prints none for an empty value instead of failing on the cast.
     */
    private static String name(Object value) {
        return value == null ? "none" : ((DynamicObject) value).getString("name");
    }

    private static String number(Object value) {
        return value == null ? "none" : ((DynamicObject) value).getString("number");
    }
}
