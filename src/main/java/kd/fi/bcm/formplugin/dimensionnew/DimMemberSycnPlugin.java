/*
 * Finds dimension members that differ between the model's member tables and the multidimensional
 * cube, lists them in the "entryentity" grid, and pushes members, entity parent-child
 * combinations, dimension short numbers and dynamic computing logic to the cube named by the model
 * number. Toolbar keys arrive in itemClick, which either works at once or opens a confirm box or a
 * dimension list. The by-dimension factor sync takes two callbacks: closedCallBack stores the
 * chosen dimensions in the page cache under "syncfactorbydim", and confirmCallBack reads them back
 * once the user answers Yes. Selected-row sync reads the grid through getNeededSynchronizeMembers
 * and reloads it with refreshData afterwards.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedHashMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.DimensionCircleCheckAlgorithm;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class DimMemberSycnPlugin extends AbstractBaseListPlugin {

	/**
	 * One static logger is shared by every instance; startWatch and infoEnd bracket the grid
	 * refresh and the single-dimension sync so the end entry carries the elapsed time.
	 */
	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DimMemberSycnPlugin.class);

	/**
	 * These localized labels are looked up on each call rather than held in fields; the first
	 * three feed the operation log and the last one fills the result column of every grid row.
	 */
	private static String getOperationSyn() {
		return ResManager.loadKDString("同步", "DimMemberSycnPlugin_0", "fi-bcm-formplugin", new Object[0]);
	}

	private static String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "DimMemberSycnPlugin_1", "fi-bcm-formplugin", new Object[0]);
	}

	private static String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "DimMemberSycnPlugin_2", "fi-bcm-formplugin", new Object[0]);
	}

	private static String getResult() {
		return ResManager.loadKDString("未同步", "DimMemberSycnPlugin_12", "fi-bcm-formplugin", new Object[0]);
	}
	
	/**
	 * Registers this plugin as the F7 listener of the "dimension" field, without which
	 * beforeF7Select would never narrow the dimension picker to the current model.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit sceneEdit = this.getControl("dimension");
        sceneEdit.addBeforeF7SelectListener(this);
	}

	/**
	 * When no model id can be resolved the method returns early, so the fields stay editable and
	 * no dimension is preset. Opened from the scheme manager form, the model is locked and a
	 * dimension passed as custom parameter is set and locked as well.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
		if(StringUtils.isEmpty(modelId)) {
			return;
		}
		this.getModel().setValue("model", modelId);
		
		IFormView parentView = this.getView().getParentView();
		if (parentView != null && "bcm_dimcslschememanager".equals(
				parentView.getFormShowParameter().getFormId())) {
			this.getView().setEnable(Boolean.FALSE, new String[] { "model" });
			Object dimId = this.getView().getFormShowParameter().getCustomParam("dimension");
			if(dimId != null) {
				this.getModel().setValue("dimension", dimId);
				this.getView().setEnable(Boolean.FALSE, new String[]{"dimension"});
			}
        }
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// For "bar_sycn" the order matters: checkModelExists throws before any cube call when no
		// model is chosen, and the success notice is reached only if every sync step returns
		// without throwing.
		switch (key) {
		case "bar_search":
			checkModelExists();
			refreshData();
			break;
		case "bar_sycn":
			checkModelExists();
			syncDimensionShortNumber2Cube();
			syncOrg();
			syncMembers();			
			ShareNodeStructSyncHelper.resyncShareNodeStructureForAllDimensions(getModelId());
			this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "DimMemberSycnPlugin_3", "fi-bcm-formplugin", new Object[0]));
			break;
		case "bar_syncfactor":
			// Only asks for confirmation here; the model-wide sync runs in confirmCallBack under
			// the id "bar_syncfactor".
			this.getView().showConfirm(
					ResManager.loadKDString("快速同步", "DimMemberSycnPlugin_4", "fi-bcm-formplugin", new Object[0]),
					ResManager.loadKDString("将当前体系的所有维度的存储类型为“动态计算”的成员的动态计算逻辑同步到对应的多维数据库中，该操作仅修复多维数据库的存储类型为“动态计算”的成员的计算逻辑，不会改变成员的任何属性和内容。确定同步？", "DimMemberSycnPlugin_5", "fi-bcm-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, ConfirmTypes.Wait, new ConfirmCallBackListener("bar_syncfactor", this));
			break;
		case "bar_syncfactorbydim":
			// The list offers this model's dimensions except Scenario and returns its selection to
			// closedCallBack under the action id "syncfactorbydim".
			ListShowParameter lsp = ShowFormHelper.createShowListForm("bcm_dimension", true);
	    	QFilter filter = QFilter.of("model = ?", getModelId());
	    	filter.and("number","!=",SysDimensionEnum.Scenario.getNumber());
			lsp.getListFilterParameter().setFilter(filter);
			CloseCallBack closeCallBack = new CloseCallBack(this, "syncfactorbydim");
			lsp.setCloseCallBack(closeCallBack);
			this.getView().showForm(lsp);
			break;
		case "bar_sycn_single":
			// Unlike the other sync keys, this path does not call checkModelExists first.
			syncDimMembers();	
			break;
		}
	}

	/**
	 * Compares the member numbers of the chosen dimension in the model with the member list read
	 * from the cube and creates only those missing in the cube. Example: model members A, B, C and
	 * cube members A, C give lossNumbers {B}, so one member is created and the notice reports 1.
	 */
	private void syncDimMembers() {
		long start = System.currentTimeMillis();
		logger.startWatch();
		if (this.getModel().getValue("dimension") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择维度。",
					"DimMemberSycnPlugin_22", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		String dimNum = ((DynamicObject) this.getModel().getValue("dimension")).getString("number");
		String modelNum = MemberReader.findModelNumberById(getModelId());
		Set<String> numbers = MemberReader.getAllNodeByDimNum(dimNum, modelNum).stream().map(m -> m.getNumber())
				.collect(Collectors.toSet());
		// 缺失的成员数据
		List<String> olapMembers = OlapServiceHelper.getMembersOfDimFromOlap(dimNum, modelNum);
		if (dimNum.equals(DimTypesEnum.ENTITY.getNumber())) {// only check system entity
			olapMembers.removeIf(o -> {
				return o.contains("_") && !numbers.contains(o);
			});
		}
		// Each model number absent from the cube list is kept; the set drops duplicates.
		Set<String> lossNumbers = numbers.stream().filter(n -> {
			return !olapMembers.contains(n);
		}).collect(Collectors.toSet());
		if (CollectionUtil.isEmpty(lossNumbers)) {
			this.getView().showSuccessNotification(ResManager.loadKDString("没有数据需同步。",
					"DimMemberSycnPlugin_21", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
		// 批量同步
		BatchProcessHelper.batchConsume(new ArrayList<>(lossNumbers), 5000, lossNumber -> {
			QFilter filter = new QFilter("model", "=", getModelId());
			filter.and("storagetype" , "!=" , "3");//不需要同步动态成员到多维库
			filter.and("number", "in", lossNumber);
			DynamicObjectCollection docs = QueryServiceHelper.query(entityNum, "number, aggoprt, parent.number",
					filter.toArray());
			List<Tuple<String, Integer, String>> tuples = new ArrayList<>(16);
			if (docs != null && docs.size() > 0) {
				// Should the query return one number twice, only the first row is used, so each
				// member is created once with that row's aggregation operator and parent number.
				Set<String> members = new HashSet<>(16);
				for (DynamicObject dynamicObject : docs) {
					String number = dynamicObject.getString("number");
					if (!members.contains(number)) {
						members.add(number);
						tuples.add(Tuple.create(number, dynamicObject.getInt("aggoprt"),
								dynamicObject.getString("parent.number")));
					}
				}

				String cubeModelName = MemberReader.findModelNumberById(getModelId());
				OlapServiceHelper.batchCreateDimensionMembers(cubeModelName, dimNum, tuples);
				logger.info(String.format("synchro dimension[%s] end. size:%s", dimNum, members.size()));
			}
		});

		logger.infoEnd(String.format("batch synchro dimension[%s] end. size:%s", dimNum, lossNumbers.size()));

		BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.MEMBER_SYNC,
				ImmutableMap.of("modelId", getModelId() + "", "dimNum", dimNum, ",memberSize",
						lossNumbers.size() + ""),
				System.currentTimeMillis() - start);

		// The reported count is the size of lossNumbers, which includes any missing member the
		// storage-type filter kept out of the batches.
		this.getView().showSuccessNotification(
				String.format(ResManager.loadKDString("同步成功%s条数据。", "DimMemberSycnPlugin_20",
						"fi-bcm-formplugin", new Object[0]), lossNumbers.size()));
	}

	/**
	 * The model number doubles as the cube name for the short-number sync.
	 */
	private void syncDimensionShortNumber2Cube() {
		 String modelCUBE = MemberReader.findModelNumberById(getModelId());
	     OlapServiceHelper.syncDimensionShortNumber2Cube(modelCUBE);
	}

	/**
	 * Reads the entity member tree of the model, keeping rows with status "C", a parent that is
	 * neither null nor 0 and isexchangerate "0". Each row adds "parent_child" and, unless stored
	 * as a share, its own number. Example: child E under parent P gives {"E", "P_E"}; stored as a
	 * share it gives only {"P_E"}. The set merges a number that appears under several parents.
	 */
	private void syncOrg() {
		QFilter modelFilter = new QFilter("model", "=", getModelId());
		QFilter statusFilter = new QFilter("status", "=", "C");
		QFilter parentFilter = QFilter.isNotNull("parent").and(new QFilter("parent", "!=", 0L));
		QFilter[] filters = new QFilter[] { modelFilter, statusFilter, parentFilter ,
			        new QFilter("isexchangerate", "=", "0")
		};
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_entitymembertree", "number,aggoprt,parent.number,storagetype",
				filters);
		Set<Object> set=new HashSet<>(query.size());
		for (DynamicObject dyn : query) {
			String number = dyn.getString("number");
			String pNumber = dyn.getString("parent.number");
			String storagetype = dyn.getString("storagetype");
			if(!StorageTypeEnum.SHARE.getOIndex().equals(storagetype)) {
				set.add(number);
			}
			set.add(pNumber+"_"+number);
		}
		String modelNum = MemberReader.findModelNumberById(getModelId());
		OlapServiceHelper.batchCreateDimensionMembers(modelNum,"Entity",set.toArray(new String[0]));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String key = messageBoxClosedEvent.getCallBackId();
		if ("bar_syncfactor".equals(key)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				this.getView().showLoading(new LocaleString(
						ResManager.loadKDString("同步中。", "DimMemberSycnPlugin_6", "fi-bcm-formplugin", new Object[0])));
				try {
				   this.syncMemberFactor();
				} finally {
					this.getView().hideLoading();
				}
			}
		} else if ("bar_syncfactorbydim".equals(key)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				this.getView().showLoading(new LocaleString(
						ResManager.loadKDString("同步中。", "DimMemberSycnPlugin_6", "fi-bcm-formplugin", new Object[0])));
				try {
					// The cube is addressed by the model number loaded here.
					DynamicObject model = BusinessDataServiceHelper.loadSingle(getModelId(), "bcm_model", "number");
					String cube = model.getString("number");
					 // The rows come from the page cache filled in closedCallBack, since this
					 // event carries only the answer and not the list selection.
					 ListSelectedRowCollection lsp = SerializationUtils.fromJsonString(getPageCache().get("syncfactorbydim"), ListSelectedRowCollection.class);
					List<String> syncDimNums = new ArrayList<>(5);
					StringBuilder sb = new StringBuilder();
					lsp.forEach(l -> {
						 String dimNum = l.getNumber();
						 sb.append(l.getName());
						 sb.append(' ');
						 syncDimNums.add(dimNum);
					 });
					 BatchProcessHelper.handle(syncDimNums, dimNum -> {
					    long tick = System.currentTimeMillis();
					    //科目内部做校验
					    if ("Account".equals(dimNum)) {
					    	String memberform = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
						    DynamicObjectCollection allLongNums = QueryServiceHelper.query(memberform
						        		, "longnumber", new QFilter("model.number" ,"=", cube )
						    		     .and(new QFilter("dimension.number","=" ,dimNum))
						    			 .and(new QFilter("status","!=","A")).toArray());
						    Collection<String> riskMembers = DimensionCircleCheckAlgorithm.staticCheckCycle(allLongNums.stream()
						            .map(x ->   x.getString("longnumber") ).collect(Collectors.toList()));
						    riskMembers.stream().forEach(x -> logger.info("member_cycle_risk member:" + x));
					    }
						// Every selected dimension is repaired in turn; the elapsed time per
						// dimension is logged.
						DynamicComputingServiceHelper.repairModelByDim(cube, dimNum, true);
				    	logger.info(String.format("update_model for entity: %s %s cost time: %s", cube, dimNum, System.currentTimeMillis() - tick));
						return null;
					}, 500);
					 // The notice text is built before the log suffix is appended to sb, so the
					 // user sees only dimension names while the log description also holds the
					 // item, action and result names.
					 String msg = String.format(ResManager.loadKDString("已完成“%1$s”维度的计算因子同步。", "DimMemberSycnPlugin_7", "fi-bcm-formplugin", new Object[0]), sb.toString());
				     { // 记录操作日志
				    	sb.append(OpItemEnum.DIMENSION.getName());
						sb.append(",");
						sb.append( OpItemEnum.SYNC.getName());
						sb.append(ResultStatusEnum.SUCCESS.getName());
						OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("同步动态计算-全量同步", "DimMemberSycnPlugin_19", "fi-bcm-formplugin", "syncDynAllSync");
						writeMultiLangLog(opName, OPDescMultiLangEnumBridge.genUnTransBridge(sb.toString()));
				    }
				    this.getView().showSuccessNotification(msg);
				} finally {
					this.getView().hideLoading();
				}
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		if ("syncfactorbydim".equals(key)) {
			if (closedCallBackEvent.getReturnData() == null) {
				return;
			}
			ListSelectedRowCollection lsp = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			getPageCache().put("syncfactorbydim", SerializationUtils.toJsonString(lsp));
			 StringBuilder sb = new StringBuilder();
			 lsp.forEach(l -> {
				 sb.append(l.getName());
				 sb.append(' ');
			 });
			this.getView().showConfirm(
					String.format(ResManager.loadKDString("%s全量同步", "DimMemberSycnPlugin_8", "fi-bcm-formplugin", new Object[0]), sb.toString()),
					ResManager.loadKDString("将当前体系的选择维度的所有成员的动态计算逻辑同步到对应的多维数据库中，该操作将修复多维数据库的选择维度的所有成员的计算逻辑，不会改变成员的任何属性和内容。确定同步？", "DimMemberSycnPlugin_9", "fi-bcm-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, ConfirmTypes.Wait, new ConfirmCallBackListener("bar_syncfactorbydim", this));
		}
	}

	/**
	 * Syncs the dynamic computing logic of the whole model, then shows the notice and writes a
	 * fixed success entry to the operation log.
	 */
	private void syncMemberFactor() {
		DynamicComputingServiceHelper.syncModel(getModelId());
		this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "DimMemberSycnPlugin_3", "fi-bcm-formplugin", new Object[0]));
		{ // 记录操作日志
			OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("同步动态计算-快速同步", "DimMemberSycnPlugin_17", "fi-bcm-formplugin", "syncDynQucklySync");
			OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("同步成功", "DimMemberSycnPlugin_18", "fi-bcm-formplugin", null);
			writeMultiLangLog(opName, opDes);
		}
	}

	private void checkModelExists() {
		// A model id of 0 stands for no model chosen; the exception ends the calling toolbar
		// action before anything reaches the cube.
		if (getModelId() == 0L) {
			throw new KDBizException(
					ResManager.loadKDString("请选择“体系”。", "DimMemberSycnPlugin_10", "fi-bcm-formplugin", new Object[0]));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		// Each change of the model field reloads the grid for the new model.
		if (e.getProperty().getName().equals("model")) {
			refreshData();
		}
	}

	/**
	 * Clears the grid, fetches the unsynced records grouped by dimension number, creates as many
	 * rows as there are records in one batch, then fills them in order. A single counter runs
	 * across all dimensions, so rows line up with the multimap's iteration order; rows with no
	 * matching record shape keep only dimension and result.
	 */
	private void refreshData() {
		logger.startWatch();
		IDataModel dataModel = getModel();
		dataModel.deleteEntryData("entryentity");
		LinkedHashMultimap<String, Map<String, String>> notSycnRecord = DimensionServiceHelper.getNotSyncDimensionMember(getModelId());
		logger.info("refresh olap data size:" + notSycnRecord.size());
		if (!notSycnRecord.isEmpty()) {
			dataModel.beginInit();
			dataModel.batchCreateNewEntryRow("entryentity", notSycnRecord.values().size());
			dataModel.endInit();
			DynamicObjectCollection entryRows = dataModel.getEntryEntity("entryentity");
			// An AtomicInteger serves as the row counter because the lambdas cannot reassign a
			// local int.
			AtomicInteger rowIndex = new AtomicInteger(0);
			notSycnRecord.keySet().forEach(dimNum -> {
				long dimId = MemberReader.getDimensionIdByNum(getModelId(), dimNum);
				String dimName = MemberReader.getDimensionNameById(dimId);
				notSycnRecord.get(dimNum).forEach(record -> {
					DynamicObject rowEntry = entryRows.get(rowIndex.getAndIncrement());
					rowEntry.set("dimensionname", dimName);
					rowEntry.set("dimensionnum", dimNum);
					rowEntry.set("sycnresult", getResult());
					String member = record.get("num");
					String olapMember = record.get("onum");
					String numbers = record.get("numbers");
					// Three record shapes: "num" set means a model member; otherwise "numbers" as
					// "A|B" gives model number A and cube number B, but only when splitting yields
					// at least two parts; otherwise "onum" means a member found only in the cube.
					if(StringUtils.isNotEmpty(member)) {
						rowEntry.set("relationmembernum", record.get("num"));
						rowEntry.set("relationmembername", record.get("name"));						
					}else if(StringUtils.isNotEmpty(numbers)) {
						String[] str = numbers.split("\\|");
						if(str.length > 1) {
							rowEntry.set("relationmembernum", str[0]);
							rowEntry.set("relationmembername", record.get("name"));
							rowEntry.set("olapmembernum", str[1]);
						}
					}else if(StringUtils.isNotEmpty(olapMember)) {
						rowEntry.set("olapmembernum", olapMember);						
					}
				});

			});
		}

		// The grid control's state is cleared and the view updated so the page shows the reloaded
		// rows.
		EntryGrid grid = this.getView().getControl("entryentity");
		grid.clearEntryState();
		this.getView().updateView("entryentity");
		logger.infoEnd("refresh olap data end.");
	}

	/**
	 * Per dimension from the selected rows, creates those model members found by the query, which
	 * excludes storage type "3", then renames each cube member carried by a row to its model
	 * number. Any exception writes a failure log and is rethrown as KDBizException with its
	 * message; an empty selection still logs success and reloads the grid.
	 */
	private void syncMembers() {
		Map<String, PairList<String, String>> allMembers = getNeededSynchronizeMembers();
		try {
			if (!allMembers.isEmpty()) {
				String cubeName = MemberReader.findModelNumberById(getModelId());
				allMembers.keySet().stream().forEach(p -> {
					Map<String, String> olapMap = new HashMap<>(16);
					List<Pair<String, String>> pairList = allMembers.get(p).toList();
					// olapMap is keyed by cube number and holds the model number to rename it to;
					// rows without a cube number are left out, and a repeated cube number keeps
					// the last model number put.
					pairList.stream().filter(m -> {
						return StringUtils.isNotEmpty(m.p2);
					}).forEach(f -> {
						String s = olapMap.put(f.p2, f.p1);
					});
					String entityNum = DimEntityNumEnum.getEntieyNumByNumber(p);
					QFilter filter = new QFilter("model", "=", getModelId());
					filter.and("storagetype" , "!=" , "3");//不需要同步动态成员到多维库
					filter.and("number", "in", pairList.stream().map(m -> m.p1).collect(Collectors.toSet()));
					DynamicObjectCollection docs = QueryServiceHelper.query(entityNum, "number, aggoprt, parent.number", new QFilter[]{filter});
					List<Tuple<String, Integer, String>> tuples = new ArrayList<>(16);
					if (docs != null && docs.size() > 0) {
						Set<String> members = new HashSet<>(16);
						for (DynamicObject dynamicObject : docs) {
							String number = dynamicObject.getString("number");
							if (!members.contains(number)) {
								members.add(number);
								tuples.add(Tuple.create(number, dynamicObject.getInt("aggoprt"),
										dynamicObject.getString("parent.number")));
							}
						}
						OlapServiceHelper.batchCreateDimensionMembers(cubeName, p, tuples);
					}

					olapMap.forEach((k, v) -> {
						OlapServiceHelper.alterMemberName(cubeName, p, k, v);
					});
				});
			}
			writeOperationLog(getOperationSyn(), getOperationStstusSuccess());
		} catch (Exception e) {
			writeOperationLog(getOperationSyn(), getOperationStstusFail());
			throw new KDBizException(
					String.format(ResManager.loadKDString("“%s”同步失败，请重新查询。", "DimMemberSycnPlugin_13",
							"fi-bcm-formplugin", new Object[0]), e.getMessage()));
		}

		// The grid is reloaded only after success. On failure the method throws and the
		// current rows stay.
		refreshData();
	}
	
	/**
	 * Maps each selected row's dimension number to pairs of model number and cube number, skipping
	 * rows without a model number such as cube-only members. Selected indexes point straight into
	 * the entry data, so they must match the current rows. No selection gives an empty map.
	 */
	public Map<String, PairList<String, String>> getNeededSynchronizeMembers() {
		DynamicObjectCollection entryData = this.getModel().getEntryEntity("entryentity");
		int[] selects = ((EntryGrid) this.getView().getControl("entryentity")).getSelectRows();
		if (selects != null && selects.length > 0) {
			Map<String, PairList<String, String>> allMembers = new HashMap<>(selects.length);
			Arrays.stream(selects).forEach(p -> {
				DynamicObject record = entryData.get(p);
				String number = record.getString("relationmembernum");
				String olapNumber = record.getString("olapmembernum");
				if(StringUtils.isNotEmpty(number)) {
					allMembers.computeIfAbsent(record.getString("dimensionnum"), k -> {
						return new PairList<>();
					}).add(Pair.onePair(number, olapNumber));
				}
			});
			return allMembers;
		}
		return new HashMap<>(0);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String key = beforeF7SelectEvent.getProperty().getName();
        if(key.equals("dimension")) {
        	ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listParameter = parameter.getListFilterParameter();
            QFilter qFilter = new QFilter("model", "=", getModelId());
            Object dimId = this.getView().getFormShowParameter().getCustomParam("dimension");
			if(dimId != null) {
				 qFilter.and("id", "=", LongUtil.toLong(dimId));
			}
            listParameter.getQFilters().add(qFilter);
        }
		
	}

}
