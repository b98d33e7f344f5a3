/*
 * Runs the mobile fixed-asset inventory scan on a phone. It starts the app's QR scanner, takes the
 * scanned barcode and resolves the asset card and the inventory record that the current user may
 * count. A user may count a record as the card's holder, as a checker on the record's task, or as
 * the consignee of an entrust row. It then stamps scan info, marks the record counted with direct
 * SQL and opens a floating result form. Results go out either through showBillForm or through
 * FapMobUtil.showMobFormWithClosedCallback keyed by KEY_SHOWINVENTRESULT. The query helpers build
 * DataSets of open records from ownership, checker tasks and entrusts, joined with union and full
 * joins. The isNewVersion custom parameter written here is read back by handleScanClick and
 * showFaInventoryBillMobForm, which then close the child form instead of opening another one.
 */
package kd.fi.fa.inventory.mobile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.ClientMethod;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.inventory.mobile.bean.Scheme;
import kd.fi.fa.utils.FapMobUtil;
import kd.sdk.annotation.SdkDeprecated;

public class FaInventMobUtil {
    /**
     * Used only to log a failed scan-info update, which is otherwise swallowed.
     */
    private static final Log logger = LogFactory.getLog(FaInventMobUtil.class);
    /**
     * Physical table name concatenated into the two raw UPDATE statements below; both statements
     * filter on columns of this table.
     */
    private static String inventoryReportTable = "t_fa_inventory_record";

    /**
     * Base select list for record queries; callers always append
     * ",id,inventschemeentry.id,inventorytask.id". Because queryNotCloseInventRecordByDataset,
     * queryNotCloseAndNotStockedInventRecord and queryInventorTaskRecord build the same list,
     * their DataSets have matching columns and can be unioned in queryMobileInventAll.
     */
    private final static String FIELDS = "realcard.number,realcard.billno,realcard.id,realcard.assetname,realcard.picturefield,realcard.model,realcard.assetcat.name,difference,inventorystate";
    /**
     * Same as FIELDS without difference and inventorystate; entrust queries read those two values
     * through recordid instead.
     */
    private final static String ENTRUSTFIELDS = "realcard.number,realcard.billno,realcard.id,realcard.assetname,realcard.picturefield,realcard.model,realcard.assetcat.name";
    /**
     * Right-side columns kept after the full join in the entrust branch of queryMobileInventAll.
     * Each name must match a column or alias produced by queryInventEntrust. The entry
     * "inventorytask.id ctaskid" stays one element after the comma split, so the right-side task
     * id is renamed ctaskid rather than clashing with the left side's inventorytask.id.
     */
    private final static String[] INVENTORYFIELDS = ("consignor,consignee,consignor.name,consignee.name,crealcard,recordid,recordid.inventorystate," +
            "recordid.difference,cpicturefield,cassetcategory,cassetname,cmodel,inventorytask.id ctaskid").split(",");
    /**
     * Right-side columns kept after the full join with the consignor-only entrust rows in
     * queryMobileInventAll.
     */
    private final static String[] CONSIGNORFIELDS = ("consignor,consignee,consignor.name,consignee.name").split(",");
    /**
     * Algorithm key passed to DB.queryDataSet for the raw checker queries.
     */
    private final static String algoKey = "kd.fi.fa.inventory.mobile.FaInventMobUtil";
    /**
     * A child form returns this value to its parent in handleScanClick;
     * handleClosedCallBackWithScan matches it and starts the scanner from the parent view.
     */
    public static final String KEY_SCANBYPARENT = "scanByParent";
    /**
     * Closed-callback action id attached to every result form opened through
     * FapMobUtil.showMobFormWithClosedCallback.
     */
    public static final String KEY_SHOWINVENTRESULT = "showInventResult";


    /**
     * Finds the newest scheme among records whose card head user is userId. The query is limited
     * to one row, ordered by scheme entry creation time descending. For example, records under
     * schemes created on two different days yield the later scheme. Returns null when the user
     * holds no record.
     */
    public static Scheme getLatestSchemeId(Long userId){

        QFilter qFilter = new QFilter("realCard.headuseperson", "=",userId);
        List<DynamicObject> inventorySchemes = ORM.create().query("fa_inventory_record", "id,inventschemeentry.id,inventschemeentry.name", new QFilter[]{qFilter}, "inventschemeentry.createtime desc",1);
        if(inventorySchemes.size() > 0){
           DynamicObject inventoryScheme =  inventorySchemes.get(0);
            return new Scheme(inventoryScheme.getLong("inventschemeentry.id"),inventoryScheme.getString("inventschemeentry.name"));
        }

        return null;
    }

    /**
     * Long.valueOf throws NumberFormatException for null or non-numeric ids.
     */
    public static Scheme getLatestSchemeId(String userId){
        return getLatestSchemeId(Long.valueOf(userId));
    }

    /**
     * Decides between the intro form and the scanner from the user's fa_table_firstinvent row.
     * When there is no row or showeg is false, it opens fa_mobile_eg with the record and scheme;
     * only showeg true launches the scanner directly.
     */
    public static void scanInventory(MobileFormView view, Long userId, Object recordId, String schemeId, String schemeName){
        QFilter fuserid = new QFilter("userid", "=", userId);
        DynamicObject eg = BusinessDataServiceHelper.loadSingle("fa_table_firstinvent", "showeg", new QFilter[]{fuserid});
        // A missing row is handled the same as showeg false.
        if(eg == null){
            showBillForm(view, "fa_mobile_eg", recordId, null, schemeId, schemeName, null, null);
            return;
        }
        boolean showEg = eg.getBoolean("showeg");
        if(!showEg) {
            showBillForm(view, "fa_mobile_eg", recordId, null, schemeId, schemeName,null,null);
        } else {
            callScanApi(view);
        }
    }

    /**
     * Sends the callAPPApi client command. When the page cache holds a "scanParam" JSON string,
     * that object is sent verbatim. Otherwise it sends {method: scanQRCode, args: {needResult:
     * 1}}. The scan result comes back as a client event, and inventInCustomEvent matches that
     * event against ClientMethod.ScanQRCode.
     */
    public static void callScanApi(IMobileView view) {
        String scanParam = view.getPageCache().get("scanParam");
        if(scanParam == null) {
            Map<String, Object> args = new HashMap<String, Object>(1);
            args.put("needResult", 1);// 需要返回扫码结果
            Map<String, Object> map = new HashMap(2);
            map.put("method", "scanQRCode");
            map.put("args", args);
            view.executeClientCommand("callAPPApi", new Object[]{map});
        } else {
            // JSON.parseObject throws when the cached string is not valid JSON.
            JSONObject jsonObject = JSON.parseObject(scanParam);
            view.executeClientCommand("callAPPApi", new Object[]{jsonObject});
        }
    }

    /**
     * JSON.parseObject throws when the cached string is not valid JSON.
     */
    public static void scanInventory(MobileFormView view, String userId, Object recordId, String schemeId, String schemeName){
        scanInventory(view, Long.valueOf(userId), recordId, schemeId, schemeName);
    }

    /**
     * Oldest scan flow, which opens result forms without a closed callback. A record delegated to
     * the user through an entrust row takes priority over the user's own or checker record.
     * toErrorPage returns true only when the record is not yet counted; in that case the record is
     * stamped and updated, and the success form opens. With no record at all, the card lookup
     * decides between the "does not exist", "no need to count" and "not your asset" tips.
     */
    @SdkDeprecated
    public static void updateRecord(IFormView view, String barCode, String curSchemeId, String curSchemeName) {
        Long user = UserServiceHelper.getCurrentUserId();
        // Besides returning at most one matching record, getRecords also stamps scan info for the
        // card as a side effect.
        List<DynamicObject> records = getRecords(barCode, user);
        // Returns an empty array, never null, so the length checks below are safe; it is also
        // empty when the user holds the card.
        DynamicObject[] InventoryEntrust = queryInventEntrustRecord(user, barCode);

        if((records != null && !records.isEmpty()) || InventoryEntrust.length != 0) {
            DynamicObject record = new DynamicObject();
            if (InventoryEntrust.length > 0) { // 优先取委托给当前用户的盘点单
                // Takes the first entrust row, which is the newest by scheme creation time.
                long entrustRecordId = InventoryEntrust[0].getLong("recordid.id");
                QFilter qRecord = new QFilter("id", "=", entrustRecordId);

                QFilter qBarCode = new QFilter("realcard.barcode", "=", barCode);
                String selectProperties = getSelectFields();
                // Reloads the full record under both the barcode and the id filters, so that
                // toErrorPage and the update have every field listed in getSelectFields.
                record = BusinessDataServiceHelper.loadSingle("fa_inventory_record", selectProperties + ",inventoryuser.id", new QFilter[]{qBarCode, qRecord});
            } else if(null != records){
                record = records.get(0);
            }
            // A true result means the caller should proceed with counting. On false, toErrorPage
            // has already opened the "already scanned" form itself.
            boolean toError = toErrorPage(view, record, curSchemeId, curSchemeName, barCode);
            if (toError) {
                // 记录扫描信息
                updateRecordScanInfo(record.getLong("realcard.id"), user);
                String recordId = String.valueOf(record.getPkValue());
                // Returns the boolean result of DB.execute; false leads to the SQL failure
                // notification.
                boolean status = updateRecordSuccess(recordId, user);
                if (status == true) {
                    String schemeId = record.getString("inventschemeentry.id");
                    String schemeName = record.getString("inventschemeentry.name");
                    // Passes the caller's curSchemeId together with the scheme name read from the
                    // record.
                    showBillForm(view, "fa_mobile_inventsuccess", recordId, null, curSchemeId, schemeName, null, null);
                } else {
                    view.showErrorNotification(ResManager.loadKDString("执行sql，更新数据库失败。", "FaInventMobUtil_5", "fi-fa-formplugin", new Object[0]));
                }
            }
            return;
        }

        // 没有可盘点的记录，按资产卡片提示
        QFilter qBarCode = new QFilter("barcode", "=", barCode);
        // Backup rows (isbak not 0) and cards with bizstatus DELETE are excluded, so a deleted
        // card is reported as nonexistent.
        qBarCode.and("isbak", "=", "0");
        qBarCode.and("bizstatus", "!=", BizStatusEnum.DELETE.name());
        DynamicObject card = BusinessDataServiceHelper.loadSingle("fa_card_real", "headuseperson", qBarCode.toArray());
        if (card == null) {
            String tip = String.format(ResManager.loadKDString("“%s”该资产在当前系统中不存在。", "FaInventMobUtil_0", "fi-fa-formplugin", new Object[0]), barCode);
            showBillForm(view, "fa_mobile_nocard", null, null, curSchemeId, curSchemeName, tip, null);
        } else {
            // The user holds the card but has no open record for it, so the asset needs no count
            // this time. Any other holder gets the "not your asset" tip instead.
            if (user.equals(card.getLong("headuseperson.id"))) {
                String errorTip = String.format(ResManager.loadKDString("“%s”资产无需盘点。", "FaInventMobUtil_1", "fi-fa-formplugin", new Object[0]), barCode);
                String detailTip = String.format(ResManager.loadKDString("“%s”该资产本次无需盘点，请扫描待盘资产的条码。", "FaInventMobUtil_2", "fi-fa-formplugin", new Object[0]), barCode);
                showBillForm(view, "fa_mobile_inventerror", null, card.getPkValue(), curSchemeId, curSchemeName, errorTip, detailTip);
            } else {
                String errorTip = String.format(ResManager.loadKDString("“%s”非本人资产。", "FaInventMobUtil_3", "fi-fa-formplugin", new Object[0]), barCode);
                String detailTip = String.format(ResManager.loadKDString("资产（条形码：%s）不在你名下，请联系管理员。", "FaInventMobUtil_4", "fi-fa-formplugin", new Object[0]), barCode);
                showBillForm(view, "fa_mobile_inventerror", null, card.getPkValue(), curSchemeId, curSchemeName, errorTip, detailTip);
            }
        }
    }

    /**
     * Second scan flow. Results open with a closed callback keyed KEY_SHOWINVENTRESULT, and
     * isNewVersion is set for list view fa_inventory_record or form fa_inventrecord_moblist.
     * Unlike updateRecord, the user's own or checker records win over entrusts. The entrust record
     * is used only when getRecords finds none, and the card tips apply only when both are empty.
     */
    public static void updateRecordV2(AbstractMobFormPlugin plugin, String barCode, String curSchemeId, String schemeName) {
        boolean isNewVersion = false;
        if(plugin.getView() instanceof MobileListView) {
            String billFormId = ((MobileListView)plugin.getView()).getBillFormId();
            if("fa_inventory_record".equals(billFormId)) {
                isNewVersion = true;
            }
        }
        else if(plugin.getView() instanceof MobileFormView) {
            String formId = ((MobileFormView)plugin.getView()).getFormId();
            if("fa_inventrecord_moblist".equals(formId)) {
                isNewVersion = true;
            }
        }
        Long user = UserServiceHelper.getCurrentUserId();
        List<DynamicObject> records = getRecords(barCode, user);
        DynamicObject[] InventoryEntrust = queryInventEntrustRecord(user, barCode);

        // With no own or checker record, the branch is decided by whether an entrust to this user
        // exists.
        if((records == null || records.isEmpty())) {
            if (InventoryEntrust.length == 0) {// 没有可盘点的记录，按资产卡片提示
                QFilter qBarCode = new QFilter("barcode", "=", barCode);
                qBarCode.and("isbak", "=", "0");
                qBarCode.and("bizstatus", "!=", BizStatusEnum.DELETE.name());
                DynamicObject card = BusinessDataServiceHelper.loadSingle("fa_card_real", "headuseperson", qBarCode.toArray());
                if (card == null) {
                    String tip = String.format(ResManager.loadKDString("“%s”该资产在当前系统中不存在。", "FaInventMobUtil_0", "fi-fa-formplugin", new Object[0]), barCode);
                    Map<String, Object> customParameters = getCustomParameters(null, null, curSchemeId, schemeName, tip, null, true, isNewVersion);
                    FapMobUtil.showMobFormWithClosedCallback(plugin, "fa_mobile_nocard", customParameters, KEY_SHOWINVENTRESULT);
                } else {
                    if (user.equals(card.getLong("headuseperson.id"))) {
                        String errorTip = String.format(ResManager.loadKDString("“%s”资产无需盘点。", "FaInventMobUtil_1", "fi-fa-formplugin", new Object[0]), barCode);
                        String detailTip = String.format(ResManager.loadKDString("“%s”该资产本次无需盘点，请扫描待盘资产的条码。", "FaInventMobUtil_2", "fi-fa-formplugin", new Object[0]), barCode);

                        Map<String, Object> customParameters = getCustomParameters(null, card.getPkValue(), curSchemeId, schemeName, errorTip, detailTip, false, isNewVersion);
                        FapMobUtil.showMobFormWithClosedCallback(plugin, "fa_mobile_inventerror", customParameters, KEY_SHOWINVENTRESULT);
                    } else {
                        String errorTip = String.format(ResManager.loadKDString("“%s”非本人资产。", "FaInventMobUtil_3", "fi-fa-formplugin", new Object[0]), barCode);
                        String detailTip = String.format(ResManager.loadKDString("资产（条形码：%s）不在你名下，请联系管理员。", "FaInventMobUtil_4", "fi-fa-formplugin", new Object[0]), barCode);

                        Map<String, Object> customParameters = getCustomParameters(null, card.getPkValue(), curSchemeId, schemeName, errorTip, detailTip, false, isNewVersion);
                        FapMobUtil.showMobFormWithClosedCallback(plugin, "fa_mobile_inventerror", customParameters, KEY_SHOWINVENTRESULT);
                    }
                }

            } else { // 从委托给当前用户的盘点单里取
                DynamicObject record = new DynamicObject();
                String recordId = "";
                // Always true inside this else-branch; it loads the record named by the newest
                // entrust row and limits it to the scanned barcode.
                if (InventoryEntrust.length > 0) {
                    long entrustRecordId = InventoryEntrust[0].getLong("recordid.id");
                    QFilter qRecord = new QFilter("id", "=", entrustRecordId);

                    QFilter qBarCode = new QFilter("realcard.barcode", "=", barCode);
                    String selectProperties = getSelectFields();
                    record = BusinessDataServiceHelper.loadSingle("fa_inventory_record", selectProperties + ",inventoryuser.id", new QFilter[]{qBarCode, qRecord});
                }

                {
                    String inventoryState;
                    String schemeId;
                    String recordSchemeName;
                    inventoryState = record.getString("inventorystate");
                    schemeId = record.getString("inventschemeentry.id");
                    recordSchemeName = record.getString("inventschemeentry.name");

                    recordId = record.getString("id");
                    // States "A" and "C" are both treated as already scanned; the error form
                    // carries the record's own scheme id and name.
                    if ("A".equals(inventoryState) || "C".equals(inventoryState)) {
                        String errorTip = String.format(ResManager.loadKDString("“%s”资产已扫描。", "FaInventMobUtil_6", "fi-fa-formplugin", new Object[0]), barCode);
                        String detailTip = String.format(ResManager.loadKDString("该资产已盘点，请扫描待盘资产的条码。", "FaInventMobUtil_7", "fi-fa-formplugin", new Object[0]), barCode);
                        Map<String, Object> customParameters = getCustomParameters(recordId, null, schemeId, recordSchemeName, errorTip, detailTip, false, isNewVersion);
                        FapMobUtil.showMobFormWithClosedCallback(plugin, "fa_mobile_inventerror", customParameters, KEY_SHOWINVENTRESULT);
                    } else {
                        // The record is stamped first, then its counted state is written; a false
                        // result from the update only shows a notification.
                        updateRecordScanInfo(record.getLong("realcard.id"), user);
                        boolean status = updateRecordSuccess(recordId, user);
                        if (status == true) {
                            // The success form mixes the caller's curSchemeId with the record's
                            // scheme name.
                            Map<String, Object> customParameters = getCustomParameters(recordId, null, curSchemeId, recordSchemeName, null, null, false, isNewVersion);
                            FapMobUtil.showMobFormWithClosedCallback(plugin, "fa_mobile_inventsuccess", customParameters, KEY_SHOWINVENTRESULT);
                        } else {
                            plugin.getView().showErrorNotification(ResManager.loadKDString("执行sql，更新数据库失败。", "FaInventMobUtil_5", "fi-fa-formplugin", new Object[0]));
                        }
                    }
                }
            }
        } else { // 从records里找到所对应的盘点单

            // getRecords returns at most one row, so index 0 is the only candidate.
            DynamicObject record = records.get(0);
            String inventoryState;
            String  schemeId;
            inventoryState = record.getString("inventorystate");
            schemeId = record.getString("inventschemeentry.id");
            // Overwrites the parameter, so every form opened below shows the record's own scheme
            // name.
            schemeName = record.getString("inventschemeentry.name");

            String recordId = record.getString("id");
            if ("A".equals(inventoryState) || "C".equals(inventoryState)) {
                String errorTip = String.format(ResManager.loadKDString("“%s”资产已扫描。", "FaInventMobUtil_6", "fi-fa-formplugin", new Object[0]), barCode);
                String detailTip = String.format(ResManager.loadKDString("该资产已盘点，请扫描待盘资产的条码。", "FaInventMobUtil_7", "fi-fa-formplugin", new Object[0]), barCode);
                Map<String, Object> customParameters = getCustomParameters(recordId, null, schemeId, schemeName, errorTip, detailTip, false, isNewVersion);
                FapMobUtil.showMobFormWithClosedCallback(plugin, "fa_mobile_inventerror", customParameters, KEY_SHOWINVENTRESULT);

            } else {
                updateRecordScanInfo(record.getLong("realcard.id"), user);
                boolean status = updateRecordSuccess(recordId, user);
                if (status == true) {
                    Map<String, Object> customParameters = getCustomParameters(recordId, null, curSchemeId, schemeName, null, null, false, isNewVersion);
                    FapMobUtil.showMobFormWithClosedCallback(plugin, "fa_mobile_inventsuccess", customParameters, KEY_SHOWINVENTRESULT);
                } else {
                    plugin.getView().showErrorNotification(ResManager.loadKDString("执行sql，更新数据库失败。", "FaInventMobUtil_5", "fi-fa-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 扫描后进行盘点
     */
    public static void updateRecordV3(AbstractMobFormPlugin plugin, String barCode) {
        if (StringUtils.isEmpty(barCode)) {
            String msg = ResManager.loadKDString("错误条形码。",
                    "FaInventMobUtil_8", "fi-fa-formplugin");
            plugin.getView().showErrorNotification(msg);
            return;
        }
        // Reads the scheme id the page cached earlier.
        boolean isNewVersion = isNewVersion(plugin);
        String schemeId = plugin.getPageCache().get("schemeid");

        QFilter qBarCode = new QFilter("barcode", "=", barCode);
        qBarCode.and("isbak", "=", "0");
        qBarCode.and("bizstatus", "!=", BizStatusEnum.DELETE.name());
        // The card id is selected so the scan info can be stamped by card further down.
        DynamicObject card = BusinessDataServiceHelper.loadSingle("fa_card_real", "id,headuseperson", qBarCode.toArray());
        if (card == null) { //不存在这个条码
            String tip = String.format(ResManager.loadKDString("“%s”该资产在当前系统中不存在。", "FaInventMobUtil_0", "fi-fa-formplugin", new Object[0]), barCode);
            Map<String, Object> customParameters = getCustomParameters(null, null, schemeId, null, tip, null, true, isNewVersion);
            FapMobUtil.showMobFormWithClosedCallback(plugin, "fa_mobile_nocard", customParameters, KEY_SHOWINVENTRESULT);
            return;
        }

        Long user = UserServiceHelper.getCurrentUserId();
        QFilter qRecord = new QFilter("barcode", "=", barCode);
        // Long.parseLong throws NumberFormatException when the page cache has no numeric
        // "schemeid".
        qRecord.and("inventschemeentry", "=", Long.parseLong(schemeId));
        DynamicObject record = QueryServiceHelper.queryOne("fa_inventory_record", "id,inventorystate,inventschemeentry.billstate,realcard.id,realcard.headuseperson.id,inventorytask.id", qRecord.toArray());
        if (null == record) { //没有生成盘点单
            // No record exists for this barcode in the scheme. The holder gets the "no need to
            // count" tip and anyone else gets "not your asset".
            if (user.equals(card.getLong("headuseperson.id"))) {
                String errorTip = String.format(ResManager.loadKDString("“%s”资产无需盘点。", "FaInventMobUtil_1", "fi-fa-formplugin", new Object[0]), barCode);
                String detailTip = String.format(ResManager.loadKDString("“%s”该资产本次无需盘点，请扫描待盘资产的条码。", "FaInventMobUtil_2", "fi-fa-formplugin", new Object[0]), barCode);
                Map<String, Object> customParameters = getCustomParameters(null, card.getPkValue(), schemeId, null, errorTip, detailTip, false, isNewVersion);
                FapMobUtil.showMobFormWithClosedCallback(plugin, "fa_mobile_inventerror", customParameters, KEY_SHOWINVENTRESULT);
            } else {
                String errorTip = String.format(ResManager.loadKDString("“%s”非本人资产。", "FaInventMobUtil_3", "fi-fa-formplugin", new Object[0]), barCode);
                String detailTip = String.format(ResManager.loadKDString("资产（条形码：%s）不在你名下，请联系管理员。", "FaInventMobUtil_4", "fi-fa-formplugin", new Object[0]), barCode);
                Map<String, Object> customParameters = getCustomParameters(null, card.getPkValue(), schemeId, null, errorTip, detailTip, false, isNewVersion);
                FapMobUtil.showMobFormWithClosedCallback(plugin, "fa_mobile_inventerror", customParameters, KEY_SHOWINVENTRESULT);
            }
            return;
        }

        //生成了盘点单
        long recordId = record.getLong("id");
        // Scan info is written before the closed-scheme and scope checks, so a scan rejected below
        // is still stamped. Only rows still in state "B" are touched.
        updateRecordScanInfo(card.getLong("id"), user);
        // Billstate "C" is treated as a closed scheme; only a tip is shown and nothing opens.
        if ("C".equals(record.getString("inventschemeentry.billstate"))) {
            String msg = ResManager.loadKDString("盘点方案已关闭，暂时不支持盘点该资产。",
                    "FaInventMobUtil_9", "fi-fa-formplugin");
            plugin.getView().showTipNotification(msg);
            return;
        }
        // Here any state other than "B" counts as already scanned, a stricter test than the
        // "A"/"C" check in updateRecordV2.
        if (!"B".equals(record.getString("inventorystate"))) {
            String errorTip = String.format(ResManager.loadKDString("“%s”资产已扫描。", "FaInventMobUtil_6",
                    "fi-fa-formplugin"), barCode);
            String detailTip = String.format(ResManager.loadKDString("该资产已盘点，请扫描待盘资产的条码。",
                    "FaInventMobUtil_7", "fi-fa-formplugin"), barCode);
            Map<String, Object> customParameters = getCustomParameters(String.valueOf(recordId),
                    null, schemeId, null, errorTip, detailTip, false, isNewVersion);
            FapMobUtil.showMobFormWithClosedCallback(plugin, "fa_mobile_inventerror",
                    customParameters, KEY_SHOWINVENTRESULT);
            return;
        }

        //判断是否在当前用户的盘点范围内
        if (!isInInventoryScope(record, user)) {
            String msg = String.format(ResManager.loadKDString("资产%s不在你的盘点范围内。",
                    "FaInventMobUtil_10", "fi-fa-formplugin"), barCode);
            plugin.getView().showTipNotification(msg);
            return;
        }

        MobileBillShowParameter parameter = new MobileBillShowParameter();
        parameter.setFormId("fa_inventory_confirm_m");
        // Opens the confirm form floating over the current page for this record.
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setPkId(recordId);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "inventConfirm"));
        plugin.getView().showForm(parameter);
    }

    /**
     * 是否为新版本
     */
    private static boolean isNewVersion(AbstractMobFormPlugin plugin){
        // Both updateRecordV2 and updateRecordV3 rely on this; any other view type yields false.
        if(plugin.getView() instanceof MobileListView) {
            String billFormId = ((MobileListView)plugin.getView()).getBillFormId();
            return "fa_inventory_record".equals(billFormId);
        }
        else if(plugin.getView() instanceof MobileFormView) {
            String formId = ((MobileFormView)plugin.getView()).getFormId();
            return "fa_inventrecord_moblist".equals(formId);
        }
        return false;
    }

    /**
     * 是否在盘点单范围
     */
    private static boolean isInInventoryScope(DynamicObject record, Long user){
        // Checks scope in cost order: card holder first, then checker on the record's task, then
        // an entrust row naming this record with the user as consignee. For example, a user who
        // holds no card and checks no task but is consignee of an entrust for record 42 passes
        // only on the third check.
        Long cardUser = record.getLong("realcard.headuseperson.id");
        if (user.equals(cardUser)){
            return true;
        }

        //盘点任务的盘点人
        long taskId = record.getLong("inventorytask.id");
        // A task id of 0 skips the checker query entirely.
        if(taskId != 0 && isInventoryChecker(user, taskId)){
            return true;
        }
        //委托给我的盘点资产范围
        QFilter qFilter = new QFilter("recordid","=", record.getLong("id"));
        qFilter.and("consignee","=", user);
        return QueryServiceHelper.exists("fa_inventory_entrust", qFilter.toArray());
    }

    /**
     * Runs a parameterised query on the checker table for this user and task; any returned row
     * means the user is a checker on the task. try-with-resources closes the DataSet on return or
     * exception.
     */
    private static boolean isInventoryChecker(Long user, long taskId){

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fdetailid from t_fa_invent_taskrule_chk where ");
        sqlBuilder.append("fbasedataid = ? ", new Object[]{user});
        sqlBuilder.append("and fdetailid = ? ", new Object[]{taskId});
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fa"), sqlBuilder)) {
            return dataSet.hasNext();
        }
    }
    /**
     * Returns a list of at most one record. The record matches the barcode, is not in a billstate
     * "C" scheme, and either has the user as card holder or belongs to a task the user checks. The
     * newest scheme wins. Before querying, it stamps scan info for the non-backup card with this
     * barcode, so every caller of this method writes scan info even when no record is found.
     */
    private static List<DynamicObject> getRecords(String barCode,long user) {
        DynamicObject card = BusinessDataServiceHelper.loadSingle("fa_card_real", "id,headuseperson", new QFilter[]{new QFilter("barcode", "=", barCode), new QFilter("isbak", "=", false)});
        if (card != null) {
            updateRecordScanInfo(card.getLong("id"), user);
        }
        QFilter qBarCode = new QFilter("realcard.barcode","=",barCode);
        QFilter qUser = new QFilter("realcard.headuseperson", "=", user);

        QFilter qscheme = new QFilter("inventschemeentry.billstate","!=","C");
        SqlBuilder selectCheckerSqlSb = new SqlBuilder();
        // Collects every task id the user is registered as checker for; these ids feed the "in"
        // filter on inventorytask.id.
        selectCheckerSqlSb.append("select fdetailid from t_fa_invent_taskrule_chk where ");
        selectCheckerSqlSb.append("fbasedataid= ? ", new Object[]{user});
        Set<Long> InventorycheckerSet = new HashSet<Long>(1);
        try (DataSet InventorycheckerDs = DB.queryDataSet(algoKey, DBRoute.of("fa"), selectCheckerSqlSb)) {
            for(Row row : InventorycheckerDs) {
                Long fdetailid = row.getLong("fdetailid");
                InventorycheckerSet.add(fdetailid);
            }
        }

        QFilter qInventorychecker = new QFilter("inventorytask.id","in",InventorycheckerSet);

        String selectProperties = getSelectFields();
        // The holder filter is OR-ed with the task filter, and barcode and open scheme are ANDed
        // across the array; the limit of 1 keeps only the newest scheme's row.
        return ORM.create().query("fa_inventory_record", selectProperties, new QFilter[]{qBarCode,qscheme, qUser.or(qInventorychecker)}, "inventschemeentry.createtime desc",1);
    }

    /**
     * Reads the record's scheme id and name so the error form points at the record's scheme rather
     * than the caller's.
     */
    private static boolean toErrorPage(IFormView view, DynamicObject record, String curSchemeId, String curSchemeName, String barCode) {
        String errorTip = "";
        String detailTip = "";

        String recordId = String.valueOf(record.getPkValue());
        Long userId = record.getLong("realcard.headuseperson.id");
        String schemeId = record.getString("inventschemeentry.id");
        String schemeName = record.getString("inventschemeentry.name");

        Long realcardId = record.getLong("realcard.id");
        Boolean isEntrust = false;
        QFilter qConsignor = new QFilter("consignor", "=", userId);
        QFilter qRealCard = new QFilter("realcard", "=", realcardId);

        QueryServiceHelper.exists("fa_inventory_entrust", new QFilter[]{qConsignor, qRealCard});

        String status = record.getString("inventorystate");
        int difference = record.getInt("difference");

        // Any state other than "A" or "C" lets the caller go on to count; otherwise the "already
        // scanned" form opens here and false is returned.
        if (!"A".equals(status) && !"C".equals(status)) {
            return true;
        }
        errorTip = String.format(ResManager.loadKDString("“%s”资产已扫描。", "FaInventMobUtil_6", "fi-fa-formplugin", new Object[0]), barCode);
        detailTip = String.format(ResManager.loadKDString("该资产已盘点，请扫描待盘资产的条码。", "FaInventMobUtil_7", "fi-fa-formplugin", new Object[0]), barCode);
        showBillForm(view, "fa_mobile_inventerror", recordId, null, schemeId, schemeName, errorTip, detailTip);

        return false;
    }

    /**
     * A single UPDATE marks the record counted. It sets state and way to "A", quantity to 1, time
     * to now, reason to a blank space and user to the scanner. The difference is computed in SQL
     * as 1 minus book quantity. The result is whatever DB.execute reports; no transaction is
     * opened here.
     */
    private static boolean updateRecordSuccess(Object recordId, Long userId) {
        // For example, a book quantity of 1 gives difference 0, and a book quantity of 2 gives -1.
        String sql = "update " + inventoryReportTable + " set finventorystate = 'A',finventoryway = 'A',finventoryquantity = 1,finventorytime = ?,fdifference = 1-fbookquantity,freason=' ',finventoryuser = ? where  fid = '" + recordId + "'";
        return DB.execute(DBRoute.of("fa"), sql,new Object[]{new Date(new java.util.Date().getTime()),userId});
    }

    /**
     * Stamps scanner and time on the card's rows still in state "B"; rows already counted keep
     * their earlier values.
     */
    private static void updateRecordScanInfo(long cardId, Long userId) {
        // TX.requiresNew gives the update its own transaction. Any failure is rolled back and
        // logged but not rethrown, so a failed stamp never stops the scan flow.
        try (TXHandle h = TX.requiresNew()) {
            try {
                String updateSql = "update " + inventoryReportTable + " set fscanuserid =?, fscantime = ?  where  frealcardid = ? and finventorystate = ?";
                DB.execute(DBRoute.of("fa"), updateSql, new Object[]{userId, new java.util.Date(), cardId, "B"});
            } catch (Throwable e) {
                h.markRollback();
                logger.warn("盘点扫描信息更新失败cardId = {}", cardId, e);
            }
        }
    }

    /**
     * Select list for full record loads. It includes id, scheme id and name, holder id, difference
     * and inventorystate, which toErrorPage and the two scan flows read.
     */
    private static String getSelectFields() {
        StringBuilder fields = new StringBuilder();
        fields.append("realcard.number,")
                .append("id,")// 盘点主键
                .append("realcard.billno,") // 卡片编号
                .append("realcard.id,")// 卡片主键
                .append("realcard.assetname,") //名称
                .append("realcard.picturefield,") //图片
                .append("realcard.model,") // 规格型号
                .append("realcard.assetcat.name,")
                .append("inventschemeentry.id,") //盘点方案主键
                .append("inventschemeentry.name,") //盘点方案名字
                .append("realcard.headuseperson.id,")//使用人主键
                .append("difference,")
                .append("inventorystate"); //盘点状态
        return fields.toString();
    }


    /**
     * Opens formId floating without a closed callback, and isNewVersion is always false. labelap1
     * is filled only for fa_mobile_nocard.
     */
    @SdkDeprecated
    public static void showBillForm(IFormView thisFormView, String formId, Object recordId, Object cardId, String schemeId, String schemeName, Object errorTip, Object detailTip) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        Map<String,Object> customParameters =  getCustomParameters(recordId, cardId, schemeId, schemeName, errorTip, detailTip,"fa_mobile_nocard".equals(formId) ,false);
        showParameter.getCustomParams().putAll(customParameters);
        thisFormView.showForm(showParameter);
    }

    /**
     * Always puts all seven keys, null values included, so the opened form can read any of them.
     * When isNoCardForm is true it also copies errorTip into labelap1. For example, the nocard
     * case in updateRecordV3 yields recordid null, schemeid from cache, errortip the "does not
     * exist" text, labelap1 the same text and isNewVersion as detected.
     */
    public static Map<String, Object> getCustomParameters(Object recordId, Object cardId, String schemeId, String schemeName, Object errorTip, Object detailTip,boolean isNoCardForm,boolean isNewVersion) {
        Map<String,Object> customParams = new HashMap<>(8);
        customParams.put("recordid",recordId);
        customParams.put("realcardid",cardId);
        customParams.put("schemeid",schemeId);
        customParams.put("schemename",schemeName);
        customParams.put("errortip",errorTip);
        customParams.put("detailtip",detailTip);
        customParams.put("isNewVersion",isNewVersion);

        if(isNoCardForm){
            customParams.put("labelap1",errorTip);
        }
        return customParams;
    }

    /**
     * When the current form was opened with isNewVersion true, it closes itself to return to its
     * parent instead of opening fa_mobile_inventpage. toString lets both Boolean true and the
     * string "true" match.
     */
    public static void showFaInventoryBillMobForm(IFormView view, String schemeId, String schemeName) {
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        Object isNewVersion = view.getFormShowParameter().getCustomParam("isNewVersion");
        if(isNewVersion != null && "true".equals(isNewVersion.toString())) {
            view.close();
            return;
        }
        mobileFormShowParameter.setFormId("fa_mobile_inventpage");
        mobileFormShowParameter.setCustomParam("schemeid", schemeId);
        mobileFormShowParameter.setCustomParam("schemename", schemeName);
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(mobileFormShowParameter);
    }

    /**
     * Loads records by id with the standard FIELDS plus id, scheme id and task id.
     */
    public static DynamicObjectCollection queryInventRecord(List<Long> recordId) {
        QFilter qRecordId = new QFilter("id","in", recordId);
        return QueryServiceHelper.query("fa_inventory_record", FIELDS+",id,inventschemeentry.id,inventorytask.id" , new QFilter[]{qRecordId});
    }

    /**
     * Lists the user's held records in schemes not in billstate "C". Descending state order puts
     * "C" before "B" before "A". The caller owns the returned DataSet.
     */
    public static DataSet queryNotCloseInventRecordByDataset(Long userId) {
        QFilter qFilter = new QFilter("realcard.headuseperson", "=",userId);
        QFilter qFilterEable = new QFilter("inventschemeentry.billstate","!=","C");
        return QueryServiceHelper.queryDataSet(algoKey, "fa_inventory_record", FIELDS+",id,inventschemeentry.id,inventorytask.id", new QFilter[]{qFilter,qFilterEable},"inventorystate desc");
    }

    /**
     * isneedStocked must not be null, since it is unboxed. True additionally limits the list to
     * state "B"; false gives the same result as queryNotCloseInventRecordByDataset.
     */
    public static DataSet queryNotCloseAndNotStockedInventRecord(Long userId, Boolean isneedStocked) {
        QFilter qFilter = new QFilter("realCard.headuseperson", "=",userId);
        QFilter qFilterEable = new QFilter("inventschemeentry.billstate","!=","C");
        if (isneedStocked) {
            QFilter qNotStocked = new QFilter("inventorystate","=","B");
            return QueryServiceHelper.queryDataSet(algoKey, "fa_inventory_record", FIELDS+",id,inventschemeentry.id,inventorytask.id", new QFilter[]{qFilter,qFilterEable,qNotStocked},"inventorystate desc");
        } else {
            return QueryServiceHelper.queryDataSet(algoKey, "fa_inventory_record", FIELDS+",id,inventschemeentry.id,inventorytask.id", new QFilter[]{qFilter,qFilterEable},"inventorystate desc");
        }

    }

    /**
     * Entrust rows where the user is consignee or consignor, in schemes not in billstate "C". Card
     * columns are aliased to the names in INVENTORYFIELDS, and rows are sorted by consignee, then
     * record state descending.
     */
    public static DataSet queryInventEntrust(Long userId) {
        QFilter qConsignee = new QFilter("consignee", "=", userId);
        QFilter qConsignor = new QFilter("consignor", "=", userId);
        QFilter qInventschemeentry = new QFilter("inventschemeentry.billstate", "!=", "C");
        // The OR result is reassigned so the array below carries one combined condition plus the
        // scheme filter.
        qConsignee = qConsignee.or(qConsignor);
        return QueryServiceHelper.queryDataSet(algoKey, "fa_inventory_entrust", ENTRUSTFIELDS + ",inventorytask.id,recordid,recordid.inventorystate," +
                        "recordid.difference,inventschemeentry.id,consignor,consignee,consignor.name,consignee.name,realcard.id crealcard," +
                        "realcard.picturefield as cpicturefield,realcard.assetcat.name as cassetcategory,realcard.assetname as cassetname,realcard.model as cmodel",
                new QFilter[]{qConsignee, qInventschemeentry}, "consignee,recordid.inventorystate desc");
    }


    /**
     * Entrusts the user gave away whose record is not in state "A", in schemes not in billstate
     * "C".
     */
    public static DataSet queryInventEntrustByConsignor(Long userId) {
        QFilter qConsignor = new QFilter("consignor", "=", userId);
        QFilter qNotStocked = new QFilter("recordid.inventorystate", "!=", "A"); //未盘点的
        QFilter qInventschemeentry = new QFilter("inventschemeentry.billstate","!=","C");
        return QueryServiceHelper.queryDataSet(algoKey, "fa_inventory_entrust", ENTRUSTFIELDS+",recordid,recordid.inventorystate," +
                "recordid.difference,inventschemeentry.id,consignor,consignee,consignor.name,consignee.name",  new QFilter[]{qConsignor,qInventschemeentry,qNotStocked},"consignee,recordid.inventorystate desc");
    }

    /**
     * Works in two steps. It first reads the user's checker task ids from the rule table and keeps
     * the tasks with status "C" in schemes not in billstate "C". It then returns every record of
     * those tasks, whatever the card holder or state.
     */
    public static DataSet queryInventorTaskRecord(Long userId){
        //盘点任务的
        QFilter qStatus= new QFilter("status","=", "C");
        SqlBuilder selectCheckerSqlSb = new SqlBuilder();
        selectCheckerSqlSb.append("select fdetailid from t_fa_invent_taskrule_chk where ");
        selectCheckerSqlSb.append("fbasedataid= ? ", new Object[]{userId});
        Set<Long> InventorycheckerSet = new HashSet<Long>(1);
        try (DataSet InventorycheckerDs = DB.queryDataSet(algoKey, DBRoute.of("fa"), selectCheckerSqlSb)) {
            for(Row row : InventorycheckerDs) {
                Long fdetailid = row.getLong("fdetailid");
                InventorycheckerSet.add(fdetailid);
            }
        }

        QFilter qInventoryTaskId = new QFilter("id","in",InventorycheckerSet);
        QFilter  qFilterEable = new QFilter("inventschemeid.billstate","!=","C");
        Set<Long> taskSet = new HashSet<>(16);
        try (DataSet inventoryTaskDs = QueryServiceHelper.queryDataSet(algoKey, "fa_inventory_task", "id,inventschemeid,inventorychecker", new QFilter[]{qStatus,qFilterEable,qInventoryTaskId}, null)) {
            for(Row row : inventoryTaskDs) {
                // Rows without an id are skipped so no null enters the task set.
                if(null == row.getLong("id")){
                    continue;
                }
                taskSet.add(row.getLong("id"));
            }
        }
        QFilter qTask = new QFilter("inventorytask.id", "in", taskSet);
        return QueryServiceHelper.queryDataSet(algoKey, "fa_inventory_record",  FIELDS+",id,inventschemeentry.id,inventorytask.id", new QFilter[]{qTask},"inventorystate desc");

    }

    /**
     * Finds entrusts to the user for the barcode in schemes not in billstate "C", newest scheme
     * first. When the first row's card is held by the user, it returns an empty array. That way an
     * owner's own asset goes through the owner path rather than the entrust path. Only the first
     * row's card is checked.
     */
    public static DynamicObject[] queryInventEntrustRecord(Long userId,String barCode){

        QFilter qConsignee = new QFilter("consignee", "=",userId);
        QFilter qBarCode = new QFilter("realcard.barcode","=",barCode);
        QFilter qscheme = new QFilter("inventschemeentry.billstate","!=","C");
        DynamicObject[] InventoryEntrust = BusinessDataServiceHelper.load("fa_inventory_entrust", ENTRUSTFIELDS+",consignor,consignee,recordid", new QFilter[]{qConsignee,qBarCode,qscheme},"inventschemeentry.createtime desc");
        // 资产的使用人是当前登录人时不返回委托记录
        if(InventoryEntrust.length > 0){
            DynamicObject realCard = InventoryEntrust[0].getDynamicObject("realcard");
            if(realCard != null){
                QFilter qFilter = new QFilter("id", "=",realCard.getLong("id"));
                DynamicObject realCardDb = QueryServiceHelper.queryOne("fa_card_real", "id,headuseperson", qFilter.toArray());
                if(userId.longValue() == realCardDb.getLong("headuseperson")){
                    return new DynamicObject[0];
                }
            }
        }

        return InventoryEntrust;
    }

    /**
     * 查询所有的盘点
     * @param userId 用户id
     * @param isInventEntrust 是否为委托,true是委托
     */
    public static DataSet queryMobileInventAll(Long userId, Boolean isInventEntrust, Boolean isneedStocked) {
        DataSet inventoryRecords = null;
        DataSet recordDs = null;
        DataSet inventoryEntrust = null;
        DataSet assetInventoryDs = null;
        if (isInventEntrust) {
            inventoryRecords = queryNotCloseInventRecordByDataset(userId);
            recordDs = queryInventorTaskRecord(userId);
            // union works because both sides select FIELDS plus the same three extra columns.
            inventoryRecords = inventoryRecords.union(recordDs).distinct();
            inventoryEntrust = queryInventEntrust(userId);
            // The left columns are kept as they are and the right side adds INVENTORYFIELDS, so a
            // row that has only one side has nulls in the other side's columns.
            assetInventoryDs = inventoryRecords.join(inventoryEntrust, JoinType.FULL).on("id", "recordid").on("realcard.id", "realcard.id").select(inventoryRecords.getRowMeta().getFieldNames(),INVENTORYFIELDS).finish();
            return assetInventoryDs;
        } else{
            assetInventoryDs = queryNotCloseAndNotStockedInventRecord(userId, isneedStocked);
            recordDs = queryInventorTaskRecord(userId);
            assetInventoryDs = assetInventoryDs.union(recordDs).distinct();
            DataSet consignorDs = queryInventEntrustByConsignor(userId);
            // getRowMeta is read from the unioned DataSet before it is replaced by the join
            // result.
            assetInventoryDs = assetInventoryDs.join(consignorDs, JoinType.FULL).on("id", "recordid").on("realcard.id", "realcard.id").select(assetInventoryDs.getRowMeta().getFieldNames(), CONSIGNORFIELDS).finish();
            return assetInventoryDs;
        }
    }

    /**
     * Collects inventorytask.id values, not scheme ids, from the non-entrust listing with no state
     * filter.
     */
    public static Set<Long> queryInventSchemeList(Long userId) {
        Set<Long> taskSet = new HashSet<>(16);
        try (DataSet recordList = queryMobileInventAll(userId, Boolean.FALSE, Boolean.FALSE)) {
            for(Row record : recordList) {
                taskSet.add(record.getLong("inventorytask.id"));
            }
        }
        return taskSet;
    }

    /**
     * In the new version the child form hands scanning back to its parent by returning
     * KEY_SCANBYPARENT and closing; otherwise the scanner starts on this view.
     */
    public static void handleScanClick(MobileFormView view) {
        Object isNewVersion = view.getFormShowParameter().getCustomParam("isNewVersion");
        if(isNewVersion != null && "true".equals(isNewVersion.toString())){
            view.returnDataToParent(KEY_SCANBYPARENT);
            view.close();
        }
        else{
            FaInventMobUtil.callScanApi(view);
        }
    }

    /**
     * 在盘点页面扫描的处理
     */
    public static void inventInCustomEvent(AbstractMobFormPlugin plugin, CustomEventArgs e) {
        String eventName = e.getEventName();
        if (ClientMethod.ScanQRCode.getValue().equalsIgnoreCase(eventName)) {
            String scanResult = e.getEventArgs();
            JSONObject jsonObject = JSON.parseObject(scanResult);
            String barCode = jsonObject.getString("qrcode_str");
            if (StringUtils.isEmpty(barCode)) {
                String msg = ResManager.loadKDString("错误条形码。",
                        "FaInventMobUtil_8", "fi-fa-formplugin");
                plugin.getView().showErrorNotification(msg);
                return;
            }
            String formId = plugin.getView().getFormShowParameter().getFormId();
            if("fa_inventrecord_moblist".equals(formId)){
                FaInventMobUtil.updateRecordV3(plugin, barCode);
            }
            else{
                String schemeId =  plugin.getPageCache().get("schemeid");
                String schemeName =  plugin.getPageCache().get("schemename");
                FaInventMobUtil.updateRecordV2(plugin, barCode, schemeId, schemeName);
            }
        }
    }

    /**
     * returnData must not be null, because contains is called on it when it is not
     * KEY_SCANBYPARENT.
     */
    public static void handleClosedCallBackWithScan(AbstractMobFormPlugin plugin, String returnData) {
        if(KEY_SCANBYPARENT.equals(returnData)){
            FaInventMobUtil.callScanApi((IMobileView)plugin.getView());
        }
        else if(returnData.contains("lossReasonSubmited")){
            // Takes the token after the first underscore; for example, "lossReasonSubmited_123"
            // gives "123", which Long.valueOf then parses.
            String recordId = returnData.split("_")[1];
            QFilter qFilter = new QFilter("id","=",Long.valueOf(recordId));
            // Reloads the record to pass its scheme, scheme name and saved reason to
            // fa_mobile_inventloss.
            DynamicObject record = QueryServiceHelper.queryOne("fa_inventory_record","inventorystate,difference,realcard,inventschemeentry,inventschemeentry.name,reason",qFilter.toArray());
            String schemeId = record.getString("inventschemeentry");
            String schemeName = record.getString("inventschemeentry.name");
            String reason = record.getString("reason");
            Map<String, Object> customParams = getCustomParams(recordId, schemeId, schemeName, null, reason);
            FapMobUtil.showMobFormWithClosedCallback(plugin, "fa_mobile_inventloss", customParams, KEY_SHOWINVENTRESULT);
        }
    }

    /**
     * Starts from the recordid and isNewVersion base map, then adds the scheme id and name.
     * realCardId and detailreason are added only when non-null. For example, ("7", "3", "S", null,
     * "lost") yields recordid 7, isNewVersion true, schemeid 3, schemename S and detailreason
     * lost.
     */
    public static Map<String, Object> getCustomParams(String recordId, String schemeId, String schemeName, Long realCardId, String reason) {
        Map<String, Object> customParams = new HashMap<String, Object>(5);
        customParams.putAll(getCustomParams(recordId));
        customParams.put("schemeid", schemeId);
        customParams.put("schemename", schemeName);
        if(realCardId != null){
            customParams.put("realCardId", realCardId);
        }
        if(reason != null){
            customParams.put("detailreason", reason);
        }
        return customParams;
    }

    /**
     * isNewVersion is always true here, so forms opened with this map close back to their parent.
     */
    public static Map<String, Object> getCustomParams(String recordId) {
        Map<String, Object> customParams = new HashMap<String, Object>(2);
        customParams.put("recordid", recordId);
        customParams.put("isNewVersion", true);
        return customParams;
    }
}
