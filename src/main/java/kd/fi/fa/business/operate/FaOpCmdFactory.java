/*
 * Gives the audit/unaudit command of a fixed-asset bill by its entity and primary key.
 */
package kd.fi.fa.business.operate;

public class FaOpCmdFactory {

    public static FaOpCmd getInstance(String entityType, Object pk) {
        return new FaOpCmd(entityType, pk);
    }
}
