// Stand-in for the host platform's kd.bos API: the metadata of a tab page.
package kd.bos.metadata.form.container;

public class TabPageAp extends ControlAp {
}
