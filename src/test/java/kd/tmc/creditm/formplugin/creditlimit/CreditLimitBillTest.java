/*
 * Tests the credit limit bill form cfm_creditlimit: the lookups for agreement, type, bank and
 * framework filtered by header values, change mode, merged limits, the data after operations,
 * closing with a close date, view permission, entry defaults and checks, generated combination
 * rows and the version history view. Records are stored directly with TestData.save, or through a
 * form with TestData.made; the bill is then opened on Host and driven by entering values,
 * clicking, picking and running operations. Each test starts from a cleared store with orgs O1 and
 * O2.
 */
package kd.tmc.creditm.formplugin.creditlimit;

import static kd.tmc.creditm.formplugin.TestData.day;
import static kd.tmc.creditm.formplugin.TestData.save;
import static kd.tmc.creditm.formplugin.TestData.user;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.HostList;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.formplugin.TestData;

class CreditLimitBillTest {
    private static final String CL = "cfm_creditlimit";
    private DynamicObject org;
    private DynamicObject org2;

    @BeforeEach
    void setUp() {
        Host.clearStore();
        org = save("bos_org", "name", "O1");
        org2 = save("bos_org", "name", "O2");
    }

    /**
     * Adds one row and saves the whole object on every call, then returns that object, so nested
     * calls such as row(row(x, ...), ...) store every row.
     */
    private static DynamicObject row(DynamicObject obj, String entry, Object... kv) {
        DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Only the first key/value pair in params becomes a custom parameter.
     */
    private static BillShowParameter param(Object pk, Object... params) {
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId(CL);
        sp.setPkId(pk);
        if (params.length > 0) {
            sp.setCustomParam((String) params[0], params[1]);
        }
        return sp;
    }

    private static FormView bill(Object pk, Object... params) {
        return Host.open(param(pk, params));
    }

    /**
     * Opens the field's lookup as a child list and returns the primary keys that list shows, in
     * order.
     */
    private static List<Object> shown(FormView view, String field) {
        return ((HostList) Host.openChild(view, Host.lookup(view, field)).getControl("billlistap")).pks();
    }

    private static List<Object> values(FormView view, String entry, String field) {
        // Amounts are turned into ints so they can be compared with List.of(1000); other values
        // are kept as stored.
        return view.getModel().getEntryEntity(entry).stream()
                .map(r -> r.get(field) instanceof BigDecimal ? (Object) r.getBigDecimal(field).intValue() : r.get(field)).toList();
    }

    private static String first(DynamicObject row, String field) {
        // Name of the first record in a multi-select field, whose rows hold the record under
        // fbasedataid.
        return row.getDynamicObjectCollection(field).get(0).getDynamicObject("fbasedataid").getString("name");
    }

    private static DynamicObject agree(DynamicObject org, String status, String end) {
        // A credit agreement with the given status and end date and one row for the org.
        return row(save("cfm_creditagree", "status", status, "enddate", day(end)), "entryentityorg", "et_org", org);
    }

    @Test
    void a1AgreementLookup() {
        // Only a1 and a2 are listed: the other three fail on org, on status B and on an end date
        // already past.
        Object a1 = agree(org, "C", "2099-01-01").getPkValue();
        Object a2 = agree(org, "C", "2098-06-30").getPkValue();
        agree(org2, "C", "2099-01-01");
        agree(org, "B", "2099-01-01");
        agree(org, "C", "2020-01-01");
        FormView view = bill(null);
        // Without an org the lookup is refused with a notice instead of opening.
        assertNull(Host.lookup(view, "creditlimitagree"));
        assertEquals("请选择授信主体。", view.lastNotice());
        Host.enter(view, "org", org);
        assertEquals(List.of(a1, a2), shown(view, "creditlimitagree"));
    }

    @Test
    void a2a3TypeAndBankLookups() {
        DynamicObject t1 = save("cfm_credittype");
        DynamicObject t2 = save("cfm_credittype");
        DynamicObject t3 = save("cfm_credittype", "iscomprehensive", true);
        save("cfm_credittype");
        DynamicObject cate = save("bd_bankcgsetting");
        DynamicObject b1 = save("bd_finorginfo", "bank_cate", cate);
        DynamicObject b2 = save("bd_finorginfo", "bank_cate", cate);
        save("bd_finorginfo", "bank_cate", save("bd_bankcgsetting"));
        DynamicObject agree = agree(org, "C", "2099-01-01");
        agree.set("bank", b1);
        row(row(agree, "entryentity", "e_credittype", t1), "entryentity", "e_credittype", t2);
        FormView view = bill(null);
        // With no agreement the type lookup lists all four types.
        assertEquals(4, shown(view, "credittype").size());
        Host.enter(view, "creditlimitagree", agree);
        // With the agreement, the type lookup lists the agreement's types t1 and t2 plus
        // comprehensive t3, and the bank lookup lists the banks in the same category as the
        // agreement's bank b1.
        assertEquals(List.of(t1.getPkValue(), t2.getPkValue(), t3.getPkValue()), shown(view, "credittype"));
        assertEquals(List.of(b1.getPkValue(), b2.getPkValue()), shown(view, "bank"));
    }

    @Test
    void a4ChangeMode() {
        // Stored with two org rows, one type row and one mult row.
        Object pk = row(row(row(row(save(CL), "entry_org"), "entry_org"), "entry_type"), "entry_mult").getPkValue();
        assertFalse(bill(pk).isVisible("barchangesave"));
        // present but empty still means change mode
        FormView view = bill(pk, "ischanging", "");
        // Change mode depends on the presence of ischanging, not on its value.
        assertTrue(view.isVisible("barchangesave"));
        assertFalse(view.isVisible("barunaudit") || view.isVisible("barclosecredit") || view.isVisible("barprint"));
        // In change mode each existing row is marked as original: orgorgin on both org rows,
        // typeorgin and multorgin on the others.
        assertEquals(List.of(true, true), values(view, "entry_org", "orgorgin"));
        assertEquals(List.of(true, true), List.of(view.getModel().getValue("typeorgin", 0), view.getModel().getValue("multorgin", 0)));
        // Marking the rows does not leave the model flagged as changed.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void a5MergedLimit() {
        DynamicObject group = save(CL, "isgrouplimit", true);
        DynamicObject single = save(CL);
        // The two merged limits differ only in the order of sourcebillids: with the group limit
        // first isgrouplimit is disabled, with the single limit first it is enabled.
        assertFalse(bill(save(CL, "ismergenew", true, "sourcebillids", List.of(group, single)).getPkValue()).isEnabled("isgrouplimit"));
        FormView view = bill(save(CL, "ismergenew", true, "sourcebillids", List.of(single, group)).getPkValue());
        assertTrue(view.isEnabled("isgrouplimit"));
        Host.runOperation(view, "save");
        assertTrue(view.visible.get("bar_submit"));
    }

    @Test
    void a6AfterOperations() {
        Object pk = save(CL).getPkValue();
        FormView view = bill(pk);
        DynamicObject shown = view.getModel().getDataEntity();
        assertFalse(Host.runOperation(view, "audit").isSuccess());
        // A failed audit keeps the same data entity, while a successful submit replaces it.
        assertSame(shown, view.getModel().getDataEntity());
        assertTrue(Host.runOperation(view, "submit").isSuccess());
        assertNotSame(shown, view.getModel().getDataEntity());
        Host.runOperation(view, "checkuse");
        // checkuse opens cfm_creditusedetail with the limit's pk as its id parameter.
        assertEquals(List.of("cfm_creditusedetail", pk), List.of(view.lastShown().getFormId(), view.lastShown().getCustomParam("id")));
    }

    @Test
    void a7CloseDate() {
        DynamicObject limit = save(CL, "status", "C", "startdate", day("2026-01-01"));
        save("cfm_credituse", "creditlimit", limit, "billstatus", "C", "createtime", day("2026-05-01"));
        FormView view = bill(limit.getPkValue());
        Host.runOperation(view, "closecreditbtn");
        FormView dialog = Host.openChild(view, view.lastShown());
        // The dialog rejects, in turn, an empty date, a date equal to the start date, and a date
        // before the use's createtime.
        String[][] tries = {{null, "关闭日期必填"}, {"2026-01-01", "关闭日期应晚于生效日期。"}, {"2026-04-30", "存在晚于关闭日期的授信额度使用单"}};
        for (String[] t : tries) {
            Host.enter(dialog, "closedate", t[0] == null ? null : day(t[0]));
            Host.click(dialog, "btnok");
            assertEquals(t[1], dialog.lastNotice());
        }
        // After the three refusals the dialog is still open.
        assertFalse(dialog.closed);
        Host.enter(dialog, "closedate", day("2026-06-30"));
        Host.click(dialog, "btnok");
        assertTrue(dialog.closed);
        // An accepted date is stored and also shown on the bill that opened the dialog.
        assertEquals(day("2026-06-30"), Store.load(CL, limit.getPkValue()).getDate("closedate"));
        assertEquals(day("2026-06-30"), view.getModel().getValue("closedate"));
    }

    @Test
    void a8FrameworkLookup() {
        DynamicObject bank = save("bd_finorginfo");
        DynamicObject type = save("cfm_credittype");
        DynamicObject cny = save("bd_currency");
        List<Object> fws = new ArrayList<>();
        // agreements made through their form: by header org, by entry org (amount-checked); missing org, amount, audit
        Object[][] heads = {{org, 1000}, {org2, 1000}, {org2, 1000}, {org, 999}, {org, 1000}};
        for (Object[] h : heads) {
            FormView fw = TestData.made("creditm_limit_framework", new Object[]{"org", h[0], "bank", bank, "currency", cny, "totalamt", h[1],
                    "isamountcheck", fws.size() == 1}, new Object[]{"entry_org", "o_org", List.of(fws.size() == 1 ? org : org2)},
                    new Object[]{"entry_type", "t_credittype", List.of(type)});
            if (fws.size() == 4) {
                Host.runOperation(fw, "unaudit");
            }
            fws.add(fw.getModel().getDataEntity().getPkValue());
        }
        FormView view = bill(null);
        Host.enter(view, "org", org);
        Host.enter(view, "bank", bank);
        assertNull(Host.lookup(view, "framework"));
        // With only org and bank entered, the framework lookup is refused and the notice names the
        // missing type, currency and amount.
        assertEquals("请填写必录项：授信类别、币种、授信额度。", view.lastNotice());
        Host.enter(view, "credittype", type);
        Host.enter(view, "currency", cny);
        Host.enter(view, "totalamt", 1000);
        // The lookup receives the amount, the org pk and the type pk as custom parameters.
        assertEquals(Map.of("totalamt", new BigDecimal(1000), "org", org.getPkValue(), "credittype", type.getPkValue()),
                Host.lookup(view, "framework").getCustomParams());
        // Only the first two agreements are listed: index 0 by its header org, index 1 by its org
        // row.
        assertEquals(fws.subList(0, 2), shown(view, "framework"));
        Host.enter(view, "isframework", true);
        // With isframework on the bill true, only index 1 remains.
        assertEquals(fws.subList(1, 2), shown(view, "framework"));
        Host.enter(view, "framework", fws.get(1));
        Host.enter(view, "bank", save("bd_finorginfo"));
        // Changing the bank clears the chosen framework.
        assertNull(view.getModel().getValue("framework"));
    }

    @Test
    void a9ViewPermission() {
        Object pk = save(CL, "org", org).getPkValue();
        BillShowParameter sp = param(pk);
        sp.setStatus(OperationStatus.VIEW);
        user(org2);
        // In view status, a user permitted only in org2 cannot open a limit of org; Host.open
        // returns null and Host.cancelMessage holds the reason.
        assertNull(Host.open(sp));
        assertEquals("无授信主体额度查看权限。", Host.cancelMessage);
        // isIgnoreLicense "1" lets the same user open it.
        sp.setCustomParam("isIgnoreLicense", "1");
        assertNotNull(Host.open(sp));
        sp.getCustomParams().clear();
        user(org2, org);
        assertNotNull(Host.open(sp));
    }

    @Test
    void a9EntryDefaultsAndSingleCheck() {
        FormView view = bill(null);
        Host.enter(view, "totalamt", 1000);
        Host.enter(view, "org", org);
        // Changing the org keeps one org row and replaces its org, and that row's single amount
        // defaults to the header total.
        Host.enter(view, "org", org2);
        assertEquals(List.of(1000), values(view, "entry_org", "o_singleamt"));
        assertEquals("O2", first(view.getModel().getEntryRowEntity("entry_org", 0), "o_org"));
        Host.addRow(view, "entry_type");
        // A new type row also takes the header total 1000 as its single amount.
        assertEquals(List.of(1000), values(view, "entry_type", "t_singleamt"));
        Host.enter(view, "t_totalamt", 500, 0);
        Host.addRow(view, "entry_mult");
        Host.enter(view, "m_totalamt", 200, 0);
        // A mult row total of 200 raises the single-amount notice for row 1, the 1-based number of
        // row index 0.
        assertEquals("第1行的单笔额度不能大于总额度。", view.lastNotice());
    }

    @Test
    void a9InsertMultAndRenumber() {
        Object t1 = save("cfm_credittype", "name", "T1").getPkValue();
        Object t2 = save("cfm_credittype", "name", "T2").getPkValue();
        DynamicObject limit = row(save(CL), "entry_org", "ordernumorg", 5);
        // Two org rows are stored with order numbers 5 and 9.
        FormView view = bill(row(limit, "entry_org", "ordernumorg", 9).getPkValue());
        // the multi-select lookup keeps both orgs picked
        Host.pick(Host.openChild(view, Host.lookup(view, "o_org", 0)), org.getPkValue(), org2.getPkValue());
        // insert_entry_mult fails while there is no type row.
        assertFalse(Host.runOperation(view, "insert_entry_mult").isSuccess());
        assertEquals("请先录入授信主体和授信品种。", view.lastNotice());
        Host.addRow(view, "entry_type");
        Host.enter(view, "t_credittype", new Object[]{t1}, 0);
        Host.runOperation(view, "insert_entry_mult");
        Host.enter(view, "t_credittype", new Object[]{t1, t2}, 0);
        Host.runOperation(view, "insert_entry_mult");
        // Inserting for t1 and then for t1 and t2 ends with four rows, not six, one for each
        // org/type pair.
        assertEquals(List.of("O1T1", "O2T1", "O1T2", "O2T2"),
                view.getModel().getEntryEntity("entry_mult").stream().map(r -> first(r, "m_org") + first(r, "m_credittype")).toList());

        assertTrue(Host.runOperation(view, "save").isSuccess());
        // The save passes check as "1" in its option.
        assertEquals("1", view.lastOption.getVariableValue("check"));
        assertTrue(Host.runOperation(view, "submit").isSuccess());
        // After submit the order numbers read 1, 2 and 1 instead of 5 and 9, and the model is not
        // flagged as changed.
        assertEquals(List.of(1, 2), values(view, "entry_org", "ordernumorg"));
        assertEquals(List.of(1), values(view, "entry_type", "ordernumtype"));
        assertFalse(view.getModel().getDataChanged());
    }

    private static Object version(DynamicObject limit, int v) {
        // A history record holding the limit serialized at that moment, with apply number BG-<v>
        // and apply id 500+v.
        return save("cfm_creditlimit_his", "billid", limit.getPkValue(), "version", v, "billinfo", SerializationUtils.serializeToBase64(limit),
                "applybillno", "BG-" + v, "applyid", 500 + v).getPkValue();
    }

    private static List<Object> marks(FormView view) {
        List<Object> marks = new ArrayList<>();
        for (String entry : new String[]{"entry_org", "entry_type", "entry_mult"}) {
            // For each entry: whether its tab is flagged, and the indexes of rows given a
            // background color.
            marks.add(view.getControl("tab" + entry).isFlagged());
            marks.add(List.copyOf(((EntryGrid) view.getControl(entry)).getRowBackcolors().keySet()));
        }
        return marks;
    }

    @Test
    void a10VersionHistory() {
        // Version 1: org O1, total 1000, org rows 500 and 300, type row 800, two mult rows.
        // Version 2: org O2, total 1200, second org row 400, one mult row. The current bill then
        // differs from version 2 only in its type row, 900.
        DynamicObject limit = save(CL, "org", org, "totalamt", 1000);
        row(row(limit, "entry_org", "o_totalamt", 500), "entry_org", "o_totalamt", 300);
        row(row(row(limit, "entry_type", "t_totalamt", 800), "entry_mult"), "entry_mult");
        Object v1 = version(limit, 1);
        limit.set("org", org2);
        limit.set("totalamt", 1200);
        limit.getDynamicObjectCollection("entry_org").get(1).set("o_totalamt", 400);
        limit.getDynamicObjectCollection("entry_mult").remove(1);
        Object v2 = version(limit, 2);
        limit.getDynamicObjectCollection("entry_type").get(0).set("t_totalamt", 900);
        SaveServiceHelper.save(new DynamicObject[]{limit});

        // the saved bill lists its versions; a click on a version opens it, on an apply number the application
        FormView current = bill(limit.getPkValue());
        assertEquals(List.of(1, 2), values(current, "entry_history", "h_version"));
        assertEquals(List.of(org.getPkValue(), org2.getPkValue()), values(current, "entry_history", "z_org"));
        assertEquals(List.of(1000, 1200), values(current, "entry_history", "z_totalamt"));
        // The apply number in row 1, version 2, opens creditm_apply in view status with pk
        // 500+2=502.
        Host.hyperlinkClick(current, "entry_history", "h_applybillno", 1);
        BillShowParameter apply = (BillShowParameter) current.lastShown();
        assertEquals(List.of("creditm_apply", 502L, OperationStatus.VIEW), List.of(apply.getFormId(), apply.getPkId(), apply.getStatus()));
        // Clicking version row 0 opens version 1 read-only.
        Host.hyperlinkClick(current, "entry_history", "h_version", 0);
        FormView view = Host.openChild(current, current.lastShown());
        assertEquals("授信额度变更历史版本", view.title.toString());
        assertFalse(view.isVisible("bar_save") || view.isVisible("barchangesave"));
        // Version 1 against version 2: org row 1 differs (300 against 400), so its tab is flagged
        // with row 1 colored. The type rows are equal. The mult row counts differ (2 against 1),
        // so compareEntry returns null and the tab is flagged with no row colored.
        assertEquals(List.of(true, List.of(1), false, List.of(), true, List.of()), marks(view));
        // Version 2 against the current bill: only type row 0 differs (800 against 900).
        assertEquals(List.of(false, List.of(), true, List.of(0), false, List.of()), marks(bill(null, "openHistoryId", v2)));
    }
}
