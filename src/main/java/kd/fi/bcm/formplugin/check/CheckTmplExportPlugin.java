/*
 * Exports check template records to an .xlsx workbook. The records matching the filter are loaded
 * and rewritten in memory into display form: permission class, a blanked diff method, check-config
 * numbers, and sorted detail scopes carrying member numbers and names. They are then serialized to
 * JSON and written one after another under a header that ExportUtil builds. The header callback
 * rebuilds the drop-down option lists for diff mode and diff method. The workbook is saved to the
 * temp file cache and its URL is returned, and the workbook is disposed on every path.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class CheckTmplExportPlugin extends AbstractBaseFormPlugin {

    /**
     * Maps the codes stored in a record's comma-separated checkconfig field. Codes 1 to 6 name a
     * dimension field that is matched against each dimension's fieldmapped, and codes 7, 10 and 11
     * map to fixed labels; getCheckConfig drops any code missing from this map.
     */
    private static final Map<String, String> checkconfigs = new ImmutableMap.Builder<String, String>()
            .put("1", "dim1").put("2", "dim2").put("3", "dim3")
            .put("4", "dim4").put("5", "dim5").put("6", "dim6")
            .put("7", "AuditTrail").put("10", "DataSort").put("11", "MultiGAAP")
            .build();

    /**
     * Mutates the loaded records before serializing them, so the JSON already holds the rewritten
     * values. Returns the temp-cache URL of the file, or null when ExportUtil yields no format.
     */
    public String export(String routeAppId, String formId, Long modelId, QFilter[] filterParams, Long template, String entityName) throws IOException {
        // 创建Sheet对象
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        try {
        // The window of 50000 rows stays in memory and older rows go to compressed temp files,
        // which dispose removes at the end.
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        // Each bill is written from rowIndex + 1, and rowIndex then grows by the rows used; a bill
        // using 3 rows moves the next start from 4 to 7.
        int rowIndex = 3;
        // Records come from entityName but the selected fields are every field of the
        // bcm_checktmpl metadata, so entityName must expose those fields.
        DynamicObject[] arrDimMapping = BusinessDataServiceHelper.load(entityName, String.join(",",EntityMetadataCache.getDataEntityType("bcm_checktmpl").getAllFields().keySet()), filterParams);
        // Dimension number to memberform, which tells getMemberNode which member entity to search.
        Map<String, String> realdimNumbers = getDimensions(modelId);
        // Dimension number and fieldmapped pairs, used by getCheckConfig to turn codes 1 to 6 into
        // dimension numbers.
        DynamicObjectCollection dim = QueryServiceHelper.query("bcm_dimension", "number,fieldmapped", new QFilter("model", "=",modelId).toArray());
        for (DynamicObject dyn : arrDimMapping) {
            DynamicObject permClass = PermClassEntityHelper.getPermissionClassEntity(dyn);
            // The permission class is replaced only when the helper finds a permission-class
            // entity for the record.
            if (permClass != null) {
                dyn.set("permclass",permClass.getDynamicObject("permclass"));
            }
            // A diff method of "0" is exported as a single space, so the cell does not show 0.
            if ("0".equals(dyn.getString("diffmethod"))) {
                dyn.set("diffmethod"," ");
            }
            getCheckConfig(dyn,dim);
            for (DynamicObject entry : dyn.getDynamicObjectCollection("entryentity")) {
                entry.set("elim_mycompany",entry.get("mycompany"));
                List<DynamicObject> detailscope = DynamicObjectCollectionUtil.getDynamicObjects(entry.getDynamicObjectCollection("detailscope"));
                // Rows signed mycompany are removed, and the rest are sorted by sign so that every
                // export lists them in the same order.
                detailscope.removeIf(item -> "mycompany".equals(item.getString("sign")));
                detailscope.sort(Comparator.comparing(d -> d.getString("sign")));
                entry.set("detailscope", detailscope);
                for (DynamicObject detail : detailscope) {
                    Pair<String,String> nodePair = getMemberNode(modelId,realdimNumbers,detail,Boolean.FALSE);
                    // The sign becomes sign@@memberNumber, e.g. sign entity with member E01 gives
                    // entity@@E01; an unresolved member gives entity@@.
                    detail.set("sign", detail.getString("sign") + "@@" +nodePair.p1);
                    RangeEnum scope = null;
                    try {
                        // Any failure to map the scope code falls back to VALUE_10, which adds no
                        // suffix; every other range appends its name to the member name.
                        scope = RangeEnum.getRangeByVal(detail.getInt("scope"));
                    }catch (Exception e) {
                        scope = RangeEnum.VALUE_10;
                    }
                    detail.set("membername", nodePair.p2 + (scope == RangeEnum.VALUE_10 ? "" : scope.getName()));
                }

                // The same rewrite for elimination scopes using the elim fields, but no mycompany
                // rows are removed here.
                List<DynamicObject> elimdetailscope = DynamicObjectCollectionUtil.getDynamicObjects(entry.getDynamicObjectCollection("elimdetailscope"));
                elimdetailscope.sort(Comparator.comparing(d -> d.getString("elimsign")));
                entry.set("elimdetailscope", elimdetailscope);
                for (DynamicObject elimdetail : elimdetailscope) {
                    Pair<String, String> nodePair = getMemberNode(modelId,realdimNumbers,elimdetail,Boolean.TRUE);
                    elimdetail.set("elimsign", elimdetail.getString("elimsign") + "@@" +nodePair.p1);
                    RangeEnum scope = null;
                    try {
                        scope = RangeEnum.getRangeByVal(elimdetail.getInt("elimscope"));
                    }catch (Exception e) {
                        scope = RangeEnum.VALUE_10;
                    }
                    elimdetail.set("elimmembername", nodePair.p2 + (scope == RangeEnum.VALUE_10 ? "" : scope.getName()));
                }
            }
        }
        String json = SerializationUtils.toJsonString(arrDimMapping);
        JSONArray billArr = JSONArray.parseArray(json);
        String fileName = genFileName(template, entityName, "");
        // Model parameter deciding whether the MAXMAPPING option is offered in the diff method
        // list.
        boolean isCheckMaxLineReplace = ConfigServiceHelper.getBoolParam(modelId, "isCheckMaxLineReplace");

        // ExportUtil builds the format and writes the header; the callback receives that format so
        // its option lists can be adjusted before data rows use it.
        ExportWriterFormat  format = ExportUtil.getExportWriterFormatAndWriteHeadAndClearCTAndAT(
                wb, sheet, styles, routeAppId, formId, template, entityName, arrDimMapping,
                given -> {
                    ExportWriterFormat writerFormat = (ExportWriterFormat)given;
                    if(writerFormat != null && writerFormat.properties.containsKey("diffmode")){
                        ((Map<String, Object>) writerFormat.properties.get("diffmode")).compute("InputType",(k,v)->{
                            if(v instanceof JSONArray){
                                ((JSONArray) v).clear();
                                for (DiffModeEnum diffModeEnum:DiffModeEnum.values()) {
                                    if (diffModeEnum.isVisible()) {
                                        ((JSONArray)v).add(diffModeEnum.getName() + " # " +diffModeEnum.getValue());
                                    }
                                }
                            }
                            return v;
                        });
                    }
                    if(writerFormat != null && writerFormat.properties.containsKey("diffmethod")){
                        ((Map<String, Object>) writerFormat.properties.get("diffmethod")).compute("InputType",(k,v)->{
                            if(v instanceof JSONArray){
                                ((JSONArray) v).clear();
                                for (DiffMethodEnum diffMethodEnum:DiffMethodEnum.values()) {
                                    // MAXMAPPING is listed only when isCheckMaxLineReplace is on;
                                    // every other DiffMethodEnum value is always listed.
                                    if (diffMethodEnum == DiffMethodEnum.MAXMAPPING) {
                                        if (isCheckMaxLineReplace) {
                                            ((JSONArray)v).add(diffMethodEnum.getName() + " # " +diffMethodEnum.getValue());
                                        }
                                    }else {
                                        ((JSONArray)v).add(diffMethodEnum.getName() + " # " +diffMethodEnum.getValue());
                                    }
                                }
                            }
                            return v;
                        });
                    }
                });

        if (format == null) {
            // Nothing is written here, and the outer finally still disposes the workbook.
            return null;
        }

        try(TraceSpan span = Tracer.create("bcmexport","export")){
            for (int i = 0; i < billArr.size(); i++) {
                JSONObject bill = billArr.getJSONObject(i);
                int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex + 1, format, false, fileName, false);
                rowIndex += offset;
            }
        }
        return writeFile(wb, fileName);
        } finally {
            wb.dispose();
        }
    }

    /**
     * Returns the pair (number, name) for a detail's member. The member is first looked up in the
     * entity that the dimension's memberform names. If it is not found, it is looked up as a
     * custom property value and prefixed with its property, e.g. property P1 with member M1 gives
     * number P1:M1. Both values stay empty when neither lookup finds the member.
     */
    private Pair<String,String> getMemberNode(Long modelId, Map<String, String> realdimNumbers, DynamicObject detail, boolean isElim) {
        DynamicObject dimension = null;
        Long memberid = null;
        String name="";
        String number="";

        if (isElim) {
            dimension = detail.getDynamicObject("elimdimension");
            memberid = detail.getLong("elimmemberid");
        }else {
            dimension = detail.getDynamicObject("dimension");
            memberid = detail.getLong("memberid");
        }

        // A dimension number missing from realdimNumbers passes a null entity name to the lookup.
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, realdimNumbers.get(dimension.getString("number")), memberid);
        if(node != IDNumberTreeNode.NotFoundTreeNode){
            name = node.getName();
            number = node.getNumber();
        } else {
            //自定义维度降级
            node = MemberReader.findMemberById(modelId, "bcm_definedpropertyvalue", memberid);
            if(node != IDNumberTreeNode.NotFoundTreeNode){
                Long propertyId = (Long) node.getProperty("property.id");
                // The cached pair is (name, number), so p1 prefixes the name and p2 prefixes the
                // number.
                Pair<String, String> propertyPair = getCusProperties(modelId).get(propertyId);
                if(propertyPair != null) {
                    name = String.format("%s:%s",propertyPair.p1,node.getName());
                    number = String.format("%s:%s",propertyPair.p2,node.getNumber());
                }else{
                    name = node.getName();
                    number = node.getNumber();
                }
            }
        }
        return Pair.onePair(number,name);
    }

    /**
     * The map is cached in ThreadCache under the model id, so custom properties are queried once
     * per model per thread and reused for every detail.
     */
    private Map<Long, Pair<String, String>> getCusProperties(Long modelId) {
        return (Map<Long, Pair<String, String>>) ThreadCache.get("getCusProperties" + modelId,
                () -> {
                    Map<Long, Pair<String, String>> cusPromap = new HashMap<>(16);
                    QueryServiceHelper.query("bcm_definedproperty", "id,number,name", new QFilter("model", "=", modelId).toArray())
                            .forEach(e -> cusPromap.put(e.getLong("id"), Pair.onePair(e.getString("name"), e.getString("number"))));
                    return cusPromap;
                });
    }

    /**
     * Returns dimension number to memberform for every dimension of the model; a duplicate number
     * keeps the last row.
     */
    private Map<String, String> getDimensions(long modelid) {
        QFilter qf = new QFilter("model", "=", modelid);
        QFilter[] qfs = {qf};
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", "number, memberform", qfs);
        Map<String, String> map = new HashMap<>(16);
        dcs.forEach(p -> map.put(p.getString("number"), p.getString("memberform")));
        return map;
    }

    /**
     * 生成导出文件名
     *
     * @param template       导出方案
     * @param billFormId      当前名单界面
     * @param fileNamePrefix 文件名称前缀
     * @return 导出文件名
     */
    private String genFileName(Long template, String billFormId, String fileNamePrefix) {
        // The name is the prefix, then the template name or the entity display name, then
        // _MMDD.xlsx; template Checks on March 5 gives Checks_0305.xlsx.
        String fileName = fileNamePrefix;
        DynamicObject templateData = null;
        // A template id of 0 or below, or one with no matching row, falls back to the display name
        // of the form's entity type.
        if (template > 0) {
            templateData = QueryServiceHelper.queryOne("bos_importtemplate", "id,name", new QFilter[]{new QFilter("id", "=", template)});
        }
        if (templateData != null) {
            fileName += templateData.get("name");
        } else {
            BillEntityType listEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(FormMetadataCache.getFormConfig(billFormId).getEntityTypeId());
            fileName += listEntityType.getDisplayName();
        }
        LocalDate now = LocalDate.now();
        fileName += String.format("_%02d%02d", now.getMonthValue(), now.getDayOfMonth());
        fileName += ".xlsx";
        return fileName;
    }

    /**
     * 将wb中的导出数据写到文件中
     *
     * @param wb          工作表对象
     * @param fileName    文件名称
     * @return 文件缓存位置
     */
    private String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        // The whole workbook is buffered in memory as bytes and handed to the temp file cache,
        // which returns the URL; both streams are closed even if saving fails.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * Turns the checkconfig codes into comma-separated labels in checkconfignumber.
     */
    private void getCheckConfig(DynamicObject dyn,DynamicObjectCollection dim) {
        String[] checkconfig = dyn.getString("checkconfig").split(",");
        // Codes sort as strings, so 11,2 becomes 11 then 2 and yields MultiGAAP before the
        // dimension mapped to dim2.
        List<String> sortedConfigs = Arrays.stream(checkconfig)
                .sorted(Comparator.comparing(e -> e)).collect(Collectors.toList());
        List<String> list = new ArrayList<>(16);

        sortedConfigs.forEach(e -> {
            if (StringUtils.isNotEmpty(e) && checkconfigs.containsKey(e)) {
                // A dimension code expands to every dimension whose fieldmapped equals the mapped
                // field, so it can add zero, one or several numbers.
                if (Integer.parseInt(e) >= 1 &&  Integer.parseInt(e) <= 6) {
                    List<String> numbers = dim.stream()
                            .filter(n -> StringUtils.isNotEmpty(n.getString("fieldmapped")))
                            .filter(n -> n.getString("fieldmapped").equals(checkconfigs.get(e)))
                            .map(n -> n.getString("number")).collect(Collectors.toList());
                    list.addAll(numbers);
                } else {
                    list.add(checkconfigs.get(e));
                }
            }
        });
        if (!list.isEmpty()) {
            // Null dimension numbers are dropped before joining; the list is non-empty here but
            // may become empty, which gives an empty string.
            list.removeIf(Objects::isNull);
            dyn.set("checkconfignumber", Joiner.on(",").join(list));
        } else {
            // When no code maps to anything, both checkconfig and checkconfignumber are cleared,
            // so unknown codes are not exported.
            dyn.set("checkconfignumber", "");
            dyn.set("checkconfig", "");
        }
    }

}
