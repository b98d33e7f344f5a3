// Stand-in for the platform's class: saves data entities into the in-memory store (saveOperate first runs the
// save validator's must-input check from the metadata).
package kd.bos.servicehelper.operation;

import java.util.HashSet;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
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

    /**
     * In this stub the save checks only the header fields marked "mustinput" and stops at the
     * first object with one empty, saving nothing, whereas the platform's save operation runs its
     * full validation before saving.
     */
    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objs) {
            String missing = missingField(entity, obj);
            if (missing != null) {
                result.setSuccess(false);
                result.setMessage(String.format("请填写“%s”。", missing));
                return result;
            }
        }
        for (DynamicObject obj : objs) {
            DataStore.get().save(obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        result.setSuccess(true);
        return result;
    }

    /** The save validator's part here: the name of the first header field marked "mustinput" that is empty. */
    private static String missingField(String entity, DynamicObject obj) {
        JSONObject fields = EntityMetadataCache.getFormConfig(entity).getJSONObject("fields");
        for (String key : fields == null ? new HashSet<String>() : fields.keySet()) {
            Object spec = fields.get(key);
            if (spec instanceof JSONObject && ((JSONObject) spec).getBooleanValue("mustinput")
                    && (obj.get(key) == null || "".equals(obj.get(key)))) {
                String name = ((JSONObject) spec).getString("name");
                return name == null ? key : name;
            }
        }
        return null;
    }
}
