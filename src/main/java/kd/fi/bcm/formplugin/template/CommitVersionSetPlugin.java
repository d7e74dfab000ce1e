/*
 * Edits a default member for each dimension of the model, stored per template and per process as
 * an RptVersionMembSetModel whose combine map goes from dimension number to member number.
 * initEntry rebuilds the entry grid from all the model's dimensions and the stored map, and
 * saveModel writes the grid back into the map and saves it. Edits to a member or to iscover set
 * the page-cache key "ischange". Switching tabs, cancelling or closing then prompts through
 * checkTabAndCloseChange, and confirmCallBack saves on Yes before it closes or reloads. The
 * "isclose" cache key remembers that a close was held back for that prompt.
 */
package kd.fi.bcm.formplugin.template;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.report.reportversion.RptVersionMembSetModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 报表各参赛体版本设置
 *
 */
public class CommitVersionSetPlugin extends AbstractBaseFormPlugin implements TabSelectListener {

    public static final String TMPID = "tmpid";
    /**
     * DCBP and PCBP are the process values handed to the version-set model; DCTAB is paired with
     * DCBP, and any other tab key falls back to PCBP.
     */
    public static final String DCBP = "ERpt";
    public static final String PCBP = "Rpt";
    public static final String tabap = "tabap";
    public static final String DCTAB = "dctab";
    public static final String PCTAB = "pctab";
    public static final String currentTAB = "currenttab";
    public static final String ENTRYENTITY = "entryentity";
    public static final String membertype = "membertype";
    public static final String dimensiontype = "dimensiontype";
    public static final String dimension = "dimension";
    public static final String iscoverlabelap = "iscoverlabelap";
    public static final String iscoverpanel = "iscoverpanel";
    public static final String ischange = "ischange";
    public static final String isclose = "isclose";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab createtab = getControl(tabap);
        // The tab control is used without a null check, so the form must contain a tabap
        // container.
        createtab.addTabSelectListener(this);
        this.addClickListeners("btn_ok", "member");
        BasedataEdit temptateasstiantapEdit = getControl(membertype);
        if (temptateasstiantapEdit != null) {
            temptateasstiantapEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 窗口初始赋值
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The form always opens showing the DCBP process data.
        this.initEntry(DCBP);
        // Requires a parent view; when the parent is the template list, the cover panel is hidden.
        if (this.getView().getParentView().getFormShowParameter().getFormId().equals("bcm_templatelist")) {
            this.getView().setVisible(false, iscoverpanel);
        }
    }

    /**
     * 根据库获取对象
     *
     * @param scbp
     * @return
     */
    private RptVersionMembSetModel getRptVersionMembSetModel(String scbp) {
        // A missing tmpid parameter becomes 0, and that value is passed to the model lookup.
        long tmpID = getFormCustomParam(TMPID) != null ? ((Long) getFormCustomParam(TMPID)).longValue() : 0L;
        return RptVersionMembSetModel.getVersionSetModel(this.getModelId(), tmpID, scbp);
    }

    /**
     * 创建行
     *
     * @param bp
     */
    public void initEntry(String bp) {
        String mdoelNum = MemberReader.findModelNumberById(this.getModelId());
        long tmpID = getFormCustomParam(TMPID) != null ? ((Long) getFormCustomParam(TMPID)).longValue() : 0L;
        DynamicObjectCollection doc = DimensionServiceHelper.getAllDimensions(this.getModelId());
        RptVersionMembSetModel setModel = this.getRptVersionMembSetModel(bp);
        Map<String, String> combine = setModel.getCombine();
        // Old rows are cleared before batch creation, so row index n matches the n-th dimension in
        // doc, starting at 0.
        getModel().deleteEntryData(ENTRYENTITY);
        int index = 0;
        getModel().batchCreateNewEntryRow(ENTRYENTITY, doc.size());
        this.getModel().beginInit();
        for (DynamicObject dy : doc) {
            // A dimension with no entry in combine passes null as the member number; whenever no
            // member is found, NotFoundTreeNode comes back and the row's member cell stays empty.
            IDNumberTreeNode node = MemberReader.findMemberByNumber(mdoelNum, dy.getString("number"), combine.get(dy.getString("number")));
            this.getModel().setValue(dimensiontype, dy.getString("membermodel"), index);
            this.getModel().setValue(dimension, dy.getLong("id"), index);
            if (IDNumberTreeNode.NotFoundTreeNode != node) {
                DynamicObject nodeDy = genDynamicObject(node);
                this.getModel().setValue(membertype, nodeDy, index);
            }
            // The dimension column is always locked, and the process and currency rows also lock
            // their member column.
            this.getView().setEnable(false, index, dimension);
            if (DimTypesEnum.PROCESS.getNumber().equals(dy.getString("number")) || DimTypesEnum.CURRENCY.getNumber().equals(dy.getString("number"))) {
                this.getView().setEnable(false, index, membertype);
            }
            index++;
        }
        // Process, template and cover flag are written so that saveModel can later rebuild the
        // same lookup key from the form.
        this.getModel().setValue("process", bp);
        this.getModel().setValue("template", tmpID);
        this.getModel().setValue("iscover", setModel.isCover());
        this.getModel().endInit();
        this.getView().updateView();
        // Records which tab was loaded: DCBP maps to DCTAB and any other process maps to PCTAB.
        this.getPageCache().put(currentTAB, DCBP.equals(bp) ? DCTAB : PCTAB);
    }

    /**
     * 根据对象生成动态对象
     *
     * @param node
     * @return
     */
    private static DynamicObject genDynamicObject(IDNumberTreeNode node) {
        // Loads only id, number and name from the entity that belongs to the node's dimension,
        // matching on the node id.
        return BusinessDataServiceHelper.loadSingle(DimEntityNumEnum.getEntieyNumByNumber(node.getDimNumber()), "id,number,name", new QFilter[]{new QFilter("id", QCP.equals, node.getId())});
    }

    /**
     * 设置过滤条件
     *
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        // Member choices are always limited to the current model; the per-row dimension filter
        // below is added only when a row is selected.
        e.addCustomQFilter(new QFilter("model", "=", this.getModelId()));

        try {
            List<DynamicObject> dys = this.getEntrySeleteDatas(ENTRYENTITY);
            if (dys.isEmpty()) {
                return;
            }
            DynamicObject rowDy = dys.get(0);
            // The first selected row decides the dimension, so with several rows selected only the
            // first counts; any failure is logged and the model-only filter stays.
            long dimId = getEntrySeleteDatas(ENTRYENTITY).get(0).getLong("dimension.id");
            e.addCustomQFilter(new QFilter("dimension", QCP.equals, dimId));
        } catch (Exception exp) {
            log.error(exp);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opkey = ((Control) evt.getSource()).getKey();
        if ("btn_ok".equals(opkey)) {
            this.saveModel();
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CommitVersionSetPlugin_2", "fi-bcm-formplugin"));
        } else if ("ben_cancel".equals(opkey)) {
            // Cancel only prompts when there are unsaved changes and does not close the form by
            // itself.
            this.checkTabAndCloseChange();
        }

    }

    /**
     * 取消设置
     *
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The first close with pending changes is cancelled and a prompt is shown, and isclose is
        // set so that confirmCallBack performs the close after the answer. Later close attempts
        // pass straight through.
        if (this.getPageCache().get(isclose) == null && this.checkTabAndCloseChange()) {
            e.setCancel(true);
            this.getPageCache().put(isclose, "1");
        }
        super.beforeClosed(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (ischange.equals(e.getCallBackId())) {
            Tab tab = this.getControl(tabap);
            // The tab is read before saving, so the reload below targets the tab that is current
            // when the prompt is answered.
            String currentTabKey = tab.getCurrentTab();
            // Clearing the flag before saving or closing keeps the close below from triggering a
            // second prompt.
            this.getPageCache().remove(ischange);
            if (MessageBoxResult.Yes == e.getResult()) {
                this.saveModel();
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CommitVersionSetPlugin_2", "fi-bcm-formplugin"));
            }
            if (this.getPageCache().get(isclose) != null) {
                this.getView().close();
            }
            // The entry is reloaded even after a close request, whether or not the user chose to
            // save.
            if (DCTAB.equals(currentTabKey)) {
                this.initEntry(DCBP);
            } else {
                this.initEntry(PCBP);
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only a member or cover-flag change marks the data dirty, so the load in initEntry never
        // sets this flag.
        if (membertype.equals(key) || "iscover".equals(key)) {
            this.getPageCache().put(ischange, "1");
        }
    }

    public DynamicObject saveModel() {
        Object template = this.getModel().getValue("template");
        // The template field holds base data, and an empty field gives id 0.
        long tmpId = template == null ? 0 : ((DynamicObject) template).getLong("id");
        RptVersionMembSetModel verModel = RptVersionMembSetModel.getVersionSetModel(this.getModelId(), tmpId, String.valueOf(this.getModel().getValue("process")));
        verModel.setCover((Boolean) this.getModel().getValue("iscover"));
        DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject dy : doc) {
            Object memberObj = dy.get(membertype);
            // A filled cell stores its member number under the dimension number, and an empty cell
            // removes that dimension from the map, so cleared rows drop out on save.
            if (memberObj != null) {
                verModel.getCombine().put(dy.getString("dimension.number"), dy.getString("membertype.number"));
            } else {
                verModel.getCombine().remove(dy.getString("dimension.number"));
            }
        }
        // Decides whether the loaded record already belongs to this template. Example: with tmpId
        // 5 and a loaded record whose tmpId is 5, the record is reused. If the loaded record
        // carries another tmpId, such as 0, its id is reset to 0 and its tmpId set to 5. With
        // tmpId 0 the record is reused only when its id is non-zero, and no reset happens because
        // the template field is empty.
        boolean isHasSave = (tmpId != 0 && verModel.getTmpId() == tmpId) || (tmpId == 0 && verModel.getId() != 0);
        if (!isHasSave && template != null) {
            verModel.setId(0);
            verModel.setTmpId(tmpId);
        }
        DynamicObject dy = verModel.transDynamicObject();
        SaveServiceHelper.save(new DynamicObject[]{dy});
        // Clearing the dirty flag after saving keeps later tab switches or closes from prompting.
        this.getPageCache().remove(ischange);
        return dy;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // When a prompt is shown the reload is skipped here, and confirmCallBack reloads whichever
        // tab the control then reports as current.
        if (this.checkTabAndCloseChange()) {
            return;
        }
        if (DCTAB.equals(tabKey)) {
            this.initEntry(DCBP);
        } else {
            this.initEntry(PCBP);
        }

    }

    /**
     * 检查是否保存数据
     *
     * @return
     */
    private boolean checkTabAndCloseChange() {
        // Returns true only when a confirmation was shown, which tells callers to stop their own
        // action until confirmCallBack runs.
        if (this.getPageCache().get(ischange) != null) {
            this.getView().showConfirm(ResManager.loadKDString("数据已经发生变化，是否保存当前设置？", "CommitVersionSetPlugin_1", "fi-bcm-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(ischange, this));
            return true;
        }
        return false;
    }
}
