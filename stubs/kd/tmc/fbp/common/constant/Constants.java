// Stand-in for the treasury base library (kd.tmc.fbp): shared constants.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {
    public static final BigDecimal ONE_HUNDRED = new BigDecimal("100");
}
