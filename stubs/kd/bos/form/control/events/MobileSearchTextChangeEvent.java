// Stand-in for the platform's class: an event the host fires to the plug-ins.
package kd.bos.form.control.events;

import java.util.EventObject;

public class MobileSearchTextChangeEvent extends EventObject {

    private String text;

    public MobileSearchTextChangeEvent(Object source) {
        super(source);
    }

    public MobileSearchTextChangeEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
