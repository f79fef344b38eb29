// Stand-in for the host platform's kd.bos API: listens for tab selection.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent event);
}
