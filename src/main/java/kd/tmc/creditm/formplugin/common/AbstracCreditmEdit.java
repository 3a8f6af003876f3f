package kd.tmc.creditm.formplugin.common;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 授信额度分录金额处理的公共基类
 */
public abstract class AbstracCreditmEdit extends AbstractTmcBillEdit {

    /**
     * 校验分录行单笔额度不超过总额度
     */
    protected void checkDetailSingleAmt(String entry, String totalField, String singleField) {
        throw new UnsupportedOperationException("Jobs A1–A10");
    }

    /**
     * 按表头组织生成默认组织分录
     */
    protected void setDetaultOrgEntry() {
        throw new UnsupportedOperationException("Jobs A1–A10");
    }

    protected void setSingleAmt(String entry, int rowIndex, String totalField, String singleField) {
        throw new UnsupportedOperationException("Jobs A1–A10");
    }

    protected void createDetail(String entry, BeforeDoOperationEventArgs args) {
        throw new UnsupportedOperationException("Jobs A1–A10");
    }

    protected void refeshOrderNum(String entry, String orderNumField) {
        throw new UnsupportedOperationException("Jobs A1–A10");
    }
}
