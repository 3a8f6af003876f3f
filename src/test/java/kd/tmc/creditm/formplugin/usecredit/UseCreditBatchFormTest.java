/*
 * Exercises the batch credit-use form "cfm_use_credit_dynamic" through the kd.bos.host test
 * harness. setUp empties the Store, then seeds a currency, two authorised orgs, two banks and two
 * loan bills. Each test opens the form with open or a row-building helper. It edits rows of the
 * "usecreditdetails" entry with enter, addRow and copyRow, then drives toolbar items, lookups and
 * child list forms. It checks model values, stored "cfm_use_credit" and "cfm_credituse" records,
 * control visibility and the notices the view collects. configs saves the "creditm_useconfig"
 * records that decide which business bill types the rows offer and how a picked bill fills them.
 */
package kd.tmc.creditm.formplugin.usecredit;

import static kd.bos.host.Host.*;
import static kd.tmc.creditm.formplugin.TestData.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.FormView;
import kd.bos.host.HostList;
import kd.bos.host.Store;
import kd.tmc.creditm.common.enums.UseCreditOperateTypeEnum;
import kd.tmc.creditm.formplugin.TestData;

/** Jobs F1–F7: the batch credit use form */
class UseCreditBatchFormTest {
    /**
     * Key of the detail entry, shared by addRow, focusRow, getEntryRowCount and the isEnabled
     * checks.
     */
    static final String E = "usecreditdetails";
    /**
     * Reassigned by setUp before every test, so no test sees another's records.
     */
    DynamicObject cny, org1, org2, bank, bank2, loan;

    @BeforeEach
    void setUp() {
        // Emptying the Store first keeps earlier tests' records out of lookups, lists and
        // stored().
        clearStore();
        cny = save("bd_currency");
        org1 = save("bos_org", "basecurrency", cny);
        org2 = save("bos_org", "basecurrency", cny);
        // Only this bank is enabled with status C; f4 expects the finorginfo lookup to list bank
        // alone, not bank2.
        bank = save("bd_finorginfo", "enable", "1", "status", "C");
        // org1 and org2 become the user's orgs; f1 expects an unauthorised org to fall back to
        // org1, the first of them.
        TestData.user(org1, org2);
        bank2 = save("bd_finorginfo");
        // JK-1 has two syndicate rows of 300, one for bank and one for bank2; f6 expects one grid
        // row per creditor.
        loan = save("cfm_loanbill", new Object[]{"billno", "JK-1", "org", org1, "currency", cny}, "banksyndicate_entry",
                new String[]{"e_bank", "e_amount"}, bank, 300, bank2, 300);
        // JK-2 belongs to org2, so with org1 as company only JK-1 is listed in loanRows.
        save("cfm_loanbill", "billno", "JK-2", "org", org2);
    }

    /**
     * Opens the form in NEW operate mode with one org passed as the selected filter org; f1 shows
     * it becomes the header company when the user may use it.
     */
    static FormView open(Object org) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cfm_use_credit_dynamic");
        p.setCustomParam("operateType", UseCreditOperateTypeEnum.NEW.getValue());
        p.setCustomParam("selectedFilterOrgs", String.valueOf(org));
        return kd.bos.host.Host.open(p);
    }

    /**
     * Callers pass row -1 for header fields such as companydy; an empty reference yields null so
     * assertions can compare against null directly.
     */
    static Object pk(IDataModel m, String key, int row) {
        DynamicObject o = (DynamicObject) m.getValue(key, row);
        return o == null ? null : o.getPkValue();
    }

    /** loan bills: creditor per syndicate row; loan contracts: on the header */
    static void configs() {
        // The trailing dot in the entry prefix lets config build entry property paths such as
        // "banksyndicate_entry.e_amount"; the contract config uses "" for header properties.
        config("cfm_loanbill", "借款单", 1, "bd_finorginfo", "banksyndicate_entry.", "e_bank");
        config("cfm_loancontractbill", "贷款合同", 2, "bd_finorginfo,bos_org", "", "creditorg");
        // A disabled config; f5 expects the combo to show only the two enabled types, then
        // "other".
        save("creditm_useconfig", "name", "停用", "enable", "0", "biztypenum", "x", "banktypecoms", "");
    }

    /**
     * Saves one config plus a bos_entityobject whose id and number are the bill type.
     * entry.replace strips the dot for creditentry, while the full prefix is put before
     * creditprop, amtprop and creditot. For example, "banksyndicate_entry." with "e_bank" gives
     * creditot "banksyndicate_entry.e_bank".
     */
    static void config(String number, String name, int order, String bankTypes, String entry, String creditor) {
        save("creditm_useconfig", new Object[]{"name", name, "enable", "1", "order", order, "biztypenum", number,
                "biztype", save("bos_entityobject", "id", number, "number", number), "banktypecoms", bankTypes,
                "creditentry", entry.replace(".", ""), "creditprop", entry + "e_bankcreditlimit", "amtprop", entry + "e_amount"},
                "entryentity", new String[]{"field", "fieldname"}, "billnoprop", "billno", "currencyprop", "currency",
                "startdateprop", "startdate", "enddateprop", "enddate", "credittype", "credittype", "creditot", entry + creditor);
    }

    /** two filled "other" rows */
    FormView twoRows() {
        FormView view = open(org1.getPkValue());
        // A new page already holds one row; after this addRow the grid has two, which the loop
        // fills.
        addRow(view, E);
        for (int i = 0; i < 2; i++) {
            enter(view, "businesscode", "B" + i, i);
            enter(view, "finorginfo", bank.getPkValue(), i);
            // Row 0 gets 100 and row 1 gets 200; f2 later turns row 1 into 300.
            enter(view, "businessamount", 100 * (i + 1), i);
        }
        return view;
    }

    static List<Object> listed(FormView view, FormShowParameter p) {
        // Opens the list form a lookup parameter describes and returns the primary keys shown in
        // its billlistap list.
        return openChild(view, p).<HostList>getControl("billlistap").pks();
    }

    static int amt(IDataModel m, String key, int row) {
        // Amounts are BigDecimal; intValue drops the scale so tests compare plain ints.
        return ((BigDecimal) m.getValue(key, row)).intValue();
    }

    static String stored(String field) {
        // Sorting before joining makes the result independent of Store order, for example "B0,B1".
        return Store.all("cfm_use_credit").stream().map(o -> o.getString(field)).sorted().collect(Collectors.joining(","));
    }

    @Test
    void f1NewPageRowsAndCopies() {
        configs();
        FormView view = open(org2.getPkValue());
        IDataModel m = view.getModel();
        assertEquals(org2.getPkValue(), pk(m, "companydy", -1));
        // A new page gets a non-empty group id before any row is saved.
        assertFalse(m.getValue("groupid").toString().isEmpty());
        addRow(view, E);
        for (int i = 0; i < 2; i++) {
            // Each new row defaults to a lock change, the "other" bill type and the company's base
            // currency.
            assertEquals("lock|other|" + cny.getPkValue(), m.getValue("changetype", i) + "|" + m.getValue("bizbilltype", i) + "|" + pk(m, "currency", i));
        }
        // Each row gets its own bindid, not a shared one.
        assertNotEquals(m.getValue("bindid", 0), m.getValue("bindid", 1));
        enter(view, "finorginfo", bank.getPkValue(), 0);
        // Copying an "other" row keeps its institution but issues a fresh uniquecode.
        copyRow(view, "copyentryrow", 0);
        assertEquals(bank.getPkValue(), pk(m, "finorginfo", 1));
        assertNotEquals(m.getValue("uniquecode", 0), m.getValue("uniquecode", 1));
        // a copied business bill row drops its finance fields
        assertTrue(enter(view, "bizbilltype", "cfm_loanbill", 0));
        enter(view, "finorginfo", bank.getPkValue(), 0);
        enter(view, "businessamount", 50, 0);
        // Copying a business-bill row leaves finorginfo empty and businessamount at 0 in the copy.
        copyRow(view, "copyentryrow", 0);
        assertNull(m.getValue("finorginfo", 1));
        assertEquals(0, amt(m, "businessamount", 1));
        // an org not authorised: the first authorised one
        assertEquals(org1.getPkValue(), pk(open(save("bos_org").getPkValue()).getModel(), "companydy", -1));
    }

    @Test
    void f2SaveStoresOneRecordPerRowUpdatesAndDeletes() {
        FormView view = twoRows();
        // Save stores one record per grid row.
        clickItem(view, "toolbarap", "save");
        assertEquals("B0,B1", stored("businesscode"));
        enter(view, "businessamount", 300, 1);
        clickItem(view, "toolbarap", "save");
        // The second save updates both records in place, so only two amounts remain; replace
        // strips the ten-digit scale of the stored text.
        assertEquals("100,300", stored("businessamount").replace(".0000000000", ""));
        focusRow(view, E, 0);
        // Deleting the focused row 0 and submitting removes its stored record, leaving only B1.
        runOperation(view, "deleteentry");
        clickItem(view, "toolbarap", "submit");
        assertEquals("B1", stored("businesscode"));
        // Submit sets the status to B.
        assertEquals("B", stored("billstatus"));
        // Once submitted, save is hidden, audit is shown and the grid is locked.
        assertTrue(!view.isVisible("save") && view.isVisible("audit") && !view.isEnabled(E));
        // refused with an empty entry
        runOperation(view, "deleteentry");
        clickItem(view, "toolbarap", "save");
        assertEquals("请先录入分录数据。", view.lastNotice());
        // The refused save leaves the stored record at status B.
        assertEquals("B", stored("billstatus"));
    }

    @Test
    void f3AuditUnauditUnsubmitOnStoredRecords() {
        FormView view = twoRows();
        clickItem(view, "toolbarap", "submit");
        clickItem(view, "toolbarap", "audit");
        // Audit moves every stored record from B to C.
        assertEquals("C,C", stored("billstatus"));
        assertTrue(view.isVisible("unaudit") && !view.isVisible("audit"));
        clickItem(view, "toolbarap", "unaudit");
        assertEquals("A,A", stored("billstatus"));
        // Unaudit returns both records to A and makes the grid editable again.
        assertTrue(view.isVisible("save") && view.isEnabled(E));
        // saved records cannot be audited: the toolbar stays
        assertThrows(IllegalStateException.class, () -> clickItem(view, "toolbarap", "audit"));
        assertFalse(view.isVisible("unaudit"));
        clickItem(view, "toolbarap", "submit");
        // Unsubmit after a submit leaves the records at A.
        clickItem(view, "toolbarap", "unsubmit");
        assertEquals("A,A", stored("billstatus"));
    }

    @Test
    void f4LookupsAndClearedContracts() {
        // A third org that the user is not authorised for; the company lookup must not list it.
        save("bos_org");
        FormView view = twoRows();
        IDataModel m = view.getModel();
        assertEquals(List.of(org1.getPkValue(), org2.getPkValue()), listed(view, lookup(view, "companydy")));
        assertEquals(List.of(bank.getPkValue()), listed(view, lookup(view, "finorginfo", 0)));
        m.setValue("banktype", "bos_org", 1);
        // With funding type org, the institution lookup passes orgFuncId "08" instead of listing
        // banks.
        assertEquals("08", lookup(view, "finorginfo", 1).getCustomParam("orgFuncId"));
        // The currency tile lookup allows only one selection.
        assertFalse(lookup(view, "currencytile", 0).isMultiSelect());
        DynamicObject limit = save("cfm_creditlimit", "number", "L1", "currency", cny);
        m.setValue("contractno", limit.getPkValue(), 0);
        m.setValue("contractno", limit.getPkValue(), 1);
        enter(view, "creditamount", 80, 0);
        // Changing row 0's credit amount clears its own contract; row 1 keeps the same limit.
        assertEquals("null," + limit.getPkValue(), pk(m, "contractno", 0) + "," + pk(m, "contractno", 1));
        m.setValue("contractno", limit.getPkValue(), 0);
        // Set directly on the row object, so the bill-type change handler does not run.
        m.getEntryEntity(E).get(0).set("bizbilltype", "cfm_loanbill");
        enter(view, "companydy", org2.getPkValue());
        // Changing the company clears contracts on every row.
        assertEquals("null,null", pk(m, "contractno", 0) + "," + pk(m, "contractno", 1));
        // the business code stays on "other" rows only
        assertEquals("|B1", m.getValue("businesscode", 0) + "|" + m.getValue("businesscode", 1));
    }

    @Test
    void f5BillTypesByFundingType() {
        configs();
        FormView view = twoRows();
        IDataModel m = view.getModel();
        // Captions follow config order (1, then 2), with "other" last; the disabled config is
        // absent.
        assertEquals("借款单贷款合同其他", view.<ComboEdit>getControl("bizbilltype").getComboItems().stream()
                .map(i -> i.getCaption().toString()).collect(Collectors.joining()));
        Object bindId = m.getValue("bindid", 0);
        assertTrue(enter(view, "bizbilltype", "cfm_loanbill", 0));
        assertEquals("|null|null", m.getValue("businesscode", 0) + "|" + pk(m, "finorginfo", 0) + "|" + pk(m, "currency", 0));
        // Choosing a business bill type clears code, institution and currency and issues a new
        // bindid.
        assertNotEquals(bindId, m.getValue("bindid", 0));
        // Codes on business-bill rows come only from the list; typing one is refused with a
        // notice.
        assertFalse(enter(view, "businesscode", "X", 0));
        assertEquals("单据编号只能从列表中选择。", view.lastNotice());
        // a cleared code resets the row
        DynamicObject r0 = m.getEntryEntity(E).get(0);
        // Values set directly on the row object skip the change handlers, so the reset below comes
        // only from clearing the code.
        r0.set("businesscode", "LB");
        r0.set("finorginfo", bank);
        bindId = m.getValue("bindid", 0);
        enter(view, "businesscode", "", 0);
        assertNull(pk(m, "finorginfo", 0));
        assertNotEquals(bindId, m.getValue("bindid", 0));
        // funding type org: "other" with the base currency; loan bills refused
        enter(view, "banktype", "bos_org", 1);
        // Switching row 1 to funding type org forces it back to "other" with the company's base
        // currency and no code.
        assertEquals("other|" + cny.getPkValue() + "|", m.getValue("bizbilltype", 1) + "|" + pk(m, "currency", 1) + "|" + m.getValue("businesscode", 1));
        assertFalse(enter(view, "bizbilltype", "cfm_loanbill", 1));
        assertEquals("资金方式为组织时，不支持单据类型[借款单]。", view.lastNotice());
        assertEquals("other", m.getValue("bizbilltype", 1));
        // The loan contract config lists bos_org in banktypecoms, so it is accepted while loan
        // bills are not.
        assertTrue(enter(view, "bizbilltype", "cfm_loancontractbill", 1));
        // a refused change keeps the row's bill type
        assertFalse(enter(view, "bizbilltype", "cfm_loanbill", 1));
        assertEquals("cfm_loancontractbill", m.getValue("bizbilltype", 1));
        // funding type changed without a company: "other", no currency
        enter(view, "companydy", null);
        enter(view, "banktype", "bd_finorginfo", 1);
        // With no company there is no base currency to fill, so the row's currency stays null.
        assertEquals("other|null", m.getValue("bizbilltype", 1) + "|" + pk(m, "currency", 1));
    }

    /** the loan bill picked on row 0 */
    FormView loanRows() {
        configs();
        FormView view = open(org1.getPkValue());
        click(view, "businesscode");
        // Clicking the code on an "other" row only raises a notice.
        assertEquals("单据类型为其他时，不能选择业务单据。", view.lastNotice());
        enter(view, "bizbilltype", "cfm_loanbill", 0);
        click(view, "businesscode");
        // Only JK-1 is listed, because JK-2 belongs to org2.
        assertEquals(List.of(loan.getPkValue()), listed(view, view.lastShown()));
        // Picking the bill from the child list fills the grid from its syndicate rows.
        pick(openChild(view, view.lastShown()), loan.getPkValue());
        return view;
    }

    @Test
    void f6BusinessBillFillsOneRowPerCreditor() {
        FormView view = loanRows();
        IDataModel m = view.getModel();
        // One row per creditor of JK-1: bank and bank2.
        assertEquals(2, m.getEntryRowCount(E));
        for (int i = 0; i < 2; i++) {
            // Each row carries the bill number, the bill type, the bill pk as bindid, its
            // syndicate row pk as bizentryid, and that row's 300.
            assertEquals("JK-1|cfm_loanbill|" + loan.getPkValue() + "|" + loan.getDynamicObjectCollection("banksyndicate_entry").get(i).getPkValue()
                    + "|300", m.getValue("businesscode", i) + "|" + m.getValue("bizbilltype", i) + "|" + m.getValue("bindid", i)
                    + "|" + m.getValue("bizentryid", i) + "|" + amt(m, "businessamount", i));
        }
        assertEquals(List.of(bank.getPkValue(), bank2.getPkValue()), List.of(pk(m, "finorginfo", 0), pk(m, "finorginfo", 1)));
        // both creditor rows taken: the bill is not listed
        addRow(view, E);
        enter(view, "bizbilltype", "cfm_loanbill", 2);
        click(view, "businesscode");
        // Both creditors of JK-1 are already on rows, so the list is empty.
        assertEquals(List.of(), listed(view, view.lastShown()));
        // two syndicate rows of one bank: one row with their sum; a row without a bank: none
        DynamicObject twice = save("cfm_loanbill", new Object[]{"billno", "JK-3", "org", org1, "currency", cny}, "banksyndicate_entry",
                new String[]{"e_bank", "e_amount"}, bank, 100, null, 50, bank, 200);
        click(view, "businesscode");
        pick(openChild(view, view.lastShown()), twice.getPkValue());
        // JK-3 fills only row 2: bank's rows summed to 100 + 200 = 300, and the bankless 50 adds
        // no row.
        assertEquals("3|300", m.getEntryRowCount(E) + "|" + amt(m, "businessamount", 2));
    }

    @Test
    void f7ContractRecalculatesFromTheBill() {
        FormView view = loanRows();
        IDataModel m = view.getModel();
        // Matches row 0: org1, bank, cny, status C.
        DynamicObject limit = save("cfm_creditlimit", "status", "C", "org", org1, "bank", bank, "currency", cny, "totalamt", 1000, "avaramt", 1000);
        assertNull(lookup(view, "contractno", 0));
        // The contract lookup returns null until the row has a credit amount.
        assertEquals("请先填写占用金额。", view.lastNotice());
        enter(view, "creditamount", 150, 0);
        // the bill's row grows
        loan.getDynamicObjectCollection("banksyndicate_entry").get(0).set("e_amount", 400);
        Store.save(loan);
        FormView f7 = openChild(view, lookup(view, "contractno", 0));
        rowClick(f7, "billlistap", limit.getPkValue());
        click(f7, "btnok");
        assertEquals(limit.getPkValue(), pk(m, "contractno", 0));
        // Confirming the limit reloads the bill: businessamount becomes 400, and the asserted 200
        // equals 150 × 400 / 300.
        assertEquals("400|200", amt(m, "businessamount", 0) + "|" + amt(m, "creditamount", 0));
        // The single stored usage record holds the same business and real amounts.
        assertEquals("400|200", Store.all("cfm_credituse").stream().map(o -> o.getBigDecimal("bizamount").intValue() + "|" + o.getBigDecimal("realamt").intValue()).collect(Collectors.joining(",")));
        // the contract tile: the same row checks, and the limit comes back to its row
        DynamicObject limit2 = save("cfm_creditlimit", "status", "C", "org", org1, "bank", bank2, "currency", cny, "totalamt", 1000, "avaramt", 1000);
        assertNull(lookup(view, "contractnotile", 1));
        assertEquals("请先填写占用金额。", view.lastNotice());
        // The tile lookup also needs the row's credit amount first.
        enter(view, "creditamount", 100, 1);
        f7 = openChild(view, lookup(view, "contractnotile", 1));
        rowClick(f7, "billlistap", limit2.getPkValue());
        click(f7, "btnok");
        // Row 0 keeps its first limit while row 1 gets limit2 from the tile.
        assertEquals(limit.getPkValue() + "," + limit2.getPkValue(), pk(m, "contractno", 0) + "," + pk(m, "contractno", 1));
        // a credit limit row: the framework list shows the agreements that fit
        DynamicObject ct = save("cfm_credittype");
        DynamicObject fit = TestData.framework(org1, bank, cny, ct, 500);
        // An agreement for org2 with the same bank, currency, type and amount must not be listed.
        TestData.framework(org2, bank, cny, ct, 500);
        // addRow returns the index of the new row.
        int row = addRow(view, E);
        enter(view, "bizbilltype", "cfm_creditlimit", row);
        // Key and value pairs, entered in order.
        Object[] kv = {"finorginfo", bank.getPkValue(), "currency", cny.getPkValue(), "businessamount", 500, "creditamount", 500};
        for (int i = 0; i < kv.length; i += 2) {
            enter(view, (String) kv[i], kv[i + 1], row);
        }
        assertNull(lookup(view, "contractnotile", row));
        // A credit-limit row also needs a credit type before the tile lookup opens.
        assertEquals("请先填写授信类别。", view.lastNotice());
        enter(view, "credittype", ct.getPkValue(), row);
        FormView list = openChild(view, lookup(view, "contractno", row));
        // Only org1's framework agreement fits the row.
        assertEquals(List.of(fit.getPkValue()), list.<HostList>getControl("billlistap").pks());
        pick(list, fit.getPkValue());
        assertEquals(fit.getPkValue(), pk(m, "contractno", row));
        // refused without a company
        enter(view, "companydy", null);
        // Notices before this index are ignored, so only the two raised below are checked.
        int n = view.notices.size();
        assertNull(lookup(view, "contractno", 1));
        click(view, "businesscode");
        // Each refusal raises a notice without a company: the lookup an error, the code click a
        // tip.
        assertEquals(List.of("error: 请先选择资金组织。", "tip: 请先选择资金组织。"), view.notices.subList(n, n + 2));
    }
}
