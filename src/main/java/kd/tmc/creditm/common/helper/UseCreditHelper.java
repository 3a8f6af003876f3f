package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 额度使用单与额度占用配置
 */
public class UseCreditHelper {

    /**
     * 行数据校验，通过时为空串
     */
    public static String checkRow(DynamicObject row) {
        throw new UnsupportedOperationException("Jobs E1–E7");
    }

    public static QFilter getBizQfilter(DynamicObject config, DynamicObject org) {
        throw new UnsupportedOperationException("Jobs E1–E7");
    }

    /**
     * 配置对应的业务单据属性
     */
    public static Map<String, String> getSelectProps(DynamicObject config) {
        throw new UnsupportedOperationException("Jobs E1–E7");
    }

    public static DynamicObject getBizBill(DynamicObject config, Object bizId) {
        throw new UnsupportedOperationException("Jobs E1–E7");
    }

    /**
     * 按授信方汇总的分录占用金额
     */
    public static Map<Long, BigDecimal> getEntryCreditAmount(DynamicObject config, DynamicObject bizBill) {
        throw new UnsupportedOperationException("Jobs E1–E7");
    }

    public static BigDecimal getCreditAmount(DynamicObject config, DynamicObject bizBill) {
        throw new UnsupportedOperationException("Jobs E1–E7");
    }

    /**
     * 业务单据实际占用的金额
     */
    public static BigDecimal getBillCreditAmount(DynamicObject config, DynamicObject bizBill, Long entryId, boolean notCircle) {
        throw new UnsupportedOperationException("Jobs E1–E7");
    }

    public static DynamicObject getUseConfig(String bizBillType) {
        throw new UnsupportedOperationException("Jobs E1–E7");
    }

    public static DynamicObject getUseConfigFromType(String entityName) {
        DynamicObject[] configs = TmcDataServiceHelper.load("creditm_useconfig", "id,creditprop,creditentry",
                new QFilter[]{new QFilter("biztype", "=", entityName), new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});
        return configs.length == 0 ? null : configs[0];
    }

    public static DynamicObject loadSingleUseCreditById(Long id) {
        throw new UnsupportedOperationException("Jobs E1–E7");
    }

    public static DynamicObject loadUseCreditByUniqueCode(String uniqueCode) {
        throw new UnsupportedOperationException("Jobs F1–F7");
    }

    public static DynamicObject loadSingleUseCreditByUniqueCode(String uniqueCode) {
        throw new UnsupportedOperationException("Jobs F1–F7");
    }

    public static DynamicObject[] loadUseCreditsByGroupId(String groupId) {
        throw new UnsupportedOperationException("Jobs F1–F7");
    }
}
