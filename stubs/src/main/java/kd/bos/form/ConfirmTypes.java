// Stand-in for the host platform's kd.bos API: the kind of a confirm.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
