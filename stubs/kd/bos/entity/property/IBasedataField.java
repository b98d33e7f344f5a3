// Stand-in for the platform's class: a field that refers to a basedata entity.
package kd.bos.entity.property;

public interface IBasedataField {
    String getBaseEntityId();

    String getDisplayProp();
}
