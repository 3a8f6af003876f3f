/*
 * Org share type of a framework agreement. Under down-share an org row also counts the usage of the
 * org's subordinate orgs.
 */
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
