// Stand-in for the platform's class: the search box of a phone page; its text is kept by the view
// among the texts, and the host's text change reaches its listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.mvc.form.FormView;

public class MobileSearch extends Control {

    public void addMobileSearchTextChangeListener(MobileSearchTextChangeListener listener) {
        addListener(listener);
    }

    /** The search columns, as the metadata names them ("items": {search key: [field names]}). */
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        JSONObject layout = ((FormView) getView()).getConfig().getJSONObject("items");
        JSONArray fields = layout == null ? null : layout.getJSONArray(getKey());
        for (int i = 0; fields != null && i < fields.size(); i++) {
            FilterColumn column = new FilterColumn();
            column.setKey(fields.getString(i));
            column.setFieldName(fields.getString(i));
            column.setView(getView());
            items.add(column);
        }
        return items;
    }

    public String getText() {
        return ((FormView) getView()).getTexts().get(getKey());
    }

    public void setText(String text) {
        ((FormView) getView()).getTexts().put(getKey(), text);
    }
}
