/*
 * Rewrites the records of one imported entity (a bill, or one of its entry tables) so they fit the
 * target model, then saves them. exchangePk returns an old-to-new primary key map. updatePk puts
 * the new keys on the rows through the shared PKExchanger. updateEntityReferPK maps each row's key
 * back to its original key, then looks up the new id of every referenced record.
 * updateEntityNonPKProps stamps the create and modify dates, and saveData writes the rows in
 * batches. updateEntityReferPK and replaceMemberIdProp treat the row key as already new, so
 * updatePk must run before them; subclasses adjust behaviour through the protected hooks.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.UserProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Base input component whose methods act on every row of billOrEntries; saveData and
 * updateEntityReferPK take the object type from the first row.
 */
public class CommonBillInputComponent {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(CommonBillInputComponent.class);
    protected final TransferContext transferContext;
    protected final EntityName entityName;
    protected final PKExchanger pkExchanger;
    /**
     * Rows of the single entity named by entityName, rewritten in place and then saved;
     * updateEntityReferPK needs at least one row because it reads the first element.
     */
    protected final List<DynamicObjWrap> billOrEntries;
    /**
     * Metadata type of the main entity, or of its entry when entityName names a bill entry;
     * primary key and property lookups below use this type.
     */
    protected DynamicObjectType entityType;
    /**
     * Turns a null or empty-string lookup result into Integer 0 and passes any other value through
     * unchanged: null gives 0, "" gives 0, 123L stays 123L.
     */
    protected Function<Object, Object> defaultIdConverter = x -> {
        return (Objects.isNull(x) || StringUtils.isEmpty(x.toString())) ? Integer.valueOf(0) : x;
    };

    public CommonBillInputComponent(TransferContext transferContext,
                                    EntityName entityName,
                                    PKExchanger pkExchanger,
                                    List<DynamicObjWrap> billOrEntries) {
        this.transferContext = transferContext;
        this.entityName = entityName;
        this.pkExchanger = pkExchanger;
        this.billOrEntries = billOrEntries;
        // Starts from the main entity's type; for a bill entry this is replaced by the entry's
        // type from the main entity's entity map.
        this.entityType = EntityMetadataCache.getDataEntityType(entityName.getMainEntityName());
        if (entityName.isBillEntry()) {
            this.entityType = ((MainEntityType) entityType).getAllEntities()
                    .get(entityName.getEntryName());
        }

    }

    /**
     * Default ordering value of 0, which subclasses may override.
     */
    public int getSaveOrder() {
        return 0;
    }


    public Map<String, String> exchangePk(Set<String> oldPks) {
        // Null or empty input gives an empty map; otherwise exactly one fresh id is generated per
        // old key.
        if (CollectionUtils.isEmpty(oldPks)) {
            return Collections.emptyMap();
        }
        ISimpleProperty pkProperty = this.entityType.getPrimaryKey();
        List<Object> newPks;
        Class<?> pkPropType = pkProperty.getPropertyType();
        // A key property that is neither primitive nor Long gets generated string ids; a primitive
        // or Long key gets global long ids.
        if (!pkPropType.isPrimitive() && pkPropType != Long.class) {
            newPks = Arrays.asList(GlobalIdUtil.genStringIds(oldPks.size()));
        } else {
            newPks = Arrays.stream(GlobalIdUtil.genGlobalLongIds(oldPks.size())).boxed().collect(Collectors.toList());
        }
        Map<String, String> oldNewPkMap = new HashMap<>(oldPks.size());
        // Old keys are sorted as strings before pairing, so the i-th smallest old key gets the
        // i-th generated id; for old keys "9" and "10" the order is "10", then "9".
        List<String> sortedOldPks = oldPks.stream().sorted().collect(Collectors.toList());
        Object[] oldPkData = new ArrayList<>(sortedOldPks).toArray(new Object[sortedOldPks.size()]);
        for (int i = 0; i < oldPkData.length; i++) {
            Object oldPk = oldPkData[i];
            Object newPk = newPks.get(i);
            oldNewPkMap.put(oldPk.toString(), newPk.toString());
        }
        // System variable ids are added after the generated pairs, so a variable id that was also
        // an old key ends up mapped to itself.
        addDimVarPair(oldNewPkMap);
        return oldNewPkMap;
    }

    // 补上旧新 变量id映射
    private void addDimVarPair(Map<String, String> oldNewPkMap) {
        Set<String> dimSigns = Arrays.stream(SysDimensionEnum.values())
                .map(x -> x.getMemberTreemodel())
                .collect(Collectors.toSet());
        // Applies only to the main entity, never to an entry, and only when its name equals the
        // member tree model of some system dimension.
        if (!entityName.isBillEntry() && dimSigns.contains(entityName.getMainEntityName())) {
            Map<String, String> dimVarId2Id = Arrays.stream(SystemVarsEnum.values())
                    .map(x -> x.getId())
                    .collect(Collectors.toMap(k -> k, v -> v, (k, v) -> k));
            oldNewPkMap.putAll(dimVarId2Id);
        }
    }

    /**
     * Replaces each row's primary key with the new key the PKExchanger holds for the old one,
     * located by entity, key property name and old key value; every row must carry a non-null key
     * because its string form is used.
     */
    public void updatePk() {
        ISimpleProperty pkProperty = this.entityType.getPrimaryKey();
        iteratorBatchProcess(e -> {
            Object oldPk = e.get(pkProperty);
            Object newPk = this.pkExchanger.getNewPK(new RecordLocator(this.entityName, pkProperty.getName(), oldPk), Optional.of(this.entityName), oldPk.toString(), true);
            e.set(pkProperty, newPk);
        });
    }


    public void updateEntityReferPK() {
        // Reference property names mapped to their metadata; only names that are also properties
        // of the row type are processed.
        Map<String, IDataEntityProperty> referPropMap = EntityPropertyParseHelper.getReferComplexPropMap(this.entityType);
        // Reads the row type from the first row, so this method needs a non-empty list.
        DynamicObjectType currentEntityType = this.billOrEntries.get(0).getValue().getDynamicObjectType();
        ISimpleProperty pkProp = currentEntityType.getPrimaryKey();
        Set<String> exchangeSimpleProps = currentEntityType.getProperties()
                .stream()
                .map(x -> x.getName())
                .collect(Collectors.toSet());
        exchangeSimpleProps.retainAll(referPropMap.keySet());
        // Names added here are added after the intersection above, so they are processed even when
        // the reference map has no entry for them.
        addExtraFields(exchangeSimpleProps);
        long curUserId = RequestContext.get().getCurrUserId();
        iteratorBatchProcess(x -> {
            Object newPk = x.get(pkProp);
            // The row key was already replaced by updatePk, so it is mapped back to the original
            // key; the reference lookups below are located by that original key.
            String originPk = this.pkExchanger.getOldPK(Optional.of(this.entityName), newPk.toString(), true);
            for (String referIdProp : exchangeSimpleProps) {
                Object oldPk = x.get(referIdProp);
                // Null, 0L and empty-string references are left unchanged.
                if (Objects.isNull(oldPk)
                        || (oldPk instanceof Long && ((Long) oldPk).longValue() == 0L)
                        || (oldPk instanceof String && StringUtils.isEmpty(oldPk.toString()))) {
                    continue;
                }
                IDataEntityProperty basedataProp = getDataEntityProperty(referIdProp, referPropMap);
                String propEntityName = getEntityName(x, referIdProp, basedataProp);
                // The subclass hook is tried first; the generic branches below run only when it
                // returns false.
                boolean isProcessed = updateEntityReferPK(entityName, x, originPk, referIdProp, basedataProp, propEntityName);

                // A reference that matches none of the branches below keeps its old value.
                if (!isProcessed) {
                    // References to bcm_ and epbs_ entities are remapped to the new id of the
                    // referenced record.
                    if (propEntityName.startsWith("bcm_") || propEntityName.startsWith("epbs_")) {
                        // menu_id on bcm_guidemenu rows is kept as is.
                        if ("bcm_guidemenu".equals(this.entityName.getMainEntityName()) && "menu_id".equals(referIdProp)) {
                            continue;
                        }
                        // For an epbs_ entity, model_id is looked up under bcm_model, and the
                        // locator uses the reference value itself instead of the row's original
                        // key.
                        if (propEntityName.startsWith("epbs_") && referIdProp.equals("model_id")) {
                            x.set(referIdProp, pkExchanger.getNewPK(new RecordLocator(this.entityName, referIdProp, x.get(referIdProp).toString()),
                                    Optional.of(new EntityName("bcm_model")), x.get(referIdProp).toString(), true));
                            continue;
                        }
                        Object newPK = pkExchanger.getNewPK(new RecordLocator(this.entityName, referIdProp, originPk),
                                Optional.of(new EntityName(propEntityName)), x.get(referIdProp).toString(), true);
                        // When a bcm_dimension reference has no new id (null, empty or "0"), the
                        // value is looked up again under bcm_dimension_ext and that result is
                        // stored instead.
                        if (propEntityName.equals("bcm_dimension") && (Objects.isNull(newPK) || StringUtils.isEmpty(newPK.toString()) || "0".equals(newPK.toString()))) {
                            x.set(referIdProp, pkExchanger.getNewPK(new RecordLocator(this.entityName, referIdProp, originPk),
                                    Optional.of(new EntityName("bcm_dimension_ext")), x.get(referIdProp).toString(), true));
                            continue;
                        }
                        // Otherwise the reference gets the new id found under its own entity.
                        x.set(referIdProp, pkExchanger.getNewPK(new RecordLocator(this.entityName, referIdProp, originPk),
                                Optional.of(new EntityName(propEntityName)), x.get(referIdProp).toString(), true));
                    } else if (basedataProp instanceof UserProp) {
                        // User-typed properties take this branch before any entity-name check, so
                        // a UserProp never reaches the bos_user case below; on a local copy, user
                        // fields other than creator and modifier keep their value.
                        if ((basedataProp instanceof CreaterProp) || (basedataProp instanceof ModifierProp)) {
                            // creator and modifier are always replaced with the current user
                            x.set(referIdProp, curUserId);
                        } else if (this.transferContext.getTransferType() != ModelTransferType.LOCAL_COPY) {
                            // if not for local copy, replace the property of user to current user
                            x.set(referIdProp, curUserId);
                        }
                    } else if ("bos_org".equals(propEntityName) && ((Long) oldPk).longValue() == 100000) {
                        // don't need to replace the property value
                        continue;
                    } else if ("bos_user".equals(propEntityName)) {
                        // replace the property of user to current user
                        if (this.transferContext.getTransferType() == ModelTransferType.LOCAL_COPY) {
                            // On a local copy a bos_user reference keeps its old value.
                            continue;
                        }
                        x.set(referIdProp, curUserId);
                    }
                }

            }

        });
    }

    /**
     * need to implement by subclass
     *
     * @return true if the reference property has been handled
     */
    protected boolean updateEntityReferPK(EntityName curEntityName, DynamicObject dynamicObject, String dyOriginPk,
                                          String referIdPropName, IDataEntityProperty basedataProp, String propEntityName) {
        // Returning false sends every reference through the generic branches of the caller.
        return false;
    }


    /**
     * Only simple, database-backed properties are considered; of these, the creation-date and
     * modification-date properties are set to the current time on every row.
     */
    public void updateEntityNonPKProps() {
        List<ISimpleProperty> simpleProps = this.entityType.getProperties()
                .stream()
                .filter(x -> x instanceof ISimpleProperty
                        && !x.isDbIgnore())
                .map(x -> (ISimpleProperty) x).collect(Collectors.toList());
        List<ISimpleProperty> dateProps = simpleProps
                .stream()
                .filter(x -> (x instanceof CreateDateProp) || (x instanceof ModifyDateProp))
                .collect(Collectors.toList());
        // A new Date is created for each property on each row, so the stamped times can differ
        // slightly between rows.
        iteratorBatchProcess(entity -> dateProps.forEach(dp -> entity.set(dp, new Date())));
    }

    /**
     * Subclasses can return false to make saveData do nothing.
     */
    protected boolean isRequireSave() {
        return true;
    }

    public void saveData() {
        if (!isRequireSave()) {
            return;
        }
        if (this.billOrEntries.isEmpty()) {
            return;
        }
        OperateOption op = OperateOption.create();
        // do not update modify date
        op.setVariableValue("updateModifyDate", "false");
        // Every batch is written with the first row's object type.
        DynamicObjectType objectType = this.billOrEntries.get(0).getValue().getDynamicObjectType();
        // Rows are saved in batches of 2000. A failed batch is logged and its error is passed on
        // to the caller, so the remaining batches are not saved.
        BatchProcessHelper.batchConsume(this.billOrEntries, 2000, (List<DynamicObjWrap> list) -> {
            DynamicObject[] savedDys = list.stream().map(x -> x.getValue()).toArray(DynamicObject[]::new);
            try {
                BusinessDataWriter.save(objectType, savedDys, op);
            } catch (Exception e) {
                LOG.error("model_transfer_save_failed" + " on " + objectType.getName() + " on " + e.getMessage(), e);
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
        });
    }

    /**
     * Applies the consumer to each row's DynamicObject in list order, in the calling thread.
     */
    protected void iteratorBatchProcess(Consumer<DynamicObject> updateFieldFunc) {
        this.billOrEntries.stream().map(x -> x.getValue()).forEach(x -> updateFieldFunc.accept(x));
    }

    /**
     * Maps a member id field to its new id, locating the record by the row's original key with no
     * entity hint; values that are empty, "0" or "-1" are left unchanged, and a null or empty
     * lookup result is stored as 0.
     */
    protected void replaceMemberIdProp(DynamicObject dynamicObject, String memberIdPropName) {
        ISimpleProperty pkProperty = this.entityType.getPrimaryKey();
        IDataEntityProperty memberIdProp = this.entityType.getProperties().get(memberIdPropName);
        Object newPk = dynamicObject.get(pkProperty);
        String originPk = this.pkExchanger.getOldPK(Optional.of(this.entityName), newPk.toString(), true);
        String memberIdValue = dynamicObject.getString(memberIdProp);
        if (StringUtils.isEmpty(memberIdValue) || memberIdValue.equals("0") || memberIdValue.equals("-1")) {
            return;
        }
        RecordLocator recordLocator = new RecordLocator(this.entityName, pkProperty.getName(), originPk);
        Object newMemberIdValue = this.pkExchanger.getNewPK(recordLocator, Optional.empty(), memberIdValue, true);
        dynamicObject.set(memberIdProp, defaultIdConverter.apply(newMemberIdValue));
    }

    /**
     * Maps a member id whose entity depends on the dimension id in dimField: a nonzero property id
     * read from dpropertyFiled selects bcm_definedpropertyvalue, otherwise the dimension's
     * membermodel is used.
     */
    protected void replaceMemberIdProp2(DynamicObject dynamicObject, String memberIdPropName, String dimField, String dpropertyFiled) {
        ISimpleProperty pkProperty = this.entityType.getPrimaryKey();
        IDataEntityProperty memberIdProp = this.entityType.getProperties().get(memberIdPropName);
        Object newPk = dynamicObject.get(pkProperty);
        String memberIdValue = dynamicObject.getString(memberIdProp);
        if (StringUtils.isEmpty(memberIdValue) || memberIdValue.equals("0") || memberIdValue.equals("-1")) {
            return;
        }
        long filterdimension = dynamicObject.getLong(dimField);
        DynamicObject dimDy = getDimDyById(filterdimension);
        long filtermemproperty_id = 0l;
        if (kd.bos.util.StringUtils.isNotEmpty(dpropertyFiled)) {
            filtermemproperty_id = dynamicObject.getLong(dpropertyFiled);
        }
        // Stays 0L when no dimension row is found, which forces the bcm_definedpropertyvalue
        // lookup below.
        Object newMemId = 0L;
        EntityName entityName = null;
        if (dimDy != null) {
            if (filtermemproperty_id != 0) {
                entityName = new EntityName("bcm_definedpropertyvalue");
            } else {
                String membermodel = dimDy.getString("membermodel");
                entityName = new EntityName(membermodel);
            }
            // Unlike replaceMemberIdProp, the locator here is built from the row's current key.
            RecordLocator recordLocator = new RecordLocator(entityName, pkProperty.getName(), newPk);
            newMemId = this.pkExchanger.getNewPK(recordLocator, Optional.of(entityName), memberIdValue, false);
        }
        // Example: if the membermodel lookup returns null or "0", the id is looked up again under
        // bcm_definedpropertyvalue; if that also returns null, defaultIdConverter stores 0.
        if(Objects.isNull(newMemId)||"0".equals(newMemId.toString())){
            EntityName entityNamePro = new EntityName("bcm_definedpropertyvalue");
            RecordLocator recordLocator = new RecordLocator(entityNamePro, pkProperty.getName(), newPk);
            newMemId = this.pkExchanger.getNewPK(recordLocator, Optional.of(entityNamePro), memberIdValue, false);
        }

        dynamicObject.set(memberIdProp, defaultIdConverter.apply(newMemId));

    }

    private DynamicObject getDimDyById(long filterdimension) {
        // Uses ThreadCache with a key built from the target model show number and the dimension
        // id; on a miss it queries id and membermodel from bcm_dimension.
        return (DynamicObject)ThreadCache.get("model_import" + this.transferContext.getTargetModelShowNumber() + filterdimension, () -> {
            QFilter qf = new QFilter("id", "=", filterdimension);
            return QueryServiceHelper.queryOne("bcm_dimension", "id, membermodel", qf.toArray());
        });

    }

    public TransferContext getTransferContext() {
        return transferContext;
    }

    public EntityName getEntityName() {
        return entityName;
    }

    public PKExchanger getPkExchanger() {
        return pkExchanger;
    }

    public List<DynamicObjWrap> getBillOrEntries() {
        return billOrEntries;
    }

    public DynamicObjectType getEntityType() {
        return entityType;
    }

    /**
     * Overridable lookup of the metadata for a reference property name.
     */
    protected IDataEntityProperty getDataEntityProperty(String referIdProp, Map<String, IDataEntityProperty> referPropMap) {
        return referPropMap.get(referIdProp);
    }

    protected String getEntityName(DynamicObject dynamicObject, String referIdProp, IDataEntityProperty basedataProp) {
        // An item-class property reads its target entity from the row's type field, so the target
        // can vary per row; any other property is cast to BasedataProp and yields its base entity
        // id.
        if (basedataProp instanceof ItemClassProp) {
            return dynamicObject.getString(((ItemClassProp) basedataProp).getTypePropName());
        }
        return ((BasedataProp) basedataProp).getBaseEntityId();
    }

    /**
     * Hook for subclasses to add property names to the set processed by updateEntityReferPK; the
     * default adds none.
     */
    protected void addExtraFields(Set<String> exchangeSimpleProps) {

    }

}
