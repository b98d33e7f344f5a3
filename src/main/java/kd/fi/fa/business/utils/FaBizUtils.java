/*
 * Business helpers of the fixed-asset cards: turning a card bill into the physical card's base
 * data, reading a global fixed-asset parameter, an org's asset books (main book first) and whether
 * they share one current period, and the range a bill date may take (the main book's current
 * period) with its default.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Static helpers that read org and asset-book data on each call. setDate uses getAsstBookByOrg to
 * find the main book and its current period. checkOrgBookCurPeriodEqual uses
 * loadAssetBookByOrgOrder to collect every book of the org. getCacheParam reads the global scope
 * of FaBillParamUtils, where all three scope ids are null. The two setDate overloads share one
 * body, and a row of -1 stands for a header field.
 */
public class FaBizUtils {

    /**
     * 把卡片单据转换为实物卡片基础资料：目标类型中单据也有的字段逐个复制（含id）。
     */
    public static DynamicObject realCard2RealCardBaseData(DynamicObject bill, DynamicObjectType realCardBaseType) {
        DynamicObject base = new DynamicObject(realCardBaseType);
        // The id is copied first and skipped in the loop, so the base data carries the bill's
        // primary key as its own.
        base.set("id", bill.getPkValue());
        for (IDataEntityProperty prop : realCardBaseType.getProperties()) {
            String name = prop.getName();
            // Only properties found on both sides are set; target properties missing from the bill
            // keep their defaults.
            if (!"id".equals(name) && bill.containsProperty(name)) {
                base.set(name, bill.get(name));
            }
        }
        return base;
    }

    /** 全局参数（fa_billparam，未设置为 false）。 */
    public static boolean getCacheParam(String paramKey) {
        return Boolean.TRUE.equals(FaBillParamUtils.getBooleanValue(null, null, null, paramKey));
    }

    /**
     * 设置日期控件可选范围（主账簿当前期间）；新增时给出默认日期（今天，落在期间外时取期间边界）
     *
     * @param onlyCurPeriod true 时结束日期也限制在当前期间内，否则只限制开始日期
     */
    public static void setDate(IFormView view, String field, DateEdit dateEdit, boolean onlyCurPeriod, boolean isAddNew) {
        // Row -1 makes the overload below set the header field rather than an entry row.
        setDate(view, field, dateEdit, onlyCurPeriod, isAddNew, -1);
    }

    /**
     * 同上，日期字段在分录的 row 行
     */
    public static void setDate(IFormView view, String field, DateEdit dateEdit, boolean onlyCurPeriod, boolean isAddNew, int row) {
        DynamicObject org = (DynamicObject) view.getModel().getValue("org");
        // The org's primary key is cast to Long, so the org value must have a long key; with no
        // org or no main book nothing is changed.
        DynamicObject book = org == null ? null : getAsstBookByOrg((Long) org.getPkValue());
        DynamicObject period = book == null ? null : book.getDynamicObject("curperiod");
        // Without a current period, the control keeps its range and no default date is set.
        if (period == null) {
            return;
        }
        Date begin = period.getDate("begindate");
        Date end = period.getDate("enddate");
        if (dateEdit != null) {
            dateEdit.setMinDate(begin);
            // With onlyCurPeriod false only the lower bound is set, so dates after the period stay
            // selectable.
            if (onlyCurPeriod) {
                dateEdit.setMaxDate(end);
            }
        }
        if (isAddNew) {
            // Today is clamped into the period: if the period runs from the 1st to the 31st of an
            // earlier month, the default becomes that 31st. A null bound is skipped.
            Date value = new Date();
            if (begin != null && value.before(begin)) {
                value = begin;
            } else if (end != null && value.after(end)) {
                value = end;
            }
            // A negative row sets the header field; otherwise the value goes into that entry row.
            if (row < 0) {
                view.getModel().setValue(field, value);
            } else {
                view.getModel().setValue(field, value, row);
            }
        }
    }

    /**
     * 组织的主账簿，没有时为 null
     */
    public static DynamicObject getAsstBookByOrg(Long orgId) {
        return FaUtils.getMainBookByOrg(orgId);
    }

    /**
     * 组织的全部资产账簿，主账簿在前
     */
    public static List<DynamicObject> loadAssetBookByOrgOrder(long orgId) {
        // Books load in id order; the stable sort below keeps id order within the main group and
        // within the other group.
        DynamicObject[] books = BusinessDataServiceHelper.load("fa_assetbook", null,
                new QFilter[]{new QFilter("org", "=", orgId)}, "id");
        List<DynamicObject> result = new ArrayList<>(Arrays.asList(books));
        // Comparing b against a puts true before false, so main books come first.
        result.sort((a, b) -> Boolean.compare(b.getBoolean("ismainbook"), a.getBoolean("ismainbook")));
        return result;
    }

    /**
     * 组织各账簿的当前期间是否一致：一致时返回 null，否则返回提示（isThrow 时抛出）
     */
    public static String checkOrgBookCurPeriodEqual(long orgId, boolean isThrow) {
        Set<Long> periods = new HashSet<>();
        for (DynamicObject book : loadAssetBookByOrgOrder(orgId)) {
            periods.add(book.getLong("curperiod_id"));
        }
        // One distinct period id, or no books at all, counts as equal.
        if (periods.size() <= 1) {
            return null;
        }
        String msg = ResManager.loadKDString("组织下各资产账簿的当前期间不一致，请先结账到同一期间。", "FaBizUtils_0", "fi-fa-business");
        // With isThrow the message is raised as a KDBizException instead of returned.
        if (isThrow) {
            throw new KDBizException(msg);
        }
        return msg;
    }
}
