/*
 * Finishes one imported opening financial card, using the flags that the edit plug-in put into
 * its source row: a card without workload unit gets the unit of its depreciation method (days
 * for day-based methods, periods for the others, none for the workload method); unless the
 * parameter carried as "m0AndAccumdepreE0" allows it, a card with depreciated periods but no
 * accumulated depreciation is refused; a row imported without expected residual value
 * ("calpreresidualval") gets it from the original value and the residual rate.
 */
package kd.fi.fa.formplugin.importhandler;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.mvc.bill.BillModel;
import kd.fi.fa.business.calc.FinCardValCalc;
import kd.fi.fa.business.depreciation.DepreMethod;

public class InitFinCardImportHandler {

    private static final long UNIT_DAY = 2398056729196729344L;

    private static final long UNIT_PERIOD = 2398056813074420736L;

    public void handleImport(BillModel model, ImportDataEventArgs args) {
        Map<String, Object> source = args.getSourceData();
        DynamicObject card = model.getDataEntity();
        DynamicObject method = card.getDynamicObject("depremethod");
        if (card.getDynamicObject("workloadunit") == null && method != null) {
            String type = method.getString("type");
            if (DepreMethod.DAYDEPRE_SET.contains(type)) {
                card.set("workloadunit", UNIT_DAY);
            } else if (!DepreMethod.WORKLOAD.equals(type)) {
                card.set("workloadunit", UNIT_PERIOD);
            }
        }
        boolean allowM0AndAccumdepreE0 = Boolean.TRUE.equals(source.get("m0AndAccumdepreE0"));
        if (!allowM0AndAccumdepreE0 && card.getBigDecimal("depredamount").signum() > 0
                && card.getBigDecimal("accumdepre").signum() == 0) {
            int row = source.get("rowNum") instanceof Integer ? (Integer) source.get("rowNum") : 0;
            args.addCancelMessage(row, row, ResManager.loadKDString("已折旧期间数大于0时，累计折旧不能为0。",
                    "InitFinCardImportHandler_0", "fi-fa-formplugin"));
            args.setCancel(true);
            return;
        }
        if (Boolean.TRUE.equals(source.get("calpreresidualval"))) {
            BigDecimal ratePercent = card.getBigDecimal("netresidualvalrate").multiply(new BigDecimal("100"));
            card.set("preresidualval", FinCardValCalc.calcPreResidualVal(card.getBigDecimal("originalval"), ratePercent,
                    card.getDynamicObject("basecurrency")));
        }
    }
}
