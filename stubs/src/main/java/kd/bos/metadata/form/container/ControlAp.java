// Stand-in for the host platform's kd.bos API: the design-time metadata of a control: key, id, name and hidden flag, built into a runtime control.
package kd.bos.metadata.form.container;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp {

    private String key;
    private String id;
    private LocaleString name;
    private boolean hidden;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** The control's metadata as the client gets it. */
    public Map<String, Object> createControl() {
        Map<String, Object> meta = new HashMap<>();
        meta.put("id", id);
        meta.put("key", key);
        meta.put("name", name == null ? null : name.getLocaleValue());
        meta.put("hidden", hidden);
        return meta;
    }

    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(key);
        return control;
    }
}
