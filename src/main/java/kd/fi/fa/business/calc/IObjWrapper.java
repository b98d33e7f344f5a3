/*
 * A view over an object whose values are read and written by property name, so that the same
 * calculation can run on a form's data model or on a data entity.
 */
package kd.fi.fa.business.calc;

public interface IObjWrapper {

    Object getValue(String key);

    void setValue(String key, Object value);
}
