// Stand-in for the platform's class: the state of a list grid (the sort the user chose).
package kd.bos.list;

import java.io.Serializable;

public class EntryState implements Serializable {
    private String sortInfo;

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }
}
