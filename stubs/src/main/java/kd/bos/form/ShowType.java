// Stand-in for the host platform's kd.bos API: how a shown form opens.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, InContainer
}
