// Stand-in for the platform's class: one page of a tab container; its title is kept by the view
// among the texts.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.mvc.form.FormView;

public class TabPage extends Container {

    public void setText(LocaleString text) {
        ((FormView) getView()).getTexts().put(getKey(), text == null ? null : text.getLocaleValue());
    }
}
