// Stand-in for the treasury base library (kd.tmc.fbp): parameters of a credit limit use, passed to the credit selection form.
package kd.tmc.fbp.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class CreditLimitUseBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private long pkId;
    private String entityName;
    private Long orgId;
    private Long finOrgId;
    private Long currencyId;
    private long creditTypeId;
    private String creditVariety;
    private BigDecimal bizAmt;
    private BigDecimal maxAmt;
    private Date startDate;
    private Date endDate;
    private BigDecimal realScale;
    private BigDecimal creditRatio;
    private boolean preOccupy;
    private String creditFinType;
    private long sourceBillEntryId;
    private long creditLimitId;

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getFinOrgId() {
        return finOrgId;
    }

    public void setFinOrgId(Long finOrgId) {
        this.finOrgId = finOrgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public void setCreditTypeId(long creditTypeId) {
        this.creditTypeId = creditTypeId;
    }

    public void setCreditVariety(String creditVariety) {
        this.creditVariety = creditVariety;
    }

    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    public BigDecimal getMaxAmt() {
        return maxAmt;
    }

    public void setMaxAmt(BigDecimal maxAmt) {
        this.maxAmt = maxAmt;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setRealScale(BigDecimal realScale) {
        this.realScale = realScale;
    }

    public BigDecimal getCreditRatio() {
        return creditRatio;
    }

    public void setCreditRatio(BigDecimal creditRatio) {
        this.creditRatio = creditRatio;
    }

    public boolean isPreOccupy() {
        return preOccupy;
    }

    public void setPreOccupy(boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public void setCreditFinType(String creditFinType) {
        this.creditFinType = creditFinType;
    }

    public long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }
}
