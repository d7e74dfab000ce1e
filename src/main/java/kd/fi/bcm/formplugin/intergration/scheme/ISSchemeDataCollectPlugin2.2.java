package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SearchResult;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class ISSchemeDataCollectPlugin2 extends AbstractBaseListPlugin implements CountDownListener, HyperLinkClickListener {

	/**
	 * Holds the model key besides the dimensions; dimKeys below leaves it out for the per-user
	 * dimension refresh.
	 */
	private static final List<String> f7KEYS =  Arrays.asList("model", "scenario", "year", "period", "currency");
	
	private static final List<String> dimKeys =  Arrays.asList("scenario", "year", "period", "currency");
	
	
	private StringBuilder getTitleSb(DynamicObject log) {
		StringBuilder titleSb = new StringBuilder();
		// Builds "org,scheme,year,period" from the log's numbers, with no trailing comma.
		titleSb.append(log.getString("integrateexeclog.org.number")).append(",");
		titleSb.append(log.getString("integrateexeclog.scheme.number")).append(",");
		titleSb.append(log.getString("integrateexeclog.fy.number")).append(",");
		titleSb.append(log.getString("integrateexeclog.period.number"));
		return titleSb;

	}
	
	
	/**
	 * 缓存分录中的方案ID
	 */
	private void cacheSchemeIds(IPageCache pageCache) {
		IDataModel model = this.getModel();
		DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
		List<Long> ids = new ArrayList<>();
		entryEntity.forEach(row -> {
			DynamicObject scheme = row.getDynamicObject("schemename");
			if (null != scheme) {
				ids.add(scheme.getLong("id"));
			}
		});
		// Rows without a scheme are skipped, so empty entries cache an empty list.
		pageCache.put("cache_scheme_ids", ObjectSerialUtil.toByteSerialized(ids));
	}
	

	private Search getCurrencySearch() {
		String control = "entitysearchap";
		if (!isEntityTab()) {
			control = "schemesearchap";
		}
		return this.getControl(control);
	}
	
	private boolean isEntityTab() {
		Tab subTab = this.getControl("tabap");
		return "taborg".equals(subTab.getCurrentTab());
	}
	
	private void searchTemplate(String search) {
		TreeView tree = this.getCurrentTree();
		// rootNode is set when a tree is built; without it there is nothing to search.
		String root = this.getPageCache().get("rootNode");
		if (root != null) {
			TreeNode root1 = (TreeNode) ObjectSerialUtil.deSerializedBytes(root);
			List<TreeNode> hitNode = new ArrayList<TreeNode>();
			List<String> paths = new ArrayList<>();
			List<String> path = new ArrayList<>();
			// 获取命中的树列表
			this.getTreeNodeListByText(root1, hitNode, search, 999, paths, path);
			// 命中的树列表不为空，展开树并选中命中的第一个
			SearchResult result  = null;
			if (hitNode.size() > 0) {
				result = new SearchResult(hitNode);
				result.setPath(paths);
				TreeNode next = result.next(1);
				tree.focusNode(next);
				// cacheSchemeIds reads the entry rows, so it has to run after the entries are
				// refreshed.
				refreshEntryEntity();
				IPageCache pageCache = getPageCache();
				// The org tab also caches the scheme ids of the entry rows; the scheme tab caches
				// only the focused scheme id.
				if (isEntityTab()) {
					pageCache.put("cache_org_id", String.valueOf(next.getId()));
					cacheSchemeIds(pageCache);
				} else {
					pageCache.put("cache_scheme_id", String.valueOf(next.getId()));
				}
				for (String pathId : result.getPath()) {
					tree.expand(pathId);
				}
			} else {
				// 命中的树列表为空，提示未找到相关内容
				this.getView().showTipNotification(ResManager.loadKDString("未找到相关节点，请重新输入名称并重新搜索。", "ISSchemeDataCollectPlugin2_0", "fi-bcm-formplugin", new Object[]{}));
			}
			// When nothing matched, null is stored in place of a result, and searchNext then asks
			// the user to search first.
			getPageCache().put("cache_search", result == null ? null : ObjectSerialUtil.toByteSerialized(result));
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "BeginYearCarryListPlugin_0", "fi-bcm-formplugin", new Object[] {}));
		}
	}
	
	private TreeView getCurrentTree() {
		String control = "";
		if (isEntityTab()) {
			control = "treeview_entity";
		} else {
			control = "treeview_scheme";
		}
		return this.getControl(control);
	}
	
    public void getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text, int maxLevel,
            List<String> paths, List<String> path) {
        // Copy of the parent path, so ids added here never leak into sibling branches.
        List<String> temp = new ArrayList<>(path);
        temp.add(node.getId());

        // A matched node's children are still searched, so both a parent and its child can be
        // hits.
        if (node.getText().contains(text)) {
            treeNodes.add(node);
            List<TreeNode> nodes = new ArrayList<TreeNode>();
            nodes.add(node);
            // Each hit stores its full id path from the root, joined by commas, e.g. "0,12,345".
            paths.add(String.join(",", temp));
        }
        // 查询到某一级后停止继续往下查找

        if (maxLevel > 0 && node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text, maxLevel - 1, paths, temp);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String page = (String) this.getView().getFormShowParameter().getCustomParam("page");
        // 从首页打开时取首页传入的参数
        if ("HomePage".equals(page)) {
            initFromHomePage();
        } else {
            // 按用户选择刷新维度
            refreshBillByUserSelect(dimKeys, false);
            // 设置默认值
            initCslschemeValue(String.valueOf(getModelId()), false);

        }

        Map<String, Object> f7KeyMap = new HashMap<>();
        // 用户当前选择的体系
        String modelId = getPageCache().get("KEY_MODEL_ID");
        // F7 selections are collected only once a model id is cached.
        if (!StringUtils.isEmpty(modelId)) {
            for (String key : f7KEYS) {
				String f7id = UserSelectUtil.getF7SelectId(getView(), key);
				if (!StringUtils.isEmpty(f7id)) {
					f7KeyMap.put(key, f7id);
				}
			}
        }
        String showOrgType = this.getModel().getValue("showorgtype").toString();
        String showScheduleType = this.getModel().getValue("showscheduletype").toString();
        this.getPageCache().put("showorgtype", showOrgType);
        this.getPageCache().put("showscheduletype", showScheduleType);
        // The F7 ids, display types and other values are cached so later requests can read them
        // without the model.
        this.getPageCache().put("f7Cache", SerializationUtils.toJsonString(f7KeyMap));

        this.refreshCurrency();

        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue("model");
        if (modelDyn != null) {
            this.refreshLeftTree(modelDyn.getLong("id"));
        }
        this.checkGradeOrgScheme();
        this.refreshEntryEntity();
        // 设置按钮显隐
        this.controlSetEnable();
        // 未配置IntegrationReset参数时隐藏重置按钮
        if (StringUtils.isEmpty(ConfigServiceHelper.getStringParamNoModel("IntegrationReset"))) {
            this.getView().setVisible(false, "btn_exeingreset", "btn_linereset");
        }
        // The countdown is started with a duration of 5 even though its control is hidden right
        // after.
        setTimeCount(true);

        this.getView().setVisible(false, "countdownap");
    }

    private void initFromHomePage() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object modelIdObj = fsp.getCustomParam("modelId");
        Object cslSchemeIdObj = fsp.getCustomParam("cslschemeId");
        Object scenarioIdObj = fsp.getCustomParam("scenarioId");
        Object yearIdObj = fsp.getCustomParam("yearId");
        Object periodIdObj = fsp.getCustomParam("periodId");
        Object currencyIdObj = fsp.getCustomParam("currencyId");
        Object orgIdObj = fsp.getCustomParam("orgId");

        // Values set between beginInit and endInit load as initial data rather than as user edits.
        this.getModel().beginInit();
        this.getModel().setValue("model", modelIdObj);
        if (modelIdObj != null) {
            // Cached only when a model id was passed, since the catalog query reads this key.
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelIdObj));
        }
        this.getModel().setValue("cslscheme", cslSchemeIdObj);
        this.getModel().setValue("scenario", scenarioIdObj);
        this.getModel().setValue("year", yearIdObj);
        this.getModel().setValue("period", periodIdObj);
        this.getModel().setValue("currency", currencyIdObj);
        this.getModel().setValue("allsub", true);
        this.getModel().endInit();
        // The org id is cached so the org tree can focus it once built.
        if (orgIdObj != null) {
            this.getPageCache().put("cache_org_id", String.valueOf(orgIdObj));
        }

    }

    private void setTimeCount(boolean show) {
        CountDown countdown = this.getView().getControl("countdownap");
        countdown.setDuration(5);
        if (show) {
            countdown.start();
        }
    }

    private void controlSetEnable() {
        this.getView().setVisible(false, new String[] { "btn_scheme"});
        // 根据控制参数是否动态显隐按钮
        this.settingControlIsVisibleByConfigParam();
    }

    private void settingControlIsVisibleByConfigParam() {
        // Buttons are hidden unless isHwApp returns true.
        if (!ConfigServiceHelper.isHwApp()) {
            this.getView().setVisible(false, new String[] { "btn_more"});
            this.getView().setVisible(false, new String[]{"btn_entryintegrate"
                    , "btn_checktable", "batch", "checkstatus", "step"});
        }
    }

    
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// Both tabs' arrow buttons share the handlers: -1 steps back, 1 steps forward.
		switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
		case "imageup":
		case "schemeimageup":
			searchNext(-1);
			break;
		case "imagedown":
		case "schemeimagedown":
			searchNext(1);
			break;
		default:
			break;
		}
	}
	
	private void searchNext(int i) {
		IPageCache pageCache = getPageCache();
		String searchResultCache = pageCache.get("cache_search");
		if (searchResultCache != null) {
			SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
			TreeNode next = result.next(i);
			TreeView tree = this.getCurrentTree();
			if (next == null) {
				// A null step means the end was reached; the direction picks which message is
				// shown.
				if (i > 0) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "ISSchemeDataCollectPlugin2_1", "fi-bcm-formplugin", new Object[]{}));
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "ISSchemeDataCollectPlugin2_2", "fi-bcm-formplugin", new Object[]{}));
				}
			} else {
				for (String id : result.getPath()) {
					tree.expand(id);
				}
				tree.focusNode(next);
				refreshEntryEntity();
				if (isEntityTab()) {
					pageCache.put("cache_org_id", String.valueOf(next.getId()));
					cacheSchemeIds(pageCache);
				} else {
					pageCache.put("cache_scheme_id", String.valueOf(next.getId()));
				}

				// Stored back after next() so the following arrow click starts from the state this
				// call left.
				pageCache.put("cache_search", ObjectSerialUtil.toByteSerialized(result));
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "ISSchemeDataCollectPlugin2_3", "fi-bcm-formplugin", new Object[]{}));
		}
	}
	

    /**
     * 构建左侧方案树
     *
     * @param modelid 模型id
     */
    private TreeNode setSchemeData2View(Long modelid) {
        TreeNode rootview = null;
        DynamicObjectCollection temlist = getSchemeColls(modelid);
        String showType = this.getPageCache().get("showscheduletype");
        // Falls back to "1", name only, when no display type was cached.
        if (kd.fi.bcm.fel.common.StringUtils.isEmpty(showType)) {
            showType = "1";
        }
        rootview = getTemplateTree(mergeSchemeCatalogList(modelid), temlist, new ArrayList<TreeNode>(), "0", new TreeNode(), showType);
        // Every node is spread open before the tree is shown.
        BCMTreeUtils.spreadAllNode(rootview);
        return rootview;
    }
    
    
    /**
     * 生成方案树列表
     */
    public TreeNode getTemplateTree(List<Map<String, String>> templatecatalogList, DynamicObjectCollection templateColls,
                                    List<TreeNode> templateNodeList, String rootid, TreeNode root, String showType) {
        // A non-empty list holds the scheme nodes of this catalog and becomes root's children
        // first, so sub-catalogs added below join that same list after the schemes.
        if (templateNodeList.size() != 0) {
            root.setChildren(templateNodeList);
        }
        // With no catalogs an empty node is returned instead of root, so the scheme tree shows a
        // single blank root.
        if (templatecatalogList.size() == 0) {
            return new TreeNode();
        }
        Iterator<Map<String, String>> iter = templatecatalogList.iterator();
        while (iter.hasNext()) {
            Map<String, String> map = iter.next();
            String fieldId = map.get("id");
            String fieldName = map.get("name");
            String parentid = map.get("parentid");
            // Parent ids come from mergeSchemeCatalogList, which maps a missing parent to "0", the
            // id the first call passes as rootid to pick top-level catalogs.
            if (parentid.equals(rootid)) {
                TreeNode templateNode;
                if (templateColls != null && templateColls.size() > 0) {
                    // A fresh list per matching catalog, so schemes of one catalog never land
                    // under another.
                    templateNodeList = new ArrayList<>();
                    Iterator<DynamicObject> templateIter = templateColls.iterator();
                    while (templateIter.hasNext()) {
                        DynamicObject templateObject = templateIter.next();
                        if (templateObject.get("templatecatalog").toString().equals(fieldId)) {
                            templateNode = new TreeNode();
                            templateNode.setParentid(fieldId);
                            templateNode.setId(templateObject.get("id").toString());
                            // Empty when the queried type has no versionnumber; otherwise one
                            // decimal, e.g. 2 gives "V2.0".
                            String versionnumber = templateObject.getDynamicObjectType().getProperty("versionnumber") == null ? "" : String.format("V%.1f", templateObject.getBigDecimal("versionnumber").floatValue());
                            // showType "1" shows the name only, "2" number and name, anything else
                            // also appends the version, each part separated by three spaces.
                            if ("1".equals(showType)) {
                                templateNode.setText(templateObject.get("name").toString());
                            } else if ("2".equals(showType)) {
                                templateNode.setText(templateObject.get("number").toString() + "   " + templateObject.get("name").toString());
                            } else {
                                templateNode.setText(templateObject.get("number").toString() + "   " + templateObject.get("name").toString() + "   " + versionnumber);
                            }
                            templateNode.setData(null);
                            templateNodeList.add(templateNode);
                        }
                    }
                }
                TreeNode entry = new TreeNode();
                entry.setParentid(parentid);
                entry.setId(fieldId);
                entry.setText(fieldName);
                entry.setData(map.get("number"));
                entry = getTemplateTree(templatecatalogList, templateColls, templateNodeList, fieldId, entry, showType);
                List<TreeNode> children = root.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    root.setChildren(children);
                }
                children.add(entry);
                entry.setIsOpened(true);
            }
        }
        return root;

    }



    /**
     * 获取模型下当前用户有权限的方案
     */
    private DynamicObjectCollection getSchemeColls(Long modelid) {
        QFilter modelFilter = new QFilter("model", "=", modelid);
        QFilter typeFilter = new QFilter("templatecatalog.type", "=", "1");
        // Leaves out schemes the current user has no permission for.
        QFilter idPermFilter = new QFilter("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(modelid));
        QFilter[] filters = new QFilter[]{modelFilter, typeFilter, idPermFilter};
        String selectFields = "id, name, number,templatecatalog,versionnumber";
        DynamicObjectCollection result = new DynamicObjectCollection();
        DynamicObjectCollection schemeEntityNew = QueryServiceHelper.query("bcm_isscheme", selectFields, filters);
        // The scenario and date filter applies only when scenario, year and period are all set;
        // otherwise every scheme that passed the query is kept.
        if (this.getModel().getValue("scenario") != null && this.getModel().getValue("year") != null && this.getModel().getValue("period") != null) {
            List<Long> schemeIds = new ArrayList<>(schemeEntityNew.size());
            schemeEntityNew.forEach(schemeDyn -> {
                schemeIds.add(schemeDyn.getLong("id"));
            });
            String scenarioNum = ((DynamicObject) this.getModel().getValue("scenario")).getString("number");
            String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
            String periodNum = ((DynamicObject) this.getModel().getValue("period")).getString("number");
            // schemeIds is read back after this call, so the call is relied on to narrow that list
            // in place.
            IntegrationUtil.filterSchemeByScenarioAndDate(this.getModelId(), scenarioNum, periodNum, yearNum, schemeIds);
            schemeEntityNew.forEach(scheme -> {
                if (schemeIds.contains(scheme.getLong("id"))) {
                    result.add(scheme);
                }
            });
        } else {
            result.addAll(schemeEntityNew);
        }
        return result;
    }

    /**
     * 获取方案目录列表
     */
    private List<Map<String, String>> mergeSchemeCatalogList(Long modelid) {
        DynamicObject[] doc = getSchemecatalogList();
        List<Map<String, String>> clist = new ArrayList<>(16);
        for (DynamicObject dd : doc) {
            Map<String, String> map = new HashMap<>();
            map.put("id", dd.getString("id"));
            map.put("name", dd.getLocaleString("name").getLocaleValue());
            map.put("parentid", dd.getString("parent_id") == null ? "0" : dd.getString("parent_id"));
            clist.add(map);
        }
        return clist;
    }

    /**
     * 获取模型下的方案目录
     */
    private DynamicObject[] getSchemecatalogList() {
        // The model comes from KEY_MODEL_ID in the page cache, not from the modelid passed down,
        // so that key must be set before the tree is built.
        QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
        QFilter typeFilter = new QFilter("type", "=", "1");
        QFilter[] filters = new QFilter[]{modelFilter, typeFilter};
        String selectFields = "id,parent,name";
        // Catalogs come back in longnumber order, which fixes the order of sibling nodes in the
        // tree.
        String orderBys = "longnumber";
        return BusinessDataServiceHelper.load("bcm_schemecatalog", selectFields, filters, orderBys);
    }

    /**
     * 根据模型刷新左侧树
     *
     * @param modelId 模型id
     */
    private void refreshLeftTree(Long modelId) {
        if (isEntityTab()) {
            AbstractTreeNode<Object> root = getOrgTree(modelId, getPageCache().get("showorgtype"));
            if (root != null) {
                initOrgTree(root);
            }

        } else {
            TreeNode root = this.setSchemeData2View(modelId);
            initSchemeTree(root);
        }

    }
    
    @Override
    public CslSchemeServiceHelper.QueryOrgParam buildQueryOrgParam(long modelId, QFBuilder builder) {
    	// Exchange-rate members are included in the org query on this form.
    	CslSchemeServiceHelper.QueryOrgParam param = super.buildQueryOrgParam(modelId, builder);
    	param.setIncludeExchangeRateMembers(true);
    	return param;
    }
    
    private void initSchemeTree(TreeNode root) {
		TreeView tree = getCurrentTree();
		// Old nodes are removed first so a rebuild never stacks two roots.
		tree.deleteAllNodes();
		tree.addNode(root);
		String orgId = getPageCache().get("cache_scheme_id");
		// Focus is restored only when a scheme id was cached by an earlier search or selection.
		if (StringUtils.isNotEmpty(orgId)) {
			TreeNode findCacheNode = findCacheNode(root);
			tree.focusNode(findCacheNode);
		}
        // The serialized root is what searchTemplate searches on the next request.
        getPageCache().put("rootNode", ObjectSerialUtil.toByteSerialized(root));
        getPageCache().put("rootNodeid", root.getId());
	}

}
