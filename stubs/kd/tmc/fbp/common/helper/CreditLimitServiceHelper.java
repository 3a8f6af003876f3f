// Stand-in for the treasury base library (kd.tmc.fbp): credit limit return service.
package kd.tmc.fbp.common.helper;

import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;

public class CreditLimitServiceHelper {
    public static ReturnCreditLimitInfo returnCreditLimit(ReturnCreditLimitInfo param) {
        throw new UnsupportedOperationException("Base library stand-in");
    }
}
