// Stand-in for the host platform's database: one in-memory store keyed by entity name. Saved objects are
// kept as deep copies; a nested object of another entity is kept as a reference (entity, id) and read
// back as that entity's current record; enums are kept as their text and dates come back as Timestamps.
package kd.bos.servicehelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final int MAX_DEPTH = 4;
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();
    /** Form ids that are views of another entity, as the metadata resource declares them. */
    private static final Map<String, String> VIEWS = new LinkedHashMap<>();

    private DataStore() {
    }

    /** A reference to a record of another entity, with the snapshot it had when it was saved. */
    private static final class Ref {
        final String entity;
        final Long id;
        final DynamicObject snapshot;

        Ref(String entity, Long id, DynamicObject snapshot) {
            this.entity = entity;
            this.id = id;
            this.snapshot = snapshot;
        }
    }

    public static synchronized void clear() {
        tables = new LinkedHashMap<>();
    }

    /** The store as it is now, for a transaction to go back to. */
    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((name, rows) -> copy.put(name, new LinkedHashMap<>(rows)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = new LinkedHashMap<>();
        ((Map<String, Map<Long, DynamicObject>>) snapshot).forEach((name, rows) -> tables.put(name,
                new LinkedHashMap<>(rows)));
    }

    public static synchronized void addView(String formId, String entity) {
        VIEWS.put(formId.toLowerCase(), entity.toLowerCase());
    }

    public static String entityOf(String formId) {
        String name = formId.toLowerCase();
        return VIEWS.getOrDefault(name, name);
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entityOf(entity), k -> new LinkedHashMap<>());
    }

    /** Gives new objects and entry rows an id, then keeps a deep copy of each. */
    public static synchronized void save(DynamicObject... objects) {
        for (DynamicObject data : objects) {
            if (data == null) {
                continue;
            }
            assignIds(data);
            table(data.getDataEntityType().getName()).put(toLong(data.getPkValue()), store(data));
        }
    }

    public static synchronized void delete(String entity, Object id) {
        table(entity).remove(toLong(id));
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        if (id == null || id.toString().isEmpty()) {
            return null;
        }
        DynamicObject stored = table(entity).get(toLong(id));
        return stored == null ? null : load(stored, 0);
    }

    /** Copies of the records matching every filter, in the order given ("createtime desc") or saved. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : new ArrayList<>(table(entity).values())) {
            DynamicObject data = load(stored, 0);
            if (QFilter.testAll(data, filters)) {
                result.add(data);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> next = Comparator.comparing(d -> (Comparable) sortKey(d.get(words[0])),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                if (words.length > 1 && words[1].toLowerCase().startsWith("desc")) {
                    next = next.reversed();
                }
                order = order == null ? next : order.thenComparing(next);
            }
            result.sort(order);
        }
        return result;
    }

    private static Object sortKey(Object value) {
        if (value instanceof DynamicObject) {
            return sortKey(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return new java.math.BigDecimal(value.toString());
        }
        return value instanceof Comparable ? value : value == null ? null : value.toString();
    }

    private static void assignIds(DynamicObject data) {
        if (data.getPkValue() == null || toLong(data.getPkValue()) == 0L) {
            data.set("id", newId());
        }
        for (String name : data.getPropertyNames()) {
            Object value = data.get(name);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    private static DynamicObject store(DynamicObject data) {
        DynamicObject copy = new DynamicObject(data.getDataEntityType());
        for (String name : data.getPropertyNames()) {
            copy.set(name, storeValue(data.get(name)));
        }
        return copy;
    }

    private static Object storeValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
            for (DynamicObject row : rows) {
                copy.add(store(row));
            }
            return copy;
        }
        if (value instanceof DynamicObject) {
            DynamicObject data = (DynamicObject) value;
            DynamicObject snapshot = store(data);
            if (data.getDataEntityType() instanceof MainEntityType && data.getPkValue() != null) {
                return new Ref(data.getDataEntityType().getName(), toLong(data.getPkValue()), snapshot);
            }
            return snapshot;
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    private static DynamicObject load(DynamicObject stored, int depth) {
        DynamicObject copy = new DynamicObject(stored.getDataEntityType());
        for (String name : stored.getPropertyNames()) {
            Object value = stored.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection loaded = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    loaded.add(load(row, depth));
                }
                value = loaded;
            } else if (value instanceof Ref) {
                Ref ref = (Ref) value;
                DynamicObject current = depth < MAX_DEPTH ? table(ref.entity).get(ref.id) : null;
                value = load(current != null ? current : ref.snapshot, depth + 1);
            } else if (value instanceof DynamicObject) {
                value = load((DynamicObject) value, depth + 1);
            }
            copy.set(name, value);
        }
        return copy;
    }

    public static Long toLong(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null) {
            return null;
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
    }
}
