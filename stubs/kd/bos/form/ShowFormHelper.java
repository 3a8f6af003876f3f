// Stand-in for the host platform API (kd.bos): makes parameters for opening forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(multiSelect);
        parameter.setLookUp(true);
        return parameter;
    }
}
