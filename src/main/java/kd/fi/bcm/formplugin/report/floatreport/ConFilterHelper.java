/*
 * Helpers for the filter settings of a floating base point. They list the floated dimensions,
 * build a modal multi-select member form for one dimension, and turn the chosen member scope maps
 * back into an inner line definition that carries those scopes.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

import org.apache.commons.lang3.StringUtils;

public class ConFilterHelper {
	
	/**
	 * Returns (dimension number, dimension name) pairs for every floated inner line, excluding
	 * sequence lines; the name is null when the model's number-to-name map lacks that number.
	 */
	public static List<Pair<String, String>>  getConFilterDims(long modelId,BasePointInfo cusBPos ){
		List<BasePointInnerLineInfo> baseLines = cusBPos.getBasePointInnerLineInfo();
		 Map<String, String> dimNum2Names = MemberReader.getDimNumberMapNameById(modelId);
		 List<Pair<String, String>> dims = new ArrayList<>(16);
		 for (BasePointInnerLineInfo line : baseLines) {
			if(line.isFloated() && !line.isSeq())
				dims.add(Pair.onePair(line.getDimension().getNumber(),
						dimNum2Names.get(line.getDimension().getNumber())));
		}
		return dims;
	}
	 public static FormShowParameter getMultiF7FormShowParameter(String dim,BasePointInfo cusBPos,long modelId){
			// Loads the dimension's id, name and membermodel; membermodel decides which member
			// form is opened.
			DynamicObject dimDy = DimensionServiceHelper.getDimensionMessage(modelId,DimEntityNumEnum.getEntieyNumByNumber(dim),
					"id,name,membermodel,dseq", // 查询属性
					dim);
			String entityNumber = dimDy.getString("membermodel");
			FormShowParameter para = new FormShowParameter();
			Map<String,Object> params=new HashMap<>(16);
			// The IC member form is used for the IC member tree, and for user-defined member trees
			// when BCMTreeUtils.getMaxCount(0L) is above zero; all other dimensions get the base
			// form.
			if ("bcm_icmembertree".equals(entityNumber)
					|| (entityNumber.startsWith("bcm_userdefinedmembertree") && BCMTreeUtils.getMaxCount(0L) > 0)) {
				para.setFormId("bcm_mulmemberf7_tem_ic");
			}else {
				para.setFormId("bcm_mulmemberf7base_tem");
			}
			// The currency dimension gets a customData JSON with showCurrencyOC set to "true",
			// which is passed to the form along with the other parameters.
			if (DimTypesEnum.CURRENCY.getNumber().equals(dim)) {
				JSONObject customParamJson = (JSONObject)params.get("customData");
				if (customParamJson == null) {
					customParamJson = new JSONObject();
				}
				customParamJson.put("showCurrencyOC", "true");
				params.put("customData", customParamJson);
			}
			para.getOpenStyle().setShowType(ShowType.Modal);
			params.put("dimensionid",dimDy.getLong("id"));
			params.put("KEY_MODEL_ID",String.valueOf(modelId));
			// For the entity dimension, disableRateCls is also passed to the form.
			if(dim.equals(DimTypesEnum.ENTITY.getNumber())) {
				params.put("disableRateCls", true);
			}
			para.setCustomParams(params);
			para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "TemplateFloatSettingPlugin_16", "fi-bcm-formplugin", new Object[0]),
					dimDy.getString("name")));
			return para;
	}

	/**
	 * Each map needs "number" and an integer "scope"; "id" is optional and parsed as a long, and a
	 * non-empty "pid" marks the scope as custom. For example, {number=A1, scope=0, pid=5} gives a
	 * custom scope of 0 on member A1. A missing or non-numeric scope throws NumberFormatException.
	 */
	public static BasePointInnerLineInfo transLineInfo(List<Map<String, String>>scopels , String dimNum){
		BasePointInnerLineInfo lineInfo = new BasePointInnerLineInfo();
		Dimension dimension =new Dimension("", dimNum, DimEntityNumEnum.getEntieyNumByNumber(dimNum));
		lineInfo.setDimension(dimension);
		List<DynaMembScopeInfo> dimensionScopes =new ArrayList<>(16);
		lineInfo.setDynaMembScopes(dimensionScopes);
		for (Map<String, String> scopel : scopels) {
			DimMember member =new DimMember("", scopel.get("number"), null, dimension);
			if(scopel.get("id") !=null)
				member.setId(Long.parseLong(scopel.get("id")));
			boolean isCustom=!StringUtils.isEmpty(scopel.get("pid"));
			DynaMembScopeInfo info =new DynaMembScopeInfo(member,Integer.parseInt(scopel.get("scope")) ,isCustom);
			dimensionScopes.add(info);
		}
		return lineInfo;
	}
}
