// Stand-in for the platform's class: which field a multi-select picker shows for each chosen row.
package kd.bos.entity;

import java.io.Serializable;

public class SelectedDisplayField implements Serializable {
    private String mainField;

    public String getMainField() {
        return mainField;
    }

    public void setMainField(String mainField) {
        this.mainField = mainField;
    }
}
