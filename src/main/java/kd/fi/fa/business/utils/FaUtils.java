/*
 * Card helpers of the fixed-asset bills: the current financial cards of real cards, which real
 * cards a business may use at a date, the checks on a card's business status and build way, and
 * the error messages that name the refused cards. Also small form helpers the bills share: an
 * org's main asset book and lease initialization, the default org of an org combo, whether a list
 * is open as a picker and a list row's key, a date in a given format, and a bill opened in a tab.
 */
package kd.fi.fa.business.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;

/**
 * Every method is static and loads what it needs on each call; the class keeps no state between
 * calls beyond its constants.
 */
public class FaUtils {

    /** 财务卡片当前版本的失效期间 */
    public static final long MAX_END_PERIOD = 99999999999L;

    /** 建卡方式为“数据卡片”的来源标志 */
    public static final String SOURCE_FLAG_DATA_ASSET = "DATAASSET";

    /** 折旧分析按钮 */
    private static final String DEPRE_ANALYZE = "depreanalyze";

    /**
     * 折旧分析按钮：单据有该分录时显示
     */
    public static void showDepreAnalyzeButton(AbstractFormPlugin plugin, String entryName) {
        boolean hasEntry = plugin.getModel().getProperty(entryName) != null;
        plugin.getView().setVisible(hasEntry, DEPRE_ANALYZE);
    }

    /**
     * 实物卡片的当前财务卡片（各账簿的最新版本）
     */
    public static List<DynamicObject> queryFinCards(Set<Object> realCardIds) {
        // A null or empty id set returns a new, changeable empty list without touching the
        // database.
        if (realCardIds == null || realCardIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Only rows whose end period equals the MAX_END_PERIOD marker are matched, so each real
        // card yields only its current financial-card versions and never older ones.
        QFilter[] filters = {new QFilter("realcard", "in", realCardIds), new QFilter("endperiod", "=", MAX_END_PERIOD)};
        // load gives an array sorted by id; wrapping Arrays.asList in a new ArrayList lets callers
        // add or remove rows.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("fa_card_fin", null, filters, "id")));
    }

    /**
     * 实物卡片的当前财务卡片，带上额外字段；可再按账簿和折旧用途过滤
     */
    public static List<DynamicObject> queryFinCardList(Set<Object> realCardIds, Set<String> extraFields,
                                                       Collection<Long> bookIds, Collection<Long> depreUseIds) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject fin : queryFinCards(realCardIds)) {
            // The book and depreciation-use tests run in memory after the load: a null collection
            // skips its test, an empty one keeps nothing; with bookIds {1} only rows whose
            // assetbook_id is 1 remain.
            if ((bookIds == null || bookIds.contains(fin.getLong("assetbook_id")))
                    && (depreUseIds == null || depreUseIds.contains(fin.getLong("depreuse_id")))) {
                result.add(fin);
            }
        }
        return result;
    }

    /**
     * 卡片业务状态校验：不在“就绪”状态的卡片正在做其它业务，返回提示；都可用时返回空串
     */
    public static String checkRealCardBizStatus(Set<Long> realCardIds) {
        if (realCardIds == null || realCardIds.isEmpty()) {
            return "";
        }
        List<String> busy = new ArrayList<>();
        for (DynamicObject card : BusinessDataServiceHelper.load("fa_card_real", null,
                new QFilter[]{new QFilter("id", "in", realCardIds)}, "number")) {
            String status = card.getString("bizstatus");
            // A null or empty status counts as available; any other value than READY puts the
            // card's number into the message.
            if (status != null && !status.isEmpty() && !BizStatusEnum.READY.name().equals(status)) {
                busy.add(card.getString("number"));
            }
        }
        if (busy.isEmpty()) {
            return "";
        }
        // The busy numbers fill the single %s joined by commas, e.g. cards A and C busy gives
        // "A,C".
        return String.format(ResManager.loadKDString("资产卡片%s正在进行其他业务，请稍后再试。", "FaUtils_0", "fi-fa-business"),
                String.join(",", busy));
    }

    /**
     * 给定实物卡片中，在该日期可做业务的卡片：属于该组织、已审核、未清理，且入账日期不晚于业务日期。
     * byPeriod 为 true 时按期间判断，入账日期不晚于业务日期所在月的月末即可。
     */
    public static Set<Long> getCurRealCard(Date bizDate, long orgId, boolean byPeriod, Set<Long> realCardIds,
                                           BusyTypeDetailEnum busyType, Set<Long> excludeBillIds) {
        Set<Long> result = new HashSet<>();
        if (realCardIds == null || realCardIds.isEmpty()) {
            return result;
        }
        // A null bizDate means no date test at all; with byPeriod the limit moves to the last day
        // of bizDate's month, so a card booked on the 20th passes for a business date on the 5th
        // of the same month.
        Date limit = bizDate == null ? null : byPeriod ? lastDayOfMonth(bizDate) : bizDate;
        QFilter[] filters = {new QFilter("id", "in", realCardIds), new QFilter("org", "=", orgId),
                new QFilter("billstatus", "=", "C")};
        for (DynamicObject card : BusinessDataServiceHelper.load("fa_card_real", null, filters)) {
            String status = card.getString("bizstatus");
            // Cards whose status is CLEAR_ALL or DELETE are left out even though they pass the
            // query filters.
            boolean cleared = BizStatusEnum.CLEAR_ALL.name().equals(status) || BizStatusEnum.DELETE.name().equals(status);
            Date accountDate = card.getDate("realaccountdate");
            // A card with no account date passes the date test; otherwise its account date must
            // not be after the limit.
            if (!cleared && (limit == null || accountDate == null || !accountDate.after(limit))) {
                result.add(card.getLong("id"));
            }
        }
        return result;
    }

    /**
     * 建卡方式为“数据卡片”的实物卡片编码，逗号分隔；没有时为空串
     */
    public static String checkDataAssetRealCard(Set<Long> realCardIds) {
        if (realCardIds == null || realCardIds.isEmpty()) {
            return "";
        }
        // The LinkedHashSet drops repeated numbers and keeps the order the load sorted by number.
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject card : BusinessDataServiceHelper.load("fa_card_real", null,
                new QFilter[]{new QFilter("id", "in", realCardIds), new QFilter("sourceflag", "=", SOURCE_FLAG_DATA_ASSET)}, "number")) {
            numbers.add(card.getString("number"));
        }
        // No matching card joins to the empty string, which callers read as none found.
        return String.join(",", numbers);
    }

    /**
     * 卡片在当前日期不可用的提示
     */
    public static void showErrorRealCardMsg(int count, String numbers, DynamicObject realCard, IFormView view) {
        String msg = ResManager.loadKDString("资产卡片%s在当前业务日期不可用，请重新选择。", "FaUtils_1", "fi-fa-business");
        // cardNumbers prefers the numbers text and falls back to the single card's number.
        view.showErrorNotification(String.format(msg, cardNumbers(numbers, realCard)));
    }

    /**
     * 卡片来源于租赁合同的提示
     */
    public static void showErrorIsLeaseContractCardMsg(int count, String numbers, DynamicObject realCard, IFormView view) {
        String msg = ResManager.loadKDString("资产卡片%s来源于租赁合同，不支持该业务。", "FaUtils_2", "fi-fa-business");
        view.showErrorNotification(String.format(msg, cardNumbers(numbers, realCard)));
    }

    /**
     * 按建卡方式拒绝卡片的提示：卡片编码加上说明
     */
    public static void showErrorSourceFlagRealCardMsg(int count, String numbers, String tail, IFormView view) {
        // Both texts take the same (count, numbers) arguments: the plural one uses both, the
        // single one picks only the second through %2$s; count 3 and numbers "A,B,C" fill the
        // plural text with 3 and A,B,C, then tail is appended.
        String msg = count > 1 ? ResManager.loadKDString("%s张资产卡片（%s）", "FaUtils_3", "fi-fa-business")
                : ResManager.loadKDString("资产卡片%2$s", "FaUtils_4", "fi-fa-business");
        view.showErrorNotification(String.format(msg, count, numbers) + tail);
    }

    /**
     * A non-empty numbers text wins; otherwise the card's own number, or the empty string when
     * there is no card either.
     */
    private static String cardNumbers(String numbers, DynamicObject realCard) {
        if (numbers != null && !numbers.isEmpty()) {
            return numbers;
        }
        return realCard == null ? "" : realCard.getString("number");
    }

    /**
     * 组织的主账簿，没有时为 null
     */
    public static DynamicObject getMainBookByOrg(Long orgId) {
        if (orgId == null) {
            return null;
        }
        DynamicObject[] books = BusinessDataServiceHelper.load("fa_assetbook", null,
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", Boolean.TRUE)});
        // When the query matches more than one main book, the first row of the array is taken; no
        // order is given to the load.
        return books.length == 0 ? null : books[0];
    }

    /**
     * 按 0.75 的负载因子放下 n 个元素的集合初始容量
     */
    public static int getInitialCapacity43(int n) {
        // Dividing by the load factor and adding one keeps n entries under the resize threshold: n
        // = 6 gives 8 + 1 = 9, and 9 × 0.75 = 6.75 is at least 6.
        return (int) (n / 0.75f) + 1;
    }

    /**
     * 该版本的财务卡片在期间内是否有效：生效期间 ≤ 期间 ≤ 失效期间
     */
    public static boolean filterFinCards(long curPeriodId, DynamicObject finCard) {
        long period = finCard.getLong("period");
        long endPeriod = finCard.getLong("endperiod");
        // Both bounds are inclusive; a current version ends at MAX_END_PERIOD, so it matches every
        // period id from its own period on.
        return period <= curPeriodId && curPeriodId <= endPeriod;
    }

    /**
     * Calendar uses the default time zone and keeps the time of day; getActualMaximum gives 28 or
     * 29 for February and 30 or 31 for other months.
     */
    private static Date lastDayOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    /**
     * 组织的租赁初始化（带当前期间），没有时为 null
     */
    public static DynamicObject loadLeaseInitByOrgId(long orgId) {
        // Only the listed fields are loaded, so other fields of the returned record are not
        // filled.
        return BusinessDataServiceHelper.loadSingle("fa_lease_init", "org,curperiod,basecurrency,systemswitchday,status",
                new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /**
     * 列表是否作为 F7 选择界面打开
     */
    public static boolean isF7(IFormView view) {
        // The instanceof test comes first so the cast never runs for a form that was not opened as
        // a list.
        return view.getFormShowParameter() instanceof ListShowParameter
                && ((ListShowParameter) view.getFormShowParameter()).isLookUp();
    }

    /**
     * 列表行的主键：选中行取其主键，数组取第一个，其余原样返回
     */
    public static Object getRowPk(Object rowPk) {
        if (rowPk instanceof ListSelectedRow) {
            return ((ListSelectedRow) rowPk).getPrimaryKeyValue();
        }
        // An empty array fails the length test and, like null or any other value, is returned as
        // it came.
        if (rowPk instanceof Object[] && ((Object[]) rowPk).length > 0) {
            return ((Object[]) rowPk)[0];
        }
        return rowPk;
    }

    /**
     * 组织下拉项的默认值：当前组织在其中时取当前组织，否则取第一个；没有下拉项时为 null
     */
    public static String getDefaultOrgId(List<ComboItem> comboItems) {
        if (comboItems == null || comboItems.isEmpty()) {
            return null;
        }
        // The context's org id is turned into text because combo item values are strings.
        String current = String.valueOf(RequestContext.get().getOrgId());
        for (ComboItem item : comboItems) {
            if (current.equals(item.getValue())) {
                return current;
            }
        }
        // When the current org is not among the items, the first item's value is used instead.
        return comboItems.get(0).getValue();
    }

    /**
     * 按给定格式（如用户的日期格式）输出日期；没有日期时为空串
     */
    public static String parseDateByFormatString(Date date, String format) {
        // A new SimpleDateFormat is made on each call, since that class is not thread-safe and
        // must not be shared between threads.
        return date == null ? "" : new SimpleDateFormat(format).format(date);
    }

    /**
     * 在新页签中打开单据
     */
    public static void showTabForm(String formId, String caption, Object pk, IFormView view) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.setPkId(pk);
        // The bill opens in a new tab of the main page rather than as a dialog.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
