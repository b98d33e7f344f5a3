// Stand-in for the platform's class: the buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel, None
}
