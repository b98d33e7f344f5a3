/*
 * Drives a list of depreciation summary records (the fa_depre_sum entity), adding sorting,
 * navigation and organization filtering to the standard list plugin. setFilter injects the
 * ordering. filterContainerInit fills the organization filter column with the permitted
 * organizations and picks its default, and filterContainerBeforeF7Select limits the organization
 * selector by permission. A hyperlink click on the voucher number or the period column opens the
 * voucher or a depreciation allocation report for the clicked row. Three operations open related
 * log lists in new tabs, and the page cache keeps the chosen default organization under the key
 * "org".
 */
package kd.fi.fa.formplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.utils.FaFormUtils;

public class FaDepreciationFilterList extends AbstractListPlugin {
    /**
     * Page cache key checked before default organization values are applied: when the cache holds
     * a non-empty value under it, filterContainerInit leaves the column's defaults and mandatory
     * flag untouched.
     */
    private static final String IS_CLICK_ORG = "isClickOrg";
    /**
     * Entity whose permitted organizations limit the organization selector in
     * filterContainerBeforeF7Select.
     */
    private static final String FADEPRESUM = "fa_depre_sum";
    public FaDepreciationFilterList() {
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The order string built by FaFormUtils from this event is set before calling super, so
        // the base handling already sees it.
        e.setOrderBy(FaFormUtils.buildOrderByString(e));
        super.setFilter(e);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("viewsplitlog".equals(operateKey)){
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("fa_mq_asyn_rds");
            parameter.setFormId("bos_list");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }else if ("viewtosplitdetail".equals(operateKey)){
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("fa_busy_chg_record");
            parameter.setFormId("bos_list");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }else if ("viewtocardsplitdetail".equals(operateKey)){
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("fa_card_chg_rds");
            parameter.setFormId("bos_list");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Links act only when the list is not shown as an F7 selector, so selection lists keep the
        // default link behaviour.
        if (!FaUtils.isF7(this.getView())) {
            HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
            if ("vounchernumber".equals(hyperClick.getFieldName())) {
                //点击凭证号跳转凭证
                BillList billList = this.getControl("BillListAp");
                // The focused row's key identifies the fa_depre_sum record, whose voucherid is the
                // voucher id: it is parsed to long for the query, while the raw value becomes the
                // voucher form's primary key.
                Object voucherId = BusinessDataServiceHelper.loadSingle(FaUtils.getRowPk(billList.getFocusRowPkId()), "fa_depre_sum", "voucherid").get("voucherid");
                // Cancelling stops the platform's default hyperlink handling, so only the voucher
                // form opens.
                args.setCancel(true);
                QFilter idFilter = new QFilter("id", "=", Long.parseLong(voucherId.toString()));
                // The voucher's organization is read here and passed on as the custom parameter
                // "org", so the opened voucher form receives it.
                DynamicObject org = QueryServiceHelper.queryOne("gl_voucher", "org", idFilter.toArray());
                BillShowParameter bsp = new BillShowParameter();
                bsp.setFormId("gl_voucher");
                bsp.setPkId(voucherId);
                bsp.setCaption(ResManager.loadKDString("凭证","FaDepreciationFilterList_0","fi-fa-formplugin",new Object[0]));
                bsp.setStatus(OperationStatus.EDIT);
                bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                Map<String,Object> customParams = new HashMap();
                customParams.put("org", org.get("org"));
                bsp.setCustomParams(customParams);
                this.getView().showForm(bsp);
            }else if ("period_name".equals(hyperClick.getFieldName())){
                // Here the row key identifies the fa_depre_sum record. Its organization,
                // depreciation use and period become the report filter, with the one period used
                // as both start and end: period id 202 gives period_start = period_end = 202, so
                // the report covers only that period.
                args.setCancel(true);
                BillList billList = this.getControl("BillListAp");
                Object rowPk = billList.getFocusRowPkId();
                DynamicObject depreSum = BusinessDataServiceHelper.loadSingle(rowPk,"fa_depre_sum", "org.id,depreuse.id,period.id");
                FilterInfo filter = new FilterInfo();
                filter.addFilterItem("q_org",depreSum.get("org.id"));
                filter.addFilterItem("depreuse",depreSum.get("depreuse.id"));
                filter.addFilterItem("period_start",depreSum.get("period.id"));
                filter.addFilterItem("period_end",depreSum.get("period.id"));
                filter.addFilterItem("asstshowtype", "0");
                ReportQueryParam queryParam = new ReportQueryParam();
                queryParam.setFilter(filter);
                ReportShowParameter rsp = new ReportShowParameter();
                rsp.setCaption(ResManager.loadKDString("折旧分摊表","FaDepreciationFilterList_1","fi-fa-formplugin",new Object[0]));
                rsp.setFormId("fa_rpt_depre_assgin");
                rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                rsp.setQueryParam(queryParam);
                this.getView().showForm(rsp);
            }
        }
    }

    /**
     * 设置组织过滤列
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 获得当前查询条件对象
        List<FilterColumn> listFilterColumns =args.getFilterContainerInitEvent().getCommonFilterColumns();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // A caller may pass a serialized QFilter under the custom parameter "filter"; recombine
        // splits it into separate conditions so the org condition can be picked out below.
        Object sFilter = paramMap.get("filter");
        QFilter filters = null;
        QFilter[] filterArr = null;
        if(sFilter!=null) {
            filters = QFilter.fromSerializedString(sFilter+"");
            filterArr = filters.recombine();
        }
        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            /* 进行财务组织过滤列赋值 */
            if ("org.id".equals(commFilter.getFieldName()) || "org.name".equals(commFilter.getFieldName())) {
                String billFormID = ((FilterContainer)args.getFilterContainerInitEvent().getSource()).getEntityId();
                // The options are the organizations that have an enabled book and for which the
                // user has permission, for this list's entity.
                List<ComboItem> comboItems = FaPermissionUtils.getAllEnableBookAndPermissionOrgsCombosV2(this.getView().getPageId(), billFormID);
                commFilter.setComboItems(comboItems);
                if (null != comboItems && comboItems.size() > 0) {
                    String defaultOrgid = FaUtils.getDefaultOrgId(comboItems);
                    // The default organization is cached under "org" even when the isClickOrg
                    // check below skips setting the defaults.
                    this.getPageCache().put("org", defaultOrgid);
                    if (StringUtils.isEmpty(this.getPageCache().get(IS_CLICK_ORG))) {
                        //默认过滤值
                        commFilter.setDefaultValue(defaultOrgid);
                        commFilter.setDefValue(defaultOrgid);
                        if (sFilter != null){
                            // The values of every org condition in the passed filter are joined as
                            // text, and the result replaces the default organization. One
                            // condition org = 100 gives "100"; a filter with no org condition
                            // gives an empty string.
                            String transOrg = Stream.of(filterArr).filter(v -> v.getProperty().equalsIgnoreCase("org"))
                                    .map(v -> v.getValue())
                                    .map(Object::toString)
                                    .reduce("", String::concat);
                            commFilter.setDefaultValue(transOrg);
                        }
                        //非必录项
                        commFilter.setMustInput(false);
                    }
                }
                // A custom parameter "org" overrides every default set above. It is applied even
                // when the option list is empty or isClickOrg is set.
                String orgFilterObjId = (String) paramMap.get("org");
                if (orgFilterObjId != null) {
                    commFilter.setDefaultValue(orgFilterObjId);
                }
                return;
            }
        }
    }


    /**
     * 进行过滤列F7过滤
     *
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        // Covers org fields by id, number or name and adds an id-in condition, so the selector
        // shows only organizations permitted for the depreciation summary entity.
        if ("org.id".equals(field) || "org.number".equals(field) || "org.name".equals(field)) {
            List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(getView().getPageId(),
                    FADEPRESUM);
            e.getQfilters().add(new QFilter("id", "in", orgIds));
        }
    }
}
