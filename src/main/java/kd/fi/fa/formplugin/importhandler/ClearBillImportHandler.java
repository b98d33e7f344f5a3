/*
 * Import of asset clearing bills. Before a source row is imported its org and the real cards of
 * its detail rows are checked (the org exists, every card belongs to it and may be cleared at the
 * clear date). After the values are in the model, each detail row is filled from its card's
 * current financial cards as the form does for a picked card: one row per financial card, the
 * amounts scaled to the imported clear quantity.
 */
package kd.fi.fa.formplugin.importhandler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.FaCurrencyUtil;
import kd.fi.fa.formplugin.FaBillBaseFormPlugin;

/**
 * beforeImportCheckData works on the raw source map before import, and setSourceData2Model works
 * on the model afterwards; the two share no state.
 */
public class ClearBillImportHandler {

    private static final String ENTRY = "detail_entry";

    /**
     * 导入前校验：组织存在，分录卡片属于该组织且在清理日期可做清理
     */
    @SuppressWarnings("unchecked")
    public void beforeImportCheckData(IFormView view, BeforeImportDataEventArgs e) {
        Map<String, Object> source = e.getSourceData();
        // The org value is an import reference map such as {"number": x}; an unresolved org
        // cancels at once, before any card is looked at.
        Long orgId = FaBillBaseFormPlugin.importedPk("bos_org", source.get("org"));
        if (orgId == null) {
            cancel(e, ResManager.loadKDString("资产组织不存在。", "ClearBillImportHandler_0", "fi-fa-formplugin"));
            return;
        }
        // The clear date may come as a Date or as "yyyy-MM-dd" text; text that cannot be parsed
        // gives null, which is passed on to the usability check.
        Date clearDate = toDate(source.get("cleardate"));
        Object rows = source.get(ENTRY);
        // Without a detail list nothing more is checked and the row is imported.
        if (!(rows instanceof List)) {
            return;
        }
        Set<Long> cardIds = new HashSet<>();
        List<String> unknown = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) rows) {
            Object card = row.get("realcard");
            if (card == null) {
                continue;
            }
            Long cardId = FaBillBaseFormPlugin.importedPk("fa_card_real", card);
            if (cardId == null) {
                // An unresolved card is reported by the first value of its reference map, e.g.
                // {"number": "C001"} gives "C001".
                unknown.add(((Map<?, ?>) card).values().stream().map(String::valueOf).findFirst().orElse(""));
            } else {
                cardIds.add(cardId);
            }
        }
        // All unknown cards are reported together in one message before any status check runs.
        if (!unknown.isEmpty()) {
            cancel(e, String.format(ResManager.loadKDString("资产卡片%s不存在。", "ClearBillImportHandler_1",
                    "fi-fa-formplugin"), String.join(",", unknown)));
            return;
        }
        // A non-empty text from the status check is used directly as the cancel message.
        String status = FaUtils.checkRealCardBizStatus(cardIds);
        if (!status.isEmpty()) {
            cancel(e, status);
            return;
        }
        // usable holds the given cards that are current in the org at the clear date for this
        // business type; any card outside it is reported by number.
        Set<Long> usable = FaUtils.getCurRealCard(clearDate, orgId, false, cardIds, BusyTypeDetailEnum.REAL_FIN_CHG, null);
        if (!usable.containsAll(cardIds)) {
            List<String> numbers = new ArrayList<>();
            for (DynamicObject card : QueryServiceHelper.query("fa_card_real", "id,number",
                    new QFilter[]{new QFilter("id", "in", cardIds)})) {
                if (!usable.contains(card.getLong("id"))) {
                    numbers.add(card.getString("number"));
                }
            }
            // Numbers are sorted so the message lists them in a fixed order.
            Collections.sort(numbers);
            cancel(e, String.format(ResManager.loadKDString("资产卡片%s在清理日期不可用。", "ClearBillImportHandler_2",
                    "fi-fa-formplugin"), String.join(",", numbers)));
        }
    }

    /**
     * 导入后按实物卡片的当前财务卡片填写分录：每张财务卡片一行，金额按导入的清理数量折算
     */
    public void setSourceData2Model(IDataModel model, ImportDataEventArgs e) {
        // beginInit is paired with endInit in finally, so the model leaves init mode even when
        // filling fails.
        model.beginInit();
        try {
            DynamicObject bill = model.getDataEntity(true);
            // An empty or missing clear source defaults to ADDNEW.
            if (bill.get("clearsource") == null || "".equals(bill.get("clearsource"))) {
                bill.set("clearsource", FaClearSourceEnum.ADDNEW);
            }
            DynamicObject org = bill.getDynamicObject("org");
            DynamicObject book = org == null ? null : FaBizUtils.getAsstBookByOrg((Long) org.getPkValue());
            // The period is only filled when none was imported, taking the current period of the
            // org's asset book.
            if (book != null && bill.getDynamicObject("clearperiod") == null) {
                bill.set("clearperiod", book.getLong("curperiod_id"));
            }
            // The business date of each row is the last day of the clear date's month at midnight,
            // e.g. 15 March gives 31 March 00:00.
            Date bizDate = lastDayOfMonth(bill.getDate("cleardate"));
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
            // The imported rows are copied and the entry cleared, so they serve only as sources
            // and are replaced by generated rows; a source without card yields no row, a card with
            // two current financial cards yields two.
            List<DynamicObject> imported = new ArrayList<>(rows);
            rows.clear();
            for (DynamicObject source : imported) {
                DynamicObject card = source.getDynamicObject("realcard");
                if (card == null) {
                    continue;
                }
                Set<Object> ids = new HashSet<>();
                ids.add(card.getPkValue());
                for (DynamicObject fin : FaUtils.queryFinCards(ids)) {
                    // Financial cards flagged originaldata get no row.
                    if (!fin.getBoolean("originaldata")) {
                        fill(rows.addNew(), source, card, fin, bizDate);
                    }
                }
            }
        } finally {
            model.endInit();
        }
    }

    private static void fill(DynamicObject row, DynamicObject source, DynamicObject card, DynamicObject fin, Date bizDate) {
        BigDecimal assetQty = card.getBigDecimal("assetamount");
        BigDecimal clearQty = source.getBigDecimal("clearqty");
        // A clear quantity of zero or above the asset quantity means the whole asset is cleared.
        if (clearQty.signum() == 0 || clearQty.compareTo(assetQty) > 0) {
            clearQty = assetQty;
        }
        // Rate is the cleared share to ten places, e.g. asset 10 and clear 4 give 0.4000000000, so
        // an original value of 1000 becomes 400 after currency rounding; an asset quantity of 0
        // gives rate 1.
        BigDecimal rate = assetQty.signum() == 0 ? BigDecimal.ONE : clearQty.divide(assetQty, 10, RoundingMode.HALF_UP);
        DynamicObject currency = fin.getDynamicObject("assetbook.basecurrency");
        row.set("realcard", card);
        row.set("fincard", fin.getPkValue());
        row.set("number", card.getString("number"));
        row.set("assetname", card.getString("assetname"));
        row.set("depreuse", fin.getLong("depreuse_id"));
        row.set("measureunit", card.getLong("unit_id"));
        row.set("assetqty", assetQty);
        row.set("clearqty", clearQty);
        row.set("basecurrency", currency == null ? null : currency.getPkValue());
        row.set("assetvalue", FaCurrencyUtil.parseByCurAmtPrecision(currency, fin.getBigDecimal("originalval").multiply(rate)));
        row.set("addupdepre", FaCurrencyUtil.parseByCurAmtPrecision(currency, fin.getBigDecimal("accumdepre").multiply(rate)));
        row.set("decval", FaCurrencyUtil.parseByCurAmtPrecision(currency, fin.getBigDecimal("decval").multiply(rate)));
        row.set("netamount", FaCurrencyUtil.parseByCurAmtPrecision(currency, fin.getBigDecimal("netamount").multiply(rate)));
        row.set("preresidualval", FaCurrencyUtil.parseByCurAmtPrecision(currency, fin.getBigDecimal("preresidualval").multiply(rate)));
        row.set("bizdate", bizDate);
        row.set("clearrate", rate);
        // "1" marks a full clear only when the rate is exactly 1; any smaller share gives "2".
        row.set("isclearall", rate.compareTo(BigDecimal.ONE) == 0 ? "1" : "2");
        // A profit centre id of 0 is stored as empty.
        row.set("profitcenter", fin.getLong("profitcenter_id") == 0L ? null : fin.getLong("profitcenter_id"));
        row.set("clearfare", source.get("clearfare"));
        row.set("clearincome", source.get("clearincome"));
        row.set("remark", source.get("remark"));
        DynamicObject cat = fin.getDynamicObject("assetcat");
        if (cat != null) {
            AssetPolicyEntryModel policy = AssetPolicyHelper.getAssetPolicyEntryModelByBook(fin.getLong("assetbook_id"), cat.getLong("id"));
            // The clear depreciation rule comes from the asset policy of the card's book and
            // category and stays unset when there is no policy or its rule id is 0.
            if (policy != null && policy.getClearDepreRuleId() != 0L) {
                row.set("deprerule", policy.getClearDepreRuleId());
            }
        }
    }

    private static void cancel(BeforeImportDataEventArgs e, String message) {
        e.setCancel(true);
        // Messages are attached at position 0, 0 of the source row being checked.
        e.addCancelMessage(0, 0, message);
    }

    private static Date toDate(Object value) {
        if (value instanceof Date || value == null) {
            return (Date) value;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(value.toString());
        } catch (ParseException ex) {
            return null;
        }
    }

    private static Date lastDayOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar uses the default time zone, so the day and the midnight are local.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
