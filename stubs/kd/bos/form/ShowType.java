// Stand-in for the host platform's form show types (kd.bos), written from its callers.
package kd.bos.form;

public enum ShowType {
    Default, Modal, NonModal, Floating, InContainer, InCurrentForm, MainNewTabPage, NewTabPage, NewWindow, NewBrowserPage,
    ConfirmModal, IFrame;
}
