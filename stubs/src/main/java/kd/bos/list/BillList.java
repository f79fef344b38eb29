// Stand-in for the host platform's kd.bos API: the grid of a list, bound to the entity it lists.
package kd.bos.list;

import kd.bos.entity.EntityType;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private EntityType entityType;

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }
}
