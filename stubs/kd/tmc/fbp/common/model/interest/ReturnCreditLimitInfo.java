// Stand-in for the treasury base library (kd.tmc.fbp): request and answer of a credit limit return.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class ReturnCreditLimitInfo {
    private long id;
    private String entityName;
    private String preEntityName;
    private long returnBillId;
    private long bizBillId;
    private Date returnTime;
    private BigDecimal returnAmt;
    private boolean preOccupy;
    private Map<Long, BigDecimal> entryReturnAmtMap;
    private boolean last;
    private boolean success;
    private String message;

    public void setId(long id) {
        this.id = id;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setPreEntityName(String preEntityName) {
        this.preEntityName = preEntityName;
    }

    public void setReturnBillId(long returnBillId) {
        this.returnBillId = returnBillId;
    }

    public void setBizBillId(long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public void setReturnTime(Date returnTime) {
        this.returnTime = returnTime;
    }

    public void setReturnAmt(BigDecimal returnAmt) {
        this.returnAmt = returnAmt;
    }

    public void setPreOccupy(boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public void setEntryReturnAmtMap(Map<Long, BigDecimal> entryReturnAmtMap) {
        this.entryReturnAmtMap = entryReturnAmtMap;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public long getReturnBillId() {
        return returnBillId;
    }

    public long getBizBillId() {
        return bizBillId;
    }

    public BigDecimal getReturnAmt() {
        return returnAmt;
    }

    public boolean isPreOccupy() {
        return preOccupy;
    }

    public Map<Long, BigDecimal> getEntryReturnAmtMap() {
        return entryReturnAmtMap;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
