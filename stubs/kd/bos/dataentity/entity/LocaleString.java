// Stand-in for the platform's class: a text in the one language this stand-in knows.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements Serializable {
    private static final String LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        return get(LANG);
    }

    public void setLocaleValue(String value) {
        put(LANG, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
