// Stand-in for the platform's class: the arguments of a push conversion (the target entity).
package kd.bos.entity.botp.runtime;

import java.io.Serializable;

public class PushArgs implements Serializable {
    private String targetEntityNumber;

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }
}
