/*
 * Keeps the paired before, change and after fields on each row of a fixed-asset change bill
 * consistent while the user edits them. propertyChanged routes each edited field to a handler.
 * Original value and accumulated depreciation edits fill in the counterpart field (change = after
 * − before, or after = before + change). An after-original-value edit also recomputes the after
 * estimated residual value from a residual rate. An after-use-months edit recomputes the expected
 * usage in days for day-based depreciation methods. The row's entity name selects the m_ fields
 * for main_changebillentry and the o_ fields otherwise.
 */
package kd.fi.fa.formplugin.changebill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depreciation.SystemDepreMethod;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaCurrencyUtil;
import kd.fi.fa.formplugin.FaBillBaseFormPlugin;

public class OriginalvalChangeHandle extends FaBillBaseFormPlugin {

	/**
	 * Page-cache key holding a Base64-serialized map from depreciation method id to type, so the
	 * method query runs only on the first use-month edit of the page.
	 */
	private static final String CACHE_DEPRE_METHOD = "cache_depre_method";
	public static final String K_M_AFT_USEMONTH = "m_aft_usemonth";
	public static final String K_O_AFT_USEMONTH = "o_aft_usemonth";

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		// 属性变更
		String property = e.getProperty().getName();

		// Only this pair is matched case-insensitively; an after original value edit refreshes
		// both the after residual value and the change amount.
		if ("m_aft_originalval".equalsIgnoreCase(property)
				|| "o_aft_originalval".equalsIgnoreCase(property)) {// 变异后原值之变异后残值
			preResidualValPropertyChanged(e.getChangeSet()[0]);
			// processAft is false because the edited field is the after value, so the change field
			// receives after − before.
			processOriginalChg(e.getChangeSet()[0], false, "originalval");
		}

		if ("m_originalval_chg".equals(property) || "o_originalval_chg".equals(property)) {// 原值变异值
			// processAft is true because the edited field is the change amount, so the after field
			// receives before + change.
			processOriginalChg(e.getChangeSet()[0], true, "originalval");
		}

		if ("m_aft_accumdepre".equals(property) || "o_aft_accumdepre".equals(property)) {// 变异后累计折旧
			processOriginalChg(e.getChangeSet()[0], false, "accumdepre");
		}

		// The else binds only to the accumulated depreciation test; the use-month names never
		// match any earlier test, so nothing is skipped.
		if ("m_accumdepre_chg".equals(property) || "o_accumdepre_chg".equals(property)) {// 累计折旧变异
			processOriginalChg(e.getChangeSet()[0], true, "accumdepre");
		} else if ("m_aft_usemonth".equals(property) || "o_aft_usemonth".equals(property)) {
			// 变异后使用月数
			processPreUsingAmountByUseMonth(e);
		}
	}

	/**
	 * Sets the after expected usage amount to the day count between the card's capitalization date
	 * and that date moved forward by the after use months. It runs only when the months differ
	 * from the before months and the fin card's depreciation method is day-based.
	 */
	private void processPreUsingAmountByUseMonth(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		ChangeData changeData = e.getChangeSet()[0];
		if (changeData == null) {
			return;
		}
		String entityName = changeData.getDataEntity().getDynamicObjectType().getName();
		int curIndex = changeData.getRowIndex();
		DynamicObject row = model.getEntryEntity(entityName).get(curIndex);
		String befUseMonthField = entityName.equals("main_changebillentry") ? "m_bef_usemonth" : "o_bef_usemonth";
		String aftUseMonthField = entityName.equals("main_changebillentry") ? K_M_AFT_USEMONTH : K_O_AFT_USEMONTH;
		int befUseMonth = row.getInt(befUseMonthField);
		int aftUseMonth = row.getInt(aftUseMonthField);
		// Unchanged months leave the after usage amount as it was.
		if (befUseMonth == aftUseMonth) { // 变异前=变异后，不用计算预计累计使用量
			return;
		}
		String finField = entityName.equals("main_changebillentry") ? "m_fincard" : "o_fincard";
		DynamicObject fin = row.getDynamicObject(finField);
		DynamicObject method = fin == null ? null : fin.getDynamicObject("depremethod");
		if (method == null) {
			return;
		}
		Long depreMethodId = method.getLong("id");
		// The cached map holds only methods whose type is in DAYDEPRE_SET, so any other method id
		// looks up null and is rejected below.
		String deprMethodStr = getPageCache().get(CACHE_DEPRE_METHOD);
		Map<Long, String> depreMethod2typeMap = null;
		if (deprMethodStr != null) {
			depreMethod2typeMap = (Map<Long, String>) SerializationUtils.deSerializeFromBase64(deprMethodStr);
		} else {
			depreMethod2typeMap = new HashMap<>(5);
			String selectMethodFields = Fa.comma(new String[] { "id", "type" });
			QFilter[] methodFilters = new QFilter[] {
					new QFilter("type", "in", SystemDepreMethod.DAYDEPRE_SET) };
			DynamicObjectCollection depreMethodBills = QueryServiceHelper.query("fa_depremethod", selectMethodFields,
					methodFilters);
			for (DynamicObject depreMethod : depreMethodBills) {
				depreMethod2typeMap.put(depreMethod.getLong("id"), depreMethod.getString("type"));
			}
			deprMethodStr = SerializationUtils.serializeToBase64(depreMethod2typeMap);
			getPageCache().put(CACHE_DEPRE_METHOD, deprMethodStr);
		}
		String methodType = depreMethod2typeMap.get(depreMethodId);
		if (!SystemDepreMethod.DAYDEPRE_SET.contains(methodType)) {// 非按日折旧的方法，不用处理
			return;
		}
		Date capitDate = null;
		// The referenced fin object may not carry capitdate; the date is then read from
		// fa_card_fin by primary key, and the method gives up if it is still missing.
		if (fin.containsProperty("capitdate")) {
			capitDate = fin.getDate("capitdate");
		}
		if (capitDate == null) {
			Object finPk = fin.getPkValue();
			if (finPk == null) {
				return;
			}
			DynamicObject capitRow = QueryServiceHelper.queryOne("fa_card_fin", "capitdate",
					new QFilter("id", "=", finPk).toArray());
			if (capitRow != null) {
				capitDate = capitRow.getDate("capitdate");
			}
			if (capitDate == null) {
				return;
			}
		}
		// The end date is the capitalization date shifted by the after months, so the result is a
		// whole-day span rather than months times a fixed day count.
		Date endDate = DateUtil.addMonth(capitDate, aftUseMonth);
		int diffDays = DateUtil.getDiffDays(capitDate, endDate);
		String aftPreUsingAmountField = entityName.equals("main_changebillentry") ? "m_aft_preusingamount"
				: "o_aft_preusingamount";
		model.setValue(aftPreUsingAmountField, diffDays, curIndex);
	}

	/**
	 * 处理原值变异
	 *
	 * @param changeData
	 * @param processAft
	 * @param propName
	 */
	private void processOriginalChg(ChangeData changeData, boolean processAft, String propName) {

		IDataModel model = this.getModel();
		if (changeData == null) {
			return;
		}

		// entry
		String entityName = changeData.getDataEntity().getDynamicObjectType().getName();

		// row
		int curIndex = changeData.getRowIndex();
		// new value
		BigDecimal changeValue = (BigDecimal) changeData.getNewValue();
		// A cleared field counts as zero, so clearing an after value of a row whose before value
		// is 1000 writes −1000 into the change field.
		if (changeValue == null) {
			changeValue = BigDecimal.ZERO;
		}

		// 判断资产卡片类型
		boolean isMainEntry = "main_changebillentry".equals(entityName);

		// Field names are built from the prefix and propName. For example, main entry with
		// originalval and processAft true reads m_bef_originalval and writes m_aft_originalval.
		String befField = isMainEntry ? "m_bef_" + propName : "o_bef_" + propName;
		String field = isMainEntry ? (processAft ? "m_aft_" + propName : "m_" + propName + "_chg")
				: (processAft ? "o_aft_" + propName : "o_" + propName + "_chg");

		BigDecimal befValue = model.getEntryEntity(entityName).get(curIndex)
				.getBigDecimal(befField);
		BigDecimal value;
		// Example: before 1000, user types change 200, giving after 1200; user types after 1200
		// instead, giving change 200.
		if (processAft) {
			value = changeValue.add(befValue);
		}

		else {
			value = changeValue.subtract(befValue);
		}
		model.setValue(field, value, curIndex);
	}

	/**
	 * 变异后原值修改后联动变异后预计残值
	 * 
	 * @param changeData
	 */
	private void preResidualValPropertyChanged(ChangeData changeData) {
		IDataModel model = this.getModel();
		if (changeData == null) {
			return;
		}

		// entry
		String entityName = changeData.getDataEntity().getDynamicObjectType().getName();

		// row
		int curIndex = changeData.getRowIndex();

		// new value
		BigDecimal originalValue = (BigDecimal) changeData.getNewValue();

		String finCardKey = entityName.equals("main_changebillentry") ? "m_fincard" : "o_fincard";
		String realCardKey = entityName.equals("main_changebillentry") ? "m_realcard" : "o_realcard";
		String preresidualKey = entityName.equals("main_changebillentry") ? "m_aft_preresidualval"
				: "o_aft_preresidualval";
		DynamicObject entry = model.getEntryEntity(entityName).get(curIndex);
		DynamicObject curfinDy = entry.getDynamicObject(finCardKey);
		DynamicObject curRealDy = entry.getDynamicObject(realCardKey);
		String cardNumber = curRealDy == null ? "" : curRealDy.getString("number");
		// A row without a fin card is rejected with the real card's asset number in the message,
		// or an empty number if no real card is set.
		if (curfinDy == null) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("资产编码为“%s”的财务卡片已经发生变动，请重新选择卡片。", "OriginalvalChangeHandle_0",
							"fi-fa-formplugin", new Object[0]),
					cardNumber));
		}
		// A cleared original value leaves the after residual value untouched.
		if (originalValue == null) {
			return;
		}
		// 获取变异类型
		DynamicObject changeType = (DynamicObject) model.getValue("changetype");
		if (changeType == null) {
			return;
		}
		// The change type on the bill is reloaded through the cache so its changetypeentry rows
		// and their change items can be read.
		changeType = BusinessDataServiceHelper.loadSingleFromCache(changeType.getPkValue(), "fa_change_type");
		if (changeType == null) {
			return;
		}
		// 分析变异类型行上的变异项目字段编码含preresidualval
		boolean hasPreResidualVal = false;
		// 分析变异类型行上的变异项目字段编码含netresidualvalrate
		boolean hasResidualRate = false;
		// 变异类型行
		DynamicObjectCollection changeTypeEntry = changeType.getDynamicObjectCollection("changetypeentry");
		// Only fa_card_fin items matter: preresidualval enables this recalculation, and
		// netresidualvalrate lets the row's after rate be used.
		for (DynamicObject ctEntry : changeTypeEntry) {
			DynamicObject changeItem = ctEntry.getDynamicObject("changeitem");
			if (changeItem != null) {
				// 变异项目表
				String topic = changeItem.getString("topic");
				// 变异项目编码
				String number = changeItem.getString("number");
				if ("fa_card_fin".equals(topic) && "preresidualval".equals(number)) {
					hasPreResidualVal = true;
				}
				if ("fa_card_fin".equals(topic) && "netresidualvalrate".equals(number)) {
					hasResidualRate = true;
				}
			}
		}
		if (!hasPreResidualVal) {
			return;
		}
		// 残值率
		// 变异后净残值率
		String aftResidualRateField = entityName.equals("main_changebillentry") ? "m_aft_netresidualvalrate"
				: "o_aft_netresidualvalrate";
		BigDecimal aftRate = entry.getBigDecimal(aftResidualRateField);
		BigDecimal netResidualValRate;
		// Rate sources in order: the row's after rate, used only when the change type covers the
		// rate and the rate is nonzero; then the card's stored rate if nonzero; then the asset
		// policy rate for the card's book and category. Both stored rates are scaled by 100 to
		// percent, while the policy rate is used as returned.
		if (hasResidualRate && aftRate != null && aftRate.compareTo(BigDecimal.ZERO) != 0) {
			netResidualValRate = aftRate.multiply(new BigDecimal("100"));
		} else {
			long finCardId = curfinDy.getLong("id");
			// 变异前净残值率
			DynamicObject rateObj = QueryServiceHelper.queryOne("fa_card_fin", "netresidualvalrate",
					new QFilter[] { new QFilter("id", "=", finCardId) });
			BigDecimal cardRate = (rateObj != null) ? rateObj.getBigDecimal("netresidualvalrate") : null;
			if (cardRate != null && cardRate.compareTo(BigDecimal.ZERO) != 0) {
				netResidualValRate = cardRate.multiply(new BigDecimal("100"));
			} else {
				Long assetBookId = curfinDy.getLong(Fa.id("assetbook"));
				DynamicObject assetCat = curfinDy.getDynamicObject("assetcat");
				// Without a book or category no rate can be found, and the residual value is not
				// set.
				if (assetBookId != null && assetCat != null) {
					AssetPolicyEntryModel policyEntry = AssetPolicyHelper
							.getAssetPolicyEntryModelByBook(assetBookId, assetCat.getLong("id"));
					netResidualValRate = (policyEntry != null) ? policyEntry.getResidualValueRate() : null;
				} else {
					netResidualValRate = null;
				}
			}
		}
		if (netResidualValRate != null) {
			// The quotient is rounded half up and keeps the product's scale. Example: original 1200
			// and stored rate 0.05 give 5, and 1200 × 5 / 100 = 60.
			BigDecimal netResidualVal = originalValue.multiply(netResidualValRate).divide(new BigDecimal(100), RoundingMode.HALF_UP);
			DynamicObject baseCurrency = curfinDy.getDynamicObject("basecurrency");
			// The amount is then rounded to the fin card's base currency amount precision before
			// it is written to the row.
			netResidualVal = FaCurrencyUtil.parseByCurAmtPrecision(baseCurrency, netResidualVal);
			model.setValue(preresidualKey, netResidualVal, curIndex);
		}
	}
}
