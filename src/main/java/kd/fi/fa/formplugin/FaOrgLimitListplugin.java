/*
 * Narrows the organization choices in the list's filter-container F7 selector to the org ids that
 * FaPermissionUtils returns for this page and fa_clearbill.
 */
package kd.fi.fa.formplugin;

import java.util.List;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.utils.FaPermissionUtils;

public class FaOrgLimitListplugin extends AbstractListPlugin {


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        // Only the id, number and name org filter fields are narrowed; other fields keep the
        // default selector.
        if ("org.id".equals(field) || "org.number".equals(field) || "org.name".equals(field)) {
            List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(getView().getPageId(), "fa_clearbill");
            // The filter is appended to the existing ones, so it intersects with them rather than
            // replacing them.
            e.getQfilters().add(new QFilter("id", "in", orgIds));
        }
    }
}
