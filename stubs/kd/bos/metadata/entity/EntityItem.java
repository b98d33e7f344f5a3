// Stand-in for the platform's class: an item of an entity's design metadata (a field or an entry).
package kd.bos.metadata.entity;

public class EntityItem<T> {
    private String key;
    private boolean ext;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** Whether an extension added the item. */
    public boolean isExt() {
        return ext;
    }

    public void setExt(boolean ext) {
        this.ext = ext;
    }
}
