// Stand-in for the platform's class: the editor of a date field, with the range the user may pick from.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    private Date minDate;
    private Date maxDate;

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public Date getMinDate() {
        return minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }
}
