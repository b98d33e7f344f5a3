// Stand-in for the platform's class: opens a mobile form.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
