// Stand-in for the platform's class: an entry shown as cards on the phone. It keeps the rows the
// user has selected; the host's row click reaches its row click listeners.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;

public class CardEntry extends EntryGrid {
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        addListener(listener);
    }

    /** The key of the entry the cards show (the control's own key). */
    public String getEntryKey() {
        return getKey();
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        selectRows = rows == null ? new int[0] : rows.clone();
    }
}
