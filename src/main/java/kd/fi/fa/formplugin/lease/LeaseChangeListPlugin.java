/*
 * Customizes the lease change bill list. The org filter is limited to asset units the user has
 * permission on, and a toolbar item exports a fixed set of lease change columns to an Excel
 * template. Row selection is kept across two operations: for generateassetchange and
 * deleteassetchange, beforeDoOperation writes the selected primary keys as JSON into the page
 * cache. afterDoOperation then reads them back, reselects those rows on billlistap, refreshes the
 * list and clears the cache entry, so the two hooks work as a pair for the same operation.
 */
package kd.fi.fa.formplugin.lease;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.utils.FaFormPermissionUtil;
import kd.fi.fa.utils.FaFormUtils;

public class LeaseChangeListPlugin extends AbstractListPlugin {
    private static Log logger = LogFactory.getLog(LeaseChangeListPlugin.class);
    /**
     * Operate keys whose selection is saved before the operation and restored after it; both
     * operation hooks test membership against this same list.
     */
    private static final List<String> REFRESH_FIELD = Arrays.asList("generateassetchange", "deleteassetchange");
    /**
     * Page cache key that holds the JSON list of selected primary keys between beforeDoOperation
     * and afterDoOperation.
     */
    private static final String PAGE_CACHE_SELECTED_DATA = "selectedData";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        try {
            // Builds the org filter setup and keeps its JSON under the page cache key org. An
            // IOException is only logged, so the permission setup below still runs, just without
            // that cache entry.
            String jsonString = FaFormUtils.linkOrgContainerInit(getPageCache(), getView(), "org");
            getPageCache().put("org", jsonString);
        } catch (IOException e) {
            logger.error(ThrowableHelper.toString(e));
        }
        FaFormPermissionUtil.filterContainerInitV2(args, getPageCache(), getView().getPageId());
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        FaFormPermissionUtil.filterContainerSearchClick(args, getPageCache());
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        // 主组织按有权限的资产单位过滤
        String field = e.getFieldName();
        if ("org.id".equals(field) || "org.name".equals(field)) {
            // The id and name columns of the org filter both open the same F7 list, so each is
            // restricted to the permitted asset unit ids for this list's bill form.
            List<Long> orgIds = FaPermissionUtils.getAllPermissionAsseUnitsV2(getView().getPageId(), ((IListView) this.getView()).getBillFormId());
            e.getQfilters().add(new QFilter("id", "in", orgIds));
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the leasechange_excel item exports; any other item gets just the base handling.
        if ("leasechange_excel".equals(evt.getItemKey())) {
            IFormView view = this.getView();
            LeaseChgExportUtil export = new LeaseChgExportUtil();
            // Columns of the exported template, in this order, all taken from leasechg_-prefixed
            // fields.
            List<String> fieldList = new ArrayList<>(16);
            fieldList.add("leasechg_billno");
            fieldList.add("leasechg_org.number");
            fieldList.add("leasechg_leasecontract.number");
            fieldList.add("leasechg_effectivedate");
            fieldList.add("leasechg_creator");
            fieldList.add("leasechg_remark");
            // The export returns the URL of the generated file named by the localized template
            // title, with null as the third argument; that URL is then opened in the current view.
            String url = export.export(fieldList, ResManager.loadKDString("租赁变更单模板", "LeaseChangeListPlugin_0", "fi-fa-formplugin", new Object[0]), null);
            export.openUrl(url, view);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only operations of type Donothing are considered; any other operation leaves the cache
        // untouched.
        if (args.getSource() instanceof Donothing) {
            Donothing doNothing = (Donothing) source;
            String operateKey = doNothing.getOperateKey();
            if (LeaseChangeListPlugin.REFRESH_FIELD.contains(operateKey)) {
                // 缓存选中行，操作后恢复选中
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                // Only primary keys are kept, because afterDoOperation rebuilds ListSelectedRow
                // objects from keys alone; an empty selection caches an empty JSON array.
                List<Object> selectedPkList = new ArrayList<>(10);
                for (ListSelectedRow row : listSelectedData) {
                    Object pk = row.getPrimaryKeyValue();
                    selectedPkList.add(pk);
                }
                String selectedDataJson = SerializationUtils.toJsonString(selectedPkList);
                this.getPageCache().put(PAGE_CACHE_SELECTED_DATA, selectedDataJson);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        Object source = args.getSource();
        if (args.getSource() instanceof Donothing) {
            Donothing doNothing = (Donothing) source;
            String operateKey = doNothing.getOperateKey();
            if (LeaseChangeListPlugin.REFRESH_FIELD.contains(operateKey)) {
                // Reads back the keys cached by beforeDoOperation for the same operate key.
                String selectedDataJson = this.getPageCache().get(PAGE_CACHE_SELECTED_DATA);
                List<Object> selectedData = SerializationUtils.fromJsonStringToList(selectedDataJson, Object.class);

                // Each cached key becomes a new ListSelectedRow; an empty cached array yields an
                // empty selection.
                ListSelectedRowCollection selectedRowList = new ListSelectedRowCollection();
                for (Object selectedPk : selectedData) {
                    ListSelectedRow selectedRow = new ListSelectedRow(selectedPk);
                    selectedRowList.add(selectedRow);
                }

                BillList billList = this.getControl("billlistap");
                // The selected rows are set before the refresh, so the reloaded list shows them
                // still selected.
                billList.putSelectedRows(selectedRowList);
                billList.refresh();

                // Removing the entry keeps a later operation from picking up this selection.
                this.getPageCache().remove(PAGE_CACHE_SELECTED_DATA);
            }
        }
    }
}
