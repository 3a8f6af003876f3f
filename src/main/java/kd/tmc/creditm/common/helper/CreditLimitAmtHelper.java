package kd.tmc.creditm.common.helper;

import java.util.Date;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * 授信额度金额统计
 */
public class CreditLimitAmtHelper {

    /**
     * 授信额度的占用记录：creditlimit, preamount, amount；日期为空表示不限
     */
    public static DataSet getCreditUseDs(Set<Long> creditLimitIds, Date startDate, Date endDate) {
        throw new UnsupportedOperationException("Jobs B1–B5");
    }
}
