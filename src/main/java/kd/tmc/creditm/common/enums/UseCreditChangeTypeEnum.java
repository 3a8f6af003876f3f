/*
 * Change type of a credit use bill: lock (occupy credit) or release (give it back).
 */
package kd.tmc.creditm.common.enums;

/**
 * 额度使用变动类型：占用/释放
 */
public enum UseCreditChangeTypeEnum {
    LOCK("lock"), RELEASE("release");

    private final String value;

    UseCreditChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
