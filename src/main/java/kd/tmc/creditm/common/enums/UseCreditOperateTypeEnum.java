/*
 * Operate type passed to the credit use forms: a new lock bill, or a release of an existing one.
 */
package kd.tmc.creditm.common.enums;

/**
 * 额度使用界面操作类型：新增/释放
 */
public enum UseCreditOperateTypeEnum {
    NEW("new"), RELEASE("release");

    private final String value;

    UseCreditOperateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
