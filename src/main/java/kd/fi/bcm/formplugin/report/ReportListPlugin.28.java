package kd.fi.bcm.formplugin.report;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.report.reportversion.helper.RptVerSnapshotHelper;
import kd.fi.bcm.formplugin.report.util.SXSSFUtil;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 报表编制列表
 */
@SdkDeprecated
@SuppressWarnings("rawtypes")
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {
    private String description;
    private IDataEntityProperty entitypro;
    private IDataEntityProperty currencypro;
	private IDataEntityProperty templatepro;
	private IDataEntityProperty template_grouppro;
	private Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();

  
    /**
     * Adds a header row of page filters ("name:value", one per cell) to the first sheet of the
     * exported file and overwrites the file in place. A null file skips both the rewrite and the
     * operation log.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void afterExportFile(ExportFileEvent e) {
        File file = e.getFile();
        if (file == null) {
            return;
        }
        Workbook wb = null;
        FileOutputStream out = null;
        try (FileInputStream fis = new FileInputStream(file);) {
            // The whole workbook must be read before the output stream below is opened, because
            // opening a FileOutputStream on the same file truncates it.
            wb = new XSSFWorkbook(fis);
            XSSFSheet sheet = (XSSFSheet) wb.getSheetAt(0);
            PairList<String, String> exportPageInfo = this.getExportPageInfo();
            // The loop below writes into row 0 and expects a cell at each index from 0 to size - 1
            // after this call.
            SXSSFUtil.insertRows(sheet, 0, 2, 0, exportPageInfo.size());
            for (int i = 0; i < exportPageInfo.size(); i++) {
                String value = exportPageInfo.getPair(i).p1 + ":" + exportPageInfo.getPair(i).p2;
                sheet.getRow(0).getCell(i).setCellValue(value);
            }
            out = new FileOutputStream(file);
            wb.write(out);
            out.flush();
        } catch (Throwable ex) {
            throw new KDBizException(ex.getMessage());
        } finally {
            SXSSFUtil.close(wb, out);
            // This runs in finally, so the export is logged whether or not the rewrite succeeded.
            this.writeMultiLangLog(new OpNameMultiLangEnumBridge("导出", "AbstractMultiReportPlugin_80", "fi-bcm-formplugin", "export"),
							new OPDescMultiLangEnumBridge("引出列表_报表编制", "ReportListPlugin_86", "fi-bcm-formplugin"));
        }
    }

    /**
     * Returns six pairs in a fixed order: model, entity, scenario, year, period, currency. All
     * five F7 fields and the cached entity node must be set, or the getString and getName calls
     * fail.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private PairList<String, String> getExportPageInfo() {
        Long orgId = LongUtil.toLong(this.getPageCache().get("entityselectedNodeId"));
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(getModelNum(), orgId);
        PairList pageInfo = new PairList();
        pageInfo.add(Pair.onePair(ResManager.loadKDString("体系", "ReportListPlugin_111", "fi-bcm-formplugin"), ((DynamicObject) this.getModel().getValue("model")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.ENTITY.getName(), entityMember.getName()));
        pageInfo.add(Pair.onePair(DimTypesEnum.SCENARIO.getName(), ((DynamicObject) this.getModel().getValue("scenario")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.YEAR.getName(), ((DynamicObject) this.getModel().getValue("year")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.PERIOD.getName(), ((DynamicObject) this.getModel().getValue("period")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.CURRENCY.getName(), ((DynamicObject) this.getModel().getValue("currency")).getString("name")));
        return pageInfo;
    }
    /**
     * The following getters look the property up only on their first call. Later calls ignore obj,
     * so every obj passed must share one entity type.
     */
    public IDataEntityProperty getEntitypro(DynamicObject obj) {
		if (entitypro == null) {
			entitypro = (IDataEntityProperty) obj.getDataEntityType().getProperties().get("entity");
		}
		return entitypro;
	}

	public IDataEntityProperty getCurrencypro(DynamicObject obj) {
		if (currencypro == null) {
			currencypro = (IDataEntityProperty) obj.getDataEntityType().getProperties().get("currency");
		}
		return currencypro;
	}

    public IDataEntityProperty getTemplate_grouppro(DynamicObject obj) {
        if (template_grouppro == null) {
            // This is a nested path key: the group property under template.
            template_grouppro = (IDataEntityProperty) obj.getDataEntityType().getProperties()
                    .get("template.group");
        }
        return template_grouppro;
    }

    public IDataEntityProperty getTemplatepro(DynamicObject obj) {
        if (templatepro == null) {
            templatepro = (IDataEntityProperty) obj.getDataEntityType().getProperties().get("template");
        }
        return templatepro;
    }

	/**
	 * Caches properties per form under the key name plus its ordinal, for example "entity" at
	 * ordinal 3 becomes "entity3". With obj null the form's metadata is used, otherwise obj's
	 * type. A key the type lacks throws NoSuchElementException from get().
	 */
	public IDataEntityProperty getDTProperty(String form, String key, DynamicObject obj)
	{
		IDataEntityProperty ori_property = null;
		if (obj == null) {
			ori_property = MetadataServiceHelper.getDataEntityType(form).getProperties().stream().filter(f -> f.getName().equals(key)).findFirst().get();
		} else {
			ori_property = obj.getDataEntityType().getProperties().stream().filter(f -> f.getName().equals(key)).findFirst().get();
		}

		IDataEntityProperty property = form2key2DTProps.get(form, key + ori_property.getOrdinal());
		if (property == null)
		{
			if (obj == null) {
				property = MetadataServiceHelper.getDataEntityType(form).getProperties().stream().
						filter(f -> f.getName().equals(key)).findFirst().get();
			} else {
				property = obj.getDataEntityType().getProperties().get(key);
			}

			form2key2DTProps.put(form, key + property.getOrdinal(), property);
		}

		return property;
	}

    public String getDescription() {
        if (this.description == null) {
            this.description = ResManager.loadKDString("注释", "ReportListPlugin_105", "fi-bcm-formplugin");
        }
        return description;
    }

    /**
     * 当前选中是否是用户任务页签
     */
    private boolean isTabUserTask() {
        return "tabpageap_usertask".equals(this.getPageCache().get("tabSelected"));
    }

    /**
     * 获取模板树的根节点id
     */
    private String getTemplateTreeRootId() {
        // The cycle-tables view and the template view keep their trees under different cache keys.
        String cacheKey = this.isCycleTablesView() ? "cache_treecycletables" : "cache_treetemplate";
        TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache(), cacheKey);
        // This is null when no tree has been cached for the current view.
        return null != treeModel ? treeModel.getRoot().getId() : null;
    }

    /**
     * 构建用户任务跳转参数
     *
     * @param toTemplateByCycle 是否定位到套表类型
     */
    private void buildUserTaskParams(boolean toTemplateByCycle) {
        // Only the user task tab passes parameters. They travel through ThreadCache, so only code
        // running later on this same thread can read them.
        if (isTabUserTask()) {
            Map<String, Object> params = new HashMap<>(4);
            params.put("usertaskinfoId", TaskReportHelper.getUsertaskinfoId(getPageCache()));
            params.put("toTemplateByCycle", toTemplateByCycle);
            ThreadCache.put("ReportServiceHelper_userTaskInfo", params);
        }
    }

    /*
     * 处理页面交互消息
     * com 消息参数
     */
    @Override
    public void dealMsg(CommandParam com) {
        // The first call refreshes the tree and list. The second switches combofield_ct between
        // ctstatus and templatestatus.
        TaskReportHelper.setTemplateIdByUserTask(this.getView(), com, e -> this.refreshTreeAndBillList(getF7id(null)));
        TaskReportHelper.updateShowCTTypeByUserTask(this.getView(), com, isCTStatus -> this.setValue("combofield_ct", isCTStatus ? "ctstatus" : "templatestatus"));
    }

    public void doRptVerSnapTask(List<Object> pks) {
        RptVerSnapshotHelper.doRptVerSnapTask(pks, getModelId(), this, getView());
    }

    private void commitRptVerLog() {
        // The log list is filtered by the model, scenario, year and period currently chosen in the
        // F7 fields.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bcm_commitrptverloglist");
        parameter.setCustomParam("billFormId", "bcm_commitrptverloglist");
        parameter.setCaption(ResManager.loadKDString("保存版本日志列表", "ReportListPlugin_182", "fi-bcm-formplugin"));
        parameter.setParentPageId(getView().getPageId());
        parameter.setCustomParam("model", UserSelectUtil.getF7SelectId(getView(), "model"));
        parameter.setCustomParam("scenario", UserSelectUtil.getF7SelectId(getView(), "scenario"));
        parameter.setCustomParam("year", UserSelectUtil.getF7SelectId(getView(), "year"));
        parameter.setCustomParam("period", UserSelectUtil.getF7SelectId(getView(), "period"));
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), parameter);
        getView().showForm(parameter);
    }

    /**
     * 展示olap导入视图
     */
    private void showOlapImportView(ReportListContext context) {
        // A null context means the filter parameters are incomplete. The user gets a tip and no
        // form opens.
        if (context == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系、情景、财年、期间过滤参数，参数不能为空。", "ReportListPlugin_183", "fi-bcm-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_olapimport_report");
        // The context is passed as serialized bytes. The close callback key "olap_import"
        // identifies the result when the modal closes.
        formShowParameter.setCustomParam("reportlistcontext", toByteSerialized(context));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "olap_import"));
        formShowParameter.setParentPageId((getView().getPageId()));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }

    /**
     * 展示olap导入日志列表
     */
    private void showOlapImportLogView() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bcm_olapimportlog");
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), parameter);
        parameter.setCustomParam("model", this.getModelId());
        getView().showForm(parameter);
    }


    /**
     * 从实体中取模板id
     */
    private static Long templateIdOf(DynamicObject t) {
        return t.getLong("template.id");
    }

    /**
     * 从 ListSelectedRow 拿id
     */
    private static Long primaryKeyOf(ListSelectedRow r) {
        // This assumes the list's primary key is a Long. Any other key type throws
        // ClassCastException.
        return (Long) r.getPrimaryKeyValue();
    }

    /**
     * This is serialized both by Java serialization and by Jackson through the annotated fields.
     * id defaults to 0. isSelcectRoot defaults to true unless the three-argument constructor sets
     * it.
     */
    static class TabInfo implements Serializable {

        private static final long serialVersionUID = 1L;
        @JsonProperty
        private long id;
        @JsonProperty
        private String name;
        @JsonProperty
        private boolean isSelcectRoot = true;


        TabInfo() {
            name = ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin");
        }

        TabInfo(boolean isCt) {
            name = isCt ? ResManager.loadKDString("套表", "ReportListPlugin_98", "fi-bcm-formplugin") : ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin");
        }

        /**
         * A key other than the three listed leaves name null. A null tabKey throws
         * NullPointerException in the switch.
         */
        TabInfo(String tabKey) {
            switch (tabKey) {
                case "tempTabInfo":
                    name = ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin");
                    break;
                case "ctTabInfo":
                    name = ResManager.loadKDString("套表", "ReportListPlugin_98", "fi-bcm-formplugin");
                    break;
                case "stageTabInfo":
                    name = ResManager.loadKDString("阶段", "ReportListPlugin_173", "fi-bcm-formplugin");
                    break;
            }
        }

        TabInfo(long id, String name, boolean isSelcectRoot) {
            this.id = id;
            this.name = name;
            this.isSelcectRoot = isSelcectRoot;

        }

        public static long getSerialVersionUID() {
            return serialVersionUID;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isSelcectRoot() {
            return isSelcectRoot;
        }

        public void setSelcectRoot(boolean selcectRoot) {
            isSelcectRoot = selcectRoot;
        }
    }

}
