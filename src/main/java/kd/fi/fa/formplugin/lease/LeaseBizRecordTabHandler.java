/*
 * Fills the read-only business-record tabs of a lease contract form from related bills, then
 * collapses their container when there is nothing to show. handle runs one filler per tab: source
 * contract, rent settlement list, termination, lease changes and partial terminations. Each filler
 * that writes entry rows first clears the entry and then batch-creates the rows inside
 * beginInit/endInit. setTabCollapse runs last because it counts the entry rows those fillers
 * produced. At the end the data-changed flag is reset, so rows added only for display do not mark
 * the form as modified.
 */
package kd.fi.fa.formplugin.lease;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;
import kd.fi.fa.common.util.Fa;

public class LeaseBizRecordTabHandler {

  private static final Log logger = LogFactory.getLog(LeaseBizRecordTabHandler.class);

  private static final String BISSINESS_RECORD_AP = "bissinessrecordap";
  private static final String RENT_SETTLE_LIST_AP = "rentsettlelistap";

  private final IFormView view;

  public LeaseBizRecordTabHandler(IFormView view) {
    this.view = view;
  }

  /**
   * The order matters. The change and partial-termination entries must be filled before
   * setTabCollapse reads their row counts. setDataChanged(false) must come after every write.
   */
  public void handle() {
    this.handleSrcContractTab();
    this.handleRentSettleTab();
    this.handleLeaseTerminationTab();
    this.handleLeaseChangeTab();
    this.handleLeasePartTerTab();
    this.setTabCollapse();
    this.view.getModel().setDataChanged(false);
  }

  /**
   * Does nothing when the contract has no source contract. Otherwise it writes exactly one row
   * holding the source contract's primary key. The entry is cleared first, so calling handle again
   * does not duplicate the row.
   */
  private void handleSrcContractTab() {
    AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
    DynamicObject srcContract = (DynamicObject) model.getValue("srccontract");
    if (srcContract == null) {
      return;
    }

    model.beginInit();
    model.deleteEntryData("srccontractentity");//记录变更要清空数据

    TableValueSetter setter = new TableValueSetter("srccontractshow");
    setter.set("srccontractshow", srcContract.getPkValue(), 0);
    model.batchCreateNewEntryRow("srccontractentity", setter);

    model.endInit();
  }

  /**
   * Copies no data. It only filters the embedded bill list to settlements whose leasecontract is
   * this contract's id, sorted by bill number ascending. For an unsaved contract the id is 0.
   */
  private void handleRentSettleTab() {
    DynamicObject contract = view.getModel().getDataEntity();

    // 根据租赁合同查询租金结算单,并填充
    long id = contract.getLong("id");
    BillList rentSettleList = view.getControl(RENT_SETTLE_LIST_AP);
    rentSettleList.setFilter(new QFilter("leasecontract", "=", id));
    rentSettleList.setOrderBy("billno asc");
  }

  /**
   * Runs only when bizstatus equals the name of LeaseContractBizStatus.B. It reads the termination
   * record that has not been undone. If none is found, it logs and returns before clearing
   * terminationentry, so any earlier rows stay.
   */
  private void handleLeaseTerminationTab() {
    AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
    String bizStatus = (String) model.getValue("bizstatus");
    if (!LeaseContractBizStatus.B.name().equals(bizStatus)) {
      return;
    }

    long leaseContractId = (Long) model.getValue("id");
    Date terminationDate = (Date) model.getValue("leaseterminationdate");

    QFilter[] filters = {
        new QFilter("leasecontract", "=", leaseContractId),
        new QFilter("undotermination", "=", Boolean.FALSE)
    };
    String selectFields = Fa.comma(
        "amortizationdate",
        "termoperuser"
    );

    DynamicObject terminationRecord = BusinessDataServiceHelper.loadSingleFromCache(
        "fa_lease_term_records",
        selectFields,
        filters
    );
    if (terminationRecord == null) {
      logger.error("未找到合同对应的终止记录，合同id[{}]", leaseContractId);
      return;
    }
    Date termAmortizationDate = terminationRecord.getDate("amortizationdate");
    DynamicObject termOperUser = terminationRecord.getDynamicObject("termoperuser");

    model.beginInit();
    model.deleteEntryData("terminationentry");//记录变更要清空数据

    // A single row is built. It combines dates from the model and the termination record with the
    // liability balances copied from the model's own fields.
    TableValueSetter setter = new TableValueSetter(
        "leaseterminationdateshow",
        "termamortizationdate",
        "leaseliaboribalanceshow",
        "leaseliabbalanceshow",
        "terminationagent",
        "clearbillshow",
        "renewalcontractshow"
    );
    setter.set("leaseterminationdateshow", terminationDate, 0);
    setter.set("termamortizationdate", termAmortizationDate, 0);
    setter.set("leaseliaboribalanceshow", model.getValue("leaseliaboribalance"), 0);
    setter.set("leaseliabbalanceshow", model.getValue("leaseliabbalance"), 0);
    // The agent and the clearing bill are filled only when present. The renewal contract id is
    // passed as read, even when null.
    if (termOperUser != null) {
      setter.set("terminationagent", termOperUser.getPkValue(), 0);
    }
    DynamicObject clearBill = (DynamicObject) model.getValue("clearbill");
    if (clearBill != null) {
      setter.set("clearbillshow", clearBill.getPkValue(), 0);
    }

    Object renewalContractId = model.getValue("renewalcontractid");
    setter.set("renewalcontractshow", renewalContractId, 0);

    model.batchCreateNewEntryRow("terminationentry", setter);
    model.endInit();
  }

  /**
   * Skipped for a contract with id 0. Otherwise it loads the audited change bills, newest audit
   * first. The before and after contract of each bill are looked up among all versions that share
   * this contract's masterid.
   */
  private void handleLeaseChangeTab() {
    AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
    long contractId = (Long) model.getValue("id");
    if (contractId == 0) {
      return;
    }
    DynamicObject[] leaseChangeBillArr = this.queryAllLeaseChangeBill(contractId);
    if (leaseChangeBillArr == null || leaseChangeBillArr.length == 0) {
      return;
    }

    long contractMasterId = (Long) model.getValue("masterid");
    Map<Object, DynamicObject> contractMap = this.queryAllContractMap(contractMasterId);

    model.beginInit();
    model.deleteEntryData("leasechangeentry");//记录变更要清空数据

    TableValueSetter setter = new TableValueSetter(
            "leasechangebillno",
            "leasechangebillid",
            "changeeffectivedate",
            "chgamortizationdate",
            "leasechangeitem",
            "befvalue",
            "aftvalue",
            "befchangeversion",
            "befchgcontractid",
            "leasechangeauditor"
    );
    // Writes one row per change item, not per bill. A bill with three change items gives three
    // rows that share the bill number, dates, auditor and before version.
    for (DynamicObject changeBill : leaseChangeBillArr) {
      long changeBillId = changeBill.getLong("id");
      String changeBillNo = changeBill.getString("billno");
      Date effectiveDate = changeBill.getDate("effectivedate");
      Date amortizationDate = changeBill.getDate("amortizationdate");
      DynamicObjectCollection changeItems = changeBill.getDynamicObjectCollection("changeitems");
      long auditorId = changeBill.getLong(Fa.id("auditor"));

      long befContractId = changeBill.getLong(Fa.id("befcontract"));
      DynamicObject befContract = contractMap.get(befContractId);
      String befChangeVersion = befContract == null ? "" : befContract.getString("version");

      long aftContractId = changeBill.getLong(Fa.id("aftcontract"));
      DynamicObject aftContract = contractMap.get(aftContractId);

      for (DynamicObject dyn: changeItems) {
        DynamicObject item = dyn.getDynamicObject("fbasedataid");
        String itemNumber = item.getString("number");

        // The before and after values are read from the two contract versions by the item's
        // number. The row therefore shows what that property held on each side of the change.
        String befValue = LeaseChangeUtil.parsePropValue(befContract, itemNumber);
        String aftValue = LeaseChangeUtil.parsePropValue(aftContract, itemNumber);
        long itemId = item.getLong("id");

        setter.addRow(
                changeBillNo,
                changeBillId,
                effectiveDate,
                amortizationDate,
                itemId,
                befValue,
                aftValue,
                befChangeVersion,
                befContractId,
                auditorId
        );
      }
    }

    model.batchCreateNewEntryRow("leasechangeentry", setter);
    model.endInit();
  }

  // 填充所有部分终止单
  private void handleLeasePartTerTab() {
    AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
    String status = (String) model.getValue("status");
    // 仅审核状态展示
    if (!BillStatus.C.name().equals(status)) {
      return;
    }
    DynamicObject[] leasePartTerCollection = this.getLeasePartTer((Long) model.getValue("id"));
    if (leasePartTerCollection == null || leasePartTerCollection.length == 0) {
      return;
    }

    // The partial-termination ids are collected once. Clearing bills and change bills are then
    // fetched in two batch queries instead of one query per bill.
    Set<Long> leasePartTerIds = Arrays.stream(leasePartTerCollection).map(v -> v.getLong("id")).collect(Collectors.toSet());
    Map<Long, Long> clrBillMap = getClearBillInfo(leasePartTerIds);
    Map<Long, Tuple<Long, String>> changeBillMap = getChangeBillInfo(leasePartTerIds);

    long contractMasterId = (long) model.getValue("masterid");
    Map<Object, DynamicObject> contractMap = this.queryAllContractMap(contractMasterId);

    model.beginInit();
    model.deleteEntryData("leasepartterentry");//记录变更要清空数据

    TableValueSetter setter = new TableValueSetter(
            "leasepartterid",
            "leasepartterbillno",
            "parttereffectivedate",
            "amortizationdate",
            "proportion",
            "beforepartterversion",
            "befparttercontractid",
            "clrbillid",
            "changebillno",
            "changebillid",
            "leasedebtorigin",
            "leasedebtpresent",
            "noconfirmfincost"
    );
    for (DynamicObject leasePartTer: leasePartTerCollection) {
      long leasePartTerId = leasePartTer.getLong("id");
      String leasePartTerBillNo = leasePartTer.getString("billno");
      Date effectiveDate = leasePartTer.getDate("effectivedate");
      Date amortizationDate = leasePartTer.getDate("amortizationdate");
      BigDecimal terminationRate = leasePartTer.getBigDecimal("proportion");

      long befContractId = leasePartTer.getLong(Fa.id("befcontract"));
      DynamicObject befContract = contractMap.get(befContractId);
      // The version stays empty when the before contract is not among the loaded versions.
      String befChangeVersion = "";
      if (befContract != null) {
        befChangeVersion = befContract.getString("version");
      }
      BigDecimal leaseDebtOrigin = leasePartTer.getBigDecimal("leasedebtorigin");
      BigDecimal leaseDebtPresent = leasePartTer.getBigDecimal("leasedebtpresent");
      BigDecimal noConfirmFinCost = leasePartTer.getBigDecimal("noconfirmfincost");

      // A partial termination with no clearing bill gets id 0. One with no change bill gets id 0
      // and an empty bill number.
      long clrBillId = clrBillMap.get(leasePartTerId) == null ? 0L : clrBillMap.get(leasePartTerId);
      long changeBillId = 0L;
      String changeBillNo = "";
      Tuple<Long, String> changeInfo = changeBillMap.get(leasePartTerId);
      if (changeInfo != null) {
        changeBillId = changeInfo.item1;
        changeBillNo = changeInfo.item2;
      }

      setter.addRow(
              leasePartTerId,
              leasePartTerBillNo,
              effectiveDate,
              amortizationDate,
              terminationRate,
              befChangeVersion,
              befContractId,
              clrBillId,
              changeBillNo,
              changeBillId,
              leaseDebtOrigin,
              leaseDebtPresent,
              noConfirmFinCost
      );
    }

    model.batchCreateNewEntryRow("leasepartterentry", setter);
    model.endInit();
  }

  // 查询该合同下所有的部分终止单
  private DynamicObject[] getLeasePartTer(long contractId) {
    String selectFields = Fa.comma(
            "id",
            "billno",
            "effectivedate",
            "amortizationdate",
            "proportion",
            "leasedebtorigin",
            "leasedebtpresent",
            "noconfirmfincost",
            "befcontract"
    );
    QFilter[] filters = {
            new QFilter("leasecontract", "=", contractId),
            new QFilter("billstatus", "=", BillStatus.C.name())
    };
    String orderBy = "auditdate DESC";
    return BusinessDataServiceHelper.load("fa_lease_part_ter", selectFields, filters, orderBy);
  }

  // 查询部分终止单对应的清理单
  private Map<Long, Long> getClearBillInfo(Set<Long> leasePartTerIds) {
    String selectFields = Fa.comma(
            "id",
            "billno",
            "srcbill"
    );
    QFilter[] filters = {
            new QFilter("srcbill", "in", leasePartTerIds)
    };
    DynamicObjectCollection clrBills = QueryServiceHelper.query("fa_clearbill", selectFields, filters);

    Map<Long, Long> clrBillMap = new HashMap<>(8);
    if (clrBills != null && clrBills.size() > 0) {
      for (DynamicObject clrBill : clrBills) {
        clrBillMap.put(clrBill.getLong("srcbill"), clrBill.getLong("id"));
      }
    }
    return clrBillMap;
  }

  // 查询部分终止单对应的变更单信息
  private Map<Long, Tuple<Long, String>> getChangeBillInfo(Set<Long> leasePartTerIds) {
    String selectFields = Fa.comma(
            "id",
            "billno",
            "sourceid"
    );
    QFilter[] filters = {
            new QFilter("sourceid", "in", leasePartTerIds)
    };
    DynamicObjectCollection changeBills = QueryServiceHelper.query("fa_change_dept", selectFields, filters);

    Map<Long, Tuple<Long, String>> changeBillMap = new HashMap<>(8);
    if (changeBills != null && changeBills.size() > 0) {
      for (DynamicObject changeBill : changeBills) {
        changeBillMap.put(
                changeBill.getLong("sourceid"),
                new Tuple<>(changeBill.getLong("id"), changeBill.getString("billno"))
        );
      }
    }
    return changeBillMap;
  }

  /**
   * Loads the audited lease change bills of the contract, newest audit first. The loaded fields
   * include the changeitems collection and the before and after contract references.
   */
  private DynamicObject[] queryAllLeaseChangeBill(long contractId) {
    String selectFields = Fa.comma(
            "id",
            "billno",
            "changeitems",
            "effectivedate",
            "leasecontract",
            "befcontract",
            "aftcontract",
            "auditor",
            "amortizationdate"
    );

    QFilter[] filters = {new QFilter("leasecontract", "=", contractId), new QFilter("billstatus", "=", BillStatus.C.name())};
    return BusinessDataServiceHelper.load("fa_lease_change_bill", selectFields, filters, "auditdate DESC");
  }

  /**
   * Loads every contract version with the given masterid from cache, keyed by primary key. Change
   * and partial-termination rows use it to resolve their befcontract and aftcontract ids.
   */
  private Map<Object, DynamicObject> queryAllContractMap(long contractMasterId) {
    QFilter filter = new QFilter("masterid", "=", contractMasterId);
    return BusinessDataServiceHelper.loadFromCache("fa_lease_contract", filter.toArray());
  }

  /**
   * Collapses the record container only when every source is empty. For example, no source
   * contract, no rent settlement, a bizstatus other than B, and zero change and
   * partial-termination rows give isCollapse = true. Rent settlements are checked with an exists
   * query, while the two entries are checked by their row counts.
   */
  private void setTabCollapse() {
    Object srcContract = this.view.getModel().getValue("srccontract");
    boolean hasSrcContract = srcContract != null;

    Object pk = this.view.getModel().getDataEntity().getPkValue();
    QFilter[] rentSettleFilter = new QFilter[] {
      new QFilter("leasecontract", "=", pk)};
    boolean existsRentSettle = QueryServiceHelper.exists("fa_lease_rent_settle", rentSettleFilter);

    String bizStatus = (String) this.view.getModel().getValue("bizstatus");
    boolean isTermination = LeaseContractBizStatus.B.name().equals(bizStatus);

    int leaseChangeEntryCount = this.view.getModel().getEntryRowCount("leasechangeentry");
    boolean hasLeaseChange = leaseChangeEntryCount > 0;

    int leasePartTerEntryCount = this.view.getModel().getEntryRowCount("leasepartterentry");
    boolean hasLeasePartTer = leasePartTerEntryCount > 0;

    boolean isCollapse = !hasSrcContract && !existsRentSettle && !isTermination && !hasLeaseChange && !hasLeasePartTer;

    Container container = this.view.getControl(BISSINESS_RECORD_AP);
    container.setCollapse(isCollapse);
  }
}
