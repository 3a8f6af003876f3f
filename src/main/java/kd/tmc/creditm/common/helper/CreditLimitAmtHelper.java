/*
 * Reads the audited usage records of credit limits as a data set (limit, amount, pre-amount),
 * optionally within a creation date range.
 */
package kd.tmc.creditm.common.helper;

import java.util.Date;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 授信额度金额统计
 */
public class CreditLimitAmtHelper {

    /**
     * 授信额度的占用记录：creditlimit, preamount, amount；日期为空表示不限
     */
    public static DataSet getCreditUseDs(Set<Long> creditLimitIds, Date startDate, Date endDate) {
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("creditlimit", "in", creditLimitIds);
        if (startDate != null) {
            filter.and("createtime", ">=", startDate);
        }
        if (endDate != null) {
            filter.and("createtime", "<=", endDate);
        }
        return QueryServiceHelper.queryDataSet("CreditLimitAmtHelper", "cfm_credituse", "creditlimit,preamount,amount",
                new QFilter[] { filter }, null);
    }
}
