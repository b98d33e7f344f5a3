/*
 * An inventory scheme as the mobile inventory pages pass it around: its id and name.
 */
package kd.fi.fa.inventory.mobile.bean;

public class Scheme {

    private final Long id;
    private final String name;

    public Scheme(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
