package kd.tmc.creditm.formplugin.usecredit;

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
import kd.bos.host.Host;
import kd.bos.host.HostList;
import kd.bos.host.Store;
import kd.tmc.creditm.common.enums.UseCreditOperateTypeEnum;
import kd.tmc.creditm.formplugin.TestData;

/** Jobs F1–F7: the batch credit use form */
class UseCreditBatchFormTest {
    static final String E = "usecreditdetails";
    DynamicObject cny, org1, org2, bank, bank2, loan;

    @BeforeEach
    void setUp() {
        Host.clearStore();
        cny = TestData.save("bd_currency", "number", "CNY");
        org1 = TestData.save("bos_org", "name", "一公司", "basecurrency", cny);
        org2 = TestData.save("bos_org", "name", "二公司", "basecurrency", cny);
        bank = TestData.save("bd_finorginfo", "name", "工行", "enable", "1", "status", "C");
        TestData.user(org1, org2);
        bank2 = TestData.save("bd_finorginfo", "name", "农行");
        loan = TestData.save("cfm_loanbill", "billno", "JK-1", "org", org1, "currency", cny);
        for (DynamicObject b : new DynamicObject[]{bank, bank2}) {
            DynamicObject row = loan.getDynamicObjectCollection("banksyndicate_entry").addNew();
            row.set("e_bank", b);
            row.set("e_amount", 300);
        }
        Store.save(loan);
        TestData.save("cfm_loanbill", "billno", "JK-2", "org", org2);
    }

    static FormView open(Object org) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cfm_use_credit_dynamic");
        p.setCustomParam("operateType", UseCreditOperateTypeEnum.NEW.getValue());
        p.setCustomParam("selectedFilterOrgs", String.valueOf(org));
        return Host.open(p);
    }

    static Object pk(IDataModel m, String key, int row) {
        DynamicObject o = (DynamicObject) m.getValue(key, row);
        return o == null ? null : o.getPkValue();
    }

    /** usage configs: loan bills by syndicate row (creditor per row), loan contracts by header */
    static void configs() {
        config("cfm_loanbill", "借款单", 1, "bd_finorginfo", "banksyndicate_entry.", "e_bank");
        config("cfm_loancontractbill", "贷款合同", 2, "bd_finorginfo,bos_org", "", "creditorg");
        TestData.save("creditm_useconfig", "name", "停用", "enable", "0", "biztypenum", "x", "banktypecoms", "");
    }

    static void config(String number, String name, int order, String bankTypes, String entry, String creditor) {
        DynamicObject c = TestData.save("creditm_useconfig", "name", name, "enable", "1", "order", order, "biztypenum", number,
                "biztype", TestData.save("bos_entityobject", "id", number, "number", number), "banktypecoms", bankTypes,
                "creditentry", entry.replace(".", ""), "creditprop", entry + "e_bankcreditlimit", "amtprop", entry + "e_amount");
        String[] props = {"billnoprop", "billno", "currencyprop", "currency", "startdateprop", "startdate",
                "enddateprop", "enddate", "credittype", "credittype", "creditot", entry + creditor};
        for (int i = 0; i < props.length; i += 2) {
            DynamicObject row = c.getDynamicObjectCollection("entryentity").addNew();
            row.set("field", props[i]);
            row.set("fieldname", props[i + 1]);
        }
        Store.save(c);
    }

    /** two filled "other" rows */
    FormView twoRows() {
        FormView view = open(org1.getPkValue());
        Host.addRow(view, E);
        for (int i = 0; i < 2; i++) {
            Host.enter(view, "businesscode", "B" + i, i);
            Host.enter(view, "finorginfo", bank.getPkValue(), i);
            Host.enter(view, "businessamount", 100 * (i + 1), i);
        }
        return view;
    }

    static String stored(String field) {
        return Store.all("cfm_use_credit").stream().map(o -> o.getString(field)).sorted().collect(Collectors.joining(","));
    }

    @Test
    void f1NewPageRowsAndCopies() {
        configs();
        FormView view = open(org2.getPkValue());
        IDataModel m = view.getModel();
        assertEquals(org2.getPkValue(), pk(m, "companydy", -1));
        assertFalse(m.getValue("groupid").toString().isEmpty());
        Host.addRow(view, E);
        for (int i = 0; i < 2; i++) {
            assertEquals("lock|other|" + cny.getPkValue(), m.getValue("changetype", i) + "|" + m.getValue("bizbilltype", i) + "|" + pk(m, "currency", i));
            assertFalse(m.getValue("bindid", i).toString().isEmpty());
        }
        assertNotEquals(m.getValue("uniquecode", 0), m.getValue("uniquecode", 1));
        Host.enter(view, "finorginfo", bank.getPkValue(), 0);
        Host.copyRow(view, "copyentryrow", 0);
        assertEquals(bank.getPkValue(), pk(m, "finorginfo", 1));
        assertNotEquals(m.getValue("uniquecode", 0), m.getValue("uniquecode", 1));
        // a copied business bill row drops its finance fields
        assertTrue(Host.enter(view, "bizbilltype", "cfm_loanbill", 0));
        Host.enter(view, "finorginfo", bank.getPkValue(), 0);
        Host.enter(view, "businessamount", 50, 0);
        Host.copyRow(view, "copyentryrow", 0);
        assertNull(m.getValue("finorginfo", 1));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) m.getValue("businessamount", 1)));
        // a requested org the user is not authorised for gives the first authorised one
        DynamicObject other = TestData.save("bos_org", "name", "外单位");
        assertEquals(org1.getPkValue(), pk(open(other.getPkValue()).getModel(), "companydy", -1));
    }

    @Test
    void f2SaveStoresOneRecordPerRowUpdatesAndDeletes() {
        FormView view = twoRows();
        Host.clickItem(view, "toolbarap", "save");
        assertEquals("B0,B1", stored("businesscode"));
        assertEquals(view.getModel().getValue("groupid") + "," + view.getModel().getValue("groupid"), stored("groupid"));
        assertEquals(org1.getPkValue() + "," + org1.getPkValue(), stored("org.id"));
        Host.enter(view, "businessamount", 300, 1);
        Host.clickItem(view, "toolbarap", "save");
        assertEquals("100,300", stored("businessamount").replace(".0000000000", ""));
        Host.focusRow(view, E, 0);
        Host.runOperation(view, "deleteentry");
        Host.clickItem(view, "toolbarap", "submit");
        assertEquals("B1", stored("businesscode"));
        assertEquals("B", stored("billstatus"));
        assertFalse(view.isVisible("save"));
        assertTrue(view.isVisible("audit"));
        assertFalse(view.isEnabled(E));
        // refused with an empty entry
        Host.runOperation(view, "deleteentry");
        Host.clickItem(view, "toolbarap", "save");
        assertEquals("请先录入分录数据。", view.lastNotice());
        assertEquals("B", stored("billstatus"));
    }

    @Test
    void f3AuditUnauditUnsubmitOnStoredRecords() {
        FormView view = twoRows();
        Host.clickItem(view, "toolbarap", "submit");
        Host.clickItem(view, "toolbarap", "audit");
        assertEquals("C,C", stored("billstatus"));
        assertTrue(view.isVisible("unaudit"));
        assertFalse(view.isVisible("audit"));
        Host.clickItem(view, "toolbarap", "unaudit");
        assertEquals("A,A", stored("billstatus"));
        assertTrue(view.isVisible("save") && view.isEnabled(E));
        // saved records cannot be audited: the operation throws and the toolbar stays
        assertThrows(IllegalStateException.class, () -> Host.clickItem(view, "toolbarap", "audit"));
        assertFalse(view.isVisible("unaudit"));
        Host.clickItem(view, "toolbarap", "submit");
        Host.clickItem(view, "toolbarap", "unsubmit");
        assertEquals("A,A", stored("billstatus"));
    }

    @Test
    void f4LookupsAndClearedContracts() {
        TestData.save("bos_org", "name", "外单位");
        TestData.save("bd_finorginfo", "name", "停用行", "enable", "0", "status", "C");
        FormView view = twoRows();
        IDataModel m = view.getModel();
        assertEquals(List.of(org1.getPkValue(), org2.getPkValue()), Host.openChild(view, Host.lookup(view, "companydy")).<HostList>getControl("billlistap").pks());
        assertEquals(List.of(bank.getPkValue()), Host.openChild(view, Host.lookup(view, "finorginfo", 0)).<HostList>getControl("billlistap").pks());
        m.setValue("banktype", "bos_org", 1);
        assertEquals("08", Host.lookup(view, "finorginfo", 1).getCustomParam("orgFuncId"));
        assertFalse(Host.lookup(view, "currencytile", 0).isMultiSelect());
        DynamicObject limit = TestData.save("cfm_creditlimit", "number", "L1", "currency", cny);
        m.setValue("contractno", limit.getPkValue(), 0);
        m.setValue("contractno", limit.getPkValue(), 1);
        Host.enter(view, "creditamount", 80, 0);
        assertEquals("null," + limit.getPkValue(), pk(m, "contractno", 0) + "," + pk(m, "contractno", 1));
        m.setValue("contractno", limit.getPkValue(), 0);
        m.getEntryEntity(E).get(0).set("bizbilltype", "cfm_loanbill");
        Host.enter(view, "companydy", org2.getPkValue());
        assertEquals("null,null", pk(m, "contractno", 0) + "," + pk(m, "contractno", 1));
        // the business code stays on "other" rows only
        assertEquals("|B1", m.getValue("businesscode", 0) + "|" + m.getValue("businesscode", 1));
    }

    @Test
    void f5BillTypesByFundingType() {
        configs();
        FormView view = twoRows();
        IDataModel m = view.getModel();
        assertEquals("借款单贷款合同其他", view.<ComboEdit>getControl("bizbilltype").getComboItems().stream()
                .map(i -> i.getCaption().toString()).collect(Collectors.joining()));
        Object bindId = m.getValue("bindid", 0);
        assertTrue(Host.enter(view, "bizbilltype", "cfm_loanbill", 0));
        assertEquals("|null|null", m.getValue("businesscode", 0) + "|" + pk(m, "finorginfo", 0) + "|" + pk(m, "currency", 0));
        assertNotEquals(bindId, m.getValue("bindid", 0));
        assertFalse(Host.enter(view, "businesscode", "X", 0));
        assertEquals("单据编号只能从列表中选择。", view.lastNotice());
        // a cleared code resets the row
        m.getEntryEntity(E).get(0).set("businesscode", "LB");
        m.getEntryEntity(E).get(0).set("finorginfo", bank);
        bindId = m.getValue("bindid", 0);
        Host.enter(view, "businesscode", "", 0);
        assertNull(pk(m, "finorginfo", 0));
        assertNotEquals(bindId, m.getValue("bindid", 0));
        // funding type org: "other" with the base currency; loan bills refused
        Host.enter(view, "banktype", "bos_org", 1);
        assertEquals("other|" + cny.getPkValue() + "|", m.getValue("bizbilltype", 1) + "|" + pk(m, "currency", 1) + "|" + m.getValue("businesscode", 1));
        assertFalse(Host.enter(view, "bizbilltype", "cfm_loanbill", 1));
        assertEquals("资金方式为组织时，不支持单据类型[借款单]。", view.lastNotice());
        assertEquals("other", m.getValue("bizbilltype", 1));
        assertTrue(Host.enter(view, "bizbilltype", "cfm_loancontractbill", 1));
    }

    @Test
    void f6f7RefusedOnOtherOrWithoutCompany() {
        FormView view = twoRows();
        Host.click(view, "businesscode");
        Host.enter(view, "companydy", null);
        Host.click(view, "businesscode");
        assertNull(Host.lookup(view, "contractno", 1));
        assertEquals(List.of("tip: 单据类型为其他时，不能选择业务单据。", "tip: 请先选择资金组织。", "error: 请先选择资金组织。"), view.notices);
        assertTrue(view.shownForms.isEmpty());
    }

    /** the loan bill picked on row 0: its two creditor rows fill two rows */
    FormView loanRows() {
        configs();
        FormView view = open(org1.getPkValue());
        Host.enter(view, "bizbilltype", "cfm_loanbill", 0);
        Host.click(view, "businesscode");
        FormView list = Host.openChild(view, view.lastShown());
        assertEquals(List.of(loan.getPkValue()), list.<HostList>getControl("billlistap").pks());
        Host.pick(list, loan.getPkValue());
        return view;
    }

    @Test
    void f6BusinessBillFillsOneRowPerCreditor() {
        FormView view = loanRows();
        IDataModel m = view.getModel();
        assertEquals(2, m.getEntryRowCount(E));
        for (int i = 0; i < 2; i++) {
            assertEquals("JK-1|cfm_loanbill|" + loan.getPkValue() + "|" + loan.getDynamicObjectCollection("banksyndicate_entry").get(i).getPkValue()
                    + "|300", m.getValue("businesscode", i) + "|" + m.getValue("bizbilltype", i) + "|" + m.getValue("bindid", i)
                    + "|" + m.getValue("bizentryid", i) + "|" + ((BigDecimal) m.getValue("businessamount", i)).intValue());
        }
        assertEquals(List.of(bank.getPkValue(), bank2.getPkValue()), List.of(pk(m, "finorginfo", 0), pk(m, "finorginfo", 1)));
        // both creditor rows are taken: the bill is no longer listed
        Host.addRow(view, E);
        Host.enter(view, "bizbilltype", "cfm_loanbill", 2);
        Host.click(view, "businesscode");
        assertEquals(List.of(), Host.openChild(view, view.lastShown()).<HostList>getControl("billlistap").pks());
    }

    @Test
    void f7ContractRecalculatesFromTheBill() {
        FormView view = loanRows();
        IDataModel m = view.getModel();
        DynamicObject limit = TestData.save("cfm_creditlimit", "status", "C", "org", org1, "bank", bank, "currency", cny, "totalamt", 1000, "avaramt", 1000);
        assertNull(Host.lookup(view, "contractno", 0));
        assertEquals("请先填写占用金额。", view.lastNotice());
        Host.enter(view, "creditamount", 150, 0);
        // the bill's row grows after it was chosen
        loan.getDynamicObjectCollection("banksyndicate_entry").get(0).set("e_amount", 400);
        Store.save(loan);
        FormView f7 = Host.openChild(view, Host.lookup(view, "contractno", 0));
        Host.rowClick(f7, "billlistap", limit.getPkValue());
        Host.click(f7, "btnok");
        assertEquals(limit.getPkValue(), pk(m, "contractno", 0));
        assertEquals("400|200", ((BigDecimal) m.getValue("businessamount", 0)).intValue() + "|" + ((BigDecimal) m.getValue("creditamount", 0)).intValue());
        assertEquals("400|200", Store.all("cfm_credituse").stream().map(o -> o.getBigDecimal("bizamount").intValue() + "|" + o.getBigDecimal("realamt").intValue()).collect(Collectors.joining(",")));
    }
}
