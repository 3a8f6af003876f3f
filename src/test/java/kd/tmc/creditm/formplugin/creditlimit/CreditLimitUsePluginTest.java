/*
 * Tests the usage-detail form of a credit limit (cfm_creditusedetail) against an in-memory host
 * store. setUp clears the store and saves one audited limit. Helpers save usage records and source
 * bills and open the form with custom parameters into the field v. act then drives one toolbar
 * action on a list row and returns its notice, so open must run before act, rows or head. The
 * tests cover the header and list contents, release and remove with their refusals, and the
 * source-bill hyperlinks.
 */
package kd.tmc.creditm.formplugin.creditlimit;

import static kd.tmc.creditm.formplugin.TestData.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.HostList;
import kd.bos.host.Store;

class CreditLimitUsePluginTest {
    private static final String LOAN = "cfm_loanbill";
    private DynamicObject limit;
    private FormView v;
    /**
     * Confirmation text raised by the most recent act, or null when that action asked nothing.
     */
    private String asked;

    @BeforeEach
    void setUp() {
        // Each test starts from an empty shared store, so primary keys and Store.all results come
        // only from that test's saves.
        Host.clearStore();
        limit = limit(null);
    }

    private DynamicObject limit(String prop) {
        // Saved amounts agree with each other: available 600 = total 1000 − used 300 −
        // pre-occupied 100. Passing "fix" as prop gives the fixed limit that release refuses.
        return save("cfm_creditlimit", "number", "L1", "status", "C", "bank", save("bd_finorginfo"), "currency", save("bd_currency"),
                "creditprop", prop, "totalamt", 1000, "useamt", 300, "preuseamt", 100, "avaramt", 600);
    }

    private Object use(DynamicObject lim, String status, String type, Object billId, Object entryId, int amount, int real) {
        // preamount is derived as real − amount, so amount 0 with real 100 yields a usage held
        // wholly as pre-occupation (preamount 100), which c2 releases.
        return save("cfm_credituse", "billstatus", status, "creditlimit", lim, "sourcetype", type, "sourcebillid", billId,
                "sourcebillentryid", entryId, "sourcebillno", "NO" + billId, "sourcename", "贷款", "amount", amount,
                "preamount", real - amount, "realamt", real).getPkValue();
    }

    private Object use(String type, Object billId, int amount, int real) {
        // Audited usage of the default limit whose entry id equals its bill id.
        return use(limit, "C", type, billId, billId, amount, real);
    }

    /** a bill holding the limit in its header or in two entry rows */
    private DynamicObject bill(String entity, String entry, String field, Object... values) {
        DynamicObject b = save(entity, values);
        // With no entry the header field holds the limit. Otherwise two rows both hold it, so a
        // test can show that only the row named by the usage's entry id gets cleared.
        if (entry == null) {
            b.set("creditlimit", limit);
        } else {
            b.getDynamicObjectCollection(entry).addNew().set(field, limit);
            b.getDynamicObjectCollection(entry).addNew().set(field, limit);
        }
        // The saved copy is returned because it carries the primary keys of the new entry rows
        // that row() reads.
        return Store.save(b)[0];
    }

    private void config(String type, String enable, String entry, String prop) {
        // An entity-object record with the type as its id is saved next to the usage config.
        // enable is "1" or "0", and prop names the field, possibly entry-qualified, that holds the
        // limit.
        save("bos_entityobject", "id", type);
        save("creditm_useconfig", "biztype", type, "enable", enable, "creditentry", entry, "creditprop", prop);
    }

    private FormView open(DynamicObject lim, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cfm_creditusedetail");
        p.setCustomParam("id", lim.getPkValue());
        // Extra params are read as key/value pairs, so an odd count runs past the array end.
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return v = Host.open(p);
    }

    /** focus, click, Yes to the confirmation asked; the notice shown */
    private String act(String item, Object pk) {
        // A null pk focuses no row, which yields the "select a row" refusal.
        Host.focus(v, "billlistap", pk);
        Host.clickItem(v, "toolbarap", item);
        // Read before answering, so asked keeps the question even after Yes is given.
        asked = v.confirmMessage;
        if (asked != null) {
            Host.answer(v, MessageBoxResult.Yes);
        }
        return v.lastNotice();
    }

    private static int real(Object use) {
        // Reloaded from the store, so the persisted value is returned rather than the in-memory
        // one.
        return Store.load("cfm_credituse", use).getBigDecimal("realamt").intValue();
    }

    private int lim(String field) {
        return Store.load("cfm_creditlimit", limit.getPkValue()).getBigDecimal(field).intValue();
    }

    private static Object row(DynamicObject bill, String entry, int i) {
        return bill.getDynamicObjectCollection(entry).get(i).getPkValue();
    }

    /** per row: its limit field is empty */
    private static String cleared(DynamicObject bill, String entry) {
        // Each stored row maps to whether its e_creditlimit is null. List.toString gives e.g.
        // "[false, true]".
        return Store.load(bill.getDynamicObjectType().getName(), bill.getPkValue()).getDynamicObjectCollection(entry).stream()
                .map(r -> r.get("e_creditlimit") == null).toList().toString();
    }

    private List<Object> rows() {
        return ((HostList) v.getControl("billlistap")).pks();
    }

    private int head(String field) {
        return ((BigDecimal) v.getModel().getValue(field)).intValue();
    }

    /**
     * Only audited usages of this limit are listed: u3 is status A and u4 belongs to another
     * limit. tbrelease shows only when isrelease is "true". refresh rereads both the header
     * (useamt 500) and the list (adds u5).
     */
    @Test
    void c1_headerFromLimitAndAuditedUsagesOfIt() {
        Object u1 = use(LOAN, 1L, 100, 100);
        Object u2 = use(LOAN, 2L, 200, 200);
        use(limit, "A", LOAN, 3L, 3L, 50, 50);
        use(limit(null), "C", LOAN, 4L, 4L, 50, 50);
        assertFalse(open(limit, "isrelease", null).isVisible("tbrelease"));
        open(limit, "isrelease", "true");
        assertEquals("L1", v.getModel().getValue("billno"));
        assertEquals(300, head("useamt"));
        assertTrue(v.isVisible("tbrelease"));
        assertEquals(List.of(u1, u2), rows());

        limit.set("useamt", 500);
        Store.save(limit);
        Object u5 = use(LOAN, 5L, 10, 10);
        act("refresh", null);
        assertEquals(500, head("useamt"));
        assertEquals(List.of(u1, u2, u5), rows());
    }

    /**
     * The framework's list gathers usages of limits it covers: limit (framework fw), nested
     * (framework limit) and a limit whose framework is old, which fw lists in sourcebillids.
     * useamt stays hidden for a framework, including after a release.
     */
    @Test
    void c1_frameworkTakesInTheLimitsItCovers() {
        DynamicObject old = limit(null);
        DynamicObject fw = limit(null);
        DynamicObject nested = limit(null);
        fw.set("isframework", true);
        fw.set("sourcebillids", List.of(old));
        limit.set("framework", fw);
        nested.set("framework", limit);
        Store.save(fw, limit, nested);
        Object u1 = use(LOAN, 1L, 10, 10);
        Object u2 = use(nested, "C", LOAN, 2L, 2L, 10, 10);
        Object u3 = use(save("cfm_creditlimit", "framework", old), "C", LOAN, 3L, 3L, 10, 10);
        open(fw, "isframework", true, "isrelease", "true");
        assertFalse(v.isVisible("useamt"));
        assertEquals(List.of(u1, u2, u3), rows());
        // releasing a covered limit's usage keeps the framework in the header
        assertEquals("释放成功。", act("tbrelease", u1));
        assertFalse(v.isVisible("useamt"));
    }

    /**
     * Releasing u1 returns 200: useamt 300 → 100. u2 (amount 0, real 100) returns pre-occupation:
     * preuseamt 100 → 0. Available becomes 600 + 200 + 100 = 900.
     */
    @Test
    void c2_releaseReturnsTheAmount() {
        Object u1 = use(LOAN, 1L, 200, 200);
        Object u2 = use(LOAN, 2L, 0, 100);
        open(limit, "isrelease", "true");
        assertEquals("释放成功。", act("tbrelease", u1));
        assertEquals("确定释放业务单据[NO1]占用的授信额度吗？", asked);
        assertEquals(0, real(u1));
        assertEquals(100, lim("useamt"));
        assertEquals(100, head("useamt"));
        // amount 0: pre-occupied
        act("tbrelease", u2);
        assertEquals(0, lim("preuseamt"));
        assertEquals(900, head("avaramt"));
    }

    /**
     * Each refusal gets its own usage: no row, status A, a fixed limit, a cfm_use_credit source,
     * and real amount 0.
     */
    @Test
    void c2_refusals() {
        open(limit, "isrelease", "true");
        assertEquals("请选择一行数据。", act("tbrelease", null));
        assertEquals("只有已审核的授信额度使用单才能释放。", act("tbrelease", use(limit, "A", LOAN, 1L, 1L, 10, 10)));
        assertEquals("固定额度不能释放。", act("tbrelease", use(limit("fix"), "C", LOAN, 2L, 2L, 10, 10)));
        assertEquals("使用函占用的授信额度不能释放。", act("tbrelease", use("cfm_use_credit", 3L, 10, 10)));
        assertEquals("贷款[NO4]的实际占用金额为空，不能释放。", act("tbrelease", use(LOAN, 4L, 0, 0)));
    }

    /**
     * u2 points at row 1 of sl and u3 at row 0 of bond, so only those rows are cleared. useamt 300
     * − 100 − 50 − 30 = 120.
     */
    @Test
    void c3_removeClearsTheBillFieldAndReturns() {
        config(LOAN, "1", null, "creditlimit");
        config("cfm_loancontractbill", "1", null, "creditlimit");
        config("cfm_loanbill_bond", "1", "investor_entry", "investor_entry.e_creditlimit");
        DynamicObject loan = bill(LOAN, null, null, "loantype", "normal");
        DynamicObject sl = bill("cfm_loancontractbill", "banksyndicate_entry", "e_creditlimit", "loantype", "sl");
        DynamicObject bond = bill("cfm_loanbill_bond", "investor_entry", "e_creditlimit");
        Object u1 = use(LOAN, loan.getPkValue(), 100, 100);
        Object u2 = use(limit, "C", "cfm_loancontractbill", sl.getPkValue(), row(sl, "banksyndicate_entry", 1), 50, 50);
        Object u3 = use(limit, "C", "cfm_loanbill_bond", bond.getPkValue(), row(bond, "investor_entry", 0), 30, 30);
        open(limit, "isrelease", null);
        act("tbremove", u1);
        assertEquals("确定移除业务单据[NO" + loan.getPkValue() + "]的授信额度占用吗？", asked);
        act("tbremove", u2);
        assertEquals("移除成功。", act("tbremove", u3));
        assertNull(Store.load(LOAN, loan.getPkValue()).get("creditlimit"));
        assertEquals("[false, true]", cleared(sl, "banksyndicate_entry"));
        assertEquals("[true, false]", cleared(bond, "investor_entry"));
        assertEquals(120, lim("useamt"));
    }

    /**
     * over asks to return 150 from a usage holding 100, so it is refused, realamt stays 150 and
     * the cleared bill field is restored. A zero real amount clears the field but leaves useamt at
     * 300. A later usage on the same bill finds the field already empty. A type whose only config
     * is disabled is refused, with the usage's sourcename in the message.
     */
    @Test
    void c3_refusalsAndRollback() {
        config(LOAN, "1", null, "creditlimit");
        config("cfm_loanbill_bond", "0", "investor_entry", "investor_entry.e_creditlimit");
        Object id = bill(LOAN, null, null, "loantype", "normal").getPkValue();
        open(limit, "isrelease", null);
        // return refused (more than the usage holds): the cleared field rolled back
        Object over = use(LOAN, id, 100, 150);
        assertEquals("归还金额150大于已占用金额100，不能归还。", act("tbremove", over));
        assertEquals(150, real(over));
        assertNotNull(Store.load(LOAN, id).get("creditlimit"));
        // zero real amount: field cleared, nothing returned
        assertEquals("移除成功。", act("tbremove", use(LOAN, id, 0, 0)));
        assertNull(Store.load(LOAN, id).get("creditlimit"));
        assertEquals(300, lim("useamt"));
        Object again = use(LOAN, id, 10, 10);
        assertEquals("业务单据[NO" + id + "]的授信额度字段已为空。", act("tbremove", again));
        assertEquals(10, real(again));
        // only a disabled config for the type
        assertEquals("贷款未设置授信占用额度配置，无法移除。", act("tbremove", use("cfm_loanbill_bond", 9L, 10, 10)));
    }

    /**
     * An entrust loan's sourcename link opens nothing. sourcebillno opens a form chosen by source
     * type and loan type, in VIEW status. The letter is found through its bindid "777", which
     * matches the usage's sourcebillid 777.
     */
    @Test
    void c4_sourceBillOpensReadOnly() {
        Object entrust = save(LOAN, "loantype", "entrust").getPkValue();
        Object contract = save("cfm_loancontractbill", "loantype", "normal").getPkValue();
        Object letter = save("cfm_use_credit", "bindid", "777").getPkValue();
        Object u1 = use(LOAN, entrust, 10, 10);
        open(limit, "isrelease", null);
        Host.hyperlinkClick(v, "billlistap", "sourcename", u1);
        assertNull(v.lastShown());
        Object[][] cases = {{u1, "cfm_loanbill_e_l", entrust}, {use("cfm_loancontractbill", contract, 10, 10), "cfm_loancontract_bl_l", contract},
                {use("cfm_use_credit", 777L, 10, 10), "cfm_use_credit", letter}};
        for (Object[] c : cases) {
            Host.hyperlinkClick(v, "billlistap", "sourcebillno", c[0]);
            BillShowParameter p = (BillShowParameter) v.lastShown();
            assertEquals(List.of(c[1], c[2], OperationStatus.VIEW), List.of(p.getFormId(), p.getPkId(), p.getStatus()));
        }
    }
}
