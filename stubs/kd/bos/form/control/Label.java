// Stand-in for the platform's class: a text label; its text is kept by the view.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Label extends Control {

    public void setText(String text) {
        ((FormView) getView()).getTexts().put(getKey(), text);
    }

    public String getText() {
        return ((FormView) getView()).getTexts().get(getKey());
    }
}
