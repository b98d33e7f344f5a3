/*
 * Lookups of financial cards (fa_card_fin) by their real card.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Finds the newest financial card of a real card in an org with one query, taking the highest id
 * as the newest.
 */
public class FaFinCardUtil {

    /**
     * 组织下某实物卡片（按编码）最新的财务卡片，带所需字段；没有时为 null
     */
    public static DynamicObject getLatestFinCard(long orgId, String realCardNumber, String fields) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("realcard.number", "=", realCardNumber)};
        // id is selected ahead of the caller's fields, and "id desc" with a limit of 1 returns
        // only the largest id.
        DynamicObjectCollection cards = QueryServiceHelper.query("fa_card_fin", "id," + fields, filters, "id desc", 1);
        return cards.isEmpty() ? null : cards.get(0);
    }
}
