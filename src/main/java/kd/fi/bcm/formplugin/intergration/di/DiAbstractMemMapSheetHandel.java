/*
 * Loads the member and combination mapping rows of one dimension mapping into a server-side
 * SpreadManager model and the client grid, optionally placing rows inherited from another scheme
 * ahead of the mapping's own rows. Each cell edit is handled according to the sign of its column
 * header. On save, changed rows become bcm_isgroupmap records, all written in one transaction
 * together with deletions and sequence shifts. Header cells sit in row 1 and are tagged with an
 * entitysign user object, and data starts at row 2. The column-0 cell of each data row holds the
 * record id, sequence and change flags. After every change the model is cached back on the plugin,
 * so later requests see the same state.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.business.integration.mapping.MemAndComVO.Node;
import kd.fi.bcm.business.integration.mapping.MemAndComVO.VOEnum;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.integration.ComputeOprtEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.intergration.membermap.handel.AbstractMemMapSheetHandel;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetCellStyleMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetWorkbookOptions;

/**
 * Subclasses supply the header layout and the save checks, and the rest of this class works off
 * the column signs they place in row 1. The sign maps are rebuilt at the start of each save
 * because the sheet's columns can change between builds.
 */
public abstract class DiAbstractMemMapSheetHandel {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractMemMapSheetHandel.class);
    protected static final String TREEVIEW = "treeviewap";
    /**
     * Ranks for each source scope kind, returned as level by analysisScope: an exact number is
     * 1000, the positive forms come next, the negated forms follow, and a bare * is 9000.
     */
    protected static final int EQUAL_LEVEL = 1000;
    protected static final int IN_LEVEL = 2000;
    protected static final int BETWEEN_LEVEL = 3000;
    protected static final int LIKE_LEVEL = 4000;
    protected static final int NOTEQUAL_LEVEL = 5000;
    protected static final int NOTIN_LEVEL = 6000;
    protected static final int NOTBETWEEN_LEVEL = 7000;
    protected static final int NOTLIKE_LEVEL = 8000;
    protected static final int STAR_LEVEL = 9000;
    private static final int STEP = 100;
    protected static final int CHANGESIGN_INDEX = 0;
    protected static final String ALL = "*";
    protected DIMemberMappingPlugin plugin;
    protected String spreadKey;
    /**
     * Server-side copy of the workbook. buildSpread swaps in a fresh instance, and the model is
     * cached back on the plugin after every change.
     */
    protected SpreadManager sm;
    protected MemAndComVO vo;
    /**
     * Sign-to-column maps for source, target and other (non-dimension) columns. initSignColMap
     * fills them from header row 1, and they stay null until first needed.
     */
    protected Map<String, Integer> srcSignColIndex;
    protected Map<String, Integer> targetSignColIndex;
    protected Map<String, Integer> otherSignColIndex;
    /**
     * Column-to-sign cache filled by getSignByCol. A column without a header is stored with a null
     * value, so it is scanned only once.
     */
    protected Map<Integer, String> colSignIndex;
    /**
     * Row and column counts of the empty grid sent to the client.
     */
    protected int maxrow;
    protected int maxcol;
    /**
     * Width passed to lockCell and setStyle when rebuildData greys out inherited rows.
     */
    protected int realcol;

    /**
     * Must put the header cells, tagged with entitysign user objects, into row 1 of the model,
     * because initSignColMap reads only that row and rebuildData writes below it.
     */
    protected abstract void buildSheet();

    /**
     * Overridable hooks for the fields loaded per mapping row, the entity type and the extra row
     * filter. The same three are used for the mapping's own rows and for inherited rows.
     */
    protected String getSelectFiled(){
      return  IntegrationUtil.getSelectField(false);
    };

    protected String getDynamicObjectType(){
        return "bcm_isgroupmap";
    };

    protected QFilter getRebuildDataFilter(){
        return new QFilter("srctype","=","1");
    };

    /**
     * Validates the sheet before anything is collected and may fill maxOrderMap, which fillData
     * then reads. A KDBizException thrown here is shown as a tip by actionSave, and nothing is
     * saved.
     */
    protected abstract void checkBeforeSave(Map<String, Integer> maxOrderMap);

    /**
     * Runs after checkBeforeSave with the same maxOrderMap and before rows are collected, so any
     * value it writes into cells ends up in the saved records.
     */
    protected abstract void fillData(Map<String, Integer> maxOrderMap);

    /**
     * When true, rebuildData writes level, and order when showOrder is also true, into the first
     * columns ahead of the target block.
     */
    protected abstract boolean showLevel();

    protected abstract boolean showOrder();

    /**
     * Takes the spread key, manager and mapping VO from the plugin. maxcol allows a number column
     * and a name column for each source and target property plus 10 spare, so 2 source and 1
     * target properties give 16. The VO needs at least one target property, since initMaxRow reads
     * the first one.
     */
    public DiAbstractMemMapSheetHandel(DIMemberMappingPlugin plugin) {
        this.plugin = plugin;
        this.spreadKey = plugin.getSpreadKey();
        this.sm = plugin.getSpreadManager();
        this.vo = plugin.getMemAndComVO();
        int num = this.vo.getSourcePro().size() + this.vo.getTargetPro().size();
        this.maxcol = num * 2 + 10;
        this.initMaxRow();
    }

    /**
     * Starts at 2000 rows and raises the count to 10000 when the first target property's entity is
     * the intercompany, my-company or entity dimension.
     */
    private void initMaxRow() {
        this.maxrow = 2000;
        String entity = this.vo.getTargetPro().get(0).getEntityName();
        if (DimEntityNumEnum.INTERCOMPANY.getEntityNum().equals(entity) || DimEntityNumEnum.MYCOMPANY.getEntityNum().equals(entity) || DimEntityNumEnum.ENTITY.getEntityNum().equals(entity)) {
            this.maxrow = 10000;
        }

    }

    /**
     * Sends an empty grid to the client and replaces the server model with a new SpreadManager
     * before rebuildData fills both, so cells from an earlier build do not carry over. The
     * workbook options then allow paste to extend the range, drop Excel styles on paste and set
     * drag fill type 0, and the model is cached last.
     */
    public void buildSpread() {
        log.startWatch();
        log.warn("DiAbstractMemMapSheetHandel: queryDimmapping");
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.plugin.getClientViewProxy(), this.plugin.getSpreadKey(), this.getEmptyJson(this.maxrow, this.maxcol));
        log.warn("DiAbstractMemMapSheetHandel: else");
        this.sm = new SpreadManager(ResManager.loadKDString("集成成员及组合映射", "AbstractMemMapSheetHandel_0", "fi-bcm-formplugin", new Object[0]), null);
        this.rebuildData();
        SpreadClientInvoker.invokeSetWorkbookOptions(this.plugin.getClientViewProxy(), this.plugin.getSpreadKey(), MapInitHelper.ofMap(SetWorkbookOptions.allowExtendPasteRange.k(), true));
        SpreadClientInvoker.invokeSetWorkbookOptions(this.plugin.getClientViewProxy(), this.plugin.getSpreadKey(), MapInitHelper.ofMap(SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
        SpreadClientInvoker.invokeSetWorkbookOptions(this.plugin.getClientViewProxy(), this.plugin.getSpreadKey(), MapInitHelper.ofMap(SetWorkbookOptions.defaultDragFillType.k(), 0));
        this.plugin.cacheSpreadModel(this.sm);
        log.infoEnd("DiAbstractMemMapSheetHandel: end");
    }

    /**
     * Resets only the client grid; the server model in sm keeps its cells.
     */
    public void clearSpread() {
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.plugin.getClientViewProxy(), this.plugin.getSpreadKey(), this.getEmptyJson(this.maxrow, this.maxcol));
    }

    /**
     * Handles a batch of client edits. The default update is cancelled so the server decides what
     * each cell shows. Every posted entry carries r, c and v; a null v is treated as an empty
     * string and any other value is trimmed. Each cell is flagged as changed before it is handled
     * by its column kind. Source columns keep the raw text because it is parsed only at save time.
     */
    public void beforeUpdateMulValue(NotifyEvent event) {
        event.setCancel(true);
        SpreadPostDataInfo data = (SpreadPostDataInfo)event.getParam();
        List<LinkedHashMap<String, Object>> value = data.getValues();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.plugin.getClientViewProxy(), this.spreadKey);
        // Batch mode queues every client update in this invoker until startToInvoke sends them
        // together.
        invoker.setBatch(true);
        Iterator iterator = value.iterator();

        while(iterator.hasNext()) {
            LinkedHashMap<String, Object> map = (LinkedHashMap)iterator.next();
            Cell cell = this.getSheet().getCell(((Integer)map.get("r")).intValue(), ((Integer)map.get("c")).intValue());
            String sign = this.getSignByCol((Integer)map.get("c"));
            String valueString = map.get("v") == null ? "" : map.get("v").toString().trim();
            this.setCellChange(cell);
            if (StringUtils.isNotEmpty(sign)) {
                if (this.isSrcSign(sign)) {
                    cell.setValue(valueString);
                } else if (this.isTargetSign(sign)) {
                    this.targetValueChange(invoker, cell, sign, valueString);
                } else if (this.isEnum(sign)) {
                    this.enumValueChange(invoker, cell, sign, valueString);
                } else {
                    this.commonValueChange(invoker, cell, sign, valueString);
                }

                // Runs for every signed column, so filling or clearing source and target cells
                // keeps order, operator and weight in step.
                this.updateOtherCol((Integer)map.get("r"), sign, valueString, invoker);
            } else {
                // Columns without a header sign just store the text.
                cell.setValue(valueString);
            }
        }

        // Sends the queued client updates, then caches the model so the next request sees these
        // edits.
        invoker.startToInvoke();
        this.plugin.cacheSpreadModel(this.sm);
    }

    /**
     * Flags a single-cell update as a change only when its column has a header sign; cells in
     * unsigned columns stay unflagged.
     */
    public void afterUpdataValue(EventObject e) {
        Cell cell = (Cell)e.getSource();
        Cell head = this.getHeader(cell.getCol());
        if (head != null) {
            this.setCellChange(cell);
        }

    }

    /**
     * Builds the headers, loads the rows and writes them from row 2 down. When showfather is
     * ticked, inherited rows come before the mapping's own rows, which are ordered by dseq. If the
     * rows exceed maxrow, extra rows are inserted near the end: 2050 rows with maxrow 2000 add 60.
     * The column-0 cell of each row keeps the record id and dseq, which later drive saving and
     * sequencing.
     */
    private void rebuildData() {
        this.buildSheet();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.plugin.getClientViewProxy(), this.spreadKey);
        invoker.setBatch(true);
        String selectFiled = this.getSelectFiled();
        List<DynamicObject> doc = new ArrayList(16);
        Boolean showfather = (Boolean)this.getView().getModel().getValue("showfather");
        if (showfather) {
            doc = this.getInheritDim(this.vo.getDimMapId());
        }

        DynamicObject[] docSelf = BusinessDataServiceHelper.load(this.getDynamicObjectType(), selectFiled, new QFilter[]{(new QFilter("dimmapid", "=", this.vo.getDimMapId())).and(this.getRebuildDataFilter())}, "dseq");
        doc.addAll(Arrays.asList(docSelf));
        if (doc != null && doc.size() > this.maxrow) {
            this.insertRowFromInxdex(this.maxrow - 1, doc.size() - this.maxrow + 10);
        }

        int row = 2;
        log.warn("AbstractMemMapSheetHandel: rebuilddata start");
        Map<Long, Integer> tarDimIndex = new HashMap(16);
        Map<Long, Integer> srcDimIndex = new HashMap(16);
        // Links each target and source dimension id to its number column; the name column is
        // always the one after it.
        this.buildIndexMapById(tarDimIndex, srcDimIndex);
        if (doc != null && doc.size() > 0) {
            for(Iterator docIterator = doc.iterator(); docIterator.hasNext(); ++row) {
                DynamicObject obj = (DynamicObject)docIterator.next();
                Cell cell = this.getSheet().getCell(row, 0);
                // Rows carrying an id count as stored records at save time, and seq is the base
                // that dealSeq shifts.
                cell.setUserObject("id", obj.get("id"));
                cell.setUserObject("seq", obj.get("dseq"));
                this.rebuildData(row, obj, invoker, tarDimIndex, srcDimIndex);
            }
        }

        log.warn("AbstractMemMapSheetHandel: rebuilddata end");
        // inherited rows come first and are locked and greyed out
        if (doc.size() > 0) {
            // Number of inherited rows, kept in the page cache for later requests. It is zero when
            // only own rows exist.
            int fatherrow = doc.size() - docSelf.length;
            this.getView().getPageCache().put("fatherrow", fatherrow + "");
            invoker.lockCell(2, 0, fatherrow, this.realcol);
            invoker.setStyle(2, 0, fatherrow, this.realcol, this.getStyleMap(false));
        } else {
            this.getView().getPageCache().put("fatherrow", "0");
        }

        invoker.startToInvoke();
    }

    /**
     * Returns the rows of the mappings this one inherits from, already re-pointed at the current
     * mapping. The current mapping must exist, because the first loaded record is read directly.
     * Without an inheritance scheme (null or 0) the list is empty. Otherwise the part of the
     * mapping number before the first '-' selects candidates in that scheme (number A-B looks for
     * A-%), ordered by mappedtype then priority and narrowed by DIIntegrationUtil.filterScheme.
     */
    private List<DynamicObject> getInheritDim(long dimMapId) {
        List<DynamicObject> res = new ArrayList(16);
        DynamicObject[] dyna = BusinessDataServiceHelper.load("bcm_isdimmap", "id,inheritancescheme.id, number, isdimmapsrcentry.srcdimension", new QFilter[]{new QFilter("id", "=", dimMapId)});
        Long inheritSchemeId = dyna[0].getLong("inheritancescheme.id");
        if (inheritSchemeId != null && inheritSchemeId != 0L) {
            String number = dyna[0].getString("number");
            String[] split = number.split("-");
            QFilter schemeQf = new QFilter("scheme", "=", inheritSchemeId);
            QFilter numberQf = new QFilter("number", "like", split[0] + "-%");
            DynamicObject[] dimMapping = BusinessDataServiceHelper.load("bcm_isdimmap", "id, number, isdimmapsrcentry.srcdimension", new QFilter[]{schemeQf, numberQf}, "mappedtype,priority");
            List<DynamicObject> tempRes = DIIntegrationUtil.filterScheme(split, Arrays.asList(dimMapping));
            DynamicObjectCollection isdimmapsrcentry = dyna[0].getDynamicObjectCollection("isdimmapsrcentry");
            // The translation tables are built before any rows are loaded, so every inherited row
            // can be re-pointed as it arrives.
            Map<Long, Map<Long, Long>> dimIdMap = this.getDimIdMap(tempRes, isdimmapsrcentry);
            List<Long> ids = (List)tempRes.stream().map((e) -> {
                return e.getLong("id");
            }).collect(Collectors.toList());
            Iterator idIterator = ids.iterator();

            while(idIterator.hasNext()) {
                Long id = (Long)idIterator.next();
                // Inherited rows are loaded with the same fields, type and filter as own rows,
                // ordered by dseq within each mapping.
                DynamicObject[] doc = BusinessDataServiceHelper.load(this.getDynamicObjectType(), this.getSelectFiled(), new QFilter[]{(new QFilter("dimmapid", "=", id)).and(this.getRebuildDataFilter())}, "dseq");
                res.addAll(this.setDimInfo(doc, dimMapId, dimIdMap));
            }

            return res;
        } else {
            return res;
        }
    }

    // maps each inherited dimension mapping's source dimension ids to the current ones, matched by entry position
    private Map<Long, Map<Long, Long>> getDimIdMap(List<DynamicObject> tempRes, DynamicObjectCollection isdimmapsrcentry) {
        Map<Long, Map<Long, Long>> dimIdMap = new HashMap(16);
        Iterator iterator = tempRes.iterator();

        while(iterator.hasNext()) {
            DynamicObject obj = (DynamicObject)iterator.next();
            long id = obj.getLong("id");
            DynamicObjectCollection fatherSrcentry = obj.getDynamicObjectCollection("isdimmapsrcentry");
            Map<Long, Long> idMap = new HashMap(16);

            // Entries are paired by position, so the inherited mapping must list its source
            // dimensions in the same order as the current one and have no more of them.
            for(int i = 0; i < fatherSrcentry.size(); ++i) {
                idMap.put(fatherSrcentry.get(i).getLong("srcdimension.id"), isdimmapsrcentry.get(i).getLong("srcdimension.id"));
            }

            dimIdMap.put(id, idMap);
        }

        return dimIdMap;
    }

    /**
     * Changes each loaded row in place: dimmapid becomes the current mapping, and every source
     * entry's srcdimension is replaced using the table of the row's original mapping. The original
     * dimmapid is read first because it selects that table. A source dimension missing from the
     * table becomes null.
     */
    private Collection<? extends DynamicObject> setDimInfo(DynamicObject[] doc, long dimMapId, Map<Long, Map<Long, Long>> dimIdMap) {
        List<DynamicObject> res = new ArrayList(16);
        DynamicObject[] objects = doc;
        int length = doc.length;

        for(int i = 0; i < length; ++i) {
            DynamicObject object = objects[i];
            Long fatherDimId = object.getLong("dimmapid");
            object.set("dimmapid", dimMapId);
            DynamicObjectCollection isgroupsrcmapentry = object.getDynamicObjectCollection("isgroupsrcmapentry");
            Iterator srcIterator = isgroupsrcmapentry.iterator();

            while(srcIterator.hasNext()) {
                DynamicObject srcObj = (DynamicObject)srcIterator.next();
                srcObj.set("srcdimension", ((Map)dimIdMap.get(fatherDimId)).get(srcObj.getLong("srcdimension")));
            }

            res.add(object);
        }

        return res;
    }

    /**
     * Writes one record into a row, both to the model (marked unchanged) and to the client. Each
     * target entry puts its number in its dimension's column and its name in the next column.
     * Operator and weight follow the target block only when an Account target exists; the model
     * keeps the operator index while the client shows its symbol. Source entries are grouped by
     * dimension and shown as one scope expression per dimension.
     */
    protected void rebuildData(int row, DynamicObject rowData, SpreadEasyInvoker invoker, Map<Long, Integer> tarDimIndex, Map<Long, Integer> srcDimIndex) {
        int col = 0;
        String value;
        if (this.showLevel()) {
            value = rowData.getString("level");
            this.setValueUnChange(row, col, value);
            invoker.updataValue(row, col, value);
            ++col;
        }

        if (this.showOrder()) {
            value = rowData.getString("order");
            this.setValueUnChange(row, col, value);
            invoker.updataValue(row, col, value);
            ++col;
        }

        DynamicObjectCollection tars = rowData.getDynamicObjectCollection("isgrouptargmapentry");
        Iterator tarIterator = tars.iterator();

        Object c;
        while(tarIterator.hasNext()) {
            DynamicObject tar = (DynamicObject)tarIterator.next();
            long dimensionId = tar.getLong("tardimension");
            int index = tarDimIndex.get(dimensionId);
            String number = tar.getString("tarmembnumber");
            String name = tar.getString("tarmembname");
            this.setValueUnChange(row, index, number);
            invoker.updataValue(row, index, number);
            this.setValueUnChange(row, index + 1, name);
            invoker.updataValue(row, index + 1, name);
        }

        // Skips the number and name columns of every target property, so 3 targets move col on by
        // 6.
        col += this.vo.getTargetPro().size() * 2;
        if (this.showComputeOprt()) {
            value = rowData.getString("computeoprt");
            c = ComputeOprtEnum.getEnumByid(value);
            if (c != null) {
                // An unknown operator id leaves the cell empty, but col still advances to the
                // weight column.
                this.setValueUnChange(row, col, ((ComputeOprtEnum)c).getIndex());
                invoker.updataValue(row, col, ((ComputeOprtEnum)c).getSymbol());
            }

            ++col;
            value = rowData.getString("weight");
            this.setValueUnChange(row, col, value);
            invoker.updataValue(row, col, value);
        }

        DynamicObjectCollection srcs = rowData.getDynamicObjectCollection("isgroupsrcmapentry");
        Map<Long, List<DynamicObject>> srcMap = new HashMap(16);
        Iterator srcIterator = srcs.iterator();

        while(srcIterator.hasNext()) {
            c = (DynamicObject)srcIterator.next();
            long dimensionId = ((DynamicObject)c).getLong("srcdimension");
            srcMap.computeIfAbsent(dimensionId, (l) -> {
                return new ArrayList();
            });
            List<DynamicObject> members = (List)srcMap.get(dimensionId);
            members.add((DynamicObject)c);
        }

        // The number cell holds the whole expression from getSrcNumber, and the name comes from
        // the group's first entry.
        srcMap.forEach((dimId, v) -> {
            if (!v.isEmpty()) {
                int index = srcDimIndex.get(dimId);
                String number = this.getSrcNumber(v);
                this.setValueUnChange(row, index, number);
                invoker.updataValue(row, index, number);
                String name = v.get(0).getString("srcmembname");
                this.setValueUnChange(row, index + 1, name);
                invoker.updataValue(row, index + 1, name);
            }
        });
    }

    /**
     * Rebuilds the text that analysisScope parses, using the scope of the first entry. EQUALS
     * returns that entry's number alone. Other scopes join all numbers with commas inside a
     * prefix: INCLUDE with A01 and A02 gives in(A01,A02), and RANGE with A01 and A09 gives
     * between(A01,A09).
     */
    private String getSrcNumber(List<DynamicObject> members) {
        int scope = members.get(0).getInt("scope");
        StringBuilder sb = new StringBuilder();
        switch(MapScopeEnum.getEnumByindex(scope)) {
            case EQUALS:
                return members.get(0).getString("srcmembnumber");
            case RANGE:
                sb.append("between(");
                break;
            case LIKE:
                sb.append("like(");
                break;
            case INCLUDE:
                sb.append("in(");
                break;
            case NOT_EQUALS:
                sb.append("notequal(");
                break;
            case NOT_RANGE:
                sb.append("notbetween(");
                break;
            case NOT_LIKE:
                sb.append("notlike(");
                break;
            case NOT_INCLUDE:
                sb.append("notin(");
        }

        members.forEach((m) -> {
            sb.append(m.getString("srcmembnumber")).append(",");
        });
        // Drops the trailing comma left by the loop.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Linear search of the target properties by id; returns null when none matches.
     */
    protected Node getEntityByTar(long id) {
        Iterator iterator = this.vo.getTargetPro().iterator();

        Node n;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            n = (Node)iterator.next();
        } while(n.getId() != id);

        return n;
    }

    /**
     * Rebuilds the sign maps, then links each dimension id to a column by comparing the dimension
     * number with the part after '!' in each sign. Target numbers come from MemberReader and
     * source numbers from the cached bcm_isbaseentlist record. If several signs share a number,
     * the one visited later wins.
     */
    private void buildIndexMapById(Map<Long, Integer> tarDimIndex, Map<Long, Integer> srcDimIndex) {
        this.initSignColMap();
        this.vo.getTargetPro().forEach((node) -> {
            long dimId = node.getId();
            String dimNum = MemberReader.getDimensionNumById(dimId);
            this.targetSignColIndex.forEach((k, v) -> {
                String num = this.getDimNumberByKey(k);
                if (dimNum.equals(num)) {
                    tarDimIndex.put(dimId, v);
                }

            });
        });
        this.vo.getSourcePro().forEach((node) -> {
            long dimId = node.getId();
            String dimNum = BusinessDataServiceHelper.loadSingleFromCache(dimId, "bcm_isbaseentlist").getString("number");
            this.srcSignColIndex.forEach((k, v) -> {
                String num = this.getDimNumberByKey(k);
                if (dimNum.equals(num)) {
                    srcDimIndex.put(dimId, v);
                }

            });
        });
    }

    /**
     * Performs num single-row inserts at the same index in the server model, then lets the plugin
     * apply the same change. Row 1999 with num 60 pushes the rows from 1999 down by 60.
     */
    public void insertRowFromInxdex(int row, int num) {
        List<Integer> insertdata = new ArrayList(num);

        for(int i = 0; i < num; ++i) {
            insertdata.add(row);
        }

        AskExcuteInfo excuteinfo = new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
        excuteinfo.setCon(true);
        SpreadDataModel.adjustSheet(excuteinfo, this.sm);
        this.plugin.updateRowAndCol(excuteinfo);
    }

    private DynamicObject getJsonObject(boolean isnew) {
        QFilter qf = new QFilter("dimmapid", "=", this.vo.getDimMapId());
        if (this.vo.getType() == VOEnum.C3) {
            qf.and(new QFilter("type", "=", "2"));
        } else {
            qf.and(new QFilter("type", "<>", "2"));
        }

        DynamicObject obj = BusinessDataServiceHelper.loadSingle("bcm_ismapjson", "spreadjson,data", new QFilter[]{qf});
        if (obj == null && isnew) {
            obj = BusinessDataServiceHelper.newDynamicObject("bcm_ismapjson");
            obj.set("dimmapid", this.vo.getDimMapId());
            if (this.vo.getType() == VOEnum.C3) {
                obj.set("type", "2");
            } else {
                obj.set("type", "1");
            }
        }

        return obj;
    }

    /**
     * All handling works on the first sheet of the workbook.
     */
    protected Sheet getSheet() {
        return this.sm.getBook().getSheet(0);
    }

    /**
     * True when every column with a header sign is empty in this row; unsigned columns are
     * ignored. At save this tells cleared rows apart from filled ones.
     */
    protected boolean isAllNone(int row) {
        for(int col = 0; col < this.getSheet().getMaxColumnCount(); ++col) {
            String sign = this.getSignByCol(col);
            if (sign != null) {
                Cell cell = this.getSheet().getCell(row, col);
                if (!this.cellIsNull(cell)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Like isAllNone, but looks only at source and target columns, so order, operator and weight
     * do not count.
     */
    protected boolean srcTargetAllNone(int row) {
        for(int col = 0; col < this.getSheet().getMaxColumnCount(); ++col) {
            String sign = this.getSignByCol(col);
            if (sign != null && (this.isSrcSign(sign) || this.isTargetSign(sign))) {
                Cell cell = this.getSheet().getCell(row, col);
                if (!this.cellIsNull(cell)) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Sorts data rows from row 2 by state. Unflagged rows with content only join cells so their
     * sequence is recomputed. Flagged rows: empty without id are dropped. Empty with id lose the
     * id, so saveData deletes them. New content gets a generated id, scheme, mapping and stamps
     * and is marked isnew. Existing content is queued for update. Returns new records by id and
     * updated records. cells stays in row order, which dealSeq needs.
     */
    public Pair<Map<Long, DynamicObject>, List<DynamicObject>> collectDynamicObjects(List<Cell> cells) {
        List<DynamicObject> updateRow = new ArrayList();
        Map<Integer, Object> editids = new HashMap();
        Map<Long, DynamicObject> insertRow = new HashMap(16);
        // Scheme id of the mapping, written into every new record.
        DynamicObject sc = BusinessDataServiceHelper.loadSingleFromCache("bcm_isdimmap", "scheme.id", new QFilter[]{new QFilter("id", "=", this.vo.getDimMapId())});
        long scheme = sc.getLong("scheme.id");

        for(int row = 2; row < this.getSheet().getMaxRowCount(); ++row) {
            Cell cell = this.getSheet().getCell(row, 0);
            boolean isAllNone = this.isAllNone(row);
            if (cell.getUserObject("ischange") == null) {
                if (!isAllNone) {
                    cells.add(cell);
                }
            } else {
                Object id = cell.getUserObject("id");
                if (id == null) {
                    if (isAllNone) {
                        cell.removeUserObject("ischange");
                        continue;
                    }

                    DynamicObject object = this.packDynamicObject(row);
                    id = GlobalIdUtil.genGlobalLongId();
                    object.set("schemeid", scheme);
                    object.set("dimmapid", this.vo.getDimMapId());
                    object.set("id", id);
                    this.setCreateTimeAndUser(object);
                    this.setModifyTimeAndUser(object);
                    insertRow.put((Long)id, object);
                    // The generated id stays on the row, so a later save treats the row as stored.
                    // isnew tells dealSeq to give it a fresh sequence.
                    cell.setUserObject("id", id);
                    cell.setUserObject("isnew", true);
                } else {
                    if (isAllNone) {
                        cell.removeUserObject("id");
                        cell.removeUserObject("ischange");
                        continue;
                    }

                    editids.put(row, id);
                }

                cell.removeUserObject("ischange");
                cells.add(cell);
            }
        }

        if (editids.size() > 0) {
            // Loads all edited records in one call. Each is then refilled from its row and stamped
            // with modifier and time.
            DynamicObject[] docs = BusinessDataServiceHelper.load(editids.values().toArray(), BusinessDataServiceHelper.newDynamicObject(this.getDynamicObjectType()).getDynamicObjectType());
            Map<Object, DynamicObject> col = this.resultToMap(docs);
            Iterator entryIterator = editids.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Entry<Integer, Object> v = (Entry)entryIterator.next();
                DynamicObject object = this.updateDynamicObject(v.getKey(), col.get(v.getValue()));
                this.setModifyTimeAndUser(object);
                updateRow.add(object);
            }
        }

        return Pair.onePair(insertRow, updateRow);
    }

    /**
     * Indexes loaded records by id so each edited row can find its record.
     */
    private Map<Object, DynamicObject> resultToMap(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new HashMap(16);
        DynamicObject[] array = objects;
        int length = objects.length;

        for(int i = 0; i < length; ++i) {
            DynamicObject ob = array[i];
            map.put(ob.get("id"), ob);
        }

        return map;
    }

    /**
     * Stamps the current user and server time. New records get both creator and modifier stamps;
     * edited ones get only the modifier stamps.
     */
    protected void setCreateTimeAndUser(DynamicObject object) {
        object.set("creator", RequestContext.get().getUserId());
        object.set("createtime", TimeServiceHelper.now());
    }


    protected void setModifyTimeAndUser(DynamicObject object) {
        object.set("modifier", RequestContext.get().getUserId());
        object.set("modifytime", TimeServiceHelper.now());
    }

    /**
     * Minimal workbook JSON with one sheet of the given size; sending it wipes the client grid.
     */
    protected String getEmptyJson(int maxrow, int maxcol) {
        return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\"" + maxrow + "\",\"columnCount\":\"" + maxcol + "\"}}}";
    }

    /**
     * Grey background with both alignments set to 1. setFrame adds a thin black border entry under
     * bl.
     */
    protected Map<String, Object> getStyleMap(boolean setFrame) {
        Map<String, Object> styleMap = new HashMap();
        styleMap.put(SetCellStyleMethod.BACKCOLOR.k(), "#b2b2b2");
        if (setFrame) {
            Map<String, Object> styleMap0 = new HashMap();
            styleMap0.put("bls", new String[]{"thin"});
            styleMap0.put("blc", new String[]{"#000000"});
            styleMap.put("bl", styleMap0);
        }

        styleMap.put(SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
        styleMap.put(SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
        return styleMap;
    }

    /**
     * Id of the isscheme reference on the scheme chosen in the form, or null when the scheme has
     * none.
     */
    protected Object getSSid() {
        DynamicObject scheme = (DynamicObject)this.plugin.getView().getModel().getValue("scheme");
        DynamicObject oriSys = scheme.getDynamicObject("isscheme");
        return oriSys == null ? null : oriSys.get("id");
    }

    /**
     * Writes a value loaded from storage and clears the cell's change flag, so the value is not
     * treated as a user edit.
     */
    protected void setValueUnChange(int row, int col, Object value) {
        Cell cell = this.getSheet().getCell(row, col);
        cell.setValue(value);
        cell.setChangeVal(false);
    }

    public final IFormView getView() {
        return this.plugin.getView();
    }

    protected boolean isEnum(String sign) {
        return sign.startsWith("_enum_");
    }

    /**
     * Only the computeoprt enum is handled: the typed symbol is looked up, the client shows the
     * symbol and the model stores the enum index. An unknown symbol, or any other enum sign,
     * clears both.
     */
    protected void enumValueChange(SpreadEasyInvoker invoker, Cell cell, String sign, String value) {
        String index = null;
        String name = null;
        if ("_enum_computeoprt".equals(sign)) {
            ComputeOprtEnum c = ComputeOprtEnum.getEnumBySymbol(value);
            if (c != null) {
                index = c.getIndex();
                name = c.getSymbol();
            }
        }

        invoker.updataValue(cell.getRow(), cell.getCol(), name);
        cell.setValue(index);
    }

    /**
     * Target values must be members of the model's dimension named after '!' in the sign. Special
     * values are upper-cased and written to both the number and name cells. A member that is found
     * keeps its number and gets its name in the next column. Otherwise both client cells are
     * cleared, and a tip is shown if something was typed.
     */
    protected void targetValueChange(SpreadEasyInvoker invoker, Cell cell, String sign, String value) {
        String dimNumber = this.getDimNumberByKey(sign);
        if (this.isSpecialNumber(value, dimNumber)) {
            cell.setValue(value.toUpperCase(Locale.ENGLISH));
            this.getSheet().getCell(cell.getRow(), cell.getCol() + 1).setValue(value.toUpperCase(Locale.ENGLISH).trim());
            invoker.updataValue(cell.getRow(), cell.getCol() + 1, value.toUpperCase(Locale.ENGLISH).trim());
            invoker.updataValue(cell.getRow(), cell.getCol(), value.toUpperCase(Locale.ENGLISH).trim());
        } else {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(this.plugin.getModelNumber(), dimNumber, value);
            if (!IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
                cell.setValue(value);
                invoker.updataValue(cell.getRow(), cell.getCol(), value);
                this.getSheet().getCell(cell.getRow(), cell.getCol() + 1).setValue(node.getName());
                invoker.updataValue(cell.getRow(), cell.getCol() + 1, node.getName());
            } else {
                cell.setValue((Object)null);
                invoker.updataValue(cell.getRow(), cell.getCol(), (Object)null);
                invoker.updataValue(cell.getRow(), cell.getCol() + 1, (Object)null);
                if (StringUtils.isNotEmpty(value)) {
                    this.plugin.getView().showTipNotification(ResManager.loadKDString("录入的目标系统成员在当前体系维度中不存在，已清除。", "SingleMemMapSheetHandel_21", "fi-bcm-formplugin", new Object[0]));
                }
            }
        }

    }

    /**
     * Accepts *, IGNORE in any case, and $ECur only when the dimension is MyCompany.
     */
    protected boolean isSpecialNumber(String value, String dimNumber) {
        return "*".equals(value) || "IGNORE".equalsIgnoreCase(value) || "$ECur".equals(value) && "MyCompany".equals(dimNumber);
    }

    /**
     * An empty value clears the cell. Non-empty values are checked and stored only for the order
     * and weight signs; for any other sign this method leaves the model cell as it was.
     */
    private void commonValueChange(SpreadEasyInvoker invoker, Cell cell, String sign, String value) {
        if (StringUtils.isEmpty(value)) {
            cell.setValue((Object)null);
            invoker.updataValue(cell.getRow(), cell.getCol(), (Object)null);
        } else {
            int order;
            // Order must parse as a positive int, so 0, -2 and 3.5 all clear the cell and show a
            // tip. A valid order is stored as an Integer, and the client keeps what was typed.
            if ("order".equals(sign)) {
                try {
                    order = Integer.parseInt(value);
                    if (order <= 0) {
                        cell.setValue((Object)null);
                        invoker.updataValue(cell.getRow(), cell.getCol(), (Object)null);
                        this.plugin.getView().showTipNotification(ResManager.loadKDString("执行顺序只能录入正整数。", "DiAbstractMemMapSheetHandel_5", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }

                    cell.setValue(order);
                } catch (Exception e) {
                    cell.setValue((Object)null);
                    invoker.updataValue(cell.getRow(), cell.getCol(), (Object)null);
                    this.plugin.getView().showTipNotification(ResManager.loadKDString("执行顺序只能录入正整数。", "DiAbstractMemMapSheetHandel_5", "fi-bcm-formplugin", new Object[0]));
                }
            } else if ("weight".equals(sign)) {
                try {
                    // A weight is cut to at most 23 characters of plain text and 10 decimals,
                    // truncating because rounding mode 1 is ROUND_DOWN, so 1.123456789012345
                    // becomes 1.1234567890. The model keeps a double and the client gets the plain
                    // string.
                    BigDecimal weight = new BigDecimal(value);
                    weight = weight.stripTrailingZeros();
                    if (weight.precision() > 23) {
                        weight = new BigDecimal(weight.toPlainString().substring(0, 23));
                    }

                    if (weight.scale() > 10) {
                        weight = weight.setScale(10, 1);
                    }

                    cell.setValue(weight.doubleValue());
                    invoker.updataValue(cell.getRow(), cell.getCol(), weight.toPlainString());
                } catch (Exception e) {
                    cell.setValue((Object)null);
                    invoker.updataValue(cell.getRow(), cell.getCol(), (Object)null);
                    this.plugin.getView().showTipNotification(ResManager.loadKDString("权重只能录入数值。", "DiAbstractMemMapSheetHandel_4", "fi-bcm-formplugin", new Object[0]));
                }
            }

        }
    }

    /**
     * Keeps a row's helper columns consistent after a source or target edit. When all source and
     * target cells are empty, order (if shown), operator and weight are cleared. Otherwise, with
     * an Account target, an empty operator becomes PLUS and an empty weight becomes 1.
     */
    protected void updateOtherCol(int row, String sign, String value, SpreadEasyInvoker invoker) {
        Cell weight;
        if (this.isSrcSign(sign) || this.isTargetSign(sign)) {
            if (this.showOrder() && this.srcTargetAllNone(row)) {
                weight = this.getSheet().getCell(row, this.getOtherColByEntity("order"));
                weight.setValue((Object)null);
                invoker.updataValue(weight.getRow(), weight.getCol(), (Object)null);
            }

            if (this.showComputeOprt()) {
                Cell opp = this.getSheet().getCell(row, this.getOtherColByEntity("_enum_computeoprt"));
                weight = this.getSheet().getCell(row, this.getOtherColByEntity("weight"));
                if (this.srcTargetAllNone(row)) {
                    opp.setValue((Object)null);
                    invoker.updataValue(opp.getRow(), opp.getCol(), (Object)null);
                    weight.setValue((Object)null);
                    invoker.updataValue(weight.getRow(), weight.getCol(), (Object)null);
                } else {
                    if (opp.getValue() == null || StringUtils.isEmpty(opp.getValue().toString().trim())) {
                        opp.setValue(ComputeOprtEnum.PLUS.getIndex());
                        invoker.updataValue(opp.getRow(), opp.getCol(), ComputeOprtEnum.PLUS.getSymbol());
                    }

                    if (weight.getValue() == null || StringUtils.isEmpty(weight.getValue().toString().trim())) {
                        weight.setValue(1);
                        invoker.updataValue(weight.getRow(), weight.getCol(), 1);
                    }
                }
            }
        }

    }

    /**
     * entity!Account gives Account; a key without '!' is returned whole.
     */
    protected String getDimNumberByKey(String key) {
        return key.contains("!") ? key.split("!")[1] : key;
    }

    /**
     * Scans the column from row 1 downwards and returns the first cell tagged with entitysign, or
     * null. Row 0 is not checked.
     */
    protected Cell getHeader(int col) {
        int maxrow = this.getSheet().getMaxRowCount();

        for(int i = 1; i < maxrow; ++i) {
            Cell cell = this.getSheet().getCell(i, col);
            if (cell.getUserObject("entitysign") != null) {
                return cell;
            }
        }

        return null;
    }

    /**
     * Flags the cell, its row through the column-0 cell, and the sheet. collectDynamicObjects
     * reads the row flag at save time.
     */
    protected void setCellChange(Cell cell) {
        cell.setChangeVal(true);
        Cell seqCell = this.getSheet().getCell(cell.getRow(), 0);
        seqCell.setUserObject("ischange", true);
        this.getSheet().putUserObject("change", true);
    }

    /**
     * Saves in this order: rebuild the sign maps, run the subclass checks and fills, collect new,
     * edited and kept rows, reset model flags, compute sequences, then write everything in one
     * transaction. notDeleteId is taken after collecting because collecting removes the ids of
     * cleared rows. A KDBizException from the checks, scope validation or the database becomes a
     * tip, and the model is then not recached.
     */
    public void actionSave() {
        try{
            log.startWatch();
            Map<String, Integer> maxOrderMap = new HashMap(16);
            this.initSignColMap();
            this.checkBeforeSave(maxOrderMap);
            this.fillData(maxOrderMap);
            log.info("DiAbstractMemMapSheetHandel checkData " + this.plugin.getMemAndComVO().getDimMapId());
            List<Cell> cells = new ArrayList();
            Pair<Map<Long, DynamicObject>, List<DynamicObject>> datas = this.collectDynamicObjects(cells);
            List<Object> notDeleteId = this.collectNotDeleteids();
            this.simpleModel();
            if (this.getSheet().getUserObject() != null) {
                this.getSheet().getUserObject().remove("change");
            }

            Map<Integer, List<Object>> updateRowSeq = this.dealSeq(cells, (Map)datas.p1);
            log.info("DiAbstractMemMapSheetHandel collectData " + this.plugin.getMemAndComVO().getDimMapId());
            List<DynamicObject> need2Save = (List)datas.p2;
            // New and edited records are saved together in one call.
            need2Save.addAll(((Map)datas.p1).values());
            this.saveData(need2Save, notDeleteId, updateRowSeq);
            this.writeSaveSuccessLog();
            this.plugin.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractMemMapSheetHandel_2", "fi-bcm-formplugin", new Object[0]));
            this.plugin.cacheSpreadModel(this.sm);
            log.infoEnd("DiAbstractMemMapSheetHandel saveData " + this.plugin.getMemAndComVO().getDimMapId());
        }catch (KDBizException e){
            this.getView().showTipNotification(e.getMessage());
        }

    }

    /**
     * Ids from column 0 of every data row. Rows that lost their id while being collected are
     * absent here, so their stored records get deleted.
     */
    private List<Object> collectNotDeleteids() {
        List<Object> nodeleteid = new ArrayList();

        for(int row = 2; row < this.getSheet().getMaxRowCount(); ++row) {
            Cell cell = this.getSheet().getCell(row, 0);
            Object id = cell.getUserObject("id");
            if (id != null) {
                nodeleteid.add(id);
            }
        }

        return nodeleteid;
    }

    /**
     * Inside one required transaction: delete this mapping's stored rows whose ids are not on the
     * sheet, save new and edited records, then shift sequences. Types C1 and C2 limit the delete
     * to srctype 1, C3 to srctype 2, and other types to the mapping alone. Any failure marks the
     * transaction for rollback and is rethrown as a KDBizException with the same message. The
     * handle is closed in every case.
     */
    private void saveData(List<DynamicObject> need2Save, List<Object> notDeleteId, Map<Integer, List<Object>> updateRowSeq) {
        TXHandle tx = TX.required(this.getClass().getName());
        Throwable e = null;

        try {
            try {
                QFilter notid = new QFilter("id", "not in", notDeleteId);
                QFilter dimmap = new QFilter("dimmapid", "=", this.vo.getDimMapId());
                if (this.vo.getType() != VOEnum.C1 && this.vo.getType() != VOEnum.C2) {
                    if (this.vo.getType() == VOEnum.C3) {
                        dimmap.and(new QFilter("srctype", "=", "2"));
                    }
                } else {
                    dimmap.and(new QFilter("srctype", "=", "1"));
                }

                DeleteServiceHelper.delete(this.getDynamicObjectType(), new QFilter[]{notid, dimmap});
                SaveServiceHelper.save(need2Save.toArray(new DynamicObject[0]));
                // The sequence shift runs after the save and inside the same transaction, so it
                // rolls back with it.
                this.updateSeq(updateRowSeq);
            } catch (Throwable e1) {
                tx.markRollback();
                throw new KDBizException(e1.getMessage());
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (tx != null) {
                if (e != null) {
                    try {
                        tx.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    tx.close();
                }
            }

        }

    }

    /**
     * Clears change flags and KEY_DIM_FLAG on every row whose column-0 cell has neither ischange
     * nor entitysign. By save time collectDynamicObjects has already removed the ischange flags
     * from the data rows, so all of those rows are reset.
     */
    protected void simpleModel() {
        for(int row = 0; row < this.getSheet().getMaxRowCount(); ++row) {
            Cell seqCell = this.getSheet().getCell(row, 0);
            if (seqCell.getUserObject("ischange") == null && seqCell.getUserObject("entitysign") == null) {
                for(int col = 0; col < this.getSheet().getMaxColumnCount(); ++col) {
                    Cell cell = this.getSheet().getCell(row, col);
                    cell.removeUserObject("KEY_DIM_FLAG");
                    cell.setChangeVal(false);
                }
            }
        }

    }

    // new rows take the sequence after the previous row; existing rows below them are shifted by the number of rows inserted so far
    protected Map<Integer, List<Object>> dealSeq(List<Cell> cells, Map<Long, DynamicObject> insertRow) {
        // Example: an existing row with seq 1 keeps 1, a following new row gets 2, and an existing
        // row with seq 2 after it becomes 2+1=3, with its id listed under shift 1 for updateSeq.
        int insertRowNum = 0;
        int preSeq = 0;
        Map<Integer, List<Object>> updateRowSeq = new HashMap(16);
        Iterator cellIterator = cells.iterator();

        while(cellIterator.hasNext()) {
            Cell cell = (Cell)cellIterator.next();
            Long id = (Long)cell.getUserObject("id");
            int seq;
            // isnew is removed below, so a row counts as new only in the save that created it.
            if ((Boolean)cell.getUserObject("isnew", false)) {
                seq = preSeq + 1;
                DynamicObject row = insertRow.get(id);
                if (row != null) {
                    row.set("dseq", seq);
                }

                ++insertRowNum;
                preSeq = seq;
            } else {
                if (insertRowNum != 0) {
                    updateRowSeq.computeIfAbsent(insertRowNum, (l) -> {
                        return new ArrayList();
                    });
                    List<Object> ids = (List)updateRowSeq.get(insertRowNum);
                    ids.add(id);
                }

                seq = (Integer)cell.getUserObject("seq") + insertRowNum;
                preSeq = seq;
            }

            cell.removeUserObject("isnew");
            cell.setUserObject("seq", seq);
        }

        return updateRowSeq;
    }

    /**
     * Runs one UPDATE per shift amount, adding that amount to fseq for every listed id, so
     * {1:[a,b], 2:[c]} runs two statements.
     */
    private void updateSeq(Map<Integer, List<Object>> updateRowSeq) {
        updateRowSeq.forEach((k, v) -> {
            SqlBuilder sql = new SqlBuilder();
            sql.append("update t_bcm_isgroupmap set fseq = fseq + ? where", new Object[]{k});
            sql.appendIn("fid", v);
            DB.execute(BCMConstant.DBROUTE, sql);
        });
    }

    /**
     * Recomputes every row of the mapping from level and order so that level dominates: level 2000
     * with order 3 gives 20000003.
     */
    public void resetSeq() {
        SqlBuilder sql = new SqlBuilder();
        sql.append("update t_bcm_isgroupmap set fseq = flevel * 10000 + forder where fdimmapid = ?", new Object[]{this.vo.getDimMapId()});
        DB.execute(BCMConstant.DBROUTE, sql);
    }

    protected void writeSaveSuccessLog() {
        DynamicObject scheme = (DynamicObject)this.plugin.getView().getModel().getValue("scheme");
        String.format(ResManager.loadKDString("集成方案%s", "AbstractMemMapSheetHandel_8", "fi-bcm-formplugin", new Object[0]), scheme.getString("number"));
        TreeView tree = (TreeView)this.plugin.getView().getControl("treeviewap");

        try {
            tree.getTreeState().getFocusNode().get("text").toString();
        } catch (NullPointerException e) {
            ResManager.loadKDString("成员映射", "AbstractMemMapSheetHandel_3", "fi-bcm-formplugin", new Object[0]);
        }

    }

    private String getOperationSave() {
        return ResManager.loadKDString("保存成员映射", "AbstractMemMapSheetHandel_9", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Column sign key: the entity and the dimension number joined by '!'.
     */
    protected String buildColEntityKey(String entity, String dimNum) {
        return entity + "!" + dimNum;
    }

    protected String buildEntityNameByNode(Node node) {
        return this.buildColEntityKey(node.getEntityName(), node.getNumber());
    }

    /**
     * Sign of a column's header, looked up once and cached; null for unsigned columns.
     */
    protected String getSignByCol(int col) {
        if (this.colSignIndex == null) {
            this.colSignIndex = new HashMap();
        }

        if (!this.colSignIndex.containsKey(col)) {
            Cell head = this.getHeader(col);
            if (head != null) {
                this.colSignIndex.put(col, head.getUserObject("entitysign").toString());
            } else {
                this.colSignIndex.put(col, null);
            }
        }

        return this.colSignIndex.get(col);
    }

    /**
     * First source column index from the page cache, or -1 when none is cached. initSignColMap
     * uses it to tell source columns from target columns.
     */
    protected int getFirstSrcCol() {
        String firstSrc = this.plugin.getPageCache().get("firstsrc");
        return firstSrc == null ? -1 : Integer.parseInt(firstSrc);
    }

    protected void cacheFirstSrcCol(int col) {
        this.plugin.getPageCache().put("firstsrc", "" + col);
    }

    /**
     * Reads header row 1 and replaces all three maps rather than merging. Signs containing '!' are
     * dimension columns: at or after the cached first source column they count as source; before
     * it, or when nothing is cached, as target. Any other sign goes to the third map.
     */
    public void initSignColMap() {
        this.srcSignColIndex = new HashMap();
        this.targetSignColIndex = new HashMap();
        this.otherSignColIndex = new HashMap();
        int maxcol = this.getSheet().getMaxColumnCount();

        for(int col = 0; col < maxcol; ++col) {
            Cell cell = this.getSheet().getCell(1, col);
            if (cell.getUserObject("entitysign") != null) {
                String sign = cell.getUserObject("entitysign").toString();
                if (sign.contains("!")) {
                    int firstSrcCol = this.getFirstSrcCol();
                    if (firstSrcCol != -1 && col >= firstSrcCol) {
                        this.srcSignColIndex.put(sign, col);
                    } else {
                        this.targetSignColIndex.put(sign, col);
                    }
                } else {
                    this.otherSignColIndex.put(sign, col);
                }
            }
        }

    }

    /**
     * Returns -1 when no column carries the sign. The maps are built on first use.
     */
    protected int getSrcColByEntity(String entity, String dimNum) {
        String entitySign = this.getEntitySign(entity, dimNum);
        if (this.srcSignColIndex == null) {
            this.initSignColMap();
        }

        Integer col = this.srcSignColIndex.get(entitySign);
        return col == null ? -1 : col;
    }

    protected int getTargetColByEntity(String entity, String dimNum) {
        String entitySign = this.getEntitySign(entity, dimNum);
        if (this.targetSignColIndex == null) {
            this.initSignColMap();
        }

        Integer col = this.targetSignColIndex.get(entitySign);
        return col == null ? -1 : col;
    }

    private boolean isTargetSign(String sign) {
        if (this.targetSignColIndex == null) {
            this.initSignColMap();
        }

        return this.targetSignColIndex.containsKey(sign);
    }

    private boolean isSrcSign(String sign) {
        if (this.srcSignColIndex == null) {
            this.initSignColMap();
        }

        return this.srcSignColIndex.containsKey(sign);
    }

    protected int getOtherColByEntity(String entity) {
        String entitySign = this.getEntitySign(entity, (String)null);
        if (this.otherSignColIndex == null) {
            this.initSignColMap();
        }

        Integer col = this.otherSignColIndex.get(entitySign);
        return col == null ? -1 : col;
    }

    /**
     * With a dimension number the key is entity!number. Otherwise DimEntityNumEnum supplies a
     * number for the entity if it has one, and failing that the entity string is used unchanged.
     */
    private String getEntitySign(String entity, String dimNum) {
        if (dimNum != null) {
            entity = this.buildColEntityKey(entity, dimNum);
        } else {
            String number = DimEntityNumEnum.getNumberByEntieyNum(entity);
            if (StringUtils.isNotEmpty(number)) {
                entity = this.buildColEntityKey(entity, number);
            }
        }

        return entity;
    }

    /**
     * True when any target property has the number Account; this turns on the operator and weight
     * columns.
     */
    protected boolean showComputeOprt() {
        Iterator iterator = this.vo.getTargetPro().iterator();

        Node node;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            node = (Node)iterator.next();
        } while(!"Account".equals(node.getNumber()));

        return true;
    }

    /**
     * Null and the empty string count alike.
     */
    protected boolean cellIsNull(Cell cell) {
        return cell.getValue() == null || StringUtils.isEmpty(cell.getValue().toString());
    }

    /**
     * Only enum columns answer a lookup request.
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        String sign = this.getSignByCol(args.getC());
        if (StringUtils.isNotEmpty(sign) && sign.startsWith("_enum_")) {
            this.setEnumValues(args, sign);
        }

    }

    /**
     * Sends one row per ComputeOprtEnum value as [index, number, symbol], together with the
     * requesting cell's r and c. Any other enum sign sends an empty list.
     */
    protected void setEnumValues(LookUpDataArgs args, String sign) {
        Map<String, Object> data = new HashMap();
        List<Object> arrs = new ArrayList();
        if ("_enum_computeoprt".equals(sign)) {
            ComputeOprtEnum[] values = ComputeOprtEnum.values();
            int length = values.length;

            for(int i = 0; i < length; ++i) {
                ComputeOprtEnum co = values[i];
                List<Object> arr = new ArrayList();
                arr.add(co.getIndex());
                arr.add(co.getNumber());
                arr.add(co.getSymbol());
                arrs.add(arr);
            }
        }

        data.put("data", arrs);
        data.put("r", args.getR());
        data.put("c", args.getC());
        this.plugin.getClientViewProxy().invokeControlMethod(this.spreadKey, "setLookupData", new Object[]{data});
    }

    /**
     * An F7 pick shows the name on the client but stores the id in the model, then flags the
     * change and recaches the model.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.plugin.getClientViewProxy(), this.spreadKey);
        Cell cell = this.getSheet().getCell(arg.getR(), arg.getC());
        invoker.updataValue(arg.getR(), arg.getC(), arg.getName());
        cell.setValue(arg.getId());
        this.setCellChange(cell);
        invoker.startToInvoke();
        this.plugin.cacheSpreadModel(this.sm);
    }

    /**
     * New and edited records share getDynamicObject; a null old record means a new one is created.
     */
    protected DynamicObject packDynamicObject(int row) {
        return this.getDynamicObject(row, null);
    }

    protected DynamicObject updateDynamicObject(int row, DynamicObject oldValue) {
        return this.getDynamicObject(row, oldValue);
    }

    /**
     * Fills a new or loaded record from the row. isdyna 0 and srctype 1 are always set, then the
     * common values, targets and sources. Parsing the source cells may throw KDBizException.
     */
    protected DynamicObject getDynamicObject(int row, DynamicObject object) {
        boolean isNew = false;
        if (object == null) {
            isNew = true;
            object = BusinessDataServiceHelper.newDynamicObject(this.getDynamicObjectType());
        }

        object.set("isdyna", 0);
        object.set("srctype", "1");
        this.handleCommon(row, object);
        this.handleTarMem(row, object, isNew);
        this.handleSrcMem(row, object, isNew);
        return object;
    }

    /**
     * Level comes from the priority column and order from the order column, with 1000 and 1 when
     * those columns are absent. When an operator column exists, the weight column is read with it;
     * otherwise computeoprt is 1 and weight is left untouched.
     */
    private void handleCommon(int row, DynamicObject object) {
        int priorityCol = this.getOtherColByEntity("priority");
        Cell priorityCell;
        if (priorityCol == -1) {
            object.set("level", 1000);
        } else {
            priorityCell = this.getSheet().getCell(row, priorityCol);
            object.set("level", priorityCell.getValue());
        }

        int orderCol = this.getOtherColByEntity("order");
        if (orderCol == -1) {
            object.set("order", 1);
        } else {
            priorityCell = this.getSheet().getCell(row, orderCol);
            object.set("order", priorityCell.getValue());
        }

        int oprtCol = this.getOtherColByEntity("_enum_computeoprt");
        if (oprtCol == -1) {
            object.set("computeoprt", 1);
        } else {
            priorityCell = this.getSheet().getCell(row, oprtCol);
            object.set("computeoprt", priorityCell.getValue());
            int weightCol = this.getOtherColByEntity("weight");
            priorityCell = this.getSheet().getCell(row, weightCol);
            object.set("weight", priorityCell.getValue());
        }
    }

    /**
     * Writes one entry per filled target column, and seq counts filled columns only: with target A
     * empty and B filled, B gets seq 0. An empty cell removes any entry for that dimension; when
     * there is none, getOldEntry adds one and the remove takes it away again. New records always
     * add entries, while existing ones reuse the entry of the dimension.
     */
    private void handleTarMem(int row, DynamicObject object, boolean isNew) {
        DynamicObjectCollection isgrouptargmapentry = object.getDynamicObjectCollection("isgrouptargmapentry");
        int i = 0;
        Iterator nodeIterator = this.vo.getTargetPro().iterator();

        while(nodeIterator.hasNext()) {
            Node node = (Node)nodeIterator.next();
            int col = this.getTargetColByEntity(this.buildEntityNameByNode(node), (String)null);
            Cell cell = this.getSheet().getCell(row, col);
            if (cell.getValue() == null || StringUtils.isEmpty((String)cell.getValue())) {
                DynamicObject entry = this.getOldEntry(isgrouptargmapentry, "tardimension", node.getId());
                isgrouptargmapentry.remove(entry);
            } else {
                DynamicObject entry;
                if (isNew) {
                    entry = isgrouptargmapentry.addNew();
                } else {
                    entry = this.getOldEntry(isgrouptargmapentry, "tardimension", node.getId());
                }

                entry.set("tardimension", node.getId());
                entry.set("tarmembnumber", cell.getValue());
                cell = this.getSheet().getCell(row, col + 1);
                entry.set("tarmembname", cell.getValue());
                // The tarmember reference is cleared; the number and name are kept as text.
                entry.set("tarmember",  null);
                entry.set("seq", i);
                ++i;
            }
        }

    }

    /**
     * Returns the first entry whose key equals id, or appends and returns a new entry when none
     * matches.
     */
    protected DynamicObject getOldEntry(DynamicObjectCollection col, String key, long id) {
        Iterator iterator = col.iterator();

        DynamicObject object;
        do {
            if (!iterator.hasNext()) {
                return col.addNew();
            }

            object = (DynamicObject)iterator.next();
        } while(object.getLong(key) != id);

        return object;
    }

    /**
     * A source cell may hold several numbers, so an existing record first drops all entries of
     * each dimension and then gets one entry per parsed item. All items share the cell's scope and
     * the name from the next column. seq runs across all source dimensions, and empty cells give
     * no entries. checkScopeValue checks each item and aborts the save on a bad like pattern.
     */
    private void handleSrcMem(int row, DynamicObject object, boolean isNew) {
        DynamicObjectCollection isgroupsrcmapentry = object.getDynamicObjectCollection("isgroupsrcmapentry");
        int seq = 0;
        Iterator nodeIterator = this.vo.getSourcePro().iterator();

        while(nodeIterator.hasNext()) {
            Node node = (Node)nodeIterator.next();
            int col = this.getSrcColByEntity(this.buildEntityNameByNode(node), (String)null);
            Cell cell = this.getSheet().getCell(row, col);
            if (!isNew) {
                this.deleteAllOldEntry(isgroupsrcmapentry, "srcdimension", node.getId());
            }

            Map<String, Object> analysisResult = this.analysisScope(cell.getValue());
            if (analysisResult.get("items") != null) {
                List<String> items = (List)analysisResult.get("items");
                String scope = String.valueOf(analysisResult.get("scope"));
                Iterator itemIterator = items.iterator();

                while(itemIterator.hasNext()) {
                    String num = (String)itemIterator.next();
                    String value = num.trim();
                    this.checkScopeValue(row, value, scope);
                    DynamicObject entry = isgroupsrcmapentry.addNew();
                    entry.set("srcdimension", node.getId());
                    entry.set("srcmembnumber", value);
                    entry.set("isdynadim", 0);
                    entry.set("seq", seq++);
                    entry.set("scope", scope);
                    entry.set("priority", 0);
                    entry.set("srcmembname", this.getSheet().getCell(row, col + 1).getValue());
                }
            }
        }

    }

    /**
     * Collects the matches first and removes them afterwards, so the collection is not changed
     * while it is being iterated.
     */
    protected void deleteAllOldEntry(DynamicObjectCollection col, String key, long id) {
        List<DynamicObject> objects = new ArrayList();
        Iterator iterator = col.iterator();

        while(iterator.hasNext()) {
            DynamicObject object = (DynamicObject)iterator.next();
            if (object.getLong(key) == id) {
                objects.add(object);
            }
        }

        col.removeAll(objects);
    }


    // parses a source cell such as "in(a,b)", "between(a,b)", "like(a%)" or a plain number into scope, level and items
    protected Map<String, Object> analysisScope(Object value) {
        // Null or empty input gives an empty map, which handleSrcMem reads as no entries.
        Map<String, Object> result = new HashMap();
        if (value == null || !StringUtils.isNotEmpty((String)value)) {
            return result;
        }
        String str = ((String)value).toUpperCase(Locale.ENGLISH).trim();
        // Captures the text after '(' up to ')' in the original, not upper-cased, value, so the
        // items keep their case. The last such group wins, and content stays empty when there is
        // none.
        Pattern pattern = Pattern.compile("(?<=\\()[^\\)]+");
        Matcher matcher = pattern.matcher((String)value);
        String content = "";
            while(matcher.find()) {
                content = matcher.group();
            }
            // Order matters: BETWEEN is tested before LIKE and LIKE before IN, and each negated
            // form is told apart by its NOT prefix, since NOTBETWEEN( also contains BETWEEN(. For
            // example, in(A01, A02) gives the INCLUDE index, level 2000 and items A01 and ' A02';
            // handleSrcMem trims them later.
            if (str.contains("BETWEEN(")) {
                result.put("scope", str.contains("NOTBETWEEN(") ? MapScopeEnum.NOT_RANGE.getIndex() : MapScopeEnum.RANGE.getIndex());
                result.put("level", str.contains("NOTBETWEEN(") ? NOTBETWEEN_LEVEL : BETWEEN_LEVEL);
                result.put("items", Arrays.asList(content.split(",")));
            } else if (str.contains("LIKE(")) {
                result.put("scope", str.contains("NOTLIKE(") ? MapScopeEnum.NOT_LIKE.getIndex() : MapScopeEnum.LIKE.getIndex());
                result.put("level", str.contains("NOTLIKE(") ? NOTLIKE_LEVEL : LIKE_LEVEL);
                result.put("items", Collections.singletonList(content));
            } else if (str.contains("IN(")) {
                result.put("scope", str.contains("NOTIN(") ? MapScopeEnum.NOT_INCLUDE.getIndex() : MapScopeEnum.INCLUDE.getIndex());
                result.put("level", str.contains("NOTIN(") ? NOTIN_LEVEL : IN_LEVEL);
                result.put("items", Arrays.asList(content.split(",")));

            } else if (str.contains("NOTEQUAL(")) {
                result.put("scope", MapScopeEnum.NOT_EQUALS.getIndex());
                result.put("level", NOTEQUAL_LEVEL);
                result.put("items", Collections.singletonList(content));
            } else {
                // Anything else is a single exact number, kept as typed; a bare * gets level 9000.
                result.put("scope", MapScopeEnum.EQUALS.getIndex());
                result.put("level", value.equals("*") ? STAR_LEVEL : EQUAL_LEVEL);
                result.put("items", Collections.singletonList(value));
            }
            return result;
        }

    /**
     * For like and notlike items, exactly one % must sit at the start or the end: %01 and A% pass,
     * while A%1 and %A% fail. An item without any % also fails, because -1 is neither 0 nor the
     * last index. The sheet row index goes into the message.
     */
    private void checkScopeValue(int row, String number, String scope) {
        if (scope.equals(MapScopeEnum.LIKE.getIndex()) || scope.equals(MapScopeEnum.NOT_LIKE.getIndex())) {
            int first = number.indexOf("%");
            int last = number.lastIndexOf("%");
            if (first != last) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行Like/notLike只能有一个通配符。", "DiAbstractMemMapSheetHandel_0", "fi-bcm-formplugin", new Object[0]), row));
            }

            if (first != 0 && first != number.length() - 1) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行Like/notLike中%2$s通配符必须在首位或末位。", "DiAbstractMemMapSheetHandel_1", "fi-bcm-formplugin", new Object[0]), row, "\\"));
            }
        }

    }

    /**
     * Rounds up to the next multiple of 100 above max: null gives 100, 250 gives 300 and 300 gives
     * 400.
     */
    protected int getMaxOrder(Integer max) {
        return max == null ? 100 : (max / 100 + 1) * 100;
    }

}
