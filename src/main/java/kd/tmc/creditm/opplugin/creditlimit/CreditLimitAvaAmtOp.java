/*
 * Operation plug-in of credit limit records (and so of framework agreements, which are stored as
 * credit limits). On save, changesave and submit it sets the stored available amounts of the header
 * and of the org and type rows from their totals, used and pre-occupied amounts.
 */
package kd.tmc.creditm.opplugin.creditlimit;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 授信额度保存、变更保存、提交时计算可用额度
 */
public class CreditLimitAvaAmtOp extends AbstractOperationServicePlugIn {

    private static final List<String> OPERATIONS = Arrays.asList("save", "changesave", "submit");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        if (!OPERATIONS.contains(e.getOperationKey())) {
            return;
        }
        for (DynamicObject limit : e.getDataEntities()) {
            // Header: total - used - pre-occupied, as CreditFrameWorkEdit counts it.
            limit.set("avaramt", nonNegative(limit.getBigDecimal("totalamt").subtract(limit.getBigDecimal("useamt"))
                    .subtract(limit.getBigDecimal("preuseamt"))));
            setEntryAvaAmt(limit, "entry_org", "o_");
            setEntryAvaAmt(limit, "entry_type", "t_");
        }
    }

    /**
     * 分录可用额度 = 总额度 - 已用额度 - 预占额度，同 CreditFrameWorkEdit.setEntryAmt
     */
    private void setEntryAvaAmt(DynamicObject limit, String entry, String prefix) {
        for (DynamicObject row : limit.getDynamicObjectCollection(entry)) {
            BigDecimal avaAmt = row.getBigDecimal(prefix + "totalamt").subtract(row.getBigDecimal(prefix + "useamt"))
                    .subtract(row.getBigDecimal(prefix + "preamt"));
            row.set(prefix + "avaramt", nonNegative(avaAmt));
        }
    }

    private BigDecimal nonNegative(BigDecimal amount) {
        return amount.compareTo(BigDecimal.ZERO) > 0 ? amount : BigDecimal.ZERO;
    }
}
