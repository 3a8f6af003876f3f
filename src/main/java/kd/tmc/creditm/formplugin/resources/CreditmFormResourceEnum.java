/*
 * Messages of the form plug-ins, one constant each, loaded through ResManager with the arguments
 * filled into their placeholders.
 */
package kd.tmc.creditm.formplugin.resources;

import kd.bos.dataentity.resource.ResManager;

/**
 * 界面插件的多语言提示
 */
public enum CreditmFormResourceEnum {
    /**
     * Each constant's name is also its resource key, so renaming a constant changes the key that
     * is looked up. The %s placeholders are filled in order; the framework tests expect this one,
     * given 400, to read "总额度不能小于已分配额度400。".
     */
    AbstracCreditmEdit_0("单笔额度不能小于已分配额度%s。"),
    AbstracCreditmEdit_1("总额度不能小于已分配额度%s。"),
    AbstracCreditmEdit_2("授信总额度不能小于已分配额度%s。"),
    AbstracCreditmEdit_3("第%s行的单笔额度不能大于总额度。"),
    AbstracCreditmEdit_4("请先录入授信主体和授信品种。"),
    /**
     * Four placeholders: credit subject name, credit type name, available amount, required amount;
     * the framework lookup test expects 800.00 and 1000.00 in the last two.
     */
    CreditFrameWorkList_0("框架协议下授信主体[%s]、授信类别[%s]的可用额度为%s，小于需占用额度%s，请重新选择。"),
    CreditLimitUsePlugin_0("只有已审核的授信额度使用单才能释放。"),
    CreditLimitUsePlugin_1("%s[%s]的实际占用金额为空，不能释放。"),
    CreditLimitUsePlugin_2("确定释放业务单据[%s]占用的授信额度吗？"),
    CreditLimitUsePlugin_3("请选择一行数据。"),
    CreditLimitUsePlugin_4("释放成功。"),
    CreditLimitUsePlugin_5("操作失败。"),
    CreditLimitUsePlugin_6("固定额度不能释放。"),
    CreditLimitUsePlugin_7("使用函占用的授信额度不能释放。"),
    CreditLimitUsePlugin_8("确定移除业务单据[%s]的授信额度占用吗？"),
    CreditLimitUsePlugin_9("移除成功。"),
    CreditLimitUsePlugin_10("%s未设置授信占用额度配置，无法移除。"),
    CreditLimitUsePlugin_11("业务单据[%s]的授信额度字段已为空。"),
    /**
     * Has no placeholder, so it is loaded with no arguments.
     */
    UseCreditBatchEdit_0("其他"),
    UseCreditBatchEdit_1("单据类型为其他时，不能选择业务单据。"),
    UseCreditBatchEdit_2("请先选择资金组织。"),
    UseCreditBatchEdit_3("单据编号只能从列表中选择。"),
    UseCreditBatchEdit_4("资金方式为组织时，不支持单据类型[%s]。"),
    UseCreditBatchEdit_5("资金方式为金融机构时，不支持单据类型[%s]。"),
    UseCreditBatchEdit_6("资金方式为商务伙伴时，不支持单据类型[%s]。"),
    UseCreditBillEdit_0("释放金额"),
    UseCreditBillEdit_1("请先选择单据编号。"),
    UseCreditDynamicPlugin_0("未找到授信占用额度配置，无法选择授信额度。"),
    UseCreditDynamicPlugin_2("选择授信框架协议");

    /**
     * The source text, passed together with the constant's name as the key.
     */
    private final String text;

    CreditmFormResourceEnum(String text) {
        this.text = text;
    }

    public String loadKDString(Object... args) {
        // Keys are looked up under the project name "tmc-creditm-formplugin", so every constant
        // shares that resource project.
        return ResManager.loadKDString(text, name(), "tmc-creditm-formplugin", args);
    }
}
