// Stand-in for the platform's class: hears one kind of control event.
package kd.bos.form.control.events;

public interface ClickListener {
    default void click(java.util.EventObject e) {
    }

    default void beforeClick(BeforeClickEvent e) {
    }
}
