// Stand-in for the platform's class: licence checks. Nothing is licensed here, so every check
// refuses and supplies the platform's "no licence" notice form to show instead.
package kd.bos.servicehelper.license;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    /** The form the platform shows instead of a form whose licence is missing. */
    public static final String NO_LICENSE_FORM = "bos_license_notice";

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjId, long userId) {
        String msg = "no licence for app " + appId + ", object " + bizObjId + ", user " + userId;
        FormShowParameter notice = new FormShowParameter();
        notice.setFormId(NO_LICENSE_FORM);
        notice.getOpenStyle().setShowType(ShowType.Floating);
        notice.setCustomParam("appId", appId);
        notice.setCustomParam("bizObjId", bizObjId);
        notice.setCustomParam("msg", msg);
        return new LicenseCheckResult(Boolean.FALSE, msg, notice);
    }
}
