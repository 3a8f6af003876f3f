// Stand-in for the treasury base library (kd.tmc.fbp): view input helpers.
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class TmcViewInputHelper {
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean flag, String... keys) {
        throw new UnsupportedOperationException("Base library stand-in");
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        throw new UnsupportedOperationException("Base library stand-in");
    }

    public static void setValWithoutDataChanged(IDataModel model, Map<String, Object> values) {
        throw new UnsupportedOperationException("Base library stand-in");
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        throw new UnsupportedOperationException("Base library stand-in");
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        throw new UnsupportedOperationException("Base library stand-in");
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, Map<String, Object> values) {
        throw new UnsupportedOperationException("Base library stand-in");
    }

    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, String... keys) {
        throw new UnsupportedOperationException("Base library stand-in");
    }

    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        throw new UnsupportedOperationException("Base library stand-in");
    }
}
