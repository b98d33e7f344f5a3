/*
 * Writes the fixed-asset operation log (fa_operation_log): one row per logged operation with its
 * kind (optype), outcome (result), detail (result_tag, e.g. JSON), the bill it is about, the user
 * and the time.
 */
package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaOperationLogInsertPo;

/**
 * Writes operation log rows in two steps. insertOperationLog creates a row from a
 * FaOperationLogInsertPo and a first status, and returns its id. updateOperationLog later uses
 * that id to overwrite the result of the same row. Both paths go through fill, so every save
 * restamps the operator and time with the current user and moment. Enums are stored by name, and a
 * null status or opType is stored as null.
 */
public class FaOperationLogUtils {

    private static final String ENTITY = "fa_operation_log";

    /** 新增日志行，返回其id。 */
    public static Long insertOperationLog(FaOperationLogInsertPo po, FaOperationStatusEnum status, String resultTag) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        log.set("optype", po.getOpType() == null ? null : po.getOpType().name());
        log.set("entity", po.getEntity());
        log.set("org", po.getOrgId());
        log.set("assetbook", po.getAssetBookId());
        log.set("period", po.getPeriodId());
        log.set("billid", po.getBillId());
        log.set("billno", po.getBillNo());
        log.set("description", po.getDescription());
        fill(log, status, resultTag);
        SaveServiceHelper.save(new DynamicObject[]{log});
        // The key is read after the save and cast to Long, so the entity's id must be a long key.
        return (Long) log.getPkValue();
    }

    /** 更新日志行的结果；没有该行时返回 false。 */
    public static boolean updateOperationLog(Long logId, FaOperationStatusEnum status, String resultTag) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, ENTITY);
        // A null or unknown id returns false without saving anything.
        if (log == null) {
            return false;
        }
        fill(log, status, resultTag);
        SaveServiceHelper.save(new DynamicObject[]{log});
        return true;
    }

    private static void fill(DynamicObject log, FaOperationStatusEnum status, String resultTag) {
        log.set("result", status == null ? null : status.name());
        log.set("result_tag", resultTag);
        // An update replaces the operator and time as well, so the row shows who last changed it,
        // not who created it.
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("operatetime", new Date());
    }
}
