/*
 * Drives a member-mapping spreadsheet with target member code in column 0, its name in column 1
 * and source code in column 2, under two header rows. buildSpread resets the client with an empty
 * workbook, replaces the server-side SpreadManager and lays out the headers. When the
 * dimension-mapping record exists, it also loads saved bcm_membermapentity rows. Edits reach the
 * sheet through beforeUpdateMulValue, setSpreadF7Item and closedCallBack, and each marks the row's
 * seq cell with "ischange" and the sheet with "change". actionSave validates, collects new and
 * edited records and the ids to keep, then deletes the mapping's other rows and saves in one
 * transaction. The plugin's cached spread model is refreshed after each change.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.intergration.MemberMappingNewPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Holds one handler per spreadsheet key. The spread manager, mapping id and member projection are
 * read from the plugin once, in the constructor, and sm is later replaced by buildSpread and
 * clearData.
 */
public class DataCollectMemMapSheetHandel {
	private MemberMappingNewPlugin plugin;
	private SpreadManager sm;
	private String spKey;

	/**
	 * Offsets the header positions in buildSheet: 1+hasseq gives column 0 (target code), 2+hasseq
	 * column 1 (target name), 3+hasseq column 2 (source code), and 4+hasseq gives the 3-column
	 * header width.
	 */
	private int hasseq = -1;
	/**
	 * Row count of the empty workbook JSON and of the text-formatted range; rebuildData inserts
	 * rows when the saved records plus the two header rows exceed it.
	 */
	private int maxrow = 2000;
	// 成员投影关系
	private MemAndComVO vo;

	/**
	 * Column of the target member code; updateF7Value writes the member name into tarCol + 1.
	 */
	private final static int tarCol = 0;

	private final static int sorCol = 2;

	/**
	 * Column count sent in the empty workbook JSON: target plus source projection sizes plus 10,
	 * so 1 and 1 give 12; it stays 0 when the plugin has no projection.
	 */
	private int maxcol;
	private long mappingId;
	/**
	 * Lazily filled cache from column index to header "entitysign". A column's first lookup, even
	 * a null one, is kept for the life of this handler.
	 */
	private Map<Integer, String> colSignIndex;

	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(DataCollectMemMapSheetHandel.class);

	public DataCollectMemMapSheetHandel(MemberMappingNewPlugin plugin, String spKey) {
		this.plugin = plugin;
		this.sm = plugin.getSpreadManager();
		this.spKey = spKey;
		this.mappingId = plugin.getMappingId();
		this.vo = plugin.getMemAndComVO();
		if (vo != null) {
			maxcol = vo.getTargetPro().size() + vo.getSourcePro().size() + 10;
		}
	}

	public final IFormView getView() {
		return plugin.getView();
	}

	/**
	 * 更新
	 * 
	 * @param index 行号
	 * @param oldValue 被更新对象
	 */
	private DynamicObject updateDynamicObject(int index, DynamicObject oldValue) {
		Cell sor = getSheet().getCell(index, sorCol);
		Cell tar = getSheet().getCell(index, tarCol);
		if (ifCellisNull(sor) && ifCellisNull(tar)) {
			// 删除
			int seqCol = getSeqIndex();
			Cell cell = getSheet().getCell(index, seqCol);
			cell.removeUserObject("id");
			return null;
		}
		if (ifCellisNull(sor) || ifCellisNull(tar)) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("请完整填写第%s行数据。", "DataCollectMemMapSheetHandel_13",
							"fi-bcm-formplugin", new Object[0]), (index + 1)));
		}
		oldValue.set("bcmmember", tar.getValue());
		oldValue.set("asstmember", sor.getValue());
		return oldValue;
	}

	/**
	 * The first buildSheet runs against the manager held before the reset. Both branches then send
	 * an empty workbook, create a fresh SpreadManager and lay the headers out again; rebuildData
	 * does its own buildSheet before filling rows. The toolbar and workbook options are sent
	 * afterwards, and caching comes last so the plugin keeps the new manager.
	 */
	public void buildSpread() {
		// 生成基础多维表
		buildSheet(false);
		DynamicObject queryDimmapping = getJsonObject();
		log.warn("DataCollectMemMapSheetHandel: queryDimmapping");
		// Null means no bcm_dimensionmapnew record has this mapping id, so only the empty layout
		// is built.
		if (queryDimmapping != null) {
			// 服务端给前端
			SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), plugin.getSpreadKey(),
					getEmptyJson(this.maxrow, this.maxcol));
			// 前端重建表
			this.sm = new SpreadManager(
					ResManager.loadKDString("数据集成成员映射", "DataCollectMemMapSheetHandel_0", "fi-bcm-formplugin", new Object[0]),
					null);
			rebuildData();
			log.warn("DataCollectMemMapSheetHandel: if");
		} else {
			SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), plugin.getSpreadKey(),
					getEmptyJson(this.maxrow, this.maxcol));
			this.sm = new SpreadManager(
					ResManager.loadKDString("数据集成成员映射", "DataCollectMemMapSheetHandel_0", "fi-bcm-formplugin", new Object[0]),
					null);
			buildSheet(false);
			log.warn("DataCollectMemMapSheetHandel: else");

		}
		// 关闭工具栏
		SpreadClientInvoker.invokeCloseToolBar(plugin.getClientViewProxy(), plugin.getSpreadKey());
		// 整体锁定
		SpreadClientInvoker.invokeLockAllToolbarItems(plugin.getClientViewProxy(), plugin.getSpreadKey(), true);
		// 解锁插入行列
		SpreadClientInvoker.invokeLockToolbarItems(plugin.getClientViewProxy(), plugin.getSpreadKey(),
				Collections.singletonList(MapInitHelper.ofMap(
						SpreadProperties.LockToolbarItemsMethod.NAME.k(),
						SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol,
						SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), false)));

		// 解锁删除行列
		SpreadClientInvoker.invokeLockToolbarItems(plugin.getClientViewProxy(), plugin.getSpreadKey(),
				Collections.singletonList(MapInitHelper.ofMap(
						SpreadProperties.LockToolbarItemsMethod.NAME.k(),
						SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol,
						SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), false)));
		// 设置粘贴及拖拽选项
		SpreadClientInvoker.invokeSetWorkbookOptions(plugin.getClientViewProxy(), plugin.getSpreadKey(),
				MapInitHelper.ofMap(
						SpreadProperties.SetWorkbookOptions.allowExtendPasteRange.k(), false));
		SpreadClientInvoker.invokeSetWorkbookOptions(plugin.getClientViewProxy(), plugin.getSpreadKey(),
				MapInitHelper.ofMap(
						SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), true));
	SpreadClientInvoker.invokeSetWorkbookOptions(plugin.getClientViewProxy(), plugin.getSpreadKey(),MapInitHelper.ofMap(
				SpreadProperties.SetWorkbookOptions.defaultDragFillType.k(),
			0));
		// Later requests read the model from the plugin cache, so the replaced manager must be
		// stored here.
		plugin.cacheSpreadModel(this.sm);
		log.warn("DataCollectMemMapSheetHandel: end");
	}

	/**
	 * Minimal one-sheet workbook JSON with the given sizes, for example rowCount 2000 and
	 * columnCount 12 for a projection of one target and one source node.
	 */
	private String getEmptyJson(int maxrow, int maxcol) {
		return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\"" + maxrow
				+ "\",\"columnCount\":\"" + maxcol + "\"}}}";
	}

	/**
	 * 查询维度映射
	 */
	private DynamicObject getJsonObject() {
		// Of the loaded fields, only whether a record exists is used, by buildSpread.
		QFilter qf = new QFilter("id", "=", this.mappingId); // 维度过滤条件
		return BusinessDataServiceHelper.loadSingle("bcm_dimensionmapnew", "id,spreadjson,data", new QFilter[] {qf});
	}

	/**
	 * 生成基础布局
	 */
	private void buildSheet(boolean isClear) {
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
		invoker.setBatch(true);
		// 合并
		invoker.setSpan(0, 1 + hasseq, 1, 2);

		// With hasseq at -1, this is 3, the width of the styled, frozen and locked header block.
		int col = 4 + hasseq;

		// 设置表头颜色
		invoker.setStyle(0, 0, 2, col, getStyleMap());
		// 设置列头
		invoker.updataValue(0, 1 + hasseq,
				ResManager.loadKDString("目标系统", "DataCollectMemMapSheetHandel_1", "fi-bcm-formplugin", new Object[0]));
		invoker.updataValue(0, 3 + hasseq,
				ResManager.loadKDString("源系统", "DataCollectMemMapSheetHandel_2", "fi-bcm-formplugin", new Object[0]));
		invoker.updataValue(1, 1 + hasseq,
				ResManager.loadKDString("成员编码", "DataCollectMemMapSheetHandel_3", "fi-bcm-formplugin", new Object[0]));
		invoker.setColumnsWidth(1 + hasseq, 150);
		invoker.updataValue(1, 2 + hasseq,
				ResManager.loadKDString("成员名称", "DataCollectMemMapSheetHandel_4", "fi-bcm-formplugin", new Object[0]));
		invoker.setColumnsWidth(2 + hasseq, 150);
		invoker.updataValue(1, 3 + hasseq,
				ResManager.loadKDString("成员编码", "DataCollectMemMapSheetHandel_3", "fi-bcm-formplugin", new Object[0]));
		invoker.setColumnsWidth(3 + hasseq, 150);

		// 冻结表头
		invoker.setFrozenSheet(2, col, 0, 0, "#A2CD5A", 0);
		// 锁定表头
		invoker.lockCell(0, 0, 2, col);
		// 预填充文本行
		Map<String, Object> styleMap = new HashMap<>();
		// The "@" format makes the cells text, so codes are kept as typed and not converted to
		// numbers.
		styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
		invoker.setStyle(0, 0, maxrow, col, styleMap);

		if (isClear == false) {
			Sheet sheet = getSheet();
			// 设置列头sign
			if (sheet != null && this.vo != null) {
				// Requires at least one node in each projection list. The sign has the form
				// "entityName!number", read later by getRealEntitySign and getDimNumberByKey.
				sheet.getCell(1, 1 + hasseq).setUserObject("entitysign",
						buildEntityNameByNode(this.vo.getTargetPro().get(0)));
				sheet.getCell(1, 3 + hasseq).setUserObject("entitysign",
						buildEntityNameByNode(this.vo.getSourcePro().get(0)));
			}
			//放大镜需要
			invoker.setF7TypeCell(2, 0, 2000, 1, 0, 0);
		} else {
			// 清空 锁定所有
			invoker.lockCell(0, 0, 2000, col);
		}
		invoker.startToInvoke();
	}

	/**
	 * A null node gives an empty sign, which every caller of getSignByCol skips through its
	 * isNotEmpty check.
	 */
	private String buildEntityNameByNode(MemAndComVO.Node node) {
		if(node ==null){
			return "";
		}
		return node.getEntityName() + "!" + node.getNumber();
	}

	/**
	 * 放大镜
	 */

	public void spreadF7LookUpData(LookUpDataArgs args) {
		// 获取实体sign
		String sign = getSignByCol(args.getC());
		if (StringUtils.isNotEmpty(sign)) {
			String entity = getRealEntitySign(sign);
			String dimnum = getDimNumberByKey(sign);
			QFilter filter = null;
			if ("bcm_reclassparam".equals(entity)) {
				filter = new QFilter("1", "=", 1);
			} else {
				filter = QFilter.of("storagetype != ?", StorageTypeEnum.SHARE.index);
			}

			if ("bcm_templateentity".equals(entity)) {
				filter.and("templatetype", "in", new String[] {String.valueOf(TemplateTypeEnum.FIX.getType()),
						String.valueOf(TemplateTypeEnum.DYNA.getType())});
			}

			if (SysDimensionEnum.Entity.getMemberTreemodel().equals(entity)) {
				filter.and(new QFilter("isexchangerate", "=", "0"));
			}

			SpreadUtils.spreadF7lookUpData(plugin.getClientViewProxy(), spKey, entity, dimnum, args,
					plugin.getModelId(), filter, null, null, false, null, false);
		}
	}

	/**
	 * 成员放大镜返回数据设置每个单元格
	 *
	 * 
	 */

	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
		Cell cell = getSheet().getCell(arg.getR(), arg.getC());
		DimMember mem = setMembackToCell(cell, arg.getName(), arg.getNumber(), arg.getId());
		showF7Value(arg.getR(), arg.getC(), mem, invoker);
		invoker.startToInvoke();
		plugin.cacheSpreadModel(sm);
	}

	/**
	 * Only the member number is used; updateF7Value looks up the name and id again.
	 */
	private void showF7Value(int r, int c, DimMember mem, SpreadEasyInvoker invoker) {
		Cell cell = getSheet().getCell(r, c);
		updateF7Value(r, c, mem.getNumber(), cell, invoker);
	}

	/**
	 * cell设值
	 * 
	 */
	private DimMember setMembackToCell(Cell cell, String memname, String memnumber, long id) {

		cell.clearMembersOfUserObject();
		cell.setValue(memnumber);
		DimMember mem = packMem(memname, memnumber, "", "");
		mem.setId(id);
		cell.addDim2UserObject(mem);
		setCellChange(cell);
		return mem;
	}

	/**
	 * 生成DimMember
	 * 
	 */
	private DimMember packMem(String memname, String memnumber, String dimnum, String dimname) {
		IDimension dimension = new Dimension(dimname, dimnum, null);
		return new DimMember(memname, memnumber, null, dimension);
	}

	/**
	 * 成员单元格点击触发的放大镜
	 * 
	 */
	public void spreadF7Click(int row, int col) {
		// 无表头标识则不处理
		Cell header = getHeader(col);
		// A null header means no cell in the column carries "entitysign", so the click is ignored.
		if (header != null) {
			String sign = getSignByCol(col);
			if (StringUtils.isNotEmpty(sign)) {
				String entity = getRealEntitySign(sign);
				ListShowParameter lsp = null;
				if ("bcm_templateentity".equals(entity)) {
					lsp = ShowFormHelper.createShowListForm("bcm_templatef7", false);
					QFilter filter = QFilter.of("model = ?", plugin.getModelId());
					filter.and("templatetype", "in", new String[] {String.valueOf(TemplateTypeEnum.FIX.getType()),
							String.valueOf(TemplateTypeEnum.DYNA.getType())});
					lsp.getListFilterParameter().setFilter(filter);
				} else {
					lsp = ShowFormHelper.createShowListForm(entity, false);

					QFilter filter = null;
					if ("bcm_reclassparam".equals(entity)) {
						// bcm_reclassparam is filtered by neither model nor storage type.
						filter = new QFilter("1", "=", 1);
					} else {
						filter = QFilter.of("model = ? and storagetype != ?", plugin.getModelId(),
								StorageTypeEnum.SHARE.index);
					}

					if ("bcm_userdefinedmembertree".equals(entity)) {
						filter.and(new QFilter("dimension.number", "=", getDimNumberByKey(sign)));
					}
					if (SysDimensionEnum.Entity.getMemberTreemodel().equals(entity)) {
						filter.and(new QFilter("isexchangerate", "=", "0"));
					}
					lsp.getListFilterParameter().setOrderBy("level,number");
					lsp.getListFilterParameter().setFilter(filter);
				}
				lsp.setMultiSelect(false);
				CloseCallBack closeCallBack = new CloseCallBack(plugin, "cellf7callback");
				lsp.setCloseCallBack(closeCallBack);
				getView().showForm(lsp);
			}
		}

	}

	/**
	 * 放大镜返回值放置到单元格
	 * 
	 */
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		int r = plugin.getF7SelectRow();
		int c = plugin.getF7SelectCol();
		ListSelectedRowCollection coll = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
		if (coll == null) {
			return;
		}
		List<String> ids = new ArrayList<>();
		boolean isLongType = true;
		for (ListSelectedRow li : coll) {
			// The primary-key type of the last selected row decides whether all ids are converted
			// to longs for the query.
			isLongType = li.isPkLongType();
			ids.add(li.getPrimaryKeyValue().toString());
		}

		String sign = getSignByCol(c);
		if (StringUtils.isNotEmpty(sign)) {
			String entity = getRealEntitySign(sign);
			Map<Object, DynamicObject> clos = BusinessDataServiceHelper.loadFromCache(entity, "id,name,number",
					new QFilter[] {new QFilter("id", "in", isLongType ? LongUtil.toLongList(ids) : ids)});
			SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
			invoker.setBatch(true);
			int index = 0;
			List<String> errormsg = new ArrayList<>();
			// Counts the rows from r to the end of the sheet. Example: r = 1998, 2000 rows and 5
			// members gives 2 free rows, so 3 rows are inserted at index 2000.
			int leafrow = getSheet().getMaxRowCount() - r;
			leafrow = Math.max(leafrow, 0);
			if (clos.size() > leafrow) {
				insertRowFromInxdex(getSheet().getMaxRowCount(), clos.size() - leafrow);
			}
			for (Object id : ids) {

				// The cache map may be keyed by Long while the ids are strings, so a missing
				// string key is retried as a Long.
				DynamicObject obj = clos.get(id);

				if (obj == null) {
					obj = clos.get(Long.valueOf(id.toString()));
				}

				if (obj == null) {
					errormsg.add(String
							.format(ResManager.loadKDString("%s不合法。", "DataCollectMemMapSheetHandel_14", "fi-bcm-formplugin",
									new Object[0]), id));
				}

				Cell cell = getSheet().getCell(r + index, c);

				if (obj != null) {
					// A NumberFormatException from reading the record id is reported with the
					// member number and does not stop the remaining rows.
					try {
						DimMember mem = setMembackToCell(cell, obj.getString("name"), obj.getString("number"),
								obj.getLong("id"));
						showF7Value(r + index, c, mem, invoker);
					} catch (NumberFormatException e) {
						errormsg.add(String.format(ResManager.loadKDString("编码为%1$s的成员内置FID异常：%2$s。",
								"DataCollectMemMapSheetHandel_15", "fi-bcm-formplugin", new Object[0]),
								obj.getString("number"), obj.get("id")));
					}

				}
				index++;
			}

			invoker.startToInvoke();
			plugin.cacheSpreadModel(sm);

			if (errormsg.size() > 0) {
				getView().showMessage(errormsg.toString());
			}

		}
	}

	/**
	 * Repeats the same index num times, so (2000, 3) gives [2000, 2000, 2000]. The insert is
	 * applied to the server model through SpreadDataModel.adjustSheet and then passed to the
	 * plugin through updateRowAndCol.
	 */
	public void insertRowFromInxdex(int row, int num) {
		// 插多行
		List<Integer> insertdata = new ArrayList<>(num);
		for (int i = 0; i < num; i++) {
			insertdata.add(row);
		}
		AskExcuteInfo excuteinfo = new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
		excuteinfo.setCon(true);
		SpreadDataModel.adjustSheet(excuteinfo, sm);
		plugin.updateRowAndCol(excuteinfo);
	}

	/**
	 * 成员编码填写，回车后触发
	 * 
	 */

	public void beforeUpdateMulValue(NotifyEvent mulevt) {
		SpreadPostDataInfo data = (SpreadPostDataInfo) mulevt.getParam();
		List<LinkedHashMap<String, Object>> value = data.getValues();
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
		invoker.setBatch(true);
		for (LinkedHashMap<String, Object> map : value) {
			int row = (Integer) map.get("r");
			int col = (Integer) map.get("c");
			Cell cell = getSheet().getCell(row, col);
			String valueString = map.get("v") == null ? "" : map.get("v").toString().trim();

			if (col == sorCol) {
				// 源值
				cell.setValue(valueString);
				setCellChange(cell);
			} else if (col == tarCol) {
				// 目标编码
				String memberNum;
				String[] split = valueString.split("\\|");
				memberNum = split[0].trim();
				updateF7Value(row, col, memberNum, cell, invoker);
			} else if (col == tarCol + 1) {
				// 目标名称
				Cell tar = getSheet().getCell(row, tarCol);
				if (!ifCellisNull(tar)) {
					// 存在
					updateF7Value(row, tar.getCol(), tar.getValue().toString(), tar, invoker);
				}
			}
		}
		invoker.startToInvoke();
	}

	/**
	 * Resolves the code in the dimension named by the column's sign. If found, it writes the code
	 * and the name, and stores id (from getDimId), number and name as "targetInfo", which
	 * packDynamicObject reads for bcmdim. If not found, it clears the code and the name on the
	 * server and the client, drops targetInfo and shows a tip. Columns without a sign are left
	 * alone.
	 */
	private void updateF7Value(int row, int col, String memberNum, Cell cell, SpreadEasyInvoker invoker) {

		String sign = getSignByCol(col);
		if (StringUtils.isNotEmpty(sign)) {

			String dimNum = getDimNumberByKey(sign);
			IDNumberTreeNode node = MemberReader.findMemberByNumber(plugin.getModelNumber(), dimNum, memberNum);
			if (!IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
				cell.setValue(memberNum);
				setCellChange(cell);
				invoker.updataValue(row, col, memberNum);
				invoker.updataValue(row, col + 1, node.getName());
				Map<String, Object> targetInfo = new HashMap<>(3);
				targetInfo.put("id", node.getDimId());
				targetInfo.put("number", node.getNumber());
				targetInfo.put("name", node.getName());
				cell.setUserObject("targetInfo", targetInfo);
			} else {
				// 编码不存在
				cell.setValue("");
				Cell cellName = getSheet().getCell(cell.getRow(), cell.getCol() + 1);
				cellName.setValue("");
				setCellChange(cell);
				invoker.updataValue(cell.getRow(), cell.getCol(), null);
				invoker.updataValue(cell.getRow(), cell.getCol() + 1, null);
				cell.setUserObject("targetInfo", null);
				plugin.getView().showTipNotification(
						ResManager.loadKDString("录入的目标系统成员在当前体系维度中不存在，已清除。", "DataCollectMemMapSheetHandel_5", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * Only cells in a column with a signed header are marked for saving.
	 */
	public void afterUpdataValue(EventObject e) {
		Cell cell = (Cell) e.getSource();
		// 判断是否是需要保存的单元格
		Cell head = getHeader(cell.getCol());
		if (head != null) {
			setCellChange(cell);
		}
	}

	/**
	 * Returns silently unless both the source and target columns have header signs. The order
	 * matters: validation covers the whole sheet before anything changes; collectDynamicObjects
	 * assigns ids to new rows before collectNotDeleteids reads them; and dirty flags are cleared
	 * before the transaction. Any KDBizException is shown as a tip, and the model is cached only
	 * on success.
	 */
	public void actionSave() {
		if (StringUtils.isEmpty(getSignByCol(sorCol))) {
			return;
		}
		if (StringUtils.isEmpty(getSignByCol(tarCol))) {
			return;
		}
		try {
			checkBeforeSave();
			List<DynamicObject> need2Save = collectDynamicObjects();
			List<Object> notDeleteId = collectNotDeleteids();
			simpleModel();
			if (getSheet().getUserObject() != null) {
				getSheet().getUserObject().remove("change");
			}
			saveData(need2Save, notDeleteId);
			writeSaveSuccessLog();
			plugin.getView().showSuccessNotification(
					ResManager.loadKDString("保存成功。", "DataCollectMemMapSheetHandel_6", "fi-bcm-formplugin", new Object[0]));
			plugin.cacheSpreadModel(this.sm);
		} catch (KDBizException e) {
			this.getView().showTipNotification(e.getMessage());
		}
	}

	/**
	 * The focused node of the "simpletree" control names the log entry; when there is no focused
	 * node, the NullPointerException falls back to a generic name.
	 */
	private void writeSaveSuccessLog() {
		TreeView tree = this.plugin.getView().getControl("simpletree");
		String nodeName;
		try {
			nodeName = tree.getTreeState().getFocusNode().get("text").toString();
		} catch (NullPointerException e) {// No selected node
			nodeName = ResManager.loadKDString("成员映射", "DataCollectMemMapSheetHandel_17",
					"fi-bcm-formplugin", new Object[0]);
		}
		this.plugin.writeMultiLangLog(new OpNameMultiLangEnumBridge("保存成员映射",
				"DataCollectMemMapSheetHandel_18", "fi-bcm-formplugin", "Save member mapping"),
				new OPDescMultiLangEnumBridge("%1$s成员映射保存成功。",
						"DataCollectMemMapSheetHandel_19", "fi-bcm-formplugin", nodeName));
	}

	/**
	 * Inside one required transaction, deletes every bcm_membermapentity of this mapping whose id
	 * is not in notDeleteId, then saves the collected records. Any Throwable marks the transaction
	 * for rollback and is rethrown as a KDBizException for actionSave to show.
	 */
	private void saveData(List<DynamicObject> need2Save, List<Object> notDeleteId) {
		try (TXHandle tx = TX.required(getClass().getName())) {
			try {
				// 删除已经没有的值
				QFilter notid = new QFilter("id", "not in", notDeleteId);
				QFilter dimmap = new QFilter("dimmapid", "=", plugin.getMappingId());
				DeleteServiceHelper.delete("bcm_membermapentity", new QFilter[] {notid, dimmap});

				SaveServiceHelper.save(need2Save.toArray(new DynamicObject[0]));
			} catch (Throwable e) {
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}
	}

	/**
	 * 清除未变更行的脏标记
	 * 
	 */
	private void simpleModel() {
		int seqCol = getSeqIndex();
		for (int row = 0; row < getSheet().getMaxRowCount(); row++) {
			Cell seqCell = getSheet().getCell(row, seqCol);// ID列
			// 行未更新
			if (seqCell.getUserObject("ischange") == null && seqCol > 3) {
				int cellcount = getSheet().getMaxColumnCount();
				for (int col = seqCol; col < cellcount; col++) {
					Cell cell = getSheet().getCell(row, col);
					cell.removeUserObject("KEY_DIM_FLAG");
					cell.setChangeVal(false);
				}
			}
		}
	}

	/**
	 * 业务方法，收集表格里面需要保存的数据
	 * 
	 */
	public List<DynamicObject> collectDynamicObjects() {
		int seqCol = getSeqIndex();
		List<DynamicObject> need2Save = new ArrayList<>();
		// 更新 map from row to id
		Map<Integer, Object> editids = new HashMap<Integer, Object>();
		// 检查当前表格是否绑定了维度映射
		DynamicObject sc = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimensionmapnew", "id",
				new QFilter[] {new QFilter("id", "=", this.mappingId)});
		if (sc == null) {
			getSheet().getUserObject().remove("change");
			throw new KDBizException(
					ResManager.loadKDString("没有维度映射，请先配置维度映射。", "DataCollectMemMapSheetHandel_16",
							"fi-bcm-formplugin", new Object[0]));
		}
		for (int row = 2; row < getSheet().getMaxRowCount(); row++) {
			Cell cell = getSheet().getCell(row, seqCol);
			// 行未更新则跳过
			if (cell.getUserObject("ischange") == null) {
				continue;
			}
			// 是否新增
			Object id = cell.getUserObject("id");
			boolean isAllNone = this.isAllNone(row);
			if (id == null) {
				if (isAllNone) {
					// 都为空
					cell.removeUserObject("ischange");
					continue;
				}
				// Null here means both code cells are empty while another column is not; the row
				// is skipped and keeps its "ischange" flag.
				DynamicObject object = packDynamicObject(row);
				if (object == null) {
					continue;
				}
				id = GlobalIdUtil.genGlobalLongId();
				object.set("dimmapid", plugin.getMappingId());
				object.set("id", id);
				setCreateTimeAndUser(object);
				this.setModifyTimeAndUser(object);
				need2Save.add(object);
				cell.setUserObject("id", id);
			} else {
				// 更新
				if (isAllNone) {
					// 删除
					cell.removeUserObject("id");
					cell.removeUserObject("ischange");
					continue;
				}
				editids.put(row, id);
			}
			cell.removeUserObject("ischange");
		}
		if (!editids.isEmpty()) {
			// Loads the edited records by id with the full bcm_membermapentity type; resultToMap
			// then keys them by their own id for the lookup below.
			DynamicObject[] docs = BusinessDataServiceHelper.load(editids.values().toArray(),
					BusinessDataServiceHelper.newDynamicObject("bcm_membermapentity").getDynamicObjectType());
			// 转化为 id -> 对象
			Map<Object, DynamicObject> col = resultToMap(docs);
			// 遍历 直接去取ID
			for (Map.Entry<Integer, Object> v : editids.entrySet()) {
				DynamicObject object = updateDynamicObject(v.getKey(), col.get(v.getValue()));
				if (object != null) {
					setModifyTimeAndUser(object);
					need2Save.add(object);
				}
			}
		}

		return need2Save;
	}

	/**
	 * Gathers every id in the seq column from row 2, including ids just assigned to new rows, so
	 * saveData keeps them.
	 */
	private List<Object> collectNotDeleteids() {
		int seqCol = getSeqIndex();
		List<Object> nodeleteid = new ArrayList<>();
		for (int row = 2; row < getSheet().getMaxRowCount(); row++) {
			Cell cell = getSheet().getCell(row, seqCol);
			Object id = cell.getUserObject("id");
			if (id != null) {
				nodeleteid.add(id);
			}
		}
		return nodeleteid;
	}

	private Map<Object, DynamicObject> resultToMap(DynamicObject[] objects) {
		Map<Object, DynamicObject> map = new HashMap<>(16);
		for (DynamicObject ob : objects) {
			map.put(ob.get("id"), ob);
		}
		return map;
	}

	/**
	 * Returns null when both code cells are empty and throws with the 1-based row when only one is
	 * filled. The formula is fixed, and bcmdim is set only when updateF7Value has stored
	 * targetInfo on the target cell.
	 */
	private DynamicObject packDynamicObject(int row) {
		Cell sor = getSheet().getCell(row, sorCol);
		Cell tar = getSheet().getCell(row, tarCol);
		if (ifCellisNull(sor) && ifCellisNull(tar)) {
			return null;
		}
		if (ifCellisNull(sor) || ifCellisNull(tar)) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("请完整填写第%s行数据。", "DataCollectMemMapSheetHandel_7",
							"fi-bcm-formplugin", new Object[0]), (row + 1)));
		}
		DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bcm_membermapentity");
		object.set("bcmmember", tar.getValue());
		object.set("asstmember", sor.getValue());
		object.set("formula", "acct,acctcf,acctage");
		Object tarUserObject = tar.getUserObject("targetInfo");
		object.set("model", plugin.getModelId());
		if (tarUserObject != null) {
			object.set("bcmdim", ((Map<String, Object>) (tarUserObject)).get("id"));
		}
		return object;
	}

	private boolean ifCellisNull(Cell cell) {
		return cell.getValue() == null || StringUtils.isEmpty(cell.getValue().toString());
	}

	/**
	 * A row counts as empty only if every column up to the sheet's maximum column count has a null
	 * or empty value.
	 */
	private boolean isAllNone(int row) {
		for (int col = 0; col < getSheet().getMaxColumnCount(); col++) {
			Cell cell = getSheet().getCell(row, col);
			String v = cell.getValue() == null ? "" : cell.getValue().toString();
			if (StringUtils.isNotEmpty(v)) {
				return false;
			}
		}
		return true;
	}

	private void checkBeforeSave() {
		Set<String> sorNumberSet = new HashSet<>();
		for (int row = 2; row < getSheet().getMaxRowCount(); row++) {
			Cell tarCell = getSheet().getCell(row, tarCol);
			Cell sorCell = getSheet().getCell(row, sorCol);
			// 1. 判断目标和源 目标不能为空
			if (ifCellisNull(tarCell) || ifCellisNull(sorCell)) {
				if (ifCellisNull(tarCell) && !ifCellisNull(sorCell)) {
					throw new KDBizException(String.format(ResManager.loadKDString("第%s行目标信息不完整，请确认后补全。",
							"DataCollectMemMapSheetHandel_11", "fi-bcm-formplugin", new Object[0]), (row + 1)));
				}
				if (!ifCellisNull(tarCell) && ifCellisNull(sorCell)) {
					throw new KDBizException(String.format(ResManager.loadKDString("第%s行源信息不完整，请确认后补全。",
							"DataCollectMemMapSheetHandel_12", "fi-bcm-formplugin", new Object[0]), (row + 1)));
				}
			} else {
				if (!sorNumberSet.add(tarCell.getValue().toString())) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("第%s行目标成员重复设置，请确认后修改。",
									"DataCollectMemMapSheetHandel_8",
									"fi-bcm-formplugin", new Object[0]),
							(row + 1)));
				}
				String sorString = sorCell.getValue().toString();
				String sign = getSignByCol(tarCol);
				String dimNum = "";
				if (StringUtils.isNotEmpty(sign)) {
					dimNum = getDimNumberByKey(sign);
				}
				if (dimNum.equals(SysDimensionEnum.Period.getNumber())) {
					Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5 ]|[^\\x00-\\xff]");
					if (pattern.matcher(sorString).find()) {
						throw new KDBizException(
								String.format(ResManager.loadKDString("第%s行，" + "成员“编码”不允许输入全角字符、中文、空格、制表符。",
										"DataCollectMemMapSheetHandel_9", "fi-bcm-formplugin", new Object[0]),
										(row + 1)));
					}
				} else {
					if (sorString.contains(",")) {
						throw new KDBizException(
								String.format(ResManager
										.loadKDString("第%s行，" + "成员“编码”不允许输入范围映射。",
												"DataCollectMemMapSheetHandel_10", "fi-bcm-formplugin", new Object[0]),
										(row + 1)));
					}
				}
			}
		}
	}

	/**
	 * Sets three marks: the cell's change value, "ischange" on the row's seq cell (read by
	 * collectDynamicObjects and simpleModel) and "change" on the sheet.
	 */
	private void setCellChange(Cell cell) {
		cell.setChangeVal(true);
		int seqIndex = getSeqIndex();
		Cell seqCell = getSheet().getCell(cell.getRow(), seqIndex);
		seqCell.setUserObject("ischange", true);
		getSheet().putUserObject("change", true);
	}

	/**
	 * Without a "seqindex" user object on the sheet, this is 0, so the seq cell shares column 0
	 * with the target code.
	 */
	private int getSeqIndex() {
		Object obj = getSheet().getUserObject("seqindex");
		if (obj != null) {
			return Integer.parseInt(obj.toString());
		}
		return 0;
	}

	/**
	 * Scans downward from row 1, skipping row 0, and returns the first cell in the column that has
	 * an "entitysign", or null.
	 */
	private Cell getHeader(int col) {
		int maxrow = getSheet().getMaxRowCount();
		for (int i = 1; i < maxrow; i++) {
			Cell cell = getSheet().getCell(i, col);
			if (cell.getUserObject("entitysign") != null) {
				return cell;
			}
		}
		return null;
	}

	/**
	 * Fields for rebuildData's load; the record id is also read from each result.
	 */
	private String getSelectFiled() {
		return "dimensionid,bcmmember,asstmember";
	}

	private Map<String, Object> getStyleMap() {
		Map<String, Object> styleMap = new HashMap<>();
		styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#b2b2b2");
		Map<String, Object> styleMap0 = new HashMap<>();
		styleMap0.put("bls", new String[] {"thin"});
		styleMap0.put("blc", new String[] {"#000000"});
		styleMap.put("bl", styleMap0);
		// 水平居中
		styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
		// 垂直居中
		styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
		return styleMap;
	}

	/**
	 * Always reads the current manager, so after buildSpread or clearData replace sm it returns
	 * the new sheet.
	 */
	private Sheet getSheet() {
		return sm.getBook().getSheet(0);
	}

	private void setCreateTimeAndUser(DynamicObject object) {
		object.set("creator", RequestContext.get().getUserId());
		object.set("createdate", TimeServiceHelper.now());
	}

	private void setModifyTimeAndUser(DynamicObject object) {
		object.set("modifier", RequestContext.get().getUserId());
		object.set("modifydate", TimeServiceHelper.now());
	}

	/**
	 * 根据单元格 获取对应的key
	 */
	private String getSignByCol(int col) {
		if (colSignIndex == null) {
			colSignIndex = new HashMap<>();// 初始化map
		}
		if (!colSignIndex.containsKey(col)) {
			// 没存在
			Cell head = getHeader(col);
			if (head != null) {
				colSignIndex.put(col, head.getUserObject("entitysign").toString());
			} else {
				colSignIndex.put(col, null);
			}
		}
		return colSignIndex.get(col);
	}

	/**
	 * 获取真实的实体标识
	 * 
	 */
	private String getRealEntitySign(String key) {
		return key.split("!")[0];
	}

	/**
	 * 从单元格关联的实体信息sign中获得维度编码
	 * 
	 */
	private String getDimNumberByKey(String key) {
		if (key.contains("!")) {
			String[] split = key.split("!");
			if (split.length > 1) {
				// 有成员
				return split[1];
			} else {
				return split[0];
			}
		}
		return key;
	}

	/**
	 * 绑定映射，前端重建表格数据
	 * 
	 */

	private void rebuildData() {
		buildSheet(false);
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
		invoker.setBatch(true);
		// 查询成员映射
		String selectFiled = getSelectFiled();
		DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_membermapentity", selectFiled,
				new QFilter[] {new QFilter("dimmapid", "=", plugin.getMappingId())}, "createdate");
		// Example: 2100 records need 2102 rows, so 2100 - 2000 + 10 = 110 rows are inserted at
		// index 1999, giving 2110.
		if (doc != null && doc.length + 2 > maxrow) {
			insertRowFromInxdex(maxrow - 1, doc.length - maxrow + 10);
		}
		int row = 2;
		log.warn("DataCollectMemMapSheetHandel: rebuilddata start");
		if (doc != null && doc.length > 0) {
			for (DynamicObject obj : doc) {
				Cell cell = getSheet().getCell(row, getSeqIndex());
				cell.setUserObject("id", obj.get("id"));
				// 目标成员
				int col = 0;
				String value = obj.getString("bcmmember");
				this.setValueUnChange(row, col, value);
				invoker.updataValue(row, col, value);
				String sign = getSignByCol(col);
				if (sign != null) {
					String dimNum = getDimNumberByKey(sign);
					IDNumberTreeNode node = MemberReader.findMemberByNumber(plugin.getModelNumber(), dimNum,
							value);
					col++;
					// An unresolved code leaves the name column empty on both server and client.
					if (node != IDNumberTreeNode.NotFoundTreeNode) {
						value = node.getName();
						setValueUnChange(row, col, value);
						invoker.updataValue(row, col, value);
					}
				}
				col = 2;
				value = obj.getString("asstmember");
				setValueUnChange(row, col, value);
				invoker.updataValue(row, col, value);
				row++;
			}

		}
		log.warn("DataCollectMemMapSheetHandel: rebuilddata end");
		invoker.startToInvoke();
	}

	private void setValueUnChange(int row, int col, Object value) {
		Cell cell = getSheet().getCell(row, col);
		cell.setValue(value);
		cell.setChangeVal(false);
	}

	/**
	 * Gives the client an empty 13-column workbook and a fresh manager. buildSheet(true) locks the
	 * sheet and sets no header signs on the new sheet.
	 */
	public void clearData() {
		SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), plugin.getSpreadKey(),
				getEmptyJson(this.maxrow, 13));
		this.sm = new SpreadManager(
				ResManager.loadKDString("数据集成成员映射", "DataCollectMemMapSheetHandel_0", "fi-bcm-formplugin", new Object[0]),
				null);
		buildSheet(true);
	}

}
