/*
 * Helpers of the asset transfer-like bills: the base currency a bill takes, that of its org's
 * main asset book.
 */
package kd.fi.fa.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.fa.business.utils.FaUtils;

public class FaTransferUtils {

    /**
     * 单据组织主账簿的本位币id；没有组织或主账簿时为 null
     */
    public static Object getBaseCurrencyPK(IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            return null;
        }
        DynamicObject book = FaUtils.getMainBookByOrg((Long) org.getPkValue());
        DynamicObject currency = book == null ? null : book.getDynamicObject("basecurrency");
        return currency == null ? null : currency.getPkValue();
    }
}
