// Stand-in for the platform's class: basedata visibility. A record is visible to an org when that
// org created it or it is bound to no creating org.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(QFilter.isNull("createorg"));
    }
}
