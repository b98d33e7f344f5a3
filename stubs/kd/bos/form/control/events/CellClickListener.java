// Stand-in for the platform's class: hears one kind of control event.
package kd.bos.form.control.events;

public interface CellClickListener {
    default void cellClick(CellClickEvent e) {
    }

    default void cellDoubleClick(CellClickEvent e) {
    }
}
