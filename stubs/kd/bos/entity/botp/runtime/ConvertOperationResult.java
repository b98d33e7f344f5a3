// Stand-in for the platform's class: what a conversion produced (the target bills' form and ids).
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConvertOperationResult implements Serializable {
    private final List<Object> targetBillIds = new ArrayList<>();
    private String targetBillFormId;
    private String targetEntityNumber;

    /** A result of the same kind holding only the target bills, no conversion report. */
    public ConvertOperationResult createSimpleConvertOperationResult() {
        ConvertOperationResult simple = new ConvertOperationResult();
        simple.targetBillIds.addAll(targetBillIds);
        simple.targetBillFormId = targetBillFormId;
        simple.targetEntityNumber = targetEntityNumber;
        return simple;
    }

    public List<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public String getTargetBillFormId() {
        return targetBillFormId;
    }

    public void setTargetBillFormId(String targetBillFormId) {
        this.targetBillFormId = targetBillFormId;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }
}
