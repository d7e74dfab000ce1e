/*
 * Drives a dialog where the user picks and orders the rule items that make up an exported file or
 * sheet name, plus the separator between them, and hands the choice back to the opening form.
 * initMap fills rihtSelects with candidate items grouped by a one-character key, shaped by the
 * opener's custom parameters and by extension plugins. afterCreateNewData must run it first, then
 * splits the candidates between the to-select entry and the selected entry using a serialized list
 * of preselected numbers. The btngo and btnback clicks move rows between the two entries and
 * refresh whether the fixed-value and currency fields are editable. The bar_confirm click runs
 * checkData, whose rules depend on sheet or package mode and on the filestyle parameter, and only
 * on success returns the rule numbers, names, joiner, fixed value and currency to the parent
 * before closing.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extplugin.ExtPluginHelper;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 导出文件名称规则选择页面
 */
public class MultiExportFileRulePlugin extends AbstractBaseFormPlugin {

	/**
	 * Candidate rule items keyed by group character: '0' report, '1' organization, '2' fiscal year
	 * and period, '3' other items with the fixed value "txt" first, plus '4' or '5' in special
	 * modes. The map lives only on this plugin instance and is filled by initMap, so checkData
	 * rebuilds it when it finds it empty.
	 */
	private Map<Character, List<FileNameStyle>> rihtSelects = Maps.newHashMap();

	/**
	 * Resource project passed to every ResManager.loadKDString call for the localized labels and
	 * messages.
	 */
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	private static final String FIX_VALUE = "fixvalue";

	private static final String CONCRETECY = "concretecy";

	private static final String SELECTED_OBJ = "selectedobj";

	private static final String TO_SELECT_ENTRY_ENTITY = "toselectentryentity";

	private static final String SELECT_ENTRY_ENTITY = "selectentryentity";

	private static final String JOINER_STR = "joiner";

	private static final String TOBE_SELECT_OBJ = "tobeselectobj";

	private static final String TOBE_SELECT_NUMBER = "tobeselectnumber";

	private static final String SELECTED_NUMBER = "selectednumber";

	private static final String IS_SELECT = "isselect";

	private static final String TYPE_FILE = "1", TYPE_SHEET = "2";

	/**
	 * Rebuilds the candidate groups from the opener's custom parameters; the order inside each
	 * list is the order rows appear in the to-select entry.
	 */
	private void initMap() {
		List<FileNameStyle> ls0 = Lists.newArrayList();
		FileNameStyle fns01 = new FileNameStyle('0', "reportnumber", ResManager.loadKDString("报表编码", "MultiExportFileRulePlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns02 = new FileNameStyle('0', "reportname", ResManager.loadKDString("报表名称", "MultiExportFileRulePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
		ls0.add(fns01);
		ls0.add(fns02);

		List<FileNameStyle> ls1 = Lists.newArrayList();
		FileNameStyle fns11 = new FileNameStyle('1', "orgnumber", ResManager.loadKDString("组织编码", "MultiExportFileRulePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns12 = new FileNameStyle('1', "orgname", ResManager.loadKDString("组织名称", "MultiExportFileRulePlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns13 = new FileNameStyle('1', "orgsimplename", ResManager.loadKDString("组织简称", "MultiExportFileRulePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
		//组织机构代码
		FileNameStyle fns14 = new FileNameStyle('1', "orgcode", ResManager.loadKDString("组织机构代码", "MultiExportFileRulePlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
		ls1.add(fns11);
		ls1.add(fns12);
		ls1.add(fns13);
		ls1.add(fns14);

		List<FileNameStyle> ls2 = Lists.newArrayList();
		FileNameStyle fns21 = new FileNameStyle('2', "yearnumber", ResManager.loadKDString("财年编码", "MultiExportFileRulePlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns22 = new FileNameStyle('2', "yearname", ResManager.loadKDString("财年名称", "MultiExportFileRulePlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns23 = new FileNameStyle('2', "periodnumber", ResManager.loadKDString("期间编码", "MultiExportFileRulePlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns24 = new FileNameStyle('2', "periodname", ResManager.loadKDString("期间名称", "MultiExportFileRulePlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
		ls2.add(fns21);
		ls2.add(fns22);
		ls2.add(fns23);
		ls2.add(fns24);

		List<FileNameStyle> ls3 = Lists.newArrayList();
		FileNameStyle fns31 = new FileNameStyle('3', "txt", ResManager.loadKDString("固定值", "MultiExportFileRulePlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));

		FileNameStyle fns37 = new FileNameStyle('3', "schemename", ResManager.loadKDString("方案名称", "MultiExportFileRulePlugin_29", FI_BCM_FORMPLUGIN, new Object[0]));

		FileNameStyle fns32 = new FileNameStyle('3', "currencynumber", ResManager.loadKDString("币种编码", "MultiExportFileRulePlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns33 = new FileNameStyle('3', "currencyname", ResManager.loadKDString("币种名称", "MultiExportFileRulePlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns36 = new FileNameStyle('3', "filterdim", ResManager.loadKDString("联动页面维成员", "MultiExportFileRulePlugin_25", FI_BCM_FORMPLUGIN, new Object[0]));

		FileNameStyle fns38 = new FileNameStyle('3', "pagefilterdim", ResManager.loadKDString("页面维成员", "MultiExportFileRulePlugin_30", FI_BCM_FORMPLUGIN, new Object[0]));


		FileNameStyle fns34 = new FileNameStyle('3', "systemtime", ResManager.loadKDString("系统时间", "MultiExportFileRulePlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns35 = new FileNameStyle('3', "tempcatalog", ResManager.loadKDString("模板分类", "MultiExportFileRulePlugin_24", FI_BCM_FORMPLUGIN, new Object[0]));

		// A non-empty isRpaSchemeType drops the scheme-name item from group '3' and adds group '4'
		// further down.
		String isRpaSchemeType = (String) this.getView().getFormShowParameter().getCustomParam("isRpaSchemeType");

		// txt must stay at index 0 of group '3', because afterCreateNewData reads the fixed-value
		// rule by that index; extension items are only appended, so they do not disturb it.
		ls3.add(fns31);
		if (StringUtils.isEmpty(isRpaSchemeType)) {
			ls3.add(fns37);
		}

		ls3.add(fns32);
		ls3.add(fns33);
		// 来自底稿或带有isIntrType参数时不显示维成员规则
		String isIntrType = (String) this.getView().getFormShowParameter().getCustomParam("isIntrType");
		if (!this.getFormCustomParam("isFromWorkPaper", false) && StringUtils.isEmpty(isIntrType)) {
			ls3.add(fns36);
			ls3.add(fns38);
		}
		ls3.add(fns34);
		ls3.add(fns35);
		// The lists are put in the map here and extRiheSelects then appends to these same list
		// objects, so the extension step has to come after these puts.
		this.rihtSelects.put('0', ls0);
		this.rihtSelects.put('1', ls1);
		this.rihtSelects.put('2', ls2);
		this.rihtSelects.put('3', ls3);

		// 扩展文件命名规则
		this.extRiheSelects();
		// The RPA-only group '4' is built from ExportFileRuleEnum codes and names rather than from
		// localized resource strings.
		if (StringUtils.isNotEmpty(isRpaSchemeType)) {
			List<FileNameStyle> ls4 = Lists.newArrayList();
			ls4.add(new FileNameStyle('4', ExportFileRuleEnum.ENTERPRISECODE.getCode(), ExportFileRuleEnum.ENTERPRISECODE.getName()));
			ls4.add(new FileNameStyle('4', ExportFileRuleEnum.REPORTTYPECODE.getCode(), ExportFileRuleEnum.REPORTTYPECODE.getName()));
			ls4.add(new FileNameStyle('4', ExportFileRuleEnum.COMPANY_NAME.getCode(), ExportFileRuleEnum.COMPANY_NAME.getName()));
			ls4.add(new FileNameStyle('4', ExportFileRuleEnum.REPORTDATATYPE.getCode(), ExportFileRuleEnum.REPORTDATATYPE.getName()));
			this.rihtSelects.put('4', ls4);
		}

		// When isAEF is true, everything built above, including extension items, is thrown away.
		// Group '5' then holds one combined list whose items keep their original group characters,
		// and group '3' holds only the fixed value, so the index-0 lookup still finds txt. Because
		// checkData groups by map key, its report, organization, year and period sets stay empty
		// in this mode.
		if (isForm072()) {

			List<FileNameStyle> ls5 = Lists.newArrayList();

			FileNameStyle fns51 = new FileNameStyle('1', "orgnumber", ResManager.loadKDString("组织编码", "MultiExportFileRulePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
			FileNameStyle fns52 = new FileNameStyle('1', "orgname", ResManager.loadKDString("组织名称", "MultiExportFileRulePlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
			FileNameStyle fns53 = new FileNameStyle('1', "orgsimplename", ResManager.loadKDString("组织简称", "MultiExportFileRulePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));

			FileNameStyle fns54 = new FileNameStyle('2', "scenenumber", ResManager.loadKDString("情景编码", "MultiExportFileRulePlugin_31", FI_BCM_FORMPLUGIN, new Object[0]));
			FileNameStyle fns55 = new FileNameStyle('2', "scenename", ResManager.loadKDString("情景名称", "MultiExportFileRulePlugin_32", FI_BCM_FORMPLUGIN, new Object[0]));

			FileNameStyle fns56 = new FileNameStyle('2', "yearnumber", ResManager.loadKDString("财年编码", "MultiExportFileRulePlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
			FileNameStyle fns57 = new FileNameStyle('2', "yearname", ResManager.loadKDString("财年名称", "MultiExportFileRulePlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
			FileNameStyle fns58 = new FileNameStyle('2', "periodnumber", ResManager.loadKDString("期间编码", "MultiExportFileRulePlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
			FileNameStyle fns59 = new FileNameStyle('2', "periodname", ResManager.loadKDString("期间名称", "MultiExportFileRulePlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));


			FileNameStyle fns510 = new FileNameStyle('3', "currencynumber", ResManager.loadKDString("币种编码", "MultiExportFileRulePlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
			FileNameStyle fns511 = new FileNameStyle('3', "currencyname", ResManager.loadKDString("币种名称", "MultiExportFileRulePlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));

			FileNameStyle fns512 = new FileNameStyle('0', "reportnumber", ResManager.loadKDString("报表编码", "MultiExportFileRulePlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
			FileNameStyle fns513 = new FileNameStyle('0', "reportname", ResManager.loadKDString("报表名称", "MultiExportFileRulePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));

			FileNameStyle fns514 = new FileNameStyle('3', "txt", ResManager.loadKDString("固定值", "MultiExportFileRulePlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));

			ls5.add(fns51);
			ls5.add(fns52);
			ls5.add(fns53);

			ls5.add(fns54);
			ls5.add(fns55);

			ls5.add(fns56);
			ls5.add(fns57);
			ls5.add(fns58);
			ls5.add(fns59);

			ls5.add(fns510);
			ls5.add(fns511);

			ls5.add(fns512);
			ls5.add(fns513);

			ls5.add(fns514);


			this.rihtSelects.clear();

			this.rihtSelects.put('5', ls5);

			List<FileNameStyle> ls6 = Lists.newArrayList();
			ls6.add(new FileNameStyle('3', "txt", ResManager.loadKDString("固定值", "MultiExportFileRulePlugin_10", FI_BCM_FORMPLUGIN, new Object[0])));
			this.rihtSelects.put('3', ls6);
		}

	}

	/**
	 * Appends rules from extension plugins. The first character of each entry key picks the target
	 * group, and entries for groups that do not exist are skipped. Each map needs a String
	 * "filestyle" whose first character becomes the item's group character, and number and name go
	 * through String.valueOf, so a missing value becomes the text "null". Any Throwable is logged
	 * and swallowed; items appended before the failure stay in place.
	 */
	private void extRiheSelects() {
		// 防止扩展插件错误异常
		try {
			Map<String, List<Map<String, Object>>> extRPTExportFileNameRules = ExtPluginHelper.extRPTExportFileNameRule();
			for (Entry<String, List<Map<String, Object>>> entry : extRPTExportFileNameRules.entrySet()) {
				String key = entry.getKey();
				if (!this.rihtSelects.containsKey(key.charAt(0)))
					continue;
				for (Map<String, Object> objectMap : entry.getValue()) {
					Object fileStyleObj = objectMap.get("filestyle");
					if (!(fileStyleObj instanceof String))
						continue;
					FileNameStyle fns = new FileNameStyle(((String) fileStyleObj).charAt(0), String.valueOf(objectMap.get("number")), String.valueOf(objectMap.get("name")));
					this.rihtSelects.get(key.charAt(0)).add(fns);
				}
			}
		} catch (Throwable e) {
			log.error(e);
		}
	}

	/**
	 * True only when the custom parameter isAEF is a Boolean true; a missing or non-Boolean value
	 * counts as false.
	 */
	private boolean isForm072() {
		Object aef = getView().getFormShowParameter()
				.getCustomParam("isAEF");
		return aef instanceof Boolean && ((Boolean) aef).booleanValue();
	}

	/**
	 * One selectable rule. fileStyle is its group character, number is the code stored in
	 * tobeselectnumber/selectednumber and returned in ruleNumbers, and name is the label shown and
	 * returned in ruleNames. Grouping logic in this file reads the map key, not fileStyle.
	 */
	public static class FileNameStyle implements Serializable {

		private static final long serialVersionUID = 1276624586333431940L;

		private char fileStyle;

		private String number;
		private String name;

		public FileNameStyle(char fileStyle, String number, String name) {
			this.fileStyle = fileStyle;
			this.number = number;
			this.name = name;
		}

		public char getFileStyle() {
			return this.fileStyle;
		}

		public String getNumber() {
			return this.number;
		}

		public String getName() {
			return this.name;
		}
	}


	/**
	 * Maps the index character kept in the joiner field to the separator placed between name
	 * parts; '0' means no separator.
	 */
	public enum Joiner {
		nullStr('0', ""),
		underlineStr('1', "_"),
		minusStr('2', "-"),
		pointStr('3', ".");

		private char index;

		private String joiner;

		Joiner(char index, String joiner) {
			this.index = index;
			this.joiner = joiner;
		}

		/**
		 * An unknown index yields the empty separator, the same result as nullStr.
		 */
		public static String getJoiner(char index) {
			for (Joiner value : Joiner.values()) {
				if (value.index == index)
					return value.joiner;
			}
			return "";
		}

		/**
		 * Reverse lookup. An unmatched or null string falls back to '0', so a missing connectstr
		 * parameter means no separator.
		 */
		public static char getIndex(String joiner) {
			for (Joiner value : Joiner.values()) {
				if (value.joiner.equals(joiner))
					return value.index;
			}
			return '0';
		}

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only these three keys are registered here, and click dispatches on them.
		this.addClickListeners("btngo", "btnback", "bar_confirm");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// initMap has to run before the entries are filled, because the loop below reads
		// rihtSelects.
		this.initMap();
		super.afterCreateNewData(e);
		// Both entries are cleared so that rows come only from the candidate groups and the
		// preselected list.
		this.getModel().deleteEntryData("toselectentryentity");
		this.getModel().deleteEntryData("selectentryentity");
		// filestyle defaults to '0' when the parameter is missing or empty; only its first
		// character is used.
		String filestyleStr = (String) this.getView().getFormShowParameter().getCustomParam("filestyle");
		char filestyle = '0';
		if (StringUtils.isNotEmpty(filestyleStr))
			filestyle = filestyleStr.charAt(0);

		String isRpaSchemeType = (String) this.getView().getFormShowParameter().getCustomParam("isRpaSchemeType");
		// '9' matches no group key, so in package mode with an RPA scheme no group is skipped.
		if (StringUtils.isNotEmpty(isRpaSchemeType))
			filestyle = '9';

		boolean isSheetClick = true;
		// A missing issheetclick means sheet mode; false switches to package mode with different
		// filtering and checks.
		if (this.getView().getFormShowParameter().getCustomParam("issheetclick") != null) {
			isSheetClick = (Boolean) this.getView().getFormShowParameter().getCustomParam("issheetclick");
		}
		List<String> list;
		if (this.getView().getFormShowParameter().getCustomParam("defaultruleselect") != null) {
			// The inherited deSerializedBytes decodes the ordered list of preselected rule
			// numbers; a number's position in this list is its row index in the selected entry.
			list = (List) deSerializedBytes((String) this.getView().getFormShowParameter().getCustomParam("defaultruleselect"));
		} else {
			list = Lists.newArrayList();
		}
		// fsize is the count of filled to-select rows, which is the base index for the next group.
		// fssize counts candidates routed to the selected entry. Both being zero marks the first
		// group processed.
		int fsize = 0;
		int fssize = 0;

		// Both fields stay disabled unless a fixed-value or currency rule turns out to be
		// preselected further down.
		this.getView().setEnable(Boolean.valueOf(false), new String[]{"fixvalue"});
		this.getView().setEnable(Boolean.valueOf(false), new String[]{"concretecy"});

		// Model change events are suspended for the bulk load until endInit at the end of the
		// method.
		this.getModel().beginInit();
		if (!isSheetClick) {
			// When the index is '0', the value stored is Joiner.getIndex(""), which is also '0',
			// the no-separator option.
			char connerChar = Joiner.getIndex((String) this.getView().getFormShowParameter().getCustomParam("connectstr"));
			if (connerChar == '0') {
				// 默认拼接字符‘无’
				this.getModel().setValue("joiner", Joiner.getIndex(""));
			} else {
				this.getModel().setValue("joiner", connerChar);
			}
		} else {
			this.getModel().setValue("joiner", Joiner.getIndex((String) this.getView().getFormShowParameter().getCustomParam("connectstr")));
		}

		for (Entry<Character, List<FileNameStyle>> entry : this.rihtSelects.entrySet()) {
			// 工作表
			if (isSheetClick) {
				List<FileNameStyle> ls = entry.getValue();
				// Sheet mode offers every group but removes the scheme-name rule from each list.
				ls = ls.stream().filter(f -> {
					if (!ExportFileRuleEnum.SCHEMENAME.getCode().equals(f.getNumber())) {
						return true;
					}
					return false;
				}).collect(Collectors.toList());
				// One row per candidate is created up front; candidates that are already
				// preselected then delete one surplus row each.
				this.getModel().batchCreateNewEntryRow("toselectentryentity", ls.size());
				// Only on the first group does the selected entry get one empty row per
				// preselected number, so each can be written at its list position.
				if (fsize == 0 && fssize == 0)
					this.getModel().batchCreateNewEntryRow("selectentryentity", list.size());
				int k = 0;
				int j = 0;
				// Example: fsize 5 and a group of 4 items whose second item sits at list index 0.
				// Rows 5..8 are created and item 0 fills row 5 (j=1). Item 1 goes to selected row
				// 0 and row 6 is deleted, shifting the rest up. Items 2 and 3 then fill rows 6 and
				// 7, leaving 8 rows and k=1.
				for (int i = 0; i < ls.size(); i++) {
					if (!list.contains(ls.get(i).number)) {
						this.getModel().setValue("tobeselectobj", ls.get(i).name, fsize + j);
						this.getModel().setValue("tobeselectnumber", ls.get(i).number, fsize + j);
						j++;
					} else {
						this.getModel().setValue("selectedobj", ls.get(i).name, list.indexOf(ls.get(i).number));
						this.getModel().setValue("selectednumber", ls.get(i).number, list.indexOf(ls.get(i).number));
						this.getModel().deleteEntryRow("toselectentryentity", fsize + j);
						k++;
					}
				}

				fssize += k;
				// Recomputed from the entry rather than added, so the deleted surplus rows are
				// already accounted for.
				fsize = this.getModel().getEntryEntity("toselectentryentity").size();
			}
			// 列表
			else if (!isSheetClick && !entry.getKey().equals(Character.valueOf(filestyle))) {
				List<FileNameStyle> ls = entry.getValue();
				// Linked-page and page dimension member rules are never offered in package mode,
				// even when initMap included them.
				List<FileNameStyle> filterls = ls.stream().filter(f -> {
					if ("filterdim".equals(f.getNumber()) || "pagefilterdim".equals(f.getNumber())) {
						return false;
					}
					return true;
				}).collect(Collectors.toList());

				this.getModel().batchCreateNewEntryRow("toselectentryentity", filterls.size());
				// The extra emptiness check keeps the selected rows from being created a second
				// time if earlier groups added nothing.
				if (fsize == 0 && fssize == 0 && this.getModel().getEntryEntity("selectentryentity").isEmpty())
					this.getModel().batchCreateNewEntryRow("selectentryentity", list.size());
				int k = 0;
				int j = 0;
				for (int i = 0; i < filterls.size(); i++) {
					if ("filterdim".equals(filterls.get(i).number) || "pagefilterdim".equals(filterls.get(i).number)) {
						continue;
					}
					if (!list.contains(filterls.get(i).number)) {
						this.getModel().setValue("tobeselectobj", filterls.get(i).name, fsize + j);
						this.getModel().setValue("tobeselectnumber", filterls.get(i).number, fsize + j);
						j++;
					} else {
						this.getModel().setValue("selectedobj", filterls.get(i).name, list.indexOf(filterls.get(i).number));
						this.getModel().setValue("selectednumber", filterls.get(i).number, list.indexOf(filterls.get(i).number));

						this.getModel().deleteEntryRow("toselectentryentity", fsize + j);
						k++;
					}
				}
				fssize += k;
				fsize = this.getModel().getEntryEntity("toselectentryentity").size();
			}
		}
		// The fixed value is written again from group '3' index 0 because in package mode with
		// filestyle '3' the loop skips that group. Its text comes from the txt parameter, and the
		// field is enabled.
		if (list.contains("txt")) {
			this.getModel().setValue("selectedobj", ((FileNameStyle) ((List) this.rihtSelects.get(Character.valueOf('3'))).get(0)).name, list.indexOf("txt"));

			this.getModel().setValue("selectednumber", ((FileNameStyle) ((List) this.rihtSelects.get(Character.valueOf('3'))).get(0)).number, list.indexOf("txt"));

			this.getModel().setValue("fixvalue", this.getView().getFormShowParameter().getCustomParam("txt"));
			this.getView().setEnable(Boolean.valueOf(true), new String[]{"fixvalue"});
		}
		// The currency field always gets the passed value, but it is enabled only when a currency
		// number or name rule is preselected.
		this.getModel().setValue("concretecy", this.getView().getFormShowParameter().getCustomParam("concretecy"));
		if (list.contains("currencynumber") || list.contains("currencyname")) {
			this.getView().setEnable(Boolean.valueOf(true), new String[]{"concretecy"});
		}
		this.getModel().endInit();
	}


	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case "btngo":
				EntryGrid toEntryGrid = (EntryGrid) this.getView().getControl("toselectentryentity");
				// New selected rows are appended after the existing selectSize rows, and r counts
				// rows actually moved, so each lands at selectSize + r.
				int selectSize = this.getModel().getEntryEntity("selectentryentity").size();
				int[] selectRows = toEntryGrid.getSelectRows();
				int r = 0;
				List<Integer> movedRows = new ArrayList<>();

				this.getModel().beginInit();
				for (int i = 0; i < selectRows.length; i++) {
					DynamicObject toSelectEntryobj = this.getModel().getEntryRowEntity("toselectentryentity", selectRows[i]);
					// Rows already flagged isselect are skipped so that the same candidate is not
					// copied twice.
					if (!toSelectEntryobj.getBoolean("isselect")) {
						this.getModel().createNewEntryRow("selectentryentity");
						this.getModel().setValue("selectedobj", toSelectEntryobj.get("tobeselectobj"), selectSize + r);
						this.getModel().setValue("selectednumber", toSelectEntryobj.get("tobeselectnumber"), selectSize + r);
						this.getModel().setValue("isselect", Boolean.valueOf(true), selectRows[i]);
						movedRows.add(selectRows[i]);
						r++;
					}
				}
				// Deletion happens once after the loop so the selectRows indexes stay valid while
				// copying.
				this.getModel().deleteEntryRows("toselectentryentity", movedRows.stream().mapToInt(Integer::intValue).toArray());
				this.getModel().endInit();
				this.getModel().updateCache();
				// Both calls inspect the selected entry, and the second call's result is what
				// remains: fixvalue and concretecy end up enabled only if a fixed-value or
				// currency rule is selected.
				setFixValueEnable("toselectentryentity");
				setFixValueEnable("selectentryentity");

				this.getView().updateView("toselectentryentity");
				this.getView().updateView("selectentryentity");
				break;
			case "btnback":
				EntryGrid sEntryGrid = (EntryGrid) this.getView().getControl("selectentryentity");
				DynamicObjectCollection toSDoc = this.getModel().getEntryEntity("toselectentryentity");

				DynamicObjectCollection sDoc = this.getModel().getEntryEntity("selectentryentity");

				// Moved rows are appended after the current size rows of the to-select entry with
				// isselect cleared, so btngo can move them again. sDoc is read before deleting, so
				// the selects indexes match its rows.
				int size = toSDoc.size();
				int[] selects = sEntryGrid.getSelectRows();

				this.getModel().beginInit();
				for (int i = 0; i < selects.length; i++) {
					this.getModel().createNewEntryRow("toselectentryentity");
					this.getModel().setValue("tobeselectobj", sDoc.get(selects[i]).get("selectedobj"), size + i);
					this.getModel().setValue("tobeselectnumber", sDoc.get(selects[i]).get("selectednumber"), size + i);
					this.getModel().setValue("isselect", Boolean.valueOf(false), size + i);
				}
				this.getModel().deleteEntryRows("selectentryentity", selects);
				this.getModel().endInit();
				this.getModel().updateCache();
				setFixValueEnable("toselectentryentity");
				setFixValueEnable("selectentryentity");

				this.getView().updateView("toselectentryentity");
				this.getView().updateView("selectentryentity");
				break;
			case "bar_cancel":
				break;
			// Nothing is returned and the dialog stays open when checkData fails; it shows its own
			// notifications.
			case "bar_confirm":
				if (!checkData()) {
					return;
				}
				DynamicObjectCollection doc = this.getModel().getEntryEntity("selectentryentity");
				List<String> ruleNumbers = Lists.newArrayListWithExpectedSize(doc.size());
				List<String> ruleNames = Lists.newArrayListWithExpectedSize(doc.size());
				Map<String, Object> returnData = Maps.newHashMap();
				for (int i = 0; i < doc.size(); i++) {
					String selectednumber = doc.get(i).getString("selectednumber");
					ruleNumbers.add(selectednumber);
					// For the fixed value, the typed text replaces the label in ruleNames and is
					// also returned under the txt key.
					if ("txt".equals(selectednumber)) {
						String fixvalue = (String) this.getModel().getValue("fixvalue");
						ruleNames.add(fixvalue);
						returnData.put("txt", fixvalue);
					} else {
						ruleNames.add(doc.get(i).getString("selectedobj"));
					}
				}
				// The joiner field holds the index character, which is turned into the actual
				// separator; for example '1' becomes "_".
				char joinerIndex = ((String) this.getModel().getValue("joiner")).charAt(0);
				String joiner = Joiner.getJoiner(joinerIndex);
				returnData.put("joiner", joiner);
				returnData.put("concretecy", this.getModel().getValue("concretecy"));
				returnData.put("ruleNumbers", ruleNumbers);
				returnData.put("ruleNames", ruleNames);

				// The parent receives joiner, concretecy, ruleNumbers and ruleNames, plus txt only
				// when a fixed value was chosen; the two lists keep the selected entry's row
				// order.
				this.getView().returnDataToParent(returnData);
				this.getView().close();
				break;
		}
	}

	/**
	 * Validates the selected entry against limits that depend on sheet or package mode, the
	 * filestyle parameter and the RPA and AEF flags. It shows a notification for each failed rule
	 * and returns false if any rule failed.
	 */
	private boolean checkData() {
		// The map is per instance, so it is rebuilt here when empty; the rules below read it.
		if (this.rihtSelects.isEmpty())
			initMap();
		boolean result = true;
		IDataModel model = this.getModel();
		DynamicObjectCollection selectEntryEntity = model.getEntryEntity("selectentryentity");
		int size = selectEntryEntity.size();
		String filestyleStr = (String) this.getView().getFormShowParameter().getCustomParam("filestyle");
		char filestyle = '0';
		if (StringUtils.isNotEmpty(filestyleStr))
			filestyle = filestyleStr.charAt(0);
		boolean isSheetClick = true;
		if (this.getView().getFormShowParameter().getCustomParam("issheetclick") != null) {
			isSheetClick = ((Boolean) this.getView().getFormShowParameter().getCustomParam("issheetclick")).booleanValue();
		}

		// Sheet mode allows 1 to 3 selected rules, with no upper limit when isAEF is true.
		if (isSheetClick) {
			if (size == 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("右侧选项不可为空。", "MultiExportFileRulePlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
				result = false;
			} else if (size > 3 && !isForm072()) {
				this.getView().showErrorNotification(ResManager.loadKDString("右侧选项不可超过3个。", "MultiExportFileRulePlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
				result = false;
			}
			// 选中数量<=3，校验规则合法性
			else {
				List<String> selectNumbers = new ArrayList(10);
				for (int i = 0; i < selectEntryEntity.size(); i++) {
					selectNumbers.add(selectEntryEntity.get(i).getString("selectednumber"));
					// A selected fixed value with null or empty text fails at once, before the
					// group rules are checked.
					if ("txt".equals(selectEntryEntity.get(i).getString("selectednumber")) && (
							model.getValue("fixvalue") == null || "".equals(model.getValue("fixvalue")))) {
						this.getView().showErrorNotification(ResManager.loadKDString("固定值不可为空", "MultiExportFileRulePlugin_16", FI_BCM_FORMPLUGIN, new Object[0]));
						return false;
					}
				}
				// Only the group whose key equals filestyle is examined; if no group matches, no
				// extra rule applies.
				for (Entry<Character, List<FileNameStyle>> entry : this.rihtSelects.entrySet()) {
					if (!entry.getKey().equals(Character.valueOf(filestyle)))
						continue;
					List<FileNameStyle> ls = entry.getValue();
					List<String> compareNumbers = new ArrayList(10);
					List<String> yearNumbers = new ArrayList(10);
					List<String> peroidNumbers = new ArrayList(10);

					for (FileNameStyle fileNameStyle : ls) {
						// For filestyle '2' the group is split into year items (yearnumber,
						// yearname) and period items, which are checked separately.
						if (filestyle == '2') {
							if ("yearnumber".equals(fileNameStyle.getNumber()) || "yearname"
									.equals(fileNameStyle.getNumber())) {
								yearNumbers.add(fileNameStyle.getNumber());
								continue;
							}
							peroidNumbers.add(fileNameStyle.getNumber());
						} else {
							compareNumbers.add(fileNameStyle.getNumber());
						}
					}
					List<String> intersection = selectNumbers.stream().filter(item -> compareNumbers.contains(item)).collect(Collectors.toList());
					int interSize = intersection.size();
					// Rules: '0' needs a report item, '1' needs an organization item, and '2'
					// needs at least one year item and one period item; other keys add no
					// requirement.
					switch (filestyle) {
						case '0':
							if (interSize == 0) {
								result = false;
								this.getView().showErrorNotification(ResManager.loadKDString("右侧选项至少要有报表类中的一个。", "MultiExportFileRulePlugin_17", "fi-bcm-formplugin", new Object[0]));
							}
							break;
						case '1':
							if (interSize == 0) {
								result = false;
								this.getView().showErrorNotification(ResManager.loadKDString("右侧选项至少要有组织类中的一个。", "MultiExportFileRulePlugin_18", "fi-bcm-formplugin", new Object[0]));
							}
							break;
						case '2':
							List<String> yearsection = selectNumbers.stream().filter(item -> yearNumbers.contains(item)).collect(Collectors.toList());
							int yearSize = yearsection.size();
							List<String> periodsection = selectNumbers.stream().filter(item -> peroidNumbers.contains(item))
									.collect(Collectors.toList());
							int peroidSize = periodsection.size();
							// Example: selected [yearname, orgname] with filestyle '2' gives
							// yearSize 1 and periodSize 0, so the check fails.
							if (yearSize == 0 || peroidSize == 0) {
								result = false;
								this.getView().showErrorNotification(ResManager.loadKDString("右侧选项至少要有财年、期间类各一个。", "MultiExportFileRulePlugin_19", "fi-bcm-formplugin", new Object[0]));
							}
							break;
					}
				}
			}
		}
		// 压缩包 规则数量<=10
		else if (size == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("右侧选项不可为空。", "MultiExportFileRulePlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
			result = false;
		} else if (size > 10) {
			this.getView().showErrorNotification(ResManager.loadKDString("右侧选项小于等于10个。", "MultiExportFileRulePlugin_20", FI_BCM_FORMPLUGIN, new Object[0]));
			result = false;
		} else {
			// Package mode allows 1 to 10 selected rules, then checks the fixed value the same way
			// as sheet mode.
			List<String> selectNumbers = new ArrayList(10);
			for (int i = 0; i < selectEntryEntity.size(); i++) {
				selectNumbers.add(selectEntryEntity.get(i).getString("selectednumber"));
				if ("txt".equals(selectEntryEntity.get(i).getString("selectednumber")) && (
						model.getValue("fixvalue") == null || "".equals(model.getValue("fixvalue")))) {
					this.getView().showErrorNotification(ResManager.loadKDString("固定值不可为空", "MultiExportFileRulePlugin_16", FI_BCM_FORMPLUGIN, new Object[0]));
					return false;
				}
			}

			List<String> reportNumbers = new ArrayList(10);
			List<String> yearNumbers = new ArrayList(10);
			List<String> periodNumbers = new ArrayList(10);
			List<String> orgNumbers = new ArrayList(10);
			// Reference sets come from groups '0', '1' and '2' of the current map; other groups
			// add nothing, so in AEF mode all four sets are empty.
			for (Entry<Character, List<FileNameStyle>> entry : this.rihtSelects.entrySet()) {
				List<FileNameStyle> ls = entry.getValue();
				switch (entry.getKey().charValue()) {
					case '0':
						for (FileNameStyle fileNameStyle : ls) {
							reportNumbers.add(fileNameStyle.getNumber());
						}
						break;
					case '1':
						for (FileNameStyle fileNameStyle : ls) {
							orgNumbers.add(fileNameStyle.getNumber());
						}
						break;
					case '2':
						for (FileNameStyle fileNameStyle : ls) {
							if ("yearnumber".equals(fileNameStyle.getNumber()) || "yearname"
									.equals(fileNameStyle.getNumber())) {

								yearNumbers.add(fileNameStyle.getNumber());
								continue;
							}
							periodNumbers.add(fileNameStyle.getNumber());
						}
						break;
				}
			}

			List<String> reportsection = selectNumbers.stream().filter(item -> reportNumbers.contains(item)).collect(Collectors.toList());
			int reportSize = reportsection.size();
			List<String> orgsection = selectNumbers.stream().filter(item -> orgNumbers.contains(item)).collect(Collectors.toList());
			int orgSize = orgsection.size();
			List<String> yearsection = selectNumbers.stream().filter(item -> yearNumbers.contains(item)).collect(Collectors.toList());
			int yearSize = yearsection.size();
			List<String> periodsection = selectNumbers.stream().filter(item -> periodNumbers.contains(item))
					.collect(Collectors.toList());
			int periodSize = periodsection.size();

			// Required combinations: filestyle '0' needs a period and an organization item, '1'
			// needs a period, a report and a year item, and '2' needs a report and an organization
			// item.
			switch (filestyle) {
				case '0':
					if (periodSize == 0 || orgSize == 0) {
						result = false;
						this.getView().showErrorNotification(ResManager.loadKDString("右侧选项至少要“财年”、“期间”、“组织”各一个。", "MultiExportFileRulePlugin_21", "fi-bcm-formplugin", new Object[0]));
					}
					break;
				case '1':
					if (periodSize == 0 || reportSize == 0 || yearSize == 0) {
						result = false;
						this.getView().showErrorNotification(ResManager.loadKDString("右侧选项至少要“财年”、“期间”、“报表”各一个。", "MultiExportFileRulePlugin_22", "fi-bcm-formplugin", new Object[0]));
					}
					break;
				case '2':
					if (reportSize == 0 || orgSize == 0) {
						result = false;
						this.getView().showErrorNotification(ResManager.loadKDString("右侧选项至少要有“报表”、“组织”各一个。", "MultiExportFileRulePlugin_23", "fi-bcm-formplugin", new Object[0]));
					}
					break;
				// For '3' and 'C' rules apply only with an RPA scheme. Type "1" needs one
				// organization or company item and the report data type; any other type needs a
				// report number or name and at most 3 rules.
				case '3':
				case 'C':
					String isRpaSchemeType = (String) this.getView().getFormShowParameter().getCustomParam("isRpaSchemeType");
					if (StringUtils.isNotEmpty(isRpaSchemeType)) {
						List<String> mustHaveList = new ArrayList<>();
						if ("1".equals(isRpaSchemeType)) {
							mustHaveList.add(ExportFileRuleEnum.ORG_NUMBER.getCode());
							mustHaveList.add(ExportFileRuleEnum.ORG_NAME.getCode());

							mustHaveList.add(ExportFileRuleEnum.ENTERPRISECODE.getCode());
							mustHaveList.add(ExportFileRuleEnum.COMPANY_NAME.getCode());

							List<String> mustList = selectNumbers.stream().filter(mustHaveList::contains).collect(Collectors.toList());
							if (CollectionUtils.isEmpty(mustList)) {
								result = false;
								this.getView().showErrorNotification(ResManager.loadKDString("右侧选项至少要有组织名称、组织编码、本企业代码、企业名称中的一个。", "MultiExportFileRulePlugin_26", "fi-bcm-formplugin", new Object[0]));
							}
							if (!selectNumbers.contains(ExportFileRuleEnum.REPORTDATATYPE.getCode())) {
								result = false;
								this.getView().showErrorNotification(ResManager.loadKDString("右侧选项必须包含报表数据。", "MultiExportFileRulePlugin_28", "fi-bcm-formplugin", new Object[0]));
							}
						} else {
							mustHaveList.add(ExportFileRuleEnum.REPORT_NUMBER.getCode());
							mustHaveList.add(ExportFileRuleEnum.REPORT_NAME.getCode());
							List<String> mustList = selectNumbers.stream().filter(mustHaveList::contains).collect(Collectors.toList());
							if (CollectionUtils.isEmpty(mustList)) {
								result = false;
								this.getView().showErrorNotification(ResManager.loadKDString("右侧选项至少要有报表名称、报表编码中的一个。", "MultiExportFileRulePlugin_27", "fi-bcm-formplugin", new Object[0]));
							}
							if (selectNumbers.size() > 3) {
								this.getView().showErrorNotification(ResManager.loadKDString("右侧选项不可超过3个。", "MultiExportFileRulePlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
								result = false;
							}
						}

					}
					break;
			}
		}


		// Failing group rules set result to false but checking continues, so several notifications
		// can appear in one pass; only the empty fixed value returns early.
		return result;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only delegates to the base class; no field here reacts to value changes.
		super.propertyChanged(e);
	}

	/**
	 * Sets whether fixvalue and concretecy are editable, always by inspecting the selected entry.
	 * With "selectentryentity", each field is enabled only when a fixed-value or currency rule is
	 * selected, and both are disabled when the entry is empty.
	 */
	public void setFixValueEnable(String key) {
		DynamicObjectCollection doc = this.getModel().getEntryEntity("selectentryentity");
		if ("selectentryentity".equals(key)) {
			if (doc == null || doc.isEmpty()) {
				this.getView().setEnable(Boolean.valueOf(false), new String[]{"fixvalue"});
				this.getView().setEnable(Boolean.valueOf(false), new String[]{"concretecy"});
			} else {
				boolean hasTxt = doc.stream().anyMatch(d -> "txt".equals(d.getString("selectednumber")));
				boolean hasCCY = doc.stream().anyMatch(d -> ("currencynumber".equals(d.getString("selectednumber")) ||
						"currencyname"
								.equals(d.getString("selectednumber"))));
				this.getView().setEnable(Boolean.valueOf(hasTxt), new String[]{"fixvalue"});
				this.getView().setEnable(Boolean.valueOf(hasCCY), new String[]{"concretecy"});
			}
		}
		// With "toselectentryentity" the outcome is inverted: both fields are enabled when nothing
		// is selected, and each is disabled when its rule is selected.
		if ("toselectentryentity".equals(key)) {
			if (doc == null || doc.isEmpty()) {
				this.getView().setEnable(Boolean.valueOf(true), new String[]{"fixvalue"});
				this.getView().setEnable(Boolean.valueOf(true), new String[]{"concretecy"});
			} else {
				boolean hasTxt = doc.stream().anyMatch(d -> "txt".equals(d.getString("selectednumber")));
				boolean hasCCY = doc.stream().anyMatch(d -> ("currencynumber".equals(d.getString("selectednumber")) || "currencyname"
						.equals(d.getString("selectednumber"))));
				this.getView().setEnable(Boolean.valueOf(!hasTxt), new String[]{"fixvalue"});
				this.getView().setEnable(Boolean.valueOf(!hasCCY), new String[]{"concretecy"});
			}
		}
	}
}
