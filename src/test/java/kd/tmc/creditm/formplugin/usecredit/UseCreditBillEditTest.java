package kd.tmc.creditm.formplugin.usecredit;

import static kd.tmc.creditm.formplugin.TestData.day;
import static kd.tmc.creditm.formplugin.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.HostList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.formplugin.TestData;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

class UseCreditBillEditTest {
    static final String SL = "cfm_loanbill#sl", LC = "cfm_loancontractbill";
    DynamicObject org, cny, usd, ct, bank1, bank2, limit, contract, loan, slConfig;

    @BeforeEach
    void setUp() {
        Host.clearStore();
        cny = save("bd_currency", "name", "人民币");
        usd = save("bd_currency", "name", "美元");
        org = save("bos_org", "name", "总部");
        DynamicObject org2 = save("bos_org", "name", "分部");
        TestData.user(org, org2);
        ct = save("cfm_credittype", "name", "流动资金贷款");
        bank1 = save("bd_finorginfo", "name", "工行", "enable", "1", "status", "C");
        bank2 = save("bd_finorginfo", "name", "建行", "enable", "1", "status", "C");
        save("bd_finorginfo", "name", "停用行", "enable", "0", "status", "C");
        limit = save("cfm_creditlimit", "org", org, "currency", usd, "creditprop", "circle", "status", "C");
        config("贷款合同", 2, LC, "", "bd_finorginfo,bos_org", "", "creditlimit", "amount", "1", "creditorg");
        slConfig = config("银团借款", 1, "cfm_loanbill", SL, "bd_finorginfo", "banksyndicate_entry",
                "banksyndicate_entry.e_bankcreditlimit", "banksyndicate_entry.e_amount", "1", "banksyndicate_entry.e_bank");
        config("债券", 0, "cfm_loanbill_bond", "", "bd_finorginfo", "", "creditlimit", "amount", "0", "creditorg");
        contract = save(LC, "billno", "HT-1", "org", org, "creditorg", bank1, "credittype", ct, "currency", usd,
                "startdate", day("2024-01-01"), "enddate", day("2025-01-01"), "amount", 1000);
        save(LC, "billno", "HT-2", "org", org2, "creditorg", bank1, "currency", usd, "amount", 50);
        loan = bill("cfm_loanbill", "banksyndicate_entry", "billno", "JK-1", "org", org, "loantype", "sl", "currency", cny, "credittype", ct);
        save("cfm_loanbill", "billno", "JK-2", "org", org, "loantype", "entrust", "currency", cny);
    }

    /** a stored bill whose syndicate rows hold bank1 300 (limit taken), bank2 400 and bank2 100 */
    DynamicObject bill(String entity, String entry, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        Object[][] rows = {{bank1, 300, limit}, {bank2, 400, null}, {bank2, 100, null}};
        for (Object[] r : rows) {
            DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
            row.set("e_bank", r[0]);
            row.set("e_amount", r[1]);
            row.set("e_bankcreditlimit", r[2]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    DynamicObject config(String name, int order, String entity, String num, String bankTypes, String entry,
            String creditProp, String amtProp, String enable, String creditor) {
        save("bos_entityobject", "id", entity, "number", entity);
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject("creditm_useconfig");
        Object[] kv = {"name", name, "order", order, "biztype", entity, "biztypenum", num, "banktypecoms", bankTypes,
                "creditentry", entry, "creditprop", creditProp, "amtprop", amtProp, "enable", enable};
        for (int i = 0; i < kv.length; i += 2) {
            c.set((String) kv[i], kv[i + 1]);
        }
        String[] roles = {"billnoprop", "billno", "currencyprop", "currency", "startdateprop", "startdate",
                "enddateprop", "enddate", "credittype", "credittype", "creditot", creditor};
        for (int i = 0; i < roles.length; i += 2) {
            DynamicObject row = c.getDynamicObjectCollection("entryentity").addNew();
            row.set("field", roles[i]);
            row.set("fieldname", roles[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{c});
        return c;
    }

    static FormView openNew() {
        FormView view = Host.openBill("cfm_use_credit", null);
        Host.clickItem(view, "tbmain", "bar_new");
        return view;
    }

    static Object value(FormView view, String key) {
        Object v = view.getModel().getValue(key);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    static List<String> types(FormView view) {
        return ((ComboEdit) view.getControl("bizbilltype")).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    /** the business bill type chosen, its list opened from the code field and the bill picked */
    static FormView pickBill(FormView view, String type, Object pk) {
        Host.enter(view, "bizbilltype", type);
        Host.click(view, "businesscode");
        FormView list = Host.openChild(view, view.lastShown());
        Host.pick(list, pk);
        return list;
    }

    @Test
    void newLockBill() {
        FormView view = Host.openBill("cfm_use_credit", null);
        String bindId = (String) value(view, "bindid");
        assertFalse(bindId.isEmpty());
        assertEquals(List.of(SL, LC, "other"), types(view));
        Host.clickItem(view, "tbmain", "bar_new");
        assertEquals(org.getPkValue(), value(view, "org"));
        assertEquals("lock", value(view, "changetype"));
        assertFalse(view.isVisible("releaseamount") || view.isVisible("amountreleased"));
        Host.enter(view, "banktype", "bos_org");
        assertEquals(List.of(LC, "other"), types(view));
        assertEquals("other", value(view, "bizbilltype"));
    }

    @Test
    void releaseBill() {
        DynamicObject lock = save("cfm_use_credit", "changetype", "lock", "bindid", "777", "org", org, "finorginfo", bank1,
                "credittype", ct, "bizbilltype", "other", "businesscode", "X-1", "currency", cny, "businessamount", 1000,
                "amountreleased", 300, "contractno", limit, "billstatus", "C");
        save("cfm_credituse", "sourcebillid", 777, "creditlimit", save("cfm_creditlimit", "currency", cny), "realamt", 1);
        save("cfm_credituse", "sourcebillid", 777, "creditlimit", limit, "currency", usd, "realamt", 140);
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cfm_use_credit");
        p.setCustomParam("operateType", "release");
        p.setCustomParam("useCreditId", lock.getPkValue());
        FormView view = Host.open(p);
        assertEquals("release", value(view, "changetype"));
        assertEquals(lock.getPkValue(), value(view, "rootid"));
        assertEquals("777", value(view, "bindid"));
        assertEquals(bank1.getPkValue(), value(view, "finorginfo"));
        assertEquals(0, new BigDecimal(700).compareTo((BigDecimal) value(view, "releaseamount")));
        assertEquals(usd.getPkValue(), value(view, "creditcurrency"));
        assertEquals(0, new BigDecimal(140).compareTo((BigDecimal) value(view, "creditamount")));
        assertEquals("释放金额", ((FieldEdit) view.getControl("creditamount")).getCaption().toString());
        assertNotEquals("", value(view, "uniquecode"));
    }

    @Test
    void businessCodeFromHeaderAndEntryBills() {
        FormView view = openNew();
        Host.click(view, "businesscode");
        assertEquals("单据类型为其他时，不能选择业务单据。", view.lastNotice());
        assertTrue(view.shownForms.isEmpty());
        Host.enter(view, "bizbilltype", LC);
        assertFalse(Host.enter(view, "businesscode", "HT-1"));
        assertEquals("单据编号只能从列表中选择。", view.lastNotice());
        Host.click(view, "businesscode");
        FormView list = Host.openChild(view, view.lastShown());
        assertEquals(List.of(contract.getPkValue()), ((HostList) list.getControl("billlistap")).pks());
        Host.pick(list, contract.getPkValue());
        assertEquals("HT-1", value(view, "businesscode"));
        assertEquals(String.valueOf(contract.getPkValue()), value(view, "bindid"));
        assertEquals(usd.getPkValue(), value(view, "currency"));
        assertEquals(day("2025-01-01"), value(view, "expiredate"));
        assertEquals(bank1.getPkValue(), value(view, "finorginfo"));
        assertEquals(0, new BigDecimal(1000).compareTo((BigDecimal) value(view, "creditamount")));
        assertEquals(ct.getPkValue(), value(view, "credittype"));
        assertEquals("流动资金贷款", value(view, "creditproduct"));

        Host.enter(view, "bizbilltype", SL);
        assertEquals("", value(view, "businesscode"));
        assertNull(value(view, "finorginfo"));
        list = pickBill(view, SL, loan.getPkValue());
        assertEquals(List.of(loan.getPkValue()), ((HostList) list.getControl("billlistap")).pks());
        DynamicObject row = loan.getDynamicObjectCollection("banksyndicate_entry").get(1);
        assertEquals(row.getPkValue(), value(view, "bizentryid"));
        assertEquals(bank2.getPkValue(), value(view, "finorginfo"));
        assertEquals(0, new BigDecimal(500).compareTo((BigDecimal) value(view, "businessamount")));
    }

    static List<Object> listed(FormView view, ListShowParameter p) {
        return ((HostList) Host.openChild(view, p).getControl("billlistap")).pks();
    }

    @Test
    void institutionLookup() {
        FormView view = openNew();
        DynamicObject bank3 = save("bd_finorginfo", "name", "中行", "enable", "1", "status", "C");
        assertEquals(List.of(bank1.getPkValue(), bank2.getPkValue(), bank3.getPkValue()), listed(view, Host.lookup(view, "finorginfo")));
        Host.enter(view, "bizbilltype", SL);
        assertNull(Host.lookup(view, "finorginfo"));
        assertEquals("请先选择单据编号。", view.lastNotice());
        pickBill(view, SL, loan.getPkValue());
        ListShowParameter p = Host.lookup(view, "finorginfo");
        assertEquals(List.of(bank1.getPkValue(), bank2.getPkValue()), listed(view, p));
        Host.pick(Host.openChild(view, p), bank1.getPkValue());
        assertEquals(loan.getDynamicObjectCollection("banksyndicate_entry").get(0).getPkValue(), value(view, "bizentryid"));
        assertEquals(0, new BigDecimal(300).compareTo((BigDecimal) value(view, "businessamount")));
        Host.enter(view, "bizbilltype", "other");
        Host.enter(view, "banktype", "bos_org");
        assertEquals("08", Host.lookup(view, "finorginfo").getCustomParam("orgFuncId"));
    }

    @Test
    void contractLookup() {
        FormView view = openNew();
        assertNull(Host.lookup(view, "contractno"));
        assertEquals("请先填写授信机构、币种、业务金额、占用金额。", view.lastNotice());
        pickBill(view, SL, loan.getPkValue());
        slConfig.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{slConfig});
        assertNull(Host.lookup(view, "contractno"));
        assertEquals("未找到授信占用额度配置，无法选择授信额度。", view.lastNotice());
        slConfig.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{slConfig});
        CreditLimitUseBean bean = (CreditLimitUseBean) Host.lookup(view, "contractno").getCustomParam("KEY_F7PARAM");
        assertEquals("cfm_loanbill", bean.getEntityName());
        assertEquals(bank2.getPkValue(), bean.getFinOrgId());
        assertEquals(0, new BigDecimal(500).compareTo(bean.getBizAmt()));
    }

    @Test
    void fieldCascade() {
        FormView view = openNew();
        Host.enter(view, "businessamount", 800);
        assertEquals(0, new BigDecimal(800).compareTo((BigDecimal) value(view, "creditamount")));
        for (String key : new String[]{"currency", "creditamount"}) {
            Host.enter(view, "contractno", limit.getPkValue());
            assertEquals(usd.getPkValue(), value(view, "creditcurrency"));
            Host.enter(view, key, "currency".equals(key) ? cny.getPkValue() : 700);
            assertNull(value(view, "contractno"));
            assertNull(value(view, "creditcurrency"));
        }
        pickBill(view, LC, contract.getPkValue());
        Host.enter(view, "businesscode", "");
        assertNull(value(view, "finorginfo"));
        assertNotEquals(String.valueOf(contract.getPkValue()), value(view, "bindid"));
    }

    @Test
    void savedLockBillShowsItsUsage() {
        DynamicObject bill = save("cfm_use_credit", "changetype", "lock", "bindid", "888", "org", org, "contractno", limit, "bizbilltype", "other");
        save("cfm_credituse", "sourcebillid", 888, "creditlimit", limit, "currency", cny, "realamt", 650);
        FormView view = Host.openBill("cfm_use_credit", bill.getPkValue());
        assertEquals(cny.getPkValue(), value(view, "creditcurrency"));
        assertEquals(0, new BigDecimal(650).compareTo((BigDecimal) value(view, "lockamount")));
        Host.runOperation(view, "submit");
        Host.runOperation(view, "audit");
        assertEquals(usd.getPkValue(), value(view, "creditcurrency"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) value(view, "lockamount")));
    }
}
