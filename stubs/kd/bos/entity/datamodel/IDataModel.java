// Stand-in for the platform's class: a form's data model (the data entity, its entries and values).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    Object getValue(String key);

    Object getValue(String key, int row);

    Object getValue(String key, int row, int parentRow);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setValue(String key, Object value, int row, int parentRow);

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    Object createNewData();

    /** Takes the given data entity as the model's new data. */
    Object createNewData(Object dataEntity);

    DynamicObjectCollection getEntryEntity(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    int getEntryRowCount(String entry);

    int getEntryCurrentRowIndex(String entry);

    void setEntryCurrentRowIndex(String entry, int row);

    int createNewEntryRow(String entry);

    int createNewEntryRow(String entry, DynamicObject row);

    int insertEntryRow(String entry, int row);

    int[] batchCreateNewEntryRow(String entry, int count);

    int[] batchCreateNewEntryRow(String entry, TableValueSetter setter);

    void deleteEntryRow(String entry, int row);

    void deleteEntryRows(String entry, int[] rows);

    void deleteEntryData(String entry);

    void clearNoDataRow();

    Object getContextVariable(String key);

    boolean isFromImport();
}
