// Stand-in for the treasury base library (kd.tmc.fbp): view input helpers.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.EntityMeta;
import kd.bos.host.FieldMeta;
import kd.bos.host.Meta;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {
    /** shows one notification naming the empty fields (by caption, else key) and answers false; flag is unused */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean flag, String... keys) {
        EntityMeta meta = Meta.get(view.getFormShowParameter().getFormId());
        List<String> empty = new ArrayList<>();
        for (String key : keys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                FieldMeta f = meta == null ? null : meta.fields.get(key);
                empty.add(f == null || f.caption == null ? key : f.caption);
            }
        }
        if (empty.isEmpty()) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("请填写必录项：%s。", "TmcViewInputHelper_0", "tmc-fbp-common", String.join("、", empty)));
        return false;
    }

    /** writes without propertyChanged and leaves the dirty flag as it was */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        setValWithoutDataChanged(model, Collections.singletonMap(key, value));
    }

    public static void setValWithoutDataChanged(IDataModel model, Map<String, Object> values) {
        boolean changed = model.getDataChanged();
        model.beginInit();
        values.forEach(model::setValue);
        model.endInit();
        model.setDataChanged(changed);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
        view.updateView(key);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        model.beginInit();
        model.setValue(key, value, row);
        model.endInit();
        view.updateView(key, row);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, Map<String, Object> values) {
        values.forEach((key, value) -> setValWithoutPropChgEvt(view, model, key, value));
    }

    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, String... keys) {
        for (String key : keys) {
            setValWithoutPropChgEvt(view, model, key, null);
        }
    }

    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            Control c = view.getControl(key);
            if (c instanceof FieldEdit) {
                ((FieldEdit) c).setMustInput(mustInput);
            }
        }
    }
}
