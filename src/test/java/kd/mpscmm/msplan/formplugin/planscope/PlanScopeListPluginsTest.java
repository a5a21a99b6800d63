package kd.mpscmm.msplan.formplugin.planscope;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * The plan scope lists: a bill opened from them shows as a modal dialog, not in a new tab.
 */
class PlanScopeListPluginsTest {

    @Test
    void planScopeListOpensBillModal() {
        FormView list = FormView.openList(new ListShowParameter(), new PlanScopeDefListPlugin());
        assertEquals(ShowType.Modal, list.showBill("msplan_planscope").getOpenStyle().getShowType());
    }

    @Test
    void planScopeWarehouseListOpensBillModal() {
        FormView list = FormView.openList(new ListShowParameter(), new PlanscopWarhouDefListPlugin());
        assertEquals(ShowType.Modal, list.showBill("msplan_planscope_whs").getOpenStyle().getShowType());
    }
}
