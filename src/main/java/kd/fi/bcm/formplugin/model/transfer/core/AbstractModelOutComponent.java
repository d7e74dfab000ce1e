/*
 * Collects, for one model export, the primary keys of the records to export, grouped by entity and
 * bill entry. The constructor resolves the main entity from the subclass's TransferComponent
 * annotation. parseExportEntityRecords loads header keys for each related entity, filtered by the
 * context's model and dimension ids, and merges in any keys a subclass adds. It then works through
 * a queue of parse tasks that drop null, zero and already seen keys and spawn one task per bill
 * entry of each header. The quickLoad helpers fetch keys of an entity by a filter property in
 * batches.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.computing.util.BatchProcessHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 模型导出组件抽象类。
 * <p>
 * 该类的目的是对外导处理实现基础功能的支持。
 */
public abstract class AbstractModelOutComponent implements IModelOutputComponent {

  protected static final Log LOG = LogFactory.getLog(AbstractModelOutComponent.class);
  protected static final List<String> bigEntity = Collections.unmodifiableList(Arrays.asList("bcm_reportentity_search", "bcm_reportlistentity"));


  protected final TransferContext context;  // 传递上下文
  protected final EntityType rootEntityType; // 当前组件主实体类型


  protected AbstractModelOutComponent(TransferContext context) {
    this.context = context;
    TransferComponent componentInfo = getClass().getAnnotation(TransferComponent.class);
    if (Objects.isNull(componentInfo)) {
      throw new IllegalStateException(String.format("class: %s not annotated with %s.", getClass(), TransferComponent.class));
    }
    this.rootEntityType = EntityMetadataCache.getDataEntityType(componentInfo.entityNumber());
  }


  // 不要求带模型字段的实体，不按模型直接查询
  protected static final List<String> nonModelEntity = Arrays.asList("bcm_aggshieldruledis", "bcm_extmodelfield", "bcm_extmodeldim",
          "bcm_extenddata", "bcm_extenddata_bus", "bcm_invsheetacclayout",
          "bcm_flowtask", "bcm_extenddata_inv", "bcm_rateplanscenes",
          "bcm_templanguage");
  /**
   * For these two entities the scene dimension is filtered through the field scenario, while for
   * the two in filterChks it goes through the field scene (see setFiltersOfBigTable).
   */
  protected static final List<String> filterRpts = Lists.newArrayList("bcm_rptadjust", "bcm_rptadjustdata");
  protected static final List<String> filterChks = Lists.newArrayList("bcm_checkrecord", "bcm_checkrecordsum");

  /**
   * 解析组件所有关联实体的业务数据，返回实体与本次导出业务数据主键的映射Map。
   */
  @Override
  public Map<EntityName, Set<Object>> parseExportEntityRecords(Set<Object> filterPks) {
    // 待解析的实体主键任务队列
    Queue<EntityPkParseTask> parseTaskQueue = new LinkedList<>();
    // Keys for each header entity named by listRelativeMainEntityNames; the map is a fresh
    // HashMap, so the extras can be merged into it below.
    Map<EntityName, Set<Object>> basicEntityPks = fetchBasicEntityPks();// 获取模型基础实体关联的主表主键数据
    // 填充额外实体主键集合
    Map<EntityName, Set<Object>> extraEntityPks = fillExtraEntityPks(filterPks, basicEntityPks);
    // An extra set for an entity that is already present replaces the basic set rather than being
    // unioned with it.
    basicEntityPks.putAll(extraEntityPks);
    // 为有主键的实体生成解析任务
    basicEntityPks.entrySet().stream().filter(x -> !x.getValue().isEmpty()).forEach((e) -> parseTaskQueue.add(new EntityPkParseTask(e.getKey(), e.getValue(), null)));
    // 已处理的主键，作为后续任务的排除基数
    Map<EntityName, Set<Object>> processedPks = new HashMap<>(8);
    // Each task is first reduced against the keys already recorded for its entity, so every key is
    // recorded once; e.g. with A already at {1,2}, a new A task {0,2,3} shrinks to {3} and A
    // becomes {1,2,3}. The loop ends because entry tasks spawn nothing and tasks reduced to
    // nothing are skipped.
    while (!parseTaskQueue.isEmpty()) {
      EntityPkParseTask curTask = parseTaskQueue.poll();
      curTask.reduce(processedPks.get(curTask.getEntityName()));
      if (curTask.isBlank()) {
        continue;
      }
      // Only header tasks spawn entry tasks, so spawning goes a single level deep.
      if (!curTask.isBillEntry()) {
        // 为单据头实体生成其所有单据体的解析任务
        List<EntityPkParseTask> entryTasks = this.spawnEntryTasks(curTask);
        entryTasks.forEach(x -> LOG.info("model_transfer_spawn_entry_task:" + x.toString()));
        parseTaskQueue.addAll(entryTasks);
      }
      // The first set recorded for an entity is the task's own set, and later tasks for that
      // entity are added into it, so every set handed in must be mutable; reduce also edits task
      // sets in place.
      if (!processedPks.containsKey(curTask.getEntityName())) {
        processedPks.put(curTask.getEntityName(), curTask.getPks());
        continue;
      }
      processedPks.get(curTask.getEntityName()).addAll(curTask.getPks());
    }
    return processedPks;
  }

  /**
   * 根据现有任务关联的业务实体，生成此单据业务实体所有单据体实体的解析任务集合。
   */
  private List<EntityPkParseTask> spawnEntryTasks(EntityPkParseTask entityPkParseTask) {
    String mainEntityName = entityPkParseTask.getEntityName().getMainEntityName();
    // Entities whose names start with neither bcm_ nor epbs_ get no entry tasks.
    if (entityPkParseTask.isBlank() || (!mainEntityName.startsWith("bcm_") && !mainEntityName.startsWith("epbs_"))) {
      return Collections.EMPTY_LIST;
    }
    Map<String, EntityType> subEntrys = EntityMetadataCache.getDataEntityType(mainEntityName).getAllEntities();
    // The map from getAllEntities also lists the header under its own name, which is filtered out;
    // each entry task receives the header task's own pk set object, not a copy, and the header
    // task as its parent.
    return subEntrys.entrySet().stream().filter(x -> !mainEntityName.equals(x.getKey()))
            .map((x) -> new EntityPkParseTask(new EntityName(mainEntityName, x.getKey()), entityPkParseTask.getPks(), entityPkParseTask))
            .collect(Collectors.toList());
  }

  /**
   * 获取组件主实体关联的模型基础实体表主键映射
   */
  protected Map<EntityName, Set<Object>> fetchBasicEntityPks() {
    // Each related header entity is keyed by a one-part EntityName and loaded with the current
    // model filter.
    Map<EntityName, Set<Object>> entityPksMap = new HashMap<>(16);
    List<String> relativeMainEntities = this.listRelativeMainEntityNames();
    relativeMainEntities.forEach(e ->{
      LOG.info("fetchBasicEntityPks method current entity: {}", e);
      entityPksMap.put(new EntityName(e), quickLoadAllPksWithModelFilter(e));
    });
    return entityPksMap;
  }

  @Deprecated
  protected Map<EntityName, Set<Object>> fetchSourceData(Set<Object> filterPks) {
    return Collections.emptyMap();
  }

  /**
   * 填充额外的实体主键，默认没有。
   */
  protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks, Map<EntityName, Set<Object>> basicEntityPks) {
    // The default adds nothing; subclasses override it to add keys based on filterPks and the
    // basic keys already loaded.
    return Collections.EMPTY_MAP;
  }

  /**
   * 按当前模型加载指定实体的所有主键。
   */
  protected Set<Object> quickLoadAllPksWithModelFilter(String entityName) {
    // An entity that does not exist in the environment yields an immutable empty set, which
    // parseExportEntityRecords skips as blank.
    if (!EntityPropertyParseHelper.isExist(entityName) ) {
      return Collections.EMPTY_SET;
    }
    boolean hasModelProp = EntityMetadataCache.getDataEntityType(entityName).getProperties().containsKey("model");
    boolean isShieldruledis = nonModelEntity.contains(entityName);

    // An entity must have a model property unless it is listed in nonModelEntity; otherwise a
    // KDBizException stops the export.
    if (!hasModelProp && !isShieldruledis) {
      throw new KDBizException(String.format("%s does not has model filter.", entityName));
    }
    // Built for every entity (model 100 gives model.id = 100) and then narrowed by scene, year and
    // period for the report and check entities.
    QFilter dataFilter = new QFilter("model.id", "=", Long.valueOf(context.getModelId()));
    // 设置大表的关联过滤条件
    setFiltersOfBigTable(dataFilter, entityName);

    ISimpleProperty pkProp = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey();
    Set<Object> result = Collections.synchronizedSet(new HashSet<>());
    // Keys listed in the context for this entity take precedence: a non-empty list is used as is
    // with no query, and an empty one falls back to the model query.
    if(context.getTransferEntities() != null && context.getTransferEntities().containsKey(entityName)){
      Set<Long> filterIds = context.getTransferEntities().get(entityName);//如果传入了要导出实体的主键列表,则取这些实体主键
      if (CollectionUtils.isNotEmpty(filterIds)) {
        result.addAll(filterIds);
      } else {
        // 按模型查询该实体的所有主键数据
        try (DataSet rows = QueryServiceHelper.queryDataSet("bcm", entityName, pkProp.getName(), dataFilter.toArray(), null)) {
          while (rows.hasNext()) {
            result.add(rows.next().getLong(pkProp.getName()));
          }
        }
      }
    }else if("bcm_aggshieldruledis".equals(entityName)) {
      // 先查询模型下所有bcm_aggshieldrule的主键，再按rule in [主键]过滤
      DynamicObjectCollection shieldRules = getAllshieldrule(dataFilter);
      // Rule ids come from bcm_aggshieldrule under the model filter and then select
      // bcm_aggshieldruledis rows through its rule field; when there are no rules the result stays
      // empty and no in query is run.
      List<Long> ruleList = new ArrayList<>();
      if (shieldRules != null && !shieldRules.isEmpty()) {
        for (DynamicObject dyo : shieldRules) {
          ruleList.add(dyo.getLong(pkProp.getName()));
        }
      }
      if (!ruleList.isEmpty()) {
        QFilter memberFilter = new QFilter("rule", "in", ruleList);
        try (DataSet rows = QueryServiceHelper.queryDataSet("bcm", entityName, pkProp.getName(), memberFilter.toArray(), null)) {
          while (rows.hasNext()) {
            result.add(rows.next().getLong(pkProp.getName()));
          }
        }
      }
    }else if (!nonModelEntity.contains(entityName)){
      // 按模型查询该实体的所有主键数据
      try (DataSet rows = QueryServiceHelper.queryDataSet("bcm", entityName, pkProp.getName(), dataFilter.toArray(), null)) {
        while (rows.hasNext()) {
          result.add(rows.next().getLong(pkProp.getName()));
        }
      }
    }

    // Entities in nonModelEntity other than bcm_aggshieldruledis that are not listed in the
    // context pass through every branch and arrive here with an empty set.
    return result;
  }

  /**
   * 设置大表的关联过滤条件
   */
  protected void setFiltersOfBigTable(QFilter dataFilter, String entityName) {
    // Only the entities in filterRpts and filterChks get dimension filters. Empty id sets add no
    // condition, and dimensions other than scene, year and period are ignored. Example: dim2Ids
    // {scene:[5], year:[]} on bcm_rptadjust adds only scenario in [5].
    Map<String, Set<Long>> dim2Ids = context.getDim2Ids();
    if (filterRpts.contains(entityName) || filterChks.contains(entityName)) {
      Iterator<Map.Entry<String, Set<Long>>> iterator = dim2Ids.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, Set<Long>> next = iterator.next();
        String dim = next.getKey();
        Set<Long> ids = next.getValue();
        if ("scene".equals(dim)) {
          if (filterRpts.contains(entityName) && ids.size() > 0) {
            dataFilter.and("scenario", "in", ids);
          } else if (ids.size() > 0) {
            dataFilter.and("scene", "in", ids);
          }
        }
        if ("year".equals(dim) && ids.size() > 0) {
          dataFilter.and("year", "in", ids);
        }
        if ("period".equals(dim) && ids.size() > 0) {
          dataFilter.and("period", "in", ids);
        }
      }
    }
  }

  /**
   * 加速加载指定实体到主键库中，使用一组已知主键库作为数据过滤条件。
   */
  protected Set<Object> quickLoadAllPks(String entityName, String filterProp, Set<Object> filterPropIds) {
    if (!EntityPropertyParseHelper.isExist(entityName) ) {
      return Collections.EMPTY_SET;
    }

    Set<Object> result = Collections.synchronizedSet(new HashSet<>(filterPropIds.size()));
    ISimpleProperty pkProp = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey();

    // Returns the keys of entityName whose filterProp value is in filterPropIds; the ids are
    // passed to BatchProcessHelper.batchConsume with a batch size of 100000, and each batch
    // becomes one in query.
    BatchProcessHelper.batchConsume(new ArrayList<>(filterPropIds), 100000, ids -> {
      QFilter idFilter = new QFilter(filterProp, "in", ids);
      // 按过滤属性分批查询该实体的主键数据
      try (DataSet rows = QueryServiceHelper.queryDataSet("bcm", entityName, pkProp.getName(), idFilter.toArray(), null)) {
        while (rows.hasNext()) {
          result.add(rows.next().getLong(pkProp.getName()));
        }
      }
    });

    return result;
  }

  /**
   * 加速加载指定实体到主键库中，使用一组已知主键库作为数据过滤条件。
   */
  protected Set<Object> quickLoadAllPksOfBatch(String entityName, String filterProp, Set<Object> filterPropIds) {
    if (!EntityPropertyParseHelper.isExist(entityName) ) {
      return Collections.EMPTY_SET;
    }
    // Collects, into one synchronized set across all batches, every key of entityName whose
    // filterProp is among filterPropIds.
    Set<Object> result = Collections.synchronizedSet(new HashSet<>(filterPropIds.size()));
    ISimpleProperty pkProp = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey();

    BatchProcessHelper.batchConsume(new ArrayList<>(filterPropIds), 100000, ids -> {
      QFilter idFilter = new QFilter(filterProp, "in", ids);
      // 按过滤属性分批查询该实体的主键数据
      try (DataSet rows = QueryServiceHelper.queryDataSet("bcm", entityName, pkProp.getName(), idFilter.toArray(), null)) {
        while (rows.hasNext()) {
          result.add(rows.next().getLong(pkProp.getName()));
        }
      }
    });

    return result;
  }


  /**
   * 实体主键解析任务，记录生成它的上级任务链。
   */
  private static class EntityPkParseTask {

    /**
     * Ancestors, nearest first: the parent, then the parent's own traces, so an entry task spawned
     * from a header holds just [header].
     */
    protected final EntityName entityName;
    protected final List<EntityPkParseTask> taskTraces = new ArrayList<>(8);
    protected Set<Object> pks;

    /**
     * A null entityName throws IllegalArgumentException; pks is kept as the given set, not copied.
     */
    public EntityPkParseTask(EntityName entityName, Set<Object> pks, EntityPkParseTask parentTask) {
      if( Objects.isNull(entityName) ){
        throw new IllegalArgumentException();
      }
      this.entityName = entityName;
      this.pks = pks;

      if (Objects.nonNull(parentTask)) {
        this.taskTraces.add(parentTask);
        this.taskTraces.addAll(parentTask.taskTraces);
      }
      // Logs every key of this task and of each ancestor at info level.
      LOG.info("model_transfer spawn task with trace: " + this.toStringWithTrace());
    }

    public EntityName getEntityName() {
      return this.entityName;
    }

    public boolean isBillEntry() {
      return this.entityName.isBillEntry();
    }

    public Set<Object> getPks() {
      return pks;
    }

    /**
     * 主键集合缩减：移除空值、0以及已处理的主键
     */
    public void reduce(Set<Object> processedPKs) {
      // Keys are compared through toString, so a Long 0 and a string "0" are both dropped.
      this.pks.removeIf(x -> x == null || "0".equals(x.toString()));
      if (CollectionUtils.isNotEmpty(processedPKs)) {
        pks.removeAll(processedPKs);
      }
    }

    @Override
    public String toString() {
      String idString = "";
      if (CollectionUtils.isNotEmpty(this.pks)) {

        // Only the first five keys in set iteration order are shown, followed by "..."; seven keys
        // print five keys and the ellipsis.
        if (pks.size() > 5) {
          List<Object> list = new ArrayList<>(pks);
          idString = list.subList(0, 5).stream().map(Object::toString).collect(Collectors.joining(",")) + "...";
        } else {
          idString = pks.stream().map(Object::toString).collect(Collectors.joining(","));
        }
      }

      return String.format("EntityPkParseTask{entityName='%s', pks=%s}", entityName, idString);
    }

    public final String toStringWithTrace() {
      // Unlike toString, prints every key, plus each ancestor's full key set.
      String idString = pks.stream().map(Object::toString).collect(Collectors.joining(","));

      return String.format("EntityPkParseTask{entityName='%s', pks=%s, traces:[%s]}", entityName, idString,
              taskTraces.stream().map((x) -> String.format("{entityName='%s', pks=%s}", x.entityName, x.pks))
                      .collect(Collectors.joining(","))
      );
    }

    public boolean isBlank() {
      return CollectionUtils.isEmpty(this.pks);
    }

  }

  /**
   * Reads only the id field of the bcm_aggshieldrule rows that match the filter, with no sort
   * order.
   */
  private DynamicObjectCollection getAllshieldrule(QFilter filter) {
    QFilter[] filters = new QFilter[]{filter};
    return QueryServiceHelper.query(this.getClass().getName(),"bcm_aggshieldrule", "id", filters, "");
  }
}
