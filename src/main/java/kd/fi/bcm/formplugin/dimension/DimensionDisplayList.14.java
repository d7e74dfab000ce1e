package kd.fi.bcm.formplugin.dimension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.export.strategy.DimensionMemberExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.entity.EntityTreeUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DimensionExportTemEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

public class DimensionDisplayList extends AbstractBaseFormPlugin
		implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener
, IListPlugin
	{

	/**
	 * Holds the current dimension id in the page cache, and callers parse it as a long.
	 */
	protected static String dimensionCacheKey = "select";
	/**
	 * Holds the member tree entity name of the current dimension.
	 */
	protected static String memberformCacheKey = "memberformCache";

	/**
	 * 展示表格集合操作逻辑
	 *
	 * @param args 构建数据入参
	 */
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int startRow, int pageSize) {
				DynamicObjectCollection rows = super.getData(startRow, pageSize);
				String dimMemberSign = DimensionDisplayList.this.getPageCache().get(memberformCacheKey);
				// An empty page is returned as is, before any cache-driven rewriting.
				if (rows.isEmpty()) {
					return rows;
				}
				// The status column is rewritten only for entity, account and user-defined members
				// in the show_table view, or for user-defined members in the tree_table view. The
				// && groups bind before the ||.
				if (("show_table".equals(DimensionDisplayList.this.getPageCache().get("pageItem"))) &&
						("bcm_entitymembertree".equals(dimMemberSign) || "bcm_accountmembertree".equals(dimMemberSign) || "bcm_userdefinedmembertree".equals(dimMemberSign))
						|| ("tree_table".equals(DimensionDisplayList.this.getPageCache().get("pageItem")) && "bcm_userdefinedmembertree".equals(dimMemberSign))) {
					for (DynamicObject row : rows) {
						StringBuilder dpropertyId = new StringBuilder();
						// The property slots are dpropertyid1 to dpropertyid10, inclusive. Null
						// and empty names are skipped without ending the scan.
						for (int i = 1; i <= 10; i++) {
							if (Objects.isNull(row.get("dpropertyid" + i + ".name"))) {
								continue;
							}
							String str = row.getString("dpropertyid" + i + ".name");
							if (!StringUtils.isNotEmpty(str)) {
								continue;
							}
							if (str.contains(";")) {
								// A name containing ";" ends the scan. Names gathered before it
								// are kept and later slots are ignored, so the ";" separator stays
								// unambiguous.
								break;
							}
							dpropertyId.append(str);
							dpropertyId.append(";");
						}
						// Names "A" and "B" give "A;B;", with a trailing separator. With no names
						// the status is set to "" rather than left at the loaded value.
						if (StringUtils.isNotEmpty(dpropertyId.toString())) {
							row.set("status", dpropertyId.toString());
						} else {
							row.set("status", "");
						}
					}
				}
				return rows;
			}
		});
	}


	private String mappedList2TreeOfDim(String membermodel) {
		// Maps a member tree entity to its list form. Any other entity yields null.
		switch (membermodel) {
			case "bcm_entitymembertree":
				return "bcm_entitymember_list";
			case "bcm_accountmembertree":
				return "bcm_accountmember_list";
			case "bcm_userdefinedmembertree":
				return "bcm_udefinedmember_list";
		}
		return null;
	}

	protected void setBillListFormId() {
		String memberModel = getCacheSource();
		String memberList = mappedList2TreeOfDim(memberModel);
		BillList billList = (BillList) getView().getControl("billlistapcom");
		billList.setBillFormId(memberList);
		// Entry entity settings are cleared before the entity is switched, so none from the
		// previous source carry over.
		billList.getContext().getEntryEntityDtos().clear();
		billList.setEntityId(memberModel);
		billList.setEntryEntity(memberModel);
	}

	protected String getCacheSource() {
		// When no source is cached, the entity member tree becomes the default and is stored, so
		// later calls return the same value.
		if (getPageCache().get("presource") != null) {
			return getPageCache().get("presource");
		} else {
			getPageCache().put("presource", "bcm_entitymembertree");
			return "bcm_entitymembertree";
		}
	}

	protected void setStatusOfBaritem() {
		String cslSchemeId = getPageCache().get("csltreenodeclick");
		String dimId = getPageCache().get(dimensionCacheKey);
		DynamicObject dimension = getDimension(dimId);
		String number = dimension.getString("number");
		if (cslSchemeId != null && DimTypesEnum.ENTITY.getNumber()
				.equals(number)) {
			DynamicObject org = QueryServiceHelper.queryOne("bcm_cslscheme", "islegalorgview", new QFilter("id", "=", Long.parseLong(cslSchemeId)).toArray());
			// Only a scheme that exists and is not a legal-org view disables adding subordinates
			// and levels. Add-share then follows the model parameter.
			if (org != null && !org.getBoolean("islegalorgview")) {
				getView().setEnable(false, "baritemaddsub", "baritemaddlevel");
				if (ConfigServiceHelper.getBoolParam(getModelId(), "isAllowImpNonStatutoryView")) {
					getView().setEnable(true, "baritemaddshare");
				} else {
					getView().setEnable(false, "baritemaddshare");
				}
			}
		}

		int selectedRow = getModel().getEntryCurrentRowIndex("treeentryentity");
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("treeentryentity", selectedRow);
		// This runs after the non-statutory-view block, so a share member that belongs to the
		// current scheme gets add-subordinate enabled again even if it was disabled above.
		if (isCM() && entryRowEntity != null && DimTypesEnum.ENTITY.getNumber()
				.equals(number) && StorageTypeEnum.SHARE.getOIndex()
				.equals(entryRowEntity.getString("storagetype")) && EntityTreeUtil.isBelongCurSchemeOfShareMem(getModelId(), Long.parseLong(cslSchemeId), entryRowEntity.getLong("id"))) {
			getView().setEnable(true, "baritemaddsub");
		}
	}

	/**
	 * 下载当前维度对应的自定义扩展属性模板
	 */
	protected void downloadCusProTmp() {
		String entityName = getPageCache().get(memberformCacheKey);
		if (!"bcm_entitymembertree".equals(entityName)) {
			getView().showTipNotification(ResManager.loadKDString("当前维度暂不支持该操作。", "DimensionDisplayList_216", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		long dimId = Long.parseLong(getPageCache().get(dimensionCacheKey));
		DynamicObject dimDy = BusinessDataServiceHelper.loadSingle(dimId, "bcm_dimension");
		DynamicObjectCollection entryentitys = dimDy.getDynamicObjectCollection("entryentity");
		if (entryentitys.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先维护当前维度的自定义扩展属性，再下载。", "DimensionDisplayList_217", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		exportTmpOfCusPro(dimDy);
	}

	/**
	 * 导出当前维度的自定义扩展属性信息
	 *
	 * @param dimDy 扩展属性
	 */
	private void exportTmpOfCusPro(DynamicObject dimDy) {
		DynamicObjectCollection entryentitys = dimDy.getDynamicObjectCollection("entryentity");
		int size = entryentitys.size();
		// There are four fixed columns, then one per custom property. With 3 properties there are
		// 7 columns, and the properties sit at indexes 4 to 6.
		String[] fieldNumList = new String[size + 4];
		String[] fieldNameList = new String[size + 4];
		// Two caption rows are written: field numbers first, then display names.
		List<String[]> captions = Arrays.asList(new String[][] {fieldNumList, fieldNameList});
		fieldNumList[0] = "dimension.number";
		fieldNumList[1] = "dimension.name";
		fieldNumList[2] = "member.number";
		fieldNumList[3] = "member.name";
		fieldNameList[0] = ResManager.loadKDString("维度编码", "", "fi-bcm-formplugin");
		fieldNameList[1] = ResManager.loadKDString("维度名称", "", "fi-bcm-formplugin");
		fieldNameList[2] = ResManager.loadKDString("成员编码", "", "fi-bcm-formplugin");
		fieldNameList[3] = ResManager.loadKDString("成员名称", "", "fi-bcm-formplugin");
		// Maps a column index to its custom property id, so each member's values can be placed by
		// column.
		Map<Integer, Long> cusId2Indexs = new HashMap<>(16);

		for (int i = 0; i < entryentitys.size(); i++) {
			DynamicObject entryDy = entryentitys.get(i);
			fieldNumList[i + 4] = entryDy.getString("entrynumber");
			fieldNameList[i + 4] = entryDy.getString("entryname");
			cusId2Indexs.put(i + 4, entryDy.getLong("id"));
		}
		List<DynamicObject> entryTreeEntity = getSelectedRows();
		Set<Long> memIds = entryTreeEntity.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
		Map<Long, Map<Long, String>> cusValuesOfMems = DimensionServiceHelper.getCusValuesOfMems(getModelId(),memIds);
		String dimNum = dimDy.getString("number");
		String dimName = dimDy.getString("name");
		String title = String.format(ResManager.loadKDString("%s维度自定义扩展属性模板", "DimensionDisplayList_218", "fi-bcm-formplugin", new Object[0]), dimName);
		List<String[]> excelList = new ArrayList<>(entryTreeEntity.size());
		for (DynamicObject dynamicObject : entryTreeEntity) {
			String[] values = new String[fieldNumList.length];
			values[0] = dimNum;
			values[1] = dimName;
			values[2] = dynamicObject.getString("number");
			values[3] = dynamicObject.getString("name");
			Map<Long, String> cusId2Values = cusValuesOfMems.get(dynamicObject.getLong("id"));
			// Members with no stored values keep null in every property column. A property missing
			// from a member's map also leaves a null cell.
			if (cusId2Values != null && cusId2Values.size() > 0) {
				for (int i = 4; i < fieldNumList.length; i++) {
					values[i] = cusId2Values.get(cusId2Indexs.get(i));
				}
			}
			excelList.add(values);
		}
		ThreeTuple<String, List<String[]>, List<String[]>> excelTuple = new ThreeTuple<>(title, captions, excelList);
		String url = ImportAndExportUtil.exportDefinde(title, excelTuple);
		if (url != null) {
			downloadFile(url, "bcm_dimensionmanager", "1G2FW/G3YIL8");
		}
	}

	/**
	 * 获取已选的成员,未选择时取当前维度的成员
	 *
	 * @return 成员集合
	 */
	private List<DynamicObject> getSelectedRows() {
		List<DynamicObject> dys = new ArrayList<>(10);
		int[] selectRows = ((EntryGrid) getControl("treeentryentity")).getSelectRows();
		// Selected grid rows take priority. With nothing selected, all members of the current
		// dimension with status "C" are queried.
		if (selectRows.length > 0) {
			for (int selectRow : selectRows) {
				dys.add(getModel().getEntryRowEntity("treeentryentity", selectRow));
			}
		} else {
			long modelId = getModelId();
			// This filter holds only the model. It is used for the scheme lookup, while the member
			// query uses the stricter filter below.
			QFilter filterModel = new QFilter("model", "=", modelId);
			QFilter filter = new QFilter("model", "=", modelId);
			filter.and(new QFilter("status", "=", "C"));
			filter.and(new QFilter("dimension", "=", Long.parseLong(getPageCache().get(dimensionCacheKey))));
			String entityName = getPageCache().get(memberformCacheKey);
			String schemeId = null;
			if (isCM()) {
				TreeView treeView = this.getControl("cslschemetree");
				schemeId = treeView.getTreeState().getFocusNodeId();
			} else if (isRPT()) {
				schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(modelId));
			}
			if ("bcm_entitymembertree".equals(entityName)) {
				// For entity members, exchange-rate members are excluded. When a scheme is known,
				// the query is limited to that scheme and to every scheme whose longnumber starts
				// with its longnumber.
				filter.and(new QFilter("isexchangerate", "=", false));
				if (StringUtils.isNotEmpty(schemeId)) {
					QFilter qf = new QFilter("id", "=", Long.parseLong(schemeId));
					DynamicObject schemeRoot = QueryServiceHelper.queryOne("bcm_cslscheme", "longnumber",
							qf.toArray());
					QFilter cslFilter = new QFilter("longnumber", "like", schemeRoot.getString("longnumber") + "%");
					DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_cslscheme", "id",
							new QFilter[] {cslFilter, filterModel});
					List<Long> schemeIds = schemes.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
					// The focused scheme id is added explicitly. A repeat in the "in" list does
					// not change the result.
					schemeIds.add(LongUtil.toLong(schemeId));
					filter.and(new QFilter("cslscheme", "in", schemeIds));
				}
			}
			dys = QueryServiceHelper.query(entityName, "id, number, name", filter.toArray());
		}
		// The rows are sorted by number and collapsed by number, so two rows with the same number
		// keep only the first. This applies to grid selections and to queried members alike.
		dys = dys.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(x -> x.getString("number")))), ArrayList::new));
		return dys;
	}

	/**
	 * 导入自定义扩展数据
	 */
	protected void downloadCusProImp() {
		String entityName = getPageCache().get(memberformCacheKey);
		if (!"bcm_entitymembertree".equals(entityName)) {
			getView().showTipNotification(ResManager.loadKDString("当前维度暂不支持该操作。", "DimensionDisplayList_216", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_custompro_imp");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The dimension, member entity and model go to the import form as custom parameters. The
		// callback id marks its close.
		showParameter.setCustomParam("dimId", getPageCache().get(dimensionCacheKey));
		showParameter.setCustomParam("entityName", getPageCache().get(memberformCacheKey));
		showParameter.setCustomParam("modelId", getModelId());
		CloseCallBack closeCallBack = new CloseCallBack(this, "custom_pro_imp_cb");
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

	/**
	 * 成员引用明细查看
	 */
	protected void showRrportOfMemberRefer() {
		long modelId = getModelId();
		long dimId = Long.parseLong(getPageCache().get(dimensionCacheKey));
		String entityName = getPageCache().get(memberformCacheKey);
		Set<Long> ids = new HashSet<>(10);
		IDataModel model = getModel();
		// IC members are read from the bill list's selected primary keys. Other dimensions are
		// read from the tree grid.
		if ("bcm_icmembertree".equals(getPageCache().get(memberformCacheKey))) {
			BillList billList = getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			ids = selectedRows.stream().map(x -> Long.parseLong(x.getPrimaryKeyValue().toString())).collect(Collectors.toSet());
		} else {
			TreeEntryGrid control = getControl("treeentryentity");
			int[] selectRows = control.getSelectRows();
			// With no selection or an empty grid, ids stays empty and the report receives an empty
			// set.
			if (selectRows == null || selectRows.length == 0 || control.getEntryData().getEndIndex() == 0) {
				new ArrayList<>(10);
			} else {
				for (int selectRow : selectRows) {
					DynamicObject entryRowEntity = model.getEntryRowEntity("treeentryentity", selectRow);
					ids.add(entryRowEntity.getLong("id"));
				}
			}
		}
		FormShowParameter form = new FormShowParameter();
		form.setFormId("bcm_memreferreport");
		form.setCustomParam("memIds", ids);
		form.setCustomParam("model", modelId);
		form.setCustomParam("dimension", dimId);
		form.setCustomParam("entityName", entityName);
		XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), form);
		getView().showForm(form);
	}

	/**
	 * 打开枚举设置
	 */
	protected void newEnum() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_enum_manager");
		// The page id is built from the current page id plus the form id, so each parent page gets
		// a fixed id for this form.
		showParameter.setPageId(getView().getPageId() + "bcm_enum_manager");
		showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		showParameter.setCaption(ResManager.loadKDString("枚举设置", "EnumList_31", "fi-bcm-formplugin", new Object[0]));
		XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), showParameter);
		getView().showForm(showParameter);

	}

	/**
	 * 打开分段设置
	 */
	protected void stageSetting() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_datalocksetting");
		showParameter.setPageId(getView().getPageId() + "bcm_datalocksetting");
		showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		showParameter.setCaption(ResManager.loadKDString("分段设置", "SceneEnableStageList_1", "fi-bcm-formplugin", new Object[0]));
		XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), showParameter);
		getView().showForm(showParameter);

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String opName = operate.getOperateKey();
		// Moves are done here by downAndUpMember after the permission check. The standard
		// operation is then cancelled so it does not run as well.
		if ("moveentryup".equals(opName) || "moveentrydown".equals(opName)) {
			doCheckPermission("bcm_dimensionmanager", "4715a0df000000ac", getModelId(),getBizAppId());
			downAndUpMember(opName);
			args.setCancel(true);
		}
	}

	/**
	 * 根据维度、模板名称,获取模板id
	 *
	 * @param entityName  维度表单实体
	 * @param dimExpTemEnumOp 维度导出模板
	 * @return 模板id
	 */
	private List<Object> getTemId(Optional<DimensionExportTemEnum> dimExpTemEnumOp, String entityName) {
		if (dimExpTemEnumOp.isPresent()) {
			//RPT的实体维度需导入模板,特殊处理
			boolean flag = isRPT() && "bcm_entitymembertree".equals(entityName);
			QFBuilder qf = new QFBuilder("number", "=", flag ? "bcm_entitymemberimp_IMPT_RPT" : dimExpTemEnumOp.get().getTmpNumber());
			return QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", qf.toArray(), "", -1);
		}
		// Returns null when no export template enum is given.
		return null;
	}

	private String getCslId(long modelId, String entityName, boolean displayCslOfHir) {
		// Stays "" unless this is the entity dimension or the hierarchy shows schemes. CM uses the
		// focused scheme tree node, and RPT uses the model's default scheme.
		String schemeId = "";
		if (entityName.equals("bcm_entitymembertree") || displayCslOfHir) {
			if (isCM()) {
				TreeView treeView = this.getControl("cslschemetree");
				schemeId = treeView.getTreeState().getFocusNodeId();
			} else if (isRPT()) {
				schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(modelId));
			}
		}
		return schemeId;
	}

	private void exportMembers(long modelId, String schemeId, String entityNameImp, String entityName, List<Long> selectTreeNode, long tmpId, String focusNodeId) {
		// IC and user-defined members go to the other exportMembers overload, which takes its
		// arguments in a different order.
		if ("bcm_icmembertree".equals(entityName) || "bcm_userdefinedmembertree".equals(entityName)) {
			exportMembers(modelId, LongUtil.toLong(focusNodeId), selectTreeNode, tmpId, entityNameImp, entityName, schemeId);
		} else {
			FormView formView = (FormView) getView();
			String routeAppId = formView.getFormShowParameter().getServiceAppId();
			Map<String, Object> outputParams = new HashMap<>();
			outputParams.put("modelId", modelId);
			// The focused node id is parsed as the dimension id.
			outputParams.put("dimId", Long.parseLong(focusNodeId));
			outputParams.put("schemeId", schemeId);
			// In the user-defined tree_table view, the selection is always passed even when empty.
			// Otherwise it is passed only when at least one node is selected.
			if ("bcm_icmembertree".equals(entityName) || ("tree_table".equals(getPageCache().get("pageItem")) && "bcm_userdefinedmembertree".equals(getPageCache().get(memberformCacheKey)))) {
				outputParams.put("selectData", selectTreeNode);
			} else {
				int size = selectTreeNode.size();
				if (size > 0) {
					outputParams.put("selectData", selectTreeNode);
				}
			}
			ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
			exportExecuteStrategyContext.setExport(new DimensionMemberExportStrategy());
			String url = null;
			try {
				url = exportExecuteStrategyContext.export(routeAppId, tmpId, entityNameImp, entityName, outputParams);
			} catch (IOException e) {
				// The checked IOException is wrapped so it reaches the caller as a business
				// exception.
				throw new KDBizException(e, new ErrorCode("", ""));
			}
			// A download starts only for a non-empty url.
			if (StringUtils.isNotEmpty(url)) {
				downloadFile(url, "bcm_dimensionmanager", "1G2FW/G3YIL8");
			}
		}
	}

}
