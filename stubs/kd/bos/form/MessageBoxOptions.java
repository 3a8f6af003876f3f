// Stand-in for the host platform API (kd.bos): the buttons of a confirmation.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo
}
