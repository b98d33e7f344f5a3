/*
 * Lookups used when editing a financial asset card. getAssetPolicyEntryByBook picks the asset
 * policy row of a depreciation system that best matches an asset category.
 * getPreDepreAmountAssetPolicy turns that row's expected-use years into days for day-based
 * methods, or into periods otherwise. When the card has no physical card, it takes one from a card
 * cached on the parent page. getUseMonthAssetPolicy gives months for day-based methods only.
 */
package kd.fi.fa.utils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.depreciation.DepreMethod;
import kd.fi.fa.business.depreciation.SystemDepreMethod;
import kd.fi.fa.cache.FaBusinessImportCardThreadCacheUtil;
import kd.fi.fa.common.util.DateUtil;

/**
 * 财务卡片编辑页面ID、方法提炼
 *
 */
public class FaFinEditUtils {

	/**
	 * 获取基础资料《账簿清单》下的基础资料《资产政策清单》
	 * 
	 * @param depresystemId 账簿清单ID
	 * @param assetCatLongNumber 当前选中资产的长编码
	 * @return 最适合的《资产政策清单》中的一行作为返回（长编码）
	 */
	public static DynamicObject getAssetPolicyEntryByBook(long depresystemId,String assetCatLongNumber) {
		DynamicObject depreSystem = BusinessDataServiceHelper.loadSingle(depresystemId,
				EntityMetadataCache.getDataEntityType("fa_depresystem"));
		DynamicObjectCollection entrysDOC = depreSystem.getDynamicObjectCollection("assetpolicy_entry");
		// 取长编码最接近的资产政策行
		DynamicObject selectedRow = null;
		// Holds the smallest length difference seen so far; because the comparison is strict, a
		// prefix match 999 or more characters shorter is never chosen, and on ties the earlier row
		// is kept.
		int minDifferenceLength = 999;
		for (int i = 0; i < entrysDOC.size(); i++) {
			DynamicObject wholeRow = entrysDOC.get(i);
			DynamicObject rowAssetCat = (DynamicObject) wholeRow.get("assetcat");
			String rowAssetCatNumber = rowAssetCat.getString("longnumber");
			// This is a plain string prefix test. With asset 010203 and rows 01 (difference 4) and
			// 0102 (difference 2), row 0102 is chosen.
			if (assetCatLongNumber.indexOf(rowAssetCatNumber) == 0) {	// 资产长编码以该行资产分类长编码开头
				int differenceLength = assetCatLongNumber.length() - rowAssetCatNumber.length();
				if (differenceLength == 0) {
					// 已找到资产政策清单的行则返回结束程序
					// An exact match ends the search at once.
					return wholeRow;
				}
				// 否则继续找
				if (differenceLength < minDifferenceLength) { // 意思是minDifferenceLength要一直取最小值差距
					minDifferenceLength = differenceLength;
					selectedRow = wholeRow;
				}
			}
		}
		// Null when no row's category is a prefix of the asset's, including when the entry list is
		// empty.
		return selectedRow;
	}

	
	/**
	 * 获取预计使用期间数，按天折旧时为预计使用天数
	* @param assetbook
	* @param assetPolicyEntry
	* @param finObj
	* @param view	实物卡片为空时用父页面缓存取得卡片
	* @return
	 */
	public static Integer getPreDepreAmountAssetPolicy(DynamicObject assetbook, DynamicObject assetPolicyEntry,
			DynamicObject finObj, IFormView view, Integer useMonth) {
		BigDecimal expectUseMonth = BigDecimal.ZERO;
		BigDecimal expectUseYear = BigDecimal.ZERO;
		// useMonth is only a fallback: a non-null policy row replaces it with expectuse × 12, and
		// with no row the period branch below still sees zero years.
		if (useMonth != null) {
			expectUseMonth = new BigDecimal(useMonth);
		}
		if (assetPolicyEntry != null) {
			expectUseYear = assetPolicyEntry.getBigDecimal("expectuse");
			expectUseMonth = expectUseYear.multiply(new BigDecimal(12));
		}
		DynamicObject depreMethod = finObj.getDynamicObject("depremethod");
		String depreMethodType = "";
		if (depreMethod != null) {
			depreMethodType = depreMethod.getString("type");
		}
		// 再根据已使用月数计算预计已使用期间数
		if (SystemDepreMethod.DAYDEPRE_SET.contains(depreMethodType)) {		// 按天折旧的折旧方法
			// 使用实物卡片的启用日期
			DynamicObject realCard = finObj.getDynamicObject("realcard");
			// Without a physical card, the card comes from whichever entry the parent page's
			// Base64-serialized depreUseCard map yields first; a missing or empty cache gives
			// null.
			if (realCard == null) {
				String cacheDepreUseCardStr = view.getParentView().getPageCache().get("depreUseCard");
				if (cacheDepreUseCardStr == null) {
					return null;
				}
				Map<Long, DynamicObject> depreUseCardMap = (Map<Long, DynamicObject>) SerializationUtils
						.deSerializeFromBase64(cacheDepreUseCardStr);
				if (depreUseCardMap.size() == 0) {
					return null;
				}
				// 否则取元素
				Object[] cacheFinObjArr = depreUseCardMap.values().toArray();
				DynamicObject cacheFinObj = (DynamicObject) cacheFinObjArr[0];
				realCard = cacheFinObj.getDynamicObject("realcard");
			}
			if (realCard == null) {
				return null;
			}
			Date realaccountdate = realCard.getDate("realaccountdate");
			if (realaccountdate == null) {
				return null;
			}
			// intValue truncates fractional months, and zero or negative months give null.
			int month = expectUseMonth.intValue();
			if (month > 0) {
				Date endDate = DateUtil.addMonth(realaccountdate, month);
				int diffDays = DateUtil.getDiffDays(realaccountdate, endDate);
				return diffDays;
			} else {
				return null;
			}
		} else if (DepreMethod.WORKLOAD.equals(depreMethodType)) {
			return 0;
		}
		// Other methods use expected-use years times the period count of the current calendar year
		// for the book's period type, so 5 years with 12 periods gives 60; fractions are
		// truncated.
		long periodId = assetbook.getDynamicObject("periodtype").getLong("id");
		int yearPeriodType = FaBusinessImportCardThreadCacheUtil.getYearPeriodType(Calendar.getInstance().get(Calendar.YEAR), periodId);
		BigDecimal preUsingAmount = expectUseYear.multiply(new BigDecimal(yearPeriodType));
		return preUsingAmount.intValue();
	}

	/**
	 * 获取预计使用期间数，按天折旧时为预计使用天数
	* @param assetbook
	* @param assetPolicyEntry
	* @param finObj
	* @param view	实物卡片为空时用父页面缓存取得卡片
	* @return
	 */
	public static Integer getPreDepreAmountAssetPolicy(DynamicObject assetbook, DynamicObject assetPolicyEntry,
			DynamicObject finObj,IFormView view) {
		return getPreDepreAmountAssetPolicy(assetbook,assetPolicyEntry,finObj,view,null);
	}

	/**
	 * 获取使用月数
	 * 
	 * @param assetPolicyEntry
	 * @param finObj 财务卡片单据头
	 * @return
	 */
	public static Integer getUseMonthAssetPolicy(DynamicObject assetPolicyEntry, DynamicObject finObj) {
		// Unlike getPreDepreAmountAssetPolicy, this method requires a non-null policy row.
		BigDecimal expectUse = assetPolicyEntry.getBigDecimal("expectuse");

		DynamicObject depreMethod = finObj.getDynamicObject("depremethod");
		String depreMethodType = "";
		if (depreMethod != null) {
			depreMethodType = depreMethod.getString("type");
		}

		// Only day-based methods get months (years × 12); for example, 3 years gives 36, and every
		// other method returns 0.
		if (SystemDepreMethod.DAYDEPRE_SET.contains(depreMethodType)) {
			return expectUse.multiply(new BigDecimal(12)).intValue();
		} else {
			return 0;
		}

	}
}
