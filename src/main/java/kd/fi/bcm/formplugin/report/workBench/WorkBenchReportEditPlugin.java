package kd.fi.bcm.formplugin.report.workBench;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.url.UrlService;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.chkcheck.model.DimensionCombination;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DeleteReportSetEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.enums.report.AttachmentTypeEnum;
import kd.fi.bcm.common.enums.report.WorkBenchButtonEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.style.CellControlerByAttachment;
import kd.fi.bcm.formplugin.report.workBench.util.AttachmentUtil;
import kd.fi.bcm.formplugin.report.workBench.util.ReportWorkBenchUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.fi.bcm.spread.util.ReportSourceUtil;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 报表填报编辑界面主插件
 */
public class WorkBenchReportEditPlugin extends CslReportProcessPlugin implements SubPage {

    /**
     * Key of the code editor that shows the dimension description of the selected cell;
     * loadCellMsg fills it from getCellInfo.
     */
    private static final String CELLMSG = "cellmsg";

    /**
     * Key of the code editor holding the selected cell's formula text; it is set to an empty
     * string when the cell has no formula.
     */
    private static final String FORMULAMSG = "formulamsg";

    /**
     * Model field that gets the display name of the OLAP source resolved for the selected cell's
     * dimension members.
     */
    private static final String DATASOURCE = "datasource";

    /**
     * Rich text editor filled with the template's description, queried from bcm_templateentity by
     * template id.
     */
    private static final String TEMPLATEDES = "templatedes";

    /**
     * Entry grid listing report areas; its "area" column holds a range string that hyperLinkClick
     * parses back into a RangeModel to select that range.
     */
    private static final String ENTRYENTITY = "entryentity";

    private static final String ENTRYENTITY_ISMD = "ismd";

    private static final String ENTRYENTITY_AREA = "area";

    /**
     * Entry grid of viewpoint dimensions, one row per viewpoint member, with the dimension name
     * and the member name.
     */
    private static final String VIEWENTRYENTITY = "viewentryentity";

    private static final String VIEWENTRYENTITY_DIM = "dim";

    private static final String VIEWENTRYENTITY_MEMBER = "member";

    private static final String INDICATORNAME = "indicatorname";

    /**
     * Button keys for the attachment actions; the report upload and the cell upload share
     * uploadAtt, told apart by its boolean argument.
     */
    private static final String UPLOADREPORTATT = "uploadreportatt";

    private static final String UPLOADCELLATT = "uploadcellatt";

    private static final String REMOVEATT = "removeatt";

    private static final String DOWNATT = "downatt";

    /**
     * Attachment grid; each row carries "uid", "atttype" and "cellatt", which removeAtt and
     * downLoadAtt read back.
     */
    private static final String ATTENTRYENTITY = "attentryentity";

    /**
     * Refresh icon that initNewStylePageViewPanel adds to the page dimension panel at runtime,
     * which is why onGetControl builds a control for it.
     */
    private static final String REFRESH_CURRENTPAGE = "refresh_currentpage";

    /**
     * Side tab container whose three tabs (report, cell, attachment) each have their own loader in
     * baseTabSelected.
     */
    private static final String BASETABAP = "basetabap";

    //        * 标签页
    private static final String TABAPREPORT = "tabapreport";

    private static final String TABAPCELL = "tabapcell";

    private static final String TABAPATT = "tabapatt";

    /**
     * Page cache key that stores the last selected side tab, read by reportTabSelected and
     * invokeAddOrRemove.
     */
    private static final String BASETABAP_SELECT = "basetabap_select";

    /**
     * Each hide/show pair below toggles one panel; click maps both keys of a pair to the same
     * target control.
     */
    private static final String HIDEAREA = "hidearea";

    private static final String SHOWAREA = "showarea";

    private static final String HIDEVIEW = "hideview";

    private static final String SHOWVIEW = "showview";

    private static final String HIDEEDIT = "hideedit";

    private static final String SHOWEDIT = "showedit";

    private static final String HIDECELLMSG = "hidecellmsg";

    private static final String SHOWCELLMSG = "showcellmsg";

    private static final String HIDEFORMULA = "hideformula";

    private static final String SHOWFORMULA = "showformula";

    private static final String HIDEIN = "hidein";

    private static final String SHOWIN = "showin";

    private static final String HIDEDS = "hideds";

    private static final String SHOWDS = "showds";

    //        * 注册监听
    @Override
    public void registerListener(EventObject e) {
        // The parent listeners must be registered first; every button key below is then routed to
        // this class's click handler.
        super.registerListener(e);
        this.addClickListeners(UPLOADCELLATT,UPLOADREPORTATT,REMOVEATT,DOWNATT,REFRESH_CURRENTPAGE,HIDEAREA,SHOWAREA,HIDEVIEW,SHOWVIEW,HIDEEDIT,SHOWEDIT,HIDECELLMSG,SHOWCELLMSG,HIDEFORMULA,SHOWFORMULA,HIDEIN,SHOWIN,HIDEDS,SHOWDS
                ,"btn_batchnote");
        // Both grids take hyperlink clicks: the area grid jumps to a range, and the attachment
        // grid downloads the clicked file.
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
        EntryGrid attEntryGrid = (EntryGrid) this.getControl(ATTENTRYENTITY);
        attEntryGrid.addHyperClickListener(this);
        Tab baseTab = (Tab) this.getControl(BASETABAP);
        // The side tab may be missing from some layouts, so the listener is only attached when the
        // control exists.
        if(baseTab != null){
            baseTab.addTabSelectListener(this::baseTabSelected);
        }
    }

    //        * 基础信息页切换
    private void baseTabSelected(TabSelectEvent e) {
        // The tab key is cached before loading so that a later report-tab switch can restore the
        // same side tab; unknown keys load nothing.
        String tabKey = e.getTabKey();
        this.getPageCache().put(BASETABAP_SELECT,tabKey);
        switch (tabKey){
            case TABAPREPORT:
                this.loadReportMsg();
                break;
            case TABAPCELL:
                this.loadCellMsg();
                break;
            case TABAPATT:
                this.loadAttMsg();
                break;
            default:
                break;
        }
    }

    //        * 获取控件
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        // Only the three icon keys that initNewStylePageViewPanel adds at runtime are handled
        // here; every other key goes to the parent so its controls resolve as usual.
        if (!"show_more".equals(ctrlKey) && !"show_less".equals(ctrlKey) && !"refresh_currentpage".equals(ctrlKey)) {
            super.onGetControl(e);
            return;
        }
        // Builds a blue vector icon control with the requested key so that events on the
        // dynamically added icon have a runtime control to bind to.
        VectorAp btnMore = new VectorAp();
        btnMore.setKey(ctrlKey);
        btnMore.setForeColor("#0000ff");
        e.setControl(btnMore.buildRuntimeControl());
    }

    //        * 点击事件
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // sign stays empty for the attachment, refresh and batch-note keys, so the visibility
        // block after the switch is skipped for them.
        String sign = StringUtils.EMPTY;
        String otherKey = StringUtils.EMPTY;
        boolean isShow = false;
        switch (key) {
            case UPLOADREPORTATT:
                this.uploadAtt(true);
                break;
            case UPLOADCELLATT:
                this.uploadAtt(false);
                break;
            case REMOVEATT:
                this.removeAtt();
                break;
            case DOWNATT:
                this.downLoadAtt(null);
                break;
            case REFRESH_CURRENTPAGE:
                this.itemClickFresh();
                break;
            case HIDEAREA:
            case SHOWAREA:
                // Example: clicking "showarea" sets sign to the area grid, isShow to true and
                // otherKey to "hidearea", so the grid is shown, "showarea" is hidden and
                // "hidearea" appears.
                sign = ENTRYENTITY;
                isShow = SHOWAREA.equals(key);
                otherKey = isShow ? HIDEAREA : SHOWAREA;
                break;
            case HIDEVIEW:
            case SHOWVIEW:
                sign = VIEWENTRYENTITY;
                isShow = SHOWVIEW.equals(key);
                otherKey = isShow ? HIDEVIEW : SHOWVIEW;
                break;
            case HIDEEDIT:
            case SHOWEDIT:
                sign = TEMPLATEDES;
                isShow = SHOWEDIT.equals(key);
                otherKey = isShow ? HIDEEDIT : SHOWEDIT;
                break;
            case HIDECELLMSG:
            case SHOWCELLMSG:
                sign = CELLMSG;
                isShow = SHOWCELLMSG.equals(key);
                otherKey = isShow ? HIDECELLMSG : SHOWCELLMSG;
                break;
            case HIDEFORMULA:
            case SHOWFORMULA:
                sign = FORMULAMSG;
                isShow = SHOWFORMULA.equals(key);
                otherKey = isShow ? HIDEFORMULA : SHOWFORMULA;
                break;
            case HIDEIN:
            case SHOWIN:
                sign = INDICATORNAME;
                isShow = SHOWIN.equals(key);
                otherKey = isShow ? HIDEIN : SHOWIN;
                break;
            case HIDEDS:
            case SHOWDS:
                sign = DATASOURCE;
                isShow = SHOWDS.equals(key);
                otherKey = isShow ? HIDEDS : SHOWDS;
                break;
            case "btn_batchnote":
                // The permission check runs before batchNote; the code gives no handling of its
                // own for a failed check before the batch note starts.
                doCheckPermission("bcm_report_list", "13X5JXHMW=OF", getModelId(), getBizAppId());
                batchNote();
                break;
            default:
                break;
        }
        // Shows or hides the target panel, hides the clicked button and shows its counterpart, so
        // exactly one button of each pair stays visible.
        if (StringUtils.isNotEmpty(sign)) {
            this.getView().setVisible(isShow, sign);
            this.getView().setVisible(false, key);
            this.getView().setVisible(true, otherKey);
        }
        // The parent click runs last for every key, including keys handled above.
        super.click(evt);
    }

    //        * 信息交互
    @Override
    public void dealMsg(CommandParam com) {
        // Only the "toolbarap" operation is handled: the first parameter is cast to an
        // ItemClickEvent and replayed through itemClick, so toolbar clicks sent from the host page
        // get the same unsaved-change checks as local clicks.
        String operation = com.getOperation();
        if ("toolbarap".equals(operation)) {
            itemClick((ItemClickEvent) com.getParam().get(0));
        }
    }

    //        * 超链接
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
        String col = evt.getFieldName();
        // Empty cells are ignored, so clicking a blank hyperlink does nothing beyond the parent
        // handling.
        Object object = this.getModel().getValue(col, evt.getRowIndex());
        if (object != null) {
            if ("attname".equals(col)) {
                this.downLoadAtt(this.getModel().getEntryRowEntity(ATTENTRYENTITY, evt.getRowIndex()));
            } else if (ENTRYENTITY_AREA.equals(col)) {
                // The area string is parsed once and then used both for the client-side selection
                // (start row and column plus size) and for the server-side selector (start and
                // end), keeping the two in step.
                String value = (String) object;
                RangeModel rangeModel = new RangeModel(value);
                SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(), "report", SpreadEasyInvoker.packRangeFeature(rangeModel.getY_start(), rangeModel.getX_start(), rangeModel.getRowSize(), rangeModel.getColSize()));
                SpreadSelector selector = new SpreadSelector(rangeModel.getY_start(), rangeModel.getX_start(), rangeModel.getY_end(), rangeModel.getX_end());
                this.setSelector(selector);
                // The selector is also cached in serialized form under "spread_selector", so later
                // requests on this page see the same selection.
                this.getPageCache().put("spread_selector", ObjectSerialUtil.toByteSerialized(selector));
                Tab baseTab = (Tab) this.getControl(BASETABAP);
                // Cell details are reloaded only when the cell tab is showing; otherwise they load
                // when that tab is selected.
                if (TABAPCELL.equals(baseTab.getCurrentTab())) {
                    this.loadCellMsg();
                }
            }
        }
    }

    //        * 下载附件
    private void downLoadAtt(DynamicObject dyo) {
        // A given row downloads only that attachment; with null the selected grid rows are used,
        // and if none is selected or none has a row entity, a tip is shown and nothing is fetched.
        QFilter qFilter = null;
        if (dyo != null) {
            qFilter = new QFilter("uid", "=", dyo.getString("uid"));
        } else {
            EntryGrid entry = this.getControl(ATTENTRYENTITY);
            int[] selectRows = entry.getSelectRows();
            if (selectRows.length > 0) {
                Set<String> uids = new HashSet<>(16);
                Arrays.stream(selectRows).forEach(i -> {
                    DynamicObject object = this.getModel().getEntryRowEntity(ATTENTRYENTITY, i);
                    if (object != null) {
                        uids.add(object.getString("uid"));
                    }
                });
                if (CollectionUtils.isNotEmpty(uids)) {
                    qFilter = new QFilter("uid", "in", uids);
                }
            }
        }
        if (qFilter == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Each URL is downloaded on its own; a failure is logged and the loop goes on with the
        // remaining files.
        for (String url : AttachmentUtil.getAttUrls(qFilter)) {
            try {
                String fullUrl = UrlService.getAttachmentFullUrl(url);
                downloadFile(fullUrl, "bcm_report_list", "47150e89000000ac");
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }

    //        * 上传附件
    private void uploadAtt(boolean attType) {
        // The same checks guard both upload types; a cell upload also needs the selected cell to
        // be multidimensional.
        if (!this.beforeCheckAtt(attType)) {
            return;
        }
        // The record filter gets the template id added, so the attachment form scopes report
        // attachments to this template.
        Map<String, Long> recordFilter = this.getRecordFilter();
        recordFilter.put("bcm_templateentity", this.getTemplateId());
        Map<String, Object> map = new HashMap<>(16);
        map.put("modelid", this.getModelId());
        // The cell filter matches attachment rows whose "dimensionstr" is among the combination
        // strings of this report's cells, passed as serialized bytes.
        map.put("cellFilter", ObjectSerialUtil.toByteSerialized(new QFilter("dimensionstr", "in", getReportCellsCombineStr())));
        map.put("reportCellFilter", recordFilter);
        map.put("attachmenttype", attType);
        DimensionCombination combination = pakageDimensionCombination();
        // The combination is passed only when pakageDimensionCombination returns one; the
        // attachment form then gets no combination key at all.
        if (combination != null) {
            map.put("dimensioncombination", ObjectSerialUtil.toByteSerialized(combination));
        }
        // The form opens non-modally with the callback id "markcellAttachment", which
        // closedCallBack uses to refresh styles and the attachment grid.
        this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_attachment_view", ShowType.NonModal, StringUtils.EMPTY, new CloseCallBack(this, "markcellAttachment"), null, map));

    }

    //        * 窗口回调
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The returned data is a serialized boolean; when it is false, the attachment-based cell
        // style control is applied before the grid is reloaded.
        if ("markcellAttachment".equals(evt.getActionId()) && evt.getReturnData() != null) {
            boolean canEdit = (boolean) ObjectSerialUtil.deSerializedBytes(evt.getReturnData().toString());
            if (!canEdit) {
                new CellControlerByAttachment(this).controlStyle();
            }
            this.loadAttMsg();
        }
    }

    //        * 单元格标记
    private void markCellAttachment(List<Map<String, Object>> rangeList, boolean isMark) {
        // When marking, the corner mark is stored as a user object on the selector's start cell,
        // which loadCellAttachment later reads to find cells with attachments; the text "A" marks a
        // cell and an empty string clears the mark.
        Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol());
        String text = isMark ? "A" : StringUtils.EMPTY;
        if (isMark) {
            cell.setUserObject("setCornerMark", true);
        }
        // The spread model is cached after the user object changes, so the mark survives later
        // requests; the client marks are then set for every range passed in.
        this.cacheSpreadModel();
        CellControlerByAttachment.setAttachmentMark(this.getClientViewProxy(), rangeList, text, isMark);
    }

    //        * 移除附件
    private void removeAtt() {
        // Removal is checked as a report-level action, so the multidimensional-cell check does not
        // apply here.
        if (!this.beforeCheckAtt(true)) {
            return;
        }
        EntryGrid entry = this.getControl(ATTENTRYENTITY);
        int[] selectRows = entry.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        //        * noteinfoId, Set<uid>
        Map<Long, Set<String>> map = new HashMap<>(16);
        // flag becomes true once any selected row is a cell attachment and then stays true,
        // deciding whether corner marks are cleared afterwards.
        boolean flag = false;
        Set<String> allUids = new HashSet<>(16);
        Set<String> cells = new HashSet<>(16);
        for (int selectRow : selectRows) {
            DynamicObject dyo = this.getModel().getEntryRowEntity(ATTENTRYENTITY, selectRow);
            if (!flag) {
                flag = AttachmentTypeEnum.CELL.getNumber().equals(dyo.getString("atttype"));
            }
            String cellMsg = dyo.getString("cellatt");
            if (StringUtils.isNotEmpty(cellMsg)) {
                // The "cellatt" text uses the same full-width comma separator that
                // updateEntryEntity puts between positions, so each part is one cell position.
                String[] split = cellMsg.split("，");
                cells.addAll(Arrays.asList(split));
            }
            allUids.add(dyo.getString("uid"));
        }
        QFilter qFilter = new QFilter("uid", "in", allUids);
        // The stored attachments are grouped by the id of their note info so each uid can be
        // removed from the matching note's attachment list.
        AttachmentUtil.getAttachmentDynamicObjects(qFilter).forEach(d -> {
            long noteId = d.getLong("noteinfo.id");
            map.computeIfAbsent(noteId, k -> new HashSet<>(16)).add(d.getString("uid"));
        });
        // Records are deleted and grid rows removed only when at least one stored attachment
        // matched; otherwise the selection is left untouched.
        if (MapUtils.isNotEmpty(map)) {
            DeleteServiceHelper.delete("bcm_chkattachment", new QFilter[]{qFilter});
            map.forEach((k, v) -> v.forEach(v1 -> AttachmentServiceHelper.remove("bcm_chknoteinfo", k, v1)));
            this.getModel().deleteEntryRows(ATTENTRYENTITY, selectRows);
        }
        // Each listed cell becomes a 1x1 range; for example, positions "B2" and "C4" give two
        // ranges whose client marks are cleared together.
        if (flag && CollectionUtils.isNotEmpty(cells)) {
            List<Map<String, Object>> rangeList = new ArrayList<>(16);
            cells.forEach(c -> {
                RangeModel rangeModel = new RangeModel(c);
                this.getEffectiveSheet().getCell(rangeModel.getY_start(), rangeModel.getX_start()).removeUserObject("setCornerMark");
                rangeList.add(SpreadEasyInvoker.packRangeFeature(rangeModel.getY_start(), rangeModel.getX_start(), 1, 1));
            });
            this.markCellAttachment(rangeList, false);
        }
    }

    //        * 校验
    private boolean beforeCheckAtt(boolean attType) {
        // The checks run in order: a committed report, then a completed report, then a
        // non-multidimensional cell for cell uploads, then a read-only or query template; the
        // first failing check shows its tip and returns false.
        if (ReportStatusEnum.COMMIT.status().equals(this.getCurrentReportStatus())) {
            this.getView().showTipNotification(ResManager.loadKDString("报表已上报，不可修改数据。", "CHKMultiTabReportProcessPlugin_011", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if (ReportStatusEnum.COMPLETE.status().equals(this.getCurrentReportStatus())) {
            this.getView().showTipNotification(ResManager.loadKDString("报表已编制完成，不可修改数据。", "CHKMultiTabReportProcessPlugin_013", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if (!attType && !this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol()).isMdDataDomain()) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持多维单元格关联附件。", "CHKMultiTabReportProcessPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        boolean onlyReadTemplate = isOnlyReadTemplate() || isUsageQueryTemplate();
        // A read-only or query-use template still allows attachments when isEPM is true.
        if (onlyReadTemplate && !isEPM()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前报表为只读或查询用途的报表，不可修改当前报表任何单元格的内容。",
                    "AbstractMultiReportPlugin_47", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    //        * 隐藏维度
    public void hide() {
        // Collects the F7 field keys to hide: every viewpoint dimension plus those page dimensions
        // listed in ReportWorkBenchUtil.COMMONDIM, built with the same sugarF7Key scheme as
        // addDimF7Display.
        Set<String> hideDims = new HashSet<>(16);
        this.getSpreadModel().getFilter().getViewPointDomain().getDimensions().forEach(d -> {
            String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(d.getNumber());
            hideDims.add(sugarF7Key(entityNumber, d.getNumber()));
        });
        this.getSpreadModel().getFilter().getPageDomain().getDimensions().forEach(d -> {
            if (ReportWorkBenchUtil.COMMONDIM.contains(d.getNumber())) {
                String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(d.getNumber());
                hideDims.add(sugarF7Key(entityNumber, d.getNumber()));
            }
        });
        this.getView().setVisible(false, hideDims.toArray(new String[0]));
    }

    //        * 创建model
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    //        * 标签页切换
    @Override
    protected void reportTabSelected(TabSelectEvent evt) {
        // The "tabselect" marker is put into the cache before the parent switch runs.
        this.getPageCache().put("tabselect", "checkkreport");
        super.reportTabSelected(evt);
        // After the parent switch rebuilds the page, fixed dimensions are hidden and the side tab
        // is restored, defaulting to the report tab when none was cached.
        this.hide();
        String tabselect = TABAPREPORT;
        Tab reporttab = this.getControl(BASETABAP);
        if (StringUtils.isNotEmpty(this.getPageCache().get(BASETABAP_SELECT))) {
            tabselect = this.getPageCache().get(BASETABAP_SELECT);
        }
        // Selecting, activating and clicking the tab makes the selected side tab's content load
        // again for the new report.
        reporttab.selectTab(tabselect);
        reporttab.activeTab(tabselect);
        reporttab.click();
        // When the template has no dimensions for the main panel, both expand and collapse icons
        // are hidden.
        if (CollectionUtils.isEmpty(getDimsForFlexPanelAp())) {
            getView().setVisible(false, "show_more", "show_less");
        }
    }

    @Override
    protected void updateReportStausBar() {
        // The status bar is rebuilt without a triggering event.
        this.setReportStausBar(null);
    }

    //        * 填列状态设置
    @Override
    protected void setReportStausBar(NotifyEvent e) {

        try {
            StatusBarModel statusBarModel = new StatusBarModel();

            // The check, collection and unit items are filled only when the report style is shown;
            // otherwise an empty status model is still sent to the client.
            if (this.isReportStyleShow()) {
                long modelId = this.getModelId();
                Map<DimTypesEnum, Object> commonParam = this.getCurrentReportCommonParam("id");
                long orgId = LongUtil.toLong(commonParam.get(DimTypesEnum.ENTITY));
                IDNumberTreeNode node = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId), DimTypesEnum.ENTITY.getNumber(), orgId);
                // An entity member copied from another uses the source id; for example, org 100
                // with copy-from id 80 queries status as 80, while a copy-from id of 0 keeps 100.
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    orgId = node.getCopyfromId() != 0 ? node.getCopyfromId() : orgId;
                }
                long scenarioId = LongUtil.toLong(commonParam.get(DimTypesEnum.SCENARIO));
                long fyId = LongUtil.toLong(commonParam.get(DimTypesEnum.YEAR));
                long periodId = LongUtil.toLong(commonParam.get(DimTypesEnum.PERIOD));
                long templateId = this.getTemplateId();
                String templateNum = this.getTemplateModel().getNumber();
                long cslschemeId = this.getCslschemeId();
                Map<String, String> commonMemberMap = this.getCommonMemberMap();
                // The currency number in the common member map is adjusted by dealCurrency before
                // the currency node is looked up.
                this.dealCurrency(commonMemberMap);
                IDNumberTreeNode cyNode = MemberReader.findCurrencyMemberByNum(this.getModelNumber(), commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber()));
                ChkStatusEnum chkStatusEnum = ReportWorkBenchUtil.getChkStatusEnum(modelId, orgId, scenarioId, fyId, periodId, cyNode.getId(), templateNum, cslschemeId);
                statusBarModel.setChkStatus(chkStatusEnum.getText(false));
                statusBarModel.setChkStatusColor(chkStatusEnum.getText(true));
                DataCollectRecordEnum dataCollectStatus = ReportWorkBenchUtil.getDataCollectStatus(modelId, orgId, scenarioId, fyId, periodId, templateId);
                String dcStatus = dataCollectStatus.getValue();
                // An executed data collection is shown as a localized "fetched" text instead of
                // its enum value.
                if (DataCollectRecordEnum.EXECUTED == dataCollectStatus) {
                    dcStatus = ResManager.loadKDString("已取数", "WorkBenchReportEditPlugin_0", "fi-bcm-formplugin", new Object[0]);
                }
                statusBarModel.setDataCollectStatus(dcStatus);
                this.loadDataUnit(statusBarModel);
            }
            SpreadClientInvoker.invokeSetDisplayContent(this.getClientViewProxy(), "report", statusBarModel, true);
            Tab baseTab = (Tab) this.getControl(BASETABAP);
            // Any exception inside is only logged, so a status bar failure never interrupts the
            // report operation that triggered it.
            if (TABAPCELL.equals(baseTab.getCurrentTab())) {
                loadCellMsg();
            }
        } catch (Exception exp) {
            log.error(exp);
        }
    }

    private void loadDataUnit(StatusBarModel statusBarModel) {
        String unitName = StringUtils.EMPTY;
        // Each supported unit code selects a localized unit prefix; code 0 and unlisted codes
        // leave the prefix empty.
        switch (this.getReportUnitInfo()) {
            case 0:
                break;
            case 3:
                unitName = ResManager.loadKDString("千", "AbstractMultiReportPlugin_167", "fi-bcm-formplugin", new Object[0]);
                break;
            case 4:
                unitName = ResManager.loadKDString("万", "AbstractMultiReportPlugin_168", "fi-bcm-formplugin", new Object[0]);
                break;
            case 6:
                unitName = ResManager.loadKDString("百万", "AbstractMultiReportPlugin_169", "fi-bcm-formplugin", new Object[0]);
                break;
            case 7:
                unitName = ResManager.loadKDString("千万", "AbstractMultiReportPlugin_237", "fi-bcm-formplugin", new Object[0]);
                break;
            case 8:
                unitName = ResManager.loadKDString("亿", "AbstractMultiReportPlugin_170", "fi-bcm-formplugin", new Object[0]);
                break;
            case 10:
                unitName = ResManager.loadKDString("百亿", "AbstractMultiReportPlugin_171", "fi-bcm-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        Map<DimTypesEnum, Object> commonParam = this.getCurrentReportCommonParam("number");
        // getConcreteCY turns the common currency value into a concrete currency number before the
        // name lookup.
        String number = this.getConcreteCY(commonParam.get(DimTypesEnum.CURRENCY).toString());
        IDNumberTreeNode memberByNum = MemberReader.findCurrencyMemberByNum(this.getModelNumber(), number);
        String cyName = memberByNum.getName();
        // When the currency name equals the localized resource text for the default currency, it
        // is replaced by another localized unit word.
        if (ResManager.loadKDString("人民币", "AbstractMultiReportPlugin_146", "fi-bcm-formplugin", new Object[0]).equals(cyName)) {
            cyName = ResManager.loadKDString("元", "AbstractMultiReportPlugin_147", "fi-bcm-formplugin", new Object[0]);
        }
        // The unit prefix goes in front of the currency name, and the result fills the "%s表"
        // format; for example, an empty prefix and currency name X give the text for "X表".
        cyName = unitName + cyName;
        statusBarModel.setConvertStatus(String.format(ResManager.loadKDString("%s表", "WorkBenchReportEditPlugin_3", "fi-bcm-formplugin", new Object[0]), cyName));
    }

    //        * 发送信息到锚点
    @Override
    protected void updateReportStatusToMainPage() {
        // The current tab info is sent to the workbench back page; marking it as not the main page
        // makes sendMsg route it through the SubPage default.
        CommandParam param = new CommandParam("bcm_workbenchreport", "bcm_report_workbenchback", "updateReportToMainPage", this.getCurrentReportTabInfo());
        param.setAsMainPage(false);
        this.sendMsg(this.getView(), param);
    }

    //        * 发送信息
    @Override
    public void sendMsg(IFormView curview, CommandParam com) {
        // Messages flagged as main page use the parent plugin's channel; all others use the
        // SubPage interface's default implementation.
        if (com.isAsMainPage()) {
            super.sendMsg(curview, com);
        } else {
            SubPage.super.sendMsg(curview, com);
        }
    }

    //        * 加载公式、单元格信息
    private void loadCellMsg() {
        // Reads the cell at the selector start, so with a multi-cell selection only the top-left
        // cell's formula, info and source are shown.
        Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol());
        String formula = StringUtils.EMPTY;
        if (cell.hasFormula()) {
            formula = cell.getFormula();
        }
        this.updateCodeEdit(FORMULAMSG, formula);
        Map<String, Object> cellInfo = this.getCellInfo(true, true);
        String dimCellMsg = StringUtils.EMPTY;
        // With no cell info, the dimension text is cleared instead of keeping the previous cell's
        // text.
        if (cellInfo != null) {
            dimCellMsg = cellInfo.get("infoText").toString();
        }
        this.updateCodeEdit(CELLMSG, dimCellMsg);
        // The cell's dimension member map decides the data source number, which OlapSourceEnum
        // turns into the display name.
        Map<String, String> sourcecombo = this.getCellDimMemberMap(this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol()), true);
        long number = ReportSourceUtil.getSource(MemberReader.findModelNumberById(this.modelId), sourcecombo);
        String dataSource = OlapSourceEnum.getName(number);
        this.getModel().setValue(DATASOURCE, dataSource);
    }

    private void updateCodeEdit(String key, String value) {
        CodeEdit edit = this.getControl(key);
        // Editors that are not on the current layout are skipped silently.
        if (edit != null) {
            edit.setText(value);
        }
    }

    //        * 加载报表信息
    private void loadReportMsg() {
        // Area and viewpoint grids are refreshed before the template description is queried.
        this.loadAreaMsg();
        this.loadViewEntryEntity();
        long tempId = this.getTemplateId();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", tempId);
        // queryOne fetches only the description field of the current template by id.
        DynamicObject temp = QueryServiceHelper.queryOne("bcm_templateentity", "description", qfBuilder.toArray());
        RichTextEditor rap = this.getControl(TEMPLATEDES);
        rap.setText(temp.getString("description"));
    }

    //        * 加载维度
    private void loadViewEntryEntity() {
        long modelId = this.getModelId();
        ViewPointDimDomain viewPointDomain = this.getSpreadModel().getFilter().getViewPointDomain();
        List<Map<String, Object>> pairs = new ArrayList<>(16);
        // Without a viewpoint domain the grid is still cleared, because updateEntryEntity runs
        // with an empty list.
        if (viewPointDomain != null) {
            Map<String, String> numberMapNameById = MemberReader.getDimNumberMapNameById(modelId);
            for (IDimMember dimMember : viewPointDomain.getAllMembers()) {
                String dimNum = dimMember.getDimension().getNumber();
                String p1 = numberMapNameById.get(dimNum);
                String p2 = StringUtils.EMPTY;
                // A member that cannot be found in the thread cache leaves an empty member name
                // while the dimension name is still shown.
                IDNumberTreeNode node = BcmThreadCache.findMemberByNum(MemberReader.findModelNumberById(modelId), dimNum, dimMember.getNumber());
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    p2 = node.getName();
                }
                pairs.add(MapInitHelper.ofMap(VIEWENTRYENTITY_DIM, p1, VIEWENTRYENTITY_MEMBER, p2));
            }
        }
        this.updateEntryEntity(pairs, VIEWENTRYENTITY);
    }

    //        * 加载区域
    private void loadAreaMsg() {
        List<Map<String, Object>> pairs = new ArrayList<>(16);
        Set<PositionInfo> postionInfoSet = this.getSpreadModel().getAreaManager().getPostionInfoSet();
        // Areas come from an unordered set, so they are sorted first to give the grid a stable
        // order.
        if (CollectionUtils.isNotEmpty(postionInfoSet)) {
            Comparator<PositionInfo> comparator = new Comparator<PositionInfo>() {
                @Override
                public int compare(PositionInfo o1, PositionInfo o2) {
                    Point point1 = ExcelUtils.pos2Point(o1.getStartPosition());
                    Point point2 = ExcelUtils.pos2Point(o2.getStartPosition());
                    // Compares start points by y, then by x; two areas with equal y are ordered by
                    // x alone.
                    int y = point1.y - point2.y;
                    if (y != 0) {
                        return y;
                    }
                    return point1.x - point2.x;
                }
            };
            for (PositionInfo info : postionInfoSet.stream().sorted(comparator).collect(Collectors.toList())) {
                // Every area row is flagged multidimensional with the value 1.
                pairs.add(MapInitHelper.ofMap(ENTRYENTITY_AREA, info.getAreaRange(), ENTRYENTITY_ISMD, 1));
            }
        }
        this.updateEntryEntity(pairs, ENTRYENTITY);
    }

    //        * 更新分录内容
    private void updateEntryEntity(List<Map<String, Object>> pairs, String entityName) {
        // beginInit and endInit bracket the batch fill so that setting many values does not fire
        // change events row by row; the old rows are deleted first, so the grid is fully replaced
        // each time.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(entityName);
        if (CollectionUtils.isNotEmpty(pairs)) {
            this.getModel().batchCreateNewEntryRow(entityName, pairs.size());
            for (int i = 0; i < pairs.size(); i++) {
                for (Map.Entry<String, Object> entry : pairs.get(i).entrySet()) {
                    Object value = entry.getValue();
                    String key = entry.getKey();
                    // A list of cell positions, as built by loadCellAttachment, is joined with a
                    // full-width comma; removeAtt splits on the same character.
                    if ("cellatt".equals(key) && value instanceof List) {
                        value = String.join("，", (List<String>) value);
                    }
                    this.getModel().setValue(key, value, i);
                }
            }
        }
        this.getModel().endInit();
        // The grid is refreshed explicitly because values set during init are not pushed to the
        // client by themselves.
        this.getView().updateView(entityName);
    }

    //        * 加载附件
    private void loadAttMsg() {
        List<Map<String, Object>> pairs = new ArrayList<>(16);
        // Report-level attachment rows are added first and cell-level rows after them into the
        // same list, then written to the grid in one pass.
        loadReportAttachment(pairs);
        loadCellAttachment(pairs);
        this.updateEntryEntity(pairs, ATTENTRYENTITY);

    }

    //        * 加载报表附件
    private void loadReportAttachment(List<Map<String, Object>> pairs) {
        QFilter qFilter = new QFilter("noteinfo.model", "=", this.getModelId());
        // Report attachments are limited to this model and to the report record and template given
        // by the shared filter helper.
        qFilter.and(AttachmentUtil.getAttachmentReportFilter(this.getRecordFilter(), this.getTemplateId(), true));
        String reportAtt = AttachmentTypeEnum.REPORT.getNumber();
        // Report attachment rows carry an empty cell position.
        AttachmentUtil.getAttachmentDynamicObjects(qFilter).forEach(o -> pairs.add(AttachmentUtil.getAttachmentRow(o, StringUtils.EMPTY, reportAtt)));
    }

    //        * 加载单元格附件
    private void loadCellAttachment(List<Map<String, Object>> pairs) {
        long modelId = this.getModelId();
        // All cell attachments of the model are loaded and then matched to this report's cells in
        // memory by their dimension string.
        QFilter qFilter = new QFilter("noteinfo.model", "=", modelId);
        qFilter.and("noteinfo.attachmenttype", "=", AttachmentTypeEnum.CELL.getNumber());
        //        * dimstring, set<附件信息>
        Map<String, Set<DynamicObject>> cellMap = new HashMap<>(16);
        AttachmentUtil.getAttachmentDynamicObjects(qFilter).forEach(o -> {
            String dimMemStr = o.getString("noteinfo.dimensionstr");
            cellMap.computeIfAbsent(dimMemStr, k -> new HashSet<>(16)).add(o);
        });
        if (MapUtils.isNotEmpty(cellMap)) {
            SpreadManager spreadModel = this.getSpreadModel();
            Map<String, String> pageMemberMap = new HashMap<>(16);
            // fillPageDimMembers fills the page member map and returns the organization number
            // used for each cell's member map.
            String orgNum = SpreadMemberUtil.fillPageDimMembers(modelId, spreadModel, pageMemberMap);
            Map<DimTypesEnum, Object> commonParam = this.getCurrentReportCommonParam("number", true);
            DimensionCombination dimCombination = new DimensionCombination(modelId);
            String cellAtt = AttachmentTypeEnum.CELL.getNumber();
            //        * 附件id, 附件行
            Map<Long, Map<String, Object>> idMap = new HashMap<>(16);
            // Only cells of sheet 0 inside the defined areas are visited, and of those only
            // multidimensional cells whose "setCornerMark" user object is true.
            spreadModel.getAreaManager().getPostionInfoSet().forEach(e -> spreadModel.getBook().getSheet(0).iteratorRangeCells(new RangeModel(e.getAreaRange()), cell -> {
                if (cell.isMdDataDomain() && (boolean) cell.getUserObject("setCornerMark", false)) {
                    Map<String, String> cellDimMemberMap = SpreadMemberUtil.getCellDimMemberMap(pageMemberMap, orgNum, commonParam, cell, modelId, false);
                    if (MapUtils.isNotEmpty(cellDimMemberMap)) {
                        // One combination object is reused for every cell; each cell's members are
                        // put into it before its combine string is read and looked up in cellMap.
                        SpreadMemberUtil.dealCellOrgDimMemMap(cellDimMemberMap);
                        dimCombination.putAll(cellDimMemberMap);
                        String combineStr = dimCombination.getDimensionCombineStr();
                        Set<DynamicObject> objects = cellMap.get(combineStr);
                        if (CollectionUtils.isNotEmpty(objects)) {
                            objects.forEach(o -> {
                                long id = o.getLong("id");
                                // idMap keeps one grid row per attachment id: the first matching
                                // cell creates the row through getAttachmentRow, and later cells
                                // add their positions to that row's "cellatt" list; for example,
                                // attachment 5 found at B2 and C4 gives one row listing both.
                                Map<String, Object> result = idMap.computeIfAbsent(id, k -> new HashMap<>(16));
                                if (MapUtils.isEmpty(result) || result.get("cellatt") == null) {
                                    result = AttachmentUtil.getAttachmentRow(o, ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), cellAtt);
                                    idMap.put(id, result);
                                    pairs.add(result);
                                } else {
                                    List<String> cells = (List<String>) result.get("cellatt");
                                    // A position is added only when the row already holds a
                                    // non-empty list from getAttachmentRow.
                                    if (CollectionUtils.isNotEmpty(cells)) {
                                        cells.add(ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()));
                                    }
                                }
                            });
                        }
                    }
                }
            }));
        }

    }


    /**
     * Builds a named flex panel with the given key, grow factor and overflow mode.
     */
    private FlexPanelAp getFlexPanelAp(String key, int grow, String name, String overflow) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        flexPanelAp.setGrow(grow);
        flexPanelAp.setName(new LocaleString(name));
        flexPanelAp.setOverflow(overflow);
        return flexPanelAp;
    }

    /**
     * 构建视点页面维面板
     */
    @Override
    protected void initNewStylePageViewPanel() {
        // The main panel holds the report-data combo, the expand and collapse icons, the
        // dimensions listed by getDimsForFlexPanelAp and the refresh icon; every other dimension
        // goes to the "more" panel.
        FlexPanelAp fieldsetpanelap = getFlexPanelAp("fieldsetpanelap", 0, ResManager.loadKDString("视点页面维", "AbstractMultiReportPlugin_36", "fi-bcm-formplugin", new Object[0]), "visible");

        addReportDataFieldAp(fieldsetpanelap);
        FlexPanelAp morefieldsetpanelap = getFlexPanelAp("morefieldsetpanel", 0, ResManager.loadKDString("更多信息", "AbstractMultiReportPlugin_37", "fi-bcm-formplugin", new Object[0]), "visible");
        List<String> dims = getDimsForFlexPanelAp();
        // Page dimensions, page properties, viewpoint dimensions and filter dimensions are added
        // in that order; only viewpoint fields are locked against editing.
        this.addDimF7Display(fieldsetpanelap, morefieldsetpanelap, false, this.getTemplateModel().getPageDimensionEntries(), dims);
        this.addDimF7Display(fieldsetpanelap, morefieldsetpanelap, false, this.getTemplateModel().getPagePropEntries(), dims);
        this.addDimF7Display(fieldsetpanelap, morefieldsetpanelap, true, this.getTemplateModel().getViewPointDimensionEntries(), dims);
        this.addDimF7Display(fieldsetpanelap, morefieldsetpanelap, false, this.getTemplateModel().getFilterDimensionEntries(), dims);
        // The refresh icon is appended after all dimension fields, so it is the last item in the
        // main panel.
        fieldsetpanelap.getItems().add(createVectorAp(getStyle(), REFRESH_CURRENTPAGE, "kdfont kdfont-shuaxin4"));
        this.getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
        this.getView().updateControlMetadata("morefieldsetpanel", morefieldsetpanelap.createControl());
        // The "more" panel's visibility comes from the cached flag, and the flag is written back
        // so the next rebuild keeps the same state.
        boolean isDisplayMore = this.isTrueFlagInCache("has_display_more");
        this.getView().setVisible(isDisplayMore, "morefieldsetpanel");
        this.cacheTrueOrFalseFlag("has_display_more", isDisplayMore);
        // Keys that pass checkControlKeyPrefix are joined with ';' and cached as "f7MapFields";
        // for example, keys a and b give "a;b" once the trailing separator is removed.
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            if (checkControlKeyPrefix(this.getView(), ap.getKey())) {
                sb.append(ap.getKey()).append(';');
            }
        }
        for (ControlAp<?> ap : morefieldsetpanelap.getItems()) {
            if (checkControlKeyPrefix(this.getView(), ap.getKey())) {
                sb.append(ap.getKey()).append(';');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        this.getPageCache().put("f7MapFields", sb.toString());
    }


    private List<String> getDimsForFlexPanelAp() {
        return ReportWorkBenchUtil.getDimsForFlexPanelAp(this.getTemplateModel());
    }

    @Override
    protected void initEntryFieldStyle(FieldAp f7Field) {
        super.initEntryFieldStyle(f7Field);
    }

    /**
     * 维度f7转换面板
     *
     * @param fieldsetpanelap    常用
     * @param morefieldsetpanelap 更多
     * @param dims               放入常用面板的维度编码
     */
    private void addDimF7Display(FlexPanelAp fieldsetpanelap, FlexPanelAp morefieldsetpanelap, boolean locked, List<? extends BaseEntry> entries, List<String> dims) {
        // Each entry becomes an F7 field bound to its dimension's member entity, keyed by
        // sugarF7Key so hide() can address it.
        for (BaseEntry e : entries) {
            EntryFieldAp f7Field = new EntryFieldAp();
            f7Field.setQuickAddNew(false);
            BasedataField baseDataField = new BasedataField();
            baseDataField.setViewDetail(false);
            f7Field.setName(new LocaleString(e.getDimension().getName()));
            f7Field.setLabelDirection("h");
            f7Field.setKey(sugarF7Key(e.getDimension().getMemberEntityNumber(), e.getDimension().getNumber()));
            this.initEntryFieldStyle(f7Field);
            if (locked) {
                f7Field.setLock("new,edit,view");
            }
            f7Field.setWidth(new LocaleString("200px"));
            // The label width allows 12px per character of the dimension name; for example, a
            // 4-character name gives "48px", while the field width stays at 200px.
            int labelSize = e.getDimension().getName().length();
            f7Field.setLabelWidth(new LocaleString(12 * labelSize + "px"));
            f7Field.setFieldFontSize(12);
            f7Field.setFontSize(12);
            baseDataField.setKey(e.getDimension().getMemberEntityNumber());
            baseDataField.setBaseEntityId(e.getDimension().getMemberEntityNumber());
            f7Field.setField(baseDataField);
            // Dimension numbers in dims go to the main panel; all others go to the "more" panel.
            if (dims.contains(e.getDimension().getNumber())) {
                fieldsetpanelap.getItems().add(f7Field);
            } else {
                morefieldsetpanelap.getItems().add(f7Field);
            }
        }
    }


    /**
     * Shared margin style for the icons in the page dimension panel; the right margin is negative.
     */
    private Style getStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("10px");
        margin.setLeft("10px");
        margin.setTop("5px");
        margin.setRight("-10px");
        style.setMargin(margin);
        return style;
    }

    /**
     * Builds a blue 12px icon control with the given key, style and font class; used for the
     * expand, collapse and refresh icons.
     */
    private VectorAp createVectorAp(Style style, String key, String fontClass){
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey(key);
        vectorAp.setStyle(style);
        vectorAp.setForeColor("#0000ff");
        vectorAp.setfontClass(fontClass);
        vectorAp.setFontSize(12);
        return vectorAp;
    }

    /**
     * 添加报表数据相关字段
     *
     * @param fieldsetpanelap
     */
    private void addReportDataFieldAp(FlexPanelAp fieldsetpanelap) {
        Style style = getStyle();
        VectorAp btnMore = createVectorAp(style, "show_more", "kdfont kdfont-shouqi7");
        fieldsetpanelap.getItems().add(btnMore);
        VectorAp btnLess = createVectorAp(style, "show_less", "kdfont kdfont-zhankai4");
        fieldsetpanelap.getItems().add(btnLess);
        // Only one of the expand and collapse icons is shown: when the "more" panel is displayed,
        // "show_more" is hidden, otherwise "show_less" is hidden.
        boolean isDisplayMore = this.isTrueFlagInCache("has_display_more");
        this.getView().setVisible(false, isDisplayMore ? "show_more" : "show_less");
        // The "shortcut_select" combo added here is the field that reLoadReport reads and carries
        // over through ThreadCache.
        FieldAp comboEntryField = new FieldAp();
        ComboField comboField = new ComboField();
        comboField.setKey("shortcut_select");
        comboField.setName(new LocaleString(ResManager.loadKDString("报表数据", "AbstractMultiReportPlugin_38", "fi-bcm-formplugin", new Object[0])));
        comboField.setMustInput(false);
        comboEntryField.setName(new LocaleString(ResManager.loadKDString("报表数据", "AbstractMultiReportPlugin_38", "fi-bcm-formplugin", new Object[0])));
        comboEntryField.setKey(comboField.getKey());
        comboEntryField.setFireUpdEvt(true);
        comboEntryField.setLabelDirection("h");
        comboField.setMustInput(true);
        this.initEntryFieldStyle(comboEntryField);
        comboEntryField.setFieldFontSize(12);
        comboEntryField.setFontSize(12);
        comboEntryField.setField(comboField);
        fieldsetpanelap.getItems().add(comboEntryField);
    }

    /**
     * add行列
     *
     * @param e
     */
    @Override
    protected void invokeAddOrRemove(NotifyEvent e) {
        // After rows or columns are added or removed, the area list is refreshed only when the
        // report side tab is the one last selected.
        super.invokeAddOrRemove(e);
        if (TABAPREPORT.equals(this.getPageCache().get(BASETABAP_SELECT))) {
            this.loadAreaMsg();
        }
    }

    @Override
    protected boolean isWorkBench() {
        // Marks this plugin as running inside the workbench for behaviour in the parent classes.
        return true;
    }


    /**
     * 校验报表数据是否改变  true已改变
     *
     * @param key
     * @return
     */
    protected boolean checkReportIsChange(String key) {
        // Unknown keys and BTN_CHECKUPCHK never block; any other button that modifies data is
        // blocked while the model has unsaved changes, with a tip telling the user to save first.
        WorkBenchButtonEnum buttonEnum = WorkBenchButtonEnum.getEnumByNumber(key);
        if (buttonEnum != null && WorkBenchButtonEnum.BTN_CHECKUPCHK != buttonEnum) {
            if (buttonEnum.isModifyData() && this.isModified()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先保存。", "WorkBenchReportEditPlugin_4", "fi-bcm-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }


    /**
     * 工具栏点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        try {

            // Save and clear-all skip both the unsaved check and the loading mask; every other
            // button is checked first and returns early when blocked.
            if (!(WorkBenchButtonEnum.BTN_SAVE.getNumber().equals(evt.getItemKey()) || WorkBenchButtonEnum.BTN_ALLCLEAN.getNumber().equals(
                    evt.getItemKey()))) {
                if (this.checkReportIsChange(evt.getItemKey())) return;
                getView().showLoading(new LocaleString(ResManager.loadKDString("处理中...", "AbstractMultiReportPlugin_144", "fi-bcm-formplugin"
                        , new Object[0])));
            }
            super.itemClick(evt);
            // The reset flow starts only after the parent has handled the delete button.
            if (WorkBenchButtonEnum.BTN_DELETE.getNumber().equals(evt.getItemKey())) {
                //报表状态重置
                this.actionDelete();
            }
        }catch (Exception e){
            // Business exceptions show their own message; other exceptions show a fixed generic
            // message and are logged with a trace limited to depth 20.
            if (e instanceof KDBizException) {
                getView().showTipNotification(e.getMessage());
            }else {
                getView().showTipNotification("Internal system exception, please contact operations for handling.");
                log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
            }
            return;
        }finally {
            // The loading mask is hidden on every exit path, including the early return for
            // unsaved changes.
            this.getView().hideLoading();
        }

    }

    private void actionDelete() {
        ReportTabInfo tabInfo = this.getCurrentReportTabInfo();
        // A tab without a report id has no filing record to reset, so the user is told and nothing
        // else happens.
        if (tabInfo == null || tabInfo.getReportId() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在有编制记录的报表。", "WorkBenchReportEditPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        //        * 数据锁定开启时，已上报的报表不可重置
        boolean isDataLockOpen = OlapServiceHelper.checkMeasure(MemberReader.findModelNumberById(this.getModelId()), FacTabFieldDefEnum.FIELD_LOCK.getField());
        // When the model has the lock measure, a report whose list entry is in committed status is
        // refused before any confirmation.
        if (isDataLockOpen) {
            QFilter filter = new QFilter("id", "=", LongUtil.toLong(tabInfo.getReportId()));
            filter.and("reportstatus", "=", ReportStatusEnum.COMMIT.status());
            if (QueryServiceHelper.exists("bcm_reportlistentity", filter.toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("已上报的报表不允许执行状态重置。", "ReportListPlugin_164",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        //        * 重置确认
        if (ParamSettingServiceHelper.getBoolean(this.getModelId(), "CM073")) {
            this.getView().showConfirm(
                    ResManager.loadKDString("确定对已选报表状态重置（按模板设置更新报表）？\r\n有维度报表：编制中的报表会被重置为未编制状态；编制完成和已上报的报表不会更新报表状态，但会更新表样设置、清空表样数据、保留维度数据。\r\n无维度报表：编制中的报表会被重置为未编制状态，更新表样设置、清空表样数据；编制完成和已上报的报表不允许状态重置。",
                            "ReportListPlugin_35", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(WorkBenchButtonEnum.BTN_DELETE.getNumber()));
        } else {
            this.getView().showConfirm(
                    ResManager.loadKDString("确定对已选报表状态重置（按模板设置更新报表）？\r\n编制完成和已上报的报表均不允许状态重置，将跳过执行。\r\n编制中的报表均会被重置为未编制状态，更新表样设置，清空无维度单元格报表录入的数据。",
                            "ReportListPlugin_185", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(WorkBenchButtonEnum.BTN_DELETE.getNumber()));
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if (WorkBenchButtonEnum.BTN_DELETE.getNumber().equals(callBackId)) {
            // Only the Yes result runs the reset; cancelling does nothing.
            if (MessageBoxResult.Yes == e.getResult()) {
                doActionDelete();
            }
        }
    }

    private void doActionDelete() {

        boolean isSuccess = true;
        try{
            // The report record is deleted first; check results are reset only when either
            // configuration switch is on.
            ReportRecordHelper.delReportRecord(LongUtil.toLong(this.getCurrentReportTabInfo().getReportId()));
            if (ConfigServiceHelper.getBoolParam(this.getModelId(), "isDeleteChkReportWithReset") || ConfigServiceHelper.getBoolParam(this.getModelId(), "isDeleteRecordWithReset", DeleteReportSetEnum.CHKRECORD.getNumber())) {
                this.resetChkCheckStatus();
            }
            // After the reload the main page is notified, so its status matches the reset report.
            this.reLoadReport();
            this.updateReportStatusToMainPage();
        }catch (Exception e){
            // Any exception in the steps above marks the operation as failed instead of
            // propagating, and the log entry below is written either way.
            isSuccess = false;
            log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
            getView().showTipNotification(e instanceof KDBizException ? e.getMessage() : "Internal system exception, please contact operations for handling.");
        }

        this.writeWorkBenchLog(OpNameMultiLangEnumBridge.genOpNameBridge(WorkBenchButtonEnum.BTN_DELETE.getBridge(), WorkBenchButtonEnum.BTN_DELETE.getNumber()),isSuccess);

    }

    private void writeWorkBenchLog(OpNameMultiLangEnumBridge opBridge, boolean isSuccess) {
        // The organization number and name come from two lookups of the common parameters, one by
        // number and one by name.
        Map<DimTypesEnum, Object> entryNames = getCurrentReportCommonParam("number");
        String orgNumber = (String) entryNames.get(DimTypesEnum.ENTITY);
        Map<DimTypesEnum, Object> entryNameValue = getCurrentReportCommonParam("name");
        String orgName = (String) entryNameValue.get(DimTypesEnum.ENTITY);
        String yearName = null;
        String periodName = null;
        // A year or period value that is not a String fails the cast and is then read as a map of
        // localized names through getCommonLocaleName.
        try {
            yearName = (String) entryNameValue.get(DimTypesEnum.YEAR);
        }catch (Throwable e){
            Map yearMap = (Map)entryNameValue.get(DimTypesEnum.YEAR);
            yearName = this.getCommonLocaleName(yearName,yearMap);
        }
        try {
            periodName = (String) entryNameValue.get(DimTypesEnum.PERIOD);
        }catch (Throwable e){
            Map periodMap = (Map)entryNameValue.get(DimTypesEnum.PERIOD);
            periodName = this.getCommonLocaleName(periodName,periodMap);
        }


        // The log description fills eight placeholders: org number and name, year, period,
        // template number and name, operation description, and a success or failure text.
        writeMultiLangLog(opBridge, new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s %6$s,%7$s%8$s。",
                "WorkBenchReportEditPlugin_6", "fi-bcm-formplugin", new String[]{orgNumber, orgName, yearName,
                periodName, getTemplateModel().getNumber(), getTemplateModel().getName(), opBridge.getDescription(),
                isSuccess ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName()}));
    }

    private void reLoadReport() {
        // The page and viewpoint filter is remembered and the current shortcut selection is placed
        // in ThreadCache, so the reloaded report can keep them.
        this.rememberPageViewDimFilter();
        if (this.getModel().getValue("shortcut_select") != null) {
            ThreadCache.put("shortcut_select_callclean", this.getModel().getValue("shortcut_select"));
        }
        ReportTabInfo tabInfo = this.getCurrentReportTabInfo();
        if (tabInfo != null) {
            // If setRightTempalteId returns false, the method returns before the tab info is
            // cleared and the spread is reloaded.
            boolean flag = this.setRightTempalteId(tabInfo);
            if (!flag) return;
            // Clearing the list id, modifier, modify time and report id makes the reload treat the
            // report as having no filing record; the tab manager is cached so the cleared state
            // persists.
            tabInfo.setReportListModifier(0L);
            tabInfo.setReportListModifytime(null);
            tabInfo.setReportListId(0L);
            tabInfo.setReportId(null);
            this.cacherReportTabManager();
        }
        this.loadSpread();
    }

    //清除复核结果
    private void resetChkCheckStatus() {
        Map<String, Pair<Long, String>> param4Pair = this.getCurrentReportCommonParam4Pair();

        // Without the common parameters there is no context to build, so a warning is logged and
        // nothing is reset.
        if(param4Pair == null){
            log.warn("getCurrentReportCommonParam4Pair return null!");
            return;
        }
        // The context takes ids (p1) for year, period, scenario and currency, and numbers (p2) for
        // currency, year and period; org2TempNums maps the entity number to a one-element list
        // holding this template's number.
        ICalContext ctx = new CalContext(this.getModelNumber(), this.getModelId(), param4Pair.get(DimTypesEnum.YEAR.getNumber()).p1, param4Pair.get(DimTypesEnum.PERIOD.getNumber()).p1,
                param4Pair.get(DimTypesEnum.SCENARIO.getNumber()).p1);
        ctx.setProperty("currencyId", param4Pair.get(DimTypesEnum.CURRENCY.getNumber()).p1);
        ctx.setProperty("org2TempNums", MapInitHelper.ofMap(param4Pair.get(DimTypesEnum.ENTITY.getNumber()).p2, Lists.newArrayList(this.getTemplateModel().getNumber())));
        ctx.setProperty("currency", param4Pair.get(DimTypesEnum.CURRENCY.getNumber()).p2);
        ctx.setProperty("year", param4Pair.get(DimTypesEnum.YEAR.getNumber()).p2);
        ctx.setProperty("period", param4Pair.get(DimTypesEnum.PERIOD.getNumber()).p2);
        // The reset runs in a required transaction; a failure marks it for rollback and is logged
        // but not rethrown, so doActionDelete still continues with the reload.
        try (TXHandle tx = TX.required()) {
            try {
                ChkCheckStatusHelper.resetCheckStatus(ctx);
            } catch (Throwable e) {
                tx.setRollback(true);
                log.error("resetCheckStatus error!", e);
            }
        }
    }
}
