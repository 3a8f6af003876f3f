/*
 * Turns configured business bills into credit-usage beans and turns stored usage rows into
 * CreditLimitUseBean objects. getUseCreditBeans reads a config's property map to pull bill number,
 * currency, dates, credit product and creditor from a business bill. It yields one bean from the
 * header, or one bean per qualifying entry row. getCreditLimitUseBean maps a saved row to the
 * limit bean and derives its credit ratio. The other helpers map creditor types to base-data
 * entities, build creditor-type filters, strip form ids and test bill types.
 */
package kd.tmc.creditm.formplugin.usecredit.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 批量业务单据占用额度Helper
 */
public class UseCreditBatchHeper {

    /**
     * 授信方与基础资料关系
     */
    public static Map<String, String> creditorTypeMap() {
        // Several creditor types point to the same base-data entity, so the map is many-to-one and
        // a reverse lookup by entity can return several types.
        Map<String, String> creditTypeMap = new HashMap<>();
        creditTypeMap.put(CreditorTypeEnum.BANK.getValue(), "bd_finorginfo");
        creditTypeMap.put(CreditorTypeEnum.FINORG.getValue(), "bd_finorginfo");
        creditTypeMap.put(CreditorTypeEnum.SETTLECENTER.getValue(), "bd_finorginfo");
        creditTypeMap.put(CreditorTypeEnum.INNERUNIT.getValue(), "bos_org");
        creditTypeMap.put(CreditorTypeEnum.CUSTOM.getValue(), "bd_bizpartner");
        return creditTypeMap;
    }

    /**
     * 根据授信占用额度配置的授信方对象的类型，获取可以授信的类型条件
     *
     * @param finType
     * @param billType
     * @return QFilter
     */
    public static QFilter getCustomQfilter(String finType, String billType) {
        // 支持按授信方类型过滤的单据类型
        List<String> finOrgTypes = Arrays.asList("cfm_loancontract_ic_l", "cfm_loanbill_e_l", "cim_invest_contract", "cim_invest_loanbill", "cfm_loan_apply", "cfm_loanbill_bond");
        // A null result means no extra filter, either because the bill type is not listed or
        // because finType is empty, so callers must accept null.
        if (finOrgTypes.contains(billType) && !EmptyUtil.isEmpty(finType)) {
            Map<String, String> creditorTypeMap = UseCreditBatchHeper.creditorTypeMap();
            // Reverse lookup by value: "bd_finorginfo" yields the BANK, FINORG and SETTLECENTER
            // values, while "bos_org" yields only INNERUNIT.
            List<String> creditorTypes = creditorTypeMap.entrySet().stream().filter(o -> finType.equals(o.getValue())).map(o -> o.getKey()).collect(Collectors.toList());
            if (creditorTypes.size() == 0) {
                return null;
            }
            // Bond bills keep the investor type on the investor entry, so the filter targets that
            // entry field instead of a header creditortype.
            if ("cfm_loanbill_bond".equals(billType)) {
                return new QFilter("investor_entry.e_investortype", "in", creditorTypes);
            }
            return new QFilter("creditortype", "in", creditorTypes);
        }
        return null;
    }

    /**
     * 根据配置规则获取一个或多个业务单
     *
     * @param config 配置规则
     * @param bizId  业务数据Id
     * @return 占用或释放额度对象
     */
    public static List<UseCreditBean> getUseCreditBeans(DynamicObject config, long bizId) {
        List<UseCreditBean> beans = new ArrayList<>();
        // 获取业务单据
        DynamicObject bizBill = UseCreditHelper.getBizBill(config, bizId);
        // 所有字段的配置属性
        Map<String, String> selPropMap = UseCreditHelper.getSelectProps(config);
        // 业务分录属性
        String entry = selPropMap.get("creditentry");
        String billNo = bizBill.getString(selPropMap.get("billnoprop"));
        String id = bizBill.getString("id");
        DynamicObject currency = bizBill.getDynamicObject(selPropMap.get("currencyprop"));
        // A bill without a currency produces id 0 rather than an exception.
        long currencyId = currency != null ? currency.getLong("id") : 0L;
        Date startDate = bizBill.getDate(selPropMap.get("startdateprop"));
        Date endDate = bizBill.getDate(selPropMap.get("enddateprop"));
        UseCreditBean bean = null;

        // 授信产品id
        String creditTypeProp = selPropMap.get("credittype");
        Object creditProduct = bizBill.get(creditTypeProp);
        long creditTypeId = 0L;
        String creditProductStr = "";
        // The credit product field may hold a base-data object or a plain id value, depending on
        // the configured field type.
        if (EmptyUtil.isNoEmpty(creditProduct)) {
            String fieldType = selPropMap.get("credittype_T");
            // 字段是基础资料时，字段Pk属性
            String fieldProp = selPropMap.get("credittype_P");
            // Only a DynamicObject field with a configured pk property supplies a product name. In
            // the other branch the value is parsed as a long, so a non-numeric value throws
            // NumberFormatException and the name stays empty.
            if (isDynamicObject(fieldType) && EmptyUtil.isNoEmpty(fieldProp)) {
                creditTypeId = ((DynamicObject) creditProduct).getLong(fieldProp);
                creditProductStr = ((DynamicObject) creditProduct).getString("name");
            } else {
                creditTypeId = Long.parseLong(String.valueOf(creditProduct));
            }
        }
        //授信方
        String creditorType = selPropMap.get("creditot_T");
        String creditorField = selPropMap.get("creditot");
        // 未配置分录时，金额和授信方都从单据头取
        if (EmptyUtil.isEmpty(entry)) {
            bean = new UseCreditBean(billNo, id, currencyId, startDate, endDate, creditTypeId, creditProductStr);
            // 占用额度
            BigDecimal creditAmount = UseCreditHelper.getCreditAmount(config, bizBill);
            bean.setBusinessAmount(creditAmount);
            // 授信账户
            setCreditor(bean, bizBill, creditorField, creditorType);
            beans.add(bean);

        } else {
            // 额度占用的金额是从单据分录上取的，每行分别生成占用对象
            DynamicObjectCollection entryColls = bizBill.getDynamicObjectCollection(entry);
            // 业务分录属性
            Set<String> entryFields = selPropMap.values().stream().filter(o -> o.contains(entry)).collect(Collectors.toSet());
            // 授信方类型和基础资料之间的关系
            Map<String, String> creditorTypeMap = UseCreditBatchHeper.creditorTypeMap();
            // 业务单据 账户为key，累计占用额度金额为value
            Map<Long, BigDecimal> entryCreditAmount = UseCreditHelper.getEntryCreditAmount(config, bizBill);
            // 多条分录，则需循环设置各行额度
            for (DynamicObject entryColl : entryColls) {
                // 分录上的占用额度字段已有值时跳过
                String creditProp = config.getString("creditprop").replace(entry, "").replace(".", "");
                if (EmptyUtil.isNoEmpty(entryColl.get(creditProp))) {
                    continue;
                }
                bean = new UseCreditBean(billNo, id, currencyId, startDate, endDate, creditTypeId, creditProductStr);
                bean.setBizBillType(config.getString("biztypenum"));
                // cfm_loanbill_bond 按分录投资方类型设置授信方类型
                if ("cfm_loanbill_bond".equals(bean.getBizBillType())) {
                    // Investor types missing from the map give a null bank type.
                    bean.setBankType(creditorTypeMap.get(entryColl.getString("e_investortype")));
                }

                // 授信账户字段在分录上
                if (entryFields.contains(creditorField)) {
                    String field = creditorField.replace(entry, "").replace(".", "");
                    setCreditor(bean, entryColl, field, creditorType);
                } else {
                    setCreditor(bean, bizBill, creditorField, creditorType);
                }
                // 无授信方时跳过
                if (EmptyUtil.isEmpty(bean.getFinorgInfoId())) {
                    continue;
                }
                // 此处获取额度
                BigDecimal amount = entryCreditAmount.getOrDefault(bean.getFinorgInfoId(), BigDecimal.ZERO);
                // The account's accumulated amount goes to its first row only, so later rows of the
                // same account read zero. Zero-amount rows are dropped, so every returned entry
                // bean carries a non-zero amount.
                entryCreditAmount.remove(bean.getFinorgInfoId());
                if (amount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }

                bean.setBusinessAmount(amount);
                // The entry id ties the bean back to the source row.
                bean.setBizEntryId(entryColl.getLong("id"));
                beans.add(bean);
            }
        }
        return beans;
    }

    /**
     * 根据行数据生成占用或释放额度对象
     *
     * @param row
     * @param orgId
     * @return CreditLimitUseBean
     */
    public static CreditLimitUseBean getCreditLimitUseBean(DynamicObject row, Long orgId) {
        CreditLimitUseBean creditLimitUseBean = new CreditLimitUseBean();
        creditLimitUseBean.setPkId(row.getLong("bindid"));
        String entityName = "cfm_use_credit";
        // 是否预占，默认否
        boolean isPre = false;
        // Rows of type "other" keep the default entity cfm_use_credit and no pre-occupation. Any
        // other type needs a usage config, and the method returns null when none is found.
        if (!"other".equals(row.getString("bizbilltype"))) {
            DynamicObject useConfig = UseCreditHelper.getUseConfig(row.getString("bizbilltype"));
            if (EmptyUtil.isEmpty(useConfig)) {
                return null;
            }
            entityName = useConfig.getDynamicObject("biztype").getString("number");
            isPre = useConfig.getBoolean("ispre");
        }
        creditLimitUseBean.setEntityName(entityName);
        creditLimitUseBean.setOrgId(orgId);
        // finorginfo and currency are dereferenced directly, so the row must carry both.
        creditLimitUseBean.setFinOrgId((Long) row.getDynamicObject("finorginfo").getPkValue());
        Long currencyId = (Long) row.getDynamicObject("currency").getPkValue();
        creditLimitUseBean.setCurrencyId(currencyId);
        DynamicObject creditType = row.getDynamicObject("credittype");
        creditLimitUseBean.setCreditTypeId(creditType != null ? creditType.getLong("id") : 0L);
        // 授信品种
        creditLimitUseBean.setCreditVariety(row.getString("businesscode"));
        // 实际业务金额
        creditLimitUseBean.setBizAmt(row.getBigDecimal("creditamount"));
        creditLimitUseBean.setMaxAmt(row.getBigDecimal("businessamount"));
        creditLimitUseBean.setStartDate(row.getDate("startdate"));
        creditLimitUseBean.setEndDate(row.getDate("expiredate"));
        // 实际占用比例
        creditLimitUseBean.setRealScale(row.getBigDecimal("creditrate"));
        // The ratio is creditamount × 100 / businessamount, truncated to 8 decimals. For example,
        // 300 and 1000 give 30.00000000, and 1 and 3 give 33.33333333. A zero businessamount
        // throws ArithmeticException.
        creditLimitUseBean.setCreditRatio(row.getBigDecimal("creditamount").multiply(Constants.ONE_HUNDRED).divide(row.getBigDecimal("businessamount"), 8, RoundingMode.DOWN));
        creditLimitUseBean.setPreOccupy(isPre);
        creditLimitUseBean.setCreditFinType(row.getString("banktype"));
        // This call replaces the variety set from businesscode above, so the final value comes
        // from creditproduct.
        creditLimitUseBean.setCreditVariety(row.getString("creditproduct"));
        creditLimitUseBean.setSourceBillEntryId(row.getLong("bizentryid"));
        // 授信协议
        DynamicObject credit = row.getDynamicObject("contractno");
        if (credit != null) {
            creditLimitUseBean.setCreditLimitId(credit.getLong("id"));
        }
        return creditLimitUseBean;
    }

    /**
     * For a DynamicObject creditor field the id of the referenced object, or 0 when it is empty, is
     * stored, so an entry row without a creditor is skipped. Otherwise the field itself is read as
     * a long id.
     */
    private static void setCreditor(UseCreditBean bean, DynamicObject bizBill, String creditorField, String creditorType) {
        if (isDynamicObject(creditorType)) {
            DynamicObject creditor = bizBill.getDynamicObject(creditorField);
            bean.setFinorgInfoId(creditor == null ? 0L : creditor.getLong("id"));
        } else {
            bean.setFinorgInfoId(bizBill.getLong(creditorField));
        }
    }

    /**
     * 根据业务类型的值，获取对应的表单标识
     *
     * @param bizType
     * @return
     */
    public static String getFormId(String bizType) {
        // Keeps the text before the first '#', so "cfm_loanbill#x" becomes "cfm_loanbill". Text
        // without '#' is returned unchanged.
        if (bizType.contains("#")) {
            return bizType.substring(0, bizType.indexOf("#"));
        }
        return bizType;
    }

    public static boolean isDynamicObject(String fieldType) {
        // This is an exact match on the type name. A null argument gives false.
        return "DynamicObject".equals(fieldType);
    }

    /**
     * 是否为部分业务使用授信单据
     *
     * @param billType
     * @return
     */
    public static boolean isPartCreditBill(String billType) {
        // The set is rebuilt on each call, and membership is an exact string match.
        Set<String> billTypes = new HashSet<>(16);
        // 贷款合同
        billTypes.add("cfm_loancontractbill");
        // 借款单
        billTypes.add("cfm_loanbill");
        // 债权投资合同
        billTypes.add("cim_invest_contract");
        // 债权投资借款单
        billTypes.add("cim_invest_loanbill");
        billTypes.add("ifm_loanbill");
        // 信用证
        billTypes.add("lc_lettercredit");
        billTypes.add("cfm_loanbill_bond");

        return billTypes.contains(billType);
    }
}
