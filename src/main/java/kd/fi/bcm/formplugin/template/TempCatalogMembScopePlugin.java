/*
 * Lets users edit the member scope of each template catalog row, one grid cell per dimension
 * column. When data is bound, initEntryEntity shows only the columns the model's SchemeContext
 * defines, and initCellValue turns each row's stored subentry members into cell text and a
 * serialized per-row "scopecache". Clicking a cell opens a modal member picker; closedCallBack
 * writes the picked members back into the cell and the cache, and clearing a cell drops that
 * column from the cache. Before any operation, checkBeforeSave rebuilds every row's
 * "subentryentity" from "scopecache", so the cache is what gets persisted.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 编辑模板目录范围
 *
 */
public class TempCatalogMembScopePlugin extends TemplateCatalogEditPlugin {

	private static String TEMPCATALOGID = "tempCatalogId";

	//可维护范围的字段
	private static final List<String> columns = Arrays.asList("account", "changetype", "audittrail",
																														"mycompany", "internalcompany", "multigaap", "datasort",
																														"dim1", "dim2", "dim3", "dim4", "dim5", "dim6");

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each scope column gets a click listener, so clicking a cell reaches click() and opens
		// the member picker for that column.
		this.addClickListeners(columns.toArray(new String[]{}));
		this.addClickListeners(new String[]{"bar_save"});
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initEntryEntity();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The column setup runs before initCellValue, so the grid's columns and headers are in
		// place before the cells are filled.
		initEntryEntity();
		initCellValue();
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
	}

	/**
	 * 初始化缓存范围
	 */
	private void initCellValue() {
		// With no rows there is nothing to format, so the property query and the cache build are
		// skipped.
		DynamicObjectCollection dyns = this.getModel().getEntryEntity("entryentity");
		if (dyns.isEmpty()) {
			return;
		}
		//获取自定义属性对应
		Map<Long, String> propNameMap = QueryServiceHelper
				.query("bcm_definedproperty", "id, number, name, dimension.number", new QFilter[]{new QFilter("model", "=", LongUtil.toLong(this.getModelId()))})
				.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("name")));

		// The field map takes a column key to a dimension key; columns the model does not define
		// are skipped below and get no cell text and no cache entry.
		SchemeContext ctx = new SchemeContext(LongUtil.toLong(this.getModelId()));
		// The setValue calls between beginInit and endInit are loading writes, so they do not
		// raise propertyChanged for each cell.
		this.getModel().beginInit();
		for (int index = 0; index < dyns.size(); index++) {
			DynamicObject dyn = dyns.get(index);
			// A fresh map per row, keyed by column, each holding that column's members as string
			// maps with id, scope, number, name and pid.
			Map<String, List<Map<String, String>>> scopeCache = new HashMap<>(16);
			DynamicObjectCollection subDyns = dyn.getDynamicObjectCollection("subentryentity");
			for (String column : columns) {
				if (ctx.getFieldMap().containsKey(column)) {
					StringBuilder sb = new StringBuilder();
					List<Map<String, String>> list = new ArrayList<>(16);
					Dimension dimension = ctx.getDimensionMap().get(ctx.getFieldMap().get(column));

					// Only the subentries whose dimension matches this column's dimension go into
					// its cell.
					subDyns.stream().filter(subDyn -> dimension.getId().equals(subDyn.getLong("dimension.id"))).forEach(
							subDyn -> {
								String pid, memberName;
								// For a defined property value, pid holds the owning property id
								// and the name is shown as "propertyName:valueName". For ordinary
								// members pid is left empty, which checkBeforeSave later uses to
								// pick the member entity.
								if ("bcm_definedpropertyvalue".equals(subDyn.getString("classtype"))) {
									IDNumberTreeNode cusNode = MemberReader.findMemberById(LongUtil.toLong(this.getModelId()), "bcm_definedpropertyvalue", subDyn.getLong("member.id"));
									pid = cusNode.getProperty("property.id").toString();
									memberName = propNameMap.get(LongUtil.toLong(pid)) + ":" + cusNode.getName();
								} else {
									memberName = subDyn.getString("member.name");
									pid = "";
								}
								Map<String, String> map = new HashMap<>(16);
								map.put("id", subDyn.getString("member.id"));
								map.put("scope", subDyn.getInt("scope") + "");
								map.put("number", subDyn.getString("member.number"));
								map.put("name", memberName);
								map.put("pid", pid);
								// Scope 10 adds only the member name. Any other scope also adds
								// its range name, e.g. "A," then "B,<range>," for members A and B.
								if (subDyn.getInt("scope") == 10) {
									sb.append(memberName).append(',');
								} else {
									sb.append(memberName).append(',').append(RangeEnum.getRangeByVal(subDyn.getInt("scope")).getName()).append(',');
								}
								list.add(map);
							}
					);

					//为当前单元格赋值
					String sbStr = "";
					// Drops the trailing comma, so "A,B,<range>," becomes "A,B,<range>". With no
					// matching members the cell gets an empty string.
					if (sb.length() > 0) {
						sbStr = sb.substring(0, sb.length() - 1);
					}
					this.getModel().setValue(column, sbStr, index);

					//缓存范围数据
					scopeCache.put(column, list);
				}
			}
			// The cache is written for every row, even when no column had members.
			this.getModel().setValue("scopecache", ObjectSerialUtil.toByteSerialized(scopeCache), index);
		}
		this.getModel().endInit();
		this.getView().updateView("entryentity");
		// Filling the cells from stored data should not count as a user edit, so the dirty flag is
		// reset.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();

		if (columns.contains(key)) {
			// Only the first change in the change set is read; its row is the row whose cache is
			// updated.
			int selRowIndex = e.getChangeSet()[0].getRowIndex();
			Object newValue = e.getChangeSet()[0].getNewValue();
			//如果单元格被清空,则释放对应的成员范围
			if (newValue == null || Objects.equals("", newValue)) {
				String scopecacheStr = (String) this.getModel().getValue("scopecache", selRowIndex);
				if (StringUtils.isNotEmpty(scopecacheStr)) {
					this.getModel().beginInit();
					Map<String, List<Map<String, String>>> scopeCache = (Map<String, List<Map<String, String>>>) ObjectSerialUtil.deSerializedBytes(scopecacheStr);
					scopeCache.remove(key);
					this.getModel().setValue("scopecache", ObjectSerialUtil.toByteSerialized(scopeCache), selRowIndex);
					this.getModel().endInit();
				}
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Runs on every operation, and its return value is not used to cancel the operation.
		checkBeforeSave();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();

		// Only scope columns that exist in the model's field map and resolve to a dimension open
		// the picker.
		if (columns.contains(key)) {
			SchemeContext ctx = new SchemeContext(LongUtil.toLong(this.getModelId()));
			if (ctx.getFieldMap().containsKey(key)) {
				Dimension dimension = ctx.getDimensionMap().get(ctx.getFieldMap().get(key));
				if (dimension == null) {
					return;
				}
				//内部往来公司使用单独的f7
				FormShowParameter para = new FormShowParameter();
				// The internal company column uses its own picker form; every other column shares
				// one base picker.
				if ("internalcompany".equals(key)) {
					para.setFormId("bcm_mulmemberf7_tem_ic");
				} else {
					para.setFormId("bcm_mulmemberf7base_tem");
				}
				para.getOpenStyle().setShowType(ShowType.Modal);
				getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
				Map<String, Object> params = new HashMap<>(16);
				params.put("dimension", dimension.getSeq() + "");
				params.put("sign", key);
				// The picker is given only the scopes VALUE_10 and VALUE_90 to offer.
				params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{RangeEnum.VALUE_10.getValue(), RangeEnum.VALUE_90.getValue()}));
				para.setCustomParams(params);
				para.setCaption(dimension.getName());
				//获取选中行缓存
				EntryGrid entryentity = this.getControl("entryentity");
				// The target row is the grid's first selected row; closedCallBack reads the same
				// index when the picker returns.
				int selRowIndex = entryentity.getSelectRows()[0];
				String scopecacheStr = (String) this.getModel().getValue("scopecache", selRowIndex);
				// Any earlier entry for this column is removed first. The row's current members
				// are then put back as JSON only if the cache holds a list for this column.
				this.getPageCache().remove(key);
				if (StringUtils.isNotEmpty(scopecacheStr)) {
					Map<String, List<Map<String, String>>> scopeCache = (Map<String, List<Map<String, String>>>) ObjectSerialUtil.deSerializedBytes(scopecacheStr);
					//添加对应的缓存
					if (scopeCache.get(key) != null) {
						this.getPageCache().put(key, SerializationUtils.toJsonString(scopeCache.get(key)));
					}
				}
				// The column key is passed as the action id, so closedCallBack knows which cell to
				// fill.
				CloseCallBack closeCallBack = new CloseCallBack(this, key);
				para.setCloseCallBack(closeCallBack);
				this.getView().showForm(para);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// A picker closed without returning data leaves the cell and the cache unchanged.
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}
		String key = closedCallBackEvent.getActionId();//动作ID,列key值
		if (columns.contains(key)) {
			SchemeContext ctx = new SchemeContext(LongUtil.toLong(this.getModelId()));
			if (ctx.getFieldMap().containsKey(key)) {
				//记录当前行
				EntryGrid entryentity = this.getControl("entryentity");
				int selRowIndex = entryentity.getSelectRows()[0];
				DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
				StringBuilder sb = new StringBuilder();
				List<Map<String, String>> list = new ArrayList<>(doc.size());
				Map<String, List<Map<String, String>>> scopeCache = new HashMap<>(16);
				// An empty selection also changes nothing. Clearing a cell is handled in
				// propertyChanged instead.
				if (!doc.isEmpty()) {
					for (int i = 0; i < doc.size(); i++) {
						Map<String, String> map = new HashMap<>(16);
						// Returned rows are read by position: 2 number, 3 name, 4 id, 5 scope, 6
						// pid.
						map.put("id", doc.get(i).get(4).toString());
						map.put("scope", doc.get(i).get(5).toString());
						map.put("number", doc.get(i).get(2).toString());
						map.put("name", doc.get(i).get(3).toString());
						map.put("pid", doc.get(i).getString(6));
						// Text is built the same way as in initCellValue: the name alone for
						// VALUE_10, otherwise the name plus the range name.
						if (RangeEnum.getRangeByVal(doc.get(i).getInt(5)) == RangeEnum.VALUE_10) {
							sb.append(doc.get(i).get(3)).append(',');
						} else {
							sb.append(doc.get(i).get(3)).append(',').append(RangeEnum.getRangeByVal(doc.get(i).getInt(5)).getName()).append(',');
						}
						list.add(map);
					}
					//为当前单元格赋值
					String sbStr = "";
					if (sb.length() > 0) {
						sbStr = sb.substring(0, sb.length() - 1);
					}
					this.getModel().setValue(key, sbStr, selRowIndex);
					//缓存范围数据
					String scopecacheStr = (String) this.getModel().getValue("scopecache", selRowIndex);
					// The row's existing cache is loaded and only this column is replaced, so the
					// other columns keep their members.
					if (StringUtils.isNotEmpty(scopecacheStr)) {
						scopeCache = (Map<String, List<Map<String, String>>>) ObjectSerialUtil.deSerializedBytes(scopecacheStr);
					}
					scopeCache.put(key, list);
					this.getModel().setValue("scopecache", ObjectSerialUtil.toByteSerialized(scopeCache), selRowIndex);
				}
			}
		}
	}

	@Override
	protected boolean checkBeforeSave() {
		// Subentries are rebuilt only when the parent check returns false, and every path here
		// returns false.
		if (!super.checkBeforeSave()) {
			SchemeContext ctx = new SchemeContext(LongUtil.toLong(this.getModelId()));
			DynamicObjectCollection dyns = this.getModel().getEntryEntity("entryentity");
			if (dyns == null || dyns.isEmpty()) {
				return false;
			}
			for (int index = 0; index < dyns.size(); index++) {
				DynamicObject dyn = dyns.get(index);
				DynamicObjectCollection subDyns = dyn.getDynamicObjectCollection("subentryentity");
				// Each row's subentries are cleared and rebuilt from its cache, so saved members
				// match exactly what the cells last held.
				subDyns.clear();
				String scopecacheStr = dyn.getString("scopecache");
				if (StringUtils.isNotEmpty(scopecacheStr)) {
					Map<String, List<Map<String, String>>> scopeCache = (Map<String, List<Map<String, String>>>) ObjectSerialUtil.deSerializedBytes(scopecacheStr);
					//遍历每一列,获取每一列的内容并赋值到成员范围
					scopeCache.forEach(
							(key, list) -> {
								// Each cache key is a column key, resolved through the field map
								// to its dimension. That dimension is set on each rebuilt subentry
								// through a new object carrying only its id.
								Dimension dimension = ctx.getDimensionMap().get(ctx.getFieldMap().get(key));
								DynamicObject dimDyn = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
								dimDyn.set("id", dimension.getId());

								//遍历每一个单元格
								list.forEach(
										map -> {
											DynamicObject subDyn = subDyns.addNew();
											subDyn.set("dimension", dimDyn);

											// An empty pid means an ordinary member of the
											// dimension's own entity; a non-empty pid means a
											// defined property value.
											String classtype = StringUtils.isEmpty(map.get("pid")) ? dimension.getEntity() : "bcm_definedpropertyvalue";
											subDyn.set("classtype", classtype);

											DynamicObject memDyn = BusinessDataServiceHelper.newDynamicObject(classtype);
											memDyn.set("id", LongUtil.toLong(map.get("id")));
											subDyn.set("member", memDyn);

											subDyn.set("scope", map.get("scope"));
											// Every rebuilt subentry gets applytype "0".
											subDyn.set("applytype", "0");
										}
								);
							}
					);
				}
			}
		}
		return false;
	}

	private void initEntryEntity() {
		SchemeContext ctx = new SchemeContext(LongUtil.toLong(this.getModelId()));

		// Optional columns are hidden when the model's field map does not define them.
		this.getView().setVisible(ctx.getFieldMap().containsKey("mycompany"), "mycompany");
		this.getView().setVisible(ctx.getFieldMap().containsKey("datasort"), "datasort");
		this.getView().setVisible(ctx.getFieldMap().containsKey("multigaap"), "multigaap");

		for (int i = 1; i <= 6; i++) {
			boolean isExitDim = ctx.getFieldMap().containsKey("dim" + i);
			this.getView().setVisible(isExitDim, "dim" + i);
			if (isExitDim) {
				// Each visible dim1 to dim6 column is titled with the name of the dimension it
				// maps to.
				this.<EntryGrid>getControl("entryentity").setColumnProperty(
						"dim" + i, "header", new LocaleString(ctx.getDimensionMap().get(ctx.getFieldMap().get("dim" + i)).getName()));
			}
		}
	}

	protected Object getTempCatalogId() {
		Map<String, Object> map = this.getView().getFormShowParameter()
				.getCustomParams();
		// The catalog id comes from the "bcm_templatecatalog" custom parameter passed when this
		// form was opened.
		return map.get("bcm_templatecatalog");
	}
}
