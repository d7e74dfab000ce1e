/*
 * Imports members of an extension dimension into the tree entity "bcm_structofextend", with
 * "bcm_membofextend" as the member entity, and accepts only number as the unique key. beforeImport
 * resolves the model and dimension and registers a shared import context in ImportContextHolder.
 * It also builds the validators in weight order and the post-import handlers, and starts an
 * asynchronous preload. For each row, assemMemberTree copies fields into the tree record according
 * to the parent's level and fills defaults. It also links share members to their stored
 * counterpart and rebuilds the associated-dimension entries. After import, a message clears the
 * member cache for the model and this entity.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.CommonPostImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.PermClassImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.CheckFieldNullValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.LastLogicValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.MemberNumExistValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ModelAndDimensionConsistentValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.NonShareMemberValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ParentNumberExistAndSetValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.PropertyValueValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.SupportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.SystemMemberValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.extend.ExtendsCommonValidator;

/**
 * description: 扩展维度成员的导入
 */
public class ExtEntityDimensionBatchImport extends AbstractDimensionBatchImport {


    /**
     * The base setup runs first, then the context, validators and handlers are prepared, so they
     * exist before any row is handled.
     */
    @Override
    public void beforeImport() {
        super.beforeImport();
        initImportContext();
    }

    /**
     * A missing KeyFields option is allowed. When it is present, it must contain "number" as a
     * substring: for example, "number,name" passes and "name" throws.
     */
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        super.setContext(rc, ctx, startArgs);
        String keyFields = (String) ctx.getOption().get("KeyFields");
        if (Objects.nonNull(keyFields) && !keyFields.contains("number")) {
            throw new KDBizException(ImportMsgUtils.onlySupportNumberAsUniqueKey());
        }
        entityName = "bcm_structofextend";
        return this;
    }




    /**
     * Adds no validators; the ten built in initImportContext are used as they are.
     */
    @Override
    protected void customizeValidators(DimensionImportContext context, List<IDimensionImportValidator> existingValidators) {

    }

    /**
     * Does nothing for this dimension; no fields are copied from a base member.
     */
    @Override
    public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {
    }

    /**
     * After the base assembly, every non-share row is forced to status "C" and enabled "1".
     */
    @Override
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        super.assemBySpecialExcel(bill, memberTreeDy);
        memberTreeDy.set("status", "C");
        memberTreeDy.set("enable", "1");
    }

    /**
     * A share member gets the same status and enable values, and takes its system-member flag from
     * the stored non-share member with the same number.
     */
    @Override
    public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy) {
        currentMemTreeDy.set("status", "C");
        currentMemTreeDy.set("enable", "1");
        currentMemTreeDy.set("issysmember", existingStoreMemTree.get("issysmember"));
    }


    @Override
    public String getMemberName() {
        return "bcm_membofextend";
    }


    /**
     * The model and dimension are resolved only while still null, and their ids are set at that
     * point, so repeated calls reuse them. If either cannot be found, the import stops with an
     * error.
     */
    @Override
    public void initImportContext() {
        if (Objects.isNull(model)) {
            model = getCurrentModel();
            if (Objects.isNull(model)) {
                throw new KDBizException(ImportMsgUtils.specificModelFirst());
            }
            modelId = model.getLong("id");
        }
        if (Objects.isNull(dimension)) {
            dimension = getCurrentDimension();
            if (Objects.isNull(dimension)) {
                throw new KDBizException(ImportMsgUtils.specificDimensionFirst());
            }
            dimensionId = dimension.getLong("id");
        }
        // Registered before the validators and handlers are built; assemMemberTree later reads the
        // dimension back from ImportContextHolder.
        DimensionImportContext context = new DimensionImportContext(model, dimension, null,
                entityName, ImportHelper.getImportType(ctx), appId, isModelManager, newMembNums, null);
        //登记本次导入的上下文
        ImportContextHolder.setImportContext(context);

        validators = new ArrayList<>(10);
        validators.add(new MemberNumExistValidator());
        validators.add(new SupportValidator());
        validators.add(new ModelAndDimensionConsistentValidator());
        validators.add(new ParentNumberExistAndSetValidator());
        validators.add(new CheckFieldNullValidator());
        validators.add(new SystemMemberValidator());
        validators.add(new NonShareMemberValidator());
        validators.add(new LastLogicValidator());
        validators.add(new PropertyValueValidator());
        validators.add(new ExtendsCommonValidator());
        customizeValidators(context, validators);
        //校验器按权重从高到低排序
        validators.sort((o1, o2) -> o2.getWeight() - o1.getWeight());


        handlers = new ArrayList<>(5);
        handlers.add(new CommonPostImportHandler(context));
        handlers.add(new PermClassImportHandler(context));
        customizeHandlers(context, handlers);




        //异步预加载导入所需数据
        BatchProcessHelper.handleAsync(PersistProxy.instance::preInitData);
    }

    /**
     * A null or zero BcmDimensionId throws at once. Otherwise id, number and name are loaded from
     * "bcm_dimension_ext" through the cache. A null result is turned into the same error by
     * initImportContext.
     */
    private DynamicObject getCurrentDimension() {
        Long importDimensionId = (Long) ctx.getOption().get("BcmDimensionId");
        if (Objects.isNull(importDimensionId) || importDimensionId == 0L) {
            throw new KDBizException(ImportMsgUtils.specificDimensionFirst());
        }

        return BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension_ext", "id,number,name", new QFilter("id", "=", importDimensionId).toArray());
    }

    /**
     * Name and member are written only when supplied. The row must already carry its parent,
     * because Optional.get throws otherwise. Level is the parent's level plus one, and longnumber
     * joins the parent's longnumber and the row number with '!', so parent "Root" and number "E01"
     * give "Root!E01". ThreadCache, keyed by dimension id, holds a map from tree id to
     * fieldmapped.
     */
    @Override
    public void assemMemberTree(ImportBillData bill, DynamicObject memberTreeDy, DynamicObject memberDy, boolean isNew) {
        Map<String, Object> data = bill.getData();
        if (data.get("name") != null) {
            memberTreeDy.set("name", data.get("name"));
        }
        if (memberDy != null) {
            memberTreeDy.set("member", memberDy);
        }
        Long dimId = ImportContextHolder.getImportContext().getImportDimension().getLong("id");
        DynamicObject parent = RowDataExtUtil.getParent(bill).get();
        long parentId = parent.getLong("id");
        int parentLevel = parent.getInt("level");
        String parentLongNum = parent.getString("longnumber");
        Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
        Object cache = ThreadCache.get(dimId);
        // Existing records keep their id and isleaf; only the tree position and the descriptive
        // fields are refreshed.
        if (existingDy.isPresent()) {
            memberTreeDy.set("parent", parentId);
            memberTreeDy.set("level", parentLevel + 1);
            memberTreeDy.set("longnumber", parentLongNum + '!' + data.get("number"));
            memberTreeDy.set("datatype", data.get("datatype"));
            memberTreeDy.set("description", data.get("description"));
            memberTreeDy.set("simplename", data.get("simplename"));
            // Under a level-1 parent, storage type defaults to 1, and the group and merge flags
            // are copied. Parents at level 3 or deeper set none of these level-specific fields.
            if (1 == parentLevel) {
                memberTreeDy.set("storagetype", data.get("storagetype") == null ? 1 : data.get("storagetype"));
                memberTreeDy.set("grouptype", data.get("grouptype"));
                memberTreeDy.set("isparticipmerge", data.get("isparticipmerge"));
                memberTreeDy.set("isaccountoffset", data.get("isaccountoffset"));
            } else if (2 == parentLevel) {
                memberTreeDy.set("storagetype", data.get("storagetype") == null ? 2 : data.get("storagetype"));
                memberTreeDy.set("exchange", data.get("exchange") == null ? "1" : data.get("exchange"));
                memberTreeDy.set("entryrate", data.get("entryrate") == null ? "1" : data.get("entryrate"));
                if ("6".equals(data.get("datatype")) && (data.get("enumitem") != null)) {
                    String enumName = SilentJSONUtils.cast(data.get("enumitem").toString(), LinkedHashMap.class).get("name").toString();
                    DynamicObject dynamicObject = BatchImportReadOnlyCache.getEnumItem(enumName, dimId);
                    memberTreeDy.set("enumitem", dynamicObject.getLong("id"));
                }

                // For existing records, fieldmapped is replaced only when the cache has a
                // non-empty value, so a stored mapping survives otherwise.
                if (cache != null) {
                    String fieldmapped = ((Map<Long, String>) cache).get(memberTreeDy.getLong("id"));
                    if (StringUtils.isNotEmpty(fieldmapped)) {
                        memberTreeDy.set("fieldmapped", fieldmapped);
                    }
                }
            }

            // A share row is tied to the stored non-share member with the same number;
            // Optional.get throws if there is none.
            if (ImportHelper.isShareType(data)) {
                DynamicObject existingStoreData = PersistProxy.instance.getNonShareMember(ImportHelper.getNumber(memberTreeDy), false).get();
                assemBySpecialExcelForShareMember(existingStoreData, memberTreeDy);
            } else {
                assemBySpecialExcel(bill, memberTreeDy);
            }
        } else {
            // New rows take the id assigned to the row earlier and always start as leaves.
            memberTreeDy.set("id", RowDataExtUtil.getId(bill));
            memberTreeDy.set("parent", parentId);
            memberTreeDy.set("level", parentLevel + 1);
            memberTreeDy.set("isleaf", true);
            memberTreeDy.set("longnumber", parentLongNum + '!' + data.get("number"));
            memberTreeDy.set("datatype", data.get("datatype"));
            memberTreeDy.set("description", data.get("description"));
            memberTreeDy.set("simplename", data.get("simplename"));
            if (1 == parentLevel) {
                memberTreeDy.set("storagetype", data.get("storagetype") == null ? 1 : data.get("storagetype"));
                memberTreeDy.set("grouptype", data.get("grouptype"));
                memberTreeDy.set("isparticipmerge", data.get("isparticipmerge"));
                memberTreeDy.set("isaccountoffset", data.get("isaccountoffset"));
            } else if (2 == parentLevel) {
                memberTreeDy.set("storagetype", data.get("storagetype") == null ? 2 : data.get("storagetype"));
                memberTreeDy.set("exchange", data.get("exchange") == null ? "1" : data.get("exchange"));
                memberTreeDy.set("entryrate", data.get("entryrate") == null ? "1" : data.get("entryrate"));
                // For new rows, fieldmapped is copied whenever the cache exists, so it becomes
                // null when the map has no entry for this id.
                if (cache != null) {
                    memberTreeDy.set("fieldmapped", ((Map<Long, String>) cache).get(memberTreeDy.getLong("id")));
                }
                if ("6".equals(data.get("datatype")) && (data.get("enumitem") != null)) {
                    String enumName = SilentJSONUtils.cast(data.get("enumitem").toString(), LinkedHashMap.class).get("name").toString();
                    DynamicObject dynamicObject = BatchImportReadOnlyCache.getEnumItem(enumName, dimId);
                    memberTreeDy.set("enumitem", dynamicObject.getLong("id"));
                }
            }
            if (ImportHelper.isShareType(data)) {
                DynamicObject existingStoreData = PersistProxy.instance.getNonShareMember(ImportHelper.getNumber(memberTreeDy), false).get();
                assemBySpecialExcelForShareMember(existingStoreData, memberTreeDy);
            } else {
                assemBySpecialExcel(bill, memberTreeDy);
            }
        }

        // Each defined property goes to the column named by its sequence: for example, sequence 3
        // with value id 55 sets "dpropertyid3" to 55.
        Map<String, Pair<Integer, Long>> definedPropSeqIdMap = RowDataExtUtil.getDefinedProps(bill);

        for (Map.Entry<String, Pair<Integer, Long>> seqIdEntry : definedPropSeqIdMap.entrySet()) {
            Integer seq = seqIdEntry.getValue().p1;
            Long propValueId = seqIdEntry.getValue().p2;
            memberTreeDy.set("dpropertyid" + seq, propValueId);
        }
        setAssoDimMember(data, memberTreeDy);
    }

    /**
     * When assodimmember is present, the existing entries are cleared and rebuilt, so the import
     * replaces associations rather than merging them, and an empty list removes them all. An entry
     * without pid gets property 0 and subtype "0"; an entry with pid gets that pid and subtype
     * "1". Entry sequence numbers start at 1.
     */
    private void setAssoDimMember(Map<String, Object> data, DynamicObject memberTreeDy) {
        // 设置关联维度(assodimmember)
        Object assodimmemberObj = data.get("assodimmember");
        if (!Objects.isNull(assodimmemberObj)) {
            List<Map<String, String>> assodimmember = (List) assodimmemberObj;
            // 关联维度原始数据：【维度Id、属性成员id、维度属性Id】
            DynamicObjectCollection entryentityasso = memberTreeDy.getDynamicObjectCollection("entryentityasso");
            DynamicObjectType entryDyType = entryentityasso.getDynamicObjectType();
            entryentityasso.clear();
            List<DynamicObject> entryDys = new ArrayList<>(10);
            int seq = 1;
            for (Map<String, String> map : assodimmember) {
                // 表体
                DynamicObject entryDy = new DynamicObject(entryDyType);
                entryDy.set("assodim", map.get("dimId"));    // 对应的维度
                entryDy.set("assomem", map.get("id")); // 成员
                String pid = map.get("pid");
                entryDy.set("dproperty", StringUtils.isEmpty(pid) ? 0 : map.get("pid")); // 属性
                entryDy.set("scope", map.get("scope"));  // 关联范围
                entryDy.set("subtype", StringUtils.isEmpty(pid) ? "0" : "1"); // 子类型
                entryDy.set("seq", seq); // 分录序
                entryDys.add(entryDy);
                seq++;
            }
            entryentityasso.addAll(entryDys);
        }
    }


    /**
     * After the base cleanup, a message clears the member cache for this model's
     * "bcm_structofextend" members.
     */
    @Override
    protected void afterImport() {
        super.afterImport();
        MQMessagePublisherServiceHelper.publishClearDimMemberCache(MemberReader.findModelNumberById(modelId), "bcm_structofextend");
    }
}
