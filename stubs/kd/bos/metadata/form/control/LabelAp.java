// Stand-in for the platform's class: the design metadata of a label, turned into the control
// metadata a view sends to the client (updateControlMetadata).
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

public class LabelAp {
    private String key;
    private String foreColor;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    /** The metadata set on this label: its key and what was given (fore color). */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", key);
        if (foreColor != null) {
            map.put("foreColor", foreColor);
        }
        return map;
    }
}
