// Stand-in for the host platform: the start, an example that closes a credit limit through its forms.
package kd.bos.host;

import java.text.SimpleDateFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Example {

    public static void main(String[] args) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("name", "人民币");
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("name", "华东公司");
        SaveServiceHelper.save(new DynamicObject[]{currency, org});
        DynamicObject limit = BusinessDataServiceHelper.newDynamicObject("cfm_creditlimit");
        limit.set("number", "CL-001");
        limit.set("org", org.getPkValue());
        limit.set("currency", currency.getPkValue());
        limit.set("totalamt", 1000000);
        limit.set("startdate", day.parse("2026-01-01"));
        limit.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[]{limit});

        FormView bill = Host.openBill("cfm_creditlimit", limit.getPkValue());
        System.out.println("opened cfm_creditlimit " + bill.getModel().getValue("number"));
        Host.runOperation(bill, "closecreditbtn");
        FormShowParameter shown = bill.lastShown();
        System.out.println("shown: " + shown.getFormId() + " " + shown.getOpenStyle().getShowType() + " " + shown.getCustomParams());
        FormView dialog = Host.openChild(bill, shown);
        Host.click(dialog, "btnok");
        System.out.println("OK without a date: " + dialog.lastNotice());
        Host.enter(dialog, "closedate", day.parse("2026-06-30"));
        Host.click(dialog, "btnok");
        System.out.println("OK with 2026-06-30: dialog closed " + dialog.closed);
        DynamicObject stored = Store.load("cfm_creditlimit", limit.getPkValue());
        System.out.println("stored close date: " + day.format(stored.getDate("closedate")));
    }
}
