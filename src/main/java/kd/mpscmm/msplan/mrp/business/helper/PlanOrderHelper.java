package kd.mpscmm.msplan.mrp.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.common.enums.MaterialAttrEnum;

/**
 * Lookups and calculations of the plan order: material plans, plan calendar, BOM children,
 * quantities and auxiliary properties.
 */
public final class PlanOrderHelper {

    private static final String CALENDAR = "mpdm_plancalendar";

    private static final String[] BOM_FIELDS = {"id", "version", "ecn",
        "entryentity.entrymaterial", "entryentity.entryvaliddate", "entryentity.entryinvaliddate",
        "entryentity.entryleadtime", "entryentity.entryunit", "entryentity.entryversion",
        "entryentity.entryqtytype", "entryentity.entryqtynumerator", "entryentity.entryqtydenominator",
        "entryentity.entryscraprate", "entryentity.entryfixscrap", "entryentity.entryreplaceplan",
        "entryentity.entrysupplytype", "entryentity.entrysupplyorg", "entryentity.entryisreplace",
        "entryentity.reppriority", "entryentity.entryisreplaceplanmm", "entryentity.entryconfiguredcode",
        "entryentity.entryauxproperty", "copentry.copentrytype", "copentry.copentrymaterial",
        "copentry.copentryversion", "copentry.copentryunit", "copentry.copentryqty",
        "copentry.copentryoperation", "copentry.copentryvaliddate", "copentry.copentryinvaliddate",
        "copentry.copentryauxproperty", "copentry.copentryremark"};

    private PlanOrderHelper() {
    }

    /**
     * Returns the custom parameter of the parent view's show parameter as text, or null.
     */
    public static String getMenuParams(IFormView parentView, String key) {
        Object value = parentView.getFormShowParameter().getCustomParams().get(key);
        return value == null ? null : value.toString();
    }

    /**
     * Returns the material plan of the material visible to the org, restricted to the plannable
     * attributes.
     */
    public static DynamicObject getMaterialInfo(Long materialId, Long orgId, String entity, String fields,
        IPageCache cache) {
        return getMaterialInfo(materialId, orgId, entity, fields, cache, null, true);
    }

    /**
     * Returns the material plan of the material visible to the org, restricted to the order type
     * when one is given.
     */
    public static DynamicObject getMaterialInfo(Long materialId, Long orgId, String entity, String fields,
        IPageCache cache, String orderType) {
        return getMaterialInfo(materialId, orgId, entity, fields, cache, orderType, true);
    }

    /**
     * Returns the audited, enabled material plan of the material visible to the org. The found
     * plan's id is kept in the page cache under the entity name, and a cached id is loaded
     * directly.
     */
    public static DynamicObject getMaterialInfo(Long materialId, Long orgId, String entity, String fields,
        IPageCache cache, String orderType, boolean restrict) {
        String cachedId = cache == null ? null : cache.get(entity);
        if (StringUtils.isNotBlank(cachedId)) {
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(cachedId), entity, fields);
        }
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(entity, fields,
            planFilters(new QFilter("masterid", "=", materialId), orgId, entity, orderType, restrict));
        if (plan != null && cache != null) {
            cache.put(entity, plan.getPkValue().toString());
        }
        return plan;
    }

    /**
     * Returns, by manufacturing info id, the material plan of each manufacturing info's material
     * in the org; ids without a plan are left out.
     */
    public static Map<Object, DynamicObject> getMaterialInfos(List<Long> mftinfoIds, long orgId, String entity,
        String fields, boolean restrict) {
        Map<Object, DynamicObject> mftInfos =
            BusinessDataServiceHelper.loadFromCache(mftinfoIds.toArray(), "bd_materialmftinfo");
        List<String> masterIds = new ArrayList<>();
        mftInfos.values().forEach(info -> masterIds.add(info.getString("masterid")));
        Map<String, DynamicObject> plansByMaster = new HashMap<>();
        for (DynamicObject plan : BusinessDataServiceHelper.load(entity, fields,
            planFilters(new QFilter("masterid", "in", masterIds), orgId, entity, null, restrict))) {
            plansByMaster.putIfAbsent(plan.getString("masterid"), plan);
        }
        Map<Object, DynamicObject> plans = new HashMap<>();
        for (Long id : mftinfoIds) {
            DynamicObject plan = plansByMaster.get(mftInfos.get(id).getString("masterid"));
            if (plan != null) {
                plans.put(id, plan);
            }
        }
        return plans;
    }

    private static QFilter[] planFilters(QFilter materialFilter, Long orgId, String entity, String orderType,
        boolean restrict) {
        List<QFilter> filters = new ArrayList<>(Arrays.asList(materialFilter,
            BaseDataServiceHelper.getBaseDataFilter(entity, orgId), new QFilter("status", "=", "C"),
            new QFilter("enable", "=", "1")));
        if (restrict) {
            filters.add(StringUtils.isNotBlank(orderType) ? new QFilter("materialattr", "=", orderType)
                : new QFilter("materialattr", "in", Arrays.asList(MaterialAttrEnum.FABRICATEDPART.getValue(),
                    MaterialAttrEnum.PURCHASEDPART.getValue(), MaterialAttrEnum.EXTERNALPROCESSINPART.getValue())));
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * Returns the day rows (date, isworkday) of the given calendar, or of the org's default plan
     * calendar when no id is given; null when there is none.
     */
    public static DynamicObjectCollection getDefCalendar(Long calendarId, long orgId) {
        QFilter filter = calendarId != null ? new QFilter("id", "=", calendarId)
            : new QFilter("createorg", "=", orgId).and("isdefault", "=", Boolean.TRUE);
        DynamicObject calendar = BusinessDataServiceHelper.loadSingle(CALENDAR,
            "id,entryentity.date,entryentity.isworkday", new QFilter[] {filter});
        return calendar == null ? null : calendar.getDynamicObjectCollection("entryentity");
    }

    /**
     * Returns the first working day on or after the date, or null outside the org's calendar.
     */
    public static Date getRecentWorkDate(Date date, long orgId) {
        return moveWorkDays(date, 0, orgId);
    }

    /**
     * Returns the date moved forward by the days: calendar days for purchased parts, otherwise
     * working days from the date's working day (null outside the calendar).
     */
    public static Date getToWorkDateToDate(int days, Date date, long orgId, String materialattr) {
        if (MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
            return getDate(date, days);
        }
        return moveWorkDays(date, days, orgId);
    }

    /**
     * Returns the date moved forward by the days, by the same rule as getToWorkDateToDate.
     */
    public static Date getToWorkDateToLastDate(int days, Date date, long orgId, String materialattr) {
        return getToWorkDateToDate(days, date, orgId, materialattr);
    }

    /**
     * Returns the last day of the org's default calendar, or null.
     */
    public static Date getLastDateToDate(long orgId) {
        TreeMap<LocalDate, Boolean> calendar = calendarDays(orgId);
        return calendar == null || calendar.isEmpty() ? null : toDate(calendar.lastKey());
    }

    /**
     * Returns the day the given number of calendar days after the date, at midnight.
     */
    public static Date getDate(Date date, int days) {
        return toDate(toDay(date).plusDays(days));
    }

    /**
     * Returns the start date moved forward by the lead time in working days; the start date itself
     * when that leaves the calendar.
     */
    public static Date getReqDate(Date startDate, Integer leadtime, long orgId, String materialattr) {
        Date date = moveWorkDays(startDate, leadtime == null ? 0 : leadtime, orgId);
        return date == null ? startDate : date;
    }

    /**
     * Returns the BOM's child rows valid on the date (today when null) and puts each row's
     * required date, from the date stored under the BOM's id and the row's lead time, into the
     * map under the row's id.
     */
    public static List<DynamicObject> getBomChildEntryInfo(DynamicObject bom, BigDecimal orderQty, Date date,
        long orgId, Map<String, Date> requireDateMap) {
        LocalDate day = toDay(date == null ? new Date() : date);
        Date startDate = requireDateMap.get(bom.getPkValue().toString());
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : bom.getDynamicObjectCollection("entryentity")) {
            Date valid = row.getDate("entryvaliddate");
            Date invalid = row.getDate("entryinvaliddate");
            if ((valid == null || !toDay(valid).isAfter(day)) && (invalid == null || !toDay(invalid).isBefore(day))) {
                rows.add(row);
                requireDateMap.put(row.getPkValue().toString(),
                    getReqDate(startDate, row.getInt("entryleadtime"), orgId, null));
            }
        }
        return rows;
    }

    /**
     * Returns the BOM fields the order rebuild reads.
     */
    public static String selectBOMPropertites() {
        return String.join(",", BOM_FIELDS);
    }

    /**
     * Returns the standard quantity: type A (variable) orderQty * numerator / denominator *
     * useRatio, otherwise numerator / denominator * useRatio, half-up at the precision; zero when
     * the denominator is zero.
     */
    public static BigDecimal calculateStandQty(int precision, String qtyType, BigDecimal useRatio,
        BigDecimal orderQty, BigDecimal numerator, BigDecimal denominator) {
        if (denominator.signum() == 0) {
            return BigDecimal.ZERO.setScale(precision);
        }
        BigDecimal qty = "A".equals(qtyType) ? orderQty.multiply(numerator) : numerator;
        return qty.multiply(useRatio).divide(denominator, precision, RoundingMode.HALF_UP);
    }

    /**
     * Returns the required quantity: formula A (standQty + fixScrap) / (1 - scrapRate), otherwise
     * standQty * (1 + scrapRate) + fixScrap; half-up at the precision when round.
     */
    public static BigDecimal calculateDemadQty(String formula, int precision, boolean round, BigDecimal standQty,
        BigDecimal scrapRate, BigDecimal fixScrap) {
        BigDecimal qty = "A".equals(formula)
            ? standQty.add(fixScrap).divide(BigDecimal.ONE.subtract(scrapRate), precision + 10, RoundingMode.HALF_UP)
            : standQty.multiply(BigDecimal.ONE.add(scrapRate)).add(fixScrap);
        return round ? qty.setScale(precision, RoundingMode.HALF_UP) : qty;
    }

    /**
     * Returns whether a plan-affecting auxiliary key of the material is missing from the
     * auxiliary property's value; with no property, whether the material has any such key.
     */
    public static boolean dealAuxptyEntry(DynamicObject material, DynamicObject auxpty) {
        List<String> keys = getAuxptyEntryMust(material);
        if (auxpty == null) {
            return !keys.isEmpty();
        }
        Map<?, ?> values = JSON.parseObject(auxpty.getString("value"), Map.class);
        return keys.stream().anyMatch(key -> !values.containsKey(key));
    }

    /**
     * Returns the material's auxiliary keys that affect planning.
     */
    public static List<String> getAuxptyEntryMust(DynamicObject material) {
        List<String> keys = new ArrayList<>();
        for (DynamicObject row : material.getDynamicObjectCollection("auxptyentry")) {
            if (row.getBoolean("isaffectplan")) {
                keys.add(row.getString("auxpty"));
            }
        }
        return keys;
    }

    private static Date moveWorkDays(Date date, int days, long orgId) {
        TreeMap<LocalDate, Boolean> calendar = calendarDays(orgId);
        LocalDate day = toDay(date);
        if (calendar == null || !calendar.containsKey(day)) {
            return null;
        }
        int left = days;
        for (Map.Entry<LocalDate, Boolean> entry : calendar.tailMap(day, true).entrySet()) {
            if (entry.getValue() && left-- == 0) {
                return toDate(entry.getKey());
            }
        }
        return null;
    }

    private static TreeMap<LocalDate, Boolean> calendarDays(long orgId) {
        DynamicObjectCollection rows = getDefCalendar(null, orgId);
        if (rows == null) {
            return null;
        }
        TreeMap<LocalDate, Boolean> days = new TreeMap<>();
        rows.forEach(row -> days.put(toDay(row.getDate("date")), row.getBoolean("isworkday")));
        return days;
    }

    private static LocalDate toDay(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
