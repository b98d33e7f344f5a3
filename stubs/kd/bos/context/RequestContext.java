// Stand-in for the platform's class: the current user and org, set by the host (the example, a test).
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private long orgId;
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
