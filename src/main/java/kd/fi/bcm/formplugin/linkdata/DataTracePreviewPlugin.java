/*
 * Shows a preview of a process chain as a tree grid. The root is the process picked in the process
 * field, and each row's children come from the comma-separated expand paths stored on data trace
 * schemes. The rows are rebuilt when the form is first created and whenever a new process object
 * is picked. initEntry loads the preset scheme numbered preScheme, plus the scheme passed as
 * schemeId when there is one, whose entries override the preset for the same process.
 * addChildEntryRow then recursively adds rows linked by id and pid and labels each one P or S,
 * after which the grid is refreshed and expanded.
 */
package kd.fi.bcm.formplugin.linkdata;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * 业务链预览
 */
public class DataTracePreviewPlugin extends AbstractBaseFormPlugin {

    /**
     * Key of the process F7 field. The initEntry parameter of the same name shadows it and holds a
     * process number instead.
     */
    public static final String process = "process";
    public static final String TREEENTRY_ENTITY = "treeentryentity";
    /**
     * Column holding the P or S organisation-type label of each row.
     */
    public static final String ENTRY_ENTITY = "entity_col";
    /**
     * Column holding the row's process as number-name.
     */
    public static final String ENTRY_PROCESS = "process_col";

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> typeMap = new HashMap<>();
        // Registers the process field as a single-member F7 of the common type.
        asMapF7toType(Collections.singletonList(process), SingleF7TypeEnum.COMMON, typeMap);
        initSingleMemberF7(typeMap);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A process id passed by the caller preselects the root process; otherwise the value
        // already held by the field is used.
        if (getFormCustomParam("KEY_PROCESS_ID") != null) {
            this.getModel().setValue(process, getFormCustomParam("KEY_PROCESS_ID"));
        }
        initEntry(((DynamicObject) this.getModel().getValue(process)).getString("number"));
    }

    private void initEntry(String process) {
        Object schemeId = this.getView().getFormShowParameter().getCustomParam("schemeId");
        QFBuilder builder = new QFBuilder("number", "=", "preScheme");
        DynamicObjectCollection defaultSchemes = QueryServiceHelper.query("bcm_datatracescheme",
                "id,entryentity.process,entryentity.expandpath", builder.toArray());
        // Without a preset scheme nothing is drawn. Because this return comes before
        // deleteEntryData, any rows already in the grid stay as they were.
        if (defaultSchemes.isEmpty()) {
            return;
        }
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        // process number -> numbers of its expanded child processes
        Map<String, List<String>> preSchemeMap = new HashMap<>(16);
        // Each entry with a non-empty expand path maps its process number to a list of child
        // numbers, so "IRpt,EIRpt" becomes [IRpt, EIRpt]. A later entry for the same process
        // replaces an earlier one.
        defaultSchemes.stream().filter(d -> StringUtils.isNotEmpty(d.getString("entryentity.expandpath"))).forEach(d -> {
            preSchemeMap.put(MemberReader.findProcessMemberById(modelNum, d.getLong("entryentity.process")).getNumber(), Arrays.asList(d.getString("entryentity.expandpath").split(",")));
        });
        // Filled only when the form was opened with a schemeId; addChildEntryRow prefers it over
        // preSchemeMap for any process found in both.
        Map<String, List<String>> curSchemeMap = new HashMap<>(16);
        if (schemeId != null) {
            DynamicObjectCollection curSchemes = QueryServiceHelper.query("bcm_datatracescheme",
                    "id,entryentity.process,entryentity.expandpath",
                    new QFBuilder("id", "=", LongUtil.toLong(schemeId)).toArray());
            curSchemes.stream().filter(d -> StringUtils.isNotEmpty(d.getString("entryentity.expandpath"))).forEach(d -> {
                curSchemeMap.put(MemberReader.findProcessMemberById(modelNum, d.getLong("entryentity.process")).getNumber(), Arrays.asList(d.getString("entryentity.expandpath").split(",")));
            });
        }
        // Old rows are removed first so the rebuilt tree holds only the rows added by this pass,
        // with the root row first.
        this.getModel().deleteEntryData(TREEENTRY_ENTITY);
        DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity(TREEENTRY_ENTITY).getDynamicObjectType();
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(TREEENTRY_ENTITY);
        // The root starts outside any subordinate branch. addChildEntryRow turns this flag on for
        // a branch and passes it down to that branch.
        boolean isSub = false;
        addChildEntryRow(dynamicObjectType, dynamicObjectCollection, preSchemeMap, curSchemeMap, null, null, process, isSub);
        // The cache and the view are refreshed after the direct edits to the collection, before
        // the grid selects row 0 (the root) and expands every node.
        this.getModel().updateEntryCache(dynamicObjectCollection);
        this.getView().updateView(TREEENTRY_ENTITY);
        TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRY_ENTITY);
        treeEntryGrid.selectRows(0);
        treeEntryGrid.setCollapse(false);
    }

    /**
     * Adds one row for childNum under the row whose id is parent, then recurses into childNum's
     * expand path. That path comes from curSchemeMap when it has the key, and from preSchemeMap
     * otherwise. Each row gets a freshly generated id that its children use as pid; a call without
     * a parent sets no pid. Once isSub is true it is handed to every descendant, so every row
     * below gets the S label. A leaf reached with isSub true ends its branch without recursing.
     */
    private void addChildEntryRow(DynamicObjectType dynamicObjectType, DynamicObjectCollection dynamicObjectCollection,
                                  Map<String, List<String>> preSchemeMap, Map<String, List<String>> curSchemeMap,
                                  String parent, String parentNum, String childNum, boolean isSub) {
        DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
        String id = GlobalIdUtil.genStringId();
        dynamicObject.set("id", id);
        if (StringUtils.isNotEmpty(parent)) {
            dynamicObject.set("pid", parent);
        }
        // childNum must resolve to a process member of the current model, because its number, name
        // and leaf flag are read without a null check.
        IDNumberTreeNode treeNode = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(this.getModelId()), childNum);
        dynamicObject.set(ENTRY_PROCESS, treeNode.getNumber() + "-" + treeNode.getName());
        if (treeNode.isLeaf() && isSub) {
            dynamicObject.set(ENTRY_ENTITY,
                    ResManager.loadKDString("S-下级组织", "DataTracePreviewPlugin_1", "fi-bcm-formplugin"));
            dynamicObjectCollection.add(dynamicObject);
            return;
        }
        // A call without parentNum, as for the root, is labelled P.
        if (StringUtils.isEmpty(parentNum)) {
            dynamicObject.set(ENTRY_ENTITY,
                    ResManager.loadKDString("P-合并组织", "DataTracePreviewPlugin_0", "fi-bcm-formplugin"));

        } else {
            if (isSub) {
                dynamicObject.set(ENTRY_ENTITY,
                        ResManager.loadKDString("S-下级组织", "DataTracePreviewPlugin_1", "fi-bcm-formplugin"));
            } else {
                IDNumberTreeNode parentNode = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(this.getModelId()), parentNum);
                // Takes the segment after the first '!' of the parent's long number, so a long
                // number of the form A!CCTotal!B gives CCTotal. The parent's long number must
                // therefore contain a '!'.
                String path = parentNode.getLongNumber().split("!")[1];
                if ("CCTotal".equals(path)) {
                    if (treeNode.isLeaf() && OrgRelaProcessMembPool.isRelaProcess(treeNode.getNumber())) {
                        dynamicObject.set(ENTRY_ENTITY,
                                ResManager.loadKDString("S-下级组织", "DataTracePreviewPlugin_1", "fi-bcm-formplugin"));
                        isSub = true;
                    } else {
                        // An EIRpt or ERAdj row directly under IRpt copies the label of its parent
                        // row, which is found by matching the parent id among the rows already
                        // added.
                        if (("EIRpt".equals(treeNode.getNumber()) || "ERAdj".equals(treeNode.getNumber())) && "IRpt".equals(parentNode.getNumber())) {
                            if (!dynamicObjectCollection.isEmpty()) {
                                // inherit the organization type of the parent row
                                for (DynamicObject d : dynamicObjectCollection) {
                                    if (parent.equals(d.getString("id"))) {
                                        dynamicObject.set(ENTRY_ENTITY, d.getString(ENTRY_ENTITY));
                                        break;
                                    }
                                }
                            } else {
                                dynamicObject.set(ENTRY_ENTITY,
                                        ResManager.loadKDString("P-合并组织", "DataTracePreviewPlugin_0", "fi-bcm-formplugin"));
                            }
                        } else if ("EIRpt".equals(parentNode.getNumber()) || "IRpt".equals(parentNode.getNumber())) {
                            dynamicObject.set(ENTRY_ENTITY,
                                    ResManager.loadKDString("S-下级组织", "DataTracePreviewPlugin_1", "fi-bcm-formplugin"));
                            isSub = true;
                        } else {
                            dynamicObject.set(ENTRY_ENTITY,
                                    ResManager.loadKDString("P-合并组织", "DataTracePreviewPlugin_0", "fi-bcm-formplugin"));
                        }
                    }
                } else {
                    // When the parent's segment is not CCTotal, the child marks its branch as
                    // subordinate, even though the row itself may still be labelled P.
                    isSub = true;
                    if (dynamicObjectCollection.isEmpty()) {
                        dynamicObject.set(ENTRY_ENTITY,
                                ResManager.loadKDString("P-合并组织", "DataTracePreviewPlugin_0", "fi-bcm-formplugin"));
                    } else {
                        // Here only a leaf process listed in OrgRelaProcessMembPool, or the Rpt
                        // process, gets S.
                        if ((treeNode.isLeaf() && OrgRelaProcessMembPool.isRelaProcess(treeNode.getNumber())) || "Rpt".equals(treeNode.getNumber())) {
                            dynamicObject.set(ENTRY_ENTITY,
                                    ResManager.loadKDString("S-下级组织", "DataTracePreviewPlugin_1", "fi-bcm-formplugin"));
                        } else {
                            dynamicObject.set(ENTRY_ENTITY,
                                    ResManager.loadKDString("P-合并组织", "DataTracePreviewPlugin_0", "fi-bcm-formplugin"));
                        }
                    }
                }
            }
        }
        dynamicObjectCollection.add(dynamicObject);
        List<String> list;
        // The current scheme's expand path takes precedence. A process with no entry in either map
        // becomes a leaf row of the preview.
        if (curSchemeMap.containsKey(childNum)) {
            list = curSchemeMap.get(childNum);
        } else {
            list = preSchemeMap.get(childNum);
        }
        if (CollectionUtils.isNotEmpty(list)) {
            for (String s : list) {
                addChildEntryRow(dynamicObjectType, dynamicObjectCollection, preSchemeMap, curSchemeMap, id, childNum, s, isSub);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is read. Any change whose new value is a DynamicObject,
        // as when a process is picked in the F7, rebuilds the tree from that object's number. A
        // cleared or non-object value leaves the grid unchanged.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue instanceof DynamicObject) {
            initEntry(((DynamicObject) newValue).getString("number"));
        }
    }
}
