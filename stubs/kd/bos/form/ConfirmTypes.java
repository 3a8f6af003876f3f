// Stand-in for the host platform API (kd.bos): kinds of confirmation.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
