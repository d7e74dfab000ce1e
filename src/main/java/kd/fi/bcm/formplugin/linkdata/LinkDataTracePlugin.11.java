package kd.fi.bcm.formplugin.linkdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.linkdatatrace.DataTraceNode;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimDataSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.model.HeadObject;
import org.apache.commons.lang.StringUtils;

/**
 * 关联穿透主界面插件
 */
public class LinkDataTracePlugin extends AbstractTemplateBasePlugin implements DynamicPage, TreeNodeClickListener {
	
	/**
	 * Values are sort positions for the default display fields. Dimensions whose entity number is
	 * absent here go to the "more" panel.
	 */
	public static final Map<String, Integer> displaySequence = MapInitHelper.ofMap("bcm_scenemembertree", 0, "bcm_fymembertree", 1, "bcm_periodmembertree", 2,"bcm_audittrialmembertree", 4);
	
	/*
	 * 把用户自定义维度转成用户自定字段
	 */
	private String unpackEntityNumber(String f7Key) {
		// Every user-defined dimension maps to one shared member tree entity number. Other keys
		// are returned unchanged.
		if(isUserDefineDimension(f7Key)) {
			return "bcm_userdefinedmembertree";
		}else return f7Key;
	}
	private void initDefaultDisplay(TreeMap<Integer, EntryFieldAp> defaultDisplay, FlexPanelAp fieldsetpanelap) {
		// Fields are added in ascending displaySequence order, followed by the show-more and
		// show-less buttons.
		defaultDisplay.forEach((key, value) -> fieldsetpanelap.getItems().add(value));
		// One Style instance is shared by both buttons.
		Style style = new Style();
		Margin margin = new Margin();
		margin.setBottom("auto");
		margin.setTop("auto");
		style.setMargin(margin);
        ButtonAp btnMore = new ButtonAp();
        btnMore.setKey("show_more");
        btnMore.setStyle(style);
        btnMore.setName(new LocaleString(ResManager.loadKDString("显示详细", "AbstractMultiReportPlugin_39", "fi-bcm-formplugin",
                new Object[0])));
        btnMore.setForeColor("#0000ff");
        btnMore.setButtonStyle(1);
        fieldsetpanelap.getItems().add(btnMore);
        ButtonAp btnLess = new ButtonAp();
        btnLess.setStyle(style);
        btnLess.setKey("show_less");
        btnLess.setName(new LocaleString(ResManager.loadKDString("隐藏详细", "AbstractMultiReportPlugin_40", "fi-bcm-formplugin",
                new Object[0])));
        btnLess.setForeColor("#0000ff");
        btnLess.setButtonStyle(1);
        fieldsetpanelap.getItems().add(btnLess);
        // Only "show_more" is visible at first.
        getView().setVisible(false, new String[]{"show_less"});
	}
	
	@Override
	public long getModelId() {
		// Unboxing throws if the "model" parameter is missing or is not a Long.
		return (Long) getFormCustomParam("model");
	}
	
	@Override
    public String getModelNumber() {
        return MemberReader.findModelNumberById(getFormCustomParam("model"));
    }

	private void unfold(int x) {
        try {
            // -9999 is the only non-positive value accepted. It means expand all levels. Zero and
            // other negatives get the tip in the else branch.
            if (x > 0 || x == -9999) {
                Sheet sheet = getEffectiveSheet();
                SpreadSelector selector = getSpreadSelector();
                int r = selector.getStartRow();
                int c = selector.getStartCol();
                // Expansion needs exactly one selected cell.
                if (selector.getEndRow() - r != 0 || selector.getEndCol() - c != 0) {
                    getView().showTipNotification(ResManager.loadKDString("展开下级仅支持单一单元格。",
                            "LinkDataTracePlugin_8", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
                if (tuple == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择有效的单元格。", "MultiDimQueryAnalysisPlugin_38", "fi-bcm-formplugin", new Object[0]));
                    return;

                }
                Map<String, Object> memberMap = tuple.p1.getSingleDimMember(tuple.p2);
                Object showValue = memberMap.get("msv");
                if (memberMap.isEmpty() || showValue == null) {
                    getView().showTipNotification(ResManager.loadKDString("维度名称为空。", "AnalyticsCheckService_10",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                // The leaf check is skipped for the Entity dimension.
                if (!SysDimensionEnum.Entity.getNumber().equals(tuple.p2)) {
                    if (tuple.p1.isLeaf(tuple.p2)) {
                        getView().showTipNotification(
                                ResManager.loadKDString("单元格没有下级，无法展开。", "AnalyticsCheckService_7", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                }
                QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
                String dimNum = tuple.p2;
                DynamicObjectCollection array = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimNum), "id,level", qfBuilder.toArray(),
                        "level desc", 1);
                // Only the deepest member of the dimension is read. If the requested depth reaches
                // that level, it switches to -9999, which expands every level. The dimension needs
                // at least one member, because get(0) is called on the result.
                if (x >= Integer.parseInt(array.get(0).getString("level"))) {
                    x = -9999;
                }
                Object level = MDQADataQueryHelper.getValue(memberMap, "level", 0);
                if (level != null && x != -9999) {
                    // Turns the relative depth into an absolute level. A cell at level 2 with x =
                    // 1 expands to level 3.
                    x += Integer.parseInt(level.toString());
                }
                int colDimSize = sheet.getColHeader().getDimNums().size();
                // Removes leading full-width and ASCII spaces before checking the ▶/▽ markers.
                String values = showValue.toString().replaceAll("^[\u3000 ]+", "");
                boolean flag = false;
                if (tuple.p3) {// 是行维度
                    // Row headers are tested on the raw show value, while column headers use the
                    // text with leading spaces removed.
                    if (showValue.toString().startsWith("\u25b6 ")) {
                        flag = true;
                    } else if (showValue.toString().startsWith("\u25bd ")) {
                        int openCount =
                                MultiDimQAStyleService.packUpRowOrCol(new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()), memberMap, r, c, sheet, true,
                                        "\u25b6 ", "\u25bd ");
                        MDQADataQueryHelper.updateParenOpenRowCount(sheet.getRowHeader(), memberMap, openCount, false, r);
                        flag = true;
                    }
                } else {
                    if (values.startsWith("\u25b6 ")) {
                        flag = true;
                    } else if (values.startsWith("\u25bd ")) {
                        int openCount = MultiDimQAStyleService.packUpRowOrCol(new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()), memberMap, r, c, sheet,
                                false, "\u25b6 ", "\u25bd ");
                        MDQADataQueryHelper.updateParenOpenRowCount(sheet.getColHeader(), memberMap, openCount, false, c);
                        flag = true;
                    }
                }
                if (flag) {
                    expandRowOrColDimMemsToXLevel(sheet, memberMap, r, c, tuple.p3, x);
                    refreshSpreadData(colDimSize, sheet.getMaxRowCount());
                }
                if(ThreadCache.get("existNoDataMergeNode") != null) {
                	getView().showTipNotification(ResManager.loadKDString("下级无数据无法继续展开。", "LinkDataTracePlugin_6",
    						"fi-bcm-formplugin", new Object[0]));
                }
                cacheSpreadModel();
            } else {
                getView().showTipNotification(
                        ResManager.loadKDString("请输入大于0的整数。", "AnalyticsCheckService_9", "fi-bcm-formplugin", new Object[0]));
            }
        } catch (Exception e) {
            log.error("expand error", e);
            getView().showErrorNotification(e.getMessage());
		} finally {
			// Runs on every path, including the early returns and exceptions, so the loading mask
			// is always cleared.
			getView().hideLoading();
		}
    }
	
	public void expandRowOrColDimMemsToXLevel(Sheet sheet, Map<String, Object> map, int r, int c, boolean isRow, int x) {
        int curLevel = MDQADataQueryHelper.getValue(map, "level", 0);
        int insertCount = expandRowOrColDimMems(sheet, r, c, true, x, map, isRow);
        // When the cell sits one level above the target, the first expansion already reached it.
        // The cell then returns before the openCount update and the sheet lock. For example, level
        // 2 with x = 3.
        if (curLevel == x - 1) {
            return;
        }
        int insertCountSum = insertCount;
        Header header = sheet.getHeader(isRow);
        List<String> dimNums = header.getDimNums();
        if (insertCount > 0) {
            // The headers just inserted occupy positions r+1 … r+insertCount, or the same range
            // counted from c for columns.
            int start = (isRow ? r : c) + 1;
            int end = isRow ? r + insertCount : c + insertCount;
            // A row header is indexed by column and a column header by row, so the opposite
            // coordinate picks the dimension.
            String dimNum = dimNums.get(isRow ? c : r);
            for (int i = start; i < end + 1; i++) {
                HeadObject headObject = header.get(i, false);
                if (headObject != null) {
                    Map<String, Object> sMap = headObject.getSingleDimMember(dimNum);
                    String value = MDQADataQueryHelper.getValue(sMap, "msv", "");
                    value = value.replaceAll("^[\u3000 ]+", "");
                    int level = MDQADataQueryHelper.getValue(sMap, "level", 0);
                    if (value.startsWith("\u25b6 ") && (x == -9999 || level < x)) {
                        int rIndex = isRow ? i : r;
                        int cIndex = isRow ? c : i;
                        int addSzie = expandRowOrColDimMems(sheet, rIndex, cIndex, false, x, sMap, isRow);
                        if (addSzie > 0) {
                            // Nested expansions insert more headers after i, so end grows and the
                            // loop also visits the new headers. This expands depth first until the
                            // target level is reached.
                            end += addSzie;
                            insertCountSum += addSzie;
                            MDQADataQueryHelper.updateParenOpenRowCount(header, sMap, addSzie, true, start - 1, i);
                        }
                    }
                }
            }
        }
        // For the -9999 and -8888 values, the clicked cell's openCount and parent counts are not
        // updated.
        if (x != -9999 && x != -8888) {
            int end = isRow ? r : c;
            MDQADataQueryHelper.updateParenOpenRowCount(header, map, insertCountSum, true, end);
            map.put("openCount", insertCountSum);
        }
        // Locks every cell from (0,0) to the sheet's maximum row and column after expansion.
        SearchHelper.lockOrUnlockCell(getClientViewProxy(), getSpreadKey(), true, 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
    }
	
	private TreeMap<Integer, EntryFieldAp>  addF7Items(FlexPanelAp morFlexPanelAp) {
		
		String cube = MemberReader.findModelNumberById(getModelId());
		// Ascending integer order, so iteration follows the displaySequence positions.
		TreeMap<Integer,EntryFieldAp>  defaultDisplayField = new TreeMap<>(Comparator.comparing(Integer::intValue));
		Map<String,JSONObject> pageMemberMap = (Map<String, JSONObject>) getFormCustomParam("pageMemberMap");
		pageMemberMap.forEach((dim,val) -> {
			// Entity, process, currency and audit trial get no field. Only their p2 value is kept
			// in the page cache.
			if(displaySequence.containsKey(MemberReader.getEntityNumberByDim(cube, dim))) {
				defaultDisplayField.put(displaySequence.get(MemberReader.getEntityNumberByDim(cube, dim)),getFieldAp(dim, false));
			}else if(DimEntityNumEnum.ENTITY.getNumber().equals(dim)) {
				getPageCache().put("pageEntity", val.get("p2").toString());
			}else if(DimEntityNumEnum.PROCESS.getNumber().equals(dim)) {
				getPageCache().put("pageProcess", val.get("p2").toString());
			}else if(DimEntityNumEnum.CURRENCY.getNumber().equals(dim)) {
				getPageCache().put("pageCurrency", val.get("p2").toString());
			}else if(DimEntityNumEnum.AUDITTRIAL.getNumber().equals(dim)) {
				getPageCache().put("pageAuditTrial", val.get("p2").toString());
			}else {
				morFlexPanelAp.getItems().add(getFieldAp(dim, false));
			}
		});
		//审计维度被隐藏时，仍按默认显示字段处理。
		Map<String,JSONObject> hideMemberMap = (Map<String, JSONObject>) getFormCustomParam("hideMemberMap");
		// A hidden audit trial still takes its default display slot, locked, and its p2 value is
		// cached.
		if(hideMemberMap.containsKey(DimEntityNumEnum.AUDITTRIAL.getNumber())) {
			defaultDisplayField.put(displaySequence.get(DimEntityNumEnum.AUDITTRIAL.getEntityNum()),getFieldAp(DimEntityNumEnum.AUDITTRIAL.getNumber(), false));
			getPageCache().put("pageAuditTrial", hideMemberMap.get(DimEntityNumEnum.AUDITTRIAL.getNumber()).get("p2").toString());
		}
		hideMemberMap.forEach((dim,val) -> {
			// Audit trial is excluded here because it was placed above. Every field from
			// hideMemberMap is locked.
			if(displaySequence.containsKey(MemberReader.getEntityNumberByDim(cube, dim)) && !DimEntityNumEnum.AUDITTRIAL.getNumber().equals(dim)) {
				defaultDisplayField.put(displaySequence.get(MemberReader.getEntityNumberByDim(cube, dim)),getFieldAp(dim, true));
			}else if(DimEntityNumEnum.ENTITY.getNumber().equals(dim)) {
				getPageCache().put("pageEntity", val.get("p2").toString());
			}else if(DimEntityNumEnum.PROCESS.getNumber().equals(dim)) {
				getPageCache().put("pageProcess", val.get("p2").toString());
			}else if(DimEntityNumEnum.CURRENCY.getNumber().equals(dim)) {
				getPageCache().put("pageCurrency", val.get("p2").toString());
			}else {
				morFlexPanelAp.getItems().add(getFieldAp(dim, true));
			}
		});
		return defaultDisplayField;
	}
	
	private EntryFieldAp getFieldAp(String dimNum,boolean locked) {
		
		String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(getModelId()),dimNum);
		Long dimId = MemberReader.getDimensionIdByNum(getModelId(), dimNum);
		String dimName = MemberReader.getDimensionNameById(dimId);
		EntryFieldAp f7Field = new EntryFieldAp();
		f7Field.setQuickAddNew(false);
		BasedataField basedata = new BasedataField();
		basedata.setViewDetail(false);
		f7Field.setName(new LocaleString(dimName));
		f7Field.setLabelDirection("h");
		f7Field.setKey(sugarF7Key(entityNumber,dimNum));
		initEntryFieldStyle(f7Field);
		if(locked) {
			f7Field.setLock("new,edit,view");
		}
		// Replaces the 250px width set by initEntryFieldStyle.
		f7Field.setWidth(new LocaleString("200px"));
		// Allows 12px per label character, so a 4-character name gives 48px. This replaces the
		// 54px set by initEntryFieldStyle.
		int labelSize = dimName.length();
		f7Field.setLabelWidth(new LocaleString(12 * labelSize + "px"));
		basedata.setKey(entityNumber);
		basedata.setBaseEntityId(entityNumber);
		f7Field.setField(basedata);
		// Set last, so the vertical label direction replaces the "h" set earlier.
		f7Field.setLabelDirection("v");
		return f7Field;
	}
	
	private void initEntryFieldStyle(FieldAp f7Field) {
		f7Field.setFieldTextAlign("left");
		f7Field.setTextAlign("left");
		f7Field.setAlignSelf("center");
		f7Field.setLabelWidth(new LocaleString("54px"));
		f7Field.setWidth(new LocaleString("250px"));
		f7Field.setStyle(getDefaultStyle());
	}
	
	private Style getDefaultStyle() {
		Style style = new Style();
		Margin margin = new Margin();
		margin.setRight("1px");
		margin.setLeft("20px");
		margin.setTop("1px");
		margin.setBottom("10px");
        style.setMargin(margin);
		return style;
	}
	
	private String getShowType() {
		String type = (String)getView().getPageCache().get("showtype");
		// Defaults to "btn_numname" when nothing is cached.
		return StringUtils.isEmpty(type)?"btn_numname":type;
	}
	
	private void setRowAndDim() {
		// Acts as a toggle. An empty entry gets a value and an existing one is removed, so two
		// calls restore the original isOpposite result.
		String cache = getPageCache().get("btn_trspostion");
		if(StringUtils.isEmpty(cache)) {
			if(ConfigServiceHelper.getBoolParam(getModelId(),"isTranspose")) {
				getPageCache().put("btn_trspostion", Boolean.toString(false));
			}else {
				getPageCache().put("btn_trspostion", Boolean.toString(true));
			}
		}else {
			getPageCache().remove("btn_trspostion");
		}
	}
	
	/**
	 * True when exactly one of the model's isTranspose setting and the btn_trspostion cache entry
	 * is set. Only emptiness is tested, so the stored "true" or "false" text never matters. With
	 * isTranspose on and the entry empty, the result is true.
	 */
	private boolean isOpposite() {
		return ConfigServiceHelper.getBoolParam(getModelId(),"isTranspose") && StringUtils.isEmpty(getPageCache().get("btn_trspostion")) 
				|| !ConfigServiceHelper.getBoolParam(getModelId(),"isTranspose") && StringUtils.isNotEmpty(getPageCache().get("btn_trspostion"));
	}
	
	/**
	 * 获取所有实体 结构信息。
	 */
	private Table<String, String, Boolean> getAllStructInfo(){
		// The thread cache key is fixed, so the scenario, year and period read on the first call
		// hold for the rest of the thread.
		return ThreadCache.get("getAllStructInfo",() -> {
			long scenario = getPageDimId(SysDimensionEnum.Scenario.getNumber());
			long year = getPageDimId(SysDimensionEnum.Year.getNumber());
			long period = getPageDimId(SysDimensionEnum.Period.getNumber());
			return MergeControlHelper.getAllStructInfoForTable(getModelId(), scenario, year, period);
		});
	}
	
	/**
	 * 获取所有实体单位 Ds。
	 */
	private Map<Long, String> geAllMergeDs(){
		// Cached per thread under a fixed key, like getAllStructInfo.
		return ThreadCache.get("geAllMergeDs",() -> {
			long scenario = getPageDimId(SysDimensionEnum.Scenario.getNumber());
			long year = getPageDimId(SysDimensionEnum.Year.getNumber());
			long period = getPageDimId(SysDimensionEnum.Period.getNumber());
			return MergeControlHelper.geAllMergeDs(getModelId(), scenario, year, period);
		});
	}

	/**
	 * 把维度和成员拼接成组合键。
	 */
	public String getCombineKey(List<String> dims,List<String> members) {
		StringBuilder sb = new StringBuilder();
		// When the list sizes differ, the result is an empty string. For example, dims [A,B] with
		// members [x,y] give "A,x;B,y;".
		if(dims.size() == members.size()) {
			for(int i = 0;i<dims.size();i++) {
				sb.append(dims.get(i)).append(",").append(members.get(i)).append(";");
			}
		}
		return sb.toString();
	}
	
	/**
	 * 获取转化的节点，先从缓存中获取，如果不存在对转化类。
	 */
	private DataTraceNode getDataTraceNode(IDNumberTreeNode node) {
		// The cache key concatenates the dimension number and the id. A root node gets a null
		// parent id.
		return ThreadCache.get(node.getDimNumber() + node.getId(),
				() -> new DataTraceNode(node.getId(), node.getModelNumber(), node.getNumber(),
						node.getParent() == null ? null : node.getParent().getId(), node.isLeaf(),
						node.getStorageType(), node.getDimNumber()));
	}
	
	/**
	 * 获取转化的节点，先从MemberReader中获取。
	 */
	private IDNumberTreeNode getIDNumberTreeNode(DataTraceNode node) {
		return MemberReader.findMemberById(getModelId(),
				MemberReader.getEntityNumberByDim(node.getModelNum(), node.getDimNumber()), node.getId());
	}
	/**
	 * 是否是录入审计调整期间。
	 */
	private boolean checkAdjustAuditTrail(String at) {
		String modelNumber = getModelNumber();
		// Uses two cache layers. The thread cache is keyed by model and audit trail, and the page
		// cache holds the serialized set across requests. The database is queried only when the
		// page cache is empty.
		return ThreadCache.get(modelNumber + "|" + at, () -> {
			String cache = getPageCache().get("adjustAuditCache");
			Set<String> audits = new HashSet<>(16);
			if (StringUtils.isEmpty(cache)) {
				DynamicObjectCollection cols = QueryServiceHelper.query(SysDimensionEnum.AuditTrail.getMemberTreemodel(),
						"number,datasource", new QFBuilder("model", "=", getModelId()).toArray());
				for (DynamicObject col : cols) {
					String source = col.getString("datasource");
					// Only audit trail members whose datasource is Entry count as adjustment
					// input.
					if (DimDataSourceEnum.Entry.getIndex().equals(source)) {
						audits.add(col.getString("number"));
					}
				}
				getPageCache().put("adjustAuditCache", toByteSerialized(audits));
			} else {
				audits = (Set<String>) deSerializedBytes(cache);
			}
			return audits.contains(at);
		});
	}
	
	/**
	 * 根据当前场景、年份、期间过滤下级节点。
	 */
	private List<IDNumberTreeNode> getValidChildNodeList(DataTraceNode entityNode){
		return ThreadCache.get("getValidChildNodeList：" + entityNode.getId(),() -> {
			long scenarioId = getPageDimId(SysDimensionEnum.Scenario.getNumber());
			long yearId = getPageDimId(SysDimensionEnum.Year.getNumber());
			long periodId = getPageDimId(SysDimensionEnum.Period.getNumber());
			List<IDNumberTreeNode> idNodeChildrenList = entityNode.getIDNodeChildrenList();
			// Filtering by merge structure needs scenario, year and period all non-zero. Otherwise
			// every child is returned unfiltered.
			if (scenarioId != 0l && yearId != 0l && periodId != 0l) {
				FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(getModelId(), scenarioId, yearId, periodId);
				List<Long> orgIds = idNodeChildrenList.stream().map(IDNumberTreeNode::getId).collect(Collectors.toList());
				Map<Long, String> afterVersion = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(filterOrgStructParam, orgIds);
				// Keeps the original child order.
				return idNodeChildrenList.stream().filter(node -> afterVersion.containsKey(node.getId())).collect(Collectors.toList());
			}
			return idNodeChildrenList;
		});
		
	}
	
}
