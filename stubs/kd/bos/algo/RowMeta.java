// Stand-in for the platform's class: the field names of a DataSet.
package kd.bos.algo;

import java.util.List;

public class RowMeta {
    private final List<String> names;

    public RowMeta(List<String> names) {
        this.names = names;
    }

    public String[] getFieldNames() {
        return names.toArray(new String[0]);
    }
}
