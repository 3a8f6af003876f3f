// Stand-in for the treasury base library (kd.tmc.fbp): creditor types of loan bills.
package kd.tmc.fbp.common.enums;

public enum CreditorTypeEnum {
    BANK("bank"), FINORG("finorg"), SETTLECENTER("settlecenter"), INNERUNIT("innerunit"), CUSTOM("custom");

    private final String value;

    CreditorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
