// Stand-in for the platform's class: a control of a form, by key. Its listeners are kept by the
// view, so that the host can fire the user's actions to them.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    private String key;
    private IFormView view;
    private final List<Object> listeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Every listener registered on this control, of any kind. */
    public List<Object> getListeners() {
        return listeners;
    }

    public void addListener(Object listener) {
        listeners.add(listener);
    }

    public void addClickListener(ClickListener listener) {
        addListener(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        addListener(listener);
    }

    public void setVisible(boolean visible) {
        view.setVisible(visible, key);
    }

    public void setEnable(boolean enable) {
        view.setEnable(enable, key);
    }
}
