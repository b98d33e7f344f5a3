// Stand-in for the platform's class: the card of one row of a list on the phone; its children are
// the controls the list's metadata lays out in each card ("items": {list key: [...]}).
package kd.bos.list;

import kd.bos.form.container.Container;

public class ListCardView extends Container {
    private final String layoutKey;

    public ListCardView(String layoutKey) {
        this.layoutKey = layoutKey;
    }

    @Override
    protected String getLayoutKey() {
        return layoutKey;
    }
}
