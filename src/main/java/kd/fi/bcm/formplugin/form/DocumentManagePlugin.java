/*
 * Drives a document management page where a folder tree and an organization tree, on two tabs,
 * choose what a bill list shows, and toolbar and button actions upload, download, move, delete and
 * reorder documents and folders. The bill list does not read the document table directly. Each
 * refresh deletes this page's rows in a list entity keyed by a group id, rebuilds them from
 * document records (and, for the report folder or show-all view, from report attachments), filters
 * them by page dimension members and member permissions, and saves them in batches; setFilter
 * limits the list to that group id. The focused folder id lives in the page cache under
 * focusnodeid and decides button state, which list is rebuilt, and where uploads and new folders
 * go. Write checks run before each change and pass at once for users with root permission on the
 * model, while dialogs answer through closedCallBack and confirmations through confirmCallBack,
 * each keyed by action id.
 */
package kd.fi.bcm.formplugin.form;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.UserUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.adjust.model.ItreeListPage;
import kd.fi.bcm.formplugin.util.DocumentUtils;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.SearchUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Registered as the tree-node-click listener of both the folder tree and the organization tree,
 * and as the tab-select listener of the tab that switches between them.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class DocumentManagePlugin extends AbstractBaseListPlugin implements TreeNodeClickListener, ItreeListPage, TabSelectListener {

	// Property key of the model field, also used as the model column name in filters on the
	// document and list entities.
	private static final String model = "model";
	private static final String DOC_TREE = "doc_tree";
	// Page-cache key holding the focused folder id as a string; "0" is the synthetic root node
	// built in initDocTree, not a stored record.
	private static final String FOCUS_NODE_ID = "focusnodeid";
	private static final String ACTION_NAME = "actionname";
	private static final String CATALOG_ID = "catalogid";
	private static final String ENTRYENTITY = "entryentity";
	// Permission item passed to checkPermission for non-admin users; when that call returns 0, the
	// folder numbered doc_report is left out of the tree and of the list query.
	private static final String AUTH_REPORT = "2QAFPU2JQCQR";
	// Field keys of the three single-member F7s; initialize sets them up as leaf-only and the
	// dimension-change helpers receive them as a list.
	private static final Set<String> DIM_KEY = Sets.newHashSet("scenario", "year", "period");
	// Document type codes stored in the type column. doDocDelete sorts on their string order, so
	// "2" comes before "1", which comes before "0".
	private static final String FILE = "0";
	private static final String FOLDER = "1";
	private static final String HYPERLINK = "2";
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DocumentManagePlugin.class);
	// Dimension numbers whose full member sets getDim2MemNum2Id loads; entity members are resolved
	// separately from the rows.
	private static final Set<String> DIMS = Sets.newHashSet(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber());
	private static final String BILLLISTAP = "billlistap";
	// Cap on rows built in one list refresh; collectRreportDocs continues the caller's count, so
	// document rows and report rows together stop at this number.
	private static final int MAX = 100000;

	// Temp file cache for zipped downloads, created on the first zip download and reused
	// afterwards.
	TempFileCache cache;

	@Override
	public void initialize() {
		super.initialize();
		// Buttons that act on an existing folder start disabled when nothing, or the root, is
		// focused.
		String focusNodeId = this.getPageCache().get(FOCUS_NODE_ID);
		if (StringUtil.isEmptyString(focusNodeId) || "0".equals(focusNodeId)) {
			this.disableBtn(false, new String[] { "btn_delete", "btn_up", "btn_down" });
		}
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		// The map is filled with LEAF for each dimension key before initSingleMemberF7 uses it, so
		// these F7s offer only leaf members.
		asMapF7toType(new ArrayList<>(DIM_KEY), SingleF7TypeEnum.LEAF, map);
		this.initSingleMemberF7(map);

		FilterContainer filtercontainerap = this.getControl("filtercontainerap");
		// The filter container builds its filters against the list entity, the same entity the
		// bill list shows.
		filtercontainerap.setBillFormId("bcm_documentlist");
		BillList billList = this.getView().getControl("billlistap");
		billList.addSetFilterListener(this::setFilter);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Adds model and group id conditions to the list query, so only rows generated for this
		// model and this page's group are shown, not rows other pages have saved in the same list
		// table.
		super.setFilter(e);
		FilterParameter fp = new FilterParameter();
		List<QFilter> qFilters = fp.getQFilters();
		qFilters.add(new QFilter(model, "=", this.getModelId()));
		qFilters.add(new QFilter("groupid", "=", this.gainGroupId()));
		e.getQFilters().addAll(qFilters);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_add", "btn_edit", "btn_delete", "btn_up", "btn_down", "entitys", "searchbefore", "searchnext");
		FilterContainer filtercontainerap = this.getControl("filtercontainerap");
		// F7s opened from the filter container are narrowed by f7SelectFilter, and a search there
		// reloads the list through doRefreshBillList.
		filtercontainerap.addBeforeF7SelectListener(this::f7SelectFilter);
		filtercontainerap.addSearchClickListener(this::doRefreshBillList);

		((BasedataEdit) this.getControl(model)).addBeforeF7SelectListener(BeforeF7SelectEvent::getCustomQFilters);
		((BasedataEdit) this.getControl("cslscheme")).addBeforeF7SelectListener(this);

		final BillList billList = (BillList) getView().getControl(BILLLISTAP);
		// A hyperlink click on the parent column jumps to the row's parent folder; a click on any
		// other hyperlink column opens the row according to its type.
		billList.addHyperClickListener(event -> {
			final String fieldName = event.getFieldName();
			if ("parent".equals(fieldName) || "parent_name".equals(fieldName)) {
				toFolder(billList);
			} else {
				doOpen();
			}
		});
		((TreeView)this.getControl(DOC_TREE)).addTreeNodeClickListener(this);
		this.<Tab>getControl("tabap").addTabSelectListener(this);
		((TreeView)this.getControl(getTreeViewKey("entity"))).addTreeNodeClickListener(this);
		((Search) this.getControl("entitysearchap_entity")).addEnterListener(searchEvent -> {
			// Search text is lowercased with the English locale and trimmed before the member
			// search; a null or empty entry clears the cached result list and shows a tip.
			if (searchEvent.getText() != null && !"".equals(searchEvent.getText())) {
				SearchUtil.searchMember((searchEvent.getText().toLowerCase(Locale.ENGLISH)).trim(), this.getView(), this.getPageCache(), this.getControl(getTreeViewKey("entity")), null, true);
			} else {
				this.getPageCache().put("resultlist", null);
				this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
			}
		});
	}

	// Reads the parent of the first selected list row, stores it as the focus, rebuilds both trees
	// and focuses that node, which through showBtn also sets buttons and rebuilds the list. A row
	// that no longer exists does nothing.
	private void toFolder(BillList billList) {
		long pkid = (long) billList.getSelectedRows().get(0).getPrimaryKeyValue();
		DynamicObject doc = QueryServiceHelper.queryOne("bcm_documentlist", "parent", new QFilter[] { new QFilter("id", "=", pkid) });
		if (doc == null) {
			return;
		}
		long id = doc.getLong("parent");
		this.getPageCache().put(FOCUS_NODE_ID, String.valueOf(id));
		this.initLeftTree();
		this.focusOnNode(String.valueOf(id));
	}

	// Every F7 except the user list is limited to the current model; the entity member tree also
	// drops the member whose number equals the entity dimension number.
	private void f7SelectFilter(BeforeFilterF7SelectEvent f7evt) {
		if (!"bos_user".equals(f7evt.getRefEntityId())) {
			f7evt.addCustomQFilter(new QFilter(model, "=", this.getModelId()));
		}
		if("bcm_entitymembertree".equals(f7evt.getRefEntityId())){
			f7evt.addCustomQFilter(new QFilter("number", "!=", DimTypesEnum.ENTITY.getNumber()));
		}
	}

	// Reloads the bill list with the search's fast filters and filter-parameter filters, only when
	// a model is chosen; with no model the search does nothing.
	private void doRefreshBillList(SearchClickEvent evt) {
		QFBuilder qf = new QFBuilder();
		DynamicObject modelDy = (DynamicObject) this.getModel().getValue(model);
		if (modelDy != null) {
			if (evt.getFastQFilters() != null) {
				qf.add(evt.getFastQFilters());
			}
			if (evt.getFilterParameter().getQFilters() != null) {
				qf.add(evt.getFilterParameter().getQFilters());
			}
			this.refreshBillList(qf.toList());
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		List<String> dims = new ArrayList<>(DIM_KEY);
		if (key.equals(model)) {
			this.propertyChangedModelUse(dims);
			// The entity selection belongs to the old model, so it is cleared both in the cache
			// and on screen before the data for the new model is built.
			this.removeEntitys(true);
			this.constructorData();
			// The focus is reset to the root only after constructorData has built the trees; the
			// list is then rebuilt for the root.
			this.getPageCache().put(FOCUS_NODE_ID, "0");
			this.refrushEntityList(0);
		} else if (dims.contains(key)) {
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			// propertyChangedDimUse decides whether the new member is applied; a false result
			// leaves trees and list as they are.
			Boolean isSureReturn = this.propertyChangedDimUse(key, newValue, false, false);
			if (!isSureReturn) {
				return;
			}
			this.constructorData();
			this.refreshData();
		} else if ("entitys".equals(key)){
			// Only a cleared selection is handled here; a new selection arrives through
			// closedCallBack under the entitys action.
			if(e.getChangeSet()[0].getNewValue() == null || StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())) {
				this.removeEntitys(false);
				this.refreshData();
			}
		} else if ("showall".equals(key)) {
			long modelId = this.getModelId();
			// With a model chosen, refocusing the current node runs showBtn, which rebuilds the
			// list with or without subfolder content.
			if(modelId != 0) {
				this.focusOnNode(this.getPageCache().get(FOCUS_NODE_ID));
			}
		} else if ("cslscheme".equals(key) || "showorgtype".equals(key)) {
			// Rate scheme and organization display type shape the organization tree, so it is
			// rebuilt before the list.
			this.initEntityTree();
			this.refreshData();
		} else if ("orgscope".equals(key)) {
			this.refreshData();
		}

	}

	// Drops the cached entity selection and the derived selectentitys entry; when asked, also
	// clears the field on screen, setting it between beginInit and endInit and then pushing it
	// with updateView.
	private void removeEntitys(boolean isNeedUpdateView) {
		this.getPageCache().remove("entitys");
		this.getPageCache().remove("selectentitys");
		if(isNeedUpdateView) {
			this.getModel().beginInit();
			this.getModel().setValue("entitys", null);
			this.getModel().endInit();
			this.getView().updateView("entitys");
		}
	}

	// Rebuilds the list from report attachments when the focused node is the report folder, and
	// from documents otherwise. Both read their filters from the page, so callers change those
	// first.
	private void refreshData() {
		String focusNodeId = this.getPageCache().get(FOCUS_NODE_ID);
		if (isReportCatalog(focusNodeId)) {
			this.refreshReportEntityList(0);
		} else {
			this.refrushEntityList(0);
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		TreeNodeClickListener.super.treeNodeClick(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ((DOC_TREE).equals(key)) {
			this.getPageCache().put(FOCUS_NODE_ID, evt.getNodeId().toString());
			this.showBtn(evt.getNodeId().toString());
		} else {
			this.setSelectId("entity", evt.getNodeId().toString());
			this.refreshData();
		}

	}

	// Sets button state and rebuilds the list for the node. At the root, folders can be added or
	// renamed but not deleted or moved; in the report folder every folder button is disabled and
	// the report list is built; in any other folder every folder button is enabled.
	private void showBtn(String nodeId) {
		if ("0".equals(nodeId)) {
			this.disableBtn(false, new String[] { "btn_delete", "btn_up", "btn_down" });
			this.disableBtn(true, new String[] { "btn_add", "btn_edit" });
			this.refrushEntityList(0);
		} else if(isReportCatalog(nodeId)) {
			disableBtn(false, new String[] { "btn_add", "btn_edit", "btn_delete", "btn_up", "btn_down" });
			this.refreshReportEntityList(0);
		} else {
			this.disableBtn(true, new String[] { "btn_add", "btn_edit", "btn_delete", "btn_up", "btn_down" });
			this.refrushEntityList(0);
		}
	}

	// True when a first-level document record has this id and either the number doc_report or the
	// localized report-catalog name. An id with no such record gives false.
	private boolean isReportCatalog(Object nodeId) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("id", "=", LongUtil.toLong(nodeId)));
		qfBuilder.add(new QFilter("level", "=", 1));
		qfBuilder.add(new QFilter("number", "=", "doc_report").or(new QFilter("name", "=", ResManager.loadKDString("报表编制", "DocumentManagePlugin_1", "fi-bcm-formplugin"))));
		return QueryServiceHelper.exists("bcm_docmodel", qfBuilder.toArray());
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), model);
		if (kd.bos.util.StringUtils.isEmpty(modelId)) {
			this.getPageCache().put("KEY_MODEL_ID", null);
			this.getView().showTipNotification(ResManager.loadKDString("没有体系可以使用。", "DocumentManagePlugin_2", "fi-bcm-formplugin"));
		} else {
			this.getView().getModel().setValue(model, modelId);
			this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
			List<String> dims = new ArrayList<>(DIM_KEY);
			this.refreshBillByUserSelect(dims, false);
			// Here the focus is set before constructorData, so the trees are built with the root
			// focused.
			this.getPageCache().put(FOCUS_NODE_ID, "0");
			this.constructorData();
			this.refrushEntityList(0);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String opkey = evt.getItemKey();
		String focusNodeId = this.getPageCache().get(FOCUS_NODE_ID);
		switch (opkey) {
		case "baritemap_upload":
			this.doOpenUpload(focusNodeId, true);
			break;
		case "baritemap_download":
			this.doDocDownloadZip();
			break;
		case "baritemap_delete":
			this.doDocDelete(false);
			break;
		case "baritemap_move":
			this.doMove();
			break;
		case "baritemap_refresh":
			// checkModel throws a business exception when no model is chosen, which stops the
			// refresh before any tree is touched.
			this.checkModel();
			this.initLeftTree();
			this.getPageCache().remove("selectentitys");
			this.focusOnNode(this.getPageCache().get(FOCUS_NODE_ID));
			break;
		case "baritemap_exit":
			this.getView().close();
			break;
		default:
			break;
		}
	}

	private void checkModel() {
		long modelId = getModelId();
		if (modelId == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择“体系”。", "DocumentManagePlugin_3", "fi-bcm-formplugin"));
		}

	}

	// Deletes the selected files and hyperlinks in two passes: the first call only asks for
	// confirmation with callback id baritemap_delete, and confirmCallBack calls again with confirm
	// true to do the work. Rows whose parent is the report folder are dropped first; if none is
	// left, a tip is shown.
	private void doDocDelete(boolean confirm) {
		DynamicObjectCollection dynamicObjectCollection = this.getSelectRows();
		if (dynamicObjectCollection.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择文件进行删除。", "DocumentManagePlugin_4", "fi-bcm-formplugin"));
			return;
		}
		if (!confirm) {
			this.getView().showConfirm(ResManager.loadKDString("是否删除？", "DocumentManagePlugin_5", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("baritemap_delete", DocumentManagePlugin.this));
			return;
		}

		DynamicObject[] docReports = this.getReportFolder();
		List<DynamicObject> docs = new ArrayList<>(16);
		docs.addAll(dynamicObjectCollection);
		if (docReports != null && docReports.length != 0) {
			List<Long> reportFolderIds = Arrays.stream(docReports).map(doc -> doc.getLong("id")).collect(Collectors.toList());
			docs = dynamicObjectCollection.stream().filter(doc -> !reportFolderIds.contains(doc.getLong("parent"))).collect(Collectors.toList());
			if (docs.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("报表编制文件夹附件不能删除。", "DocumentManagePlugin_6", "fi-bcm-formplugin"));
				return;
			}
		}
		// Sorts by type code descending: hyperlinks (2), then folders (1), then files (0). A
		// folder stops the loop with a tip, so with one file and one folder selected the folder is
		// reached first and nothing is deleted.
		docs = docs.stream().sorted((v1, v2) -> v2.getString("type").compareTo(v1.getString("type")))
				.collect(Collectors.toCollection(DynamicObjectCollection::new));
		List<String> names = new ArrayList<>(10);
		// The id map, admin flag and permission ids are fetched once and reused for every row in
		// the loop.
		Map<Long, DynamicObject> id2Doc = this.collectId2Doc(docs);
		boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
		Collection<Long> rightData = DocumentUtils.getPermIds(this.getModelId(), DataTypeEnum.READ, DataTypeEnum.NO);
		for (int i = 0; i < docs.size(); i++) {
			DynamicObject dynamicObject = docs.get(i);
			long id = dynamicObject.getLong("docid");
			// Processing stops at the first row that fails a check; rows deleted before it stay
			// deleted and the trees are not rebuilt.
			if (!this.ifCanWrite(id, admin, rightData, id2Doc)) {
				return;
			}
			String type = dynamicObject.getString("type");
			if (FILE.equals(type) || HYPERLINK.equals(type)) {
				// The record is read again by id so its url is at hand for removing the stored
				// file.
				DynamicObjectCollection list = QueryServiceHelper.query("bcm_docmodel", "id,name,url", new QFilter[] { new QFilter("id", "=", id) });
				if (list.size() != 0) {
					this.doDelete(list.get(0));
					names.add(list.get(0).getString("name"));
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("要删除的文件已不存在或没有权限。", "DocumentManagePlugin_7", "fi-bcm-formplugin"));
					return;
				}
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择文件进行删除。", "DocumentManagePlugin_4", "fi-bcm-formplugin"));
				return;
			}
		}
		// After all rows succeed, trees and list are rebuilt and one log entry lists every deleted
		// name joined by semicolons.
		this.initLeftTree();
		this.refrushEntityList(0);
		if (!names.isEmpty()) {
			String opName = ResManager.loadKDString("文档删除", "DocumentManagePlugin_8", "fi-bcm-formplugin");
			String opDescribe = String.format(ResManager.loadKDString("%s 文档删除成功", "DocumentManagePlugin_9", "fi-bcm-formplugin"), String.join(";", names));
			OperationLogUtil.writeOperationLog(opName, opDescribe, getModelId(), "bcm_docmodel");
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DocumentManagePlugin_10", "fi-bcm-formplugin"));
	}

	// Maps document ids to records holding id, parentid and name, for the batch write check. For
	// admins the map stays empty, since that check does not look them up. Selected rows whose
	// docid is not a document record, such as report attachments, are absent, which the check
	// reports as not operable. A duplicate id keeps the later record.
	private Map<Long, DynamicObject> collectId2Doc(List<DynamicObject> docs) {
		boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
		Map<Long, DynamicObject> id2doc = new HashMap<>(16);
		if (!admin) {
			List<Long> docIds = docs.stream().map(doc -> doc.getLong("docid")).collect(Collectors.toList());
			if (!CollectionUtil.isEmpty(docIds)) {
				DynamicObjectCollection docDys = QueryServiceHelper.query("bcm_docmodel", "id,parentid,name", new QFilter[] { new QFilter("id", "in", docIds) });
				id2doc = docDys.stream().collect(Collectors.toMap(doc -> doc.getLong("id"), doc -> doc, (e1, e2) -> e2));
			}
		}
		return id2doc;
	}

	// Turns the bill list selection into list rows carrying document id, type, report flag, name
	// and parent. With no selection an empty collection is returned without a query.
	private DynamicObjectCollection getSelectRows() {
		final BillList billList = (BillList) getControl(BILLLISTAP);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.isEmpty()) {
			return new DynamicObjectCollection();
		}
		Object[] ids = selectedRows.getPrimaryKeyValues();
		return QueryServiceHelper.query("bcm_documentlist", "docid, type, isreport, name,parent", new QFilter[] { new QFilter("id", "in", ids) });
	}

	// Deletes the record by id, then passes its url column to the attachment file service for
	// deletion.
	private void doDelete(DynamicObject obj) {
		long id = obj.getLong("id");
		DeleteServiceHelper.delete("bcm_docmodel", new QFilter[] { new QFilter("id", "=", id) });
		String path = obj.getString("url");
		FileService fs = FileServiceFactory.getAttachmentFileService();
		fs.delete(path);
	}

	// Downloads the selection. A single file found in the document table is downloaded as is; a
	// single row not found there is looked up as a report attachment by id and name and downloaded
	// as is when found. In every other case all selected rows go into one zip built in memory,
	// saved to the temp cache and offered for download, and names not found are listed in a tip
	// afterwards.
	private void doDocDownloadZip() {
		DynamicObjectCollection dynamicObjectCollection = this.getSelectRows();
		List<String> fails = Lists.newArrayListWithExpectedSize(16);
		if (dynamicObjectCollection.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要下载的文件。", "DocumentManagePlugin_11", "fi-bcm-formplugin"));
			return;
		}
		// Read permission is checked for all rows first; one denied row cancels the whole
		// download.
		if (!ifCanRead(dynamicObjectCollection)) {
			return;
		}
		if(dynamicObjectCollection.size() == 1) {
			DynamicObject doc = QueryServiceHelper.queryOne("bcm_docmodel", "id,name,url", new QFilter[] { new QFilter("id", "=", dynamicObjectCollection.get(0).getLong("docid")) });
			if(doc != null && dynamicObjectCollection.get(0).getString("type").equals(FILE)) {
				this.doDownload(doc);
				String opName = ResManager.loadKDString("文档管理-下载", "DocumentManagePlugin_12", "fi-bcm-formplugin");
				OperationLogUtil.writeOperationLog(opName, ResultStatusEnum.SUCCESS.getName(), getModelId(), "bcm_docmodel");
				return;
			}else if(doc == null){
				// The lookup matches both id and name, as doOpen does for report rows.
				doc = QueryServiceHelper.queryOne("bcm_chkattachment", "name,url", new QFilter[] { new QFilter("id", "=", dynamicObjectCollection.get(0).getLong("docid")),new QFilter("name", "=", dynamicObjectCollection.get(0).getString("name"))});
				if(doc != null) {
					this.doDownload(doc);
					return;
				}
				// When the attachment is not found either, the name is recorded and control falls
				// through to the zip path, which then builds a zip for this single row.
				fails.add(dynamicObjectCollection.get(0).getString("name"));
			}
		}
		if (cache == null) {
			cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		}
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				ZipOutputStream zipOStream = new ZipOutputStream(outputStream)) {

			// Shared by every entry of this zip, so equal names anywhere in it get counter
			// suffixes in zip.
			Map<String, Integer> nameCountMap = Maps.newHashMapWithExpectedSize(16);
			for (int i = 0; i < dynamicObjectCollection.size(); i++) {
				DynamicObject dynamicObject = dynamicObjectCollection.get(i);
				long id = dynamicObject.getLong("docid");
				String type = dynamicObject.getString("type");
				String name = dynamicObject.getString("name");
				boolean isreport = dynamicObject.getBoolean("isreport");
				// Files are read from the document table, or from report attachments when the row
				// is flagged as a report.
				if (type.equals(FILE)) {
					DynamicObject doc;
					if(!isreport) {
						doc = QueryServiceHelper.queryOne("bcm_docmodel", "name,url", new QFilter[] { new QFilter("id", "=", id)});
					} else {
						doc = QueryServiceHelper.queryOne("bcm_chkattachment", "name,url", new QFilter[] { new QFilter("id", "=", id),new QFilter("name", "=", name)});
					}
					if (doc == null) {
						fails.add(dynamicObject.getString("name"));
					} else {
						this.zip(zipOStream, doc.getString("name"), doc.getString("url"), nameCountMap);
					}
				} else {
					// Rows that are not files are expanded: the row named like the report folder
					// collects the visible report attachments, and any other row's document id is
					// used as a parent whose children are written under the row's name.
					if (ResManager.loadKDString("报表编制", "DocumentManagePlugin_1", "fi-bcm-formplugin").equals(name)) {
						this.collectReportAttachment(zipOStream, nameCountMap);
					} else {
						this.collectDocsByParent(zipOStream, id, name, nameCountMap);
					}
				}
			}
			// finish completes the zip before its bytes are taken from the buffer; the streams are
			// closed afterwards by try-with-resources.
			zipOStream.finish();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String dateStr = sdf.format(TimeServiceHelper.now());
			// The zip is named from the localized pattern with today's date as yyyyMMdd and a .zip
			// suffix, and kept in the temp cache with a timeout argument of 5000.
			String orgZipUrl = this.cache.saveAsUrl(String.format(ResManager.loadKDString("文档管理%1$s%2$s", "DocumentManagePlugin_13", "fi-bcm-formplugin", new Object[0]), dateStr, ".zip"), outputStream.toByteArray(),
					5000);
			downloadFile(orgZipUrl, "bcm_doc_manage", "4730fc9f000007ae");
			String opName = ResManager.loadKDString("文档管理-下载", "DocumentManagePlugin_12", "fi-bcm-formplugin");
			OperationLogUtil.writeOperationLog(opName,ResultStatusEnum.SUCCESS.getName(),getModelId(),"bcm_docmodel");

		} catch (IOException e) {
			// An IO failure shows the message and returns before the not-found tip.
			log.warn(e.getMessage());
			this.getView().showErrorNotification(e.getMessage());
			return;
		}
		if (fails.size() > 0) {
			StringBuilder sb = new StringBuilder();
			fails.stream().forEach(o -> sb.append(o).append(' '));
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("要下载的文件“%s”不存在，或无权限。", "DocumentManagePlugin_14", "fi-bcm-formplugin", new Object[0]), sb.toString()));
		} else {
			this.getView().showSuccessNotification(ResManager.loadKDString("下载完成。", "DocumentManagePlugin_15", "fi-bcm-formplugin"));
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		// 汇率方案不显示默认汇率方案
		if (beforeF7SelectEvent.getSource() instanceof BasedataEdit
				&& "cslscheme".equals(((BasedataEdit) beforeF7SelectEvent.getSource()).getKey())) {
			((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("number", "!=", "DefaultRateScheme"));
		}
	}

	// Writes report attachments into the zip. When getReportAttachments finds no attachment its
	// map is null, and a single entry made of the prefix and an empty name is written; as it ends
	// in a slash, it is an empty directory in the zip.
	private void collectReportAttachment(ZipOutputStream zipOStream, Map<String, Integer> nameCountMap) throws IOException {
		Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> reportAttachments = this.getReportAttachments();
		Map<Long, List<DynamicObject>> attachments = reportAttachments.p2;
		if(attachments != null) {
			// Attachments of the note infos the list would show go into one report prefix. Equal
			// names are separated by zip's counter suffix.
			Set<Long> noteIds = this.filterDatas(reportAttachments.p1, false, true).stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
			for (Map.Entry<Long, List<DynamicObject>> entry : attachments.entrySet()) {
				if (!noteIds.contains(entry.getKey())) {
					continue;
				}
				for (DynamicObject attachment : entry.getValue()) {
					this.zip(zipOStream, String.format(ResManager.loadKDString("报表编制/%s", "DocumentManagePlugin_16", "fi-bcm-formplugin", new Object[0]), attachment.getString("name")), attachment.getString("url"), nameCountMap);
				}
			}
		} else {
			this.zip(zipOStream, String.format(ResManager.loadKDString("报表编制/%s", "DocumentManagePlugin_16", "fi-bcm-formplugin", new Object[0]), ""), null, nameCountMap);
		}
	}

	// Writes the children of one folder under the path prefix name. Non-admins do not get children
	// on the no-permission list. A folder without visible children still gets a directory entry
	// name/, so empty folders appear in the zip. Example: folder A holding x.pdf and folder B with
	// y.doc yields A/x.pdf and A/B/y.doc.
	private void collectDocsByParent(ZipOutputStream zipOStream, long parentId, String name, Map<String, Integer> nameCountMap) throws IOException {
		boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));

		QFilter qf = new QFilter("parentid", "=", parentId);
		if(!admin) {
			qf.and(new QFilter("id", "not in", DocumentUtils.getPermIds(this.getModelId(), DataTypeEnum.NO)));
		}
		DynamicObjectCollection nodes = QueryServiceHelper.query("bcm_docmodel", "id,type,name,url", new QFilter[]{qf});

		if (nodes.size() == 0) {
			this.zip(zipOStream, name + "/", null, nameCountMap);
			return;
		}
		for (DynamicObject node : nodes) {
			long id = node.getLong("id");
			String type = node.getString("type");
			String nodeName = node.getString("name");
			if (type.equals(FOLDER)) {
				// Nested folders recurse with the parent's path as the prefix, so a subfolder's
				// files appear under the full path of that subfolder.
				collectDocsByParent(zipOStream, id, name + "/" + nodeName, nameCountMap);
			} else {
				this.zip(zipOStream, name + "/" + node.getString("name"), node.getString("url"), nameCountMap);
			}
		}
	}

	// Adds one entry, renaming it when the name was seen before. Example: the first report.pdf is
	// stored as is with count 0; a later REPORT.pdf matches it, the count becomes 1, and the entry
	// becomes REPORT.(1).pdf, since every part before the last dot is kept with its dot and
	// (count). goes before the extension. A name without a dot, such as notes, becomes notes(1).
	private void zip(ZipOutputStream zipOStream, String name, String url, Map<String, Integer> nameCountMap) throws IOException {
		byte[] buffer = new byte[512];
		int readLength = 0;
		// The lookup ignores case, and the count is read and written under the matching stored
		// name. Renamed names are never added to the map.
		String key = this.findIgnoreCase(nameCountMap.keySet(), name);
		if (key != null) {
			int count = nameCountMap.get(key) + 1;
			nameCountMap.put(key, count);
			String[] split = name.split("\\.");
			StringBuilder sb = new StringBuilder();
			if (split.length > 1) {
				for (int i = 0; i < split.length - 1; i++) {
					sb.append(split[i]).append('.');
				}
				sb.append('(').append(count).append(')').append('.').append(split[split.length - 1]);
				name = sb.toString();
			} else {
				name = name + '(' + count + ')';
			}
		} else {
			nameCountMap.put(name, 0);
		}
		ZipEntry docEntry = new ZipEntry(name);
		zipOStream.putNextEntry(docEntry);
		// An empty url gives an entry with no content, which is how directory entries are written.
		if(!StringUtil.isEmptyString(url)) {
			// The input stream is closed by try-with-resources; a read failure is logged and
			// rethrown, which ends the whole zip in doDocDownloadZip.
			try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
				while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
					zipOStream.write(buffer, 0, readLength);
				}
			} catch (IOException e) {
				log.warn(e.getMessage());
				throw e;
			}
		}
		zipOStream.closeEntry();
	}

	// The stored name equal to str ignoring case, or null when there is none.
	private String findIgnoreCase(Collection<String> collection, String str) {
		for (String s : collection) {
			if (s.equalsIgnoreCase(str)) {
				return s;
			}
		}
		return null;
	}

	// Copies the stored file into the temp file cache under its own name with a timeout argument
	// of 1200, then asks the client to download that cache url.
	private void doDownload(DynamicObject obj) {
		FileService fs = FileServiceFactory.getAttachmentFileService();
		TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
		String url = obj.getString("url");
		String name = obj.getString("name");
		InputStream is = fs.getInputStream(url);
		int timeout = 1200;
		String url1 = tfc.saveAsUrl(name, is, timeout);
		downloadFile(url1, "bcm_doc_manage", "4730fc9f000007ae");
	}

	// Checks the selection and opens the move-to dialog. Folders cannot be moved and every row
	// must pass the write check; for non-admins a report attachment already fails there, as
	// collectId2Doc has no record for it. Rows under the report folder are then dropped and the
	// remaining document ids go to the dialog, whose result arrives in closedCallBack under
	// bcm_doc_moveto.
	private void doMove() {
		DynamicObjectCollection selectRows = this.getSelectRows();
		if (selectRows.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的文档。", "DocumentManagePlugin_17", "fi-bcm-formplugin"));
			return;
		}
		Map<Long, DynamicObject> id2Doc = this.collectId2Doc(selectRows);
		boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
		Collection<Long> rightData = DocumentUtils.getPermIds(getModelId(), DataTypeEnum.READ, DataTypeEnum.NO);
		for (DynamicObject selectRow : selectRows) {
			String type = selectRow.getString("type");
			if (FOLDER.equals(type)) {
				this.getView().showTipNotification(ResManager.loadKDString("文件夹不支持移动。", "DocumentManagePlugin_18", "fi-bcm-formplugin"));
				return;
			}
			if (!this.ifCanWrite(selectRow.getLong("docid"), admin, rightData, id2Doc)) {
				return;
			}
		}
		DynamicObject[] docReports = this.getReportFolder();
		List<DynamicObject> docs = new ArrayList<>();
		docs.addAll(selectRows);
		if (docReports != null && docReports.length != 0) {
			List<Long> reportFolderIds = Arrays.stream(docReports).map(doc -> doc.getLong("id")).collect(Collectors.toList());
			docs = selectRows.stream().filter(doc -> !reportFolderIds.contains(doc.getLong("parent"))).collect(Collectors.toList());
			if (docs.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("报表编制文件夹附件不支持移动。", "DocumentManagePlugin_19", "fi-bcm-formplugin"));
				return;
			}
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_doc_moveto");
		showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
		List<Long> ids = docs.stream().map(v -> v.getLong("docid")).collect(Collectors.toList());
		showParameter.setCustomParam("ids", ids);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_doc_moveto");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	// Opens the upload dialog for the focused folder after a write check, passing model id, folder
	// id and action name; the result returns under bcm_doc_uploads.
	private void doOpenUpload(String focusNodeId, boolean isAddNew) {
		// An empty focus id is checked as the root 0.
		if (!this.ifCanWrite(StringUtil.isEmptyString(focusNodeId) ? 0L : Long.parseLong(focusNodeId))) {
			return;
		}
		Map<String, Object> params = new HashMap<>(16);

		params.put("KEY_MODEL_ID", this.getModelId());
		long id = StringUtil.isEmptyString(focusNodeId) ? 0L : Long.parseLong(focusNodeId);
		params.put(CATALOG_ID, String.valueOf(id));
		params.put(ACTION_NAME, isAddNew ? "addnew" : "edit");
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_doc_uploads");
		this.showUploadForm(params, closeCallBack, true);
	}

	// Opens the upload dialog modally with the given params plus the ids of scenario, year and
	// period, each only when set. When organizations are selected, only the first one from the
	// set's iterator is passed, as its entity member id.
	private void showUploadForm(Map<String, Object> params, CloseCallBack closeCallBack, boolean isAddNew) {
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("bcm_doc_uploads");
		param.setStatus(isAddNew ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		param.setCustomParams(params);
		if (this.getModel().getValue("scenario") != null) {
			param.setCustomParam("scenario", ((DynamicObject) this.getModel().getValue("scenario")).getLong("id"));
		}
		if (this.getModel().getValue("year") != null) {
			param.setCustomParam("year", ((DynamicObject) this.getModel().getValue("year")).getLong("id"));
		}
		if (this.getModel().getValue("period") != null) {
			param.setCustomParam("period", ((DynamicObject) this.getModel().getValue("period")).getLong("id"));
		}
		Set<String> selectOrgs = DocumentUtils.getSelectOrgs(this.getPageCache(), this.getModelId(), this.getModel());
		if (selectOrgs != null && !selectOrgs.isEmpty()) {
			param.setCustomParam("entity", MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(this.getModelId()), selectOrgs.iterator().next()).getId());
		}
		this.getView().showForm(param);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String focusNodeId = this.getPageCache().get(FOCUS_NODE_ID);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "btn_add":
			this.addNewTreeNode(focusNodeId, true);
			break;
		case "btn_edit":
			this.addNewTreeNode(focusNodeId, false);
			break;
		case "btn_up":
			this.moveTreeNode(focusNodeId, true);
			break;
		case "btn_down":
			this.moveTreeNode(focusNodeId, false);
			break;
		case "btn_delete":
			this.deleteTreeNode(focusNodeId);
			break;
		case "searchbefore":
		case "searchnext":
			// Both arrows step through the cached search results on the organization tree.
			SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key, this.getControl(getTreeViewKey("entity")), new String[] { "searchbefore", "searchnext" }, null, true);
			break;
		case "entitys":
			// Opens the multi-member F7 on the model's entity dimension; the chosen members return
			// in closedCallBack under entitys.
			Long dimensionId = MemberReader.getDimensionIdByNum(this.getModelId(), DimTypesEnum.ENTITY.getNumber());
			String caption = String.format(ResManager.loadKDString("%s - 成员选择", "DocumentManagePlugin_20", "fi-bcm-formplugin"), MemberReader.getDimensionNameById(dimensionId));
			Map<String, Object> params = new HashMap<>(16);
			params.put("KEY_MODEL_ID", Long.toString(this.getModelId()));
			params.put("dimensionid", dimensionId);
			params.put("sign", "entitys");
			params.put("disableRateCls", true);
			this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_mulmemberf7base_tem", ShowType.Modal, caption, new CloseCallBack(this, "entitys"), null, params));
			break;
		default:
			break;
		}
	}

	// Swaps the focused folder's fseq with the nearest sibling folder above or below it. Siblings
	// are folders of the same parent in this model ordered by fseq; a root-level folder has no
	// parent record and uses parent 0. Example: siblings with fseq 1, 2 and 3, moving the third up
	// finds the one with 2, after which the moved folder holds 2 and the other holds 3.
	private void moveTreeNode(String focusNodeId, boolean isUp) {
		if (!this.ifCanWrite(Long.parseLong(focusNodeId))) {
			return;
		}
		QFilter qf = new QFilter(model, "=", this.getModelId())
				.and(new QFilter("type", "=", FOLDER.toCharArray()[0]));
		if (StringUtil.isEmptyString(focusNodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的节点。", "DocumentManagePlugin_21", "fi-bcm-formplugin"));
			return;
		} else if ("0".equals(focusNodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("根节点不支持移动。", "DocumentManagePlugin_22", "fi-bcm-formplugin"));
			return;
		}
		long id = Long.parseLong(focusNodeId);
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "bcm_docmodel");
		DynamicObjectCollection coll;
		Long parentid;
		if (null != obj.getDynamicObject("parentid")) {
			parentid = obj.getDynamicObject("parentid").getLong("id");
			coll = QueryServiceHelper.query("bcm_docmodel", "id,fseq", new QFilter[] { new QFilter("parentid", "=", parentid), qf }, "fseq ASC");
		} else {
			parentid = 0L;
			coll = QueryServiceHelper.query("bcm_docmodel", "id,fseq", new QFilter[] { new QFilter("parentid", "=", parentid), qf }, "fseq ASC");
		}
		if (coll.size() <= 1) {
			this.getView().showTipNotification(ResManager.loadKDString("当前目录下只有一个节点，无法移动。", "DocumentManagePlugin_23", "fi-bcm-formplugin"));
			return;
		}
		if (isUp) {
			// The folder counts as topmost when its fseq is 1 or equals that of the first sibling
			// in fseq order.
			if (1L == obj.getLong("fseq") || coll.get(0).getLong("fseq") == obj.getLong("fseq")) {
				this.getView().showTipNotification(ResManager.loadKDString("已经是最上面的节点，无法往上移动。", "DocumentManagePlugin_24", "fi-bcm-formplugin"));
				return;
			}

			QFilter qf1 = new QFilter("parentid", "=", parentid);
			QFilter qf2 = new QFilter("fseq", "<", obj.getLong("fseq"));
			// The nearest smaller fseq comes from a descending query limited to one row; the full
			// object is then loaded so its changed fseq can be saved.
			DynamicObject upperPlain = QueryServiceHelper.query("bcm_docmodel", "id,fseq", new QFilter[] { qf, qf1, qf2 }, "fseq DESC", 1).get(0);
			DynamicObject upper = BusinessDataServiceHelper.loadSingle(upperPlain.getLong("id"), "bcm_docmodel");

			this.swapDseq(obj, upper);
			// swapDseq changes only the objects in memory, so both are saved here.
			BusinessDataWriter.save(obj.getDataEntityType(), new DynamicObject[]{obj});
			BusinessDataWriter.save(obj.getDataEntityType(), new DynamicObject[]{upper});

			String opName = ResManager.loadKDString("节点上移", "DocumentManagePlugin_25", "fi-bcm-formplugin");
			String opDescribe = String.format(ResManager.loadKDString("%1$s->%2$s节点上移成功。", "DocumentManagePlugin_26", "fi-bcm-formplugin"), obj.getString("name"), upper.getString("name"));
			OperationLogUtil.writeOperationLog(opName, opDescribe, getModelId(), "bcm_docmodel");

		} else {
			if (coll.get(coll.size() - 1).getLong("fseq") == obj.getLong("fseq")) {
				this.getView().showTipNotification(ResManager.loadKDString("已经是最下面的节点，无法往下移动。", "DocumentManagePlugin_27", "fi-bcm-formplugin"));
				return;
			}

			QFilter qf1 = new QFilter("parentid", "=", parentid);
			QFilter qf2 = new QFilter("fseq", ">", obj.getLong("fseq"));
			DynamicObject downerPlain = QueryServiceHelper.query("bcm_docmodel", "id,fseq", new QFilter[] { qf, qf1, qf2 }, "fseq ASC", 1).get(0);
			DynamicObject downer = BusinessDataServiceHelper.loadSingle(downerPlain.getLong("id"), "bcm_docmodel");

			this.swapDseq(obj, downer);
			BusinessDataWriter.save(obj.getDataEntityType(), new DynamicObject[]{obj});
			BusinessDataWriter.save(obj.getDataEntityType(), new DynamicObject[]{downer});

			String opName = ResManager.loadKDString("节点下移", "DocumentManagePlugin_28", "fi-bcm-formplugin");
			String opDescribe = String.format(ResManager.loadKDString("%1$s->%2$s节点下移成功。", "DocumentManagePlugin_29", "fi-bcm-formplugin"), obj.getString("name"), downer.getString("name"));
			OperationLogUtil.writeOperationLog(opName, opDescribe, getModelId(), "bcm_docmodel");
		}

		// Trees are rebuilt and the moved folder refocused; the list is rebuilt for it.
		this.initLeftTree();
		this.focusOnNode(focusNodeId);
		this.refrushEntityList(0);

		this.getView().showSuccessNotification(ResManager.loadKDString("移动成功。", "DocumentManagePlugin_30", "fi-bcm-formplugin"));
	}

	// Exchanges the fseq values of two loaded objects in memory only; callers save both
	// afterwards.
	private void swapDseq(DynamicObject obj1, DynamicObject obj2) {
		long fseq = obj1.getLong("fseq");
		obj1.set("fseq", obj2.getLong("fseq"));
		obj2.set("fseq", fseq);
	}

	// Checks and confirms deleting the focused folder; the delete itself runs in confirmCallBack
	// under btn_delete. The root cannot be deleted, nor can a folder with child records of any
	// type.
	private void deleteTreeNode(String focusNodeId) {
		if (!this.ifCanWrite(Long.parseLong(focusNodeId))) {
			return;
		}
		if (StringUtil.isEmptyString(focusNodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的节点。", "DocumentManagePlugin_31", "fi-bcm-formplugin"));
			return;
		} else if ("0".equals(focusNodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("不能删除根节点。", "DocumentManagePlugin_32", "fi-bcm-formplugin"));
			return;
		}
		long id = Long.parseLong(focusNodeId);
		DynamicObjectCollection coll = QueryServiceHelper.query("bcm_docmodel", "id", new QFilter("parentid", "=", id).toArray());
		if (null != coll && !coll.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("该节点下存在子节点或文档，无法删除。", "DocumentManagePlugin_33", "fi-bcm-formplugin"));
			return;
		}
		this.getView().showConfirm(ResManager.loadKDString("是否删除？", "DocumentManagePlugin_5", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_delete", DocumentManagePlugin.this));

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);

		if (evt.getResult() == MessageBoxResult.Yes && "btn_delete".equals(evt.getCallBackId())) {
			String focusNodeId = this.getPageCache().get(FOCUS_NODE_ID);
			long docId = Long.parseLong(focusNodeId);
			DynamicObject document = BusinessDataServiceHelper.loadSingle("bcm_docmodel", "id,parentid.id,name", this.getIdQfilter(docId).toArray());
			DeleteServiceHelper.delete("bcm_docmodel", this.getIdQfilter(docId).toArray());
			String parentid = "0";
			if (null != document && null != document.get("parentid.id")) {
				parentid = document.getString("parentid.id");
			}
			this.getPageCache().put(FOCUS_NODE_ID, parentid);
			this.initLeftTree();
			this.focusOnNode(parentid);
			this.refrushEntityList(0);
			if (document != null) {
				String opName = ResManager.loadKDString("目录删除", "DocumentManagePlugin_34", "fi-bcm-formplugin");
				String opDescribe = String.format(ResManager.loadKDString("%s 删除成功", "DocumentManagePlugin_35", "fi-bcm-formplugin"), document.getLocaleString("name").toString());
				OperationLogUtil.writeOperationLog(opName, opDescribe, getModelId(), "bcm_docmodel");
			}
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DocumentManagePlugin_10", "fi-bcm-formplugin"));
		}
		if (evt.getResult() == MessageBoxResult.Yes && "baritemap_delete".equals(evt.getCallBackId())) {
			this.doDocDelete(true);
		}
	}

	// Focuses the node in the folder tree and, through showBtn, also sets buttons and rebuilds the
	// list, so each refocus rebuilds the list.
	private void focusOnNode(String nodeId) {
		TreeView tree = getControl(DOC_TREE);
		TreeNode treeNode = new TreeNode();
		treeNode.setId(nodeId);
		tree.focusNode(treeNode);
		this.showBtn(nodeId);
	}

	// Opens the folder form to add a child to, or edit, the focused folder after a write check.
	// For edit, isroot tells the form whether the root 0 is the target. The saved id returns in
	// closedCallBack under bcm_docmodel.
	public void addNewTreeNode(String focusNodeId, boolean isAddNew) {
		if (!this.ifCanWrite(Long.parseLong(focusNodeId))) {
			return;
		}
		Map<String, Object> params = new HashMap<>(16);
		params.put("KEY_MODEL_ID", this.getModelId());
		long id = StringUtil.isEmptyString(focusNodeId) ? 0L : Long.parseLong(focusNodeId);
		params.put(CATALOG_ID, String.valueOf(id));
		params.put(ACTION_NAME, isAddNew ? "addnew" : "edit");
		if (!isAddNew) {
			params.put("isroot", id == 0L);
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_docmodel");
		this.showEditForm(params, closeCallBack, isAddNew);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object id = evt.getReturnData();
		{
			switch (actionId) {
			case "bcm_doc_uploads":
				if (id != null) {
					this.getView().showSuccessNotification(ResManager.loadKDString("上传成功。", "DocumentManagePlugin_36", "fi-bcm-formplugin"));
				}
				this.refrushEntityList(0);
				break;
			case "bcm_docmodel":
				if (!ObjectUtils.isEmpty(id)) {
					this.getPageCache().put(FOCUS_NODE_ID, id.toString());
					this.initLeftTree();
					this.focusOnNode(id.toString());
					this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DocumentManagePlugin_37", "fi-bcm-formplugin"));
				}
				this.refrushEntityList(0);
				break;
			case "bcm_doc_moveto":
				if (!ObjectUtils.isEmpty(id)) {
					this.getPageCache().put(FOCUS_NODE_ID, id.toString());
					this.getView().showSuccessNotification(ResManager.loadKDString("移动成功。", "DocumentManagePlugin_30", "fi-bcm-formplugin"));
					this.initLeftTree();
					this.focusOnNode(id.toString());
					this.refrushEntityList(0);
				}
				break;
			case "entitys":
				DynamicObjectCollection doc = (DynamicObjectCollection) evt.getReturnData();
				// A null result is ignored unless ThreadCache holds okbtn; in that case the list
				// is still rebuilt with the current selection.
				if (doc == null && ThreadCache.get("okbtn") == null) {
					return;
				}
				// A non-empty result is shown as text in the field and serialized into the page
				// cache under entitys; the derived selectentitys entry is dropped.
				if (doc != null && doc.size() > 0) {
					MultiF7Results results = MultiF7Results.buildParam(doc, this.getModelId());
					this.getModel().setValue(actionId, results.getShowText());
					this.getPageCache().put(actionId, SerializationUtils.toJsonString(results.toList()));
					this.getPageCache().remove("selectentitys");
				} else if (doc != null && doc.isEmpty()) {
					// An empty result puts a single space in the field and clears the cached
					// selection.
					this.getModel().setValue(actionId, " ");
					this.getPageCache().put(actionId, null);
					this.getPageCache().remove("selectentitys");
				}
				this.refreshData();
				break;
			default:
				break;
			}

		}

	}

	private void showEditForm(Map<String, Object> params, CloseCallBack closeCallBack, boolean isAddNew) {
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("bcm_docmodel");
		param.setStatus(isAddNew ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		param.setCustomParams(params);
		this.getView().showForm(param);
	}

	// Builds page data for the current model in order: rate scheme combo, then the report folder
	// record when missing, then both trees, so the trees already include a newly created report
	// folder.
	private void constructorData() {
		// 汇率方案
		initCslschemeCombo();
		// 报表编制
		this.initReportCatalog();
		this.initLeftTree();
	}

	private void initCslschemeCombo() {
		initCslschemeValue(String.valueOf(getModelId()), false);
	}

	// Creates the report folder for the model when getReportFolder finds none: a first-level
	// folder numbered doc_report with fseq 0, the localized report name and description, and the
	// current user as creator and modifier. isReportCatalog and getReportFolder find it by that
	// number.
	private void initReportCatalog() {
		DynamicObject[] docReports = this.getReportFolder();
		LocaleString reportName = ResManager.getLocaleString("报表编制", "DocumentManagePlugin_1", "fi-bcm-formplugin");
		if (docReports.length == 0) {
			DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("bcm_docmodel");
			catalog.set("type", FOLDER.toCharArray()[0]);
			catalog.set("name", reportName);
			catalog.set("level", 1);
			catalog.set("fseq", 0);
			catalog.set("description", ResManager.loadKDString("报表编制内上传的附件", "DocumentManagePlugin_38", "fi-bcm-formplugin"));
			catalog.set("model", this.getModelId());
			catalog.set("creator", UserUtils.getUserId());
			catalog.set("modifier", UserUtils.getUserId());
			catalog.set("createtime", new Date());
			catalog.set("modifytime", new Date());
			catalog.set("number", "doc_report");
			SaveServiceHelper.save(new DynamicObject[] { catalog });
		}
	}

	// Loads the root-level folders numbered doc_report in the current model. Callers treat an
	// empty array as no report folder and use the first element's id as the parent of report rows.
	private DynamicObject[] getReportFolder() {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter(model, "=", this.getModelId()));
		qfBuilder.add(new QFilter("type", "=", FOLDER));
		qfBuilder.add(new QFilter("parentid", "in", 0L));
		qfBuilder.add(new QFilter("number", "=", "doc_report"));
		return BusinessDataServiceHelper.load("bcm_docmodel", "name, description, id", qfBuilder.toArray());
	}

	private void initLeftTree() {
		this.initDocTree();
		this.initEntityTree();
	}

	// Rebuilds the organization tree, clearing the cached tree model first. A null root shows a
	// tip; a root without children sets the selected entity to 0 and returns before the label
	// refresh. Otherwise the previously cached selection is found and focused, its ancestors
	// expanded, and the tree model stored in the page cache.
	private void initEntityTree() {
		TreeView treeView = this.getControl(getTreeViewKey("entity"));
		treeView.deleteAllNodes();
		TreeModel.clearCache(this.getPageCache());

		AbstractTreeNode<Object> root = (AbstractTreeNode) initOrgTree(this.getModelId(), (String) this.getModel().getValue("showorgtype"), false, false);
		if (root == null) {
			this.getView().showTipNotification(ResManager.loadKDString("没有任何成员可加载。", "DocumentManagePlugin_39", "fi-bcm-formplugin"));
		} else {
			if (CollectionUtil.isEmpty(root.getChildren())) {
				this.setSelectId("entity", "0");
				return;
			}
			TreeBuilder.setOpen(root);
			root.SetIsOpened(true);
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
			TreeNode treeNode = ((TreeModel)treemodel).buildEntryTree(treeView);
			// The node found by findCacheNode is looked up in the built tree with a depth argument
			// of 100 and becomes both the focus and the selected entity.
			TreeNode selectnode = treeNode.getTreeNode(findCacheNode(treeNode, "entity", false).getId(), 100);
			treeView.focusNode(selectnode);
			this.setSelectId("entity", selectnode.getId());

			expandeAllSelectedNode(selectnode, (TreeView) this.getControl(getTreeViewKey("entity")));
			treemodel.cache2page(getPageCache());
		}
		// Refreshes the organization label shown on the folder tab.
		this.refreshTabInfo("tabpageap_caltlog");
	}

	@Override
	public void tabSelected(TabSelectEvent evt) {
		this.setActiveTreeTab(evt.getTabKey());
		this.refreshTabInfo(this.getActiveTreeTabKey());
	}

	// Updates the label on the given tab with the other tree's selection: the organization tab
	// shows the focused folder, the folder tab shows the selected organization. The folder label
	// reads the root text when the focus is 0, missing, or a record numbered root; the
	// organization label shows a generic text when the selected id is not found.
	private void refreshTabInfo(String currentTab) {
		if ("tabpageap_entity".equals(currentTab)) {
			Label caltlogtip = this.getControl("caltlogtip");
			if (caltlogtip != null) {
				Long caltlogId = LongUtil.toLongNoThrow(this.getPageCache().get(FOCUS_NODE_ID));
				DynamicObject caltlogDy = QueryServiceHelper.queryOne("bcm_docmodel", "number,name", new QFBuilder("id", "=", caltlogId).toArray());
				String name = null;
				if (caltlogId != 0L && caltlogDy != null && !"root".equals(caltlogDy.getString("number"))) {
					name = caltlogDy.getString("name");
				} else {
					name = ResManager.loadKDString("根", "DocumentManagePlugin_40", "fi-bcm-formplugin");
				}
				caltlogtip.setText(String.format(ResManager.loadKDString("分类 : %s", "DocumentManagePlugin_41", "fi-bcm-formplugin"), name));
			}
		} else if ("tabpageap_caltlog".equals(currentTab)) {
			Label orgtip = this.getControl("entitytip");
			if (orgtip != null) {
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(this.getModelId(), LongUtil.toLong(this.getSelectId("entity")));
				if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
					orgtip.setText(String.format(ResManager.loadKDString("组织 : %s", "DocumentManagePlugin_42", "fi-bcm-formplugin"), ResManager.loadKDString("组织", "DocumentManagePlugin_43", "fi-bcm-formplugin")));
				} else {
					orgtip.setText(String.format(ResManager.loadKDString("组织 : %s", "DocumentManagePlugin_42", "fi-bcm-formplugin"), orgNode.getName()));
				}
			}
		}
	}

	// Rebuilds the folder tree from the model's folder records ordered by level and fseq.
	// Non-admins lose folders on the no-permission list, and the report folder when
	// checkPermission gives 0. A folder whose parent was filtered out is never reached from the
	// root and so is not shown.
	private void initDocTree() {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter(model, "=", this.getModelId()));
		qfBuilder.add(new QFilter("type", "in", FOLDER));
		boolean adminUserBol = MemberPermHelper
				.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
		if (!adminUserBol) {
			qfBuilder.add(new QFilter("id", "not in", DocumentUtils.getPermIds(this.getModelId(), DataTypeEnum.NO)));
			int is = BcmBasePluginUtil.checkPermission(UserUtils.getUserId(), this.getModelId(),
					AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.appnum).getId(), "bcm_doc_manage", AUTH_REPORT);
			if (is == 0) {
				qfBuilder.add(new QFilter("number", "!=", "doc_report"));
			}
		}
		DynamicObject[] nodes = BusinessDataServiceHelper.load("bcm_docmodel", "id,name,type,parentid.id,fseq,url,description", qfBuilder.toArray(), "level asc, fseq asc");
		TreeNode catalog = new TreeNode();
		List<Map<String, String>> treeList = new ArrayList<>(10);
		if (nodes.length != 0) {
			for (DynamicObject node : nodes) {
				Map<String, String> memberMap = new HashMap<>(16);
				memberMap.put("id", node.getString("id"));
				memberMap.put("name", node.getLocaleString("name").toString());
				// A null parent is stored as 0 so top-level folders hang under the synthetic root.
				memberMap.put("parentid", node.getString("parentid.id") == null ? "0" : node.getString("parentid.id"));
				treeList.add(memberMap);
			}
		}
		catalog.setParentid("");
		catalog.setText(ResManager.loadKDString("根", "DocumentManagePlugin_40", "fi-bcm-formplugin"));
		catalog.setId("0");
		catalog.setIcon("kdfont kdfont-wenjianjia");
		setEntryNode(catalog, treeList, catalog.getId());
		TreeView tree = this.getControl(DOC_TREE);
		tree.deleteAllNodes();
		tree.addNode(catalog);
		// Ancestors of the focused folder are expanded, then the root is expanded and focused.
		expandeAllSelectedNode(catalog, tree);
		tree.expand(catalog.getId());
		tree.focusNode(catalog);
		this.refreshTabInfo("tabpageap_entity");
	}

	// Opens the first selected row by type: a file is downloaded, from the document table or, for
	// report rows, from attachments matched by id and name; a folder becomes the focus and both
	// trees are rebuilt; a hyperlink's url is opened in the client.
	private void doOpen() {
		checkPerm("baritemap_download");
		BillList billList = (BillList) getControl(BILLLISTAP);
		if (billList.getSelectedRows().isEmpty()) {
			return;
		}
		long pkid = (long) billList.getSelectedRows().get(0).getPrimaryKeyValue();
		DynamicObject doc = QueryServiceHelper.queryOne("bcm_documentlist", "docid, type, isreport, name", new QFilter[] { new QFilter("id", "=", pkid) });
		if (doc == null) {
			return;
		}
		String type = doc.getString("type");
		boolean isreport = doc.getBoolean("isreport");
		long id = doc.getLong("docid");
		if ("0".equals(type)) {
			DynamicObject reportFile = null;
			if(!isreport) {
				QFilter qFilter = new QFilter("id", "=", id);
				reportFile = QueryServiceHelper.queryOne("bcm_docmodel", "url, name", qFilter.toArray());
			} else {
				QFilter qFilter = new QFilter("id", "=", id);
				qFilter.and("name", "=", doc.getString("name"));
				reportFile = QueryServiceHelper.queryOne("bcm_chkattachment", "url, name", qFilter.toArray());
			}
			if (reportFile == null) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("要下载的文件“%s”不存在，或无权限。", "DocumentManagePlugin_14", "fi-bcm-formplugin", new Object[0]), doc.getString("name")));
				return;
			}
			this.doDownload(reportFile);
			this.getView().showSuccessNotification(ResManager.loadKDString("下载成功。", "DocumentManagePlugin_44", "fi-bcm-formplugin"));
		} else if ("1".equals(type)) {
			this.getPageCache().put(FOCUS_NODE_ID, String.valueOf(id));
			this.initLeftTree();
			this.focusOnNode(String.valueOf(id));
		} else if (HYPERLINK.equals(type)) {
			QFilter qFilter = new QFilter("id", "=", id);
			DynamicObject dy = QueryServiceHelper.queryOne("bcm_docmodel", "url", qFilter.toArray());
			String url = dy.getString("url");
			this.getView().openUrl(url);
		}
	}

	// Clears the selection and reloads the bill list; a null filter list leaves the list's filter
	// parameter untouched.
	private void refreshBillList(List<QFilter> qfs) {
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		billList.clearSelection();
		FilterParameter fp = new FilterParameter();
		if (qfs != null) {
			fp.setQFilters(qfs);
			billList.setFilterParameter(fp);
		}
		billList.refresh();
	}

	// Rebuilds the report rows, then reloads the bill list to show them.
	protected void refreshReportEntityList(int rowNum) {
		refreshReportEntityList();
		refreshBillList(null);
	}

	// Rebuilds the list rows from report attachments only, after showing the dimension columns and
	// disabling upload, delete and move. When an entity filter is set but yields no organizations,
	// or when no attachment exists, only the view is updated and the list stays empty after the
	// delete.
	protected void refreshReportEntityList() {
		this.deleteDocs();
		this.getView().setVisible(true, "scene", "org", "fyear", "perioddim");
		this.getView().setEnable(false, "baritemap_upload", "baritemap_delete", "baritemap_move");
		if (CollectionUtils.isEmpty(DocumentUtils.getSelectOrgs(this.getPageCache(), this.getModelId(), this.getModel())) && this.getPageCache().get("entitys") != null) {
			this.getView().updateView();
			return;
		}
		Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pair = this.getReportAttachments();
		List<DynamicObject> chkNoteInfos = pair.p1;
		Map<Long, List<DynamicObject>> chkAttachments = pair.p2;
		if (chkAttachments == null) {
			this.getView().updateView();
			return;
		}
		List<DynamicObject> docs = this.collectRreportDocs(chkNoteInfos, chkAttachments, 0);
		saveDocs(docs);
	}

	// Sorts in place with compareType and then compareTime; List.sort is stable, so the second
	// sort keeps the first order among rows that compareTime calls equal.
	public static List<DynamicObject> sortDocs(List<DynamicObject> docs) {
			docs.sort(compareType());
			docs.sort(compareTime());
		return docs;
	}

	// Orders two folders, or two non-folders, by creation time ascending; a folder paired with a
	// non-folder compares as equal. A missing time on the first row sorts it first, and a missing
	// time on only the second row compares as equal.
	private static Comparator<DynamicObject> compareTime() {
		return (v1, v2) -> {
			String type = v1.getString("type");
			String type2 =  v2.getString("type");
			if ((FOLDER.equals(type) && FOLDER.equals(type2)) || (!FOLDER.equals(type) && !FOLDER.equals(type2))) {
				Date createtime1 = v1.getDate("createtime");
				if (createtime1 == null) {
					return -1;
				}
				Date createtime2 = v2.getDate("createtime");
				if (createtime2 == null) {
					return 0;
				}
				return createtime1.compareTo(createtime2);
			}
			return 0;
		};
	}

	// Builds list rows for the attachments of note infos that pass filterDatas in report mode, all
	// under the report folder, or parent 0 when it is missing. count continues from the caller so
	// MAX spans both sources: with 99,990 document rows built, at most 10 report rows are added
	// before the tip.
	protected List<DynamicObject> collectRreportDocs(List<DynamicObject> chkNoteInfos, Map<Long, List<DynamicObject>> chkAttachments, int count) {
		long modelId = this.getModelId();
		chkNoteInfos = this.filterDatas(chkNoteInfos, false, true);
		List<DynamicObject> docs = new ArrayList<>(16);
		DynamicObject[] reportFolder = this.getReportFolder();
		long parent = 0L;
		if (reportFolder != null && reportFolder.length != 0) {
			parent = reportFolder[0].getLong("id");
		}
		if (!CollectionUtil.isEmpty(chkNoteInfos)) {
			List<Long> notInfosIds = chkNoteInfos.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
			AtomicInteger size = new AtomicInteger();
			chkAttachments.entrySet().stream().filter(e -> notInfosIds.contains(e.getKey())).forEach(e -> size.addAndGet(e.getValue().size()));
			Map<String, Map<String, Long>> dim2memNum2id = getDim2MemNum2Id(modelId, chkNoteInfos, "dimensionstr");
			for (DynamicObject row : chkNoteInfos) {
				long id = row.getLong("id");
				long templateId = row.getLong("template");
				// getReportAttachments keeps only note infos that have attachments, so a list is
				// found for every row here.
				List<DynamicObject> attachments = chkAttachments.get(id);
				for (DynamicObject attachment : attachments) {
					String name = attachment.getString("name");
					DynamicObject doc = BusinessDataServiceHelper.newDynamicObject("bcm_documentlist");
					doc.set("model", modelId);
					doc.set("parent", parent);
					doc.set("docid", attachment.getLong("id"));
					doc.set("name", name);
					doc.set("description", attachment.getString("description"));
					// Creation time and creator come from the attachment's modify date and
					// modifier.
					doc.set("createtime", attachment.get("modifydate"));
					doc.set("type", FILE);
					doc.set("creator", attachment.getLong("modifier"));
					doc.set("isreport", '1');
					doc.set("template", templateId);
					doc.set("groupid", this.gainGroupId());
					Object catalogName = ResManager.getLocaleString("文件", "DocumentManagePlugin_45", "fi-bcm-formplugin");
					// The catalog column shows the extension after the last dot, for example xlsx
					// for plan.xlsx, or the localized file label when the name has no dot.
					int lastIndexOf = name.lastIndexOf(".");
					if (lastIndexOf != -1) {
						catalogName = name.substring(lastIndexOf + 1);
					}
					doc.set("catalog", catalogName);
					// Cell attachments take their members from the dimension string; report
					// attachments carry entity, scenario, year and period ids on the note info.
					if (row.getString("attachmenttype").equals("1")) { //单元格
						String dimStr = row.getString("dimensionstr");
						if (kd.bos.util.StringUtils.isNotEmpty(dimStr)) {
							generateInfoByDimensionStr(dimStr, dim2memNum2id, doc);
						}
						doc.set("source", String.format(ResManager.loadKDString("单元格维度组合：%s", "DocumentManagePlugin_46", "fi-bcm-formplugin"), DocumentUtils.getCellAttachmentSource(row.getString("dimensionstr"), this.getModelId())));
					} else if (row.getString("attachmenttype").equals("2")) { //报表
						doc.set("entity", row.getLong("entity"));
						doc.set("scene", row.getLong("scene"));
						doc.set("year", row.getLong("year"));
						doc.set("period", row.getLong("period"));
						doc.set("source", String.format(ResManager.loadKDString("报表：%s", "DocumentManagePlugin_47", "fi-bcm-formplugin"), row.getString("template.name")));
					}
					docs.add(doc);
					if (++count == MAX) {
						this.getView().showTipNotification(ResManager.loadKDString("仅展示十万条数据。", "DocumentManagePlugin_52", "fi-bcm-formplugin"));
						return docs;
					}
				}
			}
		}
		return docs;
	}

	// Parses comma-separated dimension|member pairs and sets entity, scene, year and period ids on
	// the row for pairs whose dimension matches, ignoring case. Pairs that do not split into
	// exactly two parts, and other dimensions, are skipped.
	private void generateInfoByDimensionStr(String dimensionstr, Map<String, Map<String, Long>> dim2memNum2id, DynamicObject doc) {
		String[] split = dimensionstr.split(",");
			for (String s : split) {
				String[] dimension = s.split("\\|");
				if (dimension.length == 2) {
					if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.ENTITY.getNumber())) {
						docSetMemId(dim2memNum2id, doc, dimension[1], DimEntityNumEnum.ENTITY.getNumber(), "entity");
					} else if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.SCENARIO.getNumber())) {
						docSetMemId(dim2memNum2id, doc, dimension[1], DimEntityNumEnum.SCENARIO.getNumber(), "scene");
					} else if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.YEAR.getNumber())) {
						docSetMemId(dim2memNum2id, doc, dimension[1], DimEntityNumEnum.YEAR.getNumber(), "year");
					} else if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.PERIOD.getNumber())) {
						docSetMemId(dim2memNum2id, doc, dimension[1], DimEntityNumEnum.PERIOD.getNumber(), "period");
					}
				}
			}
	}

	// Sets the property only when the member number is in that dimension's map; an unknown number
	// leaves it unset.
	private static void docSetMemId(Map<String, Map<String, Long>> dim2memNum2id, DynamicObject doc, String memNum, String entityNumber, String property) {
		Map<String, Long> dimnum2id = dim2memNum2id.get(entityNumber);
		if (dimnum2id.containsKey(memNum)) {
			doc.set(property, dimnum2id.get(memNum));
		}
	}

	// Loads every check note info of the model and the attachments pointing at them, then fills
	// each attachment's description from the platform attachment record with the same uid. Returns
	// the note infos that have attachments and a map from note info id to its attachments; with no
	// attachment at all both parts are null, which callers test on the map.
	private Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> getReportAttachments() {
		QFilter modelQf = new QFilter("model", "=", this.getModelId());
		DynamicObjectCollection chkNoteInfos = QueryServiceHelper.query("bcm_chknoteinfo", "id,dimensionstr,scene,scene.number,scene.name,year,year.number,year.name,"
				+ "period,period.number,period.name,currency,entity,entity.id,entity.number,entity.name,template,template.name,attachmenttype", new QFilter[] { modelQf });
		Set<Long> ids = chkNoteInfos.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
		QFilter qf = new QFilter("noteinfo", "in", ids);
		DynamicObjectCollection chkAttachments = QueryServiceHelper.query("bcm_chkattachment", "id,noteinfo,name,url,uid,description,modifier,modifydate", new QFilter[] { qf });
		if (chkAttachments.size() == 0) {
			return Pair.onePair(null, null);
		}
		Set<String> uids = chkAttachments.stream().map(o -> o.getString("uid")).collect(Collectors.toSet());
		QFilter uidFilter = new QFilter("FNUMBER", "in", uids);
		// Descriptions are read from platform attachment records whose FNUMBER equals the
		// attachment uid.
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_attachment", "FNUMBER,fdescription", new QFilter[] { uidFilter });
		Map<String, String> uidDesMap = Maps.newHashMapWithExpectedSize(dynamicObjects.size());
		for (DynamicObject dynamicObject : dynamicObjects) {
			uidDesMap.put(dynamicObject.getString("FNUMBER"), dynamicObject.getString("fdescription"));
		}
		Set<Long> idList = Sets.newHashSetWithExpectedSize(16);
		Map<Long, List<DynamicObject>> chkAttachmentMap = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject chkAttachment : chkAttachments) {
			long noteinfo = chkAttachment.getLong("noteinfo");
			String uid = chkAttachment.getString("uid");
			chkAttachment.set("description", uidDesMap.get(uid));
			idList.add(noteinfo);
			List<DynamicObject> atts = chkAttachmentMap.get(noteinfo);
			// A list is created the first time a note info is seen; later attachments are added to
			// it and the same list is put again.
			if (CollectionUtils.isEmpty(atts)) {
				atts = Lists.newArrayList(chkAttachment);
			} else {
				atts.add(chkAttachment);
			}
			chkAttachmentMap.put(noteinfo, atts);
		}
		// Note infos without attachments are dropped, so every remaining id has an entry in the
		// map.
		List<DynamicObject> chkNoteInfo = chkNoteInfos.stream().filter(o -> idList.contains(o.getLong("id"))).collect(Collectors.toList());
		return Pair.onePair(chkNoteInfo, chkAttachmentMap);
	}

	// Filters in two stages. First by page selection: report rows need organization permission and
	// matching page members; document rows keep folders and match files and links using the flag.
	// Admins stop there. Others then lose rows whose template or members are denied; for document
	// rows numbers are only gathered when the model option isAllowMemAuthority is on, and no ids
	// are gathered, so with the option off the second stage removes nothing.
	public List<DynamicObject> filterDatas(Collection<DynamicObject> dyos, boolean flag, boolean isReport) {
		if (CollectionUtil.isEmpty(dyos)) {
			return new ArrayList<>(16);
		}
		long modelId = this.getModelId();
		Map<String, Object> pageDimMemMap = DocumentUtils.getPageDimMemMap(this.getPageCache(), modelId, this.getModel());
		Predicate<DynamicObject> predicate = new Predicate<DynamicObject>() {
			@Override
			public boolean test(DynamicObject e) {
				if (isReport) {
					return !isNoOrgPerm(e.getLong("entity.id"), e.getString("dimensionstr")) && DocumentUtils.isMatchDimMems(e, pageDimMemMap, false);
				}
				return FOLDER.equals(e.getString("type")) || DocumentUtils.isMatchDimMems(e, pageDimMemMap, flag);
			}
		};
		List<DynamicObject> filetDocs = dyos.stream().filter(predicate).collect(Collectors.toList());

		String userId = RequestContext.get().getUserId();
		boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(userId), String.valueOf(modelId));
		if (isAdmin) {
			return filetDocs;
		}
		
		HashMultimap<String, String> dim2nums = HashMultimap.create();
		HashMultimap<String, Long> dim2ids = HashMultimap.create();
		Map<Long, Map<String, String>> docId2DinMem = new HashMap<>(16);
		Set<Long> noPermTemplateIds = new HashSet<>(16);
		if (isReport) {
			collectDimMems(filetDocs, dim2nums, dim2ids, docId2DinMem);
			noPermTemplateIds = DocumentUtils.getNoPermTemplateIds(modelId);

		} else {
			collectDimMems4Doc(filetDocs, dim2nums, docId2DinMem, modelId);
		}
		Pair<HashMultimap<String, Long>, HashMultimap<String, String>> noPermDimMems = collectNoPermDimMems(modelId, dim2nums, dim2ids);
		HashMultimap<String, String> noPermDim2nums = noPermDimMems.p2;
		HashMultimap<String, Long> noPermDim2ids = noPermDimMems.p1;
		
		filetDocs = filetDocs.stream().filter(permFilterPredicate(docId2DinMem, noPermDim2nums, noPermDim2ids, noPermTemplateIds)).collect(Collectors.toList());
		return filetDocs;
	}

	// Rejects a row whose template is denied. A row with parsed members is checked by member
	// number for each dimension in NEED_CHECKDIM; any other row is checked by the member id in the
	// property NEED_CHECKDIM names for that dimension.
	private static Predicate<DynamicObject> permFilterPredicate(Map<Long, Map<String, String>> docId2DinMem, HashMultimap<String, String> noPermDim2nums,
			HashMultimap<String, Long> noPermDim2ids, Set<Long> noPermTemplateIds) {
		boolean hasNoPermTemplate = !noPermTemplateIds.isEmpty();
		return doc -> {
			if (hasNoPermTemplate && noPermTemplateIds.contains(doc.getLong("template"))) {
				return false;
			}
			if (docId2DinMem.containsKey(doc.getLong("id"))) {
				for (String dim : DocumentUtils.NEED_CHECKDIM.keySet()) {
					if (noPermDim2nums.containsKey(dim) && noPermDim2nums.get(dim).contains(docId2DinMem.get(doc.getLong("id")).get(dim))) {
						return false;
					}
				}
			} else {
				for (Map.Entry<String, String> entry : DocumentUtils.NEED_CHECKDIM.entrySet()) {
					String dim = entry.getKey();
					if (noPermDim2ids.containsKey(dim) && noPermDim2ids.get(dim).contains(doc.getLong(entry.getValue()))) {
						return false;
					}
				}
			}
			return true;
		};
	}

	// Asks the model's permission service which collected members are denied, per dimension, once
	// by number and once by id. The pair holds the ids first and the numbers second.
	private static Pair<HashMultimap<String, Long>, HashMultimap<String, String>> collectNoPermDimMems(long modelId, HashMultimap<String, String> dim2nums,
			HashMultimap<String, Long> dim2ids) {
		PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
		
		HashMultimap<String, String> noPermDim2nums = HashMultimap.create(); 
		HashMultimap<String, Long> noPermDim2ids = HashMultimap.create();
		for (String dim : dim2nums.keySet()) {
			String entieyNumByNumber = DimEntityNumEnum.getEntieyNumByNumber(dim);
			Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dim);
			Set<String> nums = permissionService.matchNoPermMembersByNum(dimensionId, entieyNumByNumber, dim2nums.get(dim));
			noPermDim2nums.putAll(dim, nums);
		}
		for (String dim : dim2ids.keySet()) {
			String entieyNumByNumber = DimEntityNumEnum.getEntieyNumByNumber(dim);
			Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dim);
			Set<Long> ids = permissionService.matchNoPermMembers(dimensionId, entieyNumByNumber, dim2ids.get(dim));
			noPermDim2ids.putAll(dim, ids);
		}
		return new Pair<>(noPermDim2ids, noPermDim2nums);
	}

	// For report rows, gathers member numbers per dimension from the dimension string and
	// remembers each row's parsed map by id; rows without a string contribute member ids from
	// their dimension properties instead, skipping zero ids.
	private static void collectDimMems(List<DynamicObject> filetDocs, HashMultimap<String, String> dim2nums, HashMultimap<String, Long> dim2ids, Map<Long, Map<String, String>> docId2DinMem) {
		for (DynamicObject doc : filetDocs) {
			String dimensionstr = doc.getString("dimensionstr");
			if (kd.bos.util.StringUtils.isNotEmpty(dimensionstr)) {
				Map<String, String> dim2mem = DocumentUtils.parseDocDimension(dimensionstr);
				for (String dim : DocumentUtils.NEED_CHECKDIM.keySet()) {
					String memNum = dim2mem.get(dim);
					if (kd.bos.util.StringUtils.isNotEmpty(memNum)) {
						dim2nums.put(dim, memNum);
					}
				}
				if (!dim2mem.isEmpty()) {
					docId2DinMem.put(doc.getLong("id"), dim2mem);
				}
			} else {
				DocumentUtils.NEED_CHECKDIM.forEach((dimNum, dimSelect) -> {
					long memId = doc.getLong(dimSelect);
					if (memId != 0) {
						dim2ids.put(dimNum, memId);
					}
				});
			}
		}
	}
	
	// Gathers member numbers from the dims column of document rows, only when the model option
	// isAllowMemAuthority is on; document rows never contribute ids.
	private static void collectDimMems4Doc(List<DynamicObject> filetDocs, HashMultimap<String, String> dim2nums, Map<Long, Map<String, String>> docId2DinMem, Long modelId) {
		if (ConfigServiceHelper.getBoolParam(modelId, "isAllowMemAuthority")) {	
			for (DynamicObject doc : filetDocs) {
				String dimensionstr = doc.getString("dims");
				if (kd.bos.util.StringUtils.isNotEmpty(dimensionstr)) {
					Map<String, String> dim2mem = DocumentUtils.parseDocDimension(dimensionstr);
					for (String dim : DocumentUtils.NEED_CHECKDIM.keySet()) {
						String memNum = dim2mem.get(dim);
						if (kd.bos.util.StringUtils.isNotEmpty(memNum)) {
							dim2nums.put(dim, memNum);
						}
					}
					if (!dim2mem.isEmpty()) {
						docId2DinMem.put(doc.getLong("id"), dim2mem);
					}
				}
			}
		}
	}

	// With an org id the permission service answers directly. Otherwise the entity pair in the
	// dimension string is looked up by number in the model and checked; a string with no entity
	// pair counts as no permission, so the row is filtered out.
	private boolean isNoOrgPerm(long orgId, String dimensionStr) {
		long modelId = this.getModelId();
		Long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
		if (orgId != 0) {
			return PermissionServiceImpl.getInstance(modelId).hasNoPerm(dimensionId, orgId);
		}
		String modelNum = MemberReader.findModelNumberById(modelId);
		String[] split = dimensionStr.split(",");
		for (String s : split) {
			String[] dimension = s.split("\\|");
			if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.ENTITY.getNumber())) {
				String memberNum = dimension[1];
				return PermissionServiceImpl.getInstance(modelId).hasNoPerm(dimensionId, MemberReader.findEntityMemberByNum(modelNum, memberNum).getId());
			}
		}
		return true;
	}

	// Removes every list row of this page's group id with one SQL delete; it runs before each
	// rebuild and when the page closes.
	public void deleteDocs() {
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":fgroupid", 1, this.gainGroupId());
		DB.execute(BCMConstant.DBROUTE, "delete from t_bcm_documentlist where fgroupid = ? ", params);
	}

	// Rebuilds the document rows, then reloads the bill list to show them.
	protected void refrushEntityList(int rowNum) {
		refrushEntityList();
		refreshBillList(null);
	}

	// Rebuilds the list rows for the focused folder. Visible document records become rows with a
	// type label, permission class and, for files and links with dims, member ids; reaching MAX
	// stops with a tip. In show-all mode at the root, with organizations selected or no entity
	// filter and room under MAX, report attachment rows are appended. All rows are then sorted and
	// saved in batches.
	protected void refrushEntityList() {
		this.deleteDocs();
		this.getView().setEnable(true, "baritemap_upload", "baritemap_delete", "baritemap_move");
		DynamicObjectCollection coll = getViewableDynamicObjects();
		if (coll == null) {
			coll = new DynamicObjectCollection();
		}
		Map<Long, Long> permMap = this.getPermClassMap();
		long modelId = this.getModelId();
		// The flag passed on is true when an entity filter is set but resolves to no
		// organizations.
		List<DynamicObject> filterCols = this.filterDatas(coll, CollectionUtils.isEmpty(DocumentUtils.getSelectOrgs(this.getPageCache(), this.getModelId(), this.getModel()))
				&& this.getPageCache().get("entitys") != null, false);
		List<DynamicObject> docs = new ArrayList<>(16);
		int count = 0;
		if (!filterCols.isEmpty()) {
			Map<String, Map<String, Long>> dim2memNum2id = getDim2MemNum2Id(modelId, filterCols, "dims");
			for (int i = 0; i < filterCols.size(); i++) {
				DynamicObject doc = BusinessDataServiceHelper.newDynamicObject("bcm_documentlist");
				DynamicObject row = filterCols.get(i);
				String type = row.getString("type");
				String dims = row.getString("dims");
				if ((FILE.equals(type) || HYPERLINK.equals(type)) && kd.bos.util.StringUtils.isNotEmpty(dims)) {
					generateInfoByDimensionStr(dims, dim2memNum2id, doc);
				}
				doc.set("parent", row.getLong("parentid"));
				doc.set("model", modelId);
				doc.set("fseq", row.getInt("fseq"));
				long docId = row.getLong("id");
				doc.set("docid", docId);
				doc.set("name", row.getString("name"));
				doc.set("description", row.getString("description"));
				doc.set("createtime", row.get("createtime"));
				doc.set("type", type);
				// Rows without a permission class leave permid unset.
				if(permMap.containsKey(docId)) {
					doc.set("permid", permMap.get(docId));
				}
				doc.set("creator", row.getLong("creator"));
				doc.set("isreport", '0');
				doc.set("groupid", this.gainGroupId());
				Object folderLabel = ResManager.getLocaleString("文件夹", "DocumentManagePlugin_48", "fi-bcm-formplugin");
				Object fileLabel = ResManager.getLocaleString("文件", "DocumentManagePlugin_45", "fi-bcm-formplugin");
				Object linkLabel = ResManager.getLocaleString("链接", "DocumentManagePlugin_49", "fi-bcm-formplugin");
				if (FILE.equals(type)) {
					String name = row.getString("name");
					int lastIndexOf = name.lastIndexOf(".");
					if (lastIndexOf != -1) {
						fileLabel = name.substring(lastIndexOf + 1);
					}
					doc.set("catalog", fileLabel);
				} else if (HYPERLINK.equals(type)) {
					doc.set("catalog", linkLabel);
					// For a hyperlink the description column shows its url.
					doc.set("description", row.getString("url"));
				} else if (FOLDER.equals(type)) {
					doc.set("catalog", folderLabel);
				}
				docs.add(doc);
				if (++count == MAX) {
					this.getView().showTipNotification(ResManager.loadKDString("仅展示十万条数据。", "DocumentManagePlugin_52", "fi-bcm-formplugin"));
					break;
				}
			}
		}
		
		boolean showAll = isShowAll();
		String focusNodeId = this.getPageCache().get(FOCUS_NODE_ID);
		if (showAll && "0".equals(focusNodeId) && (!CollectionUtils.isEmpty(DocumentUtils.getSelectOrgs(this.getPageCache(), this.getModelId(), this.getModel())) || this.getPageCache().get("entitys") == null) &&  count < MAX) {
			Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pair = this.getReportAttachments();
			List<DynamicObject> chkNoteInfos = pair.p1;
			Map<Long, List<DynamicObject>> chkAttachments = pair.p2;
			List<DynamicObject> reportDocs = this.collectRreportDocs(chkNoteInfos, chkAttachments, count);
			docs.addAll(reportDocs);
		}
		
		saveDocs(docs);
	}

	// A missing or non-boolean value counts as false.
	private boolean isShowAll() {
		Object showall = this.getModel().getValue("showall");
		return showall instanceof Boolean ? (boolean) showall : false;
	}

	// Sorts the rows and saves them with BusinessDataWriter in batches of at most 10000, all as
	// the list entity's type. Example: 25000 rows are saved as 10000, 10000 and 5000.
	protected static void saveDocs(List<DynamicObject> docs){
		if (!docs.isEmpty()) {
			docs = sortDocs(docs);
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_documentlist");
			int fetchSize = 10000;
			int orm_maxobjects = 10000;
			int docSize = docs.size();
			// The loop also ends once fetchSize reaches 0: with exactly 20000 rows the pass at pos
			// 20000 computes 0, saves nothing and stops.
			for (int pos = 0; pos <= docSize && fetchSize > 0; pos += fetchSize) {
				fetchSize = orm_maxobjects;
				if (fetchSize > docSize - pos) {
					fetchSize = docSize - pos;
				}
				if (fetchSize > 0) {
					BusinessDataWriter.save(dynamicObject.getDynamicObjectType(), docs.subList(pos, pos + fetchSize).toArray(new DynamicObject[]{}));
				}
			}
		}
	}

	// Folders sort before non-folders. Two folders or two non-folders compare as equal.
	private static Comparator<DynamicObject> compareType() {
		return (v1, v2) -> {
			String type = v1.getString("type");
			String type2 = v2.getString("type");
			if (FOLDER.equals(type) && !FOLDER.equals(type2)) {
				return -1;
			} else if (!FOLDER.equals(type) && FOLDER.equals(type2)) {
				return 1;
			}
			return 0;
		};
	}

	// Builds number-to-id maps per dimension: every member of scenario, year and period in the
	// model's cube, and for entity only the numbers found in the rows' dimProperty strings.
	private Map<String, Map<String, Long>> getDim2MemNum2Id(long modelId, List<DynamicObject> filterCols, String dimProperty) {
		String cube = MemberReader.findModelNumberById(modelId);
		Map<String,Map<String,Long>> dim2memNum2id = new HashMap<>(16);
		for (String dim : DIMS) {
			Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(dim, cube);
			Map<String,Long> numMap = new HashMap<>(16);
			for (IDNumberTreeNode node : nodes) {
				numMap.put(node.getNumber(), node.getId());
			}
			dim2memNum2id.put(dim, numMap);
		}
		Map<String, Long> entityNum2Id = entityNum2Id(filterCols, dimProperty);
		dim2memNum2id.put(DimTypesEnum.ENTITY.getNumber(), entityNum2Id);
		return dim2memNum2id;
	}

	// Collects entity member numbers from strings containing Entity|, such as Entity|E1 within a
	// comma-separated list, and queries their ids in the current model, excluding shared-storage
	// members. A number returned twice keeps the last id.
	private Map<String, Long> entityNum2Id(List<DynamicObject> filterCols, String dimProperty) {
		String entityKey = "Entity|";
		Set<String> orgNums = new HashSet<>(16);
		for (DynamicObject filterCol : filterCols) {
			String dims = filterCol.getString(dimProperty);
			if (kd.bos.util.StringUtils.isNotEmpty(dims) && dims.contains(entityKey)) {
				String[] split = dims.split(",");
				for (String s : split) {
					String[] dimension = s.split("\\|");
					if (dimension.length == 2 && dimension[0].equalsIgnoreCase(DimEntityNumEnum.ENTITY.getNumber())) {
						orgNums.add(dimension[1]);
					}
				}
			}
		}
		QFilter qf = new QFilter("model", "=", this.getModelId());
		qf.and("number", "in", orgNums);
		qf.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
		DynamicObjectCollection entitys = QueryServiceHelper.query("bcm_entitymembertree", "id,number", qf.toArray());
		Map<String, Long> entityNum2Id = new HashMap<>(16);
		for (DynamicObject entity : entitys) {
			entityNum2Id.put(entity.getString("number"), entity.getLong("id"));
		}
		return entityNum2Id;
	}

	// Queries the document records under the focused folder. Without show-all only direct children
	// are read; with show-all every folder is mapped parent to children and getChild gathers all
	// folder ids below the focus. Example: focus 0 with folder A under the root and B under A
	// gives parent ids 0, A and B. Non-admins lose no-permission records and, when checkPermission
	// gives 0, the report folder.
	private DynamicObjectCollection getViewableDynamicObjects() {
		QFilter qf;
		String catalogid = this.getPageCache().get(FOCUS_NODE_ID);
		Long folderId = LongUtil.toLong(catalogid);
		boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
		boolean showAll = this.isShowAll();
		if(showAll) {
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add(new QFilter(model, "=", this.getModelId()));
			qfBuilder.add(new QFilter("type", "in", FOLDER));
			if(!admin) {
				qfBuilder.add(new QFilter("id", "not in", DocumentUtils.getPermIds(this.getModelId(), DataTypeEnum.NO)));
				int is = BcmBasePluginUtil.checkPermission(UserUtils.getUserId(), this.getModelId(),
						AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.appnum).getId(), "bcm_doc_manage", AUTH_REPORT);
				if (is == 0) {
					qfBuilder.add(new QFilter("number", "!=", "doc_report"));
				}
			}
			DynamicObjectCollection folders = QueryServiceHelper.query("bcm_docmodel", "id,parentid", qfBuilder.toArray());
			Multimap<Long, Long> parent2sonIds = HashMultimap.create();
			for (DynamicObject folder : folders) {
				long parentid = folder.getLong("parentid");
				long id = folder.getLong("id");
				parent2sonIds.put(parentid, id);
			}
			List<Long> sons = new ArrayList<>(16);
			sons.add(folderId);
			this.getChild(parent2sonIds, folderId, sons);
			qf = new QFilter("parentid", "in", sons);
		} else {
			qf = new QFilter("parentid", "=", folderId);
		}
		qf.and("model", "=", this.getModelId());

		if(!admin) {
			qf.and(new QFilter("id", "not in", DocumentUtils.getPermIds(this.getModelId(), DataTypeEnum.NO)));
			int is = BcmBasePluginUtil.checkPermission(UserUtils.getUserId(), this.getModelId(),
					AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.appnum).getId(), "bcm_doc_manage", AUTH_REPORT);
			if (is == 0) {
				qf.and(new QFilter("number", "!=", "doc_report"));
			}
		}
		DynamicObjectCollection collect = QueryServiceHelper.query("bcm_docmodel", "id,name,description,type,createtime,creator, dims, url, fseq, parentid", new QFilter[] { qf },
				"fseq asc, createtime desc");
		return collect;
	}
	
	// Depth-first: adds all children of parentId, then recurses into each one.
	private void getChild(Multimap<Long, Long> parent2sonIds, long parentId, List<Long> sons) {
		Collection<Long> children = parent2sonIds.get(parentId);
		if (CollectionUtils.isEmpty(children)) {
			return;
		}
		sons.addAll(children);
		for (Long child : children) {
			this.getChild(parent2sonIds, child, sons);
		}
	}

	// Expands the focused node and then each ancestor up to the given root, looking nodes up with
	// getTreeNode and a depth argument of 10. With the root focused nothing is expanded here.
	private void expandeAllSelectedNode(TreeNode catalog, TreeView tree) {
		String nodeID = this.getPageCache().get(FOCUS_NODE_ID);
		if (!"0".equals(nodeID)) {
			TreeNode currentNode = catalog.getTreeNode(nodeID, 10);
			tree.expand(nodeID);
			if (null != currentNode && currentNode.getId() != null) {
				String parentid = currentNode.getParentid();
				// The walk follows parent ids until it reaches the root's id.
				while (!parentid.equals(catalog.getId())) {
					tree.expand(parentid);
					TreeNode parentNode = catalog.getTreeNode(parentid, 10);
					parentid = parentNode.getParentid();
				}
			}
		}
	}

	// Groups the flat node maps by parent id and hangs them under root starting at headId; nodes
	// whose parent id is never reached stay out of the tree.
	private static TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
		Map<String, List<Map<String, String>>> nodeMap = new HashMap<>(16);
		for (Map<String, String> node : rootNodeList) {
			String parentId = node.get("parentid");
			List<Map<String, String>> nodeList = nodeMap.get(parentId);
			if (nodeList == null) {
				nodeList = new ArrayList<>(10);
				nodeMap.put(parentId, nodeList);
			}
			nodeList.add(node);
		}

		return createNode(root, nodeMap, headId);
	}

	// Recursively attaches the children listed for headId in list order, which follows the level
	// and fseq order of the folder query.
	private static TreeNode createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap, String headId) {
		List<Map<String, String>> list = nodeMap.get(headId);
		if (list != null) {
			List<TreeNode> children = root.getChildren();
			if (children == null) {
				children = new ArrayList<>(list.size());
				root.setChildren(children);
			}

			for (Map<String, String> map : list) {
				TreeNode entry = new TreeNode();
				entry.setParentid(headId);
				entry.setId(map.get("id"));
				entry.setText(map.get("name"));
				entry.setIcon("kdfont kdfont-wenjianjia");
				String entryHeadId = map.get("id");
				createNode(entry, nodeMap, entryHeadId);
				children.add(entry);
			}
		}
		return root;
	}

	// Sets the enable state of each listed control to flag, so true enables despite the method
	// name.
	private void disableBtn(boolean flag, String[] strings) {
		if (null != strings && strings.length > 0) {
			for (String string : strings) {
				this.getView().setEnable(flag, string);
			}
		}
	}

	// Non-admins fail on the first row whose document id is on the no-permission list; the tip
	// names that row.
	private boolean ifCanRead(DynamicObjectCollection dynamicObjectCollection) {
		boolean flag = true;
		boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
		DynamicObject obj = null;
		if (!admin) {
			Collection<Long> noRightData = DocumentUtils.getPermIds(this.getModelId(), DataTypeEnum.NO);
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				long id = dynamicObject.getLong("docid");
				if (noRightData.contains(id)) {
					obj = dynamicObject;
					flag = false;
					break;
				}
			}
		}
		if (!flag) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("您没有操作“%s”的权限。", "DocumentManagePlugin_50", "fi-bcm-formplugin"), obj.getString("name")));
		}
		return flag;
	}

	private QFilter getIdQfilter(long id) {
		return new QFilter("id", "=", id);
	}

	// Write check for one folder or document. Admins always pass. For other users a missing record
	// fails with the report-attachment tip, and a record fails when it or its parent is among the
	// ids getPermIds returns for READ and NO. The root 0 has no record and is checked against that
	// set directly.
	private boolean ifCanWrite(Long docId) {
		boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
		boolean flag = true;
		DynamicObject dynamicObject = null;
		if (!admin) {
			if (docId != 0) {
				dynamicObject = QueryServiceHelper.queryOne("bcm_docmodel", "id,parentid,name", new QFilter[] { this.getIdQfilter(docId) });
				if (null == dynamicObject) {
					this.getView().showTipNotification(ResManager.loadKDString("报表编制文件夹附件不能操作。", "DocumentManagePlugin_51", "fi-bcm-formplugin"));
					return false;
				}
				Collection<Long> rightData = DocumentUtils.getPermIds(this.getModelId(), DataTypeEnum.READ, DataTypeEnum.NO);
				if (rightData.contains(dynamicObject.getLong("id"))) {
					flag = false;
				} else if (dynamicObject.get("parentid") != null) {
					if (rightData.contains(dynamicObject.getLong("parentid"))) {
						flag = false;
					}
				}
			}  else {
				Collection<Long> rightData = DocumentUtils.getPermIds(this.getModelId(), DataTypeEnum.READ, DataTypeEnum.NO);
				if (rightData.contains(docId)) {
					this.getView().showTipNotification(ResManager.loadKDString("您没有操作该文件夹的权限。", "DocumentManagePlugin_53", "fi-bcm-formplugin"));
					return false;
				}
				return true;
			}
		}
		if (!flag) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("您没有操作“%s”的权限。", "DocumentManagePlugin_50", "fi-bcm-formplugin"), dynamicObject.getString("name")));
		}
		return flag;
	}

	// The same check from preloaded data, for loops over many rows. An id of 0 passes, and an id
	// missing from id2dy fails with the report-attachment tip.
	private boolean ifCanWrite(Long docId, boolean admin, Collection<Long> rightData, Map<Long, DynamicObject> id2dy) {
		boolean flag = true;
		if (!admin && docId != 0) {
			DynamicObject doc = id2dy.get(docId);
			if (doc != null) {
				if (rightData.contains(doc.getLong("id"))) {
					flag = false;
				} else if (doc.get("parentid") != null) {
					if (rightData.contains(doc.getLong("parentid"))) {
						flag = false;
					}
				}
				if (!flag) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("您没有操作“%s”的权限。", "DocumentManagePlugin_50", "fi-bcm-formplugin"), doc.getString("name")));
				}
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("报表编制文件夹附件不能操作。", "DocumentManagePlugin_51", "fi-bcm-formplugin"));
				return false;
			}
		}
		return flag;
	}

	// Maps document ids to permission class ids for the current user. For each group of ids from
	// PermClassEntityHelper the class links in this model are queried; a document linked more than
	// once keeps the last class read.
	private Map<Long, Long> getPermClassMap() {
		ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch("bcm_docmodel", String.valueOf(this.getModelId()), RequestContext.get().getUserId());
		if (map.size() == 0) {
			return new HashMap<>();
		}
		Map<String, Collection<Long>> permMap = map.asMap();
		Map<Long, Long> newMap = new HashMap<>();
		for (Map.Entry<String, Collection<Long>> entry : permMap.entrySet()) {
			Collection<Long> ids = entry.getValue();
			QueryServiceHelper.query("bcm_permclass_entity", "entityid, permclass.id",
					new QFilter[] { new QFilter("model", "=", this.getModelId()).and("entityid", "in", ids) })
					.forEach(e -> {
						Long previous = newMap.put(e.getLong("entityid"), e.getLong("permclass.id"));
					});
		}
		return newMap;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Removes this page's list rows before the page closes.
		deleteDocs();
		super.beforeClosed(e);
	}
	
	@Override
	public long getModelId() {
		return super.getModelId();
	}
	
	// Subclass whose getModel returns the superclass model.
	public static class DocumentManagePluginProxy extends DocumentManagePlugin {
		@Override
		public IDataModel getModel() {
		return super.getModel();
		}
	}

}
