package kd.fi.bcm.formplugin.dimension;
import com.google.common.collect.Sets;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * List plugin that shows the dimensions of the current model as one level of nodes under a "root"
 * node in treeviewap, and keeps the selected dimension id in the page cache under
 * dimensionCacheKey.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {
	
	protected static String dimensionCacheKey = "select";
	
	public static enum EnumTime {
		A,
		B,
		C,
		D,
		E,
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//1.应用类型(区分报表应用，主数据应用)
		ApplicationTypeEnum application=ModelUtil.queryApp(this.getView());
		if(ApplicationTypeEnum.RPT.toString().equals(application.toString())) {
			this.getView().setVisible(false, "baritemegimp");
		}
		//2.模型
		String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		String showIC = (String) this.getView().getFormShowParameter().getCustomParam("showIC");
		boolean isShowIC = "true".equals(showIC);
		if(isShowIC) {
		    modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(),"model");
		}
		// With showIC the model always comes from the user selection and is then saved back
		// through the else branch; without it, a blank or "0" id falls back to the user selection.
		if(!isShowIC&&(StringUtils.isEmpty(modelId)||modelId.equals("0"))) {
		    this.getPageCache().put("userselectsign", application.toString());
		    modelId=UserSelectUtil.getModelIdAfterCreateNewData(this.getView(),"model");
		}else {
		    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),modelId);
		}
		// In the report application a model whose reporttype is neither RPT nor PUB is swapped for
		// the first permitted one; if there is none, the panels are hidden and the left panel
		// collapsed.
		if(ApplicationTypeEnum.RPT.toString().equals(application.toString())) {
		    if(!isRptModel(modelId)) {
                modelId = getOneRptModel();
                if(modelId == null) {
                    getView().setVisible(false, "splitcontainerap1","splitcontainerap3","flexpanelap7");
                    SplitContainer container = (SplitContainer)getControl("splitcontainerap2");
                    container.hidePanel(SplitDirection.left, true);
                    this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
                    return;
                }
		    }
		}
		if(modelId == null || modelId.equals("0")) {
            getView().setVisible(false, "splitcontainerap1","splitcontainerap3","flexpanelap7");
            return;
		}else {
		    if(ApplicationTypeEnum.CM.getAppnum().equalsIgnoreCase(ModelUtil.queryApp(this.getView()).toString())) {
		        this.getView().setVisible(true, "enumtype");
		    }
		    // Must be cached before searchDimension, which is passed a null id and so reads
		    // KEY_MODEL_ID from the page cache.
		    this.getPageCache().put("KEY_MODEL_ID", modelId);
	        searchDimension(getTimer(), null);
	        this.getModel().setValue("model", modelId);
	        settingButtonIsVisibleByConfigParam();
	        this.getView().setVisible(false, "dimup","dimdown");
		}
	}
	
	private void settingButtonIsVisibleByConfigParam() {
		if(!ConfigServiceHelper.isHwApp()) {
			this.getView().setVisible(false, "syncmember","baritemmember");
		}
	}
	/**
	 * 判断模型是否为报表应用或公共模型
	 */
	private boolean isRptModel(String modelid) {
	    QFilter idqf = new QFilter("id", "=", LongUtil.toLong(modelid));
        QFilter typeqf = new QFilter("reporttype", "in", new String[] {ApplicationTypeEnum.RPT.getOIndex(),ApplicationTypeEnum.PUB.getOIndex()});
        return QueryServiceHelper.exists("bcm_model", new QFilter[] {idqf,typeqf});
	}
	/**
	 * 取登录用户第一个有权限的报表模型
	 */
    private String getOneRptModel() {
        // Candidate models are the union of function-permission models for this entity, models
        // administered by the user or their groups, and data-permission models.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        //有权限的模型
        QFilter permfilter = new QFilter(BcmFunPermissionHelper.USERFIELD,"=",Long.valueOf(userId));
        QFilter permfilter2 = new QFilter("entryentity.entitytype","=",this.getView().getEntityId());
        Set<Long> set = BcmFunPermissionHelper.getAllHasPermModel(new QFilter[] {permfilter,permfilter2});
        
        //管理员可以访问的模型
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        // Adds the user's own id so that direct admin entries match as well as group entries.
        groupIds.add(userId);
        QFilter adminfilter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
        Set<Long> adminmodelIds = new HashSet<>(10);
        QueryServiceHelper.query("bcm_modelperm", "model", new QFilter[] {adminfilter }).forEach(p -> adminmodelIds.add(p.getLong("model")));
        set.addAll(adminmodelIds);   
        QFilter qfilter = new QFilter("reporttype", "in", new String[] {ApplicationTypeEnum.RPT.getOIndex(),ApplicationTypeEnum.PUB.getOIndex()});
        //加上数据权限中有权限的模型
        HasPermDimObjResult perResult = PermissionServiceHelper.getHasPermDimObjs(userId, 
                AppMetadataCache.getAppInfo(ModelUtil.queryApp(getView()).getAppnum()).getId(), this.getView().getEntityId(), "47150e89000000ac");
        // With permission on all objects nothing is added here, so the set holds only the other
        // two sources.
        if(!perResult.hasAllDimObjPerm()) {
            set.addAll(perResult.getHasPermDimObjs());
        }
        QFilter haspermfilter = new QFilter("id", "in", set);
       
        // No order is given, so which permitted RPT or PUB model comes back is not fixed.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter[] {qfilter,haspermfilter });
        if(model!=null) {
            return model.getString("id");
        }else {
            return null;
        }
        
    }
	/**
	 * Empty modelId means the cached KEY_MODEL_ID; timeClick decides which dimension node gets
	 * focus after the rebuild.
	 */
	protected void searchDimension(EnumTime timeClick, String modelId) {
		if(StringUtils.isEmpty(modelId)) {
			modelId = (String) this.getPageCache().get("KEY_MODEL_ID");
		}
		//根据模型id查询维度
		String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
		QFilter fmodelid = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId));
		QFilter[] filters = new QFilter[] { fmodelid };
		String orderBys = "dseq";
		
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension", selectFields, filters, orderBys);
		// No dimensions at all hides every split container and leaves the tree untouched.
		if (dcs == null || dcs.size() <= 0) {
			this.getView().setVisible(false, "splitcontainerap2");
			this.getView().setVisible(false, "splitcontainerap1");
			this.getView().setVisible(false, "splitcontainerap3");
			return;
		}
		
		TreeView tree = (TreeView) this.getView().getControl("treeviewap");
		
		// 创建根节点
		TreeNode root = new TreeNode();
		root.setId("root");
		// 创建维度子节点
		Set<String> eb_hideDim = new HashSet<>();
		//是否是报表应用
		String sign=ModelUtil.queryApp(this.getView()).toString();
		if (sign == null) {
			sign = ApplicationTypeEnum.RPT.toString();
		}
		if(ApplicationTypeEnum.RPT.toString().equals(sign)) {
			eb_hideDim=Sets.newHashSet(DimTypesEnum.PROCESS.getNumber(),DimTypesEnum.AUDITTRIAL.getNumber()); //报表应用隐藏过程和审计线索维度
		}
		for (DynamicObject task : dcs) {
			if(DimEntityNumEnum.MYCOMPANY.getNumber().equals(task.getString("number"))) {
				//如果该维度没有非系统成员，则不显示此维度
				selectFields = "count(*) as num";
				// Reuses the model filter, so only this model's non-system company members are
				// counted.
				QFilter fmodelid2 = new QFilter("issysmember", "!=", Integer.valueOf(1));//非系统成员的才渲染
				filters = new QFilter[] { fmodelid, fmodelid2 };
				DynamicObjectCollection dcs2 = QueryServiceHelper.query("bcm_mycompanymembertree", selectFields, filters);
				// Starts at 1, so a missing count row keeps the dimension; only an explicit count
				// of 0 hides it.
				int num = 1;
				if (dcs2 != null && dcs2.size() > 0) {
					num = Integer.parseInt(dcs2.get(0).get("num").toString());
				}
				if (num == 0) {
					continue;
				}
			}
			// 报表应用隐藏过程和审计线索维度
			if(eb_hideDim.contains(task.getString("number"))) {
				continue;
			}
			// The data type dimension is hidden when isstate is "2" or absent, and shown for any
			// other value.
			if(SysDimensionEnum.DataType.getNumber().equals(task.getString("number"))&&"2".equals(this.getView().getFormShowParameter().getCustomParam("isstate"))) {
				continue; // isstate为2时过滤数据类型维度
			}
			if(this.getView().getFormShowParameter().getCustomParam("isstate")==null //未传isstate时也过滤数据类型维度
					&&SysDimensionEnum.DataType.getNumber().equals(task.getString("number"))) {
				continue;
			}
			TreeNode dimensionNode = new TreeNode();
			dimensionNode.setId(task.getString("id"));
			// Node text is name and short number, e.g. "Account" and "A" give "Account(A)".
			dimensionNode.setText(String.format("%s(%s)", task.getString("name"),task.getString("shortnumber")));
			
			dimensionNode.setData(task);
			root.addChild(dimensionNode);
		}
		tree.deleteAllNodes();
		tree.addNode(root);
		// 展开
		tree.expand("root");
		// 定位
		if (timeClick == EnumTime.A || timeClick == EnumTime.B || timeClick == EnumTime.D) {
		    // A, B and D restore focusNodeId when one is cached, otherwise select the first
		    // dimension and cache its id.
		    String focusNodeId = this.getPageCache().get("focusNodeId");
		    if(focusNodeId == null) {
                // 第0个维度获得焦点，并设置选择的维度
                tree.focusNode((TreeNode) root.getChildren().get(0));
                tree.treeNodeClick("root", ((TreeNode) root.getChildren().get(0)).getId()); // 取到TreeNode的ID
                this.getPageCache().put(dimensionCacheKey, ((TreeNode) root.getChildren().get(0)).getId());
		    }else {
                tree.focusNode(root.getTreeNode(focusNodeId, 10));
                tree.treeNodeClick("root", focusNodeId); // 取到TreeNode的ID
                this.getPageCache().put(dimensionCacheKey,focusNodeId);
		    }
		} else if (timeClick == EnumTime.C) {
			// C selects the last dimension node.
			tree.focusNode((TreeNode) root.getChildren().get(root.getChildren().size() - 1));
			tree.treeNodeClick("root", ((TreeNode) root.getChildren().get(root.getChildren().size() - 1)).getId()); // 取到TreeNode的ID
			this.getPageCache().put(dimensionCacheKey, ((TreeNode) root.getChildren().get(root.getChildren().size() - 1)).getId());
		} else if (timeClick == EnumTime.E) {
			// E refocuses the cached selection without firing a click or changing the cache.
			tree.focusNode(this.searchTreeNode(root, this.getPageCache().get(dimensionCacheKey)));
		}
	}
	
	/**
	 * Only direct children are searched; an id with no match falls back to the first child.
	 */
	private TreeNode searchTreeNode(TreeNode root, String nodeId) {
		for (TreeNode node : root.getChildren()) {
			if (nodeId.equals(node.getId())) {
				return node;
			}
		}
		return (TreeNode) root.getChildren().get(0);
	}
}
