/*
 * Builds and stores test records through the platform data services: create makes a new record of
 * an entity, add appends an entry row, set applies name/value pairs, and save and load write to
 * and read back from the store.
 */
package kd.scm.ten.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data in the store: records built from field/value pairs. */
public final class TestData {

    private TestData() {
    }

    public static DynamicObject create(String entity, Object... fields) {
        return set(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), fields);
    }

    public static DynamicObject add(DynamicObject bill, String entry, Object... fields) {
        return set(bill.getDynamicObjectCollection(entry).addNew(), fields);
    }

    public static DynamicObject set(DynamicObject data, Object... fields) {
        // Fields alternate name and value. An odd count makes the last read go past the array end,
        // and a name that is not a String fails the cast.
        for (int i = 0; i < fields.length; i += 2) {
            data.set((String) fields[i], fields[i + 1]);
        }
        return data;
    }

    public static DynamicObject save(DynamicObject data) {
        SaveServiceHelper.save(new DynamicObject[] { data });
        return data;
    }

    public static DynamicObject load(DynamicObject data) {
        // Reloads by primary key and entity name, so assertions read stored values rather than the
        // object that was passed in.
        return BusinessDataServiceHelper.loadSingle(data.getPkValue(), data.getDataEntityType().getName());
    }
}
