/*
 * What a mobile child form hands back to its parent when it closes: the action the user took
 * there. Update means the child changed data, so the parent shows fresh data.
 */
package kd.fi.fa.business.model;

import java.io.Serializable;

public class ReturnDataBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 子页面上用户所做的操作 */
    public enum ActionCode {
        /** 数据已修改 */
        Update
    }

    private ActionCode actionCode;

    public ReturnDataBean(ActionCode actionCode) {
        this.actionCode = actionCode;
    }

    public ActionCode getActionCode() {
        return actionCode;
    }
}
