// Stand-in for the platform's class: hears the opening of a basedata field's picker.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
