// Stand-in for the platform's class: a view on the phone, which can call the phone's own methods.
package kd.bos.form;

public interface IMobileView extends IFormView {
    void callClientAppMethod(ClientMethod method, Object args);
}
