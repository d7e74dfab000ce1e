/*
 * Drives the parameter dialog for a V formula. It lays out a member field for each model
 * dimension, plus choice lists for organisation, counter-party, own organisation, currency, fetch
 * position, follow-float and org conversion. It fills them from an incoming formula and, on
 * confirm, packs them back into a V(...) expression that it returns to the parent.
 * afterCreateNewData builds the page before parsing the formula, because values can only be
 * written into fields that already exist. Choosing the member option in a list opens a
 * single-member picker, and its result comes back through closedCallBack, which adds that member
 * as an extra item. The value shown before the change is kept in the page cache under oldkey, so a
 * cancelled pick can restore it; the scheme context is built once and shared by layout, parsing
 * and formula building.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.fi.bcm.business.page.model.MultiBaseEditElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.invest.InvCurrencyType;
import kd.fi.bcm.common.enums.invest.InvFsfetchType;
import kd.fi.bcm.common.enums.invest.InvOrgType;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 
 * V公式参数--------------动态表单插件
 *
 */
public class InvVFormulaPlugin extends AbstractBaseFormPlugin implements DynamicPage{
	
	/**
	 * Built on first use by getSctx from the current model id and then reused by this plugin
	 * instance; read it through getSctx, since the field stays null until that first call.
	 */
	private SchemeContext sctx;
	
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	private static final String COMBO_ORG = "comboorg";
	
	private static final String COMBO_IC = "comboic";
	
	private static final String COMBO_MYORG = "combomyorg";
	
	private static final String COMBO_CURRENCY = "combcurrency";

	private static final String COMBO_FSCONFIG = "combofsconfig";

	private static final String RELA_CSL = "relacsl";
	
	private static final String NUMBER = "number";

	private static final String MODEL = "model";

	private static final String IS_DRAFT = "is_draft";

	/**
	 * Prepended to keyword members such as HolderOrg, InvestOrg, the fetch-type codes and the
	 * currency keywords when the form is shown with is_draft true; the get...ComboKey parsers
	 * strip it again only under that same flag.
	 */
	private static final String PRE_FIX = "$";

	/**
	 * getComboItems uses getFsComboKey of these two constants as the fetch-position item values,
	 * so DIRECTSUPER maps to key 1 and COMMONPARENT to key 2.
	 */
	private static final String DIRECT_SUPER = "DIRECTSUPER";

	private static final String COMMON_PARENT = "COMMONPARENT";

	private static final String COMBO_ISFLOAT = "comboisfloat";

	private static final String COMBO_OC = "combo_oc";

	/**
	 * Per instance and filled by the instance block below in the user's language; the combos
	 * always appear as org, ic, myorg, currency, fsconfig, isfloat, oc.
	 */
	private final Map<String, String> comboKeyToName = new LinkedHashMap<>(16);

	{

		// The keys double as model property names and as picker action ids: propertyChanged and
		// closedCallBack only react to properties or actions found in this map.
		comboKeyToName.put(COMBO_ORG, ResManager.loadKDString("组织", "InvVFormulaPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
		comboKeyToName.put(COMBO_IC, ResManager.loadKDString("往来组织", "InvVFormulaPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
		comboKeyToName.put(COMBO_MYORG, ResManager.loadKDString("我方组织", "InvVFormulaPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
		comboKeyToName.put(COMBO_CURRENCY, ResManager.loadKDString("币种", "InvVFormulaPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
		comboKeyToName.put(COMBO_FSCONFIG, ResManager.loadKDString("取数位置", "InvVFormulaPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
		comboKeyToName.put(COMBO_ISFLOAT, ResManager.loadKDString("跟随浮动", "InvVFormulaPlugin_22", FI_BCM_FORMPLUGIN, new Object[0]));
		comboKeyToName.put(COMBO_OC, ResManager.loadKDString("组织转换", "InvVFormulaPlugin_25", FI_BCM_FORMPLUGIN, new Object[0]));
	}

	/**
	 * 为单成员F7设置模型ID、维度ID
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String ctrlKey = e.getKey();
		// Only controls whose key is bcm_ followed by a dimension field mapping get a member
		// picker; the remainder of the key resolves back to its dimension, and a key that matches
		// no dimension keeps the default control.
		if(ctrlKey.startsWith("bcm_")) {
			String dimKey = ctrlKey.replace("bcm_", "");
			Dimension dim = getSctx().getDimensionByField(dimKey);
			if(dim != null){
				BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), getModelId(), dim.getId(), ctrlKey, this, false,SingleF7TypeEnum.COMMON);
				sf7.setF7title(ResManager.loadKDString("成员选择", "GetJLEntryFormulaPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
				sf7.setDisplayAllFyOrPeriodMemb(true);
				// Registering this plugin makes beforeF7Select run for the picker, and that is
				// where the list is narrowed to the current model.
				sf7.addBeforeF7SelectListener(this);
				e.setControl(sf7);
			}
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		// Only the single-member pickers built here are filtered. Each one is limited to the
		// current model, and pickers on the bcm_userdefinedmembertree entity are also limited to
		// the picker's own dimension.
		if(e.getSource() instanceof BasedataEditSingleMemberF7) {
			BasedataEditSingleMemberF7 sf7 =  (BasedataEditSingleMemberF7) e.getSource();
			e.getCustomQFilters().add(new QFilter("model.id", "=", this.getModelId()));
			if("bcm_userdefinedmembertree".equals((sf7.getEntity())) ) {
				e.getCustomQFilters().add(new QFilter("dimension.id", "=", sf7.getDimId()));
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Order matters: refreshFomulaValue writes into fields that createSingleF7Area creates,
		// and the lock runs last so it applies to the finished page.
		createSingleF7Area();
		refreshFomulaValue();
		setEnableLock();//前端锁定，传入参数参照时才会用到
	}


	/**
	 * Builds the dynamic area membfieldpanel: one member field per dimension, then the choice
	 * lists, then the related-view multi picker. It stores the page with the view so that
	 * rebuildComboEdit can fetch it later through getPage.
	 */
	private void createSingleF7Area() {
		Area area = new Area("membfieldpanel");
		for (Dimension dim : getSctx().getDimensions()) {
			// These four dimensions are set through the choice lists below rather than a member
			// field, so no bcm_ field is created for them.
			if ("Entity".equals(dim.getNumber()) || "InternalCompany".equals(dim.getNumber())
					|| "MyCompany".equals(dim.getNumber()) || "Currency".equals(dim.getNumber())) {
				continue;
			}
			BaseEditElement dimElement = new BaseEditElement(dim.getName(), "bcm_" + dim.getFieldmapped(), dim.getEntity());
			dimElement.setStyle(createMarginStyle());
			dimElement.setDisplayProp("number,name");
			dimElement.setNumber(dim.getNumber());//为取元素
			// Scenario, Year, Period and Process may stay empty, and afterDoOperation likewise
			// omits them when empty; any other empty dimension fails on confirm.
			if ("Scenario".equals(dim.getNumber()) || "Year".equals(dim.getNumber())
					|| "Period".equals(dim.getNumber()) || "Process".equals(dim.getNumber())) {
				dimElement.setMustInput(false);
			} else {
				dimElement.setMustInput(true);
			}
			area.addElement(dimElement);
		}
		// Once cleared at fsconfig or isfloat, the flag stays false. With the map's order, org,
		// ic, myorg and currency are therefore mandatory, while fsconfig, isfloat and oc are
		// optional.
		boolean isMustinput = true;
		for (Map.Entry<String, String> entry : comboKeyToName.entrySet()) {
			// The counter-party and own-organisation lists appear only when the model has the
			// InternalCompany or the MyCompany dimension.
			if ((COMBO_MYORG.equalsIgnoreCase(entry.getKey())
					&& !getSctx().getNumberMap().containsKey("MyCompany"))
					|| (COMBO_IC.equalsIgnoreCase(entry.getKey())
					&& !getSctx().getNumberMap().containsKey("InternalCompany"))) {
				continue;
			}
			if (COMBO_ISFLOAT.equalsIgnoreCase(entry.getKey())) {
				isMustinput = false;
				// With an empty or missing floatscope custom parameter, the follow-float list is
				// left out; refreshFomulaValue and afterDoOperation check the same parameter
				// before they use that list.
				if (CollectionUtil.isEmpty((Collection<String>) getFormCustomParam("floatscope"))) {
					continue;
				}
			} else if (COMBO_FSCONFIG.equalsIgnoreCase(entry.getKey())) {
				isMustinput = false;
			}
			// Items come from getComboItems without a member; a member item is added only later,
			// by rebuildComboEdit.
			ComboEditElement computeTypeElement = new ComboEditElement(entry.getKey(), entry.getValue(),
					getComboItems(null, entry.getKey()));
			computeTypeElement.setStyle(createMarginStyle());
			computeTypeElement.setMustinput(isMustinput);
			area.addElement(computeTypeElement);
		}
		MultiBaseEditElement mutiBaseDataEdit = new MultiBaseEditElement(ResManager.loadKDString("关联视图", "InvVFormulaPlugin_18", FI_BCM_FORMPLUGIN, new Object[0]), RELA_CSL, "bcm_cslscheme");
		mutiBaseDataEdit.setStyle(createMarginStyle());
		area.addElement(mutiBaseDataEdit);
		// Every element, the dimension fields included, gets its label above the input at full
		// width.
		area.getElementListList().forEach(element -> {
			element.setLabelDirection("v");
			element.setLabelWidth(new LocaleString("100%"));
		});
		Page page = new Page();
		page.addArea(area);
		// setPage stores the page for later getPage calls, and updatePage pushes the layout to the
		// view.
		setPage(getView(),page);
		page.updatePage(getView());
	}
	/**
	 * 重新赋值
	 */
	private void refreshFomulaValue() {
		// The formula arrives as a form custom parameter; when it is empty, the dialog only
		// receives the defaults set in the else branch.
		String formula = (String)getFormCustomParam("formula");
		if (StringUtils.isNotEmpty(formula)) {
			// These defaults are set before parsing, so parameters missing from the formula read
			// as float 0 and org conversion 1. The follow-float list may not exist when floatscope
			// is empty, so a failing write is only logged.
			try {
				setValue(COMBO_ISFLOAT, "0");
			} catch (Throwable t) {
				log.debug(t.toString());
			}
			try {
				setValue(COMBO_OC, "1");
			} catch (Throwable t) {
				log.debug(t.toString());
			}
			try {
				// Any failure below is turned into the invalid-formula error at the end, including
				// a formula that is not a function call and so fails this cast.
				FunctionExpr expr = (FunctionExpr) ExcelFormulaPaserHelper.parse(formula);
				for (Object param : expr.getParameters()) {
					String paramStr = InvestFormulaParseHelper.handelParam(param);
					// Each parameter is split into a dimension short number and a member; anything
					// that does not yield exactly two parts is ignored.
					String[] dim2Mem = VFormula.splitDimAndMemb(paramStr);
					if (dim2Mem.length != 2) {
						continue;
					}
					// RC, FS, ISFLOAT and OC are reserved keys rather than dimensions, so they are
					// handled before the dimension lookup.
					if ("RC".equalsIgnoreCase(dim2Mem[0])) {
						if (!StringUtils.isBlank(dim2Mem[1])) {
							DynamicObjectCollection relaCsls = (DynamicObjectCollection)getModel().getValue(RELA_CSL);
							// RC holds view numbers joined by |, the same form that
							// getRelaCslMembNumber writes. For example, RC with A|B loads the
							// bcm_cslscheme records of this model on the Entity dimension numbered
							// A or B, and appends each one as a row. Numbers with no match are
							// simply not added.
							Arrays.stream(BusinessDataServiceHelper.load("bcm_cslscheme", "id,number,name",
									new QFilter[]{new QFilter(MODEL, "=", getModelId())
											.and("dimension", "=", MemberReader.getDimensionIdByNum(getModelId(), "Entity")),
											new QFilter(NUMBER, "in", dim2Mem[1].split("\\|"))}, null, -1)).forEach(pk -> {
												relaCsls.addNew().set("fbasedataid", pk);
											});
							setValue(RELA_CSL, relaCsls);
						}
						continue;
					} else if ("FS".equalsIgnoreCase(dim2Mem[0])) {
						setValue(COMBO_FSCONFIG, getFsComboKey(dim2Mem[1]));
						continue;
					} else if ("ISFLOAT".equalsIgnoreCase(dim2Mem[0])) {
						// Without floatscope the follow-float list was never created, so the value
						// from the formula is ignored and only 0 is attempted.
						if (CollectionUtil.isEmpty((Collection<String>) getFormCustomParam("floatscope"))) {
							try {
								setValue(COMBO_ISFLOAT, "0");
							} catch (Throwable t) {
								log.debug(t.toString());
							}
							continue;
						}
						setValue(COMBO_ISFLOAT, dim2Mem[1]);
						// Applies the same hide and show as a user change would, so fields in the
						// float scope are hidden when the formula carries 1.
						setEnableByFloatScope(dim2Mem[1]);
						continue;
					} else if ("OC".equalsIgnoreCase(dim2Mem[0])) {
						setValue(COMBO_OC, dim2Mem[1]);
						continue;
					}
					Dimension dim;
					// Short numbers that name no dimension of the model are skipped without error.
					if ((dim = getSctx().getDimensionByShortNum(dim2Mem[0])) == null) {
						continue;
					}
					if ("Entity".equals(dim.getNumber())) {

						// getComboKey returns 1 for HolderOrg, 2 for InvestOrg and 4 for anything
						// else, which is then taken as a concrete member number. For example, a
						// member E100 gives 4: the member is looked up, added to the list as an
						// extra item, and the list is set to E100 itself.
						String valStr = getComboKey(dim2Mem[1]);
						if ("4".equals(valStr)) {
							IDNumberTreeNode node = BcmThreadCache.findMemberByNum(getCurModelNumber(), dim.getNumber(), dim2Mem[1]);
							DynamicObject memeDy = BusinessDataServiceHelper.newDynamicObject(dim.getEntity());
							memeDy.set("id", node.getId());
							memeDy.set(NUMBER, node.getNumber());
							memeDy.set("name", node.getName());
							rebuildComboEdit(COMBO_ORG, memeDy);
							valStr = node.getNumber();
						}
						setValue(COMBO_ORG, valStr);
					}else if ("InternalCompany".equals(dim.getNumber())) {
						String valStr = getComboKey(dim2Mem[1]);
						if ("4".equals(valStr)) {
							IDNumberTreeNode node = BcmThreadCache.findMemberByNum(getCurModelNumber(), dim.getNumber(), dim2Mem[1]);
							DynamicObject memeDy = BusinessDataServiceHelper.newDynamicObject(dim.getEntity());
							memeDy.set("id", node.getId());
							memeDy.set(NUMBER, node.getNumber());
							memeDy.set("name", node.getName());
							rebuildComboEdit(COMBO_IC, memeDy);
							valStr = node.getNumber();
						}
						setValue(COMBO_IC, valStr);
					}else if ("MyCompany".equals(dim.getNumber())) {
						String valStr = getComboKey(dim2Mem[1]);
						if ("4".equals(valStr)) {
							IDNumberTreeNode node = BcmThreadCache.findMemberByNum(getCurModelNumber(), dim.getNumber(), dim2Mem[1]);
							DynamicObject memeDy = BusinessDataServiceHelper.newDynamicObject(dim.getEntity());
							memeDy.set("id", node.getId());
							memeDy.set(NUMBER, node.getNumber());
							memeDy.set("name", node.getName());
							rebuildComboEdit(COMBO_MYORG, memeDy);
							valStr = node.getNumber();
						}
						setValue(COMBO_MYORG, valStr);
					}else if ("Currency".equals(dim.getNumber())) {
						// The currency keywords map to 1 through 5, and anything else gives 7,
						// which is handled as a member number just like the organisation lists.
						String valStr = getCYComboKey(dim2Mem[1]);
						if ("7".equals(valStr)) {
							IDNumberTreeNode node = BcmThreadCache.findMemberByNum(getCurModelNumber(), dim.getNumber(), dim2Mem[1]);
							DynamicObject memeDy = BusinessDataServiceHelper.newDynamicObject(dim.getEntity());
							memeDy.set("id", node.getId());
							memeDy.set(NUMBER, node.getNumber());
							memeDy.set("name", node.getName());
							rebuildComboEdit(COMBO_CURRENCY, memeDy);
							valStr = node.getNumber();
						}
						setValue(COMBO_CURRENCY, valStr);
					}else {
						// Other dimensions go straight into their bcm_ member field. A member
						// number not found in the model leaves the field empty, which confirm then
						// rejects unless the dimension is one of the four optional ones.
						IDNumberTreeNode memeNode = MemberReader.findMemberByNumber(this.getSctx().getModelNumber(), dim.getNumber(), dim2Mem[1]);
						if (memeNode != IDNumberTreeNode.NotFoundTreeNode) {
							DynamicObject o = BusinessDataServiceHelper.newDynamicObject(dim.getEntity());
							o.set("id", memeNode.getId());
							o.set("name", memeNode.getName());
							o.set(NUMBER, memeNode.getNumber());
							this.setValue("bcm_" + dim.getFieldmapped(), o);
						}
					}
				}
			} catch (Exception e1) {
				// The caught exception is not kept; the message shows only the formula text.
				throw new KDBizException(String.format(ResManager.loadKDString("“%s”为无效公式。", "GetJLEntryFormulaPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]), formula));
			}
		} else {
			// For a new formula, org conversion defaults to 1 and fetch position to the
			// direct-superior key 1.
			setValue(COMBO_OC,"1");
			setValue(COMBO_FSCONFIG,getFsComboKey(DIRECT_SUPER));
		}
	}
	/**
	 * 创建边距样式
	 */
	private Style createMarginStyle() {
		Style style = new Style();
		Margin margin = new Margin();
		margin.setTop("1px");
		margin.setLeft("60px");
		margin.setBottom("15px");
		style.setMargin(margin);
		return style;
	}
	
	/**
	 * The model id is read only on the first call; every later call returns the same context.
	 */
	private SchemeContext getSctx() {
		if (this.sctx == null) {
			this.sctx = new SchemeContext(this.getModelId());
		}
		return this.sctx;
	}
	
	/**
	 * 锁定页面
	 */
	private void setEnableLock() {
		// The custom parameter enable equal to C disables the bcm_invvformula control; any other
		// value, or none at all, leaves it editable.
		if(this.getFormCustomParam("enable")!=null) {
			String enableStatus = (String) this.getFormCustomParam("enable");
			if("C".equals(enableStatus)) {
				this.getView().setEnable(false, new String[] {"bcm_invvformula"});
			}
		}
	}
	
	/**
	 * 确认时生成公式并返回父页面
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();

		// Only the confirm operation builds a formula. An empty mandatory dimension throws before
		// anything is returned; otherwise the text is returned and the dialog closes.
		if ("confirm".equals(operateKey)) {
			Collection<String> floatscope = (Collection<String>) this.getFormCustomParam("floatscope");
			String isFloatCombo = "0";
			// The follow-float list is read only when floatscope is non-empty, since only then was
			// it created; otherwise floating stays off.
			if (!CollectionUtil.isEmpty(floatscope)) {
				isFloatCombo = (String) this.getModel().getValue(COMBO_ISFLOAT);
			}
			boolean isFloat = "1".equals(isFloatCombo);
			List<StringExpr> valueList = Lists.newArrayList();
			String val=null;

			for(Dimension dim : this.getSctx().getDimensions()){
				// When floating is chosen, dimensions in the float scope are left out of the
				// formula entirely, matching the fields that setEnableByFloatScope hides.
				if (isFloat && ( floatscope).contains(dim.getNumber())) {
					//勾选了跟随浮动字段，且其范围包括该维度
					continue;
				}
				val=null;
				// The four list-driven dimensions turn the list key back into a keyword or member
				// number; the other dimensions take the number of the member in their bcm_ field.
				if("Entity".equals(dim.getNumber())){
					if(this.getValue("comboorg")!=null)
						val=getComboMembNumber((String)this.getValue("comboorg"));
				}else if("InternalCompany".equals(dim.getNumber())){
					if(this.getValue("comboic")!=null)
						val=getComboMembNumber((String)this.getValue("comboic"));
				}else if("MyCompany".equals(dim.getNumber())){
					if(this.getValue("combomyorg")!=null)
						val=getComboMembNumber((String)this.getValue("combomyorg"));
				}else if("Currency".equals(dim.getNumber())){
					if(this.getValue("combcurrency")!=null)
						val=getCYComboMembNumber((String)this.getValue("combcurrency"));
				}else{
					DynamicObject dyna = this.getModel().getDataEntity().getDynamicObject(("bcm_" + dim.getFieldmapped())); 
					if(dyna!=null)
						val=dyna.getString(NUMBER);
				}
				// An empty Scenario, Year, Period or Process is just omitted; any other empty
				// dimension stops the confirm with a message naming that dimension.
				if (val == null) {
					if ("Scenario".equalsIgnoreCase(dim.getNumber())
							|| "Year".equalsIgnoreCase(dim.getNumber())
							|| "Period".equalsIgnoreCase(dim.getNumber())
							|| "Process".equalsIgnoreCase(dim.getNumber())) {
						continue;
					} else {
						throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "InvVFormulaPlugin_21", FI_BCM_FORMPLUGIN, new Object[0]), dim.getName()));
					}
				}
				// Each dimension is packed with its short number, so arguments follow the
				// getDimensions order and are then followed by FS, OC, RC and ISFLOAT, in that
				// order.
				valueList.add(new StringExpr(VFormulaHandler.packDimAndMemb(dim.getShortnum(), val)));
			}
			//取数位置
			String keyFS = (String)this.getModel().getValue(COMBO_FSCONFIG);
			if(StringUtils.isNotEmpty(keyFS)) {
				valueList.add(new StringExpr(VFormulaHandler.packDimAndMemb("FS", getFSComboMembNumber(keyFS))));
			}

			String keyOC = (String) this.getModel().getValue(COMBO_OC);
			if(StringUtils.isNotEmpty(keyOC)) {
				valueList.add(new StringExpr(VFormulaHandler.packDimAndMemb("OC", keyOC)));
			}

			DynamicObjectCollection rela_Csls = (DynamicObjectCollection) this.getModel().getValue(RELA_CSL);
			if (!CollectionUtil.isEmpty(rela_Csls)) {
				valueList.add(new StringExpr(VFormulaHandler.packDimAndMemb("RC", getRelaCslMembNumber(rela_Csls))));
			}

			// ISFLOAT is written only when its value is 1; refreshFomulaValue reads its absence as
			// 0.
			if (isFloat) {
				valueList.add(new StringExpr(VFormulaHandler.packDimAndMemb("ISFLOAT", "1")));
			}

			// The result is the text of a V function whose arguments are the packed strings. For
			// example, organisation key 1 without draft contributes the argument that
			// packDimAndMemb builds from the Entity short number and HolderOrg.
			this.getView().returnDataToParent(InvestFormulaParseHelper.createFunctionExpr("V", valueList.toArray()).toString());
			this.getView().close();
		}
	}

	/**
	 * Joins the selected view numbers with |, so A and B give A|B, the form that
	 * refreshFomulaValue splits when it reads RC back.
	 */
	private String getRelaCslMembNumber(DynamicObjectCollection relaCsls) {
		StringJoiner joiner = new StringJoiner("|");
		relaCsls.forEach(relaCsl -> {
			joiner.add(relaCsl.getString("fbasedataid.number"));
		});
		return joiner.toString();
	}

	/**
	 * Inverse of getFsComboKey: keys 1 and 2 become the fetch-type codes, prefixed with $ in draft
	 * mode, and any other key is returned unchanged.
	 */
	private String getFSComboMembNumber(String key) {
		String prefix = "";//草稿状态下添加前缀$
		if (Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(IS_DRAFT))) {
			prefix = PRE_FIX;
		}
		switch (key){
		case "1":
			return prefix+InvFsfetchType.DIRECT_SUPER.getCode();
		case "2":
			return prefix+InvFsfetchType.COMMON_PARENT.getCode();
		default:
			return key;
		}
	}

	/**
	 * Inverse of getComboKey for the organisation lists. Key 1 gives HolderOrg and 2 gives
	 * InvestOrg, each prefixed with $ in draft mode, for example $InvestOrg. Any other value is a
	 * member number added to the list and is returned unchanged.
	 */
	private String getComboMembNumber(String key) {
		String prefix = "";//草稿状态下添加前缀$
		if (Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(IS_DRAFT))) {
			prefix = PRE_FIX;
		}
		switch (key){
		case "1":
			return prefix+"HolderOrg";
		case "2":
			return prefix+"InvestOrg";
		default:
			return key;
		}
	}


	/**
	 * Currency counterpart: keys 1 to 5 give the five currency keywords, prefixed in draft mode.
	 * Any other value, such as a member number added by rebuildComboEdit, is returned unchanged.
	 */
	private String getCYComboMembNumber(String key) {
		String prefix = "";//草稿状态下添加前缀$
		if (Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(IS_DRAFT))) {
			prefix = PRE_FIX;
		}
		switch (key){
		case "1":
			return prefix + "HOLDERORGEC";
		case "2":
			return prefix + "HOLDERORGPC";
		case "3":
			return prefix + "INVESTORGEC";
		case "4":
			return prefix + "INVESTORGPC";
		case "5":
			return prefix + "COMMONORGEC";
		default:
			return key;
		}
	}
	
	/**
	 * Maps a formula member to an organisation list key, and null gives 4. A leading $ is stripped
	 * only in draft mode, so $HolderOrg gives 1 when is_draft is true but 4 otherwise, and the
	 * caller then treats $HolderOrg as a member number.
	 */
	private String getComboKey(String key){
		if (key == null) {
			//直接返回成员
			return "4";
		}
		if (key.startsWith(PRE_FIX) && Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(IS_DRAFT))) {
			key = key.substring(1);
		}
		switch (key){
			case "InvestOrg":
			return "2";
			case "HolderOrg":
			return "1";
			default:
			return "4";
			}
			}

	/**
	 * Currency version of the same scheme: the five keywords give 1 to 5, null gives 5, and
	 * anything else gives 7, which marks a concrete member.
	 */
	private String getCYComboKey(String key) {
		if (key == null) {
			return "5";
		}
		if (key.startsWith(PRE_FIX) && Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(IS_DRAFT))) {
			key = key.substring(1);
		}
		switch (key) {
			case "HOLDERORGEC":
				return "1";
			case "HOLDERORGPC":
				return "2";
			case "INVESTORGEC":
				return "3";
			case "INVESTORGPC":
				return "4";
			case "COMMONORGEC":
				return "5";
			default:
				return "7";
		}
	}

	/**
	 * Returns an empty string for null or for any text other than the two fetch keywords, so an
	 * unknown FS value leaves the fetch-position list blank; it also supplies the item values used
	 * in getComboItems.
	 */
	private String getFsComboKey(String key) {
		if (key == null) {
			return "";
		}
		if (key.startsWith(PRE_FIX) && Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(IS_DRAFT))) {
			key = key.substring(1);
		}
		switch (key){
			case DIRECT_SUPER:
				return "1";
			case COMMON_PARENT:
				return "2";
			default:
				return "";
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// Only the seven choice lists are handled here; member fields and the related-view field
		// are ignored.
		if (comboKeyToName.containsKey(propertyName)) {
			String value = (String)e.getChangeSet()[0].getNewValue();//存数字，新值
			String oldValue = (String)e.getChangeSet()[0].getOldValue();//旧值

			// Every list change overwrites oldkey, so it holds the value from just before the
			// latest change; closedCallBack uses it to undo a cancelled member pick.
			this.getPageCache().put("oldkey", oldValue);

			switch (propertyName){
			case COMBO_CURRENCY:
				// Currency value 6, and value 3 in any of the three organisation lists, open a
				// single-member picker for the matching dimension, keyed by the property name;
				// closedCallBack then matches the action id against the same list names.
				if ("6".equals(value)) {
					//成员选择
					long dimId = getSctx().getDimensionByNumber("Currency").getId();
					BasedataEditSingleMemberF7 sf7 =SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dimId, propertyName,
							this, false,SingleF7TypeEnum.COMMON);
					// The callback class name is set so that the picker's close event reaches this
					// plugin's closedCallBack.
					sf7.setCallBackClassName(this.getClass().getName());
					sf7.click();
				}
				break;
			case COMBO_IC:
				if ("3".equals(value)) {
					//成员选择
					long dimId = getSctx().getDimensionByNumber("InternalCompany").getId();
					BasedataEditSingleMemberF7 sf7 =SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dimId, propertyName,
							this, false,SingleF7TypeEnum.COMMON);
					sf7.setCallBackClassName(this.getClass().getName());
					sf7.click();
				}
				break;
			case COMBO_ORG:
				if ("3".equals(value)) {
					//成员选择
					long dimId = getSctx().getDimensionByNumber("Entity").getId();
					BasedataEditSingleMemberF7 sf7 =SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dimId, propertyName,
							this, false,SingleF7TypeEnum.COMMON);
					sf7.setCallBackClassName(this.getClass().getName());
					sf7.click();
				}
				break;
			case COMBO_MYORG:
				if ("3".equals(value)) {
					//成员选择
					long dimId = getSctx().getDimensionByNumber("MyCompany").getId();
					BasedataEditSingleMemberF7 sf7 =SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dimId, propertyName,
							this, false,SingleF7TypeEnum.COMMON);
					sf7.setCallBackClassName(this.getClass().getName());
					sf7.click();
				}
				break;
			// Toggling follow-float immediately hides or shows the float-scope fields.
			case COMBO_ISFLOAT:
				setEnableByFloatScope(value);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Hides each field named in floatscope when isFloat is 1 and shows it for any other value.
	 * InternalCompany and MyCompany map to their lists, and other names map to their bcm_ member
	 * field. A failure for one scope is logged and the loop continues.
	 */
	private void setEnableByFloatScope(String isFloat) {
		Collection<String> floatscope = (Collection<String>) this.getFormCustomParam("floatscope");
		if (!CollectionUtil.isEmpty(floatscope)) {
			floatscope.forEach(scope -> {
				if ("InternalCompany".equalsIgnoreCase(scope)) {
					this.getView().setVisible(!"1".equals(isFloat), COMBO_IC);
				} else if ("MyCompany".equalsIgnoreCase(scope)) {
					this.getView().setVisible(!"1".equals(isFloat), COMBO_MYORG);
				} else {
					// A scope name that is not a dimension of the model is skipped.
					Dimension dimension = this.getSctx().getDimensionByNumber(scope);
					try {
						if (dimension != null) {
							this.getView().setVisible(!"1".equals(isFloat), "bcm_" + dimension.getFieldmapped(), dimension.getEntity());
						}
					} catch (Throwable t) {
						log.error(t);
					}
				}
			});
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		//处理弹框对应的返回
		String actionId = e.getActionId();
		// A null return means the picker was cancelled, so the list goes back to the value cached
		// in propertyChanged and the cache entry is removed.
		if (comboKeyToName.containsKey(actionId)) {
			if (e.getReturnData() == null) {
				this.setValue(actionId, this.getPageCache().get("oldkey"));
				this.getPageCache().remove("oldkey");
			} else {
				// The chosen member becomes an extra list item and is then selected by its number,
				// which afterDoOperation passes through unchanged.
				DynamicObject dy = (DynamicObject)e.getReturnData();
				rebuildComboEdit(actionId, dy);
				setValue(actionId, dy.getString(NUMBER));
			}
		}
	}
	/**
	 * 用选中的成员重建下拉框选项
	 * @param sign
	 * @param dy 成员
	 */
	private void rebuildComboEdit(String sign,DynamicObject dy) {
		// Takes the page saved by createSingleF7Area, replaces the items of the list with this
		// sign, and redraws it. Because the item list is rebuilt from scratch, only the latest
		// member item is kept. Margins are set again on every element before setPage and
		// updatePage push the page.
		Page page=getPage(getView());
		ComboEditElement computeTypeElement =  (ComboEditElement)(page.findElementBySign(sign));
		computeTypeElement.setItems(getComboItems(dy, sign));
		page.getAreaList().forEach(area ->{
			area.getElementListList().forEach(element ->{
				element.setStyle(createMarginStyle());
			});
		});
		setPage(getView(),page);
		page.updatePage(getView());
	}

	/**
	 * Builds the items for a list key. Currency gets six currency choices, isfloat and oc get 0
	 * and 1, fsconfig gets 1 and 2, and every other key, meaning the organisation lists, gets
	 * three organisation choices. For currency and organisation lists, a non-null member is
	 * appended with its number as the value, so the list can show a member number.
	 */
	private List<ComboItem> getComboItems(DynamicObject dy, String key) {
		List<ComboItem> comboItems = new ArrayList<>(16);
		if (COMBO_CURRENCY.equals(key)) {
			comboItems.add(new ComboItem(new LocaleString(InvCurrencyType.HOLDEREC.getDesc()), InvCurrencyType.HOLDEREC.getType()));
			comboItems.add(new ComboItem(new LocaleString(InvCurrencyType.HOLDERPC.getDesc()), InvCurrencyType.HOLDERPC.getType()));
			comboItems.add(new ComboItem(new LocaleString(InvCurrencyType.SHAREHOLDEREC.getDesc()), InvCurrencyType.SHAREHOLDEREC.getType()));
			comboItems.add(new ComboItem(new LocaleString(InvCurrencyType.SHAREHOLDERPC.getDesc()), InvCurrencyType.SHAREHOLDERPC.getType()));
			comboItems.add(new ComboItem(new LocaleString(InvCurrencyType.COMMONFATHEREC.getDesc()), InvCurrencyType.COMMONFATHEREC.getType()));
			comboItems.add(new ComboItem(new LocaleString(InvCurrencyType.MEMBER.getDesc()), InvCurrencyType.MEMBER.getType()));
			if (dy != null) {
				comboItems.add(new ComboItem(null, new LocaleString(dy.getString("name")), dy.getString(NUMBER), false));
			}
		} else if (COMBO_ISFLOAT.equals(key)) {
			comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("否", "InvVFormulaPlugin_23", FI_BCM_FORMPLUGIN, new Object[0])), "0"));
			comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("是", "InvVFormulaPlugin_24", FI_BCM_FORMPLUGIN, new Object[0])), "1"));
		} else if (COMBO_OC.equals(key)) {
			comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("否", "InvVFormulaPlugin_23", FI_BCM_FORMPLUGIN, new Object[0])), "0"));
			comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("是", "InvVFormulaPlugin_24", FI_BCM_FORMPLUGIN, new Object[0])), "1"));
		} else if (COMBO_FSCONFIG.equals(key)) {
			comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("直接上级", "InvVFormulaPlugin_19", FI_BCM_FORMPLUGIN, new Object[0])), getFsComboKey(DIRECT_SUPER)));
			comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("共同父级", "InvVFormulaPlugin_20", FI_BCM_FORMPLUGIN, new Object[0])), getFsComboKey(COMMON_PARENT)));
		} else {
			comboItems.add(new ComboItem(new LocaleString(InvOrgType.HOLDER.getDesc()), InvOrgType.HOLDER.getType()));
			comboItems.add(new ComboItem(new LocaleString(InvOrgType.INVESTORG.getDesc()), InvOrgType.INVESTORG.getType()));
			comboItems.add(new ComboItem(new LocaleString(InvOrgType.MEMBER.getDesc()), InvOrgType.MEMBER.getType()));
			if (dy != null) {
				comboItems.add(new ComboItem(null, new LocaleString(dy.getString("name")), dy.getString(NUMBER), false));
			}
		}
		return comboItems;
	}
}
