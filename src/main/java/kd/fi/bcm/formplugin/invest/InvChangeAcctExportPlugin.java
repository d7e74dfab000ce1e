/*
 * Builds an Excel export of investment rows for a given form and returns the file url. The public
 * export loads rows by the given filters. For bcm_invrelation and bcm_dynamicstockratio it writes
 * template numbers and names onto each row. For bcm_invrelation it also swaps in org names valid
 * for the first row's year and period, sets the org view and long numbers, and adds the relation
 * type options to the column format map. The private export turns the rows into JSON, rewrites
 * some fields per form into display form, and rebuilds the invelimtemplate list from the
 * comma-joined texts. It then passes everything to ExportUtil with a name from genFileName.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.invest.InvSheetTemplateService;
import kd.fi.bcm.business.invest.api.helper.InvRelationSearchHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangeEnum;
import kd.fi.bcm.common.enums.YesOrNoEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.jetbrains.annotations.NotNull;

public class InvChangeAcctExportPlugin extends AbstractBaseFormPlugin {

	/**
	 * 导出数据
	 *
	 * @param routeAppId   应用标识
	 * @param formId       单据内码
	 * @param modelId      模型ID
	 * @param filterParams 过滤条件参数
	 * @param template     导出模板ID
	 * @param entityName   实体名称
	 * @param orgnum       文件名中的组织编码
	 *
	 * @return url地址
	 *
	 * @throws IOException
	 */
	public String export(final String routeAppId, final String formId, final Long modelId, QFilter[] filterParams, final Long template, String entityName, String orgnum) throws IOException {
		// Null filters show an error tip and return null, so no file is built.
		if (filterParams == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择投资公司/被投资公司。", "InvChangeAcctExportPlugin_0", "fi-bcm-formplugin", new Object[0]));
			return null;
		}
		// Column format overrides passed to ExportUtil; relation exports add a relation type entry
		// to it later.
		Map<String, Map> adjustMap = buildAdjustMap();

		QFBuilder qfBuilder = new QFBuilder();
		Arrays.stream(filterParams).forEach(filterParam -> qfBuilder.add(filterParam));

		// All filters are combined, and the rows come from the cache loader in the order of the
		// map it returns.
		DynamicObject[] arrDimMapping = BusinessDataServiceHelper.loadFromCache(formId, qfBuilder.toArray()).values().toArray(new DynamicObject[0]);
		Map<String, String> localeStringMap = new HashMap<>(16);

		if (arrDimMapping.length != 0) {
			Map<String,String> orgNameByFYAndPeriod = new HashMap<>();
			DynamicObject cslscheme = null;
			// For bcm_invrelation, orgnum carries the org view id, so it is parsed with
			// Long.valueOf.
			if(formId.equalsIgnoreCase("bcm_invrelation")){
				cslscheme = BusinessDataServiceHelper.loadSingle(Long.valueOf(orgnum),"bcm_cslscheme");
				List<String> orgnumbers = new ArrayList<>();
				// Only rows with all three orgs set add numbers. Versioned names are resolved
				// once, for the year, period and scenario of the first row, which therefore must
				// have all three set.
				Arrays.stream(arrDimMapping).forEach( e -> {
					if(e.get("shareholder") != null && e.get("investeecompany") != null && e.get("orgunit") != null){
						orgnumbers.add(((DynamicObject)e.get("shareholder")).getString("number"));
						orgnumbers.add(((DynamicObject)e.get("investeecompany")).getString("number"));
						orgnumbers.add(((DynamicObject)e.get("orgunit")).getString("number"));
					}
				});
				String modelNumber = MemberReader.findModelNumberById(modelId);
				String yearnum = ((DynamicObject)arrDimMapping[0].get("year")).getString("number");
				String periodnum = ((DynamicObject)arrDimMapping[0].get("period")).getString("number");
				long scenarioId = ((DynamicObject)arrDimMapping[0].get("scenario")).getLong("id");
				orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(modelNumber,orgnumbers, yearnum, periodnum, scenarioId );
				changeRelationTypeCombo(modelId,adjustMap);
			}

			if(formId.equalsIgnoreCase("bcm_invrelation") || formId.equalsIgnoreCase("bcm_dynamicstockratio")) {
				// Templates are looked up for all rows at once; per row, the callback resolves
				// period templates from the row's year and period ids and returns null when either
				// is missing.
				Map<Object, DynamicObject> temId2Dy = InvRelationSearchHelper.getNewTempId2Dy(Lists.newArrayList(arrDimMapping));
				for (DynamicObject arr : arrDimMapping) {
					Pair<DynamicObjectCollection, DynamicObjectCollection> pair = InvRelationSearchHelper.getTempAndTempNewPair(arr, temId2Dy, (groupId, tempNumber) ->{
						DynamicObject year = (DynamicObject)arr.get("year");
						DynamicObject period = (DynamicObject)arr.get("period");
						if(year == null || period == null ) {
							return null;
						}
						long yearId = year.getLong("id");
						long periodId = period.getLong("id");
						return InvSheetTemplateService.queryPeriodUseTempDyByGroupIdAndNumber(groupId, tempNumber, modelId, yearId, periodId);
					});
					// pair.p1 feeds the elimination template fields and pair.p2 the new effective
					// template fields; the callbacks write texts that the private export later
					// splits on commas.
					InvRelationSearchHelper.buildShowTxtAndConfig(pair.p1, (showTxt, config, configNumber) ->{
						arr.set("invelimtemplatenumbers",configNumber);
						arr.set("invelimtemplatenames",showTxt);
					});

					InvRelationSearchHelper.buildShowTxtAndConfigNew(pair.p2, (showTxt, config, configNumber) ->{
						arr.set("effectnewtempnumbers",configNumber);
						arr.set("effectnewtempnames",showTxt);
					});

					if(formId.equalsIgnoreCase("bcm_invrelation")){
						//set投资公司、被投资公司、所属实体名称
						String shareholdernumber = arr.getString("shareholder.number");
						String investeecompanynumber = arr.getString("investeecompany.number");
						String orgunitnumber = arr.getString("orgunit.number");
						String shareholderName = orgNameByFYAndPeriod.get(shareholdernumber);
						String investeecompanyName = orgNameByFYAndPeriod.get(investeecompanynumber);
						// A blank versioned name falls back to the row's own name.
						shareholderName = StringUtils.isBlank(shareholderName) ? arr.getString("shareholder.name") : shareholderName;
						investeecompanyName = StringUtils.isBlank(investeecompanyName) ? arr.getString("investeecompany.name") : investeecompanyName;
						arr.set("shareholder.name",shareholderName );
						arr.set("investeecompany.name",investeecompanyName );
						arr.set("orgunit.name",StringUtils.isBlank(orgNameByFYAndPeriod.get(orgunitnumber)) ? arr.getString("orgunit.name") : orgNameByFYAndPeriod.get(orgunitnumber));
						//set组织
						arr.set("cslscheme",cslscheme );
						//set所属实体长编码，被投资公司长编码
						arr.set("invorglnumber",arr.get("orgunit.longnumber"));
						arr.set("investeelnumber",arr.get("investeecompany.longnumber"));
						// For min and same-level relation types, the exported confirm scale is
						// replaced by the row's minimum confirm scale.
						if(InvRelaTypeEnum.MinRelaType.getType().equals(arr.getString("invrelatype"))||
								InvRelaTypeEnum.SameLevelRelaType.getType().equals(arr.getString("invrelatype"))){
							arr.set("confirmscale",arr.getBigDecimal("minconfirmscale"));
						}
					}
				}
			}
		}
		// The org view id must not reach the file name, so it is dropped here; other forms keep
		// the org code they were given.
		if(formId.equalsIgnoreCase("bcm_invrelation")){
			orgnum = null;
		}
		return export(arrDimMapping, template, routeAppId, formId, genFileName(template, formId, "", orgnum), adjustMap, localeStringMap);
	}

	@NotNull
	private Map<String, Map> buildAdjustMap() {
		// All four scale columns share one format map that marks them as text input with a
		// localized label.
		Map<String, Map> adjustfleds = new HashMap<>();
		Map<String,Object> format = new HashMap<>();
		format.put("InputType","varchar");
		format.put("InputDesc",ResManager.loadKDString("文本","InvChangeAcctExportPlugin_1","fi-bcm-formplugin",new Object[0]));
		adjustfleds.put("confirmscale",format);
		adjustfleds.put("equvscale",format);
		adjustfleds.put("minconfirmscale",format);
		adjustfleds.put("sharescale",format);
		return adjustfleds;
	}

	private void changeRelationTypeCombo(Long modelId,Map<String, Map> adjustMap) {


		// Each static relation type becomes a "name # number" option, so a type numbered 01 and
		// named Subsidiary gives "Subsidiary # 01"; the in-use flag plays no part.
		HashMap<Object,Object> typeMap = new HashMap<>();
		JSONArray array = new JSONArray();
		String split = " # ";
		InvRelationTypeHelper.consumeStaticRelationsType(modelId, (number,name,isUse )->{
			array.add(String.join(split,name.getLocaleValue(),number));
		});
		typeMap.put("InputType",array);
		adjustMap.put("invrelatype", typeMap);
	}

	@NotNull
	private String export(DynamicObject[] arrDimMapping,
						  Object template, String routeAppId, String formId, String fileName, Map<String, Map> adjustfleds, Map<String, String> localeStringMap) throws IOException {
		boolean isSame;
		//将对象转为JSON
		String json = SerializationUtils.toJsonString(arrDimMapping);
		JSONArray billArr = JSON.parseArray(json);
		for (int i = 0; i < billArr.size(); i++) {
			JSONObject jsonObject = billArr.getJSONObject(i);
			if ("bcm_invsharerela_report".equals(formId)) {
				// investdategroup is cut to its first 7 characters.
				jsonObject.put("investdategroup", jsonObject.getString("investdategroup").substring(0, 7));
				// When issamemon is false the change type is removed. Otherwise its change code is
				// replaced by the matching ChangeEnum name, and codes with no match stay as they
				// are.
				isSame = jsonObject.getBoolean("issamemon");
				if (!isSame)
					jsonObject.put("invchangetype", null);
				if (jsonObject.get("invchangetype") != null) {
					JSONObject tempObject = jsonObject.getJSONObject("invchangetype");
					String change = tempObject.getString("change");
					if (ChangeEnum.NoChange.getIndex().equals(change))
						tempObject.put("change", ChangeEnum.NoChange.getName());
					else if (ChangeEnum.Increase.getIndex().equals(change))
						tempObject.put("change", ChangeEnum.Increase.getName());
					else if (ChangeEnum.Decrease.getIndex().equals(change))
						tempObject.put("change", ChangeEnum.Decrease.getName());
					else if (ChangeEnum.Disable.getIndex().equals(change))
						tempObject.put("change", ChangeEnum.Disable.getName());
					jsonObject.put("invchangetype", tempObject);
				}
				String iscontrol = jsonObject.getString("iscontrol");

				// iscontrol becomes the Yes name only for the Yes index; any other value, null
				// included, becomes the No name.
				jsonObject.put("iscontrol", (YesOrNoEnum.Yes.getIndex().equals(iscontrol) ? YesOrNoEnum.Yes.getName() : YesOrNoEnum.No.getName()));
			} else if("bcm_invchangeentry".equals(formId)) {
				// For bcm_invchangeentry, row 0 maps to changeamount and rows 1 to 5 to
				// change1amount through change5amount. Each of these six is wrapped as result with
				// precision 15 only when it holds a BigDecimal.
				for (int row = 0; row <= 5; row++) {
					String key = row == 0 ? "changeamount": "change" + row + "amount";
					Object changeamount = jsonObject.get(key);
					if(changeamount instanceof BigDecimal) {
						jsonObject.put(key,MapInitHelper.ofMap("result",changeamount,"precision",15));
					}
				}
			}
			String names = jsonObject.getString("invelimtemplatenames");
			String numbers = jsonObject.getString("invelimtemplatenumbers");
			// When template names exist, invelimtemplate is cleared and rebuilt with one entry per
			// comma-separated pair, so numbers "T1,T2" and names "A,B" give two entries; if the
			// counts differ it stays empty.
			if (!kd.bos.util.StringUtils.isEmpty(names)) {
				JSONArray templateObject = jsonObject.getJSONArray("invelimtemplate");

				templateObject.clear();

				String[] numberArr = numbers.split(",");
				String[] nameArr = names.split(",");
				if(numberArr.length ==  nameArr.length){
					for(int j = 0;j < numberArr.length; j++){
						JSONObject row = new JSONObject();
						row.put("number",numberArr[j]);
						row.put("name",nameArr[j]);
						row.put("fbasedataid",row);
						templateObject.add(row);
					}
				}
			}
		}
		// ExportUtil builds the workbook from the rewritten rows and column formats and returns
		// the url the caller downloads.
		return ExportUtil.export(billArr, template, routeAppId, formId, fileName, adjustfleds);
	}

	/**
	 * Without an org code the file name gets no org part.
	 */
	public String export(final String routeAppId, final String formId, final Long modelId, QFilter[] filterParams, final Long template, String entityName) throws IOException {
		return this.export(routeAppId, formId, modelId, filterParams, template, entityName, null);

	}

	/**
	 * 根据模板/实体，生成导出文件名称
	 *
	 * @param billFormId 实体名称
	 * @param fileNamePrefix 文件名前缀
	 * @return 文件名称
	 */
	private String genFileName(Long template, String billFormId, String fileNamePrefix, String orgnum) {
		// The name is the prefix plus the template name when an id above zero loads one, else the
		// form's entity display name. Then come "_orgnum" when an org is given, "_MMdd" of today's
		// date and ".xlsx". So template "Relations" with org "A1" gives "Relations_A1_MMdd.xlsx".
		String fileName = fileNamePrefix;
		DynamicObject templateData = null;
		if (template > 0) {
			templateData = BusinessDataServiceHelper.loadSingle(template, "bos_importtemplate");
		}
		if (templateData != null) {
			fileName += templateData.get("name");
		} else {
			BillEntityType listEntityType = (BillEntityType) EntityMetadataCache
					.getDataEntityType(FormMetadataCache.getFormConfig(billFormId).getEntityTypeId());
			fileName += listEntityType.getDisplayName();
		}
		String orgnumber = orgnum == null ? "" : "_"+orgnum;
		LocalDate now = LocalDate.now();
		fileName += String.format("%s_%02d%02d", orgnumber, now.getMonthValue(), now.getDayOfMonth()) + ".xlsx";
		return fileName;
	}
}
