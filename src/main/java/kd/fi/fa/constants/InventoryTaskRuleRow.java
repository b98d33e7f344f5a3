/*
 * One task of an inventory task split rule: the split-field values that select its assets (field
 * name to comma-separated ids), the person who counts them, the task's status and its 1..n number
 * within the scheme row (null for a task the dialog has just added).
 */
package kd.fi.fa.constants;

import java.util.LinkedHashMap;

public class InventoryTaskRuleRow {

    /** 拆分字段 -> 逗号分隔的基础资料id */
    private LinkedHashMap<String, String> splitFieldMap = new LinkedHashMap<>();

    /** 盘点人id */
    private Long inventperson;

    /** 任务状态 */
    private String taskStatus;

    /** 任务序号 */
    private Long taskId;

    public InventoryTaskRuleRow() {
    }

    public LinkedHashMap<String, String> getSplitFieldMap() {
        return splitFieldMap;
    }

    public void setSplitFieldMap(LinkedHashMap<String, String> splitFieldMap) {
        this.splitFieldMap = splitFieldMap;
    }

    public Long getInventperson() {
        return inventperson;
    }

    public void setInventperson(Long inventperson) {
        this.inventperson = inventperson;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }
}
