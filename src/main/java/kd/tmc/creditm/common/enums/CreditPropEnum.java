/*
 * Credit property of a limit: fixed or revolving (circle). isCircle tells a revolving limit, for
 * which the credit use forms take the business bill's full amount.
 */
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
