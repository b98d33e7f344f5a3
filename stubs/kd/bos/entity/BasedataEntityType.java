// Stand-in for the platform's class: the type of a basedata entity (name and number fields).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return "name";
    }

    public String getNumberProperty() {
        return "number";
    }
}
