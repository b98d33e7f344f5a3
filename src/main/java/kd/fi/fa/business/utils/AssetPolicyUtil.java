/*
 * Reads the stored asset policy of a depreciation system: the assetpolicy_entry row of a
 * category as last saved.
 */
package kd.fi.fa.business.utils;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.TypeConverUtil;

public class AssetPolicyUtil {

    /**
     * 折旧制度下某资产类别（财务）的已保存折旧政策行；没有时为 null
     */
    public static DynamicObject getByDepreSystemAndCat(Object depreSystemId, Object assetCatId) {
        DynamicObject system = BusinessDataServiceHelper.loadSingle(depreSystemId, "fa_depresystem");
        if (system == null) {
            return null;
        }
        Long catId = TypeConverUtil.ObjToLong(assetCatId);
        for (DynamicObject row : system.getDynamicObjectCollection("assetpolicy_entry")) {
            if (Objects.equals(catId, TypeConverUtil.ObjToLong(row.get("assetcat_id")))) {
                return row;
            }
        }
        return null;
    }
}
