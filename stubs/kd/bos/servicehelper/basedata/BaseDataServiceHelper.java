// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/** Which base data rows an org may use. */
public class BaseDataServiceHelper {

    /** The filter of the rows of entity the org may use: those it created. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
