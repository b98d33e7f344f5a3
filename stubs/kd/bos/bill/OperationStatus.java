// Stand-in for the platform's class: whether a form opens to add, edit or view.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
