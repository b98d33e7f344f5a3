/*
 * Finds the asset policy that applies to a card: the policy row, in the depreciation system of
 * the card's asset book, whose financial asset category is the card's category or its nearest
 * parent (long numbers joined by "."). Also turns a month count into the day count that day-based
 * methods use.
 */
package kd.fi.fa.business.finbd.policy;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.cache.FaBusinessImportCardThreadCacheUtil;
import kd.fi.fa.common.util.DateUtil;

public class AssetPolicyHelper {

    /**
     * Loads the category from cache only for its long number; an unknown category id gives null.
     */
    public static AssetPolicyEntryModel getAssetPolicyEntryModelByBook(Long bookId, long assetCatId) {
        DynamicObject cat = BusinessDataServiceHelper.loadSingleFromCache(assetCatId, "fa_assetcategory");
        return cat == null ? null : getAssetPolicyEntryModelByBook(bookId, cat.getString("longnumber"));
    }

    public static AssetPolicyEntryModel getAssetPolicyEntryModelByBook(Long bookId, String assetCatLongNumber) {
        // A null or zero book id or a missing long number gives null, as does a book without a
        // depreciation system or a system that cannot be loaded.
        if (bookId == null || bookId == 0L || assetCatLongNumber == null) {
            return null;
        }
        DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(bookId, "fa_assetbook");
        if (book == null || book.getDynamicObject("depresystem") == null) {
            return null;
        }
        DynamicObject system = BusinessDataServiceHelper.loadSingleFromCache(book.getDynamicObject("depresystem").getPkValue(), "fa_depresystem");
        if (system == null) {
            return null;
        }
        DynamicObject best = null;
        // Starting at -1 lets the first matching row win; later rows replace it only when their
        // long number is strictly longer, so among equal lengths the first row stays.
        int bestLength = -1;
        for (DynamicObject row : system.getDynamicObjectCollection("assetpolicy_entry")) {
            DynamicObject cat = row.getDynamicObject("assetcat");
            String rowNumber = cat == null ? null : cat.getString("longnumber");
            if (rowNumber == null) {
                continue;
            }
            // Requiring the "." keeps siblings apart: "01.02.03" matches rows "01" and "01.02"
            // (the longer wins), but never "01.0".
            boolean matches = assetCatLongNumber.equals(rowNumber) || assetCatLongNumber.startsWith(rowNumber + ".");
            if (matches && rowNumber.length() > bestLength) {
                best = row;
                bestLength = rowNumber.length();
            }
        }
        if (best == null) {
            return null;
        }
        // Periods a year come from the book's period type in the current calendar year, not from
        // any card date.
        int periods = FaBusinessImportCardThreadCacheUtil.getYearPeriodType(Calendar.getInstance().get(Calendar.YEAR),
                book.getLong("periodtype_id"));
        return new AssetPolicyEntryModel(best, periods);
    }

    /** 按日折旧：从日期起 months 个月的天数（无日期时为 0）。 */
    public static BigDecimal calcDayDepreUseDay(Date date, Integer months) {
        if (date == null || months == null) {
            return BigDecimal.ZERO;
        }
        LocalDate from = DateUtil.toLocalDate(date);
        // plusMonths clamps to the month's end, so 2024-01-31 plus one month is 2024-02-29, giving
        // 29 days.
        return new BigDecimal(ChronoUnit.DAYS.between(from, from.plusMonths(months)));
    }
}
