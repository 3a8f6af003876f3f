// Stand-in for the host platform API (kd.bos): the status a bill form is opened in.
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
