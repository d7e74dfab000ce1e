/*
 * Shows a dialog that lists one model's dimension mapping records and returns the rows the user
 * picks to the parent form. When new data is created, it reads modelId and datasource from the
 * show parameters, sets the source label and loads the matching records sorted by markcode. It
 * drops COMMON-type records and fills one entry row per remaining record with its id, markcode,
 * own dimension name and an other-side text built by getOtherDimName. On the OK button, each
 * selected row becomes an id/label pair, and the list goes back to the parent before the dialog
 * closes.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimmensionMappingEnum;
import kd.fi.bcm.common.enums.MemberMappingEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang.StringUtils;

public class DimensionMappingSelectPlugin extends AbstractBasePlugIn {

    //打点日志
    private final static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DimensionMappingSelectPlugin.class);


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Long modelId = (Long) customParams.get("modelId");
        String datasource = (String) customParams.get("datasource");

        Label dataSourceLabel = this.getControl("datasource");
        // datasource must be present in the custom params, since a null value throws here; "1"
        // gets the first label and any other value the second.
        if (datasource.equals("1")) {
            dataSourceLabel.setText(ResManager.loadKDString("星瀚核算","DimensionMappingSelectPlugin_3","fi-bcm-formplugin",new Object[0]));
        } else {
            dataSourceLabel.setText(ResManager.loadKDString("星瀚内部交易对账","DimensionMappingSelectPlugin_4","fi-bcm-formplugin",new Object[0]));
        }

        DynamicObject[] dimensionObjects = loadDimensionMapFromDB(modelId, datasource);

        if (dimensionObjects == null || dimensionObjects.length == 0) {
            return;
        }

        // Only non-COMMON records are kept; an isfloat code that getDescByIndex does not recognise
        // gives null, which is not COMMON, so such records stay in the list.
        List<DynamicObject> dimensionMemberList = Arrays.stream(dimensionObjects).filter(item -> {
            String floatType = ((String) item.get("isfloat")).trim();
            DimmensionMappingEnum mappingEnum = DimmensionMappingEnum.getDescByIndex(floatType);
            return DimmensionMappingEnum.COMMON != mappingEnum;
        }).collect(Collectors.toList());

        // Rows are created in one batch, and rows[i] is the grid index for record i of the
        // filtered list.
        int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", dimensionMemberList.size());

        for (int i = 0; i < dimensionMemberList.size(); i++) {
            int rowNum = rows[i];
            DynamicObject dimensionMember = dimensionMemberList.get(i);
            String floatType = ((String) dimensionMember.get("isfloat")).trim();
            DimmensionMappingEnum mappingEnum = DimmensionMappingEnum.getDescByIndex(floatType);

            // If the dimension reference is not a loaded DynamicObject, owndim stays null and the
            // row shows no own dimension.
            Object dimension = dimensionMember.get("dimension");
            String owndim = null;
            if (dimension instanceof DynamicObject) {
                DynamicObject dimensionDyn = (DynamicObject) dimension;
                owndim = dimensionDyn.getString("name");
            }

            String otherDim = getOtherDimName(mappingEnum, dimensionMember);

            // id and markcode are stored on the row because click rebuilds the returned pair from
            // these row fields.
            this.getModel().setValue("id", dimensionMember.getLong("id"), rowNum);
            this.getModel().setValue("markcode", dimensionMember.getString("markcode"), rowNum);
            this.getModel().setValue("owndim", owndim, rowNum);
            this.getModel().setValue("otherdim", otherDim, rowNum);

        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
        case "btn_ok":
            EntryGrid toEntryGrid = this.getView().getControl("entryentity");
            int[] selectRows = toEntryGrid.getSelectRows();
            // An empty selection only shows a tip and leaves the dialog open.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的映射。","DimensionMappingSelectPlugin_0","fi-bcm-formplugin",new Object[0]));
                return;
            }

            List<Pair<Long, String>> returnData = new ArrayList<>(selectRows.length);
            for (int selectRow : selectRows) {
                DynamicObject obj = this.getModel().getEntryRowEntity("entryentity", selectRow);
                // The label joins markcode, own dimension and other dimension: markcode M01,
                // owndim Account and otherdim Subject give "M01 Account<-Subject".
                returnData.add(new Pair<>(obj.getLong("id"), obj.getString("markcode") + " " + obj.getString("owndim") + "<-" + obj.getString("otherdim")));
            }
            this.getView().returnDataToParent(returnData);
            this.getView().close();
            break;
        default:
            break;
        }
    }

    /**
     * Builds the text for the mapped side according to the mapping type and returns null when the
     * type is null or unmatched. For FLOAT and UNFLOAT, a non-empty othernumber is read as a
     * MemberMappingEnum constant name; otherwise the assist type record referenced by dimensionmap
     * is looked up. COMMON parses the commonassist JSON, and FORMULA returns commonassist as
     * stored.
     */
    private String getOtherDimName(DimmensionMappingEnum mappingEnum, DynamicObject mapping) {
        String otherDim = null;
        if (mappingEnum != null) {
            switch (mappingEnum) {
            case FLOAT:
            case UNFLOAT:
                String number = mapping.getString("othernumber");
                Long asstactTypeId = mapping.getLong("dimensionmap.id");
                if (StringUtils.isNotEmpty(number)) {
                    MemberMappingEnum memberMappingEnum = null;
                    try {
                        // valueOf throws for a name with no matching constant; the error is logged
                        // and otherDim stays null.
                        memberMappingEnum = MemberMappingEnum.valueOf(number);
                    } catch (Exception ex) {
                        logger.error(ex);
                    }

                    if (memberMappingEnum != null) {
                        otherDim = memberMappingEnum.getName();
                    }
                } else {
                    //这里要拿到核算维度并拼装表达式
                    otherDim = getAsstactTypeValue(asstactTypeId);
                }
                break;
            case COMMON:
                String commonassist = mapping.getString("commonassist");
                otherDim = getCommonAssistsValue(commonassist);
                break;
            case FORMULA:
                otherDim = mapping.getString("commonassist");
                break;
            default:
                break;
            }
        }
        return otherDim;
    }

    //加载映射表数据
    private DynamicObject[] loadDimensionMapFromDB(Long modelId, String datasource) {
        // Records are limited to the model; source "1" takes isfloat codes 0, 1 and 2, and any
        // other source takes only code 3, which is the same split the label choice uses.
        QFBuilder builder = new QFBuilder("model", "=", modelId);
        if (StringUtil.equals(datasource, "1")) {
            builder.add(new QFilter("isfloat", "in", new String[]{"0", "1", "2"}));
        } else {
            builder.add(new QFilter("isfloat", "in", new String[]{"3"}));
        }
        return BusinessDataServiceHelper.load(
                "bcm_dimensionmapnew",
                "id,model,isfloat,dimension,dimensionmap,commonassist,formula,markcode,reftype,refid,refdetailid,refdesc,creatorid,createtime,modifierid,modifiedtime,isenable,othernumber",
                builder.toArray(), "markcode");
    }

    private String getAsstactTypeValue(Long asstactTypeId) {
        String selectFields = "id,number,name";
        QFilter qFilter = new QFilter("id", "=", asstactTypeId);

        // The name of the first matching assist type is placed into the localized template; no
        // match gives null.
        DynamicObjectCollection assts = QueryServiceHelper.query("bd_asstacttype", selectFields, new QFilter[]{qFilter}, "number");
        if (assts != null && !assts.isEmpty()) {
            return String.format(ResManager.loadKDString("核算维度：%1$s","DimensionMappingSelectPlugin_1","fi-bcm-formplugin",new Object[0]), assts.get(0).getString("name"));
        }
        return null;
    }

    private String getCommonAssistsValue(String commonassist) {
        //commonassist 为 JSON 对象，取其中的 commonAssistName
        JSONObject dataObj = (JSONObject) JSONObject.parse(commonassist);
        return String.format(ResManager.loadKDString("公共维度：%1$s","DimensionMappingSelectPlugin_2","fi-bcm-formplugin",new Object[0]), dataObj.getString("commonAssistName"));
    }
}
