/*
 * Backs a dialog that builds or edits a GETJLENTRY formula. When new data is created it lays out a
 * page of member pickers: a merge node, one field per scheme dimension, and merge-scope and
 * compute-type combos. If a "formula" custom parameter was passed in, it then parses that formula
 * and fills the fields back. Pickers are created on demand in onGetControl for every "bcm_" key
 * and are filtered to the current model when opened. On "confirm" the chosen values are
 * reassembled into a GETJLENTRY expression string and returned to the parent view; the scheme
 * context cached in sctx is shared by every step.
 */
package kd.fi.bcm.formplugin.adjust;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.formula.calculate.adjust.GetJLEntryCalculate;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class GetJLEntryFormulaPlugin extends AbstractBaseFormPlugin implements DynamicPage,
		SingleMemberF7Util.ISingleMemberF7Handle {

	/**
	 * Built on first use by getSctx from the model id, then reused for the life of the form.
	 */
	private SchemeContext sctx;

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String ctrlKey = e.getKey();
		// Only fields whose keys carry this prefix get a single-member picker; other keys are left
		// to the superclass.
		if (ctrlKey.startsWith("bcm_")) {
			String dimKey = ctrlKey.replace("bcm_", "");
			// The merge field picks entity members, so "merge" maps to the Entity dimension; any
			// other key uses its suffix as the dimension number, e.g. "bcm_account" looks up
			// "account".
			Dimension dim = this.getSctx().getDimensionByNumber("merge".equals(dimKey) ? "Entity" : dimKey);
			// When no dimension matches the key, no control is set.
			if (dim != null) {
				BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(),
						Long.valueOf(this.getModelId()), dim.getId(), ctrlKey, this, false,
						SingleF7TypeEnum.COMMON);
				sf7.setF7title(ResManager.loadKDString("成员选择", "GetJLEntryFormulaPlugin_1", "fi-bcm-formplugin",
						new Object[0]));
				sf7.setDisplayAllFyOrPeriodMemb(true);
				sf7.addBeforeF7SelectListener(this);
				e.setControl(sf7);
			}
		}
	}
	
	@Override
	public void beforeSingleMemberF7Select(BeforeF7SelectEvent e) {
		Object source = e.getSource();
		// Limits the picker's members to the current model.
		if (source instanceof BasedataEditSingleMemberF7) {
			((BasedataEditSingleMemberF7) source)
					.setCustomFilter(new QFilter("model", "=", Long.valueOf(this.getModelId())));
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		if (e.getSource() instanceof BasedataEditSingleMemberF7) {
			BasedataEditSingleMemberF7 sf7 = (BasedataEditSingleMemberF7) e.getSource();
			// Every single-member picker is filtered to the current model; pickers on
			// bcm_userdefinedmembertree are also narrowed to the picker's own dimension id.
			e.getCustomQFilters().add(new QFilter("model.id", "=", Long.valueOf(this.getModelId())));
			if ("bcm_userdefinedmembertree".equals(sf7.getEntity())) {
				e.getCustomQFilters().add(new QFilter("dimension.id", "=", sf7.getDimId()));
			}

		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Order matters: the fields must exist on the page before refreshFomulaValue writes values
		// into them.
		this.createSingleF7Area();
		this.refreshFomulaValue();
	}

	/**
	 * 成员选择布局
	 */
	private void createSingleF7Area() {
		// Every element below goes into the "membfieldpanel" panel.
		Area area = new Area("membfieldpanel");
		BaseEditElement mergeElement = new BaseEditElement(ResManager.loadKDString("合并节点", "GetJLEntryFormulaPlugin_2", "fi-bcm-formplugin", new Object[0]), "bcm_merge", "bcm_entitymembertree");
		mergeElement.getStyle().setMargin(this.createMarginStyle());
		mergeElement.setDisplayProp("number,name");
		
		area.addElement(mergeElement);
		
		// Merge scope offers the two RangeEnum values VALUE_10 and VALUE_110 and is optional.
		ComboEditElement mergeScopeElement = new ComboEditElement("mergescope", ResManager.loadKDString("合并范围", "GetJLEntryFormulaPlugin_3", "fi-bcm-formplugin", new Object[0]), Lists.newArrayList());
		mergeScopeElement.getStyle().setMargin(this.createMarginStyle());
		mergeScopeElement.getItems().add(new ComboItem(new LocaleString(RangeEnum.VALUE_10.getName()), RangeEnum.VALUE_10.getNumber()));
		mergeScopeElement.getItems().add(new ComboItem(new LocaleString(RangeEnum.VALUE_110.getName()), RangeEnum.VALUE_110.getNumber()));
		mergeScopeElement.setMustinput(Boolean.FALSE);
		area.addElement(mergeScopeElement);
		
		// Adds one picker per scheme dimension, keyed "bcm_" plus the lower-cased dimension
		// number, which is the key onGetControl resolves back to the dimension.
		for (Dimension p : this.getSctx().getDimensions()) {
			BaseEditElement dimElement = new BaseEditElement(p.getName(),
					"bcm_" + p.getNumber().toLowerCase(), p.getEntity());
			dimElement.getStyle().setMargin(this.createMarginStyle());
			dimElement.setDisplayProp("number,name");
			dimElement.setNumber(p.getNumber());
			// Entity, Scenario, Year and Period are optional; every other dimension must be
			// filled.
			if ("Entity".equals(p.getNumber()) || "Scenario".equals(p.getNumber())
					|| "Year".equals(p.getNumber()) || "Period".equals(p.getNumber())) {
				dimElement.setMustInput(Boolean.FALSE);
			} else {
				dimElement.setMustInput(Boolean.TRUE);
			}
			area.addElement(dimElement);
		}
		ComboEditElement computeTypeElement = new ComboEditElement("computetype", ResManager.loadKDString("计算方式", "GetJLEntryFormulaPlugin_8", "fi-bcm-formplugin", new Object[0]), Lists.newArrayList());
		computeTypeElement.getStyle().setMargin(this.createMarginStyle());
		// The stored values are "-" for audited, "0" for non-audited and "1" for no distinction;
		// "-" is also used when a loaded formula gives no compute type.
		computeTypeElement.getItems().add(new ComboItem(new LocaleString(ResManager.loadKDString("已审核", "GetJLEntryFormulaPlugin_4", "fi-bcm-formplugin", new Object[0])), "-"));
		computeTypeElement.getItems().add(new ComboItem(new LocaleString(ResManager.loadKDString("非审核", "GetJLEntryFormulaPlugin_5", "fi-bcm-formplugin", new Object[0])), "0"));
		computeTypeElement.getItems().add(new ComboItem(new LocaleString(ResManager.loadKDString("不区分", "GetJLEntryFormulaPlugin_7", "fi-bcm-formplugin", new Object[0])), "1"));
		computeTypeElement.setMustinput(Boolean.FALSE);
		area.addElement(computeTypeElement);
		
		// Puts every label above its field at full width.
		area.getElementListList().forEach(p -> {
			p.setLabelDirection("v");
			p.setLabelWidth(new LocaleString("100%"));
		});

		Page page = new Page();
		page.addArea(area);
		// The page is registered on the view before updatePage renders it.
		setPage(this.getView(), page);
		page.updatePage(this.getView());
	}

	/**
	 * 根据公式，回填维度字段值
	 */
	private void refreshFomulaValue() {
		// This parameter is absent for a new formula, and then every field stays empty.
		String formula = (String) this.getFormCustomParam("formula");
		if (formula != null) {
			try {
				// Parameter positions come from GetJLEntryCalculate.indexMap, using the keys
				// merge, mergescope, dimensionMem and computetype.
				FunctionExpr expr = (FunctionExpr) ExcelFormulaPaserHelper.parse(formula);
				String mergeNum = AdjustFormulaParseHelper.handelParam(expr.getParameters()
						.get(GetJLEntryCalculate.indexMap.get("merge")));
				IDNumberTreeNode memeNode = MemberReader.findEntityMemberByNum(getSctx().getModelNumber(), mergeNum);
				// An unknown merge number leaves the merge field blank instead of failing.
				if (memeNode != IDNumberTreeNode.NotFoundTreeNode) {
					DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
					o.set("id", memeNode.getId());
					o.set("name", memeNode.getName());
					o.set("number", memeNode.getNumber());
					this.setValue("bcm_merge", o);
				}
				
				this.setValue("mergescope",
						AdjustFormulaParseHelper.handelParam(expr.getParameters()
								.get(GetJLEntryCalculate.indexMap.get("mergescope"))));
				
				// dimensionMem is a comma-separated list of shortnumber.member items, which is the
				// same shape createDimensionStr produces.
				String dimensionField = AdjustFormulaParseHelper.handelParam(expr.getParameters()
						.get(GetJLEntryCalculate.indexMap.get("dimensionMem")));
				
				for (String itemStr : dimensionField.split(",")) {
					String[] dimFieldPath = GetJLEntryFormula.splitDimAndMemb(itemStr);
					// Items that do not split into exactly a dimension and a member are skipped.
					if (dimFieldPath.length == 2) {
						Dimension dim = this.getSctx().getDimensionByShortNum(dimFieldPath[0]);
						IDNumberTreeNode dimNode = MemberReader.findMemberByNumber(getSctx().getModelNumber(),
								dim.getNumber(), AdjustFormulaParseHelper.handelParam(dimFieldPath[1]));
						// Members that are not found, and the $Cur member, are left unfilled.
						if (dimNode != IDNumberTreeNode.NotFoundTreeNode && !"$Cur".equalsIgnoreCase(dimNode.getNumber())) {
							DynamicObject o = BusinessDataServiceHelper.newDynamicObject(dim.getEntity());
							o.set("id", dimNode.getId());
							o.set("name", dimNode.getName());
							o.set("number", dimNode.getNumber());
							this.setValue("bcm_" + dim.getNumber().toLowerCase(), o);
						}
					}
				}
				String computetype = AdjustFormulaParseHelper.handelParam(expr.getParameters()
						.get(GetJLEntryCalculate.indexMap.get("computetype")));
				this.setValue("computetype", StringUtils.isEmpty(computetype) ? "-" : computetype);
			} catch (Exception e1) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("“%s”为无效公式。", "GetJLEntryFormulaPlugin_6", "fi-bcm-formplugin", new Object[0]), formula));
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String oprtId = args.getOperateKey();
		// Arguments are built in this order: merge number, merge scope, dimension string, compute
		// type. A null value becomes an empty string.
		if ("confirm".equals(oprtId)) {
			DynamicObject mergeDy = this.getModel().getDataEntity().getDynamicObject("bcm_merge");
			String mergeNum = mergeDy == null ? "" : mergeDy.getString("number");
			Object mergeScope = this.getModel().getValue("mergescope");
			Object computetype = this.getModel().getValue("computetype");
			getView().returnDataToParent(InvestFormulaParseHelper.createFunctionExpr("GETJLENTRY",
					new Object[] { new StringExpr(mergeNum), new StringExpr(mergeScope == null ? "" : mergeScope.toString()),new StringExpr(this.createDimensionStr()),
							new StringExpr(computetype == null ? "" : computetype.toString()) }).toString());
		}
		// The view closes after every operation, not only after confirm.
		this.getView().close();
	}

	/**
	 * 自定义维度字段表达式拼装
	 */
	private String createDimensionStr() {
		// Returns an empty string when no dimension field is filled.
		StringJoiner sb = new StringJoiner(",");
		for (Dimension dim : getSctx().getDimensions()) {
			DynamicObject dyna = this.getModel().getDataEntity().getDynamicObject("bcm_" + dim.getNumber().toLowerCase());
			if (dyna != null) {
				String memeNum = dyna.getString("number");
				// A member number containing a dot is bracketed so the dot after the short number
				// stays the only separator, e.g. a.b becomes [a.b].
				if (memeNum.contains(".")) {
					memeNum = "[" + memeNum + "]";
				}
				// The short number is the dimension's, giving items such as shortnumber.member.
				sb.add(dim.getShortnum() + '.' + memeNum);
			}
		}
		return sb.toString();
	}

	/**
	 * 布局上间隔5px，左边距60px
	 */
	private Margin createMarginStyle() {
		Margin margin = new Margin();
		// Gives every element 5px above it and indents it 60px from the left.
		margin.setTop("5px");
		margin.setLeft("60px");
		return margin;
	}

	private SchemeContext getSctx() {
		// The context is created on the first call from getModelId and cached in sctx for all
		// later calls.
		if (this.sctx == null) {
			this.sctx = new SchemeContext(getModelId());
		}
		return sctx;
	}

}
