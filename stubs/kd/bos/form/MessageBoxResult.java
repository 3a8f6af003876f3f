// Stand-in for the host platform API (kd.bos): the answer to a confirmation.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
