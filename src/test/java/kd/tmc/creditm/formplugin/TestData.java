package kd.tmc.creditm.formplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Base data for the job tests, stored through the host's own services.
 */
public final class TestData {

    private TestData() {
    }

    /** a new stored record of the entity with the given field values (key, value, key, value ...) */
    public static DynamicObject save(String entity, Object... keyValues) {
        return save(entity, keyValues, null, new String[0]);
    }

    /** a new stored record with header values (key, value ...) and rows of one entry: their fields, then the values row by row */
    public static DynamicObject save(String entity, Object[] head, String entry, String[] rowKeys, Object... rowValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < head.length; i += 2) {
            obj.set((String) head[i], head[i + 1]);
        }
        for (int i = 0; i < rowValues.length; i += rowKeys.length) {
            DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
            for (int k = 0; k < rowKeys.length; k++) {
                row.set(rowKeys[k], rowValues[i + k]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** the current user, permitted in the given orgs */
    public static DynamicObject user(DynamicObject... orgs) {
        DynamicObject user = save("bos_user", "name", "tester", "permorgs", Arrays.asList(orgs));
        Host.setUser((Long) user.getPkValue());
        return user;
    }

    /** an audited framework agreement of the org, bank and currency for the credit type, made through its form */
    public static DynamicObject framework(DynamicObject org, DynamicObject bank, DynamicObject currency, DynamicObject type, int total) {
        return made("creditm_limit_framework", new Object[]{"org", org, "bank", bank, "currency", currency, "totalamt", total},
                new Object[]{"entry_type", "t_credittype", List.of(type)}).getModel().getDataEntity();
    }

    /**
     * a credit limit (form cfm_creditlimit) or agreement (form creditm_limit_framework) made through its form:
     * header values (key, value ...), then rows (entry key, then key, value ...); saved, submitted and audited there
     */
    public static FormView made(String form, Object[] head, Object[]... rows) {
        FormView view = Host.openBill(form, null);
        for (int i = 0; i < head.length; i += 2) {
            Host.enter(view, (String) head[i], head[i + 1]);
        }
        for (Object[] row : rows) {
            int r = Host.addRow(view, (String) row[0]);
            for (int i = 1; i < row.length; i += 2) {
                Host.enter(view, (String) row[i], row[i + 1], r);
            }
        }
        for (String op : new String[]{"save", "submit", "audit"}) {
            if (!Host.runOperation(view, op).isSuccess()) {
                throw new IllegalStateException(op + ": " + view.notices);
            }
        }
        return view;
    }

    public static Date day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
