package kd.tmc.creditm.common.enums;

/**
 * 授信额度属性：固定额度/循环额度
 */
public enum CreditPropEnum {
    FIX("fix"), CIRCLE("circle");

    private final String value;

    CreditPropEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isCircle(String creditProp) {
        return CIRCLE.value.equals(creditProp);
    }
}
