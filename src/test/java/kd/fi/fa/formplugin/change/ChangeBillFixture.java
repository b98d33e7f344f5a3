/*
 * Test data of the change-bill tests: an org with one asset book whose depreciation system has
 * policies for two categories, a real card and its financial card, and a change type.
 */
package kd.fi.fa.formplugin.change;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.TestHost;

/**
 * The constructor builds all the data after resetting the host, so each new fixture starts from an
 * empty store. The public fields let tests compare primary keys and change the saved records.
 */
public class ChangeBillFixture {
    public DynamicObject org;
    public DynamicObject depreUse;
    public DynamicObject currency;
    public DynamicObject method;
    public DynamicObject rule;
    public DynamicObject cat1;
    public DynamicObject cat2;
    public DynamicObject book;
    public DynamicObject realCard;
    public DynamicObject finCard;

    /** Category 1 has a 3% policy rate; category 2 a 5% rate, a day method, a rule and 5 years of use. */
    public ChangeBillFixture() {
        TestHost.reset("zhang");
        org = TestHost.save("bos_org", "number", "O1", "name", "org");
        depreUse = TestHost.save("fa_depreuse", "number", "D1", "name", "use");
        // The currency's precision of 2 matches the two-decimal residual values that the change
        // tests expect, such as 50.00.
        currency = TestHost.save("bd_currency", "number", "CNY", "amtprecision", 2);
        method = TestHost.save("fa_depremethod", "number", "M1", "type", "7");
        rule = TestHost.save("fa_depreruleset", "number", "R1");
        cat1 = TestHost.save("fa_assetcategory", "number", "C1", "longnumber", "C1");
        cat2 = TestHost.save("fa_assetcategory", "number", "C2", "longnumber", "C2");
        DynamicObject system = TestHost.save("fa_depresystem", "number", "S1");
        // Policies are entry rows of the depreciation system. Category 1's row has only a rate,
        // while category 2's row also has a method, a rule and an expected use.
        DynamicObject p1 = system.getDynamicObjectCollection("assetpolicy_entry").addNew();
        p1.set("assetcat", cat1);
        // Policy rates are percentages such as 3 and 5, while cards hold fractions such as 0.03.
        // The import test expects 5 to appear as 0.05 on a bill.
        p1.set("netresidualvalrate", new BigDecimal("3"));
        DynamicObject p2 = system.getDynamicObjectCollection("assetpolicy_entry").addNew();
        p2.set("assetcat", cat2);
        p2.set("depremethod", method);
        p2.set("adddeprerule", rule);
        p2.set("netresidualvalrate", new BigDecimal("5"));
        p2.set("expectuse", new BigDecimal("5"));
        // The system is saved again because TestHost.save had already stored it without these
        // entry rows.
        SaveServiceHelper.save(new DynamicObject[]{system});
        book = TestHost.save("fa_assetbook", "number", "B1", "org", org, "depreuse", depreUse, "depresystem", system);
        realCard = TestHost.save("fa_card_real", "number", "A001", "org", org, "assetcat", cat1,
                "realaccountdate", TestHost.date("2024-01-01"));
        // The default card carries category 1's rate as a fraction. Its preresidualval of 30 is 3
        // % of its original value of 1000.
        finCard = finCard("F001", realCard, new BigDecimal("0.03"));
    }

    /**
     * Every card made here is on category 1, the one book and the one use, with original value
     * 1000 and preresidualval 30, whatever rate is passed. OriginalvalChangeHandleTest passes zero
     * for its second card.
     */
    public DynamicObject finCard(String number, DynamicObject real, BigDecimal rate) {
        return TestHost.save("fa_card_fin", "number", number, "realcard", real, "org", org, "assetbook", book,
                "depreuse", depreUse, "assetcat", cat1, "originalval", new BigDecimal("1000"), "netresidualvalrate", rate,
                "preresidualval", new BigDecimal("30"), "isdepre", true, "depremethod", method,
                "capitdate", TestHost.date("2024-01-01"), "basecurrency", currency, "endperiod", 99999999999L);
    }

    /** A change type holding the given items, each "topic.number" (name = number). */
    public DynamicObject changeType(String number, String... items) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("fa_change_type");
        type.set("number", number);
        for (String item : items) {
            // A three-part item uses its third part as the name, and a two-part item such as
            // fa_card_fin.isdepre is named isdepre. An item without a dot throws at parts[1].
            String[] parts = item.split("\\.");
            String name = parts.length > 2 ? parts[2] : parts[1];
            // Every call saves new change items, so two calls in one fixture store duplicate
            // items.
            DynamicObject changeItem = TestHost.save("fa_change_item", "topic", parts[0], "number", parts[1], "name", name);
            type.getDynamicObjectCollection("changetypeentry").addNew().set("changeitem", changeItem);
        }
        SaveServiceHelper.save(new DynamicObject[]{type});
        return type;
    }
}
