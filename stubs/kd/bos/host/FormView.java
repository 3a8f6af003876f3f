// Stand-in for the host platform: an open form (or list), recording what a user would see.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {
    private final EntityMeta meta;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private DataModel model;
    /** what the user saw: notifications as "tip: text", "error: text", "success: text" */
    public final List<String> notices = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    public final Map<String, Boolean> enabled = new LinkedHashMap<>();
    public String confirmMessage;
    public ConfirmCallBackListener confirmListener;
    public LocaleString title;
    public Object returnData;
    /** the option of the last operation run */
    public OperateOption lastOption;
    public boolean closed;
    /** lookups this view prepared: parameter → {field, row} */
    final Map<FormShowParameter, Object[]> lookups = new HashMap<>();
    /** the field (and row) of the parent whose lookup opened this list */
    String lookupField;
    int lookupRow = -1;

    FormView(EntityMeta meta, FormShowParameter parameter, FormView parent) {
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
    }

    public EntityMeta getMeta() {
        return meta;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    void setModel(DataModel model) {
        this.model = model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        if (meta != null && meta.lists.containsKey(key)) {
            return new HostList(key, this, meta.lists.get(key));
        }
        FieldMeta f = meta == null ? null : meta.fields.get(key);
        if (f == null) {
            return new Control(key, this);
        }
        switch (f.type) {
            case "basedata":
            case "mulbasedata":
                return new BasedataEdit(key, this);
            case "combo":
                return new ComboEdit(key, this);
            case "entry":
                return new EntryGrid(key, this);
            default:
                return new FieldEdit(key, this);
        }
    }

    void putControl(Control control) {
        controls.put(control.getKey(), control);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public DataModel getDataModel() {
        return model;
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    /**
     * In this stub a tip is only appended to notices with "tip: " in front of its text, unlike the
     * platform, which shows the notification on the user's page.
     */
    @Override
    public void showTipNotification(String msg) {
        notices.add("tip: " + msg);
    }

    /**
     * This stub ignores the delay, unlike the platform, which keeps the tip on screen for that
     * many milliseconds.
     */
    @Override
    public void showTipNotification(String msg, int delay) {
        showTipNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        notices.add("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        notices.add("success: " + msg);
    }

    /** the last notification's text, without its kind, or null */
    public String lastNotice() {
        return notices.isEmpty() ? null : notices.get(notices.size() - 1).replaceFirst("^\\w+: ", "");
    }

    /**
     * This stub shows no dialog, unlike the platform, which displays a message box. It only keeps
     * the message and the listener, and the answer arrives only when Host.answer is called.
     */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirmMessage = msg;
        confirmListener = listener;
    }

    /**
     * In this stub showForm only records the parameter and opens nothing, unlike the platform,
     * which opens the form on the client. Here a shown form opens only when Host.openChild is
     * called with it.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    /** the form shown last, or null */
    public FormShowParameter lastShown() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    /**
     * This stub only records the flag per key, which isVisible then reads with a default of true,
     * unlike the platform, which hides or shows the controls on the page.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    /**
     * This stub does nothing here, unlike the platform, whose updateView pushes the control's
     * current value to the client page.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * As with updateView(key), nothing reaches a page in this stub, unlike the platform, which
     * refreshes the given entry row of the control on the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return Host.runOperation(this, operateKey);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /**
     * Closing hands the returned data to the parent: its close callback, or the field whose lookup opened it
     * (a multi-select field all the records picked, a basedata field the first).
     */
    @Override
    public void close() {
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent == null) {
            return;
        }
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new kd.bos.form.events.ClosedCallBackEvent(callBack.getActionId(), returnData));
        } else if (lookupField != null && returnData instanceof ListSelectedRowCollection
                && !((ListSelectedRowCollection) returnData).isEmpty()) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            Object value = "mulbasedata".equals(parent.getMeta().fields.get(lookupField).type)
                    ? rows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray() : rows.get(0).getPrimaryKeyValue();
            parent.getModel().setValue(lookupField, value, lookupRow);
        }
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title;
    }
}
