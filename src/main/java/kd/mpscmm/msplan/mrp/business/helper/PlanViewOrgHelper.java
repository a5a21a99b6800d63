/*
 * Gives the ids of the organisations whose fisplan flag is true, read by a single query on
 * bos_org.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Organisations of the planning view.
 */
public final class PlanViewOrgHelper {

    private PlanViewOrgHelper() {
    }

    /**
     * Returns the ids of the organisations that plan.
     */
    public static Set<Long> getOrgIdsByPlanView() {
        // Builds a fresh set on each call, empty when no org plans. Only the id column is fetched.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id",
            new QFilter[] {new QFilter("fisplan", "=", Boolean.TRUE)})) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
