// Stand-in for the platform's class: the kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
