/*
 * Resolving the field text of imported change-bill rows to a card field: a "card.field" key, a
 * display name of either card, or (with a change type) an item of the type.
 */
package kd.fi.fa.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.TestHost;
import kd.fi.fa.formplugin.change.ChangeBillFixture;

/**
 * Each test imports bills into a new fa_change_dept form and checks the resolved field keys or the
 * error texts per bill.
 */
class FaChangeBillUtilsTest {

    /**
     * Builds one import bill: billno CB001, an optional change type referenced by number CT1, and
     * one fieldentry row per field text.
     */
    private static Map<String, Object> bill(boolean withType, String... fields) {
        Map<String, Object> bill = new LinkedHashMap<>();
        bill.put("billno", "CB001");
        if (withType) {
            bill.put("changetype", new HashMap<>(Map.of("number", "CT1")));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String field : fields) {
            rows.add(new HashMap<>(Map.of("field", field)));
        }
        bill.put("fieldentry", rows);
        return bill;
    }

    /**
     * Reads the field column of fieldentry from the form's current model.
     */
    private static List<String> fields(FormView view) {
        return view.getModel().getEntryEntity("fieldentry").stream().map(r -> r.getString("field")).collect(Collectors.toList());
    }

    @Test
    void keysAndDisplayNamesOfEitherCardResolve() {
        // The fixture is built for its setup only; this test does not use the instance.
        new ChangeBillFixture();
        FormView view = TestHost.openNew("fa_change_dept");

        // importData returns errors keyed by the bill's index in the list. An empty map means
        // every row resolved.
        Map<Integer, List<String>> errors = view.importData(new ArrayList<>(List.of(
                bill(false, "fa_card_real.assetcat", "fa_card_fin.assetcat", "入账日期", "原值", "fa_card_x.capitdate"))), new HashMap<>());

        assertTrue(errors.isEmpty(), errors.toString());
        // Explicit keys stay as given. The display names resolve to realaccountdate on the real
        // card and originalval on the finance card, and fa_card_x.capitdate becomes
        // fa_card_fin.capitdate.
        assertEquals(List.of("fa_card_real.assetcat", "fa_card_fin.assetcat", "fa_card_real.realaccountdate",
                "fa_card_fin.originalval", "fa_card_fin.capitdate"), fields(view));
    }

    @Test
    void ambiguousAndUnknownNamesAreRefused() {
        new ChangeBillFixture();
        FormView view = TestHost.openNew("fa_change_dept");

        Map<Integer, List<String>> errors = view.importData(new ArrayList<>(List.of(bill(false, "资产类别"), bill(false, "颜色"))),
                new HashMap<>());

        // Bill 0 fails because the name exists on both cards. Bill 1 fails because neither card
        // has the name.
        assertEquals(List.of("实物卡片和财务卡片都存在名为[资产类别]的字段，请使用[单据标识.字段标识]格式指定。"), errors.get(0));
        assertEquals(List.of("资产卡片不存在名为【颜色】的字段。"), errors.get(1));
    }

    @Test
    void changeTypeItemsChooseTheCard() {
        ChangeBillFixture f = new ChangeBillFixture();
        // Items name the entity, field key and display name. The last item gives only entity and
        // key.
        f.changeType("CT1", "fa_card_real.assetcat.资产类别", "fa_card_fin.originalval.原值", "fa_card_fin.capitdate");
        FormView view = TestHost.openNew("fa_change_dept");

        // With change type CT1, names resolve through its items: 资产类别 goes to the real card even
        // though it is ambiguous without a type, and capitdate matches by bare key.
        Map<Integer, List<String>> errors = view.importData(new ArrayList<>(List.of(
                bill(true, "资产类别", "原值", "capitdate", "fa_card_fin.assetcat"), bill(true, "颜色"))), new HashMap<>());

        // Stored bills are queried. Only the first bill's four rows are found, because the second
        // bill failed.
        assertEquals(List.of("fa_card_real.assetcat", "fa_card_fin.originalval", "fa_card_fin.capitdate",
                "fa_card_fin.assetcat"), firstBillFields(view));
        // With a change type, the unknown-name error names the finance card.
        assertEquals(List.of("卡片【fa_card_fin】不存在名为【颜色】的字段。"), errors.get(1));
    }

    private static List<String> firstBillFields(FormView view) {
        // Queries fieldentry.field of every stored fa_change_dept bill under the alias f.
        return QueryServiceHelper.query("fa_change_dept", "fieldentry.field f", null).stream()
                .map(r -> r.getString("f")).collect(Collectors.toList());
    }
}
