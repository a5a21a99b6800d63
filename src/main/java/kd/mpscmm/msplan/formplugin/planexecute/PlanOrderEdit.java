/*
 * Form plug-in of the plan order bill that keeps the header, the component rows in entryentity and
 * the substitute rows in copentry consistent while the user edits. propertyChanged routes each
 * changed field to a handler. Material, auxiliary property and configured code changes pick a BOM
 * through getBom, and a BOM change rebuilds the BOM-expanded rows (entrymode B) through
 * createNewEntry and setVs and the copentry rows through createCopEntry, leaving manually added
 * rows in place. Dates form a chain from order date to start date to end date to available date:
 * each handler moves non-purchased parts onto working days of the supply organisation's default
 * calendar and writes the next date. A change of order quantity caches the old and new quantity in
 * the page cache so that standard quantities of replacement-plan rows can be rescaled, and the
 * rebuild and the locked quantity path remove those keys afterwards.
 */
package kd.mpscmm.msplan.formplugin.planexecute;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.msplan.business.custom.ext.IIsCheckBomAndMaterialMustInput;
import kd.mpscmm.msplan.business.custom.ext.IsCheckBomAndMaterialMustInputImpl;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanViewOrgHelper;
import kd.mpscmm.msplan.mrp.common.util.ControlUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

/**
 * 计划订单编辑界面
 */
public class PlanOrderEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, TabSelectListener {

    /**
     * Entity key of the BOM records: getBom queries and filters on it, and bomChange reloads the
     * chosen BOM from it.
     */
    private static final String BOM_KEY = "pdm_mftbom";
    /**
     * Entity key of the material plan records, passed to every PlanOrderHelper plan lookup;
     * materialChange removes the page-cache entry of the same name before looking up a new
     * material's plan.
     */
    private static final String MPDM_MATERIAL_PLAN = "mpdm_materialplan";

    /**
     * Key of the tab container: registerListener attaches tabSelected to it, and orderTypeChange
     * switches it to its tabpageap page for purchased or blank order types.
     */
    private static final String TABAP = "tabap";
    /**
     * Panel holding the copentry grid; loadCopEntry shows it only while copentry has at least one
     * row.
     */
    private static final String ADVCONAP = "advconap";
    /**
     * Tab page whose selection makes tabSelected call materialLock, which rebuilds the BOM rows
     * when materials are not locked.
     */
    private static final String TABPAGEAP1 = "tabpageap1";
    /**
     * Page-cache keys for the previous and the new order quantity. orderQtyChange writes both,
     * recalculationQty and setVs read them to rescale standard quantities of replacement-plan
     * rows, and createNewEntry and the locked branch of orderQtyChange remove them.
     */
    private static final String OLDORDERQTY = "oldorderqty";
    private static final String NEWORDERQTY = "neworderqty";
    /**
     * Material field compared with CONFIGURATION; on a match the configured code becomes required,
     * and BOM lookups and the BOM F7 list are narrowed to the selected configured code.
     */
    private static final String CONFIGPROPERTIES = "configproperties";
    private static final String CONFIGURATION = "2";

    /**
     * Used only by materialChange to log the elapsed milliseconds of the plan lookup, the BOM
     * lookup and the whole handler.
     */
    private static final Log log = LogFactory.getLog(PlanOrderEdit.class);

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // A null event is ignored before the base class sees it.
        if (event == null) {
            return;
        }

        super.propertyChanged(event);
        IDataEntityProperty dataEntityProperty = event.getProperty();
        String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();

        // Without a property name there is nothing to dispatch on, so the change set is not read.
        if (StringUtils.isBlank(propertyName)) {
            return;
        }
        // One event can carry several changed rows. Each is dispatched on its own with its own row
        // index and data entity, so an entry field changed on three rows runs its handler three
        // times.
        ChangeData[] changeDatas = event.getChangeSet();
        for (ChangeData changeData : changeDatas) {
            propertyChanged(changeData, propertyName);
        }
    }

    /**
     * 获取物料计划信息查询字段
     */
    private String getMaterialPlanSelectFields() {
        // Fields read by every material plan lookup in this plug-in. The date handlers use
        // preprocessingtime, leadtimetype, fixedleadtime, changeleadtime, changebatch,
        // inspectionleadtime and postprocessingtime. materialChange uses yield, plantags, operator
        // and materialattr, addNewEntryMaterialChange uses wastagerate and wastagerateformula, and
        // beforePlanpersonSelect uses plangroup. A field the plug-in starts reading must be added
        // here.
        return "id,createorg,masterid,wastagerateformula,yield,plangroup,materialattr,operator,plantags,wastagerate,leadtimetype,materialattr,fixedleadtime,changeleadtime,changebatch,preprocessingtime,inspectionleadtime,postprocessingtime";
    }

    /**
     * 对所有属性值变化做处理
     */
    public void propertyChanged(ChangeData changeData, String propertyName) {
        // Old and new values are compared by their text ignoring case, so re-entering the same
        // text stops here. BigDecimal 1.0 and 1.00 print differently and still pass, and a null on
        // either side always passes.
        Object oldObject = changeData.getOldValue();
        Object newObject = changeData.getNewValue();
        DynamicObject dataEntity = changeData.getDataEntity();
        if (oldObject != null && newObject != null) {
            if (oldObject.toString().equalsIgnoreCase(newObject.toString())) {
                return;
            }
        }
        // Used only by the entry-row handlers, which return early when it is below zero.
        int rowIndex = changeData.getRowIndex();
        // Dispatch on the changed field is case-insensitive; fields not listed here change nothing
        // in this plug-in.
        if (StringUtils.equalsIgnoreCase(propertyName, "ordertype")) {
            orderTypeChange(newObject);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "material")) {
            materialChange(newObject, oldObject, dataEntity);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "bom")) {
            bomChange(oldObject, newObject, dataEntity);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "unfoldbomdate")) {
            unfoldBomDateChange(oldObject, newObject, dataEntity);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "orderdate")) {
            orderDateChange(oldObject, newObject, dataEntity);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "startdate")) {
            startDateChange(oldObject, newObject, dataEntity);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "enddate")) {
            endDateChange(oldObject, newObject, dataEntity);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "entrymode")) {
            // The row's source mode decides whether its material and quantity fields stay
            // editable.
            setOrderMaterialEnable(rowIndex,
                (String) newObject);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "entrymaterial")) {
            entryMaterialChange(newObject, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "orderqty")) {
            orderQtyChange(oldObject, newObject, dataEntity);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "proorpurorg")) {
            // Clearing the material goes through the material change handling with no value, which
            // clears the dates, attribute, configured code, BOM, unfold date and auxiliary
            // property, so a material chosen for the previous organisation does not remain.
            getModel().setValue("material", null);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "availabledate")) {
            availableDateChange(oldObject, newObject, dataEntity);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "configuredcode")) {
            configuredcodeChange(oldObject, newObject, dataEntity);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "auxproperty")) {
            auxpropertyChange(oldObject, newObject, dataEntity);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "entryrequiredate")) {
            requireDateChange(oldObject, newObject, dataEntity, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "entryrequireqty")) {
            requireQtyChange(oldObject, newObject, dataEntity, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "entryfixscrap")) {
            qtyChange(dataEntity, rowIndex, false);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "entryscraprate")) {
            // The scrap rate must be below 1. A rate of 0.05 is accepted and recalculates the row,
            // while 1 or 1.2 shows a notice and puts the previous value back without
            // recalculating.
            if (newObject instanceof BigDecimal
                && BigDecimal.ONE.compareTo((BigDecimal) newObject) <= 0) {
                getView()
                    .showTipNotification(
                        String.format(ResManager.loadKDString("变动损耗率超出大于等于0小于1的范围。",
                            "PlanOrderEdit_0", "mpscmm-msplan-formplugin",
                            new Object[0]),
                            DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "entryscraprate")));
                ControlUtil.setOldValue(getView(), getModel(), dataEntity, "entryscraprate", oldObject, rowIndex);
            } else {
                qtyChange(dataEntity, rowIndex, false);
            }
        } else if (StringUtils.equalsIgnoreCase(propertyName, "entryqtynumerator")
            || StringUtils.equalsIgnoreCase(propertyName, "entryqtydenominator")) {
            // Numerator, denominator and quantity type change the standard quantity itself, so it
            // is rebuilt from the order quantity. The fixed scrap and scrap rate branches keep the
            // row's standard quantity and recompute only the required and loss quantities.
            qtyChange(dataEntity, rowIndex, true);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "entryqtytype")) {
            qtyChange(dataEntity, rowIndex, true);
        }
    }

    /**
     * Chooses a new BOM when the auxiliary property changes, and an empty value clears the BOM.
     * For a material whose auxiliary properties affect planning, getBom is tried first with the
     * exact auxiliary property id. If that finds nothing, it is tried again with LIKE patterns on
     * the BOM auxiliary property JSON for each required key. The result, or null, is written to
     * bom only for an order type that is neither blank nor the purchased-part value.
     */
    private void auxpropertyChange(Object oldObject, Object newObject, DynamicObject dataEntity) {
        if (!(newObject instanceof DynamicObject)) {
            getModel().setValue("bom", null);
            return;
        }

        DynamicObject material = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "material");

        if (material == null) {
            return;
        }

        // 辅助属性是否影响计划
        boolean isAffectPlan =
            PlanOrderHelper.dealAuxptyEntry(material, null);
        if (!isAffectPlan) {
            return;
        }

        DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg");
        DynamicObject bom = null;
        DynamicObject auxpty = (DynamicObject) newObject;
        Date unfoldBomDate = (Date) getModel().getValue("unfoldbomdate");
        if (unfoldBomDate == null) {
            unfoldBomDate = new Date();
        }
        QFilter auxptyqfilter = null;

        // dealAuxptyEntry with the actual value decides whether a search is needed at all. When it
        // returns true both lookups are skipped, bom stays null and the bom field is cleared below
        // for non-purchased order types.
        boolean isaCarryBom = PlanOrderHelper.dealAuxptyEntry(material, auxpty);
        if (!isaCarryBom) {
            auxptyqfilter = new QFilter("auxproperty", "=", auxpty.getPkValue());
            bom = getBom(supplyOrg, material, unfoldBomDate, auxptyqfilter);

            if (bom == null) {
                // 根据辅助属性分录的必录字段源单实体取值查找BOM
                // 获取辅助属性分录内值的平铺数据进行模糊查询 json内的数据是唯一不可重复的
                List<String> auxptyEntryMust =
                    PlanOrderHelper.getAuxptyEntryMust(material);
                auxptyqfilter = null;
                if (auxpty != null && isAffectPlan) {
                    // Only keys listed as required for the material become filters. Example: a
                    // value of {"k":"x","n":5} with both keys required yields the patterns
                    // %"k":"x"% and %"n":5%, which are ANDed.
                    String json = auxpty.getString("value");
                    Map<?, ?> values = JSON.parseObject(json, Map.class);
                    for (Map.Entry<?, ?> value : values.entrySet()) {
                        Object key = value.getKey();

                        if (!auxptyEntryMust.contains(key)) {
                            continue;
                        }
                        StringBuilder str = new StringBuilder();
                        str.append("%\"").append(key).append("\":");
                        Object val = value.getValue();
                        if (val instanceof String) {
                            str.append("\"").append(val).append("\"%");
                        } else if (val instanceof Integer || val instanceof Long) {
                            str.append(val).append("%");
                        }

                        QFilter auxpropertyqfilter = new QFilter("auxproperty.value", "like", str.toString());
                        // The first pattern becomes the base filter and later ones are ANDed onto
                        // it. If no key is required, the filter stays null and the second getBom
                        // call runs with no auxiliary condition at all.
                        if (auxptyqfilter == null) {
                            auxptyqfilter = auxpropertyqfilter;
                        } else {
                            auxptyqfilter.and(auxpropertyqfilter);
                        }
                    }
                }
                bom = getBom(supplyOrg, material, unfoldBomDate, auxptyqfilter);
            }
        }

        // The purchased-part test here reads ordertype, while configuredcodeChange reads
        // materialattr; materialChange sets both to the same plan attribute.
        String materialAttr = DynamicObjDataUtil.getDataModelStringData(getModel(), "ordertype");
        if ((MaterialAttrEnum.FABRICATEDPART.getValue().equals(materialAttr)
            || MaterialAttrEnum.EXTERNALPROCESSINPART.getValue().equals(materialAttr))
            && getModel().getValue("unfoldbomdate") == null) {
            // The default unfold date is written inside beginInit/endInit so that
            // unfoldBomDateChange does not run for it. updateView then shows the new value, which
            // the init block did not push to the control.
            getModel().beginInit();
            getModel().setValue("unfoldbomdate", new Date());
            getModel().endInit();
            getView().updateView("unfoldbomdate");
        }
        if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), materialAttr)
            && StringUtils.isNotBlank(materialAttr)) {
            // Writing the BOM id goes through bomChange, which rebuilds the BOM-expanded rows and
            // the copentry rows; a null id clears them.
            getModel().setValue("bom", bom == null ? null : bom.getLong("id"));
        }

    }

    /**
     * Chooses a BOM for a configured-code material when the configured code changes. An empty code
     * clears the BOM, and materials whose configproperties is not CONFIGURATION are left alone.
     * getBom is called once with an exact configured code filter and, unlike auxpropertyChange,
     * has no fallback. The unfold date gets today's date when empty for the two part types checked
     * below, and bom is written only for a non-blank, non-purchased materialattr.
     */
    private void configuredcodeChange(Object oldObject, Object newObject, DynamicObject dataEntity) {
        if (!(newObject instanceof DynamicObject)) {
            getModel().setValue("bom", null);
            return;
        }

        DynamicObject material = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "material");
        if (material == null)
            return;
        String configproperties = material.getString(CONFIGPROPERTIES);
        if (!CONFIGURATION.equals(configproperties))
            return;
        DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg");
        DynamicObject bom = null;
        DynamicObject configuredcode = (DynamicObject) newObject;
        Date unfoldBomDate = (Date) getModel().getValue("unfoldbomdate");
        if (unfoldBomDate == null) {
            unfoldBomDate = new Date();
        }
        QFilter configuredcodeqfilter = new QFilter("configuredcode", "=", configuredcode.getPkValue());
        bom = getBom(supplyOrg, material, unfoldBomDate, configuredcodeqfilter);
        String materialAttr = DynamicObjDataUtil.getDataModelStringData(getModel(), "materialattr");
        if ((MaterialAttrEnum.FABRICATEDPART.getValue().equals(materialAttr)
            || MaterialAttrEnum.EXTERNALPROCESSINPART.getValue().equals(materialAttr))
            && getModel().getValue("unfoldbomdate") == null) {
            getModel().beginInit();
            getModel().setValue("unfoldbomdate", new Date());
            getModel().endInit();
            getView().updateView("unfoldbomdate");
        }
        if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), materialAttr)
            && StringUtils.isNotBlank(materialAttr)) {
            getModel().setValue("bom", bom == null ? null : bom.getLong("id"));
        }

    }

    /**
     * Finds the BOM of a material in the supply organisation for a date, or returns null. It first
     * collects the material's manufacturing info records that are visible to the organisation,
     * with status C and enable 1. It then queries BOMs of those records under the same status and
     * enable filters plus the optional extra filter. Among their versions, the one in force on
     * unfoldBomDate with the latest effective date wins; if none is in force, a BOM with version 0
     * is returned.
     */
    @SuppressWarnings("null")
    private DynamicObject getBom(DynamicObject supplyOrg, DynamicObject material, Date unfoldBomDate, QFilter qfilter) {
        if (supplyOrg == null)
            return null;

        QFilter statusQF = new QFilter("status", "=", 'C');
        QFilter enableQF = new QFilter("enable", "=", "1");
        QFilter materialQfilter =
            BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", Long.valueOf(supplyOrg.getPkValue()
                .toString()));
        // The material id is matched against masterid of the manufacturing info records.
        QFilter masteridQF = new QFilter("masterid", "=", material.getLong("id"));
        DynamicObjectCollection materialInfos =
            QueryServiceHelper.query("bd_materialmftinfo", "id", new QFilter[] {
                materialQfilter, masteridQF, statusQF, enableQF});

        if (materialInfos.isEmpty())
            return null;

        Set<Long> materialInfoIds = new HashSet<>(materialInfos.size());
        materialInfos.forEach(s -> materialInfoIds.add(s.getLong("id")));

        QFilter basedataQfilter = BaseDataServiceHelper.getBaseDataFilter(BOM_KEY,
            Long.valueOf(supplyOrg.getPkValue().toString()));
        QFilter materialQF = new QFilter("material", "in", materialInfoIds);

        // The caller's filter is chained onto enableQF so it is sent inside the same filter array.
        // The manufacturing info query above has already run without it.
        if (qfilter != null) {
            enableQF.and(qfilter);
        }
        DynamicObjectCollection col =
            QueryServiceHelper.query(BOM_KEY, "id,version,ecn", new QFilter[] {basedataQfilter, materialQF, statusQF,
                enableQF});
        if (col.isEmpty())
            return null;

        Set<Long> verSet = new HashSet<>(col.size());
        col.forEach(s -> verSet.add(s.getLong("version")));
        DynamicObjectCollection verCol =
            QueryServiceHelper.query("bd_bomversion", "id,effectdate,invaliddate", new QFilter[] {new QFilter("id",
                "in", verSet)});
        // Versions are chosen with both bounds inclusive. Example: version X runs from day 1 to
        // day 30 and version Y from day 10 to day 40. Unfolding on day 15 matches both, and Y wins
        // because it took effect later; unfolding on day 35 matches only Y.
        Date date = null;
        // 0 marks that no version matched and sends the search to BOMs without a version.
        Long versionId = 0L;
        for (DynamicObject obj : verCol) {
            if (!unfoldBomDate.before(obj.getDate("effectdate")) && !unfoldBomDate.after(obj.getDate("invaliddate"))
                && (date == null || date.before(obj.getDate("effectdate")))) {
                date = obj.getDate("effectdate");
                versionId = obj.getLong("id");
            }
        }
        // 没有符合条件的BOM版本则 取无版本的BOM
        if (versionId == 0L) {
            for (DynamicObject obj : col) {
                if (obj.getLong("version") == 0L) {
                    return obj;
                }
            }
        }
        // 有符合条件的版本则 取生效日期最晚的版本
        else {
            // The first BOM in query order that carries the chosen version is returned; other BOMs
            // sharing that version are ignored.
            for (DynamicObject obj : col) {
                if (obj.getLong("version") == versionId.longValue()) {
                    return obj;
                }
            }
        }
        // Reached when no version matched and no unversioned BOM exists, or when the chosen
        // version has no BOM in the result.
        return null;
    }

    /**
     * 计划准备时间改变处理
     */
    private void orderDateChange(Object oldObject, Object newObject, DynamicObject dataEntity) {
        // Derives the planned start date from the order date. Without a material or a plan record,
        // the typed date is simply written back. For non-purchased parts, the date is moved to the
        // nearest working day of the supply organisation's calendar; if none can be found, the
        // start, end and available dates are cleared. Otherwise the start date is the order date
        // plus the rounded-up preprocessing time in working days, and it drives startDateChange.
        if (!(newObject instanceof Date)) {
            return;
        }
        Date date = (Date) newObject;
        DynamicObject material = (DynamicObject) getModel().getValue("material");
        if (material == null) {
            getModel().setValue("orderdate", date);
            return;
        }
        DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg");
        // A missing supply organisation is passed on as id 0.
        Long supplyOrgid = supplyOrg == null ? 0L : supplyOrg.getLong("id");
        DynamicObject entryMaterialPlan =
            PlanOrderHelper.getMaterialInfo(material.getLong("id"), supplyOrgid, MPDM_MATERIAL_PLAN, getMaterialPlanSelectFields(),
                getPageCache());
        if (entryMaterialPlan == null) {
            getModel().setValue("orderdate", date);
            return;
        }
        String materialattr = entryMaterialPlan.getString("materialattr");
        // 非采购件取最近的工作日
        if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
            date = getRecentWorkDate(date);
        }
        // getRecentWorkDate returns null when no supply organisation or default calendar is set,
        // or when the calendar gives no day.
        if (date == null) {
            date = (Date) newObject;
            getView()
                .showTipNotification(
                    String.format(ResManager.loadKDString("计划准备日期是默认计划日历范围之外的日期。",
                        "PlanOrderEdit_1", "mpscmm-msplan-formplugin",
                        new Object[0]),
                        DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg")));
            getModel().setValue("startdate", null);
            getModel().setValue("enddate", null);
            getModel().setValue("availabledate", null);
        } else {
            BigDecimal preprocessingtime = entryMaterialPlan.getBigDecimal("preprocessingtime");
            // Partial days are rounded up and count fully. Example: a preprocessing
            // time of 1.2 puts the start date 2 working days after the order date.
            int days = preprocessingtime.setScale(0, RoundingMode.UP).intValue();
            Date startdate = PlanOrderHelper.getToWorkDateToDate(days, date, supplyOrgid, materialattr);
            Date oldStartDate = (Date) getModel().getValue("startdate");
            // A start date equal to the current one would not register as a change, so
            // startDateChange is called directly to still recompute the end date and the rows. A
            // null result leaves the start date unchanged.
            if (startdate != null) {
                if (oldStartDate != null && startdate.compareTo(oldStartDate) == 0) {
                    startDateChange(oldStartDate, startdate, null);
                } else {
                    getModel().setValue("startdate", startdate);
                }
            }
        }

    }

    /**
     * Recalculates one entry row from the header order quantity. The flag decides whether the
     * standard quantity is rebuilt from numerator, denominator and type (true) or kept as stored
     * (false, used after a scrap change). Negative row indexes return without changes.
     */
    private void qtyChange(DynamicObject dataEntity, int rowIndex, boolean isRecalculationStandQty) {
        if (rowIndex < 0) {
            return;
        }
        BigDecimal orderQty = DynamicObjDataUtil.getDataModelBigDecimalData(getModel(), "orderqty");
        recalculationQty(dataEntity, getModel().getEntryRowEntity("entryentity", rowIndex), rowIndex, orderQty,
            isRecalculationStandQty);
    }

    /**
     * Validates a typed required quantity for a row; only BigDecimal old and new values are
     * handled. A row without a replacement plan must stay above zero, so entering 0 or a negative
     * value shows a notice and restores the previous quantity. An accepted value resets the row's
     * scrap rate, fixed scrap and loss quantity to zero, so the row carries no scrap next to the
     * typed quantity.
     */
    private void requireQtyChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        if ((newObject instanceof BigDecimal) && (oldObject instanceof BigDecimal)) {

            BigDecimal reqQty = (BigDecimal) newObject;
            BigDecimal oldreqQty = (BigDecimal) oldObject;

            // dataEntity is the changed row; rows that belong to a replacement plan may be set to
            // zero.
            DynamicObject entryreplaceplan = dataEntity.getDynamicObject("entryreplaceplan");

            if (entryreplaceplan == null && reqQty.compareTo(BigDecimal.ZERO) <= 0) {
                getView()
                    .showTipNotification(
                        String.format(ResManager.loadKDString("订单物料第%s行，需求数量必须大于0",
                            "PlanOrderEdit_2", "mpscmm-msplan-formplugin",
                            new Object[0]), rowIndex + 1));
                ControlUtil.setOldValue(getView(), getModel(), dataEntity, "entryrequireqty", oldreqQty, rowIndex);
                return;
            }

            ControlUtil.setOldValue(getView(), getModel(), dataEntity, "entryscraprate", BigDecimal.ZERO,
                rowIndex);
            ControlUtil.setOldValue(getView(), getModel(), dataEntity, "entryfixscrap", BigDecimal.ZERO,
                rowIndex);
            ControlUtil.setOldValue(getView(), getModel(), dataEntity, "entrylossqty", BigDecimal.ZERO,
                    rowIndex);

        }
    }

    /**
     * Sets the window caption from the orderType custom parameter; codes other than the three
     * below keep the default caption.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams.get("orderType") != null) {
            String orderType = (String) customParams.get("orderType");
            // 自制
            if ("10030".equals(orderType)) {
                formShowParameter.setCaption(ResManager.loadKDString("自制计划建议",
                    "PlanOrderEdit_3", "mpscmm-msplan-formplugin",
                    new Object[0]));
            // 外购
            } else if ("10040".equals(orderType)) {
                formShowParameter.setCaption(ResManager.loadKDString("外购计划建议",
                    "PlanOrderEdit_4", "mpscmm-msplan-formplugin",
                    new Object[0]));
            // 委外
            } else if ("10050".equals(orderType)) {
                formShowParameter.setCaption(ResManager.loadKDString("委外计划建议",
                    "PlanOrderEdit_5", "mpscmm-msplan-formplugin",
                    new Object[0]));
            }
        }
    }

    /**
     * When the form was opened from a parent view whose menu parameters carry an orderType, the
     * order type field is locked.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView == null) {
            return;
        }
        String orderType = PlanOrderHelper.getMenuParams(parentView, "orderType");
        if (!StringUtils.isEmpty(orderType)) {
            getView().setEnable(Boolean.FALSE, "ordertype");
        }
    }

    /**
     * New bills take the order type from the parent view's menu parameters. The three handlers are
     * then called with null values so that their clearing branches run. Entry rows, BOM and unfold
     * date are removed and disabled, the date and BOM controls are disabled, and the BOM rows and
     * copentry are cleared. Without a parent view none of this runs.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView == null) {
            return;
        }
        String orderType = PlanOrderHelper.getMenuParams(parentView, "orderType");
        if (!StringUtils.isEmpty(orderType)) {
            getModel().setValue("ordertype", orderType);
        }

        orderTypeChange(null);

        materialChange(null, null, null);

        bomChange(null, null, null);

    }

    /**
     * Each row added to entryentity gets the header start date as its required date, or the
     * current time when no start date is set. Rows added to other entries are left alone.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        EntryProp prop = e.getEntryProp();
        String key = prop == null ? "" : prop.getName();
        if (StringUtils.equalsIgnoreCase(key, "entryentity")) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity row : rowDataEntities) {
                int rowIndex = row.getRowIndex();
                Date startDate = DynamicObjDataUtil.getDataModelDateData(getModel(), "startdate");
                if (startDate != null) {
                    getModel().setValue("entryrequiredate", startDate, rowIndex);
                } else {
                    getModel().setValue("entryrequiredate", new Date(), rowIndex);
                }
            }
        }
    }

    /**
     * After data is bound, billstatus D turns the form read-only and hides the edit buttons, while
     * billstatus A reapplies the BOM field rules for the current order type through loadDate. Row
     * edit states, the copentry panel and the must-input flags for configured code and auxiliary
     * property are set next. The last two need a material and are skipped without one.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String billstatus = (String) getModel().getValue("billstatus");

        if (StringUtils.equalsIgnoreCase("D", billstatus)) {
            getView().setStatus(OperationStatus.VIEW);
            getView().setEnable(Boolean.FALSE, "contentpanelflex");
            getView().setVisible(Boolean.FALSE, "bar_new", "bar_del", "bar_save",
                "bar_submit", "bar_audit", "bar_submitandnew");

        } else if (StringUtils.equalsIgnoreCase("A", billstatus)) {

            String orderType = (String) getModel().getValue("ordertype");

            // For a blank or purchased order type, loadDate deletes all entry rows and clears the
            // BOM fields, also when an existing bill is opened.
            loadDate(orderType);
        }

        int size = getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < size; i++) {
            DynamicObject entry = getModel().getEntryRowEntity("entryentity", i);
            String entryMode = DynamicObjDataUtil.getDynamicObjectStringData(entry, "entrymode");
            setOrderMaterialEnable(i, entryMode);
        }

        loadCopEntry();
        // 设置物料是否启用配置号
        DynamicObject material = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "material");
        if (material == null)
            return;
        String configproperties = material.getString(CONFIGPROPERTIES);
        if (CONFIGURATION.equals(configproperties)) {

            ControlUtil.setControlMustInput(getView(), "configuredcode", "", true);
        }
        boolean isAffectPlan = PlanOrderHelper.dealAuxptyEntry(material, null);
        if (isAffectPlan) {
            ControlUtil.setControlMustInput(getView(), "auxproperty", "", true);
        }
    }

    /**
     * Shows the copentry panel only when copentry has rows. It runs after BOM changes and unfold
     * date rebuilds so the panel follows the grid.
     */
    private void loadCopEntry() {
        // 子件替代信息是否显示
        int rowCount = getModel().getEntryRowCount("copentry");
        boolean isVisible = false;
        if (rowCount > 0) {
            isVisible = true;
        }
        getView().setVisible(isVisible, ADVCONAP);
    }

    /**
     * Tells whether the bill's entity type declares a property with the given name. The answer is
     * stored in the page cache as "true" or "false" under the property name itself, so only the
     * first call per page builds a blank object to inspect its properties.
     */
    private Boolean isExistProperties(String propertie) {
        String isExist = getPageCache().get(propertie);
        if (isExist != null) {
            if (isExist.equals("true")) {
                return true;
            }
            if (isExist.equals("false")) {
                return false;
            }
        }

        String name = getModel().getDataEntityType().getName();
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(name);
        DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
        for (IDataEntityProperty pro : properties) {
            if (propertie.equals(pro.getName())) {
                getPageCache().put(propertie, "true");
                return Boolean.TRUE;
            }
        }
        getPageCache().put(propertie, "false");
        return Boolean.FALSE;
    }

    /**
     * Applies the BOM field rules for an order type. For a non-blank, non-purchased type, bom and
     * unfoldbomdate are enabled and made required unless an extension says otherwise. For a blank
     * or purchased type, all entry rows are deleted, the BOM, unfold date and ECN version (when
     * that property exists) are cleared and disabled, and neither field stays required.
     */
    private void loadDate(String orderType) {
        if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), orderType)
            && !StringUtils.isBlank(orderType)) {
            setControlEnable(Boolean.TRUE, "bom", -1);
            setControlEnable(Boolean.TRUE, "unfoldbomdate", -1);
         // 通过扩展插件判断BOM和展BOM时间是否必录
            PluginProxy<IIsCheckBomAndMaterialMustInput> pluginProxy = PluginProxy.create(new IsCheckBomAndMaterialMustInputImpl(),
                IIsCheckBomAndMaterialMustInput.class, "MRP_CHECK_BOM_MATERIAL_MUSTINPUT", null);
            // A single false answer among the extension results turns the requirement off, and an
            // empty result list keeps it on. Example: results [true, false] give false.
            List<Boolean> results = pluginProxy.callReplaceIfPresent(ext -> ext.isCheckBomMustInput());
            boolean isCheckBom = true;
            for (Boolean result : results) {
                if (!result) {
                    isCheckBom = result;
                }
            }
            if (isCheckBom) {
                ControlUtil.setControlMustInput(getView(), "bom", "", true);
                ControlUtil.setControlMustInput(getView(), "unfoldbomdate", "", true);
            }
        } else {
            getModel().deleteEntryData("entryentity");
            getModel().setValue("bom", null);
            getModel().setValue("unfoldbomdate", null);
            Boolean isExist = isExistProperties("ecnversion");
            if (isExist) {
                getModel().setValue("ecnversion", null);
                setControlEnable(Boolean.FALSE, "ecnversion", -1);
            }
            setControlEnable(Boolean.FALSE, "bom", -1);
            setControlEnable(Boolean.FALSE, "unfoldbomdate", -1);
            ControlUtil.setControlMustInput(getView(), "bom", "", false);
            ControlUtil.setControlMustInput(getView(), "unfoldbomdate", "", false);
        }
    }

    /**
     * 需求时间改变处理
     */
    private void requireDateChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        // Validates a typed required date for a row. Header start and end dates must both be set
        // and the date must lie between them, both ends included; otherwise the previous value is
        // restored with a notice. A date in range is moved to the nearest working day. When that
        // fails, the typed date is kept and a notice says it lies outside the calendar.
        if (rowIndex < 0) {
            return;
        }
        if (!(newObject instanceof Date)) {
            return;
        }
        Date requireDate = (Date) newObject;
        Date startDate = DynamicObjDataUtil.getDataModelDateData(getModel(), "startdate");
        Date endDate = DynamicObjDataUtil.getDataModelDateData(getModel(), "enddate");
        if (startDate == null) {
            ControlUtil.setOldValue(getView(), getModel(), dataEntity, "entryrequiredate", oldObject, rowIndex);
            getView()
                .showTipNotification(
                    String.format(ResManager.loadKDString("订单物料第%s行，计划开始日期不能为空。",
                        "PlanOrderEdit_6", "mpscmm-msplan-formplugin",
                        new Object[0]),
                        rowIndex + 1));
        } else if (endDate == null) {
            ControlUtil.setOldValue(getView(), getModel(), dataEntity, "entryrequiredate", oldObject, rowIndex);
            getView()
                .showTipNotification(
                    String.format(ResManager.loadKDString("订单物料第%s行，计划完成日期不能为空。",
                        "PlanOrderEdit_7", "mpscmm-msplan-formplugin",
                        new Object[0]),
                        rowIndex + 1));
        } else if (requireDate.compareTo(endDate) <= 0 && requireDate.compareTo(startDate) >= 0) {
            Date date = getRecentWorkDate(requireDate);
            if (date == null) {
                ControlUtil.setOldValue(getView(), getModel(), dataEntity, "entryrequiredate", newObject,
                    rowIndex);
                getView()
                    .showTipNotification(
                        String.format(ResManager.loadKDString("订单物料第%s行，需求日期是默认计划日历范围之外的日期。",
                            "PlanOrderEdit_9", "mpscmm-msplan-formplugin",
                            new Object[0]),
                            rowIndex + 1));
            } else {
                ControlUtil.setOldValue(getView(), getModel(), dataEntity, "entryrequiredate", date, rowIndex);
            }
        } else {
            ControlUtil.setOldValue(getView(), getModel(), dataEntity, "entryrequiredate", oldObject, rowIndex);
            getView()
                .showTipNotification(
                    String.format(ResManager.loadKDString("订单物料第%s行，需求日期不在计划开始时间和计划完成时间之间。",
                        "PlanOrderEdit_8", "mpscmm-msplan-formplugin",
                        new Object[0]),
                        rowIndex + 1));
        }
    }

    /**
     * After the newentry operation, the current row of entryentity gets its standard, required and
     * loss quantities from the header order quantity.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        if ("newentry".equals(e.getOperateKey())) {
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            qtyChange(null, rowIndex, true);
        }

    }

    /**
     * 订单数量变化
     */
    private void orderQtyChange(Object oldObject, Object newObject, DynamicObject dataEntity) {
        // Reacts to a new header order quantity; both old and new values must be BigDecimal. With
        // materials unlocked, the order date chain is rerun, which can rebuild the BOM rows
        // through startDateChange and bomChange, and every row not from BOM expansion is
        // recalculated. With materials locked, the rows are recalculated in place except
        // zero-quantity replacement-plan rows, the cached quantities are removed, and the copentry
        // totals follow the new quantity.
        if (!(newObject instanceof BigDecimal) || !(oldObject instanceof BigDecimal)) {
            return;
        }
        BigDecimal oldorderQty = (BigDecimal) oldObject;
        DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
        DynamicObjectCollection copentrys = getModel().getEntryEntity("copentry");
        BigDecimal orderQty = (BigDecimal) newObject;

        // Both quantities are cached only when the old order quantity is above zero. The ratio
        // rescaling in recalculationQty and setVs divides by the cached old quantity and is
        // skipped when either value is missing.
        if (BigDecimal.ZERO.compareTo(oldorderQty) < 0) {
            getPageCache().put(OLDORDERQTY, oldorderQty.toString());
            getPageCache().put(NEWORDERQTY, orderQty.toString());
        }

        Boolean materiallock = (Boolean) getModel().getValue("materiallock");
        if (!materiallock) {

            // Old and new are both the current order date, which forces the date chain to run even
            // though the date did not change.
            orderDateChange(getModel().getValue("orderdate"), getModel().getValue("orderdate"), null);
            if (entrys == null || entrys.isEmpty()) {
                return;
            }
            // 遍历分录行，重算非BOM展开行的标准用量、需求数量、损耗数量
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                String entryMode = entry.getString("entrymode");
                if (StringUtils.equalsIgnoreCase(entryMode, "B")) {
                    continue;
                }
                recalculationQty(entry, entry, i, orderQty, true);
            }
        } else {

            if (entrys != null && !entrys.isEmpty()) {
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entry = entrys.get(i);
                    DynamicObject entryreplaceplan = entry.getDynamicObject("entryreplaceplan");
                    BigDecimal entryrequireqty = entry.getBigDecimal("entryrequireqty");
                    // Replacement-plan rows whose required quantity is zero keep their values.
                    if (entryreplaceplan != null && BigDecimal.ZERO.compareTo(entryrequireqty) == 0) {
                        continue;
                    }
                    recalculationQty(entry, entry, i, orderQty, true);
                }
                // The cached quantities are removed only when the entry had rows; otherwise they
                // stay for a later rebuild.
                getPageCache().remove(NEWORDERQTY);
                getPageCache().remove(OLDORDERQTY);
            }

            if (copentrys != null && !copentrys.isEmpty()) {
                recalculationCopentrysQty(copentrys, orderQty);
            }
        }
    }

    /**
     * Recomputes each copentry total as per-unit quantity times order quantity, for example 0.5 ×
     * 20 = 10.0. Values are written inside one init block, so no change handling runs per row, and
     * the grid is refreshed once at the end.
     */
    private void recalculationCopentrysQty(DynamicObjectCollection copentrys, BigDecimal orderQty) {
        // 按订单数量重算总数量
        this.getModel().beginInit();
        for (int i = 0; i < copentrys.size(); i++) {
            DynamicObject copentry = copentrys.get(i);
            BigDecimal copentryqty = copentry.getBigDecimal("copentryqty");
            BigDecimal copentryallqty = copentryqty.multiply(orderQty);
            getModel().setValue("copentryallqty", copentryallqty, i);
        }
        getModel().endInit();
        getView().updateView("copentry");

    }

    /**
     * Recomputes the standard, required and loss quantities of one row from the entry values. When
     * the flag is set, the standard quantity comes from PlanOrderHelper.calculateStandQty;
     * otherwise the stored value is used. The required quantity comes from calculateDemadQty with
     * the row's wastage formula, scrap rate and fixed scrap, and the loss is the difference.
     */
    private void recalculationQty(DynamicObject dataEntity, DynamicObject entry, int i, BigDecimal orderQty,
        boolean isRecalculationStandQty) {
        String wastagerateformula = entry.getString("wastagerateformula");

        // Quantities are rounded to the row unit's precision, or to 2 decimals when the unit or
        // its precision is missing.
        int precision = 2;
        if (entry.getDynamicObject("entryunit") != null) {
            precision = entry.getDynamicObject("entryunit").get("precision") == null ? 2
                : entry.getDynamicObject("entryunit").getInt("precision");
        }
        String entryqtytype = entry.getString("entryqtytype");
        // 100 / 100 at scale 4 gives a use ratio of 1.0000 for the standard quantity formula.
        BigDecimal useratio = (new BigDecimal("100")).divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
        BigDecimal entryscraprate = entry.getBigDecimal("entryscraprate");
        BigDecimal entryfixscrap = entry.getBigDecimal("entryfixscrap");
        BigDecimal entryqtynumerator = entry.getBigDecimal("entryqtynumerator");
        BigDecimal entryqtydenominator = entry.getBigDecimal("entryqtydenominator");

        BigDecimal entrystandqty = entry.getBigDecimal("entrystandqty");
        // 计算标准用量
        if (isRecalculationStandQty) {
            // For a replacement-plan row, the freshly computed value is replaced by the old
            // standard quantity scaled by the new / old order quantity from the page cache.
            // Example: an old quantity of 3, with the order quantity going from 50 to 80, at
            // precision 2 gives 3 × 80 / 50 = 4.80. Without both cached values the computed value
            // stands.
            BigDecimal oldentrystandqty = entry.getBigDecimal("entrystandqty");
            entrystandqty = PlanOrderHelper.calculateStandQty(precision, entryqtytype, useratio, orderQty,
                entryqtynumerator, entryqtydenominator);
            
            //物料替代计划
            DynamicObject entryreplaceplan = entry.getDynamicObject("entryreplaceplan");
            if (entryreplaceplan != null) {
                // 标准用量按新旧订单数量比例换算
                String newOrderQtyStr = getPageCache().get(NEWORDERQTY);
                String oldOrderQtyStr = getPageCache().get(OLDORDERQTY);
                if (StringUtils.isNotBlank(newOrderQtyStr) && StringUtils.isNotBlank(oldOrderQtyStr)) {
                    BigDecimal newOrderQty = new BigDecimal(newOrderQtyStr);
                    BigDecimal oldOrderQty = new BigDecimal(oldOrderQtyStr);
                    entrystandqty = oldentrystandqty.multiply(newOrderQty).divide(oldOrderQty, precision, RoundingMode.HALF_UP);
                }
            }
            
        }

        // 计算需求数量
        BigDecimal entryrequireqty =
            PlanOrderHelper.calculateDemadQty(wastagerateformula, precision, true, entrystandqty,
                entryscraprate, entryfixscrap);

        // 如果替代物料且替代数量大于0，替代的需求数量为0
        String entryrepmaterials = entry.getString("entryrepmaterials");
        BigDecimal entryrepqty = entry.getBigDecimal("entryrepqty");
        // Example: a standard quantity of 5 on such a row gives required 0 and loss −5.
        if (StringUtils.isNotBlank(entryrepmaterials) && BigDecimal.ZERO.compareTo(entryrepqty) < 0) {
            entryrequireqty = BigDecimal.ZERO;
        }

        // 损耗数量 = 需求数量-标准用量
        BigDecimal entrylossqty = entryrequireqty.subtract(entrystandqty);
        // Writing inside beginInit/endInit keeps requireQtyChange from running for
        // entryrequireqty, which would zero the scrap fields. The three updateView calls then show
        // the values the init block did not push.
        this.getModel().beginInit();
        this.getModel().setValue("entrystandqty", entrystandqty, i);
        this.getModel().setValue("entryrequireqty", entryrequireqty, i);
        this.getModel().setValue("entrylossqty", entrylossqty, i);
        this.getModel().endInit();
        this.getView().updateView("entrystandqty", i);
        this.getView().updateView("entryrequireqty", i);
        this.getView().updateView("entrylossqty", i);

    }

    /**
     * 订单物料改变
     */
    public void entryMaterialChange(Object newObject, int rowIndex) {
        // Handles a changed row material, and negative row indexes are ignored. Clearing the
        // material clears the row's unit, version and configured code. A new material fills the
        // row from its plan only for rows that did not come from BOM expansion.
        if (rowIndex < 0) {
            return;
        }

        // 来源类型
        String entryMode = (String) getModel().getValue("entrymode", rowIndex);

        if (!(newObject instanceof DynamicObject)) {
            getModel().setValue("entryunit", null, rowIndex);
            getModel().setValue("entryversion", null, rowIndex);
            getModel().setValue("entryconfiguredcode", null, rowIndex);
            return;
        }
        DynamicObject entrymaterial = (DynamicObject) newObject;
        // BOM展开的分录行不处理
        if (!StringUtils.equalsIgnoreCase(entryMode, "B")) {
            addNewEntryMaterialChange(entrymaterial, rowIndex);
        }
    }

    /**
     * Fills a manually added row from the material plan found for the header supply organisation,
     * without the page cache. Without a plan, a notice is shown and the material is cleared again.
     * Otherwise the row gets the plan id, the wastage formula, the material's base unit, an empty
     * supply type and the plan wastage rate as scrap rate. The supply organisation is the header
     * organisation only when its fisinventory flag is set, and version and configured code are
     * reset.
     */
    private void addNewEntryMaterialChange(DynamicObject entrymaterial, int rowIndex) {

        DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg");
        DynamicObject entryMaterialPlan =
            PlanOrderHelper.getMaterialInfo(entrymaterial.getLong("id"), supplyOrg == null
                ? 0L : supplyOrg.getLong("id"), MPDM_MATERIAL_PLAN, getMaterialPlanSelectFields(), null, null, false);
        DynamicObject unit = entrymaterial.getDynamicObject("baseunit");
        String entrysupplytype = "";
        DynamicObject entrysupplyorg = null;
        String attr = "";
        BigDecimal wastagerate = BigDecimal.ZERO;
        String wastagerateformula = "";
        if (entryMaterialPlan != null) {
            attr = entryMaterialPlan.getString("materialattr");
            wastagerate = entryMaterialPlan.getBigDecimal("wastagerate");
            wastagerateformula = entryMaterialPlan.getString("wastagerateformula");
            getModel().setValue("entrymaterialplanid", entryMaterialPlan.getPkValue(), rowIndex);
            getModel().setValue("wastagerateformula", wastagerateformula, rowIndex);
            getModel().setValue("entryunit", unit == null ? null : unit.getPkValue(), rowIndex);
            getModel().setValue("entrysupplytype", entrysupplytype, rowIndex);
            getModel().setValue("entryscraprate", wastagerate, rowIndex);
            DynamicObject proOrg = (DynamicObject) this.getModel().getValue("proorpurorg");
            if (proOrg != null) {
                if (proOrg.getBoolean("fisinventory")) {
                    entrysupplyorg = proOrg;
                }
            }
            // 采购件设置版本不可编辑
            if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), attr)) {
                setControlEnable(Boolean.TRUE, "entryversion", rowIndex);
            } else {
                setControlEnable(Boolean.FALSE, "entryversion", rowIndex);
            }
            getModel().setValue("entryversion", null, rowIndex);
            getModel().setValue("entrysupplyorg", entrysupplyorg == null ? null : entrysupplyorg.getPkValue(),
                rowIndex);

            // 订单物料变了 配置号要清空
            getModel().setValue("entryconfiguredcode", null, rowIndex);
        } else {
            getView()
                .showTipNotification(
                    ResManager.loadKDString("无物料计划信息，请先维护后再新增。",
                        "PlanOrderEdit_10", "mpscmm-msplan-formplugin",
                        new Object[0]));
            // Clearing the material goes back through entryMaterialChange, which clears the row's
            // unit, version and configured code.
            getModel().setValue("entrymaterial", null, rowIndex);
        }
    }

    /**
     * Applies a new order type. A missing or non-text value deletes all entry rows, clears BOM and
     * unfold date and disables both. Otherwise loadDate sets the BOM rules; a non-purchased type
     * then gets today's unfold date, while a purchased or blank type switches the tab to its
     * tabpageap page.
     */
    private void orderTypeChange(Object newObject) {
        if (!(newObject instanceof String)) {
            getModel().deleteEntryData("entryentity");
            getModel().setValue("bom", null);
            getModel().setValue("unfoldbomdate", null);
            setControlEnable(Boolean.FALSE, "bom", -1);
            setControlEnable(Boolean.FALSE, "unfoldbomdate", -1);
            return;
        }
        String orderType = (String) newObject;
        loadDate(orderType);
        if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), orderType)
            && StringUtils.isNotBlank(orderType)) {
            // Unlike the init-wrapped writes elsewhere, this is a normal change, so
            // unfoldBomDateChange checks the date against the current BOM version and rebuilds
            // copentry.
            getModel().setValue("unfoldbomdate", new Date());
        } else {
            Tab tab = this.getView().getControl(TABAP);
            tab.activeTab("tabpageap");
        }
    }

    /**
     * 物料改变触发 清空BOM
     * 
     * @param newObject
     */

    public void materialChange(Object newObject, Object oldObject, DynamicObject dataEntity) {
        // Fills the header from the new material's plan. An empty material disables and clears the
        // dependent fields. If no plan exists, the old material is put back. Otherwise the handler
        // sets plan tags, plan id, yield, today's order date, order type, material attribute,
        // planner and unit. It then clears the BOM when auxiliary properties or configured codes
        // apply, or writes the BOM that getBom found.
        log.info("planorder-insert-materialChange-start");
        long starttime1 = System.currentTimeMillis();
        // The plan lookups here and in the date handlers share the page cache under this key;
        // removing the entry first makes them fetch the plan of the new material.
        getPageCache().remove(MPDM_MATERIAL_PLAN);

        if (!(newObject instanceof DynamicObject)) {
            setControlEnable(Boolean.FALSE, "bom", -1);
            setControlEnable(Boolean.FALSE, "startdate", -1);
            setControlEnable(Boolean.FALSE, "enddate", -1);
            setControlEnable(Boolean.FALSE, "orderdate", -1);
            getModel().setValue("startdate", null);
            getModel().setValue("enddate", null);
            getModel().setValue("materialattr", null);
            getModel().setValue("orderdate", null);
            getModel().setValue("configuredcode", null);
            getModel().setValue("bom", null);
            getModel().setValue("unfoldbomdate", null);
            getModel().setValue("auxproperty", null);
            ControlUtil.setControlMustInput(getView(), "configuredcode", "", false);
            return;
        }
        String orderType = (String) getModel().getValue("ordertype");
        if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), orderType)
            && StringUtils.isNotBlank(orderType)) {
            setControlEnable(Boolean.TRUE, "bom", -1);
        }
        DynamicObject material = (DynamicObject) newObject;
        DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg");

        String listParamsOrderType = null;
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView != null) {
            listParamsOrderType = PlanOrderHelper.getMenuParams(parentView, "orderType");
        }
        long starttime = System.currentTimeMillis();
        // listParamsOrderType restricts the plan lookup to the order type of the parent list menu
        // when present. It also selects which of the two notices below is shown when no plan is
        // found.
        DynamicObject materialPlan = PlanOrderHelper.getMaterialInfo(material.getLong("id"), supplyOrg == null ? 0L
            : supplyOrg.getLong("id"), MPDM_MATERIAL_PLAN, getMaterialPlanSelectFields(), getPageCache(), listParamsOrderType);
        BigDecimal yield = new BigDecimal("100");
        long endtime = System.currentTimeMillis();
        log.info("planorder-insert-materialChange,获取物料计划信息共享组织，耗时" + (endtime - starttime) + "ms");
        DynamicObject plan = null;
        String materialAttr = "";
        if (materialPlan == null) {
            if (StringUtils.isNotBlank(listParamsOrderType)) {
                getView()
                    .showTipNotification(ResManager.loadKDString("不存在物料属性与订单类型一致的物料计划信息。",
                        "PlanOrderEdit_11", "mpscmm-msplan-formplugin",
                        new Object[0]));
            } else {
                getView()
                    .showTipNotification(ResManager.loadKDString("不存在物料属性为自制件、外购件或外协件的物料计划信息。",
                        "PlanOrderEdit_12", "mpscmm-msplan-formplugin",
                        new Object[0]));
            }
            // The previous material is put back and its name refreshed, so the rest of the header
            // is left as it was.
            ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
            getView().updateView("materialname");
            return;
        }
        yield = materialPlan.getBigDecimal("yield");
        materialAttr = materialPlan.getString("materialattr");
        plan = materialPlan.getDynamicObject("operator");

        // 带出物料计划的计划标签
        getModel().setValue("plantags", materialPlan.get("plantags"));

        
        //计划订单带出产出率、物料计划、BOM、计划员等
        getModel().setValue("materialplanid", materialPlan.getPkValue());
        
        Date unfoldBomDate = (Date) getModel().getValue("unfoldbomdate");

        if (unfoldBomDate == null) {
            unfoldBomDate = new Date();
        }
        starttime = System.currentTimeMillis();
        // The BOM is looked up without an extra filter before the branches below. It is written
        // only at the end, when neither auxiliary properties nor configured codes apply.
        DynamicObject bom = getBom(supplyOrg, material, unfoldBomDate, null);
        endtime = System.currentTimeMillis();
        log.info("planorder-insert-materialChange,获取bom，耗时" + (endtime - starttime) + "ms");
        DynamicObject baseunit = material.getDynamicObject("baseunit");

        // Yield is kept only in the range above 0 up to 1. A yield of 0.95 is kept, while 0, 95 or
        // a missing value store 0.
        if (yield != null && yield.compareTo(BigDecimal.ZERO) > 0 && yield.compareTo(BigDecimal.ONE) <= 0) {
            getModel().setValue("yield", yield);
        } else {
            getModel().setValue("yield", 0);
        }
        // 计划准备日期取当天日期
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Today's date is passed as yyyy-MM-dd text, dropping the time of day.
        String orderdate = sdf.format(new Date());
        Date oldOrderDate = (Date) getModel().getValue("orderdate");
        if (oldOrderDate == null) {
            getModel().setValue("orderdate", orderdate);
        } else {
            getModel().setValue("orderdate", orderdate);
            // 日期未变化时不会触发值改变事件，需手动联动
            Date newOrderDate = (Date) getModel().getValue("orderdate");
            if (newOrderDate.compareTo(oldOrderDate) == 0) {
                orderDateChange(oldOrderDate, newOrderDate, null);
            }
        }

        // Order type and material attribute both take the plan's attribute, so the purchased-part
        // checks in handlers that read either field agree.
        getModel().setValue("ordertype", materialAttr);
        getModel().setValue("materialattr", materialAttr);
        getModel().setValue("planpersonid", plan == null ? null : plan.getPkValue());
        getModel().setValue("unit", baseunit == null ? null : baseunit.getPkValue());
        setControlEnable(Boolean.TRUE, "startdate", -1);
        setControlEnable(Boolean.TRUE, "enddate", -1);
        setControlEnable(Boolean.TRUE, "orderdate", -1);
        getModel().setValue("configuredcode", null);
        
        boolean isAffectPlan =
            PlanOrderHelper.dealAuxptyEntry(material, null);
        // When auxiliary properties affect planning, the BOM and unfold date are cleared and the
        // handler stops; auxpropertyChange chooses the BOM once a value is entered. The
        // configured-code branch below works the same way with configuredcodeChange.
        if (isAffectPlan) {
            ControlUtil.setControlMustInput(getView(), "auxproperty", "", true);
            getModel().setValue("bom", null);
            getModel().beginInit();
            getModel().setValue("unfoldbomdate", null);
            getModel().endInit();
            getView().updateView("unfoldbomdate");
            return;
        } else {
            ControlUtil.setControlMustInput(getView(), "auxproperty", "", false);
        }
        String configproperties = material.getString(CONFIGPROPERTIES);
        if (CONFIGURATION.equals(configproperties)) {

            ControlUtil.setControlMustInput(getView(), "configuredcode", "", true);
            getModel().setValue("bom", null);
            getModel().beginInit();
            getModel().setValue("unfoldbomdate", null);
            getModel().endInit();
            getView().updateView("unfoldbomdate");
            return;
        } else {
            ControlUtil.setControlMustInput(getView(), "configuredcode", "", false);
        }

        if ((MaterialAttrEnum.FABRICATEDPART.getValue().equals(materialAttr)
            || MaterialAttrEnum.EXTERNALPROCESSINPART.getValue().equals(materialAttr))
            && getModel().getValue("unfoldbomdate") == null) {
            getModel().beginInit();
            getModel().setValue("unfoldbomdate", new Date());
            getModel().endInit();
            getView().updateView("unfoldbomdate");
        }
        // Purchased-part or blank attributes leave the BOM field untouched.
        if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), materialAttr)
            && StringUtils.isNotBlank(materialAttr)) {
            getModel().setValue("bom", bom == null ? null : bom.getLong("id"));
            getView().updateView("bom");
        }
        // The total covers the whole handler, measured from the timestamp taken at entry.
        endtime = System.currentTimeMillis();
        log.info("planorder-insert-materialChange-end，耗时" + (endtime - starttime1) + "ms");

    }

    /**
     * bom变化
     */
    private void bomChange(Object oldObject, Object newObject, DynamicObject dataEntity) {
        // Rebuilds the BOM-derived parts of the order. An empty BOM disables and clears the ECN
        // version when the property exists, deletes the BOM-expanded rows and clears copentry. A
        // set BOM fills the ECN version from the BOM, reloads the full BOM and expands its
        // children through PlanOrderHelper.getBomChildEntryInfo for the order quantity, unfold
        // date and supply organisation. It then rebuilds the rows and copentry. Manually added
        // rows survive both paths.
        if (!(newObject instanceof DynamicObject)) {
            // 清空ECN
            Boolean isExist = isExistProperties("ecnversion");
            if (isExist) {
                setControlEnable(Boolean.FALSE, "ecnversion", -1);
                getModel().setValue("ecnversion", null);
            }
            deleteBOMEntryData(null);
            deleteCopEntryData();
        } else {
            
            DynamicObject bom = (DynamicObject) newObject;
           
            Boolean isExist = isExistProperties("ecnversion");
            if (isExist) {
                setControlEnable(Boolean.TRUE, "ecnversion", -1);
                getModel().setValue("ecnversion", bom.get("ecn"));
            }
           
            // The incoming value is reloaded with the fields that
            // PlanOrderHelper.selectBOMPropertites lists, so the child entries and copentry needed
            // below are present.
            bom = BusinessDataServiceHelper.loadSingle(bom.getLong("id"), BOM_KEY, PlanOrderHelper.selectBOMPropertites());

            BigDecimal orderQty = (BigDecimal) getModel().getValue("orderqty");

            Date date = (Date) getModel().getValue("unfoldbomdate");
            Date startDate = DynamicObjDataUtil.getDataModelDateData(getModel(), "startdate");
            DynamicObject supplyOrg = (DynamicObject) getModel().getValue("proorpurorg");

            // 如果计划开始日期为空 则使用当前时间
            if (startDate == null) {
                // Without a start date, the nearest working day to today is used, or the current
                // time when the calendar gives none.
                startDate = getRecentWorkDate(new Date());
            }
            if (startDate == null) {
                startDate = new Date();
            }

            // Required dates are keyed by id text. The map starts with the BOM id mapped to the
            // start date and is passed to getBomChildEntryInfo. setVs then looks up each child
            // row's id in it and falls back to the current time.
            Map<String, Date> requireDateMap = new HashMap<>();
            requireDateMap.put(bom.getPkValue().toString(), startDate);

            DynamicObject material =
                DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "material");
            // Without a header material the rebuild stops here, after the ECN version has already
            // been set, and loadCopEntry is not reached.
            if (material == null)
                return;

            List<DynamicObject> bomEntrys =
                PlanOrderHelper.getBomChildEntryInfo(bom, orderQty, date, supplyOrg == null ? 0L : supplyOrg.getLong("id"),
                    requireDateMap);
            createNewEntry(bomEntrys, orderQty, requireDateMap);

            DynamicObjectCollection copentrys = bom.getDynamicObjectCollection("copentry");
            createCopEntry(copentrys, orderQty, date);
        }

        loadCopEntry();
    }

    /**
     * Replaces all copentry rows with the BOM substitute entries valid on date. Rows are gathered
     * in a TableValueSetter and created in one batch inside an init block. seq is incremented for
     * every BOM entry, including those that setCopEntryVs skips, so three entries with the middle
     * one expired give seq values 1 and 3.
     */
    private void createCopEntry(DynamicObjectCollection bomCopentrys, BigDecimal orderQty, Date date) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // 有效日期判断，创建替代物料信息
        deleteCopEntryData();
        model.beginInit();
        TableValueSetter vs = getCopEntryTv();
        int seq = 1;
        for (DynamicObject bomCopentry : bomCopentrys) {
            setCopEntryVs(vs, bomCopentry, seq++, orderQty, date);
        }
        model.batchCreateNewEntryRow("copentry", vs);
        model.endInit();
        getView().updateView("copentry");
    }

    /**
     * Adds one copentry row for a BOM substitute entry. Entries missing either date, or whose
     * validity window does not contain date (both ends included), add nothing. The values must
     * follow the column order of getCopEntryTv exactly. The remark is appended last only when
     * copentryremark exists, matching the column that getCopEntryTv adds under the same test.
     */
    private void setCopEntryVs(TableValueSetter vs, DynamicObject bomCopentry, int seq, BigDecimal orderQty, Date date) {

        String copentrytype = bomCopentry.getString("copentrytype");
        DynamicObject copentrymaterial = bomCopentry.getDynamicObject("copentrymaterial");
        DynamicObject copentryversion = bomCopentry.getDynamicObject("copentryversion");
        DynamicObject copentryunit = bomCopentry.getDynamicObject("copentryunit");
        BigDecimal copentryqty = bomCopentry.getBigDecimal("copentryqty");
        // The total is per-unit quantity times order quantity, for example 2 × 15 = 30.
        BigDecimal copentryallqty = copentryqty.multiply(orderQty);
        DynamicObject copentryoperation = bomCopentry.getDynamicObject("copentryoperation");
        Date copentryvaliddate = bomCopentry.getDate("copentryvaliddate");
        Date copentryinvaliddate = bomCopentry.getDate("copentryinvaliddate");
        if (copentryvaliddate == null || copentryinvaliddate == null) {
            return;
        }
        if (copentryvaliddate.compareTo(date) > 0 || copentryinvaliddate.compareTo(date) < 0) {
            return;
        }

        DynamicObject copentryauxproperty = bomCopentry.getDynamicObject("copentryauxproperty");

        // 是否存在cop备注字段
        Boolean isExist = isExistProperties("copentryremark");

        // The row stores the master material of the substitute's material record, not the record
        // itself.
        DynamicObject material = copentrymaterial.getDynamicObject("masterid");

        // Empty references are written as 0.
        Object[] params = new Object[] {
              seq, copentrytype, material.getPkValue(),
              copentryversion == null ? 0 : copentryversion.getPkValue(),
              copentryunit == null ? 0 : copentryunit.getPkValue(), copentryqty,
              copentryallqty, copentryoperation == null ? 0 : copentryoperation.getPkValue(), copentryvaliddate,
              copentryinvaliddate, copentryauxproperty == null ? 0 : copentryauxproperty.getPkValue()};

      if (isExist) {
          String copentryremark = bomCopentry.getLocaleString("copentryremark").getLocaleValue();
          List<Object> paramsList = new ArrayList<>(Arrays.asList(params));
          paramsList.add(copentryremark);
          params = paramsList.toArray(new Object[0]);
      }
        vs.addRow(params);
    }

    /**
     * 创建copentry分录的临时表
     */
    private TableValueSetter getCopEntryTv() {
        // Declares the copentry columns in the order that setCopEntryVs fills them, so the two
        // must change together.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("seq");
        vs.addField("copentrytype");
        vs.addField("copentrymaterial");
        vs.addField("copentryversion");
        vs.addField("copentryunit");
        vs.addField("copentryqty");
        vs.addField("copentryallqty");
        vs.addField("copentryoperation");
        vs.addField("copentryvaliddate");
        vs.addField("copentryinvaliddate");
        vs.addField("copentryauxproperty");

     // 是否存在cop备注字段
        Boolean isExist = isExistProperties("copentryremark");
        if (isExist) {
            vs.addField("copentryremark");
        }
        return vs;
    }

    /**
     * Deletes every copentry row and refreshes the grid.
     */
    private void deleteCopEntryData() {
        getModel().deleteEntryData("copentry");
        getView().updateView("copentry");
    }

    /**
     * 创建子件信息的临时表
     */
    private TableValueSetter getTv() {
        // Declares the entryentity columns for the BOM rebuild. setVs supplies its values by
        // position, so a column added, removed or moved here needs the same change in its addRow
        // array.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("seq");
        vs.addField("entrymode");
        vs.addField("entrytype");
        vs.addField("entrymaterial");
        vs.addField("entryversion");
        vs.addField("entryunit");
        vs.addField("entryqtytype");
        vs.addField("entryqtynumerator");
        vs.addField("entryqtydenominator");
        vs.addField("entrystandqty");
        vs.addField("entryrequireqty");
        vs.addField("entryrequiredate");
        vs.addField("entryfixscrap");
        vs.addField("entryscraprate");
        vs.addField("entrylossqty");
        vs.addField("entrysupplytype");
        vs.addField("entrysupplyorg");
        vs.addField("entrybomid");
        vs.addField("entrybomentryid");
        vs.addField("entrymaterialplanid");
        vs.addField("entryreplaceplan");
        vs.addField("entryisreplace");
        vs.addField("entryreplacestra");
        vs.addField("entryreplacemethod");
        vs.addField("entryreplacematerial");
        vs.addField("entryreplacepriority");
        vs.addField("wastagerateformula");
        vs.addField("entryleadtime");
        vs.addField("entryconfiguredcode");
        vs.addField("entryauxproperty");
        return vs;
    }

    /**
     * 基于BOM子件信息生成订单物料行
     */
    private void setVs(TableValueSetter vs, DynamicObject bomEntry, int seq, BigDecimal orderQty, 
        Map<String, Date> requireDateMap, Map<Object, DynamicObject> materialEntry, Map<Object, DynamicObject> materialmftMap,  
        Map<Object, DynamicObject> entryMaterialPlans) {

        // 来源类型
        String entryMode = "B";
        // BOM子件
        String entrytype = "A";
        // BOM id
        DynamicObject bom = (DynamicObject) bomEntry.getParent();
        // BOM子件物料
        DynamicObject entrymaterial = bomEntry.getDynamicObject("entrymaterial");

        // Builds one BOM-expanded row (entrymode B, entrytype A) for a BOM child; children without
        // a material add nothing. The standard quantity comes from the order quantity. For a
        // replacement-plan child whose material already had a row, it comes instead from that row,
        // rescaled by the cached order quantities. The required and loss quantities follow from
        // the standard quantity. The supply organisation falls back to the header organisation
        // when the child has none and the header one has fisinventory set.
        if (entrymaterial == null) {
            return;
        }
        // 取物料生产信息
        entrymaterial = materialmftMap.get(entrymaterial.getPkValue());
        DynamicObject masterid = entrymaterial.getDynamicObject("masterid");
        // 物料计划信息，可能为空
        DynamicObject entryMaterialPlan = entryMaterialPlans.get(entrymaterial.getPkValue());
        
        DynamicObject entryConfiguredcode = bomEntry.getDynamicObject("entryconfiguredcode");
        DynamicObject entryAuxproperty = bomEntry.getDynamicObject("entryauxproperty");
        String wastagerateformula = "";

        if (entryMaterialPlan != null) {
            wastagerateformula = entryMaterialPlan.getString("wastagerateformula");
        }
        // A missing plan or a blank formula gives wastage formula B.
        if (StringUtils.isBlank(wastagerateformula)) {
            wastagerateformula = "B";
        }
        Integer leadtime = bomEntry.getInt("entryleadtime");
        DynamicObject entryunit = bomEntry.getDynamicObject("entryunit");
        DynamicObject entryversion = bomEntry.getDynamicObject("entryversion");
        String entryqtytype = bomEntry.getString("entryqtytype");
        BigDecimal entryqtynumerator = bomEntry.getBigDecimal("entryqtynumerator");
        BigDecimal entryqtydenominator = bomEntry.getBigDecimal("entryqtydenominator");

        int precision = 2;
        if (entryunit != null) {
            // 数量单位精度
            precision = entryunit.get("precision") == null ? 2 : entryunit.getInt("precision");
        }
        BigDecimal useratio = (new BigDecimal("100")).divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
        BigDecimal entryscraprate = bomEntry.getBigDecimal("entryscraprate");

        BigDecimal entryfixscrap = bomEntry.getBigDecimal("entryfixscrap");

        // 计算标准用量
        BigDecimal entrystandqty =
            PlanOrderHelper.calculateStandQty(precision, entryqtytype, useratio, orderQty, entryqtynumerator,
                entryqtydenominator);

        //物料替代计划
        DynamicObject entryreplaceplan = bomEntry.getDynamicObject("entryreplaceplan");
        String entryreplacestra = "";
        String entryreplacemethod = "";
        // materialEntry holds the rows present before the rebuild, keyed by material id, so a
        // child reuses the standard quantity of the row that carried the same master material.
        DynamicObject oldEntry = materialEntry.get(masterid.getPkValue());
        if (entryreplaceplan != null) {
            entryreplacemethod = entryreplaceplan.getString("replacemethod");
            entryreplacestra = entryreplaceplan.getString("replacestra");
            if (oldEntry != null) {
                // 标准用量按新旧订单数量比例换算
                String newOrderQtyStr = getPageCache().get(NEWORDERQTY);
                String oldOrderQtyStr = getPageCache().get(OLDORDERQTY);
                if (StringUtils.isNotBlank(newOrderQtyStr) && StringUtils.isNotBlank(oldOrderQtyStr)) {
                    BigDecimal newOrderQty = new BigDecimal(newOrderQtyStr);
                    BigDecimal oldOrderQty = new BigDecimal(oldOrderQtyStr);
                    BigDecimal oldentrystandqty = oldEntry.getBigDecimal("entrystandqty");
                    // This is the same rescaling as in recalculationQty, using the standard
                    // quantity of the row that held this material before the rebuild. Example: 4 ×
                    // 150 / 100 at precision 2 gives 6.00. It only applies when both cached
                    // quantities are present.
                    entrystandqty = oldentrystandqty.multiply(newOrderQty).divide(oldOrderQty, precision, RoundingMode.HALF_UP);
                }
            }
        }

        // 计算需求数量
        BigDecimal entryrequireqty =
            PlanOrderHelper.calculateDemadQty(wastagerateformula, precision, true, entrystandqty, entryscraprate,
                entryfixscrap);

        // 损耗数量 = 需求数量-标准用量
        BigDecimal entrylossqty = entryrequireqty.subtract(entrystandqty);
        // 需求时间
        Date date = requireDateMap.get(bomEntry.getPkValue().toString());
        // Children without an entry in the map get the current time as required date.
        if (date == null) {
            date = new Date();
        }

        // 来源方式
        String entrysupplytype = bomEntry.getString("entrysupplytype");

        DynamicObject mtfOrg = (DynamicObject) this.getModel().getValue("proorpurorg");

        DynamicObject entrysupplyorg = bomEntry.getDynamicObject("entrysupplyorg");

        // 子件未设置供应组织时，若组织为库存组织则取该组织
        if (entrysupplyorg == null) {
            if (mtfOrg != null) {
                if (mtfOrg.getBoolean("fisinventory")) {
                    entrysupplyorg = mtfOrg;
                }
            }
        }

        // 是否启用替代料
        String entryisreplace = bomEntry.getString("entryisreplace");
        // A child with substitutes enabled gets zero standard and required quantities, while the
        // loss computed above is kept. Example: standard 4 and required 4.2 give a row of 0, 0 and
        // loss 0.2.
        if ("true".equals(entryisreplace)) {
            // 启用替代料则清空标准用量和需求数量
            entryrequireqty = BigDecimal.ZERO;
            entrystandqty = BigDecimal.ZERO;
        }
        
        int reppriority = bomEntry.getInt("reppriority");
        
        String entryisreplaceplanmm = bomEntry.getString("entryisreplaceplanmm");
        
        // Values follow the getTv column order.
        vs.addRow(new Object[] {
              seq, entryMode, entrytype, masterid.getPkValue(),
              entryversion == null ? 0 : entryversion.getPkValue(), entryunit == null ? 0 : entryunit.getPkValue(),
              entryqtytype, entryqtynumerator, entryqtydenominator, entrystandqty, entryrequireqty, date,
              entryfixscrap, entryscraprate, entrylossqty, entrysupplytype,
              entrysupplyorg == null ? 0 : entrysupplyorg.getPkValue(),
              bom == null ? 0 : bom.getPkValue(), bomEntry.getPkValue(),
              entryMaterialPlan == null ? 0 : entryMaterialPlan.getPkValue(),
              entryreplaceplan == null ? 0 : entryreplaceplan.getPkValue(), entryisreplace,
              entryreplacestra, entryreplacemethod, entryisreplaceplanmm, reppriority, wastagerateformula, leadtime,
              entryConfiguredcode == null ? 0 : entryConfiguredcode.getPkValue(),
              entryAuxproperty == null ? 0 : entryAuxproperty.getPkValue()});
          
    }

    /**
     * Replaces the BOM-expanded rows with rows built from bomEntrys. deleteBOMEntryData first
     * collects the previous rows by material and removes the B rows, leaving manual rows in place.
     * Manufacturing info and material plans of all children are then loaded with one call each.
     * setVs builds the rows, they are created in one batch inside an init block, and the edit
     * state of every row is set again.
     */
    private void createNewEntry(List<DynamicObject> bomEntrys, BigDecimal orderQty, Map<String, Date> requireDateMap) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        Map<Object, DynamicObject> materialEntry = Maps.newHashMapWithExpectedSize(16);
        deleteBOMEntryData(materialEntry);
        model.beginInit();

        TableValueSetter vs = getTv();

        // 加工组织
        DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("proorpurorg");

        List<Long> materialIds = new ArrayList<>(bomEntrys.size());
        for (DynamicObject bomEntry : bomEntrys) {
            // BOM子件物料
            DynamicObject entrymaterial = bomEntry.getDynamicObject("entrymaterial");
            materialIds.add(Long.valueOf(entrymaterial.getPkValue().toString()));
        }
        
        // Both maps are keyed by the children's material ids, which setVs uses to find each
        // child's records.
        Map<Object, DynamicObject> materialmftMap = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(new Long[0]), 
            "bd_materialmftinfo");
        Map<Object, DynamicObject> entryMaterialPlan = PlanOrderHelper.getMaterialInfos(materialIds, 
            supplyOrg == null ? 0L : supplyOrg.getLong("id"), MPDM_MATERIAL_PLAN, getMaterialPlanSelectFields(), false);
        int seq = 1;
        for (DynamicObject bomEntry : bomEntrys) {
            setVs(vs, bomEntry, seq++, orderQty, requireDateMap, materialEntry, materialmftMap, entryMaterialPlan);
        }
        
        // 清空缓存的值
        getPageCache().remove(NEWORDERQTY);
        getPageCache().remove(OLDORDERQTY);

        model.batchCreateNewEntryRow("entryentity", vs);

        model.endInit();
        getView().updateView("entryentity");
        // 设置分录行字段可编辑状态
        int size = getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < size; i++) {
            DynamicObject entry = getModel().getEntryRowEntity("entryentity", i);
            String entryMode = DynamicObjDataUtil.getDynamicObjectStringData(entry, "entrymode");
            setOrderMaterialEnable(i, entryMode);
        }

    }

    /**
     * Deletes all rows with entrymode B in one call, so the indexes collected beforehand stay
     * valid. When materialEntry is given, it also receives every row that has a material, manual
     * rows included, keyed by material id. A later row with the same material replaces an earlier
     * one in the map.
     */
    private void deleteBOMEntryData(Map<Object, DynamicObject> materialEntry) {
        int size = getModel().getEntryRowCount("entryentity");
        List<Integer> indexs = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            DynamicObject entry = getModel().getEntryRowEntity("entryentity", i);
            String entrymode = DynamicObjDataUtil.getDynamicObjectStringData(entry, "entrymode");
            if (StringUtils.equalsIgnoreCase(entrymode, "B")) {
                indexs.add(i);
            }
            if (materialEntry != null) {
                DynamicObject entrymaterial = entry.getDynamicObject("entrymaterial");
                if (entrymaterial == null) {
                    continue;
                }
                materialEntry.put(entrymaterial.getPkValue(), entry);
            }
        }
        int[] d = indexs.stream().mapToInt(Integer::intValue).toArray();
        getModel().deleteEntryRows("entryentity", d);
        getView().updateView("entryentity");
    }

    /**
     * For a non-purchased type with a BOM, clearing the date is refused and the old date is put
     * back and the substitute rows stay. Substitute rows are cleared in every other empty case.
     */
    private void unfoldBomDateChange(Object oldObject, Object newObject, DynamicObject dataEntity) {
        DynamicObject bom = (DynamicObject) getModel().getValue("bom");
        if (newObject == null || !(newObject instanceof Date)) {
            String orderType = (String) getModel().getValue("ordertype");
            if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), orderType)
                && StringUtils.isNotBlank(orderType)) {
                if (bom != null) {
                    getView()
                        .showTipNotification(ResManager.loadKDString("展BOM时间不能为空。",
                            "PlanOrderEdit_13", "mpscmm-msplan-formplugin",
                            new Object[0]));
                    ControlUtil.setOldValue(getView(), getModel(), dataEntity, "unfoldbomdate", oldObject);
                    return;
                }
            }
            deleteCopEntryData();
            return;
        }
        // A new date must fall within the current BOM version: on or after the effective date and
        // before the invalid date. Example: effective day 1 and invalid day 30 accept days 1 and
        // 29 but reject day 30. An accepted date rebuilds copentry only; the BOM-expanded rows are
        // not rebuilt here.
        Date date = (Date) newObject;
        if (bom != null) {
            DynamicObject version = bom.getDynamicObject("version");
            if (version != null) {
                // The version referenced by the BOM is reloaded from cache to read its effective
                // and invalid dates.
                version = BusinessDataServiceHelper.loadSingleFromCache("bd_bomversion", new QFilter[] {
                      new QFilter("id", "=", version.getPkValue())});
                Date effectdate = version.getDate("effectdate");
                Date invaliddate = version.getDate("invaliddate");

                if (date.compareTo(effectdate) < 0 || date.compareTo(invaliddate) >= 0) {
                    getView()
                        .showTipNotification(
                            ResManager.loadKDString("展BOM时间不在有效期内。",
                                "PlanOrderEdit_14", "mpscmm-msplan-formplugin",
                                new Object[0]));
                    ControlUtil.setOldValue(getView(), getModel(), dataEntity, "unfoldbomdate", oldObject);
                    return;
                }
            }
            BigDecimal orderQty = (BigDecimal) getModel().getValue("orderqty");
            DynamicObjectCollection copentrys = bom.getDynamicObjectCollection("copentry");
            createCopEntry(copentrys, orderQty, date);
            loadCopEntry();
        }
    }

    /**
     * Save and submit carry the option variable islog into the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        if (op == null) {
            return;
        }
        String key = op.getOperateKey();
        if (StringUtils.equalsIgnoreCase(key, "save") || StringUtils.equalsIgnoreCase(key, "submit")) {
            op.getOption().setVariableValue("islog", "islog");
        }
    }

    /**
     * 计划开始时间改变处理
     */
    private void startDateChange(Object oldObject, Object newObject, DynamicObject dataEntity) {
        // Derives the end date from the start date and then refreshes the rows. A non-date clears
        // the end and available dates, and without a material or plan the typed date becomes the
        // end date. For non-purchased parts the date is moved to a working day. The end date is
        // the start date plus the lead time in working days: leadtimetype A uses fixedleadtime, B
        // scales changeleadtime by order quantity per changebatch, and other types use 0.
        if (!(newObject instanceof Date)) {
            getModel().setValue("enddate", null);
            getModel().setValue("availabledate", null);
            return;
        }
        Date orderdate = (Date) getModel().getValue("orderdate");
        Date date = (Date) newObject;
        DynamicObject material = (DynamicObject) getModel().getValue("material");
        if (material == null) {
            getModel().setValue("enddate", date);
            return;
        }
        DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg");
        DynamicObject entryMaterialPlan =
            PlanOrderHelper.getMaterialInfo(material.getLong("id"), supplyOrg == null
                ? 0L
                : supplyOrg.getLong("id"), MPDM_MATERIAL_PLAN, getMaterialPlanSelectFields(), getPageCache());
        if (entryMaterialPlan == null) {
            getModel().setValue("enddate", date);
            return;
        }
        String materialattr = entryMaterialPlan.getString("materialattr");
        // 非采购件取最近的工作日
        if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
            date = getRecentWorkDate(date);
        }
        if (date == null) {
            date = (Date) newObject;
            getView()
                .showTipNotification(
                    String.format(ResManager.loadKDString("计划开始日期是默认计划日历范围之外的日期。",
                        "PlanOrderEdit_15", "mpscmm-msplan-formplugin",
                        new Object[0]),
                        DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg")));
            getModel().setValue("enddate", null);
            getModel().setValue("availabledate", null);
        } else {
            // The start date is rejected when there is no order date or the order date is after
            // it, and the rows are left as they are. The same day is accepted.
            if (orderdate == null || orderdate.compareTo(date) > 0) {
                getView()
                    .showTipNotification(ResManager.loadKDString("计划开始日期必须大于计划准备日期。",
                        "PlanOrderEdit_16", "mpscmm-msplan-formplugin",
                        new Object[0]));
                ControlUtil.setOldValue(getView(), getModel(), dataEntity, "startdate", oldObject);
                return;
            } else {
                String leadtimetype = entryMaterialPlan.getString("leadtimetype");
                BigDecimal fixedleadtime = entryMaterialPlan.getBigDecimal("fixedleadtime");
                BigDecimal changeleadtime = entryMaterialPlan.getBigDecimal("changeleadtime");
                BigDecimal changebatchqty = entryMaterialPlan.getBigDecimal("changebatch");
                BigDecimal leadtime = BigDecimal.ZERO;
                if (StringUtils.equalsIgnoreCase("A", leadtimetype)) {
                    leadtime = fixedleadtime;
                } else if (StringUtils.equalsIgnoreCase("B", leadtimetype)) {
                    BigDecimal orderqty = (BigDecimal) getModel().getValue("orderqty");
                    if (orderqty.compareTo(BigDecimal.ZERO) <= 0) {
                        getView()
                            .showTipNotification(
                                ResManager.loadKDString("当物料有变动提前期，请先录入订单数量。",
                                    "PlanOrderEdit_17", "mpscmm-msplan-formplugin",
                                    new Object[0]));
                        ControlUtil.setOldValue(getView(), getModel(), dataEntity, "startdate", oldObject);
                        return;
                    }
                    // The division keeps the product's scale and rounds up. Example: an order
                    // quantity of 250, changeleadtime 1.5 and changebatch 100 give 375.0 / 100 =
                    // 3.8 at scale 1, which becomes 4 days.
                    leadtime = orderqty.multiply(changeleadtime).divide(changebatchqty, RoundingMode.UP);
                }
                // Any fraction of a day rounds up to a full day: 2.1
                // becomes 3.
                int days = leadtime.setScale(0, RoundingMode.UP).intValue();
                Date enddate =
                    PlanOrderHelper.getToWorkDateToDate(days, date, supplyOrg == null ? 0L
                        : supplyOrg.getLong("id"), materialattr);
                if (enddate == null) {
                    getModel().setValue("enddate", null);
                    getModel().setValue("availabledate", null);
                    getView()
                        .showTipNotification(ResManager.loadKDString("计划完成日期是默认计划日历范围之外的日期。",
                            "PlanOrderEdit_18", "mpscmm-msplan-formplugin",
                            new Object[0]));
                } else {
                    getModel().setValue("enddate", enddate);
                }
            }
        }

        // 如果取消物料锁定
        // 更新订单物料分录
        Boolean materiallock = (Boolean) getModel().getValue("materiallock");
        // The row update also runs when the date could not be moved to a working day. Unlocked
        // materials rebuild the BOM rows through bomChange, with the current BOM as both old and
        // new value. Locked materials keep their rows and only get new required dates.
        if (!materiallock) {
            bomChange(getModel().getValue("bom"), getModel().getValue("bom"), null);
        } else {

            int entryRowCount = getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject entry = getModel().getEntryRowEntity("entryentity", i);
                // 带出提前期
                Integer leadtime = entry.getInt("entryleadtime");
                // Each row's required date comes from the start date and its own entryleadtime
                // through PlanOrderHelper.getReqDate.
                Date reqDate = PlanOrderHelper.getReqDate(date, leadtime,
                    supplyOrg == null ? 0L : supplyOrg.getLong("id"), materialattr);
                getModel().setValue("entryrequiredate", reqDate, i);
            }
        }

    }

    /**
     * 计划完成时间改变处理
     */
    private void endDateChange(Object oldObject, Object newObject, DynamicObject dataEntity) {
        // Validates the end date and derives the available date. A cleared end date clears the
        // available date. An end date before the start date, or one given without a start date,
        // shows a notice and restores the old value. Otherwise the date is moved to a working day
        // for non-purchased parts. The available date is that date plus inspection and
        // post-processing time, rounded up to whole working days.
        if (!(newObject instanceof Date)) {
            Date startDate = (Date) getModel().getValue("startdate");
            if (newObject == null) {
                ControlUtil.setOldValue(getView(), getModel(), dataEntity, "availabledate", newObject);
            } else if (startDate != null) {
                getView()
                    .showTipNotification(ResManager.loadKDString("计划完成日期必须大于计划开始日期。",
                        "PlanOrderEdit_19", "mpscmm-msplan-formplugin",
                        new Object[0]));
                ControlUtil.setOldValue(getView(), getModel(), dataEntity, "enddate", oldObject);
            }
            return;
        }
        Date endDate = (Date) newObject;
        Date startDate = (Date) getModel().getValue("startdate");
        // The same day for start and end is accepted; only a start date after the end date is
        // rejected.
        if (startDate == null || startDate.compareTo(endDate) > 0) {
            getView()
                .showTipNotification(ResManager.loadKDString("计划完成日期必须大于计划开始日期。",
                    "PlanOrderEdit_19", "mpscmm-msplan-formplugin",
                    new Object[0]));
            if (oldObject == null) {
                ControlUtil.setOldValue(getView(), getModel(), dataEntity, "availabledate", oldObject);
            }
            ControlUtil.setOldValue(getView(), getModel(), dataEntity, "enddate", oldObject);
        } else {
            DynamicObject material = (DynamicObject) getModel().getValue("material");
            if (material == null) {
                getModel().setValue("availabledate", endDate);
                return;
            }

            DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg");
            DynamicObject entryMaterialPlan =
                PlanOrderHelper.getMaterialInfo(material.getLong("id"), supplyOrg == null
                    ? 0L
                    : supplyOrg.getLong("id"), MPDM_MATERIAL_PLAN, getMaterialPlanSelectFields(), getPageCache());
            if (entryMaterialPlan == null) {
                getModel().setValue("availabledate", endDate);
                return;
            }
            String materialattr = entryMaterialPlan.getString("materialattr");
            // 非采购件取最近的工作日
            if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
                endDate = getRecentWorkDate(endDate);
            }

            StringBuilder errorsb = new StringBuilder();
            boolean errorboolean = false;
            if (endDate == null) {
                errorsb.append(ResManager.loadKDString("计划完成日期", "PlanOrderEdit_20",
                    "mpscmm-msplan-formplugin", new Object[0]));
                errorboolean = true;
                endDate = (Date) newObject;
            }
            // The end date, possibly moved to a working day, is written back to the field.
            ControlUtil.setOldValue(getView(), getModel(), dataEntity, "enddate", endDate);
            // 带出可用日期
            BigDecimal inspectionleadtime = entryMaterialPlan.getBigDecimal("inspectionleadtime");
            BigDecimal postprocessingtime = entryMaterialPlan.getBigDecimal("postprocessingtime");
            // Example: inspection 0.5 and post-processing 1.2 add up to 1.7, which becomes 2 days.
            int days = inspectionleadtime.add(postprocessingtime).setScale(0, RoundingMode.UP).intValue();
            Date availabledate =
                PlanOrderHelper.getToWorkDateToLastDate(days, endDate, supplyOrg == null ? 0L
                    : supplyOrg.getLong("id"), materialattr);

            if (availabledate == null) {
                errorboolean = true;

                if (errorsb != null && errorsb.length() > 0) {
                    errorsb.append(ResManager.loadKDString("、可用日期等", "PlanOrderEdit_21",
                        "mpscmm-msplan-formplugin", new Object[0]));
                } else {
                    errorsb.append(ResManager.loadKDString("可用日期", "PlanOrderEdit_22",
                        "mpscmm-msplan-formplugin", new Object[0]));
                }
                // When the calendar cannot place the available date, the days are added from the
                // calendar's last date if the end date is before it, otherwise from the end date.
                Date lastDate =
                    PlanOrderHelper.getLastDateToDate(supplyOrg == null ? 0L : supplyOrg.getLong("id"));
                if (lastDate != null && endDate.compareTo(lastDate) < 0) {
                    getModel().setValue("availabledate", PlanOrderHelper.getDate(lastDate, days));
                } else {
                    getModel().setValue("availabledate", PlanOrderHelper.getDate(endDate, days));
                }

            } else {
                getModel().setValue("availabledate", availabledate);
            }
            // The notice is assembled from parts naming the end date, the available date or both,
            // followed by the out-of-calendar text.
            if (errorboolean) {
                errorsb.append(ResManager.loadKDString("是默认计划日历范围之外的日期", "PlanOrderEdit_23",
                    "mpscmm-msplan-formplugin", new Object[0]));
                getView().showTipNotification(
                    String.format(errorsb.toString(),
                        DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg")));
            }
        }
    }

    /**
     * 可用日期改变处理
     */
    private void availableDateChange(Object oldObject, Object newObject, DynamicObject dataEntity) {
        // A typed available date of a non-purchased part is snapped to the nearest working day. If
        // none is found, the typed value stays.
        if (!(newObject instanceof Date)) {
            return;
        }
        Date date = (Date) newObject;
        DynamicObject material = (DynamicObject) getModel().getValue("material");
        if (material == null) {
            return;
        }
        DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg");
        DynamicObject entryMaterialPlan =
            PlanOrderHelper.getMaterialInfo(material.getLong("id"), supplyOrg == null
                ? 0L
                : supplyOrg.getLong("id"), MPDM_MATERIAL_PLAN, getMaterialPlanSelectFields(), getPageCache());
        if (entryMaterialPlan == null) {
            return;
        }
        String materialattr = entryMaterialPlan.getString("materialattr");
        // 非采购件取最近的工作日
        if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
            date = getRecentWorkDate(date);
        }
        if (date != null) {
            ControlUtil.setOldValue(getView(), getModel(), dataEntity, "availabledate", date);
        }

    }

    /**
     * 设置控件状态
     */
    public void setControlEnable(Boolean isEnable, String parm, int rowIndex) {
        // A negative row index addresses a header control, and zero or more addresses one cell of
        // an entry row; callers pass -1 for header fields.
        IFormView fv = this.getView();
        if (rowIndex >= 0) {
            fv.setEnable(isEnable, rowIndex, parm);
        } else {
            fv.setEnable(isEnable, parm);
        }
    }

    /**
     * This plug-in becomes the F7 listener of the listed fields and the listener of the tab
     * container; fields absent from the form are skipped. material, unit and entrymaterial are
     * registered, but beforeF7Select adds no filter for them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bom = (BasedataEdit) this.getControl("bom");
        if (bom != null) {
            bom.addBeforeF7SelectListener(this);
        }

        BasedataEdit proOrPurOrg = (BasedataEdit) this.getControl("proorpurorg");
        if (proOrPurOrg != null) {
            proOrPurOrg.addBeforeF7SelectListener(this);
        }

        BasedataEdit unit = (BasedataEdit) this.getControl("unit");
        if (unit != null) {
            unit.addBeforeF7SelectListener(this);
        }

        BasedataEdit ecn = (BasedataEdit) this.getControl("ecnversion");
        if (ecn != null) {
            ecn.addBeforeF7SelectListener(this);
        }

        BasedataEdit entrysupplyorg = (BasedataEdit) this.getControl("entrysupplyorg");
        if (entrysupplyorg != null) {
            entrysupplyorg.addBeforeF7SelectListener(this);
        }

        BasedataEdit material = (BasedataEdit) this.getControl("material");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }
        BasedataEdit entryversion = (BasedataEdit) this.getControl("entryversion");
        if (entryversion != null) {
            entryversion.addBeforeF7SelectListener(this);
        }
        BasedataEdit entrymaterial = (BasedataEdit) this.getControl("entrymaterial");
        if (entrymaterial != null) {
            entrymaterial.addBeforeF7SelectListener(this);
        }
        BasedataEdit planperson = (BasedataEdit) this.getControl("planpersonid");
        if (planperson != null) {
            planperson.addBeforeF7SelectListener(this);
        }
        BasedataEdit configuredcode = (BasedataEdit) this.getControl("configuredcode");
        if (configuredcode != null) {
            configuredcode.addBeforeF7SelectListener(this);
        }
        BasedataEdit entryConfiguredcode = (BasedataEdit) this.getControl("entryconfiguredcode");
        if (entryConfiguredcode != null) {
            entryConfiguredcode.addBeforeF7SelectListener(this);
        }
        final Tab tab = this.getControl(TABAP);
        if (tab != null) {
            tab.addTabSelectListener(this);
        }

    }

    /**
     * F7选择前按字段添加过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Collects filters for the opened field's lookup list and appends them to the list's
        // filters. The per-field helpers may instead cancel the lookup with a notice, and an empty
        // filter list leaves the lookup as it is.
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        List<QFilter> qfilters = new ArrayList<>();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if (StringUtils.equalsIgnoreCase(key, "bom")) {
            beforeBomSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "proorpurorg")) {
            beforeProOrgSelect(qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "ecnversion")) {
            beforeECNSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "entrysupplyorg")) {
            beforeSupplyOrgSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "entryversion")) {
            beforeVersionSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "planpersonid")) {
            beforePlanpersonSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "configuredcode")) {
            beforeConfiguredcodeSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "entryconfiguredcode")) {
            beforeEntryConfiguredcodeSelect(evt, qfilters);
        }
        if (!qfilters.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().addAll(qfilters);
        }
    }

    /**
     * Configured codes are limited to those of the header material; without a material the lookup
     * is cancelled.
     */
    private void beforeConfiguredcodeSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
        DynamicObject material = (DynamicObject) getModel().getValue("material");
        if (material == null) {
            getView()
                .showTipNotification(ResManager.loadKDString("请先录入物料",
                    "PlanOrderEdit_25", "mpscmm-msplan-formplugin",
                    new Object[0]));
            evt.setCancel(true);
            return;
        }
        Long materialId = Long.valueOf(material.getPkValue().toString());
        qfilters.add(new QFilter("material", "=", materialId));

    }

    /**
     * Row configured codes are limited to the current row's material; no current row or no
     * material cancels the lookup.
     */
    private void beforeEntryConfiguredcodeSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {

        int row = getModel().getEntryCurrentRowIndex("entryentity");
        if (row < 0) {
            evt.setCancel(true);
            return;
        }
        DynamicObject entrymaterial = (DynamicObject) getModel().getValue("entrymaterial", row);
        if (entrymaterial == null) {
            getView()
                .showTipNotification(
                    String.format(ResManager.loadKDString("订单物料第%s行，请先录入组件编码。",
                        "PlanOrderEdit_26", "mpscmm-msplan-formplugin",
                        new Object[0]), row + 1));
            evt.setCancel(true);
            return;
        }
        Long materialId = Long.valueOf(entrymaterial.getPkValue().toString());
        qfilters.add(new QFilter("material", "=", materialId));

    }

    /**
     * 按计划视图可用的组织过滤
     * @param qfilters
     */
    public void beforeProOrgSelect(List<QFilter> qfilters) {
        // Supply organisations are limited to those that PlanViewOrgHelper returns for the plan
        // view.
        Set<Long> orgIDSet = PlanViewOrgHelper.getOrgIdsByPlanView();
        QFilter idFilter = new QFilter("id", "in", orgIDSet);
        qfilters.add(idFilter);
    }

    /**
     * TAB切换事件
     */
    @Override
    public void tabSelected(TabSelectEvent tabEvent) {
        // Opening the tabpageap1 page refreshes the BOM rows through materialLock.
        String tabKey = tabEvent.getTabKey();
        if (StringUtils.equalsIgnoreCase(tabKey, TABPAGEAP1)) {
            materialLock();
        }
    }

    /**
     * 锁定物料刷新
     */
    private void materialLock() {
        // Rebuilds the BOM rows from the current BOM when materials are not locked, billstatus is
        // A and a BOM is set; otherwise the rows stay as they are.
        String billstatus = (String) getModel().getValue("billstatus");
        // 物料锁定
        boolean materiallock = (boolean) getModel().getValue("materiallock");
        // 如果取消物料锁定
        // 更新订单物料分录
        if (!materiallock && "A".equals(billstatus)) {
            DynamicObject bom = (DynamicObject) getModel().getValue("bom");
            if (bom != null) {
                bomChange(bom, bom, null);
            }
        }
    }

    /**
     * Limits planners to operators of demand groups with business area MRP. Supply organisation
     * and material are both required; otherwise the lookup is cancelled. If the material plan has
     * a plan group, only that group's operators are offered. Without one, operators of enabled
     * groups visible to the supply organisation are offered. When no plan is found, no filter is
     * added.
     */
    private void beforePlanpersonSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
        DynamicObject material = (DynamicObject) getModel().getValue("material");
        DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg");
        if (supplyOrg == null) {
            getView()
                .showTipNotification(ResManager.loadKDString("请先录入供应组织",
                    "PlanOrderEdit_27", "mpscmm-msplan-formplugin",
                    new Object[0]));
            evt.setCancel(true);
            return;
        }

        if (material == null) {
            getView()
                .showTipNotification(ResManager.loadKDString("请先录入物料",
                    "PlanOrderEdit_25", "mpscmm-msplan-formplugin",
                    new Object[0]));
            evt.setCancel(true);
            return;
        }
        DynamicObject entryMaterialPlan =
            PlanOrderHelper.getMaterialInfo(material.getLong("id"),
                supplyOrg.getLong("id"), MPDM_MATERIAL_PLAN, getMaterialPlanSelectFields(), getPageCache());
        if (entryMaterialPlan != null) {

            DynamicObject plangroup = entryMaterialPlan.getDynamicObject("plangroup");
            if (plangroup != null) {
                QFilter qFilter = new QFilter("id", "=", plangroup.getPkValue());

                QFilter qFilter1 = new QFilter("entryentity.businessarea", "=", "MRP");

                DynamicObjectCollection plans = QueryServiceHelper.query("mpdm_demandgroup",
                    "entryentity.operator operator",
                    new QFilter[] {qFilter, qFilter1});
                List<Object> ids = new ArrayList<>();
                if (plans != null) {
                    for (DynamicObject plan : plans) {
                        ids.add(plan.get("operator"));
                    }
                    qfilters.add(new QFilter("id", "in", ids));
                }
            } else {
                QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_demandgroup", supplyOrg.getLong("id"));
                QFilter qFilter1 = new QFilter("entryentity.businessarea", "=", "MRP");
                QFilter qFilter2 = new QFilter("enable", "=", '1');
                DynamicObjectCollection plans = QueryServiceHelper.query("mpdm_demandgroup",
                    "entryentity.operator operator",
                    new QFilter[] {qFilter, qFilter1, qFilter2});
                List<Object> ids = new ArrayList<>();
                if (plans != null) {

                    for (DynamicObject plan : plans) {
                        ids.add(plan.get("operator"));
                    }
                }
                qfilters.add(new QFilter("id", "in", ids));
            }
        }
    }

    /**
     * Row versions are limited to the current row's material, using its master material when the
     * row's record has one. No current row or no material cancels the lookup.
     */
    private void beforeVersionSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {

        int row = getModel().getEntryCurrentRowIndex("entryentity");
        if (row < 0) {
            evt.setCancel(true);
            return;
        }
        DynamicObject entrymaterial = (DynamicObject) getModel().getValue("entrymaterial", row);
        if (entrymaterial == null) {
            getView()
                .showTipNotification(
                    String.format(ResManager.loadKDString("订单物料第%s行，请先录入组件编码。",
                        "PlanOrderEdit_26", "mpscmm-msplan-formplugin",
                        new Object[0]), row + 1));
            evt.setCancel(true);
            return;
        }
        Object material = entrymaterial.get("masterid");
        if (material instanceof DynamicObject) {
            entrymaterial = (DynamicObject) material;
        }

        QFilter qFilter = new QFilter("material", "=", entrymaterial.getPkValue());
        qfilters.add(qFilter);
    }

    /**
     * Returns the id of the bill type, or 0 when none is set.
     */
    public long getCurrentBillId() {
        DynamicObject billType = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "billtype");
        if (billType != null) {
            return billType.getLong("id");
        }
        return 0L;
    }

    /**
     * Only checks that the header supply organisation is set; the filter list is left unchanged.
     */
    private void beforeSupplyOrgSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
        DynamicObject supplyOrg = (DynamicObject) getModel().getValue("proorpurorg");
        if (supplyOrg == null) {
            getView().showTipNotification(ResManager.loadKDString("请先录入供应组织",
                "PlanOrderEdit_27", "mpscmm-msplan-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
    }

    /**
     * ECN versions are limited to those of the current BOM, plus the record numbered ECN00 when it
     * exists; without a BOM the lookup is cancelled.
     */
    private void beforeECNSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
        DynamicObject bom = (DynamicObject) getModel().getValue("bom");
        if (bom == null) {
            getView()
                .showTipNotification(ResManager.loadKDString("请录入BOM", "PlanOrderEdit_28",
                    "mpscmm-msplan-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        QFilter qfilter = new QFilter("number", "=", "ECN00");
        DynamicObject ecn =
            BusinessDataServiceHelper.loadSingle("pdm_ecnversion", "id", new QFilter[] {qfilter});
        QFilter qfilter1 = null;
        if (ecn != null) {
            qfilter1 = new QFilter("bom.id", "=", bom.getPkValue()).or("id", "=", ecn.getPkValue());
        } else {
            qfilter1 = new QFilter("bom.id", "=", bom.getPkValue());
        }

        qfilters.add(qfilter1);

    }

    /**
     * The BOM list needs a material, an unfold date and, for configured-code materials, a
     * configured code; each missing one cancels the lookup. BOMs are then limited to the
     * material's master material and, for configured-code materials, to the selected configured
     * code. Unlike getBom, no status, version or date filter is applied here.
     */
    private void beforeBomSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
        DynamicObject material = (DynamicObject) getModel().getValue("material");
        if (material == null) {
            getView()
                .showTipNotification(ResManager.loadKDString("请先录入物料。",
                    "PlanOrderEdit_33", "mpscmm-msplan-formplugin",
                    new Object[0]));
            evt.setCancel(true);
            return;
        }
        Date date = (Date) getModel().getValue("unfoldbomdate");
        if (date == null) {
            evt.setCancel(true);
            getView().showErrorNotification(ResManager.loadKDString("展BOM时间不能为空。",
                "PlanOrderEdit_13", "mpscmm-msplan-formplugin",
                new Object[0]));
            return;
        }
        DynamicObject configuredcode = (DynamicObject) getModel().getValue("configuredcode");
        String configproperties = material.getString(CONFIGPROPERTIES);
        if (configuredcode == null && CONFIGURATION.equals(configproperties)) {
            getView()
                .showTipNotification(ResManager.loadKDString("请先录入配置号。",
                    "PlanOrderEdit_29", "mpscmm-msplan-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        Object masterid = material.get("masterid");
        // A material whose masterid is a record is matched by that master id; otherwise its own id
        // is used.
        Object materId = material.getPkValue();
        if (masterid instanceof DynamicObject) {
            materId = ((DynamicObject) masterid).getPkValue();
        }
        QFilter qFilter = new QFilter("material.masterid", "=", materId);
        qfilters.add(qFilter);

        if (CONFIGURATION.equals(configproperties)) {
            QFilter configuredcodeqfilter = new QFilter("configuredcode", "=", configuredcode.getPkValue());
            qfilters.add(configuredcodeqfilter);
        }

    }

    /**
     * A copied bill re-resolves its BOM for the current time when unfold date, material and supply
     * organisation were all copied. A configured-code material without a code loses its BOM,
     * unfold date and BOM rows. Materials whose auxiliary properties affect planning search with
     * LIKE patterns from the copied value, and clear the BOM and rows when nothing is found. Other
     * materials keep the copied BOM and date when getBom finds nothing.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        Date unfoldBomDate = (Date) getModel().getValue("unfoldbomdate");
        DynamicObject material = (DynamicObject) getModel().getValue("material");
        DynamicObject configuredcode = (DynamicObject) getModel().getValue("configuredcode");
        DynamicObject oldBom = (DynamicObject) getModel().getValue("bom");
        DynamicObject supplyOrg = (DynamicObject) getModel().getValue("proorpurorg");

        if (unfoldBomDate != null && material != null && supplyOrg != null) {
            // The BOM is looked up for the current time rather than the copied unfold date, and
            // that time becomes the new unfold date.
            unfoldBomDate = new Date();
            QFilter qfilter = null;
            String configproperties = material.getString(CONFIGPROPERTIES);
            if (CONFIGURATION.equals(configproperties)) {
                if (configuredcode == null) {
                    getModel().setValue("bom", null);
                    getModel().setValue("unfoldbomdate", null);
                    bomChange(oldBom, null, null);
                    return;
                }
                qfilter = new QFilter("configuredcode", "=", configuredcode.getPkValue());
            }

            DynamicObject auxproperty = (DynamicObject) getModel().getValue("auxproperty");
            // This is the same test that materialChange uses to require the auxiliary property.
            // Unlike auxpropertyChange, there is no exact-id attempt, only the LIKE patterns,
            // ANDed onto the configured code filter when one exists.
            boolean isaCarryBom = PlanOrderHelper.dealAuxptyEntry(material, null);

            DynamicObject bom = null;
            if (isaCarryBom) {
                List<String> auxptyEntryMust =
                    PlanOrderHelper.getAuxptyEntryMust(material);
                if (auxproperty != null) {
                    String json = auxproperty.getString("value");
                    Map<?, ?> values = JSON.parseObject(json, Map.class);
                    for (Map.Entry<?, ?> value : values.entrySet()) {
                        Object key = value.getKey();
                        if (!auxptyEntryMust.contains(key)) {
                            continue;
                        }
                        StringBuilder str = new StringBuilder();
                        str.append("%\"").append(key).append("\":");
                        Object val = value.getValue();
                        if (val instanceof String) {
                            str.append("\"").append(val).append("\"%");
                        } else if (val instanceof Integer || val instanceof Long) {
                            str.append(val).append("%");
                        }

                        if (qfilter == null) {
                            qfilter = new QFilter("auxproperty.value", "like", str.toString());
                        } else {
                            QFilter auxpropertyqfilter = new QFilter("auxproperty.value", "like", str.toString());
                            qfilter.and(auxpropertyqfilter);
                        }
                    }
                }
                bom = getBom(supplyOrg, material, unfoldBomDate, qfilter);
                if (bom == null) {
                    getModel().setValue("bom", bom);
                    getModel().setValue("unfoldbomdate", unfoldBomDate);
                    bomChange(oldBom, null, null);
                    return;
                }
            } else {
                bom = getBom(supplyOrg, material, unfoldBomDate, qfilter);
                if (bom == null) {
                    return;
                }
            }
            getModel().setValue("bom", bom == null ? null : bom.getLong("id"));
            getModel().setValue("unfoldbomdate", unfoldBomDate);
            Boolean materiallock = (Boolean) getModel().getValue("materiallock");
            // 物料锁定且BOM未变化时不做处理
            if (materiallock && oldBom != null && oldBom.getPkValue().toString().equals(bom.getString("id"))) {
                return;
            }
            bomChange(oldBom, bom, null);

        }

    }

    /**
     * 获取最近的工作日
     */
    private Date getRecentWorkDate(Date date) {
        // Moves a date to the nearest working day of the supply organisation's default calendar
        // through PlanOrderHelper.getRecentWorkDate. It returns null for a null date, and also,
        // with a notice, when no supply organisation or no default calendar is set; otherwise it
        // returns whatever the helper returns. Callers treat null as a date outside the calendar.
        if (date == null) {
            return null;
        }
        DynamicObject supplyOrg = (DynamicObject) getModel().getValue("proorpurorg");
        if (supplyOrg == null) {
            getView()
                .showTipNotification(ResManager.loadKDString("请录入供应组织",
                    "PlanOrderEdit_30", "mpscmm-msplan-formplugin",
                    new Object[0]));
            return null;
        }
        DynamicObjectCollection colByOrg = PlanOrderHelper.getDefCalendar(null, supplyOrg.getLong("id"));
        if (colByOrg == null) {
            getView()
                .showTipNotification(
                    String.format(ResManager.loadKDString("供应组织[%s]未设置默认计划日历，请先设置默认计划日历",
                        "PlanOrderEdit_31", "mpscmm-msplan-formplugin",
                        new Object[0]), supplyOrg.getString("name")));
            return null;
        }
        return PlanOrderHelper.getRecentWorkDate(date, supplyOrg.getLong("id"));
    }

    /**
     * 设置订单物料分录行字段是否可编辑
     */
    private void setOrderMaterialEnable(int rowIndex, String entryMode) {

        // BOM-expanded rows (entrymode B) lock their material, quantity type, numerator,
        // denominator, standard quantity, supply type, version and auxiliary property. Any other
        // mode, including none, unlocks the same eight fields.
        if (StringUtils.equalsIgnoreCase("B", entryMode)) {

            getView().setEnable(Boolean.FALSE, rowIndex, "entrymaterial", "entryqtytype", "entryqtynumerator",
                "entryqtydenominator", "entrystandqty", "entrysupplytype", "entryversion", "entryauxproperty");
        } else {
            getView().setEnable(Boolean.TRUE, rowIndex, "entrymaterial", "entryqtytype", "entryqtynumerator",
                "entryqtydenominator", "entrystandqty", "entrysupplytype", "entryversion", "entryauxproperty");
        }
    }

}
