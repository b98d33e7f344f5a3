/*
 * Derived depreciation data of an asset clearing bill, as save resets it. For each detail row
 * with a financial card: this period's depreciation is the card's monthly depreciation when the
 * row's clear depreciation rule depreciates in the clearing period (isdepre), else zero; the row's
 * accumulated depreciation and net amount then become the card's values with it, times the row's
 * clear rate, rounded to the row currency's amount precision. The log says per row what was done.
 */
package kd.fi.fa.business.clear;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.FaCurrencyUtil;

public class ClearBillGenerateFacade {

    /**
     * 按清理折旧规则重算清理单分录的累计折旧与净值
     *
     * @param clearBill 清理单（含分录），直接在其上改写
     * @param needLog   是否返回过程说明
     * @return 行标识 → 过程说明（needLog 为 false 时为空）
     */
    public Map<String, String> resetBeforeSave(DynamicObject clearBill, boolean needLog) {
        Map<String, String> log = new LinkedHashMap<>();
        int seq = 0;
        for (DynamicObject row : clearBill.getDynamicObjectCollection("detail_entry")) {
            seq++;
            DynamicObject finRef = row.getDynamicObject("fincard");
            if (finRef == null) {
                continue;
            }
            DynamicObject fin = BusinessDataServiceHelper.loadSingle(finRef.getPkValue(), "fa_card_fin");
            if (fin == null) {
                continue;
            }
            DynamicObject rule = row.getDynamicObject("deprerule");
            boolean depreThisPeriod = rule != null && rule.getBoolean("isdepre");
            BigDecimal curDepre = depreThisPeriod ? fin.getBigDecimal("monthdepre") : BigDecimal.ZERO;
            BigDecimal rate = row.get("clearrate") == null ? BigDecimal.ONE : row.getBigDecimal("clearrate");
            DynamicObject currency = row.getDynamicObject("basecurrency");
            BigDecimal addUpDepre = FaCurrencyUtil.parseByCurAmtPrecision(currency,
                    fin.getBigDecimal("accumdepre").add(curDepre).multiply(rate));
            BigDecimal netAmount = FaCurrencyUtil.parseByCurAmtPrecision(currency,
                    fin.getBigDecimal("netamount").subtract(curDepre).multiply(rate));
            BigDecimal oldDepre = row.getBigDecimal("addupdepre");
            BigDecimal oldNet = row.getBigDecimal("netamount");
            row.set("addupdepre", addUpDepre);
            row.set("netamount", netAmount);
            if (needLog) {
                String key = seq + "-" + row.getString("number");
                String text = String.format(ResManager.loadKDString(
                        "折旧规则：%s；本期折旧：%s；清理比例：%s；累计折旧：%s → %s；净值：%s → %s",
                        "ClearBillGenerateFacade_0", "fi-fa-business"),
                        rule == null ? "-" : rule.getString("number"), curDepre.toPlainString(),
                        rate.stripTrailingZeros().toPlainString(), oldDepre.toPlainString(), addUpDepre.toPlainString(),
                        oldNet.toPlainString(), netAmount.toPlainString());
                log.put(key, text);
            }
        }
        return log;
    }
}
