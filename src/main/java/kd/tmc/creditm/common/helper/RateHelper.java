/*
 * Exchange rates from the rate table of a forex quote, and currencies by id.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 汇率与币种
 */
public class RateHelper {

    /**
     * 汇率表中原币到目标币的汇率，未维护时为 null
     */
    public static BigDecimal getMdTate(DynamicObject forexQuote, DynamicObject fromCurrency, DynamicObject toCurrency,
            Long orgId, Date date) {
        // Equal currency ids on both sides give a rate of one at once, and the rate table is not
        // queried.
        if (fromCurrency.getPkValue().equals(toCurrency.getPkValue())) {
            return BigDecimal.ONE;
        }
        // A row qualifies only if it matches the quote, has the from currency as its org currency
        // and the to currency as its currency, and takes effect no later than the given date.
        QFilter[] filters = {new QFilter("forexquote", "=", forexQuote == null ? null : forexQuote.getPkValue()),
                new QFilter("orgcurrency", "=", fromCurrency.getPkValue()), new QFilter("currency", "=", toCurrency.getPkValue()),
                new QFilter("effectdate", "<=", date)};
        // Of the qualifying rows, the one with the latest effective date gives the rate. For
        // example, rows effective on the 1st and the 10th with a date of the 15th give the 10th's
        // rate. With no row the result is null, not zero.
        return Arrays.stream(TmcDataServiceHelper.load("bd_exrate", "excval,effectdate", filters))
                .max(Comparator.comparing(o -> o.getDate("effectdate"))).map(o -> o.getBigDecimal("excval")).orElse(null);
    }

    public static DynamicObject getCurrency(Long currencyId) {
        return TmcDataServiceHelper.loadSingle(currencyId, "bd_currency");
    }
}
