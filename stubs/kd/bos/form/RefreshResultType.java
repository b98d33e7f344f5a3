// Stand-in for the platform's class: how a pull-to-refresh on the phone ended.
package kd.bos.form;

public enum RefreshResultType {
    Success,
    Fail
}
