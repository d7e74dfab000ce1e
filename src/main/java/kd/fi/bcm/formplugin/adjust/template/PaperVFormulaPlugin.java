/*
 * Drives a dialog that edits a V formula by picking one member for each dimension of the current
 * model. On new data it builds a dynamic page with a member F7 for each dimension and, when a
 * float scope is passed, a follow-float combo. It then parses the formula passed in the form
 * parameters to prefill those fields. Member F7 controls are supplied through onGetControl and
 * limited to the model in beforeF7Select. On the confirm operation the selections are packed back
 * into a V(...) string returned to the parent view, and the float combo hides or shows the
 * dimensions listed in the floatscope parameter, both when prefilled and when changed.
 */
package kd.fi.bcm.formplugin.adjust.template;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.invest.sheet.formula.handler.VFormulaHandler;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class PaperVFormulaPlugin extends AbstractBaseFormPlugin implements DynamicPage {

	/**
	 * Built lazily by getSctx from the model id and reused for the life of this plugin instance.
	 */
	private SchemeContext sctx;
	
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	/**
	 * Field key of the follow-float combo and the only key the shown code puts into
	 * comboKeyToName, so it decides which property changes and callbacks are handled.
	 */
	private static final String COMBO_ISFLOAT = "comboisfloat";

	public PaperVFormulaPlugin() {
		// Every construction puts this same key into the shared static map, so the map keeps one
		// entry whose label is reloaded through the resource manager.
		comboKeyToName.put(COMBO_ISFLOAT, ResManager.loadKDString("跟随浮动", "InvVFormulaPlugin_22", FI_BCM_FORMPLUGIN, new Object[0]));
	}

	/**
	 * Ordered map from combo field key to label; its iteration order is the order in which combos
	 * are added to the page.
	 */
	private static final Map<String, String> comboKeyToName = new LinkedHashMap<>(16);

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String ctrlKey = e.getKey();
		// Dimension fields are created by createSingleF7Area with the key bcm_ plus the
		// dimension's field mapping, so stripping the prefix recovers the mapping; keys with no
		// matching dimension keep the default control.
		if (ctrlKey.startsWith("bcm_")) {
			String dimKey = ctrlKey.replace("bcm_", "");
			Dimension dim = getSctx().getDimensionByField(dimKey);
			if (dim != null) {
				BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(), Long.valueOf(getModelId()), dim.getId(), ctrlKey, this, false, SingleF7TypeEnum.COMMON);
				sf7.setF7title(ResManager.loadKDString("成员选择", "GetJLEntryFormulaPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
				sf7.setDisplayAllFyOrPeriodMemb(true);
				sf7.addBeforeF7SelectListener(this);
				e.setControl(sf7);
			}
		}
	}
 
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		if(e.getSource() instanceof BasedataEditSingleMemberF7) {
			BasedataEditSingleMemberF7 sf7 = (BasedataEditSingleMemberF7) e.getSource();
			// Every member lookup is limited to the current model.
			e.getCustomQFilters().add(new QFilter("model.id", "=", Long.valueOf(getModelId())));
			// 自定义维度 需要增加维度的过滤
			if("bcm_userdefinedmembertree".equals(sf7.getEntity())) {
				e.getCustomQFilters().add(new QFilter("dimension.id", "=", sf7.getDimId()));
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The page must exist before refreshFomulaValue writes into its fields, and the lock is
		// applied only after the values are set.
		createSingleF7Area();
		//从公式中显示数据
		refreshFomulaValue();
		setEnableLock();
	}

	private void createSingleF7Area() {
		Area area = new Area("membfieldpanel");
		for (Dimension dimension : getSctx().getDimensions()) {
			BaseEditElement dimElement = new BaseEditElement(dimension.getName(), "bcm_" + dimension.getFieldmapped(), dimension.getEntity());
			dimElement.setStyle(createMarginStyle());
			dimElement.setDisplayProp("number,name");
			dimElement.setNumber(dimension.getNumber());
			dimElement.setMustInput(Boolean.FALSE);
			area.addElement(dimElement);
		}
		// Combos before the follow-float entry would be required; from that entry on the flag is
		// false, so the follow-float combo is optional.
		boolean isMustinput = true;
		// 跟随 允许用户勾选
		for(Map.Entry<String, String> entry: comboKeyToName.entrySet()) {
			if(COMBO_ISFLOAT.equalsIgnoreCase(entry.getKey())) {
				// 未浮动 不显示跟随浮动项
				isMustinput = false;
				// With no float scope the combo is not added at all, leaving only the dimension
				// fields.
				if(CollectionUtil.isEmpty((Collection<String>) getFormCustomParam("floatscope"))) {
					continue;
				}
			}
			ComboEditElement computeTypeElement = new ComboEditElement(entry.getKey(),entry.getValue(),getComboItems(null,entry.getKey()));
			computeTypeElement.setStyle(createMarginStyle());
			computeTypeElement.setMustinput(isMustinput);
			area.addElement(computeTypeElement);
		}
		// Every element, dimension or combo, gets its label placed vertically at full width.
		area.getElementListList().forEach(element ->{
			element.setLabelDirection("v");
			element.setLabelWidth(new LocaleString("100%"));
		});
		Page page = new Page();
		page.addArea(area);
		setPage(this.getView(), page);
		page.updatePage(this.getView());
	}

	private void refreshFomulaValue() {
		String formula = (String) this.getFormCustomParam("formula");
		if (StringUtils.isNotEmpty(formula)) {
			// 默认为 跟随浮动 为 0 否
			try {
				// The combo exists only when a float scope was passed, so this write may fail; the
				// failure is logged at debug and parsing continues.
				setValue(COMBO_ISFLOAT, "0");
			} catch (Throwable t) {
				log.debug(t.toString());
			}
			try {
				// The formula must parse to a function expression; a failed cast or any other
				// failure below is reported as an invalid formula.
				FunctionExpr expr = (FunctionExpr) ExcelFormulaPaserHelper.parse(formula);
				for (Object param : expr.getParameters()) {
					String paramStr = InvestFormulaParseHelper.handelParam(param);
					String[] dim2Mem = VFormula.splitDimAndMemb(paramStr);
					// Parameters that do not split into exactly a dimension and a member are
					// skipped.
					if (dim2Mem.length == 2) {
						// 跟随浮动
						if("ISFLOAT".equalsIgnoreCase(dim2Mem[0])) {
							try {
								// For example, a pair ISFLOAT and 1 sets the combo to 1 and hides
								// the float-scope fields, but only when a float scope exists;
								// otherwise the combo is set to 0.
								if(CollectionUtil.isEmpty((Collection<String>) getFormCustomParam("floatscope"))) {
									setValue(COMBO_ISFLOAT, "0");
									continue;
								}
								setValue(COMBO_ISFLOAT, dim2Mem[1]);
								setEnableByFloatScope(dim2Mem[1]);
							} catch (Throwable t) {
								log.debug(t.toString());
							}
							continue;
						}
						Dimension dimension;
						// Other pairs are matched by dimension short number; a member not found in
						// the model's member cache leaves the field empty.
						if ((dimension = getSctx().getDimensionByShortNum(dim2Mem[0])) != null) {
							IDNumberTreeNode memeNode = MemberReader.findMemberByNumber(getSctx().getModelNumber(), dimension.getNumber(), dim2Mem[1]);
							if (memeNode !=IDNumberTreeNode.NotFoundTreeNode) {
								// The field value is a new object of the dimension's entity
								// carrying only the id, name and number of the cached node.
								DynamicObject memberObj = BusinessDataServiceHelper.newDynamicObject(dimension.getEntity());
								memberObj.set("id", memeNode.getId());
								memberObj.set("name", memeNode.getName());
								memberObj.set("number", memeNode.getNumber());
								setValue("bcm_" + dimension.getFieldmapped(), memberObj);
							}
						}
					}
				}
			} catch (Exception ex) {
				throw new KDBizException(String.format(ResManager.loadKDString("“%s”为无效公式。", "GetJLEntryFormulaPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]), formula));
			}
		}
	}

	private Style createMarginStyle() {
		Style style = new Style();
		Margin margin = new Margin();
		margin.setTop("1px");
		margin.setLeft("60px");
		margin.setBottom("15px");
		style.setMargin(margin);
		return style;
	}

	private SchemeContext getSctx() {
		if (this.sctx == null) {
			this.sctx = new SchemeContext(getModelId());
		}
		return this.sctx;
	}

	private void setEnableLock(){
		if(null != getFormCustomParam("enable")) {
			String enableStatus = (String) getFormCustomParam("enable");
			// Status C disables the control bcm_invvformula; any other value or a missing
			// parameter leaves it as is.
			if ("C".equals(enableStatus)){
				getView().setEnable(Boolean.FALSE,"bcm_invvformula");
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if ("confirm".equals(operateKey)) { 
			// 跟随浮动
			Collection<String> floatscope = (Collection<String>) getFormCustomParam("floatscope");
			// Without a float scope the combo value is ignored and no dimension is skipped.
			String isFloatCombo = "0";
			if(!CollectionUtil.isEmpty(floatscope)) {
				isFloatCombo = (String) getModel().getValue(COMBO_ISFLOAT);
			}
			boolean isFloat = "1".equals(isFloatCombo);
			List<StringExpr> valueList = Lists.newArrayList();
			String val = null;
			for (Dimension dimension : getSctx().getDimensions()) {
				// 需要跟随浮动
				if (isFloat && floatscope.contains(dimension.getNumber())) {
					continue;
				}
				// Reset for each dimension so a previous dimension's number is never reused;
				// dimensions with no selection add no parameter.
				val = null;
				DynamicObject dyna = getModel().getDataEntity().getDynamicObject("bcm_" + dimension.getFieldmapped());
				if (dyna != null) {
					val = dyna.getString("number");
				}
				if (val != null) {
					valueList.add(new StringExpr(VFormulaHandler.packDimAndMemb(dimension.getShortnum(), val)));
				}
			}
			if(isFloat) {
				// The marker is appended last and is what refreshFomulaValue reads back to restore
				// the combo.
				valueList.add(new StringExpr(VFormulaHandler.packDimAndMemb("ISFLOAT", "1")));   // 跟随浮动
			}
			// The V function string goes to the parent view before the dialog closes.
			this.getView().returnDataToParent(InvestFormulaParseHelper.createFunctionExpr("V", valueList.toArray()).toString());
			this.getView().close();
		}
	}
 
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		if (comboKeyToName.containsKey(propertyName)) {
			String value = (String) e.getChangeSet()[0].getNewValue();
			String oldValue = (String) e.getChangeSet()[0].getOldValue();
			// The previous value is kept in the page cache so closedCallBack can restore it if a
			// callback keyed by this combo returns no data.
			getPageCache().put("oldkey",oldValue);
			if(propertyName.equals(COMBO_ISFLOAT)){
				// 修改 是否跟随浮动
				setEnableByFloatScope(value);
			}
		}
	}

	private void setEnableByFloatScope(String isFloat) {
		Collection<String> floatscope = (Collection<String>) getFormCustomParam("floatscope");
		if(!CollectionUtil.isEmpty(floatscope)) {
			floatscope.forEach(scope->{
				Dimension dimension = getSctx().getDimensionByNumber(scope);
				try {
					if (dimension != null) {
						// Fields of float-scope dimensions are hidden when the value is 1 and
						// shown for any other value; a failure on one dimension is logged and the
						// others are still processed.
						getView().setVisible(!"1".equals(isFloat),"bcm_"+dimension.getFieldmapped(),dimension.getEntity());
					}
				} catch (Throwable t) {
					log.error(t);
				}
			});
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if(comboKeyToName.containsKey(actionId)) {
			if(e.getReturnData()==null) {
				// A callback with no data restores the value cached by propertyChanged.
				this.setValue(actionId, getPageCache().get("oldkey"));
				getPageCache().remove("oldkey");
			}else {
				DynamicObject dy = (DynamicObject) e.getReturnData();
				// Otherwise the combo items are rebuilt before the returned number is set as the
				// value.
				rebuildComboEdit(actionId,dy);
				this.setValue(actionId, dy.getString("number"));
			}
		}
	}
	private void rebuildComboEdit(String sign, DynamicObject dy){
		Page page = this.getPage(this.getView());
		((ComboEditElement)page.findElementBySign(sign)).setItems(getComboItems(dy,sign));
		// Rebuilding reapplies the margin style to every element, then the updated page is stored
		// and pushed to the view.
		page.getAreaList().forEach(area -> area.getElementListList().forEach(element1 -> element1.setStyle(createMarginStyle())));
		setPage(this.getView(), page);
		page.updatePage(this.getView());
	}

	private List<ComboItem> getComboItems(DynamicObject dy, String key) {
		List<ComboItem> comboItems = Lists.newArrayList();
		// Only the follow-float key has items, 0 for no and 1 for yes; the member object argument
		// does not change the result, and other keys get an empty list.
		if("comboisfloat".equals(key)) {
			comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("否", "InvVFormulaPlugin_23", FI_BCM_FORMPLUGIN, new Object[0])),"0"));
			comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("是", "InvVFormulaPlugin_24", FI_BCM_FORMPLUGIN, new Object[0])),"1"));
		}
		return comboItems;
	}
}
