// Stand-in for the host platform: opens forms with their plug-ins and acts on them as a user would.
package kd.bos.host;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.PropertyInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;

public class Host {
    /** the message of the last opening that a plug-in cancelled */
    public static String cancelMessage;

    public static void setUser(long userId) {
        RequestContext.get().setCurrUserId(userId);
    }

    public static void clearStore() {
        Store.clear();
    }

    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /** Opens a form (or, for a list parameter, a list) as a child of parent, which may be null. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        EntityMeta meta = Meta.get(parameter.getFormId());
        if (parameter instanceof ListShowParameter && (meta == null || meta.entity != null)) {
            return openList((ListShowParameter) parameter, parent);
        }
        meta = Meta.require(parameter.getFormId());
        FormView view = new FormView(meta, parameter, parent);
        createPlugins(view, meta.plugins);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        view.getPlugins().forEach(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            cancelMessage = pre.getCancelMessage();
            return null;
        }
        EventObject e = new EventObject(view);
        view.getPlugins().forEach(p -> p.registerListener(e));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject data = pk == null ? null : Store.load(meta.name, pk);
        view.setModel(new DataModel(view, data != null ? data : meta.newObject()));
        // values set while the new data is made fire no propertyChanged
        view.getDataModel().beginInit();
        if (data == null) {
            meta.fields.values().stream().filter(f -> f.rows > 0).forEach(f -> {
                for (int i = 0; i < f.rows; i++) {
                    view.getDataModel().getEntryEntity(f.key).addNew();
                }
            });
            view.getPlugins().forEach(p -> p.afterCreateNewData(e));
            view.getDataModel().setDataChanged(false);
        }
        view.getDataModel().endInit();
        bind(view);
        return view;
    }

    public static FormView openBill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return open(parameter);
    }

    private static void bind(FormView view) {
        EventObject e = new EventObject(view);
        view.getPlugins().forEach(p -> p.beforeBindData(e));
        view.getPlugins().forEach(p -> p.afterBindData(e));
    }

    private static FormView openList(ListShowParameter parameter, FormView parent) {
        EntityMeta meta = Meta.get(parameter.getFormId());
        String entity = parameter.getBillFormId() != null ? parameter.getBillFormId() : parameter.getFormId();
        FormView view = new FormView(meta, parameter, parent);
        view.putControl(new HostList("billlistap", view, entity));
        if (meta != null) {
            createPlugins(view, meta.listPlugins);
        }
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.registerListener(e);
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(new BeforeCreateListDataProviderArgs());
            }
        }
        return view;
    }

    private static void createPlugins(FormView view, Iterable<String> classNames) {
        for (String name : classNames) {
            AbstractFormPlugin plugin = plugin(name);
            plugin.setView(view);
            view.getPlugins().add(plugin);
        }
    }

    /** a new instance of a plug-in class that metadata names */
    @SuppressWarnings("unchecked")
    static <T> T plugin(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot create plug-in " + className, ex);
        }
    }

    /** Runs an operation of the form: beforeDoOperation (may cancel), the operation by its type, afterDoOperation. */
    public static OperationResult runOperation(FormView view, String opKey) {
        String type = Operations.type(view.getMeta().name, opKey);
        AbstractOperate op = new AbstractOperate(opKey, OperateOption.create()) {
        };
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        view.lastOption = op.getOption();
        view.getPlugins().forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return new OperationResult(false, opKey + " cancelled");
        }
        DataModel model = view.getDataModel();
        OperationResult result = new OperationResult(true, null);
        String entry = firstEntry(view);
        switch (type) {
            case "refresh":
                Object pk = model.getDataEntity().getPkValue();
                DynamicObject data = Store.load(view.getMeta().name, pk);
                if (data != null) {
                    model.setData(data);
                    bind(view);
                }
                break;
            case "newentry":
                model.createNewEntryRow(entry);
                break;
            case "copyentryrow":
                int from = model.getEntryCurrentRowIndex(entry);
                DynamicObject copy = Store.copy(model.getEntryRowEntity(entry, from));
                copy.set("id", kd.bos.db.DB.genLongId(entry));
                model.getEntryEntity(entry).add(from + 1, copy);
                DataModel.renumber(model.getEntryEntity(entry));
                model.afterAddRow(entry, from + 1);
                model.setEntryCurrentRowIndex(entry, from + 1);
                break;
            case "deleteentry":
                model.getEntryEntity(entry).remove(model.getEntryCurrentRowIndex(entry));
                DataModel.renumber(model.getEntryEntity(entry));
                break;
            case "donothing":
                break;
            default:
                result = Operations.execute(opKey, view.getMeta().name, new DynamicObject[]{model.getDataEntity()}, op.getOption());
                if (result.isSuccess()) {
                    model.setDataChanged(false);
                }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(opKey, result);
        view.getPlugins().forEach(p -> p.afterDoOperation(after));
        return result;
    }

    private static String firstEntry(FormView view) {
        return view.getMeta().fields.values().stream().filter(f -> "entry".equals(f.type)).map(f -> f.key).findFirst().orElse(null);
    }

    /** Adds a row to an entry as a user would; afterAddRow follows and the row gets the focus. */
    public static int addRow(FormView view, String entry) {
        int row = view.getDataModel().createNewEntryRow(entry);
        view.getDataModel().setEntryCurrentRowIndex(entry, row);
        return row;
    }

    /** Copies a row of the form's entry through its copy operation (copyentryrow type). */
    public static OperationResult copyRow(FormView view, String opKey, int row) {
        view.getDataModel().setEntryCurrentRowIndex(firstEntry(view), row);
        return runOperation(view, opKey);
    }

    public static void focusRow(FormView view, String entry, int row) {
        view.getDataModel().setEntryCurrentRowIndex(entry, row);
    }

    /** Enters a value as a user: beforeFieldPostBack may cancel; then the value is set (propertyChanged). */
    public static boolean enter(FormView view, String key, Object value) {
        return enter(view, key, value, -1);
    }

    public static boolean enter(FormView view, String key, Object value, int row) {
        FieldMeta f = view.getMeta().fields.get(key);
        if (row >= 0 && f != null && f.entry != null) {
            view.getDataModel().setEntryCurrentRowIndex(f.entry, row);
        }
        BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(view.getControl(key), value, row);
        view.getPlugins().forEach(p -> p.beforeFieldPostBack(event));
        if (event.isCancel()) {
            return false;
        }
        view.getModel().setValue(key, value, row);
        return true;
    }

    /** Opens the lookup of a basedata field: the list parameter after beforeF7Select, or null when cancelled. */
    public static ListShowParameter lookup(FormView view, String key) {
        return lookup(view, key, -1);
    }

    public static ListShowParameter lookup(FormView view, String key, int row) {
        FieldMeta f = view.getMeta().fields.get(key);
        if (row >= 0 && f.entry != null) {
            view.getDataModel().setEntryCurrentRowIndex(f.entry, row);
        }
        ListShowParameter parameter = new ListShowParameter();
        String ref = f.ref.startsWith("@") ? (String) view.getModel().getValue(f.ref.substring(1), row) : f.ref;
        parameter.setFormId(f.f7 != null ? f.f7 : "bos_listf7");
        parameter.setBillFormId(ref);
        parameter.setLookUp(true);
        BasedataEdit edit = view.getControl(key);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, new PropertyInfo(key), row, parameter);
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        view.lookups.put(parameter, new Object[]{key, row});
        return parameter;
    }

    /** Opens, as a child of view, a form that view showed or a lookup it prepared. */
    public static FormView openChild(FormView view, FormShowParameter parameter) {
        FormView child = open(parameter, view);
        Object[] field = view.lookups.get(parameter);
        if (child != null && field != null) {
            child.lookupField = (String) field[0];
            child.lookupRow = (Integer) field[1];
        }
        return child;
    }

    public static void click(FormView view, String key) {
        Control control = view.getControl(key);
        EventObject e = new EventObject(control);
        for (AbstractFormPlugin p : control.getClickListeners()) {
            p.click(e);
        }
    }

    /** Clicks a toolbar item: beforeItemClick (may cancel), then itemClick, on the plug-ins listening to the toolbar (all for tbmain). */
    public static void clickItem(FormView view, String toolbar, String itemKey) {
        Control bar = view.getControl(toolbar);
        List<AbstractFormPlugin> listeners = "tbmain".equals(toolbar) ? view.getPlugins() : bar.getItemClickListeners();
        BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey);
        listeners.forEach(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent event = new ItemClickEvent(bar, itemKey);
        listeners.forEach(p -> p.itemClick(event));
    }

    /** Clicks a list row: it becomes the selected and focused row unless a listener cancels. */
    public static boolean rowClick(FormView view, String listKey, Object pk) {
        BillList list = view.getControl(listKey);
        list.clearSelection();
        list.getSelectedRows().add(new ListSelectedRow(pk));
        list.setFocusRowPkId(pk);
        ListRowClickEvent event = new ListRowClickEvent(list, new ListSelectedRow(pk));
        for (ListRowClickListener l : list.getListRowClickListeners()) {
            l.listRowClick(event);
        }
        if (event.isCancel()) {
            list.clearSelection();
        }
        return !event.isCancel();
    }

    public static void focus(FormView view, String listKey, Object pk) {
        BillList list = view.getControl(listKey);
        list.setFocusRowPkId(pk);
    }

    public static void select(FormView view, String listKey, Object... pks) {
        BillList list = view.getControl(listKey);
        list.clearSelection();
        for (Object pk : pks) {
            list.getSelectedRows().add(new ListSelectedRow(pk));
        }
    }

    public static void hyperlinkClick(FormView view, String listKey, String fieldName, Object pk) {
        BillList list = view.getControl(listKey);
        list.setFocusRowPkId(pk);
        HyperLinkClickEvent event = new HyperLinkClickEvent(list, fieldName, -1);
        for (HyperLinkClickListener l : list.getHyperClickListeners()) {
            l.hyperLinkClick(event);
        }
    }

    /** Clicks the hyperlink of a field in an entry row, which gets the focus. */
    public static void hyperlinkClick(FormView view, String entry, String fieldName, int row) {
        view.getDataModel().setEntryCurrentRowIndex(entry, row);
        EntryGrid grid = view.getControl(entry);
        HyperLinkClickEvent event = new HyperLinkClickEvent(grid, fieldName, row);
        for (HyperLinkClickListener l : grid.getHyperClickListeners()) {
            l.hyperLinkClick(event);
        }
    }

    /** Answers the confirmation the view shows. */
    public static void answer(FormView view, MessageBoxResult result) {
        ConfirmCallBackListener listener = view.confirmListener;
        view.confirmListener = null;
        view.confirmMessage = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(listener.getCallBackId(), result));
    }

    /** Picks rows in a lookup list and confirms: they go back to the parent and the list closes. */
    public static void pick(FormView list, Object... pks) {
        select(list, "billlistap", pks);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        list.returnDataToParent(rows);
        list.close();
    }
}
