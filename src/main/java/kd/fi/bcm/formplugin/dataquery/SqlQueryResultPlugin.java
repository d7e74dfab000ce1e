/*
 * Form plugin that shows a query result in an entry grid and lets the user export it, save edits
 * back, or generate an insert script. The source is chosen in afterCreateNewData. With no "sql"
 * custom parameter it builds an SQLBuilder from dimension filters and queries OLAP. Otherwise it
 * runs the raw SQL on the given DB route. The column keys and the model number are kept in the
 * page cache, and every later handler relies on them: getColNames, propertyChanged,
 * handleExportData and the btn_sql script generation. Grid edits go through propertyChanged, which
 * writes the money cell back to OLAP, and the parent page sends export or clear commands through
 * dealMsg.
 */
package kd.fi.bcm.formplugin.dataquery;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.bos.util.ConfigurationUtil;
import kd.epm.epbs.formplugin.pageinteraction.CommandParam;
import kd.epm.epbs.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SqlQueryResultPlugin extends MainQueryPlugin implements DynamicPage, SubPage {

	/**
	 * Key of the dynamic entry grid built by createTable; propertyChanged also compares the
	 * changed entity type name against it.
	 */
	private static final String KEY_ENTRYENTITY = "entryentity";

	private static String KEY_MSG = "msgflex";

	/**
	 * Dimensions whose empty filter makes createSQLBuilder refuse to build a query; other
	 * dimensions with an empty filter are just selected without a filter.
	 */
	private static final List<String> MUSTINPUT = Arrays.asList("Entity", "Account", "Scenario", "Year", "Period");

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Routes the advanced toolbar's item clicks, export and SQL script, to itemClick.
		addItemClickListeners("advcontoolbarap");
	}

	/**
	 * OLAP mode is chosen purely by the absence of the "sql" custom parameter.
	 */
	private Boolean isOlap() {
		return this.getView().getFormShowParameter().getCustomParam("sql") == null;
	}

	/**
	 * Defaults to 0. Type 3 switches to captions from the "colNames" parameter, translates
	 * fopertype values and hides btn_sql.
	 */
	private int getFromPageType() {
		return getFormCustomParam("type", Integer.valueOf(0));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		getView().setVisible(false, KEY_MSG);// 默认隐藏消息提示框

		Map<String, Object> paramValues = getView().getFormShowParameter().getCustomParams();

		// When isHideSql holds, the tab navigation and the advanced toolbar are hidden; otherwise
		// type 3 only hides the SQL button.
		if (isHideSql()) {
			getView().updateControlMetadata("tabap", new HashMap<String, Object>(16) {
				{
					put("hideNav", true);
				}
			});
			getView().setVisible(false, "advcontoolbarap");
		} else if (3 == getFromPageType()) {
			getView().setVisible(false, "btn_sql");
		}
		List<String> colNames;
		if (isOlap()) {
			// These casts unbox directly, so in OLAP mode both flags must be present in the custom
			// params.
			boolean excludeDynaData = (Boolean) paramValues.get("excludeDynaData");
			boolean excludeNullData = (Boolean) paramValues.get("excludeNullData");
			String measures = (String) paramValues.get("measures");
			if (StringUtils.isEmpty(measures)) {
				getView().showTipNotification(ResManager.loadKDString("请填写必录项。", "SqlQueryResultPlugin_3", "fi-bcm-formplugin", new Object[0]));
				return;
			} else {
				// includeCalType, model and dimensionKey are taken out of paramValues as they are
				// read, so the map passed on to createSQLBuilder no longer holds them.
				boolean includeCalType = (Boolean) paramValues.remove("includeCalType");
				this.getView().getFormShowParameter().getCustomParams().remove("excludeDynaData");
				paramValues.remove("hidesql");
				this.getView().setVisible(false, "btn_sql");

				String model = (String) paramValues.remove("model");
				List<String> dimensionKey = (List) paramValues.remove("dimensionKey");
				// createTable puts the lower-cased measure columns first, then one column per
				// dimension key; the returned list is the row layout fillData and the cache
				// expect.
				colNames = createTable(dimensionKey, true, measures);
				SQLBuilder sqlBuilder = createSQLBuilder(model, dimensionKey, paramValues, includeCalType);
				// A null builder means a required filter was empty (a tip was already shown) or no
				// selected account passed the non-calculated check. The grid then has columns but
				// no rows, and colNames is not cached.
				if (sqlBuilder == null)
					return;
				// Measures are added in FacTabFieldDefEnum order using the same substring test as
				// createTable, so the measure order matches the grid's measure columns.
				for (FacTabFieldDefEnum m : FacTabFieldDefEnum.values()) {
					if (measures.contains(m.getField()))
						sqlBuilder.addMeasures(new String[] { m.getField() });
				}

				sqlBuilder.setExcludeDynaData(excludeDynaData);
				sqlBuilder.setIncludeNull(!excludeNullData);
				// Row cap read from configuration, defaulting to 200000; a non-numeric value makes
				// parseInt throw.
				sqlBuilder.setTop(Integer.parseInt(ConfigurationUtil.getString("fi.bcm.queryolapdata.top", "200000")));

				MDResultSet data = OlapServiceHelper.queryData(sqlBuilder, true);
				int size = data.getCount();
				// fillDataToVs expects a Map whose keys are "|"-joined dimension members and whose
				// values are lists of measure values.
				fillData(data.asMultiMeasureMap(), colNames);
				// Cached so that propertyChanged saves edited cells into the same model.
				autoInCache("modelNum", model);
				setMsg("Total:" + size + "\n" + sqlBuilder);
			}
		} else {
			// 优先处理sql
			colNames = new ArrayList<>(20);
			String sql = (String) paramValues.get("sql");
			DBRoute dbRoute = new DBRoute((String) paramValues.get("dbRoute"));
			// excuteSql fills colNames from the result metadata as a side effect, so createTable
			// has to run after it.
			List<List<Object>> queryData = excuteSql(dbRoute, sql, colNames);
			// Raw SQL columns get a fixed 10% width and no measure columns.
			createTable(colNames, false, null);
			fillData(queryData, colNames);
		}
		// 缓存列名
		autoInCache("colNames", colNames);
		// getColNames later reads the cached list back for editing, export and script generation.
		setHideOfView(paramValues);
	}

	/**
	 * Only an explicit true for hidetabandbtn hides the summary panel and the tab navigation; an
	 * absent or false value leaves them shown.
	 */
	private void setHideOfView(Map<String, Object> paramValues) {
		Object hidetabandbtn = paramValues.get("hidetabandbtn");
		if (hidetabandbtn != null && (Boolean) hidetabandbtn) { // 影藏tabap action panel
			this.getView().setVisible(Boolean.FALSE, "advconsummarypanelap");
			Map<String, Object> map = new HashMap<>();
			map.put("hideNav", true);
			this.getView().updateControlMetadata("tabap", map);
		}
	}

	@Override
	protected void setMsg(String msg) {
		getModel().setValue("infomationtextarea", msg);
	}

	@SuppressWarnings("unchecked")
	private List<List<Object>> excuteSql(DBRoute rout, String sql, List<String> colNames) {
		if (sql.indexOf('*') > -1) {
			sql = "/*dialect*/" + sql;
		}
		List<List<Object>> rs = new ArrayList<>(10);
		try {
			rs = DB.query(rout, sql, new ResultSetHandler<List<List<Object>>>() {
				@Override
				public List<List<Object>> handle(ResultSet rs) throws Exception {
					List<List<Object>> data = new ArrayList<List<Object>>(10);
					ResultSetMetaData meta = rs.getMetaData();
					int colNum = meta.getColumnCount();
					for (int i = 1; i <= colNum; i++)
						colNames.add(meta.getColumnName(i));
					int i = 0;
					while (rs.next()) {
						List<Object> row = new ArrayList<Object>(10);
						i++;
						for (int n = 1; n <= colNum; n++)
							row.add((rs.getObject(n) == null ? "" : rs.getObject(n).toString()));
						data.add(row);
						if (data.size() >= Math.min(getFormCustomParam("limit", 5000), 5000)) {
							break;
						}
					}
					return data;
				}
			});
		} catch (Exception e) {
			setMsg(e.getMessage());
		}
		return rs;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String url = "";
		switch (evt.getItemKey()) {
		// handleExportData builds the workbook; the download only starts when a URL comes back.
		case "btn_export":
			url = handleExportData();
			if (StringUtils.isNotEmpty(url)) {
				downloadFile(url, "bcm_query_mainpage", "47150e89000000ac");
			}
			break;
		case "btn_sql":
			// Runs on the lower-cased SQL. The first group is greedy, so the captured table name
			// is the word after the last "from ": "select a from t_x where b = 1" gives t_x.
			Pattern pattern = Pattern.compile("(.*from\\s)(\\w*)(.*)");
			Matcher matcher = pattern.matcher(this.getView().getFormShowParameter().getCustomParam("sql").toString().toLowerCase(Locale.ENGLISH));
			if (matcher.find()) {
				List<String> colNames = getColNames();
				List<String> pkids = new ArrayList<>(10);
				String fields = String.join(",", colNames);
				DynamicObjectCollection toExportData = getModel().getEntryEntity(KEY_ENTRYENTITY);
				// Selected grid rows are used when any exist, otherwise every row. Each one
				// contributes the value of its FID property, so the grid needs an FID column.
				int[] toLoadDatas = ((EntryGrid) this.getView().getControl(KEY_ENTRYENTITY)).getSelectRows();
				if (toLoadDatas.length > 0) { // 存在选中
					Arrays.stream(toLoadDatas).forEach(p -> pkids.add(toExportData.get(p).get("FID") + ""));
				} else {
					toExportData.forEach(p -> pkids.add(p.get("FID") + ""));
				}
				// Nothing is generated when the grid has no rows.
				if (toExportData.size() > 0) {
					DBRoute dbRoute = new DBRoute((String) this.getView().getFormShowParameter().getCustomParam("dbRoute"));
					PreInsDataScriptBuilder scriptBuilder = new PreInsDataScriptBuilder();
					// genInsertSQLScript gets the table name, the cached column list joined by
					// commas and an IN filter on the collected FIDs, and returns the script under
					// the key "sql".
					Map<String, Object> params = scriptBuilder.genInsertSQLScript(dbRoute, matcher.group(2), fields, String.format("FID IN (%s)", String.join(",", pkids)), "", "");
					url = params.get("sql").toString();
					String sqlFileName = String.format("%s_%s.sql", matcher.group(2), new SimpleDateFormat("yyyyMMdd").format(new Date()));
					try {
						InputStream ins = new ByteArrayInputStream(url.getBytes("UTF-8"));
						// The script is encoded as UTF-8, saved as a temp file named
						// table_yyyyMMdd.sql and opened in the browser.
						this.getView().openUrl(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000));
					} catch (UnsupportedEncodingException e) {
						setMsg(e.getMessage());
					}
				}
				// break is reached only on a match. Otherwise the malformed-statement message is
				// set and control falls into default.
				break;
			}
			setMsg(ResManager.loadKDString("语句不规范", "SqlQueryResultPlugin_0", "fi-bcm-formplugin", new Object[0]));
		default:
			// do nothing
		}
	}

	/**
	 * Only edits in the entry grid are saved, and only the first row in the change set is used.
	 * That row's money value is written back to OLAP as a single cell.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// begin to modify new value into cell
		String dataType = e.getChangeSet()[0].getDataEntity().getDataEntityType().getName();
		if (KEY_ENTRYENTITY.equals(dataType)) {
			DynamicObject row = e.getChangeSet()[0].getDataEntity();
			SaveCommandInfo info = new SaveCommandInfo();
			List<String> colNames = getColNames();
			// The money column is dropped and the first remaining column becomes the cell's
			// dimension; every other column becomes a fixed dimension with this row's value. For
			// example, [money, Entity, Account, Year] gives Entity as the cell dimension and
			// Account and Year as fixed ones.
			colNames.remove(FacTabFieldDefEnum.FIELD_MONEY.getField().toLowerCase(Locale.ENGLISH));
			String firstDim = colNames.remove(0);
			for (String colName : colNames) {
				info.addfixedDimension(new String[] { colName, row.getString(colName) });
			}
			info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
			info.setDimensions(new String[] { firstDim });
			CellSet cellSets = new CellSet(new String[] { firstDim }, new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
			cellSets.setFromQuery(false);
			String newValueStr = row.get(FacTabFieldDefEnum.FIELD_MONEY.getField().toLowerCase(Locale.ENGLISH)).toString();
			// An empty value saves null. Text that InvestUtils cannot convert to a number is saved
			// as the string itself.
			if (StringUtils.isEmpty(newValueStr)) {
				cellSets.set(new String[] { row.getString(firstDim) }, FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
			} else {
				try {
					BigDecimal numberValue = InvestUtils.convertToBigDecimal(newValueStr);
					cellSets.set(new String[] { row.getString(firstDim) }, FacTabFieldDefEnum.FIELD_MONEY.getField(), numberValue);
				} catch (Exception ex) {
					// numberValue not a number like text dimension
					cellSets.set(new String[] { row.getString(firstDim) }, FacTabFieldDefEnum.FIELD_MONEY.getField(), newValueStr);
				}
			}
			// Saves into the model number cached in afterCreateNewData.
			OlapServiceHelper.saveData(info, cellSets, getPageCache().get("modelNum"));
			getView().showSuccessNotification(ResManager.loadKDString("修改成功", "SqlQueryResultPlugin_1", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Builds a dynamic page with one entry grid and returns its column keys in display order. In
	 * OLAP mode each measure found in measures gets a 10% column first, editable only when the
	 * global isSupportDML flag is set. Dimension columns share 90% by integer division: 3 keys
	 * give 30% each and 4 give 22%. Raw SQL columns always get 10%.
	 */
	private List<String> createTable(List<String> cols, boolean isDynamicWidth, String measures) {
		List<String> colNames = new ArrayList<>(10);
		Page page = new Page();
		DynamicEntry entry = new DynamicEntry(KEY_ENTRYENTITY);
		LocaleString width = isDynamicWidth ? new LocaleString(90 / cols.size() + "%") : new LocaleString("10%");
		String sign = "";
		String name = "";
		if (isDynamicWidth) {
			for (FacTabFieldDefEnum m : FacTabFieldDefEnum.values()) {
				String measure = m.getField();
				if (measures != null && measures.contains(measure)) {
					TextEditElement element = createTextEditElement(measure, measure.toLowerCase(), new LocaleString("10%"), 1);
					if (!ConfigServiceHelper.getGlobalBoolParam("isSupportDML")) { //不支持编辑数据源，设置列表为不可编辑
						element.setLock("new,edit");
					} else {
						element.setLock("");
					}
					entry.addElement(element);
					colNames.add(measure.toLowerCase());
				}

			}
		}

		for (String param : cols) {
			// A "sign=name" entry splits into field key and caption; without "=" the entry is
			// both. Only the first two parts are used.
			if (param.contains("=")) {
				sign = param.split("=")[0];
				name = param.split("=")[1];
			} else {
				name = param;
				sign = param;
			}
			Element element = buildColEditElement(name, sign, width, 1);
			// Dimension and SQL columns are always locked against new and edit.
			element.setLock("new,edit");
			element.setFontSize(12);
			entry.addElement(element);
			colNames.add(sign);
		}

		page.addEntry(entry);
		// The page is set on the view and then applied, so the grid columns exist before fillData
		// adds rows.
		setPage(this.getView(), page);
		page.updatePage(this.getView());
		return colNames;
	}

	/**
	 * For page type 3 the captions come from the "colNames" custom map keyed by the lower-cased
	 * field, and fuserid becomes a base-data column on bos_user. Other types use the given
	 * caption.
	 */
	private Element buildColEditElement(String name, String sign, LocaleString width, int editStyle) {
		if (3 == getFromPageType()) {//来自联查信息更新
			Map<String, String> colNames = getFormCustomParam("colNames");
			if("fuserid".equalsIgnoreCase(sign)) {
				BaseEditElement element = new BaseEditElement(colNames.get("fuserid"), sign, "bos_user");
				element.setWidth(width);
				return element;
			}else {
				return createTextEditElement(colNames.get(sign.toLowerCase(Locale.ENGLISH)), sign, width, editStyle);
			}
		}
		return createTextEditElement(name, sign, width, editStyle);
	}

	/**
	 * Text columns start locked for new, edit and view; createTable relaxes this for measure
	 * columns when DML is supported.
	 */
	private TextEditElement createTextEditElement(String name, String sign, LocaleString width, int editStyle) {
		TextEditElement textEditElement = new TextEditElement(name, sign, "");
		textEditElement.setEditStyle(editStyle);
		textEditElement.setWidth(width);
		textEditElement.setLock("new,edit,view");
		return textEditElement;
	}

	/**
	 * For each dimension key, every parameter whose key before "=" matches it is read as a
	 * JSONArray of member numbers. The dimension is selected and, when the array is not empty,
	 * filtered. Returns null when every selected account was filtered out or a required filter was
	 * empty.
	 */
	public SQLBuilder createSQLBuilder(String model, List<String> dimensionKey, Map<String, Object> paramValues, boolean includeCalType) {
		SQLBuilder sql = new SQLBuilder(model);
		Recorder<String> errMsg = new Recorder<String>("");
		// Set when none of the selected accounts is a non-calculated one; no query is built then.
		Recorder<Boolean> noAccount = new Recorder<Boolean>(false);
		for (String key : dimensionKey) {
			for (Map.Entry<String, Object> entry : paramValues.entrySet()) {
				String k = entry.getKey();
				if (k.split("=")[0].equals(key)) {

					JSONArray values = (JSONArray) paramValues.get(k);
					sql.addSelectField(key);
					if (!values.isEmpty()) {
						// Unless calculated accounts are allowed, the selected numbers are
						// narrowed to this model's members in bcm_accountmembertree with iscaltype
						// '0'. Selecting A1 and A2 where only A1 has iscaltype 0 filters on A1
						// alone.
						if ("Account".equals(key) && !includeCalType) {
							Set<String> accounts = new HashSet<>(10);
							QFBuilder builder = new QFBuilder("model", "=", MemberReader.findModelIdByNum(model));
							builder.add("number", "in", values);
							builder.add("iscaltype", "=", '0');
							DynamicObjectCollection col = QueryServiceHelper.query("bcm_accountmembertree", "number,iscaltype", builder.toArray());
							col.forEach(e -> accounts.add(e.getString("number")));
							if (accounts.isEmpty()) {
								noAccount.setRecord(true);
								// continue only skips this filter; the scan goes on and null is
								// returned after it.
								continue;
							}
							sql.addFilter(key, accounts.toArray(new String[0]));
						} else {
							sql.addFilter(key, values.toArray(new String[0]));
						}

					} else if (MUSTINPUT.contains(key)) {
						errMsg.setRecord(ResManager.loadKDString("请填写必录项。", "SqlQueryResultPlugin_3", "fi-bcm-formplugin", new Object[0]));
					}
				}
			}
		}
		// The no-account case returns null silently and is checked before the required-input case,
		// so no tip is shown for it.
		if (noAccount.getRecord()) {
			return null;
		}
		if (!StringUtils.isEmpty(errMsg.getRecord())) {
			getView().showTipNotification(ResManager.loadKDString("请填写必录项。", "SqlQueryResultPlugin_3", "fi-bcm-formplugin", new Object[0]));
			setMsg(ResManager.loadKDString("请填写必录项。", "SqlQueryResultPlugin_3", "fi-bcm-formplugin", new Object[0]));
			return null;
		}
		return sql;
	}



	/**
	 * Declares every column on a TableValueSetter and fills its rows through fillDataToVs. All
	 * entry rows are then created in one batch between beginInit and endInit, and the grid is
	 * refreshed.
	 */
	private void fillData(Object entryData, List<String> colNames) {
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		for (String colName : colNames)
			vs.addField(colName, new Object[0]);
		vs = fillDataToVs(colNames, entryData, vs);
		model.batchCreateNewEntryRow(KEY_ENTRYENTITY, vs);
		model.endInit();
		getView().updateView(KEY_ENTRYENTITY);
	}

	@SuppressWarnings("unchecked")
	private TableValueSetter fillDataToVs(List<String> colNames, Object entryData, TableValueSetter vs) {
		if (entryData instanceof Map) {
			AtomicInteger measureSize = new AtomicInteger(1);
			List<List<Object>> allData = new ArrayList<>(16);
			((Map<String, Object>) entryData).forEach((key, value) -> {
				List<Object> dimCombineList = new ArrayList<>(16);
				if (value instanceof List) {
					List<Object> listValue = (List<Object>) value;
					listValue.forEach(v -> {
						if (v instanceof String) {
							v = String.format("\\\"%s\\\"", v);
						}
						dimCombineList.add(v);
					});
					// Holds the list size of the last entry processed and serves as the offset of
					// the first dimension member when sorting, so every entry must carry the same
					// number of measures.
					measureSize.set(listValue.size());
				}
				dimCombineList.addAll(Arrays.asList(key.split("\\|")));
				allData.add(dimCombineList);
			});

			// Rows are sorted by the first five dimension members in turn. Each row therefore
			// needs at least five String members after its measures.
			allData.sort(Comparator.<List<Object>, String>comparing(c -> (String) c.get(measureSize.get())).thenComparing(c -> (String) c.get(measureSize.get() + 1))
					.thenComparing(c -> (String) c.get(measureSize.get() + 2)).thenComparing(c -> (String) c.get(measureSize.get() + 3))
					.thenComparing(c -> (String) c.get(measureSize.get() + 4)));
			allData.forEach((p) -> vs.addRow(p.toArray()));
		} else if (entryData instanceof List) {
			if(3 == getFromPageType()) { // 来自联查信息更新  - 转义
				// Finds the fopertype column ignoring case; without it the rows pass through
				// unchanged.
				int fopertypeIndex = IntStream.range(0, colNames.size()).filter(i -> "fopertype".equalsIgnoreCase(colNames.get(i))).findFirst().orElse(-1);
				if(fopertypeIndex != -1) {
					((List<List<Object>>) entryData).forEach( data -> {
						Object[] rowData = data.toArray();
						// Values that cannot be converted become -1000. When no AdjustOperTypeEnum
						// matches, the raw value is kept; otherwise it is replaced by the enum's
						// name.
						Integer fopertype = InvestUtils.convertToInteger(rowData[fopertypeIndex], -1000);
						AdjustOperTypeEnum fopertypeEnum = AdjustOperTypeEnum.getEnumByValue(fopertype);
						if(fopertypeEnum != null) {
							rowData[fopertypeIndex] = fopertypeEnum.getName();
						}
						vs.addRow(rowData);
					});
				} else {
					((List<List<Object>>) entryData).forEach((p) -> vs.addRow(p.toArray()));
				}
			}else {
				((List<List<Object>>) entryData).forEach((p) -> vs.addRow(p.toArray()));
			}
		}
		return vs;
	}

	/**
	 * Returns an empty list when nothing was cached, as after an OLAP query that stopped early;
	 * otherwise the list stored by afterCreateNewData.
	 */
	private List<String> getColNames() {
		String cloNamesCache = getPageCache().get("colNames");
		if (StringUtil.isEmptyString(cloNamesCache))
			return new ArrayList<>(20);
		return (List<String>) ObjectSerialUtil.deSerializedBytes(cloNamesCache);
	}

	/**
	 * Writes the selected grid rows, or all rows when none are selected, to an xlsx workbook and
	 * returns the file URL from ImportAndExportUtil. Throws KDBizException when there is nothing
	 * to export.
	 */
	public String handleExportData() {
		// 显示全部数据用于导出或者导出选中行
		DynamicObjectCollection toExportData = new DynamicObjectCollection();
		// 判断是否有选中,如果没有选中则导出全部数据
		int[] selectRows = ((EntryGrid) this.getControl(KEY_ENTRYENTITY)).getSelectRows();
		if (selectRows.length > 0) {
			for (int i : selectRows) {
				toExportData.add(this.getModel().getEntryRowEntity(KEY_ENTRYENTITY, i));
			}
		} else {
			toExportData = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
		}

		if (toExportData == null || toExportData.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("没有可导出的数据", "SqlQueryResultPlugin_4", "fi-bcm-formplugin", new Object[0]));
		}
		try (XSSFWorkbook workBook = new XSSFWorkbook()) {
			XSSFCellStyle style = workBook.createCellStyle();
			style.setAlignment(HorizontalAlignment.LEFT);
			style.setVerticalAlignment(VerticalAlignment.CENTER);
			CellStyle headerStyle = workBook.createCellStyle();
			headerStyle.setAlignment(HorizontalAlignment.CENTER);
			headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			headerStyle.setBorderTop(BorderStyle.THIN);
			headerStyle.setBorderRight(BorderStyle.THIN);
			headerStyle.setBorderBottom(BorderStyle.THIN);
			headerStyle.setBorderLeft(BorderStyle.THIN);
			headerStyle.setFillForegroundColor((short) 0);
			headerStyle.setBottomBorderColor((short) (0));
			headerStyle.setLocked(true);
			XSSFSheet xssfSheet = workBook.createSheet();
			List<String> headerList = getColNames();
			int rowNum = 0;
			XSSFRow headerRow1 = xssfSheet.createRow(rowNum);
			// Header captions come from the "colNames" custom map by lower-cased key, falling back
			// to the cached column key itself.
			Map<String, String> colNames = getFormCustomParam("colNames");
			for (int i = 0; i < headerList.size(); i++) {
				XSSFCell cell = headerRow1.createCell(i, CellType.STRING);
				String headName = headerList.get(i);
				cell.setCellValue(colNames == null ? headName:colNames.getOrDefault(headName.toLowerCase(Locale.ENGLISH), headName));
				cell.setCellStyle(headerStyle);
			}
			rowNum++;
			for (DynamicObject rowData : toExportData) {
				List<Object> row = Lists.newArrayListWithExpectedSize(headerList.size());
				for (int i = 0; i < headerList.size(); i++) {
					// Values are read by the cached column keys, so the data columns line up with
					// the header.
					row.add(rowData.get(headerList.get(i)));
				}
				XSSFRow xssfRow = xssfSheet.createRow(rowNum);
				for (int j = 0; j < row.size(); j++) {
					XSSFCell cell = xssfRow.createCell(j);
					Object cellData = row.get(j);
					// Base-data values export their name. Other non-null values are written as
					// text, switching to rich text at 1000 characters or more, and nulls leave an
					// empty styled cell.
					if (cellData instanceof DynamicObject) {
						cell.setCellValue(((DynamicObject) cellData).getString("name"));
					} else if (cellData != null) {
						if (cellData.toString().length() < 1000) {
							cell.setCellValue(cellData.toString());
						} else {
							cell.setCellValue(workBook.getCreationHelper().createRichTextString(cellData.toString()));
						}
					}
					cell.setCellStyle(style);
				}
				rowNum++;
			}

			return ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("查询结果", "SqlQueryResultPlugin_5", "fi-bcm-formplugin", new Object[0]));
		} catch (IOException ex) {
			// IO failures while writing or closing the workbook are rethrown as a system error.
			throw new KDException(ex, BosErrorCode.systemError, new Object[0]);
		}
	}

	/**
	 * Handles commands from the parent page. exportOlapData exports like btn_export, but the two
	 * download arguments come from the command parameters and the operation is logged. clearData
	 * empties the grid.
	 */
	public void dealMsg(CommandParam com) {
		if ("exportOlapData".equals(com.getOperation())) {
			String url = handleExportData();
			if (StringUtils.isNotEmpty(url)) {
				List<Object> param = com.getParam();
				downloadFile(url, (String) param.get(0), (String) param.get(1));

				OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("导出多维数据",
						"DataQueryAnalyticsPlugin_13", "fi-bcm-formplugin", "exportOlapData");
				OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("导出多维数据成功",
						"DataQueryAnalyticsPlugin_14", "fi-bcm-formplugin", null);

				writeMultiLangLog(opName, opDes);
			}
		}else if("clearData".equals(com.getOperation())) {
			this.getModel().deleteEntryData(KEY_ENTRYENTITY);
		}

	}

}
