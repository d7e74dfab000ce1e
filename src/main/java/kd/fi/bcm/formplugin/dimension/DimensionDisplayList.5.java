package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;
import kd.fi.bcm.formplugin.dimension.deletemember.MemberDelete;

/**
 * List plugin for dimension members: opens the system import form suited to the selected dimension
 * and runs the checks and confirmations before members are deleted.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener,
        HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {
    protected static String dimenMemRefreshKey = "memresearch";
    protected static String dimensionCacheKey = "select";
    protected static String memberformCacheKey = "memberformCache";
    /**
     * Dimension numbers whose names are listed in the tip when a dimension may not be imported.
     */
    private static final String[] number = {"Entity", "Account", "Currency", "Scenario"};

    private void systemImport() {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        /** 模型id */
        String modelID = this.getPageCache().get("KEY_MODEL_ID");
        final String selectFields = "name,number,membermodel,issysdimension,dseq";
        QFilter fdimenId = new QFilter("id", "=", LongUtil
                .toLong(dimensionID));
        QFilter[] filters = new QFilter[]{fdimenId};
        DynamicObjectCollection dcs = QueryServiceHelper
                .query("bcm_dimension", selectFields, filters);
        QFilter fdimennum = new QFilter("number", "in", number);
        QFilter fmodel = new QFilter("model", "=",
                LongUtil.toLong(modelID));
        QFilter[] numfilters = new QFilter[]{fmodel, fdimennum};
        // 获取多维度操作时可以操作的维度
        DynamicObjectCollection dcsCheck = QueryServiceHelper.query(
                this.getClass().getName(), "bcm_dimension", selectFields,
                numfilters, "dseq");
        // Nothing happens, and no message is shown, unless exactly one dimension matches the
        // cached id.
        if (dcs != null && dcs.size() == 1) {
            String dimensionName = ((DynamicObject) dcs.get(0))
                    .getString("name");
            String dimensionNumber = ((DynamicObject) dcs.get(0))
                    .getString("number");
            Boolean issysdimension = ((DynamicObject) dcs.get(0))
                    .getBoolean("issysdimension");
            // 提示
            StringBuffer checkNames = new StringBuffer();
            //只有科目、数据类型、组织、币种、外部组织、场景维度及自定义维度才允许系统导入成员
            if (issysdimension && !PresetConstant.ACCOUNT_DIM.equals(dimensionNumber) && !PresetConstant.DATATYPE_DIM.equals(dimensionNumber) && !PresetConstant.ENTITY_DIM.equals(dimensionNumber)
                    && !PresetConstant.CURRENCY_DIM.equals(dimensionNumber) && !PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber) && !PresetConstant.SCENE_DIM.equals(dimensionNumber)){
                // Builds the dimension names for the tip, separated by '、' and ordered by dseq
                // from the query above.
                for (DynamicObject dim : dcsCheck) {
                    if (checkNames.length() > 0) {
                        checkNames.append('、');
                    }
                    checkNames.append(dim.getString("name"));
                }
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("只有“%s”、外部组织以及自定义维度可以通过系统导入创建成员。", "DimensionDisplayList_184", "fi-bcm-formplugin", new Object[0]), checkNames));
                return;
            }
            // The external organization dimension passes the check above but still needs
            // checkICOEntity to be true.
            if (PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber) && !checkICOEntity()){
                getView().showTipNotification(
                        ResManager.loadKDString("仅外部组织支持系统引入。", "DimensionDisplayList_183", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // 维度成员存储模型
            String membermodel = ((DynamicObject) dcs.get(0))
                    .getString("membermodel");
            FormShowParameter showParameter = new FormShowParameter();
            // 科目
            if (PresetConstant.ACCOUNT_DIM.equals(dimensionNumber)) {
                showParameter.setFormId("bcm_import_account");
            }
            // 实体系统导入
            else if (PresetConstant.ENTITY_DIM.equals(dimensionNumber)){
                showParameter.setFormId("bcm_import_org");
                if(isCM()){
                    // The focused view node comes from the tree, falling back to the last clicked
                    // node kept in the page cache; the id must parse as a long.
                    String focusNodeId = ((TreeView)this.getControl("cslschemetree")).getTreeState().getFocusNodeId();
                    if(Objects.isNull(focusNodeId)){
                        focusNodeId = this.getPageCache().get("csltreenodeclick");
                    }
                    if(Objects.isNull(focusNodeId)){
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_45",
                                        "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    QFilter qf = new QFilter("id", "=", Long.parseLong(focusNodeId));
                    DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "nodetype, islegalorgview", qf.toArray());
                    // A scheme node with nodetype 0 is rejected with the category message; a
                    // non-legal view is rejected next.
                    if(scheme.getInt("nodetype") == 0){
                        this.getView().showTipNotification(
                                ResManager.loadKDString("组织视图分类不能导入组织。", "DimensionDisplayList_58",
                                        "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    if (!scheme.getBoolean("islegalorgview")){
                        this.getView().showTipNotification(
                                ResManager.loadKDString("非法定视图不能导入组织",
                                        "DimensionDisplayList_209", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    showParameter.setCustomParam("schemeid", focusNodeId);
                } else if (isRPT()){
                    // Outside CM, RPT uses the model's default scheme, so the model id must be
                    // numeric.
                    String schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelID)));
                    showParameter.setCustomParam("schemeid", schemeId);
                }
            }
            // 币种
            else if (PresetConstant.CURRENCY_DIM.equals(dimensionNumber)) {
                // Currency opens no import form: this plugin registers itself as the F7 listener
                // and clicks the field to show the currency selector, returning before the close
                // callback and custom parameters are set.
                BasedataEdit edit = (BasedataEdit) this.getView().getControl("bdcurrency");
                edit.addBeforeF7SelectListener(this);
                edit.click();
                return;
            }
            // 场景
            else if (PresetConstant.SCENE_DIM.equals(dimensionNumber)) {
                showParameter.setFormId("bcm_import_scenario");
            }
            // This runs after the dimension-specific branches, so every non-system dimension opens
            // the user-defined import form regardless of its number; the DataType and external
            // organization blocks below override the form id and caption again, so the order of
            // these assignments decides which form opens.
            if (!issysdimension) {
                showParameter.setFormId("bcm_import_userdefinedmem");
            }
            deleteSearchCache();
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("membermodel", membermodel);
            showParameter.setCustomParam("dimensionId", dimensionID);
            showParameter.setCustomParam("KEY_MODEL_ID", modelID);
            // 标题设置为：系统导入-维度名称
            showParameter.setCaption(String.format(
                    ResManager.loadKDString("系统导入-%s", "DimensionDisplayList_59",
                            "fi-bcm-formplugin", new Object[0]), dimensionName));
            // Datatype
            if ("DataType".equals(dimensionNumber)) {
                // 数据类型系统导入
                showParameter.setFormId("bgmd_datatype_import");
                showParameter.setCaption(ResManager.loadKDString(
                        "系统导入-数据类型", "DimensionDisplayList_60",
                        "fi-bcm-formplugin", new Object[0]));
            }
            // 外部往来组织导入
            if (PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber)) {
                showParameter.setFormId("bcm_import_ico_entity");
                showParameter.setCaption(ResManager.loadKDString("系统导入-外部往来组织", "DimensionDisplayList_187",
                        "fi-bcm-formplugin", new Object[0]));
            }
            // The "memresearch" key identifies this import in the close callback.
            CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
            showParameter.setCloseCallBack(closeCallBack);
            // 弹出窗口的标识
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }
    }

    /**
     * Deletes the selected members after a basic check, a reference check over all expanded nodes
     * and a confirmation form chosen by node type.
     */
    protected void deleteMember() {
        String dimensionId = getPageCache().get(dimensionCacheKey);
        List<Long> selectMembers = getSelectMembers();
        // An empty selection or no cached dimension stops here with a prompt to select rows.
        if (selectMembers.size() == 0 || StringUtils.isEmpty(dimensionId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择行。", "DimensionDisplayList_30",
                            "fi-bcm-formplugin", new Object[0]));
            return;
        }
        long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
        // The OLAP check is on unless the model's isSkipOlapCheck parameter is true.
        boolean olapCheck = !ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isSkipOlapCheck");

        DynamicObject dimObj = MemberReader.getDimensionDynById(LongUtil.toLong(dimensionId));
        String entityName = dimObj.getString("membermodel");
        String dimNum = dimObj.getString("number");
        DelMembContext ctx = new DelMembContext(modelId, entityName, LongUtil.toLong(dimensionId), dimNum);
        ctx.setSelectMemberIds(selectMembers);
        ctx.setSchemeId(ConvertUtil.convertStrToLong(((TreeView)this.getControl("cslschemetree")).getTreeState().getFocusNodeId()));
        ctx.setOlapCheck(olapCheck);
        String errMsg = MemberDelete.checkBasic4DeleteMember(ctx);
        if (StringUtils.isNotEmpty(errMsg)) {
            getView().showTipNotification(errMsg);
            return;
        }

        // Expands the selected members into a set of node ids; these, not only the selected rows,
        // are queried and checked for references below.
        Set<String> list = DimensionUtils.getALLNodeIds(modelId, dimNum, entityName, selectMembers);
        String selectField = "id,number,longnumber,storagetype,name";
        // Only the entity member tree has isinnerorg and parent.storagetype; the loop reads them
        // only under the same entity check, so the field list and those reads must change
        // together.
        if("bcm_entitymembertree".equals(entityName)){
            selectField+=",isinnerorg,parent.storagetype";
        }
        List<Long> memberIds = LongUtil.toLongList(list);
        DynamicObjectCollection dys = QueryServiceHelper.query(getPageCache().get(memberformCacheKey), selectField, new QFilter[]{new QFilter("id", "in", memberIds)});
        List<String> notShareMembers = new ArrayList<>(dys.size());
        List<String> internalCompanyMembers = new ArrayList<>(128);
        List<DynamicObject> tipShowDys = new ArrayList<>(dys.size());
        List<String> parentChildMembers = new ArrayList<>(dys.size());
        Map<Long, String> idNameMap = new HashMap<>(dys.size());
        for (DynamicObject dy : dys) {
            String number = dy.getString("number");
            String storageType = dy.getString("storagetype");
            tipShowDys.add(dy);
            // For entity members whose parent is not a share member, the derived number from the
            // long number goes into the organization relation list checked before deletion.
            if ("bcm_entitymembertree".equals(entityName) && !StorageTypeEnum.isShare(dy.getString("parent.storagetype"))){
                parentChildMembers.add(OlapPresetHelper.getDeriveNum(dy.getString("longnumber")));
            }
            // Share members are left out of the member numbers and the internal company list, so
            // references are checked only against base members.
            if (!StorageTypeEnum.isShare(storageType)) {
                notShareMembers.add(number);
            }
            idNameMap.put(dy.getLong("id"), dy.getString("name"));
            if (!StorageTypeEnum.isShare(storageType) && "bcm_entitymembertree".equals(entityName)
                    && dy.getBoolean("isinnerorg")) {
                internalCompanyMembers.add(number);
            }
        }
        // The quote cache is cleared and the current selection stored before the reference check,
        // which receives this page cache through the context.
        clearQuotePageCache();
        getPageCache().put("currentSelectMember", SerializationUtils.toJsonString(selectMembers));
        ctx.setAllMemberIds(memberIds);
        ctx.setPageCache(getPageCache());
        ctx.setIdNameMap(idNameMap);
        ctx.setInternalCompanyMembers(internalCompanyMembers);
        ctx.setMemberNums(notShareMembers);
        ctx.setOrgMembRelNums(parentChildMembers);
        // A non-empty result is shown by the result show type: a modal reference form, a message
        // box with the details, or otherwise a plain tip; any of them stops the deletion.
        errMsg = MemberDelete.checkQuote4DeleteMember(ctx);
        if (StringUtils.isNotEmpty(errMsg)) {
            if(MemberDelete.SHOW_FORM.equals(ctx.getResultShowType())){
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bcm_dimensionoperation");
                String deleteRefer = this.getPageCache().get("delete_refer");
                if (!StringUtils.isEmpty(deleteRefer)){
                    parameter.setCustomParam("delete_refer",deleteRefer);
                }
                parameter.setCaption(ResManager.loadKDString("维度操作提示","DimensionDisplayList_171",
                        "fi-bcm-formplugin",new Object[0]));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this,"dimension_quote_report"));
                getView().showForm(parameter);
                return;
            }
            if(MemberDelete.SHOW_MESSAGE.equals(ctx.getResultShowType())) {
                getView().showMessage(
                        ResManager.loadKDString("该维度成员或其共享成员已被引用，不允许删除。", "DimensionDisplayList_206",
                                "fi-bcm-formplugin", new Object[0]), errMsg, MessageTypes.Default);
                return;
            }
            getView().showTipNotification(errMsg);
            return;
        }
        // All node ids are cached only after the reference check passes, for the delete
        // confirmation callback to read.
        getPageCache().put("allMembers", SerializationUtils.toJsonString(list));
        // The current row's node type picks the confirmation: SHARE_E asks with the share warning
        // under "delete_close_share", SHARE_V is refused, and any other type uses "delete_close".
        DimNodeType nodeType = getCurrentRowNodeType();
        if (nodeType == DimNodeType.SHARE_E) {
            // 该成员为共享成员,是否继续执行删除操作
            String title = ResManager.loadKDString(
                    "将会对以下成员及其所有下级共享成员执行删除操作，成员删除后会影响共享成员所在维度树的数据，但是不会删除对应的基本成员及数据，是否继续删除？",
                    "DimensionDisplayList_196", "fi-bcm-formplugin", new Object[0]);
            openDimDelTip(tipShowDys, title, "delete_close_share");
        } else if (nodeType == DimNodeType.SHARE_V) {
            getView()
                    .showTipNotification(ResManager.loadKDString("不能操作虚节点。", "DimensionDisplayList_73",
                            "fi-bcm-formplugin", new Object[0]));
        } else {
            String title = ResManager.loadKDString(
                    "将会删除当前成员及其所有下级成员，每删除一个成员将会导致多维库维度成员重组2-3分钟，期间报表应用会卡顿，影响报表正常使用，请谨慎删除，确认是否删除？",
                    "DimensionDisplayList_75", "fi-bcm-formplugin", new Object[0]);
            openDimDelTip(tipShowDys, title, "delete_close");
        }
    }

    /**
     * Opens the modal delete confirmation with the serialized rows; actionId becomes the close
     * callback key, so the caller decides how the result is handled.
     */
    protected void openDimDelTip(List<DynamicObject> tipShowDys, String title, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_dimensiondeltip");
        parameter.setCaption(ResManager.loadKDString("删除操作确认",
                "DimensionDisplayList_193", "fi-bcm-formplugin", new Object[0]));
        // 弹出窗口的标识
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("msg", toByteSerialized(tipShowDys));
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        getView().showForm(parameter);
    }

    /**
     * Checks only in CM for the entity tree or a dimension with an open view; otherwise it always
     * returns true. The scheme id must be non-null, numeric, still present and of nodetype 1.
     */
    private boolean checkCslSchemeOp(String entityNumber, String cslSchemeId, Consumer<DynamicObject> cslSchemeConsumer) {
        if(isCM() && ("bcm_entitymembertree".equals(entityNumber)
                ||DimensionUtils.isOpenDimView(LongUtil.toLong(getPageCache().get(DimensionDisplayList.dimensionCacheKey))))){
            if(cslSchemeId == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择维度视图。", "DimensionDisplayList_232",
                                "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            QFilter qf = new QFilter("id", "=", Long.parseLong(cslSchemeId));
            DynamicObject cslScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id, nodetype", qf.toArray());
            if(cslScheme == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该维度视图已经不存在，请刷新或重新打开维度管理。", "DimensionDisplayList_233",
                                "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            if (cslScheme.getInt("nodetype") != 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择维度视图。", "DimensionDisplayList_232",
                                "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            // The consumer runs only for the entity tree; a KDBizException it throws is shown as a
            // tip and makes the check fail.
            if (cslSchemeConsumer != null && "bcm_entitymembertree".equals(entityNumber)) {
                try {
                    cslSchemeConsumer.accept(cslScheme);
                } catch (KDBizException e) {
                    this.getView().showTipNotification(e.getMessage());
                    return false;
                }
            }
        }
        return true;
    }
}
