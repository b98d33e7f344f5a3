// Stand-in for the platform's class: the "new" form operation.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class New extends AbstractOperate {

    public New(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
