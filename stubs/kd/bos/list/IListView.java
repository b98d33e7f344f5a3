// Stand-in for the platform's class: the view of a list.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();
}
