/*
 * Helpers for a consolidation model's document and attachment pages. They read the current user's
 * permission-class ids for documents and templates, and they build and parse comma-separated
 * "dimension|member" strings. They also resolve which organizations the page has selected and
 * decide whether an attachment's dimension members match the page. getPageDimMemMap builds the
 * page side, calling getSelectOrgs for the entity key. The DynamicObject overload of
 * isMatchDimMems turns an attachment into a dimension-to-member map and hands it to the map
 * overload.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;

public class DocumentUtils {
    /**
     * Page-cache key read by getSelectOrgs, holding a JSON list of chosen entity members.
     */
    public static final String ENTITYS= "entitys";
	public static final String SELECT_ENTITYS= "selectentitys";
	public static final String FROM_CELL="1";
	public static final String FROM_REPORT="2";


	/**
	 * 获取用户体系权限
	 *
	 * @param modelId 模型id
	 * @param permType 要获取的权限类型
	 * @return
	 */
	public static Collection<Long> getPermIds(Long modelId, DataTypeEnum ...permType){
		// Permission ids for bcm_docmodel are grouped by permission-type index; an empty result
		// returns a new empty list.
		ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch(
				"bcm_docmodel",String.valueOf(modelId), RequestContext.get().getUserId());
		if(map.size() == 0) return new ArrayList<>();
		Collection<Long> list = new ArrayList<>(12);
		Map<String, Collection<Long>> permMap = map.asMap();
		for(Map.Entry<String, Collection<Long>> entry : permMap.entrySet()) {
			String index = entry.getKey();
			DataTypeEnum permEnum = DataTypeEnum.getDataTypeEnumByIndex(index);
			// Only entries whose index resolves to one of the requested types are kept, so calling
			// with no permType returns an empty list.
			if(Arrays.asList(permType).contains(permEnum))
				list.addAll(entry.getValue());
		}
		return list;
	}

	/**
	 * 构造过滤字符串
	 * @param dataModel
	 * @return
	 */
	public static StringBuffer getDimFilterBuffer(IDataModel dataModel) {
		// Builds e.g. "<scenarioNum>|Actual,<yearNum>|FY2024," from the header fields; absent
		// fields are skipped, and every pair except entity ends with a comma, so the string can
		// end with a trailing comma.
		StringBuffer dimFilterBuffer = new StringBuffer();
		//表头过滤
		if (dataModel.getValue("scenario") != null) {
			dimFilterBuffer.append(DimTypesEnum.SCENARIO.getNumber())
					.append("|")
					.append(((DynamicObject) dataModel.getValue("scenario")).getString("number")).append(",");
		}
		if (dataModel.getValue("year") != null) {
			dimFilterBuffer.append(DimTypesEnum.YEAR.getNumber())
					.append("|")
					.append(((DynamicObject) dataModel.getValue("year")).getString("number")).append(",");
		}
		if (dataModel.getValue("period") != null) {
			dimFilterBuffer.append(DimTypesEnum.PERIOD.getNumber())
					.append("|")
					.append(((DynamicObject) dataModel.getValue("period")).getString("number")).append(",");
		}
		if (dataModel.getValue("entity") != null) {
			dimFilterBuffer.append(DimTypesEnum.ENTITY.getNumber())
					.append("|")
					.append(((DynamicObject) dataModel.getValue("entity")).getString("number"));
		}
		return dimFilterBuffer;
	}

	/**
	 * 组织过滤是否生效专用 暂未扩展
	 * @param e 附件
	 * @param pageDimMemMap 当前选择的维度成员集合
	 * @return 是否匹配
	 */
	public static  boolean isMatchDimMems(DynamicObject e,Map<String, Object> pageDimMemMap,boolean flag) {
		// Entries that split into other than exactly two parts on '|' are dropped, as in
		// parseDocDimension.
		Map<String, String> dimMemMap=new HashMap<>(16);
		if (e.getDataEntityType().getProperties().containsKey("dims")){
			String dims = e.getString("dims");
			// A blank dims value means the attachment names no dimensions, so it matches any page.
			if (StringUtils.isEmpty(dims)){  //容错处理 万一取不到默认为没有指定 查询全部
				return true;
			}
			String[] dim2mems = dims.split("\\,");
			for (String dimMem : dim2mems) {
				String[] dimAndMem = dimMem.split("\\|");
				if (dimAndMem.length == 2) {
					dimMemMap.put(dimAndMem[0], dimAndMem[1]);
				}

			}
		}else {   /*数据兼容 旧数据格式*/
			// Older records lack "dims": type "1" parses dimensionstr, type "2" reads the
			// reference fields, and any other type never matches.
			String attachmenttype = e.getString("attachmenttype");
			if ("1".equals(attachmenttype)) {
				String dimensionstr = e.getString("dimensionstr");
				String[] split = dimensionstr.split(",");
				for (String s : split) {
					String[] dimension = s.split("\\|");
					// Old dimension keys are compared case-insensitively against DimEntityNumEnum
					// numbers and stored under the matching DimTypesEnum numbers, so both formats
					// end up with the same keys.
					if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.SCENARIO.getNumber())) {
						dimMemMap.put(DimTypesEnum.SCENARIO.getNumber(), dimension[1]);
					} else if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.YEAR.getNumber())) {
						dimMemMap.put(DimTypesEnum.YEAR.getNumber(), dimension[1]);
					} else if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.PERIOD.getNumber())) {
						dimMemMap.put(DimTypesEnum.PERIOD.getNumber(), dimension[1]);
					}else if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.ENTITY.getNumber())){
						dimMemMap.put(DimTypesEnum.ENTITY.getNumber(), dimension[1]);
					}

				}
			} else if ("2".equals(attachmenttype)) {
				dimMemMap.put(DimTypesEnum.ENTITY.getNumber(), e.getString("entity.number"));
				dimMemMap.put(DimTypesEnum.SCENARIO.getNumber(), e.getString("scene.number"));
				dimMemMap.put(DimTypesEnum.YEAR.getNumber(), e.getString("year.number"));
				dimMemMap.put(DimTypesEnum.PERIOD.getNumber(), e.getString("period.number"));
			}else{
				return false;
			}
		}
		// Both storage formats converge here on one dimension-number-to-member map.
		return isMatchDimMems(dimMemMap,pageDimMemMap,flag);
	}
	/**
	 * 检查附件是否符合当前页面查询的维度成员<br>
	 * 只查询维度，当前页面的成员没有指定则计该维度是符合的<br>
	 *
	 * @param dimMemMap 附件指定的维度成员集合
	 * @param pageDimMemMap 当前选择的维度成员集合
	 * @return 是否匹配
	 */
	public static  boolean isMatchDimMems(Map<String, String> dimMemMap,Map<String, Object> pageDimMemMap,boolean flag) {

		// With nothing recorded on either side there is nothing to reject, so the attachment
		// matches.
		if (dimMemMap.isEmpty() || pageDimMemMap.isEmpty()) {
			return true;
		}

		for (Map.Entry<String, Object> entry : pageDimMemMap.entrySet()) {
			String dimNum = entry.getKey();
			// Dimensions the attachment does not name, or names with a blank member, never cause a
			// mismatch.
			if (!dimMemMap.containsKey(dimNum)) {
				continue;
			}

			String s = dimMemMap.get(dimNum);
			if (StringUtils.isEmpty(s)) {
				continue;
			}
			//组织特殊逻辑：flag 为 true 时组织视为不匹配
			if(DimTypesEnum.ENTITY.getNumber().equals(dimNum)){
				@SuppressWarnings("unchecked")
				Set<String> selectOrgs = (Set<String>) entry.getValue();
				if(!flag && (selectOrgs.isEmpty() || selectOrgs.contains(s))){
					continue;
				}
				else{
					return false;
				}
			}

			// For other dimensions a blank page member means unrestricted; otherwise an exact
			// equals check applies, e.g. page "FY2024" against attachment "FY2023" gives false.
			String memNum = (String) entry.getValue();
			if (StringUtils.isNotEmpty(memNum)) {
				if (!memNum.equals(s)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 获取页面的维度成员map
	 * @param pageCache
	 * @param modelId
	 * @param dataModel
	 * @return
	 */
	public static Map<String, Object> getPageDimMemMap(IPageCache pageCache,long modelId,IDataModel dataModel){
		// Scenario, year and period hold String numbers, while the entity key holds a Set, as the
		// matcher expects.
		Map<String, Object> dimMemMap=new HashMap<>(16);
        //当前过滤表头维度成员
        if (dataModel.getValue("scenario") != null) {
        	dimMemMap.put(DimTypesEnum.SCENARIO.getNumber(),((DynamicObject) dataModel.getValue("scenario")).getString("number"));
        }
        if (dataModel.getValue("year") != null) {
        	dimMemMap.put(DimTypesEnum.YEAR.getNumber(),((DynamicObject) dataModel.getValue("year")).getString("number"));
        }
        if (dataModel.getValue("period") != null) {
        	dimMemMap.put(DimTypesEnum.PERIOD.getNumber(),((DynamicObject) dataModel.getValue("period")).getString("number"));
        }
		Set<String> selectOrgs = getSelectOrgs(pageCache,modelId,dataModel);
		if(selectOrgs == null){
			// A null from getSelectOrgs means the tree and list selections had no org in common.
			// The set {""} then rejects any attachment with a non-empty entity, since no real org
			// number equals "".
			dimMemMap.put(DimTypesEnum.ENTITY.getNumber(),Collections.singleton(""));//指定一个不存在的org主要是后续匹配的时候苦于没有设置组织，但是指定了组织数的非法情况
		}else if (!CollectionUtils.isEmpty(selectOrgs)){
			dimMemMap.put(DimTypesEnum.ENTITY.getNumber(),selectOrgs);
		}
		return dimMemMap;
	}
	/**
	 * 获取选中的组织
	 * @param pageCache
	 * @param modelId
	 * @param dataModel
	 * @return
	 */
	public static Set<String> getSelectOrgs(IPageCache pageCache,long modelId,IDataModel dataModel){
		Set<String> orgs=new HashSet<>(16);

		//组织树控件选中的维度成员
		String  _selectTreeNodeId = pageCache.get("selectId_entity");
		IDNumberTreeNode selectTreeNode = LongUtil.isvalidLong(_selectTreeNodeId)?
				MemberReader.findEntityMemberById(modelId, LongUtil.toLong(_selectTreeNodeId)):
				IDNumberTreeNode.NotFoundTreeNode;

		//如果组织树控件创建的时候有数据，说明视图预制已经处理过，添加的有效权限节点,selectTreeNode为空 是因为根节点没有父节点也没有子节点，不需要进入
		if(selectTreeNode != null && selectTreeNode != IDNumberTreeNode.NotFoundTreeNode && !PresetConstant.ENTITY_DIM.equals(selectTreeNode.getNumber())){
			Set<String> dictNodeSet = TreeModel.getDictNodeSet(pageCache);
			int orgScope = Integer.parseInt((String) dataModel.getValue("orgscope"));//具体的权限范围
			if(!CollectionUtil.isEmpty(dictNodeSet)){
				// The selected node is expanded by the orgscope range, and only members whose id
				// string is in the tree's dictionary node set are kept.
				Set<Long> resolveScopeIds = QueryMemberDetailsHelper.queryMemberIdsByRange(
						"bcm_entitymembertree", selectTreeNode.getId(), orgScope, modelId + "", DetailTypeEnum.MEMBERPERM);
				resolveScopeIds.forEach(org->{
					if(dictNodeSet.contains(Long.toString(org))){
						orgs.add(MemberReader.findEntityMemberById(modelId,org).getNumber());
					}
				});

			}
		}
		// 维度值匹配
		Set<String> select_entitys=new HashSet<>(16);
		if (pageCache.get(ENTITYS)!=null){
			List<Map<String, String>> membColl = SerializationUtils.fromJsonString(pageCache.get(ENTITYS), List.class);
			membColl.forEach(result -> {
				boolean isCustom=false;
				String number = result.get("number");
				// A non-empty pid marks a custom member, whose "a:b" number is reduced to "b"
				// before matching.
				if (result.get("pid")!=null && StringUtils.isNotEmpty(result.get("pid"))) {
					isCustom=true;
					String[] split = number.split(":");
					if(split.length == 2)
						number=split[1];
				}
				new MembRangeItem("bcm_entitymembertree", Long.parseLong(result.get("id")), number, Integer.parseInt(result.get("scope")),
						isCustom,modelId).matchItems(c -> select_entitys.add(c.getNumber()));
			});
		}
				//维度值匹配 and 预制
		if(orgs.isEmpty())return select_entitys;
		if(!select_entitys.isEmpty())orgs.retainAll(select_entitys);
		return orgs.isEmpty()?null:orgs;
	}


	// 维度编码前补充指标编码
	public static String getCellAttachmentSource(String dimensionstr, long modelId) {
		// Input needs both ',' and '|'; a single "dim|mem" pair without a comma is returned
		// unchanged.
		if (!org.apache.commons.lang3.StringUtils.isEmpty(dimensionstr)
				&& dimensionstr.contains(",") && dimensionstr.contains("|")) {
			String[] split = dimensionstr.split(",");
			List<String> dims = Arrays.asList(split);
			Map<String, String> number2shortNum = getNumber2shortNum(modelId);
			List<String> transformDim2Num = new ArrayList<>(dims.size());
			dims.forEach(p -> {
				// Each pair is split at the first '|' only, so members may themselves contain '|'.
				int first = p.indexOf("|");
				String dim = p.substring(0, first);
				String member = p.substring(first + 1);
				// Dimensions without a short number are dropped from the output.
				String shortNum = number2shortNum.get(dim);
				if (shortNum != null) {
					// For example "Year|FY2024,Period|none" with short numbers Y and P becomes
					// "Y.FY2024,P.PNone".
					if ("none".equals(member)) {
						member = shortNum + "None";
					}
					transformDim2Num.add(String.join(".", shortNum, member));
				}
			});
			return String.join(",", transformDim2Num);
		}
		return dimensionstr;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> getNumber2shortNum(long modelId) {

		// The map is cached per thread and model, so repeated calls in one request query
		// bcm_dimension once.
		return (Map<String, String>) ThreadCache.get("getNumber2shortNum_" + modelId,()->{
			QFilter filter = new QFilter("model", "=", modelId);
			Map<String, String> number2shortNum = new HashMap<>(16);

			QueryServiceHelper.query("bcm_dimension",
					"number,dseq,fieldmapped,shortnumber",
					new QFilter[]{filter},
					"dseq").forEach(e-> {
				String number = e.getString("number");
				// A non-empty fieldmapped replaces the dimension number as the key. The rows come
				// back sorted by dseq, but the HashMap keeps no order, and on a duplicate key the
				// later row wins.
				if (org.apache.commons.lang3.StringUtils.isNotEmpty(e.getString("fieldmapped"))){
					number = e.getString("fieldmapped");
				}
				number2shortNum.put(number, e.getString("shortnumber"));

			});
			return number2shortNum;
		});
	}


	/**
	 * Maps DimTypesEnum numbers to the attachment reference field names also read for type "2"
	 * records in isMatchDimMems.
	 */
	public final  static  Map<String, String> NEED_CHECKDIM = new HashMap<>(8);
	static {
		NEED_CHECKDIM.put(DimTypesEnum.ENTITY.getNumber(), "entity");
		NEED_CHECKDIM.put(DimTypesEnum.SCENARIO.getNumber(), "scene");
		NEED_CHECKDIM.put(DimTypesEnum.YEAR.getNumber(), "year");
		NEED_CHECKDIM.put(DimTypesEnum.PERIOD.getNumber(), "period");
	}

	/**
	 * 解析对象文件的数据格式
	 * number1|number2,number1|number2  已经将 fseq|dimmem 转化为number|dimmem 的旧数据
	 * */
	public static HashMap<String,String> parseDocDimension(String dims){
		// Empty input gives an empty map; pairs that do not split into exactly two parts on '|'
		// are skipped, and a repeated dimension keeps its last member.
		HashMap<String,String> dimMem=new HashMap<>();
		// 将维度的配置分割为 每个维度成员
		if (StringUtils.isNotEmpty(dims)) {
			String [] dim2mems = dims.split(",");
			for (String dim2mem : dim2mems) {
				String [] dimAndMem = dim2mem.split("\\|");
				if (dimAndMem.length == 2) {
					dimMem.put(dimAndMem[0],dimAndMem[1]);
				}
			}
		}
		return dimMem;
	}


	/**
	 * 获取当前登录用户模型下无组织权限的模板
	 */
	public static Set<Long> getNoPermTemplateIds(Long modelId){
		Set<Long> noPermids = new HashSet<>(16);
		// 在树中删除无权限模板
		ArrayListMultimap<String, Long> tmplPermMap = PermClassEntityHelper.getPermissionMapBatch(
				"bcm_templateentity",
				String.valueOf(modelId),
				RequestContext.get().getUserId());
		// Only ids listed under the NOPERM class of bcm_templateentity are collected, so a user
		// with no such entries gets an empty set.
		noPermids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
		return noPermids;
	}


}
