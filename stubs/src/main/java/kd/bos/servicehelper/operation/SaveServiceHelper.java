// Stand-in for the host platform's kd.bos API: saves data entities in the in-memory store, giving new
// objects and entry rows their ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        DataStore.save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        DataStore.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        DataStore.save(dataEntity);
    }
}
