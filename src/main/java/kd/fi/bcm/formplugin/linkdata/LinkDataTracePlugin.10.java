package kd.fi.bcm.formplugin.linkdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.UUID;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import org.apache.commons.lang.StringUtils;

public class LinkDataTracePlugin
		extends AbstractTemplateBasePlugin
		implements DynamicPage, TreeNodeClickListener{
	/**
	 * Fields whose key is listed here go into the "fieldsetpanelap" page panel. Every other field
	 * goes into the hidden "morefieldsetpanel".
	 */
	public static final Map<String, Integer> displaySequence = MapInitHelper.ofMap("bcm_scenemembertree", 0,
			"bcm_fymembertree", 1, "bcm_periodmembertree", 2,
			"bcm_audittrialmembertree", 4);
	
	/**
	 * These processes get a hyperlink directly. Any other process qualifies only when its parent
	 * is "EJE".
	 */
	private static final Set<String> HYPER_PROCESS = Sets.newHashSet("RAdj", "ERAdj", "DEJE", "DADJ",
			"ADJ", "CADJ", "CCADJ", "EJE");
	private static final Set<String> doNotIncludeSub = new HashSet<String>(Arrays.asList("Account", "ChangeType",
			"Currency", "Process", "AuditTrail"));
	/**
	 * The process number is replaced before it is sent as processNumber, e.g. "SCADJ" is sent as
	 * "CADJ".
	 */
	private static final Map<String, String> TRANSFER_PROCESS = MapInitHelper.ofMap("SADJ", "ADJ", "SCADJ", "CADJ",
			"SCCADJ", "CCADJ");
	private static final List<String> FIX_HEAD = Arrays.asList("process", "audittrail", "entity", "account",
			"changetype", "currency");
	/**
	 * This opens the adjustment query list for the selected cell. Only a missing function
	 * permission shows a tip. Every other failed check returns silently.
	 */
	public void openAdjustForm() {

        if (!BcmFunPermissionHelper.isHasModelFuncPermToPage(this.getModelId(), "bcm_rptadjustquery_list")) {
            this.getView().showTipNotification(ResManager.loadKDString("无调整抵销分录查询列表的功能权限，无法使用该功能。", "DataTracePlugin_23", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        Sheet sheet = this.getEffectiveSheet();
        SpreadSelector selector = this.getSpreadSelector();
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        Map<String,Pair<Long,String>> cellInfo =
                this.getCelInfo(sheet, getPageAndHideDimMapNow(), r, c);
        Map<String,String> dimMap = new HashMap(16);
        Map<String,Long> dimIdMap = new HashMap(16);
        for(Map.Entry<String, Pair<Long, String>> entry : cellInfo.entrySet()){
            dimMap.put(entry.getKey(), entry.getValue().p2);
            dimIdMap.put(entry.getKey(),entry.getValue().p1);
        }
        String processNum = dimMap.get(SysDimensionEnum.Process.getNumber());
        String auditNum = dimMap.get(SysDimensionEnum.AuditTrail.getNumber());
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(getModelNumber(), processNum);
        // processNode is dereferenced only when the process is "EJE", so a non-EJE number that
        // resolves to no node does not fail here. A non-leaf EJE node or a missing audit trail
        // ends the trace silently.
        if (doNotShowHyperlink.contains(processNum) || ("EJE".equals(processNum) && !processNode.isLeaf()) || auditNum == null) {
            return;
        }
        Long auditId = dimIdMap.get(SysDimensionEnum.AuditTrail.getNumber());
        DynamicObjectCollection query = QueryServiceHelper.query(MemberReader.getEntityNumberByDim(getModelNumber(), SysDimensionEnum.AuditTrail.getNumber()),
                "datasource", new QFBuilder("id", "=", auditId).toArray());
        IDNumberTreeNode accountNode = MemberReader.findMemberByNumber(getModelNumber(), SysDimensionEnum.Account.getNumber(), dimMap.get(SysDimensionEnum.Account.getNumber()));
        // isEmpty is tested before get(0). The trace continues only for an entry-adjustment audit
        // trail on a leaf account, and otherwise returns without a message.
        if (query.isEmpty() || !DataSourceEnum.ENTRYADJUSTMENT.getOIndex().equals(query.get(0).getString("datasource")) || !accountNode.isLeaf()) {
            return;
        }

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setCustomParam("datatrace", 1);
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
        Long year = dimIdMap.get(SysDimensionEnum.Year.getNumber());
        showParameter.setCustomParam("year", year);
        showParameter.setCustomParam("yearName", MemberReader.findFyMemberById(this.getModelId(), year).getName());
        showParameter.setCustomParam("yearScope", "10");
        Long period = dimIdMap.get(SysDimensionEnum.Period.getNumber());
        showParameter.setCustomParam("period", period);
        showParameter.setCustomParam("periodName", MemberReader.findPeriodMemberById(this.getModelId(), period).getName());
        showParameter.setCustomParam("periodScope", "10");
        Long scenario = dimIdMap.get(SysDimensionEnum.Scenario.getNumber());
        showParameter.setCustomParam("scenario", scenario);
        showParameter.setCustomParam("scenarioName", MemberReader.findScenaMemberById(this.getModelId(), scenario).getName());
        showParameter.setCustomParam("scenarioScope", "10");
        IDNumberTreeNode entityNode=MemberReader.findEntityMemberById(this.getModelId(), dimIdMap.get(SysDimensionEnum.Entity.getNumber()));
        showParameter.setCustomParam("schemeId", entityNode.getProperty("cslscheme.id"));
        // Branch order decides the scope. FIX_HEAD holds the lower-cased names from
        // doNotIncludeSub plus "entity", so any non-Entity dimension outside doNotIncludeSub ends
        // with scope VALUE_90, leaf or not. Process and AuditTrail always reach their own
        // branches, and Account, ChangeType and Currency keep "10".
        for(Map.Entry<String,String> entry :  dimMap.entrySet()){
            String scope = "10";
            String dimNum = entry.getKey().toLowerCase();
            IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), MemberReader.getEntityNumberByDim(getModelNumber(), entry.getKey()), dimIdMap.get(entry.getKey()));
            if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())) {
                // For an org-relation process, the list also receives the parent of the entity as
                // mergeId.
                if (OrgRelaProcessMembPool.isRelaProcess(dimMap.get(SysDimensionEnum.Process.getNumber()))){
                    showParameter.setCustomParam("mergeId", entityNode.getParent().getId());
                }
                showParameter.setCustomParam(dimNum + "Number", entry.getValue());
            } else if(!doNotIncludeSub.contains(entry.getKey()) && node.isLeaf()){
                scope = Integer.toString(RangeEnum.VALUE_90.getValue());
            } else if (SysDimensionEnum.Process.getNumber().equals(entry.getKey())) {
                if (TRANSFER_PROCESS.containsKey(entry.getValue())) {
                    showParameter.setCustomParam(dimNum + "Number", TRANSFER_PROCESS.get(entry.getValue()));
                }
                String audiNum = dimMap.get(SysDimensionEnum.AuditTrail.getNumber());
                // An EJE process paired with one of these audit trails is sent with scope "30".
                if ("EJE".equalsIgnoreCase(entry.getValue()) && ("ADJE".equalsIgnoreCase(audiNum) ||
                        "ManualJournal".equalsIgnoreCase(audiNum) ||
                        "AutoJournal".equalsIgnoreCase(audiNum) ||
                        "LinkageJournal".equalsIgnoreCase(audiNum))) {
                    scope = "30";
                }
                if ("ADJT".equalsIgnoreCase(entry.getValue())) {
                    showParameter.setCustomParam("specialAdjt", true);
                }
            } else if (!FIX_HEAD.contains(dimNum)) {
                scope = Integer.toString(RangeEnum.VALUE_90.getValue());
            } else if (SysDimensionEnum.AuditTrail.getNumber().equals(entry.getKey())
                    && "ADJE".equals(entry.getValue())){
                scope = "30";
            }
            // Every dimension gets its id, Name and Scope under its lower-cased key. Entity, and a
            // transferred Process, also get a Number parameter.
            showParameter.setCustomParam(entry.getKey().toLowerCase(), dimIdMap.get(entry.getKey()));
            showParameter.setCustomParam(entry.getKey().toLowerCase() + "Name", node.getName());
            showParameter.setCustomParam(entry.getKey().toLowerCase() + "Scope", scope);
        }
        showParameter.setCustomParam("status","3");
        showParameter.setBillFormId("bcm_rptadjustdata");
        showParameter.setFormId("bcm_rptadjustquery_edit");
        showParameter.setCaption(ResManager.loadKDString("调整抵销分录查询列表", "DataTracePlugin_12", "fi-bcm-formplugin", new Object[0]));
        // A fresh page id makes every trace open as a new page instead of reusing an existing one.
        String pageId = UUID.randomUUID().toString();
        showParameter.setPageId(pageId);
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
        this.getView().showForm(showParameter);
    }

	/**
	 * A 1x1 hyperlink span is added only when the audit trail is a leaf accepted by
	 * checkAdjustAuditTrail, the process is in HYPER_PROCESS or is a direct child of "EJE", and
	 * every dimension other than Process, AuditTrail and Entity is a leaf.
	 */
	private void addHyperCell(int row, int col, Map<String, String> dimMemMap, List<Map<String, Object>> hyperCells) {
		String process = dimMemMap.get(DimTypesEnum.PROCESS.getNumber());
		// The audit trail falls back to the page dimension when the cell's own map has none.
		String audit = dimMemMap.get(DimTypesEnum.AUDITTRIAL.getNumber()) == null
				? getPageDimNum(DimTypesEnum.AUDITTRIAL.getNumber())
						: dimMemMap.get(DimTypesEnum.AUDITTRIAL.getNumber());

		boolean auditIsLeaf = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), audit)
				.isLeaf();

				boolean isHyper = false;
				String modelNumber = getModelNumber();
				if (auditIsLeaf && checkAdjustAuditTrail(audit)) {
					if (!HYPER_PROCESS.contains(process)) {
						IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNumber, process);
						if (processNode.getParent() != null && processNode.getParent().getNumber().equals("EJE")) {
							isHyper = true;
						}
					} else {
						isHyper = true;
					}
				}
				if (isHyper) {
					for (Map.Entry<String, String> entry : dimMemMap.entrySet()) {
						//存在汇总不允许穿透
						if (!entry.getKey().equals(DimTypesEnum.PROCESS.getNumber())
								&& !entry.getKey().equals(DimTypesEnum.AUDITTRIAL.getNumber())
								&& !entry.getKey().equals(DimTypesEnum.ENTITY.getNumber())) {
							if (!MemberReader.findMemberByNumber(modelNumber, entry.getKey(), entry.getValue()).isLeaf()) {
								isHyper = false;
								break;
							}
						}
					}
				}

				if (isHyper) {
					hyperCells.add(MapInitHelper.ofMap("r", row, "c", col, "rc", 1,
							"cc", 1));
				}
	}




	/**
	 * The two panels are built and pushed to the view first. Their keys are then cached, the
	 * missing F7 fields are added, and finally the page member values are written.
	 */
	private void buildPageMeta() {
		// 页面元数据
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		flexPanelAp.setKey("fieldsetpanelap");
		flexPanelAp.setGrow(0);
		flexPanelAp.setName(new LocaleString(ResManager.loadKDString("视点页面维", "AbstractMultiReportPlugin_36",
				"fi-bcm-formplugin", new Object[0])));
		flexPanelAp.setOverflow("visible");

		// 更多信息
		FlexPanelAp morFlexPanelAp = new FlexPanelAp();
		morFlexPanelAp.setKey("morefieldsetpanel");
		morFlexPanelAp.setGrow(0);
		morFlexPanelAp.setName(new LocaleString(ResManager.loadKDString("更多信息","AbstractMultiReportPlugin_37", "fi-bcm-formplugin", new Object[0])));
		morFlexPanelAp.setOverflow("visible");

		TreeMap<Integer, EntryFieldAp> defaultDisplay = addF7Items(morFlexPanelAp);

		initDefaultDisplay(defaultDisplay, flexPanelAp);

		getView().updateControlMetadata("fieldsetpanelap", flexPanelAp.createControl());
		getView().updateControlMetadata("morefieldsetpanel", morFlexPanelAp.createControl());
		// The extra dimensions start hidden.
		getView().setVisible(false, new String[] { "morefieldsetpanel" });
		List<ControlAp<?>> items = new ArrayList<>(flexPanelAp.getItems());
		items.addAll(morFlexPanelAp.getItems());
		StringJoiner joiner = new StringJoiner(";");
		items.forEach(item -> {
			if (checkControlKeyPrefix(getView(), item.getKey())) {
				joiner.add(item.getKey());
			}
		});
		// 缓存
		getPageCache().put("f7MapFields", joiner.toString());

		// This must run after the "f7MapFields" cache put above, because bindCtrlMapping reads the
		// field list back from that cache.
		bindCtrlMapping();
		Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();

		// setValue
		String modelNum = MemberReader.findModelNumberById(getModelId());
		for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
			String entityNumber = MemberReader.getEntityNumberByDim(modelNum, entry.getKey());
			String f7Key = sugarF7Key(entityNumber, entry.getKey());
			// Only dimensions that have a matching property on the entity type get a value.
			if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {

				// A p1 equal to the Integer 0 means no member id was carried, so the id is looked
				// up from the member number in p2. Any other p1 is written as the id directly.
				if (Objects.equals(entry.getValue().get("p1"), 0)) {
					IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, entry.getKey(),
							entry.getValue().get("p2").toString());
					getModel().setValue(f7Key, node.getId());
				} else {
					getModel().setValue(f7Key, entry.getValue().get("p1"));
				}
			}
		}

	}

	private void bindCtrlMapping() {
		String f7MapFields = getPageCache().get("f7MapFields");
		// An empty or missing cache entry means no F7 fields to add.
		if (StringUtils.isEmpty(f7MapFields)) {
			return;
		}
		String[] fields = f7MapFields.split(";");
		MainEntityType mainEntityType = getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();

		setPageDimensionView(fields, mainEntityType, props, displaySequence);

	}

	private void setPageDimensionView(String[] fields, MainEntityType mainEntityType,
			DataEntityPropertyCollection props, Map<String, Integer> displaySequenceMap) {
		for (String field : fields) {
			// Existing properties are skipped, so calling this again does not add duplicate
			// fields.
			if (!props.containsKey(field)) {
				if (displaySequenceMap.containsKey(field)) {
					DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl("fieldsetpanelap"), mainEntityType, field,
							unpackEntityNumber(field), getModel(), getView());
				} else {
					DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl("morefieldsetpanel"), mainEntityType, field,
							unpackEntityNumber(field), getModel(), getView());
				}
			}
		}
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String ctrlKey = e.getKey();

		// Keys without the expected prefix, or ending in "_id", keep their default control. The
		// only exceptions are the show_more and show_less buttons.
		if (!checkControlKeyPrefix(getView(), ctrlKey) || ctrlKey.endsWith("_id")) {
			if ("show_more".equals(ctrlKey) || "show_less".equals(ctrlKey)) {
				// 自定义按钮需要变更控件对象
				ButtonAp btnMore = new ButtonAp();
				btnMore.setKey(ctrlKey);
				btnMore.setForeColor("#0000ff");
				btnMore.setButtonStyle(1);
				e.setControl(((ControlAp) btnMore).buildRuntimeControl());
			}
			return;
		}

		// The intercompany control is a plain F7 filtered by model, not a single-member F7.
		if (DimEntityNumEnum.INTERCOMPANY.getEntityNum().equals(ctrlKey)) {
			BasedataEdit bsEdit = getBosF7(ctrlKey);
			e.setControl(bsEdit);
			return;
		}

		// 从维度树对应关系取dimNumber
		String dimNumber = getDimNumberByCtrlKey(ctrlKey);

		BasedataEdit bsEdit = updateBasedataEdit(ctrlKey, dimNumber);
		e.setControl(bsEdit);
	}
	private void commonSelect(BeforeF7SelectEvent e, String ctrlKey) {
		FormShowParameter formShowParameter = e.getFormShowParameter();
		formShowParameter.setCaption(ResManager.loadKDString("成员选择","AbstractMultiReportPlugin_70", "fi-bcm-formplugin", new Object[0]));
		BasedataEditSingleMemberF7 bdEdit = (BasedataEditSingleMemberF7) e.getSource();
		QFilter modelFilter = new QFilter("model", "=", bdEdit.getModelId());
		// The dimension is looked up by a case-insensitive number within the F7's model.
		QFilter numberFilter = new QFilter("number", "=", QueryDimensionServiceHelper.getDimNumberEgnoreCase(bdEdit.getDimNumber(), bdEdit.getModelId().longValue()));
		DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,memberform", new QFilter[] { modelFilter, numberFilter });
		// When no dimension row is found, the F7 keeps its previous settings and the user-defined
		// filter below is skipped.
		if (dimObj != null) {
			bdEdit.setDimId(dimObj.getLong("id"));
			bdEdit.setF7Value(dimObj.getInt("dseq"));
			bdEdit.setEntity(dimObj.getString("memberform"));
		}

		QFilter customFilter = bdEdit.getCustomFilter();

		// These filters extend the F7's custom filter. Period drops the CurrentPeriod and
		// LastPeriod members, year stays under Year!AllYear!, and a user-defined tree is limited
		// to the dimension root and its descendants.
		if ("bcm_periodmembertree".equals(ctrlKey)) {
			customFilter.and(new QFilter("number", "<>", "CurrentPeriod"));
			customFilter.and(new QFilter("number", "<>", "LastPeriod"));
		} else if ("bcm_fymembertree".equals(ctrlKey)) {
			customFilter.and(new QFilter("longnumber", "like", "Year!AllYear!%"));
		} else if (ctrlKey.startsWith("bcm_userdefinedmembertree") && dimObj != null) {
			customFilter.and((new QFilter("longnumber", "like", dimObj.getString("number") + "!%")).or("number", "=", dimObj.getString("number")));
		}
	}

	private BasedataEdit updateBasedataEdit(String f7Key, String dimNumber) {
		// Entity uses the CUSTOM F7 type, and all other dimensions use ROOT.
		SingleF7TypeEnum type = DimTypesEnum.ENTITY.getNumber().equals(dimNumber) ? SingleF7TypeEnum.CUSTOM : SingleF7TypeEnum.ROOT;
		BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dimNumber, f7Key, e1 -> {

			this.commonSelect(e1, f7Key);
		}, false, type);
		QFilter qFilter = new QFilter("model", "=", getModelId());
		f7.setCustomFilter(qFilter);
		f7.setQFilter(qFilter);
		f7.setEntity(f7Key);
		f7.addAfterF7SelectListener(new AfterF7SelectListener() {
			@Override
			public void afterF7Select(AfterF7SelectEvent evt) {
				LinkDataTracePlugin.this.destory();
			}
		});
		return f7;
	}

	private String getDimNumberByCtrlKey(String ctrlKey) {
		String dimNumber = SysDimensionEnum.getDimNumberByMemberTreefrom(ctrlKey);
		// When the key is not a known member tree, the text after the last underscore is used,
		// e.g. "a_b_ud1" gives "ud1". A key without an underscore is returned whole.
		return dimNumber != null ? dimNumber : ctrlKey.substring(ctrlKey.lastIndexOf("_") + 1);
	}

	/**
	 * 获取f7控件
	 */
	private BasedataEdit getBosF7(String ctrlKey) {
		BasedataEdit bsEdit = new BasedataEdit();
		bsEdit.setKey(ctrlKey);
		bsEdit.setModel(getModel());
		bsEdit.setView(this.getView());
		bsEdit.setFieldKey(ctrlKey);
		QFilter qFilter =new QFilter("model","=",getModelId());
		bsEdit.setQFilter(qFilter);
		return bsEdit;
	}
}
