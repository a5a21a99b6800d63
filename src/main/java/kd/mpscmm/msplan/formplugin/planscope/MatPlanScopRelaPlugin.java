/*
 * Form plugin for the material-to-plan-scope relation edit page, keeping its dependent fields and
 * lookups consistent. In propertyChanged, changing an upstream field (plan scope, supply org,
 * either warehouse) clears the fields below it. Choosing a material copies the material attribute
 * from an audited, enabled material plan of the create org, and the plan type and the inter-assist
 * flag switch mandatory flags. For each lookup it registers, beforeF7Select narrows the candidates
 * using related records, and it cancels the lookup when a prerequisite field is empty. When the
 * material is changed, a confirmation box can appear; confirmCallBack either deletes the entry
 * rows or restores the earlier material, and the two methods share the page-cache keys oldMaterial
 * and newMaterial.
 */
package kd.mpscmm.msplan.formplugin.planscope;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 物料与计划范围类型关系表编辑页面插件
 */
public class MatPlanScopRelaPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Field keys: plan type, plus the reorder, max and min fields whose mandatory flag depends on
     * the plan type.
     */
    private static final String PLANTYPE = "plantype";
    private static final String REORDER = "reorder";
    private static final String ECOBATCH = "ecobatch";
    private static final String MAX = "max";
    private static final String MIN = "min";


    /**
     * Registers this plugin as the F7 listener on nine basedata controls, so every lookup on them
     * reaches beforeF7Select, which branches on the property name; material gets no branch there,
     * so its lookup keeps only the framework's own filter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit operatorEdit = (BasedataEdit) this.getView().getControl("operator");
        operatorEdit.addBeforeF7SelectListener(this);

        BasedataEdit supplierWarehouseEdit = (BasedataEdit) this.getView().getControl("supplier_warehouse");
        supplierWarehouseEdit.addBeforeF7SelectListener(this);

        BasedataEdit supplierShippingEdit = (BasedataEdit) this.getView().getControl("supplier_shipping");
        supplierShippingEdit.addBeforeF7SelectListener(this);

        BasedataEdit inStorageWarehouseEdit = (BasedataEdit) this.getView().getControl("in_storage_warehouse");
        inStorageWarehouseEdit.addBeforeF7SelectListener(this);

        BasedataEdit inStorageShippingEdit = (BasedataEdit) this.getView().getControl("in_storage_shipping");
        inStorageShippingEdit.addBeforeF7SelectListener(this);

        BasedataEdit interAssistTypeEdit = (BasedataEdit) this.getView().getControl("inter_assist_type");
        interAssistTypeEdit.addBeforeF7SelectListener(this);

        BasedataEdit materialEdit = (BasedataEdit) this.getView().getControl("material");
        materialEdit.addBeforeF7SelectListener(this);

        BasedataEdit supplierOrgEdit = (BasedataEdit) this.getView().getControl("supplier_org");
        supplierOrgEdit.addBeforeF7SelectListener(this);

        BasedataEdit planscopeEdit = (BasedataEdit) this.getView().getControl("planscope");
        planscopeEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // All the blocks below are independent if-checks on this property name, so one change runs
        // only the branches for that field, plus the shared reads before the material block.
        String name = e.getProperty().getName();
        // 计划范围，变化后，入库管理组织、入库仓库、入库货位置空
        if ("planscope".equals(name)) {
            this.getModel().setValue("in_storage_org", null);
            this.getModel().setValue("in_storage_warehouse", null);
            this.getModel().setValue("in_storage_shipping", null);
        }
        // 供货组织，变化后，供货仓库、供货货位置空
        if ("supplier_org".equals(name)) {
            this.getModel().setValue("supplier_warehouse", null);
            this.getModel().setValue("supplier_shipping", null);
        }
        // 入库仓库，变化后，入库组织随之变化，入库货位置空
        if ("in_storage_warehouse".equals(name)) {
            this.getModel().setValue("in_storage_org", null);
            this.getModel().setValue("in_storage_shipping", null);
        }
        // 供货仓库，如果发生变化，供货货位需要清空；
        if ("supplier_warehouse".equals(name)) {
            this.getModel().setValue("supplier_shipping", null);
        }
        // These cache values are read before the material block rewrites them, so isWriteBack
        // reflects the cache left by the previous change or by confirmCallBack.
        DynamicObject selectedMaterial = (DynamicObject) this.getModel().getValue("material");
        String newMaterial = getPageCache().get("newMaterial");
        String oldMaterial = getPageCache().get("oldMaterial");
        // 物料变化后，根据物料计划信息带出物料属性；未维护物料计划信息时清空物料
        if (selectedMaterial != null && "material".equals(name)) {
            String selectedMasterid = String.valueOf(selectedMaterial.getLong("masterid"));
            // 当前物料与缓存中的物料相同时（取消后的回写）不再提示确认
            boolean isWriteBack = oldMaterial != null && (Objects.equals(selectedMasterid, newMaterial) || oldMaterial.equals(newMaterial));
            ChangeData[] changeSet = e.getChangeSet();
            String oldValueMasterid = "";
            String newValueMasterid = "";
            // Records the old and new masterids of this change in the page cache; a missing side
            // is stored as null and leaves its local masterid as "", so a first selection never
            // passes the prompt check below.
            for (ChangeData changeData : changeSet) {
                DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
                DynamicObject newValue = (DynamicObject) changeData.getNewValue();
                // Values with identical text are treated as no change, and the method ends before
                // the material attribute is reset or any prompt appears.
                if (oldValue != null && newValue != null && newValue.toString().equalsIgnoreCase(oldValue.toString())) {
                    //说明没有发生变化
                    return;
                }
                if (oldValue == null) {
                    getPageCache().put("oldMaterial", null);
                } else {
                    oldValueMasterid = String.valueOf(oldValue.getLong("masterid"));
                    getPageCache().put("oldMaterial", oldValueMasterid);
                }

                if (newValue == null) {
                    getPageCache().put("newMaterial", null);
                } else {
                    newValueMasterid = String.valueOf(newValue.getLong("masterid"));
                    getPageCache().put("newMaterial", newValueMasterid);
                }


            }

            //物料分析属性
            this.getModel().setValue("materialattr", null);
            // Loads every enabled, audited material plan and matches it in memory against both the
            // create org's masterid and the material's masterid.
            QFilter qFilter = new QFilter("enable", "=", "1").and("status", "=", "C");
            DynamicObjectCollection materialPlanValue = QueryServiceHelper.query("mpdm_materialplan",
                    "createorg,masterid,materialattr", new QFilter[]{qFilter});
            // 物料的masterid
            DynamicObject materialValue = (DynamicObject) this.getModel().getValue("material");
            long material = materialValue.getLong("masterid");
            // 创建组织
            DynamicObject createOrgValue = (DynamicObject) this.getModel().getValue("createorg");
            // 创建组织的masterid
            long createOrg = createOrgValue.getLong("masterid");
            for (DynamicObject materialPlanObj : materialPlanValue) {
                long createorg = materialPlanObj.getLong("createorg");
                long masterid= materialPlanObj.getLong("masterid");
                long materialattr = materialPlanObj.getLong("materialattr");
                // 查询出满足创建组织 且选中物料的对象
                if (createorg == createOrg && Objects.equals(masterid, material)) {
                    this.getModel().setValue("materialattr", materialattr);
                    // 非首次选择物料时，提示确认是否清空分录
                    if (material != 0) {
                        // The prompt appears only when a previous material existed (old masterid
                        // not "") and this change is not the cancel write-back. The callback id
                        // "confirm" routes the answer to confirmCallBack.
                        if (!Objects.equals(oldValueMasterid, "") && !isWriteBack){
                            String message = ResManager.loadKDString(
                                    "修改“物料编码”会清空分录值，确定操作吗？",
                                    "MatPlanScopRelaPlugin_10",
                                    "mpscmm-msplan-formplugin");
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm", this);
                            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, confirmCallBacks);
                        }
                    }
                    return;
                }
            }
            // Reached only when no plan matched, so the attribute is still null; the material is
            // then cleared, which stops the form from keeping a material without plan info.
            if (this.getModel().getValue("materialattr") == null) {
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString(
                                "“创建组织”下未维护“已审核”、“可用”的“物料计划信息”，不允许新增“物料与计划范围关系表”。",
                                "MatPlanScopRelaPlugin_8",
                                "mpscmm-msplan-formplugin")));
                this.getModel().setValue("material", null);
            }
        }
        //入库仓库,当入库仓库改变时，入库组织随之改变
        if ("in_storage_warehouse".equals(name)) {
            // The warehouse change has already cleared in_storage_org above; here the org is
            // refilled from the first plan-scope-warehouse record for this warehouse masterid.
            // When the warehouse was cleared, the org stays empty.
            DynamicObject inStorageWarehouse = (DynamicObject) this.getModel().getValue("in_storage_warehouse");
            if (inStorageWarehouse != null) {
                long masterid = inStorageWarehouse.getLong("masterid");
                QFilter qFilter = new QFilter("warehouse", "=", masterid);
                DynamicObject value = QueryServiceHelper.queryOne("msplan_planscope_whs", "invorg", new QFilter[]{qFilter});
                long invorg = value.getLong("invorg");
                this.getModel().setValue("in_storage_org", invorg);
            }
        }
        //互为辅助 根据 互为辅助 值  改变 互为辅助类型属性
        if ("is_inter_assist".equals(name)) {
            // Switching the flag on makes the assist type mandatory. Switching it off makes the
            // type optional and clears any chosen type, so no stale type remains.
            Boolean isInterAssist = (Boolean) this.getModel().getValue("is_inter_assist");
            if (isInterAssist) {
                FieldEdit interAssistType = (FieldEdit) this.getView().getControl("inter_assist_type");
                interAssistType.setMustInput(true);
            } else {
                FieldEdit interAssistType = (FieldEdit) this.getView().getControl("inter_assist_type");
                interAssistType.setMustInput(false);
                this.getModel().setValue("inter_assist_type", null);
            }
        }

        //计划类型改变时   改变判断必录项属性
        String planType = (String) this.getModel().getValue(PLANTYPE);
        if (PLANTYPE.equals(name)) {
            // 计划类型为A时，reorder 必录
            if ("A".equals(planType)) {
                FieldEdit reOrderMustInPut = (FieldEdit) this.getView().getControl(REORDER);
                reOrderMustInPut.setMustInput(true);
            } else {
                FieldEdit reOrderMustInPut = (FieldEdit) this.getView().getControl(REORDER);
                reOrderMustInPut.setMustInput(false);
            }
            // 计划类型为B时，最高水位、最低水位必录
            if ("B".equals(planType)) {
                FieldEdit maxMustInPut = (FieldEdit) this.getView().getControl(MAX);
                maxMustInPut.setMustInput(true);
                FieldEdit minMustInPut = (FieldEdit) this.getView().getControl(MIN);
                minMustInPut.setMustInput(true);
            } else {
                FieldEdit maxMustInPut = (FieldEdit) this.getView().getControl(MAX);
                maxMustInPut.setMustInput(false);
                FieldEdit minMustInPut = (FieldEdit) this.getView().getControl(MIN);
                minMustInPut.setMustInput(false);
            }
        }
    }

    /**
     * 确认清空分录：确定时删除分录；取消时交换缓存中的新旧物料并恢复原物料
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only answers to the dialog opened with callback id "confirm" in propertyChanged are
        // handled here.
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("confirm".equals(callBackId)) {
            //获取对话框选择结果
            MessageBoxResult result = e.getResult();
            // A result whose text is "Yes" deletes all rows of entrymatplanscop, because the
            // entries belong to the previous material.
            if ("Yes".equals(result.toString())) {
                this.getModel().deleteEntryData("entrymatplanscop");
            } else if ("Cancel".equals(result.toString())){
                // Swaps the cached masterids before writing the old one back, so that the
                // resulting material change is seen as a write-back and does not prompt again.
                String oldMaterial = getPageCache().get("oldMaterial");
                String newMaterial = getPageCache().get("newMaterial");
                getPageCache().put("oldMaterial",newMaterial);
                getPageCache().put("newMaterial",oldMaterial);
                this.getModel().setValue("material",oldMaterial);
            }
        }
    }
    /**
     * 下拉选择触发事件设置过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        // Demand operators are limited to the ids that buildFilter collects from the create org's
        // demand groups.
        if (StringUtils.equals(fieldKey, "operator")) {
            QFilter qFilter = buildFilter();
            e.addCustomQFilter(qFilter);
        }
        if (StringUtils.equals(fieldKey, "planscope")) {
            // Plan scopes are limited to those used by at least one enabled plan-scope-warehouse
            // record and owned by the create org. The Set drops repeated scope ids from the many
            // warehouse rows.
            DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
            Long createOrgId = createOrg.getLong("id");
            QFilter qFilter2 = new QFilter("enable", "=", "1");
            DynamicObjectCollection idvalues = QueryServiceHelper.query("msplan_planscope_whs", "planscope.id", new QFilter[]{qFilter2});
            Set<Long> ids = new HashSet<>();
            for (DynamicObject dynamicObject : idvalues){
                ids.add(dynamicObject.getLong("planscope.id"));
            }
            QFilter qFilter = new QFilter("id", "in", ids);
            QFilter qFilter1 = new QFilter("createorg.id", "=", createOrgId);
            //将自定义过滤条件添加到列表已有的过滤条件中
            ListShowParameter showParameter  =(ListShowParameter)e.getFormShowParameter();
            // This filter is appended straight to the list parameter's existing filters instead of
            // going through addCustomQFilter, and it joins the id and create-org conditions with
            // and.
            showParameter.getListFilterParameter().getQFilters().add(qFilter.and(qFilter1));
        }
        if (StringUtils.equals(fieldKey, "supplier_org")) {
            // 创建组织
            DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
            Long createOrgId = createOrg.getLong("id");
            OrgRelationParam param = new OrgRelationParam();
            param.setOrgId(createOrgId);
            // Candidate supplier orgs are the orgs returned by the org-relation service for the
            // create org, using the view types and direction set here, even when there are none.
            param.setFromViewType("04");
            param.setToViewType("05");
            param.setDirectViewType("toorg");
            Map<String, Object> map = OrgUnitServiceHelper.getOrgRelation(param);
            // Each relation entry's orgId becomes a candidate; the create org itself is added only
            // when bos_org marks it as an inventory org.
            List<Map<String, Object>> orgRelations = (List<Map<String, Object>>) map.get("data");
            List<Long> orgList = new ArrayList<>(orgRelations.size());
            for (Map<String, Object> orgRelation : orgRelations) {
                orgList.add((Long) orgRelation.get("orgId"));
            }
            // 如果创建组织也是库存组织  包含自己
            boolean orgExists = QueryServiceHelper.exists("bos_org", new QFilter[]{new QFilter("fisinventory", "=", Boolean.TRUE)
                    .and("id", "=", createOrgId)});
            if (orgExists) {
                orgList.add(createOrgId);
            }
            QFilter qFilter = new QFilter("id", "in", orgList);
            e.addCustomQFilter(qFilter);
        }
        // 过滤条件：组织为供货组织，且仓库已初始化、已启用、可用
        if (StringUtils.equals(fieldKey, "supplier_warehouse")) {
            DynamicObject supplierOrg = (DynamicObject) this.getModel().getValue("supplier_org");
            // Without a supply org there is nothing to filter warehouses by, so a notice is shown,
            // the lookup is cancelled and the method returns.
            if (supplierOrg == null){
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString(
                                "请先选择“供货组织”。",
                                "MatPlanScopRelaPlugin_5",
                                "mpscmm-msplan-formplugin")));
                e.setCancel(true);
                return;
            }
            Long masterid = supplierOrg.getLong("masterid");
            // A warehouse qualifies only if its setup under the supply org has initstatus B,
            // startstatus B and enable 1. Candidates are then matched by warehouse number, not by
            // id.
            QFilter qFilter1 = new QFilter("initstatus", "=", "B");
            QFilter qFilter2 = new QFilter("startstatus", "=", "B");
            QFilter qFilter3 = new QFilter("enable", "=", "1");
            QFilter qFilter4 = new QFilter("org", "=", masterid);
            DynamicObjectCollection value = QueryServiceHelper.query("im_warehousesetup", "warehouse.number",
                    new QFilter[]{qFilter1.and(qFilter2).and(qFilter3).and(qFilter4)});
            List<String> imWareHouseSetupList = new ArrayList<>();
            for (DynamicObject imWarehousesetup : value) {
                imWareHouseSetupList.add(imWarehousesetup.getString("warehouse.number"));
            }
            QFilter qFilter = new QFilter("number","in",imWareHouseSetupList);
            e.addCustomQFilter(qFilter);
        }
        // 过滤条件：供货仓库下的货位
        if (StringUtils.equals(fieldKey, "supplier_shipping")) {
            DynamicObject supplierWarehouse = (DynamicObject) this.getModel().getValue("supplier_warehouse");
            if (supplierWarehouse == null){
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString(
                                "请先选择“供货仓库”。",
                                "MatPlanScopRelaPlugin_6",
                                "mpscmm-msplan-formplugin")));
                e.setCancel(true);
                return;
            }
            Long masterid = supplierWarehouse.getLong("masterid");
            QFilter qFilter = new QFilter("id", "=", masterid);
            // Each row of the warehouse's entryentity gives one location id, and only those
            // locations can be picked as the supply location.
            DynamicObjectCollection value = QueryServiceHelper.query("bd_warehouse", "entryentity.location", new QFilter[]{qFilter});
            List<Long> bdWarehouseList = new ArrayList<>();
            for (DynamicObject bdWarehouse : value) {
                long location = bdWarehouse.getLong("entryentity.location");
                bdWarehouseList.add(location);
            }
            QFilter qFilter1 = new QFilter("id", "in", bdWarehouseList);
            e.addCustomQFilter(qFilter1);
        }
        // 过滤条件：入库仓库下的货位
        if (StringUtils.equals(fieldKey, "in_storage_shipping")) {
            DynamicObject inStorageWarehouse = (DynamicObject) this.getModel().getValue("in_storage_warehouse");
            if (inStorageWarehouse == null){
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString(
                                "请先选择“入库仓库”。",
                                "MatPlanScopRelaPlugin_7",
                                "mpscmm-msplan-formplugin")));
                e.setCancel(true);
                return;
            }
            // Same location lookup as for the supply location, but driven by the storage
            // warehouse.
            Long masterid = inStorageWarehouse.getLong("masterid");
            QFilter qFilter = new QFilter("id", "=", masterid);
            DynamicObjectCollection value = QueryServiceHelper.query("bd_warehouse", "entryentity.location", new QFilter[]{qFilter});
            //保存符合要求的货位的id
            List<Long> bdWarehouseList = new ArrayList<>();
            for (DynamicObject bdWarehouse : value) {
                long location = bdWarehouse.getLong("entryentity.location");
                bdWarehouseList.add(location);
            }
            QFilter qFilter1 = new QFilter("id", "in", bdWarehouseList);
            e.addCustomQFilter(qFilter1);
        }
        // 过滤条件：“计划范围仓库”中创建组织与计划范围下存在的仓库
        if (StringUtils.equals(fieldKey, "in_storage_warehouse")) {
            // 获取创建组织
            DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
            //创建组织的masterid
            long masterid = createOrg.getLong("masterid");
            // 获取计划范围
            DynamicObject planScopeValue = (DynamicObject) this.getModel().getValue("planscope");
            // Storage warehouses must appear in plan-scope-warehouse records for both the create
            // org and the chosen plan scope; without a plan scope the lookup is cancelled with a
            // notice.
            if (planScopeValue != null) {
                long planScope = planScopeValue.getLong("masterid");
                DynamicObjectCollection value = QueryServiceHelper.query("msplan_planscope_whs", "warehouse.number", new QFilter[]{
                        new QFilter("createorg", "=", masterid).and("planscope", "=", planScope)
                });
                List<String> msplanPlanscopeWhsList = new ArrayList<>();
                for (DynamicObject msplanPlanscopeWhs : value) {

                    msplanPlanscopeWhsList.add(msplanPlanscopeWhs.getString("warehouse.number"));
                }
                QFilter qFilter = new QFilter("number", "in", msplanPlanscopeWhsList);
                e.addCustomQFilter(qFilter);
            } else {
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString(
                                "请先填写“计划范围”。",
                                "MatPlanScopRelaPlugin_11",
                                "mpscmm-msplan-formplugin")));
                e.setCancel(true);
            }
        }
        // 过滤条件：按物料属性筛选创建组织下已审核、可用的协同类型
        if (StringUtils.equals(fieldKey, "inter_assist_type")) {
            String materialattr = (String) this.getModel().getValue("materialattr");
            // A missing attribute cancels the lookup but does not return; neither value check
            // below matches null, so no filter is added.
            if (materialattr == null) {
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString(
                                "请先填写“物料编码”。",
                                "MatPlanScopRelaPlugin_9",
                                "mpscmm-msplan-formplugin")));
                e.setCancel(true);
            }
            // 物料属性为10040时，额外限定类型为B
            if ("10040".equals(materialattr)) {
                // 获取创建组织
                DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
                Long masterid = createorg.getLong("masterid");
                QFilter qFilter3 = new QFilter("status", "=", "C");
                QFilter qFilter4 = new QFilter("enable", "=", "1");
                QFilter qFilter = new QFilter("type", "=", "B");
                QFilter qFilter1 = new QFilter("createorg", "=", masterid);
                DynamicObjectCollection value = QueryServiceHelper.query("mpdm_inter_collabortype", "number",
                        new QFilter[]{qFilter.and(qFilter1).and(qFilter3).and(qFilter4)});
                List<String> valueList = new ArrayList<>();
                for (DynamicObject val : value) {
                    valueList.add(val.getString("number"));
                }
                QFilter qFilter2 = new QFilter("number", "in", valueList);
                e.addCustomQFilter(qFilter2);
            }
            // 物料属性为10030时，不限定类型
            if ("10030".equals(materialattr)) {
                // 获取创建组织
                DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
                long masterid = createorg.getLong("masterid");
                // 当前组织，=创建组织，状态=已审核，可用=勾选
                QFilter qFilter1 = new QFilter("createorg", "=", masterid);
                QFilter qFilter2 = new QFilter("status", "=", "C");
                QFilter qFilter3 = new QFilter("enable", "=", "1");
                DynamicObjectCollection value = QueryServiceHelper.query("mpdm_inter_collabortype", "number",
                        new QFilter[]{qFilter1.and(qFilter2).and(qFilter3)});
                List<String> valueList = new ArrayList<>();
                for (DynamicObject val : value) {
                    valueList.add(val.getString("number"));
                }
                QFilter qFilter = new QFilter("number", "in", valueList);
                e.addCustomQFilter(qFilter);
            }
        }
    }


    /**
     * 需求员过滤条件
     */
    private QFilter buildFilter() {
        // Collects operator ids from the entry rows of enabled demand groups with business area
        // MRP. The base-data filter limits these groups to the ones the create org's masterid is
        // allowed to use.
        List<Long> operatorList = new ArrayList<>();
        DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
        long masterid = createorg.getLong("masterid");
        QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter("mpdm_demandgroup", masterid);
        //需求组
        DynamicObjectCollection value = QueryServiceHelper.query("mpdm_demandgroup", "entryentity.operator.id", new QFilter[]{
                new QFilter("entryentity.businessarea", "=", "MRP").and("enable", "=", "1").and(qFilterOrg)
        });
        for (DynamicObject operator : value) {
            // The operator id is read as a string and parsed to a Long before it goes into the id
            // filter.
            operatorList.add(Long.parseLong(operator.getString("entryentity.operator.id")));
        }
        // 需求员
        return new QFilter("id", "in", operatorList);
    }
}
