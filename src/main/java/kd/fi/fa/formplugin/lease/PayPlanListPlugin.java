/*
 * Customizes the lease payment plan list. Every query is narrowed to plans whose current lease has
 * status C and isbak 0, plus an asset unit filter built from the user's permissions in the app
 * this page belongs to. When the user lacks full permission, the asset unit combo in the common
 * filter and its F7 selector are both limited to permitted units. After a successful
 * push-and-save, it looks up the downstream bills linked to the saved plans and opens either one
 * target bill or a list of them.
 */
package kd.fi.fa.formplugin.lease;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaFormPermissionUtil;

/**
 * 租赁付款计划界面插件
 * 租赁管理-付款计划界面插件
 */
public class PayPlanListPlugin extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// 仅显示当前有效租赁合同的付款计划
		QFilter filter = new QFilter("curlease.status", "=", "C");
		filter.and(new QFilter("curlease.isbak", "=", "0"));
		e.addCustomQFilter(filter);
		// The app id comes from this page's show parameter in the current session, so the
		// permission check is scoped to the app the list was opened from.
		String appId = SessionManager.getCurrent().getFormShowParameter(this.getView().getPageId()).getAppId();
    	// 增加资产单位过滤
		FaPermissionUtils.addAssetUnitFilterByPerm(appId,"lease.assetunit.id", "fa_lease_contract", e.getQFilters()::add);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evtArgs) {
		super.afterDoOperation(evtArgs);
        String operateKey = evtArgs.getOperateKey();
        // 推式转单并保存时自动跳转到目标单据
        if ("do_pushandsave".equals(operateKey)) {
	        	OperationResult opResult = evtArgs.getOperationResult();
	        	// Nothing happens when no plan was saved successfully.
	        	if(opResult.getSuccessPkIds().size() > 0) {
		        	List<Object> successPkIds = evtArgs.getOperationResult().getSuccessPkIds();
		            // Target bills are looked up from fa_lease_pay_plan by the successful ids,
		            // keyed by target entity number.
		            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("fa_lease_pay_plan", successPkIds.toArray(new  Long[]{}));
		            if (CollectionUtils.isEmpty(targetBills)) {
		                return;
		            }
		            //取第一个目标单据类型
		            Iterator<Map.Entry<String, HashSet<Long>>> it = targetBills.entrySet().iterator();
		            Map.Entry<String, HashSet<Long>> next = it.next();
		            PushArgs pushArgs = new PushArgs();
		            pushArgs.setTargetEntityNumber(next.getKey());
		            ConvertOperationResult convertResult = new ConvertOperationResult();
		            // A simple result is built from the first entry, holding its target ids; the
		            // entry key serves as both target form id and target entity number.
		            ConvertOperationResult simpleConvertOperationResult = convertResult.createSimpleConvertOperationResult();
		            simpleConvertOperationResult.getTargetBillIds().addAll(next.getValue());
		            simpleConvertOperationResult.setTargetBillFormId(next.getKey());
		            simpleConvertOperationResult.setTargetEntityNumber(next.getKey());
		            // The same simple result is cached as JSON under
		            // ConvertOperationResult_Simple.
		            this.getPageCache().put("ConvertOperationResult_Simple", SerializationUtils.toJsonString(simpleConvertOperationResult));
		            //转单并保存后有多张存量单据跳转到列表，否则，跳转到单据
		            if (successPkIds.size() > 1) {
		                // The choice depends on the number of saved plans, not target bills. Two
		                // saved plans open the multi-bill view even if they link to one target,
		                // and one saved plan opens a single bill.
		                Push.showMultiTargetBills(this.getView(), pushArgs, simpleConvertOperationResult, false);
		            } else {
		                Push.showTargetBill(this.getView(), pushArgs, simpleConvertOperationResult, false);
		            }
	        	}
        }
    }
	
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        
        // Every common filter column is cast to CommonFilterColumn, but only lease.assetunit.name
        // is adjusted.
        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String fieldName = commFilter.getFieldName();
            // 无全部权限时限定资产单位下拉项并设置默认值
            boolean isLeaseAssetUnit = "lease.assetunit.name".equals(fieldName);
            if (isLeaseAssetUnit) {
            	String appId = SessionManager.getCurrent().getFormShowParameter(this.getView().getPageId()).getAppId();
            	Tuple<Boolean, List<DynamicObject>> tuple = FaPermissionUtils.getViewPermissionLeafAssetUnit(appId, "fa_lease_contract");
                 Boolean hasAllPerm = tuple.item1;
                 // Users with full permission keep the designed combo items and default value.
                 if(hasAllPerm) continue;

                 List<DynamicObject> permAssetUnits = tuple.item2;
                 // Otherwise the combo lists only the permitted leaf asset units. A default id
                 // picked from those items is set through both setDefaultValue and setDefValue.
                 List<ComboItem> comboItems = FaPermissionUtils.getLeafAssetUnitCombosV2(permAssetUnits);
                 commFilter.setComboItems(comboItems);
                 String defaultAssetUnitId = FaFormPermissionUtil.getDefaultId(comboItems);
                 commFilter.setDefaultValue(defaultAssetUnitId);
                 commFilter.setDefValue(defaultAssetUnitId);
             }
        }
    }
    
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // 资产单位的基础资料过滤
        boolean isLeaseAssetUnit = "lease.assetunit.name".equals(fieldName);
        if (isLeaseAssetUnit) {
        	String appId = SessionManager.getCurrent().getFormShowParameter(this.getView().getPageId()).getAppId();
        	// Uses the same permission filter as setFilter but on id, because the F7 lists asset
        	// units themselves rather than payment plans.
        	FaPermissionUtils.addAssetUnitFilterByPerm(appId, "id", "fa_lease_contract", args.getQfilters()::add);
        }
    }

}
