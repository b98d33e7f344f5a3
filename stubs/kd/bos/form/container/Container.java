// Stand-in for the platform's class: a panel holding other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Container extends Control {
    private boolean collapse;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }

    /** The child controls, as the form's metadata lays them out ("items": {container key: [child keys]}). */
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        JSONObject layout = ((FormView) getView()).getConfig().getJSONObject("items");
        JSONArray keys = layout == null ? null : layout.getJSONArray(getLayoutKey());
        for (int i = 0; keys != null && i < keys.size(); i++) {
            items.add(getView().getControl(keys.getString(i)));
        }
        return items;
    }

    /** The key under which the metadata lists this container's children. */
    protected String getLayoutKey() {
        return getKey();
    }
}
