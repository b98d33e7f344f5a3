// Stand-in for the platform's class: a picture control; the address it shows is kept by the view
// among the texts, under the control's key.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Image extends Control {

    public void setUrl(String url) {
        ((FormView) getView()).getTexts().put(getKey(), url);
    }
}
