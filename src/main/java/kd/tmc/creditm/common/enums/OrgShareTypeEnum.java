package kd.tmc.creditm.common.enums;

/**
 * 组织共享方式：下级共享
 */
public enum OrgShareTypeEnum {
    DOWNSHARE("downshare");

    private final String value;

    OrgShareTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
