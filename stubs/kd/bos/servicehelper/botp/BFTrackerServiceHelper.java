// Stand-in for the platform's class: the bill links kept by conversions (store entity botp_bflink).
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.StoreQuery;

public class BFTrackerServiceHelper {

    /** The source bills of the given target bills, by source entity: the links whose target is one of them. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (DynamicObject link : StoreQuery.records("botp_bflink", new QFilter[]{
                new QFilter("tbillentity", "=", entityNumber), new QFilter("tbillid", "in", Arrays.asList(billIds))})) {
            result.computeIfAbsent(link.getString("sbillentity"), k -> new HashSet<>()).add(link.getLong("sbillid"));
        }
        return result;
    }

    /** The target bills of the given source bills, by target entity: the links whose source is one of them. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (DynamicObject link : StoreQuery.records("botp_bflink", new QFilter[]{
                new QFilter("sbillentity", "=", entityNumber), new QFilter("sbillid", "in", Arrays.asList(billIds))})) {
            result.computeIfAbsent(link.getString("tbillentity"), k -> new HashSet<>()).add(link.getLong("tbillid"));
        }
        return result;
    }
}
