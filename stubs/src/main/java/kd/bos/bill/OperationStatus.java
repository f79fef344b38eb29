// Stand-in for the host platform's kd.bos API: the status a bill is opened in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
