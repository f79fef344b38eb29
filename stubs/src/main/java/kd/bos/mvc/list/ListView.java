// Stand-in for the host platform's kd.bos API: the host part for an open list. It fires
// filterContainerInit (with the filter panel's common columns from the metadata), setFilter with the
// filter panel's filters, beforeCreateListDataProvider, reads the rows through the data provider and
// fires afterBindData; operations run on the selected rows, and those declared to need one refuse none.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class ListView extends FormView implements IListView {

    private static final int PAGE_SIZE = 20;

    private final List<QFilter> filterPanel = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<Long> selectedMainOrgIds = new ArrayList<>();
    private FilterContainerInitArgs filterContainer;
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public ListView(ListShowParameter parameter) {
        super(parameter);
        if (parameter.getFormId() == null) {
            parameter.setFormId(parameter.getBillFormId());
            parameter.setAppId(FormMetadata.get(getFormId(), "appid"));
        }
    }

    @Override
    protected String pluginsKey() {
        return "listplugins";
    }

    @Override
    protected void open() {
        loadPlugins();
        BillEntityType type = new BillEntityType(FormMetadata.entityOf(getFormId()));
        type.setAppId(getFormShowParameter().getAppId());
        ((BillList) getControl("billlistap")).setEntityType(type);
        EventObject event = new EventObject(this);
        plugins.forEach(p -> p.registerListener(event));
        filterContainer = new FilterContainerInitArgs();
        for (String field : FormMetadata.list(getFormId(), "filtercolumns")) {
            filterContainer.getCommonFilterColumns().add(new FilterColumn(field));
        }
        listPlugins().forEach(p -> p.filterContainerInit(filterContainer));
        refresh();
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> result = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                result.add((AbstractListPlugin) plugin);
            }
        }
        return result;
    }

    /** Reads the list's rows again under the filter panel's filters. */
    @Override
    protected void refresh() {
        SetFilterEvent filterEvent = new SetFilterEvent(new ArrayList<>(filterPanel));
        listPlugins().forEach(p -> p.setFilter(filterEvent));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs();
        listPlugins().forEach(p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
                : providerArgs.getListDataProvider();
        provider.setQuery(FormMetadata.entityOf(getFormId()), filterEvent.getQFilters().toArray(new QFilter[0]));
        rows = provider.getData(0, PAGE_SIZE);
        EventObject event = new EventObject(this);
        plugins.forEach(p -> p.afterBindData(event));
    }

    /** An operation that works on selected rows is refused with a tip, before any plug-in event, when none is. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        if (selectedRows.isEmpty() && FormMetadata.list(getFormId(), "selectrows").contains(operateKey)) {
            showTipNotification("请选择要执行的数据。");
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            return result;
        }
        return super.invokeOperation(operateKey);
    }

    /** The operation runs on the selected records. */
    @Override
    protected DynamicObject[] operationData() {
        List<DynamicObject> data = new ArrayList<>();
        for (Object pk : selectedRows.getPrimaryKeyValues()) {
            data.add(DataStore.find(FormMetadata.entityOf(getFormId()), pk));
        }
        return data.toArray(new DynamicObject[0]);
    }

    /** Sets the filter panel's filters, as the user does; they apply on the next refresh. */
    public void setFilterPanel(QFilter... filters) {
        filterPanel.clear();
        filterPanel.addAll(Arrays.asList(filters));
    }

    /** Selects rows by their primary keys, as the user does. */
    public void selectRows(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    public void setSelectedMainOrgIds(List<Long> orgIds) {
        selectedMainOrgIds = orgIds;
    }

    /** Opens the filter panel's picker of a field, as the user does, giving the event the plug-ins saw. */
    public BeforeFilterF7SelectEvent openFilterPicker(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(fieldName);
        listPlugins().forEach(p -> p.filterContainerBeforeF7Select(event));
        return event;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public FilterContainerInitArgs getFilterContainer() {
        return filterContainer;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    @Override
    public List<Long> getSelectedMainOrgIds() {
        return selectedMainOrgIds;
    }
}
