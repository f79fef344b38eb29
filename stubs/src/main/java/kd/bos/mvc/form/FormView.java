// Stand-in for the host platform's kd.bos API: the host part for an open form. It opens a form from the
// metadata resource and fires its plug-in events in order, runs operations (before/after events, the
// save, submit, unsubmit and refresh work - a refresh reloads and binds again - and the operation
// plug-ins), opens shown forms as live child views, and records what the form showed (custom control
// metadata, notifications, confirms, visibility, enable flags, downloads) so that the host can answer a
// confirm or close a shown form.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormMetadata;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DataStore;

public class FormView implements IFormView {

    /** Every open view by its page id. */
    private static final Map<String, FormView> PAGES = new HashMap<>();

    protected final FormShowParameter parameter;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private DataModel model;

    private final List<String> notifications = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<Map<String, Object>> customControlMetas = new ArrayList<>();
    private String confirmMessage;
    private ConfirmCallBackListener confirmListener;

    protected FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString());
        }
        if (parameter.getAppId() == null) {
            parameter.setAppId(FormMetadata.get(getFormId(), "appid"));
        }
        PAGES.put(parameter.getPageId(), this);
    }

    /** Opens a form (or, for a ListShowParameter, a list) as the host does. */
    public static FormView show(FormShowParameter parameter) {
        FormView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter)
                : new FormView(parameter);
        view.open();
        return view;
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    protected String pluginsKey() {
        return "plugins";
    }

    protected void loadPlugins() {
        IPageCache cache = new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
        for (String className : FormMetadata.list(getFormId(), pluginsKey())) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) FormMetadata.newInstance(className);
            if (plugin != null) {
                plugin.setView(this, cache);
                plugins.add(plugin);
            }
        }
    }

    protected void open() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        model = new DataModel(this, pk);
        loadPlugins();
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        EventObject event = new EventObject(this);
        plugins.forEach(p -> p.loadCustomControlMetas(metas));
        customControlMetas.addAll(metas.getItems());
        plugins.forEach(p -> p.registerListener(event));
        plugins.forEach(p -> p.beforeBindData(event));
        plugins.forEach(p -> p.afterBindData(event));
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            String kind = FormMetadata.lookup(getFormId(), "controls", key);
            if ("tab".equals(kind)) {
                control = new Tab();
            } else if ("entrygrid".equals(kind)) {
                control = new EntryGrid();
            } else if ("billlist".equals(kind)) {
                control = new BillList();
            } else if ("attachment".equals(kind)) {
                AttachmentPanel panel = new AttachmentPanel();
                Object pk = model == null ? null : model.getDataEntity().getPkValue();
                if (pk != null) {
                    panel.getAttachmentData().addAll(AttachmentServiceHelper.getAttachments(getFormId(), pk, key));
                }
                control = panel;
            } else {
                control = new FieldEdit();
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @Override
    public void createControlIndex(List<Control> items) {
        for (Control item : items) {
            controls.put(item.getKey(), item);
            if (item instanceof Container) {
                createControlIndex(((Container) item).getItems());
            }
        }
    }

    /** The operation's type (save, submit, unsubmit, refresh or none) and operation plug-ins. */
    private List<String> operation(String operateKey) {
        List<String> operation = new ArrayList<>(FormMetadata.list(getFormId(), "op." + operateKey));
        if (operation.isEmpty()) {
            operation.add("refresh".equals(operateKey) ? "refresh" : "none");
        }
        return operation;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        OperationResult result = new OperationResult();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        List<String> operation = operation(operateKey);
        runOperation(operateKey, operation.get(0), operation.subList(1, operation.size()), result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /** The data entities an operation works on: the form's own. */
    protected DynamicObject[] operationData() {
        return new DynamicObject[] { model.getDataEntity() };
    }

    protected void runOperation(String operateKey, String type, List<String> opPlugins, OperationResult result) {
        if ("refresh".equals(type)) {
            refresh();
            return;
        }
        DynamicObject[] data = operationData();
        List<AbstractOperationServicePlugIn> services = new ArrayList<>();
        for (String className : opPlugins) {
            AbstractOperationServicePlugIn service = (AbstractOperationServicePlugIn) FormMetadata.newInstance(className);
            if (service != null) {
                services.add(service);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        services.forEach(s -> s.onPreparePropertys(prepare));
        services.forEach(s -> s.onAddValidators(validators));
        ExtendedDataEntity[] extended = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) {
            extended[i] = new ExtendedDataEntity(data[i]);
        }
        for (AbstractValidator validator : validators.getValidators()) {
            validator.initialize(operateKey, extended);
            validator.validate();
            if (!validator.getErrorMessages().isEmpty()) {
                result.setSuccess(false);
                result.setMessage(validator.getErrorMessages().get(0));
                return;
            }
        }
        services.forEach(s -> s.beginOperationTransaction(new BeginOperationTransactionArgs(operateKey, data)));
        if ("submit".equals(type) || "unsubmit".equals(type)) {
            for (DynamicObject dataEntity : data) {
                dataEntity.set("billstatus", "submit".equals(type) ? "B" : "A");
            }
        }
        if (!"none".equals(type)) {
            DataStore.save(data);
            saveAttachments();
            // a new bill, once saved, is open in edit with its pk
            if (parameter instanceof BillShowParameter && OperationStatus.ADDNEW.equals(parameter.getStatus())) {
                ((BillShowParameter) parameter).setPkId(model.getDataEntity().getPkValue());
                parameter.setStatus(OperationStatus.EDIT);
            }
        }
        services.forEach(s -> s.endOperationTransaction(new EndOperationTransactionArgs(operateKey, data)));
    }

    /** Keeps the files of the form's attachment panels in the attachment store. */
    private void saveAttachments() {
        Object pk = model.getDataEntity().getPkValue();
        for (Control control : controls.values()) {
            if (control instanceof AttachmentPanel) {
                AttachmentServiceHelper.upload(getFormId(), pk, control.getKey(),
                        ((AttachmentPanel) control).getAttachmentData());
            }
        }
    }

    /** Reads the form's data entity again from the store and binds it again. */
    protected void refresh() {
        model.load(model.getDataEntity().getPkValue());
        EventObject event = new EventObject(this);
        plugins.forEach(p -> p.beforeBindData(event));
        plugins.forEach(p -> p.afterBindData(event));
    }

    @Override
    public void showForm(FormShowParameter shown) {
        shownForms.add(shown);
        String formId = shown instanceof ListShowParameter ? ((ListShowParameter) shown).getBillFormId()
                : shown.getFormId();
        if (formId != null && FormMetadata.has(formId)) {
            show(shown);
        }
    }

    /** Closes the form last shown with this form id, handing its return data to its close callback. */
    public void closeForm(String formId, Object returnData) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            FormShowParameter shown = shownForms.get(i);
            if (formId.equals(shown.getFormId())) {
                PAGES.remove(shown.getPageId());
                CloseCallBack callBack = shown.getCloseCallBack();
                if (callBack != null) {
                    callBack.getPlugin().closedCallBack(
                            new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
                }
                return;
            }
        }
        throw new IllegalStateException("no form " + formId + " was shown");
    }

    /** Answers the open confirm, as the user does. */
    public void answerConfirm(MessageBoxResult answer) {
        ConfirmCallBackListener listener = confirmListener;
        confirmListener = null;
        confirmMessage = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), answer));
    }

    @Override
    public void showTipNotification(String message) {
        // This stub only appends the message to a list, and tip, error and success messages land
        // in the same list untold apart; the platform shows each kind to the user as its own
        // notification.
        notifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        // This stub only records the message and listener and ignores the options and types; the
        // platform shows the user a dialog with those buttons, and here the answer comes only from
        // answerConfirm.
        confirmMessage = message;
        confirmListener = listener;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    /**
     * An empty body in this stub, unlike the platform, where updateView refreshes that control on
     * the client page.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void download(String url) {
        // This stub only records the URL; on the platform the user's browser downloads the file at
        // that URL.
        downloads.add(url);
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    /** The control metadata the plug-ins added when the form opened (maps with id and items). */
    public List<Map<String, Object>> getCustomControlMetas() {
        return customControlMetas;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    public List<String> getDownloads() {
        return downloads;
    }

    public String getPageCacheValue(String key) {
        return pageCache.get(key);
    }
}
