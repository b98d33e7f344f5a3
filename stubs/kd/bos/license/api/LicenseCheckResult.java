// Stand-in for the platform's class: the answer of a licence check, with the form to show instead
// when the licence is missing.
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;

public class LicenseCheckResult {
    private final Boolean hasLicense;
    private final String msg;
    private final FormShowParameter cancelFormShowParameter;

    public LicenseCheckResult(Boolean hasLicense, String msg, FormShowParameter cancelFormShowParameter) {
        this.hasLicense = hasLicense;
        this.msg = msg;
        this.cancelFormShowParameter = cancelFormShowParameter;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    public FormShowParameter getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }
}
