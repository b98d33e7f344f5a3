// Stand-in for the platform's class: an operation that does nothing on the platform's side; plug-ins act on it.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.AbstractOperate;

public class Donothing extends AbstractOperate {

    public Donothing(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
