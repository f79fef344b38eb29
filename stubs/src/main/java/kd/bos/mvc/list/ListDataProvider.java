// Stand-in for the host platform's kd.bos API: reads a page of a list's rows: the list's entity under its filters.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class ListDataProvider {

    private String entityName;
    private QFilter[] filters;

    /** Set by the list before it reads. */
    public void setQuery(String entityName, QFilter[] filters) {
        this.entityName = entityName;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = DataStore.select(entityName, filters, "createtime desc");
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())));
        return page;
    }
}
