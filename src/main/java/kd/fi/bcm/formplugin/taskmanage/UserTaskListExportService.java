/*
 * Builds an Excel export of the user task list for one task record. The organization tree under
 * the fixed item's entity is loaded and reordered depth-first. It is then filtered by report-view
 * permission and joined with each organization's user task, found through its base organization.
 * The rows are flattened to strings and written under a two-row grouped header. doExportExcel
 * drives the chain getExportData, queryUsertaskTreeEntry, exportTreeData and exportTree, and each
 * stage adds to a shared progress counter reported through the optional consumer. The instance is
 * Serializable; the export task in this document deserializes it and attaches the consumer
 * afterwards.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.taskmanage.helper.TaskPermHelper;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class UserTaskListExportService implements Serializable {

    private static final long serialVersionUID = 6163096513088523743L;

    private Long taskRecordId;
    private DynamicObjectType entityType;
    private DynamicObject schemeDyn;
    private FixedItem fixedItem;
    /**
     * Each key listed in EXPORT_FIELDS and in the lists of EXPORT_FIELD_GROUP_MAP is looked up
     * here for its header text.
     */
    private Map<String, String> fieldNameMap; //抽象的表头Map
    private Consumer<Integer> taskConsumer;
    /**
     * Cumulative progress steps. Over one full export the total goes 1, 3, 6, 7, 8, 9, reported as
     * 10% to 90%, which leaves 100 to the caller.
     */
    private AtomicInteger completeRecord = new AtomicInteger(0);
    private static final String TASKRECORD = "taskrecord";



    //树形状的列字段前缀
    private static final String TREE_FIELD_PRE = "tree_";
    //树形名称列字段
    private static final String TREE_FIELD_MEMBERNAME =  TREE_FIELD_PRE + "membername";

    /**
     * A group key becomes one title cell spanning its children, with one column per child key
     * below it. The expanded EXPORT_FIELDS order (five plain columns, then 3 + 3 children) must
     * match SHOW_FIELDS, because data rows are written in SHOW_FIELDS order under this header.
     */
    private static final Map<String, List<String>> EXPORT_FIELD_GROUP_MAP = MapInitHelper.ofMap(
            "tree_report", Arrays.asList("tree_reportchkup", "tree_reportcomplete", "tree_reportcommit"),
            "tree_pcreport", Arrays.asList("tree_pcreportchkup", "tree_pcreportcomplete", "tree_pcreportcommit")
    );
    //端上(开窗)展示字段
    private static final List<String> SHOW_FIELDS =  Arrays.asList("tree_membername", "tree_taskname", "tree_showstatus", "tree_activityname", "tree_progressbar",
            "tree_reportchkup", "tree_reportcomplete", "tree_reportcommit", "tree_pcreportchkup", "tree_pcreportcomplete", "tree_pcreportcommit");
    //导出字段 - 带合并
    private static final List<String> EXPORT_FIELDS =  Arrays.asList("tree_membername", "tree_taskname", "tree_showstatus", "tree_activityname", "tree_progressbar",
            "tree_report", "tree_pcreport");

    /**
     * ctor
     * @param userTaskListExportPlan UserTaskListExportPlan
     */
    public UserTaskListExportService(UserTaskListExportPlan userTaskListExportPlan){
        // Only plan data is copied; the progress consumer is not part of the plan and must be
        // attached through setTaskConsumer.
        this.taskRecordId = userTaskListExportPlan.getTaskRecordId();
        this.entityType = userTaskListExportPlan.getEntityType();
        this.schemeDyn = userTaskListExportPlan.getSchemeDyn();
        this.fixedItem = userTaskListExportPlan.getFixedItem();
        this.fieldNameMap = userTaskListExportPlan.getFieldNameMap();
    }

    /**
     * 导出Excel
     * @return url , 导出文件路径
     */
    public String doExportExcel(){
        TaskRecordModel recordModel = TaskRecordModel.dynObjToTaskRecordModel(taskRecordId);
        DynamicObjectCollection exportData = this.getExportData(recordModel);
        // With no rows, the localized no-data message is returned in place of a file path through
        // the same return value. exportTreeData relies on this check, since it reads the first
        // row.
        if (CollectionUtils.isEmpty(exportData)){
            return ResManager.loadKDString( "没有可导出的数据。" ,"UserTaskListExportService_2","fi-bcm-formplugin",
                    new Object[0]);
        }
        // The file name, also used for the sheet, is the localized task label and the task
        // template name joined by a hyphen.
        String filename = Joiner.on("-")
                .join(ResManager.loadKDString("我的任务", "UserTaskListExportService_1", "fi-bcm-formplugin",
                        new Object[0]), recordModel.getTaskTemplateModel().getName());
        return this.exportTreeData(exportData.toArray(new DynamicObject[0]), filename);
    }

    private String exportTreeData(DynamicObject[] dys,String filename){
        List<String[]> excelList = new ArrayList<>(dys.length);
        // The first row's level is the baseline, and deeper rows get their member name indented by
        // five spaces per extra level. For example, origin level 1 and row level 3 build the
        // format "%10s%s", giving ten spaces before the name.
        int originLevel = dys[0].getInt("level");
        for (DynamicObject dynamicObject : dys) {
            int index = 0;
            String[] values = new String[SHOW_FIELDS.size()];
            //处理树形成员
            for (String filed : SHOW_FIELDS) {
                int level = dynamicObject.getInt("level");
                // Index 0 is tree_membername, the only column that gets indented.
                if (index == 0 && level > originLevel){
                    values[index++] = String.format("%" + (level - originLevel) * 5 + "s%s", "", dynamicObject.getString(filed));
                }else{
                    values[index++] = dynamicObject.getString(filed);
                }
            }
            excelList.add(values);
        }
        this.updateProgress(1);
        return exportTree(filename, excelList);
    }

    /**
     * 获取导出的数据
     *  @param recordModel TaskRecordModel
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection getExportData(TaskRecordModel recordModel) {
        String memberIdKey  = "id";
        // A null pid makes the query start at the fixed item's entity, and isContainSelf keeps
        // that root row.
        DynamicObjectCollection rows = queryUsertaskTreeEntry(recordModel, null, "show_table", true);
        if (CollectionUtils.isNotEmpty(rows)){
            for (DynamicObject row : rows) {
                // Each row's id is resolved in the model's entity member cache, and its name and
                // number are attached as a map under "member".
                IDNumberTreeNode node = MemberReader.findEntityMemberById(recordModel.getModelId(), row.getLong(memberIdKey));
                Map<String, String> member = Maps.newHashMap();
                member.put("name", node.getName());
                member.put("number", node.getNumber());
                row.set("member", member);
            }
        }
        return rows;
    }

    /**
     * 查询任务分录
     * @param recordModel               recordModel
     * @param pid                       pid
     * @param pageItem                  pageItem
     * @param isContainSelf             是否包含自身
     * @return 分录集合
     */
    private DynamicObjectCollection queryUsertaskTreeEntry(TaskRecordModel recordModel, Long pid, String pageItem,
                                                           boolean isContainSelf) {
        // Either missing input yields an empty collection, which doExportExcel reports as no data.
        if (!LongUtil.isvalidLong(taskRecordId)) {
            return new DynamicObjectCollection();
        }
        if (null == fixedItem) {
            return new DynamicObjectCollection();
        }
        if (null == pid) {
            pid = fixedItem.getEntityId();
        }
        long modelId = fixedItem.getModelId();
        DynamicObjectCollection orgTree = MergeControlService.getInstance().getOrgTree(fixedItem, pid, pageItem, isContainSelf, false);
        updateProgress(1);
        // sortTree rewrites orgTree in place into parent-before-children order, which the
        // indentation in exportTreeData depends on.
        sortTree(orgTree);
        updateProgress(2);

        //无查看报表权限 - 过滤
        List<Long> allOrgId = orgTree.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        // Members without report-view permission still get a row below, but without any user task
        // data.
        Set<Long> noPermMembers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(
                MemberReader.getDimensionIdByNum(modelId, "Entity"), "bcm_entitymembertree",
                allOrgId);
        //映射关系由报表编制的影响范围产生，例如，当前节点为合并节点,并且被报表范围管控时，则获取其对应的非合并节点的任务实体和数据。
        Map<Long, Long> toBaseMemberMap = new HashMap<>(orgTree.size());
        //反向映射，适用于将以任务清单中的明细数据回写到报表范围清单（获取其对应的非合并节点的任务实体和数据）
        Map<Long, Set<Long>> baseRealIdMap = new HashMap<>(orgTree.size());
        // Two real nodes mapping to the same base id B give toBaseMemberMap {r1→B, r2→B} and
        // baseRealIdMap {B→{r1, r2}}, and both rows later show B's user task.
        for (DynamicObject dyn : orgTree) {
            long realId = dyn.getLong("id");
            // 影响范围-映射后
            Long baseId = TaskReportHelper.change2BaseOrg(modelId, realId);
            toBaseMemberMap.put(realId, baseId);
            baseRealIdMap.computeIfAbsent(baseId, k -> new HashSet<>(16)).add(realId);
        }
        // User tasks are fetched in a single query for the base ids only.
        DynamicObjectCollection usertaskList = queryUsertask(recordModel, toBaseMemberMap.values().stream().collect(Collectors.toSet()));
        // Keyed by member; Collectors.toMap throws IllegalStateException if two user tasks share a
        // member.
        Map<Long, DynamicObject> usertaskMap = usertaskList.stream().collect(Collectors.toMap(e -> e.getLong("member"), e -> e));
        String cslschemeName = schemeDyn.getString("name");
        // 任务清单信息-提前一次性查询，提升界面加载效率
        Map<String,Object> infoMap = UserTaskListProvider.getUsertaskListShowInfo(usertaskList, recordModel, schemeDyn.getLong("id"), baseRealIdMap);
        updateProgress(3);
        // isTreeEntry is fixed to true, so every column written here carries the tree_ prefix and
        // the tree-only fields are always set.
        boolean isTreeEntry = true;
        String fieldPre = isTreeEntry ? TREE_FIELD_PRE : "";
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject org : orgTree) {
            DynamicObject rowObj = new DynamicObject(entityType);
            Long orgId = org.getLong("id");
            rowObj.set("id", orgId);
            if (isTreeEntry) {
                //split screen don't need this member
                rowObj.set("memberid", org.get("memberid"));
                rowObj.set("membernumber", org.getString("number"));
                rowObj.set("level", org.get("level"));
                rowObj.set("isleaf", org.get("isleaf"));
                rowObj.set("tree_membername", org.getString("name"));
            }
            // Every row gets the scheme name as task name, even when no user task data follows.
            rowObj.set(fieldPre + "taskname", cslschemeName);
            // 排除无查看报表权限的用户任务
            if (!noPermMembers.contains(orgId)) {
                // The lookup goes through the base organization, so a real node shows the task of
                // the node it maps to.
                DynamicObject usertaskDyn = usertaskMap.get(toBaseMemberMap.get(orgId));
                if (null != usertaskDyn) {
                    if (isTreeEntry) {
                        rowObj.set("usertaskid", usertaskDyn.getLong("id"));
                    }
                    UserTaskListProvider.buildUsertaskData(rowObj, usertaskDyn, infoMap, fieldPre, orgId);
                }
            }

            result.add(rowObj);
        }
        this.updateProgress(1);
        return result;
    }

    private void sortTree(DynamicObjectCollection orgTree) {
        if (CollectionUtil.isEmpty(orgTree)){
            return;
        }
        // Children are grouped under their parent id as a string and keep their order in orgTree.
        // The walk starts from the first row, so that row must be the root, and rows unreachable
        // from it are dropped when orgTree is replaced.
        Map<String, List<DynamicObject>> nodeChildrenMap = orgTree.stream().collect(Collectors.groupingBy(tree -> tree.getString("parent")));
        if (nodeChildrenMap.isEmpty()){
            return;
        }
        List<DynamicObject> resultList = new ArrayList<>(16);
        processSortTree(nodeChildrenMap, orgTree.get(0), resultList);
        orgTree.clear();
        orgTree.addAll(resultList);
    }

    private void processSortTree(Map<String, List<DynamicObject>> nodeChildrenMap, DynamicObject now,
        List<DynamicObject> result) {
        // Depth-first pre-order: a node is added before its children are visited, so recursion
        // depth equals tree depth.
        String id = null;
        if (now != null){
            // first node
            id = now.getString("id");
            result.add(now);
        }

        if (nodeChildrenMap.containsKey(id)) {
            List<DynamicObject> tempChildrenList = nodeChildrenMap.get(id);
            for (DynamicObject dynamicObject : tempChildrenList) {
                processSortTree(nodeChildrenMap, dynamicObject, result);
            }
        }
    }

    /**
     * 导出树行形式的任务清单
     *
     * @param fileName 文件名（同时作为工作表名）
     * @param datas   二维数据：每行含有的每列的数据，每行的第一列为树形成员
     * @return 导出文件路径
     */
    private String exportTree(String fileName, List<String[]> datas) {
        // 创建xss工作簿
        XSSFWorkbook workBook = new XSSFWorkbook();
        // 创建样式
        XSSFCellStyle style = workBook.createCellStyle();
        // 设置居中
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        // The first column is left-aligned so the leading-space indentation of member names stays
        // visible; all other data cells are centered.
        XSSFCellStyle firstColStyle = style.copy();
        firstColStyle.setAlignment(HorizontalAlignment.LEFT);
        // 创建xssf工作表
        XSSFSheet xssfSheet = workBook.createSheet(WorkbookUtil.createSafeSheetName(fileName));
        this.updateProgress(1);
        //设置表头行
        int firstRow = 0, lastRow = firstRow + 1;
        createExportTreeHeader(xssfSheet, style, firstRow, lastRow);
        //导出内容
        for (int i = 0; i < datas.size(); i++) {
            String[] row = datas.get(i);
            // Data starts right below the two header rows, at row i + 2.
            int rowIndex = i + lastRow + 1;
            XSSFRow xssfRow = xssfSheet.createRow(rowIndex);
            for (int col = 0; col < row.length; col++) {
                XSSFCell cell = xssfRow.createCell(col, CellType.STRING);
                cell.setCellValue(row[col]);
                if (col != 0) {
                    cell.setCellStyle(style);
                } else {
                    cell.setCellStyle(firstColStyle);
                }
            }
        }
        try {
            return ImportAndExportUtil.writeFile(workBook, fileName);
        } catch (IOException ex) {
            // An I/O failure while writing the workbook is rethrown unchecked as a system error.
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }

    private void createExportTreeHeader(XSSFSheet xssfSheet, XSSFCellStyle style, int firstRow, int lastRow) {
        // Two distinct rows are needed, since plain columns are merged vertically from firstRow to
        // lastRow.
        if (firstRow >= lastRow){
            throw new IllegalArgumentException("param firstRow can not greater than or equal to the lastRow");
        }
        XSSFRow firstHeaderRow = xssfSheet.createRow(firstRow);
        XSSFRow lastHeaderRow = xssfSheet.createRow(lastRow);
        XSSFCellStyle grayStyle = xssfSheet.getWorkbook().createCellStyle();
        grayStyle.cloneStyleFrom(style);
        // Gray fill and thin borders mark the header cells.
        grayStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        // Set the cell's background color
        grayStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        grayStyle.setBorderTop(BorderStyle.THIN);
        grayStyle.setBorderBottom(BorderStyle.THIN);
        grayStyle.setBorderLeft(BorderStyle.THIN);
        grayStyle.setBorderRight(BorderStyle.THIN);
        // col is the sheet column, and group fields advance it by their child count, so with the
        // current lists the seven fields cover columns 0 to 10.
        int col = 0;
        for (String fieldKey : EXPORT_FIELDS) {
            XSSFCell firstHeaderRowCell = firstHeaderRow.createCell(col, CellType.STRING);
            XSSFCell lastHeaderRowCell = lastHeaderRow.createCell(col, CellType.STRING);
            if (!EXPORT_FIELD_GROUP_MAP.containsKey(fieldKey)) {
                // A width of 4000 is in 1/256ths of a character width (about 15 characters), and
                // the title cell is merged down through both header rows.
                xssfSheet.setColumnWidth(col, 4000);
                firstHeaderRowCell.setCellValue(fieldNameMap.get(fieldKey));
                xssfSheet.addMergedRegion(new CellRangeAddress(firstRow, lastRow, col, col));
            } else {
                List<String> childrenKeys = EXPORT_FIELD_GROUP_MAP.get(fieldKey);
                firstHeaderRowCell.setCellValue(fieldNameMap.get(fieldKey));
                // The merge is skipped only when it would cover a single cell (one title row and
                // one child), because POI rejects single-cell merged regions.
                if (firstRow != lastRow - 1 || childrenKeys.size() != 1){
                    xssfSheet.addMergedRegion(new CellRangeAddress(firstRow, lastRow - 1, col, col + childrenKeys.size() - 1));
                    // Cells covered by the merge get the gray style too, so fill and border extend
                    // across the merged area.
                    for (int i = 1; i < childrenKeys.size(); i++) {
                        XSSFCell cellTemp = firstHeaderRow.createCell(col + i, CellType.STRING);
                        cellTemp.setCellStyle(grayStyle);
                    }
                }
                int expandCol = 0;
                // For example, tree_report at column 5 gets a title spanning columns 5 to 7 in row
                // 0, and its three children fill row 1 at columns 5, 6 and 7 with width 2500;
                // after the adjustment below and the final increment, col is 8.
                for (String childKey : childrenKeys) {
                    XSSFCell childrenCell = lastHeaderRow.createCell(col + expandCol++, CellType.STRING);
                    childrenCell.setCellValue(fieldNameMap.get(childKey));
                    childrenCell.setCellStyle(grayStyle);
                    xssfSheet.setColumnWidth(col + expandCol - 1, 2500);
                }
                //第1列已算,扣除
                col += childrenKeys.size() - 1;
            }
            firstHeaderRowCell.setCellStyle(grayStyle);
            lastHeaderRowCell.setCellStyle(grayStyle);
            col += 1;
        }
    }

    /**
     * 查询我的任务集合
     * @param recordModel 任务
     * @param memberIds 组织成员
     * @return  {@link DynamicObjectCollection}
     */
    private DynamicObjectCollection queryUsertask(TaskRecordModel recordModel, Set<Long> memberIds) {
        QFilter filter = getUsertaskFilter(recordModel.getId(), recordModel);
        if (CollectionUtils.isNotEmpty(memberIds)) {
            // An empty member set adds no member condition, so the query then covers all of the
            // record's tasks allowed by the permission filter.
            filter.and("member", "in", memberIds);
        }
        // member is selected both under its own name and as member_id, and results are ordered by
        // id.
        return UserTaskHelper.queryUserTaskList(filter,
                "id,member,activity,status,finishnum,totalnum,dimensiontype,member as member_id", "id");
    }

    /**
     * 用户任务过滤
     * @param taskRecordId taskRecordId
     * @param recordModel  recordModel
     * @return {@link QFilter}
     */
    private QFilter getUsertaskFilter(Long taskRecordId, TaskRecordModel recordModel) {
        QFilter filter = new QFilter(TASKRECORD, "=", taskRecordId);
        if (null != recordModel) {
            // Without a model, only the record condition applies.
            filter.and(TaskPermHelper.getDisMemberPerm(recordModel.getTaskTemplateId()));
        }
        return filter;
    }

    private void updateProgress(int delta){
        if (taskConsumer != null){
            // The counter only advances when a consumer is attached; the running total times ten
            // is reported as a percentage.
            taskConsumer.accept(completeRecord.addAndGet(delta) * 10);
        }
    }

    public void setTaskConsumer(Consumer<Integer> taskConsumer) {
        this.taskConsumer = taskConsumer;
    }
}
