package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;
import kd.fi.bcm.business.adjust.util.AdjustTemplateHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.adjust.AdjustTemplateControlEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.invest.sheet.formula.InvestFormulaRegisterHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.UserObject;

import org.apache.poi.util.StringUtil;

/**
 * description: 报表调整表模板编辑插件类
 */
public class RptAdjustTemplateEditPlugin extends AbstractAdjustBasePlugin
		implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle, MainPage {
	private RptAdjustTemplateModel rptAdjustTemplateModel;
	private static final String[] formulaNumbers = { "acct","acctcf", "acctage", "v", "bn", "getjlentry","excrate" };

	@Override
	protected ISpreadAction getSpreadDataModelService() {
		return new SpreadDataModel(this);
	}

	/**
	 * 保存模板
	 */
	public void actionSave(String modelSerial) {
		try (TXHandle tx = TX.required()) {
			try {
				AdjustModelBuildServiceHelper.repairSpreadMangerByJson(getSpreadModel(), modelSerial);
				// The form values are copied into the template model only after the spread layout
				// has been rebuilt from the submitted JSON, so the model is complete before it is
				// turned into a data object.
				getRptAdjustTemplateModel().setJournaltype(Integer.parseInt(getModel().getValue("journaltype").toString()));
				getRptAdjustTemplateModel().setName(getValue("name").toString());
				// The checkbox is inverted: when it is ticked, the template does not apply the
				// rate conversion schemes.
				getRptAdjustTemplateModel().setApplyRateCvtSetSchemes(!(Boolean)getValue("isupdaterate"));
				getRptAdjustTemplateModel().setNumber(getValue("number").toString());
				getRptAdjustTemplateModel().setBalancetype(Integer.parseInt(getModel().getValue("balancetype").toString()));
				getRptAdjustTemplateModel().setLinkCreateType(getModel().getValue("linkcreatetype").toString());
				// A template with no adjust catalog is stored with catalog id 0.
				getRptAdjustTemplateModel().setAdjustCatalogId(getModel().getValue("adjustcatalog") == null ? 0l : ((DynamicObject) getModel().getValue("adjustcatalog")).getLong("id"));
				if (getValue("description") != null) {
					getRptAdjustTemplateModel().setDescription(getModel().getValue("description").toString());
				}
				RptAdjustTemplateModel rptAdjustTemplateModel = getRptAdjustTemplateModel();
				// Every save gives every entry a new id, because an existing template row is
				// deleted and written again. Entries without a member get an empty Member.
				rptAdjustTemplateModel.getCommDimensionEntries().forEach(e->{
					e.setId(GlobalIdUtil.genGlobalLongId());
					if (e.getMember() == null) {
						e.setMember(new Member());
					}
				});
				rptAdjustTemplateModel.getSpreadDimensionEntries().forEach(e->e.setId(GlobalIdUtil.genGlobalLongId()));
				long groupId = getRptAdjustTemplateModel().getGroup();
				DynamicObject dy = rptAdjustTemplateModel.genDynamicObject();
				PaperTemplateHelper.buildTemplateEffectDate(rptAdjustTemplateModel.getEffectiveData(),dy);
				dy.set("adjustcatalog", getModel().getValue("adjustcatalog"));
				dy.set("executeorder", getFormCustomParam("executeorder", 99999));
				dy.set("spreadjson", modelSerial);
				dy.set("data",getSpreadModelSerial());
				DynamicObject permclass= (DynamicObject) getModel().getValue("permclass");
				dy.set("permclass", permclass);
				// All control fields except the execute order are copied from the form as they
				// are. The execute order is set separately below.
				Arrays.stream(AdjustTemplateControlEnum.values())
						.filter(e -> e != AdjustTemplateControlEnum.EXECUTEORDER)
						.forEach(e -> dy.set(e.getNumber(), getModel().getValue(e.getNumber())));
				long id = getRptAdjustTemplateModel().getId();
				// If no stored row has this id, the save is treated as a create, so a new id, the
				// creator and the create time are assigned.
				if (!QueryServiceHelper.exists("bcm_papertemplate", id)) {
					id = GlobalIdUtil.genGlobalLongId();
					getRptAdjustTemplateModel().setId(id);
					getRptAdjustTemplateModel().setCreatorId(RequestContext.getOrCreate().getCurrUserId());
					getRptAdjustTemplateModel().setCreateTime(TimeServiceHelper.now());
					dy.set("id", id);
					dy.set("creator", getRptAdjustTemplateModel().getCreatorId());
					dy.set("createtime", getRptAdjustTemplateModel().getCreateTime());
				} else {
					// An existing template is replaced by deleting it and saving it again under
					// the same id. Both steps run inside this transaction, so a failure rolls back
					// the delete too.
					DeleteServiceHelper.delete(dy.getDataEntityType().getName(), new QFilter[] { new QFilter("id", "=", id) });
				}
				// The stored execute order comes from the page cache, or 99999 when nothing is
				// cached. It overwrites the value set earlier from the form parameter.
				dy.set("executeorder", getTmplExecuteOrder());
				dy.set("modifytime", TimeServiceHelper.now());
				dy.set("modifier",RequestContext.getOrCreate().getCurrUserId());
				SaveServiceHelper.save(new DynamicObject[] { dy });
				// 清除报表可见性缓存，保存业务场景、权限方案
				PaperTemplateHelper.saveTmplScene(getRptAdjustTemplateModel().getModelId(),PaperTemplateTypeEnum.PRTADJUST, groupId,
						(List)getRptAdjustTemplateModel().getTmplScene().get("items"));
				PermClassEntityHelper.savePermClassAndLog(dy, getModelId(), getBizAppId(), DataPermLogMultiLangEnum.DistributeObject_ADJUST_COMMON_TEMPLATE);
				AdjustTemplateHelper.clearAllSceneTemplateCache(getModelId());
				getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "RptAdjustTemplateEditPlugin_41", "fi-bcm-formplugin", new Object[0]));
			} catch (Exception e) {
				// Any failure, including in scene, permission or cache steps, rolls back the whole
				// save and is reported with the full exception text.
				tx.markRollback();
				throw new KDBizException(ThrowableHelper.toString(e));
			}
		}
		// These steps run only after the transaction completes without an exception.
		setModifyStatus(false);
		cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
		preSaveClose();
		destory();
	}
	/**
	 * The cached order string must be a valid decimal, because new BigDecimal throws on anything
	 * else.
	 */
	private BigDecimal getTmplExecuteOrder(){
		String order = getPageCache().get("rptadjust_execute_order");
		if (order != null) {
			return new BigDecimal(order);
		}
		return new BigDecimal("99999");
	}

	/**
	 * Only cells bound to the account member tree trigger this. Header row 0 is scanned, and for
	 * each column whose header carries an entity and at least one dimension, the cell in the
	 * changed row is aligned with the members tied to the account. The model is cached and marked
	 * modified even for other cells.
	 */
	private void accDimChanged(Cell newCell) {
		UserObject userObject = newCell.getUserObject();
		String entitysign = (String) userObject.get("entitysign");// 取单元格默认实体
		// 1 选择科目自动选择相关维度成员
		if ("bcm_accountmembertree".equals(entitysign)) {
			Long accId = (Long) userObject.get("membid");// 科目id
			// 获取当前科目相关维度
			Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithCache(accId, getModelId(), getPageCache());
			Sheet sheet = getEffectiveSheet();

			int maxCol = sheet.getMaxColumnCount();
			int row = newCell.getRow();
			for (int col = 0; col < maxCol; col++) {
				Cell headCell = sheet.getCell(0, col);
				// 标题行单元格如果是成员单元格，取其所关联的实体标识
				String entityId = (String) headCell.getUserObject("entitysign");
				if (entityId == null) {
					continue;
				}
				List<IDimension> dimensions = headCell.getDimensions();
				if (dimensions == null || dimensions.size() <= 0) {
					continue;
				}
				IDimension dimension = headCell.getDimension(0);
				String number = dimension.getNumber();
				Collection<Long> dimIds = accountDimValMap.get(number);
				if (dimIds != null) {
					Cell dimCell = sheet.getCell(row, col);
					// 按当前科目相关的维度成员更新当前行该列的单元格
					updateCell(dimension, dimCell, entityId, dimIds);
				}
			}

		}

		cacheSpreadModel();
		setModifyStatus(true);
	}

	/**
	 * If exactly one leaf member matches, it is written into the cell. With zero or several
	 * matches, the cell keeps its current member only if that member is among the allowed ids;
	 * otherwise it is cleared.
	 */
	private void updateCell(IDimension dimension, Cell cell, String entityId, Collection<Long> dimId) {
		QFilter q1 = new QFilter("id", "in", dimId);
		QFilter q2 = new QFilter("isleaf", "=", "1");

		DynamicObjectCollection dync = QueryServiceHelper.query(entityId, "id,name,number,isleaf",
				new QFilter[] { q1, q2 });
		if (dync.size() ==1) {
			DynamicObject dyn = dync.get(0);
			kd.fi.bcm.business.template.model.Dimension dimCopy = new kd.fi.bcm.business.template.model.Dimension();
			dimCopy.setName(dimension.getName());
			dimCopy.setNumber(dimension.getNumber());
			dimCopy.setShortNumber(dimension.getUqCode());
			dimCopy.setMemberEntityNumber(entityId);
			// The old members and dimensions are removed first, so the new member does not sit
			// beside stale ones.
			cell.clearMembersOfUserObject();
			cell.getDimensions().clear();
			AdjustModelBuildServiceHelper.setDimensionCellValue(getModelId(), getAdjustSheetHandler(), cell.getRow(),cell.getCol(), dimCopy, dyn.getLong("id"));
		} else {
			if (cell != null && cell.getUserObject() != null) {
				UserObject userObject = cell.getUserObject();
				Long membid = (Long) userObject.get("membid");
				if (!dimId.contains(membid)) {
					cell = getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
					cell.clearMembersOfUserObject();
					cell.getDimensions().clear();
				}
			}
		}
	}

	/**
	 * 是否是新增状态
	 * 
	 */
	protected boolean isAddNew() {
		// A form opened in ADDNEW status but given a template_id does not count as new.
		return OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())
				&& this.getFormCustomParam("template_id") == null;
	}

	@Override
	public void beforeSingleMemberF7Select(BeforeF7SelectEvent arg0) {
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent arg0) {
		super.beforeF7Select(arg0);
		String key = arg0.getProperty().getName();
		if ("bcm_audittrialmembertree_audittrail".equalsIgnoreCase(key)) {
			QFilter qf = new QFilter("model", "=", getAdjustModel().getModelId());
			qf.and("isleaf", "=", "1");
			qf.and("datasource", "=", "3");// 只获取提交数据源的审计试算账
			qf.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
			// The filter list may be absent, so it is created before the filter is added.
			if (arg0.getCustomQFilters() == null) {
				arg0.setCustomQFilters(new ArrayList<QFilter>());
			}
			arg0.getCustomQFilters().add(qf);
		}else if (key.startsWith("bcm_userdefinedmembertree")){
			// The dimension id is looked up in the cached F7 map, using the dimension number taken
			// from the field key.
			Map<String,Object> f7map = SerializationUtils.fromJsonString(getPageCache().get("f7KeyValueMap"), Map.class);
			Long dimId=Long.parseLong(String.valueOf(f7map.get(splitDimNumByF7key(key))));
			arg0.getCustomQFilters().add(new QFilter("dimension.id","=",dimId));
		}
		// This check is separate from the branches above and applies to the company member F7 as
		// well.
		if ("bcm_mycompanymembertree_mycompany".equals(key)) {
			BasedataEditSingleMemberF7 source = (BasedataEditSingleMemberF7) arg0.getSource();
			source.setSystemVariables(SystemVarsEnum.getAdjustVars());
		}

	}
	@Override
	public void showFormulaPanel(int row, int col) {
		// Only a single selected cell can receive a formula.
		if (getSpreadSelector().getSelections() != null && getSpreadSelector().getSelections().size() > 1) {
			getView().showTipNotification(ResManager.loadKDString("请选择单个单元格。", "RptAdjustTemplateEditPlugin_42", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (this.getEffectiveSheet() == null || row < 0 || col < 0) {
			return;
		}
		Cell cell = this.getEffectiveSheet().getCell(row, col);
		if (!checkCanAddFormula(row, col)) {
			return;
		}
		String formula = cell.getFormula();

		if (StringUtils.isEmpty(formula)) {
			showFormulaList(formula);
		} else {
			try {
				// Invisible control and format characters (\p{C}) are removed so they cannot break
				// parsing. Any parse error is then reported as one generic message.
				formula = formula.replaceAll("\\p{C}", "");
				Expression e = ExcelFormulaPaserHelper.parse(formula);
				openFormulaEdit(e, formula);
			} catch (Exception ee) {
				throw new KDBizException(ResManager.loadKDString("公式解析错误。", "RptAdjustTemplateEditPlugin_43", "fi-bcm-formplugin", new Object[0]));
			}

		}
	}

	/**
	 * @description 检查单元格是否可被添加公式
	 */
	private boolean checkCanAddFormula(int row, int col) {
		String formula = this.getEffectiveSheet().getCell(row, col).getFormula();
		if (formula != null) {
			// Cells that already hold unit, date or currency weave info cannot take a formula.
			if (formula.startsWith(WeaveInfoEnum.UNIT.getFormlua()) || formula.startsWith(WeaveInfoEnum.DATE.getFormlua()) || formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
				getView().showTipNotification(ResManager.loadKDString("此单元格已包含编制信息，不可添加公式。", "RptAdjustTemplateEditPlugin_44", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		} else if (((Integer) createOrGetIndexMap().get("debit")).intValue() != col
				&& ((Integer) createOrGetIndexMap().get("credit")).intValue() != col
				&& createOrGetIndexMap().containsValue(col)) {// 如果单元格无公式，则检验后续操作
			getView().showTipNotification(ResManager.loadKDString("此单元格不可添加公式。", "RptAdjustTemplateEditPlugin_45", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	public void showFormulaList(String formula) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bcm_formulapicker");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The picker is limited to the formula numbers in formulaNumbers, joined with commas, for
		// example "acct,acctcf,acctage,v,bn,getjlentry,excrate".
		parameter.setCustomParam("filter", StringUtil.join(formulaNumbers, ","));
		parameter.setCustomParam("containsbn", true);
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setCustomParam("KEY_MODEL_ID", getModelId());
		parameter.setCustomParam("txtadvance", formula);
		parameter.setCustomParam("is_commonpaper", true);
		// 针对v公式，需要同步传递行表头管控中的正式表浮动项范围维度
		Integer floatScopeIndex = (Integer) createOrGetIndexMap().get("floatscope");
		if (floatScopeIndex != null) {
			Map<String, Long> floatScope = (Map<String, Long>) getEffectiveSheet()
					.getCell(this.getSpreadSelector().getStartRow(), floatScopeIndex).getUserObject("floatscope",
							new HashMap<String, Long>());
			// Only the scope keys are passed, and only when the current row has a float scope.
			if (!floatScope.isEmpty()) {
				parameter.setCustomParam("floatscope", floatScope.keySet());// v公式引导页
			}
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, "selectFormula");// 定义返回父窗体的Id和标识
		parameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameter);
	}

	/**
	 * 按解析后的公式类型打开对应的公式编辑界面
	 */
	private void openFormulaEdit(Expression e, String formula) {
		// Binary expressions such as a sum of two functions have no single guide page, so they
		// open the general formula list.
		if ((Object) e instanceof BinaryOperationExpr) {
			showFormulaList(formula);
		} else if ((Object) e instanceof FunctionExpr) {
			// The ENGLISH locale keeps the lowercasing independent of the user's locale, so the
			// name still matches the registered formula numbers.
			String selectedNodeNumber = ((FunctionExpr) (Object) e).getFuncionName().toLowerCase(Locale.ENGLISH);
			boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream().anyMatch(
					f -> selectedNodeNumber.equals(((String) f.get("number")).toLowerCase(Locale.ENGLISH)));
			if (exitformula) {
				FormShowParameter parameter = new FormShowParameter();
				Formula formula1 = ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber);
				ShowFormulaUtil.selectGuidePage(formula1, parameter, this.getModelId());

				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setStatus(OperationStatus.EDIT);
				parameter.setCustomParam("accttype", selectedNodeNumber);
				parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
				if (formula != null) {
					parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula));
				}

				// The exchange rate formula gets its own form and receives a serialized ticketer
				// built for the current model.
				if (formula1.getNumber().equalsIgnoreCase("excrate")) {
					FormulaTicketer<DynamicObject> ticketer = InvestFormulaRegisterHelper.buildExcRateTicketer(formula1, this.getModelId());
					parameter.setCustomParam("FormulaTicketer", toByteSerialized(ticketer));
					parameter.setCustomParam("is_commonpaper", true);
					parameter.setFormId("bcm_invexrateformula");

				} else if (formula1.getNumber().equalsIgnoreCase("v")) {
					parameter.setFormId("bcm_papervformula");

					// 针对v公式，需要同步传递行表头管控中的正式表浮动项范围维度
					Map<String, Long> floatScope = getRowFloatScope(getSpreadSelector().getStartRow());
					if (!floatScope.isEmpty()) {
						parameter.setCustomParam("floatscope", floatScope.keySet());
					}
				}
				CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");// 定义返回父窗体的Id和标识
				parameter.setCloseCallBack(closeCallBack);
				this.getView().showForm(parameter);

			} else {
				// Function names not registered in FormulaConfig fall back to the general formula
				// list.
				showFormulaList(formula);
			}
		} else {
			showFormulaList(formula);
		}

	}

	@Override
	protected void RemoveOrAddRowCol(NotifyEvent e) {
		super.RemoveOrAddRowCol(e);
		// The template is marked modified only when the add or remove was not cancelled.
		if (!e.isCancel()){
			setModifyStatus(true);
		}
	}


}
