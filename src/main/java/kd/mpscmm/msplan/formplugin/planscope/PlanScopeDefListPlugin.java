/*
 * Each time a bill is opened from this list, beforeShowBill sets its show type to modal before the
 * form appears.
 */
package kd.mpscmm.msplan.formplugin.planscope;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class PlanScopeDefListPlugin extends AbstractListPlugin {
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        //打开方式设置为模态
        BillShowParameter parameter = e.getParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
    }
}
