package kd.fi.bcm.formplugin.dimension.batchimp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import com.google.common.eventbus.Subscribe;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.event.AssoImportSuccessSubscriber;
import kd.fi.bcm.formplugin.dimension.batchimp.event.FailLogEvent;
import kd.fi.bcm.formplugin.dimension.batchimp.event.ImportEventHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.event.ImportFinishEvent;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.CommonPostImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.IPostImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.CachedImportResult;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.CachedStoreImpl;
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

/**
 * The import of a dimension's members from a file (the host's batch import). Row by row it finds
 * the member with the row's number and the parent, runs the row checks (the first refusal fails the
 * row), builds the member tree row (each dimension's import fills its own fields) and stores it
 * through PersistProxy, so that later rows see it; then the handlers run (parents are no leaves,
 * logs) and the new members are created in the cube. A dry run stores into a copy of the members
 * only: its result and a history record are kept in the app cache for the last-import comparison.
 */
public abstract class AbstractDimensionBatchImport extends BatchImportPlugin {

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

    protected List<IPostImportHandler> handlers;

    private Date importBeginTime;

    /** the history records of the dry runs, read by the last-import comparison list */
    private static final String HISTORY_KEY = "dim_import_ret" + 1 + "history" + "Content";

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
        ImportContextHolder.setDryRun(isDryRun);
        importBeginTime = new Date();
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
        validators.add(new MemberNumExistValidator());
        validators.add(new SupportValidator());
        validators.add(new ModelAndDimensionConsistentValidator());
        validators.add(new ParentNumberExistAndSetValidator());
        validators.add(new CheckFieldNullValidator());
        validators.add(new SystemMemberValidator());
        validators.add(new NonShareMemberValidator());
        validators.add(new LastLogicValidator());
        validators.add(new PropertyValueValidator());
        customizeValidators(context, validators);
        validators.sort((o1, o2) -> o2.getWeight() - o1.getWeight());
        handlers = new ArrayList<>(5);
        handlers.add(new CommonPostImportHandler(context));
        customizeHandlers(context, handlers);
    }

    /** Adds the dimension's own row checks. */
    protected void customizeValidators(DimensionImportContext context, List<IDimensionImportValidator> existingValidators) {
    }

    /** Adds the dimension's own work after rows are stored. */
    protected void customizeHandlers(DimensionImportContext context, List<IPostImportHandler> existingHandlers) {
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
        fillLongNumbers(bills);
        ImportContextHolder.setAllWaitingImportData(bills);
        ImportEventHelper.start(new AssoImportSuccessSubscriber(), new FailLogWriter(logger));
        List<ImportBillData> passed = new ArrayList<>(bills.size());
        List<ImportResultEntry> entries = new ArrayList<>(bills.size());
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
                ImportEventHelper.sendFinishEvent(new ImportFinishEvent(bill.getData().getString("number"),
                        ImportFinishEvent.ImportStatus.FAIL));
                continue;
            }
            entries.add(store(bill));
            passed.add(bill);
            ImportEventHelper.sendFinishEvent(new ImportFinishEvent(bill.getData().getString("number"),
                    ImportFinishEvent.ImportStatus.SUCCESS));
        }
        for (IPostImportHandler handler : handlers) {
            handler.handle(entries);
        }
        ApiResult result = new ApiResult();
        result.setSuccess(logger.getFailed() == 0);
        if (isDryRun || passed.isEmpty()) {
            return result;
        }
        if ("bcm_dimension".equals(dimension.getDynamicObjectType().getName())) {
            String cube = model.getString("number");
            String dimNumber = dimension.getString("number");
            for (ImportResultEntry entry : entries) {
                if (RowDataExtUtil.getExistingRecord(entry.getBill()).isPresent()) {
                    continue;
                }
                DynamicObject tree = entry.getMemberTree();
                DynamicObject parent = RowDataExtUtil.getParent(entry.getBill()).get();
                OlapServiceHelper.createMember(cube, dimNumber, tree.getString("number"),
                        Integer.parseInt(String.valueOf(tree.get("storagetype"))), parent.getString("number"));
            }
        }
        afterSaveBatch(passed, entries);
        return result;
    }

    /**
     * Gives each row the long number its member will have (below a stored parent, or below the row
     * of its parent in the same file), as the checks read it from the rows still waiting.
     */
    private static void fillLongNumbers(List<ImportBillData> bills) {
        Map<String, ImportBillData> byNumber = new HashMap<>(bills.size() * 2);
        for (ImportBillData bill : bills) {
            if (!ImportHelper.isShareType(bill.getData())) {
                byNumber.putIfAbsent(bill.getData().getString("number"), bill);
            }
        }
        for (ImportBillData bill : bills) {
            longNumberOf(bill, byNumber, new LinkedHashSet<>());
        }
    }

    private static String longNumberOf(ImportBillData bill, Map<String, ImportBillData> byNumber, Set<String> seen) {
        Map<String, Object> data = bill.getData();
        Object known = data.get("longnumber");
        String number = String.valueOf(data.get("number"));
        if ((known != null && !known.toString().isEmpty()) || !seen.add(number)) {
            return known == null ? null : known.toString();
        }
        String parentNumber = ImportHelper.getParentNumber(data);
        Optional<DynamicObject> parent = PersistProxy.instance.getNonShareMember(parentNumber, false);
        String parentLongNumber = parent.isPresent() ? parent.get().getString("longnumber")
                : byNumber.containsKey(parentNumber) ? longNumberOf(byNumber.get(parentNumber), byNumber, seen) : null;
        if (parentLongNumber != null) {
            data.put("longnumber", parentLongNumber + '!' + number);
        }
        return (String) data.get("longnumber");
    }

    /** Builds the row's member (tree row, and base member for a new stored one) and stores it. */
    private ImportResultEntry store(ImportBillData bill) {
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
            newMembNums.put(memberTreeDy.getString("number"), bill.getData().getString("name"));
        }
        assemMemberTree(bill, memberTreeDy, memberDy, isNew);
        PersistProxy.instance.batchSave(Collections.singletonList(new PersistEntry(memberTreeDy, memberDy, isNew)));
        return new ImportResultEntry(bill, memberTreeDy, isNew);
    }

    /**
     * After all rows: a dry run keeps what the dimension would hold (CachedImportResult under its
     * key) and a history record for the last-import comparison list; then the import is forgotten.
     */
    @Override
    protected void afterImport() {
        super.afterImport();
        if (isDryRun && model != null && dimension != null) {
            CachedImportResult result = new CachedImportResult(modelId, dimensionId, entityName, importBeginTime,
                    CachedStoreImpl.instance.listAllMembers(false));
            AppCacheServiceHelper.put(CachedImportResult.buildKey(modelId, dimensionId, entityName), result.serialize());
            Set<Map<String, String>> history = new LinkedHashSet<>(8);
            String cached = AppCacheServiceHelper.get(HISTORY_KEY);
            if (cached != null) {
                history.addAll(JacksonUtils.fromJson(cached, Set.class));
            }
            Map<String, String> record = new HashMap<>(8);
            record.put("modelId", String.valueOf(modelId));
            record.put("userId", String.valueOf(RequestContext.get().getCurrUserId()));
            record.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(importBeginTime));
            record.put("dimensionName", dimension.getString("name"));
            record.put("dimensionId", String.valueOf(dimensionId));
            String url = String.valueOf(ctx.getOption().get("Url"));
            record.put("fileName", url.substring(url.lastIndexOf('/') + 1));
            history.add(record);
            AppCacheServiceHelper.put(HISTORY_KEY, JacksonUtils.toJson(history));
        }
        CachedStoreImpl.instance.clear();
        ImportEventHelper.stop();
        AssoImportSuccessSubscriber.clear();
        ImportContextHolder.clear();
    }

    /** Shows the rows that fail after their checks (a member they wait for failed) in the import log. */
    private static class FailLogWriter {

        private final ImportLogger logger;

        FailLogWriter(ImportLogger logger) {
            this.logger = logger;
        }

        @Subscribe
        public void handle(FailLogEvent event) {
            logger.log(event.getBillData().getStartIndex(), event.getMessage()).fail();
        }
    }

    /** After a batch of rows was saved: the dimension's own follow-up work. */
    protected void afterSaveBatch(List<ImportBillData> importedBills, List<ImportResultEntry> resultEntries) {
    }

    /**
     * Finds the member the row updates (by number; for a shared row, the share under the row's
     * parent) and the row's parent (also kept in the row as extparent, with the row's long number),
     * and keeps them with the row.
     */
    private void prepare(ImportBillData bill) {
        Map<String, Object> data = bill.getData();
        String parentNumber = ImportHelper.getParentNumber(data);
        Optional<DynamicObject> parent = PersistProxy.instance.getNonShareMember(parentNumber, false);
        if (parent.isPresent()) {
            RowDataExtUtil.addExtObject(bill, parent.get(), RowDataExtUtil.PARENT);
            data.put("extparent", parent.get());
            data.put("longnumber", parent.get().getString("longnumber") + '!' + data.get("number"));
        }
        Optional<DynamicObject> existing = ImportHelper.isShareType(data)
                ? PersistProxy.instance.getEditableShareMember(String.valueOf(data.get("number")), parentNumber, null)
                : PersistProxy.instance.getNonShareMember(String.valueOf(data.get("number")), false);
        existing.ifPresent(x -> RowDataExtUtil.addExtObject(bill, x, RowDataExtUtil.EXISTING_RECORD));
        // the member id of the row: the stored member's, else a new one the checks can refer to
        RowDataExtUtil.getId(bill);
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
        return PersistProxy.instance.getNonShareMember(String.valueOf(number), false).orElse(null);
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
            memberTreeDy.set("dseq", PersistProxy.instance.getParentMaxSequence(parent.getLong("id")) + 1);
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
     * In consolidation, a dimension that opens views keeps with each member the view it is imported
     * in and the view it belongs to, as the view checks found them for the row.
     */
    protected void setCslAndBelongOfOpenView(ImportBillData bill, DynamicObject memberTreeDy) {
        if (!isCM || !DimensionUtils.isOpenDimView(dimensionId)) {
            return;
        }
        RowDataExtUtil.getCslScheme(bill).ifPresent(csl -> memberTreeDy.set("cslscheme", csl.getLong("id")));
        RowDataExtUtil.getBelongCslScheme(bill).ifPresent(csl -> memberTreeDy.set("belongscheme", csl.getLong("id")));
    }

    /**
     * Only stored members keep a shield setting (shielddim, from the row); the others have none.
     */
    protected void setShieldRuleProperty(DynamicObject memberTreeDy, ImportBillData bill, int storageType) {
        Object shield = bill.getData().get("shielddim");
        memberTreeDy.set("shielddim", String.valueOf(storageType).equals(StorageTypeEnum.STORAGE.index) && shield != null ? shield : null);
    }
}
