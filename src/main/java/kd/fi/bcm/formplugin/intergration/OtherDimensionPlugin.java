/*
 * Fills a pick list of dimensions in the entryentity grid and returns the chosen row to the
 * opening form. The source combo offers two values. Source 1 lists accounting basic data types
 * from bd_asstacttype followed by public-dimension enum entries, leaving out the ids and numbers
 * the caller passes as already maintained. Source 2 lists common assists fetched from the general
 * ledger service. The isfloat parameter picks the first source on open, every later change of
 * source clears and rebuilds the grid, and confirm returns the current row and closes the view.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimmensionMappingEnum;
import kd.fi.bcm.common.enums.MemberMappingEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 其他维度的选择
 */
public class OtherDimensionPlugin extends AbstractBaseListPlugin {
    /**
     * Grid that both builders fill and from which confirm takes the returned row.
     */
    public static final String ENTRYENTITY = "entryentity";
    public static final String SOURCE = "source";
    /**
     * Combo values; each row's childsource copies whichever of them is selected when the grid is
     * built.
     */
    public static final String SOURCE_1 = "1";
    public static final String SOURCE_2 = "2";
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btn_ok", "btn_cancel");
    }

    /**
     * The combo items are built in code here, so the source field has options only after this
     * runs. An empty isfloat leaves the source unset and the grid empty. FLOAT or UNFLOAT select
     * source 1, COMMON selects source 2, and any other code also leaves the grid empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ComboEdit comboEdit = this.getControl(SOURCE);
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("核算基础资料", "DimensionMappingPlugin_26", "fi-bcm-formplugin", new Object[0])), SOURCE_1));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("公共维度", "DimensionMappingPlugin_27", "fi-bcm-formplugin", new Object[0])), SOURCE_2));
        comboEdit.setComboItems(items);
        this.getView().updateView(SOURCE);
        //维度是否通用
        String isFloat = (String) this.getView().getFormShowParameter().getCustomParam("isfloat");
        if (StringUtils.isEmpty(isFloat)) {
            return;
        }
        if (StringUtils.equals(isFloat, String.valueOf(DimmensionMappingEnum.FLOAT.index)) ||
                StringUtils.equals(isFloat, String.valueOf(DimmensionMappingEnum.UNFLOAT.index))) {
            //非通用维度,基础资料
            this.getModel().setValue(SOURCE,SOURCE_1);
            buildAsstactType();
        } else if (StringUtils.equals(isFloat, String.valueOf(DimmensionMappingEnum.COMMON.index))) {
            //通用维度
            this.getModel().setValue(SOURCE,SOURCE_2);
            buildCommonAssists();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //属性名字
        String propertyName = e.getProperty().getName();

        // Any change of the source field first deletes all grid rows, so rows from the two sources
        // never mix. A null source is mapped to the empty case and leaves the grid empty.
        if (StringUtil.equals(propertyName, SOURCE)) {
            //逻辑变化清空分录的数据。
            this.getModel().deleteEntryData("entryentity");
            String source = (String) this.getModel().getValue(SOURCE);
            switch (source == null ? "" : source) {
                case SOURCE_1:
                    //核算基础资料
                    buildAsstactType();
                    break;
                case SOURCE_2:
                    //公共维度
                    buildCommonAssists();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        // A negative row index means no row is current, so nothing is returned and the form stays
        // open.
        if ("btn_ok".equals(key) && row >= 0) {
            //确定按钮
            DynamicObject selectedRow = this.getModel().getEntryRowEntity(ENTRYENTITY,row);
            this.getView().returnDataToParent(selectedRow);
            this.getView().close();
        }
    }

    //核算基础资料
    private void buildAsstactType() {
        this.getView().setVisible(false, new String[]{"accounttablenumber"});
        this.getView().setVisible(false, new String[]{"accounttablename"});
        String selectFields = "id,number,name";
        //查询已经维护的核算信息。
        Object repeatIdsStr = this.getView().getFormShowParameter().getCustomParam("repeatIdsAndNums");
        List<String> repeatNums = new ArrayList<>(16);
        List<Long> repeatIds = new ArrayList<>(16);
        // The caller passes the already maintained ids and numbers as one serialized pair: the ids
        // exclude bd_asstacttype rows through the not-in filter, and the numbers exclude enum
        // entries. When deserialization fails, the error is logged and both lists stay empty, so
        // nothing is excluded.
        if (repeatIdsStr != null) {
            try {
                Pair<List<Long>, List<String>> pair = (Pair<List<Long>, List<String>>) deSerializedBytes(repeatIdsStr.toString());
                repeatIds = pair.p1;
                repeatNums = pair.p2;
            } catch (Exception e) {
                log.error(e);
            }
        }
        QFilter qFilter = new QFilter("id", "not in", repeatIds);
        //维护过的核算不在加入。
        DynamicObjectCollection assts = QueryServiceHelper.query("bd_asstacttype",selectFields, qFilter.toArray(), "number");
        // With no query result, the form also gets none of the public-dimension rows.
        if (assts == null) {
            return;
        }
        IDataModel model = getModel();
        List<MemberMappingEnum> memberMappingEnums = new ArrayList<>(16);
        //公共维度
        for (MemberMappingEnum memberMappingEnum : MemberMappingEnum.values()) {
            if (!repeatNums.contains(memberMappingEnum.getNumber())) {
                memberMappingEnums.add(memberMappingEnum);
            }
        }
        //核算基础资料 + 公共维度
        int size = assts.size() + memberMappingEnums.size();
        if (size == 0) {
            return;
        }
        // Rows are created in one batch, and index runs across both loops. With 3 types and 2
        // remaining enum entries, rows[0] to rows[2] hold the types and rows[3] and rows[4] hold
        // the enum entries.
        int[] rows = model.batchCreateNewEntryRow(ENTRYENTITY, size);
        //核算基础资料
        int index = 0;
        for (DynamicObject dynamicObject : assts) {
            int rowNum = rows[index];
            // Type rows carry their database id and membertype 1. Enum rows below get asstid 0 and
            // membertype 2, which tells the two kinds apart in the returned row.
            model.setValue("asstid", dynamicObject.getLong("id"), rowNum);
            model.setValue("number", dynamicObject.getString("number"), rowNum);
            model.setValue("name", dynamicObject.getString("name"), rowNum);
            model.setValue("childsource", model.getValue(SOURCE), rowNum);
            model.setValue("membertype", "1", rowNum);
            index++;
        }
        //公共维度
        for (MemberMappingEnum memberMappingEnum : memberMappingEnums) {
            int rowNum = rows[index];
            model.setValue("asstid", 0L, rowNum);
            model.setValue("number", memberMappingEnum.getNumber(), rowNum);
            model.setValue("name", memberMappingEnum.getName(), rowNum);
            model.setValue("childsource", model.getValue(SOURCE), rowNum);
            model.setValue("membertype", "2", rowNum);
            index++;
        }
    }

    //公共维度
    private void buildCommonAssists() {
        // Shows the account table columns that source 1 hides. Any failure of the remote general
        // ledger call becomes a KDBizException asking to check the general ledger app version, and
        // the grid is left untouched.
        this.getView().setVisible(true, new String[]{"accounttablenumber"});
        this.getView().setVisible(true, new String[]{"accounttablename"});
        List<Map<String, Object>> commonAssists;
        try {
            commonAssists = (List<Map<String, Object>>) DispatchServiceHelper.
                    invokeBizService("fi", "gl", "CommonAssistService", "getCommonAssist", new Object[0]);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("请检查总账应用的版本。", "CommonAssistPlugin_1", "fi-bcm-formplugin",
                    new Object[0]));
        }

        IDataModel model = getModel();
        //通用维度的长度
        int size = commonAssists.size();
        if (size == 0) {
            return;
        }
        int[] rows = model.batchCreateNewEntryRow(ENTRYENTITY, size);
        int index = 0;
        // Each map supplies the number, name, account table number and name, and key under fixed
        // entry names. A missing key sets a null value in the row.
        for (Map<String, Object> commonAssist : commonAssists) {
            int rowNum = rows[index];
            model.setValue("number", commonAssist.get("commonAssistNumber"), rowNum);
            model.setValue("name", commonAssist.get("commonAssistName"), rowNum);
            model.setValue("accounttablenumber", commonAssist.get("accountTableNumber"), rowNum);
            model.setValue("accounttablename", commonAssist.get("accountTableName"), rowNum);
            model.setValue("commonassistkey", commonAssist.get("commonAssistKey"), rowNum);
            model.setValue("childsource", model.getValue(SOURCE), rowNum);
            index++;
        }
    }

}
