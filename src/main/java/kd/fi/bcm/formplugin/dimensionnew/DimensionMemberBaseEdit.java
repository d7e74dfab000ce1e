/*
 * Drives a dimension-member edit form: it prepares new members (parent, order, level, storage
 * options) or loads existing ones, and keeps custom defined-property choices, permission rows,
 * shield rules and the associated storage member in step. Defined-property choices live in the
 * page cache as two JSON lists: rowidList holds {text "property:value", rowid
 * "valueId,propertyColumn"} and listValue holds the same text as text and value. Tree clicks, grid
 * double-clicks and selected-list removals edit these lists, and setDefinedPropertyValue writes
 * them into the member's columns before saving. Subclasses supply the member tree entity through
 * getTreeModelType, which most queries use. Page-cache flags such as continue_save, issave,
 * datachange, open and permclassOp pass state between item clicks, confirm callbacks and operation
 * hooks.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import com.google.common.collect.Lists;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.olap.dynamic.DynamicOlapHelper;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.common.AppUtil;
import kd.fi.bcm.common.DimensionConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DefinedPropertyUtil;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.oplog.IWatchableClickPlugin;
import kd.fi.bcm.common.oplog.IWatchableItemClickPlugin;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.formplugin.PluginClickProxy;
import kd.fi.bcm.formplugin.PluginItemClickProxy;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Implements DynamicPage so that getEntityType and setValueOfCustomBaseData can add text fields to
 * a per-view copy of the entity type at run time. The click interfaces route toolbar and button
 * events through the plugin proxies registered in addClickListeners and addItemClickListeners.
 */
public class DimensionMemberBaseEdit extends AbstractBaseBasicPlugIn implements ClickListener, BeforeF7SelectListener, IWatchableClickPlugin, IWatchableItemClickPlugin, DynamicPage {
    /**
     * Page-cache key for the dimension id, written in afterCreateNewData and afterLoadData and
     * read by searchProperty, the shield combo and the associated-member code. beforeClosed,
     * openNewPage and belongSchemeFilterNoOrg read the literal key "dimensionID" instead, so they
     * see the same entry only while this field keeps its default value.
     */
    protected String dimensionKey = "dimensionID";
    /**
     * Page-cache key for the id of the focused defined-property node. searchProperty and the tree
     * click listener write it, and refreshMembers and treeonClick read it to load that property's
     * values.
     */
    protected String definedpropertyKey = "definedpropertyID";
    /**
     * Key of the permission entry grid, whose rows are added by setMemberPers from stored
     * permissions and by setData2Entry from user or user-group F7 picks.
     */
    protected static final String DISENTRY = "disentry";
    /**
     * Same key that confirmCallBack uses when it puts the member's current name into ThreadCache
     * before handling a confirm result.
     */
    public static final String OLD_ENTITY_NAME = "old_entity_name";
    /**
     * Field key of the associated storage member. It is enabled only when model parameter CM043 is
     * on and the storage type is dynamic, hidden when CM043 is off, and cleared when the storage
     * type changes.
     */
    public static final String ASSO_STORE_MEM = "assostoremem";
    /**
     * Container key of the panel that receives one generated text field per custom extension
     * property in setValueOfCustomBaseData.
     */
    public static final String FIELD_SET_PANEL_AP = "customextendproap";
    /**
     * Field name also used as the select field when belongSchemeFilterNoOrg reads the schemes
     * stored on the member and its share nodes.
     */
    protected static final String cslscheme = "cslscheme";
    /**
     * Member tree entities that carry the assostoremem field. checkAssoStatusOfMember,
     * unBindingAssoProperty and saveRootMemberById read or write that field only for entities in
     * this list.
     */
    public static final List<String> memberModels = Arrays.asList(
            "bcm_accountmembertree",
            "bcm_icmembertree",
            "bcm_userdefinedmembertree",
            "bcm_processmembertree",
            "bcm_audittrialmembertree",
            "bcm_mycompanymembertree",
            "bcm_rulemembertree",
            "bcm_changetypemembertree"
    );
    //对层级有给定位置的维度
    public static final Set<String> addLevGivenLocOfDims = Collections.singleton("bcm_entitymembertree");

    /**
     * Empty hook run at the end of afterCreateNewData, afterLoadData and afterBindData, so a
     * subclass can apply its own permission checks after the form state is settled.
     */
    protected void checkConfigPerm() {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The trimmed name is written inside beginInit/endInit so the write does not raise another
        // propertyChanged for the same field. updateView then pushes the trimmed value to the
        // client. An empty name is left untouched.
        if ("name".equals(name)) {
            IDataModel model = getModel();
            String newValue = model.getDataEntity(true).getString(name);
            if (!StringUtils.isEmpty(newValue)) {
                model.beginInit();
                model.setValue(name, newValue.trim());
                model.endInit();
                this.getView().updateView(name);
            }
        } else if ("datatype".equals(name)) {
            IDataModel model = getModel();
            String newValue = model.getDataEntity(true).getString(name);
            String entityId = this.getView().getEntityId();
            // For these five member trees, a data-type change is rolled back when the cube already
            // holds data for this member and notSameTypeChanged reports a switch between groups.
            // The previous value is restored from the page-cache entry "datatype", and
            // "resetdatatype" is flagged before the tip is shown.
            if (("bcm_accountmembertree".equals(entityId) || "bcm_changetypemembertree".equals(entityId) || "bcm_scenemembertree".equals(entityId) || "bcm_userdefinedmembertree".equals(entityId) || "bcm_datasortmembertree".equals(entityId))
                    && checkOlapExistString() && notSameTypeChanged()) {
                this.getModel().beginInit();
                this.getModel().getDataEntity().set(name, this.getPageCache().get(name));
                this.getModel().endInit();
                this.getView().updateView(name);
                this.getPageCache().put("resetdatatype", "true");
                this.getView().showTipNotification(ResManager.loadKDString("报表中已存在数据，不能在文本，数值，日期类型之间切换数据类型。", "DimensionMemberBaseEdit_19", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The enum value field is shown only while the data type is DataTypeEnum.ENUMTP and
            // hidden for every other code.
            if (DataTypeEnum.ENUMTP.getOIndex().equals(newValue)) {
                this.getView().setVisible(true, "value");
            } else {
                this.getView().setVisible(false, "value");
            }
            // Exchange-rate style follows the data type everywhere except these four trees.
            // isAccount is false here, so the account-type branch of setExchangeStyle is not used.
            if (!"bcm_userdefinedmembertree".equals(entityId) && !"bcm_changetypemembertree".equals(entityId) && !"bcm_scenemembertree".equals(entityId) && !"bcm_datasortmembertree".equals(entityId)) {
                setExchangeStyle(newValue, false);
            }
        } else if ("storagetype".equals(name)) {
            // Shield settings are updated for the new storage type first, then any associated
            // storage member is cleared, because that binding is allowed only for dynamic members.
            this.changeShielddimByST();
            this.unBindingAssoProperty();
        } else if ("permclass".equals(name)) {
            // Records the kind of permission-class change for permclassLog to log after a save. On
            // delete the old number is kept because the new value is null and cannot supply it. A
            // change between two nulls records nothing.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (newValue == null && oldValue != null) {
                this.getPageCache().put("permclassOp", "delete");
                this.getPageCache().put("oldValue", oldValue.getString("number"));
            } else if (oldValue == null && newValue != null) {
                this.getPageCache().put("permclassOp", "add");
            } else if (oldValue != null && newValue != null) {
                this.getPageCache().put("permclassOp", "update");
            }
        }
    }

    /**
     * Decides whether a data-type edit crosses groups. Codes 0, 1, 2 and 5 form one group, while 3
     * and 4 each match only themselves. A new code of 6 is not blocked, and an old code of 6 is
     * first resolved through the chosen enum item's own data type.
     */
    private boolean notSameTypeChanged() {
        String oldDt = this.getPageCache().get("datatype");
        String newDt = (String) this.getModel().getValue("datatype");
        if ("6".equals(newDt)) {
            return false;
        }
        List<String> numDt = Arrays.asList("0", "1", "2", "5");
        // When the old code is 6 and no enum item is set, the change is not treated as a group
        // switch. Otherwise oldDt becomes the data type stored on that bcm_enumitem row.
        if ("6".equals(oldDt)) {
            Object enumitem = this.getModel().getValue("enumitem");
            if (enumitem == null) {
                return false;
            }
            QFilter qf = new QFilter("id", "=", ((DynamicObject) enumitem).getLong("id"));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_enumitem", "datatype", qf.toArray());
            oldDt = dynamicObject.getString("datatype");
        }
        // Example: old 1, new 2 gives false because both are in the numeric group. Old 3, new 1
        // gives true because the first clause holds, old is 3 but new is not, and old is not 4.
        // Old 4, new 4 gives false through the last clause.
        return (!numDt.contains(oldDt) || !numDt.contains(newDt))
                && (!"3".equals(oldDt) || !"3".equals(newDt)) && (!"4".equals(oldDt) || !"4".equals(newDt));
    }

    @Override
    public void initialize() {
        super.initialize();
        // Item clicks on these toolbars go through PluginItemClickProxy, as set up in
        // addItemClickListeners, before reaching itemClick.
        addItemClickListeners("tbmain", "toolbarap", "advcontoolbarap", "advcontoolbarap1");
        this.getView().setVisible(false, "maintainproperty");
        // The action name passed by the opening page is cached so that afterCreateNewData,
        // initbefore and afterDoOperation can tell an add-child or add-sibling page from an edit
        // page.
        String actionName = (String) this.getView().getFormShowParameter().getCustomParam("actionName");
        this.getPageCache().put("actionName", actionName);
        IPageCache pg = this.getPageCache();
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {

            // 点击树节点事件
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {

                // Clicks that leave no focused node are ignored. Otherwise the focused node id
                // becomes the current property and treeonClick reloads its values into the grid.
                TreeView.TreeState state = tree.getTreeState();
                if (state.getFocusNode() == null) {
                    return;
                }
                pg.put(definedpropertyKey, state.getFocusNode().get("id").toString());
                treeonClick();
            }
        });
        // Computed once for the whole page. For a member stored as a share, the selected-property
        // list is disabled, both remove listeners return at once, and double-clicking a value only
        // shows a tip.
        boolean isShare = isShare();
        if (isShare) {
            this.getView().setEnable(false, "f7selectedlistap");
        }
        F7SelectedList fs = (F7SelectedList) getControl("f7selectedlistap");
        Label label = (Label) getControl("labelap");
        fs.addF7SelectedListRemoveListener(new F7SelectedListRemoveListener() {

            @Override
            public void RemoveClick(F7SelectedListRemoveEvent evt) {
                if (isShare) {
                    return;
                }
                // The clicked item is the "property:value" text. It is removed from rowidList by
                // its text and from listValue by its value, which hold the same string, so both
                // lists lose the same choice. The label is then rebuilt as "A:x;B:y;".
                String item = evt.getParam().toString();
                List<Map<String, String>> rowidList = SerializationUtils.fromJsonString(pg.get("rowidList"), List.class);
                if (rowidList != null) {
                    Iterator<Map<String, String>> iterator = rowidList.iterator();
                    while (iterator.hasNext()) {
                        Map<String, String> map = iterator.next();
                        if (item.equals(map.get("text"))) {
                            iterator.remove();
                        }
                    }
                    pg.put("rowidList", SerializationUtils.toJsonString(rowidList));
                }
                List<Map<String, String>> listValue = SerializationUtils.fromJsonString(pg.get("listValue"), List.class);
                if (listValue != null) {
                    Iterator<Map<String, String>> listValueIterator = listValue.iterator();
                    while (listValueIterator.hasNext()) {
                        Map<String, String> vt = listValueIterator.next();
                        if (item.equals(vt.get("value"))) {
                            listValueIterator.remove();
                        }
                    }
                    pg.put("listValue", SerializationUtils.toJsonString(listValue));
                }
                if (rowidList != null) {
                    StringBuilder sb = new StringBuilder();
                    for (Map<String, String> maplist : rowidList) {
                        sb.append(maplist.get("text")).append(';');
                    }
                    label.setText(sb.toString());
                }
            }
        });
        fs.addF7SelectedListRemoveAllListener(new F7SelectedListRemoveListener() {

            @Override
            public void RemoveClick(F7SelectedListRemoveEvent evt) {
                if (isShare) {
                    return;
                }
                // Remove-all does nothing when no selections were ever cached. Otherwise both
                // lists are emptied and the value grid reloaded. The label either says the
                // dimension has no custom properties or shows a blank.
                if (pg.get("rowidList") == null) {
                    return;
                }
                List<Map<String, String>> rowidList = SerializationUtils.fromJsonString(pg.get("rowidList"), List.class);
                List<Map<String, String>> listValue = SerializationUtils.fromJsonString(pg.get("listValue"), List.class);
                rowidList.clear();
                listValue.clear();
                pg.put("rowidList", SerializationUtils.toJsonString(rowidList));
                pg.put("listValue", SerializationUtils.toJsonString(listValue));
                refreshMembers();
                DynamicObjectCollection dcs = getProperty(pg.get(dimensionKey));
                if (dcs == null || dcs.size() == 0)
                    label.setText(ResManager.loadKDString("当前维度不存在任何自定义属性，请先维护自定义属性。", "DimensionMemberBaseEdit_0", "fi-bcm-formplugin", new Object[]{}));
                else
                    label.setText(" ");
            }
        });
        TreeEntryGrid treeEntry = (TreeEntryGrid) getControl("treeentryentity");
        treeEntry.addRowClickListener(new RowClickEventListener() {

            @Override
            public void entryRowDoubleClick(RowClickEvent evt) {
                // Row 0 of the value grid is the root and is refused with a tip. Rows above 0 add
                // a value through entryClick unless the member is shared, and negative row indexes
                // do nothing.
                if (evt.getRow() > 0) {
                    if (isShare) {
                        DimensionMemberBaseEdit.this.getView().showTipNotification(ResManager.loadKDString("共享成员不可修改自定义属性。", "DimensionMemberBaseEdit_1", "fi-bcm-formplugin", new Object[]{}));
                        return;
                    }
                    entryClick(evt);
                } else if (evt.getRow() == 0) {
                    DimensionMemberBaseEdit.this.getView().showTipNotification(ResManager.loadKDString("不可选择根节点。", "DimensionMemberBaseEdit_2", "fi-bcm-formplugin", new Object[]{}));
                }
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The user and user-group F7 fields use this plugin as their before-select listener, so
        // beforeF7Select can attach a close callback keyed by the field name.
        MulBasedataEdit user = (MulBasedataEdit) getControl("baseuser");
        user.addBeforeF7SelectListener(this);
        MulBasedataEdit usergroup = (MulBasedataEdit) getControl("baseusergroup");
        usergroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        ((ClientViewProxy) getView().getService(IClientViewProxy.class)).removeAction("showConfirm");
        // The property editor opens modally only when exactly one bcm_dimension row matches the
        // cached dimension id. Its "refreshProperty" close callback rebuilds the property tree and
        // value grid in closedCallBack.
        if ("maintainproperty".equals(key)) {
            String dimensionID = this.getPageCache().get(dimensionKey);
            // 模型id..
            String modelid = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            String selectFields = "name";
            QFilter fdimenId = new QFilter("id", QCP.equals, LongUtil.toLong(dimensionID));
            QFilter[] filters = new QFilter[]{fdimenId};
            DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension", selectFields, filters, "null");
            if (dcs != null && dcs.size() == 1) {
                String dimensionName = dcs.get(0).getString("name");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_definedpropertyedit");
                showParameter.setCustomParam("dimensionName", dimensionName);
                showParameter.setCustomParam("dimensionID", dimensionID);
                showParameter.setCustomParam("KEY_MODEL_ID", modelid);
                // 监听页面关闭
                CloseCallBack closeCallBack = new CloseCallBack(this, "refreshProperty");
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCaption(String.format(ResManager.loadKDString("自定义属性-%s", "DimensionMemberBaseEdit_3", "fi-bcm-formplugin", new Object[]{}), dimensionName));
                this.getView().showForm(showParameter);
            }
        } else if ("bar_close".equals(key)) {
            // With no parent view the form just closes. Otherwise the tree entity name is returned
            // to the parent, and the cached selections are compared with what is stored to decide
            // whether to warn about unsaved choices.
            if (this.getView().getParentView() == null) {
                this.getView().close();
                return;
            }
            this.getView().getParentView().setReturnData(getTreeModelType());
            List<Map<String, String>> list = null;
            if (this.getPageCache().get("rowidList") != null) {
                // 已选择的自定义属性值
                list = SerializationUtils.fromJsonString(this.getPageCache().get("rowidList"), List.class);
            }

            String addtext = String.valueOf(this.getModel().getValue("addtext"));

            // In edit mode the stored property values come from the saved member id (memberTreeId,
            // set in afterDoOperation) or from the show-parameter id. The DataType dimension skips
            // the property check and only asks when its datachange flag is "1".
            if ("edit".equals(addtext)) {
                DynamicObjectCollection dcsd = null;
                if (this.getPageCache().get("memberTreeId") == null && !SysDimensionEnum.DataType.getNumber().equals(((DynamicObject) this.getModel().getDataEntity().get("dimension")).get("number"))) {
                    dcsd = this.queryProperty((String) this.getView().getFormShowParameter().getCustomParam("id"));
                } else {
                    if (SysDimensionEnum.DataType.getNumber().equals(((DynamicObject) this.getModel().getDataEntity().get("dimension")).get("number"))) {
                        if ("1".equals(this.getPageCache().get("datachange"))) {
                            this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否退出？", "DimensionMemberBaseEdit_4", "fi-bcm-formplugin", new Object[]{}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("datachange", this));
                            return;
                        }
                        this.getView().close();
                        return;
                    }
                    dcsd = this.queryProperty(this.getPageCache().get("memberTreeId"));
                }
                // queryProperty selects the defined-property columns in getDefinedProperty order,
                // so column i is read by position. Empty slots are null, "0" or a single space and
                // are skipped.
                List<String> nlist = new ArrayList<String>();
                if (dcsd != null && !dcsd.isEmpty()) {
                    for (int i = 0; i < getDefinedProperty().size(); i++) {
                        String pk = dcsd.get(0).getString(i);
                        if (!(pk != null && !"0".equals(pk) && !" ".equals(pk))) {
                            continue;
                        }
                        nlist.add(pk);
                    }
                }
                // issave becomes "false" when the counts differ or a selected value id (the part
                // of rowid before the comma) is not stored. Example: stored [101, 205], selections
                // "101,p1" and "207,p2", so 207 is missing and the result is "false".
                if (list != null) {
                    if (nlist.size() != list.size()) {
                        this.getPageCache().put("issave", "false");
                    } else {
                        boolean allContained = true;
                        for (Map<String, String> map : list) {
                            if (!nlist.contains(map.get("rowid").split(",")[0])) {
                                allContained = false;
                                break;
                            }
                        }
                        this.getPageCache().put("issave", allContained ? "true" : "false");
                    }
                }
            } else {
                // On a new member any selection counts as unsaved. An empty or absent list leaves
                // issave unchanged.
                if (list != null && list.size() != 0) {

                    this.getPageCache().put("issave", "false");
                }
            }
            // Unsaved selections ask "save_comfirm", and Yes closes without saving. Otherwise the
            // DataType dimension still asks through "datachange" when its flag is "1".
            if ("false".equals(this.getPageCache().get("issave"))) {
                this.getView().showConfirm(ResManager.loadKDString("已选自定义属性值修改后未保存，是否继续退出？", "DimensionMemberBaseEdit_5", "fi-bcm-formplugin", new Object[]{}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_comfirm", this));
            } else {
                if (SysDimensionEnum.DataType.getNumber().equals(((DynamicObject) this.getModel().getDataEntity().get("dimension")).get("number"))) {
                    if ("1".equals(this.getPageCache().get("datachange"))) {
                        this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否退出？", "DimensionMemberBaseEdit_4", "fi-bcm-formplugin", new Object[]{}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("datachange", this));
                        return;
                    }
                    this.getView().close();
                    return;
                }
                this.getView().close();
            }
        } else if ("baritemaddlevel".equals(key)) {

            // 功能点鉴权
            Long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            // The function permission for adding a sibling is checked for this model, user and app
            // before any confirm or new page.
            Long userId = LongUtil.toLong(RequestContext.get().getCurrUserId());
            String bizAppId = getBizAppId();
            BcmFunPermissionHelper.checkPerm(key, "bcm_dimensionmembertree", modelId, userId, bizAppId);

            String dimNumber = ((DynamicObject) this.getModel().getDataEntity().get("dimension")).getString("number");

            // Unsaved edits on a non-DataType member ask "chengepage", whose Yes clears the dirty
            // flag and opens the add-sibling page. The DataType dimension relies on its own "open"
            // flag and keeps the key for the "open" callback.
            if (this.getModel().getDataChanged() && !this.getModel().getDataEntity().getLastDirty().isEmpty() && !SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否跳转至新页面？", "DimensionMemberBaseEdit_7", "fi-bcm-formplugin", new Object[]{}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("chengepage", this));
            } else if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                if ("1".equals(this.getPageCache().get("open"))) {
                    this.getPageCache().put("key", key);
                    this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否跳转至新页面？", "DimensionMemberBaseEdit_7", "fi-bcm-formplugin", new Object[]{}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("open", this));
                } else {
                    openNewPage(key);
                }
            } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                // Entity members: in the EB app a level-1 member cannot get a sibling. In other
                // apps unsaved edits ask first, and in the consolidation app a level-2 member is
                // refused.
                if (AppUtil.isEb(getView().getFormShowParameter().getAppId())) {
                    if (((Integer) this.getModel().getValue("level")) == 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("不可创建与根成员平级的成员", "DimensionMemberBaseEdit_8", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                } else {
                    if (this.getModel().getDataChanged() && !this.getModel().getDataEntity().getLastDirty().isEmpty()) {
                        this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否跳转至新页面？", "DimensionMemberBaseEdit_7", "fi-bcm-formplugin", new Object[]{}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("chengepage", this));
                        return;
                    }
                    if (((Integer) this.getModel().getValue("level")) == 2 && isCM()) {
                        this.getView().showTipNotification(ResManager.loadKDString("不可创建与根成员平级的成员", "DimensionMemberBaseEdit_8", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                }
                this.openNewPage(key);
            } else {
                // 控制无平级
                if ((this.getModel().getValue("number").toString().startsWith("UserdefinedRate") && !AccountMemberUtil.allowAddNew(key, this.getModel().getValue("id").toString(), (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"))) || SysDimensionEnum.Period.getNumber().equals(dimNumber)
                        && (Boolean) this.getModel().getValue("isadjust")) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前维度成员不可连续新增。", "DimensionMemberBaseEdit_9", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                if (this.getModel().getDataChanged() && !this.getModel().getDataEntity().getLastDirty().isEmpty()) {
                    this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否跳转至新页面？", "DimensionMemberBaseEdit_7", "fi-bcm-formplugin", new Object[]{}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("chengepage", this));
                    return;
                }
                this.openNewPage(key);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(false, "isshare");
        String actionName = this.getPageCache().get("actionName");
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // 模型id...
        this.getPageCache().put("modelId", modelId);
        // initbefore sets model, dimension, parent, dseq and level before setParentName and the
        // property tree read them.
        this.initbefore();
        // Any other action name, including none, marks the page as an edit page through addtext =
        // "edit".
        if (!"baritemaddsub".equals(actionName) && !"baritemaddlevel".equals(actionName)) {
            this.getModel().setValue("addtext", "edit");

        } else {
            // For add-child the parent name is the clicked member's own name. For add-sibling it
            // is the clicked member's parent's name.
            if ("baritemaddsub".equals(actionName)) {
                this.setParentName(true);
            } else {
                this.setParentName(false);
            }

            this.getModel().setValue("addtext", actionName);
            String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");

            this.getPageCache().put("dimensionId", dimensionId);
            // Both add buttons stay disabled until the new member is saved; afterDoOperation
            // re-enables add-child and, unless the parent is shared, add-sibling.
            this.getView().setEnable(false, "baritemaddlevel", "baritemaddsub");

            // A new member is offered only three storage codes, 1, 2 and 4, so code 3 and the
            // dynamic option are not selectable here.
            ComboEdit edit = (ComboEdit) getControl("storagetype");
            List<ComboItem> items = new ArrayList<>();
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("标签", "DimensionMemberBaseEdit_10", "fi-bcm-formplugin", new Object[0])), "1"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("存储", "DimensionMemberBaseEdit_11", "fi-bcm-formplugin", new Object[0])), "2"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("不共享", "DimensionMemberBaseEdit_12", "fi-bcm-formplugin", new Object[0])), "4"));
            edit.setComboItems(items);

        }

        // The dimension id must be cached before searchProperty, which reads it through
        // dimensionKey to load the dimension's properties.
        this.getPageCache().put(this.dimensionKey, (String) this.getView().getFormShowParameter().getCustomParam("dimensionId"));
        this.searchProperty();
        this.refreshMembers();

        checkConfigPerm();
    }

    /**
     * Maps the "dimnodetype" show parameter to a DimNodeType. afterLoadData uses it when
     * "isCurCsl" is absent.
     */
    protected DimNodeType getNodeType() {
        String dimnodetype = (String) getView().getFormShowParameter().getCustomParam("dimnodetype");

        return DimNodeType.getType(dimnodetype);
    }


    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        getView().setVisible(false, "isshare");
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
        // KEY_MODEL_ID must be a numeric string here, because Long.parseLong throws on null or
        // text.
        long modelId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        this.getPageCache().put(dimensionKey, (String) this.getView().getFormShowParameter().getCustomParam("dimensionId"));
        // In view status save and add-sibling are disabled.
        if (OperationStatus.VIEW == os) {
            this.getView().setEnable(false, "bar_save", "baritemaddlevel");
        }
        // When "isCurCsl" is given, only the value "false" locks the base info. When it is absent,
        // any node type other than STORE locks it.
        String isCurCsl = (String) this.getView().getFormShowParameter().getCustomParam("isCurCsl");
        if (StringUtils.isNotEmpty(isCurCsl)) {
            if (Boolean.FALSE.toString().equals(isCurCsl)) {
                lockBaseInfo();
            }
        } else {
            DimNodeType type = getNodeType();
            if (type != DimNodeType.STORE) {
                lockBaseInfo();
            }
        }
        // Setting addtext would mark the model dirty, so the previous dirty flag is put back right
        // after it.
        if ((OperationStatus.EDIT == os) || (OperationStatus.VIEW == os)) {
            this.getView().setEnable(false, "number");
            boolean dataChanged = this.getModel().getDataChanged();
            this.getModel().setValue("addtext", "edit");
            getModel().setDataChanged(dataChanged);
            String entity = null;
            if (e.getSource() instanceof BaseView) {
                entity = ((BaseView) e.getSource()).getFormShowParameter().getFormId();
            }
            // Defined-property choices are loaded for every member form except the DataType member
            // tree.
            if (entity != null && !entity.equals(SysDimensionEnum.DataType.getMemberTreefrom())) {
                initDproperty();
            }
            // 记录aggoprt

            this.getPageCache().put("aggoprt", this.getModel().getValue("aggoprt").toString());

        }

        this.setParentName(false);

        this.getPageCache().put("id", id);
        // The persisted record is loaded to read isleaf, which decides together with the children
        // check whether the dynamic storage option can be offered.
        DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(getTreeModelType());
        dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));

        String storagetype = (String) this.getView().getFormShowParameter().getCustomParam("isstorage");
        // The dynamic option appears only when parameter CM006 is on, the dimension has
        // isexcdycompute set, the page is in edit status, the member is not a leaf, and every
        // child's aggoprt is 1, 2 or 5.
        boolean isEnableDynamic = ConfigServiceHelper.getBoolParam(getModel().getDataEntity().getLong("model.id"), "CM006") && isDimensionDynamicComputing(getModel().getDataEntity().getLong("dimension.id"));
        boolean childrenIsAllChecked = childrenIsAllChecked(getTreeModelType(), id);
        boolean hasDynamic = OperationStatus.EDIT.equals(os) && !(Boolean) dyTree.getBoolean("isleaf") && childrenIsAllChecked;
        long memberId = this.getModel().getDataEntity().getLong("id");
        String membermodel = this.getModel().getDataEntityType().getName();
        // For a share member, code 3 is added to the storage combo and name, number, storage type
        // and description are locked. memberId is swapped for the base member's id so permissions
        // come from the base member.
        if (StorageTypeEnum.SHARE.index.equals(storagetype)) {
            ComboEdit edit = (ComboEdit) getControl("storagetype");
            List<ComboItem> items = new ArrayList<>();
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("标签", "DimensionMemberBaseEdit_10", "fi-bcm-formplugin", new Object[0])), "1"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("存储", "DimensionMemberBaseEdit_11", "fi-bcm-formplugin", new Object[0])), "2"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("共享", "DimensionMemberBaseEdit_13", "fi-bcm-formplugin", new Object[0])), "3"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("不共享","DimensionMemberBaseEdit_12", "fi-bcm-formplugin", new Object[0])), "4"));
            if (isEnableDynamic && hasDynamic) {
                items.add(new ComboItem(new LocaleString(StorageTypeEnum.DYNAMIC.getName()), StorageTypeEnum.DYNAMIC.getOIndex()));
            }
            edit.setComboItems(items);
            getView().setEnable(false, "name");
            this.getView().setEnable(false, "number");
            this.getView().setEnable(false, "storagetype");
            this.getView().setEnable(false, "description");

            memberId = QueryMemberDetailsHelper.getBaseMemberId(memberId, membermodel);
            // 已共享的成员，若父成员为存储类型为共享 且 层级二以上时，禁用聚合类型的编辑
            Integer level = (Integer) this.getModel().getValue("level");
            // Below level 1, a share member whose parent is also a share cannot change its
            // aggregation type.
            if (level != 1 && StorageTypeEnum.SHARE.getOIndex().equals(this.getParentStoragetype())) {
                this.getView().setEnable(false, "aggoprt");
            }
        } else {
            ComboEdit edit = (ComboEdit) getControl("storagetype");
            List<ComboItem> items = new ArrayList<>();
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("标签", "DimensionMemberBaseEdit_10", "fi-bcm-formplugin", new Object[0])), "1"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("存储", "DimensionMemberBaseEdit_11", "fi-bcm-formplugin", new Object[0])), "2"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("不共享","DimensionMemberBaseEdit_12", "fi-bcm-formplugin", new Object[0])), "4"));
            if (isEnableDynamic && hasDynamic) {
                items.add(new ComboItem(new LocaleString(StorageTypeEnum.DYNAMIC.getName()), StorageTypeEnum.DYNAMIC.getOIndex()));
            }
            edit.setComboItems(items);
        }
        // Permission rows are loaded only when a nonzero member id was found.
        if (memberId != 0) {
            setMemberPers(modelId);
        }
        checkConfigPerm();
        // With CM043 on, the storage type is locked if some member points to this one as its
        // associated storage member.
        if (ConfigServiceHelper.getBoolParam(modelId, "CM043")) {
            checkAssoStatusOfMember();
        }
        Integer level = (Integer) this.getModel().getValue("level");
        // The advanced-permission area is hidden on level-1 members.
        if (level == 1) {
            this.getView().setVisible(false, "permadv");
        }
    }


    /**
     * Fills the permission grid with every bcm_memberperm row of this model and dimension whose
     * member range includes this member. For a share member the range test uses the copyfrom id,
     * so it shows the base member's permissions.
     */
    private void setMemberPers(final long modelId) {
        DynamicObject object = this.getModel().getDataEntity();
        long dimensionId = object.getLong("dimension.id");
        String dimNumber = object.getString("dimension.number");
        String number = object.getString("number");
        //纬度对应的成员树实体
        String entityName = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
        String storageType = object.getString("storagetype");
        //存储类型为共享的的权限用共享基础成员的权限修正
        final long memberId = StorageTypeEnum.SHARE.index.equals(storageType) ? object.getLong("copyfrom.id") : object.getLong("id");
        List permissionIdList = new ArrayList<>(16);

        QFilter modelFilter = new QFilter("model", QCP.equals, modelId);
        QFilter dimensionFilter = new QFilter("dimension.id", QCP.equals, dimensionId);
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_memberperm", "range,member,id", new QFilter[]{modelFilter, dimensionFilter});
        // Each permission's member and range are expanded by MembRangeItem, and the permission id
        // is kept when any expanded id equals memberId. Rows without a member are skipped.
        for (DynamicObject dynamicObject : docs) {
            Long dataMemberId = dynamicObject.getLong("member");
            Long permissionId = dynamicObject.getLong("id");
            int rangeValue = dynamicObject.getInt("range");
            if (dataMemberId != null) {
                (new MembRangeItem(entityName, dataMemberId, number, RangeEnum.getRangeByVal(rangeValue), false, modelId)).matchItems(v -> {
                    if (memberId == LongUtil.toLong(v.id)) {
                        permissionIdList.add(permissionId);
                    }
                });
            }
        }
        // With no matching permission no rows are added. Otherwise the matches are read again with
        // the user and permission fields, and each becomes one new grid row.
        if (permissionIdList.isEmpty())
            return;
        String selectFields = "usertype,users,username,range,permission,member";
        QFilter filter = new QFilter("id", QCP.in, permissionIdList);
        DynamicObjectCollection permDoc = QueryServiceHelper.query("bcm_memberperm", selectFields, new QFilter[]{filter});
        for (DynamicObject dd : permDoc) {
            int rowIndex = this.getModel().createNewEntryRow("disentry");
            this.getModel().setValue("type", dd.getString("usertype"), rowIndex);
            this.getModel().setValue("users", dd.getString("users"), rowIndex);
            this.getModel().setValue("permission", dd.getString("permission"), rowIndex);
            this.getModel().setValue("dmember", dd.getLong("member"), rowIndex);
        }
    }

    /**
     * Returns the parent's storagetype code, or "" when there is no parent or the parent record is
     * not found.
     */
    private String getParentStoragetype() {
        // 获取父级的存储类型
        Object parentObj = this.getModel().getValue("parent");
        if (parentObj != null) {
            long id = ((DynamicObject) parentObj).getLong("id");
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(id, this.getTreeModelType(), "storagetype");
            if (parent != null) {
                return BusinessDataServiceHelper.loadSingle(id, this.getTreeModelType(), "storagetype").getString("storagetype");
            }
        }
        return "";
    }

    /**
     * 下层节点是否存在且聚合类型都为1、2或5
     */
    private boolean childrenIsAllChecked(String treeModelType, String id) {
        // Returns false when the member has no children. Otherwise it returns true only if every
        // child's aggoprt is 1, 2 or 5. Example: children with aggoprt 1 and 5 give true, and
        // adding one with 3 gives false.
        QFilter filter = new QFilter("parent", QCP.equals, LongUtil.toLong(id));
        DynamicObjectCollection collection = QueryServiceHelper.query(treeModelType, "id, aggoprt", new QFilter[]{filter});
        if (collection == null || collection.isEmpty()) {
            return false;
        }
        for (DynamicObject dynamicObject : collection) {
            if (dynamicObject.getInt("aggoprt") != 1
                    && dynamicObject.getInt("aggoprt") != 2
                    && dynamicObject.getInt("aggoprt") != 5) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the dimension's isexcdycompute flag, which afterLoadData requires before offering the
     * dynamic storage option.
     */
    private boolean isDimensionDynamicComputing(long dimensionId) {
        DynamicObject dimensionObj = BusinessDataServiceHelper.loadSingle(dimensionId, "bcm_dimension", "id, isexcdycompute");
        return dimensionObj.getBoolean("isexcdycompute");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Save) {
            // Records in ThreadCache whether this save creates a member (id null or 0) so code
            // running later in the same thread can read it.
            ThreadCache.put("isNew", isNew());
            String treeModelType = getTreeModelType();
            // Audit-trail and process members that are leaves and not shares must have a data
            // source. When it is empty or blank the save is cancelled with a tip.
            if (treeModelType.equals("bcm_audittrialmembertree") || treeModelType.equals("bcm_processmembertree")) {
                IDataModel model = getModel();
                Object storagetype = model.getValue("storagetype");
                if (!StorageTypeEnum.SHARE.getOIndex().equals(storagetype)) {
                    Object value = model.getValue("datasource");
                    Boolean isleaf = (Boolean) model.getValue("isleaf");
                    if (isleaf && (value == null || value.toString().trim().equals(""))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择数据来源。", "DimensionMemberBaseEdit_14", "fi-bcm-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
            }
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // In add-new status the cached property choices are written into the member's columns
        // before any operation runs. For saves the custom extension values are copied into the
        // model too.
        if (OperationStatus.ADDNEW == status) {
            setDefinedPropertyValue();
        }
        if (source instanceof Save) {
            setCustomProValue();
        }
    }

    /**
     * Copies each custom extension property's page value into the model field of the same
     * lower-cased key, so these db-ignored text fields reach the model before the save. Entries
     * with an empty number are skipped.
     */
    private void setCustomProValue() {
        String entrys = this.getPageCache().get("custom_pros");
        if (StringUtils.isNotEmpty(entrys)) {
            List<LinkedHashMap> entryDys = SerializationUtils.fromJsonString(entrys, List.class);
            for (Map<String, String> entryDy : entryDys) {
                String entryNum = entryDy.get("entryentity.entrynumber");
                if (StringUtils.isNotEmpty(entryNum)) {
                    this.getModel().setValue(entryNum.toLowerCase(Locale.ENGLISH), getValue(entryNum));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Without an operation result there is nothing to do. The first successful primary key is
        // cached as memberTreeId, which bar_close uses to find the saved property values.
        if (e.getOperationResult() == null)
            return;
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess() && e.getOperationResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if (ids.size() > 0) {
            this.getPageCache().put("memberTreeId", ids.get(0).toString());
        }
        // After a successful save the parent is told the new ids and tree entity. The add buttons
        // are re-enabled (add-sibling only if the parent is not shared) and the number is locked.
        // Flags are cleared, and the page becomes an edit page with no pending changes.
        if (e.getSource() instanceof Save && issuccess) {
            this.getView().returnDataToParent(ids);
            DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
            long parentid = parent.getLong("id");
            setStatusOfBaritemaddlevelByParent(parentid, true);
            this.getView().setEnable(true, "baritemaddsub");
            this.getView().setEnable(false, "number");
            this.getModel().setValue("startshare", this.getModel().getValue("isshare"));
            this.getView().returnDataToParent(this.getTreeModelType());
            this.getPageCache().put("datachange", null);
            this.getPageCache().put("open", null);
            this.getModel().setValue("addtext", "edit");
            this.getView().setStatus(OperationStatus.EDIT);
            IDataModel iDataModel = this.getModel();
            iDataModel.setDataChanged(false);
            String actionName = this.getPageCache().get("actionName");
            // After adding a sibling in a tree from addLevGivenLocOfDims, the later siblings are
            // renumbered asynchronously so the new member sits after the selected one.
            if ("baritemaddlevel".equals(actionName) && addLevGivenLocOfDims.contains(getTreeModelType())) {
                BatchProcessHelper.handleAsync(() -> resetDseqOfParent((long) ids.get(0), parentid, getModelId(), getTreeModelType()));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The map gives the parent the dimension id, tree entity and the "member_edit" flag.
        // Data-change checking is turned on for the close, and the custom property display names
        // are restored on the copied entity type.
        Map<String, String> map = new HashMap<>(16);
        map.put("dimId", this.getPageCache().get("dimensionID"));
        map.put("entityName", this.getTreeModelType());
        map.put("flag", "member_edit");
        this.getView().returnDataToParent(map);
        e.setCheckDataChange(true);
        setDisPlayNameOfCustomPros();
    }

    /**
     * Gives each generated custom property its entry name as display name, so prompts on close use
     * readable names. Properties that are not on the entity type are skipped.
     */
    private void setDisPlayNameOfCustomPros() {
        String entrys = this.getPageCache().get("custom_pros");
        if (StringUtils.isNotEmpty(entrys)) {
            MainEntityType dataEntityType = getModel().getDataEntityType();
            List<LinkedHashMap> entryDys = SerializationUtils.fromJsonString(entrys, List.class);
            for (Map<String, String> entryDy : entryDys) {
                String entryNum = entryDy.get("entryentity.entrynumber");
                String entryname = entryDy.get("entryentity.entryname");
                DynamicProperty property = dataEntityType.getProperty(entryNum);
                if (property == null) {
                    continue;
                }
                property.setDisplayName(new LocaleString(entryname));
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (("bar_save".equals(key)) || ("bar_saveandnew".equals(key))) {
            OperationStatus pageStatus = this.getView().getFormShowParameter().getStatus();
            String formId = this.getView().getFormShowParameter().getFormId();
            // Only save and save-and-new in edit status are handled, except in bcm_structofextend.
            // Choices are written first. With no continue_save flag, unsaved changes ask
            // "datachange_save" and cancel the click, and an unchanged level-1 member only shows
            // the success message.
            if (!"bcm_structofextend".equals(formId) && OperationStatus.EDIT.equals(pageStatus)) {
                setDefinedPropertyValue();
                if (this.getPageCache().get("continue_save") == null) {
                    if (this.getModel().getDataChanged()) {
                        this.getView().showConfirm(ResManager.loadKDString("属性已经改变，是否保存？", "DimensionMemberBaseEdit_18", "fi-bcm-formplugin", new Object[]{}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("datachange_save", this));
                        evt.setCancel(true);
                    } else if (1 == (int) this.getModel().getValue("level")) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "DimensionMemberBaseEdit_23", "fi-bcm-formplugin", new Object[]{}));
                        evt.setCancel(true);
                    }
                } else if ("yes".equals(this.getPageCache().get("continue_save"))) {
                    this.getPageCache().put("continue_save", null);
                } else {
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * Default field list for member queries. Subclasses may override it.
     */
    protected String getSelector() {
        return "id,name,number,description,storagetype,aggoprt,member,level,longnumber";
    }

    /**
     * Returns the parent id of the member as a string, or null unless exactly one row matches.
     */
    public String getParentId(String entity, String entityid) {
        String selectFields = "parent";
        QFilter filter = new QFilter("id", QCP.equals, LongUtil.toLong(entityid));
        QFilter[] filters = new QFilter[]{filter};

        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entity, selectFields, filters, "");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getString("parent");

        }
        return null;
    }

    /**
     * Finds the level-0 record of the model and dimension in the given tree entity. It returns
     * null unless exactly one such row exists.
     */
    public String getRootId(String entity, String model, String dimemsionId) {
        String selectFields = "id";
        QFilter filter = new QFilter("level", QCP.equals, 0);
        QFilter filter2 = new QFilter("model.id", QCP.equals, LongUtil.toLong(model));
        QFilter filter3 = new QFilter("dimension.id", QCP.equals, LongUtil.toLong(dimemsionId));
        QFilter[] filters = new QFilter[]{filter, filter2, filter3};

        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entity, selectFields, filters, "");

        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getString("id");

        }
        return null;
    }

    /**
     * Hook for subclasses. Here it returns null.
     */
    protected String getModelType() {
        return null;
    }

    /**
     * Hook returning the member tree entity. Most queries in this plugin use it, and isShare
     * returns false while it is null.
     */
    protected String getTreeModelType() {
        return null;
    }


    /**
     * Children are sorted by dseq, so the last one has the highest value and the result is one
     * more. Example: dseq 1, 2, 5 gives 6. No children gives 1.
     */
    public int getDSeq(long id) { // 得到末尾的dseq
        QFilter filter = new QFilter("parent", QCP.equals, id);
        QFilter filter2 = new QFilter("model.id", QCP.equals, LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
        QFilter[] filters = new QFilter[]{filter, filter2};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), getTreeModelType(), "dseq", filters, "dseq");
        if (dcs != null) {
            if (dcs.size() == 0)
                return 1;
            return dcs.get(dcs.size() - 1).getInt("dseq") + 1;
        }
        return 1;

    }

    /**
     * 搜索定义属性
     */
    private void searchProperty() {
        // Builds the property tree under a "root" node, showing only the properties whose
        // propertyn is in getDefinedProperty. It focuses the first one and caches its id, so at
        // least one property of the dimension must pass that filter. With no properties the label
        // shows a hint.
        String dimensionID = this.getPageCache().get(dimensionKey);
        DynamicObjectCollection dcs = getProperty(dimensionID);
        if (dcs != null && dcs.size() > 0) {
            TreeView tree = (TreeView) this.getView().getControl("treeviewap");
            TreeNode root = new TreeNode();
            root.setId("root");
            // 需要展示的
            List<String> properties = getDefinedProperty();
            for (DynamicObject task : dcs) {
                if (!properties.contains(task.getString("propertyn"))) continue;
                TreeNode pNode = new TreeNode();
                pNode.setId(task.getString("id"));
                pNode.setText(task.getString("name"));
                pNode.setData(task);
                root.addChild(pNode);
            }
            tree.addNode(root);
            tree.expand("root");
            // 默认选择第一条
            tree.focusNode(root.getChildren().get(0));
            this.getPageCache().put(definedpropertyKey, root.getChildren().get(0).getId());
            Label label = (Label) getControl("labelap");
            label.setText("");
            // The label is rebuilt from the cached selections as "text;text;", or left empty when
            // nothing is cached.
            if (this.getPageCache().get("rowidList") != null) {
                List<Map<String, String>> rowidList = SerializationUtils.fromJsonString(this.getPageCache().get("rowidList"), List.class);

                if (rowidList != null) {
                    StringBuilder sb = new StringBuilder();
                    for (Map<String, String> maplist : rowidList) {
                        sb.append(maplist.get("text")).append(';');
                    }
                    label.setText(sb.toString());
                }
            }
        } else {
            Label label = (Label) getControl("labelap");
            label.setText(ResManager.loadKDString("当前维度不存在任何自定义属性，请先维护自定义属性。", "DimensionMemberBaseEdit_0", "fi-bcm-formplugin", new Object[]{}));
        }
    }

    /**
     * Returns {property name, value name, property column} for a property value id. A value whose
     * parentid is "0" gives {"0", "0", null}, and an unknown id leaves all three null.
     */
    private String[] getDProperty(String pkid) {
        String[] returndata = new String[3];
        QFilter qf = new QFilter("id", QCP.equals, LongUtil.toLong(pkid));
        QFilter[] qfs = new QFilter[]{qf};
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_definedpropertyvalue", "name,propertyid,parentid", qfs);
        if (dcs != null && dcs.size() != 0) {
            if ("0".equals(dcs.get(0).getString("parentid"))) {
                returndata[0] = "0";
                returndata[1] = "0";
            } else {
                String propertyid = dcs.get(0).getString("propertyid");
                QFilter qf1 = new QFilter("id", QCP.equals, LongUtil.toLong(propertyid));
                QFilter[] qfs1 = new QFilter[]{qf1};
                DynamicObjectCollection dcs1 = QueryServiceHelper.query("bcm_definedproperty", "name,propertyn", qfs1);
                String propertyname = dcs1.get(0).getString("name");
                String propertyValueName = dcs.get(0).getString("name");// 属性值名称
                String propertyn = dcs1.get(0).getString("propertyn");
                returndata[0] = propertyname;
                returndata[1] = propertyValueName;
                returndata[2] = propertyn;
            }
        }
        return returndata;
    }

    /**
     * Loads the member's stored choices into the selected list and both cache lists, then rebuilds
     * the property tree and value grid. Each stored value id becomes text "property:value" and
     * rowid "valueId,propertyColumn". queryProperty must return a row for the member id.
     */
    protected void initDproperty() {
        String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
        DynamicObjectCollection dcsd = queryProperty(id);
        List<Map<String, String>> rowidList = new ArrayList<Map<String, String>>();
        List<ValueTextItem> listValue = new ArrayList<ValueTextItem>();
        List<Map<String, String>> lisValue4Cache = new ArrayList<>();

        for (int i = 0; i < getDefinedProperty().size(); i++) {
            String pkid = dcsd.get(0).getString(i);
            if (!(pkid != null && !"0".equals(pkid) && !" ".equals(pkid))) {// 如果pkid等于0， 说明当前记录的i下的自定义属性信息未被选中！
                continue;
            }
            String[] ss = this.getDProperty(pkid);
            Map<String, String> map = new HashMap<String, String>();
            StringBuilder sb = new StringBuilder();
            // Only ids whose lookup gives a property name are kept. A top-level value appears as
            // text "0:0" with rowid "id,null".
            if (ss[0] != null) {
                sb.append(ss[0]).append(":").append(ss[1]);
                map.put("text", sb.toString());
                map.put("rowid", pkid + ',' + ss[2]);
                rowidList.add(map);
                listValue.add(new ValueTextItem(sb.toString(), sb.toString()));
                Map<String, String> temp = new HashMap<>();
                temp.put("text", sb.toString());
                temp.put("value", sb.toString());
                lisValue4Cache.add(temp);
            }

        }

        F7SelectedList fs = (F7SelectedList) getControl("f7selectedlistap");
        fs.addItems(listValue); // 已选
        this.getPageCache().put("rowidList", SerializationUtils.toJsonString(rowidList)); // 缓存中得到以选
        this.getPageCache().put("listValue", SerializationUtils.toJsonString(lisValue4Cache)); // 缓存中得到以选

        this.searchProperty();
        this.refreshMembers();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        switch (actionId) {
            // After the property editor closes, the tree and value grid are rebuilt from the
            // database and the cached focus is cleared before refreshMembers runs.
            case "refreshProperty":
                TreeView tree = (TreeView) getView().getControl("treeviewap");
                tree.deleteAllNodes();// 清空树型
                searchProperty();
                getModel().deleteEntryData("treeentryentity");
                this.getPageCache().put(definedpropertyKey, null);
                refreshMembers();
                break;
            default:
        }

    }

    /**
     * Fills model, dimension and isleaf = 1 for a new member. For add-child or add-sibling it also
     * sets parent, dseq and level from the show parameters. The "level" parameter must be numeric
     * for these two actions.
     */
    public void initbefore() {

        String actionName = this.getPageCache().get("actionName");
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        this.getModel().setValue("model", modelId);
        this.getModel().setValue("dimension", dimensionId);
        this.getModel().setValue("isleaf", 1);
        if ("baritemaddsub".equals(actionName) || "baritemaddlevel".equals(actionName)) {
            int level = Integer.parseInt((String) this.getView().getFormShowParameter().getCustomParam("level"));
            switch (actionName) {
                case "baritemaddsub":
                    // Example: with level 1, lastlevel is 0, so dseq follows the last child of the
                    // dimension's root. With level 3 it follows the last child of the clicked
                    // member.
                    int lastlevel = level - 1;
                    String parentid = (String) this.getView().getFormShowParameter().getCustomParam("id");
                    isSetShare(parentid, this.getModel());
                    this.getModel().setValue("parent", parentid);
                    if (lastlevel != 0)
                        this.getModel().setValue("dseq", getDSeq(Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("id"))));
                    else
                        this.getModel().setValue("dseq", getDSeq(Long.parseLong(this.getRootId(this.getTreeModelType(), modelId, dimensionId))));
                    this.getModel().setValue("level", level);
                    break;
                case "baritemaddlevel":
                    // When opened from another member page, the serialized field values of that
                    // page set the defaults. Storage codes 3 and 5 become 2, other codes are
                    // copied, and aggoprt is copied.
                    if (this.getView().getFormShowParameter().getCustomParam("open") != null) {
                        Map<String, Object> temp = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("map"));
                        if (temp.get("storagetype").equals("3") || temp.get("storagetype").equals("5")) {
                            this.getModel().setValue("storagetype", "2");
                        } else {
                            this.getModel().setValue("storagetype", temp.get("storagetype"));
                        }
                        this.getModel().setValue("aggoprt", temp.get("aggoprt"));

                    }
                    // The new sibling shares the clicked member's parent. In the entity tree dseq
                    // is the selected member's dseq + 1. Elsewhere it follows the parent's last
                    // child, and the number starts from the lastNumber parameter when given.
                    String parentid1 = this.getParentId(this.getTreeModelType(), this.getView().getFormShowParameter().getCustomParam("id").toString());
                    isSetShare(parentid1, this.getModel());
                    this.getModel().setValue("parent", parentid1);
                    this.getModel().setValue("dseq", addLevGivenLocOfDims.contains(getTreeModelType()) ?
                            getDSeqOfSelected(Long.parseLong(this.getView().getFormShowParameter().getCustomParam("id").toString()), Long.parseLong(modelId)) :
                            getDSeq(Long.parseLong(parentid1)));
                    this.getModel().setValue("level", level);
                    if (StringUtils.isNotBlank((String) this.getView().getFormShowParameter().getCustomParam("lastNumber"))) {
                        this.getModel().setValue("number", this.getView().getFormShowParameter().getCustomParam("lastNumber"));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Copies the parent's share flag to the new member when it is "1". Any other value leaves the
     * field untouched.
     */
    private void isSetShare(String parentid, IDataModel model) {
        QFilter qf = new QFilter("id", QCP.equals, LongUtil.toLong(parentid));
        QFilter[] qfs = new QFilter[]{qf};
        DynamicObjectCollection dshare = QueryServiceHelper.query(this.getTreeModelType(), "share", qfs);
        if (dshare != null && dshare.size() != 0) {
            String share = dshare.get(0).getString("share");
            if (MessageDigest.isEqual("1".getBytes(), share.getBytes())) {
                model.setValue("share", "1");
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        // A non-empty name is put into ThreadCache under old_entity_name before any callback is
        // handled. Each callback acts only on Yes.
        if (this.getModel().getValue("name") != null && ((OrmLocaleValue) this.getModel().getValue("name")).size() != 0) {
            ThreadCache.put("old_entity_name", this.getModel().getValue("name").toString());
        }
        String callBackId = mbce.getCallBackId();
        if (("save_comfirm".equals(callBackId)) && (MessageBoxResult.Yes.equals(mbce.getResult()))) {
            this.getModel().setDataChanged(false);
            this.getPageCache().remove("newID");
            this.getView().close();
        } else if (("chengepage".equals(callBackId)) && (MessageBoxResult.Yes.equals(mbce.getResult()))) {
            this.getModel().setDataChanged(false);
            this.openNewPage("baritemaddlevel");
        } else if (("datachange".equals(callBackId)) && (MessageBoxResult.Yes.equals(mbce.getResult()))) {
            this.getView().close();
            this.getPageCache().put("datachange", null);
        } else if (("open".equals(callBackId)) && (MessageBoxResult.Yes.equals(mbce.getResult()))) {
            this.openNewPage(this.getPageCache().get("key"));
            this.getPageCache().put("open", null);
        } else if (("datachange_save".equals(callBackId)) && (MessageBoxResult.Yes.equals(mbce.getResult()))) {
            // Saving a level-1 member goes through saveRootMemberById, which also updates the
            // dimension record. Other levels set continue_save, invoke the save operation and then
            // log the permission-class change.
            Integer level = (Integer) this.getModel().getValue("level");
            Long id = (Long) this.getModel().getValue("id");
            String pageSign = getView().getEntityId();
            if (level == 1) {
                saveRootMemberById(pageSign, id);
            } else {
                this.getPageCache().put("continue_save", "yes");
                invokeSaveEvent();
                permclassLog();
            }
        }
    }

    //调用保存功能
    private void invokeSaveEvent() {
        // continue_save is cleared right after the save operation returns, and PropertyChangeTips
        // then works with the saved model and view.
        this.getView().invokeOperation("save");
        this.getPageCache().put("continue_save", null);
        PropertyChangeTips.afterSave(this.getModel(), this.getView());
    }

    /**
     * Selects the defined-property columns in getDefinedProperty order, because callers read each
     * returned row by column position.
     */
    public DynamicObjectCollection queryProperty(String id) {
        String selectFields = getDefinedProperty().stream().collect(Collectors.joining(","));
        QFilter qfd = new QFilter("id", QCP.equals, LongUtil.toLong(id));
        return QueryServiceHelper.query(getTreeModelType(), selectFields, qfd.toArray());
    }

    /**
     * 得到所有自定义属性
     */
    protected DynamicObjectCollection getProperty(String dimensionID) {
        // Returns every defined property of the dimension (id, name, propertyn) with no ordering.
        // searchProperty filters these against getDefinedProperty.
        String selectFields = "id,name,propertyn";
        QFilter filter = new QFilter("dimension", QCP.equals, LongUtil.toLong(dimensionID));
        return QueryServiceHelper.query("bcm_definedproperty", selectFields, filter.toArray(), null);
    }

    /**
     * Triggers a click on the cached property node under "root". The listener added in initialize
     * handles it and reloads the value grid.
     */
    protected void refreshMembers() {
        TreeView tree = (TreeView) getView().getControl("treeviewap");
        String nodeID = this.getPageCache().get(definedpropertyKey);
        tree.treeNodeClick("root", nodeID);
    }

    /**
     * 属性值树点击
     */
    private void treeonClick() {
        // Reloads the value grid for the current property. Value fields are aliased to the
        // x-prefixed grid fields, and parentid is given as both xparent and parent so the grid
        // builds its tree. The grid is expanded and row 0 selected, and the dirty flag is cleared
        // so loading is not counted as an edit.
        String definedpropertyId = this.getPageCache().get(definedpropertyKey);
        getModel().deleteEntryData("treeentryentity"); // 初始化另一个tree
        QFilter qcd = new QFilter("propertyid", QCP.equals, LongUtil.toLong(definedpropertyId));
        QFilter[] memberFilters = new QFilter[]{qcd};
        String selectMemberFields = "id,number as xnumber,name as xname,id as did,parentid as xparent,parentid as parent,dseq";
        DynamicObjectCollection members = QueryServiceHelper.query(this.getClass().getName(), "bcm_definedpropertyvalue", selectMemberFields, memberFilters, "");

        List<String> properties = new ArrayList<String>();
        properties.add("xnumber");
        properties.add("xname");
        properties.add("did");
        properties.add("xparent");

        TreeEntryGrid treeEntry = (TreeEntryGrid) getControl("treeentryentity");
        TreeEntryEntityUtil.fillTreeEntryEntityUserSeq(getModel(), members, properties, false);
        this.getView().updateView("treeentryentity");
        treeEntry.setCollapse(false);
        treeEntry.selectRows(0);
        getModel().setDataChanged(false);
    }

    /**
     * 成员属性值双击
     */
    private void entryClick(RowClickEvent evt) {

        // Adds the double-clicked value, keeping one value per property. Choices whose text starts
        // with the same property name before ':' are removed from both cache lists first. Example:
        // "Region:East" is selected and "Region:West" is double-clicked, so East is replaced by
        // West and the label becomes "Region:West;".
        IPageCache pg = this.getPageCache();
        Label label = (Label) getControl("labelap");
        F7SelectedList fs = (F7SelectedList) getControl("f7selectedlistap");

        List<Map<String, String>> rowidList = null;
        List<Map<String, String>> listValue4Cache = null;
        // 得到当前行的id
        DynamicObjectCollection dyc = getModel().getEntryEntity("treeentryentity");
        DynamicObject selectDynamicObject = dyc.get(evt.getRow());
        String rowid = selectDynamicObject.getString("did");

        if (pg.get("rowidList") != null) {
            // 你选择的自定义属性id
            rowidList = SerializationUtils.fromJsonString(pg.get("rowidList"), List.class);
            listValue4Cache = SerializationUtils.fromJsonString(pg.get("listValue"), List.class); // 如果有值
        }
        // Both lists start empty when nothing was cached. When rowidList is cached, listValue is
        // read from the cache too.
        if (rowidList == null && listValue4Cache == null) {
            rowidList = new ArrayList<Map<String, String>>();
            listValue4Cache = new ArrayList<Map<String, String>>();
        }
        // 得到属性的名称，属性值，找到父名称就取
        String[] ss = this.getDProperty(rowid);

        StringBuilder sb = new StringBuilder();
        sb.append(ss[0]).append(':').append(ss[1]);

        String text = sb.toString();
        // 相同的父属性 删除
        if (rowidList != null && rowidList.size() > 0) {
            Iterator<Map<String, String>> rowidIt = rowidList.iterator();

            while (rowidIt.hasNext()) {
                Map<String, String> vt = rowidIt.next();
                String vt1 = vt.get("text");
                String vtss[] = vt1.split(":");
                if (ss[0].equals(vtss[0])) { // 属性在rowidlist相同，认为相同 去掉展示框中的属性

                    rowidIt.remove();
                    Iterator<Map<String, String>> cacheIterator = listValue4Cache.iterator();
                    while (cacheIterator.hasNext()) {
                        Map<String, String> lsp = cacheIterator.next();
                        String[] list = lsp.get("text").split(":");
                        if (ss[0].equals(list[0])) {
                            cacheIterator.remove();
                        }
                    }
                }
            }
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("text", text);
        map.put("rowid", rowid + "," + ss[2]);
        if (rowidList != null) {
            //rowid添加id,添加自定义属性编码
            rowidList.add(map);
        }

        // 为F7选择控件设置
        Map<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("text", text);
        valueMap.put("value", text);
        listValue4Cache.add(valueMap);
        // The list always has at least the new entry here, so the selected list, both cache
        // entries and the label are refreshed on every double-click.
        if (listValue4Cache.size() != 0) {
            List<ValueTextItem> listValue = new ArrayList<ValueTextItem>(listValue4Cache.size());
            for (Map<String, String> temp : listValue4Cache) {
                listValue.add(new ValueTextItem(temp.get("value"), temp.get("text")));
            }
            fs.addItems(listValue); // 已选
            pg.put("rowidList", SerializationUtils.toJsonString(rowidList)); // 缓存中得到以选
            pg.put("listValue", SerializationUtils.toJsonString(listValue4Cache));
            StringBuilder sb2 = new StringBuilder();
            for (Map<String, String> maplist : rowidList) {
                sb2.append(maplist.get("text")).append(';');

            }
            if (!"".equals(sb2.toString()))
                label.setText(sb2.toString());
        }
    }

    /**
     * True when this model holds a record with this id and storagetype code 3 in the tree entity.
     * A subclass without a tree entity gets false.
     */
    private boolean isShare() {
        String entityName = getTreeModelType();
        if (entityName == null)
            return false;
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String id = (String) this.getView().getFormShowParameter().getCustomParam("id");

        QFilter filter = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
        filter.and(new QFilter("id", QCP.equals, LongUtil.toLong(id)));
        filter.and(new QFilter("storagetype", QCP.equals, "3"));

        return QueryServiceHelper.exists(entityName, filter.toArray());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The close callback id is the field name, "baseuser" or "baseusergroup", so the closed
        // callback can tell which kind of principal was picked.
        if ("baseuser".equals(evt.getProperty().getName()) || "baseusergroup".equals(evt.getProperty().getName())) {
            CloseCallBack closeCallBack = new CloseCallBack(this, evt.getProperty().getName());
            evt.getFormShowParameter().setCloseCallBack(closeCallBack);
        }
    }

    /**
     * Adds one permission row per picked principal that is not already in the grid, so permissions
     * edited on existing rows are kept. The default is read-write when the dimension's
     * isuseddataperm equals the no-permission value, and no permission otherwise. New rows are
     * selected together with the previously selected rows.
     */
    protected void setData2Entry(Object returnData, String baseType) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
        if (rows == null)
            return;
        DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");

        // 如果维度设置了数据权限，默认为无权；如果没设置，默认为读写
        int permValue = dimension.getInt("isuseddataperm") == PermEnum.NOPERM.getValue() ? PermEnum.READWRITE.getValue() : PermEnum.NOPERM.getValue();
        EntryGrid eg = (EntryGrid) getControl(DISENTRY);
        // 从F7和批量维护前已选中的行，需要保持原有的选中状态
        int[] rowsIndex = eg.getSelectRows();
        Set<Integer> listRows = new HashSet<>();
        // 对于已经存在了的主体不做处理，避免用户权限已经修改过了，单击下人员权限又重新回到默认的状态
        ArrayList<Object> oids = getOldDisIds();
        rows.forEach(p -> {
            if (!oids.contains(p.getPrimaryKeyValue())) {
                int rowIndex = getModel().createNewEntryRow("disentry");
                getModel().setValue("type", baseType, rowIndex);
                getModel().setValue("users", p.getPrimaryKeyValue(), rowIndex);
                getModel().setValue("permission", permValue, rowIndex);
                listRows.add(rowIndex);
            }

        });
        // 设置选中行
        setDefaultSelectRows(eg, listRows, rowsIndex);

    }

    /**
     * Merges the previously selected rows into the new ones and reselects them all. The first row
     * the HashSet yields becomes the focus row. With no rows nothing is selected.
     */
    private void setDefaultSelectRows(EntryGrid eg, Set<Integer> listRows, int[] rows) {

        for (int row : rows) {
            listRows.add(row);
        }
        if (listRows.size() == 0)
            return;

        rows = new int[listRows.size()];
        int index = 0;
        for (Integer row : listRows) {
            rows[index++] = row;
        }

        eg.selectRows(rows, rows[0]);
    }

    /**
     * Collects the user primary keys already in the permission grid. Each row must have a user
     * set.
     */
    private ArrayList<Object> getOldDisIds() {
        ArrayList<Object> ids = new ArrayList<>();
        this.getModel().getEntryEntity("disentry").forEach(p -> {
            ids.add(p.getDynamicObject("users").getPkValue());
        });
        return ids;
    }

    /**
     * Looks up the dimension's member entity and fills parentname from the clicked member
     * (add-child) or from its parent (otherwise). The earlier dirty flag is restored so this
     * prefill does not count as an edit.
     */
    public void setParentName(boolean addchild) {
        String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");

        QFilter fdimenId = new QFilter("id", QCP.equals, LongUtil.toLong(dimensionId));
        QFilter[] filters = new QFilter[]{fdimenId};
        DynamicObject dcs = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", filters);
        String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
        String entityId = dcs.getString("membermodel"); // 实体
        QFilter fid = new QFilter("id", QCP.equals, LongUtil.toLong(id));
        boolean dataChanged = getModel().getDataChanged();
        if (addchild) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityId, "name", new QFilter[]{fid});

            this.getModel().setValue("parentname", dynamicObject.getString("name"));
        } else {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityId, "parent.name", new QFilter[]{fid});

            this.getModel().setValue("parentname", dynamicObject.getString("parent.name"));
        }
        getModel().setDataChanged(dataChanged);
    }

    /**
     * 判断是否存在olap数据
     */
    protected boolean checkOlapExistString() {
        // A new member cannot have cube data, so add-new gives false. Otherwise the cube is asked
        // about this member number in the model and dimension.
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        if (os.equals(OperationStatus.ADDNEW)) {
            return false;
        } else {
            String modelNumber = ((DynamicObject) getModel().getValue("model")).getString("number");
            String number = (String) this.getModel().getValue("number");
            DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
            return OlapServiceHelper.hasOlapData(modelNumber, Lists.newArrayList(number), dimension.getString("number"));
        }
    }

    /**
     * Opens the add page for the current member and closes this one. All current field values are
     * serialized into the "map" parameter, which initbefore reads to seed storage type and
     * aggregation. The dimension and member id come from the page cache, with a lookup by number
     * when "id" is not cached.
     */
    private void openNewPage(String key) {
        DataEntityPropertyCollection procol = this.getModel().getDataEntityType().getProperties();
        DynamicObject dot = this.getModel().getDataEntity();
        Map<String, Object> teMap = new HashMap<String, Object>(procol.size());
        for (int i = 0; i < procol.size(); i++) {
            teMap.put(procol.get(i).getName(), dot.get(procol.get(i).getName()));
        }
        String dimensionid = this.getPageCache().get("dimensionID");
        String selectFields = "name,number,memberform,membermodel,model.id,opendimview";

        QFilter fdimenId = new QFilter("id", QCP.equals, LongUtil.toLong(dimensionid));
        QFilter[] filters = new QFilter[]{fdimenId};
        DynamicObject dcs = QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
        if (dcs != null) {
            String dimensionNumber = dcs.getString("number"); // 会计科目，抵消组织
            String dimensionName = dcs.getString("name"); // 会计科目，抵消组织
            String entityId = dcs.getString("membermodel"); // 实体
            String modelId = dcs.getString("model.id");

            QFilter numberQf = new QFilter("number", QCP.equals, this.getModel().getValue("number"));
            QFilter modelQf = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
            QFilter qFilterDimId = new QFilter("dimension", QCP.equals, LongUtil.toLong(dimensionid));

            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[]{modelQf, qFilterDimId, numberQf});
            String id = this.getPageCache().get("id") == null ? dynamicObject.getString("id") : this.getPageCache().get("id");

            DimemberBaseAction action = DimensionFactory.getDimesionMemberAction("", dimensionNumber, entityId, key);
            // 让action拿到appId
            action.setAppId(getView().getFormShowParameter().getAppId());
            // The dimension action can veto opening with a message. The member-level
            // checkAddEnable can veto too, except for AuditTrail in an EPM app.
            String message = action.checkOpen(id);
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(entityId);
            showParameter.setCustomParam("id", id);
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("entityId", entityId);
            showParameter.setCustomParam("pageId", this.getView().getFormShowParameter().getCustomParam("pageId"));
            showParameter.setCustomParam("nodeId", this.getView().getFormShowParameter().getCustomParam("nodeId"));
            showParameter.setCustomParam("KEY_MODEL_ID", modelId);
            showParameter.setCustomParam("actionName", key);
            showParameter.setCustomParam("dimensionId", dimensionid);
            showParameter.setCustomParam("open", "add");
            showParameter.setCustomParam("lastNumber", this.getPageCache().get("lastNumber"));

            Set<String> entityNames = DimensionConstant.openSchemeDims.stream()
                    .map(x -> x.getMemberTreemodel()).collect(Collectors.toSet());
            // The consolidation scheme is passed on for the Entity dimension and for open-scheme
            // dimensions with opendimview set. The current member's cslscheme field must be filled
            // in that case.
            if (dimensionNumber.equals("Entity") || (entityNames.contains(entityId) && dcs.getBoolean("opendimview"))) {
                DynamicObject cslscheme = (DynamicObject) this.getModel().getValue("cslscheme");
                showParameter.setCustomParam("cslscheme", cslscheme.getString("id"));
            }

            showParameter.setCustomParam("map", SerializationUtils.serializeToBase64(teMap));
            showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionMemberBaseEdit_20", "fi-bcm-formplugin", new Object[]{}), dimensionName));

            selectFields = "level,number,issysmember";
            fdimenId = new QFilter("id", QCP.equals, LongUtil.toLong(id));
            filters = new QFilter[]{fdimenId};
            dcs = QueryServiceHelper.queryOne(entityId, selectFields, filters);
            if (dcs != null) {
                DimemberBaseAction daction = new DimemberBaseAction("", "", entityId, "",
                        (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
                message = daction.checkAddEnable(dcs.getString("number"), modelId, dimensionNumber, entityId, key,
                        dcs.getString("issysmember"), false);
                if ("AuditTrail".equals(dimensionNumber) && AppUtil.isEpmAppId(ModelUtil.queryApp(this.getView()).getAppnum())) {
                    message = "";
                }
                if (!StringUtils.isEmpty(message)) {
                    this.getView().showTipNotification(message);
                    return;
                }
                int level = dcs.getInt("level");

                showParameter.setCustomParam("level", String.valueOf(level));
            }
            showParameter.setCustomParam("opType", "new");
            XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
            this.getView().showForm(showParameter);
            this.getView().close();
        }
    }

    /**
     * On level-1 members these fields stop being required. Fields missing from a subclass's form
     * are skipped.
     */
    private void resetMustInput() {
        Integer level = (Integer) this.getModel().getValue("level");
        if (level == 1) {
            FieldEdit agg = (FieldEdit) this.getView().getControl("aggoprt");
            if (agg != null) {
                agg.setMustInput(false);
            }
            FieldEdit dataType = (FieldEdit) this.getView().getControl("datatype");
            if (dataType != null) {
                dataType.setMustInput(false);
            }
            FieldEdit dchangetype = (FieldEdit) this.getView().getControl("dchangetype");
            if (dchangetype != null) {
                dchangetype.setMustInput(false);
            }
            FieldEdit scaletext = (FieldEdit) this.getView().getControl("scaletext");
            if (scaletext != null) {
                scaletext.setMustInput(false);
            }
            FieldEdit sceneperiod = (FieldEdit) this.getView().getControl("sceneperiod");
            if (sceneperiod != null) {
                sceneperiod.setMustInput(false);
            }
            FieldEdit scenecslscheme = (FieldEdit) this.getView().getControl("scenecslscheme");
            if (scenecslscheme != null) {
                scenecslscheme.setMustInput(false);
            }
            FieldEdit accounttype = (FieldEdit) this.getView().getControl("accounttype");
            if (accounttype != null) {
                accounttype.setMustInput(false);
            }
            FieldEdit drcrdirect = (FieldEdit) this.getView().getControl("drcrdirect");
            if (drcrdirect != null) {
                drcrdirect.setMustInput(false);
            }
            FieldEdit exchange = (FieldEdit) this.getView().getControl("exchange");
            if (exchange != null) {
                exchange.setMustInput(false);
            }
            FieldEdit currency = (FieldEdit) this.getView().getControl("currency");
            if (currency != null) {
                currency.setMustInput(false);
            }
            FieldEdit datasource = (FieldEdit) this.getView().getControl("datasource");
            if (datasource != null) {
                datasource.setMustInput(false);
            }
            FieldEdit changeway = (FieldEdit) this.getView().getControl("changeway");
            if (changeway != null) {
                changeway.setMustInput(false);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        if ((OperationStatus.EDIT.equals(os))) {
            this.getView().setEnable(false, "number");
            resetMustInput();
        }
        checkConfigPerm();
        // When the parent's storage type is dynamic, the aggregation combo keeps only operators
        // that DynamicOlapHelper allows under a dynamic parent. Then the add-sibling button
        // follows the parent.
        if (this.getModel().getValue("parent") != null) {
            DynamicObject p = (DynamicObject) this.getModel().getValue("parent");
            long parentid = p.getLong("id");
            // 父级为动态计算时，限制聚合类型的可选项
            DynamicObject sparentTree = QueryServiceHelper.queryOne(p.getDynamicObjectType().getName(), "storagetype",
                    new QFilter[]{new QFilter("id", QCP.equals, parentid)});
            if (StorageTypeEnum.DYNAMIC.getOIndex().equals(sparentTree.getString("storagetype"))) {
                ComboEdit edit = (ComboEdit) getControl("aggoprt");
                List<ComboItem> items = new ArrayList<>();

                for (AggOprtEnum agg : AggOprtEnum.values()) {
                    if (DynamicOlapHelper.ifCanbeDynamicChild(agg.getSign())) {
                        items.add(new ComboItem(new LocaleString(agg.getDescription()), agg.getSign()));
                    }
                }
                edit.setComboItems(items);
            }
            setStatusOfBaritemaddlevel(parentid);
        }

        // The shield-dimension combo is filled from the model's shield rules unless the "isExtDim"
        // parameter is "true", and a saved member's rule string is loaded into it.
        String isExtDim = (String) this.getView().getFormShowParameter().getCustomParam("isExtDim");
        if (isExtDim == null || isExtDim.isEmpty() || "false".equals(isExtDim)) {
            ComboEdit edit = (ComboEdit) getControl("shielddim");
            List<ComboItem> items = new ShieldRuleBulider(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")).getComboItem(
                    this.getPageCache().get(this.dimensionKey));
            edit.setComboItems(items);
        }
        Object id = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
        if (Objects.nonNull(id)) {
            String value = ShieldRuleBulider.getRuleStrByMem(this.getPageCache().get(this.dimensionKey), id);
            this.getModel().setValue("shielddim", value);
        }

        // 只有存储的才有屏蔽数据引用
        changeShielddimByST();
        getAggoprtControlParmStatus();
        setAssoStatusByParam();

        // Custom extension fields are built only for the entity tree form and hidden elsewhere.
        // The dirty flag is cleared last so none of the setValue calls here count as edits.
        String formId = getView().getFormShowParameter().getFormId();
        if ("bcm_entitymembertree".equals(formId)) {
            setValueOfCustomBaseData();
        } else {
            this.getView().setVisible(false, "customextendpro");
        }
        getModel().setDataChanged(false);
    }

    /**
     * Builds one 50-character, db-ignored text field per dimension entry that has an entry number.
     * Field keys are the lower-cased entry numbers. The panel is loaded into the view, and entries
     * and numbers are cached as custom_pros and custom_pro_nums for the save and close hooks.
     * Values are loaded last, and share members cannot edit them.
     */
    private void setValueOfCustomBaseData() {
        String dimId = getPageCache().get(dimensionKey);
        QFilter qf = new QFilter("id", QCP.equals, Long.parseLong(dimId));
        String selectFields = "entryentity.id, entryentity.entrynumber, entryentity.entryname";
        DynamicObjectCollection entryentity = QueryServiceHelper.query("bcm_dimension", selectFields, qf.toArray(), "entryentity.seq");
        List<DynamicObject> entrys = new ArrayList<>(10);
        Page page = new Page();//使用page对象
        page.setChangeable(true);//允许更改
        Area area = new Area(FIELD_SET_PANEL_AP);//area对应的是一个容器背景
        for (DynamicObject entry : entryentity) {
            if (StringUtils.isEmpty(entry.getString("entryentity.entrynumber"))) {
                continue;
            }

            entrys.add(entry);
            TextEditElement text = new TextEditElement(entry.getString("entryentity.entryname")
                    , entry.getString("entryentity.entrynumber").toLowerCase(Locale.ENGLISH)
                    , entry.getString("entryentity.id"));
            text.setCustomStyle(fieldAp -> setFieldStyleOfDefined(fieldAp));
            text.setEditStyle(0);
            text.setDbIgnore(true);
            text.setLength(50);
            area.addElement(text);
        }

        page.addArea(area);
        // 在界面中加载面板
        setPage(getView(), page, true);
        page.updatePage(getView());
        this.getPageCache().put("custom_pros", SerializationUtils.toJsonString(entrys));

        List<String> cusNums = entrys.stream().map(x -> x.getString("entryentity.entrynumber")).collect(Collectors.toList());
        this.getPageCache().put("custom_pro_nums", SerializationUtils.toJsonString(cusNums));
        setCusValues(entrys);

        // 共享类型不可以编辑
        boolean isShare = StorageTypeEnum.SHARE.getOIndex().equals(this.getValue("storagetype"));
        for (String cusNum : cusNums) {
            getView().setEnable(!isShare, cusNum.toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * Loads stored custom values for a saved member. A new member (id 0) or a dimension with no
     * entries loads nothing. Each value row is matched to its entry by custompro = entry id and
     * written to both the model field and the page value.
     */
    private void setCusValues(List<DynamicObject> entrys) {
        if (entrys.size() == 0) {
            return;
        }
        Long id = (Long) this.getModel().getValue("id");
        if (id == 0) {
            return;
        }
        long modelId = getModelId();
        String dimId = getPageCache().get(dimensionKey);
        QFilter qf = new QFilter("model", QCP.equals, modelId);
        qf.and("dimension", QCP.equals, Long.parseLong(dimId));
        qf.and("member", QCP.equals, id);
        DynamicObjectCollection cusProDys = QueryServiceHelper.query("bcm_dimcustompro_value", "custompro, value", qf.toArray());
        for (DynamicObject cusProDy : cusProDys) {
            long custompro = cusProDy.getLong("custompro");
            Optional<DynamicObject> entry = entrys.stream().filter(x -> x.getLong("entryentity.id") == custompro).findFirst();
            if (entry.isPresent()) {
                String entryNum = entry.get().getString("entryentity.entrynumber");
                String value = cusProDy.getString("value");
                this.getModel().setValue(entryNum.toLowerCase(Locale.ENGLISH), cusProDy.getString("value"));
                setValue(entryNum, value);
            }
        }
        getModel().setDataChanged(false);
    }

    /**
     * Layout of the generated custom fields: vertical label 230px wide and 10px top and bottom
     * margins. Field updates are fired, and quick add-new is off.
     */
    private void setFieldStyleOfDefined(ControlAp fieldAp) {
        FieldAp newfilap = (FieldAp) fieldAp;

        newfilap.setQuickAddNew(false);
        newfilap.setFireUpdEvt(true);
        newfilap.setFieldTextAlign("center");
        newfilap.setTextAlign("left");
        newfilap.setLabelDirection("v");
        newfilap.setLabelWidth(new LocaleString("230px"));

        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("10px");
        margin.setBottom("10px");
        margin.setRight("80px");
        style.setMargin(margin);
        newfilap.setStyle(style);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The class implements DynamicPage, so this branch runs and each view gets a cloned entity
        // type. The page's added fields land on this copy, and the page caches them alongside the
        // main properties.
        if (this instanceof DynamicPage) {
            try {
                MainEntityType copy = (MainEntityType) e.getOriginalEntityType().clone();
                e.setNewEntityType(copy);
                Page page = getPage(getView());
                if (page != null)
                    page.cacheMainProp(getPageCache(), copy.getProperties());
            } catch (CloneNotSupportedException ex) {
                throw new RuntimeException(ex);
            }
        } else
            super.getEntityType(e);
    }

    /**
     * Besides the parent check, in the consolidation app the entity tree blocks add-sibling when
     * the member's scheme is not a legal-organization view.
     */
    private void setStatusOfBaritemaddlevel(long parentid) {
        setStatusOfBaritemaddlevelByParent(parentid, false);
        if (isCM() && "bcm_entitymembertree".equals(getView().getFormShowParameter().getFormId()) &&
                !((DynamicObject) getModel().getValue("cslscheme")).getBoolean("islegalorgview")) {
            getView().setEnable(false, "baritemaddlevel");
        }
    }

    /**
     * A share parent disables add-sibling. After a save (isSave true) it is re-enabled otherwise,
     * while on load it is left as the form set it.
     */
    protected void setStatusOfBaritemaddlevelByParent(long parentid, boolean isSave) {
        String formId = this.getView().getFormShowParameter().getFormId();
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        IDNumberTreeNode memberById = MemberReader.findMemberById(Long.parseLong(modelId), formId,
                parentid);
        if (StorageTypeEnum.SHARE.getOIndex().equals(memberById.getStorageType().getOIndex())) {
            this.getView().setEnable(false, "baritemaddlevel");
        } else {
            if (isSave) {
                this.getView().setEnable(true, "baritemaddlevel");
            }
        }
    }

    /**
     * Share: the shield rule is copied from the non-share member with the same number and locked.
     * Label or dynamic below level 1: the rule is cleared and locked. Storage or unshare below
     * level 1: it can be edited. The associated member is editable only with CM043 on and dynamic
     * storage.
     */
    private void changeShielddimByST() {
        // 选择了共享的类型后，控制不能被选中，并设置一个默认值
        String storagetype = this.getModel().getValue("storagetype").toString();
        // 顶级的屏蔽肯定无效，直接判断
        String level = this.getModel().getValue("level").toString();
        StorageTypeEnum st = StorageTypeEnum.getStorageTypeEnumByIndex(storagetype);
        switch (st) {
            case SHARE:
                String number = this.getModel().getValue("number").toString();
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(getTreeModelType(),
                        "id", new QFilter[]{
                                new QFilter("model", QCP.equals, LongUtil.toLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"))),
                                new QFilter("number", QCP.equals, number),
                                new QFilter("storagetype", QCP.not_equals, StorageTypeEnum.SHARE.index)});
                if (obj != null) {
                    String value = ShieldRuleBulider.getRuleStrByMem(this.getPageCache().get(this.dimensionKey), obj.get("id"));
                    this.getModel().setValue("shielddim", value);
                    this.getView().setEnable(false, "shielddim");
                }
                break;
            case LABEL:
            case DYNAMIC:
                if ("1".equals(level)) {
                    break;
                }
                this.getModel().setValue("shielddim", null);
                this.getView().setEnable(false, "shielddim");
                break;
            case STORAGE:
            case UNSHARE:
                if ("1".equals(level)) {
                    break;
                }
                this.getView().setEnable(true, "shielddim");
                break;
            default:
                break;
        }
        //控制ASSO_STORE_MEM的录入状态
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        boolean boolParam = ConfigServiceHelper.getBoolParam(Long.parseLong(modelId), "CM043");
        this.getView().setEnable(boolParam && StorageTypeEnum.DYNAMIC.getOIndex().equals(storagetype), ASSO_STORE_MEM);
    }

    /**
     * Hides each given control key.
     */
    private void hideControl(String... controlKeys) {
        IFormView view = this.getView();
        for (String key : controlKeys)
            view.setVisible(false, key);
    }

    /**
     * <h3>设置聚合类型</h3>
     * <p>单据状态为修改并且参数CM039为false时,不可修改聚合类型</p>
     */
    protected void setAggoprtStatus(String dataTypeValue) {
        // Data type "4" forces aggoprt 5 and locks it. Otherwise, below level 1 it is locked under
        // a share parent, or in edit status while CM039 is off, and it is enabled in every other
        // case.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        String modelId = (String) formShowParameter.getCustomParam("KEY_MODEL_ID");
        OperationStatus status = formShowParameter.getStatus();
        boolean aggControlStatus = ConfigServiceHelper.getBoolParam(Long.parseLong(modelId), "CM039");
        Integer level = (Integer) this.getModel().getValue("level");
        if (dataTypeValue.equals("4")) {
            this.getModel().setValue("aggoprt", 5);
            this.getView().setEnable(false, "aggoprt");
        } else if (level != 1 && (StorageTypeEnum.SHARE.getOIndex().equals(this.getParentStoragetype()) || !aggControlStatus && status.equals(OperationStatus.EDIT))) {
            this.getView().setEnable(false, "aggoprt");
        } else {
            this.getView().setEnable(true, "aggoprt");
        }

    }

    @Override
    public String getSourceKey() {
        // The operation-log source is the form's entity name, and the business app id is the app
        // the form was opened in.
        return getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public String getCurModelNumber() {
        // Returns the number of the model in KEY_MODEL_ID, or "" when no model matches.
        String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model", "number",
                new QFilter("id", QCP.equals, Long.parseLong(modelId)).toArray());
        return Objects.isNull(modelDy) ? "" : modelDy.getString("number");
    }

    @Override
    public void addClickListeners(String... keys) {
        // Only controls that support clicks get the proxy, and other keys are skipped.
        for (String key : keys) {
            Control c = getControl(key);
            if (c instanceof ISuportClick) {
                ((ISuportClick) c).addClickListener(new PluginClickProxy(this));
            }
        }
    }

    @Override
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control c = getControl(key);
            if (c instanceof ISuportClick) {
                ((ISuportClick) c).addItemClickListener(new PluginItemClickProxy(this));
            }
        }
    }

    private void permclassLog() {
        // Writes one permission-class distribution log for the last recorded change and then
        // clears permclassOp and oldValue, even if the insert threw a KDException. A delete logs
        // the previous class number held in oldValue.
        String permclassOp = this.getPageCache().get("permclassOp");
        if (Objects.nonNull(permclassOp)) {
            String appId = getView().getFormShowParameter().getAppId();
            ArrayList<DynamicObject> permlogs = new ArrayList<>(1);

            Long modelid = LongUtil.toLong(((DynamicObject) this.getModel().getValue("model")).getString("id"));
            String dimensionNumber = ((DynamicObject) this.getModel().getValue("dimension")).getString("number");
            String number = (String) this.getModel().getValue("number");
            String name = ((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue();
            DynamicObject permClassDy = (DynamicObject) this.getModel().getValue("permclass");
            String permClassNumber = Objects.isNull(permClassDy) ? "" : permClassDy.getString("number");
            String operation = "";
            if ("add".equals(permclassOp)) {
                operation = DataPermLogMultiLangEnum.PermCLASS_Distribute_AddNew.getOperateName();
            } else if ("update".equals(permclassOp)) {
                operation = DataPermLogMultiLangEnum.PermCLASS_Distribute_MODIFY.getOperateName();
            } else if ("delete".equals(permclassOp)) {
                operation = DataPermLogMultiLangEnum.PermCLASS_Distribute_DELETE.getOperateName();
                permClassNumber = this.getPageCache().get("oldValue");
            }
            String distributeObject = ResManager.loadKDString("维度成员", "DimensionMemberBaseEdit_22", "fi-bcm-formplugin", new Object[0]);
            DynamicObject logs = DataPermLogHelper.newPermClassDistributeLog(modelid, dimensionNumber, number, name,
                    permClassNumber, distributeObject, operation, appId);
            permlogs.add(logs);
            if (permlogs.size() > 0) {
                try {
                    DataPermLogHelper.batchInsertDataPermLog(permlogs);
                } catch (KDException e) {
                    e.printStackTrace();
                }
                this.getPageCache().remove("permclassOp");
                this.getPageCache().remove("oldValue");
            }
        }
    }

    /**
     * Text, date and proportion types disable the exchange field and set "0". Other types enable
     * it, with "0" for exchange-rate or non-financial accounts when isAccount is true and "1"
     * otherwise.
     */
    protected void setExchangeStyle(String datatype, boolean isAccount) {
        if (DataTypeEnum.TXT.getOIndex().equals(datatype) ||
                DataTypeEnum.DATETP.getOIndex().equals(datatype) ||
                DataTypeEnum.PROPORTION.getOIndex().equals(datatype)) {
            getView().setEnable(false, "exchange");
            getModel().setValue("exchange", "0");
        } else {
            if (isAccount && !Objects.isNull(getModel().getValue("accounttype")) &&
                    (AccountTypeEnum.EXCHANGERATE.index.equals(getModel().getValue("accounttype")) ||
                            AccountTypeEnum.UNFINNANCE.index.equals(getModel().getValue("accounttype")))) {
                getView().setEnable(true, "exchange");
                getModel().setValue("exchange", "0");
            } else {
                getView().setEnable(true, "exchange");
                getModel().setValue("exchange", "1");
            }
        }
    }

    /**
     * Locks the aggregation type on level-1 members or in edit status while CM039 is off. It does
     * not enable the field in the other cases.
     */
    private void getAggoprtControlParmStatus() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String modelId = (String) formShowParameter.getCustomParam("KEY_MODEL_ID");
        OperationStatus status = formShowParameter.getStatus();
        boolean aggControlStatus = ConfigServiceHelper.getBoolParam(Long.parseLong(modelId), "CM039");
        String level = this.getModel().getValue("level").toString();
        if (!aggControlStatus && status.equals(OperationStatus.EDIT) || "1".equals(level)) {
            this.getView().setEnable(false, "aggoprt");
        }
    }

    /**
     * Limits the associated-member F7 to leaf descendants of this member in the same model
     * (longnumber prefix followed by "!") that are not label or dynamic. Their data type must
     * match what AssoStorageMemUtil derives from this member.
     */
    protected void addAssoBeforeF7SelectListener(EventObject e) {
        BasedataEdit assostoremem = (BasedataEdit) this.getControl(ASSO_STORE_MEM);
        String formId = ((BaseView) e.getSource()).getFormId();
        assostoremem.addBeforeF7SelectListener(event -> {
            String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
            String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            QFilter qf = new QFilter("id", QCP.equals, Long.parseLong(id));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(formId,
                    "longnumber, datatype, enumitem, dimension", qf.toArray());
            Map<String, List<Object>> dataTypeByMem = AssoStorageMemUtil.getDataTypeByMem(dynamicObject);

            List<QFilter> customQFilters = event.getCustomQFilters();
            QFilter qFilter = new QFilter("model", QCP.equals, Long.parseLong(modelId));
            qFilter.and(new QFilter("longnumber", QCP.like, dynamicObject.getString("longnumber") + "!%"));
            qFilter.and(new QFilter("storagetype", QCP.not_in, Arrays.asList(
                    StorageTypeEnum.LABEL.getOIndex(),
                    StorageTypeEnum.DYNAMIC.getOIndex())));
            qFilter.and(new QFilter("isleaf", QCP.equals, "1"));

            Set<Long> allIdsOfAssoMember = getAllIdsOfAssoMember(formId, qFilter, dataTypeByMem);
            customQFilters.add(new QFilter("model", QCP.equals, Long.parseLong(modelId)));
            customQFilters.add(new QFilter("id", QCP.in, allIdsOfAssoMember));
        });
    }

    /**
     * Same descendant, leaf and storage filter as addAssoBeforeF7SelectListener, with no data-type
     * matching.
     */
    protected void addAssoBeforeF7SelectListenerNoDatatype(EventObject e) {
        BasedataEdit assostoremem = (BasedataEdit) this.getControl(ASSO_STORE_MEM);
        String formId = ((BaseView) e.getSource()).getFormId();
        assostoremem.addBeforeF7SelectListener(event -> {
            String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
            String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            QFilter qf = new QFilter("id", QCP.equals, Long.parseLong(id));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(formId,
                    "longnumber", qf.toArray());
            List<QFilter> customQFilters = event.getCustomQFilters();
            QFilter qFilter = new QFilter("model", QCP.equals, Long.parseLong(modelId));
            qFilter.and(new QFilter("longnumber", QCP.like, dynamicObject.getString("longnumber") + "!%"));
            qFilter.and(new QFilter("storagetype", QCP.not_in, Arrays.asList(
                    StorageTypeEnum.LABEL.getOIndex(),
                    StorageTypeEnum.DYNAMIC.getOIndex())));
            qFilter.and(new QFilter("isleaf", QCP.equals, "1"));
            Set<Long> allIdsOfAssoMember = getAllIdsOfAssoMember(formId, qFilter, null);
            customQFilters.add(new QFilter("model", QCP.equals, Long.parseLong(modelId)));
            customQFilters.add(new QFilter("id", QCP.in, allIdsOfAssoMember));
        });
    }

    /**
     * A member counts as new when its id is null or 0.
     */
    protected boolean isNew() {
        Long pkId = (Long) this.getModel().getValue("id");
        return pkId == null || pkId.longValue() == 0;
    }

    /**
     * Locks the storage type when any cached member of the model has assostoremem equal to this
     * member's id or to one of its share nodes' ids. Only trees in memberModels are checked.
     */
    private void checkAssoStatusOfMember() {
        String entityId = getView().getEntityId();
        long modelId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        if (memberModels.contains(entityId)) {
            long pkId = Long.parseLong((String) ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId());
            Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(entityId, modelId);
            IDNumberTreeNode node = MemberReader.findMemberById(modelId, entityId, pkId);
            Set<Long> allIds = node.getShareNodes().stream().
                    map(x -> x.getId()).collect(Collectors.toSet());
            allIds.add(pkId);
            boolean anyMatch = allNodeFromCache.values().stream().anyMatch(x -> allIds.contains(x.getProperty("assostoremem")));
            if (anyMatch) {
                getView().setEnable(false, "storagetype");
            }
        }
    }

    /**
     * On a storage-type change, clears the associated member when the cached member or the model
     * field holds one. Trees outside memberModels are left alone.
     */
    private void unBindingAssoProperty() {
        Long modelId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        String entityId = getView().getEntityId();
        if (memberModels.contains(entityId)) {
            Long pkId = (Long) this.getModel().getValue("id");
            Long assoStoreMem = (Long) MemberReader.findMemberById(modelId, entityId, pkId).getProperty(ASSO_STORE_MEM);
            if ((assoStoreMem != null && assoStoreMem != 0L)
                    || !Objects.isNull(this.getModel().getValue(ASSO_STORE_MEM))) {
                this.getModel().setValue(ASSO_STORE_MEM, null);
            }
        }
    }

    /**
     * Without CM043 the associated-member field is hidden.
     */
    private void setAssoStatusByParam() {
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (!ConfigServiceHelper.getBoolParam(Long.parseLong(modelId), "CM043")) {
            this.getView().setVisible(false, ASSO_STORE_MEM);
        }
    }

    /**
     * The associated-member field is editable only for dynamic storage.
     */
    protected void setEnableOfAsso() {
        String storagetype = (String) this.getModel().getValue("storagetype");
        if (!StorageTypeEnum.DYNAMIC.getOIndex().equals(storagetype)) {
            this.getView().setEnable(false, ASSO_STORE_MEM);
        }
    }

    /**
     * Non-share members are kept, plus shares whose base member is not a label. With a non-empty
     * data-type map it keeps members whose datatype is in "datatype" plus those whose enumitem is
     * in "edatatype". Example: datatype ["1"] and edatatype [7] keep members of type 1 or with
     * enum item 7.
     */
    protected Set<Long> getAllIdsOfAssoMember(String formId, QFilter qFilter, Map<String, List<Object>> dataTypeByMem) {
        //判断共享标签
        String selectedFields = "id, number, storagetype, datatype, enumitem, copyfrom.storagetype";
        //数据属性无需筛选
        if (dataTypeByMem == null) {
            selectedFields = "id, number, storagetype, copyfrom.storagetype";
        }
        DynamicObjectCollection result = QueryServiceHelper.query(formId, selectedFields, qFilter.toArray());
        //共享成员
        List<DynamicObject> shareDys = result.stream().filter(x -> StorageTypeEnum.SHARE.getOIndex().equals(x.getString("storagetype")))
                .collect(Collectors.toList());
        //普通成员
        List<DynamicObject> noShareDys = result.stream().filter(x -> !StorageTypeEnum.SHARE.getOIndex().equals(x.getString("storagetype")))
                .collect(Collectors.toList());
        //排除标签共享的成员
        List<DynamicObject> noLabelDys = shareDys.stream().filter(x -> !StorageTypeEnum.LABEL.getOIndex().equals(x.getString("copyfrom.storagetype")))
                .collect(Collectors.toList());
        noShareDys.addAll(noLabelDys);
        Set<Long> ids = null;
        //数据属性
        if (dataTypeByMem != null && dataTypeByMem.size() > 0) {
            List<Object> datatype = dataTypeByMem.get("datatype");
            List<String> datatypeStr = datatype.stream().map(x -> (String) x).collect(Collectors.toList());
            ids = noShareDys.stream().filter(x -> datatypeStr.contains(x.getString("datatype"))).map(x -> x.getLong("id")).collect(Collectors.toSet());
            List<Object> edatatype = dataTypeByMem.get("edatatype");
            if (edatatype != null && edatatype.size() > 0) {
                List<Long> edatatypeStr = edatatype.stream().map(x -> (Long) x).collect(Collectors.toList());
                ids.addAll(noShareDys.stream().filter(x -> edatatypeStr.contains(x.getLong("enumitem"))).map(x -> x.getLong("id")).collect(Collectors.toSet()));
            }
        } else {
            ids = noShareDys.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        }
        return ids;
    }

    /**
     * Saves a level-1 member straight to its tree record and mirrors name, storage type and
     * description onto the dimension record. Defined-property columns and, for memberModels trees,
     * the associated member are copied as well. An id of 0 or an empty entity name is rejected
     * before anything is loaded.
     */
    private void saveRootMemberById(String entityName, Long id) {
        if (id == 0 || kd.bos.util.StringUtils.isEmpty(entityName)) {
            throw new KDBizException("check error, please check the params");
        }
        Object name = this.getModel().getValue("name");
        String storagetype = (String) this.getModel().getValue("storagetype");
        Object description = this.getModel().getValue("description");
        //data
        String selectedFields = "id, member, number, simplename, dimension, model, name, storagetype, description,modifytime, modifier," +
                getDefinedProperty().stream().collect(Collectors.joining(","));
        if (memberModels.contains(entityName)) {
            selectedFields += ", " + ASSO_STORE_MEM;
        }
        QFilter qfTree = new QFilter("id", QCP.equals, id);
        DynamicObject treeMem = BusinessDataServiceHelper.loadSingle(entityName, selectedFields, qfTree.toArray());
        treeMem.set("name", name);
        treeMem.set("storagetype", storagetype);
        treeMem.set("description", description);
        treeMem.set("modifytime", new Date());
        treeMem.set("modifier", RequestContext.get().getCurrUserId());
        if (memberModels.contains(entityName)) {
            treeMem.set(ASSO_STORE_MEM, this.getModel().getValue(ASSO_STORE_MEM));
        }
        for (String dproperty : getDefinedProperty()) {
            treeMem.set(dproperty, this.getModel().getValue(dproperty));
        }
        //dim
        long dimId = treeMem.getLong("dimension.id");
        QFilter qfDim = new QFilter("id", QCP.equals, dimId);
        DynamicObject dim = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id, name, storagetype, description", qfDim.toArray());
        dim.set("name", name);
        dim.set("storagetype", storagetype);
        dim.set("description", description);
        // Both records are saved in one transaction. The cube member becomes DynamicCalc for
        // dynamic storage and Stored otherwise, and its member cache is cleared. Any failure rolls
        // back and is rethrown as KDBizException.
        try (TXHandle tx = TX.required("root_member_save")) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{treeMem});
                SaveServiceHelper.save(new DynamicObject[]{dim});
                MemberStorageTypes type = StorageTypeEnum.DYNAMIC.getOIndex().equals(storagetype) ?
                        MemberStorageTypes.DynamicCalc :
                        MemberStorageTypes.Stored;
                // 维度成员更新完成清理缓存
                OlapServiceHelper.alterMemberStorageType(treeMem.getString("model.number"), treeMem.getString("dimension.number"), treeMem.getString("number"),
                        type);
                OlapServiceHelper.clearDimMemberCache(treeMem.getString("model.number"), treeMem.getString("dimension.number"));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(""), e.getMessage());
            }
        }

        getModel().setDataChanged(false);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "DimensionMemberBaseEdit_23", "fi-bcm-formplugin", new Object[]{}));
    }

    /**
     * The balance-direction field is shown only when CM048 is on for the model.
     */
    protected void setBalDirection() {
        boolean boolParam = ConfigServiceHelper.getBoolParam(getModelId(), "CM048");
        this.getView().setVisible(boolParam, "baldirection");
    }

    /**
     * Writes each cached choice into its property column (rowid "valueId,column") and sets every
     * defined-property column without a choice to null. Example: rowids "101,p1" and "207,p3" with
     * columns p1, p2, p3 give p1 = 101, p3 = 207 and p2 = null. issave is set to "true" even when
     * nothing is cached.
     */
    protected void setDefinedPropertyValue() {
        if (this.getPageCache().get("rowidList") != null) {
            List<Map<String, String>> rowidList = SerializationUtils.fromJsonString(this.getPageCache().get("rowidList"), List.class);
            if (rowidList != null) {
                Set<String> set = new HashSet<>(rowidList.size());
                for (Map<String, String> map : rowidList) {
                    String[] rowid = map.get("rowid").split(",");
                    this.getModel().setValue(rowid[1], rowid[0]);
                    set.add(rowid[1]);
                }
                for (String s : getDefinedProperty()) {
                    boolean added = set.add(s);
                    if (added) {
                        this.getModel().setValue(s, null);
                    }
                }
            }
        }
        this.getPageCache().put("issave", "true");
    }

    /**
     * The dimension's defined-property column names from DefinedPropertyUtil. Their order sets the
     * column order used by queryProperty and initDproperty.
     */
    public List<String> getDefinedProperty() {
        Long dimId = ((DynamicObject) getModel().getDataEntity().get("dimension")).getLong("id");
        return DefinedPropertyUtil.getDefinedProperty(dimId);
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String name = e.getProperty().getName();
        // For generated custom fields, names are compared without case and the model's value of
        // the lower-cased field is copied into the page value store before the change is applied.
        String customProNums = this.getPageCache().get("custom_pro_nums");
        if (StringUtils.isNotEmpty(customProNums)) {
            List<String> cusNums = SerializationUtils.fromJsonString(customProNums, List.class);
            if (cusNums.stream().anyMatch(x -> x.equalsIgnoreCase(name))) {
                this.setValue(name, getModel().getValue(name.toLowerCase(Locale.ENGLISH)));
            }
        }
    }

    /**
     * Returns the selected member's dseq + 1, or 1 when it is not found in the model.
     */
    public int getDSeqOfSelected(long id, long modelId) { // 得到选中成员之后的dseq
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.and("id", QCP.equals, id);
        DynamicObject dcs = QueryServiceHelper.queryOne(getTreeModelType(), "dseq", filter.toArray());
        if (dcs != null) {
            return dcs.getInt("dseq") + 1;
        }
        return 1;
    }

    /**
     * Shifts the parent's other children whose dseq is at least the new member's dseq to dseq + 1,
     * + 2 and so on in their current order. Example: new dseq 3 and siblings 3, 4, 6 become 4, 5,
     * 6. Saves run in batches of 5000 inside one transaction and roll back on failure.
     */
    private void resetDseqOfParent(long id, long parentid, long modelId, String entityName) {
        int dseq = (int) getModel().getValue("dseq");
        QFilter qf = new QFilter("model", QCP.equals, modelId);
        qf.and("parent", QCP.equals, parentid);
        qf.and("dseq", QCP.large_equals, dseq);
        qf.and("id", QCP.not_equals, id);
        DynamicObject[] dys = BusinessDataServiceHelper.load(entityName, "id, dseq", qf.toArray(), "dseq");
        if (dys == null || dys.length == 0) {
            return;
        }
        for (int i = 1; i <= dys.length; i++) {
            dys[i - 1].set("dseq", dseq + i);
        }
        try (TXHandle tx = TX.required()) {
            try {
                BatchProcessHelper.batchConsume(Arrays.asList(dys), 5000, temp -> SaveServiceHelper.save(temp.toArray(new DynamicObject[0])));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("500", ""), new Object[]{e.getMessage()});
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        String entityName = formShowParameter.getFormId();
        // In add-new status the entity tree takes its scheme from the "cslscheme" parameter.
        // Open-scheme dimensions with opendimview set take both cslscheme and belongscheme from
        // it.
        if (status.equals(OperationStatus.ADDNEW)) {
            String cslId = (String) formShowParameter.getCustomParam("cslscheme");
            if ("bcm_entitymembertree".equals(entityName)) {
                getModel().setValue("cslscheme", cslId);
            }
            Set<String> entityNames = DimensionConstant.openSchemeDims.stream()
                    .map(x -> x.getMemberTreemodel()).collect(Collectors.toSet());
            if (entityNames.contains(entityName)) {
                String dimId = getPageCache().get(dimensionKey);
                if (MemberReader.getDimensionDynById(Long.parseLong(dimId))
                        .getBoolean("opendimview")) {
                    getModel().setValue("cslscheme", cslId);
                    getModel().setValue("belongscheme", cslId);
                }
            }
        }
    }

    /**
     * Builds an id filter over the consolidation schemes this member can belong to. A share is
     * first resolved to its base member, and share nodes with the same number are added. Schemes
     * come from root nodes on any non-level-1 member whose longnumber is a substring of one of
     * theirs, and from their own cslscheme. After filterByPerm the current "cslscheme" parameter
     * is added.
     */
    protected QFilter belongSchemeFilterNoOrg() {
        Long pkId = (Long) this.getModel().getValue("id");
        String entityName = getView().getFormShowParameter().getFormId();
        long modelId = getModelId();
        Long dimId = LongUtil.toLong(this.getPageCache().get("dimensionID"));

        IDNumberTreeNode member = MemberReader.findMemberById(getModelId(), entityName, pkId);
        if (member != IDNumberTreeNode.NotFoundTreeNode && StorageTypeEnum.SHARE == member.getStorageType()) {
            pkId = member.getCopyfromId();
            member = MemberReader.findMemberById(getModelId(), entityName, pkId);
        }
        Set<Long> belongCslIds = new HashSet<>(10);
        Collection<IDNumberTreeNode> allMems = MemberReader.getAllNodeFromCache(entityName, modelId).values();
        String dimNum = MemberReader.getDimensionNumById(dimId);
        Set<IDNumberTreeNode> mems = new HashSet<>(10);
        mems.add(member);
        Map<String, Map<String, List<IDNumberTreeNode>>> dim2number2Shares =
                MemberReader.getAllNodeByNumber2ShareNodeFromCache(entityName, MemberReader.findModelNumberById(getModelId()));
        if (MapUtils.isNotEmpty(dim2number2Shares)) {
            Map<String, List<IDNumberTreeNode>> number2Shares = dim2number2Shares.get(dimNum);
            if (MapUtils.isNotEmpty(number2Shares)) {
                List<IDNumberTreeNode> allShareNodes = number2Shares.get(getModel().getValue("number"));
                if (CollectionUtils.isNotEmpty(allShareNodes)) {
                    mems.addAll(allShareNodes);
                }
            }
        }
        Set<Long> ids = new HashSet<>(10);
        for (IDNumberTreeNode mem : mems) {
            String longNumber = mem.getLongNumber();
            ids.addAll(allMems.stream()
                    .filter(x -> x.getLevel() != 1)
                    .filter(x -> longNumber.contains(x.getLongNumber()))
                    .map(x -> x.getId()).collect(Collectors.toSet()));
        }
        QFilter qf = new QFilter("dimension", QCP.equals, dimId);
        qf.and("member", QCP.in, ids);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_cslrootnode", "cslscheme", qf.toArray(), "id");
        belongCslIds.addAll(doc.stream().map(x -> x.getLong("cslscheme")).collect(Collectors.toSet()));

        Set<Long> memIds = mems.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and("id", QCP.in, memIds);
        DynamicObjectCollection memDys = QueryServiceHelper.query(entityName,
                cslscheme, qFilter.toArray());
        if (CollectionUtils.isNotEmpty(memDys)) {
            belongCslIds.addAll(memDys.stream().map(x -> x.getLong("cslscheme")).collect(Collectors.toSet()));
        }
        CslSchemeServiceHelper.filterByPerm(belongCslIds, modelId, dimId);
        belongCslIds.add(LongUtil.toLong((String) getView().getFormShowParameter().getCustomParam("cslscheme")));
        return new QFilter("id", QCP.in, belongCslIds);
    }

    //锁定基础信息
    private void lockBaseInfo() {
        // Every control in the base-info panel except aggoprt is disabled, and property
        // maintenance is disabled too. A form without that panel only loses property maintenance.
        Container baseinfo = getControl("fs_baseinfo");
        if (baseinfo != null) {
            List<Control> items = baseinfo.getItems();
            List<String> hides = new ArrayList<>();
            for (Control item : items) {
                String key = item.getKey();
                if (!"aggoprt".equals(key)) {
                    hides.add(key);
                }
            }
            getView().setEnable(false, hides.toArray(new String[0]));
        }
        //自定义属性
        getView().setEnable(false, "maintainproperty");
    }

}
