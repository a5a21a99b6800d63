/*
 * Builds one fixed data set in the platform's DataStore for the example and the tests. load clears
 * the store, then adds two orgs, a unit, a planner, a default working-day calendar, four materials
 * each with a material plan and manufacturing info, a BOM over them, and a warehouse linked to a
 * plan scope. Ids follow fixed offsets: a material's plan sits at its id plus 200 and its
 * manufacturing info at its id plus 100, and mftInfo and callers rely on that. day and toDate give
 * midnight dates, so they compare equal with stored dates.
 */
package kd.mpscmm.msplan.example;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

/**
 * A small data set in the platform's store: an org with a default plan calendar, a made part with its
 * material plan, a BOM with two children and one substitute, and a warehouse in a plan scope.
 */
public final class ExampleData {
    /**
     * Fixed ids that the example and tests refer to. ORG has fisplan set, while INV_ORG only has
     * fisinventory.
     */
    public static final long ORG = 1L;
    public static final long INV_ORG = 2L;
    public static final long MADE_PART = 100L;
    public static final long CHILD_BOUGHT = 101L;
    public static final long CHILD_MADE = 102L;
    public static final long SUBSTITUTE = 103L;
    public static final long BOM = 500L;
    public static final long WAREHOUSE = 600L;
    public static final long LOCATION = 610L;
    public static final long PLAN_SCOPE = 700L;
    public static final long PLANNER = 800L;

    private ExampleData() {
    }

    /**
     * The day that lies the given number of days from today, at midnight.
     */
    public static Date day(int fromToday) {
        // Counts from today at each call, so negative offsets reach back and day(0) is today at
        // midnight.
        return toDate(LocalDate.now().plusDays(fromToday));
    }

    /**
     * A local date as a Date at midnight.
     */
    public static Date toDate(LocalDate date) {
        // Midnight in the JVM's default zone. Stored dates and expected values use the same
        // conversion, so Date.equals matches them.
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Empties the store and fills it with the data set.
     */
    public static void load() {
        // Clearing first makes every load start from the same rows, which undoes store changes
        // made by an earlier test.
        DataStore.clear();
        DynamicObject org = DataStore.add("bos_org", ORG, "masterid", ORG, "name", "Plant 1",
                "fisinventory", Boolean.TRUE, "fisplan", Boolean.TRUE);
        DataStore.add("bos_org", INV_ORG, "masterid", INV_ORG, "name", "Store 2",
                "fisinventory", Boolean.TRUE, "fisplan", Boolean.FALSE);
        DynamicObject unit = DataStore.add("bd_measureunits", 10L, "number", "PCS", "precision", 2);
        DynamicObject planner = DataStore.add("bos_user", PLANNER, "name", "Planner");

        // Working days are Monday to Friday, from 60 days back to 180 days ahead.
        List<DynamicObject> days = new ArrayList<>();
        // Covers 241 days, offsets -60 to 180 inclusive. Row ids 1000 + offset + 60 run from 1000
        // to 1240 without clashing.
        for (int i = -60; i <= 180; i++) {
            DayOfWeek weekDay = LocalDate.now().plusDays(i).getDayOfWeek();
            boolean workday = weekDay != DayOfWeek.SATURDAY && weekDay != DayOfWeek.SUNDAY;
            days.add(DataStore.row(1000L + i + 60, "date", day(i), "isworkday", workday));
        }
        DataStore.add("mpdm_plancalendar", 1L, "createorg", org, "isdefault", Boolean.TRUE,
                "entryentity", days.toArray(new DynamicObject[0]));

        DynamicObject made = material(MADE_PART, "P-100", unit, org, "10030");
        // material() made this plan at id 300 (100 + 200). Only the made part's plan gets a
        // planner, a 0.95 yield and lead times; the other plans keep the defaults set in
        // material().
        DynamicObject plan = DataStore.get("mpdm_materialplan", MADE_PART + 200);
        plan.set("operator", planner);
        plan.set("yield", new BigDecimal("0.95"));
        plan.set("preprocessingtime", new BigDecimal("1.2"));
        plan.set("leadtimetype", "A");
        plan.set("fixedleadtime", new BigDecimal("3"));
        plan.set("inspectionleadtime", new BigDecimal("1"));
        DynamicObject bought = material(CHILD_BOUGHT, "C-101", unit, org, "10040");
        DynamicObject child = material(CHILD_MADE, "C-102", unit, org, "10030");
        DynamicObject substitute = material(SUBSTITUTE, "S-103", unit, org, "10040");

        // Valid for a year either side of today, so an unfold date of today falls inside it.
        DynamicObject version = DataStore.add("bd_bomversion", 400L, "effectdate", day(-365), "invaliddate", day(365));
        DynamicObject ecn = DataStore.add("pdm_ecnversion", 450L, "number", "ECN01");
        // Child 501 is quantity type A at 2/1 with 5% scrap and no end date. Child 502 is type B
        // at 1/4 with fixed scrap 1, lead time 1 and an end date. Substitute 510 takes 0.25 each.
        DynamicObject bom = DataStore.add("pdm_mftbom", BOM, "number", "BOM-P-100", "material", mftInfo(made), "createorg", org,
                "status", "C", "enable", "1", "version", version, "ecn", ecn,
                "entryentity", new DynamicObject[] {
                    DataStore.row(501L, "entrymaterial", mftInfo(bought), "entryunit", unit, "entryqtytype", "A",
                        "entryqtynumerator", new BigDecimal("2"), "entryqtydenominator", BigDecimal.ONE,
                        "entryscraprate", new BigDecimal("0.05"), "entryleadtime", 0, "entryvaliddate", day(-365)),
                    DataStore.row(502L, "entrymaterial", mftInfo(child), "entryunit", unit, "entryqtytype", "B",
                        "entryqtynumerator", BigDecimal.ONE, "entryqtydenominator", new BigDecimal("4"),
                        "entryfixscrap", BigDecimal.ONE, "entryleadtime", 1, "entryvaliddate", day(-365),
                        "entryinvaliddate", day(365))},
                "copentry", new DynamicObject[] {
                    DataStore.row(510L, "copentrytype", "A", "copentrymaterial", mftInfo(substitute),
                        "copentryunit", unit, "copentryqty", new BigDecimal("0.25"),
                        "copentryvaliddate", day(-365), "copentryinvaliddate", day(365))});
        // The ECN is linked back to the BOM once both exist, since each refers to the other.
        ecn.set("bom", bom);

        DynamicObject location = DataStore.add("bd_location", LOCATION, "number", "L-01");
        DynamicObject warehouse = DataStore.add("bd_warehouse", WAREHOUSE, "masterid", WAREHOUSE, "number", "WH-01",
                "entryentity", new DynamicObject[] {DataStore.row(601L, "location", location)});
        DynamicObject scope = DataStore.add("msplan_planscope", PLAN_SCOPE, "masterid", PLAN_SCOPE, "number", "PS-01",
                "createorg", org);
        // Ties the plan scope to the warehouse through INV_ORG, whose fisplan flag is false.
        DataStore.add("msplan_planscope_whs", 710L, "createorg", org, "planscope", scope, "warehouse", warehouse,
                "invorg", DataStore.get("bos_org", INV_ORG), "enable", "1");
    }

    /**
     * A material with its audited, enabled material plan of the given attribute in the org.
     */
    private static DynamicObject material(long id, String number, DynamicObject unit, DynamicObject org, String attr) {
        // Material, plan and manufacturing info share the id offsets. Every plan made here is
        // audited (status C), enabled, uses wastage formula B and lead-time type A.
        // configproperties is 1; tests set 2 for a configured material.
        DynamicObject material = DataStore.add("bd_material", id, "masterid", id, "number", number,
                "baseunit", unit, "configproperties", "1");
        DataStore.add("mpdm_materialplan", id + 200, "createorg", org, "masterid", material, "status", "C",
                "enable", "1", "materialattr", attr, "wastagerateformula", "B", "leadtimetype", "A");
        DataStore.add("bd_materialmftinfo", id + 100, "masterid", material, "createorg", org, "status", "C",
                "enable", "1");
        return material;
    }

    /**
     * The manufacturing info of a material, which BOMs refer to.
     */
    private static DynamicObject mftInfo(DynamicObject material) {
        // Relies on the +100 offset that material() uses for the manufacturing info.
        return DataStore.get("bd_materialmftinfo", material.getLong("id") + 100);
    }
}
