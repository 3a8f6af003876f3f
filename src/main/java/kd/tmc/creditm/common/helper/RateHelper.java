package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 汇率与币种
 */
public class RateHelper {

    /**
     * 汇率表中原币到目标币的汇率，未维护时为 null
     */
    public static BigDecimal getMdTate(DynamicObject forexQuote, DynamicObject fromCurrency, DynamicObject toCurrency,
            Long orgId, Date date) {
        throw new UnsupportedOperationException("Jobs D1–D2");
    }

    public static DynamicObject getCurrency(Long currencyId) {
        throw new UnsupportedOperationException("Jobs D1–D2");
    }
}
