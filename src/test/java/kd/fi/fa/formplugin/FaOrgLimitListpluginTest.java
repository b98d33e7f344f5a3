/*
 * The org filter of the clearing-bill list: its org pickers offer only the orgs with an enabled
 * asset book.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.fa.TestHost;

/**
 * Saves three orgs: one with an enabled asset book, one whose only book has enable "0", and one
 * with no book. The clearing-bill list's filter pickers on the org id, number and name must each
 * offer just the first org. A picker on a field outside the org keeps an empty filter list.
 */
class FaOrgLimitListpluginTest {

    @Test
    void orgFilterPickerOffersOrgsWithEnabledBook() {
        TestHost.reset("zhang");
        DynamicObject withBook = TestHost.save("bos_org", "number", "A", "name", "A");
        DynamicObject disabledBook = TestHost.save("bos_org", "number", "B", "name", "B");
        TestHost.save("bos_org", "number", "C", "name", "C");
        TestHost.save("fa_assetbook", "org", withBook, "enable", "1");
        TestHost.save("fa_assetbook", "org", disabledBook, "enable", "0");
        ListView list = (ListView) TestHost.openNew("fa_clearbill_list");

        // All three org fields must carry the same restriction, so each is checked, with the field
        // name passed as the failure message.
        for (String field : new String[]{"org.id", "org.number", "org.name"}) {
            ListShowParameter picker = list.filterF7(field);
            assertEquals(List.of(withBook.getPkValue()), FormView.candidates(picker), field);
        }
        assertTrue(list.filterF7("billno").getListFilterParameter().getQFilters().isEmpty());
    }
}
