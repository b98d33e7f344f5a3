/*
 * F7 helper for cost center pickers. When the org has no department sharing, the list is limited
 * to cost centers whose accountorg is that org. The picker is always switched to single-select.
 */
package kd.fi.fa.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;

public class FaF7CostCenterUtils {
	private static final Log logger = LogFactory.getLog(FaF7CostCenterUtils.class);
	private static final String ORG = "accountorg";
	
	/**
	 * 不实现业务部门共享，只能选择所在组织下的成本中心
	 * @param evt
	 */
	public static void beforeCostCenterSelect(BeforeF7SelectEvent evt, DynamicObject org) {
		// 是否实现业务部门共享
		boolean departSharing = FaAssetUnitAndUseDeptUnits.checkDepartSharing(org);
		if (!departSharing){
			List<QFilter> customQFilters = evt.getCustomQFilters();
			// The filter is appended to the event's existing custom filters, so it narrows rather
			// than replaces them.
			customQFilters.add(new QFilter(ORG, "=", org.getPkValue()));
			logger.info("设置成本中心过滤条件，添加组织过滤");
		}
		
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		listShowParameter.setMultiSelect(Boolean.FALSE);
	}
	
	public static boolean checkCostCenterHasValidator4Org(long orgId, long costCenterId) {
		// Delegates unchanged to FaAssetUnitAndUseDeptUnits.
		return FaAssetUnitAndUseDeptUnits.checkCostCenterHasValidator4Org(orgId, costCenterId);
	}
}
