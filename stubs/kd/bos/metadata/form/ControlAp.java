// Stand-in for the platform's class: the design metadata of a control on a form (key, name, place).
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T extends ControlAp<?>> {
    private String key;
    private LocaleString name;
    private int index;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
