/*
 * The task split rule of one inventory-scheme row, as it travels as JSON between the scheme form
 * and the fa_inventory_taskrule dialog: the rule's name, its split fields as a comma list and one
 * row per task.
 */
package kd.fi.fa.constants;

import java.util.ArrayList;
import java.util.List;

public class InventoryTaskRule {

    /** 拆分规则名称 */
    private String rulename;

    /** 拆分字段，逗号分隔 */
    private String splitfields;

    /** 拆分任务行 */
    private List<InventoryTaskRuleRow> entryRows = new ArrayList<>();

    public InventoryTaskRule() {
    }

    public String getRulename() {
        return rulename;
    }

    public void setRulename(String rulename) {
        this.rulename = rulename;
    }

    public String getSplitfields() {
        return splitfields;
    }

    public void setSplitfields(String splitfields) {
        this.splitfields = splitfields;
    }

    public List<InventoryTaskRuleRow> getEntryRows() {
        return entryRows;
    }

    public void setEntryRows(List<InventoryTaskRuleRow> entryRows) {
        this.entryRows = entryRows;
    }
}
