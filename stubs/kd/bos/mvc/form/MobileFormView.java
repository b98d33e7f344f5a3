// Stand-in for the platform's class: the view of a form on the phone; it records the phone's
// methods it calls (the scanner) and the refresh result it shows.
package kd.bos.mvc.form;

import kd.bos.form.ClientMethod;
import kd.bos.form.IMobileView;

public class MobileFormView extends FormView implements IMobileView {

    public void callClientAppMethod(ClientMethod method, Object args) {
        getClientActions().add("callClientAppMethod:" + method.getValue());
    }
}
