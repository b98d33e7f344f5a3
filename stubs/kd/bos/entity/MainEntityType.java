// Stand-in for the platform's class: the type of a form's main data entity.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }
}
