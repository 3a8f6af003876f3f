/*
 * Drives the edit form of a credit agreement bill. It keeps entry and header amounts consistent
 * while the user edits, and it opens the allocation or usage view after the matching operation
 * succeeds. When data is bound, autoCountEntryUseamt works out the used, pre-occupied and
 * available amounts for each organisation row, each credit-type row and each multi-organisation
 * row. It collects the related limit ids, tags each usage row with an organisation and type
 * (following agreement chains through getParentLimitDs and getFrameWorkDs), totals them per
 * dimension, and writes the results through setEntryAmt and setMultEntryAmt. All edit checks
 * follow one rule: an amount may not fall below its allocated part, which is the current value
 * minus the not-allocated value.
 */
package kd.tmc.creditm.formplugin.creditframe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.creditm.common.helper.CreditFrameworkRerunHelper;
import kd.tmc.creditm.common.helper.CreditLimitAmtHelper;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.creditm.formplugin.resources.CreditmFormResourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>授信与框架协议授信：授信额度/框架协议授信</p>
 */
public class CreditFrameWorkEdit extends AbstractTmcBillEdit {

    @Override
    public void afterBindData(EventObject e) {
        // Amounts are recalculated after every data bind, so the figures shown come from current
        // usage data rather than from stored values.
        super.afterBindData(e);
        // 自动统计下方分录已用额度
        autoCountEntryUseamt();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "framework":
                // 切换授信协议，清空主组织分录并重新新增一行
                this.getModel().deleteEntryData("entry_org");
                this.getModel().createNewEntryRow("entry_org");
                break;
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        // The key of the source control selects the check. Any check may cancel the post-back,
        // which keeps the old value in the model.
        Control source = (Control) e.getSource();
        String key = source.getKey();
        switch (key) {
            // 授信额度小于已分配额度校验
            case "totalamt":
                checkTotalAmt(e);
                break;
            // 主组织分录单笔额度不能小于已分配额度
            case "o_singleamt":
                propChgSingleAmt(e, "o_notallocationamt", "o_singleamt");
                break;
            // 主组织分录总额度不能小于已分配额度
            case "o_totalamt":
                propChgSingleAmt(e, "o_notallocationamt", "o_totalamt");
                break;
            // 品种分录单笔额度不能小于已分配额度
            case "t_singleamt":
                propChgSingleAmt(e, "t_notallocationamt", "t_singleamt");
                break;
            // 品种分录总额度不能小于已分配额度
            case "t_totalamt":
                propChgSingleAmt(e, "t_notallocationamt", "t_totalamt");
                break;
            // 多组织分录总额度不能小于已分配额度
            case "m_totalamt":
                propChgSingleAmt(e, "m_notallocationamt", "m_totalamt");
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // The op_from_list_form option is set to "1" only for save and submit; other operations
        // run without it.
        if ("save".equals(key) || "submit".equals(key)) {
            // 设置操作来源参数
            op.getOption().setVariableValue("op_from_list_form", "1");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // 调用成功后再处理
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed result skips the navigation, so the views open only after the
        // operation succeeds.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        switch (operateKey) {
            // 查看分配情况
            case "trackallocation":
                showAllocationView();
                break;
            //查看占用明细
            case "framecheckuse":
                checkUse();
                break;
        }
    }

    /**
     * 显示查看分配情况页面
     */
    private void showAllocationView() {
        Long selectedId = (Long) this.getModel().getValue("id");
        // A bill without an id has no allocation to show, so no form opens.
        if (EmptyUtil.isEmpty(selectedId)) {
            return;
        }
        FormShowParameter form = new FormShowParameter();
        form.setFormId("creditm_allocation");
        form.setCustomParam("id", selectedId);
        form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(form);
    }

    /**
     * 显示占用页面
     */
    private void checkUse() {
        Long selectedId = (Long) this.getModel().getValue("id");
        if (selectedId == null) {
            return;
        }
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("cfm_creditusedetail");
        sp.setCustomParam("id", selectedId);
        // The usage detail form receives the bill id together with isframework set to true.
        sp.setCustomParam("isframework", true);
        sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(sp);
    }

    /**
     * 授信额度小于已分配额度校验
     */
    private void checkTotalAmt(BeforeFieldPostBackEvent e) {
        // 是否变更新
        boolean isMergeNew = (boolean) this.getModel().getValue("ismergenew");
        // Only a merged-new bill has its header total checked against the allocated part; any
        // other bill accepts any value here.
        if (!isMergeNew){
            return;
        }
        // The model still holds the old total, because the post-back has not been applied yet. The
        // old total minus the unallocated remainder gives the part already allocated.
        BigDecimal oldAmt = (BigDecimal) this.getModel().getValue("totalamt");
        BigDecimal notCalAmt = (BigDecimal) this.getModel().getValue("notallocationamt");
        BigDecimal calAmt = oldAmt.subtract(notCalAmt);
        BigDecimal totalAmt = new BigDecimal(String.valueOf(e.getValue()));
        // Example: a total of 1000 with 300 unallocated means 700 is allocated. Entering 600 is
        // rejected and the message shows 700; entering 900 passes.
        if (calAmt.compareTo(totalAmt) > 0){
            this.getView().showTipNotification(CreditmFormResourceEnum.AbstracCreditmEdit_2.loadKDString(calAmt));
            // After the cancel, the view is refreshed so the field shows the model's old total
            // again.
            this.getView().updateView("totalamt");
            e.setCancel(true);
            return;
        }
        // The allocated part stays fixed, so the new remainder is the new total minus the
        // allocated part; in the example, 900 - 700 = 200.
        this.getModel().setValue("notallocationamt",totalAmt.subtract(calAmt));
    }

    /**
     * 总额度校验
     */
    private void propChgSingleAmt(BeforeFieldPostBackEvent e, String notField, String amtField) {
        String status = (String) this.getModel().getValue("status");
        // 是否变更新
        boolean ismergeNew = (boolean) this.getModel().getValue("ismergenew");
        // 保存态且不是变更新不处理
        if (BillStatusEnum.SAVE.getValue().equals(status) && !ismergeNew){
            return;
        }
        // The row index of the edited cell selects the same row in both amtField and notField.
        int idx = e.getRowIndex();
        BigDecimal oldAmt = (BigDecimal) this.getModel().getValue(amtField, idx);
        BigDecimal notCal = (BigDecimal) this.getModel().getValue(notField, idx);
        BigDecimal singleAmt = new BigDecimal(String.valueOf(e.getValue()));
        BigDecimal calAmt = oldAmt.subtract(notCal);
        // This is the same rule as in checkTotalAmt, applied per row. Example: with o_totalamt 500
        // and o_notallocationamt 100, 400 is allocated. Entering 350 is refused; entering 450 sets
        // o_notallocationamt to 50.
        if (calAmt.compareTo(singleAmt) > 0) {
            String msg = CreditmFormResourceEnum.AbstracCreditmEdit_0.loadKDString(calAmt);
            // Total-amount fields get a different message from single-amount fields, but both
            // messages show the allocated amount.
            if ("o_totalamt".equals(amtField) || "t_totalamt".equals(amtField) || "m_totalamt".equals(amtField)) {
                msg = CreditmFormResourceEnum.AbstracCreditmEdit_1.loadKDString(calAmt);
            }
            this.getView().showTipNotification(msg);
            e.setCancel(true);
            // Only the edited cell of this row is refreshed, so it shows the old amount again.
            this.getView().updateView(amtField, idx);
            return;
        }
        this.getModel().setValue(notField, singleAmt.subtract(calAmt), idx);
    }

    /**
     * 根据授信额度单据自动统计下方分录已用额度
     */
    private void autoCountEntryUseamt() {
        String status = (String) this.getModel().getValue("status");
        // 下级共享
        boolean isDownShare = OrgShareTypeEnum.DOWNSHARE.getValue().equals(this.getModel().getValue("orgsharetype"));
        // 是否变更新
        boolean isMergeNew = (boolean) this.getModel().getValue("ismergenew");

        // Only audited or merged-new bills are recalculated; any other bill keeps the amounts
        // already stored in its fields.
        if (!BillStatusEnum.isAudit(status) && !isMergeNew) {
            // 非已审核状态且非变更新不统计
            return;
        }

        // 授信主单id
        long frameWorkId = this.getModel().getDataEntity().getLong("id");
        DynamicObjectCollection sourceBillIds = (DynamicObjectCollection) this.getModel().getValue("sourcebillids");

        Set<Long> srcBillIds = new HashSet<>();
        // 变更新时取第一条来源单据id
        if (isMergeNew && EmptyUtil.isNoEmpty(sourceBillIds)) {
            // Only the first source bill is used, and its id is read through the fbasedataid of
            // the multi-select value.
            srcBillIds.add(sourceBillIds.get(0).getDynamicObject("fbasedataid").getLong("id"));
        }

        // The helper receives this bill's id and the source id set, and its result is the starting
        // point for the usage lookup.
        Set<Long> allLimitIds = CreditFrameworkRerunHelper.getMergeSrcbillIds(
                Collections.singletonList(frameWorkId).stream().collect(Collectors.toSet()), srcBillIds);

        Set<Long> creditLimitIds = CreditFrameworkHelper.getFrameWorkUse(allLimitIds, new HashSet<>(), true);

        // Empty maps make the setters reset used and pre-occupied amounts to zero and set
        // available amounts from the row limits. The header's available amount then equals its
        // total.
        if (EmptyUtil.isEmpty(creditLimitIds)) {
            // 无额度明细数据
            setEntryAmt(new HashMap<Long, Pair<BigDecimal, BigDecimal>>(), "entry_org", isDownShare);
            setEntryAmt(new HashMap<Long, Pair<BigDecimal, BigDecimal>>(), "entry_type", isDownShare);
            setMultEntryAmt(new HashMap<String, Pair<BigDecimal, BigDecimal>>());
            // 统计没有变更的数据，不用保存单据
            this.getModel().setDataChanged(false);
            return;
        }

        // 查询所有相关授信额度记录的授信组织和授信品种
        DataSet creditLimitOrgtypeDs = CreditFrameworkHelper.getCreditLimitOrgtypeDs(creditLimitIds);
        // 找出额度是授信协议占用的与额度普通占用区分
        DataSet frameToLimitDs = getParentLimitDs(creditLimitOrgtypeDs.copy(),
                creditLimitOrgtypeDs.copy().filter("framework!=0"));

        // 查询符合条件的授信额度占用数据
        DataSet creditUseDs = CreditLimitAmtHelper.getCreditUseDs(creditLimitIds, null, null);
        // A left join keeps every usage row even when it has no match. The horg and htype values
        // built by getParentLimitDs are renamed org and credittype, so the helpers below group by
        // them.
        creditUseDs = creditUseDs.leftJoin(frameToLimitDs).on("creditlimit", "id")
                .select(new String[] { "creditlimit", "preamount", "amount" }, new String[] { "horg org", "htype credittype" }).finish();
        // 主组织取相关授信额度的授信组织的占用额度和预占额度
        // 主组织占用授信额度
        Map<Long, Pair<BigDecimal, BigDecimal>> entryOrgAmtMap = CreditFrameworkHelper.getEntryAmtMap(creditUseDs.copy(), "org");
        // 品种：占用授信额度
        Map<Long, Pair<BigDecimal, BigDecimal>> entryTypeAmtMap = CreditFrameworkHelper.getEntryAmtMap(creditUseDs.copy(), "credittype");
        // 多组织->品种：占用授信额度
        Map<String, Pair<BigDecimal, BigDecimal>> entryMultAmtMap = CreditFrameworkHelper.getEntryMultAmtMap(creditUseDs);

        // 为主组织分录、品种分录、多组织分录填充占用额度与预占额度数据
        setEntryAmt(entryOrgAmtMap, "entry_org", isDownShare);
        setEntryAmt(entryTypeAmtMap, "entry_type", isDownShare);
        setMultEntryAmt(entryMultAmtMap);
        // 统计没有变更的数据，不用保存单据
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置多组织分录占用额度
     * @param entryMultAmtMap
     */
    private void setMultEntryAmt(Map<String, Pair<BigDecimal, BigDecimal>> entryMultAmtMap) {
        // With no multi-organisation rows there is nothing to fill, and the map is ignored.
        int multCount = this.getModel().getEntryRowCount("entry_mult");
        if (multCount == 0) {
            return;
        }
        // All rows are reset first. A row matched by several keys then accumulates from zero, and
        // an unmatched row shows its full m_totalamt as available.
        for (int i = 0; i < multCount; i++) {
            this.getModel().setValue("m_useamt", BigDecimal.ZERO, i);
            this.getModel().setValue("m_preamt", BigDecimal.ZERO, i);
            this.getModel().setValue("m_avaramt", this.getModel().getValue("m_totalamt", i), i);
        }
        for (Entry<String, Pair<BigDecimal, BigDecimal>> entry : entryMultAmtMap.entrySet()) {
            // 键格式：组织id#品种id
            String[] split = entry.getKey().split("#");
            // Keys that are not of the form org#type are skipped.
            if (EmptyUtil.isEmpty(split) || split.length != 2) {
                continue;
            }
            long orgId = Long.parseLong(split[0]);
            long typeId = Long.parseLong(split[1]);
            for (int i = 0; i < multCount; i++) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entry_mult", i);
                Set<Long> orgIds = CreditLimitHelper.getCollIds(entryRowEntity.getDynamicObjectCollection("m_org"));
                Set<Long> typeIds = CreditLimitHelper.getCollIds(entryRowEntity.getDynamicObjectCollection("m_credittype"));
                // A key adds to every row whose organisation set and type set both contain it, so
                // one usage amount can count toward several rows.
                if (orgIds.contains(orgId) && typeIds.contains(typeId)) {
                    BigDecimal useAmt = entryRowEntity.getBigDecimal("m_useamt");
                    BigDecimal preAmt = entryRowEntity.getBigDecimal("m_preamt");
                    // The row entity reflects values set earlier in this loop, so repeated matches
                    // accumulate.
                    BigDecimal avaAmt = entryRowEntity.getBigDecimal("m_avaramt");
                    this.getModel().setValue("m_useamt", useAmt.add(entry.getValue().getLeft()), i);
                    this.getModel().setValue("m_preamt", preAmt.add(entry.getValue().getRight()), i);
                    avaAmt = avaAmt.subtract(entry.getValue().getLeft()).subtract(entry.getValue().getRight());
                    // Available is clamped at zero. For example, 100 available with 80 used and 40
                    // pre-occupied shows 0, not -20.
                    this.getModel().setValue("m_avaramt", avaAmt.compareTo(BigDecimal.ZERO) > 0 ? avaAmt : BigDecimal.ZERO, i);
                }
            }
        }
    }

    /**
     * 获取额度被额度普通/授信协议占用的数据集
     * @param creditLimitOrgtypeDs
     * @param frameDs
     * @return
     */
    private DataSet getParentLimitDs(DataSet creditLimitOrgtypeDs, DataSet frameDs) {
        // 获取主单
        long frameWorkId = this.getModel().getDataEntity().getLong("id");
        // 获取被协议占用的额度
        DataSet frameWorkDs = frameDs.copy().filter(String.format("isframework=(%s) and framework!=0", true));
        // 获取传递协议
        frameWorkDs = getFrameWorkDs(frameWorkDs, Collections.singletonList(frameWorkId));
        // If no agreement is reachable from this one, each limit keeps its own horg and htype
        // unchanged.
        if (frameWorkDs.isEmpty()) {
            return creditLimitOrgtypeDs;
        }
        // 获取被授信协议占用的额度
        List<Long> frameIds = getRowDsIds(frameWorkDs);
        // This bill's own id is added, so limits taken directly under it are matched as well.
        frameIds.add(frameWorkId);
        // Only plain, non-agreement limits are picked whose framework is this bill or an agreement
        // in its chain.
        DataSet limitDs = creditLimitOrgtypeDs.copy().filter(String.format("isframework=(%s) and framework in (%s)", false,
                frameIds.stream().map(String::valueOf).collect(Collectors.joining(","))));
        frameWorkDs = frameWorkDs.addField("horg", "org").addField("htype", "type").removeFields("horg", "htype");
        // Through the joins below, each picked limit takes the org and type found through its
        // agreement. Limits without a match keep their own horg and htype.
        limitDs = limitDs.leftJoin(frameWorkDs).on("framework", "id")
                .select(new String[] { "id","org","type","isframework","framework" }).finish();
        // 匹配普通占用额度与协议占用额度的id
        creditLimitOrgtypeDs = creditLimitOrgtypeDs.leftJoin(limitDs).on("id","id")
                .select(new String[] {"id","case when org!=null then org else horg end horg","case when type!=null then type else htype end htype",
                        "isframework","framework"}).finish();
        return creditLimitOrgtypeDs;
    }

    /**
     * 递归获取授信协议数据
     * @param frameWorkDs
     * @param frameWorkIds
     * @return
     */
    private DataSet getFrameWorkDs(DataSet frameWorkDs, List<Long> frameWorkIds) {
        // 获取第二层协议
        DataSet twoFrameDs = frameWorkDs.copy().filter(
                String.format("framework in (%s)", frameWorkIds.stream().map(String::valueOf).collect(Collectors.joining(","))));
        // If no agreement sits under the given ids, the set is returned as it is, which ends the
        // recursion.
        if (twoFrameDs.isEmpty()) {
            return frameWorkDs;
        }
        // 第三层协议
        List<Long> rowDsIds = getRowDsIds(twoFrameDs);
        // The third level holds the agreements whose parent is one of the second-level ids.
        DataSet threeFrameDs = frameWorkDs.copy().filter(
                String.format("framework in (%s)", rowDsIds.stream().map(String::valueOf).collect(Collectors.joining(","))));
        if (threeFrameDs.isEmpty()) {
            return frameWorkDs;
        }
        // 判断是否还有第四层协议
        rowDsIds.addAll(frameWorkIds);
        // Rows whose parent is neither a given id nor a second-level id are still unresolved,
        // which means the nesting goes deeper.
        DataSet fourFrameDs = frameWorkDs.copy().filter(
                String.format("framework not in (%s)", rowDsIds.stream().map(String::valueOf).collect(Collectors.joining(","))));
        // Third-level rows inherit horg and htype from their second-level parent.
        threeFrameDs = threeFrameDs.leftJoin(twoFrameDs).on("framework","id").
                select(new String[] {"id","isframework","framework"},new String[] {"horg org","htype type"}).finish();
        // Rows of the full set that matched a third-level row take the inherited values; all other
        // rows keep theirs.
        frameWorkDs = frameWorkDs.leftJoin(threeFrameDs.copy()).on("id","id")
                .select(new String[] {"id","case when org!=null then org else horg end horg","case when type!=null then type else htype end htype",
                        "isframework","framework"}).finish();
        if (fourFrameDs.isEmpty()) {
            return frameWorkDs;
        }
        rowDsIds = getRowDsIds(threeFrameDs);
        // Recursion continues from the third-level ids, so each pass resolves two levels. It stops
        // when a level has no children or no unresolved rows remain.
        return getFrameWorkDs(frameWorkDs, rowDsIds);
    }

    /**
     * Iterates a copy, so the caller's DataSet stays usable. The returned list is mutable, and
     * getParentLimitDs and getFrameWorkDs add ids to it.
     */
    private List<Long> getRowDsIds(DataSet frameWorkDs){
        List<Long> frameIds = new ArrayList<>();
        for (Row frameWork : frameWorkDs.copy()) {
            frameIds.add(frameWork.getLong("id"));
        }
        return frameIds;
    }

    /**
     * 为分录填充占用额度与预占额度数据
     * @param entryAmtMap
     * @param entry
     */
    private void setEntryAmt(Map<Long, Pair<BigDecimal, BigDecimal>> entryAmtMap, String entry, boolean isDownShare) {
        // 分录组织/品种字段
        String field = "entry_org".equals(entry) ? "o_org" : "t_credittype";
        // 分录总额度字段
        String totalField = "entry_org".equals(entry) ? "o_totalamt" : "t_totalamt";
        // 分录使用额度字段
        String useField = "entry_org".equals(entry) ? "o_useamt" : "t_useamt";
        // 分录预占额度字段
        String preField = "entry_org".equals(entry) ? "o_preamt" : "t_preamt";
        // 分录可用额度字段
        String avaField = "entry_org".equals(entry) ? "o_avaramt" : "t_avaramt";

        int entryRowCount = this.getModel().getEntryRowCount(entry);
        // The first pass zeroes the used and pre-occupied amounts, so the additions in the second
        // pass start from zero rather than from stored values.
        for (int i = 0; i < entryRowCount; i++) {
            this.getModel().setValue(useField, BigDecimal.ZERO, i);
            this.getModel().setValue(preField, BigDecimal.ZERO, i);
        }
        for (int i = 0; i < entryRowCount; i++) {
            // The row's organisation or credit-type field is multi-select, and getEntryAmount adds
            // up the usage of all its ids.
            DynamicObjectCollection vals = (DynamicObjectCollection) this.getModel().getValue(field, i);
            Pair<BigDecimal, BigDecimal> entryAmount = getEntryAmount(vals, entryAmtMap, entry, isDownShare);
            this.getModel().setValue(useField, ((BigDecimal) this.getModel().getValue(useField, i)).add(entryAmount.getLeft()), i);
            this.getModel().setValue(preField, ((BigDecimal) this.getModel().getValue(preField, i)).add(entryAmount.getRight()), i);
            BigDecimal totalAmt = (BigDecimal) this.getModel().getValue(totalField, i);
            // Available is the row total less used and pre-occupied, as in the header. For example,
            // total 800, used 300 and pre-occupied 100 give 400; a negative result is shown as 0.
            BigDecimal avaAmt = totalAmt.subtract(entryAmount.getLeft()).subtract(entryAmount.getRight());
            this.getModel().setValue(avaField, avaAmt.compareTo(BigDecimal.ZERO) > 0 ? avaAmt : BigDecimal.ZERO, i);
        }
        // The header totals add up every map value, not only the ids that appear in rows, so they
        // can differ from the sum of the row values.
        if ("entry_org".equals(entry)) {
            // 主组织带出头部的已用和预占额
            BigDecimal useAmt = entryAmtMap.values().stream().map(o -> o.getLeft()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal preAmt = entryAmtMap.values().stream().map(o -> o.getRight()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            this.getModel().setValue("useamt", useAmt);
            this.getModel().setValue("preuseamt", preAmt);
            BigDecimal totalAmt = (BigDecimal) this.getModel().getValue("totalamt");
            // The header's available amount is the total minus used minus pre-occupied, clamped at
            // zero.
            BigDecimal avaAmt = totalAmt.subtract(useAmt).subtract(preAmt);
            this.getModel().setValue("avaramt", avaAmt.compareTo(BigDecimal.ZERO) > 0 ? avaAmt : BigDecimal.ZERO);
        }
    }

    /**
     * 获取当前维度占用金额
     * @param vals
     * @param map
     * @param entry
     * @param isDownShare
     * @return
     */
    private Pair<BigDecimal, BigDecimal> getEntryAmount(DynamicObjectCollection vals, Map<Long, Pair<BigDecimal, BigDecimal>> map, String entry,
                                        boolean isDownShare) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal preAmount = BigDecimal.ZERO;
        // An id without usage adds nothing, and an empty vals yields (0, 0).
        for (DynamicObject val : vals) {
            // Down-share totalling applies only to the organisation entry; credit-type ids are
            // always looked up directly.
            Pair<BigDecimal, BigDecimal> amtPair = getAmountPair(map, val.getDynamicObject("fbasedataid").getLong("id"),
                    "entry_org".equals(entry) && isDownShare);
            if (amtPair == null) {
                continue;
            }
            amount = amount.add(amtPair.getLeft());
            preAmount = preAmount.add(amtPair.getRight());
        }
        return Pair.of(amount, preAmount);
    }

    /**
     * 下级共享时汇总当前组织下级组织的占用金额
     * @param map
     * @param orgId
     * @param isDownShare
     * @return
     */
    private Pair<BigDecimal, BigDecimal> getAmountPair(Map<Long, Pair<BigDecimal, BigDecimal>> map, long orgId, boolean isDownShare) {
        Pair<BigDecimal, BigDecimal> resAmount = Pair.of(BigDecimal.ZERO, BigDecimal.ZERO);
        // In down-share mode, this adds every map entry for which isParentOrg holds with orgId as
        // the parent argument and the entry key as the child. It never returns null.
        if (isDownShare) {
            for (Entry<Long, Pair<BigDecimal, BigDecimal>> amtEntry : map.entrySet()) {
                if (OrgUnitServiceHelper.isParentOrg("08", orgId, amtEntry.getKey())) {
                    Pair<BigDecimal, BigDecimal> amtPair = amtEntry.getValue();
                    resAmount = Pair.of(resAmount.getLeft().add(amtPair.getLeft()), resAmount.getRight().add(amtPair.getRight()));
                }
            }
            return resAmount;
        }
        // In direct mode, an id without usage returns null, and getEntryAmount skips it.
        return map.get(orgId);
    }
}
