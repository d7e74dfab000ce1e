package kd.fi.bcm.formplugin.report.csl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.BCMStringUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.IReportConstant;
import kd.fi.bcm.formplugin.report.model.ITableChangeTrackerSupplier;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.template.util.SpreadDataModelUtil;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.spread.model.dao.Tuple;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage, IReportConstant,ITableChangeTrackerSupplier {

    protected boolean isCSTE_EntityInput() {
        Map<String, String> commonMap = getCommonMemberMap();
        // Both conditions must hold: Process is CSTE and AuditTrail is EntityInput.
        if ("CSTE".equals(commonMap.get("Process"))
                && "EntityInput".equals(commonMap.get("AuditTrail"))) {
            return true;
        }
        return false;
    }

    @Override
    public void actionSaveSpreadJson(String spreadJson) {
        boolean isSuccess;
        try {
           this.saveRecord(spreadJson);

            // This notice appears only for a consolidation save with ATTotal when isWithCwp is
            // false.
            if (this.isCsl() && this.isATTotal4Save() && !this.isWithCwp()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "CslReportProcessPlugin_30", "fi-bcm-formplugin", new Object[0]));
            }

            if (OlapServiceHelper.checkMeasure(this.getModelNumber(), FacTabFieldDefEnum.FIELD_LOCK.getField())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("当前体系已开启了报表上报数据锁定功能，已锁定的维度组合数据不会被保存。", "CslReportProcessPlugin_034_301", "fi-bcm-formplugin", new Object[0]));
            }

            this.anchor();
            this.setModified(false);
            isSuccess = true;
            // A thread-level marker is set only after a successful save.
            ThreadCache.put("save2refresh", 1);
        } catch (Throwable t) {
            // The failure is recorded in the page cache. The notification is shown only when the
            // throwable has a message.
            this.getPageCache().put("isSaveFail", "true");
            if (!StringUtils.isEmpty(t.getMessage())) {
                this.getView().showErrorNotification(t.getMessage());
            }

            log.error("actionSave------------" + ThrowableHelper.toString(t));
            isSuccess = false;
        }

        String selectKey = this.getPageCache().get("tabkey_selected");
        ReportTabInfo tabInfo = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        // The save was triggered by switching tabs. On success the newly selected tab is loaded.
        // On failure the previously selected tab is reactivated.
        if (tabInfo != null && selectKey != null && !selectKey.equals(tabInfo.getTabKey())) {
            if (isSuccess) {
                this.actionRefresh();
            } else {
                // This value is written by tableSelectedWithoutChange only for consolidation
                // reports. Without it, the selection falls back to null.
                String tabkey = this.getPageCache().get("tabkey_lastselected");
                this.getPageCache().put("tabkey_selected", tabkey);
                this.getPageCache().remove("tabkey_lastselected");
                Tab tab = (Tab)this.getControl("reporttab");
                // This flag makes the next reportTabSelected call consume it and do nothing, so
                // reactivating the old tab does not prompt for saving again.
                this.getPageCache().put("isNotFireTabSelectListener", "true");
                tab.activeTab(tabkey);
            }
        } else if (isSuccess) {
            // When the save came from a confirm-and-close-tab flow, no refresh is done. The
            // notrefresh flag suppresses only one refresh and is cleared here.
            if (!"true".equals(this.getPageCache().get("is_confirmsave_closetab"))) {
                if (this.getPageCache().get("notrefresh") == null) {
                    this.actionRefresh();
                    this.controlSpreadStyle(null);
                } else {
                    this.getPageCache().remove("notrefresh");
                }
            }
        }

        // These steps run whether or not the save succeeded.
        this.endSave();
        this.afterSaveReportData();
        if (this.isTrueFlagInCache("isClosePageConfirm")) {
            this.getView().close();
            this.getPageCache().remove("isClosePageConfirm");
        }

        this.afterSwitchChangeValue(false);
        String shortcutchangevalues = this.getPageCache().get("shortcutchangevalue");
        if (shortcutchangevalues != null) {
            // Only the text before the first semicolon is used as the scheme to load.
            String[] value = shortcutchangevalues.split(";");
            this.loadReportDataSelectScheme(value[0], true);
            this.getPageCache().remove("shortcutchangevalue");
        }

        if (this.getPageCache().get("afsa_cmp") != null) {
            this.complete();
            this.getPageCache().remove("afsa_cmp");
        }

        if (this.getPageCache().get("isTop") != null) {
            this.getPageCache().remove("isTop");
        }

    }

    private void saveRecord(String spreadJson) {
        this.saveReportRecord(spreadJson, null, false);
    }

    @Override
    protected List<String> myCompanyRedirect(PositionInfo ps, Cell cell, SpreadManager sm, List<String> newmems, boolean isDelRC) {
        List<Tuple<String, String>> viewTuples = MDDataHandleService.genTuples(sm.getFilter().getViewPointDomain());
        List<Tuple<String, String>> pageTuples = MDDataHandleService.genTuples(sm.getFilter().getPageDomain());
        String cubecatalog = this.getModelNumber();
        boolean isMoveMC = MDDataHandleService.moveMC2RCFromPV(cubecatalog, viewTuples, pageTuples);
        if (isMoveMC) {
            final Table<String, String, String> assoMembs = MDDataHandleService.getAssoMembs(cubecatalog);
            final Recorder<String> orgNum = new Recorder(sm.getFilter().getDimMember(DimTypesEnum.ENTITY.getNumber()));
            final String mcNum = sm.getFilter().getDimMember(DimTypesEnum.MYCOMPANY.getNumber());
            final boolean isMCInPV = sm.getFilter().isDimInCommonFilter(DimTypesEnum.MYCOMPANY.getNumber());
            final boolean isOrgInPV = sm.getFilter().isDimInCommonFilter(DimTypesEnum.ENTITY.getNumber());
            // The CM043 switch is cached per thread under model number plus config number, so each
            // request reads it once for all cells.
            boolean isOpen = (Boolean)ThreadCache.get(cubecatalog + ConfigEnum.CM043.getNumber(), () -> {
                return ConfigServiceHelper.getBoolParam(cubecatalog, ConfigEnum.CM043.getNumber());
            });
            List<RangeModel> rangeModels = ps.getFloatDataArea();
            if (cell.isMdDataDomain() && (cell.isChangeVal() || isDelRC) && ReportSpecialVariableUtil.isAllowClearCellVaue(cell)) {
                boolean hasTempMember = false;
                if (cell.getMemberFromUserObject() != null) {
                    hasTempMember = cell.getMemberFromUserObject().stream().anyMatch(IDimMember::isTemp);
                }

                // Cells holding any temporary member are never redirected. Otherwise a redirect
                // needs either a react member on the cell or CM043 switched on.
                if (!hasTempMember && (cell.hasReactMember() || isOpen)) {
                    List<String> arrs = new ArrayList<>();
                    // mcIndex records where the MyCompany member lands in arrs, because arrs is
                    // filled in member order. It stays -1 when the cell has no MyCompany member.
                    int mcIndex = -1;
                    if (cell.getMemberFromUserObject() != null) {
                        for (IDimMember m : cell.getMemberFromUserObject()) {
                            if (m.getDimension().getNumber().equals(DimTypesEnum.MYCOMPANY.getNumber())) {
                                mcIndex = arrs.size();
                            }

                            // The cell's own Entity member overrides the filter's Entity only when
                            // Entity is not in the common filter.
                            if (!isOrgInPV && m.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                                orgNum.setRecord(m.getNumber());
                            }

                            // members other than MyCompany are replaced by their associated member when one is set
                            if (!m.getDimension().getNumber().equals(DimTypesEnum.MYCOMPANY.getNumber()) && assoMembs.contains(m.getDimension().getNumber(), m.getNumber()) && org.apache.commons.lang3.StringUtils.isNotEmpty((CharSequence)assoMembs.get(m.getDimension().getNumber(), m.getNumber()))) {
                                arrs.add(assoMembs.get(m.getDimension().getNumber(), m.getNumber()));
                            } else {
                                arrs.add(m.getNumber());
                            }
                        }
                    }

                    if (isOpen) {
                        if (PositionInfo.isInArea(rangeModels, cell)) {
                            // Inside a floating area with MyCompany in the common filter, the
                            // value "MyCompany" is resolved through the base point's auto-convert
                            // setting. MCNone is kept, RELATE_ENTITY becomes the entity number,
                            // and anything else keeps mcNum.
                            if (isMCInPV) {
                                if ("MyCompany".equals(mcNum)) {
                                    BasePointInfo basePoint = ps.getBasePoint(cell);
                                    String bpCovertNum = MDDataHandleService.getMCConvertNum(basePoint.getMyCompanyAutoConvent(), cubecatalog);
                                    if (bpCovertNum.equals("MCNone")) {
                                        arrs.add(bpCovertNum);
                                    } else if (bpCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
                                        arrs.add(orgNum.getRecord());
                                    } else {
                                        arrs.add(mcNum);
                                    }
                                } else {
                                    arrs.add(mcNum);
                                }
                            } else {
                                BasePointInfo basePoint = ps.getBasePoint(cell);
                                if (basePoint != null) {
                                    BasePointInnerLineInfo mcLine = (BasePointInnerLineInfo)basePoint.getBasePointInnerLineInfo().stream().filter((l) -> {
                                        return "MyCompany".equals(l.getDimension().getNumber());
                                    }).findFirst().orElse(null);
                                    // With MyCompany on the floating line, the member is replaced
                                    // by the entity number only when that line is floated, hidden
                                    // and sourced from Entity.
                                    if (mcIndex != -1 && mcLine != null && mcLine.isFloated() && mcLine.isIshide() && "Entity".equals(mcLine.getNumberfrom())) {
                                        arrs.set(mcIndex, orgNum.getRecord());
                                    }
                                }
                            }
                        } else if (isMCInPV) {
                            if ("MyCompany".equals(mcNum)) {
                                String dimCovertNum = (String)assoMembs.get("MyCompany", "MyCompany");
                                if (dimCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
                                    arrs.add(orgNum.getRecord());
                                } else if (dimCovertNum.equals(SystemVarsEnum.CURRENT.getNumber())) {
                                    arrs.add(mcNum);
                                } else {
                                    arrs.add(dimCovertNum);
                                }
                            } else {
                                arrs.add(mcNum);
                            }
                        } else if (mcIndex != -1 && "MyCompany".equals(arrs.get(mcIndex))) {
                            String dimCovertNum = (String)assoMembs.get("MyCompany", "MyCompany");
                            if (dimCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
                                arrs.set(mcIndex, orgNum.getRecord());
                            }
                        }
                    }

                    // newmems is replaced only when every condition above holds. Otherwise the
                    // caller's list is returned unchanged.
                    newmems = arrs;
                }
            }
        }

        return newmems;
    }

    @Override
    protected BizRuleExecParam getBizRuleExecParam() {
        AbstractMultiReportPlugin.OrgFlowArchiveStatus orgCommit2Archive = this.checkECSubmitStatus();
        // No rule parameters are produced when the period cannot be saved, the organisation is
        // archived or committed, the report is committed or complete, or there is no entity.
        if (!this.checkPeriodCanNotSave() && !orgCommit2Archive.isStageArchive && !orgCommit2Archive.isFlowArchive && !orgCommit2Archive.isFlowCommit && !this.getCurrentReportStatus().equals(ReportStatusEnum.COMMIT.status()) && !this.getCurrentReportStatus().equals(ReportStatusEnum.COMPLETE.status())) {
            if (this.noEntity()) {
                return null;
            } else {
                BizRuleExecParam p = super.getBizRuleExecParam();
                if (this.isCsl() && this.isATTotal() && p != null) {
                    // For consolidation with ATTotal, the CWP audit-trail member is added as an
                    // extra common parameter.
                    p.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"CWP"});
                }

                return p;
            }
        } else {
            return null;
        }
    }

    public void selectCurAgain() {
        Tab tab = (Tab)this.getControl("reporttab");
        TabSelectEvent evt = new TabSelectEvent(tab, this.getCurrentReportTabInfo().getTabKey());
        this.reportTabSelected(evt);
    }

    @Override
    protected void reportTabSelected(TabSelectEvent evt) {
        try {
            // The open-report lock is taken for this page, and the finally block always releases
            // it through canUnlockOpenReport, even when selection throws.
            BcmDLockUtil.lockOpenReport(this.getView().getPageId());
            if (this.isTrueFlagInCache("isNotFireTabSelectListener")) {
                this.getPageCache().remove("isNotFireTabSelectListener");
            } else if (this.isWithCwp()) {
                if (this.isCanSave() && this.isModified() && !this.isView() && this.getTemplateModel().getTemplateType() != TemplateTypeEnum.MSN.getType() && this.isHasPerm()) {
                    // The target tab key is kept so that the "change_confirm" answer can finish
                    // the switch after the save prompt.
                    this.getPageCache().put("readytoselect", evt.getTabKey());
                    this.showConfirm(ResManager.loadKDString("需要退出快捷调整模式，是否进行保存？", "AbstractMultiReportPlugin_287", "fi-bcm-formplugin", new Object[0]), "change_confirm");
                } else {
                    this.tableSelectedWithoutChange(evt);
                    this.exitQuickCwpInitBtn();
                }
            } else if (this.isCanSave() && this.isModified() && !this.isView() && this.getTemplateModel().getTemplateType() != TemplateTypeEnum.MSN.getType() && this.isHasPerm()) {
                this.getPageCache().put("readytoselect", evt.getTabKey());
                this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "change_confirm");
            } else {
                this.tableSelectedWithoutChange(evt);
            }


        }catch (Exception e) {
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        } finally {
            BcmDLockUtil.canUnlockOpenReport(this.getView().getPageId());
        }

    }

    private void tableSelectedWithoutChange(TabSelectEvent evt) {
        this.checkRep = true;
        super.reportTabSelected(evt);
        if (this.isCsl()) {
            // The prior selection is remembered so that a failed save can reactivate this tab.
            this.getPageCache().put("tabkey_lastselected", this.getPageCache().get("tabkey_selected"));
        }

        this.mutexControl();
    }

    @Override
    public boolean isCanSave() {
        // Saving is allowed unless a notSave flag is present in the page cache.
        return this.getPageCache().get("notSave") == null;
    }

    @Override
    protected void forcePushCache() {
        super.forcePushCache();
        // Pushing the cache also releases this page's open-report lock.
        BcmDLockUtil.unLockOpenReport(this.getView().getPageId());
    }

    @Override
    protected void showTipsUpdateTemplate() {
        Object type = this.getView().getFormShowParameter().getCustomParam("processtype");
        if (type != null && "rpt".equals(type.toString())) {
            Date modifyTime = this.getTemplateModel().getModifyTime();
            ReportTabInfo reportTabInfo = this.getCurrentReportTabInfo();
            Object reportId = reportTabInfo.getReportId();
            // The tip is checked only for an existing report with a non-zero id.
            if (reportId != null && LongUtil.toLong(reportId) != 0L && !StringUtils.isEmpty(reportId.toString())) {
                DynamicObject object = null;

                try {
                    object = QueryServiceHelper.queryOne("bcm_reportentity", "modifytime,reportstatus", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(reportId))});
                } catch (Exception e) {
                    // a failed query only skips the tip
                }

                if (object != null) {
                    Date date = object.getDate("modifytime");
                    // The tip appears only while the report is neither committed nor complete and
                    // the template changed after the report was last modified.
                    if (!ReportStatusEnum.COMMIT.status().equals(object.getString("reportstatus")) && !ReportStatusEnum.COMPLETE.status().equals(object.getString("reportstatus")) && modifyTime.after(date)) {
                        this.getView().showTipNotification(ResManager.loadKDString("报表模板已更新，建议退出编制页面，在编制列表界面对报表进行状态重置，获取最新的模板。", "CslReportProcessPlugin_23", "fi-bcm-formplugin", new Object[0]), 3000);
                    }
                }

            }
        }
    }

    @Override
    public void setSpreadManagerCellFormat(String spreadJson) {
        try {
            super.setSpreadManagerCellFormat(spreadJson);
            // The first six characters are dropped before the rest is Base64-decoded and gunzipped
            // into the workbook JSON.
            String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadJson.substring(6))));
            JSONObject bookObj = JSONObject.parseObject(ssjson, new Feature[]{Feature.OrderedField});
            JSONObject sheets = (JSONObject)bookObj.get("sheets");
            for (Map.Entry<String, Object> k : sheets.entrySet()) {
                JSONObject sheet = (JSONObject)k.getValue();
                if (!sheet.containsKey("data")) {
                    continue;
                }

                JSONObject data = sheet.getJSONObject("data");
                if (!data.containsKey("dataTable")) {
                    continue;
                }

                JSONObject dataTable = data.getJSONObject("dataTable");
                // The dataTable is keyed by row then column, both as strings. Only cells with a
                // style.formatter entry get a "cellstyle" user object; all other cells are left
                // untouched.
                this.getEffectiveSheet().iteratorCells((c) -> {
                    if (dataTable.containsKey(String.valueOf(c.getRow()))) {
                        if (dataTable.getJSONObject(String.valueOf(c.getRow())).containsKey(String.valueOf(c.getCol()))) {
                            JSONObject cellObj = dataTable.getJSONObject(String.valueOf(c.getRow())).getJSONObject(String.valueOf(c.getCol()));
                            if (!cellObj.containsKey("style")) {
                                return;
                            }

                            if (!cellObj.getJSONObject("style").containsKey("formatter")) {
                                return;
                            }

                            String formatter = cellObj.getJSONObject("style").getString("formatter");
                            c.setUserObject("cellstyle", formatter);
                        }
                    }

                });
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    public void rangeValues(String data) {
        try {
            JSONArray array = JSONObject.parseArray(JsonSerializerUtil.uncompress(String.valueOf(data)));
            if (array != null) {
                if (array.size() != 0) {
                    JSONArray valueArray = (JSONArray)array.get(0);

                    for(int i = 0; i < valueArray.size(); ++i) {
                        Object val = valueArray.get(i);
                        if (val instanceof String) {
                            val = BCMStringUtil.trim(val.toString());
                        }

                        // Only scalar values and null are normalised. Any other element, including
                        // the trailing range object, is kept unchanged.
                        if (!(val instanceof Number) && !(val instanceof String) && !(val instanceof Character) && val != null) {
                            continue;
                        }

                        valueArray.set(i, SpreadDataModelUtil.dealValue(val));
                    }

                    // The last array element is taken as the range descriptor with rc, cc, r and
                    // c. The loop above leaves it as it is because it is neither a number, a
                    // string, a character nor null.
                    JSONObject range = (JSONObject)valueArray.get(valueArray.size() - 1);
                    int rc = range.getInteger("rc");
                    int cc = range.getInteger("cc");
                    int r = range.getInteger("r");
                    int c = range.getInteger("c");
                    Sheet sheet = this.getEffectiveSheet();
                    int maxRowCount = sheet.getMaxRowCount();
                    int maxColumnCount = sheet.getMaxColumnCount();
                    // A range that does not start at 0,0 or does not match the sheet size is only
                    // logged. The values are still written using the range as received.
                    if (maxColumnCount != cc || maxRowCount != rc || r != 0 || c != 0) {
                        log.error(this.getCurrentReportTabInfo().getTabKey() + this.getCurrentReportTabInfo().getReportId() + " rangeValues-data:" + data);
                        log.error(this.getCurrentReportTabInfo().getTabKey() + this.getCurrentReportTabInfo().getReportId() + " rangeValues-sheetmaxRowCount:" + maxRowCount + "sheetmaxColumnCount" + maxColumnCount);
                        log.error("syncDataAndSave_rc:" + this.getPageCache().get("syncDataAndSave_rc"));
                    }

                    this.currencyScale = this.getCurrencyScale();
                    final Recorder<Integer> index = new Recorder(0);
                    // Values are consumed strictly in iteration order, one per cell, by a shared
                    // counter. The range covers rc * cc cells starting at (r, c), so the array
                    // must hold at least that many values ahead of the trailing range object. For
                    // example, rc = 2 and cc = 3 reads indexes 0 to 5.
                    sheet.iteratorRangeCells(r, r + rc - 1, c, c + cc - 1, true, true, (cell) -> {
                        Object val1 = valueArray.get((Integer)index.getRecord());
                        index.setRecord(((Integer)index.getRecord()).intValue() + 1);
                        this.checkCellValue(val1, cell, false);
                    });
                    this.cacheSpreadModel();
                }
            }
        } catch (Exception e) {
            log.error(e);
        }

    }



 }
