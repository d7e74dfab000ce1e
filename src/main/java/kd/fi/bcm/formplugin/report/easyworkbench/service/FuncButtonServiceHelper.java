/*
 * Keeps configurable toolbar buttons for report forms as rows of bcm_report_funcbutton and turns
 * them into live toolbar controls. Rows are keyed by form key plus toolbar key and form a tree
 * through the parent column, where 0 marks a top-level button. Editing calls (save, layout save,
 * delete, reset to the built-in workbench layout) write rows; getFuncButtons reads them back into
 * a DTO tree that the lookup methods and createToolBar share. createToolBar renders that tree,
 * optionally narrowed by the id set from getFuncButtonIds, and records the keys it inserted in the
 * page cache so the next call can remove them first.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Toolbar;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.report.easyworkbench.dto.FuncButtonDto;

public class FuncButtonServiceHelper {

    /**
     * Built-in button rows restored by resetFuncButtonLayout for the workbench toolbar. Entries
     * with parent 0 are top-level buttons; every other entry names the id of one of those
     * top-level entries as its parent, and seq orders siblings starting at 1. Empty permForm and
     * permItem mean getFuncButtonIds shows the button without a permission check. Labels are
     * Suppliers so the localized text is loaded when the layout is applied, not when the class
     * loads.
     */
    private static final FactoryButton[] WORKBENCH_FACTORY_LAYOUT = new FactoryButton[]{
            new FactoryButton(2477861068597197824L, "btn_save", 0, 1, () -> ResManager.loadKDString("保存", "FuncButtonServiceHelper_10", "fi-bcm-formplugin"), false, true, "bcm_report_list", "4715a0df000000ac"),
            new FactoryButton(2477862024470690816L, "btn_datacollect_merge", 0, 2, () -> ResManager.loadKDString("公式取数", "FuncButtonServiceHelper_11", "fi-bcm-formplugin"), false, true, "bcm_report_list", "2/C6CJ2+62BM"),
            new FactoryButton(2477863723071536128L, "execcalculate", 0, 3, () -> ResManager.loadKDString("计算", "FuncButtonServiceHelper_12", "fi-bcm-formplugin"), false, true, "bcm_report_list", "4730fc9f000025ae"),
            new FactoryButton(2477865063613036544L, "btn_checkupchk", 0, 4, () -> ResManager.loadKDString("勾稽检查", "FuncButtonServiceHelper_13", "fi-bcm-formplugin"), false, true, "bcm_report_list", "13X5JXHMW=OF"),
            new FactoryButton(2477868100180081664L, "btn_delete", 0, 5, () -> ResManager.loadKDString("状态重置", "FuncButtonServiceHelper_14", "fi-bcm-formplugin"), false, true, "bcm_report_list", "1G931RKUD4/X"),
            new FactoryButton(2477871323074886656L, "btn_quickreportadjust", 0, 6, () -> ResManager.loadKDString("快捷报表调整", "FuncButtonServiceHelper_15", "fi-bcm-formplugin"), false, true, "", ""),// 不控制权限
            new FactoryButton(2477877535594084352L, "btn_batchoprt", 0, 7, () -> ResManager.loadKDString("流程处理", "FuncButtonServiceHelper_16", "fi-bcm-formplugin"), true, true, "", ""),// 不控制权限
            new FactoryButton(2477888656833083392L, "btn_exportimport", 0, 8, () -> ResManager.loadKDString("导入导出", "FuncButtonServiceHelper_17", "fi-bcm-formplugin"), true, true, "", ""),// 不控制权限
            new FactoryButton(2477891065445710848L, "btn_refresh", 0, 9, () -> ResManager.loadKDString("刷新", "FuncButtonServiceHelper_18", "fi-bcm-formplugin"), false, true, "bcm_report_list", "47150e89000000ac"),
            new FactoryButton(2477895319929583616L, "periodcompare", 0, 10, () -> ResManager.loadKDString("期间对比", "FuncButtonServiceHelper_19", "fi-bcm-formplugin"), false, true, "bcm_report_list", "47150e89000000ac"),
            new FactoryButton(2477861665832531968L, "btn_allclean", 2477861068597197824L, 1, () -> ResManager.loadKDString("整表清除", "FuncButtonServiceHelper_20", "fi-bcm-formplugin"), false, true, "bcm_report_list", "1G8VX804258Q"),
            new FactoryButton(2477863402593155072L, "btn_datacollect", 2477862024470690816L, 1, () -> ResManager.loadKDString("批量公式取数", "FuncButtonServiceHelper_21", "fi-bcm-formplugin"), false, true, "bcm_report_list", "2/C6CJ2+62BM"),
            new FactoryButton(2477864125036853248L, "btn_ybcarried", 2477863723071536128L, 1, () -> ResManager.loadKDString("年初结转", "FuncButtonServiceHelper_22", "fi-bcm-formplugin"), false, true, "bcm_report_list", "/=NAF=U/PB06"),
            new FactoryButton(2477864482240559104L, "btn_convert", 2477863723071536128L, 2, () -> ResManager.loadKDString("折算", "FuncButtonServiceHelper_23", "fi-bcm-formplugin"), false, true, "bcm_report_list", "1G8TQAB22MU6"),
            new FactoryButton(2477865821020453888L, "btn_bat_checkupchk", 2477865063613036544L, 1, () -> ResManager.loadKDString("批量勾稽检查", "FuncButtonServiceHelper_24", "fi-bcm-formplugin"), false, true, "bcm_report_list", "13X5JXHMW=OF"),
            new FactoryButton(2477866625773172736L, "btn_show_chkreport", 2477865063613036544L, 2, () -> ResManager.loadKDString("查看检查报告", "FuncButtonServiceHelper_25", "fi-bcm-formplugin"), false, true, "bcm_report_list", "13X5MF1P3K8/"),
            new FactoryButton(2477868662275536896L, "btn_bat_delete", 2477868100180081664L, 1, () -> ResManager.loadKDString("批量状态重置", "FuncButtonServiceHelper_26", "fi-bcm-formplugin"), false, true, "bcm_report_list", "1G931RKUD4/X"),
            new FactoryButton(2477883681390296064L, "btn_complete", 2477877535594084352L, 1, () -> ResManager.loadKDString("编制完成", "FuncButtonServiceHelper_27", "fi-bcm-formplugin"), false, true, "bcm_report_list", "4730fc9f000021ae"),
            new FactoryButton(2477883881710254080L, "btn_weaving", 2477877535594084352L, 2, () -> ResManager.loadKDString("取消编制完成", "FuncButtonServiceHelper_28", "fi-bcm-formplugin"), false, true, "bcm_report_list", "4730fc9f000022ae"),
            new FactoryButton(2477884141211842560L, "btn_commit", 2477877535594084352L, 3, () -> ResManager.loadKDString("上报", "FuncButtonServiceHelper_29", "fi-bcm-formplugin"), false, true, "bcm_report_list", "4730fc9f000023ae"),
            new FactoryButton(2477884336213425152L, "btn_back", 2477877535594084352L, 4, () -> ResManager.loadKDString("打回", "FuncButtonServiceHelper_30", "fi-bcm-formplugin"), false, true, "bcm_report_list", "4730fc9f000000ae"),
            new FactoryButton(2477884772311988224L, "btn_allcomplete", 2477877535594084352L, 5, () -> ResManager.loadKDString("批量编制完成", "FuncButtonServiceHelper_31", "fi-bcm-formplugin"), false, true, "bcm_report_list", "4730fc9f000021ae"),
            new FactoryButton(2477884880491478016L, "btn_allweaving", 2477877535594084352L, 6, () -> ResManager.loadKDString("批量取消编制完成", "FuncButtonServiceHelper_32", "fi-bcm-formplugin"), false, true, "bcm_report_list", "4730fc9f000022ae"),
            new FactoryButton(2477885023349471232L, "btn_allcommit", 2477877535594084352L, 7, () -> ResManager.loadKDString("批量上报", "FuncButtonServiceHelper_33", "fi-bcm-formplugin"), false, true, "bcm_report_list", "4730fc9f000023ae"),
            new FactoryButton(2477885148440394752L, "btn_allback", 2477877535594084352L, 8, () -> ResManager.loadKDString("批量打回", "FuncButtonServiceHelper_34", "fi-bcm-formplugin"), false, true, "bcm_report_list", "4730fc9f000000ae"),
            new FactoryButton(2477886750891014144L, "btn_stagecommit", 2477877535594084352L, 9, () -> ResManager.loadKDString("组织数据提交", "FuncButtonServiceHelper_35", "fi-bcm-formplugin"), false, true, "bcm_report_list", "3AFBQKJXWPO4"),
            new FactoryButton(2477886896517250048L, "btn_stageback", 2477877535594084352L, 10, () -> ResManager.loadKDString("组织数据打回", "FuncButtonServiceHelper_36", "fi-bcm-formplugin"), false, true, "bcm_report_list", "3AFBTVQXOJ4Z"),
            new FactoryButton(2477889602841574400L, "export", 2477888656833083392L, 1, () -> ResManager.loadKDString("导出", "FuncButtonServiceHelper_37", "fi-bcm-formplugin"), false, true, "bcm_report_list", "1G2FW/G3YIL8"),
            new FactoryButton(2477889895536883712L, "btn_batchexport", 2477888656833083392L, 2, () -> ResManager.loadKDString("批量导出", "FuncButtonServiceHelper_38", "fi-bcm-formplugin"), false, true, "bcm_report_list", "1G2FW/G3YIL8"),
            new FactoryButton(2477890101443656704L, "export_pdf", 2477888656833083392L, 3, () -> ResManager.loadKDString("导出PDF", "FuncButtonServiceHelper_39", "fi-bcm-formplugin"), false, true, "bcm_report_list", "1G2FW/G3YIL8"),
            new FactoryButton(2477890511764028416L, "btn_batchprint", 2477888656833083392L, 4, () -> ResManager.loadKDString("批量打印", "FuncButtonServiceHelper_40", "fi-bcm-formplugin"), false, true, "bcm_report_list", "1VV514IHEN5T"),
            new FactoryButton(2477890819726604288L, "btn_rpadataimport", 2477888656833083392L, 5, () -> ResManager.loadKDString("数据导入", "FuncButtonServiceHelper_41", "fi-bcm-formplugin"), false, true, "bcm_report_list", "4715a0df000000ac"),
    };

    /**
     * Immutable description of one built-in button, holding the values that resetFuncButtonLayout
     * writes into a bcm_report_funcbutton row.
     */
    private static final class FactoryButton {
        private final long id;
        private final String key;
        /**
         * Id of the top-level factory button this one drops down from, or 0 for a top-level
         * button.
         */
        private final long parent;
        /**
         * Position among siblings; stored as dseq, which getFuncButtons and createToolBar sort by.
         */
        private final int seq;
        private final Supplier<String> name;
        /**
         * Written to isgroup only when the row is first created, never when an existing row is
         * reapplied.
         */
        private final boolean group;
        private final boolean showBorder;
        /**
         * Permission form and item passed to the permission check; blank values turn the check off
         * for this button.
         */
        private final String permForm;
        private final String permItem;

        FactoryButton(long id, String key, long parent, int seq, Supplier<String> name, boolean group, boolean showBorder, String permForm, String permItem) {
            this.id = id;
            this.key = key;
            this.parent = parent;
            this.seq = seq;
            this.name = name;
            this.group = group;
            this.showBorder = showBorder;
            this.permForm = permForm;
            this.permItem = permItem;
        }
    }


    /**
     * Inserts a button when dto.getId() is not positive, otherwise updates the stored row with
     * that id. A new button gets a global id written back into the dto before the key checks run,
     * so a caller whose save fails still sees that id. enable, parent and dseq are not touched
     * here; saveFuncButtonLayout sets them.
     */
    public static void saveFuncButton(String formKey, String toolBarKey, FuncButtonDto dto) {
        if (StringUtils.isBlank(dto.getKey())) {
            throw new KDBizException(ResManager.loadKDString("按钮标识不能为空。", "FuncButtonServiceHelper_1", "fi-bcm-formplugin"));
        }
        if (dto.getName() == null || StringUtils.isBlank(dto.getName().toString())) {
            throw new KDBizException(ResManager.loadKDString("按钮名称不能为空。", "FuncButtonServiceHelper_2", "fi-bcm-formplugin"));
        }
        DynamicObject funcButton;
        // Form key, toolbar key and creator are set only on insert, so an update never moves a
        // button to another toolbar.
        if (dto.getId() > 0) {
            funcButton = BusinessDataServiceHelper.loadSingle(dto.getId(), "bcm_report_funcbutton");
        } else {
            dto.setId(GlobalIdUtil.genGlobalLongId());
            funcButton = BusinessDataServiceHelper.newDynamicObject("bcm_report_funcbutton");
            funcButton.set("id", dto.getId());
            funcButton.set("formkey", formKey);
            funcButton.set("toolbarkey", toolBarKey);
            funcButton.set("creator", RequestContext.get().getCurrUserId());
        }
        // Only lowercase letters, digits and underscores pass; for example "btn_save2" is accepted
        // while "Btn-Save" is rejected.
        if (StringUtils.isEmpty(dto.getKey()) || !dto.getKey().matches("^[a-z0-9_]+$")) {
            throw new KDBizException(ResManager.loadKDString("按钮标识只支持小写英文、数字和下划线。", "FuncButtonServiceHelper_4", "fi-bcm-formplugin"));
        }
        // createToolBar prefixes cached buttons with "bcm0_", so refusing keys that start with
        // "bcm" keeps a user key from equalling a prefixed control key.
        if (dto.getKey().startsWith("bcm")) {
            throw new KDBizException(ResManager.loadKDString("按钮标识不支持以bcm为开头，请重新输入。", "FuncButtonServiceHelper_5", "fi-bcm-formplugin"));
        }
        // Keys must be unique within one form and toolbar. The id != condition skips the row being
        // edited; for a new button the fresh id matches no row, so every existing row takes part
        // in the check.
        final QFBuilder qfBuilder = new QFBuilder("formkey", "=", formKey);
        qfBuilder.add("toolbarkey", "=", toolBarKey);
        qfBuilder.add("key", "=", dto.getKey());
        qfBuilder.add("id", "!=", dto.getId());
        if (QueryServiceHelper.exists("bcm_report_funcbutton", qfBuilder.toArray())) {
            throw new KDBizException(ResManager.loadKDString("该按钮标识已存在，请重新输入。", "FuncButtonServiceHelper_6", "fi-bcm-formplugin"));
        }

        funcButton.set("key", dto.getKey());
        funcButton.set("name", dto.getNameRaw());
        // Null image, permission form and permission item are stored as empty strings; an empty
        // permission value disables the check in getFuncButtonIds.
        funcButton.set("img", dto.getImg() == null ? "" : dto.getImg());
        funcButton.set("isgroup", dto.isGroup());
        funcButton.set("showborder", dto.isShowBorder());
        funcButton.set("permform", dto.getPermForm() == null ? "" : dto.getPermForm());
        funcButton.set("permitem", dto.getPermItem() == null ? "" : dto.getPermItem());

        SaveServiceHelper.save(new DynamicObject[]{funcButton});
    }

    /**
     * Writes enable, dseq and parent from a two-level DTO tree, the shape getFuncButtons returns
     * for this layout. Top-level entries get parent 0 and each direct child gets its top-level
     * entry's id, so the saved tree has at most two levels. Null or empty input does nothing.
     */
    public static void saveFuncButtonLayout(List<FuncButtonDto> buttonList) {
        if (buttonList == null || buttonList.isEmpty()) {
            return;
        }
        // Counts entries for the map capacity; two top-level buttons, one with three children,
        // give 2 + 3 = 5.
        int totalSize = buttonList.size();
        for (FuncButtonDto dto : buttonList) {
            if (dto.getChildren() != null) {
                totalSize += dto.getChildren().size();
            }
        }
        Map<Long, Boolean> enableMap = new LinkedHashMap<>(totalSize);
        Map<Long, Integer> seqMap = new LinkedHashMap<>(totalSize);
        Map<Long, Long> parentMap = new LinkedHashMap<>(totalSize);
        // A repeated id overwrites earlier values, so when an id appears twice the last
        // occurrence's enable, seq and parent are saved.
        for (FuncButtonDto dto : buttonList) {
            enableMap.put(dto.getId(), dto.isEnable());
            seqMap.put(dto.getId(), dto.getSeq());
            parentMap.put(dto.getId(), 0L);
            if (dto.getChildren() != null) {
                for (FuncButtonDto child : dto.getChildren()) {
                    enableMap.put(child.getId(), child.isEnable());
                    seqMap.put(child.getId(), child.getSeq());
                    parentMap.put(child.getId(), dto.getId());
                }
            }
        }
        Object[] ids = enableMap.keySet().toArray();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bcm_report_funcbutton");
        // Only rows returned by the load are updated and saved; ids with no stored row contribute
        // nothing.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids, mainEntityType);
        for (DynamicObject obj : dynamicObjects) {
            long id = obj.getLong("id");
            obj.set("enable", enableMap.get(id));
            obj.set("dseq", seqMap.get(id));
            obj.set("parent", parentMap.get(id));
        }
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * Restores a toolbar to its built-in layout in one transaction. All non-system rows for the
     * form and toolbar are deleted first. Then each factory button is either reapplied to its
     * existing row, found by the fixed id, or created as a system row. For any form and toolbar
     * other than the workbench pair the factory layout is empty, so the reset only deletes.
     */
    public static void resetFuncButtonLayout(String formKey, String toolBarKey) {
        FactoryButton[] factoryLayout = getFactoryLayout(formKey, toolBarKey);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bcm_report_funcbutton");
        try (TXHandle tx = TX.required()) {
            try {
                QFBuilder delBuilder = new QFBuilder("formkey", "=", formKey);
                delBuilder.add("toolbarkey", "=", toolBarKey);
                // System rows survive the delete so that the ones matching a factory id can be
                // updated in place below.
                delBuilder.add("issystem", "=", false);
                DeleteServiceHelper.delete("bcm_report_funcbutton", delBuilder.toArray());

                if (factoryLayout.length > 0) {
                    Map<Long, FactoryButton> factoryMap = new HashMap<>(factoryLayout.length);
                    Object[] ids = new Object[factoryLayout.length];
                    for (int i = 0; i < factoryLayout.length; i++) {
                        factoryMap.put(factoryLayout[i].id, factoryLayout[i]);
                        ids[i] = factoryLayout[i].id;
                    }
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids, mainEntityType);
                    Set<Long> existingIds = new HashSet<>(dynamicObjects.length);
                    List<DynamicObject> toSave = new ArrayList<>(factoryLayout.length);
                    // Existing rows keep their key, isgroup and image; only the fields set in
                    // applyFactoryFields are overwritten, which also enables them again.
                    for (DynamicObject obj : dynamicObjects) {
                        long id = obj.getLong("id");
                        FactoryButton factory = factoryMap.get(id);
                        if (factory != null) {
                            applyFactoryFields(obj, factory);
                            existingIds.add(id);
                            toSave.add(obj);
                        }
                    }
                    long currUserId = RequestContext.get().getCurrUserId();
                    // Factory buttons with no stored row are created here with the fixed factory
                    // id and issystem true, which later blocks deleteFuncButton from removing
                    // them.
                    for (FactoryButton factory : factoryLayout) {
                        if (!existingIds.contains(factory.id)) {
                            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_report_funcbutton");
                            obj.set("id", factory.id);
                            obj.set("key", factory.key);
                            obj.set("formkey", formKey);
                            obj.set("toolbarkey", toolBarKey);
                            obj.set("issystem", true);
                            obj.set("isgroup", factory.group);
                            obj.set("img", "");
                            obj.set("creator", currUserId);
                            applyFactoryFields(obj, factory);
                            toSave.add(obj);
                        }
                    }
                    SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
                }
            } catch (Exception ex) {
                // Marking rollback before rethrowing undoes the delete as well when a later save
                // fails, so the toolbar is not left without its buttons.
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Only the workbench form with toolbar "toolbarap" has a factory layout; every other pair gets
     * an empty array.
     */
    private static FactoryButton[] getFactoryLayout(String formKey, String toolBarKey) {
        if ("bcm_report_workbench".equals(formKey) && "toolbarap".equals(toolBarKey)) {
            return WORKBENCH_FACTORY_LAYOUT;
        }
        return new FactoryButton[0];
    }

    /**
     * Fields reapplied on every reset: the button is enabled, its parent, order and permissions
     * are set from the factory entry, and the label is loaded fresh from the Supplier in the
     * current language.
     */
    private static void applyFactoryFields(DynamicObject obj, FactoryButton factory) {
        obj.set("enable", true);
        obj.set("parent", factory.parent);
        obj.set("dseq", factory.seq);
        obj.set("name",  factory.name.get());
        obj.set("showborder", factory.showBorder);
        obj.set("permform", factory.permForm);
        obj.set("permitem", factory.permItem);
    }

    /**
     * Deleting a system row is refused. Direct children are not deleted; they become disabled
     * top-level rows with parent 0 and no longer show on the toolbar. When the id has no row the
     * guard passes and the delete matches nothing.
     */
    public static void deleteFuncButton(long id) {
        DynamicObject funcButton = BusinessDataServiceHelper.loadSingle(id, "bcm_report_funcbutton");
        if (funcButton != null && funcButton.getBoolean("issystem")) {
            throw new KDBizException(ResManager.loadKDString("系统预设的功能按钮不能删除。", "FuncButtonServiceHelper_7", "fi-bcm-formplugin"));
        }
        QFBuilder qfBuilder = new QFBuilder("parent", "=", id);
        DynamicObjectCollection children = QueryServiceHelper.query("bcm_report_funcbutton", "id", qfBuilder.toArray());
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bcm_report_funcbutton");
        // Child ids are collected before the transaction, so the load inside it works on this
        // fixed list.
        Object[] childIds = children.stream().map(obj -> obj.getLong("id")).toArray();
        try (TXHandle tx = TX.required()) {
            try {
                // Children are saved before the parent row is deleted, within the same
                // transaction, so a failure leaves both unchanged.
                if (!children.isEmpty()) {
                    DynamicObject[] dyChildren = BusinessDataServiceHelper.load(childIds, mainEntityType);
                    for (DynamicObject child : dyChildren) {
                        child.set("parent", 0L);
                        child.set("enable", false);
                    }
                    SaveServiceHelper.save(dyChildren);
                }

                DeleteServiceHelper.delete("bcm_report_funcbutton", new QFilter("id", "=", id).toArray());
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Builds the button tree for one form and toolbar; a null enable returns all rows, otherwise
     * only rows with that flag. Rows come back ordered by dseq, and both loops keep that order, so
     * roots and each child list are sorted by dseq.
     */
    public static List<FuncButtonDto> getFuncButtons(String formKey, String toolBarKey, Boolean enable) {
        QFBuilder qfBuilder = new QFBuilder("formkey", "=", formKey);
        qfBuilder.add("toolbarkey", "=", toolBarKey);
        if (enable != null) {
            qfBuilder.add("enable", "=", enable);
        }
        String selectFields = "id,key,name,showborder,issystem,isgroup,enable,dseq,parent,img,permform,permitem";
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_report_funcbutton", selectFields, qfBuilder.toArray(), "dseq");
        Map<Long, FuncButtonDto> dtoMap = new LinkedHashMap<>(doc.size());
        List<FuncButtonDto> rootList = new ArrayList<>(doc.size());
        // DTOs for every row are made before any linking, so a child can attach to its parent
        // whatever their order in the result.
        for (DynamicObject obj : doc) {
            FuncButtonDto dto = convertToDto(obj);
            dtoMap.put(dto.getId(), dto);
        }
        for (DynamicObject obj : doc) {
            long id = obj.getLong("id");
            long parentId = obj.getLong("parent");
            FuncButtonDto dto = dtoMap.get(id);
            // A row whose parent is absent from the result, for example a disabled parent when
            // enable is true, is shown as a root instead of being dropped.
            if (parentId == 0 || !dtoMap.containsKey(parentId)) {
                rootList.add(dto);
            } else {
                FuncButtonDto parentDto = dtoMap.get(parentId);
                parentDto.getChildren().add(dto);
            }
        }
        return rootList;
    }

    /**
     * Looks up the form and toolbar of the row, then searches that toolbar's full tree. Only roots
     * and their direct children are searched, so a row nested deeper returns null; a missing row
     * also returns null.
     */
    public static FuncButtonDto getFuncButtonById(long id) {
        DynamicObject obj = QueryServiceHelper.queryOne("bcm_report_funcbutton", "formkey,toolbarkey",
                new QFilter("id", "=", id).toArray());
        if (obj == null) {
            return null;
        }
        List<FuncButtonDto> getFuncButtons = getFuncButtons(obj.getString("formkey"), obj.getString("toolbarkey"), null);
        for (FuncButtonDto dto : getFuncButtons) {
            if (dto.getId() == id) {
                return dto;
            }
            for (FuncButtonDto child : dto.getChildren()) {
                if (child.getId() == id) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first root or direct child whose key equals key, searching in dseq order, or
     * null when none matches.
     */
    public static FuncButtonDto getFuncButton(String formKey, String toolBarKey, String key) {
        List<FuncButtonDto> getFuncButtons = getFuncButtons(formKey, toolBarKey, null);
        for (FuncButtonDto dto : getFuncButtons) {
            if (dto.getKey().equals(key)) {
                return dto;
            }
            for (FuncButtonDto child : dto.getChildren()) {
                if (child.getKey().equals(key)) {
                    return child;
                }
            }
        }
        return null;
    }

    private static FuncButtonDto convertToDto(DynamicObject obj) {
        FuncButtonDto dto = new FuncButtonDto();
        dto.setId(obj.getLong("id"));
        dto.setKey(obj.getString("key"));
        // The name value is passed through as stored, without converting it to a string.
        dto.setName(obj.get("name"));
        dto.setShowBorder(obj.getBoolean("showborder"));
        dto.setSystem(obj.getBoolean("issystem"));
        dto.setGroup(obj.getBoolean("isgroup"));
        dto.setEnable(obj.getBoolean("enable"));
        dto.setSeq(obj.getInt("dseq"));
        dto.setImg(obj.getString("img"));
        dto.setPermForm(obj.getString("permform"));
        dto.setPermItem(obj.getString("permitem"));
        return dto;
    }

    /**
     * 根据数据库动态创建按钮
     *
     * <p>注意：此方法会先移除上次添加的按钮，再重新添加。</p>
     *
     * @param toolbar   工具栏对象
     * @param formKey   表单配置键
     * @param pageCache 页面缓存
     * @param ids       指定要显示的按钮ID集合，为null时显示所有按钮
     */
    public static void createToolBar(Toolbar toolbar, String formKey, IPageCache pageCache, Set<Long> ids) {
        // Always reads from the database, because cacheButtons is null, and so uses no key prefix;
        // the toolbar's own key selects the rows.
        createToolBar(toolbar, formKey, toolbar.getKey(), pageCache, null, ids);
    }

    /**
     * 根据数据库动态创建按钮
     *
     * <p>注意：此方法会先移除上次添加的按钮，再重新添加。</p>
     *
     * @param toolbar       工具栏对象
     * @param formKey       表单配置键
     * @param toolBarKey    工具栏标识
     * @param pageCache     页面缓存
     * @param cacheButtons  缓存的按钮列表，为null或空时从数据库查询
     * @param ids           指定要显示的按钮ID集合，为null时显示所有按钮，仅在从数据库查询时生效
     */
    public static void createToolBar(Toolbar toolbar, String formKey, String toolBarKey, IPageCache pageCache, List<FuncButtonDto> cacheButtons, Set<Long> ids) {
        // A null toolbar returns before the page cache is read or written.
        if (toolbar == null) {
            return;
        }
        // Keys inserted by the previous call are stored serialized under "previousKeys"; deleting
        // them first keeps buttons from appearing twice when the toolbar is rebuilt.
        String previousKeys = pageCache.get("previousKeys");
        if (StringUtils.isNotEmpty(previousKeys)) {
            Set<String> previousKeysSet = (Set<String>) ObjectSerialUtil.deSerializedBytes(previousKeys);
            for (String key : previousKeysSet) {
                toolbar.deleteControls(new String[]{key});
            }
        }

        List<FuncButtonDto> funcButtonList;
        // Cached buttons are only filtered by their enable flag; ids is ignored on this path.
        if (cacheButtons != null && !cacheButtons.isEmpty()) {
            funcButtonList = cacheButtons.stream().filter(FuncButtonDto::isEnable).collect(Collectors.toList());
        } else {
            funcButtonList = getFuncButtons(formKey, toolBarKey, true);
            // A root not in ids is dropped together with its children. Children not in ids are
            // removed from a root that stays. A group left with no children is dropped, while a
            // plain button is kept even with none. For example, with ids {A, A1} a group A with
            // children A1 and A2 keeps only A1, and a group B not in ids disappears.
            if (ids != null) {
                List<FuncButtonDto> filteredList = new ArrayList<>(funcButtonList.size());
                for (FuncButtonDto btn : funcButtonList) {
                    if (!ids.contains(btn.getId())) {
                        continue;
                    }
                    List<FuncButtonDto> children = btn.getChildren();
                    if (children != null && !children.isEmpty()) {
                        children.removeIf(child -> !ids.contains(child.getId()));
                    }
                    if (btn.isGroup() && (children == null || children.isEmpty())) {
                        continue;
                    }
                    filteredList.add(btn);
                }
                funcButtonList = filteredList;
            }
        }
        // With nothing to show, the method returns without rewriting "previousKeys", so the cache
        // still holds the keys deleted above.
        if (funcButtonList.isEmpty()) {
            return;
        }

        Set<String> insertedKeys = new LinkedHashSet<>(funcButtonList.size());
        // Top-level buttons are inserted at positions 0, 1, 2 and so on in seq order, so they come
        // before the toolbar's existing controls.
        funcButtonList.sort(Comparator.comparingInt(FuncButtonDto::getSeq));
        int index = 0;
        for (FuncButtonDto dto : funcButtonList) {
            if ("btn_quickreportadjust".equals(dto.getKey())) {
                continue;
            }
            // Cached buttons get the "bcm0_" prefix and database buttons none, so "export" becomes
            // control key "bcm0_export" when cacheButtons is not null. A non-null empty list is
            // loaded from the database but still gets the prefix.
            String prevKey = cacheButtons == null ? "" : "bcm0_";
            BarItemAp barItemAp = getBarItemAp(dto, prevKey);
            // Only top-level keys are recorded for removal; child entries are rendered as dropdown
            // items of their parent control.
            insertedKeys.add(barItemAp.getKey());
            List<FuncButtonDto> children = dto.getChildren();
            if (!children.isEmpty()) {
                // Only direct children are rendered; deeper descendants produce no dropdown items.
                children.sort(Comparator.comparingInt(FuncButtonDto::getSeq));
                List<DropdownItem> dropdownItems = barItemAp.getDropdownItems();
                for (FuncButtonDto child : children) {
                    DropdownItem dropdownItem = new DropdownItem();
                    dropdownItem.setKey(prevKey + child.getKey());
                    dropdownItem.setId(prevKey + child.getKey());
                    dropdownItem.setTitle(child.getName());
                    dropdownItems.add(dropdownItem);
                }
                // A plain button that has children gets operation style 1, which group buttons do
                // not.
                if (!dto.isGroup()) {
                    barItemAp.setOperationStyle(1);
                }
            }
            List<Map<String, Object>> singleItem = new ArrayList<>(16);
            singleItem.add(barItemAp.createControl());
            toolbar.insertControls(index++, singleItem);
        }
        pageCache.put("previousKeys", ObjectSerialUtil.toByteSerialized(insertedKeys));
    }

    /**
     * Returns the ids of enabled buttons for the toolbar that the current user may see in the
     * given model, in load order; no rows gives an empty set. A button is allowed when its
     * permission form or item is blank, when the user holds root permission on the model, or when
     * the permission check returns a nonzero result.
     */
    public static Set<Long> getFuncButtonIds(String formKey, String toolBarKey, long modelId) {
        final QFBuilder qfBuilder = new QFBuilder("formkey", "=", formKey);
        qfBuilder.add("toolbarkey", "=", toolBarKey);
        qfBuilder.add("enable", "=", true);
        String selectFields = "id,permform,permitem";
        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_report_funcbutton", selectFields, qfBuilder.toArray());
        Set<Long> result = new LinkedHashSet<>();
        if (docs == null || docs.length == 0) {
            return result;
        }
        long userId = RequestContext.get().getCurrUserId();
        // The root-permission lookup runs once, before the loop, rather than once per button.
        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
        for (DynamicObject doc : docs) {
            long buttonId = doc.getLong("id");
            String permForm = "";
            // "cm" is used as the app number when no permission form is set or that form has no
            // business app.
            String appNumber = "cm";
            String permItem = doc.getString("permitem");
            if (doc.getDynamicObject("permform") != null) {
                permForm = doc.getDynamicObject("permform").getString("number");
                if (doc.getDynamicObject("permform").getDynamicObject("bizappid") != null) {
                    appNumber = doc.getDynamicObject("permform").getDynamicObject("bizappid").getString("number");
                }
            }
            if (StringUtils.isBlank(permForm) || StringUtils.isBlank(permItem)) {
                // no permission settings
                result.add(buttonId);
            } else {
                if (isAdmin) {
                    result.add(buttonId);
                } else {
                    // check permission
                    int perm = PermissionServiceHelper.checkPermission(userId, "bcm_model", modelId, appNumber, permForm, permItem);
                    if (perm != 0) {
                        result.add(buttonId);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds the toolbar control for one top-level button, with a 36px height, 10px top and bottom
     * padding and 8px side padding. The border on all four sides and the 6px corner radius are
     * added only when showBorder is set.
     */
    private static BarItemAp getBarItemAp(FuncButtonDto dto, String prevKey) {
        BarItemAp barItemAp = new BarItemAp();
        barItemAp.setKey(prevKey + dto.getKey());
        barItemAp.setId(prevKey + dto.getKey());
        barItemAp.setName(dto.getName());
        barItemAp.setBackColor("transparent");
        barItemAp.setForeColor("#000000F0");
        barItemAp.setFontSize(12);
        barItemAp.setHeight(new LocaleString("36px"));

        Padding padding = new Padding();
        padding.setTop("10px");
        padding.setRight("8px");
        padding.setBottom("10px");
        padding.setLeft("8px");
        Style style = new Style();
        style.setPadding(padding);

        if (dto.isShowBorder()) {
            Border border = new Border();
            border.setTop("1px_solid_#0000000F");
            border.setLeft("1px_solid_#0000000F");
            border.setBottom("1px_solid_#0000000F");
            border.setRight("1px_solid_#0000000F");
            style.setBorder(border);
            barItemAp.setRadius("6px");
        }

        barItemAp.setStyle(style);
        return barItemAp;
    }

}
