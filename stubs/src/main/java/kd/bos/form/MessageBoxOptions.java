// Stand-in for the host platform's kd.bos API: the buttons of a confirm.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo
}
