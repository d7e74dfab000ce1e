/*
 * Runs a member-mapping page: a tree lists the dimension mappings of the model passed in as the
 * `modelId` custom parameter, filtered by the data source field, and selecting a node builds a
 * spreadsheet for that mapping through `DataCollectMemMapSheetHandel`. Because each request may
 * start with empty fields, everything that must survive between requests lives in the page cache:
 * the serialized spread model, the serialized `MemAndComVO`, the mapping-to-dimension map, the ids
 * of the built and requested nodes, and the data-source revert flags. Unsaved edits are marked by
 * a `change` user object on sheet 0. Switching nodes, closing, changing data source, refreshing
 * and importing all check that mark first. Saving is a round trip: `doSave` asks the client for
 * the spread JSON, and the client calls back into `actionSave`.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.business.integrationnew.service.MemberMappingExportImpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimmensionMappingEnum;
import kd.fi.bcm.common.enums.MemberMappingEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.intergration.membermap.handel.DataCollectMemMapSheetHandel;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.model.StatusBarModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 数据集成成员映射
 * 
 */

public class MemberMappingNewPlugin extends SpreadBasePlugin implements ISpreadModelSupplier
{

    public static final String TREE_SIMPLE = "simpletree";
    private static final String F7_MODEL = "model";
    private static final String BTN_SAVE = "btn_save";

    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_IMPORT = "btn_import";
    private static final String BTN_EXPORT = "btn_export";
    /**
     * Page-cache key for the id of the node whose spread is currently built. Only `changeNode`
     * writes it. `getMappingId` reads it, and the tree is refocused on it when a node switch is
     * declined.
     */
    private static final String CACHE_LASTNODE = "cache_lastnode";
    private static final String FIELD_DATASOURCE = "datasource";

    private static final String COMMEM_SPREAD = "commemspread";

    /**
     * Page-cache key for the node most recently asked for, by a click or by the selection before a
     * refresh. While a save confirm is open it can differ from `CACHE_LASTNODE`.
     */
    private static final String NODEID = "nodeId";
    /**
     * Page-cache key holding the serialized `MemAndComVO`, so `getMemAndComVO` can restore it in a
     * later request.
     */
    private static final String CACHE_MEMANDCOMVO = "cache_memandcomvo";

    /**
     * Set by `beforePropertyChanged` when the data source is switched while sheet 0 has unsaved
     * changes; `propertyChanged` then reverts the switch.
     */
    private static final String IS_CANCEL_CHANGE = "is_cancel_change";
    /**
     * Holds the data-source value being restored, so the change events raised by the revert itself
     * are recognised and not reverted again.
     */
    private static final String OLD_DATASOURCE_VALUE = "old_datasource_value";
    /**
     * Set when the revert's own change arrives, so `propertyChanged` rebuilds the tree without
     * moving the focus or rebuilding the spread.
     */
    private static final String NOT_UPDATE_FOCUS = "not_update_focus";
    /**
     * Page-cache key for a map from mapping id to a (dimension number, dimension name) pair,
     * written by `initTree`.
     */
    private static final String DIM_MAP_KEY = "dimMapKey";
    /**
     * Both fields are lazily restored from the page cache by their getters; read them through
     * `getSpreadManager` and `getMemAndComVO`.
     */
    private SpreadManager spreadManager;
    private MemAndComVO memandcomvo;
    private static final String EXISTEMPTYMARKCODE = "existEmptyMarkCode";
    /**
     * With this data source the tree loads mappings whose `isfloat` is 0, 1 or 2. Any other value
     * loads only `isfloat` 3.
     */
    private static final String DATASOURCE_1 = "1";

    public static final String FIELD_OTHERNUMBER = "othernumber";

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");

        TreeView tree = this.getControl(TREE_SIMPLE);
        tree.addTreeNodeClickListener(new TreeNodeClickListener()
        {
            @Override
            public void treeNodeClick(TreeNodeEvent evt)
            {
                treeNodeClickDo(evt);
            }
        });

        initSpreadListener();
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);

        // `LongUtil.toLong` turns the custom parameter into a number. A result of zero shows a tip
        // and returns before the model is set or the tree is built.
        Object model = this.getView().getFormShowParameter().getCustomParam("modelId");
        Long modelId = LongUtil.toLong(model);
        if (0 == modelId)
        {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "MemberMappingNewPlugin_8", "fi-bcm-formplugin"));
            return;
        }

        Object datasource = this.getView().getFormShowParameter().getCustomParam(FIELD_DATASOURCE);
        if (Objects.nonNull(datasource))
        {
            this.getModel().setValue(FIELD_DATASOURCE, datasource.toString());
        }

        this.getModel().setValue("model", modelId);
        // The model comes only from the opener, so its F7 field is locked.
        this.getView().setEnable(false, F7_MODEL);
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        this.getPageCache().put("KEY_MODEL_NUMBER", MemberReader.findModelNumberById(modelId));
        // Clearing both node keys makes the first `treeNodeClickDo` from `initTree(true)` treat
        // the first node as new and build its spread.
        this.getPageCache().remove(CACHE_LASTNODE);
        this.getPageCache().remove(NODEID);
        this.initTree(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        // Handles a data-source change in three ways. Example: the user switches from A to B with
        // unsaved changes. `beforePropertyChanged` sets `IS_CANCEL_CHANGE`, the first branch
        // stores A and sets the field back to A, and the change to A is then marked
        // `NOT_UPDATE_FOCUS`. The second branch then rebuilds the tree and keeps the current
        // spread. A change with no unsaved edits takes the third branch, which rebuilds the tree
        // and focuses its first node.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (FIELD_DATASOURCE.equals(key))
        {
            if (Boolean.parseBoolean(this.getPageCache().get(IS_CANCEL_CHANGE)))
            {
                Object oldValue = e.getChangeSet()[0].getOldValue();
                // The flag is removed before `setValue`, so the restoring change does not land in
                // this branch again.
                this.getPageCache().remove(IS_CANCEL_CHANGE);
                this.getPageCache().put(OLD_DATASOURCE_VALUE, oldValue.toString());
                this.getModel().setValue(FIELD_DATASOURCE, oldValue);
                this.getView().showTipNotification(
                        ResManager.loadKDString("数据未保存不允许切换数据源，请先保存数据。", "MemberMappingNewPlugin_7", "fi-bcm-formplugin"));
            }
            else if (Boolean.parseBoolean(this.getPageCache().get(NOT_UPDATE_FOCUS)))
            {
                this.initTree(false);
                this.getPageCache().remove(NOT_UPDATE_FOCUS);
            }
            else
            {
                this.initTree(true);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void initSpreadListener()
    {

        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            // Shows the value of the first selected cell in the status bar, or an empty string
            // when the cell has no value.
            Cell cell = this.getSpreadManager().getBook().getSheet(0)
                    .getCell(this.getSpreadSelector().getStartRow(),
                            this.getSpreadSelector().getStartCol());
            StatusBarModel statusBarModel = new StatusBarModel();
            if (cell.getValue() != null)
            {
                statusBarModel.setCellNameStr(cell.getValue() + "");
            }
            else
            {
                statusBarModel.setCellNameStr("");
            }
            SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), getSpreadKey(),
                    statusBarModel);
        });

        registerAfterEvent(EventConstant.ActionName.ADD_COL, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
            // Structural edits mark the sheet as changed. The dirty checks throughout the plugin
            // test only whether `change` is present, not its value.
            this.getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
        });

        registerAfterEvent(EventConstant.ActionName.ADD_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
            this.getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
        });

        registerAfterEvent(EventConstant.ActionName.REMOVE_COL, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
            this.getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
        });

        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
            this.getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
        });

        // Cell value edits are handled by the sheet handler before a multi-cell update and after a
        // single-cell update.
        registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> getHandel().beforeUpdateMulValue(e));
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> getHandel().afterUpdataValue(e));
    }

    public void treeNodeClickDo(TreeNodeEvent evt)
    {
        // The clicked id is stored in `NODEID` before any check, so the `change` confirm callback
        // can open it if the user chooses No.
        String lastNode = this.getPageCache().get(CACHE_LASTNODE);

        String nodeId = (String) evt.getNodeId();

        this.getPageCache().put(NODEID, nodeId);

        // Clicking the node that is already built does nothing. Unsaved changes on another node
        // lead to a Yes/No/Cancel confirm answered in `confirmCallBack`.
        if (!nodeId.equals(lastNode))
        {
            if (this.getSpreadManager().getBook().getSheet(0).getUserObject("change") != null)
            {
                this.getView().showConfirm(
                        ResManager.loadKDString("当前设置未保存，是否保存？", "MemberMappingNewPlugin_0", "fi-bcm-formplugin"),
                        MessageBoxOptions.YesNoCancel,
                        new ConfirmCallBackListener("change", this));

            }
            else
            {
                changeNode(nodeId);
            }
        }
    }

    private void changeNode(String nodeId)
    {
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("请等待...", "MemberMappingNewPlugin_1", "fi-bcm-formplugin")));
        try
        {
            long selectId = Long.parseLong(nodeId);
            // Id `0` is the hidden root. `initTree` focuses it only when the tree has no child
            // nodes. In that case no VO is built, `CACHE_LASTNODE` becomes `0` so `getMappingId`
            // returns 0, and the handler still builds the spread.
            if (selectId != 0)
            {
                log.startWatch();

                memandcomvo = geneMemVO(selectId);
            }
            this.getPageCache().put(CACHE_LASTNODE, nodeId);
        }
        finally
        {
            this.getView().hideLoading();
        }
        // Runs outside the `try`, so a failed parse stops before the spread is built.
        this.getHandel().buildSpread();
    }

    private MemAndComVO geneMemVO(long selectId)
    {
        MemAndComVO vo = new MemAndComVO(1, 1, null);
        Pair<String, String> dimMem = this.getDimMem(selectId);
        vo.addTarget(dimMem.p1,
                dimMem.p2, DimensionServiceHelper.getDimMembEntityNumByDimNum(dimMem.p1), 0L);
        vo.addSource("", "", "", 0L);
        vo.setDimMapId(selectId);

        // The VO is serialized to the page cache as well as returned, because the field does not
        // survive to the next request.
        this.getPageCache().put(CACHE_MEMANDCOMVO, toByteSerialized(vo));
        return vo;
    }

    public MemAndComVO getMemAndComVO()
    {
        if (memandcomvo != null)
        {
            return memandcomvo;
        }
        else
        {
            String serial = this.getPageCache().get(CACHE_MEMANDCOMVO);
            if (StringUtils.isNotEmpty(serial))
            {
                memandcomvo = (MemAndComVO) deSerializedBytes(serial);
                return memandcomvo;
            }
        }
        return null;
    }

    @Override
    public String getSpreadKey()
    {
        return COMMEM_SPREAD;
    }

    public SpreadManager getSpreadManager()
    {
        if (spreadManager == null)
        {
            String serial = this.getPageCache().get("KEY_SPREAD_MODEL");
            if (StringUtils.isNotEmpty(serial))
            {
                spreadManager = JsonSerializerUtil.toSpreadManager(serial);
            }
            else
            {
                spreadManager = new SpreadManager(
                        ResManager.loadKDString("数据集成成员映射", "MemberMappingNewPlugin_2", "fi-bcm-formplugin"), null);
                this.getPageCache().put("KEY_SPREAD_MODEL", this.getSpreadModelSerial(spreadManager));
            }
        }
        return spreadManager;
    }

    public String getSpreadModelSerial(SpreadManager spread)
    {
        return JsonSerializerUtil.toJson(spread);
    }

    private void initTree(boolean isUpdateFocus)
    {

        TreeNode root = new TreeNode();
        root.setId("0");
        root.setText(ResManager.loadKDString("维度映射", "MemberMappingNewPlugin_3", "fi-bcm-formplugin"));
        root.setParentid("");
        root.setIsOpened(true);
        List<TreeNode> children = root.getChildren();
        // A new `TreeNode` may carry no child list, so one is created and attached before nodes
        // are added.
        if (children == null)
        {
            children = new ArrayList<>(10);
            root.setChildren(children);
        }

        DynamicObject[] mappings = loadDimensionMapFromDB();
        // build the tree node children
        if (mappings == null || mappings.length == 0)
        {
            TreeView tree = getCurrentTree();
            tree.deleteAllNodes();
            this.getHandel().clearData();
            this.getPageCache().remove(CACHE_LASTNODE);
            this.getPageCache().remove(DIM_MAP_KEY);
            return;
        }

        Map<Long, Pair<String, String>> dimMemberMap = new HashMap<>();
        boolean existEmptyMarkCode = false;
        for (DynamicObject mapping : mappings)
        {

            // `isfloat` is trimmed before the enum lookup. An unknown code gives a null enum,
            // which skips the switch and leaves the node with no `<-` suffix.
            String floatType = ((String) mapping.get("isfloat")).trim();
            DimmensionMappingEnum mappingEnum = DimmensionMappingEnum.getDescByIndex(floatType);
            if (DimmensionMappingEnum.COMMON == mappingEnum)
            {// 通用成员映射不在树中显示
                continue;
            }

            TreeNode temp = new TreeNode();
            String mappingId = mapping.getString("id");
            temp.setId(mappingId);
            Object dimension = mapping.get("dimension");
            StringBuilder text = new StringBuilder();
            String markcode = mapping.getString("markcode");
            if (StringUtils.isEmpty(markcode))
            {
                existEmptyMarkCode = true;
            }
            // Node text is the markcode, a space, and then the dimension name and any suffix. For
            // example, markcode `01` on a dimension named `Account` with no other dimension gives
            // `01 Account`.
            text.append(markcode).append(" ");
            // Only mappings whose dimension loaded as an object get a map entry. Refresh treats
            // any other id as gone, and `getDimMem` returns empty values for it.
            if (dimension instanceof DynamicObject)
            {
                DynamicObject dimensionDyn = (DynamicObject) dimension;
                text.append(dimensionDyn.getString("name"));
                dimMemberMap.put(Long.parseLong(mappingId),
                        new Pair<>(dimensionDyn.getString("number"), dimensionDyn.getString("name")));
            }
            String otherDim = null;
            if (mappingEnum != null)
            {
                // The switch sits inside the null check because switching on a null enum throws a
                // `NullPointerException`.
                switch (mappingEnum)
                {
                    case FLOAT:
                    case UNFLOAT: {
                        // A non-empty `othernumber` is read as the name of a `MemberMappingEnum`
                        // constant. `valueOf` throws for any other name, which is logged and
                        // leaves no suffix. The `break` inside the `if` skips the
                        // accounting-dimension lookup in both outcomes.
                        String number = mapping.getString(FIELD_OTHERNUMBER);
                        Long asstactTypeId = mapping.getLong("dimensionmap.id");
                        if (org.apache.commons.lang.StringUtils.isNotEmpty(number))
                        {
                            MemberMappingEnum memberMappingEnum = null;
                            try
                            {
                                memberMappingEnum = MemberMappingEnum.valueOf(number);
                            }
                            catch (Exception e)
                            {
                                MemberMappingNewPlugin.log.error(e);
                            }
                            if (memberMappingEnum != null)
                            {
                                otherDim = memberMappingEnum.getName();
                            }
                            break;
                        }
                        // Without `othernumber`, the suffix comes from the accounting-dimension
                        // type referenced by `dimensionmap.id`.
                        otherDim = getAsstactTypeValue(asstactTypeId);
                        break;
                    }
                    case COMMON: {
                        String commonassist = mapping.getString("commonassist");
                        otherDim = getCommonAssistsValue(commonassist);
                        break;
                    }
                    case FORMULA: {
                        // Formula mappings show the raw `commonassist` string as their suffix.
                        otherDim = mapping.getString("commonassist");
                        break;
                    }
                    default:
                }
            }

            // The ` <- ` separator is added only when a suffix was found.
            if (StringUtils.isNotEmpty(otherDim))
            {
                text.append(" <- ").append(otherDim);
            }
            temp.setText(text.toString());
            temp.setParentid(root.getId());
            children.add(temp);
        }

        // The map is cached so that later requests can check whether a node id still exists and
        // read its dimension. The empty branch above removes it before returning.
        this.getPageCache().put(DIM_MAP_KEY, toByteSerialized(dimMemberMap));

        TreeView tree = getCurrentTree();
        tree.deleteAllNodes();
        tree.addNode(root);
        tree.setRootVisible(false);

        // The focused node is also put through `treeNodeClickDo`, so its spread is built, or a
        // save confirm appears if the sheet is dirty.
        if (isUpdateFocus)
        {
            // set the default focused node
            TreeNode focusNode = children.size() > 0 ? children.get(0) : root;
            tree.focusNode(focusNode);
            this.treeNodeClickDo(
                    new TreeNodeEvent(tree, focusNode.getParentid(), focusNode.getId()));
        }

        // A mapping without a markcode shows an OK-only message. Its callback,
        // `EXISTEMPTYMARKCODE`, closes the form.
        if (existEmptyMarkCode)
        {
            this.getView().showConfirm(
                    ResManager.loadKDString("请先保存当前维度映射，再操作。", "DimensionMappingPlugin_33", "fi-bcm-formplugin"),
                    MessageBoxOptions.OK, new ConfirmCallBackListener(EXISTEMPTYMARKCODE, this));
        }

    }

    private TreeView getCurrentTree()
    {
        return this.getControl(TREE_SIMPLE);
    }

    private DynamicObject[] loadDimensionMapFromDB()
    {
        QFBuilder builder = new QFBuilder("model", "=", this.getModelId());
        String datasource = (String) this.getModel().getValue(FIELD_DATASOURCE);
        if (StringUtil.equals(datasource, DATASOURCE_1))
        {
            builder.add(new QFilter("isfloat", "in", new String[]{"0", "1", "2"}));
        }
        else
        {
            builder.add(new QFilter("isfloat", "in", new String[]{"3"}));
        }

        return BusinessDataServiceHelper.load("bcm_dimensionmapnew",
                "id,model,isfloat,dimension,dimensionmap,commonassist,formula,markcode,reftype,refid,refdetailid,refdesc,creatorid,createtime,modifierid,modifiedtime,isenable,othernumber",
                builder.toArray(), "markcode");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e)
    {
        super.beforeClosed(e);
        if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null)
        {
            e.setCancel(true);
            this.getView().showConfirm(
                    ResManager.loadKDString("当前设置未保存，是否保存？", "MemberMappingNewPlugin_0", "fi-bcm-formplugin"),
                    MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("close", this));
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt)
    {
        String itemKey = evt.getItemKey();
        switch (itemKey)
        {
            case BTN_REFRESH: {
                TreeView tree = this.getControl(TREE_SIMPLE);
                List<String> selectedNodeId = tree.getTreeState().getSelectedNodeId();
                if (CollectionUtils.isNotEmpty(selectedNodeId))
                {
                    this.getPageCache().put(NODEID, selectedNodeId.get(0));
                }
                break;
            }
            default:
                break;

        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent)
    {
        // All callback ids used by this plugin are handled here; any other id does nothing.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId)
        {
            case "change": {
                // Yes refocuses the tree on the node that is still built and starts a save; the
                // clicked node is not opened. No discards the edits and opens the clicked node
                // from `NODEID`. Cancel only restores the focus.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()))
                {
                    TreeView tree = this.getControl(TREE_SIMPLE);
                    tree.focusNode(new TreeNode("0", this.getPageCache().get(CACHE_LASTNODE), ""));
                    doSave();
                }
                else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult()))
                {
                    changeNode(this.getPageCache().get(NODEID));
                }
                else
                {
                    TreeView tree = this.getControl(TREE_SIMPLE);
                    tree.focusNode(new TreeNode("0", this.getPageCache().get(CACHE_LASTNODE), ""));
                }
            }
                break;

            case "close": {
                // Yes starts a save and the form stays open. No removes the dirty mark first, so
                // the `close` call does not hit `beforeClosed`'s cancel again. Cancel does
                // nothing.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()))
                {
                    TreeView tree = this.getControl(TREE_SIMPLE);
                    tree.focusNode(new TreeNode("0", this.getPageCache().get(NODEID), ""));
                    doSave();
                }
                else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult()))
                {
                    this.getSpreadManager().getBook().getSheet(0).getUserObject().remove(("change"));
                    this.getView().close();
                }
            }
                break;

            case "refreshSpreadData": {
                // After discarding, the tree is rebuilt without focus. The requested node is
                // reopened only if the freshly cached map still holds it; otherwise its id is
                // dropped.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()))
                {
                    this.initTree(false);
                    String nodeid = this.getPageCache().get(NODEID);
                    Map<Long, Pair<String, String>> dimMemberMap = (Map<Long, Pair<String, String>>) deSerializedBytes(
                            this.getPageCache().get(DIM_MAP_KEY));
                    if (dimMemberMap != null && dimMemberMap.containsKey(Long.parseLong(nodeid)))
                    {
                        changeNode(nodeid);
                    }
                    else
                    {
                        this.getPageCache().remove(NODEID);
                    }
                }
            }
                break;

            case "save": {
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()))
                {
                    TreeView tree = this.getControl(TREE_SIMPLE);
                    tree.focusNode(new TreeNode("0", this.getPageCache().get(NODEID), ""));
                    doSave();
                }
            }
                break;
            // Reached from the missing-markcode message; the form closes whichever button is
            // pressed.
            case EXISTEMPTYMARKCODE: {
                this.getView().close();
            } break;
            default:

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt)
    {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Refresh goes through `checkChange`. Import is refused while sheet 0 carries `change`.
        // Export opens a 960×580 modal mapping picker that gets the model and data source, and its
        // result comes back in `closedCallBack` as `dimMapCallBack`.
        switch (itemKey)
        {
            case BTN_SAVE:
                doSave();
                break;

            case BTN_REFRESH:
                checkChange();
                break;

            case BTN_IMPORT:
                if (this.getSpreadManager().getBook().getSheet(0).getUserObject("change") != null)
                {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前设置未保存。", "ISDimMemberAndComSettingPlugin_27", "fi-bcm-formplugin"));
                    return;
                }
                importDimMembers();
                break;

            case BTN_EXPORT:
                // 导出
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_dimensionmapselect");
                Long modelId = this.getModelId();
                String datasource = (String) this.getModel().getValue(FIELD_DATASOURCE);
                showParameter.setCustomParam("modelId", modelId);
                showParameter.setCustomParam(FIELD_DATASOURCE, datasource);
                OpenStyle openStyle = showParameter.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);

                StyleCss css = new StyleCss();
                css.setWidth("960");
                css.setHeight("580");
                openStyle.setInlineStyleCss(css);

                showParameter.setShowTitle(true);
                showParameter.setCaption(ResManager.loadKDString("映射选择", "MemberMappingNewPlugin_9", "fi-bcm-formplugin"));
                showParameter.setCloseCallBack(new CloseCallBack(this, "dimMapCallBack"));
                this.getView().showForm(showParameter);
                break;
        }
    }

    private void importDimMembers()
    {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_membermapimportstart");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setCustomParam("title", ResManager.loadKDString("成员映射", "DIMemberMappingPlugin_12", "fi-bcm-formplugin"));
        showParameter.setCustomParam("modelId", this.getModelId());
        // 数据源类型
        showParameter.setCustomParam(FIELD_DATASOURCE, this.getModel().getValue(FIELD_DATASOURCE));

        showParameter.setCloseCallBack(new CloseCallBack(this, "importCloseCallBack"));
        this.getView().showForm(showParameter);
    }

    @SuppressWarnings("unchecked")
    private void checkChange()
    {
        // The handler collects the records that would be saved, and a non-empty result counts as
        // unsaved edits. A `KDBizException` while collecting is shown as a tip and stops the
        // refresh.
        List<DynamicObject> need2Save = new ArrayList<>(10);
        try
        {
            // A KDBizException while collecting is shown to the user, and the refresh is stopped.
            need2Save = this.getHandel().collectDynamicObjects();
        }
        catch (KDBizException e)
        {
            this.getView().showTipNotification(e.getMessage());
            return;
        }

        if (CollectionUtils.isNotEmpty(need2Save))
        {
            this.getView().showConfirm(
                    ResManager.loadKDString("数据已经修改，是否放弃修改的内容直接刷新？", "MemberMappingNewPlugin_4", "fi-bcm-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshSpreadData", this));

        }
        else
        {
            // With no edits: if no node was built yet, the tree is rebuilt and its first node
            // opened. If the built node is still in the cached map, its spread is rebuilt and the
            // tree reloaded without moving the focus. Otherwise the stale ids are cleared and the
            // tree is rebuilt with focus.
            String nodeid = this.getPageCache().get(CACHE_LASTNODE);
            if (nodeid == null)
            {
                this.initTree(true);
            }
            else
            {
                Map<Long, Pair<String, String>> dimMemberMap = (Map<Long, Pair<String, String>>) deSerializedBytes(
                        this.getPageCache().get(DIM_MAP_KEY));
                if (dimMemberMap != null && dimMemberMap.containsKey(Long.parseLong(nodeid)))
                {
                    // `changeNode` runs before `initTree(false)`, so the mapping is looked up in
                    // the map cached by the previous tree build.
                    changeNode(nodeid);
                    this.initTree(false);
                }
                else
                {
                    this.getPageCache().remove(CACHE_LASTNODE);
                    this.getPageCache().remove(NODEID);
                    this.initTree(true);
                }
            }
        }
    }

    /**
     * 获取核算维度值
     *
     * @param asstactTypeId 核算维度类型id
     */
    private String getAsstactTypeValue(Long asstactTypeId)
    {
        String selectFields = "id,number,name";
        QFilter qFilter = new QFilter("id", "=", asstactTypeId);
        DynamicObjectCollection assts = QueryServiceHelper.query("bd_asstacttype", selectFields,
                new QFilter[]{qFilter}, "number");
        // Looks up the accounting-dimension type by id and formats its name into the label.
        // Returns `null` when no row matches, which leaves the tree node without a suffix.
        if (assts == null || assts.size() == 0)
        {
            return null;
        }
        return String.format(ResManager.loadKDString("核算维度：%1$s", "MemberMappingNewPlugin_5", "fi-bcm-formplugin"),
                assts.get(0).getString("name"));
    }

    private String getCommonAssistsValue(String commonassist)
    {
        // Expects `commonassist` to be a JSON object and labels the node with its
        // `commonAssistName`. A JSON array would fail the cast.
        JSONObject dataObj = (JSONObject) JSONObject.parse(commonassist);
        return String.format(ResManager.loadKDString("公共维度：%1$s", "MemberMappingNewPlugin_6", "fi-bcm-formplugin"),
                dataObj.getString("commonAssistName"));
    }

    private void doSave()
    {
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), COMMEM_SPREAD,
                params);
    }

    /**
     * @param spreadJson spreadjson
     */
    public void actionSave(String spreadJson)
    {
        getHandel().actionSave();
    }

    @Override
    public SpreadManager getSpreadModel()
    {
        return this.getSpreadManager();
    }

    @Override
    public void cacheSpreadModel(SpreadManager spread)
    {
        this.spreadManager = spread;
        this.getPageCache().put("KEY_SPREAD_MODEL", this.getSpreadModelSeria(spread));
    }

    public String getSpreadModelSeria(SpreadManager spread)
    {
        return JsonSerializerUtil.toJson(spread);
    }

    private DataCollectMemMapSheetHandel getHandel()
    {
        // Each call builds a new handler bound to this plugin and the spread key.
        return new DataCollectMemMapSheetHandel(this, getSpreadKey());
    }

    /**
     * 获取维度映射Id
     *
     * @return
     */
    public long getMappingId()
    {
        String mappingId = this.getPageCache().get(CACHE_LASTNODE);
        return StringUtils.isEmpty(mappingId) ? 0L : Long.parseLong(mappingId);
    }

    /**
     * @param mappingId
     * @return Pair<dimNumber, dimName>
     */
    @SuppressWarnings("unchecked")
    private Pair<String, String> getDimMem(long mappingId)
    {
        Map<Long, Pair<String, String>> dimMemberMap = (Map<Long, Pair<String, String>>) deSerializedBytes(
                this.getPageCache().get(DIM_MAP_KEY));
        if (dimMemberMap == null)
        {
            this.initTree(false);
            dimMemberMap = (Map<Long, Pair<String, String>>) deSerializedBytes(this.getPageCache().get(DIM_MAP_KEY));
        }
        return dimMemberMap == null ? new Pair<>("", "")
                : dimMemberMap.getOrDefault(mappingId, new Pair<>("", ""));
    }

    @Override
    public void spreadF7Click(int row, int col)
    {
        super.spreadF7Click(row, col);
        this.getHandel().spreadF7Click(row, col);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
    {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if ("cellf7callback".equals(key))
        {
            this.getHandel().closedCallBack(closedCallBackEvent);
        }

        else if (key.equals("dimMapCallBack"))
        {
            // 导出成员
            List<Pair<Long, String>> dimMapPairs = (List<Pair<Long, String>>) closedCallBackEvent.getReturnData();
            // Closing the picker without a selection returns empty or null data, and nothing is
            // exported.
            if (CollectionUtil.isEmpty(dimMapPairs))
            {
                return;
            }
            List<Long> dimMapIds = dimMapPairs.stream().map(d -> d.p1).collect(Collectors.toList());
            exportDimMembers(dimMapIds);
        }

        else if (key.equals("importCloseCallBack"))
        {
            Map<Long, Pair<String, String>> dimMemberMap = (Map<Long, Pair<String, String>>) deSerializedBytes(
                    this.getPageCache().get(DIM_MAP_KEY));
            if (dimMemberMap == null || dimMemberMap.isEmpty())
            {
                return;
            }
            this.getHandel().buildSpread();
        }
    }

    private void exportDimMembers(List<Long> dimMapIds)
    {
        DynamicObject model = (DynamicObject) this.getModel().getValue(F7_MODEL);
        String modelNum = model.getString("shownumber");
        MemberMappingExportImpl exportService = new MemberMappingExportImpl();
        XSSFWorkbook workbook = exportService.exportData(this.getModelId(), dimMapIds);
        String url;
        try
        {
            url = ImportAndExportUtil.writeFile(workbook,
                    String.format(ResManager.loadKDString("%1$s_公共成员映射导出", "PubMemberMappingPlugin_2", "fi-bcm-formplugin"),
                            modelNum));
            downloadFile(url, null, null);
            if (CollectionUtils.isNotEmpty(exportService.getErrors()))
            {
                String errors = String.join(";", exportService.getErrors());
                this.getView().showTipNotification(errors);
            }
            writeMultiLangLog(new OpNameMultiLangEnumBridge("导出公式取数成员映射", "AbstractMemMapSheetHandel_17",
                    "fi-bcm-formplugin", "Export public member mapping"),
                    new OPDescMultiLangEnumBridge("体系%s公共成员映射导出成功。", "AbstractMemMapSheetHandel_18",
                            "fi-bcm-formplugin",
                            modelNum));
        }
        catch (IOException e)
        {
            log.error(e.getMessage());
            throw new KDBizException(ResManager.loadKDString("导出失败", "DIMemberMappingPlugin_2", "fi-bcm-formplugin"));
        }

    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args)
    {
        super.spreadF7LookUpData(args);
        this.getHandel().spreadF7LookUpData(args);
    }

    public void setSpreadF7Item(F7ItemFillBackArgs arg)
    {
        this.getHandel().setSpreadF7Item(arg);
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e)
    {
        super.beforePropertyChanged(e);
        String key = e.getProperty().getName();
        if (key.equals(FIELD_DATASOURCE))
        {
            if (!e.getChangeSet()[0].getNewValue()
                    .equals(this.getPageCache().get(OLD_DATASOURCE_VALUE)))
            {
                if (this.getSpreadManager().getBook().getSheet(0).getUserObject("change") != null)
                {
                    this.getPageCache().put(IS_CANCEL_CHANGE, "true");
                }
            }
            else
            {
                this.getPageCache().remove(OLD_DATASOURCE_VALUE);
                this.getPageCache().put(NOT_UPDATE_FOCUS, "true");
            }

        }

    }

}
