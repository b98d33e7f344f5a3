// Stand-in for the platform's class: the design metadata of an entry grid, with its columns.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryAp> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
