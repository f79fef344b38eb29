// Stand-in for the host platform's kd.bos API: a schemaless data entity. A property exists once it is
// set, names are case-insensitive, and unset reads give the host's field defaults (see EntityType).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityType;

/**
 * Keeps set values in a map keyed by lower-cased name and stores an enum as its text. An unset
 * plain name falls back to the type's default. A dotted name such as entry.qty walks nested
 * objects, takes the first row of any collection it meets, and gives null once the path leaves
 * objects.
 */
public class DynamicObject extends DataEntityBase {

    private final EntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(EntityType type) {
        this.type = type;
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    /** The names of the properties set so far, in lower case. */
    public Collection<String> getPropertyNames() {
        return values.keySet();
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name.toLowerCase());
    }

    public void set(String name, Object value) {
        values.put(name.toLowerCase(), textOfEnum(value));
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        if (key.indexOf('.') < 0) {
            return type == null ? null : type.getDefaultValue(key);
        }
        Object current = this;
        for (String part : key.split("\\.")) {
            if (current instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) current;
                current = rows.isEmpty() ? null : rows.get(0);
            }
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            current = ((DynamicObject) current).get(part);
        }
        return current;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null || value.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        // An unset entry name makes an empty collection and stores it, so later reads and addNew()
        // rows share it.
        DynamicObjectCollection rows = new DynamicObjectCollection(type == null ? new EntityType(name)
                : type.getAllEntities().get(name.toLowerCase()), this);
        values.put(name.toLowerCase(), rows);
        return rows;
    }

    /** An enum is kept as its text: getValue(), else getVal(), else its name. */
    static Object textOfEnum(Object value) {
        if (!(value instanceof Enum)) {
            return value;
        }
        for (String getter : new String[] { "getValue", "getVal" }) {
            try {
                return String.valueOf(value.getClass().getMethod(getter).invoke(value));
            } catch (ReflectiveOperationException e) {
                // try the next getter
            }
        }
        return ((Enum<?>) value).name();
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
