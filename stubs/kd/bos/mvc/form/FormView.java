// Stand-in for the platform's class: the view of an open form. The host's part: it fires the
// platform's events to the form's plug-ins, offers the user's actions (click, toolbar item,
// operation, F7, custom event, row delete, confirm answer) and keeps what a user would see.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.exception.KDBizException;
import kd.bos.form.ClientMethod;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.StoreQuery;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
            "kd.bos.form.field.", "kd.bos.form.cardentry.", "kd.bos.list.", "kd.bos.filter.", "kd.bos.form."};

    protected FormShowParameter parameter;
    protected JSONObject config = new JSONObject();
    protected AbstractFormDataModel model;
    protected FormView parent;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();

    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, String> texts = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> clientActions = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;
    private boolean scannerOpen;
    private PreOpenFormEventArgs openCancel;

    // ---- opening (the host's open sequence) ----

    /** Sets the view up for a form; the session manager calls this, then open(). */
    public void init(FormShowParameter parameter, JSONObject config, FormView parent, AbstractFormDataModel model) {
        this.parameter = parameter;
        this.config = config;
        this.parent = parent;
        this.model = model;
        model.setChangeListener(e -> request(() -> fire(p -> p.propertyChanged(e))));
        model.setRowDefaults(row -> applyDefaults(entryFields(config, row.getDynamicObjectType().getName()), row));
        for (String name : configNames("plugins")) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
    }

    /** Fires registerListener, preOpenForm, initialize, then new/load, then the bind events. */
    public void open() {
        if (!startOpen()) {
            return;
        }
        Object pk = parameter.getPkId();
        if (pk != null && model.load(pk)) {
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            newData();
        }
        bind();
    }

    /** registerListener, preOpenForm (a cancel ends the opening: false), initialize. */
    protected boolean startOpen() {
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            cancelOpen(pre);
            return false;
        }
        fire(AbstractFormPlugin::initialize);
        return true;
    }

    protected void newData() {
        BizDataEventArgs args = new BizDataEventArgs(this);
        fire(p -> p.createNewData(args));
        if (args.getDataEntity() instanceof DynamicObject) {
            model.setDataEntity((DynamicObject) args.getDataEntity());
        } else {
            model.createNewData();
            applyDefaults(config.getJSONObject("fields"), model.getDataEntity());
        }
        model.setDataChanged(false);
        if (args.isFireAfterCreateNewData()) {
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
    }

    /** Field defaults named in the metadata file ("default"; "@org" is the current org), given to a new record or row. */
    private static void applyDefaults(JSONObject fields, DynamicObject obj) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object spec = fields.get(key);
            if (spec instanceof JSONObject && ((JSONObject) spec).containsKey("default")) {
                Object value = ((JSONObject) spec).get("default");
                // "@org": the current org (none when no org is set), as the platform gives createorg
                long org = RequestContext.get().getOrgId();
                obj.set(key, "@org".equals(value) ? (org == 0L ? null : org) : value);
            }
        }
    }

    /** The fields of an entry of the metadata file, under whichever entry it hangs (null when it names none). */
    private static JSONObject entryFields(JSONObject cfg, String entry) {
        JSONObject entries = cfg.getJSONObject("entries");
        for (String key : entries == null ? new ArrayList<String>() : entries.keySet()) {
            JSONObject found = key.equals(entry) ? entries.getJSONObject(key).getJSONObject("fields")
                    : entryFields(entries.getJSONObject(key), entry);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected void bind() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    /** Fires an event to every plug-in of the form, in order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractFormPlugin) {
                event.accept((AbstractFormPlugin) p);
            }
        }
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public JSONObject getConfig() {
        return config;
    }

    /** The names a list of the form's metadata gives ("plugins", "columns", "filters"); none when it has no such list. */
    public List<String> configNames(String key) {
        return config.getJSONArray(key) == null ? new ArrayList<>() : config.getJSONArray(key).toJavaList(String.class);
    }

    /** A plug-in refused the opening: the form stays unopened, and the form it names instead opens. */
    protected void cancelOpen(PreOpenFormEventArgs pre) {
        openCancel = pre;
        if (pre.getCancelFormShowParameter() != null) {
            SessionManager.getCurrent().open(pre.getCancelFormShowParameter(), parent);
        }
    }

    /** The preOpenForm cancel, when a plug-in refused the opening. */
    public PreOpenFormEventArgs getOpenCancel() {
        return openCancel;
    }

    // ---- IFormView ----

    public String getPageId() {
        return parameter.getPageId();
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    public IDataModel getModel() {
        return model;
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public void cacheFormShowParameter() {
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        JSONObject names = config.getJSONObject("controls");
        String name = names == null ? null : names.getString(key);
        Control control = null;
        if (name != null) {
            for (String pkg : name.contains(".") ? new String[]{""} : CONTROL_PACKAGES) {
                try {
                    control = (Control) Class.forName(pkg + name).getDeclaredConstructor().newInstance();
                    break;
                } catch (ReflectiveOperationException ignored) {
                    // try the next package
                }
            }
            if (control == null) {
                throw new IllegalStateException("no stand-in control class " + name);
            }
        } else {
            IDataEntityProperty prop = model.getProperty(key);
            control = prop instanceof IBasedataField ? new BasedataEdit() : new Control();
        }
        control.setKey(key);
        control.setView(this);
        return control;
    }

    public Control getRootControl() {
        return getControl(getFormId());
    }

    public IFormView getParentView() {
        return parent;
    }

    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type.isInstance(pageCache)) {
            return (T) pageCache;
        }
        if (type == IClientViewProxy.class) {
            // the client proxy's actions are kept with the others the user's browser gets
            return (T) (IClientViewProxy) (name, param) -> clientActions.add(name + ":" + JSON.toJSONString(param));
        }
        return null;
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    public void updateView() {
    }

    private final List<String> updatedKeys = new ArrayList<>();

    /** The control is shown again with the model's current value. */
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    /** The keys redisplayed on request (updateView(key)), in order. */
    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    public void updateView(String key, int row) {
    }

    public void updateControlMetadata(String key, Map<String, Object> meta) {
        controlMetadata.put(key, meta);
    }

    public void showForm(FormShowParameter child) {
        child.setParentPageId(getPageId());
        child.setParentFormId(getFormId());
        shownForms.add(child);
        SessionManager.getCurrent().open(child, this);
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        fire(AbstractFormPlugin::destory);
        if (parent != null && parameter.getCloseCallBack() != null) {
            parent.closedCallBack(parameter.getCloseCallBack(), this, returnData);
        }
    }

    /** A form this view opened closes: the callback's plug-in (named, or found by class) hears the data. */
    private void closedCallBack(CloseCallBack callBack, FormView closing, Object data) {
        Object target = callBack.getPlugin();
        for (IFormPlugin p : plugins) {
            if (target == null && p.getClass().getName().equals(callBack.getClassName())) {
                target = p;
            }
        }
        if (target instanceof AbstractFormPlugin) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) target;
            request(() -> plugin.closedCallBack(new ClosedCallBackEvent(closing, callBack.getActionId(), data)));
        }
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation (which may cancel), the operation, then afterDoOperation. */
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = createOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        runOperation(operateKey, result);
        request(() -> fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, operateKey, result))));
        return result;
    }

    protected FormOperate createOperate(String operateKey, OperateOption option) {
        JSONObject operations = config.getJSONObject("operations");
        if (operations != null && "donothing".equals(operations.getString(operateKey))) {
            // an operation the metadata declares of type donothing: only the plug-ins act on it
            return new Donothing(operateKey, option);
        }
        if ("save".equals(operateKey)) {
            return new Save(operateKey, option);
        }
        return "new".equals(operateKey) ? new New(operateKey, option) : new AbstractOperate(operateKey, option);
    }

    /** The platform's side of the standard operations; any other operation does nothing here. */
    protected void runOperation(String key, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        boolean hasStatus = model.getDataEntityType().getProperty("billstatus") != null;
        switch (key) {
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
                if (hasStatus) {
                    data.set("billstatus", "submit".equals(key) ? "B" : "audit".equals(key) ? "C" : "A");
                }
                // fall through: the new status is saved
            case "save":
                DataStore.get().save(data);
                result.getSuccessPkIds().add(data.getPkValue());
                model.setDataChanged(false);
                break;
            case "delete":
                DataStore.get().delete(model.getDataEntityType().getName(), data.getPkValue());
                break;
            case "refresh":
                if (model.load(data.getPkValue())) {
                    fire(p -> p.afterLoadData(new EventObject(this)));
                }
                bind();
                break;
            case "new":
                newData();
                bind();
                break;
            default:
                break;
        }
    }

    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    public void showOperationResult(OperationResult result) {
        messages.add("result: " + result.getMessage());
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add("confirm: " + message);
        pendingConfirm = listener;
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    public void sendFormAction(IFormView view) {
        clientActions.add("sendFormAction:" + view.getPageId());
    }

    public void executeClientCommand(String command, Object... args) {
        clientActions.add(command + ":" + JSON.toJSONString(args));
        scannerOpen |= "callAPPApi".equals(command) && args != null && args.length > 0 && args[0] != null
                && ClientMethod.ScanQRCode.getValue().equals(JSONObject.parseObject(JSON.toJSONString(args[0])).getString("method"));
    }

    /** A method of the phone app that a mobile view calls (the scanner); recorded. */
    public void callClientAppMethod(ClientMethod method, Object args) {
        clientActions.add("callClientAppMethod:" + method.getValue());
        scannerOpen |= method == ClientMethod.ScanQRCode;
    }

    public boolean isScannerOpen() {
        return scannerOpen;
    }

    /**
     * The phone's scanner reads a barcode: the page gets the custom event the app sends. Only a
     * page that started the scanner gets a result.
     */
    public void scan(String barcode) {
        if (!scannerOpen) {
            throw new IllegalStateException("the page has not started the scanner");
        }
        scannerOpen = false;
        JSONObject args = new JSONObject();
        args.put("qrcode_str", barcode);
        customEvent(getFormId(), ClientMethod.ScanQRCode.getValue(), args.toJSONString());
    }

    /** The user types into a search box: its text changes and its listeners hear it. */
    public void searchText(String key, String text) {
        getTexts().put(key, text);
        request(() -> tellListeners(key, MobileSearchTextChangeListener.class, l -> l.click(new MobileSearchTextChangeEvent(getControl(key), text))));
    }

    public void openUrl(String url) {
        clientActions.add("openUrl:" + url);
    }

    // ---- the user's actions, as the host delivers them ----

    /**
     * One request of the user's: a business exception that a plug-in throws ends it and is shown
     * as an error, as the platform shows it. True when the request ran to its end.
     */
    protected boolean request(Runnable action) {
        try {
            action.run();
            return true;
        } catch (KDBizException ex) {
            showErrorNotification(ex.getMessage());
            return false;
        }
    }

    /** The listeners of one kind registered on a control hear an action of the user, in order. */
    protected <L> void tellListeners(String key, Class<L> kind, Consumer<L> action) {
        for (Object l : new ArrayList<>(getControl(key).getListeners())) {
            if (kind.isInstance(l)) {
                action.accept(kind.cast(l));
            }
        }
    }

    /** A click on a control: its click listeners hear it. */
    public void click(String key) {
        request(() -> {
            tellListeners(key, ClickListener.class, l -> l.beforeClick(new BeforeClickEvent(getControl(key))));
            tellListeners(key, ClickListener.class, l -> l.click(new EventObject(getControl(key))));
        });
    }

    /** A click on a toolbar item: the toolbar's item listeners hear it. */
    public void itemClick(String toolbarKey, String itemKey) {
        request(() -> tellListeners(toolbarKey, ItemClickListener.class, l -> l.itemClick(new ItemClickEvent(getControl(toolbarKey), itemKey, itemKey))));
    }

    /**
     * Opens the picker of a basedata field (row -1 for a header field): the field's F7 listeners
     * may narrow or cancel it. Returns the picker's parameter, or null when cancelled.
     */
    public ListShowParameter f7(String key, int row) {
        IDataEntityProperty prop = model.getProperty(key);
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(prop instanceof IBasedataField ? ((IBasedataField) prop).getBaseEntityId() : null);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(getControl(key), row, lsp);
        if (!request(() -> tellListeners(key, BeforeF7SelectListener.class, l -> l.beforeF7Select(evt))) || evt.isCancel()) {
            return null;
        }
        lsp.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
        shownForms.add(lsp);
        return lsp;
    }

    /**
     * The user picks records in a basedata field's picker (row -1 for a header field): the value
     * is set, then the field's after-F7 listeners hear it.
     */
    public void selectF7(String key, int row, Object pk) {
        if (row < 0) {
            model.setValue(key, pk);
        } else {
            model.setValue(key, pk, row);
        }
        request(() -> tellListeners(key, AfterF7SelectListener.class, l -> l.afterF7Select(new AfterF7SelectEvent(getControl(key)))));
    }

    /** The ids a picker or list offers: the records of its entity that pass its filters. */
    public static List<Object> candidates(ListShowParameter lsp) {
        List<Object> ids = new ArrayList<>();
        QFilter[] filters = lsp.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        StoreQuery.records(lsp.getBillFormId(), filters).forEach(o -> ids.add(o.getPkValue()));
        return ids;
    }

    /**
     * The user picks records (by primary key) in a picker or list this view opened with a close
     * callback, and confirms: the callback's plug-in hears the selected rows (none: an empty selection).
     */
    public void pickRows(FormShowParameter shown, Object... pks) {
        closedCallBack(shown.getCloseCallBack(), this, selectedRows(pks));
    }

    /** The rows of a list or picker that the user selects, by primary key. */
    protected static ListSelectedRowCollection selectedRows(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    /**
     * A later request of the page: the platform serves each request with freshly registered
     * listeners, so the controls' listeners are dropped and registerListener fires again on the
     * data the page now holds (the plug-in objects themselves are kept here).
     */
    public void nextRequest() {
        for (Control control : controls.values()) {
            control.getListeners().clear();
        }
        fire(p -> p.registerListener(new EventObject(this)));
    }

    /** A custom event from the client (the phone's scan result, a shortcut key). */
    public void customEvent(String key, String eventName, String eventArgs) {
        request(() -> fire(p -> p.customEvent(new CustomEventArgs(this, key, eventName, eventArgs))));
    }

    /** The user switches a tab container to one of its tabs: the container's tab listeners hear it. */
    public void selectTab(String tabContainerKey, String tabKey) {
        request(() -> tellListeners(tabContainerKey, TabSelectListener.class, l -> l.tabSelected(new TabSelectEvent(getControl(tabContainerKey), tabKey))));
    }

    /** The user clicks a cell of an entry grid: the grid's cell click listeners hear it. */
    public void cellClick(String gridKey, String fieldKey, int row) {
        request(() -> tellListeners(gridKey, CellClickListener.class, l -> l.cellClick(new CellClickEvent(getControl(gridKey), fieldKey, row))));
    }

    /** The user deletes entry rows: beforeDeleteRow may refuse; then afterDeleteRow. */
    public boolean deleteRows(String entry, int... rows) {
        EntryProp prop = (EntryProp) model.getProperty(entry);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(this, prop, rows);
        if (!request(() -> fire(p -> p.beforeDeleteRow(before))) || before.isCancel()) {
            return false;
        }
        model.deleteEntryRows(entry, rows);
        request(() -> fire(p -> p.afterDeleteRow(new AfterDeleteRowEventArgs(this, prop, rows))));
        return true;
    }

    /**
     * An import of source rows (field to value; a basedata value is a map such as {"number": x},
     * an entry is a list of such maps): initImportData, then per row a new bill, beforeImportData,
     * the basedata lookup with queryImportBasedata, the values, afterImportData and the save.
     * Returns the cancel messages by row.
     */
    public Map<Integer, List<String>> importData(List<Map<String, Object>> rows, Map<String, Object> option) {
        InitImportDataEventArgs init = new InitImportDataEventArgs(this, rows, option);
        fire(p -> p.initImportData(init));
        Map<Integer, List<String>> messages = new LinkedHashMap<>(init.getCancelMessages());
        model.setFromImport(true);
        for (int i = 0; i < rows.size(); i++) {
            if (messages.containsKey(i)) {
                continue;
            }
            Map<String, Object> row = rows.get(i);
            row.putIfAbsent("rowNum", i);
            newData();
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(this, row, option, messages);
            try {
                fire(p -> p.beforeImportData(before));
            } catch (KDBizException ex) {
                // the platform rejects the row with the exception's message
                messages.computeIfAbsent(i, k -> new ArrayList<>()).add(ex.getMessage());
                continue;
            }
            if (before.isCancel()) {
                continue;
            }
            Map<BasedataItem, List<Object>> search = new LinkedHashMap<>();
            row.forEach((key, value) -> {
                BasedataItem item = item(model.getDataEntityType().getProperty(key), value);
                if (item != null) {
                    // a field marked "importLookup": false is one the platform's lookup finds
                    // nothing for: its result comes back empty for the plug-ins to resolve
                    Object spec = config.getJSONObject("fields") == null ? null : config.getJSONObject("fields").get(key);
                    boolean none = spec instanceof JSONObject && Boolean.FALSE.equals(((JSONObject) spec).getBoolean("importLookup"));
                    search.put(item, none ? new ArrayList<>() : lookup(item));
                }
            });
            fire(p -> p.queryImportBasedata(new QueryImportBasedataEventArgs(this, search)));
            model.beginInit();
            fill(model.getDataEntity(), row, search);
            model.endInit();
            ImportDataEventArgs after = new ImportDataEventArgs(this, row, option, messages);
            fire(p -> p.afterImportData(after));
            if (!after.isCancel()) {
                DataStore.get().save(model.getDataEntity());
            }
        }
        model.setFromImport(false);
        return messages;
    }

    private static BasedataItem item(IDataEntityProperty prop, Object value) {
        if (!(prop instanceof BasedataProp) || !(value instanceof Map) || ((Map<?, ?>) value).isEmpty()) {
            return null;
        }
        Map.Entry<?, ?> key = ((Map<?, ?>) value).entrySet().iterator().next();
        return new BasedataItem(((BasedataProp) prop).getBaseEntityId(), String.valueOf(key.getKey()), String.valueOf(key.getValue()));
    }

    /** The platform's lookup of an imported basedata value: the ids of the records that match it. */
    private static List<Object> lookup(BasedataItem item) {
        return new ArrayList<>(QueryServiceHelper.queryPrimaryKeys(item.getEntityNumber(),
                new QFilter(item.getSearchKey(), "=", item.getSearchValue()).toArray(), null, -1));
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> row, Map<BasedataItem, List<Object>> search) {
        row.forEach((key, value) -> {
            IDataEntityProperty prop = obj.getDynamicObjectType().getProperty(key);
            BasedataItem item = item(prop, value);
            if (item != null) {
                List<Object> ids = search.containsKey(item) ? search.get(item) : lookup(item);
                obj.set(key, ids.isEmpty() ? null : ids.get(0));
            } else if (prop instanceof EntryProp && value instanceof List) {
                for (Object line : (List<Object>) value) {
                    DynamicObject entryRow = obj.getDynamicObjectCollection(key).addNew();
                    fill(entryRow, (Map<String, Object>) line, search);
                }
            } else if (prop != null) {
                obj.set(key, value);
            }
        });
    }

    /**
     * The user fills an entry field down from one row: beforeBatchFillEntry may narrow the rows;
     * every other row that passes gets the row's value.
     */
    public void batchFill(String key, int fromRow) {
        IDataEntityProperty prop = model.getProperty(key);
        Object value = model.getValue(key, fromRow);
        BeforeBatchFillEntryArgs args = new BeforeBatchFillEntryArgs(this);
        fire(p -> p.beforeBatchFillEntry(args));
        String entry = ((DynamicObjectType) prop.getParent()).getName();
        for (int r = 0; r < model.getEntryRowCount(entry); r++) {
            if (r != fromRow && args.getPredicate().test(new BeforeBatchFillEntryArgs.RowItem(prop, r))) {
                model.setValue(key, value, r);
            }
        }
    }

    /** The user answers the confirm box shown last. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, result.name());
        if (listener.getPlugin() instanceof AbstractFormPlugin) {
            request(() -> ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(evt));
        } else {
            request(() -> fire(p -> p.confirmCallBack(evt)));
        }
    }

    // ---- what the user sees ----

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public boolean isEnabled(String key, int row) {
        Boolean b = enabled.get(key + "#" + row);
        return b != null ? b : isEnabled(key);
    }

    public Map<String, String> getTexts() {
        return texts;
    }

    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The form opened last from this view. */
    public FormShowParameter getLastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    public List<String> getClientActions() {
        return clientActions;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "-" + getFormId() + "{visible=" + visible + ", enabled=" + enabled + ", texts=" + texts + ", messages=" + messages
                + ", shown=" + shownForms.stream().map(FormShowParameter::getFormId).toList() + "}";
    }
}
