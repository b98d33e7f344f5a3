/*
 * Accounting period lookups on bd_period: the period of a period type that holds a date
 * (adjustment periods left out), and the number of a period within its year.
 */
package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.DateUtil;

public class PeriodUtil {

    /** 日期所在的会计期间（完整对象），没有时为 null。 */
    public static DynamicObject getPeriodFullObjByDate(Date date, long periodTypeId) {
        QFilter filter = new QFilter("periodtype", "=", periodTypeId).and(new QFilter("isadjustperiod", "=", Boolean.FALSE));
        for (DynamicObject period : BusinessDataServiceHelper.load("bd_period", "id,number,name,periodyear,periodnumber,begindate,enddate", filter.toArray())) {
            Date begin = period.getDate("begindate");
            Date end = period.getDate("enddate");
            if (begin != null && end != null && DateUtil.compareShortDate(begin, date) <= 0
                    && DateUtil.compareShortDate(date, end) <= 0) {
                return period;
            }
        }
        return null;
    }

    /** 期间号，没有该期间时为 0。 */
    public static int getPeriodNumberById(Long periodId) {
        DynamicObject period = periodId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        return period == null ? 0 : period.getInt("periodnumber");
    }
}
