// Stand-in for the platform's class: builds the show parameters of common forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** A lookup list of an entity's records (form bos_listf7), single or multi select. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect) {
        ListShowParameter para = new ListShowParameter();
        para.setFormId("bos_listf7");
        para.setBillFormId(entityNumber);
        para.setLookUp(true);
        para.setMultiSelect(isMultiSelect);
        return para;
    }
}
