// Stand-in for the platform's class: the base of operation sources.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class AbstractOperate extends FormOperate {

    public AbstractOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }

    /** The operation type; the standard operations' type is their key. */
    public String getType() {
        return getOperateKey();
    }
}
