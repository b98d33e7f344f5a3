// Stand-in for the platform's class: a form plug-in as the host sees it.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    void setView(IFormView view);

    IFormView getView();
}
