/*
 * Tests the credit-limit picker (cfm_creditlimit_f7), opened as a child of a cfm_use_credit form
 * with a CreditLimitUseBean describing the requesting bill. setUp saves currencies, org, bank, two
 * credit types and one limit with a 600 row per type. open passes the bean and sends the close
 * result to the parent's first plugin. Tests pick rows to see the per-type split and the exchange
 * rate, check refusals on pick and on confirm, and check that confirming writes usage records,
 * updates the limit and fills the parent.
 */
package kd.tmc.creditm.formplugin.creditlimit.action.f7;

import static kd.tmc.creditm.formplugin.TestData.day;
import static kd.tmc.creditm.formplugin.TestData.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.HostList;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.tmc.creditm.formplugin.TestData;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

class CreditLimitF7PluginTest {

    DynamicObject cny, usd, org, bank, loan, guar, limit;
    /**
     * Requesting bill: cfm_use_credit pk 77, business amount 800, maximum 1000, ratio 80.
     */
    CreditLimitUseBean bean = new CreditLimitUseBean();
    FormView parent;

    @BeforeEach
    void setUp() {
        Host.clearStore();
        cny = save("bd_currency", "name", "CNY");
        usd = save("bd_currency", "name", "USD");
        org = save("bos_org", "name", "org");
        bank = save("bd_finorginfo", "name", "bank");
        loan = save("cfm_credittype", "name", "贷款");
        guar = save("cfm_credittype", "name", "保函");
        limit = limit(cny, 1000);
        DynamicObjectCollection types = limit.getDynamicObjectCollection("entry_type");
        types.addNew().set("t_credittype", List.of(loan));
        types.addNew().set("t_credittype", List.of(guar));
        // Both type rows get 600, so an 800 request splits as 600 to the first type and 200 to the
        // second.
        types.forEach(r -> r.set("t_totalamt", 600));
        Store.save(limit);
        bean.setEntityName("cfm_use_credit");
        bean.setPkId(77);
        bean.setOrgId((Long) org.getPkValue());
        bean.setFinOrgId((Long) bank.getPkValue());
        bean.setCurrencyId((Long) cny.getPkValue());
        bean.setBizAmt(new BigDecimal(800));
        bean.setMaxAmt(new BigDecimal(1000));
        bean.setCreditRatio(new BigDecimal(80));
    }

    DynamicObject limit(DynamicObject currency, int avaAmt, Object... kv) {
        DynamicObject l = save("cfm_creditlimit", "status", "C", "org", org, "bank", bank, "currency", currency,
                "credittype", loan, "totalamt", 1000, "avaramt", avaAmt);
        // Extra key/value pairs are applied after the first save and then saved again.
        for (int i = 0; i < kv.length; i += 2) {
            l.set((String) kv[i], kv[i + 1]);
        }
        Store.save(l);
        return l;
    }

    FormView open(boolean notCredituse) {
        FormShowParameter bill = new FormShowParameter();
        bill.setFormId("cfm_use_credit");
        parent = Host.open(bill);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("cfm_creditlimit_f7");
        p.setCustomParam("KEY_F7PARAM", bean);
        if (notCredituse) {
            p.setCustomParam("notCredituse", true);
        }
        // The close callback goes to the parent form's first plugin, which fills contractno and
        // creditamount when the picker closes.
        p.setCloseCallBack(new CloseCallBack(parent.getPlugins().get(0), "closeCallbackKey"));
        return Host.openChild(parent, p);
    }

    static Object val(FormView v, String key) {
        Object o = v.getModel().getValue(key);
        // Reference fields become their pk so assertions compare ids.
        return o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
    }

    static void pick(FormView f7, Object pk) {
        Host.rowClick(f7, "billlistap", pk);
    }

    static Object at(FormView f7, String key, int row) {
        return f7.getModel().getValue(key, row);
    }

    static HostList list(FormView f7) {
        return f7.getControl("billlistap");
    }

    static void eq(int expected, Object actual) {
        // compareTo ignores scale, so 800 equals 800.00. The actual value becomes the failure
        // message.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), String.valueOf(actual));
    }

    /**
     * Only limit and byEntry are listed. byEntry has another org but names org in entry_org, and
     * its USD currency does not exclude it. Status B, framework, other-org and other-bank limits
     * are left out. The header takes currency, ratio 80 and amount 800 from the bean.
     */
    @Test
    void listsTheLimitsThatFitTheBean() {
        DynamicObject other = save("bos_org", "name", "other");
        DynamicObject byEntry = limit(usd, 1000, "org", other);
        byEntry.getDynamicObjectCollection("entry_org").addNew().set("o_org", List.of(org));
        Store.save(byEntry);
        limit(cny, 1000, "status", "B");
        limit(cny, 1000, "isframework", true);
        limit(cny, 1000, "org", other);
        limit(cny, 1000, "bank", save("bd_finorginfo", "name", "b2"));
        FormView f7 = open(false);
        assertEquals(List.of(limit.getPkValue(), byEntry.getPkValue()), list(f7).pks());
        assertEquals(cny.getPkValue(), val(f7, "curencybiz"));
        eq(80, val(f7, "creditratio"));
        eq(800, val(f7, "amount"));
    }

    /**
     * Same currency disables exchangerate and keeps examt at 800, split 600 + 200. Picking pk 0
     * clears the target currency, examt and rows. With amount 0 a pick is refused and the
     * selection dropped.
     */
    @Test
    void d1PickingALimitFillsOneRowPerType() {
        FormView f7 = open(false);
        pick(f7, limit.getPkValue());
        assertEquals(cny.getPkValue(), val(f7, "targetcurrency"));
        assertFalse(f7.isEnabled("exchangerate"));
        eq(800, val(f7, "examt"));
        assertEquals(2, f7.getModel().getEntryRowCount("entryentity"));
        assertEquals(loan.getPkValue(), ((DynamicObject) at(f7, "et_credittype", 0)).getPkValue());
        eq(600, at(f7, "et_useamt", 0));
        eq(200, at(f7, "et_useamt", 1));

        pick(f7, 0L);
        assertNull(val(f7, "targetcurrency"));
        eq(0, val(f7, "examt"));
        assertEquals(0, f7.getModel().getEntryRowCount("entryentity"));

        Host.enter(f7, "amount", BigDecimal.ZERO);
        pick(f7, limit.getPkValue());
        assertEquals("实际占用授信金额必须大于0。", f7.lastNotice());
        assertTrue(list(f7).getSelectedRows().isEmpty());
    }

    /**
     * With no rate the pick warns and leaves the rate at 0. With rates dated 2020, 2024 and 2999
     * the 2024 one (0.14) is used: 800 × 0.14 = 112. A manual rate of 0.2 gives 800 × 0.2 = 160.
     */
    @Test
    void rateFromTheRateTableOrByHand() {
        DynamicObject quote = save("bd_forexquote", "name", "q");
        DynamicObject foreign = limit(usd, 1000, "forexquote", quote);
        FormView f7 = open(false);
        pick(f7, foreign.getPkValue());
        assertEquals("获取异币种汇率失败，请前往汇率表中维护汇率。", f7.lastNotice());
        eq(0, val(f7, "exchangerate"));

        for (String r : new String[]{"0.13 2020", "0.14 2024", "0.5 2999"}) {
            save("bd_exrate", "forexquote", quote, "orgcurrency", cny, "currency", usd, "excval", r.split(" ")[0],
                    "effectdate", day(r.split(" ")[1] + "-01-01"));
        }
        pick(f7, foreign.getPkValue());
        assertEquals("0.14", val(f7, "exchangerate").toString());
        eq(112, val(f7, "examt"));
        assertTrue(f7.isEnabled("exchangerate"));
        eq(112, at(f7, "et_useamt", 0));

        Host.enter(f7, "ismanualrate", true);
        Host.enter(f7, "exchangerate", new BigDecimal("0.2"));
        pick(f7, foreign.getPkValue());
        eq(160, val(f7, "examt"));
    }

    /**
     * Available 0 is refused outright. Available 500 is less than the 800 needed, so the notice
     * gives 500.00. Either way examt stays 800, no rows are filled and the selection is cleared.
     */
    @Test
    void nothingAvailableOrShortfallRefused() {
        DynamicObject empty = limit(cny, 0);
        DynamicObject short500 = limit(cny, 500);
        FormView f7 = open(false);
        pick(f7, empty.getPkValue());
        assertEquals("当前选择授信额度单可用额度为0, 请重新选择。", f7.lastNotice());
        pick(f7, short500.getPkValue());
        assertEquals("当前选择授信额度单可占用额度为500.00, 请重新选择。", f7.lastNotice());
        eq(800, val(f7, "examt"));
        assertEquals(0, f7.getModel().getEntryRowCount("entryentity"));
        assertTrue(list(f7).getSelectedRows().isEmpty());
    }

    /**
     * Saving through the form derives avaramt from the total, 1000. Confirming without a pick is
     * refused. After a pick, one usage per type is saved (600 and 200), the limit holds useamt 800
     * and avaramt 200, and the parent gets the limit and 800. Raising the total to 1500 gives 1500
     * − 800 − 0 = 700.
     */
    @Test
    void d2ConfirmRecordsTheUseAndReturnsToTheCaller() {
        // the limit made through its form: its available amount comes from its total
        FormView made = TestData.made("cfm_creditlimit", new Object[]{"org", org, "bank", bank, "currency", cny, "credittype", loan,
                "totalamt", 1000}, new Object[]{"entry_type", "t_credittype", List.of(loan), "t_totalamt", 600},
                new Object[]{"entry_type", "t_credittype", List.of(guar), "t_totalamt", 600});
        limit = made.getModel().getDataEntity();
        FormView f7 = open(false);
        Host.click(f7, "btnok");
        assertEquals("请选择一行数据。", f7.lastNotice());
        assertFalse(f7.closed);

        pick(f7, limit.getPkValue());
        Host.click(f7, "btnok");
        assertTrue(f7.closed);
        List<DynamicObject> uses = Store.all("cfm_credituse");
        assertEquals(2, uses.size());
        DynamicObject use = uses.get(0);
        assertEquals(List.of("C", "cfm_use_credit", 77L, loan.getPkValue(), cny.getPkValue()), List.of(use.getString("billstatus"),
                use.getString("sourcetype"), use.getLong("sourcebillid"), use.get("credittype.id"), use.get("currency.id")));
        eq(600, use.get("amount"));
        eq(80, use.get("creditratio"));
        eq(200, uses.get(1).get("realamt"));
        DynamicObject stored = Store.load("cfm_creditlimit", limit.getPkValue());
        eq(800, stored.get("useamt"));
        eq(200, stored.get("avaramt"));
        assertEquals(limit.getPkValue(), val(parent, "contractno"));
        eq(800, val(parent, "creditamount"));
        // the total raised and saved again: total - used - pre-occupied
        Host.runOperation(made, "refresh");
        Host.enter(made, "totalamt", 1500);
        assertTrue(Host.runOperation(made, "save").isSuccess());
        eq(700, Store.load("cfm_creditlimit", limit.getPkValue()).get("avaramt"));
    }

    /**
     * Checks run in order: a type row of 700 over its 600, a sum of 500 + 200 ≠ 800, amount 901
     * over the 900 maximum, amount 0, and no limit selected. With notCredituse the confirm closes
     * without saving usages and leaves avaramt at 1000, yet the parent still receives the limit.
     */
    @Test
    void confirmRefusalsInOrderAndNotCredituse() {
        bean.setMaxAmt(new BigDecimal(900));
        FormView f7 = open(true);
        pick(f7, limit.getPkValue());
        f7.getModel().setValue("et_useamt", 700, 0);
        Host.click(f7, "btnok");
        assertEquals("授信类别[贷款]占用金额大于可用金额, 请检查。", f7.lastNotice());
        f7.getModel().setValue("et_useamt", 500, 0);
        Host.click(f7, "btnok");
        assertEquals("占用金额总和与折授信币种金额不等, 请检查。", f7.lastNotice());
        f7.getModel().setValue("et_useamt", 600, 0);
        Host.enter(f7, "amount", 901);
        Host.click(f7, "btnok");
        assertEquals("实际占用授信金额不能大于900.00", f7.lastNotice());
        Host.enter(f7, "amount", 0);
        Host.click(f7, "btnok");
        assertEquals("选择授信界面，“实际占用授信金额”不能等于0。", f7.lastNotice());
        Host.enter(f7, "amount", 800);
        Host.select(f7, "billlistap", 0L);
        Host.click(f7, "btnok");
        assertEquals("请选择授信额度单。", f7.lastNotice());
        assertFalse(f7.closed);

        Host.select(f7, "billlistap", limit.getPkValue());
        Host.click(f7, "btnok");
        assertTrue(f7.closed);
        assertTrue(Store.all("cfm_credituse").isEmpty());
        eq(1000, Store.load("cfm_creditlimit", limit.getPkValue()).get("avaramt"));
        assertEquals(limit.getPkValue(), val(parent, "contractno"));
    }

    /**
     * The bill's own usage pre-occupies 300, and the bean names this limit, so 700 available + 300
     * = 1000 covers 800. Confirming turns the pre-occupation into use: preuseamt 0, useamt 800,
     * avaramt 200, and the old usage's preamount 0.
     */
    @Test
    void ownPreOccupationCountsAsAvailableAndGivesWay() {
        save("cfm_credituse", "billstatus", "C", "creditlimit", limit, "credittype", loan, "sourcetype", "cfm_use_credit",
                "sourcebillid", 77, "preamount", 300, "realamt", 300);
        limit.set("preuseamt", 300);
        limit.set("avaramt", 700);
        Store.save(limit);
        bean.setCreditLimitId((Long) limit.getPkValue());
        FormView f7 = open(false);
        pick(f7, limit.getPkValue());
        eq(600, at(f7, "et_useamt", 0));
        eq(200, at(f7, "et_useamt", 1));
        Host.click(f7, "btnok");
        DynamicObject stored = Store.load("cfm_creditlimit", limit.getPkValue());
        eq(0, stored.get("preuseamt"));
        eq(800, stored.get("useamt"));
        eq(200, stored.get("avaramt"));
        eq(0, Store.all("cfm_credituse").get(0).get("preamount"));
    }
}
