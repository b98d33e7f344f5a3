// Stand-in for the platform's class: a button; its caption is kept by the view.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Button extends Control {

    public void setText(String text) {
        ((FormView) getView()).getTexts().put(getKey(), text);
    }
}
