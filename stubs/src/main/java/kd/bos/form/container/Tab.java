// Stand-in for the host platform's kd.bos API: a tab control; selecting a page tells its listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** Selects a tab page, as the user does. */
    public void selectTab(String tabKey) {
        for (TabSelectListener listener : listeners) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
