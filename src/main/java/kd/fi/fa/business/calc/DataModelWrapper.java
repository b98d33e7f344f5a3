/*
 * IObjWrapper over a form's data model: reads and writes go straight through to the model, so a
 * written value is in the form at once (and fires its change events as a user's edit would).
 */
package kd.fi.fa.business.calc;

import kd.bos.entity.datamodel.IDataModel;

public class DataModelWrapper implements IObjWrapper {
    private final IDataModel model;

    public DataModelWrapper(IDataModel model) {
        this.model = model;
    }

    @Override
    public Object getValue(String key) {
        return model.getValue(key);
    }

    @Override
    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }
}
