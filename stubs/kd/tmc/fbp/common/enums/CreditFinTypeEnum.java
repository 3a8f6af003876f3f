// Stand-in for the treasury base library (kd.tmc.fbp): kinds of credit grantor (entity of the grantor).
package kd.tmc.fbp.common.enums;

public enum CreditFinTypeEnum {
    ORG("bos_org"), FINORG("bd_finorginfo"), BIZPARTNER("bd_bizpartner");

    private final String value;

    CreditFinTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
