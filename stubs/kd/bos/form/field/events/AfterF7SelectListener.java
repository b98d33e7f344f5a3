// Stand-in for the platform's class: hears that a basedata field's picker returned a selection.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
