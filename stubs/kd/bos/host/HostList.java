// Stand-in for the host platform: a list control showing the stored records its filters let through.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class HostList extends BillList {
    private final String entity;

    public HostList(String key, IFormView view, String entity) {
        super(key, view);
        this.entity = entity;
    }

    /** the records shown: those passing the filter set by code and the filters of the list's parameter */
    public List<DynamicObject> rows() {
        List<QFilter> filters = new ArrayList<>();
        if (getFilter() != null) {
            filters.add(getFilter());
        }
        if (getView() != null && getView().getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) getView().getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : Store.all(entity)) {
            if (QFilter.testAll(obj, filters.toArray(new QFilter[0]))) {
                rows.add(obj);
            }
        }
        return rows;
    }

    public List<Object> pks() {
        List<Object> pks = new ArrayList<>();
        rows().forEach(o -> pks.add(o.getPkValue()));
        return pks;
    }
}
