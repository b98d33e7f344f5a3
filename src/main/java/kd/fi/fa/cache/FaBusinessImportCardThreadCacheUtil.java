/*
 * Lookups made while cards are imported or edited. getYearPeriodType counts the accounting
 * periods (bd_period) that a period type has in one year, adjustment periods left out.
 */
package kd.fi.fa.cache;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaBusinessImportCardThreadCacheUtil {

    public static int getYearPeriodType(int year, long periodTypeId) {
        QFilter filter = new QFilter("periodtype", "=", periodTypeId)
                .and(new QFilter("periodyear", "=", year))
                .and(new QFilter("isadjustperiod", "=", Boolean.FALSE));
        return QueryServiceHelper.query("bd_period", "id", filter.toArray()).size();
    }
}
