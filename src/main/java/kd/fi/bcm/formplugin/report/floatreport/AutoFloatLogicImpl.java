package kd.fi.bcm.formplugin.report.floatreport;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.report.LogTempFileUtil;
import kd.fi.bcm.business.report.RptVerDataSnapshotModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.business.sql.DimGroupKey;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MemberGroupKey;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.report.style.adjust.FloatDataProvider;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RCFilterDimDomian;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AnalyFloatAreaInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.spread.model.dao.Tuple;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The private helpers read the current positionInfo and basePointInfo fields instead of taking
 * them as arguments, so they only give meaningful results while autoFloat or nextPageFloat has set
 * those fields for the base point being floated.
 */
public class AutoFloatLogicImpl {
	/**
	 * Static and mutable, so one value is shared by every instance; it is passed as the reverse
	 * flag to the plugin's row or column insertions in clearNoValueRowOrCol and checkAndFloat.
	 */
	public static boolean isRev = true;
	/**
	 * Page-cache key under which the page-cache variant of matchBasePositonWithOperationdata
	 * stores its serialized match list; adjustPositonInfo reads it and then removes it. It holds
	 * the same string as MATCHBASEINFOWITHROWCOL, so both constants name the same cache entry.
	 */
	private static final String MatchBaseInfoWithRowCol = "matchbaseinfowithrowcol";
    /**
     * When set, sheet changes, template model, model id and client pushes all go through this
     * report plugin; abplugin is only consulted when this is null.
     */
    private AbstractMultiReportPlugin plugin;
	private AbstractBaseFormPlugin abplugin;
	private TemplateModel templateModel;
    private IFormView view;
    /**
     * Spread control key used for client calls when plugin is null; with a report plugin,
     * plugin.getSpreadKey() is used instead.
     */
    private String spread_key;
    /**
     * ThreadCache marker set to "1" before every checkAndFloat call; updateSheetModel checks for
     * it before removing "numberfrom" from cells of a floated company line that has no member
     * scopes.
     */
    public static final String autoflaot_key = "autoflaot_key";
    private SpreadManager sm;
    /**
     * Update maps of row, column and value, reset at the start of autoFloat and nextPageFloat and
     * filled by updateSheetModel and updateFloatNumberFormSheet; they reach the client only when
     * the pass runs with isBase64.
     */
    private List<Map<String, Object>> cellValues;
    /**
     * Caption data from FloatLogicImpl.collectMemMsg, keyed by dimension number and then member
     * number; the inner map's "simplename" entry supplies the short name written into cells.
     */
    private Map<String, Map<String, Map<String, String>>> result;
    /**
     * Replaced by checkHasFloat with the rows of the matched groups, and rebuilt from the page
     * rows when it is still null in checkAndFloat.
     */
    private List<Row> rowslimitfix;// 分页后的二维表数据
    private PositionInfo positionInfo;
    private BasePointInfo basePointInfo;
    /**
     * Resolves entity numbers through access() before member lookup; autoFloat casts it to
     * OrgRelaMembSupplier to get the main organization id for the value back-fill.
     */
    private IRelaMembSupplier<String, String> relaMembSupplier;
    /**
     * Also cached against sm by setPeriodSupplier, so special period variables of the sheet
     * resolve through the same supplier.
     */
    private IRelaMembSupplier<String, String> periodSupplier;
    /**
     * Only read by getModelId when neither plugin is set; sortRowsBySetting overwrites it with the
     * plugin's model id.
     */
    private long modelId;
    private long schemeId = 0;
    private boolean isAlternateFloat = false;
    private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap;
    /**
     * When true, checkAndFloat skips filtering, sorting and mismatch checks and only takes the
     * next page from the page manager.
     */
    private boolean isNextPage = false;// 是否确认的是下一页
    /**
     * Computed at the end of checkAndFloat: the float-axis span of the dynamic range crossed with
     * the other-axis span of the data area.
     */
    private RangeModel nextRangeModel;// 下一页数据
    /**
     * Created lazily by getPageRowMap on the first base point that needs a decision; once set,
     * later base points of the same pass reuse it, and it is written back to the page cache at the
     * end of each pass.
     */
    private ResultPageManager resultPageManager;// 分页缓存数据信息（大数据分页）
    /**
     * Handed to the row sorter in sortRowsBySetting together with schemeId.
     */
    public Pair<Long, String> currentOrgInfo;
    
	/**
	 * Null for instances built with the single-argument constructor, which does not receive a
	 * view.
	 */
	public IFormView getView() {
		return view;
	}

	/**
	 * Only consulted by getModelId when neither plugin field is set.
	 */
	public void setModelId(long modelId) {
		this.modelId = modelId;
	}

	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AutoFloatLogicImpl.class);

	/**
	 * View, spread key and template model stay unset here; every use of them goes through the
	 * report plugin instead.
	 */
	public AutoFloatLogicImpl(AbstractMultiReportPlugin plugin) {
        this.plugin = plugin;
        this.sm = plugin.getSpreadModel();
    }
	
	/**
	 * Used for the show-more path: isNextPage tells checkAndFloat to take the next page of cached
	 * groups instead of recomputing rows.
	 */
	public AutoFloatLogicImpl(AbstractMultiReportPlugin plugin,IFormView view,boolean isNextPage) {
        this.plugin = plugin;
        this.view = view;
        this.sm = plugin.getSpreadModel();
        this.isNextPage = isNextPage;
    }

	// Spread模型和插件不是绑定的，单独传入
    public AutoFloatLogicImpl(AbstractBaseFormPlugin plugin, SpreadManager sm, IFormView view, String spread_key,
        TemplateModel templateModel) {
        // With this constructor plugin stays null, so getPlugin, getModelId, getRows and every
        // sheet change route to abplugin, the passed template model and this class's own
        // insertRank and adjustSheetModelAndJs.
        this.abplugin = plugin;
        this.sm = sm;
        this.view = view;
        this.spread_key = spread_key;
        this.templateModel = templateModel;
    }

    public void setRelaMembSupplier(IRelaMembSupplier<String, String> relaMembSupplier) {
        this.relaMembSupplier = relaMembSupplier;
    }

    public IRelaMembSupplier<String, String> getRelaMembSupplier() {
        return relaMembSupplier;
    }
    
    public void setPeriodSupplier(IRelaMembSupplier<String, String> periodSupplier) {
        // Besides keeping the supplier for queries and back-fill, registers it with the spread
        // model so special period variables resolve consistently.
        this.periodSupplier = periodSupplier;
        ReportSpecialVariableUtil.cachePeriodSupplier(sm, periodSupplier);
    }
    
    /**
     * Prefers the report plugin; falls back to the base form plugin, which is null only if neither
     * constructor argument supplied one.
     */
    private AbstractFormPlugin getPlugin() {
    	return this.plugin!=null ? this.plugin : this.abplugin;
    }

    private void clearNotExitMemberForFloat() {
        // Walks every inner line of every base point in the sheet. A non-custom scope member whose
        // number is neither a system variable nor found in the model by MemberReader is dropped
        // from the line's scopes and reported, keyed by the base point's dynamic range, under
        // "floatmemtext" for floated lines or "unfloatmem" otherwise. A missing add-of member is
        // only reported under "newmembas", not removed. All findings are shown in one tip lasting
        // 7000 ms.
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        // The model number is also what the collector receives as the template number.
        String templateNumber = modelNumber;
        Map<String, Map<String, Map<String, List<IDimMember>>>> notExitMember = new HashMap<String, Map<String, Map<String, List<IDimMember>>>>(16);
        this.sm.getAreaManager().getPostionInfoSet().forEach(pos -> {
            pos.getBasePoints().forEach(basePointInfo -> {
                String floatRange = basePointInfo.getDynaRange();
                basePointInfo.getBasePointInnerLineInfo().forEach(basePointInnerLineInfo -> {
                    List<DynaMembScopeInfo> membScopes = basePointInnerLineInfo.getDynaMembScopes();
                    List<DynaMembScopeInfo> newDynaMembScopes = membScopes.stream().filter(new Predicate<DynaMembScopeInfo>() {
                        @Override
                        public boolean test(DynaMembScopeInfo dynaMembScopeInfo) {
                            // Custom scopes and scopes without a member are kept as they are; only
                            // concrete members are checked against the model.
                            if (!dynaMembScopeInfo.isCustom()) {
                                IDimMember member = dynaMembScopeInfo.getMember();
                                if (member != null) {
                                    // System variables have no tree node of their own, so they are
                                    // kept without a lookup.
                                    if (Arrays.stream(SystemVarsEnum.values()).anyMatch(e -> e.getNumber().equals(member.getNumber())))
                                        return true;
                                    
                                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, member.getDimension().getNumber(), member.getNumber());
                                    if (node == IDNumberTreeNode.NotFoundTreeNode) {
                                        if(basePointInnerLineInfo.isFloated()) {
                                        	 TemplateFloatUtil.collectNotExitMemForFLoat(floatRange,member, "floatmemtext", notExitMember,templateNumber);
                                        }else {
                                        	 TemplateFloatUtil.collectNotExitMemForFLoat(floatRange,member, "unfloatmem", notExitMember,templateNumber);
                                        }
                                        // Returning false drops this scope from the filtered list
                                        // built for the line.
                                        return false;
                                    }
                                }
                            }
                            return true;
                        }
                    }).collect(Collectors.toList());
                    // The line's scope list is only replaced when at least one scope was dropped.
                    if (newDynaMembScopes.size() != membScopes.size()) {
                        basePointInnerLineInfo.setDynaMembScopes(newDynaMembScopes);
                    }
                    
                    IDimMember memberAddOf = basePointInnerLineInfo.getMemberAddOf();
                    if(memberAddOf !=null && IDNumberTreeNode.NotFoundTreeNode ==MemberReader.findMemberByNumber(modelNumber, memberAddOf.getDimension().getNumber(), memberAddOf.getNumber()) && !Arrays.stream(SystemVarsEnum.values()).anyMatch(e->e.getNumber().equals(memberAddOf.getNumber()))) {
                    	 TemplateFloatUtil.collectNotExitMemForFLoat(floatRange, memberAddOf, "newmembas", notExitMember,templateNumber);
                    }
                    
                });
                
            });
        });
        // Nothing is shown when every member was found.
        if (!notExitMember.isEmpty()) {
        	this.getPlugin().getView().showTipNotification(TemplateFloatUtil.getTipsForNotExitMember(notExitMember, false), 7000);
        }
    }

	public void autoFloat(boolean isCsl, boolean isBase64, String orgNumber) {
    	// Prepares shared state before the loop: alternating mode from the template, data types
    	// per account, then the page cache's paging data is cleared so paging starts fresh, and
    	// missing members are pruned from the scopes of the same sm the query reads afterwards.
    	isAlternateFloat = AutoFloatUtil.isAlternateFloat(plugin==null?this.templateModel:plugin.getTemplateModel());
		dataTypeMap = FloatLogicImpl.getAllDataType(this.getPlugin().getPageCache(),
				sm, this.getModelId());
		AbstractBaseFormPlugin currentPlugin = plugin==null?this.abplugin:plugin;
		ResultPageManager.clearCache(currentPlugin.getPageCache(),sm);//浮动前清理分页缓存
		clearNotExitMemberForFloat(); // 清理不存在的成员

        // Starts with two empty maps; in snapshot mode only setmap is replaced, so the back-fill
        // loop below finds no result set in rsPair and writes no values.
        Pair<Map<String, MDResultSet>, Map<String, SelectCommandInfo>> rsPair = Pair.onePair(new HashMap<>(16),new HashMap<>(16));
        Map<String, MDResultSet> setmap;
        // A snapshot model placed in ThreadCache supplies stored result sets instead of a live
        // query.
        if (ThreadCache.exists("snapshotModel")) {// 快照报表查询快照数据
            RptVerDataSnapshotModel snapshotModel = (RptVerDataSnapshotModel)ThreadCache.get("snapshotModel");
            setmap = snapshotModel.getOlapSetMap();
        } else {
            rsPair = FloatDataProvider.queryMDResultSetMapByPageAndView2(sm, getModelId(),isDirectHoriz(), relaMembSupplier,periodSupplier);
            setmap = rsPair.p1;
        }
		// 所有单元格信息累积后一次性填充
		cellValues = new ArrayList<>(10);
		
		// Positions and base points are processed in the order FloatLogicImpl sorts them, because
		// each insertion shifts the ranges of everything after it.
		for(final PositionInfo ps : FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(),isDirectHoriz())) {
			this.positionInfo = ps;
			// 包含浮动行列
			if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
				continue;
			}
			// 浮动 OneBasePosition
			for(final BasePointInfo bpi : FloatLogicImpl.sortBasePoint(positionInfo.getBasePoints())) {
				this.basePointInfo = bpi;
				RCFilterDimDomian rcFilterDimDomian = sm.getFilter().getRcFilterDimDomian();
				//按页展示左选择或上选择的维度后期操作只针对当前页面浮动，其他页面忽略过滤
				if(sm.getFilter().isExitRCFilterDimDomian() &&
						(!bpi.getOriginalDynaRange().equals(rcFilterDimDomian.getCurBaseInfo().getOriginalDynaRange()))) {
					continue;
				}
				// 清除浮动维度以及之前已经浮动的成员
			      List<String> floatnumber = new ArrayList<String>();
		            // With top or sort settings, the floated dimensions' members and values are
		            // cleared before the rows are read.
		            if (basePointInfo.getTopSettingOrder() != null && !basePointInfo.getTopSettingOrder().isEmpty()) {
		                for (BasePointInnerLineInfo info : basePointInfo.getBasePointInnerLineInfo()) {
		                    if (info.isFloated()) {
		                        floatnumber.add(info.getDimension().getNumber());
		                    }
		                }
		                clearFloatMemberAndValue(floatnumber);
		            }
		            boolean isAddEIrpt = false, isAddERAdj = false;
		            // For a floated process line, ThreadCache under "fdp.gfdf" plus the line's
		            // scope string may hold a number array; its entries decide the two flags
		            // passed to getRows. Only the first floated process line with such an entry is
		            // read.
		            for (BasePointInnerLineInfo info : basePointInfo.getBasePointInnerLineInfo()) {
		                if (info.isFloated() && info.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
		                    Object ns = ThreadCache.get("fdp.gfdf" + info.toScopeString());
		                    if (ns != null) {
		                        String[] nums = (String[])ns;
		                        if(Lists.newArrayList(nums).contains("EIRpt"))
		                            isAddEIrpt = true;
		                        if(Lists.newArrayList(nums).contains("ERAdj"))
		                            isAddERAdj = true;
		                        break;
		                    }
		                }
		            }
		            
					List<Row> rows = getRows(isCsl, setmap,isAddEIrpt,isAddERAdj);

					// Null when the base point has no fixed member positions; such a base point is
					// skipped entirely.
					List<String> dmNumberLis = getDmNumberLis();

					if (dmNumberLis == null) {
						continue;
					}

					// Only when no rows came back, both result sets for the original range (plain
					// and "unleaf") are empty, and the data area has at least one data-domain
					// cell, is the area reset to blank rows or columns of the original size.
					if (rows.isEmpty() && isNoRecord(setmap, bpi)
							&& !isBlankAreaNoCrossDimCell(bpi.getDataArea(ps))){
						clearNoValueRowOrCol();
					}

					// 处理基准行或列的保存设置
					AutoFloatUtil.fixBaseInfo(this.getModelId(), basePointInfo);
					ThreadCache.put(autoflaot_key, "1");// 加读取设置
					checkAndFloat(dmNumberLis, rows,currentPlugin.getPageCache());
			}
			// After all base points of a position, prunes row or column domain members that no
			// cell in the area still carries.
			clearUnExitMember(positionInfo);
		}
		
        // Second loop: once every area has its final rows or columns, each base point's result
        // set, looked up by original range, is converted and written into the base point's current
        // float data area.
        String modelNumber = getModelNumber();
        // 回填各基准位的查询数据
        for (final PositionInfo pos : FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(),isDirectHoriz())) {
            ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(sm, periodSupplier, pos);
            for (final BasePointInfo bp : FloatLogicImpl.sortBasePoint(pos.getBasePoints())) {
                SelectCommandInfo queryInfo = rsPair.p2.get(bp.getOriginalDynaRange());
                MDResultSet rs = rsPair.p1.get(bp.getOriginalDynaRange());
                if (rs == null) {
					continue;
				}
                // A result set with fetch size 0 has nothing to write; the relaMembSupplier cast
                // means this step expects an OrgRelaMembSupplier.
                if (rs.getFetchSize() != 0) {
                    Map<String, Object> dcResult = DCQueryHelper.transMDRs2Data(queryInfo, rs, modelNumber, ((OrgRelaMembSupplier)this.relaMembSupplier).get_mainOrgId(), this.periodSupplier);
                    // 同步浮出更多后的单元格数据
                    RangeModel floatDataRange = pos.getFloatdataArea(bp);
                    MDDataHandleService.updateCellValues(sm, floatDataRange, MapInitHelper.ofMap(pos.getAreaRange(), dcResult),
                        this.getRelaMembSupplier());
                }
            }
        }
		// 云表调用
		if (isBase64) {
			IClientViewProxy clientViewProxy = currentPlugin.getClientViewProxy();
			String spreadKey =  plugin==null?spread_key:plugin.getSpreadKey();
			// With the global parameter set, the updates are packed by SpreadUtils into two
			// payloads and sent as two calls; otherwise the full list goes in one call.
			if (ConfigServiceHelper.getGlobalBoolParam("isZipupUpdataValue")) {
				Pair<List<Map<String, Object>>, Map<String, Object>> pair = SpreadUtils.zipUpdataValueData(cellValues);
				SpreadClientInvoker.invokeUpdataValueMethod(clientViewProxy, spreadKey, pair.p1);// 传数据 批量
				SpreadClientInvoker.invokeUpdataValueMethod(clientViewProxy, spreadKey, pair.p2);// 传数据
			}else {
				SpreadClientInvoker.invokeUpdataValueMethod(clientViewProxy, spreadKey, cellValues);// 传数据
			}
		}
		// Stores the paging state so a later nextPageFloat can continue from the page this pass
		// stopped at.
		if (resultPageManager != null) {
			resultPageManager.cacheManager(currentPlugin.getPageCache());
		}

	}

	public boolean isDirectHoriz() {
		// Cached in ThreadCache under "floattype", so the first base point found decides the
		// direction for the rest of the thread; without any base point the default is false,
		// meaning rows float vertically.
		return ThreadCache.get("floattype", () -> {
				for (PositionInfo positionInfo : this.sm.getAreaManager().getPostionInfoSet()) {
					if (positionInfo.getBasePoints() != null && !positionInfo.getBasePoints().isEmpty()) {
						return positionInfo.getBasePoints().get(0).isDirectHoriz();
					}
				}
				// 默认竖向
				return false;
			});
	}

    /**
     * 当前页面浮动更多
     *
     * @param isBase64 是否云表
     * @param selRow 选中单元格所处行
     * @param selCol 选中单元格所处列
     */
    public void nextPageFloat(boolean isBase64, int selRow, int selCol) {
        // Finds the position at the selected cell, then its base point, falling back to the
        // sheet-wide lookup by coordinates; without a base point the user is told to select a
        // float data cell first.
        PositionInfo selPos = sm.getInAreaPositionByRow(selRow, selCol);
        if (selPos == null) {
			return;
		}
        Cell cell = new Cell();
        cell.setRowAndCol(selRow, selCol);
        BasePointInfo selBasePos = selPos.getBasePoint(cell);
        if (selBasePos == null) {
			selBasePos = sm.getInAreaBasePointInfoByXY(selRow, selCol);
		}
        if (selBasePos == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选中浮动数据区域的单元格，再点击显示更多数据或显示全部数据。", "AutoFloatLogicImpl_1", "fi-bcm-formplugin"));
            return;
        }

        // Same preparation as autoFloat, but without a query or clearing the paging cache, because
        // the rows come from the cached page manager.
        isAlternateFloat = AutoFloatUtil.isAlternateFloat(plugin == null ? this.templateModel : plugin.getTemplateModel());
        dataTypeMap = FloatLogicImpl.getAllDataType(this.getPlugin().getPageCache(), sm, this.getModelId());
        // Only the report plugin is used here; with just a base form plugin the method returns
        // after resetting cellValues.
        AbstractBaseFormPlugin currentPlugin = plugin;
        cellValues = new ArrayList<>(10);
        if (currentPlugin == null) {
			return;
		}
        // The direction comes from the page cache here rather than from isDirectHoriz.
        for (final PositionInfo ps : FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(),
            FloatLogicImpl.isDirectHoriz(currentPlugin.getPageCache()))) {
            this.positionInfo = ps;
            // 包含浮动行列
            if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
				continue;
			}
            // 浮动 OneBasePosition
            for (final BasePointInfo bpi : FloatLogicImpl.sortBasePoint(positionInfo.getBasePoints())) {
                // Only the base point whose original range matches the selected one gets more
                // rows; all others are left alone.
                if (!selBasePos.getOriginalDynaRange().equals(bpi.getOriginalDynaRange())) {
					continue;
				}
                this.basePointInfo = bpi;
                List<String> dmNumberLis = getDmNumberLis();
                if (dmNumberLis == null) {
					continue;
				}
                // 清除浮动维度以及之前已经浮动的成员
                List<String> floatnumber = new ArrayList<>();
                for (BasePointInnerLineInfo info : basePointInfo.getBasePointInnerLineInfo()) {
                    if (info.isFloated()) {
                        floatnumber.add(info.getDimension().getNumber());
                    }
                }
                clearFloatMemberAndValue(floatnumber);
                // 处理基准行或列的保存设置
                AutoFloatUtil.fixBaseInfo(this.getModelId(), basePointInfo);
                ThreadCache.put(autoflaot_key, "1");
                // With isNextPage set, checkAndFloat takes its rows from the page manager, so an
                // empty list is passed; with it unset, the empty list makes checkAndFloat clear
                // the area and stop.
                checkAndFloat(dmNumberLis, new ArrayList<>(4),currentPlugin.getPageCache());// 当前页面不需要重新试算。
            }
            this.clearUnExitMember(positionInfo);
        }
        // 云表调用
        if (isBase64) {
            SpreadClientInvoker.invokeUpdataValueMethod(currentPlugin.getClientViewProxy(),
                plugin == null ? spread_key : plugin.getSpreadKey(), cellValues);
        }
        // When no page manager was created or loaded during this call, the tip reports that all
        // data of the area is already shown.
        if (resultPageManager != null) {
			resultPageManager.cacheManager(this.getPageCache());
		} else {
        	if (this.getPlugin() != null) {
        		//显示浮动，隐藏更多没有数据，恢复全部显示
        		this.getPlugin().getView().showTipNotification(
        				ResManager.loadKDString("所选浮动数据区域的数据已经全部显示。", "AbstractMultiReportPlugin_264", "fi-bcm-formplugin"));
        	}
		}
    }

	/**
	 * 兼容云表报表，清理浮动后超出区域语句不生效的内容
	 */
	public static void clearNoDataRC(SpreadManager sm,AbstractMultiReportPlugin plugin) {
		// For each base point, deletes the rows (or columns when the sheet is horizontal) that
		// FloatLogicImpl reports outside the original range, inserts blank ones back until the
		// area is at least its original size, and restores the lock flags of the deleted indexes.
		// finalSize tracks the net change, which decides whether the oversize prompt appears.
		boolean isDir = sm.isHorizon() == 1;
		int finalSize = 0;
		Sheet sheet = sm.getBook().getSheet(0);
		for (final PositionInfo ps : FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(), isDir)) {
			for (final BasePointInfo basePointInfo : FloatLogicImpl.sortBasePoint(ps.getBasePoints())) {
				List<Integer> deledata = FloatLogicImpl.getHasMemNotValueRC_OutOriRange(sm, ps, basePointInfo);
				RangeModel range = new RangeModel(basePointInfo.getDynaRange());
				RangeModel oriRange = new RangeModel(basePointInfo.getOriginalDynaRange());
				int areaFloatSize = isDir ? range.getColSize() : range.getRowSize();
				int ori_AreaFloatSize = isDir ? oriRange.getColSize() : oriRange.getRowSize();
				// 超出范围为空不处理
				if (deledata.isEmpty() || (areaFloatSize == ori_AreaFloatSize && deledata.size() == areaFloatSize))
					continue;
				// 如果超出范围区占浮动区域，保留一列
				if (areaFloatSize == deledata.size() && areaFloatSize > 0) {
					deledata.remove(0);//清理单元格不清理最后一个
				}
				// 保存要修改为locked的列
                List<Integer> lockxys = new ArrayList<>(16);
                if (isDir) {
                    int maxRow = sheet.getMaxRowCount();
                    for (Integer deledatum : deledata) {
                        sheet.iteratorRangeCells(new RangeModel(deledatum,deledatum, 0, maxRow -1), true, c -> {
                            if (c.getUserObject("locked") != null && (boolean)c.getUserObject("locked")) {
                                lockxys.add(c.getRow());
                            }
                        });
                    }
                } else {
                    int maxCol = sheet.getMaxColumnCount();
                    for (Integer deledatum : deledata) {
                        sheet.iteratorRangeCells(new RangeModel(0, maxCol-1, deledatum, deledatum), true, c -> {
                            if (c.getUserObject("locked") != null && (boolean)c.getUserObject("locked")) {
                                lockxys.add(c.getCol());
                            }
                        });
                    }
                }
				// Deletions count negative and refills positive; the prompt below requires the net
				// value to be zero or more.
				finalSize-=deledata.size();
				// 清理此处删除后新增一个空行，调整后面的基准行列对应
				AskExcuteInfo excuteinfo = isDir ? new AskExcuteInfo(1,RowColExcuteEnum.DELETECOL,deledata) : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW,deledata);
				SpreadDataModel.adjustSheet(excuteinfo, sm);
				plugin.adjustPositonInfo(excuteinfo);
				
				List<Integer> insertData = new ArrayList<>(16);
				// Example: original size 3, area 5 with 4 deleted leaves 1, which is below 3; the
				// range re-read after the adjustments then yields 2 insert indexes at its end.
				if ((areaFloatSize - deledata.size()) < ori_AreaFloatSize) {
					RangeModel cur_range = new RangeModel(basePointInfo.getDynaRange());
					int cur_areaFloatSize = isDir ? cur_range.getColSize() : cur_range.getRowSize();
					int repairRowSum = ori_AreaFloatSize - cur_areaFloatSize;
					 int endIndex = isDir ? cur_range.getX_end() : cur_range.getY_end();
					for (int i = 0; i < repairRowSum; i++) {
						insertData.add(endIndex);
					}
				}
				if (insertData.isEmpty())
					continue;
				finalSize += insertData.size();
				AskExcuteInfo insertExcuteinfo = isDir ? new AskExcuteInfo(1,RowColExcuteEnum.INSERTCOL,insertData) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW,insertData);
				// Insertions here run with the reverse flag set.
				insertExcuteinfo.setRev(true);
				SpreadDataModel.adjustSheet(insertExcuteinfo, sm);
				plugin.adjustPositonInfo(insertExcuteinfo);
				// 还原锁定
				for (Integer deledatum : deledata) {
                    RangeModel crange = new RangeModel(basePointInfo.getOriginalDynaRange());
                    if ((isDir ? (deledatum>=crange.getX_start() && deledatum<=crange.getX_end()) : (deledatum>=crange.getY_start() && deledatum<=crange.getY_end())))
                        for (Integer lockxy : lockxys) {
                            if (isDir)
                                sheet.getCell(lockxy, deledatum).setUserObject("locked", true);
                            else
                                sheet.getCell(deledatum, lockxy).setUserObject("locked", true);
                        }
                }

			}
		}

		// 超过限制提示
		if (finalSize >= 0 && ThreadCache.exists("exceedMax")) {
			FormShowParameter showParameter = new FormShowParameter();
			Long exportSheetSize = ParamSettingServiceHelper.getInt(plugin.getModelId(), "exportSheetCellMaxLimit");
			if (sheet.getMaxSize() > exportSheetSize) {
				showParameter.setCustomParam("message", ResManager.loadKDString(
						"当前表格的单元格个数超过了系统可显示单元格个数的最大值，当前表格仅加载显示最大值个数的单元格。同时，当前表格的单元格个数超过了系统可导出单元格个数的最大值，导出的Excel文件将仅包含该最大值数量单元格，是否导出到Excel？",
						"AbstractMultiReportPlugin_861", "fi-bcm-formplugin"));
			}else {
				showParameter.setCustomParam("message", ResManager.loadKDString(
						"当前表格的单元格个数超过了系统可显示单元格个数的最大值，当前表格仅加载显示最大值个数的单元格。将当前表格导出到Excel文件可显示所有单元格，是否导出到Excel？",
						"AbstractMultiReportPlugin_860", "fi-bcm-formplugin"));				
			}
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setFormId("bcm_yesnoconfirm");
			showParameter.setCloseCallBack(new CloseCallBack(plugin, "opcomfirm"));
			plugin.getView().showForm(showParameter);
		}
		
		// The same cleanup is then applied to the analytic float areas.
		clearNoDataRC_Analy(sm, plugin);
	
	}

	/**
	 * 兼容云表报表，清理浮动后超出区域语句不生效的内容
	 */
	public static void clearNoDataRC_Analy(SpreadManager sm,AbstractMultiReportPlugin plugin) {
		// Mirrors clearNoDataRC for the analytic float areas of each position, using their area
		// and original area ranges, but without tracking finalSize or prompting.
		boolean isDir = sm.isHorizon() == 1;
		for (final PositionInfo ps : FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(), isDir)) {
			if (ps.getAnalyPosInfo() == null)
				continue;
			for (AnalyFloatAreaInfo analyFloatInfo : FloatLogicImpl.sortAnalyFloatAreaInfo(ps.getAnalyPosInfo().getaFloatAreas()) ) {
				List<Integer> deledata = FloatLogicImpl.getHasMemNotValueRC_OutOriRange_Analy(sm, ps, analyFloatInfo);
				RangeModel range = new RangeModel(analyFloatInfo.getAreaRange());
				RangeModel oriRange = new RangeModel(analyFloatInfo.getOriAreaRange());
				int areaFloatSize = isDir ? range.getColSize() : range.getRowSize();
				int ori_AreaFloatSize = isDir ? oriRange.getColSize() : oriRange.getRowSize();
				// 超出范围为空不处理
				if (deledata.isEmpty() || (areaFloatSize == ori_AreaFloatSize && deledata.size() == areaFloatSize))
					continue;
				// 如果超出范围区占浮动区域，保留一列
				if (areaFloatSize == deledata.size() && areaFloatSize > 0) {
					// When every index would go, the first one is kept so the area keeps one row
					// or column.
					deledata.remove(0);// 清理单元格不清理最后一个
				}

				// 保存要修改为locked的列
				Sheet sheet = sm.getBook().getSheet(0);
				List<Integer> lockxys = new ArrayList<>(16);
				if (isDir) {
					int maxRow = sheet.getMaxRowCount();
					for (Integer deledatum : deledata) {
						sheet.iteratorRangeCells(new RangeModel(deledatum, deledatum, 0, maxRow - 1), true, c -> {
							if (c.getUserObject("locked") != null && (boolean) c.getUserObject("locked")) {
								lockxys.add(c.getRow());
							}
						});
					}
				} else {
					int maxCol = sheet.getMaxColumnCount();
					for (Integer deledatum : deledata) {
						sheet.iteratorRangeCells(new RangeModel(0, maxCol - 1, deledatum, deledatum), true, c -> {
							if (c.getUserObject("locked") != null && (boolean) c.getUserObject("locked")) {
								lockxys.add(c.getCol());
							}
						});
					}
				}
				// 清理此处删除后新增一个空行，调整后面的基准行列对应
				AskExcuteInfo excuteinfo = isDir ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata)
						: new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
				// Sheet model and plugin position ranges are adjusted in the same order as in
				// clearNoDataRC.
				SpreadDataModel.adjustSheet(excuteinfo, sm);
				plugin.adjustPositonInfo(excuteinfo);

				List<Integer> insertData = new ArrayList<>(16);
				// Refills blank rows or columns at the end of the re-read range until the original
				// size is reached.
				if ((areaFloatSize - deledata.size()) < ori_AreaFloatSize) {
					RangeModel cur_range = new RangeModel(analyFloatInfo.getAreaRange());
					int cur_areaFloatSize = isDir ? cur_range.getColSize() : cur_range.getRowSize();
					int repairRowSum = ori_AreaFloatSize - cur_areaFloatSize;
					int endIndex = isDir ? cur_range.getX_end() : cur_range.getY_end();
					for (int i = 0; i < repairRowSum; i++) {
						insertData.add(endIndex);
					}
				}
				if (insertData.isEmpty())
					continue;
				AskExcuteInfo insertExcuteinfo = isDir ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertData)
						: new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertData);
				insertExcuteinfo.setRev(true);
				SpreadDataModel.adjustSheet(insertExcuteinfo, sm);
				plugin.adjustPositonInfo(insertExcuteinfo);
				// 还原锁定
				for (Integer deledatum : deledata) {
					RangeModel crange = new RangeModel(analyFloatInfo.getOriAreaRange());
					if ((isDir ? (deledatum >= crange.getX_start() && deledatum <= crange.getX_end())
							: (deledatum >= crange.getY_start() && deledatum <= crange.getY_end())))
						for (Integer lockxy : lockxys) {
							if (isDir)
								sheet.getCell(lockxy, deledatum).setUserObject("locked", true);
							else
								sheet.getCell(deledatum, lockxy).setUserObject("locked", true);
						}
				}

			}
		}

	}

	/**
	 * Gathers, per dimension, every member number that any cell in the position area carries, then
	 * removes from the column domain (horizontal floating) or row domain (vertical) each member no
	 * cell carries. The direction comes from the position's first base point; errors during
	 * pruning are only logged.
	 */
	private void clearUnExitMember(PositionInfo positionInfo) {

		if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
			return;
		}
		boolean isH = positionInfo.getBasePoints().get(0).isDirectHoriz();
		Tuple<RowDimDomain, ColumnDimDomain> tu = this.sm.getAreaManager().getRowAndColDomainByPosition(positionInfo);
		Multimap<String, String> map = HashMultimap.create();
		RangeModel pom = new RangeModel(positionInfo.getAreaRange());
		for (int x = pom.getX_start(); x <= pom.getX_end(); x++) {
			for (int y = pom.getY_start(); y <= pom.getY_end(); y++) {
				// getCell takes the row first, so y is passed before x.
				Cell cell = sm.getBook().getSheet(0).getCell(y, x);
				if (cell.getMemberFromUserObject() != null)
					cell.getMemberFromUserObject().forEach(m -> map.put(m.getDimension().getNumber(), m.getNumber()));
			}
		}
		try {
			if (isH) {
				tu.v.getDimensions().forEach(d -> d.getMembers().removeIf(next -> {
					return !map.get(d.getNumber()).contains(next.getNumber());
				}));
			} else {
				tu.k.getDimensions().forEach(d -> d.getMembers().removeIf(next -> {
					return !map.get(d.getNumber()).contains(next.getNumber());
				}));
			}
		} catch (Exception e) {
			log.error(e);
		}
		return;
	}

	private boolean isNoRecord(Map<String, MDResultSet> valueMap,BasePointInfo bp) {
        // Returns true only when the result set under the original range and the one under the
        // range plus "unleaf" are both missing or have a count of 0 or less.
        MDResultSet   rs = valueMap.get(bp.getOriginalDynaRange() );
        boolean isNoRecord = rs == null || rs.getCount() <= 0;
        rs = valueMap.get(bp.getOriginalDynaRange() + "unleaf");
        return isNoRecord && (rs == null || rs.getCount() <= 0);
    }

	private boolean isBlankAreaNoCrossDimCell(RangeModel range){
		// Returns the negation of the flag recorded for the last cell visited; because the
		// predicate returns that same flag, a walk that stops on a data-domain cell yields false,
		// and an area without one yields true.
		Recorder<Boolean> bool = new Recorder<Boolean>(false);

		getEffectiveSheet().iteratorRangeByPredicateBreak(range.getY_start(),range.getY_end(),range.getX_start(),range.getX_end(), cell -> {
			bool.setRecord(cell.isMdDataDomain());
			return cell.isMdDataDomain();
		});

		return !bool.getRecord();

	}


	/**
	 * 在浮动区域末尾插入与原始浮动区域等量的行或列，用于浮动新的数据；非报表插件时同时删除原有的行或列。
	 */
    private void clearNoValueRowOrCol() {
        // Example, vertical: dynamic rows 10 to 14 and original rows 10 to 11 give originacolorrow
        // 2, insert indexes [14, 14] and delete indexes 10 to 13 plus 16, the position the old row
        // 14 takes after the two insertions. With a report plugin only the insertion is applied,
        // through the plugin with the reverse flag; otherwise this class inserts and then deletes.
        RangeModel rangeModel = new RangeModel(basePointInfo.getDynaRange());
        RangeModel originaldynaRange = new RangeModel(basePointInfo.getOriginalDynaRange());
        List<Integer> deledata = new ArrayList<>(10);
        List<Integer> insertdata = new ArrayList<>(10);
        int originacolorrow = basePointInfo.isDirectHoriz()
            ? originaldynaRange.getX_end() - originaldynaRange.getX_start() + 1
            : originaldynaRange.getY_end() - originaldynaRange.getY_start() + 1;
        if (basePointInfo.isDirectHoriz()) {
            for (int i = rangeModel.getX_start(); i < rangeModel.getX_end(); i++) {
				deledata.add(Integer.valueOf(i));
			}
            deledata.add(rangeModel.getX_end() + originacolorrow);
        } else {
            for (int i = rangeModel.getY_start(); i < rangeModel.getY_end(); i++) {
				deledata.add(Integer.valueOf(i));
			}
            deledata.add(rangeModel.getY_end() + originacolorrow);
        }
        int start2insert = this.basePointInfo.isDirectHoriz() ? rangeModel.getX_end() : rangeModel.getY_end();
        for (int i = 0; i < originacolorrow; i++) {
			insertdata.add(start2insert);
		}
        AskExcuteInfo insexcuteinfo = this.basePointInfo.isDirectHoriz() ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata)
            : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
        // Row insertions are marked contiguous, which makes returndatatoView send one index and
        // count pair instead of the raw list.
        if (!this.basePointInfo.isDirectHoriz()) {
			insexcuteinfo.setCon(true);
		}
        if (plugin != null) {
            insexcuteinfo.setRev(isRev);
            plugin.adjustSheetModelAndJs(insexcuteinfo);
		} else {
			this.adjustSheetModelAndJs(insexcuteinfo, abplugin.getPageCache());
			AskExcuteInfo excuteinfo = basePointInfo.isDirectHoriz()
	            ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata)
	            : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
	        this.adjustSheetModelAndJs(excuteinfo, abplugin.getPageCache());
		}
    }
	


    private void clearNoValueRowOrCol2(int dataSize) {
        // Trims rows or columns past what the top setting needs. The first setting with a positive
        // "top" decides; dataSize raises it when larger. Example, vertical, original 3 rows, top
        // 5, dataSize 4, range rows 10 to 20: startDeleteIndex is 7, so rows 16 to 19 are deleted
        // and the range's last row 20 stays. With top 2 and an original size of 3, deletion starts
        // at row 12.
        if(dataSize > 0){
            RangeModel rangeModel = new RangeModel(basePointInfo.getDynaRange());
            RangeModel originaldynaRange = new RangeModel(basePointInfo.getOriginalDynaRange());
            List<Integer> deledata = new ArrayList<>(10);
            List<Map<String, Object>> topSettingOrders = basePointInfo.getTopSettingOrder();
            List<Map<String, Object>> topSettingOrder = topSettingOrders.stream().filter(t -> t.containsKey("top") && Integer.parseInt(t.get("top").toString())>0).collect(Collectors.toList());

            if(!topSettingOrder.isEmpty()){
                int top = Integer.parseInt(topSettingOrder.get(0).get("top").toString());
                int originacolorrow = basePointInfo.isDirectHoriz()
                        ? originaldynaRange.getX_end() - originaldynaRange.getX_start() + 1
                        : originaldynaRange.getY_end() - originaldynaRange.getY_start() + 1;

                int startDeleteIndex =0;
                if(dataSize > top){
                    top = dataSize;
                }
                if(top >= originacolorrow){
                    // When the kept count reaches the original size, two extra rows or columns are
                    // kept beyond the top count; otherwise the original size is kept.
                    startDeleteIndex = top + 2;
                }else{
                    startDeleteIndex = originacolorrow ;
                }


                if (basePointInfo.isDirectHoriz()) {
                    for (int i = rangeModel.getX_start() + startDeleteIndex -1; i < rangeModel.getX_end(); i++) {
                        deledata.add(Integer.valueOf(i));
                    }
                } else {
                    for (int i = rangeModel.getY_start() + startDeleteIndex -1 ; i < rangeModel.getY_end(); i++) {
                        deledata.add(Integer.valueOf(i));
                    }
                }
                // Both branches build the same deletion; the report plugin applies it itself,
                // otherwise this class adjusts the sheet and positions.
                if (plugin!=null) {
                    AskExcuteInfo excuteinfo = basePointInfo.isDirectHoriz()
                            ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata)
                            : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
                    plugin.adjustSheetModelAndJs(excuteinfo);
                }else {
                    AskExcuteInfo excuteinfo = basePointInfo.isDirectHoriz()
                            ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata)
                            : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
                    this.adjustSheetModelAndJs(excuteinfo,abplugin.getPageCache());
                }
            }
        }
    }

    private void checkAndFloat(List<String> dmNumberLis, List<Row> rows,IPageCache pageCache) {
        // Floats one base point. On a recalculation it filters, sorts, checks data-domain cells
        // for mismatches and decides paging. It then takes the next page of groups, inserts rows
        // or columns and writes the member captions. On the form-plugin path it also records a
        // FloatArea entry in the page cache.
        Map<Integer, List<IDimMember>> fixmem = basePointInfo.getFixMemberPosition();
        Set<Map.Entry<Integer, List<IDimMember>>> fixmemset = fixmem.entrySet();
        String range = basePointInfo.getDynaRange();
        String originalDynaRange = basePointInfo.getOriginalDynaRange();
        // Range start and end along the float axis, the start of the position on the other axis,
        // and the range's extent across the other axis. For a vertical range spanning columns A to
        // C, floatAreaNumber is 3, which sortRowsBySetting uses to tell inner-line offsets from
        // other sort targets.
        int rangestartindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(range.split(":")[0]) : ExcelUtils.pos2Y(range.split(":")[0]);
        int rangeendindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
        int startvalueindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2Y(this.positionInfo.getStartPosition().split(":")[0])
            : ExcelUtils.pos2X(positionInfo.getStartPosition().split(":")[0]);
        int floatAreaNumber = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2Y(range.split(":")[1]) - ExcelUtils.pos2Y(range.split(":")[0]) + 1
            : ExcelUtils.pos2X(range.split(":")[1]) - ExcelUtils.pos2X(range.split(":")[0]) + 1;
        List<String> floatnumber = new ArrayList<String>();

        // A base point without fixed member positions is left unchanged.
        if (fixmemset.isEmpty()) {
            return;
        }
        for (BasePointInnerLineInfo info : basePointInfo.getBasePointInnerLineInfo()) {
            if (info.isFloated()) {
				floatnumber.add(info.getDimension().getNumber());
			}
        }
        if(!this.isNextPage){// 从重新试算进入
            filterFloatDim(rows);
            if (!basePointInfo.getShowFloatMember(positionInfo)){
                rows = filterByFixMembers(rows);
            }

            // Nothing to float: the "notuse_page" flag for this base point is set in the page
            // cache, the floated members and values are cleared, and the method stops.
            if (rows.isEmpty()) {
                pageCache.put("notuse_page"+ResultPageManager.getCacheKey(pageCache)+basePointInfo.getOriginalDynaRange(),"1");
                this.clearFloatMemberAndValue(floatnumber);
                return;
            }

            if (basePointInfo.getTopSettingOrder() != null && !basePointInfo.getTopSettingOrder().isEmpty()) {
                // 查询出来的行根据基准位排序
                rows = sortRowsBySetting(rows, floatAreaNumber);
            }

            // 清除浮动维度以及之前已经浮动的成员
            if (getPageSizeSetting(getModelId())!=-1) {
            	this.clearFloatMemberAndValue(floatnumber);
			}
            // 保存分页数据
            rowslimitfix = rows;
            // 分页缓存
            if (getPageSizeSetting(getModelId())!=-1) {
				getPageRowMap(rows,pageCache,floatnumber,false);
			}
            //修复数据内容不匹配行列，清理行列，并且提示回置原浮动区域数据
            if (checkHasFloat(fixmem.keySet().iterator().next(), floatnumber, rangestartindex, rangeendindex, startvalueindex)) {
                if(this.plugin==null) {
                	List<FloatArea> cache = null;
                	// 数据内容不匹配行列：构建浮动数据区域
                	if (abplugin.getPageCache().get("floatarea") != null) {
                		cache = ObjectSerialUtil.deSerializedBytes(abplugin.getPageCache().get("floatarea"));
                	} else {
                		cache = new ArrayList<>(16);
                	}
					// 数据内容不匹配行列：记录浮动数据区域，包含多个浮动数据区域，其中只有一个存在数据内容不匹配行列，需单独处理，此时其他浮动区域不处理数据内容不匹配行列
                	cache.add(new FloatArea(deledata,true));
                	// The list is serialized here before deledata is cleared; the FloatArea holds
                	// the same list object, so the clear only affects the live field.
                	abplugin.getPageCache().put("floatarea",
							ObjectSerialUtil.toByteSerialized(cache));

                	deledata.clear();
                } else {
					result = FloatLogicImpl.collectMemMsg(sm, getModelId());
					//浮动前修复填充已有浮动成员单元格数据
                	updateFloatNumberFormSheet(sm);
				}
                return;
            }

            if ((basePointInfo.getTopSettingOrder() == null || basePointInfo.getTopSettingOrder().isEmpty()) ){ //基准行列还是需要排序，不然浮动数据随机
                rowslimitfix = FloatDataProvider.sortRowByDim(rowslimitfix, floatnumber.toArray(new String[0]));
                rows = rowslimitfix;
            }

            // Alternating mode may reorder rows by floated dimensions; the result becomes the row
            // set that captions are built from.
            rows = AutoFloatUtil.alternateFloatData(rows, floatnumber, isAlternateFloat);
            rowslimitfix = rows;
        }
        // 获取分页数据
        Map<MemberGroupKey, List<Row>> rowMap = getPageRowMap(rows, pageCache, floatnumber, true);
        // Any page size other than 0 combined with an empty page ends the float with the
        // all-data-shown tip, but only when a plugin is present to show it.
        if (getPageSizeSetting(getModelId())!=0 && rowMap.isEmpty() && this.getPlugin() != null) {
            // 显示浮动，隐藏更多没有数据，恢复全部显示
        	this.getPlugin().getView().showTipNotification(
        			ResManager.loadKDString("所选浮动数据区域的数据已经全部显示。", "AbstractMultiReportPlugin_264", "fi-bcm-formplugin"));
            return;
        }
        // 如果是分页试算，此处重构二维表数据
        if (rowslimitfix == null) {
            rowslimitfix = new ArrayList<>(16);
            for (List<Row> values : rowMap.values()) {
				rowslimitfix.addAll(values);
			}
        }
        // 构建行的浮动维度成员
        DimGroupKey dimkey = new DimGroupKey(floatnumber);
        // New rows or columns start right after the last occupied one in the dynamic range.
        int start2insert = findStart2insertIndex(basePointInfo.getDynaRange(), basePointInfo.isDirectHoriz());
        basePointInfo.setFloatMemDisplayPattern(basePointInfo.getFloatMemDisplayPattern(positionInfo));
        result = FloatLogicImpl.collectMemMsg(rowslimitfix, this.basePointInfo, getModelId(),sm.getFilter().getCommonFilterDim2MembNums());
        if (this.plugin != null) {
			// The report plugin does its own insertion; otherwise insertRank runs here and the
			// result is recorded as a FloatArea for later row and column operations.
			this.plugin.insertRank(start2insert, rowMap.size(), basePointInfo.getDynaRange(), basePointInfo.isDirectHoriz(),
					isRev, this.isNextPage||sm.getFilter().isExitRCFilterDimDomian());
		} else {
			List<FloatArea> cache = null;
			if (abplugin.getPageCache().get("floatarea") != null) {
				cache = ObjectSerialUtil.deSerializedBytes(abplugin.getPageCache().get("floatarea"));
			} else {
				cache = new ArrayList<>(16);
			}
			this.insertRank(start2insert, rowMap.size(), basePointInfo.getDynaRange(), basePointInfo.isDirectHoriz(),pageCache);

			String originalRange = basePointInfo.getOriginalDynaRange();
			int beginindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(originalRange.split(":")[0])
					: ExcelUtils.pos2Y(originalRange.split(":")[0]);
			int endindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(originalRange.split(":")[1])
					: ExcelUtils.pos2Y(originalRange.split(":")[1]);

			// Example: original rows 10 to 12, start2insert 11 and 5 groups give num = 5 - (12 -
			// 11) - 1 = 3; a negative result is stored as 0.
			int num = rowMap.size() - (endindex - start2insert) - 1;
			// 记录行列插入情况
			cache.add(new FloatArea(beginindex, endindex, num >= 0 ? num : 0, basePointInfo.isDirectHoriz(),
					originalDynaRange, basePointInfo.getDynaRange(),deledata));
			deledata.clear();

			abplugin.getPageCache().put("floatarea", ObjectSerialUtil.toByteSerialized(cache));
		}
        // 构建下一页数据区域
        RangeModel rangeModel = new RangeModel(basePointInfo.getDynaRange());
        RangeModel dataRangeModel = basePointInfo.getDataArea(positionInfo);
        // The next page range keeps the dynamic range along the float axis and takes the data
        // area's span across it.
        if (basePointInfo.isDirectHoriz()) {
            nextRangeModel = new RangeModel(rangeModel.getX_start(), rangeModel.getX_end(), dataRangeModel.getY_start(),
                dataRangeModel.getY_end());
        } else {
            nextRangeModel = new RangeModel(dataRangeModel.getX_start(), dataRangeModel.getX_end(), rangeModel.getY_start(),
                rangeModel.getY_end());
        }

        // Tracks the last caption per row or column so repeated members under a show-one setting
        // can be merged.
        BlockFloatNode blockFloatNode = new BlockFloatNode(-1, null);
        //处理公司维度按视图取合并名称
        Map<String, String> num2Names = new HashMap<>(16);
        filterOrgOfColls(num2Names);
        //更新行成员
        if(isNextPage){
            start2insert = basePointInfo.isDirectHoriz()?nextRangeModel.getX_start():nextRangeModel.getY_start();//浮出更多时，下一页数据从全量行的x开始或y开始
        }
        // Each group writes one row or column, starting at start2insert; once the index passes the
        // dynamic range's end, the remaining groups are skipped.
        for (MemberGroupKey dimlist : rowMap.keySet()) {
            // 判断下一个基准情况是否有下一页更多
            int endIndex = basePointInfo.isDirectHoriz() ? rangeModel.getX_end() : rangeModel.getY_end();
            if (endIndex < start2insert) {
				continue;
			}
            updateSheetModel(dimlist, start2insert, rangeModel, dimkey, blockFloatNode, num2Names);
            start2insert++;
        }
        // 为浮动区域单元格（包含未浮动除外）创建它自己的描述信息，写入UserObject
        updateFloatNumberFormSheet(sm);
        if (basePointInfo.getTopSettingOrder() != null && !basePointInfo.getTopSettingOrder().isEmpty() ){
            // Trimming after top settings runs only when ThreadCache "isTop" is not "0", a report
            // plugin is present and the report status is not UNWEAVE.
            if (!"0".equals(ThreadCache.get("isTop"))) {
                if (plugin != null && !plugin.getCurrentReportStatus().equals(ReportStatusEnum.UNWEAVE.status())) {
                    clearNoValueRowOrCol2(rowMap.size());
                }
            }
        }
    }

    /**
     * 处理公司按名称取值
     * @param num2Names
     */
	public void pfilterOrgOfColls(Map<String, String> num2Names){
        filterOrgOfColls(num2Names);
    }

    private void filterOrgOfColls(Map<String, String> num2Names) {
        // Collects the ids of all entity members matched by the scopes of floated entity lines.
        // Only with a report plugin are their names queried, filtered by the merge structure of
        // the report's scenario, year and period, and put into num2Names; on duplicate numbers the
        // first name wins.
        Set<BasePointInnerLineInfo> basePoints = this.basePointInfo.getBasePointInnerLineInfo().stream().filter(x -> DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(x.getDimension().getNumber()) && x.isFloated()).collect(Collectors.toSet());
        Set<Long> ids = new HashSet<>(64);
        for (BasePointInnerLineInfo basePoint : basePoints) {
            List<DynaMembScopeInfo> dynaMembScopes = basePoint.getDynaMembScopes();
            for (DynaMembScopeInfo scinfo : dynaMembScopes) {
                new MembRangeItem(scinfo.getMember().getDimension().getUqCode(), scinfo.getMember().getId(),
                        scinfo.getMember().getNumber(), scinfo.getRangeId(), scinfo.isCustom(), this.getModelId())
                        .matchItems(c -> ids.add(c.getId()));
            }
        }

        // Without a report plugin or without matched ids, num2Names stays empty and callers fall
        // back to the model's member names.
        if (CollectionUtils.isNotEmpty(ids) && this.plugin != null) {
            QFilter qf = new QFilter("id", "in", ids);
            String selectedFields = "id, number, name";
            DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", selectedFields, qf.toArray());
            Map<DimTypesEnum, Object> filterMap = this.plugin.getCurrentReportCommonParam("id");
            Long sceneId = (Long) filterMap.get(DimTypesEnum.SCENARIO);
            Long fyId = (Long) filterMap.get(DimTypesEnum.YEAR);
            Long periodId = (Long) filterMap.get(DimTypesEnum.PERIOD);
            FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(), sceneId, fyId, periodId);
            EntityVersioningUtil.filterOrgsByMergeStruct(param,orgs);//处理按合并结构方式显示
            if (orgs.size() > 0) {
                num2Names.putAll(orgs.stream()
                        .collect(Collectors.toMap(k -> k.getString("number"), v -> v.getString("name"), (k, v) -> k)));

            }
        }
    }

    private Map<MemberGroupKey, List<Row>> getPageRowMap(List<Row> rows, IPageCache pageCache, List<String> floatnumber,
        boolean isGetPageData) {
        // 所有浮出数据
        Map<MemberGroupKey, List<Row>> allRowMap = toRowMap(rows, floatnumber);
        if(resultPageManager == null){
            // 根据系统参数，判断是否需要分页
            int pageSize = getPageSizeSetting(getModelId());
            if (pageSize==-1) {//不进行分页
            	resultPageManager = ResultPageManager.getOrInitResultPageManager(pageSize,pageCache);
            } else if(allRowMap.size() >= pageSize && !ResultPageManager.exitsCache(pageCache)) {//超过页面大小初始化分页管理器
                resultPageManager = ResultPageManager.getOrInitResultPageManager(5000,pageCache);// 此处默认分页大小为5000
                pageCache.remove("notuse_page"+ResultPageManager.getCacheKey(pageCache)+basePointInfo.getOriginalDynaRange());
            } else {
				if (!ResultPageManager.exitsCache(pageCache)) {
					// 浮出更多可能触发重新试算，但重新试算只有起过分页管理时，才需要删除试算结果
					pageCache.put("notuse_page" + ResultPageManager.getCacheKey(pageCache)+ basePointInfo.getOriginalDynaRange(), "1");
					// resultPageManager stays null on this path, so the next base point makes the
					// same decision again.
					return allRowMap;
				}
				pageCache.remove("notuse_page" + ResultPageManager.getCacheKey(pageCache)
						+ basePointInfo.getOriginalDynaRange());
	            // 直接使用上次试算缓存的分页管理。
				resultPageManager = ResultPageManager.getResultPageManager(pageCache);
            }
		}

        // putIfAbsent keeps the first page data stored for a base point, so later calls for the
        // same original range read pages from that snapshot.
        if (resultPageManager.get(basePointInfo.getOriginalDynaRange()) == null) {
            // 缓存的分页数据管理不包含该基准位（新的基准位）
            ResultPage resultPage = new ResultPage(allRowMap);
            resultPageManager.putIfAbsent(basePointInfo.getOriginalDynaRange(),resultPage);
        }
        Map<MemberGroupKey, List<Row>> rowMap = new HashMap<>(4);
        // With isGetPageData false only the page data is seeded and an empty map is returned.
        if (isGetPageData) {
            // 获取下页数据
            rowMap = resultPageManager.getNextPageRows(basePointInfo.getOriginalDynaRange(), pageCache);
        }
        return rowMap;
    }

    public static Integer getPageSizeSetting(long modelId) {
        // Reads the CM052 setting per model once per thread; a missing setting becomes a map with
        // config_num -1, meaning no paging.
        Map<String, Object> jsonMap = (Map<String,Object>) ThreadCache.get(ConfigEnum.CM052.getNumber()+modelId, () -> {
            Map<String,Object> map = ConfigServiceHelper.getCM052(modelId);
            if(map==null){
                Map<String,Object> defalutmap=new HashMap<>();
                defalutmap.put("config_num",-1);
                return defalutmap;
            }else{
                return map;
            }
        });
        try {
			// The value may not be an Integer; for example a value whose string form is "20" is
			// parsed to 20 in the fallback.
			return (Integer) jsonMap.getOrDefault("config_num", -1);
		} catch (Exception e) {
			return Integer.valueOf(jsonMap.getOrDefault("config_num", -1).toString());
		}
    }


	public static void setThreadPageSizeSetting(long modelId, int pageSize) {
		// Writes pageSize into the same ThreadCache map that getPageSizeSetting reads, loading it
		// first if needed, so later reads on this thread return the new value.
		Map<String, Object> jsonMap = (Map<String,Object>) ThreadCache.get(ConfigEnum.CM052.getNumber()+modelId, () -> {
            Map<String,Object> map = ConfigServiceHelper.getCM052(modelId);
            if(map==null){
                Map<String,Object> defalutmap=new HashMap<>();
                defalutmap.put("config_num",-1);
                return defalutmap;
            }else{
                return map;
            }
        });
		jsonMap.put("config_num", pageSize);
	}
    
    private IPageCache getPageCache() {
		// Only valid with a report plugin.
		return this.plugin.getPageCache();
	}

	private List<Row> sortRowsBySetting(List<Row> rows, int floatAreaNumber) {
        // Builds sort settings from the top settings: an orderby at or beyond floatAreaNumber
        // sorts by that index with no dimension name; a smaller one is mapped to the dimension at
        // that inner-line offset, and skipped if no line has it. In alternating mode with both
        // intercompany and entity floated, settings on the intercompany line are dropped. Example,
        // floatAreaNumber 3: orderby 4 is added with an empty name, orderby 1 with the dimension
        // at offset 1.
        List<Map<String, Object>> maps = this.basePointInfo.getTopSettingOrder();
        Map<Integer, String> floatnumbers = new HashMap<>(16);
        boolean isOrgFloat = false, isIcFloat = false;
        int index = -1;
        for (BasePointInnerLineInfo info : basePointInfo.getBasePointInnerLineInfo()) {
            String dimNum = info.getDimension().getNumber();
            floatnumbers.put(info.getOffset(), dimNum);
            if(DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum) && info.isFloated()){
                index = info.getOffset();
                isIcFloat = true;
            }
            if(DimTypesEnum.ENTITY.getNumber().equals(dimNum) && info.isFloated()){
                isOrgFloat = true;
            }
        }
        List<FloatDataProvider.SortSetting> sortSettings = new ArrayList<>(16);
        for (Map<String,Object> topSetting : maps) {
            Integer top = Integer.parseInt(String.valueOf(topSetting.get("top")));
            Integer orderby = Integer.parseInt(String.valueOf(topSetting.get("orderby")));
            String sortorder = String.valueOf(topSetting.get("sortorder"));
            if (orderby >= floatAreaNumber) { //是浮动的第orderby - floatAreaNumber 个维度
                // 剔除所属公司
                if(isAlternateFloat && isIcFloat && isOrgFloat && index == orderby){
                    continue;
                }
                sortSettings.add(new FloatDataProvider.SortSetting(top, orderby, Integer.parseInt(sortorder), ""));
            } else { //查找插入时所对应维度
                if (floatnumbers.get(orderby) != null){
                    // 剔除所属公司
                    if(isAlternateFloat && isIcFloat && isOrgFloat && DimTypesEnum.INTERCOMPANY.getNumber().equals(floatnumbers.get(orderby))){
                        continue;
                    }
                    sortSettings.add(new FloatDataProvider.SortSetting(top, orderby, Integer.parseInt(sortorder), floatnumbers.get(orderby)));
                }
            }
        }
        // Without usable settings the rows keep their order.
        if (CollectionUtils.isEmpty(sortSettings)) {
			return rows;
		}
        // The sorter also receives the display pattern index, the scheme id and the current
        // organization info.
        int pattern = basePointInfo.getFloatMemDisplayPattern(positionInfo).getIndex();
        Supplier<Integer> sortbyer = () -> pattern;
        modelId = plugin==null?abplugin.getModelId():plugin.getModelId();
        FloatDataProvider.Sorter sorter =
            new FloatDataProvider.Sorter(sortSettings, rows, basePointInfo, modelId, sortbyer,positionInfo);
        sorter.setSchemeId(this.schemeId);
        sorter.setCurrentOrgInfo(this.getCurrentOrgInfo());
        sorter.sortByStream();
        return sorter.getRows();
    }

	private void clearFloatMemberAndValue(List<String> floatnumber) {
        // Clears two rectangles: the float-axis span of the dynamic range crossed with the
        // position area's other-axis span, then the dynamic range itself. Example, vertical:
        // dynamic rows 10 to 12 and area columns B to F give B10:F12. The cleared cells are pushed
        // to the client only with a report plugin.
        TemplateScanMemberService service = this.plugin == null ? new TemplateScanMemberService(this.sm, this.templateModel)
            : new TemplateScanMemberService(this.plugin.getSpreadModel(), this.plugin.getTemplateModel());
        Set<Point> points =
            this.plugin == null ? service.getFloatFirst(this.sm) : service.getFloatFirst(this.plugin.getSpreadModel());
        String dynaRange = this.basePointInfo.getDynaRange();
        String areaRange = positionInfo.getAreaRange();
        RangeModel dynaRangeModel = SpreadAreaUtil.getRangModel(dynaRange);
        RangeModel areaRangModel = SpreadAreaUtil.getRangModel(areaRange);
        String realRange = "";
        if (this.basePointInfo.isDirectHoriz()) {
            realRange = ExcelUtils.xy2Pos(dynaRangeModel.getX_start(), areaRangModel.getY_start()) + ":"
                + ExcelUtils.xy2Pos(dynaRangeModel.getX_end(), areaRangModel.getY_end());
        } else {
            realRange = ExcelUtils.xy2Pos(areaRangModel.getX_start(), dynaRangeModel.getY_start()) + ":"
                + ExcelUtils.xy2Pos(areaRangModel.getX_end(), dynaRangeModel.getY_end());
        }
        List<Map<String, Object>> cellValues = collectCell(points, SpreadAreaUtil.getRangModel(realRange), floatnumber);
        cellValues.addAll(collectCell(points, dynaRangeModel, floatnumber));
        if (!cellValues.isEmpty() && this.plugin != null) {
			SpreadClientInvoker.invokeUpdataValueMethod(this.plugin.getClientViewProxy(), this.plugin.getSpreadKey(), cellValues);// 云表刷新
		}
    }

    private List<Map<String, Object>> collectCell(Set<Point> points, RangeModel rangeModel, List<String> floatnumber) {

    	 // For each cell, the value is kept only when the cell's formula uses nothing but
    	 // Excel-only functions, so such formulas survive the clear. A formula that fails to parse
    	 // leaves the flag true and the cell is kept. Change and data-domain flags are always
    	 // reset.
    	 List<String> excelNotSupportFormulas = FormulaRegister.getExcelNotSupportFormulas();
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        for (int rowIndex = rangeModel.getY_start(); rowIndex <= rangeModel.getY_end(); rowIndex++) {
            for (int colIndex = rangeModel.getX_start(); colIndex <= rangeModel.getX_end(); colIndex++) {
            	AtomicBoolean onlyExcel = new AtomicBoolean(true);
                Cell cell = getEffectiveSheet().getCell(rowIndex, colIndex);
                // 判断是否只有excel公式,如果有的话，跳过，不清空
                if (cell.hasFormula()) {
                   String formula = cell.getFormula();

                    isOnlyExcel(excelNotSupportFormulas, onlyExcel, formula);
                }
                Point point = new Point(cell.getCol(), cell.getRow());
                //只含只支持excel公式的单元格不动
                if (!(cell.hasFormula() && onlyExcel.get())) {
                    cell.setValue(null);
                    Map<String, Object> e = new HashMap<String, Object>(3);
                    e.put("r", cell.getRow());
                    e.put("c", cell.getCol());
                    e.put("v", null);
                    cellValues.add(e);
                }
                cell.setChangeVal(false);
                cell.setMdDataDomain(false);
                // Cells at float-first points only lose members of the floated dimensions; all
                // other cells lose every member plus their "floatmember" and "seqobject" entries.
                if (points.contains(point)) {// 只清理浮动维度的单元格
                    List<IDimMember> userObject = cell.getMemberFromUserObject();
                    if (null != userObject) {
                        Iterator<IDimMember> iterator = userObject.iterator();
                        while (iterator.hasNext()) {
                            IDimMember dimMember = iterator.next();
                            if (floatnumber.contains(dimMember.getDimension().getNumber())) {
								iterator.remove();
							}
                        }
                    }
                } else {//是非数据域，包含单位格上面所有业务数据脏数据
                    cell.clearMembersOfUserObject();
					if (cell.getUserObject().containsKey("floatmember")) {
						cell.removeUserObject("floatmember");
					}
					if (cell.getUserObject().containsKey("seqobject")) {
						cell.removeUserObject("seqobject");
					}
                }
            }
        }
        return cellValues;
    }
    
    
    private static void isOnlyExcel(List<String> excelNotSupportFormulas, AtomicBoolean onlyExcel, String formula) {
    	// Exceptions from parsing are logged and leave the flag as it was.
    	Expression ex = null;
    	try {
	    	ex = ExcelFormulaPaserHelper.parse(formula);
	    	ReportFormulaUtil.isOnlyExcel(excelNotSupportFormulas, onlyExcel, ex);
    	}catch(Exception exception) {
    		log.error(exception);
    	}
    }




    /**
     * 浮动记录，主要在创建浮动数据区域，或者叫创建新的行或列。在对报表做行列操作时，用于调整浮动前后的数据区域，一并裁剪交集的浮动成员记录
     *
     */
    public static class FloatArea implements Serializable {

		/**
		 * Entries are serialized as a list under the page-cache key "floatarea" by checkAndFloat
		 * on the form-plugin path, one per floated base point or per mismatch cleanup.
		 */
		private static final long serialVersionUID = 4634367467143610183L;
		//是否有浮动内容
    	private	boolean isHasFloat = true;//有浮动
		//基准位浮动前的取数区域
		private String dynaRange;
		// 基准位浮动前的方案经过二维表处理后所扩大的数据区域范围
		private String originalDynaRange;
		// 原始浮动原来的数据区域
		private String originalDynaRange_report;

		/**
		 * Indexes of whole rows or columns to delete; the two range constructors copy them, the
		 * last constructor keeps the caller's list.
		 */
		private List<Integer> deledata = new ArrayList<Integer>();

		// 二维表所扩大的行数或列数
		private int rowMapSize = 0;
		// originalDynaRange 的行或列开始索引
		private int originalStartIndex = 0;
		// originalDynaRange 的行或列结束索引
		private int originalendIndex = 0;

		//基准位浮动前的方案经过二维表处理后所扩大的起始索引
		private int dynaStartindex = 0;
		//基准位浮动前的方案经过二维表处理后所扩大的结束索引
		private int dynaEndindex = 0;
		
		// originalDynaRange_report 的行或列开始索引
		private int originalStartIndex_report = 0;
		// originalDynaRange_report 的行或列结束索引
		private int originalendIndex_report = 0;


		// 浮动数据区域总数
		private int floatSize = 0;

		// 重新试算浮动了多少新的记录(即要创建几行或几列），即存在几条脏数据，或者急需回填补上插入的行（更多）
		private int needBlankFloat = 0;
		//是否是列方向
		private boolean isCol = false;
		//是否需要删除之前浮动数据（前提，原数据不存在循环引用）
		private boolean isDel_pre = true;

		/**
		 * 
		 * @param originalStartIndex
		 * @param originalendIndex
		 * @param rowMapSize
		 * @param isCol
		 * @param originalDynaRange  浮出更多：浮动基准位初始范围，重新试算：以重新试算前方案范围为准
		 * @param dynaRange  浮出更多：浮出更多后范围，重新试算：以重新试算后方案为准
		 * @param deledata
		 */
		public FloatArea(int originalStartIndex, int originalendIndex, int rowMapSize, boolean isCol,
				String originalDynaRange, String dynaRange, List<Integer> deledata) {

			this.originalDynaRange = originalDynaRange;
			this.dynaRange = dynaRange;
			
			this.originalStartIndex = originalStartIndex;
			this.originalendIndex = originalendIndex;
			this.rowMapSize = rowMapSize;
			// Size of the original range along the float axis, compared with the number of groups
			// to decide how many blank rows or columns are still needed.
			int tempfloatsize = originalendIndex - originalStartIndex + 1;
			

			dynaStartindex = isCol ? ExcelUtils.pos2X(dynaRange.split(":")[0])
					: ExcelUtils.pos2Y(dynaRange.split(":")[0]);
			dynaEndindex = isCol ? ExcelUtils.pos2X(dynaRange.split(":")[1])
					: ExcelUtils.pos2Y(dynaRange.split(":")[1]);

			floatSize = dynaEndindex - dynaStartindex + 1;

			// Example, original rows 10 to 12 (size 3): 1 group gives 0, 2 groups give 1, 3 groups
			// give 2 and 5 groups give 2.
			if (tempfloatsize - rowMapSize >= 2) {// 重新试算后浮动区域较大，无需创建新的行列
				needBlankFloat = 0;
			} else if (tempfloatsize == rowMapSize) {// 刚好相等，有些执行2次浮出更多发生数据不匹配行列，故保留2位
				needBlankFloat = 2;
			} else if (tempfloatsize - rowMapSize == 1) {// 可能存在数据不匹配行列
				needBlankFloat = 1;
			} else {// 重新试算后浮动区域较小，由少变多
				needBlankFloat = 2;
			}

			this.isCol = isCol;

			// Copies the indexes, so clearing the caller's list afterwards leaves this entry
			// intact.
			this.deledata.addAll(deledata);

		}

		/**
		 * 浮出更多记录
		 * @param originalDynaRange_report
		 * @param rowMapSize
		 * @param isCol
		 * @param originalDynaRange
		 * @param dynaRange
		 */
		public FloatArea(String originalDynaRange_report, int rowMapSize, boolean isCol, String originalDynaRange,
				String dynaRange, List<Integer> deledata) {
			
			// Same rules as the first constructor, but the original indexes come from the
			// originalDynaRange string, and the report's original range indexes are stored as
			// well.
			this.originalDynaRange_report = originalDynaRange_report;
			
			this.originalDynaRange = originalDynaRange;
			this.dynaRange = dynaRange;

			originalStartIndex = isCol ? ExcelUtils.pos2X(originalDynaRange.split(":")[0])
					: ExcelUtils.pos2Y(originalDynaRange.split(":")[0]);
			originalendIndex = isCol ? ExcelUtils.pos2X(originalDynaRange.split(":")[1])
					: ExcelUtils.pos2Y(originalDynaRange.split(":")[1]);
			this.rowMapSize = rowMapSize;

			int tempfloatsize = originalendIndex - originalStartIndex + 1;

			dynaStartindex = isCol ? ExcelUtils.pos2X(dynaRange.split(":")[0])
					: ExcelUtils.pos2Y(dynaRange.split(":")[0]);
			dynaEndindex = isCol ? ExcelUtils.pos2X(dynaRange.split(":")[1])
					: ExcelUtils.pos2Y(dynaRange.split(":")[1]);
			
			originalStartIndex_report = isCol ? ExcelUtils.pos2X(originalDynaRange_report.split(":")[0])
					: ExcelUtils.pos2Y(originalDynaRange_report.split(":")[0]);
			originalendIndex_report = isCol ? ExcelUtils.pos2X(originalDynaRange_report.split(":")[1])
					: ExcelUtils.pos2Y(originalDynaRange_report.split(":")[1]);

			floatSize = dynaEndindex - dynaStartindex + 1;
			if (tempfloatsize - rowMapSize >= 2) {// 重新试算后浮动区域较大，无需创建新的行列
				needBlankFloat = 0;
			} else if (tempfloatsize == rowMapSize) {// 刚好相等，有些执行2次浮出更多发生数据不匹配行列，故保留2位
				needBlankFloat = 2;
			} else if (tempfloatsize - rowMapSize == 1) {// 可能存在数据不匹配行列
				needBlankFloat = 1;
			} else {// 重新试算后浮动区域较小，由少变多
				needBlankFloat = 2;
			}
			
			this.isCol = isCol;

			this.deledata.addAll(deledata);

		}
		
		/**
		 * Records only a mismatch cleanup: rowMapSize becomes the deletion count, all ranges stay
		 * null and all indexes 0; the list is kept by reference.
		 */
		public FloatArea(List<Integer> deledata,boolean isHasFloat) {
			this.deledata = deledata;
			this.rowMapSize +=deledata.size();
			this.isHasFloat = isHasFloat;
		}

		public boolean isHasFloat() {
			return isHasFloat;
		}

		public String getDynaRange() {
			return dynaRange;
		}

		public String getOriginalDynaRange() {
			return originalDynaRange;
		}

		public int getOriginalStartIndex() {
			return originalStartIndex;
		}

		public int getOriginalendIndex() {
			return originalendIndex;
		}

		public int getDynaStartindex() {
			return dynaStartindex;
		}

		public int getDynaEndindex() {
			return dynaEndindex;
		}

		public int getFloatSize() {
			return floatSize;
		}

		public int getRowMapSize() {
			return rowMapSize;
		}

		public int getNeedBlankFloat() {
			return needBlankFloat;
		}

		public boolean isCol() {
			return isCol;
		}

		public List<Integer> getDeledata() {
			return deledata;
		}
		
		public String getOriginalDynaRange_report() {
			return originalDynaRange_report;
		}

		public int getOriginalStartIndex_report() {
			return originalStartIndex_report;
		}

		public int getOriginalendIndex_report() {
			return originalendIndex_report;
		}

		public boolean isDel_pre() {
			return isDel_pre;
		}

		public void setDel_pre(boolean del_pre) {
			this.isDel_pre = del_pre;
		}

		/**
		 * One-line summary of the ranges, group count and deletion indexes, suitable for logs.
		 */
		public String getAreaSimpleInfo() {
			return "dynaRange:" + this.dynaRange + "; originalDynaRange:" + this.originalDynaRange
					+ "; originalDynaRange_report:" + this.originalDynaRange_report +"; rowMapSize" + rowMapSize + "; deledata:" + deledata.toString() + "; ";
		}

	}

	private List<Row> filterByFixMembers(List<Row> rows) {
		// The order of fixed dimensions comes from the first fixed position; each fixed position's
		// member numbers form a tuple in that order. Rows are returned unfiltered as soon as any
		// fixed member is a translated currency, LastPeriod, any process member, or LastYear
		// without a fixed period. Otherwise only rows whose fixed-dimension values form a known
		// tuple remain: with tuples [M1, C1] and [M2, C1], a row with M3 and C1 is dropped.
		List<IDimMember> samplemems = this.basePointInfo.getFixMemberPosition().values().iterator().next();
		if(samplemems.isEmpty()){
			return rows;
		}
		List<String> fixdim = new ArrayList<String>(samplemems.size());
		for (IDimMember m : samplemems) {
			fixdim.add(m.getDimension().getNumber());
		}
		ConcurrentHashSet<List<String>> set = new ConcurrentHashSet<List<String>>(16);
		for (List<IDimMember> members : this.basePointInfo.getFixMemberPosition().values()) {
			List<String> objMembers = new ArrayList<String>(10);
			for (IDimMember m : members) {
				String memNum = m.getNumber();
				if (DimTypesEnum.CURRENCY.getNumber().equals(m.getDimension().getNumber())
						&& CurrencyTool.isTransCurrency(memNum)) {
					return rows;
				}
				if (PresetConstant.PERIOD_DIM.equals(m.getDimension().getNumber())
						&& "LastPeriod".equals(memNum)) {
					return rows;
				}
				// 过滤缓存不存的
				if (PresetConstant.PROCESS_DIM.equals(m.getDimension().getNumber())) {
					return rows;
				}
				if (!fixdim.contains(PresetConstant.PERIOD_DIM)&&PresetConstant.FY_DIM.equals(m.getDimension().getNumber())
						&& "LastYear".equals(memNum)) {
					return rows;
				}
			    objMembers.add(memNum);
			}
			set.add(objMembers);
		}
		// The filter runs as a parallel stream, which is why the tuple set is a concurrent set;
		// list equality makes member order significant.
		rows = rows.parallelStream().filter(r -> {
			List<String> rowFixMembs = fixdim.stream().map(dim -> r.getString(dim)).collect(Collectors.toList());
			if (!set.contains(rowFixMembs)) {
				return false;
			}
			return true;
		}).collect(Collectors.toList());
		return rows;
	}

	private void filterFloatDim(List<Row> rows) {
		// HideLogicImpl.filterRows returns nothing, so any change it makes acts on the passed list
		// itself; the main organization id is 0 unless the supplier is an OrgRelaMembSupplier.
		long orgId = 0;
		if (relaMembSupplier instanceof OrgRelaMembSupplier) {
			orgId = ((OrgRelaMembSupplier)this.relaMembSupplier).get_mainOrgId();
		}
		HideLogicImpl.filterRows(rows, this.basePointInfo, this.sm, getModelId(),orgId);// 清理隐藏
	}

	private List<String> getDmNumberLis() {
		// Dimension numbers of the first fixed member position; null when the base point has no
		// fixed positions, which callers treat as nothing to float.
		Iterator<List<IDimMember>> it = this.basePointInfo.getFixMemberPosition().values().iterator();
		List<String> dmNumberLis = new ArrayList<String>(10);
		if (it.hasNext()) {
			List<IDimMember> dmList = it.next();
			for (IDimMember dm : dmList) {
				dmNumberLis.add(dm.getDimension().getNumber());
			}
			return dmNumberLis;
		}
		return null;
	}

	private List<Row> getRows(boolean isCsl, Map<String, MDResultSet> setmap) {
		return getRows(isCsl,setmap,false,false);
	}

	private List<Row> getRows(boolean isCsl, Map<String, MDResultSet> setmap, boolean isAddEIrpt,boolean isAddERAdj) {
		
		// With a "debugkey" in the page cache, the result sets, the spread model and the data
		// types are serialized into temp logs and offered as downloads before the rows are built.
		if(plugin!=null && plugin.getPageCache().get("debugkey")!=null) {
			String setMapUrl = LogTempFileUtil.writeTempLog("setMap", plugin.toByteSerialized(setmap));
			String smUrl = LogTempFileUtil.writeTempLog("sm", plugin.toByteSerialized(sm));
			String dataTypeMapUrl = LogTempFileUtil.writeTempLog("dataTypeMap", plugin.toByteSerialized(dataTypeMap));
			plugin.downloadFile(setMapUrl, "bcm_report_list", "47150e89000000ac");
			plugin.downloadFile(smUrl, "bcm_report_list", "47150e89000000ac");
			plugin.downloadFile(dataTypeMapUrl, "bcm_report_list", "47150e89000000ac");
		}
		TemplateModel template = plugin == null ? this.templateModel : plugin.getTemplateModel();
		List<Row> rows;
		// The consolidation path always builds rows from the area and then lets OffsetLogicImpl
		// clean them, passing whether ThreadCache holds "Offset". Otherwise directions 1 and 2
		// build rows from the area and any other direction reads the result set stored under the
		// original range.
		if (isCsl) {
			rows = FloatDataProvider.getResultRowByArea(template, sm, setmap, positionInfo, this.basePointInfo, dataTypeMap,isAddEIrpt, isAddERAdj);// 数据结果
			long orgId = 0l;
			if (relaMembSupplier instanceof OrgRelaMembSupplier) {
				orgId = ((OrgRelaMembSupplier)this.relaMembSupplier).get_mainOrgId();
			}
			OffsetLogicImpl.cleanMdData(sm, template, positionInfo, basePointInfo, rows, ThreadCache.get("Offset")!=null,orgId);
		} else {
			if (basePointInfo.getDirect() == (1) || basePointInfo.getDirect() == (2)) {// 横向或者混合
				rows = FloatDataProvider.getResultRowByArea(template, sm, setmap, positionInfo, this.basePointInfo, dataTypeMap,isAddEIrpt, isAddERAdj);// 数据结果
			} else {
				rows = FloatDataProvider.getResultRowByArea(setmap, basePointInfo.getOriginalDynaRange(),isAddEIrpt, isAddERAdj);
			}
		}
		return rows;
	}

	// 需要删除的整行或整列
	private List<Integer> deledata = new ArrayList<>();
	/**
	 * ThreadCache key used by insertRank; it holds the same string as MatchBaseInfoWithRowCol.
	 */
	private static final String MATCHBASEINFOWITHROWCOL = "matchbaseinfowithrowcol";
	/**
	 * 检测浮动数据区域内容，如果存在空单元格，则行或列对应浮动（空白）为结果记录，后续创建空行，进行数据域数据浮动。如果不存在非空单元格，则视为数据不匹配行列直接修复
	 *
	 * @param entryKey 第一个浮动记录(第一个浮动坐标)
	 * @param floatnumber 浮动的维度列表
	 * @param rangestartindex 浮动数据区域 起始轴
	 * @param rangeendindex 浮动数据区域 结束轴
	 * @param startvalueindex 数据区域 第一个浮动记录
	 * @return 浮动区域有数据域单元格且无可匹配数据时返回true
	 */
	private boolean checkHasFloat(int entryKey, List<String> floatnumber, int rangestartindex, int rangeendindex,
			int startvalueindex) {
        // Walks the float-axis cells on the line of the first fixed position. The grouping is
        // built once from rowslimitfix using the first data cell's key dimensions, so rowslimitfix
        // must not be empty. Special variables in each cell's key are translated before the
        // lookup. Matched groups are merged into the cell with the money column; unmatched indexes
        // are collected for deletion.
        Map<MemberGroupKey, List<Row>> mapData = null;
        List<Integer> deledata=new ArrayList<Integer>(10);
        int moneyColIndex = -1;
        boolean gobyfilter = false;
        List<Pair<String, String>> k = new ArrayList<Pair<String, String>>(10);
        for (int i = rangestartindex; i <= rangeendindex; i++) {
            Cell cell = basePointInfo.isDirectHoriz() ? getEffectiveSheet().getCell(startvalueindex + entryKey, i)
                : getEffectiveSheet().getCell(i, startvalueindex + entryKey);
            if (cell.isMdDataDomain()) {
                gobyfilter = true;
                List<IDimMember> mems = cell.getMemberFromUserObject();
                if (mems == null || mems.isEmpty()) {
					continue;
				}
                for (IDimMember mem : mems) {
                    if (floatnumber.contains(mem.getDimension().getNumber())) {
                        k.add(Pair.onePair(mem.getDimension().getNumber(), mem.getNumber()));
                    }
                }
                // An "entity" entry on the cell joins the key as an entity member, after the
                // floated members.
                if(cell.getUserObject("entity")!=null) {
                    k.add(Pair.onePair(DimTypesEnum.ENTITY.getNumber(), (String) cell.getUserObject("entity")));
                }
                if (mapData == null) {
                    moneyColIndex = rowslimitfix.get(0).getColIndex(FacTabFieldDefEnum.FIELD_MONEY.getField());
                    List<String> dims = new ArrayList<String>(k.size());
                    for (Pair p : k) {
                        dims.add(p.p1.toString());
                    }
                    mapData = toRowMap(rowslimitfix, dims);
                }
                ReportSpecialVariableUtil.tranSpecialVar(k, sm);
                List<Object> members = new ArrayList<Object>(k.size());
                for (Pair p : k) {
                    members.add(p.p2);
                }
                MemberGroupKey key = MemberGroupKey.create(members);
                if (mapData.containsKey(key)) {
                    FloatDataProvider.dealRowByPack(mapData, key, cell, moneyColIndex);
                } else {
                    // 没有数据,记录这一行
                    deledata.add(i);
                }
                k.clear();
            }
        }

        // Unmatched indexes pass through dealFloatBlankRowCol, and the ones it deletes are added
        // to the deledata field for later FloatArea records.
        if (!deledata.isEmpty()) {
            List<Integer> clearData = dealFloatBlankRowCol(rangestartindex, rangeendindex, deledata);
            this.deledata.addAll(clearData);
        }
        // When a data-domain cell was seen: no groups at all means a mismatch (true); otherwise
        // rowslimitfix is replaced with the rows of the grouping.
        if (gobyfilter) {
            if (mapData == null || mapData.isEmpty()) {
                return true;
            }
            rowslimitfix.clear();
            for (List<Row> rs : mapData.values()) {
                rowslimitfix.addAll(rs);
            }
        }
        return false;
	}
	
	/**
	 * 
	 * @param rangestartindex 浮动数据区域 轴索引 开始
	 * @param rangeendindex 浮动数据区域 轴索引 终点
	 * @param deledata 数据不匹配行列（从浮动数据区域终点选择非空单元格，识别为数据不匹配行列，排除在浮动数据区域之前的行列）
	 * @return clearData 清理排除无用的行，排除选中单元格在最后，非浮动内容不删除
	 */
	private List<Integer> dealFloatBlankRowCol(int rangestartindex, int rangeendindex,List<Integer> deledata) {
		// Resets every unmatched row or column, then scans back from the range end for the last
		// index that still holds any value in the whole row or column; only unmatched indexes
		// before it are deleted. Example: range 10 to 15, unmatched [11, 14], last valued row 13
		// gives [11]. Index 0 counts as not found, leaving an empty list.
		Sheet sheet = sm.getBook().getSheet(0);
		if(basePointInfo.isDirectHoriz()){
			for (Integer del_num : deledata) {
				sheet.resetColumn(del_num);
			}
		}else {
			for (Integer del_num : deledata) {
				sheet.resetRow(del_num);
			}
		}
		int lastHasVauleIndex = 0;// 最后有数据的列
		if (basePointInfo.isDirectHoriz()) {
			for (int cur_Index = rangeendindex; cur_Index >= rangestartindex; cur_Index--) {
				for (Cell cell : sheet.getCol(cur_Index)) {
					if (cell.getValue() != null) {
						lastHasVauleIndex = cur_Index;
						break;
					}
				}
				if (lastHasVauleIndex != 0) {
					break;
				}
			}
		}else {
			for (int cur_Index = rangeendindex; cur_Index >= rangestartindex; cur_Index--) {
				for (Cell cell : sheet.getRow(cur_Index)) {
					if (cell.getValue() != null) {
						lastHasVauleIndex = cur_Index;
						break;
					}
				}
				if (lastHasVauleIndex != 0) {
					break;
				}
			}
		}
		int final_LastHasVauleRow =lastHasVauleIndex;
		//只保留最后有值行列之前的索引
		List<Integer>  clearData =deledata.stream().filter(d -> d<final_LastHasVauleRow).collect(Collectors.toList());
		AskExcuteInfo excuteinfo =basePointInfo.isDirectHoriz()? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, clearData)
				: new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, clearData);
		// The deletion is applied only through the report plugin; the form-plugin path just
		// returns the indexes.
		if(plugin!=null) {
			plugin.adjustSheetModelAndJs(excuteinfo);
		}
		return clearData;
	}

	private void updateSheetModel(MemberGroupKey dimlist, int startIndex, RangeModel rangeModel, DimGroupKey dimkey,
			BlockFloatNode blockFloatNode,Map<String, String> num2Names) {
		// Writes one group's members into the row or column at startIndex for every floated inner
		// line, at the line's offset across the axis; hidden lines and sequence lines with offset
		// -1 use offset 0. Entity numbers go through relaMembSupplier.access before lookup and
		// take their display name from num2Names when present. Short names come from result.
		int row = 0;
		int col = 0;
		List<IDimMember> members = new ArrayList<IDimMember>(10);
		for (BasePointInnerLineInfo info : this.basePointInfo.getBasePointInnerLineInfo()) {
			if (info.isFloated()) {
				members.clear();
				int offset = info.getOffset();
				if(info.isIshide()) {
					offset=0;
				}
				//序时簿也增加到其中的第一位
				if(info.isSeq() && offset == -1) {
					offset = 0;
				}
				if (this.basePointInfo.isDirectHoriz()) {
					row = rangeModel.getY_start() + offset;
					col = startIndex;

				} else {
					col = rangeModel.getX_start() + offset;
					row = startIndex;
				}
				IDimension dimension = info.getDimension();
				// The group key holds member numbers in DimGroupKey order, so the dimension's
				// index in dimkey selects this line's member.
				String numbernum = dimlist.getValue(dimkey.getIndex(info.getDimension().getNumber())).toString();
				String findNum = DimTypesEnum.ENTITY.getNumber().equals(dimension.getNumber()) ? relaMembSupplier.access(numbernum) : numbernum;
				IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()),
						dimension.getNumber(), findNum);
				String simpleName = "";
				Map<String, Map<String, String>> mems = this.result.get(dimension.getNumber());
				if (mems != null && mems.size() > 0) {//新的试算取数值，影响被编辑的简称
					Map<String, String> membermsg = mems.get(numbernum);
					if (membermsg == null) {
						simpleName = "";
					} else {
						simpleName = membermsg.get("simplename");
					}
				}
				IDimMember member = new DimMember(node.getName(), node.getNumber(), simpleName, dimension);
				if (DimTypesEnum.ENTITY.getNumber().equals(dimension.getNumber()) && node.getParent() != null) {
					member.setPar_SonNum(node.getParent_SonNumber());
                    String name = num2Names.get(node.getNumber())== null? member.getName() : num2Names.get(node.getNumber()) ;
                    member.setName(name);
				}
				members.add(member);
				Cell cur_cell = getEffectiveSheet().getCell(row, col);
				//序时簿列
				if (info.isSeq()) {
					cur_cell.setUserObject("seqobject", member);
					if (info.getOffset() != -1) {
						if (cur_cell.isMembUserObjContainMember(members)) {
							cur_cell.replaceDims2UserObject(members);
						} else {
							cur_cell.addDims2UserObject(members);
						}
					}
				} else if(info.isIshide()) {
					HideLogicImpl.fixHideMember(sm, cur_cell,basePointInfo, numbernum);
				}else {
					if(info.getDynaMembScopes().isEmpty() && ThreadCache.get(autoflaot_key)!=null) {
						if(DimTypesEnum.MYCOMPANY.getNumber().equals(info.getDimension().getNumber())) {
							cur_cell.removeUserObject("numberfrom");
						}
					}
					if (cur_cell.isMembUserObjContainMember(members)) {
						cur_cell.replaceDims2UserObject(members);
					} else {
						cur_cell.addDims2UserObject(members);
					}
				}

				PositionInfo.FloatMemDisplayPattern pattern = this.basePointInfo.getFloatMemDisplayPattern(this.positionInfo);
				int ordinal = pattern==null ? 0 : (pattern.ordinal() + 1);
				String msg = cur_cell.displayDimMsg(ordinal);
				boolean isHasNode = false;//无隐藏或第一个隐藏设置
				// Under a show-one setting, a caption that follows an existing node, at a
				// different index or with the same text, goes to blockFloatNode.addChildNode, and
				// is not written when that returns false; otherwise the node restarts at this
				// index and caption.
				if (this.basePointInfo.isTopSettingOrder_memShowOne(info.getOffset())) {//存在隐藏设置
					int rcIndex = this.basePointInfo.isDirectHoriz() ? cur_cell.getRow() : cur_cell.getCol();
					if(blockFloatNode.rcIndex != -1 && (blockFloatNode.rcIndex != rcIndex
							|| (blockFloatNode.value != null && blockFloatNode.value.equals(msg)))) {
						isHasNode = !blockFloatNode.addChildNode(rcIndex, msg);
					}else {
						blockFloatNode.reSetNode(rcIndex, msg);
					}
				}
				if(!isHasNode) {
					cur_cell.setValue(msg);
					if (this.plugin != null) {
						cellValues.add(this.plugin.packedUpdateCellMap(row, col, msg));
					}else {
						cellValues.add(this.packedUpdateCellMap(row, col, msg));
					}
				}
				// Stores the cell's message back through TemplateFloatUtil for the current
				// position and base point.
				TemplateFloatUtil.setMsgBack2Cell(this.getModelId(), sm, row, col, null,
						true, false,this.positionInfo,this.basePointInfo,false);
			}
		}
	}
	/**
	 * 填充浮动维度在非基准位的单元格
	 */
	private void updateFloatNumberFormSheet(SpreadManager spreadManager) {
		// 非基准位
		Sheet sheet = spreadManager.getBook().getSheet(0);
		// Refreshes the non-base cells of the current base point's rows or columns. Only positions
		// matching positionInfo (or all when it is null) and only the base point with the current
		// original range are visited, and only indexes that FloatLogicImpl.matchHasDataRC reports.
		// For vertical dynamic range B10:E14, rows 10 to 14 are visited and offset 2 targets
		// column D.
		String modelNum = MemberReader.findModelNumberById(getModelId());
        Map<String, String> num2Names = new HashMap<>(16);
		pfilterOrgOfColls(num2Names);
        // Model switch deciding whether floated cells get missing names and current short names
        // filled in below.
        boolean isShowNewName = ConfigServiceHelper.getBoolParam(this.getModelId(), "FloatingMemLatestName");
        for (PositionInfo info : spreadManager.getAreaManager().getPostionInfoSet()) {
			if (positionInfo != null && !info.getAreaRange().equals(positionInfo.getAreaRange())) {
				continue;// 跳过其他行列浮动
			}
			for (BasePointInfo baseinfo : info.getBasePoints()) {
				if (!baseinfo.getOriginalDynaRange().equals(this.getBasePointInfo().getOriginalDynaRange())) {
					continue;// 跳过其他基准位
				}
				RangeModel baseRangeModel = new RangeModel(baseinfo.getDynaRange());
				// 开始行（或列）
				int startIndex = baseinfo.isDirectHoriz() ?baseRangeModel.getX_start() :baseRangeModel.getY_start();
				// 结束行（或列）
				int endIndex = baseinfo.isDirectHoriz() ? baseRangeModel.getX_end() : baseRangeModel.getY_end();
				// 记录浮动区域所在行的初始位置
				int rangeStartIndex = baseinfo.isDirectHoriz() ? baseRangeModel.getY_start() : baseRangeModel.getX_start();
				//浮动区域行（或列）索引位置，决定浮动成员输出展示
				int ordinal = baseinfo.getFloatMemDisplayPattern(positionInfo) == null ? 0
						: baseinfo.getFloatMemDisplayPattern(positionInfo).ordinal() + 1;
				// 多个基准行列，每个基准位都遍历，如果要填充到自然列，按行来，每一次换行都更新一列
				BlockFloatNode blockFloatNode = new BlockFloatNode(-1, null);
				RangeModel floatDataRange = info.getFloatdataArea(baseinfo);
				// 单元格以列或者行为罗列为例，判断哪些列（行 ）有数据，需注意排除其他浮动区域及基准位。
				Set<Integer> matchRows = FloatLogicImpl.matchHasDataRC(sm, floatDataRange,
						baseinfo.isDirectHoriz() ? false : true);
				for (int i = startIndex; i <= endIndex; i++) {
					for (BasePointInnerLineInfo innerInfo : baseinfo.getBasePointInnerLineInfo()) {
						int offset = innerInfo.getOffset();
						 // 基准位不处理,虽然判断是否有数据，不包括基准行（列）
                        if (offset < 0) {
							continue;
						}
                        // 整行或整列是否有数据
						if (!matchRows.contains(i)) {
							continue;
						}
						int index = rangeStartIndex + offset;
						Cell cell = baseinfo.isDirectHoriz() ? sheet.getCell(index, i)
								: sheet.getCell(i, index);
						// 单元格或浮动设置指定了取数来源
						if (cell.getUserObject("numberfrom") != null
								|| (cell.getUserObject("numberfrom") == null
										&& innerInfo.getNumberfrom() != null && !innerInfo.getNumberfrom().isEmpty())) {
							if(cell.getMemberFromUserObject()==null) {
								continue;
							}
							for (IDimMember member : cell.getMemberFromUserObject()) {
								IDimension dimension = member.getDimension();
								String number = member.getNumber();
								String findNum =DimTypesEnum.ENTITY.getNumber().equals(dimension.getNumber()) ? getRelaMembSupplier().access(number) : number;
								IDNumberTreeNode node = MemberReader.findMemberByNumber(
										MemberReader.findModelNumberById(getModelId()), dimension.getNumber(),
										findNum);
								String simpleName="";
								Map<String, Map<String, String>> mems=this.getResult().get(dimension.getNumber());
								if (mems != null && mems.size() > 0) {
									Map<String,String> membermsg=mems.get(number);
									if(membermsg==null){
										simpleName="";
									}else {
										simpleName=membermsg.get("simplename");
									}
								}
								member.setName(node.getName());
								member.setNumber(node.getNumber());
								member.setSimpleName(simpleName);
								if (DimTypesEnum.ENTITY.getNumber().equals(dimension.getNumber())
										&& node.getParent() != null) {
									member.setPar_SonNum(node.getParent_SonNumber());
								}
								String msg = cell.displayDimMsg(ordinal);

								boolean isHasNode = false;// 无隐藏或第一个隐藏设置
								if (baseinfo.isTopSettingOrder_memShowOne(innerInfo.getOffset())) {// 存在隐藏设置
									int rcIndex = baseinfo.isDirectHoriz() ? cell.getRow() : cell.getCol();
									// Here the node restarts when none exists yet or when the same
									// index shows a different caption; any other caption is
									// offered to addChildNode and skipped when that returns false.
									if (blockFloatNode.rcIndex == -1 || (blockFloatNode.rcIndex == rcIndex
											&& (blockFloatNode.value == null || !blockFloatNode.value.equals(msg)))) {
										blockFloatNode.reSetNode(rcIndex, msg);
									} else {
										isHasNode = !blockFloatNode.addChildNode(rcIndex, msg);
									}
								}
								if(isHasNode && baseinfo.isTopSettingOrder_memShowOne(innerInfo.getOffset())) {
									continue;
								}								
								 // 浮动成员单元格更新的措辞
								cell.setValue(msg);
								this.getCellValues().add(this.packedUpdateCellMap(cell.getRow(), cell.getCol(), msg));
							}
						}else {
							// Second case: a non-floated line with a real offset puts its first
							// scope member into the cell, refreshes all names and short names, and
							// writes the caption.
							if(!innerInfo.isFloated() && innerInfo.getOffset() != -1) {
								IDimMember member = innerInfo.getDynaMembScopes().get(0).getMember();
								if (cell.isMembUserObjContainMember(member)) {
									cell.replaceDims2UserObject(member);
								} else {
									cell.addDim2UserObject(member);
								}
								List<IDimMember> members = cell.getMemberFromUserObject();
									for (IDimMember mem : members) {
										mem.setName(MemberReader.findMemberByNumber(modelNum, mem.getDimension().getNumber(), mem.getNumber()).getName());
										Map<String, Map<String, String>> mems=this.getResult().get(mem.getDimension().getNumber());
										if (mems != null && mems.size() > 0) {
											Map<String,String> membermsg=mems.get(mem.getNumber());
											if(membermsg!=null){
												mem.setSimpleName(membermsg.get("simplename"));
											}
										}
									}
									String msg = cell.displayDimMsg(ordinal);
									boolean isHasNode = false;// 无隐藏或第一个隐藏设置
									int rcIndex = baseinfo.isDirectHoriz() ? cell.getRow() : cell.getCol();
									if (baseinfo.isTopSettingOrder_memShowOne(innerInfo.getOffset())){
										if(blockFloatNode.rcIndex == -1 || (blockFloatNode.rcIndex == rcIndex
												&& (blockFloatNode.value == null || !blockFloatNode.value.equals(msg))) ){
											blockFloatNode.reSetNode(rcIndex, msg);
										}else  {//需要合并显示的数据
											isHasNode = !blockFloatNode.addChildNode(rcIndex, msg);
										}
									}
									if(isHasNode && baseinfo.isTopSettingOrder_memShowOne(innerInfo.getOffset())) {
										continue;
									}
									cell.setValue(msg);
									getCellValues().add(packedUpdateCellMap(cell.getRow(), cell.getCol(), msg));
									continue;
							}
							// Third case: floated lines, only when the model switch is on; empty
							// names are looked up, entity short names come from the thread's
							// entity map, other short names from result.
							if(innerInfo.isFloated() &&innerInfo.getOffset() != -1 && isShowNewName) {
								List<IDimMember> members = cell.getNotNullMemberUserObject();
								for (IDimMember mem : members) {
									if(StringUtils.isEmpty(mem.getName())) {
										//加载的成员属性不存在，重新查询。
										IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNum, mem.getDimension().getNumber(), mem.getNumber());
										String number = memberByNumber.getNumber();
										mem.setName(kd.bos.util.StringUtils.isEmpty(num2Names.get(number))?memberByNumber.getName():num2Names.get(number));
									}
								   boolean isOrg = SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(mem.getDimension().getNumber());
									if(isOrg) {
										//获取简称
										Map<String, String> orgSimpleNameMap = EntityVersioningUtil.getNum2SimpleOnThread();
										if(orgSimpleNameMap!=null && orgSimpleNameMap.containsKey(mem.getNumber())) {
											mem.setSimpleName(orgSimpleNameMap.get(mem.getNumber()));
										}
									}else {
										Map<String, Map<String, String>> mems=this.getResult().get(mem.getDimension().getNumber());
										if (mems != null && mems.size() > 0) {
											Map<String,String> membermsg=mems.get(mem.getNumber());
											if(membermsg!=null){
												mem.setSimpleName(membermsg.get("simplename"));
											}
										}
									}
								}
								String msg = cell.displayDimMsg(ordinal);
								boolean isHasNode = false;// 无隐藏或第一个隐藏设置
								int rcIndex = baseinfo.isDirectHoriz() ? cell.getRow() : cell.getCol();
								if (baseinfo.isTopSettingOrder_memShowOne(innerInfo.getOffset())){
									if(blockFloatNode.rcIndex == -1 || (blockFloatNode.rcIndex == rcIndex
											&& (blockFloatNode.value == null || !blockFloatNode.value.equals(msg))) ){
										blockFloatNode.reSetNode(rcIndex, msg);
									}else  {//需要合并显示的数据
										isHasNode = !blockFloatNode.addChildNode(rcIndex, msg);
									}
								}
								if(isHasNode && baseinfo.isTopSettingOrder_memShowOne(innerInfo.getOffset())) {
									continue;
								}
								cell.setValue(msg);
								getCellValues().add(packedUpdateCellMap(cell.getRow(), cell.getCol(), msg));
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Public entry to updateFloatNumberFormSheet; basePointInfo, result and cellValues must
	 * already be set by a float pass.
	 */
	public void pupdateFloatNumberFormSheet(SpreadManager spreadManager){
		updateFloatNumberFormSheet(spreadManager);
	}
	
	public Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
		// Builds one update entry with the row, column and value keys defined by
		// SpreadProperties.UpdataValueMethod.
		Map<String, Object> valMap = new HashMap<String, Object>(16);
		valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
		valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
		valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
		return valMap;
	}

	private long getModelId() {
		// The report plugin's model id wins, then the base form plugin's, then the field set
		// through setModelId.
		return plugin == null ? abplugin == null ? this.modelId : abplugin.getModelId() : plugin.getModelId();
	}

	private String getModelNumber() {
		return MemberReader.findModelNumberById(getModelId());
	}

	private Map<MemberGroupKey, List<Row>> toRowMap(List<Row> rows, List<String> dims) {
		// 从二维表中找出与所有转换维度相关的列
		if (rows.isEmpty()) {
			return new LinkedHashMap<MemberGroupKey, List<Row>>();
		}
		int[] colIndeies = new int[dims.size()];
		Row firstRow = rows.get(0);
		for (int i = 0; i < dims.size(); i++) {
			colIndeies[i] = firstRow.getColIndex(dims.get(i));
		}
		Map<MemberGroupKey, List<Row>> rowMap = new LinkedHashMap<MemberGroupKey, List<Row>>(rows.size());
		for (Row row : rows) {
			MemberGroupKey key = MemberGroupKey.create(colIndeies, row);
			List<Row> list = rowMap.get(key);
			if (list == null) {
				list = new ArrayList<Row>(16);
				rowMap.put(key, list);
			}
			list.add(row);
		}
		return rowMap;
	}

	public int findStart2insertIndex(String range, boolean isCol) {
		// Scans backwards from the range end along the float axis, and across each line, for the
		// first cell with members or a value, returning the index after it. Example: rows 10 to 14
		// with row 12 last occupied return 13; a fully empty range returns its start.
		String start = range.split(":")[0];
		String end = range.split(":")[1];
		int start2insert = isCol ? ExcelUtils.pos2X(start) : ExcelUtils.pos2Y(start);
		int endInsert = isCol ? ExcelUtils.pos2X(end) : ExcelUtils.pos2Y(end);
		// 找到最后一个有记录的行
		if (isCol) {
			for (int i = ExcelUtils.pos2X(end); i >= ExcelUtils.pos2X(start); i--) {
				for (int j = ExcelUtils.pos2Y(end); j >= ExcelUtils.pos2Y(start); j--) {
					Cell cell = getEffectiveSheet().getCell(j, i);
                    if ((cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty())
                        || !cell.isNullValue()) {
                       return i+1;
                    }
				}
			}
		} else {			
			for (int i = ExcelUtils.pos2Y(end); i >= ExcelUtils.pos2Y(start); i--) {
				for (int j = ExcelUtils.pos2X(end); j >= ExcelUtils.pos2X(start); j--) {
					Cell cell = getEffectiveSheet().getCell(i, j);
					if (((cell.getMemberFromUserObject() != null) && !cell.getMemberFromUserObject().isEmpty())
							|| !cell.isNullValue()) {
						return i + 1;
					}
				}
			}
		}
		return start2insert;
	}

	private Sheet getEffectiveSheet() {
		return sm.getBook().getSheet(0);
	}

	/**
	 * 行列增减后同步修改sheet模型及js模型，用于修改sheet模型
	 * 
	 * @param excuteinfo （是否降序，是否设置单元格锁定，是否设置样式，插入操作行或列）
	 */
	public void adjustSheetModelAndJs(AskExcuteInfo excuteinfo,IPageCache pageCache) {
		// The sheet model is changed first, then ranges are shifted, the client is updated and
		// special cells are re-marked.
		SpreadDataModel.adjustSheet(excuteinfo,sm);
		adjustPositonInfo(excuteinfo,pageCache);
	}


	private void adjustPositonInfo(AskExcuteInfo excuteinfo,IPageCache pageCache) {
		// 基准行列随行列增减调整范围
		List<FMatchBaseInfo> matchbaseinfos;
		// Uses a match list already in the page cache, or builds one, which the builder also
		// stores there. The serialization round trip makes a copy, and the key is then removed so
		// the next operation matches afresh.
		String serial  =pageCache.get(MatchBaseInfoWithRowCol);
		if(serial!=null){
			matchbaseinfos = ObjectSerialUtil.deSerializedBytes(serial);
		}else{
			boolean isdirectHoriz = excuteinfo.getOperation() == 1;
			matchbaseinfos=ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(matchBasePositonWithOperationdata(isdirectHoriz, excuteinfo,sm,pageCache)));
		}
		pageCache.remove(MatchBaseInfoWithRowCol);
		// Special cells of every base point touched by the operation are marked again; the
		// leftover entry has no base point and is skipped.
		matchbaseinfos.forEach(matchbaseinfo -> {
			BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
			if (currentbasepositinfo != null) {
				MarkSpecialCell.markSpecialCells(currentbasepositinfo,false, view, spread_key);
			}
		});
		returndatatoView(excuteinfo, view);
		
		// Each single index shifts every position's ranges by one, down for deletions and up for
		// insertions; each batch entry shifts by its size, so a batch of 3 insertions at 14 gives
		// a shift of 3 at 14.
		boolean deleteOrAdd = excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL || excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW;
		excuteinfo.getOperationdata().forEach(dealdata -> {
			AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, excuteinfo.getOperation(), deleteOrAdd ? -1 : 1);
			adjust.setCheck(excuteinfo.isCheck());
			this.sm.getAreaManager().getPostionInfoSet().forEach(pos -> pos.adjustRange(adjust));
		});
		excuteinfo.getBatchOperationData().forEach(dealdata -> {
			AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata.getOprtPosition(), excuteinfo.getOperation(),
					dealdata.getSize() * (deleteOrAdd ? -1 : 1));
			adjust.setCheck(excuteinfo.isCheck());
			this.sm.getAreaManager().getPostionInfoSet().forEach(pos -> pos.adjustRange(adjust));
		});

	}

	private void returndatatoView(AskExcuteInfo excuteinfo, IFormView view) {
		// 将行列操作结果反馈到页面
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>(16);
		map.put("status", true);
		// Contiguous operations are sent as one index and count pair: [14, 14, 14] becomes index
		// 14 and count 3; otherwise the raw list is sent, which is empty after insertRank moved it
		// into a batch.
		if (excuteinfo.isCon() && !excuteinfo.getOperationdata().isEmpty()) {
			List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>(10);
			Map<String, Object> data = new HashMap<String, Object>(16);
			data.put("index", excuteinfo.getOperationdata().get(0));
			data.put("count", excuteinfo.getOperationdata().size());
			rangeList.add(data);
			map.put("data", rangeList);
		} else {
			map.put("data", excuteinfo.getOperationdata());
		}
		view.getService(IClientViewProxy.class).invokeControlMethod(spread_key,
				excuteinfo.getMethod().getMethod(), map);
	}
    private List<FMatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, AskExcuteInfo excuteinfo,SpreadManager sm,IPageCache pageCache) {
    	// Works on a serialized copy because matching removes indexes as it claims them, which
    	// would otherwise empty the operation's own list.
    	List<Integer> operationdata=ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(excuteinfo.getOperationdata()));
		return matchBasePositonWithOperationdata(direct,operationdata,sm,pageCache);
	}
    /**
     *  @param direct 是否按列匹配（true比较列索引，false比较行索引）
     */
	private List<FMatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, List<Integer> operationdata,SpreadManager sm,IPageCache pageCache) {
		// Each base point claims the operation indexes inside its dynamic range along the axis, in
		// iteration order, so an index belongs to the first base point that holds it. A last entry
		// with no position or base point keeps the unclaimed indexes. Example: ranges of rows 10
		// to 12 and 20 to 22 with [11, 21, 30] give [11], [21] and leftover [30].
		List<FMatchBaseInfo> matchbaseinfos = new ArrayList<FMatchBaseInfo>(10);
		sm.getAreaManager().getPostionInfoSet().forEach(position -> {//遍历所有scale数据区域
			position.getBasePoints().forEach(basepoint -> {//遍历当前scale数据区域的所有基准位
				FMatchBaseInfo matchbaseinfo=new FMatchBaseInfo(position,basepoint,new ArrayList<Integer>(10));
				RangeModel rangemodel = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());//获取当前基准位的浮动区域范围
				Iterator<Integer> dataiterator = operationdata.iterator();//收集当前将被删除或新增的行或列中有几个是和当前基准位的浮动范围有交集的
				while (dataiterator.hasNext()) {
					Integer data = dataiterator.next();//遍历被删除或新增的每一项，并判断是否在当前基准位的浮动区域范围内
					if (direct) {
						if (data >= rangemodel.getX_start() && data <= rangemodel.getX_end()) {
							matchbaseinfo.getRowOrcols().add(data);
							dataiterator.remove();
						}
						// A range one index wide is flagged, but only once at least one index has
						// been checked against it.
						if(rangemodel.getX_start() == rangemodel.getX_end()) {
							matchbaseinfo.setOnlyOneRowCol(true);
						}
					} else {
						if (data >= rangemodel.getY_start() && data <= rangemodel.getY_end()) {
							matchbaseinfo.getRowOrcols().add(data);
							dataiterator.remove();
						}
						if(rangemodel.getY_start() == rangemodel.getY_end()) {
							matchbaseinfo.setOnlyOneRowCol(true);
						}
					}
				}
				if(!matchbaseinfo.getRowOrcols().isEmpty()) {
					matchbaseinfos.add(matchbaseinfo);
				}
			});
		});
		//最后加一项，记录未匹配到任何基准位的行或列
		matchbaseinfos.add(new FMatchBaseInfo(null, null,operationdata));
		// Stored serialized in the page cache, where adjustPositonInfo picks it up.
		pageCache.put(MatchBaseInfoWithRowCol, ObjectSerialUtil.toByteSerialized(matchbaseinfos));
		return matchbaseinfos;
	}

	/**
	 * Serializable pairing of a position, one of its base points and the row or column indexes
	 * that fell inside the base point's range.
	 */
	static class MatchBaseInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		private BasePointInfo basepoint;
		private PositionInfo positioninfo;
		private List<Integer> rowOrcols = new ArrayList<Integer>(10);
		private boolean isOnlyOneRowCol = false;

		public MatchBaseInfo(PositionInfo positioninfo, BasePointInfo basepoint, List<Integer> rowOrcols) {
			this.positioninfo = positioninfo;
			setBasepoint(basepoint);
			this.rowOrcols = rowOrcols;
		}

		public PositionInfo getPositioninfo() {
			return positioninfo;
		}

		public void setPositioninfo(PositionInfo positioninfo) {
			this.positioninfo = positioninfo;
		}

		public BasePointInfo getBasepoint() {
			return basepoint;
		}

		/**
		 * Final, so the constructor's call to it cannot reach an override.
		 */
		public final void setBasepoint(BasePointInfo basepoint) {
			this.basepoint = basepoint;
		}

		public List<Integer> getRowOrcols() {
			return rowOrcols;
		}

		public void setRowOrcols(List<Integer> rowOrcols) {
			this.rowOrcols = rowOrcols;
		}

		public boolean isOnlyOneRowCol() {
			return isOnlyOneRowCol;
		}

		public void setOnlyOneRowCol(boolean isOnlyOneRowCol) {
			this.isOnlyOneRowCol = isOnlyOneRowCol;
		}

	}

	/**
	 * 在原来的浮动区域下面添加指定的行数或列数
	 * 
	 * @param start2insert 开始插入的位置（现有数据区域最后数据的下一位置）
	 * @param num 需要的行（列）总数
	 * @param range 要浮动的范围
	 * @param isCol 是否插入列
	 * @param pageCache 页面缓存
	 */
	public void insertRank(int start2insert, int num, String range, boolean isCol,IPageCache pageCache) {
		// Example: range rows 10 to 14, start2insert 12 and num 5 give num = 5 - (14 - 12) = 3 and
		// three insertions at 12. When start2insert equals the range start or end, the match for
		// one insertion there is stored in ThreadCache and range checking is turned off; at the
		// start, insertion moves one index down. With num 0 or below, no index is added.
		List<Integer> insertdata = new ArrayList<Integer>(10);
		boolean ischeck=true;
		if (kd.bos.util.StringUtils.isNotEmpty(range)) {
			int beginindex = isCol ? ExcelUtils.pos2X(range.split(":")[0]) : ExcelUtils.pos2Y(range.split(":")[0]);
			int endindex = isCol ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);

			num -= (endindex - start2insert);
			if (start2insert == beginindex || start2insert == endindex) {// 插开头
				List<Integer> tem = new ArrayList<Integer>(10);
				tem.add(start2insert);
				if (start2insert == beginindex) {
					start2insert++;
				}
				AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, tem)
						: new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, tem);
				ThreadCache.put(MATCHBASEINFOWITHROWCOL, matchBasePositonWithOperationdata(isCol, excuteinfo));
				ischeck=false;
			}
		}
		if (num >= 0) {
			for (int i = 0; i < num; i++) {
				insertdata.add(start2insert);
			}
		}
		AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata)
				: new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
		excuteinfo.setCheck(ischeck);
		// All insertions are marked contiguous; several of them become one batch entry of first
		// index and count, so positions shift once by the count.
		excuteinfo.setCon(true);
		if (kd.bos.util.StringUtils.isNotEmpty(range))// 防止新增象限时，无数据明明不增加行或列，却增加了
			adjustInsertIndex(excuteinfo,range);// 修正插入到末尾时的一一对应获取基准范围错误，反馈大于原先区域后面的基准范围由于跳过后面的行或者列从而没有找到
		if (excuteinfo.getOperationdata().size() > 1) {
			AskExcuteInfo.BatchOperationList batch = new AskExcuteInfo.BatchOperationList();
			batch.addBatchOperationInfo(excuteinfo.getOperationdata().get(0), excuteinfo.getOperationdata().size());
			excuteinfo.getOperationdata().clear();
			excuteinfo.setBatchOperateData(batch);
		}
		// Sheet model first, then positions and client, matching adjustSheetModelAndJs.
		SpreadDataModel.adjustSheet(excuteinfo,sm);
		adjustPositonInfo(excuteinfo,pageCache);
	}

    private List<FMatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, AskExcuteInfo excuteinfo) {
    	// Works on a copy for the same reason as the page-cache variant: matching removes claimed
    	// indexes.
    	List<Integer> operationdata=ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(excuteinfo.getOperationdata()));
		return matchBasePositonWithOperationdata(direct,operationdata);
	}
    /**
     *  @param direct 是否按列匹配（true比较列索引，false比较行索引）
     */
	private List<FMatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, List<Integer> operationdata) {
		// Same matching as the page-cache variant, but the list is stored in ThreadCache without
		// serialization instead of the page cache.
		List<FMatchBaseInfo> matchbaseinfos = new ArrayList<FMatchBaseInfo>(10);
		sm.getAreaManager().getPostionInfoSet().forEach(position -> {//遍历所有scale数据区域
			position.getBasePoints().forEach(basepoint -> {//遍历当前scale数据区域的所有基准位
				FMatchBaseInfo matchbaseinfo=new FMatchBaseInfo(position,basepoint,new ArrayList<Integer>(10));
				RangeModel rangemodel = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());//获取当前基准位的浮动区域范围
				Iterator<Integer> dataiterator = operationdata.iterator();//收集当前将被删除或新增的行或列中有几个是和当前基准位的浮动范围有交集的
				while (dataiterator.hasNext()) {
					Integer data = dataiterator.next();//遍历被删除或新增的每一项，并判断是否在当前基准位的浮动区域范围内
					if (direct) {
						if (data >= rangemodel.getX_start() && data <= rangemodel.getX_end()) {
							matchbaseinfo.getRowOrcols().add(data);
							dataiterator.remove();
						}
						if(rangemodel.getX_start() == rangemodel.getX_end()) {
							matchbaseinfo.setOnlyOneRowCol(true);
						}
					} else {
						if (data >= rangemodel.getY_start() && data <= rangemodel.getY_end()) {
							matchbaseinfo.getRowOrcols().add(data);
							dataiterator.remove();
						}
						if(rangemodel.getY_start() == rangemodel.getY_end()) {
							matchbaseinfo.setOnlyOneRowCol(true);
						}
					}
				}
				if(!matchbaseinfo.getRowOrcols().isEmpty()) {
					matchbaseinfos.add(matchbaseinfo);
				}
			});
		});
		//最后加一项，记录未匹配到任何基准位的行或列
		matchbaseinfos.add(new FMatchBaseInfo(null, null,operationdata));
		ThreadCache.put(MatchBaseInfoWithRowCol, matchbaseinfos);
		return matchbaseinfos;
	}

	/**
	 * Same pairing as MatchBaseInfo; these are the entries both matchers build and
	 * adjustPositonInfo reads.
	 */
	static class FMatchBaseInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		private BasePointInfo basepoint;
		private PositionInfo positioninfo;
		private List<Integer> rowOrcols = new ArrayList<Integer>(10);
		private boolean isOnlyOneRowCol = false;

		/**
		 * The rowOrcols list is kept by reference, so matchers add claimed indexes to it directly.
		 */
		public FMatchBaseInfo(PositionInfo positioninfo, BasePointInfo basepoint, List<Integer> rowOrcols) {
			this.positioninfo = positioninfo;
			setBasepoint(basepoint);
			this.rowOrcols = rowOrcols;
		}

		public PositionInfo getPositioninfo() {
			return positioninfo;
		}

		public void setPositioninfo(PositionInfo positioninfo) {
			this.positioninfo = positioninfo;
		}

		public BasePointInfo getBasepoint() {
			return basepoint;
		}

		public final void setBasepoint(BasePointInfo basepoint) {
			this.basepoint = basepoint;
		}

		public List<Integer> getRowOrcols() {
			return rowOrcols;
		}

		public void setRowOrcols(List<Integer> rowOrcols) {
			this.rowOrcols = rowOrcols;
		}

		public boolean isOnlyOneRowCol() {
			return isOnlyOneRowCol;
		}

		public void setOnlyOneRowCol(boolean isOnlyOneRowCol) {
			this.isOnlyOneRowCol = isOnlyOneRowCol;
		}

	}

	private void adjustInsertIndex(AskExcuteInfo excuteinfo, String range) {
		// Deletions are left unchanged. For an insertion with a single index equal to the range's
		// start, the list is cleared and refilled with that start index.
		if (RowColExcuteEnum.DELETECOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETEROW == excuteinfo.getMethod())
			return;
			String startPoint = range.split(":")[0];
			int start = RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() ? ExcelUtils.pos2X(startPoint) : ExcelUtils.pos2Y(startPoint);
			if (excuteinfo.getOperationdata().size() == 1 && excuteinfo.getOperationdata().get(0) == start) {// 正好在范围之前插入的特殊处理
				excuteinfo.getOperationdata().clear();
				excuteinfo.getOperationdata().add(start);
			}
	}
	/**
	 * Set at the end of checkAndFloat, so it reflects the last base point floated.
	 */
	public RangeModel getNextRangeModel() {
		return nextRangeModel;
	}
	public void setNextRangeModel(RangeModel nextRangeModel) {
		this.nextRangeModel = nextRangeModel;
	}

	public long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(long schemeId) {
		this.schemeId = schemeId;
	}

	public Pair<Long, String> getCurrentOrgInfo() {
		return currentOrgInfo;
	}

	public void setCurrentOrgInfo(Pair<Long, String> currentOrgInfo) {
		this.currentOrgInfo = currentOrgInfo;
	}

	public BasePointInfo getBasePointInfo() {
		return basePointInfo;
	}

	/**
	 * Null until checkAndFloat or checkHasFloat handling has built the captions.
	 */
	public Map<String, Map<String, Map<String, String>>> getResult() {
		return this.result;
	}

	/**
	 * Null before autoFloat or nextPageFloat; updateFloatNumberFormSheet appends to it, so it must
	 * be set first.
	 */
	public List<Map<String, Object>> getCellValues() {
		return this.cellValues;
	}

}
