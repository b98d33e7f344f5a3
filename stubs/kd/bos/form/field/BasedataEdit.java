// Stand-in for the platform's class: the editor of a basedata field, whose picker the host opens.
package kd.bos.form.field;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        addListener(listener);
    }
}
