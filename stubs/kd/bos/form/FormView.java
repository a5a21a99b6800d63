// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A form's view: keeps what the plug-ins tell it, and holds the host's part that opens forms and acts as the user.
 */
public class FormView implements IFormView {
    private static final Map<String, FormView> VIEWS = new HashMap<>();

    private final FormShowParameter parameter;
    private final List<IFormPlugin> plugins;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private AbstractFormDataModel model;
    private OperationStatus status;
    private final List<String> confirms = new ArrayList<>();
    private ConfirmCallBackListener confirmListener;

    private FormView(FormShowParameter parameter, IFormPlugin[] plugins) {
        this.parameter = parameter;
        this.plugins = List.of(plugins);
        VIEWS.put(parameter.getPageId(), this);
        this.plugins.forEach(plugin -> plugin.setView(this));
    }

    /** Opens a new bill: a header with the field defaults, no rows. */
    public static FormView openNew(FormShowParameter p, IFormPlugin... plugins) {
        DynamicObject data = new DynamicObject(EntityMetadataCache.getDataEntityType(p.getFormId()));
        return open(p, data, IFormPlugin::afterCreateNewData, plugins);
    }

    /** Opens a stored bill; the model holds the bill itself. */
    public static FormView openExisting(FormShowParameter p, DynamicObject bill, IFormPlugin... plugins) {
        return open(p, bill, (plugin, e) -> { }, plugins);
    }

    /** Opens a copy of a bill: values and rows copied, references shared; a new bill, so billstatus is the default. */
    public static FormView openCopy(FormShowParameter p, DynamicObject bill, IFormPlugin... plugins) {
        DynamicObject copy = copy(bill, EntityMetadataCache.getDataEntityType(p.getFormId()));
        return open(p, copy, IFormPlugin::afterCopyData, plugins);
    }

    /** Opens a list: no model, only preOpenForm and registerListener. */
    public static FormView openList(ListShowParameter p, IFormPlugin... plugins) {
        return open(p, null, null, plugins);
    }

    /** The open sequence; a null data entity opens a list. */
    private static FormView open(FormShowParameter p, DynamicObject data, BiConsumer<IFormPlugin, EventObject> loaded,
            IFormPlugin[] plugins) {
        FormView view = new FormView(p, plugins);
        if (data != null) {
            view.model = new AbstractFormDataModel(EntityMetadataCache.getDataEntityType(p.getFormId()), data,
                    view.plugins) { };
            for (DynamicProperty field : EntityMetadataCache.getFields(p.getFormId()).values()) {
                String key = field.getName();
                view.controls.put(key, field.isReference() ? new BasedataEdit(key, view) : new FieldEdit(key, view));
            }
            for (String tab : EntityMetadataCache.getTabs(p.getFormId()).keySet()) {
                view.controls.put(tab, new Tab(tab, view));
            }
        }
        EventObject e = new EventObject(view);
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(p);
        view.plugins.forEach(plugin -> plugin.preOpenForm(preOpen));
        view.plugins.forEach(plugin -> plugin.registerListener(e));
        if (data != null) {
            view.plugins.forEach(plugin -> loaded.accept(plugin, e));
            view.plugins.forEach(plugin -> plugin.beforeBindData(e));
            view.plugins.forEach(plugin -> plugin.afterBindData(e));
        }
        return view;
    }

    private static DynamicObject copy(DynamicObject source, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (p instanceof EntryProp entry) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    rows.add(copy(row, entry.getDynamicCollectionItemPropertyType()));
                }
            } else if (source.containsProperty(name) && !"billstatus".equals(name)) {
                copy.set(name, source.get(name));
            }
        }
        return copy;
    }

    /** Opens a bill from this list: beforeShowBill goes to the list plug-ins; returns the bill's parameter. */
    public BillShowParameter showBill(String billFormId) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(billFormId);
        bill.setParentPageId(getPageId());
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin list) {
                list.beforeShowBill(e);
            }
        }
        return bill;
    }

    /** Adds a row to the entry, makes it current and raises afterAddRow; returns its index. */
    public int addRow(String entry) {
        int row = model.createNewEntryRow(entry);
        model.setEntryCurrentRowIndex(entry, row);
        AfterAddRowEventArgs e = new AfterAddRowEventArgs((EntryProp) model.getDataEntityType().getProperty(entry),
                new RowDataEntity[] {new RowDataEntity(row, model.getEntryRowEntity(entry, row))});
        plugins.forEach(plugin -> plugin.afterAddRow(e));
        return row;
    }

    /** Runs an operation: beforeDoOperation; unless cancelled, afterDoOperation ("newentry" adds a row first). */
    public FormOperate invokeOperation(String key) {
        FormOperate operate = new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            return operate;
        }
        if ("newentry".equals(key)) {
            model.getDataEntityType().getProperties().stream().filter(EntryProp.class::isInstance).findFirst()
                    .ifPresent(entry -> addRow(entry.getName()));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(key);
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
        return operate;
    }

    /** Chooses a tab page: the listeners of its Tab are told. */
    public void selectTab(String tabKey) {
        EntityMetadataCache.getTabs(parameter.getFormId()).forEach((key, pages) -> {
            if (pages.contains(tabKey)) {
                Tab tab = getControl(key);
                TabSelectEvent e = new TabSelectEvent(tab, tabKey);
                for (TabSelectListener listener : tab.getTabSelectListeners()) {
                    listener.tabSelected(e);
                }
            }
        });
    }

    /** Answers the last confirmation (OK is Yes): its plug-in gets confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        confirmListener.getPlugin().confirmCallBack(
                new MessageBoxClosedEvent(this, confirmListener.getCallBackId(), result));
    }

    /** Opens a reference field's lookup (F7): null when cancelled, else the referenced rows passing all filters. */
    public List<DynamicObject> openF7(String fieldKey) {
        BasedataEdit edit = getControl(fieldKey);
        DynamicProperty property = EntityMetadataCache.getFields(parameter.getFormId()).get(fieldKey);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(property.getType());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, property, list);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.addAll(e.getCustomQFilters());
        return Arrays.asList(BusinessDataServiceHelper.load(list.getFormId(), "id", filters.toArray(new QFilter[0])));
    }

    /** The control of that key, or null. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    /** The data model (null for a list). */
    @Override
    public IDataModel getModel() {
        return model;
    }

    /** The page cache. */
    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** The parameter the form was opened with. */
    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /** The open view of that page id, or null. */
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return VIEWS.get(pageId);
    }

    /** This view's page id (the show parameter's). */
    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    /** Keeps the enabled state of the keys. */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    /** Keeps the enabled state of the keys on one row. */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    /** The enabled state last set for the key, or null. */
    public Boolean isEnable(String key) {
        return enabled.get(key);
    }

    /** The enabled state last set for the key on the row, or null. */
    public Boolean isEnable(String key, int row) {
        return enabled.get(key + "#" + row);
    }

    /** Keeps the visibility of the keys. */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** The visibility last set for the key, or null. */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    /** Keeps the status. */
    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** The status last set, or null. */
    public OperationStatus getStatus() {
        return status;
    }

    /** Nothing to do: there is no client to refresh. */
    @Override
    public void updateView(String key) {
    }

    /** Nothing to do: there is no client to refresh. */
    @Override
    public void updateView(String key, int row) {
    }

    /** Keeps the tip. */
    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    /** The tips shown so far. */
    public List<String> getTipNotifications() {
        return tips;
    }

    /** Keeps the error. */
    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    /** The errors shown so far. */
    public List<String> getErrorNotifications() {
        return errors;
    }

    /** Keeps the message and the listener that gets the answer. */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(message);
        confirmListener = listener;
    }

    /** The confirmation messages shown so far. */
    public List<String> getConfirmMessages() {
        return confirms;
    }
}
