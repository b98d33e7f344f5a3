/*
 * The audit and unaudit of one fixed-asset bill: audit moves a saved or submitted bill to audited
 * (C) and records the auditor and date; unaudit, allowed only when FaOpCmdUtils finds nothing
 * against it, moves it back to saved (A) and clears them.
 */
package kd.fi.fa.business.operate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FaOpCmd {
    private final String entityType;
    private final Object pk;

    public FaOpCmd(String entityType, Object pk) {
        this.entityType = entityType;
        this.pk = pk;
    }

    /**
     * 审核
     */
    public void doAudit() {
        DynamicObject bill = load();
        if ("C".equals(bill.getString("billstatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s已审核。", "FaOpCmd_0", "fi-fa-business"),
                    bill.getString("billno")));
        }
        bill.set("billstatus", "C");
        bill.set("auditor", RequestContext.get().getCurrUserId());
        bill.set("auditdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * 反审核
     */
    public void doUnaudit() {
        List<String> errors = new ArrayList<>();
        if (!FaOpCmdUtils.isUndoOperable(pk, entityType, errors)) {
            throw new KDBizException(String.join("\r\n", errors));
        }
        DynamicObject bill = load();
        bill.set("billstatus", "A");
        bill.set("auditor", null);
        bill.set("auditdate", null);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    private DynamicObject load() {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entityType);
        if (bill == null) {
            throw new KDBizException(ResManager.loadKDString("单据不存在或已被删除。", "FaOpCmd_1", "fi-fa-business"));
        }
        return bill;
    }
}
