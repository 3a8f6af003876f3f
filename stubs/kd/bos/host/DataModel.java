// Stand-in for the host platform: the data model of an open form, firing the model's events.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.PropertyInfo;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.RowDataEntity;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DataModel implements IDataModel {
    private final FormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean changed;
    private int initDepth;

    DataModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    void setData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        changed = false;
    }

    private FieldMeta field(String key) {
        FieldMeta f = data.getDynamicObjectType().getMeta().fields.get(key);
        if (f == null) {
            f = data.getDynamicObjectType().getField(key);
        }
        if (f == null) {
            throw new IllegalArgumentException("no field " + key + " in " + view.getMeta().name);
        }
        return f;
    }

    /** the record that holds the field: the header, or the given row of its entry */
    private DynamicObject holder(String key, int row) {
        FieldMeta f = field(key);
        if (f.entry == null) {
            return data;
        }
        return getEntryEntity(f.entry).get(row < 0 ? getEntryCurrentRowIndex(f.entry) : row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return holder(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = holder(key, row);
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (same(old, now)) {
            return;
        }
        changed = true;
        if (initDepth == 0) {
            PropertyChangedArgs args = new PropertyChangedArgs(new PropertyInfo(key));
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.propertyChanged(args);
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return !(a instanceof DynamicObjectCollection) && Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int size = getEntryEntity(entry).size();
        return Math.min(currentRows.getOrDefault(entry, 0), size - 1);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        return insertEntryRow(entry, getEntryRowCount(entry));
    }

    @Override
    public int insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject added = rows.addNew();
        rows.remove(rows.size() - 1);
        rows.add(row, added);
        renumber(rows);
        changed = true;
        afterAddRow(entry, row);
        return row;
    }

    void afterAddRow(String entry, int row) {
        if (initDepth > 0) {
            return;
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(new PropertyInfo(entry), new RowDataEntity[]{new RowDataEntity(row)});
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.afterAddRow(args);
        }
    }

    static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDynamicObjectType().getField("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        changed = true;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
