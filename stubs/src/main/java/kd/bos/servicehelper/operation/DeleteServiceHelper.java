// Stand-in for the host platform's kd.bos API: deletes the stored records that match the filters.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject data : DataStore.select(entityName, filters, null)) {
            DataStore.delete(entityName, data.getPkValue());
            count++;
        }
        return count;
    }
}
