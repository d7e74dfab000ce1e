package kd.fi.bcm.formplugin.template.multiview;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.util.StringUtils;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.SystemSeparatorChar;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.multiview.handle.ViewSwitchers;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AnalyFloatAreaInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.CellField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RptAnalySourceModel;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm,MainPage{
	
	private boolean isMockCreateNewData=false;
	
	private boolean needDisplayIcF7 = true;
	
	/***
	 * 刷新区域内单元格的成员显示信息
	 */
	private void setCellMemberShowMsg(PositionInfo positionInfo) {
		List<Map<String, Object>> cellValues = new ArrayList<>();
		this.getEffectiveSheet().iteratorRangeCells(new RangeModel(positionInfo.getAreaRange()), true, cell -> {
			String value = AnalyTmplUtil.getCellShowMsg(cell, positionInfo, AnalyTmplUtil.getAnalyModelId(positionInfo));
			Map<String, Object> map = SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), value);
			// Empty maps are not sent. The client is called only when at least one cell changed.
			if (!map.isEmpty()) {
				cellValues.add(map);
			}
		});
		if (!cellValues.isEmpty()) {
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", cellValues);
		}
	}
	
	private void analyCellSettingCallBack(ClosedCallBackEvent event) {
		int selRow = getF7SelectRow();
		int selCol = getF7SelectCol();
		Cell cell = this.getEffectiveSheet().getCell(selRow, selCol);
		PositionInfo pos = this.getSpreadModel().getInAreaPositionByRow(cell.getRow(), cell.getCol());
		// With no return data the cell, the float state and the cached position are left
		// unchanged.
		if (event.getReturnData() != null) {
			boolean isShowFloatSet = false;
			CellField cellField;
			// 返回值可能带有是否打开浮动设置的标记
			if (event.getReturnData() instanceof Pair) {
				cellField = (CellField) ((Pair) event.getReturnData()).p2;
				isShowFloatSet = (Boolean) ((Pair) event.getReturnData()).p1;
			} else {
				cellField = (CellField) event.getReturnData();
			}
			cell.setCellField(pos, cellField);
			String msg = AnalyTmplUtil.getCellShowMsg(cell, pos, getAnalyModelId(pos));
			this.invokeJsupdateCellValues(selRow, selCol, msg);
			if (isShowFloatSet) {
				pos.getAnalyPosInfo().setFloat(isShowFloatSet);
				// Direction is 1 for a column float and 2 otherwise.
				pos.getAnalyPosInfo().setDirect(cellField.isColFloat() ? 1 : 2);
				openFloatSetting_Analy();
			} else if (!cellField.isRowFloat() && !cellField.isColFloat()) {
				// 取消浮动时移除对应的浮动区域
				cacheLastOPSpreadManager();
				this.getSpreadModel();
				AnalyFloatAreaInfo analyFloatAreaInfo = SpreadManager.getAnalyFloatAreaInfo(cell.getRow(), cell.getCol(), pos);
				if (analyFloatAreaInfo != null) {
					pos.getAnalyPosInfo().getaFloatAreas().removeIf(f -> f.getAreaRange().equals(analyFloatAreaInfo.getAreaRange()));
					// The position stops being a float once its last float area is gone.
					if (pos.getAnalyPosInfo().getaFloatAreas().isEmpty()) {
						pos.getAnalyPosInfo().setFloat(false);
					}
					CommandParam cancelCom = new CommandParam("bcm_template_floatsetting", null, "changeMark", this.getSpreadModel());
					sendMsg(getView(), cancelCom);
				}
			}
			// The returned position is dropped from the page cache only after the cell has been
			// updated.
			this.getPageCache().remove("returnpositioninfo");
			this.cacheSpreadModel();
		}
	}
	
	private long getAnalyModelId(PositionInfo pos) {
		RptAnalySourceModel sourceModel = pos.getAnalyPosInfo().getSourceModel();
		// The model id comes from the source model's show number, not from the current model.
		return MemberReader.findModelIdByShowNum(sourceModel.getBcmShowNumber());
	}
	
	/***
	 * 从数据库重新加载模板数据并刷新表格
	 */
	protected void refreshFromulas() {
		TemplateModel templateModel = this.getTemplateModel();
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_templateentity", "id,data,rptdata,spreadjson,rptspreadjson",
				new QFilter[]{new QFilter("id", "=", templateModel.getId())});
		if (dynamicObject != null) {
			templateModel.setData(dynamicObject.getString("data"));
			templateModel.setSpreadJson(dynamicObject.getString("spreadjson"));
			this.cacheTemplateModel(templateModel);
			// The spread model is rebuilt from the data column. If no row matches the template id,
			// nothing is reloaded.
			this.cacheSpreadModel(JsonSerializerUtil.toSpreadManager(dynamicObject.getString("data")));
			SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "template_spread", dynamicObject.getString("spreadjson"));
			sendShowLockCell();
		}
	}
	
	/***
	 * 用缓存的主实体属性替换当前模型的属性
	 */
	private void clearProps() {
		String pc = this.getPageCache().get("mainProp");
		if (StringUtils.isNotEmpty(pc)) {
			DataEntityPropertyCollection curpro = this.getView().getModel().getDataEntityType().getProperties();
			// Contents are replaced in place, so the entity type keeps the same collection object.
			// Nothing changes when mainProp is not cached.
			curpro.clear();
			DataEntityPropertyCollection pro = (DataEntityPropertyCollection) ObjectSerialUtil.deSerializedBytes(pc);
			curpro.addAll(pro);
		}
	}
	
	private void changePageViewDim() {
		//更新page视图维度
		isMockCreateNewData=true;
		this.getModel().createNewData();
		// Put after createNewData and before the rebuild, so only the rebuild on this thread sees
		// it.
		ThreadCache.put("noChangeType", true);
		rebuildPageViewPanel();
	}
	
	
	private void handleCallBackWeaveInfo(ClosedCallBackEvent closedCallBackEvent){
		if (closedCallBackEvent.getReturnData() != null) {
			// Element 0 is the formula and element 1 the text placed before the label. For
			// example, "X" with a unit formula shows "X 编制单位".
			String[] returndata =(String[])(String [])closedCallBackEvent.getReturnData();
			Cell cell = this.getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
			String cellvalue=null;
			String formula = returndata[0];
			cell.setFormula(formula);
			// A null formula, or one that matches none of the three kinds, leaves the cell value
			// null.
			if (formula==null) {
				cellvalue = null;
			}else {
				if (formula.startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
					cellvalue = returndata[1] + " "+ResManager.loadKDString("编制单位", "MultiViewTemplateProcess_54", "fi-bcm-formplugin", new Object[0]);
				}
				else if (formula.startsWith(WeaveInfoEnum.DATE.getFormlua())) {
					cellvalue = returndata[1] +" "+ ResManager.loadKDString("编制日期","MultiViewTemplateProcess_55",  "fi-bcm-formplugin", new Object[0]);
				}
				else if (formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
					cellvalue = returndata[1] +" "+ ResManager.loadKDString("金额单位", "MultiViewTemplateProcess_56", "fi-bcm-formplugin", new Object[0]);
				}
				
			}
			cell.setValue(cellvalue);
			this.invokeSpreadUpdateValueMethod(Lists.newArrayList(packedUpdateCellMap(getSelectorStartRow(), getSelectorStartCol(), cellvalue)));
			this.cacheSpreadModel();
		}
	}
	
	private void handleCallBackFormula(String returndata){
		Cell cell = this.getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
		// Cells in a sequence-number area never take a formula. The call stops before anything is
		// written.
		if(TemplateVerification.isSeqDataAreaRange(cell.getRow(), cell.getCol(), this.getSpreadModel())){
			this.getView().showTipNotification(ResManager.loadKDString("报表模板中行次设置区域不可填写公式。","MultiViewTemplateProcess_104",  "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// When sfr is cached, the formula goes to that cached cell instead of the selector start.
		// sfc is then expected to be cached too.
		if(getPageCache().get("sfr") != null){
			int row  = Integer.parseInt(getPageCache().get("sfr"));
			int col = Integer.parseInt(getPageCache().get("sfc"));
			cell = this.getEffectiveSheet().getCell(row,col);
		}
		cell.setFormula(returndata);
		
		Map<String, Object> formula = new HashMap<String, Object>();
		formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
		formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
		formula.put(SpreadProperties.SetFormulaMethod.F.k(), returndata);
		formula.put(SpreadProperties.SetFormulaMethod.isUndo.k(), true);
		SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(formula));
		this.cacheSpreadModel();
	}
	
	
	private void checkEntityExists(List<Tuple<String, String, String>> rowColDimList, int row, int col) {
		// An empty dimension list means no entity codes were found for the cell. The error reports
		// its row and column.
		if (rowColDimList.isEmpty()) {
			throw new RuntimeException(
					String.format(
							ResManager.loadKDString("找不到对应的维度成员实体编码，r：%1$s，c：%2$s。", "MultiViewTemplateProcess_57", "fi-bcm-formplugin", new Object[0]), row, col));
		}
	}
	
	
	/***
	 * 更新多维单元格的成员值：按位置找到对应的维度列表，再把F7回传的成员依次对应到维度上，更新单元格
	 * @param closedCallBackEvent
	 */
	private void handleCellF7ReturnValues(ClosedCallBackEvent closedCallBackEvent, boolean isOnCross) {
		// A null return means the picker was closed without a choice. Only the cached selection is
		// cleared.
		if (closedCallBackEvent.getReturnData() == null) {
			// 清空事件缓存
			removeF7SelectCache();
			return;
		}
		int row = getF7SelectRow();
		int col = getF7SelectCol();
		
		String position = getPageCache().get("f7select");
		
		List<Tuple<String,String,String>> rowColDimList = findRowColDimList(position,isOnCross);
		checkEntityExists(rowColDimList, row, col);
		Object result = closedCallBackEvent.getReturnData();
		int positionType = -1;
		// A single DynamicObject is wrapped as a one-row selection by its id. A Map carries
		// positionType and the real result. Both then go through the same path.
		if (result instanceof DynamicObject) {
			ListSelectedRowCollection rows = new ListSelectedRowCollection();
			rows.add(new ListSelectedRow(((DynamicObject) result).get("id")));
			result = rows;
		} else if (result instanceof Map) {
			positionType = (Integer) ((Map) result).get("positionType");
			result = ((Map) result).get("result");
		}
		
		if (result instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection coll =  (ListSelectedRowCollection)result;
			List<IDimMember> members = new ArrayList<>();
			// An empty selection clears the cell's members. On the cross view it also resets the
			// not_cross mark.
			if(coll.isEmpty()){
				this.getEffectiveSheet().getCell(row, col).clearMembersOfUserObject();
				this.invokeJsupdateCellValues(row, col);
				//清空时也更新标记
				if (isOnCross) {
					this.getEffectiveSheet().getCell(row, col).setUserObject("not_cross",false);
				}
			} else {
				// A cross-sheet row or column picker may return a whole area, so its selection
				// count can differ from the dimensions found at the cell. In that case the list is
				// rebuilt from the area entry along the returned direction.
				if (positionType != -1 && rowColDimList.size() != coll.size()) {// 跨表行列选择框，可能是选择区域。
					AreaRangeEntry areaEntry = getTemplateModel().findAreaByArea(position);
					rowColDimList.clear();
					if (positionType == PositionTypeEnum.ONROW.getValue()) {
						this.fillDimTupleList(areaEntry, rowColDimList, PositionTypeEnum.ONROW);
					} else {
						this.fillDimTupleList(areaEntry, rowColDimList, PositionTypeEnum.ONCOL);
					}
				}
				// Each selected row is paired with the dimension at the same index, so the
				// selection must hold at least as many rows as this list.
				for (int i = 0; i < rowColDimList.size(); i++) {
					Tuple<String, String, String> tuple = rowColDimList.get(i);
					String entityNumber = tuple.p1;
					IDimension dimension = new Dimension(tuple.p3, tuple.p2, null);
					// 找到对应的实体维度成员 (从Cache缓存找，找到实体维度成员+实体维度成员Parent)
					Long memberId = LongUtil.toLong(coll.get(i).getPrimaryKeyValue());
					IDNumberTreeNode node = null;
					// The CURRENT system variable is not read from the member cache. A node is
					// built in place from the variable's own id, number and name.
					if (LongUtil.toLong(SystemVarsEnum.CURRENT.getId()).equals(memberId)) {
						node = new IDNumberTreeNode(LongUtil.toLong(SystemVarsEnum.CURRENT.getId()),
								SystemVarsEnum.CURRENT.getNumber(), "", -1, -1, null, StorageTypeEnum.STORAGE, true, null, -1l,
								SystemVarsEnum.CURRENT.getName());
					} else {
						node = MemberReader.findMemberById(getModelId(), entityNumber, memberId);
					}

					IDimMember member = ObjectConvertUtils.toDimMember(node, dimension);
					// 设置儿子成员跟节点
					if (dimension.getNumber().equals(DimTypesEnum.ENTITY.getNumber()) && node.getParent() != null) {
						String num = node.getParent().getNumber() + "_" + node.getNumber();
						((DimMember) member).setPar_SonNum(num);
					}
					members.add(member);
				}

				// The cross and non-cross paths differ here. A cross selection is only sent to the
				// client. Otherwise the cell's members are replaced first and the cell is then
				// refreshed from them.
				if (!members.isEmpty()) {
					if (isOnCross) {
						this.invokeJsupdateCellValues(row, col, members);
					} else {
						this.getEffectiveSheet().getCell(row, col).clearMembersOfUserObject();
						this.getEffectiveSheet().getCell(row, col).addDims2UserObject(members);
						this.invokeJsupdateCellValues(row, col);
					}
					// 设置跨表的标记。
					if (isOnCross) {
						this.getEffectiveSheet().getCell(row, col).setUserObject("not_cross",true);
						// 设置跨表数据逻辑域
						this.getEffectiveSheet().getCell(row, col).setMdDataDomain(true);
						
						// Builds "dimension:member" pairs, each followed by S_SPLIT. An entity
						// member uses its parent_child number when it has one.
						StringBuilder sb = new StringBuilder();
						members.forEach(m -> {
							String num = m.getNumber();
							if (DimTypesEnum.ENTITY.getNumber().equals(m.getDimension().getNumber())
									&& StringUtils.isNotEmpty(m.getPar_SonNum())) {
								num = m.getPar_SonNum();// 如果是父子成员Number，取儿子成员num。
							}
							sb.append(m.getDimension().getNumber()).append(SystemSeparatorChar.COLON_SPLIT)
									.append(num).append(SystemSeparatorChar.S_SPLIT);

						});
						
						// The members list is non-empty here, so the builder ends with the
						// separator added after the last member. This drops its final character.
						sb.deleteCharAt(sb.length() - 1);
						this.getEffectiveSheet().getCell(row, col).setUserObject("cross_nums", sb.toString());
						
						this.getEffectiveSheet().getCell(row, col).setUserObject("edit_cross",true);
					}
				}
			}
		}
		
		// Runs for every non-null return, including an empty selection, so the cross tab is always
		// redrawn after the picker closes.
		if (isOnCross) {
			new ViewSwitchers().switchView("tab_cross", this, "template_spread", true);
		}
	}
	
	
	/***
	 * 缓存回传的模板，并同步修改标记
	 */
	private void cacheReturnTemplateSerial(ClosedCallBackEvent closedCallBackEvent){
		if(closedCallBackEvent.getReturnData() == null)
			return;
		TemplateModel template = (TemplateModel)getReturnData(closedCallBackEvent);
		if(template != null){
			this.cacheTemplateModel(template);
			// The modified flag is moved to the page cache as isModified. It is then removed from
			// the template kept on this instance.
			if((Boolean)template.get("templateisModified", false)){
				this.getPageCache().put("isModified", "true");
				template.remove("templateisModified");
			}
			this.template = template;
		}
	}
	
	/***
	 * 构建视点维度页面所有的F7
	 */
	private void buildPageViewPanel(){
		FlexPanelAp pageviewpanel = new FlexPanelAp();
		pageviewpanel.setKey("dimpanel");
		pageviewpanel.setTextAlign(ResManager.loadKDString("视点页面维", "MultiViewTemplateProcess_58", "fi-bcm-formplugin", new Object[0]));
		
		FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
		fieldsetpanelap.setKey("fieldsetpanelap");
		pageviewpanel.getItems().add(fieldsetpanelap);
		
		// One style object with 1px top and bottom margins is shared by both panels.
		Style style = new Style();
		Margin margin = new Margin();
		margin.setTop("1px");
		margin.setBottom("1px");
		style.setMargin(margin);
		fieldsetpanelap.setStyle(style);
		pageviewpanel.setStyle(style);
		
		// Viewpoint entries are added first with true, then page dimensions and page properties
		// with false. This order decides the order in the fieldset.
		addF7Items(fieldsetpanelap, this.getTemplateModel().getViewPointDimensionEntries(),true);
		
		addF7Items(fieldsetpanelap, this.getTemplateModel().getPageDimensionEntries(),false);
		
		addF7Items(fieldsetpanelap, this.getTemplateModel().getPagePropEntries(),false);
		
		this.getView().updateControlMetadata("dimpanel", pageviewpanel.createControl());
	}
	
	/***
	 * 1.绑定视图维度Grid的值到控件上，视点维度 2.绑定页面维度和属性Grid的值到控件上
	 */
	private void bindCtrlMapping() {
		bindViewPointDimCtrlMapping();
		bindPageDimCtrlMapping();
	}
	
	/***
	 * 对Page视图Panel中的控件赋值
	 */
	private void initPageviewPanelValues(){
		
		ApplicationTypeEnum appType = ModelUtil.queryApp(getView());
		
		// Stays true unless a scenario appears among viewpoint or page dimensions. When still
		// true, the cached convert2scenario keys are removed at the end. Page properties never
		// change it.
		Recorder<Boolean> scenarioInRank = new  Recorder<Boolean>(true);
		// 视点维度赋值
		this.getTemplateModel().getViewPointDimensionEntries().forEach(e -> {
			// The intercompany F7 is skipped entirely when it is not to be displayed.
			if(DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !needDisplayIcF7()){
				return;
			}
			String f7Key = sugarKey(e.getDimension().getNumber());
			
			if(DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())){
				// The scenario also fills a hidden companion field, and its id and number are
				// cached for formula conversion.
				String f7Key4Formula = f7Key + "4formula";
				this.getModel().setValue(f7Key4Formula, e.getMember().convert2SimpleDynamicObject());
				this.getPageCache().put("convert2scenarioid", String.valueOf(e.getMember().getId()));
				this.getPageCache().put("convert2scenarionumber", e.getMember().getNumber());
				this.getView().setVisible(false, f7Key4Formula);
				scenarioInRank.setRecord(false);
			}
			
			this.getModel().setValue(f7Key, e.getMember().convert2SimpleDynamicObject());
			hideRptAppCtrl(e.getDimension().getNumber(), f7Key, appType);
		});
		
		// 页面维度付赋值
		this.getTemplateModel().getPageDimensionEntries().forEach(e -> {
			String f7Key = sugarKey(e.getDimension().getNumber());
			List<Object> ids = new ArrayList<>();
			e.getMembers().forEach(m -> {
				ids.add(Long.valueOf(m.getId()));
			});
			
			if(DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())){
				String f7Key4Formula = f7Key + "4formula";
				// Only the first page scenario member feeds the formula field and the cache.
				if(!ids.isEmpty()) {
					this.getModel().setValue(f7Key4Formula, ids.get(0));
					this.getPageCache().put("convert2scenarioid", String.valueOf(ids.get(0)));
					this.getPageCache().put("convert2scenarionumber", ((Member) e.getMembers().get(0)).getNumber());
				}
				this.getView().setVisible(false, f7Key4Formula);
				scenarioInRank.setRecord(false);
			}
			
			this.getView().updateView(f7Key);
			// The scenario F7 is left as is when its value is still null. This also skips
			// hideRptAppCtrl.
			if (this.getModel().getValue(f7Key) == null && f7Key.equals("bcm_scenario")) {
				return;
			}
			this.getModel().setValue(f7Key, ids.toArray());
			hideRptAppCtrl(e.getDimension().getNumber(), f7Key, appType);
		});
		
		// 页面属性赋值
		this.getTemplateModel().getPagePropEntries().forEach(e -> {
			String f7Key = sugarKey(e.getDimension().getNumber());
			List<Object> ids = new ArrayList<>();
			e.getAllMembProperties().forEach(p -> {
				ids.add(Long.valueOf(p.getId()));
			});
			this.getModel().setValue(f7Key, ids.toArray());
			
			if(DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())){
				String f7Key4Formula = f7Key + "4formula";
				this.getView().setVisible(false, f7Key4Formula);
			}
		});
		
		if(scenarioInRank.getRecord()){
			this.getPageCache().remove("convert2scenarioid");
			this.getPageCache().remove("convert2scenarionumber");
		}
	}
	
}
