// Stand-in for the platform's class: the view of a list on the phone. Like the phone's form view
// it records the scanner start, and the host's scan delivers the barcode to a list that started it.
package kd.bos.mvc.list;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.ClientMethod;
import kd.bos.form.IMobileView;

public class MobileListView extends ListView implements IMobileView {
    private boolean scannerOpen;

    public void callClientAppMethod(ClientMethod method, Object args) {
        getClientActions().add("callClientAppMethod:" + method.getValue());
        scannerOpen |= method == ClientMethod.ScanQRCode;
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        super.executeClientCommand(command, args);
        scannerOpen |= "callAPPApi".equals(command) && args != null && args.length > 0 && args[0] != null
                && ClientMethod.ScanQRCode.getValue().equals(JSONObject.parseObject(JSONObject.toJSONString(args[0])).getString("method"));
    }

    private kd.bos.entity.datamodel.ListSelectedRowCollection selectedRows = new kd.bos.entity.datamodel.ListSelectedRowCollection();

    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /**
     * The user ticks these records of a picker and confirms: the selection goes back to the
     * opener as the picker closes (beforeClosed may keep it open).
     */
    public void pick(Object... pks) {
        selectedRows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (Object pk : pks) {
            selectedRows.add(new kd.bos.entity.datamodel.ListSelectedRow(pk));
        }
        returnDataToParent(selectedRows);
        close();
    }

    /** The user types into the list's search box: its text changes and the list loads again. */
    public void searchText(String key, String text) {
        getTexts().put(key, text);
        for (Object l : new java.util.ArrayList<>(getControl(key).getListeners())) {
            if (l instanceof kd.bos.form.control.events.MobileSearchTextChangeListener) {
                ((kd.bos.form.control.events.MobileSearchTextChangeListener) l).click(
                        new kd.bos.form.control.events.MobileSearchTextChangeEvent(getControl(key), text));
            }
        }
        refreshList();
    }

    /** The phone's scanner reads a barcode; only a list that started the scanner gets it. */
    public void scan(String barcode) {
        if (!scannerOpen) {
            throw new IllegalStateException("the page has not started the scanner");
        }
        scannerOpen = false;
        JSONObject args = new JSONObject();
        args.put("qrcode_str", barcode);
        customEvent(getFormId(), ClientMethod.ScanQRCode.getValue(), args.toJSONString());
    }
}
