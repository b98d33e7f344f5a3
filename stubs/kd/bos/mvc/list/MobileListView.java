// Stand-in for the platform's class: the view of a list on the phone.
package kd.bos.mvc.list;

import kd.bos.form.ClientMethod;
import kd.bos.form.IMobileView;

public class MobileListView extends ListView implements IMobileView {

    public void callClientAppMethod(ClientMethod method, Object args) {
        getClientActions().add("callClientAppMethod:" + method.getValue());
    }
}
