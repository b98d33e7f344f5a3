// Stand-in for the platform's class: a column of a list's filter panel.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterColumn extends Control {
    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
