// Stand-in for the host platform API (kd.bos): flat queries over the stored records.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.host.FieldMeta;
import kd.bos.host.RowSet;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Queries here scan every stored record of the entity and test the filters on each in memory,
 * unlike the platform, which runs them against the database.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity));
        for (Map<String, Object> values : rows(entity, fields, filters)) {
            DynamicObject row = new DynamicObject(result.getRowType());
            values.forEach(row::set);
            result.add(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return Store.all(entity).stream().anyMatch(o -> QFilter.testAll(o, filters));
    }

    /**
     * The algoKey and orderBy arguments are ignored in this stub, so rows come in stored order,
     * whereas the platform sorts the data set by orderBy.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return new RowSet(rows(entity, fields, filters));
    }

    /**
     * One row per record, or per row of the entry (or multi-basedata value) that the selected paths go
     * through; filters on that entry's fields then apply to the row itself.
     */
    private static List<Map<String, Object>> rows(String entity, String fields, QFilter[] filters) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : Store.all(entity)) {
            String entry = null;
            for (String item : fields.split(",")) {
                String head = item.trim().split("[.\\s]")[0];
                FieldMeta f = obj.getDynamicObjectType().getField(head);
                if (f != null && ("entry".equals(f.type) || "mulbasedata".equals(f.type))) {
                    entry = head;
                    break;
                }
            }
            if (entry == null) {
                if (QFilter.testAll(obj, filters)) {
                    rows.add(select(obj, null, null, fields));
                }
                continue;
            }
            for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                DynamicObject single = Store.copy(obj);
                DynamicObjectCollection only = single.getDynamicObjectCollection(entry);
                only.clear();
                only.add(row);
                if (QFilter.testAll(single, filters)) {
                    rows.add(select(obj, entry, row, fields));
                }
            }
        }
        return rows;
    }

    private static Map<String, Object> select(DynamicObject obj, String entry, DynamicObject row, String fields) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String item : fields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            String path = parts[0];
            Object v;
            if (entry != null && (path.equals(entry) || path.startsWith(entry + "."))) {
                String rest = path.equals(entry) ? "" : path.substring(entry.length() + 1);
                boolean multi = row.getDynamicObjectType().getField("fbasedataid") != null;
                v = rest.isEmpty() ? (multi ? row.get("fbasedataid") : row.getPkValue()) : row.get(rest);
            } else {
                v = obj.get(path);
            }
            values.put(parts.length > 1 ? parts[parts.length - 1] : path, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return values;
    }
}
