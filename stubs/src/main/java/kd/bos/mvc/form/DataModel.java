// Stand-in for the host platform's kd.bos API: the data model of an open form: its data entity; setValue fires propertyChanged on the plug-ins,
// and a reference field set with an id holds the loaded record.
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormMetadata;
import kd.bos.servicehelper.DataStore;

public class DataModel implements IDataModel {

    private final FormView view;
    private DynamicObject dataEntity;
    private boolean dataChanged;

    public DataModel(FormView view, Object pk) {
        this.view = view;
        load(pk);
    }

    /** Loads the stored entity with this pk, or a new one. */
    public void load(Object pk) {
        String entity = FormMetadata.entityOf(view.getFormId());
        dataEntity = pk == null ? null : DataStore.find(entity, pk);
        if (dataEntity == null) {
            dataEntity = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry argument is ignored in this stub, which returns the same whole entity
     * either way; the platform's model uses it to decide whether entry rows are loaded too.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = FormMetadata.entryOf(view.getFormId(), key);
        DynamicObject target = entry == null ? dataEntity : dataEntity.getDynamicObjectCollection(entry).get(rowIndex);
        String refEntity = FormMetadata.lookup(view.getFormId(), "refs", key);
        if (refEntity != null && value != null && !(value instanceof DynamicObject)) {
            value = DataStore.find(refEntity, value);
        }
        Object oldValue = target.get(key);
        target.set(key, value);
        dataChanged = true;
        PropertyChangedArgs args = new PropertyChangedArgs(() -> key,
                new ChangeData[] { new ChangeData(rowIndex, target, oldValue, target.get(key)) });
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.propertyChanged(args);
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }
}
