// Stand-in for the host platform API (kd.bos): where a form is opened.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
