/*
 * Runs a multi-dimensional report page built on a spreadsheet model. It applies formula updates
 * sent from the client, collects the member combinations of selected floating lines for deletion,
 * locks or unlocks the sheet and the save button, and opens member pickers when a floating F7 cell
 * is clicked. Most methods read sheet 0 of the spread model and the position infos held by its
 * area manager. A tab switch first asks whether to save when data has changed, and only otherwise
 * reloads. A click on a floating cell is tried against extended-area dimensions first, then
 * dimension-specific handling, and only then base-point inner lines.
 */
package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.TempCatalogMembScopeUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.database.SpreadMulItemClassEdit;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 多维模型报告打开主页面
 *
 */

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin  implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    /**
     * Expects a compressed JSON array string whose elements carry row, column and formula keys. A
     * non-String or empty argument does nothing. Formulas are written to sheet 0 only.
     */
    public void updateFormula(Object formulaJson) {
        if(formulaJson instanceof String && StringUtils.isNotEmpty(formulaJson.toString())) {
        	JSONArray objArray = JSONObject.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
			Sheet sheet = this.getSpreadModel().getBook().getSheet(0);
            for(int i =0;i<objArray.size();i++){
                JSONObject json = objArray.getJSONObject(i);
                int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
                int c = json.getIntValue( SpreadProperties.SetUpdateFrontFormula.C.k());
                String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
                // fastjson's getIntValue returns 0 for a missing key, so an element without row or
                // column keys writes to row 0 or column 0.
                sheet.getCell(r, c).setFormula(f);
            }

            // The model is cached once, after every formula is set, so the next request sees all
            // the updates together.
            this.cacheSpreadModel();
        }
    }

    /**
     * 删除olap取数区域当前选中的数据
     *
     * @param matchbaseinfo 匹配信息
     */
    private void deleteOlapData(MatchBaseInfo matchbaseinfo) {
        // For each selected row or column index, builds a dimension-number-to-member map. Sources
        // are the non-floated inner lines, the member cells along the selected line inside the
        // base-point range, the line's sequence member, and the fixed member positions. Each
        // complete combination is queued on the area manager as a dynamic delete value.
        PositionInfo currentpositinfo = matchbaseinfo.getPositioninfo();
        BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
        RangeModel posRangeModel = new RangeModel(currentpositinfo.getAreaRange());
        //读取本次选中的成员信息
        Map<String, String> mem2dim = new HashMap<>(16); // 节点的维度成员信息-用于存储到数据表拼存储对象
        matchbaseinfo.getRowOrcols().forEach(val -> {
            //从左至右依次获取每个单元格的信息
            int offset = -1; // 用户选中的行列偏移量 相当于 inner-line下的那根bin线
            // offset ends as the offset of the last non-floated inner line; that position is
            // skipped in the scan below. It stays -1 when every line is floated.
            for (BasePointInnerLineInfo lineinfo : currentbasepositinfo.getBasePointInnerLineInfo()) {
                if (!lineinfo.isFloated()) {
                    offset = lineinfo.getOffset();
                    mem2dim.put(lineinfo.getDynaMembScopes().get(0).getMember().getDimension().getNumber(), lineinfo.getDynaMembScopes().get(0).getMember().getNumber());
                }
            }
            RangeModel basepoint = SpreadAreaUtil.getRangModel(currentbasepositinfo.getDynaRange());
            int direct = currentbasepositinfo.getDirect();
            Cell seqCell = null;
            // direct 1 means the area floats rightward, so val is a column and rows Y_start..Y_end
            // are scanned. Otherwise val is a row and columns X_start..X_end are scanned. Example:
            // Y_start 3 with offset 1 skips row 4.
            if (direct == 1) {//向右
                seqCell = this.getSpreadModel().getBook().getSheet(0).getCell(basepoint.getY_start(), val);
                for (int i = basepoint.getY_start(); i <= basepoint.getY_end(); i++) {
                    if (i != basepoint.getY_start() + offset) {
                        if (this.getSpreadModel().getBook().getSheet(0).getCell(i, val).getMemberFromUserObject() != null) {
                            this.getSpreadModel().getBook().getSheet(0).getCell(i, val).getMemberFromUserObject().forEach(e -> mem2dim.put(e.getDimension().getNumber(), e.getNumber()));
                        }
                    }
                }
            } else {//向下
                seqCell = this.getSpreadModel().getBook().getSheet(0).getCell(val, basepoint.getX_start());
                for (int i = basepoint.getX_start(); i <= basepoint.getX_end(); i++) {
                    if (i != basepoint.getX_start() + offset) {
                        if (this.getSpreadModel().getBook().getSheet(0).getCell(val, i).getMemberFromUserObject() != null) {
                            this.getSpreadModel().getBook().getSheet(0).getCell(val, i).getMemberFromUserObject().forEach(e -> mem2dim.put(e.getDimension().getNumber(), e.getNumber()));
                        }
                    }
                }
            }
            // The sequence member is read from the "seqobject" user object on the first cell of
            // the selected line.
            if (seqCell != null && seqCell.getUserObject("seqobject") != null) {
                DimMember seqmem = (DimMember) seqCell.getUserObject("seqobject");
                mem2dim.put(seqmem.getDimension().getNumber(), seqmem.getNumber());
            }

            // Wrapping the map in a new HashMap lets filterIllegalData remove entries without
            // altering the base point's own map.
            Map<Integer, List<IDimMember>> memberposition = new HashMap<>(MapUtils.isNotEmpty(currentbasepositinfo.getFixMemberPosition()) ? currentbasepositinfo.getFixMemberPosition() : new HashMap<>(16));
            //过滤非法的成员位置信息
            TemplateFloatUtil.filterIllegalData(memberposition);
            memberposition.forEach((key, value) -> {
                value.forEach(member -> {
                    mem2dim.put(member.getDimension().getNumber(), member.getNumber());
                });
                //存储基点对象
                PositionInfo ps = this.getSpreadModel().getAreaManager().searchStorePositionInfo(currentpositinfo);
                // Only a full combination is queued: one member per template column and row
                // dimension. For example, 2 column and 3 row dimensions need exactly 5 entries.
                if (this.getColAndRowNum() == mem2dim.size()) {
                    List<String> newmems = FloatLogicImpl.sortMemByDim(this.getSpreadModel(), mem2dim, ps);
                    // The row or column is offset by the fixed-position key from the area start.
                    // Example for direct 1: Y_start 4, key 2, val 9 gives cell (6, 9).
                    Cell cell = this.getEffectiveSheet().getCell(direct == 1 ? posRangeModel.getY_start() + key : val, direct == 1 ? val : posRangeModel.getX_start() + key);
                    newmems = myCompanyRedirect(ps, cell, this.getSpreadModel(), newmems, true);
                    // A null left by the company redirect means the combination cannot be stored,
                    // so nothing is queued.
                    if (!newmems.stream().anyMatch(e -> e == null)) {
                        this.getSpreadModel().getAreaManager().putDynaDelVal(ps, newmems.toArray(new String[newmems.size()]), null, false);
                    }
                }
            });
        });
    }

    /**
     * Counts dimensions from the first area range entry only.
     */
    private int getColAndRowNum() {
        return this.getTemplateModel().getAreaRangeEntries().get(0).getColDimEntries().size() + this.getTemplateModel().getAreaRangeEntries().get(0).getRowDimEntries().size();
    }

    protected void reportTabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // The key is cached before either branch runs, so it is recorded even when the save prompt
        // is shown instead of switching.
        this.getPageCache().put("tabkey_selected", tabKey);
        
        // The prompt appears only when unsaved changes exist, the period allows saving, the user
        // has report-list permission and the template is not a work paper. In that case the tab is
        // not switched or reloaded here.
        if (needAutoSave() && !checkPeriodCanNotSave() && isHasPerm() && !isWorkPaperTemplate()) {
            showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "change_confirm");
        } else {
            // 记录当前页签选中的单元格
            if (null != getSpreadSelector(false) && null != getCurrentReportTabInfo()) {
                // The selected cell is saved on the outgoing tab's info before switchTab changes
                // the current tab.
                getCurrentReportTabInfo().setSelectCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
            }
            switchTab(tabKey);
            showTipsUpdateTemplate();
            loadReport();
        }
    }
    
    /**
     * Only a result of exactly 1 from checkPermission counts as permitted; any other code returns
     * false.
     */
    public boolean isHasPerm(){
    	// 校验当前用户在报告列表上的权限
    	int isHasPerm = BcmBasePluginUtil.checkPermission(this.getUserId(),
				this.getModelId(), AppMetadataCache.getAppInfo("cm").getId(),
				"bcm_report_list", "4715a0df000000ac");
    	if (isHasPerm == 1) {
    		return true;
    	}else {
    	 return false;	
    	}
    }

    @Override
    protected void setFloatF7Cell() {
        // 遍历基点设置F7-CELL
        boolean hasCache = false;
        // Every base point of every position gets its F7 cells marked. The float direction is
        // cached once, from the first base point found, and later base points do not change it.
        for (PositionInfo positionInfo : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getBasePoints() != null && !positionInfo.getBasePoints().isEmpty()) {
                for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                    setF7CellByBaseInfo(basePointInfo);
                    if (!hasCache) {
                        FloatLogicImpl.cacheFloatType(this.getPageCache(), basePointInfo.isDirectHoriz());
                        hasCache = true;
                    }
                }
            }
        }
    }

    /**
     * Inner lines with offset -1 are skipped. The first line at an offset gets type 0 and any
     * later line at the same offset gets type 1. Example: offsets 0, 0, 2 give types 0, 1, 0. The
     * global parameter forces type 1 for all lines.
     */
    private void setF7CellByBaseInfo(BasePointInfo basePointInfo) {
        List<Integer> loca = new ArrayList<>();
        for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInfo.getBasePointInnerLineInfo()) {

            if (basePointInnerLineInfo.getOffset() != -1) {
                // 同一坐标点标记为性多行
                int f7type = loca.contains(basePointInnerLineInfo.getOffset()) ? 1 : 0;
                
                //系统参数控制不需要弹出多选，只需单选
                if (ConfigServiceHelper.getGlobalBoolParam("isNoTipFloatMem")) {
                    f7type = 1;
                }

                // The offset is recorded before the empty-range check, so a later line at the same
                // offset still gets type 1 even if this one sets no cell.
                loca.add(basePointInnerLineInfo.getOffset());

                String innerLineRange = TemplateFloatUtil.appendLineArea(basePointInnerLineInfo, basePointInfo);
                if (innerLineRange.isEmpty()) {continue;} // 区域为空时不设置f7-cell
                String[] innerLineRangeArr = innerLineRange.split(":");

                // The client call receives the whole range plus its first cell address.
                TemplateFloatUtil.invokeJsSetF7TypeCellMethod(innerLineRange, innerLineRangeArr[0], getClientViewProxy(), f7type);
            }
        }

    }

    @Override
    protected void enableControl() {

        // The sheet is unlocked when no base point exists (null number) or the base point is CSTE.
        // Any other base point locks it, unless the report is a consolidation or the entity is a
        // leaf.
        boolean exitButNotisCSTE = false;
        String bpnumber = FloatLogicImpl.getBpNumber(this.getSpreadModel());
        if (bpnumber!=null&&!"CSTE".equals(bpnumber)) {
            //获取单据中的基点，且基点不为CSTE,则锁住编辑区域
            exitButNotisCSTE = true;
        }

        // A single lock entry from (0,0) spanning the sheet's maximum row and column counts covers
        // the whole sheet.
        List<Map<String, Object>> cells = new ArrayList<>();
        Map<String, Object> cell = new HashMap<>(4);
        cell.put(SpreadProperties.LockCellMethod.R.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.C.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.RC.k(), this.getEffectiveSheet().getMaxRowCount());
        cell.put(SpreadProperties.LockCellMethod.CC.k(), this.getEffectiveSheet().getMaxColumnCount());
        cells.add(cell);
        if(isCsl() || (!exitButNotisCSTE) || isLeafNodeOfEntity()) {
            // Save availability always matches the lock state: enabled with unlock, disabled with
            // lock.
            this.setRPTEnable(true,"btn_save");
            SpreadClientInvoker.invokeUnLockCellMethod(this.getClientViewProxy(), "report", cells);
        } else {
            this.setRPTEnable(false,"btn_save");
            SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(), "report",  cells);
        }
    }

    @Override
    public void spreadF7Click(int row,int col) {
        // Checks run in a fixed order, and each may end the click: closed period, missing data
        // permission, extended-area dimension, dimension-specific handling, then base-point inner
        // lines.
        super.spreadF7Click(row, col);
        Cell cell = this.getEffectiveSheet().getCell(row, col);
        if (checkPeriodCanNotSave()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 检查是否有修改改浮动F7的权限
        if (checkChangeFloatF7ByPerm(cell)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。", "CslReportProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Looked up before the extended-area checks but used only if both of them return false. A
        // null or empty result means the cell is not floating and nothing opens.
        BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(), row, col);


        //处理拉伸组计算以及指定维度
        if (showExtFloatF7(row, col)) {
            return;
        }
        //处理交叉计算维度指定维度
        if (showExtFloatF7WithDim(row, col)) {
            return;
        }

        if (innerInfo != null && innerInfo.length != 0) {
            // With exactly one floating dimension at the cell, a single F7 picker is used. Several
            // dimensions open the modal form in the else branch.
            if (innerInfo.length == 1) {
                QFilter numberFilter = new QFilter("number", "=", innerInfo[0].getDimension().getNumber());
                // The dimension is loaded by number within the current model. Its membermodel is
                // written to spreadf7type before the picker opens.
                DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[] { getQFilterByModelID(), numberFilter });
                this.getModel().setValue("spreadf7type", dimObj.get("membermodel"));
                // 展示过滤后的浮动成员
                QFilter filter = null;
                try {
                    // The filter starts from the inner line's dynamic member scopes. A catalog
                    // member scope for this dimension narrows it to those numbers; a null or empty
                    // scope leaves it unchanged.
                    filter = TemplateFloatUtil.getFilterByInnerInfo_All(getSpreadModel(), null, innerInfo[0].getDynaMembScopes(), getTemplateModel().getModelId(), dimObj.getLong("id"), this.getView().getEntityId());
                    // 如果模板配置了目录成员范围，则也使用当前选中的目录下的所有用户配置范围
                    Map<String, Set<String>> scopes = TempCatalogMembScopeUtil.searchTmpCatalogMemberScope(this.getPageCache(), getTemplateModel(), cell, getSpreadModel());
                    String dimNum = innerInfo[0].getDimension().getNumber();
                    Set<String> scope = scopes.get(dimNum);
                    if (!CollectionUtils.isEmpty(scope)) {
                        filter.and("number", "in", scope); // 当前选中目录下的成员范围过滤
                    }

                    // 浮动维度为组织时，按页面上的场景、年、期间过滤出有效组织
                    Map<String, Pair<Long, String>> pageViewMemberMap = this.getPageViewMember();
                    // For the entity dimension with scenario, year and period on the page, entity
                    // ids matching the filter are kept only if effective in the merge structure.
                    // With none effective, the "1 = -1" filter matches nothing, so the picker is
                    // empty rather than unfiltered.
                    if (filter != null && DimEntityNumEnum.ENTITY.getNumber().equals(innerInfo[0].getDimension().getNumber())
                            && pageViewMemberMap.containsKey(DimEntityNumEnum.SCENARIO.getNumber())
                            && pageViewMemberMap.containsKey(DimEntityNumEnum.YEAR.getNumber())
                            && pageViewMemberMap.containsKey(DimEntityNumEnum.PERIOD.getNumber())) {
                        Set<Long> orgIds = new HashSet<>(16);
                        QueryServiceHelper.query(DimEntityNumEnum.ENTITY.getEntityNum(), "id", filter.toArray()).forEach(v -> orgIds.add(v.getLong("id")));
                        Map<Long, String> map1 = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(new FilterOrgStructParam(getModelId(), pageViewMemberMap.get(DimEntityNumEnum.SCENARIO.getNumber()).p1, pageViewMemberMap.get(DimEntityNumEnum.YEAR.getNumber()).p1, pageViewMemberMap.get(DimEntityNumEnum.PERIOD.getNumber()).p1), orgIds);
                        if (map1.isEmpty()) {
                            filter = new QFilter("1", "=", -1);
                        } else {
                            filter = new QFilter("id", "in", map1.keySet());
                        }
                    }
                } catch (Exception e) {
                    // Any failure while building the filter shows the template name and the
                    // exception message, then ends the click.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”模板浮动设置异常，异常原因：%2$s。", "AbstractMultiReportPlugin_17", "fi-bcm-formplugin", new Object[0]), this.getTemplateModel().getName(), e.getMessage()));
                    return;
                }

                // Without a scope-based filter, the picker still lists only members of this
                // dimension.
                if (filter == null) {
                    filter = new QFilter("dimension", "=", dimObj.get("id"));
                }
                ItemClassEdit bsEdit0 = (ItemClassEdit) this.getControl("spreadf7");
                // The form's spreadf7 control is wrapped and this plugin is registered as the
                // before-select listener. click() then opens the picker with the filter applied.
                SpreadMulItemClassEdit bsEdit = new SpreadMulItemClassEdit(bsEdit0);
                bsEdit.setQFilter(filter);
                bsEdit.addBeforeF7SelectListener(this);
                bsEdit.click();
            } else {
                //一个单据多个字典的维值选择
                FormShowParameter formShowParameter = new FormShowParameter();
                // The modal member-set form receives the position's ranges, the cell coordinates,
                // the serialized spread and template, and the cell's member ids. It also gets the
                // orientation and the floating dimension numbers. Its result comes back through
                // the "cellF7" close callback.
                formShowParameter.setFormId("bcm_template_membsetlist");
                formShowParameter.setParentPageId(this.getView().getPageId());
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

                PositionInfo e = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), row, col);
                formShowParameter.setCustomParam("areaRange", e.getAreaRange());
                formShowParameter.setCustomParam("originalarearange", e.getOriginalAreaRange());
                formShowParameter.setCustomParam("row", row);
                formShowParameter.setCustomParam("col", col);
                formShowParameter.setCustomParam("spreadmanager", JsonSerializerUtil.toJson(getSpreadModel()));
                formShowParameter.setCustomParam("templatemodel", getTemplateModelSerial());// 模板
                // 序列化单元格对象
                Map<String, Long> dimMemberMap = TemplateFloatUtil.getMemIdsByCell(getEffectiveSheet().getCell(row, col), getModelId());
                // Member ids are passed only when the cell resolves to a map.
                if (dimMemberMap != null) {
                    formShowParameter.setCustomParam("ids", ObjectSerialUtil.toByteSerialized(dimMemberMap)); // 单元格成员ID
                }
                // The orientation is taken from the first base point only: direct 1 is column
                // floating (ONCOL), anything else is row floating (ONROW).
                boolean isRowDim = e.getBasePoints().get(0).getDirect() != 1; // 标记是按列浮动还是按行浮动
                if(isRowDim){
                    formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONROW.getValue());
                }else{
                    formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONCOL.getValue());
                }
                formShowParameter.setCustomParam("isRowDim", isRowDim);
                formShowParameter.setCustomParam("isFloat", "true"); // 标记浮动维度弹窗
                String[] nums = new String[innerInfo.length];
                for (int i = 0; i < nums.length; i++) {
                    nums[i] = innerInfo[i].getDimension().getNumber();
                }
                formShowParameter.setCustomParam("numbers", SerializationUtils.toJsonString(nums)); // 浮动维度编码
                formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, getTemplateModelSerial());// 模板
                formShowParameter.setCustomParam("innerInfo", ObjectSerialUtil.toByteSerialized(innerInfo)); // 浮动维度信息
                CloseCallBack closeCallBack = new CloseCallBack(this, "cellF7");
                formShowParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(formShowParameter);
            }

        }
    }

    /**
     * 处理拉伸区域的浮动维度F7
     *
     * @return 是否已处理
     */
    private boolean showExtFloatF7(int row, int col) {
        // Returns false when the cell lies in no extended area or no float dimension matches the
        // cell's dimension. It returns true once a picker was opened or an error was shown, which
        // stops spreadF7Click.
        PositionInfo posInfo = getSpreadModel().getInAreaPositionByRow(row, col);
        if (posInfo == null) { return false; }

        //先获取维度
        String dimNumber = getExtColNumber(row, col);

        for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {
            if (floatdim.getDimension().getNumber().equals(dimNumber)) {
                QFilter numberFilter = new QFilter("number", "=", dimNumber);
                DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[] { getQFilterByModelID(), numberFilter });
                this.getModel().setValue("spreadf7type", dimObj.get("membermodel"));

                // 展示过滤后的浮动成员
                QFilter filter = null;
                try {
                    filter = TemplateFloatUtil.getFilterByInnerInfo_All(getSpreadModel(), null, floatdim.getDynaMembScopes(), getTemplateModel().getModelId(), dimObj.getLong("id"), this.getView().getEntityId());

                    // With no member scopes but a set member, the dimension is pinned to that
                    // member's number.
                    if (floatdim.getDynaMembScopes().isEmpty() && floatdim.getMember() != null) {
                        filter.and(new QFilter("number", "=", floatdim.getMember().getNumber()));    //指定维度
                    }
                } catch (Exception e) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”模板浮动设置异常，异常原因：%2$s。", "AbstractMultiReportPlugin_17", "fi-bcm-formplugin", new Object[0]), this.getTemplateModel().getName(), e.getMessage()));
                    return true;
                }
                // A fixed float member restricts the list to that member number and excludes
                // members of shared storage type.
                if (filter != null && floatdim.isFixMember()) {
                    //固定浮动维度过滤
                    filter.and(new QFilter("number", "=", floatdim.getMember().getNumber()));
                    filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
                }

                // Falls back to all members of the dimension when no scope-based filter was built.
                if (filter == null) {
                    filter = new QFilter("dimension", "=", dimObj.get("id"));
                }

                ItemClassEdit bsEdit0 = (ItemClassEdit) this.getControl("spreadf7");
                SpreadMulItemClassEdit bsEdit = new SpreadMulItemClassEdit(bsEdit0);
                bsEdit.setQFilter(filter);
                bsEdit.addBeforeF7SelectListener(this);
                bsEdit.click();
                return true;
            }
        }

        // Returning false lets spreadF7Click go on to dimension-specific and inner-line handling.
        return false;
    }

}
