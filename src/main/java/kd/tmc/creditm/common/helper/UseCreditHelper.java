/*
 * Credit use bills and usage configurations: the row checks before a contract lookup, the business
 * bill filter and property map of a config, the credit amount of a business bill (per creditor on an
 * entry), and the stored use bills found by unique code or batch group.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 额度使用单与额度占用配置
 */
public class UseCreditHelper {

    /**
     * 行数据校验，通过时为空串
     */
    public static String checkRow(DynamicObject row) {
        // Each pair is a row property and the label shown when that property is empty. Missing
        // labels are collected in this order, then the credit type label for a credit limit bill.
        String[][] musts = {{"finorginfo", "授信机构"}, {"currency", "币种"}, {"businessamount", "业务金额"}, {"creditamount", "占用金额"}};
        List<String> empty = new ArrayList<>();
        for (String[] must : musts) {
            if (EmptyUtil.isEmpty(row.get(must[0]))) {
                empty.add(must[1]);
            }
        }
        // A credit limit bill picks its framework agreement by credit type.
        if ("cfm_creditlimit".equals(row.getString("bizbilltype")) && EmptyUtil.isEmpty(row.get("credittype"))) {
            empty.add("授信类别");
        }
        // Any missing fields go into one localized message with their labels joined by "、". For
        // example, an empty currency and an empty credit amount give one message naming both. When
        // nothing is missing the result is the empty string.
        return empty.isEmpty() ? "" : ResManager.loadKDString("请先填写%s。", "UseCreditHelper_0", "tmc-creditm-common", String.join("、", empty));
    }

    public static QFilter getBizQfilter(DynamicObject config, DynamicObject org) {
        // Business bills are always restricted to the given org. A loan type condition may be
        // added to this filter.
        QFilter filter = new QFilter("org", "=", org.getPkValue());
        // A bill type "bill#loantype" takes only bills of that loan type.
        String typeNum = config.getString("biztypenum");
        // Everything after the first '#' is the loan type, so "x#y" filters loantype = "y". A
        // value without '#' adds no loan type condition.
        if (typeNum != null && typeNum.contains("#")) {
            filter.and("loantype", "=", typeNum.substring(typeNum.indexOf('#') + 1));
        }
        return filter;
    }

    /**
     * 配置对应的业务单据属性
     */
    public static Map<String, String> getSelectProps(DynamicObject config) {
        // The three config fields are stored under their own names. Each entry row then maps its
        // field name to a property path on the business bill.
        Map<String, String> props = new HashMap<>();
        props.put("creditentry", config.getString("creditentry"));
        props.put("creditprop", config.getString("creditprop"));
        props.put("amtprop", config.getString("amtprop"));
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType(config.getDynamicObject("biztype").getString("number"));
        for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
            String field = row.getString("field");
            String path = row.getString("fieldname");
            props.put(field, path);
            // Only the last segment of the path is looked up on the business bill type, so
            // "entry.field" is found as "field". When no property is found, the field keeps only
            // its path, with no _T or _P key.
            IDataEntityProperty property = type.findProperty(path.substring(path.lastIndexOf('.') + 1));
            if (property != null) {
                // The field's type; a basedata field also gets its key property.
                props.put(field + "_T", property.getPropertyType().getSimpleName());
                if (DynamicObject.class.equals(property.getPropertyType())) {
                    props.put(field + "_P", "id");
                }
            }
        }
        return props;
    }

    public static DynamicObject getBizBill(DynamicObject config, Object bizId) {
        return TmcDataServiceHelper.loadSingle(bizId, config.getDynamicObject("biztype").getString("number"));
    }

    /**
     * 按授信方汇总的分录占用金额
     */
    public static Map<Long, BigDecimal> getEntryCreditAmount(DynamicObject config, DynamicObject bizBill) {
        String entry = config.getString("creditentry");
        // The creditor path comes from the property map built from the config's entry rows.
        String creditor = getSelectProps(config).get("creditot");
        // A creditor on the entry is read per row; otherwise the whole bill has one creditor.
        boolean onEntry = creditor.startsWith(entry + ".");
        // The amount is read from each entry row, so its "entry." prefix is dropped. For example,
        // "entry.amt" becomes "amt".
        String amtProp = config.getString("amtprop").replace(entry + ".", "");
        Map<Long, BigDecimal> amounts = new HashMap<>();
        for (DynamicObject row : bizBill.getDynamicObjectCollection(entry)) {
            // For a creditor path "entry.org" on entry "entry", the value is read as "org" from
            // each row. Otherwise the same header value is used for every row.
            Object value = onEntry ? row.get(creditor.substring(entry.length() + 1)) : bizBill.get(creditor);
            // A basedata value gives its id, any other non-null value is parsed as a long, and
            // null gives 0.
            long creditorId = value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : value == null ? 0L : Long.parseLong(String.valueOf(value));
            // Rows whose creditor id is 0 count toward no creditor. Rows with the same creditor
            // are summed; for example, two rows for creditor 5 with 100 and 50 give 5 → 150.
            if (creditorId != 0L) {
                amounts.merge(creditorId, row.getBigDecimal(amtProp), BigDecimal::add);
            }
        }
        return amounts;
    }

    public static BigDecimal getCreditAmount(DynamicObject config, DynamicObject bizBill) {
        // Without a credit entry, amtprop names a header amount that is read directly from the
        // bill.
        return bizBill.getBigDecimal(config.getString("amtprop"));
    }

    /**
     * 业务单据实际占用的金额
     */
    public static BigDecimal getBillCreditAmount(DynamicObject config, DynamicObject bizBill, Long entryId, boolean notCircle) {
        // With a credit entry, entryId is the creditor's id.
        if (EmptyUtil.isEmpty(config.getString("creditentry"))) {
            return getCreditAmount(config, bizBill);
        }
        // A creditor with no entry rows gets zero rather than null.
        return getEntryCreditAmount(config, bizBill).getOrDefault(entryId, BigDecimal.ZERO);
    }

    public static DynamicObject getUseConfig(String bizBillType) {
        // All enabled configs are loaded and matched in memory. The key is biztypenum when set,
        // otherwise the business bill type's number. The first config whose key equals bizBillType
        // is returned, or null if none matches.
        DynamicObject[] configs = TmcDataServiceHelper.load("creditm_useconfig", "id,biztypenum,biztype,ispre",
                new QFilter[]{new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});
        for (DynamicObject config : configs) {
            String key = config.getString("biztypenum");
            if (EmptyUtil.isEmpty(key)) {
                key = config.getDynamicObject("biztype").getString("number");
            }
            if (key.equals(bizBillType)) {
                return config;
            }
        }
        return null;
    }

    public static DynamicObject getUseConfigFromType(String entityName) {
        // Here the bill type is matched in the query itself. If several enabled configs match, the
        // first one loaded is returned; if none match, the result is null.
        DynamicObject[] configs = TmcDataServiceHelper.load("creditm_useconfig", "id,creditprop,creditentry",
                new QFilter[]{new QFilter("biztype", "=", entityName), new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});
        return configs.length == 0 ? null : configs[0];
    }

    public static DynamicObject loadSingleUseCreditById(Long id) {
        return TmcDataServiceHelper.loadSingle(id, "cfm_use_credit");
    }

    /**
     * 按唯一码取额度使用单，无则为null
     */
    public static DynamicObject loadUseCreditByUniqueCode(String uniqueCode) {
        // When several bills share the code, the first one loaded is returned.
        DynamicObject[] useCredits = loadUseCredits("uniquecode", uniqueCode);
        return useCredits.length == 0 ? null : useCredits[0];
    }

    public static DynamicObject loadSingleUseCreditByUniqueCode(String uniqueCode) {
        // This gives the same result as loadUseCreditByUniqueCode, including null when nothing
        // matches.
        return loadUseCreditByUniqueCode(uniqueCode);
    }

    /**
     * 同一批量界面保存的额度使用单
     */
    public static DynamicObject[] loadUseCreditsByGroupId(String groupId) {
        // An empty group id gives an empty array.
        return loadUseCredits("groupid", groupId);
    }

    private static DynamicObject[] loadUseCredits(String prop, String value) {
        // An empty value is not queried, so single-entry bills (without a batch) are not found.
        if (EmptyUtil.isEmpty(value)) {
            return new DynamicObject[0];
        }
        // Whole records: callers read bindid and save them back.
        Object[] ids = Arrays.stream(TmcDataServiceHelper.load("cfm_use_credit", "id", new QFilter[]{new QFilter(prop, "=", value)}))
                .map(DynamicObject::getPkValue).toArray();
        // The records are loaded in two steps: first only the ids of matching bills, then the
        // bills with those ids under the full cfm_use_credit type.
        return TmcDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("cfm_use_credit"));
    }
}
