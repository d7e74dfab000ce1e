/*
 * Drives the dimension panel of the multidimensional log query form: it lists the model's
 * dimensions in dseq order, opens member pickers for them, and turns picked members into the
 * number sets the query uses. Whether the parent form is the audit log form decides whether some
 * dimensions are single-select and whether inputs are required. After the base validation
 * succeeds, queryValidateAndResolve rewrites the "dimsvalue" map in place. It widens entity
 * numbers, passes process numbers to TransMemberUtil.toNEProcess, and may replace a lone special
 * currency with concrete currency numbers.
 */
package kd.fi.bcm.formplugin.logmanage.olaplog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.formplugin.common.reportform.AbstractDimCotrolPanelPlugin;
import kd.fi.bcm.business.log.AuditLogESHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.memberf7.BcmMemberF7Parameter;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 多维日志维度控制面板插件
 */
public class BcmOlapLogDimControlPlugin extends AbstractDimCotrolPanelPlugin {

   /**
    * Dimensions limited to one member outside the audit log form. getSingleDims reads this set for
    * both the picker's single-select mode and the text button icon.
    */
   private static final Set<String> singleDims = new HashSet<>(Arrays.asList(DimTypesEnum.ENTITY.getNumber(),
           DimTypesEnum.PERIOD.getNumber(),
           DimTypesEnum.YEAR.getNumber(),
           DimTypesEnum.CURRENCY.getNumber(),
           DimTypesEnum.SCENARIO.getNumber(),
           DimTypesEnum.INTERCOMPANY.getNumber()
   ));
   /**
    * Currency numbers that can trigger the one-entity, one-process, one-currency refinement in
    * queryValidateAndResolve.
    */
   private static final Set<String> SPECIAL_CURRENCY = AuditLogESHelper.SPECIAL_CURRENCY;
   /**
    * Parent form id that marks this panel as embedded in the audit log; compared in isAuditLog.
    */
   private static final String AUDIT_LOG = "bcm_audit_olaplog_v2";

   /**
    * 获取模型包含的维度
    *
    * @return 维度数据
    */
   protected List<Dimension> getDimensionList() {
      // A model id of 0 means no model is chosen, so no dimensions are shown.
      Long modelId = getModelId();
      if (modelId == 0) {
         return Collections.EMPTY_LIST;
      }
      // 根据不同的模型，找到对应的维度信息
      Map<String, DynamicObject> cachedDimension = MemberReader.getDimDyoByModelId(getModelId());
      List<DynamicObject> dimensionList = new ArrayList<>();
      cachedDimension.forEach((k, v) -> {
         dimensionList.add(v);
      });
      // The cache map's order is not relied on; sorting by dseq fixes the panel order.
      dimensionList.sort(Comparator.comparingInt(dy -> dy.getInt("dseq")));
      return dimensionList.stream().map(e -> {
         return new Dimension(e.getLong("id"), e.getString("number"), e.getString("name"), e.getString("membermodel"),e.getBoolean("issysdimension"));
      }).collect(Collectors.toList());
   }

   /**
    * 格式化控件的值
    */
   protected Object formatControlValue(Dimension dim, Object v) {
      // Builds a comma-joined list of names for the control's display; the value is expected to be
      // a JSONArray of objects carrying an "id".
      StringJoiner showText = new StringJoiner(",");
      JSONArray set = (JSONArray) v;
      set.forEach(json -> {
         IDNumberTreeNode member = MemberReader.findMemberById(getModelId(), dim.getMemberTreemodel(), ((JSONObject) json).getLong("id"));
         // Ids that no longer resolve to a member are left out rather than shown as blanks.
         if (member != IDNumberTreeNode.NotFoundTreeNode) {
            showText.add(member.getName());
         }
      });
      return showText.toString();
   }

   /**
    * 查找默认的组织视图
    * @param f7Param F7组件参数
    */
   private void searchDefaultCslScheme(BcmMemberF7Parameter f7Param) {
      // The lookup is cached per model under "<modelId>|DefaultScheme". A missing scheme is cached
      // as 0L, so later calls also skip the query.
      final Long defaultCslScheme = (Long) GlobalCacheServiceHelper.getOrLoadFromCommonCache(getModelId() + "|" + "DefaultScheme", () -> {
         DynamicObject cslScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter("model", QCP.equals, getModelId()).and("number", QCP.equals, "DefaultScheme").toArray());
         if (cslScheme != null) {
            return cslScheme.getLong("id");
         }
         return 0L;
      });
      // With no default scheme the picker keeps its own view setting.
      if (defaultCslScheme != 0L) {
         f7Param.setViewId(defaultCslScheme);
      }
   }

   /**
    * 打开多选F7
    * @param f7Key F7返回的KEY
    * @param dimNumber 维度编码
    */
   protected void openF7(String f7Key, String dimNumber) {
      BcmMemberF7Parameter f7Param = new BcmMemberF7Parameter(getModelId(), dimNumber);
      f7Param.setOrderBy("longnumber");
      f7Param.setShowCustomProperty(true);
      f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
      if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
         this.searchDefaultCslScheme(f7Param);
         // Only the entity picker shows and enables the organization view, starting from the
         // default scheme if one was found.
         f7Param.setShowView(true);
         f7Param.setEnableView(true);
      }
      f7Param.setReturnClassName(ListSelectedRow.class.getName());
      // 将当前选择的成员带入选择器，默认勾选
      JSONArray jsonArray = getMemberJSONDataCache(dimNumber);
      // Re-opening the picker pre-checks the members already chosen for this dimension; ids are
      // collected into a set, so duplicates collapse.
      if (jsonArray != null) {
         f7Param.setSelectIds((Collection) jsonArray.stream().map(e -> (((JSONObject) e).getLong("id"))).collect(Collectors.toSet()));
      }
      // 如果是单选维度，将其单选
      if (getSingleDims().contains(dimNumber)) {
         // Only dimensions from getSingleDims are forced to single-select; in the audit log that
         // set is empty, so every picker stays multi-select.
         f7Param.setMultiSelect(false);
      }
      if (DimTypesEnum.CURRENCY.getNumber().equals(dimNumber)) {
         // 排除DC、PC、EC币种
         f7Param.setCustomFilters(new QFilter("number", QCP.not_in, Arrays.asList("DC",
                 "PC",
                 "EC")).toSerializedString());
      }
      // The picker's result returns through a close callback keyed by f7Key, so the caller must
      // handle that key when the picker closes.
      NewF7Utils.openF7(getView(),f7Param,new CloseCallBack(this, f7Key));

   }

   protected final boolean isAuditLog() {
      return AUDIT_LOG.equals(this.getView().getFormShowParameter().getParentFormId());
   }

   @Override
   protected TextEditElement createElement(String number, String name, String entitynumber) {
      TextEditElement element = super.createElement(number, name, entitynumber);
      // Inputs are mandatory on the normal log form but optional when the panel sits inside the
      // audit log.
      if (!isAuditLog()) {
         element.setMustInput(true);
      }
      // Single-select dimensions get a distinct button icon, so in the audit log no input gets it.
      if (getSingleDims().contains(number)) {
         element.setTextBtnIcon("kdfont kdfont-f");
      }
      // Only the entity input gets the tip; it explains which organization to pick when querying
      // cross-level elimination data.
      if (number.equals(DimTypesEnum.ENTITY.getNumber())) {
         // 组织维度提示跨层级抵销数据的查询方式
         Tips tips = new Tips();
         tips.setContent(new LocaleString(ResManager.loadKDString("当过程成员为EJE、ADJ等“在合并节点对其下级的调整抵销”的成员时，" +
                 "选择的组织成员视同为下级组织成员，爷_父_子跨层级的抵销，“爷”合并节点抵销“子”，其多维数据存在“爷_父”组织成员上，" +
                 "查询该类跨层级EJE抵销数据，其组织成员需要选择“父”。", "OlapDataLogDimPlugin_1",
                 "fi-bcm-formplugin", new Object[0])));
         tips.setType("text");
         element.setTips(tips);

      }
      return element;
   }

   /**
    * 获取单选的维度，审计日志下没有单选维度
    */
   protected Set<String> getSingleDims() {
      // A new empty set is returned for the audit log, so nothing there is treated as
      // single-select.
      return isAuditLog() ? new HashSet<>(16) : singleDims;
   }

   /**
    * 获取维度成员信息
    */
   @Override
   protected Object getdimMembers(Dimension dim) {
      // Converts the selected JSON members into a set of member numbers used as query values; an
      // empty selection is returned unchanged.
      JSONArray set = (JSONArray) super.getdimMembers(dim);
      if (CollectionUtil.isEmpty(set)) {
         return set;
      }
      Set<String> leafMembers = new HashSet<>(set.size());
      // 组织维度直接转化为成员编码
      if (DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(dim.getNumber())) {
         // Entity members are kept as their own numbers without expanding to descendants, and
         // empty numbers are dropped.
         return set.stream().map(e -> (JSONObject) e).map(e -> {
            return MemberReader.findMemberById(getModelId(), dim.getMemberTreemodel(), e.getLong("id")).getNumber();
         }).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
      }
      // 查询出叶子成员
      for (Object e : set) {
         // Unresolvable ids are skipped, and the numbers gather in a set, so overlapping
         // selections do not repeat.
         IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), dim.getMemberTreemodel(), ((JSONObject) e).getLong("id"));
         if (node != IDNumberTreeNode.NotFoundTreeNode) {
            if (!node.isLeaf()) {
               // For a non-leaf selection the result starts from the getAllChildren(2) list.
               List<IDNumberTreeNode> leafChildren = node.getAllChildren(2);
               Set<String> leafNumbers = leafChildren.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet()); // 取每个非叶子成员的叶子下级数据
               // 增加叶子共享、非叶子共享
               List<IDNumberTreeNode> notLeafChildren = node.getAllChildren(1);
               for (IDNumberTreeNode notLeafChild : notLeafChildren) {
                  if (StorageTypeEnum.STORAGE == notLeafChild.getStorageType()) {
                    leafNumbers.add(notLeafChild.getNumber()); // 当节点为数据存储节点时，视为叶子节点, 将节点存入结果集中
                    continue;
                  }
                  if (!notLeafChild.isShare()) { // 对于非共享节点跳过
                      continue;
                  }
                  // 共享节点存在
                  if (StorageTypeEnum.STORAGE == notLeafChild.getBaseTreeNode().getStorageType()) {// 当共享节点的基础节点为数据存储节点时，视为叶子节点, 将节点存入结果集中
                    leafNumbers.add(notLeafChild.getNumber());
                  }
               }
               // A selected parent that stores data is kept alongside its descendants. For
               // example, a storing parent A whose list from getAllChildren(2) is {A1, A2} yields
               // {A, A1, A2}.
               if (StorageTypeEnum.STORAGE == node.getStorageType()) {
                  leafNumbers.add(node.getNumber());
               }
               leafMembers.addAll(leafNumbers);
            } else {
               leafMembers.add(node.getNumber());
            }
         }
      }
      return leafMembers;
   }

   @Override
   protected EpbsOperationResult queryValidateAndResolve(IContext context) {
      // Post-processing runs only when the base validation succeeds; a failed result is returned
      // untouched.
      EpbsOperationResult t = super.queryValidateAndResolve(context);
      if (t.isSuccess()) {
         Map<String, Object> data = (Map<String, Object>) t.getData();
         Map<String, Set<String>> memberMap = (Map<String, Set<String>>) data.get("dimsvalue");
         // 过程为空或包含关联过程成员时，组织成员同时带上其父_子编码
         Set<String> processes = memberMap.getOrDefault(DimTypesEnum.PROCESS.getNumber(), Collections.emptySet());
         // Entity widening applies when no process is chosen or any chosen process is a related
         // process per OrgRelaProcessMembPool.
         boolean processEmptyOrIncludeRelaProcess = CollectionUtils.isEmpty(processes) || processes.stream().anyMatch(OrgRelaProcessMembPool::isRelaProcess);
         if (memberMap.get(DimTypesEnum.ENTITY.getNumber()) != null && processEmptyOrIncludeRelaProcess) {
            Set<String> entitys = memberMap.get(DimTypesEnum.ENTITY.getNumber());
            String modelNumberById = MemberReader.findModelNumberById(getModelId());
            Set<String> orgs = new HashSet<>(16);
            // Each chosen entity adds its own number, its parent-son number, and the parent-son
            // numbers of its share nodes. The widened set then replaces the original entry.
            entitys.forEach(e -> {
               IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNumberById, e);
               orgs.add(node.getNumber()); // 选择的组织节点本身
               orgs.add(node.getParent_SonNumber()); // 节点的父_子编码
               // 共享节点的父_子编码也包括进来
               node.getShareNodes().forEach(s -> {
                  orgs.add(s.getParent_SonNumber());
               });
            });
            memberMap.put(DimTypesEnum.ENTITY.getNumber(), orgs);
         }
         // 处理NE过程成员
         Set<String> bpnums = memberMap.get(DimTypesEnum.PROCESS.getNumber());
         // Process numbers are handed to TransMemberUtil.toNEProcess after entity widening, and
         // before the single-member check below reads bpnums.
         TransMemberUtil.toNEProcess(bpnums);
         // 单组织、单过程、单个特殊币种时，精准到具体币种
         Set<String> currentnums = memberMap.get(DimTypesEnum.CURRENCY.getNumber());
         Set<String> entitynums = memberMap.get(DimTypesEnum.ENTITY.getNumber());
         // Refinement requires exactly one currency, which must be in SPECIAL_CURRENCY, plus
         // exactly one entity and exactly one process. Any larger set leaves the currency values
         // as chosen.
         if (CollectionUtils.isNotEmpty(currentnums) &&
                 currentnums.size() == 1 &&
                 CollectionUtils.containsAny(currentnums, SPECIAL_CURRENCY) &&
                 CollectionUtils.isNotEmpty(entitynums) &&
                 entitynums.size() == 1 &&
                 CollectionUtils.isNotEmpty(bpnums) &&
                 bpnums.size() == 1) {
            // 需要取出币种号
            List<AuditLogESHelper.CurrencyConditionGrp> currencyConGrp
                    = AuditLogESHelper.buildCurrencyConditionGroup(getModelId(),
                    entitynums.iterator().next(),
                    bpnums,
                    currentnums);
            if (CollectionUtils.isNotEmpty(currencyConGrp)) {
               // currentnums is the same set held in memberMap, so clearing and refilling it
               // changes the query data directly. Only the first condition group's currencies are
               // used.
               currentnums.clear();
               currentnums.addAll(currencyConGrp.get(0).getCurrencyNums());
            }
         }
      }
      return t;
   }
}
