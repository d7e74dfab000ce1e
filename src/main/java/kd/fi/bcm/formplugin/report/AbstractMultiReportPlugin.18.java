/*
 * Builds the filter panel of a multi-tab report page at runtime and guards what the user may do on
 * its spreadsheet. It adds base-data fields for dimensions, a variable-dimension field, a shortcut
 * combo and a pair of show-more/show-less buttons. It also handles double-clicks on locked cells
 * by paging in extended data, unlocking one cell or telling the user why the cell is read-only. A
 * set of private checks reads the current view-point members to decide whether formula fetching
 * may run. Lock messages are kept in a thread cache, where only the first one written in a thread
 * is kept.
 */
package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.business.util.DefaultPageDimSettingUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.style.EXTReportStyleHandle;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

	/**
	 * Read directly by the audit-trail and dimension checks, while other paths call getModelId().
	 * It starts at 0.
	 */
	protected long modelId = 0;
	/**
	 * Handed to getLockMsg only when checkAndTipCellLock runs with tableAdj true. It stays null
	 * unless assigned.
	 */
	public static List<Integer> lockTypes;

	
	/**
	 * Does nothing when every dimension sits on rows or columns. Otherwise it appends the given
	 * fields, then the required shortcut combo, then both detail buttons, and finally hides one of
	 * the two buttons.
	 */
	private void initDefaultDisplay(TreeMap<Integer, EntryFieldAp> defaultDisplay, FlexPanelAp fieldsetpanelap) {
		if (TemplateUtil.isAllDimInRC(getTemplateModel())) {
			return;
		}
		// TreeMap iteration is in ascending key order, so fields appear in the numbering given by
		// addF72defaultDisplayField.
		defaultDisplay.entrySet().forEach(e -> fieldsetpanelap.getItems().add(e.getValue()));
		FieldAp comboEntryField = new FieldAp();
		ComboField comboField = new ComboField();
		comboField.setKey("shortcut_select");
		comboField.setName(new LocaleString(ResManager.loadKDString("报表数据", "AbstractMultiReportPlugin_38", "fi-bcm-formplugin", new Object[0])));
		comboField.setMustInput(false);

		comboEntryField.setName(new LocaleString(ResManager.loadKDString("报表数据", "AbstractMultiReportPlugin_38", "fi-bcm-formplugin", new Object[0])));
		comboEntryField.setKey("shortcut_select");
		comboEntryField.setField(comboField);
		comboEntryField.setFireUpdEvt(true);
		comboEntryField.setLabelDirection("v");
		// This later call overrides the earlier setMustInput(false), so the combo ends up
		// required.
		comboField.setMustInput(true);
		initEntryFieldStyle(comboEntryField);
		fieldsetpanelap.getItems().add(comboEntryField);

		// One Style instance is shared by both buttons, so changing this margin moves both of
		// them.
		Style style = new Style();
		Margin margin = new Margin();
		margin.setBottom("10px");
		style.setMargin(margin);
		ButtonAp btnMore = new ButtonAp();
		btnMore.setKey("show_more");
		btnMore.setStyle(style);
		btnMore.setName(new LocaleString(
				ResManager.loadKDString("显示详细", "AbstractMultiReportPlugin_39", "fi-bcm-formplugin", new Object[0])));
		btnMore.setForeColor("#0000ff");
		btnMore.setButtonStyle(1);
		fieldsetpanelap.getItems().add(btnMore);

		ButtonAp btnLess = new ButtonAp();
		btnLess.setStyle(style);
		btnLess.setKey("show_less");
		btnLess.setName(new LocaleString(
				ResManager.loadKDString("隐藏详细", "AbstractMultiReportPlugin_40", "fi-bcm-formplugin", new Object[0])));
		btnLess.setForeColor("#0000ff");
		btnLess.setButtonStyle(1);
		fieldsetpanelap.getItems().add(btnLess);

		// With the cached flag set, show_more is hidden and show_less stays visible; without it,
		// the reverse happens. Either way, only one button shows.
		boolean isDisplayMore = isTrueFlagInCache("has_display_more");
		setReportViewVisible(false, isDisplayMore ? "show_more" : "show_less");
	}

	/**
	 * Checks run in a fixed order: no organisation, then an extended-data marker, then an
	 * extended-entity cell, then a cell-level lock, then a sheet-level unlock. The first check
	 * that applies ends the handling.
	 */
	@Override
	public void doubleClickLockedCell(int row, int col) {
		if (noEntity()) {
			getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "AbstractMultiReportPlugin_41", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		Cell cell = getEffectiveSheet().getCell(row, col);
		// A cell carrying the "onceuse" object loads the next page of floating extended data at
		// that position. The spread model is cached afterwards so later requests see the added
		// rows.
		if (cell.getUserObject("onceuse") != null) {
			getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
			//大扩展属性值双击
			ExtReportViewHandle viewHandle = new ExtReportViewHandle(this.getClientViewProxy(), "report", this.getView());
			viewHandle.setPlugin(this);
			String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
			ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber, this.getSpreadModel(), this.getTemplateModel(), viewHandle);
			modelHandle.setPageSize(ExtDataHandleService.getPageSizeSetting(getModelId()));
			modelHandle.nextPageExtDataFloat(this.getTemplateModel().getIsOnlyRead(), this.getSpreadModel(), row, col, getOrgRelaMembSupplier());
			// 缓存Spread
			this.cacheSpreadModel();
			// 样式渲染
			EXTReportStyleHandle handle = new EXTReportStyleHandle(this);
			// Reapplies status styling to the newly loaded rows before the loading mask is
			// removed.
			handle.statusControl();
			getView().hideLoading();
			return;
		}
		if (TemplateUtil.isExtEntity(this.getSpreadModel(), row, col)) {
			return;
		}
		if (checkAndTipCellLock(cell, true, false)) {
			return;
		}
		// When the page cache holds this key, only the clicked cell is unlocked on the client.
		// Otherwise the whole table counts as locked.
		if (this.getPageCache().get("lockReportCellSize") != null) {
			List<Map<String, Object>> cells = new ArrayList<>();
			Map<String, Object> cellMap = new HashMap<>();
			// Describes a 1×1 range at (row, col), so exactly one cell is unlocked.
			cellMap.put(SpreadProperties.LockCellMethod.R.k(), row);
			cellMap.put(SpreadProperties.LockCellMethod.C.k(), col);
			cellMap.put(SpreadProperties.LockCellMethod.RC.k(), 1);
			cellMap.put(SpreadProperties.LockCellMethod.CC.k(), 1);
			cells.add(cellMap);
			SpreadClientInvoker.invokeUnLockCellMethod(this.getClientViewProxy(), "report", cells);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("表格处于锁定状态，不可编辑，请先解锁或退出重新打开报表。", "AbstractMultiReportPlugin_68", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Returns true when the cell must be treated as read-only. With tableAdj, lockTypes narrows
	 * the lock lookup; without it, null is passed. A cell lock always caches the message, even
	 * when needTip is false. The sheet-level "locksheet" check runs only when a tip is wanted and
	 * tableAdj is false, and its message is not cached.
	 */
	protected boolean checkAndTipCellLock(Cell cell, boolean needTip, boolean tableAdj) {
		ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
		String lockMsg;
		if (tableAdj) {
			lockMsg = reportStyleHandle.getLockMsg(cell, false, true, lockTypes);
		} else {
			lockMsg = reportStyleHandle.getLockMsg(cell, false, true, null);
		}
		if (StringUtils.isNotEmpty(lockMsg)) { // 锁定
			// Drops one trailing full stop so the wrapping format, which supplies its own, does
			// not double it. For example, "Audited." becomes "Audited" before it is inserted.
			if (lockMsg.endsWith("。") || lockMsg.endsWith(".")) {
				lockMsg = lockMsg.substring(0, lockMsg.length() - 1);
			}
			String msg = String.format(ResManager.loadKDString("所选单元格是“只读”状态，%s。", "AbstractMultiReportPlugin_207", "fi-bcm-formplugin", new Object[0]), lockMsg);
			if (needTip) {
				this.getView().showTipNotification(msg); 
			}
			cacheMsg(msg);
			return true; 
		} else if (needTip && !tableAdj && this.getPageCache().get("locksheet") != null) {
			this.getView().showTipNotification(ResManager.loadKDString("当前报表为只读状态。", "AbstractMultiReportPlugin_42", "fi-bcm-formplugin", new Object[0]));
			return true; 
		}
		return false;
	}

	/**
	 * The first message written in a thread wins; later calls in the same thread leave it
	 * unchanged.
	 */
	public static void cacheMsg(String msg) {
		if (ThreadCache.get("adjcheckmsg") == null) {
			ThreadCache.put("adjcheckmsg", msg);
		}
	}

	/**
	 * Applies only when an audit-trail member is in the filter and the template saves by
	 * dimension. The member's id must then be in the set collectCanCalAt returns for modelId.
	 */
	private boolean checkAtIsEntityInput(boolean unCheck) {
		if (unCheck) {
			return true;
		}
		String auditTrialNum = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
		if (auditTrialNum != null && this.getTemplateModel().isSaveByDim()) {
			Set<Long> auditIds = DefaultPageDimSettingUtil.collectCanCalAt(modelId);
			if (!auditIds.contains(MemberReader.findMemberByNumber(this.getCurModelNumber(), "AuditTrail", auditTrialNum).getId())) {
				this.getView().showTipNotification(ResManager.loadKDString("只有审计线索的数据来源为“报表录入”才能执行公式取数，请修改审计线索后重新取数。", "AbstractMultiReportPlugin_196", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}

		return true;
	}

	/**
	 * Blocks fetching only for templates that save by dimension and when automatic conversion is
	 * on for this scenario, year, period and organisation. The page currency passes if it is
	 * absent, "EC", "DC" or equal to the organisation's own currency number. For example, with an
	 * organisation currency of CNY, a page currency of USD is refused and CNY is accepted.
	 */
	private boolean checkAtCurrency(boolean unCheck) {
		if (unCheck) {
			return true;
		}

		if (!this.getTemplateModel().isSaveByDim()) {
			return true;
		}
		Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> numMap = this.getCurrentReportCommonParam("number");
		Long orgId = (Long) idMap.get(DimTypesEnum.ENTITY);
		String orgNum = (String) numMap.get(DimTypesEnum.ENTITY);

		Long yearId = (Long) idMap.get(DimTypesEnum.YEAR);
		Long periodId = (Long) idMap.get(DimTypesEnum.PERIOD);
		Long sceneId = (Long) idMap.get(DimTypesEnum.SCENARIO);

		String currency = (String) numMap.get(DimTypesEnum.CURRENCY);
		if (!ExchangeQueryHelper.getAutoConvert(getModelId(), sceneId, yearId, periodId, SimpleVo.newOne(orgNum, orgId))) {
			return true;
		}

		// The organisation's own currency is read from its bcm_entitymembertree record.
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree");
		if (currency != null && !("EC".equals(currency) || "DC".equals(currency))
				&& !currency.equals(dy.getString("currency.number"))) {
			this.getView().showTipNotification(ResManager.loadKDString("折算币不能执行公式取数。", "AbstractMultiReportPlugin_198", "fi-bcm-formplugin", new Object[0]));
			return false;

		}
		return true;
	}

	/**
	 * For dimension-saved templates, a process member in the filter must be exactly "EIRpt". A
	 * missing process member passes.
	 */
	private boolean checkAtProcess(boolean unCheck) {
		if (unCheck) {
			return true;
		}
		String process = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
		if (this.getTemplateModel().isSaveByDim() && process != null && !"EIRpt".equals(process)) {
			this.getView().showTipNotification(ResManager.loadKDString("只有过程的成员为EIRpt才能执行公式取数。", "AbstractMultiReportPlugin_199", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * The filter-completeness check runs before the unCheck shortcut, so unCheck never skips it.
	 * The dimensions are then checked in array order, and the first failure stops the loop so only
	 * one tip appears.
	 */
	private boolean checkDimType(DimTypesEnum[] dimTypes, boolean unCheck) {
		if (!checkFilterConditionIsAllFilled()) {
			return false;
		}
		if (unCheck) {
			return true;
		}

		for (DimTypesEnum dimType : dimTypes) {
			if (!checkDim(dimType)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Delegates to the inherited check and exposes it publicly.
	 */
	@Override
	public boolean checkFilterConditionIsAllFilled() {
		return super.checkFilterConditionIsAllFilled();
	}

	/**
	 * A filter member of the given dimension must be a leaf and must not have label storage.
	 * Members that cannot be found pass. The one exception is when parameter CM043 is on and the
	 * MyCompany dimension holds the member numbered "MyCompany": that member passes before the
	 * leaf test.
	 */
	private boolean checkDim(DimTypesEnum dimType) {
		String ds = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), dimType.getNumber());
		if (this.getTemplateModel().isSaveByDim() && ds != null) {
			IDNumberTreeNode member = MemberReader.findMemberByNumber(getModelNumber(), dimType.getNumber(), ds);
			if (ConfigServiceHelper.getBoolParam(modelId, "CM043") && DimTypesEnum.MYCOMPANY == dimType
					&& member != null && "MyCompany".equals(member.getNumber())) {
				return true;
			}
			
			if (member != null && (!member.isLeaf() || StorageTypeEnum.LABEL.getOIndex().equals(member.getStorageType().index))) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("视点页面维中%s为非明细成员或标签类成员，不允许公式取数。", "AbstractMultiReportPlugin_215", "fi-bcm-formplugin", new Object[0]), dimType.getName()));
				return false;
			}
		}
		return true;
	}

	/**
	 * Walks every user-defined dimension number of the model and applies the same
	 * leaf-and-not-label rule to whichever has a member in the filter. The tip does not name the
	 * failing dimension.
	 */
	private boolean checkAtUserDefine(boolean unCheck) {
		if (unCheck) {
			return true;
		}
		Map<String, String> userDefines = MemberReader.getUsetDefineDimNumberMapNameById(getModelId());
		if (this.getTemplateModel().isSaveByDim()) {
			for (String member : userDefines.keySet()) {
				String userDefine = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), member);
				if (userDefine != null) {
					IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), member, userDefine);
					if (node != null && (!node.isLeaf() || StorageTypeEnum.LABEL.getOIndex().equals(node.getStorageType().index))) {
						this.getView().showTipNotification(ResManager.loadKDString("视点页面维中自定义维度为非明细成员或标签类成员，不允许公式取数。", "AbstractMultiReportPlugin_216", "fi-bcm-formplugin", new Object[0]));
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Always false in this class.
	 */
	public boolean isAdjust() {
		return false;
	}

	/**
	 * True when any area range lists the dimension number among its row or column dimension
	 * entries.
	 */
	private boolean isOnRowOrColDim(String dimNum) {
		return this.getTemplateModel().getAreaRangeEntries().stream().anyMatch(p -> p.getRowDimEntries().stream().anyMatch(r -> r.getDimension().getNumber().equals(dimNum)) ||
				p.getColDimEntries().stream().anyMatch(c -> c.getDimension().getNumber().equals(dimNum)));
	}

	/**
	 * Hands the form a clone of the original entity type, so later changes apply to the copy. A
	 * clone failure is rethrown unchecked.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

   
	/**
	 * 加载自定义控件元素据
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
    }

    /**
     * A fresh Style is built on every call, so fields styled through initEntryFieldStyle never
     * share a margin object.
     */
    private Style getDefaultStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("1px");
        margin.setLeft("20px");
        margin.setTop("1px");
        margin.setBottom("10px");
        style.setMargin(margin);
        return style;
    }

	/**
	 * Every field styled here gets a fixed 200px width, left-aligned text and the default margins.
	 */
	protected void initEntryFieldStyle(FieldAp f7Field) {
		f7Field.setFieldTextAlign("left");
		f7Field.setTextAlign("left");
		f7Field.setAlignSelf("center");
		f7Field.setWidth(new LocaleString("200px"));
		f7Field.setStyle(getDefaultStyle());
	}

    /**
     * Creates one F7 field per entry and passes each to the consumer instead of collecting them.
     * The basedata created before the loop is replaced in every iteration.
     */
    private void addF7Items(List<? extends BaseEntry> entries, boolean locked, Consumer<EntryFieldAp> consumer) {
        BasedataField basedata = new BasedataField();
        for (BaseEntry e : entries) {
            EntryFieldAp f7Field = new EntryFieldAp();
            f7Field.setQuickAddNew(false);
            basedata = new BasedataField();
            basedata.setViewDetail(false);
            f7Field.setName(new LocaleString(e.getDimension().getName()));
            f7Field.setLabelDirection("v");
            f7Field.setKey(sugarF7Key(e.getDimension().getMemberEntityNumber(), e.getDimension().getNumber()));
            initEntryFieldStyle(f7Field);
            // A locked field is locked in the new, edit and view states.
            if (locked) {
                f7Field.setLock("new,edit,view");
            }
            f7Field.setWidth(new LocaleString("200px"));
            // The label width is 12px per character of the dimension name; for example, a
            // 4-character name gives 48px.
            int labelSize = e.getDimension().getName().length();
            f7Field.setLabelWidth(new LocaleString(12 * labelSize + "px"));
            basedata.setKey(e.getDimension().getMemberEntityNumber());
            basedata.setBaseEntityId(e.getDimension().getMemberEntityNumber());
            f7Field.setField(basedata);
			consumer.accept(f7Field);
		}
	}

    /**
     * Uses only the first position info in set iteration order that has a variable dimension, then
     * stops. Its key is size()+1 so it sorts after existing entries; for example, with 3 entries
     * present it gets key 4.
     */
    private void addF72defaultDisplayField(TreeMap<Integer, EntryFieldAp> defaultDisplayField) {
        Set<PositionInfo> infos = this.getSpreadModel().getAreaManager().getPostionInfoSet();
		for (PositionInfo positionInfo : infos) {
			if (positionInfo.getVarDimension() != null) {
				defaultDisplayField.put(defaultDisplayField.size() + 1, createVarDim(positionInfo.getVarDimension()));
				break;
			}
		}
	}

    /**
     * Resolves the member entity from the dimension number and stores it under "vardimension" in
     * the page cache for later requests. Unlike the fields from addF7Items, its label is laid out
     * horizontally.
     */
    private EntryFieldAp createVarDim(IDimension dimension) {
        String memberEntity = DimEntityNumEnum.getEntieyNumByNumber(dimension.getNumber());
        this.getPageCache().put("vardimension", memberEntity);
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setQuickAddNew(false);
        BasedataField basedata = new BasedataField();
        basedata.setViewDetail(false);
        f7Field.setName(new LocaleString(dimension.getName()));
        f7Field.setLabelDirection("h");
        f7Field.setKey(sugarF7Key(memberEntity, dimension.getNumber()));
        initEntryFieldStyle(f7Field);
        basedata.setKey(memberEntity);
        basedata.setBaseEntityId(memberEntity);
        f7Field.setField(basedata);
        return f7Field;
    }
}
