package kd.fi.bcm.formplugin.dimension.batchimp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.CheckFieldNullValidator;

/**
 * The import of a dimension's members from a file (the host's batch import). For each row it finds
 * the member with the row's number and the parent, runs the row checks (the first refusal fails the
 * row), builds the member tree row (each dimension's import fills its own fields), then saves the
 * rows, marks the parents as not leaves and creates the new members in the cube. A dry run only
 * checks.
 */
public abstract class AbstractDimensionBatchImport extends BatchImportPlugin {

    /** the member fields read for parents and existing members */
    private static final String MEMBER_FIELDS = "id,number,name,parent,level,longnumber,dseq,isleaf,storagetype,member,"
            + "issysmember,copyfrom,aggoprt,simplename,description";

    protected DynamicObject model;

    protected long modelId;

    protected DynamicObject dimension;

    protected long dimensionId;

    /** the view (consolidation scheme) imported into */
    protected long cslId;

    protected String appId;

    protected boolean isCM;

    protected boolean isModelManager;

    protected boolean isDryRun;

    /** numbers of the members the import creates, number -> name */
    protected Map<String, String> newMembNums = new HashMap<>(16);

    protected List<IDimensionImportValidator> validators;

    /** Fills a shared member's own fields from the stored member with this number. */
    public abstract void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber);

    /** Fills a shared member's fields that must agree with its stored member. */
    public abstract void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy);

    /** The entity of the dimension's base members, which the tree rows refer to. */
    public abstract String getMemberName();

    /**
     * Reads the import's settings: application, view, dry run, and whether the user manages the
     * model.
     */
    public void beforeImport() {
        Map<String, Object> option = ctx.getOption();
        appId = (String) option.get("ServiceAppId");
        isCM = ApplicationTypeEnum.CM.appnum.equals(appId);
        cslId = LongUtil.toLong(option.get("cslscheme"));
        isDryRun = Boolean.TRUE.equals(option.get("IsDryRunPattern")) || "true".equals(String.valueOf(option.get("IsDryRunPattern")));
    }

    /**
     * Resolves the model and dimension imported into, registers the import on this thread and
     * builds the row checks, the dimension's own ones included, highest weight first.
     */
    public void initImportContext() {
        if (Objects.isNull(model)) {
            model = getCurrentModel();
            if (Objects.isNull(model)) {
                throw new KDBizException(ImportMsgUtils.specificModelFirst());
            }
            modelId = model.getLong("id");
        }
        if (Objects.isNull(dimension)) {
            Long dimId = LongUtil.toLong(ctx.getOption().get("BcmDimensionId"));
            dimension = dimId == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension",
                    "id,number,name,membermodel", new QFilter("id", "=", dimId).toArray());
            if (Objects.isNull(dimension)) {
                throw new KDBizException(ImportMsgUtils.specificDimensionFirst());
            }
            dimensionId = dimension.getLong("id");
        }
        isModelManager = MemberPermHelper.isModelManager(modelId);
        DynamicObject cslScheme = cslId == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache("bcm_cslscheme",
                "id,number,name", new QFilter("id", "=", cslId).toArray());
        DimensionImportContext context = new DimensionImportContext(model, dimension, cslScheme, entityName,
                ImportHelper.getImportType(ctx), appId, isModelManager, newMembNums, null);
        ImportContextHolder.setImportContext(context);
        validators = new ArrayList<>(10);
        validators.add(new CheckFieldNullValidator());
        customizeValidators(context, validators);
        validators.sort((o1, o2) -> o2.getWeight() - o1.getWeight());
    }

    /** Adds the dimension's own row checks. */
    protected void customizeValidators(DimensionImportContext context, List<IDimensionImportValidator> existingValidators) {
    }

    protected DynamicObject getCurrentModel() {
        Long id = LongUtil.toLong(ctx.getOption().get("BcmModelId"));
        return id == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id,number,name,shownumber",
                new QFilter("id", "=", id).toArray());
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        if (validators == null) {
            beforeImport();
            if (validators == null) {
                initImportContext();
            }
        }
        List<ImportBillData> bills = new ArrayList<>(rowdatas);
        ImportHelper.numberCheck(bills, logger);
        List<ImportBillData> passed = new ArrayList<>(bills.size());
        for (ImportBillData bill : bills) {
            prepare(bill);
            Optional<String> refusal = Optional.empty();
            for (IDimensionImportValidator validator : validators) {
                refusal = validator.validate(bill);
                if (refusal.isPresent()) {
                    break;
                }
            }
            if (!refusal.isPresent()) {
                refusal = checkRow(bill);
            }
            if (refusal.isPresent()) {
                logger.log(bill.getStartIndex(), refusal.get()).fail();
            } else {
                passed.add(bill);
            }
        }
        ApiResult result = new ApiResult();
        result.setSuccess(logger.getFailed() == 0);
        if (isDryRun || passed.isEmpty()) {
            return result;
        }
        List<DynamicObject> members = new ArrayList<>(passed.size());
        List<DynamicObject> trees = new ArrayList<>(passed.size());
        List<ImportResultEntry> entries = new ArrayList<>(passed.size());
        Set<Long> parentIds = new HashSet<>(16);
        for (ImportBillData bill : passed) {
            Optional<DynamicObject> existing = RowDataExtUtil.getExistingRecord(bill);
            boolean isNew = !existing.isPresent();
            DynamicObject memberTreeDy = existing.orElseGet(() -> newMemberTree(bill));
            DynamicObject memberDy = null;
            if (isNew && !ImportHelper.isShareType(bill.getData())) {
                memberDy = BusinessDataServiceHelper.newDynamicObject(getMemberName());
                memberDy.set("id", memberTreeDy.get("id"));
                memberDy.set("number", memberTreeDy.get("number"));
                memberDy.set("name", bill.getData().get("name"));
                memberDy.set("model", modelId);
                members.add(memberDy);
                newMembNums.put(memberTreeDy.getString("number"), bill.getData().getString("name"));
            }
            assemMemberTree(bill, memberTreeDy, memberDy, isNew);
            trees.add(memberTreeDy);
            entries.add(new ImportResultEntry(bill, memberTreeDy, isNew));
            parentIds.add(RowDataExtUtil.getParent(bill).get().getLong("id"));
        }
        SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(trees.toArray(new DynamicObject[0]));
        for (Long parentId : parentIds) {
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, entityName);
            if (parent != null && parent.getBoolean("isleaf")) {
                parent.set("isleaf", false);
                SaveServiceHelper.save(new DynamicObject[]{parent});
            }
        }
        String cube = model.getString("number");
        String dimNumber = dimension.getString("number");
        for (DynamicObject tree : trees) {
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(tree.getLong("parent"), entityName);
            OlapServiceHelper.createMember(cube, dimNumber, tree.getString("number"),
                    Integer.parseInt(String.valueOf(tree.get("storagetype"))), parent == null ? null : parent.getString("number"));
        }
        afterSaveBatch(passed, entries);
        return result;
    }

    /** After a batch of rows was saved: the dimension's own follow-up work. */
    protected void afterSaveBatch(List<ImportBillData> importedBills, List<ImportResultEntry> resultEntries) {
    }

    /**
     * Finds the member the row updates (by number; for a shared row, the share under the row's
     * parent) and the row's parent, and keeps them with the row.
     */
    private void prepare(ImportBillData bill) {
        Map<String, Object> data = bill.getData();
        String parentNumber = ImportHelper.getParentNumber(data);
        QFilter scope = new QFilter("model", "=", modelId).and("dimension", "=", dimensionId);
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(entityName, MEMBER_FIELDS, new QFilter[]{scope.copy(),
                new QFilter("number", "=", parentNumber), new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index)});
        if (parent != null) {
            RowDataExtUtil.addExtObject(bill, parent, RowDataExtUtil.PARENT);
        }
        QFilter own = ImportHelper.isShareType(data)
                ? new QFilter("storagetype", "=", StorageTypeEnum.SHARE.index).and("parent.number", "=", parentNumber)
                : new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index);
        DynamicObject existing = BusinessDataServiceHelper.loadSingle(entityName, MEMBER_FIELDS, new QFilter[]{scope.copy(),
                new QFilter("number", "=", data.get("number")), own});
        if (existing != null) {
            RowDataExtUtil.addExtObject(bill, existing, RowDataExtUtil.EXISTING_RECORD);
        }
    }

    /**
     * What every row needs: an existing parent; a member to update unless new members are imported
     * (and none when only new ones are); for a shared row, its stored member.
     */
    private Optional<String> checkRow(ImportBillData bill) {
        if (!RowDataExtUtil.getParent(bill).isPresent()) {
            return Optional.of(ImportMsgUtils.notExistParentNumber());
        }
        boolean exists = RowDataExtUtil.getExistingRecord(bill).isPresent();
        ImportOperateType type = ImportHelper.getImportType(ctx);
        if (type == ImportOperateType.NEW && exists) {
            return Optional.of(ImportMsgUtils.existNumber());
        }
        if (type == ImportOperateType.OVERRIDE && !exists) {
            return Optional.of(ImportMsgUtils.notExistOverrideMember());
        }
        if (ImportHelper.isShareType(bill.getData()) && getStoredMember(bill.getData().get("number")) == null) {
            return Optional.of(ImportMsgUtils.sourceMemberNotExistOrNonShareType());
        }
        return Optional.empty();
    }

    private DynamicObject getStoredMember(Object number) {
        return BusinessDataServiceHelper.loadSingle(entityName, MEMBER_FIELDS, new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId),
                new QFilter("number", "=", number), new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index)});
    }

    private DynamicObject newMemberTree(ImportBillData bill) {
        DynamicObject memberTreeDy = BusinessDataServiceHelper.newDynamicObject(entityName);
        memberTreeDy.set("id", RowDataExtUtil.getId(bill));
        memberTreeDy.set("number", bill.getData().get("number"));
        memberTreeDy.set("model", modelId);
        memberTreeDy.set("dimension", dimensionId);
        memberTreeDy.set("isleaf", true);
        memberTreeDy.set("issysmember", 2);
        return memberTreeDy;
    }

    /**
     * Places the member under the row's parent (level, long number, order) and fills its fields: a
     * shared member from its stored member, another from the row; then the shield setting and the
     * defined property values.
     */
    public void assemMemberTree(ImportBillData bill, DynamicObject memberTreeDy, DynamicObject memberDy, boolean isNew) {
        Map<String, Object> data = bill.getData();
        if (memberDy != null) {
            memberTreeDy.set("member", memberDy);
        }
        if (data.get("name") != null) {
            memberTreeDy.set("name", data.get("name"));
        }
        DynamicObject parent = RowDataExtUtil.getParent(bill).get();
        memberTreeDy.set("parent", parent.getLong("id"));
        memberTreeDy.set("level", parent.getInt("level") + 1);
        memberTreeDy.set("longnumber", parent.getString("longnumber") + '!' + data.get("number"));
        if (isNew) {
            int maxSeq = 0;
            for (DynamicObject child : QueryServiceHelper.query(entityName, "dseq",
                    new QFilter[]{new QFilter("parent", "=", parent.getLong("id"))})) {
                maxSeq = Math.max(maxSeq, child.getInt("dseq"));
            }
            memberTreeDy.set("dseq", maxSeq + 1);
        }
        int storageType = data.get("storagetype") == null ? Integer.parseInt(StorageTypeEnum.STORAGE.index)
                : Integer.parseInt(data.get("storagetype").toString());
        memberTreeDy.set("storagetype", String.valueOf(storageType));
        if (ImportHelper.isShareType(data)) {
            DynamicObject stored = getStoredMember(data.get("number"));
            if (stored != null) {
                memberTreeDy.set("copyfrom", stored.getLong("id"));
                memberTreeDy.set("member", stored.get("member"));
                memberTreeDy.set("name", stored.get("name"));
                assemBySpecialExcelForShareMember(stored, memberTreeDy);
            }
            assemByBaseMember(memberTreeDy, (String) data.get("number"));
        } else {
            assemBySpecialExcel(bill, memberTreeDy);
        }
        setShieldRuleProperty(memberTreeDy, bill, storageType);
        for (Map.Entry<String, Pair<Integer, Long>> prop : RowDataExtUtil.getDefinedProps(bill).entrySet()) {
            memberTreeDy.set("dpropertyid" + prop.getValue().p1, prop.getValue().p2);
        }
    }

    /**
     * The fields every dimension's member takes from the row when given: aggregation, short name
     * and description.
     */
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        Map<String, Object> data = bill.getData();
        for (String field : new String[]{"aggoprt", "simplename", "description"}) {
            if (data.get(field) != null) {
                memberTreeDy.set(field, data.get(field));
            }
        }
    }

    /**
     * The associated storage member found for the row, if any.
     */
    protected void setAssoValue(ImportBillData bill, DynamicObject memberTreeDy) {
        RowDataExtUtil.getAssoDy(bill).ifPresent(asso -> memberTreeDy.set("assostoremem", asso));
    }

    /**
     * Only stored members keep a shield setting (shielddim, from the row); the others have none.
     */
    protected void setShieldRuleProperty(DynamicObject memberTreeDy, ImportBillData bill, int storageType) {
        Object shield = bill.getData().get("shielddim");
        memberTreeDy.set("shielddim", String.valueOf(storageType).equals(StorageTypeEnum.STORAGE.index) && shield != null ? shield : null);
    }
}
