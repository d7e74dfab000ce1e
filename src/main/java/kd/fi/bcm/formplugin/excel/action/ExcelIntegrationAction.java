/*
 * Serves integration metadata to an Excel client: each public static method reads one kind of
 * platform record from the parameter map it is given and copies it into a flat transfer object or
 * list. getIntegrationObjects, getIntegrationProperties, getIsDataSource,
 * getBcmIsDataSourceProperties and getEpmDataModels are stand-alone reads; the property readers
 * expand "REF" properties one level into child property lists. getMetaDataF7List is the generic
 * picker query: it first passes the requested form through a form whitelist built from a remote
 * service and a per-form field whitelist, then builds column headers from entity metadata and
 * returns rows with combo and boolean values turned into display names. No state is kept between
 * calls.
 */
package kd.fi.bcm.formplugin.excel.action;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.dto.DynamicListF7Model;
import kd.fi.bcm.formplugin.excel.dto.EpmDataModel;
import kd.fi.bcm.formplugin.excel.dto.FieldProp;
import kd.fi.bcm.formplugin.excel.dto.IntegrationObject;
import kd.fi.bcm.formplugin.excel.dto.IntegrationProperty;
import kd.fi.bcm.formplugin.excel.dto.IsDataSource;

/**
 * @description: 集成数据 action 类
 */
public class ExcelIntegrationAction {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private ExcelIntegrationAction() {
    }

    /**
     * 根据类型获取数据集成对象
     *
     * @param param 参数
     * @return 数据集成对象
     */
    public static List<IntegrationObject> getIntegrationObjects(Map<String, Object> param) {
        // An absent or empty "Type" adds no filter, so every integration schema is returned.
        String type = StringUtils.getStringValue(param.get("Type"));
        List<QFilter> qFilters = new ArrayList<>(1);
        if (StringUtils.isNotEmpty(type)) {
            qFilters.add(new QFilter("type", "=", type));
        }
        Map<Object, DynamicObject> objects = BusinessDataServiceHelper.loadFromCache("isc_metadata_schema", "id,type,group.name,number,name,full_name,table_name,state", qFilters.toArray(new QFilter[0]));
        // The result follows the iteration order of the cached map, so callers should not rely on
        // any sort order.
        List<IntegrationObject> integrationObjects = new ArrayList<>(objects.size());
        for (DynamicObject obj : objects.values()) {
            IntegrationObject integrationObject = new IntegrationObject();
            integrationObject.setId(obj.getLong("id"));
            integrationObject.setType(obj.getString("type"));
            integrationObject.setGroup(obj.getString("group.name"));
            integrationObject.setNumber(obj.getString("number"));
            integrationObject.setName(obj.getString("name"));
            integrationObject.setFullName(obj.getString("full_name"));
            integrationObject.setTableName(obj.getString("table_name"));
            integrationObject.setState(obj.getString("state"));
            integrationObjects.add(integrationObject);
        }
        return integrationObjects;
    }

    /**
     * 根据数据集成对象 ID 获取数据集成属性列表
     *
     * @param param 参数
     * @return 数据集成对象属性列表
     */
    public static List<IntegrationProperty> getIntegrationProperties(Map<String, Object> param) {
        // Looks up one integration schema by its id and returns its property entries, each "REF"
        // property carrying the properties of the schema it points to.
        long id = LongUtil.toLong(param.get("Id"));
        // 取根数据结果集
        DynamicObject integrateObject = BusinessDataServiceHelper.loadSingleFromCache(id, "isc_metadata_schema");
        // An unknown id yields an empty list rather than null, so callers can iterate without a
        // check.
        if (integrateObject == null) {
            return new ArrayList<>();
        }
        DynamicObjectCollection integrateObjectProperties = integrateObject.getDynamicObjectCollection("prop_entryentity");
        List<IntegrationProperty> integrationProperties = new ArrayList<>(integrateObjectProperties.size());
        for (DynamicObject prop : integrateObjectProperties) {
            IntegrationProperty property = new IntegrationProperty();
            property.setId(prop.getLong("id"));
            property.setNumber(prop.getString("prop_name"));
            property.setName(prop.getString("prop_label"));
            property.setDataType(prop.getString("data_type"));
            property.setDataSchema(prop.getString("data_schema"));
            property.setDseq(prop.getInt("prop_index"));
            // Only one level is expanded: the child properties built below get no children of
            // their own, even when they are "REF" themselves.
            if ("REF".equals(property.getDataType())) {
                //引用类型属性，按编码取关联的集成数据实体及其属性
                DynamicObject integrationObjectChild = BusinessDataServiceHelper.loadSingleFromCache("isc_metadata_schema", new QFilter[]{new QFilter("number", "=", property.getDataSchema())});
                // When no schema has that number the property is still returned, with its children
                // left unset.
                if (integrationObjectChild != null) {
                    DynamicObjectCollection integrateObjectChildProperties = integrationObjectChild.getDynamicObjectCollection("prop_entryentity");
                    List<IntegrationProperty> integrationPropertyChildren = new ArrayList<>(integrateObjectChildProperties.size());
                    for (DynamicObject propChild : integrateObjectChildProperties) {
                        IntegrationProperty propertyChild = new IntegrationProperty();
                        propertyChild.setId(propChild.getLong("id"));
                        propertyChild.setNumber(propChild.getString("prop_name"));
                        propertyChild.setName(propChild.getString("prop_label"));
                        propertyChild.setDataType(propChild.getString("data_type"));
                        propertyChild.setDataSchema(propChild.getString("data_schema"));
                        propertyChild.setDseq(propChild.getInt("prop_index"));
                        integrationPropertyChildren.add(propertyChild);
                    }
                    property.setChildren(integrationPropertyChildren);
                }
            }
            integrationProperties.add(property);
        }
        return integrationProperties;
    }

    /**
     * 获取集成设置
     *
     * @return 集成设置
     */
    public static List<IsDataSource> getIsDataSource() {
        List<QFilter> qFilters = new ArrayList<>(1);
        // parent = 0 keeps only top-level data source records, leaving out records that hang under
        // another one.
        qFilters.add(new QFilter("parent", "=", 0));
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_isdatasource",
                "id,name,number,type,catalog.name,tablename,cusname,synstatus,remark,iscschema.id,creator.name,createdate,modifier.name,modifydate,enable", qFilters.toArray(new QFilter[0]));
        List<IsDataSource> result = new ArrayList<>(dys.size());
        for (DynamicObject dyn : dys) {
            IsDataSource item = new IsDataSource();
            item.setId(dyn.getLong("id"));
            item.setName(dyn.getString("name"));
            item.setNumber(dyn.getString("number"));
            item.setSynStatus(dyn.getInt("synstatus"));
            item.setType(dyn.getInt("type"));
            item.setCatalogName(dyn.getString("catalog.name"));
            item.setTableName(dyn.getString("tablename"));
            item.setCusName(dyn.getString("cusname"));
            item.setRemark(dyn.getString("remark"));
            item.setIsObjectId(dyn.getLong("iscschema.id"));
            item.setCreateName(dyn.getString("creator.name"));
            Date createDate = dyn.getDate("createdate");
            // Dates are sent as Date.toString() text, and left unset when the stored date is null.
            if (null != createDate) {
                item.setCreateDate(createDate.toString());
            }
            Date modifyDate = dyn.getDate("modifydate");
            if (null != modifyDate) {
                item.setModifyDate(modifyDate.toString());
            }
            item.setModifyName(dyn.getString("modifier.name"));
            item.setStatus(dyn.getInt("enable"));
            result.add(item);
        }

        return result;
    }

    /**
     * 获取集成设置列表的属性信息
     *
     * @param param 参数
     * @return 集成设置列表的属性信息
     */
    public static List<IntegrationProperty> getBcmIsDataSourceProperties(Map<String, Object> param){

        // Builds property entries for one bcm_isdatasource record from its entryentity rows, with
        // the same one-level "REF" expansion as getIntegrationProperties.
        Long bcmISCDataId = LongUtil.toLong(param.get("id"));
        // 取根数据结果集
        DynamicObject integrateObject = BusinessDataServiceHelper.loadSingleFromCache(bcmISCDataId, "bcm_isdatasource");
        // An unknown id returns an empty list, not null.
        if(integrateObject == null){
            return new ArrayList<>();
        }
        String metadataType = integrateObject.getString("type");
        DynamicObjectCollection entryentityCollection = integrateObject.getDynamicObjectCollection("entryentity");
        List<IntegrationProperty> integrationPropertyList = Lists.newArrayListWithExpectedSize(entryentityCollection.size());
        IntegrationProperty integrationProperty = null;
        for (DynamicObject propEntryEntity : entryentityCollection) {
            long propId = propEntryEntity.getLong("id");
            String propName = propEntryEntity.getString("itemname");
            String propCode = propEntryEntity.getString("field");
            String propDataType = propEntryEntity.getString("datatype");

            // data schema is the number of the linked subitem record, and stays empty when the row
            // links none.
            String propDataSchema = "";
            if(null != propEntryEntity.getDynamicObject("subitem")){
                propDataSchema = propEntryEntity.getDynamicObject("subitem").getString("number");
            }
            // Children are only loaded when the row is "REF" and the parent record's type is "1";
            // for every other combination the property is built without children.
            if("REF".equals(propDataType) && "1".equals(metadataType)){
                DynamicObject childIntegrateObject = BusinessDataServiceHelper.loadSingleFromCache("bcm_isdatasource",
                        new QFilter[]{new QFilter("number", "=", propDataSchema)});
                if (childIntegrateObject != null) {
                    DynamicObjectCollection childEntryentityCollection = childIntegrateObject.getDynamicObjectCollection("entryentity");
                    List<IntegrationProperty> childIntegrationPropertyList = Lists.newArrayListWithExpectedSize(childEntryentityCollection.size());
                    // Child rows are mapped flat with a null child list, so the tree is never
                    // deeper than two levels.
                    childEntryentityCollection.forEach(childPropEntryEntity -> {
                        Long childid = childPropEntryEntity.getLong("id");
                        String childPropName = childPropEntryEntity.getString("itemname");
                        String childpropCode = childPropEntryEntity.getString("field");
                        String childPropDataType = childPropEntryEntity.getString("datatype");
                        String childdPropDataSchema = "";
                        if(null != childPropEntryEntity.getDynamicObject("subitem")){
                            childdPropDataSchema = childPropEntryEntity.getDynamicObject("subitem").getString("number");
                        }
                        IntegrationProperty childIntegrationProperty = new IntegrationProperty(childid,childpropCode,childPropName,childPropDataType,childdPropDataSchema, null);
                        childIntegrationPropertyList.add(childIntegrationProperty);
                    });

                    integrationProperty = new IntegrationProperty(propId,propCode,propName,propDataType,propDataSchema,childIntegrationPropertyList);
                }else{
                    integrationProperty = new IntegrationProperty(propId,propCode,propName,propDataType,propDataSchema, null);
                }
            }else{
                integrationProperty = new IntegrationProperty(propId,propCode,propName,propDataType,propDataSchema, null);
            }
            integrationPropertyList.add(integrationProperty);
        }
        return integrationPropertyList;
    }

    /**
     * 获取 EPM 数据模型
     *
     * @param param 参数
     * @return EPM 数据模型
     */
    public static List<EpmDataModel> getEpmDataModels(Map<String, Object> param) {
        String type = StringUtils.getStringValue(param.get("Type"));
        List<QFilter> qFilters = new ArrayList<>(2);
        // Only models whose source_app is "epm" are returned; "Type" narrows them further when
        // given.
        qFilters.add(new QFilter("source_app", "=", "epm"));
        if (StringUtils.isNotEmpty(type)) {
            qFilters.add(new QFilter("type", "=", type));
        }
        Map<Object, DynamicObject> objects = BusinessDataServiceHelper.loadFromCache("epdm_dm", "id,type,number,name,catalog,ispreset,details_tag", qFilters.toArray(new QFilter[0]));
        List<EpmDataModel> dataModels = new ArrayList<>(objects.size());
        for (DynamicObject obj : objects.values()) {
            EpmDataModel dataModel = new EpmDataModel();
            dataModel.setId(obj.getLong("id"));
            dataModel.setNumber(obj.getString("number"));
            dataModel.setName(obj.getString("name"));
            // Type and catalog are read through their number, name and id sub-fields, so each
            // model carries both the key and the display name.
            dataModel.setType(obj.getString("type.number"));
            dataModel.setTypeName(obj.getString("type.name"));
            dataModel.setCatalogId(obj.getLong("catalog.id"));
            dataModel.setCatalogName(obj.getString("catalog.name"));
            dataModel.setIsPreset(obj.getBoolean("ispreset"));
            dataModel.setDetails(obj.getString("details_tag"));
            dataModels.add(dataModel);
        }
        return dataModels;
    }

    /**
     * 获取 F7 列表
     *
     * @param param 参数
     * @return F7 列表
     */
    public static DynamicListF7Model getMetaDataF7List(Map<String, Object> param) {
        // Returns null whenever the form, a selected field or a filter key fails a whitelist, or
        // the form has no metadata; callers must treat null as a refused request.
        String formId = param.get("formId").toString();
        // 判断不在白名单里面 代表拦截
        List<String> selectFields = (List<String>) param.get("selectFields");
        Map<String, Object> filters = (Map<String, Object>) param.get("filters");
        // The form check runs first and makes two remote service calls through getWhiteFormIds on
        // each request.
        if (!isWhiteFormId(formId)) {
            return null;
        }

        // 判断不在字段白名单里面 代表拦截
        if (!isWhiteField(formId, selectFields)) {
            return null;
        }
        // Filter keys pass through the same field whitelist as the selected columns, so a caller
        // cannot filter on a field it may not read.
        if (null != filters && !isWhiteField(formId, new ArrayList<>(filters.keySet()))) {
            return null;
        }
        // The metadata is cast to BasedataEntityType, which supplies the name and number
        // properties used below.
        BasedataEntityType meta = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(formId);
        if (null == meta) {
            return null;
        }
        // 用户需要去掉不允许的字段 entryentity.fullname
        if ("bos_user".equalsIgnoreCase(formId)) {
            // removeIf changes the caller's own selectFields list, and the header list and query
            // string are built after this, so the dropped field is in neither.
            selectFields.removeIf(given0 -> "entryentity.fullname".equalsIgnoreCase(given0));
        }
        String selectFieldStr = String.join(",", selectFields);
        DynamicListF7Model dataModel = new DynamicListF7Model();
        List<FieldProp> heads = new ArrayList<>(selectFields.size());
        for (String fieldNumber : selectFields) {
            FieldProp col = new FieldProp();
            col.setNumber(fieldNumber);
            //字段不是分录的字段第一层
            if (meta.getAllFields().containsKey(fieldNumber)) {
                IDataEntityProperty prop = meta.getAllFields().get(fieldNumber);
                //如果是下拉字段，加下拉字段选项值=名称
                if (prop instanceof ComboProp) {
                    // The combo map goes from stored value to item name; if two items share a
                    // value the first one is kept.
                    Map<String, String> valMap = ((ComboProp) prop).getComboItems().stream().collect(Collectors.toMap(x -> x.getValue(), v -> v.getName().toString(), (v1, v2) -> v1));
                    col.setComValMap(valMap);
                }

                if (prop instanceof BooleanProp) {
                    // Boolean columns get a map from "true"/"false" to the localized yes/no texts,
                    // so the row loop below turns them into words too.
                    Map<String, String> valMap = new HashMap<>(2);
                    valMap.put("true", ResManager.loadKDString("是", "ExcelIntegrationAction_1", "fi-bcm-formplugin"));
                    valMap.put("false",ResManager.loadKDString("否", "ExcelIntegrationAction_2", "fi-bcm-formplugin") );
                    col.setComValMap(valMap);

                }
                col.setName(meta.getAllFields().get(fieldNumber).getDisplayName().toString());
            } else if (fieldNumber.equals("id")) {
                col.setName("id");
                // The id column gets no display name from metadata and is marked as the model's id
                // field.
                dataModel.setIdField(col);
            } else {
                //如果是带点的链接字段，如 entryentity.fullname
                String[] fieldSplites = fieldNumber.split("\\.");
                EntityType entryMeta = meta.getAllEntities().get(fieldSplites[0]);
                //分录字段
                if (entryMeta != null && fieldSplites.length > 1) {
                    IDataEntityProperty entryField = entryMeta.getFields().get(fieldSplites[1]);
                    if (entryField != null) {
                        col.setName(entryField.getDisplayName().toString());
                    }
                } else {
                    //非分录字段
                    IDataEntityProperty entityProperty = meta.getFields().get(fieldSplites[0]);
                    if (entityProperty != null) {
                        col.setName(entityProperty.getDisplayName().toString());
                    }
                }
            }
            // A column can be the name field, the number field, or both, in addition to its own
            // header entry.
            if (meta.getNameProperty().equals(fieldNumber)) {
                dataModel.setNameField(col);
            }

            if (meta.getNumberProperty().equals(fieldNumber)) {
                dataModel.setNumberField(col);
            }
            // Every column except id is marked visible, so id is sent for lookups but not shown.
            if (!fieldNumber.equals("id")) {
                col.setVisible(true);
            }
            heads.add(col);
        }
        dataModel.setHeads(heads);
        List<QFilter> qFilters = new ArrayList<>(2);
        if(null!=filters){
            for (Map.Entry<String, Object> entry : filters.entrySet()) {
                // Filters are joined as equality conditions; a missing or empty filter map queries
                // every row of the form.
                qFilters.add(new QFilter(entry.getKey(), "=", entry.getValue()));
            }
        }
        // 查询数据，并将下拉及布尔字段的值转换为名称
        DynamicObjectCollection dyns = QueryServiceHelper.query(formId, selectFieldStr, qFilters.toArray(new QFilter[0]));
        // Rows are returned as a two-dimensional array whose columns follow the order of heads.
        Object[][] datas = new Object[dyns.size()][heads.size()];
        for (int i = 0; i < dyns.size(); i++) {
            DynamicObject row = dyns.get(i);
            for (int j = 0; j < heads.size(); j++) {
                String field = heads.get(j).getNumber();
                Object val = row.get(field);
                // A value is replaced only when its text is a key of the column's map; e.g. a
                // boolean enable value true becomes the "是" text, while values not in the map are
                // passed through unchanged.
                if (null != val && null != heads.get(j).getComValMap() && heads.get(j).getComValMap().containsKey(val.toString())) {
                    val = heads.get(j).getComValMap().get(val.toString());
                }
                datas[i][j] = val;
            }

        }
        dataModel.setDatas(datas);
        return dataModel;

    }

    /**
     * 判断此 formId 值是否在白名单中
     *
     * @param formId formid值
     * @return boolean
     */
    private static boolean isWhiteFormId(String formId) {
        // Null or empty form ids are refused before any remote call is made.
        if (StringUtils.isEmpty(formId)){
            return false;
        }
        // 合并两种类型的白名单
        Set<String> whiteFormIds = new HashSet<>(16);
        whiteFormIds.addAll(getWhiteFormIds(1));
        whiteFormIds.addAll(getWhiteFormIds(2));
        return whiteFormIds.contains(formId.toLowerCase());
    }

    /**
     * @return 白名单列表
     */
    private static Set<String> getWhiteFormIds(int type) {
        Set<String> whiteFormIds = new HashSet<>(16);
        // The request body is a small JSON object holding only the type number.
        String jsonData = "{\"type\":" + type + "}";
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "epm", "far", "BcmMsService", "getGLColumns", new Object[]{jsonData});
        //安全校验
        if (null != result && result.containsKey("data") && result.get("data") instanceof List) {
            List<?> list = (List<?>) result.get("data");
            for (Object item : list) {
                if (item != null) {
                    // Each item is written to JSON and read back as a map, so it can be inspected
                    // whatever concrete type the service returned.
                    Map<String, Object> columnVo = JSON.parseObject(JSON.toJSONString(item), Map.class);
                    // Boolean.TRUE.equals only accepts a real boolean true; a string "true" does
                    // not count as money or basic data.
                    boolean isMoney = columnVo.containsKey("money") && Boolean.TRUE.equals(columnVo.get("money"));
                    boolean isBasicData = columnVo.containsKey("basicData") && Boolean.TRUE.equals(columnVo.get("basicData"));
                    String fromId = StringUtils.getStringValue(columnVo.get("fromId"));
                    // A form id is added only for non-money basic-data columns that carry a
                    // non-empty fromId.
                    if (!isMoney && isBasicData && StringUtils.isNotEmpty(fromId)) {
                        whiteFormIds.add(fromId.toLowerCase());
                    }
                }
            }
        }
        return whiteFormIds;
    }

    /**
     * 判断此 formId 的字段值是不是在白名单中
     *
     * @param formId       formid值
     * @param selectFields 字段列表
     * @return boolean
     */
    private static boolean isWhiteField(String formId, List<String> selectFields) {
        String allowedFieldStr;

        // 根据 formId 返回允许的字段列表
        switch (formId) {
            case "bos_user":
                allowedFieldStr = "id,number,name,gender,entryentity.dpt.name,entryentity.position,enable,isforbidden";
                break;
            case "bd_accountbookstype":
                allowedFieldStr = "id,number,name,enable,accounttype";
                break;
            case "bos_org":
                allowedFieldStr = "id,number,name,enable";
                break;
            case "gl_vouchertype":
                allowedFieldStr = "id,number,name,enable";
                break;
            case "bd_period":
                allowedFieldStr = "id,periodyear,number,name,begindate,enddate,isadjustperiod,periodtype.name";
                break;
            case "gl_accountbook":
                allowedFieldStr = "id,status,number,accountingsys.name,org.name,bookstype.name,accounttable.name,basecurrency.name,exratetable.name";
                break;
            case "bos_devportal_bizapp":
                allowedFieldStr = "id,number,name";
                break;
            case "bd_currency":
                allowedFieldStr = "id,amtprecision,number,name,enable";
                break;
            case "bd_measureunits":
                allowedFieldStr = "id,number,name,precision,precisionaccount,group.name,enable";
                break;
            case "bd_accountview":
                allowedFieldStr = "id,number,name,acctcurrency,createorg.name,dc,enddate,checkitementry.asstactitem.name";
                break;
            default:
                allowedFieldStr = "id,number,name,status,enable";
                break;
        }
        // 将允许的字段列表转换为集合
        Set<String> allowedFields = Arrays.stream(allowedFieldStr.split(","))
                .map(String::trim)
                .collect(Collectors.toSet());
        // 检查 selectFields 是否都在 allowedFields 中
        List<String> invalidFields = selectFields.stream()
                .filter(field -> !allowedFields.contains(field))
                .collect(Collectors.toList());

        // 如果有不在 allowedFields 中的字段，则返回 false
        return invalidFields.isEmpty();
    }
}
