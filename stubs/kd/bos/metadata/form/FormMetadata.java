// Stand-in for the platform's class: the design metadata of a form, its controls in order.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
