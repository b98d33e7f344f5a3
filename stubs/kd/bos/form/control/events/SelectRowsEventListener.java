// Stand-in for the platform's class: hears row selection on a list.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
