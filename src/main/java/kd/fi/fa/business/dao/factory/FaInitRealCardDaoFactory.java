/*
 * Hands out the data access object of opening physical cards. Opening cards are stored as
 * physical cards (fa_card_real); queryOne loads one whole card, entries included.
 */
package kd.fi.fa.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FaInitRealCardDaoFactory {

    private static final FaInitRealCardDaoFactory INSTANCE = new FaInitRealCardDaoFactory();

    public static FaInitRealCardDaoFactory getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryOne(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, "fa_card_real");
    }
}
