// Stand-in for the platform's class: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewWindow, InContainer, NonModal, Floating, NewTabPage, InCurrentForm, ModalInCurrentForm, IFrame
}
