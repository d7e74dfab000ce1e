/*
 * Builds the display text for a cell inside an analysis-template position. The text covers the
 * source model, the float measures, the common fields and the row and column conditions that apply
 * to the cell. getCellShowMsg is the entry point and appends sections to one StringBuilder in a
 * fixed order. Model info and common fields are written only for the position's top-left cell,
 * then a bracketed row block for cells in the first column and a column block for cells in the
 * first row. Each section looks up analysis field names through RptAnalyModelUtil and dimension
 * names for the model, so dimensions and analysis fields are formatted differently. The other
 * public helpers compute float prefixes, the float area and the model id.
 */
package kd.fi.bcm.formplugin.template.multiview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.template.analytemplate.util.RptAnalyModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.enums.DataSourceTypeEnum;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AbstractField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AnalyFloatAreaInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.CommonField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RowField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RptAnalySourceModel;

public class AnalyTmplUtil {

    /**
     * The top-left cell is in both the first row and the first column, so it gets model info,
     * measures, common fields and both a row and a column block. Other cells in the first column
     * or first row get the measures and one block, and inner cells get only the measures section.
     */
    public static String getCellShowMsg(Cell cell, PositionInfo pos, long modelid) {
        boolean isFirst = (cell.getRow() == pos.getFirstRow()) && (cell.getCol() == pos.getFirstCol());
        StringBuilder sb = new StringBuilder();
        if (isFirst) {
            initModelInfo(pos, sb);
        }
        // Measure field names are computed once here and shared by the measure section and both
        // row/column blocks.
        Map<String, Map<String, Object>> measureFieldNames = RptAnalyModelUtil
                .getMeasureFieldNames(pos.getAnalyPosInfo());
        initReturnMeasureMsg(cell, pos, sb, modelid, measureFieldNames);
        if (isFirst) {
            //公共字段信息
            initCommonFildMsg(cell, pos, sb, modelid);
        }

        boolean isClickRow = cell.getCol() == pos.getFirstCol();
        boolean isClickCol = cell.getRow() == pos.getFirstRow();
        if (isClickRow) {
            initRowColMsg(cell, pos, sb, modelid, true, measureFieldNames);
        }
        if (isClickCol) {
            initRowColMsg(cell, pos, sb, modelid, false, measureFieldNames);
        }
        // A bare "[]" means a single row or column block had nothing to list and no other section
        // was written, so an empty string is returned instead. The top-left cell never reaches
        // this case because initModelInfo always writes at least "##".
        if ("[]".equals(sb.toString())) {
            return "";
        }
        return sb.toString();
    }

    /**
     * Writes "#m1,m2#" listing float measures found among the cell's row fields and then its
     * column fields, and writes nothing when none qualify. Dimension fields are skipped first, so
     * a number that is both a dimension and a measure field is never listed.
     */
    private static void initReturnMeasureMsg(Cell cell, PositionInfo pos, StringBuilder sb, long modelId, Map<String, Map<String, Object>> measureFieldNames) {
        List<AbstractField> fields = new ArrayList<>(16);
        fields.addAll(cell.getCellField(pos).getRowFields());
        fields.addAll(cell.getCellField(pos).getColFields());

        Map<String, Map<String, Object>> maps = RptAnalyModelUtil.getFieldNames(pos.getAnalyPosInfo());
        Map<String, String> dimMap = MemberReader.getDimNumberMapNameById(modelId);
        //显示、返回在行列之间需要分别分析
        StringBuilder showMeasures = new StringBuilder();
        for (AbstractField rowField : fields) {
            if (dimMap.containsKey(rowField.getNumber())) {
                continue;
            }
            // Only measure fields are considered; a measure missing from the field-name map is
            // treated as deleted, and a non-float measure is left out.
            if (measureFieldNames.containsKey(rowField.getNumber())) {
                Map<String, Object> map = maps.get(rowField.getNumber());
                //被删除了
                if (map == null) {
                    continue;
                }
                //非浮动维度
                if (!rowField.isFloat()) {
                    continue;
                }
                String name = (String) (maps.get(rowField.getNumber()).get("name"));
                showMeasures.append(name).append(",");
            }
        }
        if (showMeasures.length() != 0) {
            // Drops the trailing comma, so "Amount,Qty," becomes "Amount,Qty".
            String show = showMeasures.substring(0, (showMeasures.length() - 1));
            sb.append('#').append(show).append('#');
        }
    }


    /**
     * Writes one bracketed block for the cell's row fields (isClickRow) or column fields. Entries
     * follow the position's configured row or column order, not the cell's field order, and each
     * ends with ';'. Measures are not written inline: they are collected into side buffers and
     * appended after the entries by appendMeasureShowStr, just before the closing bracket.
     */
    private static void initRowColMsg(Cell cell, PositionInfo pos, StringBuilder sb, long modelId, boolean isClickRow, Map<String, Map<String, Object>> measureFieldNames) {
        List<? extends AbstractField> fields = isClickRow ? cell.getCellField(pos).getRowFields() : cell.getCellField(pos).getColFields();
        List<String> showFields = isClickRow ? pos.getAnalyPosInfo().getRows() : pos.getAnalyPosInfo().getCols();
        Map<String, Map<String, Object>> maps = RptAnalyModelUtil.getFieldNames(pos.getAnalyPosInfo());
        Map<String, String> dimMap = MemberReader.getDimNumberMapNameById(modelId);
        StringBuilder measuresConditions = new StringBuilder();
        StringBuilder showConditons = new StringBuilder();
        StringBuilder returnRowCol = new StringBuilder();
        StringBuilder returnMeasure = new StringBuilder();
        StringBuilder showSeqStr = new StringBuilder();
        StringBuilder showCondition = new StringBuilder();
        showConditons.append("[");
        int floatMemSize = 0;
        int floatPosSize = 0;//记录浮动位置的格式大小
        // Indexes the cell's fields by number; if two fields share a number, the last one wins.
        Map<String, AbstractField> num2Fields = new HashMap<>(16);
        for (AbstractField field : fields) {
            num2Fields.put(field.getNumber(), field);//构造列行字段的map
        }
        //按展示字段顺序拼接条件
        for (String showField : showFields) {
            AbstractField rowField = num2Fields.get(showField);
            // A configured field the cell has no value for is still listed as "DimName!;" if it is
            // a dimension, so the block shows every dimension slot; non-dimension fields are
            // dropped.
            if (rowField == null) {//没有取这个字段的值
                //只显示维度名称，非维度跳过
                String name = dimMap.get(showField);
                if (StringUtils.isEmpty(name)) {
                    continue;
                }
                showConditons.append(name);
                showConditons.append("!");
                showConditons.append(";");
                continue;
            }
            // Dimension entries read "DimName!", then the "<col/row>|@" prefix for a float field,
            // then the member scope text built by MultiF7Results.
            if (dimMap.containsKey(rowField.getNumber())) {
                String name = dimMap.get(rowField.getNumber());
                showConditons.append(name);
                showConditons.append("!");
                if (rowField.isFloat()) {
                    //浮动前缀
                    showConditons.append(getMDDFloatPreStr(getAnalyFloatAreaInfo(cell, pos), rowField));
                }
                MultiF7Results multiF7Results = MultiF7Results.buildParam_Analy(modelId, rowField.getFieldScopeInfos());
                showConditons.append(multiF7Results.getShowText());
                showConditons.append(";");
                continue;
            }
            Map<String, Object> map = maps.get(rowField.getNumber());
            //被删除了不做处理
            if (map == null) {
                continue;
            }
            String name = (String) map.get("name");
            // Measure fields feed several buffers: measuresConditions for the non-float form,
            // returnMeasure and showSeqStr for float measures, and showCondition for both float
            // forms. Names of show fields are inserted at the front of measuresConditions, so they
            // come before all condition text.
            if (measureFieldNames.containsKey(rowField.getNumber())) {
                //主题变量onShow为true的
                if (rowField.isShowField()) {
                    measuresConditions.insert(0, name + '|');
                }
                // floatMemSize counts float measures and floatPosSize counts those whose offset is
                // not -1. The row or column label is taken only when the first float measure
                // itself has an offset. A row field reads a column label from the float area, and
                // a column field reads a row label.
                if (rowField.isFloat()) {
                    floatMemSize++;
                    if (rowField.getOffset() != -1) {
                        floatPosSize++;
                        if (floatMemSize == 1) {
                            //只处理第一个
                            if (rowField instanceof RowField) {
                                List<String> list = (List) SpreadAreaUtil.getCol(getAnalyFloatAreaInfo(cell, pos).getAreaRange());
                                returnRowCol.append(String.format(ResManager.loadKDString("%1$s列", "AnalyRptFilterSetPlugin_3", "fi-bcm-formplugin"), list.get(rowField.getOffset())));
                            } else {
                                List<String> list = (List) SpreadAreaUtil.getRow(getAnalyFloatAreaInfo(cell, pos).getAreaRange());
                                returnRowCol.append(String.format(ResManager.loadKDString("%1$s行", "AnalyRptFilterSetPlugin_4", "fi-bcm-formplugin"), list.get(rowField.getOffset())));
                            }
                        }
                    }
                    returnMeasure.append(name).append(",");
                    showSeqStr.append(rowField.getSeq()).append(",");
                }
                showCondition.append(name).append("{").append(rowField.getShowConditons()).append("}").append(",");
                measuresConditions.append(name).append("{").append(rowField.getShowConditons()).append("}");
                continue;
            }
            // Other analysis fields read "Name!", plus the float prefix when the field floats,
            // then their show conditions.
            showConditons.append(name);
            showConditons.append("!");
            if (rowField.isFloat()) {
                //前缀
                showConditons.append(getMDDFloatPreStr(getAnalyFloatAreaInfo(cell, pos), rowField));
            }
            showConditons.append(rowField.getShowConditons());
            showConditons.append(";");
        }
        sb.append(showConditons);
        appendMeasureShowStr(sb, measuresConditions, returnRowCol, returnMeasure, showSeqStr, showCondition, floatMemSize, floatPosSize);
        sb.append("]");
    }


    private static void appendMeasureShowStr(StringBuilder sb, StringBuilder measuresConditions, StringBuilder returnRowCol, StringBuilder returnMeasure, StringBuilder showSeqStr, StringBuilder showCondition, int floatMemSize, int floatPosSize) {
        //如果有浮动度量存在
        if (floatMemSize != 0) {
            if (floatPosSize != 0) {
                //说明是按照点选维度展示
                //主体变量维度的seq按照顺序显示
                returnMeasure = returnMeasure.length() > 0 ? returnMeasure.insert(0, "@").deleteCharAt(returnMeasure.length() - 1) : new StringBuilder();
                showSeqStr = showSeqStr.length() > 0 ? showSeqStr.deleteCharAt(showSeqStr.length() - 1) : new StringBuilder();
                showCondition = showCondition.length() > 0 ? showCondition.deleteCharAt(showCondition.length() - 1).insert(0, "{").append("}") : new StringBuilder();
                returnRowCol.append("|").append(returnMeasure).append("|").append(showSeqStr).append("|").append(showCondition);
                StringBuilder append = new StringBuilder(ResManager.loadKDString("度量", "AnalyRptRCSetPlugin_1", "fi-bcm-formplugin")).append("!");
                sb.append(append);
                sb.append(returnRowCol);
            } else {//散点
                StringBuilder append = new StringBuilder(ResManager.loadKDString("度量", "AnalyRptRCSetPlugin_1", "fi-bcm-formplugin")).append("!");
                sb.append(append);
                returnMeasure = returnMeasure.length() > 0 ? returnMeasure.deleteCharAt(returnMeasure.length() - 1) : new StringBuilder();
                returnMeasure.append('|').append(showCondition.length() > 0 ? showCondition.deleteCharAt(showCondition.length() - 1) : new StringBuilder());
                sb.append(returnMeasure);
            }
        } else {
            //散点
            sb.append(measuresConditions);
        }
    }

    /**
     * 浮动维度模型前缀格式化
     */
    public static String getMDDFloatPreStr(AnalyFloatAreaInfo floatAreaInfo, AbstractField field) {
        String pre = "";
        if (field.isFloat()) {
            if (field instanceof RowField) {
                List<String> list = (List) SpreadAreaUtil.getCol(floatAreaInfo.getAreaRange());
                pre = String.format(ResManager.loadKDString("%1$s列", "AnalyRptFilterSetPlugin_3", "fi-bcm-formplugin"), list.get(field.getOffset()));
            } else {
                List<String> list = (List) SpreadAreaUtil.getRow(floatAreaInfo.getAreaRange());
                pre = String.format(ResManager.loadKDString("%1$s行", "AnalyRptFilterSetPlugin_4", "fi-bcm-formplugin"), list.get(field.getOffset()));
            }
            pre = pre + "|@";
        }
        return pre;
    }

    /**
     * 获取区域
     */
    public static AnalyFloatAreaInfo getAnalyFloatAreaInfo(Cell cell, PositionInfo pos) {
        return SpreadManager.getAnalyFloatAreaInfo(cell.getRow(), cell.getCol(), pos);
    }

    /**
     * Resolves the model id from the show number of the position's source model.
     */
    public static long getAnalyModelId(PositionInfo pos) {
        RptAnalySourceModel sourceModel = pos.getAnalyPosInfo().getSourceModel();
        return MemberReader.findModelIdByShowNum(sourceModel.getBcmShowNumber());
    }

    /**
     * Writes "[...]" with one "Name!value;" entry per common field. Dimensions show their member's
     * name, read for the model, and are skipped when no member is set. Other fields show their
     * conditions and are skipped when missing from the field-name map.
     */
    private static void initCommonFildMsg(Cell cell, PositionInfo pos, StringBuilder sb, long modelid) {
        Map<String, Map<String, Object>> maps = RptAnalyModelUtil.getFieldNames(pos.getAnalyPosInfo());
        Map<String, String> dimMap = MemberReader.getDimNumberMapNameById(modelid);
        sb.append("[");
        for (CommonField commonField : cell.getCellField(pos).getCommonFields()) {
            if (dimMap.containsKey(commonField.getNumber())) {
                if (commonField.getMember() != null) {
                    String name = dimMap.get(commonField.getNumber());
                    sb.append(name);
                    sb.append("!");
                    sb.append(MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelid), commonField.getNumber(), commonField.getMember().getNumber()).getName());
                    sb.append(";");
                }
                continue;
            }
            Map<String, Object> map = maps.get(commonField.getNumber());
            //被删除了不做处理
            if (map == null) {
                continue;
            }
            String name = (String) (map.get("name"));
            sb.append(name);
            sb.append("!");
            sb.append(commonField.getShowConditons());
            sb.append(";");
        }
        sb.append("]");
    }

    /**
     * Writes "#type,number#" for the source model: "CM" with the show number for MDD merge models,
     * "CM_EXT" plus the ext model for other merge models, and "RPT" for report models. Any other
     * source type yields "##".
     */
    private static void initModelInfo(PositionInfo pos, StringBuilder sb) {
        RptAnalySourceModel sourceModel = pos.getAnalyPosInfo().getSourceModel();
        DataSourceTypeEnum sourceTypeEnum = sourceModel.getSourceTypeEnum();
        sb.append("#");
        if (DataSourceTypeEnum.MERGE_MODEL == sourceTypeEnum) {
            if (sourceModel.isMDD()) {
                sb.append("CM");
                sb.append(",");
                sb.append(sourceModel.getBcmShowNumber());
            } else {
                sb.append("CM_EXT");
                sb.append(",");
                sb.append(sourceModel.getBcmShowNumber());
                sb.append(",");
                sb.append(sourceModel.getExtModel());
            }
        } else if (DataSourceTypeEnum.RPT_MODEL == sourceTypeEnum) {
            sb.append("RPT");
            sb.append(",");
            sb.append(sourceModel.getBcmShowNumber());
        }
        sb.append("#");
    }
}
