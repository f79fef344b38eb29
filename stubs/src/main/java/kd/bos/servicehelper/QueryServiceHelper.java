// Stand-in for the host platform's kd.bos API: flat queries over the in-memory store. A row is keyed by
// the selected names; a reference selected plainly gives its id; there is one row per entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.select(entityName, filters, null).isEmpty();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        EntityType rowType = new EntityType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        String[] fields = selectFields.split(",");
        for (DynamicObject data : DataStore.select(entityName, filters, orderBy)) {
            for (DynamicObject entryRow : entryRows(data, fields)) {
                DynamicObject row = new DynamicObject(rowType);
                for (String field : fields) {
                    String[] parts = field.trim().split("\\s+(?i:as)\\s+");
                    String path = parts[0].trim();
                    String key = parts[parts.length - 1].trim();
                    Object value = valueOf(data, entryRow, path);
                    row.set(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(row);
            }
        }
        return result;
    }

    /** The rows of the first entry that a selected field goes through, or the record alone. */
    private static List<DynamicObject> entryRows(DynamicObject data, String[] fields) {
        List<DynamicObject> rows = new ArrayList<>();
        for (String field : fields) {
            String path = field.trim().split("\\s+")[0];
            int dot = path.indexOf('.');
            if (dot > 0 && data.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                rows.addAll((DynamicObjectCollection) data.get(path.substring(0, dot)));
                return rows;
            }
        }
        rows.add(data);
        return rows;
    }

    private static Object valueOf(DynamicObject data, DynamicObject entryRow, String path) {
        int dot = path.indexOf('.');
        if (entryRow != data && dot > 0 && data.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
            return entryRow.get(path.substring(dot + 1));
        }
        return data.get(path);
    }
}
