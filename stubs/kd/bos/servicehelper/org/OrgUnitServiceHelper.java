// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Org relations read from the stored bos_org_relation rows. */
public class OrgUnitServiceHelper {

    /** The orgs related to the param's org in its direction and view types, as {"data": [{"orgId": id}]}. */
    public static Map<String, Object> getOrgRelation(OrgRelationParam p) {
        boolean toOrg = "toorg".equals(p.getDirectViewType());
        QFilter filter = new QFilter(toOrg ? "fromorg" : "toorg", "=", p.getOrgId())
            .and("fromviewtype", "=", p.getFromViewType())
            .and("toviewtype", "=", p.getToViewType());
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_org_relation", "id", new QFilter[] {filter})) {
            data.add(Map.of("orgId", row.getLong(toOrg ? "toorg" : "fromorg")));
        }
        return Map.of("data", data);
    }
}
