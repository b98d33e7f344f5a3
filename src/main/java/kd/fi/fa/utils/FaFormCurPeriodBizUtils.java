/*
 * Current-period guard of the fixed-asset edit forms: before a bill is saved, submitted or audited
 * its org must have finished the upgrade of the financial cards' original data (current-period
 * split). Otherwise the operation is stopped and the user is asked whether to open the upgrade guide.
 */
package kd.fi.fa.utils;

import java.util.Arrays;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;

public class FaFormCurPeriodBizUtils {

    /** 升级向导确认框的回调标识 */
    private static final String GUIDE_CALLBACK_ID = "show_upgradeguide";

    /** 需先完成升级的操作 */
    private static final List<String> GUARDED_OPERATIONS = Arrays.asList("save", "submit", "audit");

    /**
     * 组织未完成财务卡片原始数据升级时，取消操作并询问是否打开升级向导
     */
    public static void showGuideConfirm4EditView(BeforeDoOperationEventArgs args, IFormView view, String entityNumber,
                                                 IFormPlugin plugin) {
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (!GUARDED_OPERATIONS.contains(operateKey)) {
            return;
        }
        DynamicObject org = (DynamicObject) view.getModel().getValue("org");
        if (org == null || FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit((Long) org.getPkValue())) {
            return;
        }
        args.setCancel(true);
        view.showConfirm(ResManager.loadKDString("当前组织尚未完成财务卡片原始数据升级，是否打开升级向导？",
                "FaFormCurPeriodBizUtils_0", "fi-fa-formplugin"), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(GUIDE_CALLBACK_ID, plugin));
    }

    /**
     * 升级向导确认框的回答：选“是”时以模态打开升级向导
     */
    public static void guideConfirmCallBack(MessageBoxClosedEvent evt, IFormView view) {
        if (!GUIDE_CALLBACK_ID.equals(evt.getCallBackId()) || !"Yes".equals(evt.getResultValue())) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fa_finori_upg_guide");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setHasRight(true);
        view.showForm(showParameter);
    }
}
