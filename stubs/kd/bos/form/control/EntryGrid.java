// Stand-in for the platform's class: the grid that shows an entry.
package kd.bos.form.control;

import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {

    public void addCellClickListener(CellClickListener listener) {
        addListener(listener);
    }
}
