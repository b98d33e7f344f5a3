// Stand-in for the platform's class: hears one kind of control event.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject e) {
    }

    default void beforeClick(BeforeClickEvent e) {
    }
}
