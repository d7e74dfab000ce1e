package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

    /**
     * These properties go through the dimension branch of propertyChanged. model has its own
     * branch.
     */
    private static final Set<String> dimKeys = Sets.newHashSet("scenario", "year", "period", "currency", "entity");

    private boolean withoutOrgTree = false;

	/**
	 * Enables the merge and stage commit/back buttons only when no org is archived and a currency
	 * rule matches; otherwise their state is left as it was. A null selected entity returns early.
	 * Any exception, including the KDBizException below, is only logged.
	 */
	private void setOrgCommitArchiveEnable(){
		try {
		HashSet<Long> orgs = Sets.newHashSet();
		DynamicObject selcectOrg = this.getSelectedEntity();
		if(selcectOrg==null){
			return;
		}
		orgs.add(selcectOrg.getLong("id"));


		HashMap<String, Long> F7idMap = this.getF7id(null);


			boolean hasArchive = getArchiveStatus();

			Map<Long, McStatus> mcStatus = McStatus.batchGetMcStatus(F7idMap.get("modelf7id"), Lists.newArrayList(selcectOrg.getLong("id")), F7idMap.get("scenariof7id"),
					F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
			boolean hasFlowArive = mcStatus.entrySet().stream().anyMatch(statusEntry->{// 处理多组织的情况，只要有是组织是归档状态即不可提交
				if(statusEntry.getValue().getArchive().isArchive()){
					return true;
				}
				return false;
			});
			hasFlowArive = hasFlowArive || hasArchive;

			DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
			String currencyNum = currencyF7model.getString("number");
			Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(F7idMap.get("modelf7id"), orgs,
					F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
			// orgs holds exactly the selected org, so element 0 is that org. A missing currency
			// row throws inside the try and is only logged.
			String orgCurrencyNum = org_curr.get(orgs.toArray()[0]).getString("number");

			// DC and EC always pass the currency check. Any other currency must equal the org's
			// own currency.
			if("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)){
				getView().setEnable(!hasFlowArive, "btn_merge","btn_stagecommit","btn_stageback");
			}
			DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(LongUtil.toLong( orgs.toArray()[0]), F7idMap
					.get("yearf7id"), F7idMap.get("periodf7id"));
			// From level 3 up, a currency equal to the parent org's currency also enables the
			// buttons.
			if(org.getInt("level")>=3){
				if(org.get("currency.number") == null){
					throw new KDBizException("not found org currency");
				}
				String parentCurrencyNum = org.getString("currency.number");

				if(parentCurrencyNum.equals(currencyNum)){
					getView().setEnable(!hasFlowArive, "btn_merge","btn_stagecommit","btn_stageback");
				}
			}
		}catch (Exception e){
			log.error(e);
		}
	}

	/**
	 * Applies only to bcm_report_list with a non-null node. An org with no children hides report
	 * merge and disables one-key merge; data import stays enabled either way.
	 */
	private void setBtnVisableBySelectOrg(OrgTreeNode orgNode, String identification) {
		if("bcm_report_list".equals(identification) && orgNode != null){
			if (orgNode.getChildSize() <= 0 ) {
				this.getView().setVisible(false,"btn_report_merge");
				this.getView().setEnable(false,"onekeymerge");
				this.getView().setEnable(true,"btn_rpadataimport");
			} else {
				this.getView().setVisible(true,"btn_report_merge");
				this.getView().setEnable(true,"onekeymerge");
				this.getView().setEnable(true,"btn_rpadataimport");
			}
		}
	}

	public String getSelectTreeNodeId() {
		String treeviewId = this.getPageCache().get("treeEntity");
		String selectTreeNodeId = "";
		selectTreeNodeId = getSelectTreeNodeId(treeviewId);
		return selectTreeNodeId;
	}

	/**
	 * A null or unknown tree id falls back to the entity selection. The result is null when
	 * nothing is cached.
	 */
	private String getSelectTreeNodeId(String treeviewId) {
		String selectTreeNodeId;
		if("treeview_template".equals(treeviewId)){
			selectTreeNodeId = this.getPageCache().get("templateselectedNodeId");

		} else if("treeview_stage".equals(treeviewId)){
			selectTreeNodeId = this.getPageCache().get("stageselectedNodeId");

		} else {
			selectTreeNodeId = this.getPageCache().get("entityselectedNodeId");
		}
		return selectTreeNodeId;
	}

	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        HashMap<String, Long> dimensionMap = new HashMap<>(16);
        
        // When withoutOrgTree is true, entity is handled as one more filter dimension.
        List<String> otherDim = null;
        if (withoutOrgTree) {
        	otherDim = Lists.newArrayList("model", "scenario", "year", "period", "currency", "entity");
        } else {
        	otherDim = Lists.newArrayList("model", "scenario", "year", "period", "currency");
        }
        
        String propertyName = e.getProperty().getName();

// 跟踪线程变更前后，属性变更情况
		String param = ConfigServiceHelper.getStringParamNoModel("num_threadtraceptint");
		// Trace logging runs only when the parameter is set. A non-numeric value makes parseInt
		// throw out of propertyChanged.
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(param)) {
			int level = Integer.parseInt(param);
			log.debug("propertyChanged_threadTrace:\n" + "propertyName:"
					+ propertyName + ",\n" + "newdata:"
					+ e.getChangeSet()[0].getNewValue() + ",\n" + "olddata:"
					+ e.getChangeSet()[0].getOldValue() + "\n"
					+ ThrowableHelper.generateThreadStackTraceMessageInfo(level));

		}
        if ("model".equals(propertyName)) {
        	// Caches are cleared first so the trees and tab info are rebuilt for the new model.
        	clearValuePageCacheWhenModelChange();
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
            	ThreadCache.put("getModelId", newValue.getLong("id"));
               // 在处理模型及币种相关的逻辑之前需要确认币种F7存在, 不存在则直接提示用户
				if (!dealCurrencyF7()) {
					this.getView().showTipNotification(
							ResManager.loadKDString("当前体系没有默认币, 请升级体系。", "ReportListPlugin_5",
									"fi-bcm-formplugin", new Object[0]));
					return;
				}
    			// 保存切换模型参数
    			initCslschemeValue(newValue.getString("id"), false);
                TreeView tree = getControl("treeview_entity");
                tree.deleteAllNodes();
	        	tree = getControl(isCycleTablesView() ? "treeview_cycletables" : "treeview_template");
	        	tree.deleteAllNodes();      
				// currentTab is always "tabpageap_entity" here, because it is read straight back
				// after being put.
				this.getPageCache().put("tabSelected", "tabpageap_entity");
				// 构建tree树
                String currentTab = this.getPageCache().get("tabSelected");
				refreshNoSelectedTabTreeCache(currentTab);
                if (checkDimOfUserSelected(false)) {

                    Tab tab = getControl("tabap");
                    tab.selectTab("tabpageap_entity");
                    tab.activeTab("tabpageap_entity");
                    dimensionMap = getF7id(null);
                    if(this.getPageCache().get("searchValue") != null && !"".equals(this.getPageCache().get("searchValue"))){
                    	searchMember(this.getPageCache().get("searchValue").toLowerCase(Locale.ENGLISH).trim(), true);
                    	this.getPageCache().remove("noData");
                    }
                } 
                // 报表合并日志按钮可见性控制
                this.getView().setVisible(ParamSettingServiceHelper.getBoolean(getModelId(), "CM069"), "btn_commitrptverlog");

            } else {
                // A cleared model leaves dimensionMap null, so the end of this method clears the
                // bill list.
                dimensionMap = null;
            }
        } else if (dimKeys.contains(propertyName)) {
        	
        	DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        	Boolean isSureReturn = propertyChangedDimUse(propertyName, newValue, false, true);
        	// If the new member belongs to another model, it is reset to null and the handler
        	// stops before the scenario and tree logic. propertyChangedDimUse has already run by
        	// then. The reset sits inside beginInit/endInit so it does not come back through this
        	// handler.
        	if(this.getModel().getValue("model")!=null && newValue != null 
        			&& newValue.getDataEntityType().getProperties().containsKey("model")
        			&& newValue.getDynamicObject("model").getLong("id") != getModelId()) {
        		this.getModel().beginInit();
        		//系统模型 获取不使用F7过滤，新增数据后，需清空F7数据。
				this.getModel().setValue(propertyName,null);
				this.getModel().endInit();
        		return;
        	}
        	setCslValueOfByScenarioKey(propertyName);
            if (!isSureReturn) {
                return;
            }
            if (newValue == null) {
                dimensionMap = null;
            } else {
                // The changed dimension is removed so the others are resolved around its new
                // value.
                otherDim.remove(propertyName);
                dimensionMap = doPrepareDimensionAndMemberId(propertyName, newValue, otherDim);
            }			

            // For entity, the F7 ids replace the prepared map.
            if("entity".equals(propertyName)) {

                dimensionMap = getF7id(null);
            }
        	refreshTree(null);
            // 如果年和期间同时选择后，展示下维度配置
            if (("year".equals(propertyName) || "period".equals(propertyName)) && getModel().getValue("model") != null
                    && getModel().getValue("year") != null && getModel().getValue("period") != null) {
            	// 参数变更后刷新当前树信息
            	String currentTab = this.getPageCache().get("tabSelected");
                if (!"period".equals(propertyName)) {
                	  //年切换时刷新维度配置
                	refreshCslScheme();
                }
                refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);
            }
            // 参数维度发生变更，重新刷新底部报表列表数据
            refreshBillList(getF7id(null));
    		this.setAllCheckbox(true);
            this.setCheckbox("box_all", true);
    		
    		// The user task tab is refreshed only when an org tab is selected (id > 0).
    		if (getTabInfo("orgTabInfo").id > 0) {
				String orgScope = (String) getModel().getValue("combofield");
				TaskReportHelper.refreshUserTaskByImmediate(this, "tabpageap_usertask", this.getModelId(), getTabInfo("orgTabInfo").name,
						getTabInfo("orgTabInfo").id, isCycleTablesView(), this.getF7id(null), isShowCTStatus(), orgScope);
			}
        } else if ("screenlist".equals(propertyName)) {
        	DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        	// A cleared screen list skips propertyChangedDimUse and only re-clicks the current
        	// node.
        	if (newValue == null) {
            	this.treeNodeClick(getSelectTreeNodeId());
        		return;
	        }
        	Boolean isSureReturn = propertyChangedDimUse(propertyName, newValue, false, true);
            if (!isSureReturn) {
                return;
            }
       	
        	this.treeNodeClick(getSelectTreeNodeId());
        	return;
		} else if ("box_unweave".equals(propertyName) || "box_weaving".equals(propertyName) || "box_complete".equals(propertyName)
                || "box_commit".equals(propertyName) || "box_back".equals(propertyName)) {
        	// box_all mirrors the AND of the five status boxes. It is set inside beginInit/endInit
        	// so that setting it does not trigger the box_all branch, which would overwrite all
        	// five boxes.
        	boolean value = (boolean)getModel().getValue("box_unweave") && (boolean)getModel().getValue("box_weaving") &&
        			(boolean)getModel().getValue("box_complete") && (boolean)getModel().getValue("box_commit") &&
        			(boolean)getModel().getValue("box_back");
        	getModel().beginInit();
    		setCheckbox("box_all", value);
    		getModel().endInit();
        	dimensionMap = getCurrentFilterParam(otherDim);
        } else if ("box_all".equals(propertyName)) {
        	boolean value = (boolean) this.getModel().getValue("box_all");
        	getModel().beginInit();
        	this.setAllCheckbox(value);
    		getModel().endInit();
        	dimensionMap = getCurrentFilterParam(otherDim);
        } else if ("cslscheme".equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        	saveUserChangedCslscheme(newValue);

            // 1.组织维度发生变化，左侧机构树相应变化（目前都是按体系来刷新左侧树）
            // 2.其他维度条件发生变化，左侧机构树不变，但右侧单据列表数据变化（仅需要刷新右侧单据列表）
            if(withoutOrgTree){
            	this.getModel().setValue("entity", null);
            }
        	if (newValue != null) {
               refreshTree(null);
               changeCslschemeEvent();
                refreshBillList(getF7id(null));
                return;
            } else {
            	dealLeftTreeWhenNullCtxFilter("cslscheme");
            	// 刷新右侧列表
            	refreshBillList(null);
            	return;
            }

        }
        // 组合条件，刷新右侧报表数据
		if (dimensionMap == null || dimensionMap.size() == 0) {
			if ("combofield_ct".equals(propertyName)) {
				ChangeData[] changeSet = e.getChangeSet();
				String newValue = (String) changeSet[0].getNewValue();
				this.getPageCache().put("showcttype", newValue);
				// 触发右侧的单据列表动态过滤展示
				refreshBillList(this.getF7id(null));
				return;
			} else if ("combofield".equals(propertyName)) {
				ChangeData[] changeSet = e.getChangeSet();
				String newValue = (String) changeSet[0].getNewValue();
				String oldValue = (String) changeSet[0].getOldValue();
				// The previous scope is cached under "oldValue" before the confirm box, so the
				// callbacks can read it. Values other than these four do nothing.
				this.getPageCache().put("oldValue", oldValue);
				if ("alllevel".equals(newValue)) {
					checkmodel();
					getView()
							.showConfirm(
									ResManager.loadKDString("启用包含所有下级的选项可能会等待较长时间，确定启用？", "ReportListPlugin_7",
											"fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
									new ConfirmCallBackListener("allsubordinate_comfirm", this));
				} else if ("directlevel".equals(newValue)) {
					checkmodel();
					getView()
							.showConfirm(
									ResManager.loadKDString("启用包含直接下级的选项可能会等待较长时间，确定启用？", "ReportListPlugin_8",
											"fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
									new ConfirmCallBackListener("directLevel_comfirm", this));
				} else if ("allleaf".equals(newValue)) {
					checkmodel();
					getView()
							.showConfirm(
									ResManager.loadKDString("启用包含所有末级的选项可能会等待较长时间，确定启用？", "ReportListPlugin_85",
											"fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
									new ConfirmCallBackListener("allleaf_comfirm", this));

				} else if ("me".equals(newValue)) {
					refreshTreeAndBillList(this.getF7id(null));
				}
			} else if ("showorgtype".equals(propertyName)) {
				String showType = (String) this.getModel().getValue("showorgtype");
				this.getPageCache().put("showorgtype", showType);
				refreshTree(null);

			} else if ("showtmptype".equals(propertyName) || "showcttype".equals(propertyName)) {
				// 报表及周期表tab仅显示叶子节点
				String showType = (String) e.getChangeSet()[0].getNewValue();
				this.getPageCache().put(propertyName, showType);
				refreshTree(null);

				// 刷新左侧, 带树的列表统一调用该方法
				refreshLeftTreeOnList();
			} else {
				// 左侧如果无过滤条件，此处提升下交互体验，清空右侧已有数据，防止用户误会选了数据
				BillList billList = this.getView().getControl("billlistap");
				// The filter "1 = 0" matches no rows, so the list is shown empty.
				billList.setFilter(new QFilter("1", "=", 0));
				billList.refresh();
				this.setAllLabelZero();

			}
		}
		else {
            refreshBillList(dimensionMap);
        }
    }

	/**
	 * Switches treeEntity to the entity tree for the duration, so getSelectTreeNodeId reads the
	 * entity selection. The entity tree cache is rebuilt and read back, and the previous tree id
	 * is restored at the end.
	 */
	public void changeCslschemeEvent() {
		String curTab = this.getPageCache().get("tabSelected");
		String curTabView = this.getPageCache().get("treeEntity");
		this.getPageCache().put("treeEntity", "treeview_entity");
		AbstractTreeNode<Object> root = buildTreeCache("tabpageap_entity");
		TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
		treemodel.ache2page(getPageCache(), "cache_treeentity");

		TreeModel<AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
		TreeView treeView = getControl("treeview_entity");
		AbstractTreeNode<Object> oldSelNode = (AbstractTreeNode<Object>) treeModel
				.searchByNodeId(getSelectTreeNodeId());
		// 如果当前选择的机构在上下文过滤后为空或者是虚拟根节点，则选中第一个节点
		if (oldSelNode == null || (oldSelNode instanceof OrgTreeNode
				&& "Entity".equals(((OrgTreeNode) oldSelNode).getNumber()))) {
			ITreeNode<Object> firstNode = treeModel.getRoot().getChildren().isEmpty() ?
					treeModel.getRoot() : (ITreeNode<Object>) treeModel.getRoot().getChildren().get(0);
			treeView.focusNode(new TreeNode(treeModel.getRoot().getId(), firstNode.getId(), ""));
			treeView.treeNodeClick(treeModel.getRoot().getId(), firstNode.getId());
			refreshTabInfo(curTab);
		} else {
			treeView.focusNode(new TreeNode(oldSelNode.getParent().getId(), oldSelNode.getId(), ""));
			treeView.treeNodeClick(oldSelNode.getParent().getId(), oldSelNode.getId());
			refreshTabInfo(curTab);
		}
		this.getPageCache().put("treeEntity", curTabView);
	}

	/**
	 * Only the active tree's nodes are removed.
	 */
	public void dealLeftTreeWhenNullCtxFilter(String key) {
    	TreeView tree = getControl(this.getPageCache().get("treeEntity"));
        tree.deleteAllNodes();
    }

	/**
	 * Only a scenario change is handled. cslscheme is cleared when it is not among the schemes
	 * allowed for that scenario in the current model.
	 */
	protected void setCslValueOfByScenarioKey(String key) {
		if(!"scenario".equals(key))
			return;
    	Object cslDy = getModel().getValue("cslscheme");
    	Object scene = getModel().getValue(key);
    	// 体系或场景为空则不处理
    	if(!(cslDy instanceof DynamicObject) || !(scene instanceof DynamicObject))
    		return;
    	long sceId = ((DynamicObject)scene).getLong("id");
    	long modelId = getModelId();
    	List<Long> cslIds = DimensionServiceHelper.buildCslschemeFilter(modelId, sceId);
    	// 体系在场景内包含则不处理
    	if(cslIds.contains(((DynamicObject)cslDy).getLong("id")))
    		return;
    	getModel().setValue("cslscheme", null);
	}

	/**
	 * Control values are reset inside beginInit/endInit and then pushed with updateView, so the
	 * resets do not go through propertyChanged.
	 */
	private void clearValuePageCacheWhenModelChange() {
		//权限相关
		getPageCache().remove(PermCacheKey.ORG_PERM_CACHE_KEY);
		//f7对应维度缓存
		getPageCache().remove("distributemap");
		//选中组织
		getPageCache().remove("selectorgs");
		//树缓存
		getPageCache().removeBigObject("cache_treetemplate");
		getPageCache().removeBigObject("cache_treeentity");
		getPageCache().removeBigObject("cache_treestage");
        //移除页面缓存 选中的tab信息
        getPageCache().remove("tempTabInfo");
        getPageCache().remove("orgTabInfo");
        getPageCache().remove("stageTabInfo");

		getPageCache().removeBigObject("cache_treecycletables");
		getPageCache().remove("ctTabInfo");
		getPageCache().remove("stageTabInfo");
		getPageCache().remove("showorgtype");
		getPageCache().remove("entityselectedNodeId");
		//界面数据
		this.getModel().beginInit();
		this.getModel().setValue("combofield", "me"); // 默认本节点
		this.getModel().setValue("showorgtype", 4);
		
		//组织上下文过滤
		Label orgLabel = this.getView().getControl("orglabel");
		orgLabel.setText("");
		this.getModel().endInit();
		// 刷新
		this.getView().updateView("combofield");
		this.getView().updateView("showorgtype");
		this.getView().updateView("flexpanelap24");
		clearScreenlist();
		//清空过滤条件，再启动系统时会过滤条件残留
		propertyChangedModelUse(new ArrayList<>(dimKeys));
	}

	/**
	 * The screen list is cleared silently, and updateView then shows the empty value.
	 */
	private void clearScreenlist() {
		this.getModel().beginInit();
	 	this.getModel().setValue("screenlist",null);
		this.getModel().endInit();
		this.getView().updateView("screenlist");
	}

    
   }
