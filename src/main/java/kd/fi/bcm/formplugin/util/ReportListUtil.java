/*
 * Builds display trees for the report list screens. getTreeList turns query rows into string maps
 * keyed by id and parentid. getTree then groups those maps by parent, and createNode recurses down
 * from one root, formatting each label through formatDisplayName. Two getTemplateTree overloads
 * nest template records under their catalog nodes by recursing on catalog ids. The remaining
 * helpers run entity queries with fixed field lists, merge a JSON array of conditions into one
 * AND-combined QFilter, and prepare the modal flow-step selection form with a height that depends
 * on the stage.
 */
package kd.fi.bcm.formplugin.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.sdk.annotation.SdkDeprecated;

public class ReportListUtil {
    public static final String ITEM_STAGEOP = "stageop";

    /**
     * 获取树
     * @param rootNodeList
     * @return
     */
    public static TreeNode getTree(List<Map<String, String>> rootNodeList, String showType, boolean isAllOpen){
        // Empty input gives an empty TreeNode rather than null, and so does a list that has no
        // root node.
        if(rootNodeList.isEmpty()){
            return new TreeNode();
        }
        // Index children by parent id once, so recursion finds each node's children with one map
        // lookup instead of rescanning the list; nodes keep their input order within each parent.
        Map<String, List<Map<String, String>>> nodeMap = new HashMap <>();
        for (Map<String, String> node : rootNodeList) {
            String parentId = node.get("parentid");
            List<Map<String, String>> list = nodeMap.get(parentId);
            if (list == null) {
                list = new ArrayList <Map<String, String>>();
                nodeMap.put(parentId, list);
            }
            list.add(node);
        }

        // The root is the first node whose parentid is "0", the marker getTreeList writes for rows
        // without a parent. Further nodes with that parent id, and nodes not reachable from this
        // root, do not appear in the tree.
        Map<String, String> rootNode = null;
        if (nodeMap.get("0") != null) {
            rootNode = nodeMap.get("0").get(0);
        }

        if (rootNode == null) {
            return new TreeNode();
        }
        return createNode(rootNode, null, nodeMap, showType, isAllOpen);
    }

    /**
     * Builds the node for one map and then, depth-first through nodeMap, all of its descendants,
     * applying the same open flag to every node. The top call passes a null parent, so the root
     * gets no parentid and is not attached to anything.
     */
    private static TreeNode createNode(Map<String, String> map, TreeNode parentNode,
                                       Map<String, List<Map<String, String>>> nodeMap, String showType, boolean isOpen) {

        String id = map.get("id");
        String name = map.get("name");
        String currencyName = map.get("currencyName");
        String number = map.get("number");
        String parentId = map.get("parentid");

        String formatName = formatDisplayName(showType,name,number,currencyName);

        TreeNode curNode = new TreeNode();
        curNode.setId(id);
        curNode.setData(map.get("number"));
        curNode.setText(formatName);
        List<Map<String, String>> list = nodeMap.get(id);
        curNode.setIsOpened(isOpen);

        if (parentNode != null) {
            curNode.setParentid(parentId);
            parentNode.addChild(curNode);
        }

        if (list != null) {
            for (Map<String, String> dnm : list) {
                createNode(dnm, curNode, nodeMap,showType, isOpen);
            }
            // After the children are built, the direct child count is appended to the label, so
            // "Cash" with three children becomes "Cash(3)". Leaves have no entry in nodeMap and
            // keep the plain label.
            curNode.setText(curNode.getText()+"("+curNode.getChildren().size()+")");
        }
        return curNode;
    }

    /**
     * Picks the label layout from showType, with empty treated as "2": "2" is name plus currency,
     * "3" is number and name, "4" is number, name and currency, and any other value is the name
     * alone. For name "Cash", number "1001" and currency "CNY", type "4" gives "1001 Cash CNY";
     * without a currency it gives "1001 Cash".
     */
    private static String formatDisplayName(String showType, String name, String number, String currencyName){
        String formatName = name;
        showType = StringUtils.isEmpty(showType)?"2":showType;
        switch (showType){
            case "2":
                formatName = StringUtils.isNotEmpty(currencyName)?name +" "+currencyName:name;
                break;
            case "3":
                formatName = number +" "+name;
                break;
            case "4":
                formatName = StringUtils.isNotEmpty(currencyName)?number +" "+name +" "+currencyName:number +" "+name;
                break;
            default:
                break;
        }
        return formatName;
    }

    /**
     * Flattens query rows into the string maps that getTree consumes. The parent field may come
     * back as null, as a loaded object or as a raw id, so each form is mapped to a parentid
     * string, with "0" marking a root.
     */
    public static List<Map<String, String>> getTreeList(DynamicObjectCollection colls)  {
        List<Map<String, String>> list = new ArrayList <Map<String, String>>();
        if(colls.size()==0) {
            return list;
        }
        for(int i=0;i<colls.size();i++){
            DynamicObject row = colls.get(i);
            Map<String, String> map = new HashMap <>();
            map.put("id", row.getString("id"));
            map.put("name",row.getString("name"));
            map.put("number", row.getString("number"));
            map.put("currencyName", row.getString("currency.name"));
            Object parent = row.get("parent");
            if(parent == null) {
                map.put("parentid", "0");
            }else if (parent instanceof DynamicObject) {
                map.put("parentid", row.getString("parent.id"));
            }else {
                map.put("parentid", row.getString("parent"));
            }
            map.put("isleaf", row.getString("isleaf"));
            map.put("orgcode", row.getString("orgcode"));
            list.add(map);
        }
        return list;
    }

    /**
     * @param entityName
     * @param filters
     * @param orderBys
     */
    @SdkDeprecated
    public static DynamicObjectCollection getCollection(String entityName,QFilter[] filters,String orderBys) {
        return QueryServiceHelper.query(ReportListUtil.class.getName(),entityName, "id,name,number,parent,isleaf",  filters,orderBys);
    }
    /**
     * 获取某实体的树形节点
     *
     * @param entityName
     * @param filters
     * @param orderBys
     */
    public static DynamicObjectCollection getOrgCollectionForShare(String entityName,String otherSelectFields,QFilter[] filters,String orderBys) {
        // Extra fields are appended after a comma when given, so otherSelectFields must itself be
        // a comma-separated field list; "a,b" yields "...,longnumber,a,b".
        String selectFields = "id,name,number,parent,isleaf,storagetype,member.id,share,level,dseq,copyfrom,longnumber";
        if(StringUtils.isNotEmpty(otherSelectFields)){
            selectFields = selectFields+","+otherSelectFields;
        }
        return QueryServiceHelper.query(ReportListUtil.class.getName(),entityName, selectFields,  filters,orderBys);
    }


    /**
     * Recursively builds the catalog tree under root. Each catalog whose parentid equals rootid
     * becomes an entry, its matching templates become the entry's first children, and the
     * recursive call with the catalog id as rootid appends its sub-catalogs after them. A
     * non-empty templateNodeList replaces root's children at the start of each call. An empty
     * catalog list returns a fresh empty node instead of root; deeper calls never reach that
     * branch because they pass the same non-empty list.
     */
    public static TreeNode getTemplateTree(List<Map<String, String>> templatecatalogList,DynamicObjectCollection templateColls,List<TreeNode> templateNodeList,
                                           String rootid,TreeNode root){

        // 树节点集合
        if(templateNodeList.size()!=0){
            root.setChildren(templateNodeList);
        }
        if(templatecatalogList.size()==0)
            return new TreeNode();

        //模板初始化
        Iterator<Map<String, String>> iter = templatecatalogList.iterator();

        String fieldId = "";
        String fieldName = "";
        String parentid = "";
        while (iter.hasNext()) {
            Map<String, String> map = iter.next();
            fieldId = map.get("id");
            fieldName = map.get("name");
            parentid = map.get("parentid");
            TreeNode entry;
            if(parentid.equals(rootid)){
                // Templates are matched to this catalog by comparing the string form of their
                // templatecatalog value with the catalog id. When there are no templates, the
                // incoming templateNodeList is passed down unchanged.
                if(templateColls!=null && templateColls.size() > 0){
                    templateNodeList = new ArrayList<TreeNode>();
                    Iterator<DynamicObject> templateIter = templateColls.iterator();
                    while (templateIter.hasNext()) {
                        DynamicObject templateObject = templateIter.next();
                        if(templateObject.get("templatecatalog").toString().equals(fieldId)){
                            TreeNode templateNode = new TreeNode();
                            templateNode.setParentid(fieldId);
                            templateNode.setId(templateObject.get("id").toString());
                            // The version suffix is added only when the entity type has a
                            // versionnumber property, and it is formatted with one decimal, so 2
                            // becomes "V2.0". The label is number, name and version separated by
                            // three spaces.
                            String versionnumber = templateObject.getDynamicObjectType().getProperty("versionnumber") == null ? "" :
                                    String.format("V%.1f",templateObject.getBigDecimal("versionnumber").floatValue());
                            templateNode.setText(templateObject.get("number").toString()+"   "+templateObject.get("name").toString()+"   "+versionnumber);
                            templateNode.setData(null);
                            templateNodeList.add(templateNode);
                        }
                    }
                }
                entry = new TreeNode();
                entry.setParentid(parentid);
                entry.setId(fieldId);
                entry.setText(fieldName);
                entry.setData(map.get("number"));
                entry = getTemplateTree(templatecatalogList,templateColls,templateNodeList,fieldId,entry);
                List<TreeNode> children = root.getChildren();
                if(children==null){
                    children = new ArrayList<TreeNode>();
                    root.setChildren(children);
                }
                // A catalog is kept only if its child list is non-null after the recursive call,
                // that is, if it received templates or gained a sub-catalog. Entries that are
                // dropped still get the open flag.
                if(entry.getChildren()!=null)
                    children.add(entry);
                entry.setIsOpened(true);
            }
        }
        return root;
    }

    /**
     * Same recursion as the list-based overload, but over catalog rows directly. Templates show
     * only their name and carry no data, and each matching catalog is added to root whether or not
     * it has children.
     */
    public static TreeNode getTemplateTree(DynamicObjectCollection templatecatalogColls,DynamicObjectCollection templateColls,List<TreeNode> templateNodeList,
                                           String rootid,TreeNode root){
        // 树节点集合
        if(templateNodeList.size()!=0){
            root.setChildren(templateNodeList);
        }
        if(templatecatalogColls.size()==0)
            return new TreeNode();
        //模板初始化
        Iterator<DynamicObject> templatecatalogIter = templatecatalogColls.iterator();
        while (templatecatalogIter.hasNext()) {
            DynamicObject templatecatalog = templatecatalogIter.next();
            String fieldId = templatecatalog.getString("id");
            String fieldName = (String)templatecatalog.get("name");
            String parentid = templatecatalog.getString("parent");
            TreeNode entry;
            if(parentid.equals(rootid)){
                if(templateColls!=null && templateColls.size() > 0){
                    templateNodeList = new ArrayList<TreeNode>();
                    Iterator<DynamicObject> templateIter = templateColls.iterator();
                    while (templateIter.hasNext()) {
                        DynamicObject templateObject = templateIter.next();
                        if(templateObject.get("templatecatalog").toString().equals(fieldId)){
                            TreeNode templateNode = new TreeNode();
                            templateNode.setParentid(fieldId);
                            templateNode.setId(templateObject.get("id").toString());
                            templateNode.setText(templateObject.get("name").toString());
                            templateNodeList.add(templateNode);
                        }
                    }
                }
                entry = new TreeNode();
                entry.setParentid(parentid);
                entry.setId(fieldId);
                entry.setText(fieldName);
                entry.setData(templatecatalog.getString("number"));
                entry = getTemplateTree(templatecatalogColls,templateColls,templateNodeList,fieldId,entry);

                List<TreeNode> children = root.getChildren();
                if(children==null){
                    children = new ArrayList<TreeNode>();
                    root.setChildren(children);
                }
                children.add(entry);
                entry.setIsOpened(true);
            }
        }
        return root;
    }


    /**
     * Combines each JSON condition (property, cp, value) with AND: the first condition builds the
     * filter and each later one is and-ed into it; the result of and() is not kept. A null or
     * empty array gives null, and each element must be a JSONObject or the cast fails.
     */
    @SDKMark
    public static QFilter fromJsonArrayToQFilter(JSONArray jsonArray){
        QFilter filter = null;
        if(jsonArray==null){
            return null;
        }
        for(Object o : jsonArray){
            if(filter==null){
                filter = new QFilter(((JSONObject)o).getString("property"),((JSONObject)o).getString("cp"),((JSONObject)o).get("value"));
            }else {
                filter.and(new QFilter(((JSONObject)o).getString("property"),((JSONObject)o).getString("cp"),((JSONObject)o).get("value")));
            }
        }
        return filter;
    }

    public static FormShowParameter getSelectStepFormParam(ReportListContext context, StageOpTypeEnum opEnum,boolean isForce){
        Long modelId = context.modelId;
        Long sceneId = context.scenceId;
        Long yearId = context.yearId;
        Long periodId = context.periodId;
        boolean isShowStage = false;
        // Stage options are shown only when model and scene are both set (non-zero) and at least
        // one stage is enabled for them.
        if(modelId != 0 && sceneId != 0){
            List<Tuple<Long, String, String>> stageList = StageServiceHelper.getEnableStageInfo(modelId,sceneId);
            if(!stageList.isEmpty()){
                isShowStage = true;
            }
        }
        FormShowParameter param = new FormShowParameter();
        param.setCaption(opEnum.getText());
        param.setFormId("bcm_selectflowstep");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("modelId",modelId);
        param.setCustomParam("sceneId",sceneId);
        param.setCustomParam("yearId",yearId);
        param.setCustomParam("periodId",periodId);
        param.setCustomParam("isShowStage",isShowStage);
        param.setCustomParam("stageaction",opEnum.getCode());
        // The dialog is 620 wide. The stage section adds 200 to the height and approval adds 60
        // more than other operations, so approval with stages is 655 and a non-approval without
        // stages is 395.
        StyleCss css = new StyleCss();
        css.setWidth("620");
        if(opEnum == StageOpTypeEnum.APPR){
            css.setHeight(isShowStage?"655":"455");
        }else{
            css.setHeight(isShowStage?"595":"395");
        }
        // forcecommit is set only when forcing; otherwise the parameter is absent rather than
        // false.
        if(isForce){
            param.setCustomParam("forcecommit",true);
        }
        param.getOpenStyle().setInlineStyleCss(css);
        return param;
    }

}
