/*
 * Records, per entity and globally, which new primary key each exported record's old key became,
 * and answers lookups in both directions. putAll fills the per-entity BiMap and the global BiMap
 * under the instance lock. getNewPK redirects entities replaced through EntityGroup to their
 * replacer before looking up. It can reject a missing new key when the setting
 * fi.bcm.modeltransfer.enablepkvalidate is true. getOldPK looks up old keys through the inverse
 * maps.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 实体记录主键交换器，维护新旧主键的映射。
 */
public class PKExchanger {
  private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(PKExchanger.class);
  // 不校验新主键是否存在的实体白名单
  private static final Set<EntityName> whiteEntityNames = new HashSet<>(Arrays.asList(
      new EntityName("bcm_entitymember"),
      new EntityName("bcm_accountmember"),
      new EntityName("bcm_scenemember"),
      new EntityName("bcm_fymember"),
      new EntityName("bcm_periodmember"),
      new EntityName("bcm_processmember"),
      new EntityName("bcm_currencymember"),
      new EntityName("bcm_audittrialmember"),
      new EntityName("bcm_changetypemember"),
      new EntityName("bcm_intercompanymember"),
      new EntityName("bcm_rulemember"),
      new EntityName("bcm_eb_versionmember"),
      new EntityName("bcm_datasortmember"),
      new EntityName("bcm_rulemembertree"),
      new EntityName("bcm_userdefinedmember"),
      new EntityName("bcm_audittrialmember")));

  /**
   * Read once per instance and false by default, so unless the setting is true a missing new key
   * is returned as is.
   */
  private boolean isForcePKExchangerValidate = Boolean.parseBoolean(ConfigurationUtil.getString("fi.bcm.modeltransfer.enablepkvalidate", "false"));

  // 按实体存储的旧主键 -> 新主键映射，以及不分实体的全局映射
  private Map<EntityName, BiMap<String, String>> entityPkMap = new HashMap<>(128);
  /**
   * Both maps are BiMaps, so putAll throws IllegalArgumentException when a new key is already
   * bound to a different old key, either in that entity's map or, across all entities, in the
   * global map.
   */
  private BiMap<String, String> globalPKMap = HashBiMap.create();

  public void putAll(EntityName entityName, Map<String, String> oldNewPkMap) {
    synchronized (this) {
      BiMap<String, String> dataMap = entityPkMap.computeIfAbsent(entityName, k -> HashBiMap.create());
      dataMap.putAll(oldNewPkMap);
      globalPKMap.putAll(oldNewPkMap);
    }
  }

  // 获取旧主键对应的新主键
  public Object getNewPK(RecordLocator sourceRecordLocator, Optional<EntityName> entityRestricted, String oldPK, boolean isForceNotNull) {
    // Empty and "0" old keys pass through unchanged, so unset references stay unset.
    if (StringUtils.isEmpty(oldPK) || oldPK.equals("0")) {
      return oldPK;
    }

    // Stays as Integer 0 when the entity has no map, and the validation below treats that as
    // missing.
    Object newPk = 0;
    if (entityRestricted.isPresent()) {
      String mainEntityName = entityRestricted.get().getMainEntityName();
      // A replaced entity is looked up under its replacer's name, with the entry name kept for
      // bill entries.
      if (EntityGroup.isSalveEntity(mainEntityName)) {
        String replacer = EntityGroup.getEntityReplacer(mainEntityName);
        if(entityRestricted.get().isBillEntry()) {
          entityRestricted = Optional.of(new EntityName(replacer,entityRestricted.get().getEntryName()));
        } else {
          entityRestricted = Optional.of(new EntityName(replacer));
        }
      }
      BiMap<String, String> dataMap = entityPkMap.get(entityRestricted.get());
      if (Objects.nonNull(dataMap)) {
        newPk = dataMap.get(oldPK);
      } else {
        // Used only for the debug message below; the result stays 0.
        BasedataProp basedataProp = (BasedataProp) EntityPropertyParseHelper.getReferComplexPropMap(BusinessDataServiceHelper.newDynamicObject("bcm_templateentity").getDynamicObjectType()).get("templatecatalog_id");
        String entityName = sourceRecordLocator.getEntityName().getMainEntityName() + "-------" + sourceRecordLocator.getEntityName().getEntryName() ;
        LOG.debug("the dataMap is null, the entity = " + entityName + "; the pkEntity = " + entityRestricted.get() + "; the baseEntityId = " + basedataProp.getBaseEntityId());
      }
    } else {
      // 未限定实体时从全局映射获取
      newPk = globalPKMap.get(oldPK);
    }
    // 有旧主键就应该有新主键，结果不存在或为0时做校验
    boolean isNewPkIneffective = Objects.isNull(newPk) || StringUtils.isEmpty(newPk.toString()) || "0".equals(newPk.toString());
    // Throwing needs the setting to be true, an entity restriction and an entity outside the
    // whitelist; e.g. old key 12 with no mapping for such an entity throws, naming the source
    // record through RecordLocator.
    if (isNewPkIneffective && isForcePKExchangerValidate && entityRestricted.isPresent() && !whiteEntityNames.contains(entityRestricted.get())) {
      throw new IllegalStateException(String.format(ResManager.loadKDString("主键交换逻辑错误，记录 “%1$s ”不存在旧主键“%2$s”对应的新主键。",
              "PKExchanger_0", "fi-bcm-formplugin", new Object[0]), sourceRecordLocator, oldPK));
    }

    return newPk;
  }

  public String getOldPK(Optional<EntityName> entityRestricted, String newPK, boolean isForceNotNull) {
    String oldPK = null;
    if (entityRestricted.isPresent()) {
      BiMap<String, String> dataMap = entityPkMap.get(entityRestricted.get());
      if (Objects.nonNull(dataMap)) {
        // No replacer redirect happens here; the restricted entity's own map is inverted, and a
        // missing map or key leaves null, which throws only when isForceNotNull is true.
        oldPK = dataMap.inverse().get(newPK);
      }
    } else {
      oldPK = globalPKMap.inverse().get(newPK);
    }

    if (Objects.isNull(oldPK) && isForceNotNull) {
      throw new IllegalStateException(String.format(
              ResManager.loadKDString("主键交换逻辑错误，不存在新主键“%1$s”%2$s对应的旧主键。",
                      "PKExchanger_1", "fi-bcm-formplugin", new Object[0]), newPK, entityRestricted));
    }

    return oldPK;
  }

  /**
   * Returns the live map, so callers see and can change the stored mappings.
   */
  public Map<EntityName, BiMap<String, String>> getEntityPkMap() {
    return this.entityPkMap;
  }


}
