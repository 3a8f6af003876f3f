/*
 * Exercises the single-bill credit-use form "cfm_use_credit" opened through the kd.bos.host
 * harness. setUp seeds two currencies, one org, a credit type, three banks, a credit limit and
 * four "creditm_useconfig" records keyed by order. It also seeds the loan contracts and loan bills
 * those configs point at. Tests open the form new or for a stored bill, or in release mode through
 * custom params. They check the bill-type combo, header defaults and field cascades. They also
 * check how picking a business bill fills the header, how institution and contract lookups filter
 * or refuse, and what is read from or written to "cfm_credituse" records.
 */
package kd.tmc.creditm.formplugin.usecredit;

import static kd.bos.host.Host.*;
import static kd.tmc.creditm.formplugin.TestData.day;
import static kd.tmc.creditm.formplugin.TestData.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.FormView;
import kd.bos.host.HostList;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.formplugin.TestData;

class UseCreditBillEditTest {
    /**
     * SL is the biztypenum of the loan-bill config, so the combo offers it as the value for loan
     * bills; types() asserts this.
     */
    static final String SL = "cfm_loanbill#sl", BOND = "cfm_loanbill_bond", LC = "cfm_loancontractbill", CL = "cfm_creditlimit";
    DynamicObject org, cny, usd, ct, bank1, bank2, limit, contract, loan, lcConfig;

    @BeforeEach
    void setUp() {
        clearStore();
        // The two currencies let tests tell the bill currency from the limit's usd.
        cny = save("bd_currency", "name", "人民币");
        usd = save("bd_currency", "name", "美元");
        org = save("bos_org", "name", "总部");
        TestData.user(org);
        ct = save("cfm_credittype", "name", "流贷");
        bank1 = save("bd_finorginfo", "enable", "1", "status", "C");
        bank2 = save("bd_finorginfo", "enable", "1", "status", "C");
        // A disabled bank that institutionLookup expects never to be listed.
        save("bd_finorginfo", "enable", "0", "status", "C");
        // The only limit the contract lookups list; it is in usd, which becomes the credit
        // currency when picked.
        limit = save("cfm_creditlimit", "org", org, "bank", bank1, "currency", usd, "status", "C", "avaramt", 5000,
                "number", "ED-1", "credittype", ct, "totalamt", 1000);
        // Kept so contractLookup can disable and re-enable it.
        lcConfig = config(2, LC, "", "bd_finorginfo,bos_org", "", "creditlimit", "amount", "1", "billno", "creditorg");
        config(1, "cfm_loanbill", SL, "bd_finorginfo", "banksyndicate_entry", "banksyndicate_entry.e_bankcreditlimit",
                "banksyndicate_entry.e_amount", "1", "billno", "banksyndicate_entry.e_bank");
        config(3, CL, "", "bd_finorginfo", "", "framework", "totalamt", "1", "number", "bank");
        // Disabled at first, so the bond type is missing from the combo until institutionLookup
        // saves an enabled bond config.
        config(0, BOND, "", "bd_finorginfo", "", "creditlimit", "amount", "0", "billno", "creditorg");
        contract = save(LC, "billno", "HT-1", "org", org, "creditorg", bank1, "credittype", ct, "currency", usd,
                "enddate", day("2025-01-01"), "amount", 1000);
        // A contract of another org; the code list must not include it.
        save(LC, "org", save("bos_org"), "amount", 50);
        // A second loan bill of this org; only loan is expected in the SL list.
        save("cfm_loanbill", "org", org, "loantype", "entrust");
        // syndicate rows: bank1 300 (limit taken), bank2 400, bank2 100
        loan = save("cfm_loanbill", new Object[]{"billno", "JK-1", "org", org, "loantype", "sl", "currency", cny}, "banksyndicate_entry",
                new String[]{"e_bank", "e_amount", "e_bankcreditlimit"}, bank1, 300, limit, bank2, 400, null, bank2, 100, null);
    }

    /**
     * Registers the bill type as a bos_entityobject and saves its config, taking property paths
     * whole, entry prefix included; returns the config so it can be toggled.
     */
    DynamicObject config(int order, String entity, String num, String bankTypes, String entry, String creditProp,
            String amtProp, String enable, String billNo, String creditor) {
        save("bos_entityobject", "id", entity, "number", entity);
        return save("creditm_useconfig", new Object[]{"name", entity, "order", order, "biztype", entity, "biztypenum", num,
                "banktypecoms", bankTypes, "creditentry", entry, "creditprop", creditProp, "amtprop", amtProp, "enable", enable},
                "entryentity", new String[]{"field", "fieldname"},
                "billnoprop", billNo, "currencyprop", "currency", "enddateprop", "enddate", "credittype", "credittype", "creditot", creditor);
    }

    static FormView openNew() {
        // A null pk opens an unsaved bill; bar_new then starts a new lock bill.
        FormView view = openBill("cfm_use_credit", null);
        clickItem(view, "tbmain", "bar_new");
        return view;
    }

    static Object value(FormView view, String key) {
        Object v = view.getModel().getValue(key);
        // Turns references into pks and BigDecimal into int so assertions use plain values.
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof BigDecimal ? ((BigDecimal) v).intValue() : v;
    }

    static List<String> types(FormView view) {
        // Returns combo values, not captions, in display order.
        return ((ComboEdit) view.getControl("bizbilltype")).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    static List<Object> listed(FormView view, FormShowParameter p) {
        return ((HostList) openChild(view, p).getControl("billlistap")).pks();
    }

    /** the business bill type chosen, its list opened from the code field and the bill picked */
    static void pickBill(FormView view, String type, Object pk) {
        enter(view, "bizbilltype", type);
        click(view, "businesscode");
        pick(openChild(view, view.lastShown()), pk);
    }

    @Test
    void newLockBill() {
        FormView view = openBill("cfm_use_credit", null);
        // bindid is filled as soon as the form opens, before bar_new.
        assertFalse(((String) value(view, "bindid")).isEmpty());
        // Enabled configs in order 1, 2, 3, then "other"; the disabled bond config at order 0 is
        // absent.
        assertEquals(List.of(SL, LC, CL, "other"), types(view));
        clickItem(view, "tbmain", "bar_new");
        // The company defaults to the user's org.
        assertEquals(org.getPkValue(), value(view, "org"));
        assertEquals("lock", value(view, "changetype"));
        // Release-only fields stay hidden on a lock bill.
        assertFalse(view.isVisible("releaseamount") || view.isVisible("amountreleased"));
        enter(view, "banktype", "bos_org");
        // Funding type org keeps only LC, whose config includes bos_org, plus "other".
        assertEquals(List.of(LC, "other"), types(view));
    }

    @Test
    void releaseBill() {
        // A stored lock bill with business amount 1000, 300 already released and bindid "777".
        DynamicObject lock = save("cfm_use_credit", "bindid", "777", "bizbilltype", LC, "org", org, "finorginfo", bank1, "businessamount", 1000,
                "amountreleased", 300, "contractno", limit, "billstatus", "C");
        save("cfm_credituse", "sourcebillid", 777, "creditlimit", save("cfm_creditlimit"), "realamt", 1);
        // Of the two usage records for source 777, only this one is on the lock bill's limit; it
        // supplies the 140 and usd read below.
        save("cfm_credituse", "sourcebillid", 777, "creditlimit", limit, "currency", usd, "realamt", 140);
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cfm_use_credit");
        p.setCustomParam("operateType", "release");
        p.setCustomParam("useCreditId", lock.getPkValue());
        FormView view = open(p);
        assertEquals("release", value(view, "changetype"));
        assertEquals(lock.getPkValue(), value(view, "rootid"));
        assertEquals(bank1.getPkValue(), value(view, "finorginfo"));
        // Remaining release amount: 1000 − 300 = 700.
        assertEquals(700, value(view, "releaseamount"));
        assertEquals(usd.getPkValue(), value(view, "creditcurrency"));
        assertEquals(140, value(view, "creditamount"));
        // In release mode the credit amount field takes a different caption.
        assertEquals("释放金额", ((FieldEdit) view.getControl("creditamount")).getCaption().toString());
    }

    @Test
    void businessCodeFromHeaderAndEntryBills() {
        FormView view = openNew();
        click(view, "businesscode");
        assertEquals("单据类型为其他时，不能选择业务单据。", view.lastNotice());
        enter(view, "bizbilltype", LC);
        // A typed code is refused; codes come only from the list.
        assertFalse(enter(view, "businesscode", "HT-1"));
        assertEquals("单据编号只能从列表中选择。", view.lastNotice());
        click(view, "businesscode");
        // Only this org's contract is listed.
        assertEquals(List.of(contract.getPkValue()), listed(view, view.lastShown()));
        pick(openChild(view, view.lastShown()), contract.getPkValue());
        // Picking fills the header through the LC config properties: billno, the pk as bindid
        // text, currency, enddate as expiredate, creditorg as institution, amount and the credit
        // type name.
        assertEquals("HT-1", value(view, "businesscode"));
        assertEquals(String.valueOf(contract.getPkValue()), value(view, "bindid"));
        assertEquals(usd.getPkValue(), value(view, "currency"));
        assertEquals(day("2025-01-01"), value(view, "expiredate"));
        assertEquals(bank1.getPkValue(), value(view, "finorginfo"));
        assertEquals(1000, value(view, "creditamount"));
        assertEquals("流贷", value(view, "creditproduct"));

        enter(view, "bizbilltype", SL);
        click(view, "businesscode");
        assertEquals(List.of(loan.getPkValue()), listed(view, view.lastShown()));
        pickBill(view, SL, loan.getPkValue());
        // Syndicate row 0 already has a limit, so the first bank2 row is chosen.
        assertEquals(loan.getDynamicObjectCollection("banksyndicate_entry").get(1).getPkValue(), value(view, "bizentryid"));
        assertEquals(bank2.getPkValue(), value(view, "finorginfo"));
        // Both bank2 rows are summed: 400 + 100 = 500.
        assertEquals(500, value(view, "businessamount"));
    }

    @Test
    void institutionLookup() {
        FormView view = openNew();
        Object bank3 = save("bd_finorginfo", "enable", "1", "status", "C").getPkValue();
        // Every enabled bank, including one added after the form opened.
        assertEquals(List.of(bank1.getPkValue(), bank2.getPkValue(), bank3), listed(view, lookup(view, "finorginfo")));
        enter(view, "bizbilltype", SL);
        assertNull(lookup(view, "finorginfo"));
        // For a business bill type the lookup is refused until a code is picked.
        assertEquals("请先选择单据编号。", view.lastNotice());
        pickBill(view, SL, loan.getPkValue());
        ListShowParameter p = lookup(view, "finorginfo");
        // After the pick, the lookup lists only the bill's creditors, each once.
        assertEquals(List.of(bank1.getPkValue(), bank2.getPkValue()), listed(view, p));
        pick(openChild(view, p), bank1.getPkValue());
        assertEquals(loan.getDynamicObjectCollection("banksyndicate_entry").get(0).getPkValue(), value(view, "bizentryid"));
        // Picking bank1 moves the row to syndicate row 0 and its 300.
        assertEquals(300, value(view, "businessamount"));
        enter(view, "bizbilltype", "other");
        enter(view, "banktype", "bos_org");
        assertEquals("08", lookup(view, "finorginfo").getCustomParam("orgFuncId"));
        // a bond bill: the investor of a bank-type row is its creditor, the lookup lists the bill's investors
        config(4, BOND, "", "bd_finorginfo", "investor_entry", "investor_entry.e_creditlimit", "investor_entry.e_amount",
                "1", "billno", "investor_entry.e_investor");
        DynamicObject bond = save(BOND, new Object[]{"billno", "ZQ-1", "org", org}, "investor_entry",
                new String[]{"e_investor", "e_investortype", "e_amount"}, bank2, "innerunit", 200, bank3, "bank", 600);
        view = openNew();
        pickBill(view, BOND, bond.getPkValue());
        // Of the two investors only bank3 has type "bank", so it becomes the creditor with its
        // 600.
        assertEquals(bank3, value(view, "finorginfo"));
        assertEquals(600, value(view, "businessamount"));
        assertEquals(List.of(bank2.getPkValue(), bank3), listed(view, lookup(view, "finorginfo")));
    }

    @Test
    void contractLookup() {
        FormView view = openNew();
        assertNull(lookup(view, "contractno"));
        // Before a bill is picked the lookup is refused and lists the fields still needed.
        assertEquals("请先填写授信机构、币种、业务金额、占用金额。", view.lastNotice());
        pickBill(view, LC, contract.getPkValue());
        lcConfig.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{lcConfig});
        // With the LC config disabled, no config matches and the lookup is refused.
        assertNull(lookup(view, "contractno"));
        assertEquals("未找到授信占用额度配置，无法选择授信额度。", view.lastNotice());
        lcConfig.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{lcConfig});
        FormView f7 = openChild(view, lookup(view, "contractno"));
        rowClick(f7, "billlistap", limit.getPkValue());
        click(f7, "btnok");
        assertEquals(limit.getPkValue(), value(view, "contractno"));
        assertEquals(usd.getPkValue(), value(view, "creditcurrency"));
        // Picking the limit takes its currency as credit currency and locks the contract's 1000.
        assertEquals(1000, value(view, "lockamount"));
        // the contract grows: recalculating updates the stored usage
        contract.set("amount", 1200);
        SaveServiceHelper.save(new DynamicObject[]{contract});
        // Clearing the contract field triggers the recalculation, and the first stored usage
        // record then holds 1200.
        enter(view, "contractno", null);
        assertEquals(1200, Store.all("cfm_credituse").get(0).getBigDecimal("realamt").intValue());
    }

    @Test
    void creditLimitBillTypeLooksUpFrameworks() {
        FormView view = openNew();
        // A credit-limit record of funding type org; the list shows only limit.
        save(CL, "org", org, "banktype", "bos_org");
        enter(view, "bizbilltype", CL);
        click(view, "businesscode");
        // The code list for this type opens as bos_listf7.
        assertEquals("bos_listf7", view.lastShown().getFormId());
        assertEquals(List.of(limit.getPkValue()), listed(view, view.lastShown()));
        pick(openChild(view, view.lastShown()), limit.getPkValue());
        // The code comes from the limit's number, the config's billnoprop.
        assertEquals("ED-1", value(view, "businesscode"));
        DynamicObject fit = TestData.framework(org, bank1, usd, ct, 1000);
        TestData.framework(org, bank2, usd, ct, 1000);
        // Only the first agreement fits: the second has bank2 and the third totals 999.
        TestData.framework(org, bank1, usd, ct, 999);
        ListShowParameter p = lookup(view, "contractno");
        // The lookup passes the framework flag, credit type and total amount that filter the list.
        assertEquals(true, p.getCustomParam("isframework"));
        assertEquals(ct.getPkValue(), p.getCustomParam("credittype"));
        assertEquals(1000, ((BigDecimal) p.getCustomParam("totalamt")).intValue());
        FormView list = openChild(view, p);
        assertEquals(List.of(fit.getPkValue()), list.<HostList>getControl("billlistap").pks());
        pick(list, fit.getPkValue());
        assertEquals(fit.getPkValue(), value(view, "contractno"));
        assertEquals(usd.getPkValue(), value(view, "creditcurrency"));
        assertEquals(1000, value(view, "lockamount"));
    }

    @Test
    void fieldCascade() {
        FormView view = openNew();
        enter(view, "businessamount", 800);
        // Credit amount follows the business amount.
        assertEquals(800, value(view, "creditamount"));
        // Runs twice: changing the currency, then changing the credit amount, each clears the
        // contract and its credit currency.
        for (Object[] change : new Object[][]{{"currency", cny.getPkValue()}, {"creditamount", 700}}) {
            enter(view, "contractno", limit.getPkValue());
            assertEquals(usd.getPkValue(), value(view, "creditcurrency"));
            enter(view, (String) change[0], change[1]);
            assertNull(value(view, "contractno"));
            assertNull(value(view, "creditcurrency"));
        }
        pickBill(view, LC, contract.getPkValue());
        enter(view, "businesscode", "");
        assertNull(value(view, "finorginfo"));
        // Clearing the code clears the institution and issues a new bindid.
        assertNotEquals(String.valueOf(contract.getPkValue()), value(view, "bindid"));
        // a config named by its biztypenum alone: choosing a contract does not recalculate
        save("creditm_useconfig", "biztypenum", "cfm_custom", "banktypecoms", "bd_finorginfo", "enable", "1");
        view = openNew();
        // The combo value of this type is its biztypenum.
        enter(view, "bizbilltype", "cfm_custom");
        enter(view, "contractno", limit.getPkValue());
        assertEquals(usd.getPkValue(), value(view, "creditcurrency"));
    }

    @Test
    void savedLockBillShowsItsUsage() {
        DynamicObject bill = save("cfm_use_credit", "bindid", "888", "org", org, "contractno", limit);
        save("cfm_credituse", "sourcebillid", 888, "creditlimit", limit, "currency", cny, "realamt", 650);
        // Opening a saved bill reads its usage by bindid 888, so cny and 650 replace the limit's
        // usd.
        FormView view = openBill("cfm_use_credit", bill.getPkValue());
        assertEquals(cny.getPkValue(), value(view, "creditcurrency"));
        assertEquals(650, value(view, "lockamount"));
        // a refresh after each operation: the audited bill matches no saved usage
        runOperation(view, "submit");
        runOperation(view, "audit");
        assertEquals(usd.getPkValue(), value(view, "creditcurrency"));
        // After audit the credit currency returns to the limit's usd and the lock amount drops to
        // 0.
        assertEquals(0, value(view, "lockamount"));
    }
}
