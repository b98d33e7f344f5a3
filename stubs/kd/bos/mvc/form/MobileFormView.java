// Stand-in for the platform's class: the view of a form on the phone; it records the phone's
// methods it calls (the scanner) and the refresh result it shows. The host's part adds the phone
// user's actions: a scan (only once the page has started the scanner), a card row click, a card
// selection and a search text.
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.ClientMethod;
import kd.bos.form.IMobileView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class MobileFormView extends FormView implements IMobileView {
    private boolean scannerOpen;

    public void callClientAppMethod(ClientMethod method, Object args) {
        getClientActions().add("callClientAppMethod:" + method.getValue());
        scannerOpen |= method == ClientMethod.ScanQRCode;
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        super.executeClientCommand(command, args);
        scannerOpen |= "callAPPApi".equals(command) && isScanCall(args);
    }

    static boolean isScanCall(Object[] args) {
        return args != null && args.length > 0 && args[0] != null
                && ClientMethod.ScanQRCode.getValue().equals(JSONObject.parseObject(JSONObject.toJSONString(args[0])).getString("method"));
    }

    /**
     * The phone's scanner reads a barcode: the page gets the custom event the app sends. Only a
     * page that started the scanner gets a result.
     */
    public void scan(String barcode) {
        if (!scannerOpen) {
            throw new IllegalStateException("the page has not started the scanner");
        }
        scannerOpen = false;
        JSONObject args = new JSONObject();
        args.put("qrcode_str", barcode);
        customEvent(getFormId(), ClientMethod.ScanQRCode.getValue(), args.toJSONString());
    }

    private String refreshResult;

    /** Shows how a pull-to-refresh ended (text, for so many milliseconds). */
    public void setRefreshResult(String text, int duration, kd.bos.form.RefreshResultType type) {
        refreshResult = type + ": " + text;
    }

    /** The refresh result shown last, e.g. "Success: 刷新成功". */
    public String getRefreshResult() {
        return refreshResult;
    }

    /** The user pulls the page down: the mobile plug-ins' refreshData hears it. */
    public void pullRefresh() {
        fire(p -> {
            if (p instanceof kd.bos.form.plugin.AbstractMobFormPlugin) {
                ((kd.bos.form.plugin.AbstractMobFormPlugin) p).refreshData();
            }
        });
    }

    /** A page without a record refreshes by creating its data again. */
    @Override
    protected void runOperation(String key, kd.bos.entity.operate.result.OperationResult result) {
        if ("refresh".equals(key) && parameter.getPkId() == null) {
            newData();
            bind();
            return;
        }
        super.runOperation(key, result);
    }

    public boolean isScannerOpen() {
        return scannerOpen;
    }

    /** The user taps a card of a card entry: it becomes the current row, then the listeners hear it. */
    public void rowClick(String entryKey, int row) {
        model.setEntryCurrentRowIndex(entryKey, row);
        Control control = getControl(entryKey);
        for (Object l : new java.util.ArrayList<>(control.getListeners())) {
            if (l instanceof RowClickEventListener) {
                ((RowClickEventListener) l).entryRowClick(new RowClickEvent(control, row));
            }
        }
    }

    /** The user ticks cards of a card entry. */
    public void selectRows(String entryKey, int... rows) {
        ((CardEntry) getControl(entryKey)).selectRows(rows);
    }

    /** The user types into a search box: its text changes and its listeners hear it. */
    public void searchText(String key, String text) {
        Control control = getControl(key);
        getTexts().put(key, text);
        for (Object l : new java.util.ArrayList<>(control.getListeners())) {
            if (l instanceof MobileSearchTextChangeListener) {
                ((MobileSearchTextChangeListener) l).click(new MobileSearchTextChangeEvent(control, text));
            }
        }
    }
}
