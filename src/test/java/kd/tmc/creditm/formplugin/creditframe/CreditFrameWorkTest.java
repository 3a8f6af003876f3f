/*
 * Tests the framework agreement form creditm_limit_framework on the in-memory Host: the used,
 * pre-occupied and available amounts shown on its rows and header, the checks against allocated
 * amounts, the views opened from the bill and from the list, and the agreement lookup on a credit
 * limit bill. Most agreements are stored directly as cfm_creditlimit records with isframework true
 * and status C, with limits and credit uses saved under them, and then opened so that the form
 * works out the amounts. Each test starts from a cleared store holding two orgs and two credit
 * types.
 */
package kd.tmc.creditm.formplugin.creditframe;

import static kd.tmc.creditm.formplugin.TestData.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.creditm.formplugin.TestData;

class CreditFrameWorkTest {
    /**
     * o1 and t1 are named because their names appear in the lookup notice checked in
     * b4LookupAmountCheck.
     */
    private DynamicObject o1, o2, t1, t2;

    @BeforeEach
    void setUp() {
        // Clearing the store keeps one test's agreements, limits and uses from being counted in
        // another's amounts.
        Host.clearStore();
        o1 = save("bos_org", "name", "总部");
        o2 = save("bos_org");
        t1 = save("cfm_credittype", "name", "贷款");
        t2 = save("cfm_credittype");
    }

    /**
     * Varargs to array, so headers and rows can be written inline.
     */
    private static Object[] a(Object... values) {
        return values;
    }

    /**
     * Reads key/value pairs starting at index from; rows pass 1 because element 0 holds the entry
     * key.
     */
    private static void set(DynamicObject obj, Object[] kv, int from) {
        for (int i = from; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
    }

    /** a stored audited agreement: header values, then rows (entry key, then field, value ...) */
    private static DynamicObject agree(Object[] head, Object[]... rows) {
        // Stored without the form; isframework true and status C are set before the head values,
        // so a head such as a("status", "A") overrides them.
        DynamicObject fw = BusinessDataServiceHelper.newDynamicObject("cfm_creditlimit");
        set(fw, a("isframework", true, "status", "C"), 0);
        set(fw, head, 0);
        for (Object[] row : rows) {
            set(fw.getDynamicObjectCollection((String) row[0]).addNew(), row, 1);
        }
        // Saved once after all rows are added, so the rows are stored with the header.
        SaveServiceHelper.save(new DynamicObject[]{fw});
        return fw;
    }

    private static DynamicObject limit(DynamicObject fw, DynamicObject org, DynamicObject type) {
        // Every limit is audited (C); only the credit uses vary in status.
        return save("cfm_creditlimit", "framework", fw, "org", org, "credittype", type, "status", "C");
    }

    private static void use(DynamicObject limit, int amount, int preAmount, String status) {
        // billstatus decides whether the use counts: b1AuditedUsagesPerRow shows that C counts and
        // B does not.
        save("cfm_credituse", "creditlimit", limit, "amount", amount, "preamount", preAmount, "billstatus", status);
    }

    private static FormView open(DynamicObject fw) {
        return Host.openBill("creditm_limit_framework", fw.getPkValue());
    }

    private static String amt(FormView v, String field, int row) {
        return String.valueOf(v.getModel().getValue(field, row));
    }

    /** used/pre-occupied/available of a row (prefix o_, t_, m_) or of the header (prefix "") */
    private static String amts(FormView v, String p, int row) {
        // The header's pre-occupied field is preuseamt, while row fields are <prefix>preamt, so
        // the empty prefix needs its own name; the result reads like "100/20/480".
        String pre = p.isEmpty() ? "preuse" : p + "pre";
        return amt(v, p + "useamt", row) + "/" + amt(v, pre + "amt", row) + "/" + amt(v, p + "avaramt", row);
    }

    private static void assertShown(FormView v, String formId, DynamicObject fw) {
        // Only the last form shown is checked.
        var sp = v.lastShown();
        assertEquals(formId, sp.getFormId());
        assertEquals(fw.getPkValue(), sp.getCustomParam("id"));
        // isframework is expected as true only for forms whose id starts with "cfm" (here
        // cfm_creditusedetail) and to be absent for creditm_allocation.
        assertEquals(formId.startsWith("cfm") ? true : null, sp.getCustomParam("isframework"));
    }

    @Test
    void b1AuditedUsagesPerRow() {
        // Org row 0 (o1, 600) counts l1's audited use, 100 used and 20 pre-occupied, and not the
        // use in status B: 600-100-20=480. Org row 1: 400-30-10=360. Type row t1: 700-120=580. The
        // mult row (o1, o2 with t1) matches only l1: 500-120=380. Header: 1000-130-30=840.
        DynamicObject fw = agree(a("totalamt", 1000),
                a("entry_org", "o_org", List.of(o1), "o_totalamt", 600), a("entry_org", "o_org", List.of(o2), "o_totalamt", 400),
                a("entry_type", "t_credittype", List.of(t1), "t_totalamt", 700), a("entry_type", "t_credittype", List.of(t2), "t_totalamt", 300),
                a("entry_mult", "m_org", List.of(o1, o2), "m_credittype", List.of(t1), "m_totalamt", 500));
        DynamicObject l1 = limit(fw, o1, t1);
        use(l1, 100, 20, "C");
        use(l1, 50, 0, "B");
        use(limit(fw, o2, t2), 30, 10, "C");
        FormView v = open(fw);
        assertEquals("100/20/480", amts(v, "o_", 0));
        assertEquals("30/10/360", amts(v, "o_", 1));
        assertEquals("100/20/580", amts(v, "t_", 0));
        assertEquals("100/20/380", amts(v, "m_", 0));
        assertEquals("130/30/840", amts(v, "", -1));
        // saved: not counted
        fw.set("status", "A");
        SaveServiceHelper.save(new DynamicObject[]{fw});
        assertEquals("0/0/0", amts(open(fw), "o_", 0));
    }

    @Test
    void b1NestedAndDownShare() {
        // Usage under agreements nested two levels below fw counts on fw's o1 and t1 rows even
        // though that limit is for o2 and t2: used 40+10=50, pre-occupied 5, 1000-50-5=945.
        DynamicObject fw = agree(a("totalamt", 1000), a("entry_org", "o_org", List.of(o1), "o_totalamt", 1000),
                a("entry_type", "t_credittype", List.of(t1), "t_totalamt", 1000));
        DynamicObject sub = agree(a("framework", fw, "org", o1, "credittype", t1));
        use(limit(agree(a("framework", sub, "org", o2, "credittype", t2)), o2, t2), 40, 5, "C");
        use(limit(fw, o1, t1), 10, 0, "C");
        FormView v = open(fw);
        assertEquals("50/5/945", amts(v, "o_", 0));
        assertEquals("50/5/945", amts(v, "t_", 0));
        // a child org's usage counts on its parent's row under down-share only
        DynamicObject child = save("bos_org", "name", "子公司", "parent", o1);
        Object[] orgRow = a("entry_org", "o_org", List.of(o1), "o_totalamt", 300);
        DynamicObject share = agree(a("totalamt", 300, "orgsharetype", OrgShareTypeEnum.DOWNSHARE.getValue()), orgRow);
        DynamicObject flat = agree(a("totalamt", 300), orgRow);
        use(limit(share, child, t1), 70, 0, "C");
        use(limit(flat, child, t1), 70, 0, "C");
        assertEquals("70/0/230", amts(open(share), "o_", 0));
        v = open(flat);
        assertEquals("0/0/300", amts(v, "o_", 0));
        assertEquals("70/0/230", amts(v, "", -1));
    }

    @Test
    void b1MergedNewAndNoUsage() {
        DynamicObject old = agree(a("totalamt", 800), a("entry_org", "o_org", List.of(o1), "o_totalamt", 800));
        use(limit(old, o1, t1), 100, 0, "C");
        // A merged-new agreement counts the usage of its source agreement even at status A:
        // 900-100=800.
        DynamicObject merged = agree(a("status", "A", "ismergenew", true, "sourcebillids", List.of(old), "totalamt", 900),
                a("entry_org", "o_org", List.of(o1), "o_totalamt", 900));
        assertEquals("100/0/800", amts(open(merged), "o_", 0));
        // Without usage the available amount equals the total, and o_singleamt does not change it.
        DynamicObject none = agree(a("totalamt", 500),
                a("entry_org", "o_org", List.of(o1), "o_totalamt", 500, "o_singleamt", 50));
        FormView v = open(none);
        assertEquals("0/0/500", amts(v, "o_", 0));
        assertEquals("0/0/500", amts(v, "", -1));
    }

    @Test
    void b2NotBelowAllocated() {
        // Row total 500 with 100 not allocated means 400 is allocated, so 350 is rejected with 400
        // in the notice and 450 is accepted, leaving 450-400=50 not allocated. The single-amount
        // notice then reports 150, which is 200 minus that 50.
        FormView v = open(agree(a("totalamt", 1000, "notallocationamt", 300),
                a("entry_org", "o_org", List.of(o1), "o_totalamt", 500, "o_singleamt", 200, "o_notallocationamt", 100)));
        assertFalse(Host.enter(v, "o_totalamt", 350, 0));
        assertEquals("总额度不能小于已分配额度400。", v.lastNotice());
        assertTrue(Host.enter(v, "o_totalamt", 450, 0));
        assertEquals("50", amt(v, "o_notallocationamt", 0));
        assertFalse(Host.enter(v, "o_singleamt", 10, 0));
        assertEquals("单笔额度不能小于已分配额度150。", v.lastNotice());
        // the header total is checked on a merged-new agreement only
        assertTrue(Host.enter(v, "totalamt", 1));
        // Total 1000 with 300 not allocated means 700 is allocated: 600 is rejected, 900 is
        // accepted and leaves 900-700=200 not allocated.
        v = open(agree(a("status", "A", "ismergenew", true, "totalamt", 1000, "notallocationamt", 300)));
        assertFalse(Host.enter(v, "totalamt", 600));
        assertEquals("授信总额度不能小于已分配额度700。", v.lastNotice());
        assertTrue(Host.enter(v, "totalamt", 900));
        assertEquals("200", amt(v, "notallocationamt", -1));
        // rows of a saved agreement are not checked
        v = open(agree(a("status", "A"), a("entry_mult", "m_totalamt", 500, "m_notallocationamt", 100)));
        assertTrue(Host.enter(v, "m_totalamt", 1, 0));
    }

    @Test
    void b3ChangeSaveViews() {
        DynamicObject fw = agree(a("status", "A"), a("entry_org", "o_org", List.of(o1)), a("entry_org", "o_org", List.of(o2)));
        FormView v = open(fw);
        // Changing the framework field leaves entry_org with a single empty row.
        Host.enter(v, "framework", agree(a()).getPkValue());
        assertEquals(1, v.getModel().getEntryRowCount("entry_org"));
        assertEquals("[]", v.getModel().getValue("o_org", 0).toString());
        assertTrue(Host.runOperation(v, "save").isSuccess());
        // The save passes op_from_list_form as "1" in its option.
        assertEquals("1", v.lastOption.getVariableValue("op_from_list_form"));
        Host.runOperation(v, "trackallocation");
        assertShown(v, "creditm_allocation", fw);
        Host.runOperation(v, "framecheckuse");
        assertShown(v, "cfm_creditusedetail", fw);
        // a new agreement has no id
        v = Host.openBill("creditm_limit_framework", null);
        Host.runOperation(v, "trackallocation");
        assertTrue(v.shownForms.isEmpty());
    }

    @Test
    void b4LookupAmountCheck() {
        DynamicObject bank = save("bd_finorginfo"), cny = save("bd_currency");
        // made through their form: available amounts from the totals
        Object[] head = a("org", o1, "bank", bank, "currency", cny, "totalamt", 5000);
        // poor's type row covers t2 and t1 with 800 in total, below the 1000 that the bill needs
        // for o1/t1, so the row click is refused with a notice naming 总部 and 贷款. rich has 1200 for
        // t1 and can be picked.
        DynamicObject poor = TestData.made("creditm_limit_framework", head, a("entry_org", "o_org", List.of(o1), "o_totalamt", 5000),
                a("entry_type", "t_credittype", List.of(t2, t1), "t_totalamt", 800, "t_singleamt", 200)).getModel().getDataEntity();
        DynamicObject rich = TestData.made("creditm_limit_framework", head, a("entry_org", "o_org", List.of(o2, o1), "o_totalamt", 1000),
                a("entry_type", "t_credittype", List.of(t1), "t_totalamt", 1200)).getModel().getDataEntity();
        FormView bill = Host.openBill("cfm_creditlimit", null);
        for (Object[] kv : new Object[][] {{"org", o1}, {"bank", bank}, {"credittype", t1}, {"currency", cny}, {"totalamt", 1000}}) {
            Host.enter(bill, (String) kv[0], kv[1]);
        }
        FormView list = Host.openChild(bill, Host.lookup(bill, "framework"));
        assertFalse(Host.rowClick(list, "billlistap", poor.getPkValue()));
        assertEquals("框架协议下授信主体[总部]、授信类别[贷款]的可用额度为800.00，小于需占用额度1000.00，请重新选择。", list.lastNotice());
        assertTrue(Host.rowClick(list, "billlistap", rich.getPkValue()));
        Host.pick(list, rich.getPkValue());
        // Picking in the child list writes the agreement into the bill's framework field.
        assertEquals(rich.getPkValue(), ((DynamicObject) bill.getModel().getValue("framework")).getPkValue());
    }

    @Test
    void b5ListViews() {
        DynamicObject fw = agree(a());
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("creditm_limit_framework");
        FormView list = Host.open(sp);
        // With no row selected, framecheckuse opens nothing.
        Host.runOperation(list, "framecheckuse");
        assertTrue(list.shownForms.isEmpty());
        Host.select(list, "billlistap", fw.getPkValue());
        Host.runOperation(list, "trackallocation");
        assertShown(list, "creditm_allocation", fw);
        Host.runOperation(list, "framecheckuse");
        assertShown(list, "cfm_creditusedetail", fw);
    }
}
