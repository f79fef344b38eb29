// Stand-in for the host platform's kd.bos API: the grid of an entry; column properties are kept by column key.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class EntryGrid extends Control {

    private final Map<String, Object> columnProperties = new HashMap<>();

    public void setColumnProperty(String columnKey, String property, Object value) {
        columnProperties.put(columnKey + "." + property, value);
    }

    public Object getColumnProperty(String columnKey, String property) {
        return columnProperties.get(columnKey + "." + property);
    }
}
