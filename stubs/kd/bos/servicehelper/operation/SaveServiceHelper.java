// Stand-in for the platform's class: saves data entities into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            DataStore.get().save(objs[i]);
            pks[i] = objs[i].getPkValue();
        }
        return pks;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objs) {
            DataStore.get().save(obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        result.setSuccess(true);
        return result;
    }
}
