// Stand-in for the host platform's kd.bos API: an entity or entry type, known only by its name (no
// schema is needed); its entries are made on demand, and an unsaved record's id reads 0.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class EntityType {

    private final String name;
    private final Map<String, EntityType> entities = new HashMap<String, EntityType>() {
        private static final long serialVersionUID = 1L;

        @Override
        public EntityType get(Object key) {
            return computeIfAbsent(String.valueOf(key).toLowerCase(), EntityType::new);
        }
    };

    public EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, EntityType> getAllEntities() {
        return entities;
    }

    /** What an unset field reads: the primary key is a long that reads 0 until the record is saved. */
    public Object getDefaultValue(String field) {
        return "id".equals(field) ? 0L : null;
    }
}
