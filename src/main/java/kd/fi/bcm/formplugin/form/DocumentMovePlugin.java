/*
 * Backs a dialog that moves documents of a model under a directory the user picks in a tree.
 * Before binding, the tree is built from the model's bcm_docmodel rows and saved as JSON in the
 * page cache. The search box matches node text against that cached tree and stores the matches and
 * a focus index in the page cache, and the previous and next buttons step through them. Confirm
 * checks permission on the focused node and rejects name clashes. It then re-parents the
 * documents, saves them, writes an operation log, returns the target id to the parent view and
 * closes.
 */
package kd.fi.bcm.formplugin.form;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.DocumentUtils;

public class DocumentMovePlugin extends AbstractBaseFormPlugin {
    /**
     * Control and page cache keys: the tree view, the cached whole tree as JSON, the JSON array of
     * search matches, and the index of the focused match kept as a string.
     */
    protected static final String TREEVIEWWAP = "treeviewap";
    protected static final String TREEROOT = "treeroot";
    protected static final String ROWLIST = "rowlist";
    protected static final String FOCUS = "focus";
    protected static final Integer INITIALCAPACITY=10;

    /**
     * 初始化FormPlugin
     */
    @Override
    public void initialize(){
        super.initialize();
        final Search se=(Search) this.getControl("searchap");
        se.addEnterListener((SearchEnterEvent event) ->{
                if(event.getText()!=null&&!"".equals(event.getText())){
                    // Text is lowercased with the English locale and trimmed before searching;
                    // blank input clears the match list, so the previous and next buttons ask the
                    // user to search first.
                    searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
                }else{
                    getPageCache().put(ROWLIST, null);
                    this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                }
            }
        );
    }
    
    @Override
    public void registerListener(EventObject e) { 
    	super.registerListener(e);
    	this.addClickListeners("btn_confirm","btn_cancel", "searchbefore", "searchnext");
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        // The tree is rebuilt from the database each time data is bound, which also replaces the
        // cached root used by search.
        initTree();
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control control =(Control)evt.getSource();
        String key =control.getKey();
        switch (key){
            case "btn_confirm":
                moveDoc();
				break;
            case "btn_cancel":
                this.getView().close();
				break;            			
			default :
		}
        // Search navigation runs after the switch, because those keys fall to its default branch.
        if("searchbefore".equals(key)||"searchnext".equals(key)){
            String rowcache =getPageCache().get(ROWLIST);
            if(rowcache==null){
                this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "DocumentMovePlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            TreeNode[] rowList =SerializationUtils.fromJsonString(rowcache, TreeNode[].class);
            // FOCUS is set together with ROWLIST in searchMember, so it is present whenever the
            // match list is.
            int rowCount =Integer.parseInt(getPageCache().get(FOCUS));
            if("searchbefore".equals(key)){
                if(0==rowCount){
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "DocumentMovePlugin_2", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount --;
            }else{
                // The index stays within the match array; with three matches and focus 2, "next"
                // only shows a tip and changes nothing.
                if(rowList.length-1==rowCount){
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "DocumentMovePlugin_3", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount ++;
            }
            getPageCache().put(FOCUS, String.valueOf(rowCount));
            TreeNode focusNode =rowList[rowCount];
            TreeView treeView =this.getControl(TREEVIEWWAP);
            String oldnode =getPageCache().get("oldnode");
            // "oldnode" holds the previously focused node serialized as Base64; its color is reset
            // to an empty string and pushed to the tree before the new node is focused.
            TreeNode old =oldnode==null?null:(TreeNode)SerializationUtils.deSerializeFromBase64(oldnode);
            if(old!=null){
                old.setColor("");
                treeView.updateNode(old);
            }
            treeView.updateNode(focusNode);
            treeView.focusNode(focusNode);
            getPageCache().put("oldnode", SerializationUtils.serializeToBase64(focusNode));
        }
    }

    /**
     * The target is the tree's focused node; documents to move come from the "ids" show parameter.
     */
    private void moveDoc() {
        TreeView tree =this.getControl(TREEVIEWWAP);
        Map<String, Object> map =tree.getTreeState().getFocusNode();
        // The synthetic root has id "0", so choosing it gives docId 0 and skips the permission
        // check below.
        Long docId =LongUtil.toLong(map.get("id"));
        Long modelId =(Long)getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        //校验是否有写入权限
        Collection<Long> permIds =DocumentUtils.getPermIds(modelId, DataTypeEnum.READ, DataTypeEnum.NO);
        boolean admin =MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
        // A move is refused only if all three hold: the target is not the root, its id is in the
        // set returned for READ and NO, and the user lacks root permission on the model.
        if(0L!=docId&&permIds.contains(docId)&&!admin){
            getView().showTipNotification(String.format(ResManager.loadKDString("您没有目录“%s”的写入权限。", "DocumentMovePlugin_4", "fi-bcm-formplugin", new Object[0]), map.get("text")));
            return;
        }
        List<Long> ids =(List<Long>)getView().getFormShowParameter().getCustomParam("ids");
        //查询移动的文档
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] moveDocs = BusinessDataServiceHelper.load("bcm_docmodel", "id, parentid, type, name, dims", qFilter.toArray());
        // 查询父级下的重复文档
        List<String> names = Arrays.stream(moveDocs).map(e -> e.getString("name")).collect(Collectors.toList());
        // Fetches documents already under the target whose names match any document being moved,
        // to find clashes.
        QFilter qf = new QFilter("model", "=", getModelId()).and("name", "in", names).and("parentid", "=", docId);
        DynamicObjectCollection existDocs = QueryServiceHelper.query("bcm_docmodel", "parentid, type, name, dims", qf.toArray());
        // 按名称和类型汇总已存在文档的维度
		Table<String, String, List<String>> docTable = HashBasedTable.create();
		for (DynamicObject existDoc : existDocs) {
			String name = existDoc.getString("name");
			String type = existDoc.getString("type");
			List<String> dimsList = docTable.get(name, type);
			if (dimsList != null) {
				dimsList.add(existDoc.getString("dims"));
			} else {
				List<String> dims = new ArrayList<>(INITIALCAPACITY);
				dims.add(existDoc.getString("dims"));
				docTable.put(name, type, dims);
			}
		}
        // 设置父级ID
        for (DynamicObject moveDoc : moveDocs) {
        	String name = moveDoc.getString("name");
        	String type = moveDoc.getString("type");
			String dims = moveDoc.getString("dims");
			List<String> dimsList = docTable.get(name, type);
            // parentid is changed only in memory inside this loop, so returning on the first clash
            // saves none of the documents, including those already updated.
            if (dimsList != null && dimsList.contains(dims)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("文件“%s”已存在。", "DocumentMovePlugin_5", "fi-bcm-formplugin", new Object[0]), name));
                return;
            }
            moveDoc.set("parentid", docId);
        }
        // When no documents load, nothing is written or logged, but the dialog still returns docId
        // and closes.
        if (moveDocs.length > 0) {
        	BusinessDataWriter.update(moveDocs[0].getDynamicObjectType(), moveDocs);
        	// The log entry lists the moved names joined with ";".
        	String docs = Arrays.stream(moveDocs).map(e -> e.getString("name")).collect(Collectors.joining(";"));
        	String opName = ResManager.loadKDString("文档移动", "DocumentMovePlugin_6", "fi-bcm-formplugin", new Object[0]);
			String opDescribe = String.format(ResManager.loadKDString("%s 文档移动成功", "DocumentMovePlugin_7", "fi-bcm-formplugin", new Object[0]), docs);
			OperationLogUtil.writeOperationLog(opName, opDescribe, modelId, "bcm_docmodel");
        }
        // The parent view receives the target directory id.
        this.getView().returnDataToParent(docId);
        this.getView().close();
    }

    /**
     * 初始化树
     */
    private void initTree() {
        Long modelId =(Long)getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
    	QFBuilder qfBuilder = new QFBuilder();
    	qfBuilder.add(new QFilter("model", "=", modelId));
    	// Only rows whose type equals the character '1' become tree nodes.
    	qfBuilder.add(new QFilter("type", "=", '1'));
    	//排除编码为doc_report的目录
    	qfBuilder.add(new QFilter("number","!=","doc_report"));
        boolean adminUserBol =MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
        if (!adminUserBol) {
        	// Users without root permission on the model do not see the ids returned for the NO
        	// permission type.
        	qfBuilder.add(new QFilter("id", "not in", DocumentUtils.getPermIds(modelId, DataTypeEnum.NO)));
        }
    	// Ordering by fseq fixes sibling order, because grouping in setEntryNode keeps rows in the
    	// order the query returned them.
    	DynamicObjectCollection nodes =QueryServiceHelper.query("bcm_docmodel","id,name,parentid,fseq", 
    			qfBuilder.toArray(), "fseq ASC");

        TreeNode catalog =new TreeNode();

        List<Map<String, String>> treeList = new ArrayList<>(INITIALCAPACITY);
        if (!CollectionUtils.isEmpty(nodes)) {
        	for (DynamicObject node : nodes) {
				Map<String, String> memberMap = new HashMap<>(16);
				memberMap.put("id", node.getString("id"));
				memberMap.put("name", node.getString("name"));
				memberMap.put("parentid", node.getString("parentid"));
				treeList.add(memberMap);
        	}
        }
        // Top-level rows attach only if their parentid is "0". Rows whose parent was filtered out,
        // and everything under them, never reach the tree.
        catalog.setParentid("");
        catalog.setText(ResManager.loadKDString("根", "DocumentMovePlugin_9", "fi-bcm-formplugin", new Object[0]));
        catalog.setId("0");
        catalog.setIcon("kdfont kdfont-wenjianjia");
        catalog = setEntryNode(catalog, treeList, catalog.getId());
        TreeView tree =this.getControl(TREEVIEWWAP);
		tree.deleteAllNodes();
		tree.addNode(catalog);
        tree.expand(catalog.getId());
        tree.focusNode(catalog);
        // The cached JSON is the source that searchMember reads back.
        this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(catalog));
    }

    /**
     * Groups rows into lists keyed by parentid, then builds the tree downward from headId.
     */
    private static TreeNode setEntryNode(TreeNode root,List<Map<String, String>> rootNodeList ,String headId) {
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>(16);
        for (Map<String, String> node : rootNodeList) {
            String parentId = node.get("parentid");
            List<Map<String,String>> nodeList = nodeMap.computeIfAbsent(parentId, e -> new ArrayList<>(INITIALCAPACITY));
            nodeList.add(node);
        }
        root = createNode(root, nodeMap, headId);
        return root;
    }

    /**
     * Depth-first recursion: each row under headId becomes a child node, and its own children are
     * found by using the row's id as the next key. For example, with rows {1 under 0} and {2 under
     * 1}, the root gets node 1, and node 1 gets node 2.
     */
    private static TreeNode createNode(TreeNode root,Map<String, List<Map<String, String>>>nodeMap,String headId){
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
                entry = createNode(entry, nodeMap, entryHeadId);
                children.add(entry);
            }
        }
        return root;
    }

    /**
     * 根据关键字搜索树形数据
     * @param text
     */
    private void searchMember(String text){
        // Search runs on a fresh copy of the cached tree, not on the tree control's state.
        TreeNode root =SerializationUtils.fromJsonString(getPageCache().get(TREEROOT), TreeNode.class);
        TreeView mTree =this.getControl(TREEVIEWWAP);
        List<TreeNode> treeNodes =new ArrayList<>(INITIALCAPACITY);
        treeNodes =getTreeNodeListByText(root, treeNodes, text);
        List<TreeNode> alltreeNodes =new ArrayList<>(INITIALCAPACITY);
        // An empty search string is contained in every text, so this collects every node, root
        // included; all are marked opened to expand the whole tree.
        alltreeNodes =getTreeNodeListByText(root, alltreeNodes, "");
        for (TreeNode treeNode : alltreeNodes) {
            treeNode.setIsOpened(true);
        }
        mTree.updateNodes(alltreeNodes);
        if(!treeNodes.isEmpty()){
            // Matches are stored in pre-order, parent before children, and the first one is
            // focused with index 0.
            getPageCache().put(ROWLIST, SerializationUtils.toJsonString(treeNodes.toArray()));
            TreeNode asd = treeNodes.get(0);
            getPageCache().put(FOCUS, "0");
            mTree.updateNode(asd);
            mTree.focusNode(asd);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "DocumentMovePlugin_10", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 递归找到treenode
     * @param node
     * @param treeNodes
     * @param text
     * @return
     */
    private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
        // Matching is a case-insensitive substring test using the default locale; the root node
        // "根" is tested like any other.
        if(node.getText().toLowerCase().contains(text.toLowerCase())){
            treeNodes.add(node);
        }
        if(node.getChildren()!=null){
            for (TreeNode child : node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text);
            }
        }
        return treeNodes;
    }
}
