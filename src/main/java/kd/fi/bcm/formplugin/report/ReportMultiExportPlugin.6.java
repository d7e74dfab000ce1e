package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ArrayListMultimap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.integration.RpaIniFileEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Form plugin for exporting several reports at once: handles property changes,
 * scheme and template loading, and filling the report and organisation entries.
 */
public class ReportMultiExportPlugin extends AbstractBaseFormPlugin{
	
	/**
	 * Shared by all instances; its insertion order fixes the order of the file-type combo.
	 */
	protected final static Map<String, String> fileTypeMap = new LinkedHashMap<String, String>(3);

	String excelfiletype;
	
	protected String reportDataType = "ERpt#ATTotal";

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		if ("excelfiletype".equals(propertyName)) {
			String excelfiletype = (String) e.getChangeSet()[0].getNewValue();
			if ("3".equals(this.getModel().getValue("excelfiletype"))) {
				ComboEdit schemeNm = getControl("schemename");
				ComboEdit entityFlowStatus = getControl("entityflowstatus");
				TextEdit fileAdrs = getControl("fileaddress");
				schemeNm.setMustInput(true);
				entityFlowStatus.setMustInput(true);
				fileAdrs.setMustInput(true);
				setSchemeComboItem();
				// In Excel type "3" the file type starts at "0" and the report rows are cleared;
				// choosing a scheme fills them again.
				this.getModel().setValue("filetype", "0");
				EntryGrid reportEntryGrid = this.getView().getControl("reportentry");
				reportEntryGrid.getModel().deleteEntryData("reportentry");
			}else {
				// The scheme belongs only to Excel type "3", so it is cleared. Coming back from
				// "3" rebuilds the org entry from the form's "org" parameter.
				getModel().setValue("schemename", null);
				Object oldValue = e.getChangeSet()[0].getOldValue();
				if ("3".equals(oldValue)) {
					reduction();
				}
			}
			setLabelName(excelfiletype);
			loadFileTypeCombo(excelfiletype);
			setControlVisible();
		} else if ("filetype".equals(propertyName)) {
			setControlVisible();
		} else if ("box_unweave".equals(propertyName) || "box_weaving".equals(propertyName)
				|| "box_complete".equals(propertyName) || "box_commit".equals(propertyName) || "box_back".equals(propertyName)) {
			// box_all ends up checked only when all five flow-status boxes are checked.
			boolean value = (boolean) this.getModel().getValue("box_unweave")
					&& (boolean) this.getModel().getValue("box_weaving") && (boolean) this.getModel().getValue("box_complete")
					&& (boolean) this.getModel().getValue("box_commit")
					&& (boolean) this.getModel().getValue("box_back");
			// Setting box_all between beginInit and endInit keeps its own change handler from
			// firing, which would otherwise overwrite the five status boxes just edited.
			this.getModel().beginInit();
			setCheckbox("box_all", value);
			this.getModel().endInit();
		} else if ("box_all".equals(propertyName)) {
			boolean value = (boolean) this.getModel().getValue("box_all");
			this.getModel().beginInit();
			setAllCheckbox(value);
			this.getModel().endInit();
		} else if ("isdealscalegroup".equals(propertyName)) {
			String excelfiletype = (String)e.getChangeSet()[0].getNewValue();
			// The scale field is editable unless isdealscalegroup is "2".
			getView().setEnable(!"2".equals(excelfiletype), "scale");
		}else if("pack_download".equals(propertyName)){
			boolean value = (boolean)e.getChangeSet()[0].getNewValue();
			setCheckbox("pack_download",value);
		}else if("schemename".equals(propertyName)){			
			String scheme = (String)e.getChangeSet()[0].getNewValue();
			String fileType = (String)getModel().getValue("filetype");
			// The scheme id is cached even when it is empty, so a cleared scheme overwrites the
			// earlier id.
			this.getPageCache().put("isschemeid", scheme);
			if(StringUtils.isNotEmpty(scheme)){
				// File type "4" shows only the entity-code rule controls and hides the create and
				// merge options.
				if("4".equals(fileType)){
					this.getView().setVisible(true, "inientitycoderule","iniclick");
					this.getView().setVisible(false, "createinifile","mergeinifile");
				} else {
					this.getView().setVisible(true, "createinifile","mergeinifile","inientitycoderule","iniclick");
				}
				QFilter qf = new QFilter("scheme", "=", LongUtil.toLong(scheme));
				DynamicObjectCollection values = QueryServiceHelper.query("bcm_iniruledata", "value", new QFilter[]{qf});
				// Names and numbers come from the same rows in the same order, so their
				// "&"-separated positions match.
				String ruleNames = values.stream().map(v ->v.getString("value")).map(r -> RpaIniFileEnum.getNameByCode(r)).collect(Collectors.joining("&"));
				String ruleNumbers = values.stream().map(v ->v.getString("value")).collect(Collectors.joining("&"));
				Label iniclickLabel = this.getView().getControl("iniclick");
				// With no rule rows for the scheme, the label and the cached numbers fall back to
				// the same two default rules.
				ruleNames =  StringUtils.isEmpty(ruleNames) ? ResManager.loadKDString("本企业代码&报表类型码", "ISDimMemberAndComSettingPlugin_32",
						"fi-bcm-formplugin", new Object[0]) : ruleNames;
				ruleNumbers = StringUtils.isEmpty(ruleNumbers) ? "enterpriseCode&reportTypeCode" : ruleNumbers;
				iniclickLabel.setText(ruleNames);
				getPageCache().put("iniruleselect", toByteSerialized(ruleNumbers));
				DynamicObjectCollection sheetMappings = QueryServiceHelper.query("bcm_issheetmapping", "id,template,template.number",
                        new QFilter[] { new QFilter("scheme", "=", Long.parseLong(scheme)),
                                new QFilter("mappingstatus", "=", "1"),
                                new QFilter("effectstatus", "=", "1") },
                                 "seqnum");
				List<Object> templateIds = new ArrayList<Object>(sheetMappings.size());
				Set<String> numbers = new HashSet<String>(16);
				// Keeps one row per template number. Rows arrive in seqnum order, so the first
				// mapping for a number wins.
				sheetMappings.forEach(dyn ->{	//去除重复表
					if(numbers.contains(dyn.getString("template.number")))
						return;
					numbers.add(dyn.getString("template.number"));
					templateIds.add(dyn.get("template"));
				});
				DynamicObjectCollection dimMappings = QueryServiceHelper.query("bcm_issinglemap",
						"targmembname,targmembnumber,targmembid",
						new QFilter("schemeid", "=", Long.parseLong(scheme)).toArray());
				// Organisations come from the target members of the scheme's single-dimension
				// mappings.
				List<Long> orgIds = dimMappings.stream().map(d -> d.getLong("targmembid")).collect(Collectors.toList());
				refreshTempAndOrgWithJQ(templateIds,orgIds);
			}
		}else if("reportdata".equals(propertyName)){
			String reportDataType = (String)e.getChangeSet()[0].getNewValue();
			ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
			Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(reportDataType);
			if(dimNum2Items.get(DimTypesEnum.CURRENCY.getNumber()) != null){
				this.getModel().setValue("currency", (DynamicObject)dimNum2Items.get(DimTypesEnum.CURRENCY.getNumber()));
			}
			if(dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null){
				this.getModel().setValue("scenario", (DynamicObject)dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()));
			}
		}else if("filterdim".equals(propertyName)){
			String newValue = (String)e.getChangeSet()[0].getNewValue();
			if(StringUtils.isEmpty(newValue)){
				int[] selectIndexs = ((EntryGrid)this.getView().getControl("reportentry")).getSelectRows();
				this.getModel().beginInit();
				// Only the first selected report row gets its filterdimdata cleared. That is why
				// the refresh targets that single row.
				this.getModel().setValue("filterdimdata", null, selectIndexs[0]);
				this.getModel().endInit();
				this.getView().updateView("filterdimdata", selectIndexs[0]);
			}
		}else if("createinifile".equals(propertyName)) {
			Boolean createIniFileStatus = (Boolean) getModel().getValue("createinifile");
			// Merging depends on creating the file: unchecking create also unchecks and hides
			// merge.
			if(!(createIniFileStatus)) {
				getModel().setValue("mergeinifile", false);
				getView().setVisible(Boolean.FALSE,"mergeinifile");
			}else {
				getView().setVisible(Boolean.TRUE,"mergeinifile");
			}
		}else if("scenario".equals(propertyName)){
			// Both ends of the period range are cleared whenever the scenario changes, including
			// when it changes to null.
			getModel().setValue("startperiod", null);
			getModel().setValue("endperiod", null);
			if(e.getChangeSet()[0].getNewValue()!=null){
				refreshEntryOnScenario(((DynamicObject)e.getChangeSet()[0].getNewValue()).getLong("id"));
			}
		}
	}

	private void reduction() {
		EntryGrid orgEntryGrid = (EntryGrid)getView().getControl("orgentry");
		orgEntryGrid.getModel().deleteEntryData("orgentry");
		// The "org" custom parameter is read as a JSON array of organisation ids.
		Long[] orgIds = (Long[])((JSONArray) getView().getFormShowParameter().getCustomParam("org")).toArray(new Long[0]);
		if(orgIds != null && orgIds.length > 0){
			Map<Object, DynamicObject> orgMap = getBaseOrgMap(orgIds);
			orgEntryGrid.getModel().batchCreateNewEntryRow("orgentry", orgMap.size());
			initEntryModel("org_number", orgEntryGrid, orgMap.size(), orgMap, null);
			initShowFiledControl();
		}
	}

	private void setSchemeComboItem() {
		// Without a product numbered "JQ", the scheme combo keeps whatever items it had.
		DynamicObject JQSource = QueryServiceHelper.queryOne("bcm_isproduct", "id",new QFilter[]{
				new QFilter("number", "=", "JQ")
		});
		if(JQSource == null){
			return;
		}
		long id = JQSource.getLong("id");
		List<ComboItem> comboItems = new ArrayList<ComboItem>();
		// Offers only status-1 schemes of the current model from that product, excluding the
		// regularreport data source and schemes the user has no permission for.
		DynamicObjectCollection schemeList = QueryServiceHelper.query("bcm_isscheme", "id,number,name,versionnumber",
				new QFilter[] {new QFilter("model", "=", getModelId()),
						new QFilter("issrc", "=", id),
						new QFilter("status", "=", "1"),
						new QFilter("datasource", "!=", "regularreport"),
						new QFilter("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId()))
				});
		for (DynamicObject dynObj : schemeList) {
			ComboItem comboItem = new ComboItem();
			// Example caption: number "S01", name "Plan", version 2 gives "S01-Plan-V2".
			comboItem.setCaption(new LocaleString(dynObj.get("number") + "-" + dynObj.get("name") + "-V" + dynObj.get("versionnumber")));
			comboItem.setValue(dynObj.get("id").toString());
			comboItems.add(comboItem);
		}
		ComboEdit comboEdit = getControl("schemename");
		comboEdit.setComboItems(comboItems);
	}

	private void loadFileTypeCombo(String excelFileType) {
		List<ComboItem> comboItems = new ArrayList<ComboItem>();
		if ("3".equals(excelFileType)) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(fileTypeMap.get("0")));
			comboItem.setValue("0");
			comboItems.add(comboItem);
			setSchemeComboItem();
		}
		// Iteration follows the insertion order of the LinkedHashMap. "4" is offered only for
		// Excel type "3". "0" is skipped there because it was already added first.
		fileTypeMap.forEach((k,v)->{
			if(!"3".equals(excelFileType)&&"4".equals(k)){
				return;		//非JQ时无组织代码文件格式
			}
			if("3".equals(excelFileType)&&"0".equals(k)){
				return;
			}
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(v));
			comboItem.setValue(k);
			comboItems.add(comboItem);
		});
		ComboEdit comboEdit = getControl("filetype");
		if (comboEdit != null) {
			comboEdit.setComboItems(comboItems);
			// Leaving the "3" Excel type while filetype is "4" or "0" switches it to "3".
			if(("4".equals(this.getModel().getValue("filetype")) || "0".equals(this.getModel().getValue("filetype"))) && !"3".equals(excelFileType)){
				this.getModel().setValue("filetype", "3");	//JQ->非JQ,切换field
			}
		}
	}

	private void setControlVisible() {
		String excelFileType=(String) this.getModel().getValue("excelfiletype");
		String fileType = (String)this.getModel().getValue("filetype");
		if ("3".equals(excelFileType)) {
			this.getView().setVisible(Boolean.TRUE,"schemename","attachment","entityflowstatus");
			this.getView().setVisible(Boolean.FALSE, "createinifile","mergeinifile","inientitycoderule","iniclick","reportdata","pack_download");
			if("4".equals(fileType)){
				this.getView().setVisible(true, "inientitycoderule","iniclick");
				this.getView().setVisible(false,"createinifile","mergeinifile","labelap21221","fileclick","labelap2122","sheetclick","fileaddress");
			}else {
				this.getView().setVisible(true, "createinifile","mergeinifile","inientitycoderule","iniclick","labelap21221","fileclick","labelap2122","sheetclick","fileaddress");
			}
		} else {
			// File type "0" outside Excel type "3" only raises a three-second tip; the choice is
			// still kept.
			if("0".equals(fileType)){
				this.getView().showTipNotification(ResManager.loadKDString("97-2003格式版本较旧，仅作为导出久其格式报表使用，非必要请勿选择。",
						"ReportMultiExportPlugin_55", "fi-bcm-formplugin", new Object[0]),3000);
			}
			// The multi-print form never shows the pack-download option.
			if (this.getView().getFormShowParameter().getFormId().equals("bcm_reportlistmultiprint")) {
				this.getView().setVisible(Boolean.FALSE, "pack_download");
				this.getView().setVisible(Boolean.TRUE,"sheetclick","fileclick","reportdata","labelap2122","labelap21221");
			}else{
				this.getView().setVisible(Boolean.TRUE,"sheetclick","fileclick","reportdata","labelap2122","labelap21221","pack_download");
			}

			this.getView().setVisible(Boolean.FALSE,"schemename" ,"entityflowstatus","createinifile","attachment","mergeinifile","inientitycoderule","iniclick","fileaddress");
		}


	}
		
	private void refreshTempAndOrgWithJQ(List<Object> tempList, List<Long> orgList) {
		if (tempList.isEmpty()) {
			// An empty template list clears the report rows. An empty organisation list clears the
			// org rows the same way.
			EntryGrid reportEntryGrid = this.getView().getControl("reportentry");
			reportEntryGrid.getModel().deleteEntryData("reportentry");
		} else {
			//过滤无权限(实体)的模板
			tempList = filterNoPermTemplate(tempList);

			Object[] tempIds = tempList.toArray();
			Map<Object, DynamicObject> map = TemplateServiceHelper.getTemplates(tempIds);
			// If none of the templates load, the existing report rows are left in place instead of
			// being cleared.
			if (map.size() > 0) {
				// Rows are built in the order of tempIds, not the order of the map returned by
				// getTemplates. Ids that the helper did not return still get a key here, with a
				// null value.
				Map<Object, DynamicObject> sortMap = new LinkedHashMap<Object, DynamicObject>(16);
				for (Object id : tempIds) {
					sortMap.put(id, map.get(id));
				}
				EntryGrid reportEntryGrid = this.getView().getControl("reportentry");
				reportEntryGrid.getModel().deleteEntryData("reportentry");
				reportEntryGrid.getModel().batchCreateNewEntryRow("reportentry", sortMap.size());
				initEntryModel("report_number", reportEntryGrid, sortMap.size(), sortMap, null);
			}
		}
		if (orgList.isEmpty()) {
			EntryGrid reportEntryGrid = this.getView().getControl("orgentry");
			reportEntryGrid.getModel().deleteEntryData("orgentry");
		} else {
			orgList = getOrgListByPerm(orgList);
			// When the permission check removes every organisation, the org entry keeps its
			// previous rows.
			if (orgList.size() == 0) {
				return;
			}
			Long[] orgIds = orgList.toArray(new Long[0]);
			Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(orgIds,
					"bcm_entitymembertree"); 
			this.getView().setVisible(Boolean.TRUE, "cynumber");
			this.getView().setVisible(Boolean.TRUE, "org_ec");
			EntryGrid orgEntryGrid = this.getView().getControl("orgentry");
			orgEntryGrid.getModel().deleteEntryData("orgentry");
			orgEntryGrid.getModel().batchCreateNewEntryRow("orgentry", orgMap.size());
			initEntryModel("org_number", orgEntryGrid, orgMap.size(), orgMap, null);
			initShowFiledControl();
			DynamicObjectCollection doc = this.getModel().getEntryEntity("orgentry");
			for (DynamicObject value : doc) {
				// Organisations without a currency leave cynumber empty.
				if (value.getDynamicObject("org_number").getDynamicObject("currency") == null) {
					continue;
				}
				String cyNumber = value.getDynamicObject("org_number").getDynamicObject("currency").getString("number");
				value.set("cynumber", cyNumber);
			}
			this.getView().updateView("orgentry");
		}
	}

	private List<Object> filterNoPermTemplate(List<Object> tempList) {
		boolean modelManager = MemberPermHelper.isModelManager(getModelId());
		// Model managers get the template list back unfiltered.
		if(modelManager) return tempList;
		ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity",
				String.valueOf(getModelId()), String.valueOf(getUserId()));
			// Template ids listed under key "1" of the permission map are removed from the list.
			List<Long> noPermIds = map.get("1");
			if(!CollectionUtils.isEmpty(noPermIds)){
				// Going through sets also drops duplicate ids from the result.
				Set<Object> tempSet = tempList.stream().collect(Collectors.toSet());
				Set<Object> noPermSet = noPermIds.stream().collect(Collectors.toSet());
				tempSet.removeAll(noPermSet);
				tempList = tempSet.stream().collect(Collectors.toList());
			}
		return tempList;
	}
	
}
