/*
 * Each time the plan scope warehouse definition bill opens from this list, beforeShowBill switches
 * its open style to a modal dialog before showing it.
 */
package kd.mpscmm.msplan.formplugin.planscope;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 计划范围仓库定义编辑页面修改打开方式
 */
public class PlanscopWarhouDefListPlugin extends AbstractListPlugin {
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
    }
}
