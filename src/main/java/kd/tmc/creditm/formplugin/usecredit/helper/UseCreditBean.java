/*
 * Credit use data of a business bill, or of one creditor row of it: code, bind id, currency, dates,
 * credit type, amount and creditor, copied into a credit use bill or a batch form row.
 */
package kd.tmc.creditm.formplugin.usecredit.helper;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 业务单据（或其分录行）的额度占用信息
 */
public class UseCreditBean {

    /**
     * The first seven fields are final and set only by the constructor; the other five are filled
     * later through setters.
     */
    private final String businessCode;
    private final String bindId;
    /**
     * Ids are primitive longs, so an unset id reads as 0, never null.
     */
    private final long currencyId;
    private final Date startDate;
    private final Date expireDate;
    private final long creditTypeId;
    private final String creditProduct;
    /**
     * Stays null until setBusinessAmount is called, so readers of getBusinessAmount must allow for
     * null.
     */
    private BigDecimal businessAmount;
    private String bizBillType;
    private String bankType;
    /**
     * Holds 0 until setFinorgInfoId is called.
     */
    private long finorgInfoId;
    /**
     * Holds 0 until setBizEntryId is called.
     */
    private long bizEntryId;

    /**
     * The constructor takes only the immutable part; the amount, bill type, bank type, institution
     * id and entry id are left for the setters.
     */
    public UseCreditBean(String businessCode, String bindId, long currencyId, Date startDate, Date expireDate,
            long creditTypeId, String creditProduct) {
        this.businessCode = businessCode;
        this.bindId = bindId;
        this.currencyId = currencyId;
        // The Date objects are kept as passed and returned as the same references, so a caller
        // that changes one changes what the getters return.
        this.startDate = startDate;
        this.expireDate = expireDate;
        this.creditTypeId = creditTypeId;
        this.creditProduct = creditProduct;
    }

    public String getBusinessCode() {
        return businessCode;
    }

    public String getBindId() {
        return bindId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public long getCreditTypeId() {
        return creditTypeId;
    }

    public String getCreditProduct() {
        return creditProduct;
    }

    public BigDecimal getBusinessAmount() {
        return businessAmount;
    }

    public void setBusinessAmount(BigDecimal businessAmount) {
        this.businessAmount = businessAmount;
    }

    public String getBizBillType() {
        return bizBillType;
    }

    public void setBizBillType(String bizBillType) {
        this.bizBillType = bizBillType;
    }

    public String getBankType() {
        return bankType;
    }

    public void setBankType(String bankType) {
        this.bankType = bankType;
    }

    public long getFinorgInfoId() {
        return finorgInfoId;
    }

    public void setFinorgInfoId(long finorgInfoId) {
        this.finorgInfoId = finorgInfoId;
    }

    public long getBizEntryId() {
        return bizEntryId;
    }

    public void setBizEntryId(long bizEntryId) {
        this.bizEntryId = bizEntryId;
    }
}
