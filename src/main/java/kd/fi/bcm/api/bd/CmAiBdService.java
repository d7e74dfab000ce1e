/*
 * Builds the data for a paged member picker on one consolidation dimension. It reads paging and
 * keyword values from the parameter map and takes the dimension id from a JSON string under "map".
 * It then loads the dimension record to learn which entity holds its members, and that entity is
 * used for every later query. Members are counted and paged by dimension, an optional parent node
 * and the keyword. All non-leaf members are loaded separately as a flat tree list. An empty map is
 * returned when the id is missing or the dimension is not found.
 */
package kd.fi.bcm.api.bd;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 合并报表AI-基础档案查询
 */
public class CmAiBdService {

    private static final Log logger = LogFactory.getLog(CmAiBdService.class);

    /**
     * 根据map参数查询维度成员，返回表格和树数据
     */
    public Map<String, Object> queryDimensionMembers(Map<String, Object> params) {
        // start is a 1-based page number that defaults to 1; a non-numeric value throws
        // NumberFormatException.
        int start = params.get("start") != null ? Integer.parseInt(String.valueOf(params.get("start"))) : 1;
        int length = params.get("length") != null ? Integer.parseInt(String.valueOf(params.get("length"))) : 10;
        String filter = params.get("filter") != null ? String.valueOf(params.get("filter")) : "";
        String selectedNodeId = params.get("selectedNodeId") != null ? String.valueOf(params.get("selectedNodeId")) : "";
        // Defaulting to "{}" parses to an empty map, so the baseId check below returns an empty
        // result instead of failing.
        String mapStr = params.get("map") != null ? String.valueOf(params.get("map")) : "{}";

        Map<String, String> mapParam = JSON.parseObject(mapStr, Map.class);
        String baseIdStr = mapParam.get("baseId");
        // With no dimension id the caller gets an empty map with no "data" key at all.
        if (StringUtils.isEmpty(baseIdStr)) {
            return Collections.emptyMap();
        }
        long baseId = Long.parseLong(baseIdStr);

        // 1. 查询维度成员实体编码
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,membermodel", new QFilter[] {
                new QFilter("id", "=", baseId) });
        if (dimObj == null) {
            return Collections.emptyMap();
        }
        // membermodel is the entity name that both the row query and the tree query read members
        // from.
        String entityName = dimObj.getString("membermodel");
        String dimName = dimObj.getString("name");
        String title = StringUtils.isNotEmpty(dimName) ? String.format(ResManager.loadKDString("选择%s", "CmAiBdService_2", "fi-bcm-formplugin")
                ,dimName) : ResManager.loadKDString("选择成员", "CmAiBdService_1", "fi-bcm-formplugin");

        // 2. 构建表格行过滤条件
        List<QFilter> rowFilterList = new ArrayList<>();
        // The dimension condition is always present, so rows never mix members of other
        // dimensions.
        rowFilterList.add(new QFilter("dimension", "=", baseId));
        if (StringUtils.isNotEmpty(selectedNodeId)) {
            // Picking a tree node limits rows to that node's direct children; a non-numeric id
            // throws.
            rowFilterList.add(new QFilter("parent", "=", Long.parseLong(selectedNodeId)));
        }
        if (StringUtils.isNotEmpty(filter)) {
            // The keyword matches a substring of either number or name, and this OR group is then
            // ANDed with the other conditions.
            QFilter likeFilter = new QFilter("number", "like", "%" + filter + "%")
                    .or(new QFilter("name", "like", "%" + filter + "%"));
            rowFilterList.add(likeFilter);
        }
        QFilter[] rowFilters = rowFilterList.toArray(new QFilter[0]);

        // 3. 查询总条数
        int total = ORM.create().count("", entityName, rowFilters);

        // 4. 分页查询表格数据
        int offset = (start - 1) * length;
        List<Map<String, Object>> rows = new ArrayList<>();
        try (DataSet dataSet = ORM.create().queryDataSet("CmAiBdService.queryDimensionMembers", entityName, 
                "id,number,name", rowFilters, "dseq", offset, length)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> rowMap = new LinkedHashMap<>();
                // Ids are written as strings here and in the tree, so a tree parentId can be
                // compared directly with any row or node id.
                rowMap.put("id", String.valueOf(row.getLong("id")));
                rowMap.put("number", row.getString("number"));
                rowMap.put("name", row.getString("name"));
                rows.add(rowMap);
            }
        }

        // 5. 构建columns
        List<Map<String, String>> columns = new ArrayList<>();
        Map<String, String> col1 = new LinkedHashMap<>();
        col1.put("title", ResManager.loadKDString("编码","CmAiBdService_3", "fi-bcm-formplugin"));
        col1.put("field", "number");
        columns.add(col1);
        Map<String, String> col2 = new LinkedHashMap<>();
        col2.put("title", ResManager.loadKDString("名称","CmAiBdService_4", "fi-bcm-formplugin"));
        col2.put("field", "name");
        columns.add(col2);

        // 6. 查询树数据（非叶子节点，tree不受filter和分页影响）
        QFilter treeFilter = new QFilter("dimension", "=", baseId).and(new QFilter("isleaf", "=", false));
        // The tree ignores keyword, paging and the selected node, and level-then-dseq ordering
        // lists parents before their children.
        DynamicObjectCollection treeDocs = QueryServiceHelper.query(entityName, "id,number,name,parent.id", treeFilter.toArray(), "level,dseq");
        List<Map<String, Object>> tree = new ArrayList<>();
        for (DynamicObject doc : treeDocs) {
            Map<String, Object> treeNode = new LinkedHashMap<>();
            treeNode.put("id", String.valueOf(doc.getLong("id")));
            treeNode.put("name", doc.getString("name"));
            treeNode.put("number", doc.getString("number"));
            long parentId = doc.getLong("parent.id");
            // A parent id of 0 means the node has no parent, and an empty parentId marks it as a
            // root.
            treeNode.put("parentId", parentId != 0 ? String.valueOf(parentId) : "");
            tree.add(treeNode);
        }

        // 7. 组装返回
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("title", title);
        // total counts every member that matches the filters, not the size of the current page.
        data.put("total", total);
        data.put("columns", columns);
        data.put("rows", rows);
        data.put("tree", tree);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", data);
        return result;
    }
}
