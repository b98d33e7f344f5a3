// Stand-in for the platform's class: the view of a form on the phone. It records the refresh
// result it shows; the host's part adds the phone user's pull to refresh, card row click and card
// selection (the scanner and the search box are the base view's).
package kd.bos.mvc.form;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IMobileView;
import kd.bos.form.RefreshResultType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;

public class MobileFormView extends FormView implements IMobileView {
    private String refreshResult;

    /** Shows how a pull-to-refresh ended (text, for so many milliseconds). */
    public void setRefreshResult(String text, int duration, RefreshResultType type) {
        refreshResult = type + ": " + text;
    }

    /** The refresh result shown last, e.g. "Success: 刷新成功". */
    public String getRefreshResult() {
        return refreshResult;
    }

    /** The user pulls the page down: the mobile plug-ins' refreshData hears it. */
    public void pullRefresh() {
        request(() -> fire(p -> {
            if (p instanceof AbstractMobFormPlugin) {
                ((AbstractMobFormPlugin) p).refreshData();
            }
        }));
    }

    /** A page without a record refreshes by creating its data again. */
    @Override
    protected void runOperation(String key, OperationResult result) {
        if ("refresh".equals(key) && parameter.getPkId() == null) {
            newData();
            bind();
            return;
        }
        super.runOperation(key, result);
    }

    /** The user taps a card of a card entry: it becomes the current row, then the listeners hear it. */
    public void rowClick(String entryKey, int row) {
        model.setEntryCurrentRowIndex(entryKey, row);
        request(() -> tellListeners(entryKey, RowClickEventListener.class, l -> l.entryRowClick(new RowClickEvent(getControl(entryKey), row))));
    }

    /** The user ticks cards of a card entry. */
    public void selectRows(String entryKey, int... rows) {
        ((CardEntry) getControl(entryKey)).selectRows(rows);
    }
}
