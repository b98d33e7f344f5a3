// Stand-in for the platform's class: a tab container; the active tab is kept by the view.
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Container {

    public void addTabSelectListener(TabSelectListener listener) {
        addListener(listener);
    }

    /** Shows a tab, as the client does; the user's own tab switch is FormView.selectTab. */
    public void activeTab(String tabKey) {
        ((FormView) getView()).getClientActions().add("activeTab:" + getKey() + ":" + tabKey);
    }
}
