// Stand-in for the platform's class: one property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty extends IMetadata {
    LocaleString getDisplayName();

    DynamicObjectType getParent();

    /** The stand-in's field type as the metadata file names it (text, decimal, basedata:x, ...). */
    String getFieldType();

    /** The platform's default for an empty value of this property. */
    Object getDefaultValue();
}
