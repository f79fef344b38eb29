// Stand-in for the host platform's kd.bos API: the metadata of a tab control and its pages.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Tab;

public class TabAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> meta = super.createControl();
        List<Map<String, Object>> pages = new ArrayList<>();
        for (ControlAp item : items) {
            pages.add(item.createControl());
        }
        meta.put("items", pages);
        return meta;
    }

    @Override
    public Tab buildRuntimeControl() {
        Tab tab = new Tab();
        tab.setKey(getKey());
        for (ControlAp item : items) {
            tab.getItems().add(item.buildRuntimeControl());
        }
        return tab;
    }
}
