// Stand-in for the host platform's kd.bos API: the user's answer to a confirm.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
