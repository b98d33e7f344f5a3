// Stand-in for the platform's class: hears one kind of control event.
package kd.bos.form.control.events;

public interface MobileSearchTextChangeListener {
    default void click(MobileSearchTextChangeEvent e) {
    }
}
