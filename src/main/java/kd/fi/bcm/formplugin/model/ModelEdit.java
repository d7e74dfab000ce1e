/*
 * Drives the form for creating or editing a consolidation model record (bcm_model), from filling
 * its start-year list to writing changes into the database and the multidimensional (OLAP) store.
 * A new record gets defaults in afterCreateNewData; an existing one is prepared in afterBindData,
 * where initEdit stores the original start year and preset year count in the page cache for the
 * START_FY change handler and the edit button to read later. propertyChanged keeps dependent
 * period options consistent and asks for confirmation before the source or lock measure flags
 * change; confirmCallBack puts a flag back if the user cancels. In new mode the save button
 * validates the record and dispatches a background job whose outcome comes back in closedCallBack.
 * In edit mode the edit button applies everything in one transaction: the 13th period, earlier
 * fiscal years, new period branches, the record save, re-dating of records tied to the old start
 * date, and OLAP measures.
 */
package kd.fi.bcm.formplugin.model;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.model.ModelSyncHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.interfaces.IInitSpecialTree;
import kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree;
import kd.fi.bcm.business.dimension.predimensionhelper.DimensionXmlFactory;
import kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil;
import kd.fi.bcm.business.dimension.util.ModelDataClearUtils;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * Receives clicks on the edit, save and public-dimension controls registered in registerListener;
 * getPlugin, getBizEntityNumber and getBizAppId at the end supply the form context to the
 * operation-log interface.
 */
public class ModelEdit extends AbstractFormPlugin implements ClickListener, BCMBaseFunction, IOperationLog {

    /**
     * Records date parse failures and the errors caught while updating template effective dates in
     * updateBeginDateReference.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(ModelEdit.class);

    /**
     * Form field and control keys. The START_FY value is an index string, not a calendar year:
     * index 1 stands for 1997, so "28" means 2024.
     */
    private static final String SYSPERIOD = "sysperiod";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String NUMBER = "number";
    private static final String MODEL = "model";
    private static final String START_FY = "startfy";
    private static final String PRESENT_FY = "presetyear";
    private static final String DIMENSION = "dimension";
    private static final String BTN_EDIT = "btn_edit";
    private static final String BTN_SAVE = "btn_save";
    private static final String GLOABLEDIMENSION = "gloabledimension";
    private static final String ISDETAILTOMONTH = "isdetailtomonth";
    private static final String MINCLUDEQRT = "mincludeqrt";
    private static final String MINCLUDEYEAR = "mincludeyear";
    private static final String MONTHINCLUDE13 = "monthinclude13";
    private static final String ISDETAILTOQRT = "isdetailtoqrt";
    private static final String QRTINCLUDEYEAR = "qrtincludeyear";
    private static final String ISDETAILTODAY = "isdetailtoday";
    private static final String QRTINCLUDEMOUTH = "qrtincludemouth";
    private static final String BEGINYEAROFMONTH = "beginyearofmonth";
    private static final String BEGINPERIOD = "beginperiod";
    private static final String ISSPPTMYCOMPANY = "isspptmycompany";
    private static final String ISDETAILTOHALFYEAR = "isdetailtohalfyear";
    /**
     * Callback ids that tell the four confirmation dialogs apart when confirmCallBack receives the
     * user's answer.
     */
    private static final String CALLBACK_SAVE_SOURCE = "callback_save_source";
    private static final String CALLBACK_SAVE_SOURCE_CLOSE = "callback_save_source_close";
    private static final String CALLBACK_SAVE_LOCK = "callback_save_lock";
    private static final String CALLBACK_SAVE_UNLOCK = "callback_save_unlock";
    /**
     * Localized status and operation texts loaded from this plugin's resource bundle under fixed
     * keys.
     */
    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "ModelEdit_2", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "ModelEdit_1", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private String getOperationCreateNew() {
        return ResManager.loadKDString("新增保存", "ModelEdit_0", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    /**
     * Fills the start fiscal year combo with 56 entries, from 50 years before the current year to
     * 5 years after it, each paired with its index value.
     */
    @Override
    public void initialize() {
        super.initialize();
        ComboEdit edit = (ComboEdit) this.getView().getControl(START_FY);
        LocalDate today = LocalDate.now();
        int curYear = today.getYear();

        int firstYear = 1997;
        // For 2024 the index is 2024 - 1997 + 1 = 28, so the first entry has title 1974 and value
        // 28 - 50 = -22, and the last has title 2029 and value 33; years before 1997 get zero or
        // negative values.
        int index = curYear - firstYear + 1;

        int startTitle = curYear - 50;
        int startValue = index - 50;
        // Locales other than simplified and traditional Chinese show a bare number; the Chinese
        // locales append the year suffix taken from the zh_CN resource value.
        boolean language = !Lang.get().equals(Lang.zh_CN) && !Lang.get().equals(Lang.zh_TW);
        List<String[]> keysAndValues = new ArrayList<>(56);
        String yearLs = ResManager.getLocaleString("年", "ModelEdit_21", FI_BCM_FORMPLUGIN).getLocaleValue_zh_CN();
        for (int i = 0; i <= 55; i++) {
            String[] keysAndValue = new String[2];
            keysAndValue[0] = language ? String.valueOf(startTitle) : startTitle + yearLs;
            keysAndValue[1] = String.valueOf(startValue);
            keysAndValues.add(keysAndValue);
            startTitle++;
            startValue++;
        }
        FormUtils.customDynamicEnum(keysAndValues, edit);
    }

    /**
     * Only these three keys are routed to click(); any other control on the form needs its own
     * registration here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String[] keys = new String[]{BTN_EDIT, GLOABLEDIMENSION, BTN_SAVE};
        this.addClickListeners(keys);

    }

    /**
     * Reads only the first entry of the change set, so the handlers assume a single-value change.
     * Each case keeps dependent options in line with the checkbox or combo that changed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object propValue = changeSet[0].getNewValue();
        switch (propName) {
            // Turning month detail off disables the month's quarter, year and 13th period options
            // and also resets them to false, so no sub-option stays on without its parent.
            case ISDETAILTOMONTH:
                if ("true".equals(propValue.toString())) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{MINCLUDEQRT});
                    this.getView().setEnable(Boolean.TRUE, new String[]{MINCLUDEYEAR});
                    this.getView().setEnable(Boolean.TRUE,new String[]{MONTHINCLUDE13});
                } else {
                    this.getView().setEnable(Boolean.FALSE, new String[]{MINCLUDEQRT});
                    this.getView().setEnable(Boolean.FALSE, new String[]{MINCLUDEYEAR});
                    this.getView().setEnable(Boolean.FALSE,new String[]{MONTHINCLUDE13});
                    this.getModel().setValue(MINCLUDEQRT, false);
                    this.getModel().setValue(MINCLUDEYEAR, false);
                    this.getModel().setValue(MONTHINCLUDE13, false);
                }
                break;
            // The quarter-includes-year option only makes sense with quarter detail, so turning
            // quarter detail off clears it as well.
            case ISDETAILTOQRT:
                if ("true".equals(propValue.toString())) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{QRTINCLUDEYEAR});
                } else {
                    this.getView().setEnable(Boolean.FALSE, new String[]{QRTINCLUDEYEAR});
                    this.getModel().setValue(QRTINCLUDEYEAR, false);
                }
                break;
            // Turning day detail on both enables the quarter-includes-month option and checks it
            // by default, unlike the other cases, which only enable.
            case ISDETAILTODAY:
                if ("true".equals(propValue.toString())) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{QRTINCLUDEMOUTH});
                    this.getModel().setValue(QRTINCLUDEMOUTH,true);
                } else {
                    this.getView().setEnable(Boolean.FALSE, new String[]{QRTINCLUDEMOUTH});
                    this.getModel().setValue(QRTINCLUDEMOUTH, false);
                }
                break;
            // When the fiscal year starts in the previous calendar year (FyEnum.PRE), January
            // cannot be the first month, so the list offers months 2 to 12; otherwise it offers 1
            // to 12. The begin period is then reset to the first offered value, for example "2" in
            // the PRE case.
            case BEGINYEAROFMONTH:
                List<String[]> months = new ArrayList<>();
                if (FyEnum.PRE.index.equals(this.getModel().getValue(BEGINYEAROFMONTH))) {
                    for (int i = 2; i < 13; i++) {
                        months.add(new String[]{PeriodLangENEnum.getMouthByIndex(i), i + ""});
                    }
                } else {
                    for (int i = 1; i < 13; i++) {
                        months.add(new String[]{PeriodLangENEnum.getMouthByIndex(i), i + ""});
                    }
                }
                ComboEdit monthcom = (ComboEdit) getView().getControl(BEGINPERIOD);
                FormUtils.customDynamicEnum(months, monthcom);
                this.getModel().setValue(BEGINPERIOD, months.get(0)[1]);
                break;
            // Only in edit mode. diff is the original index minus the chosen one, so a positive
            // diff means an earlier start year. For example, original 28, chosen 25 and preset 10
            // give diff 3 and a new preset of 13, so the last covered year stays the same.
            case START_FY:
                if (isEDIT()) {
                    String orify = this.getPageCache().get("startfy");
                    String oldpresetyear = this.getPageCache().get("presetyear");
                    String fy = (String) this.getModel().getValue(START_FY);
                    int diff = Integer.parseInt(orify) - Integer.parseInt(fy);
                    // A later start year is refused, and the original index is written straight
                    // into the data entity instead of through setValue.
                    if (diff < 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("不允许选择比原本大的财年。", "ModelEdit_4", FI_BCM_FORMPLUGIN, new Object[0]));
                        this.getModel().getDataEntity().set(START_FY, orify);
                    } else {
                        int presetyear = Integer.parseInt(oldpresetyear) + diff;
                        this.getModel().setValue(PRESENT_FY, presetyear);
                    }
                    // Set even when the change was refused. updateBeginDateReference runs only
                    // while this flag exists and removes it when it completes.
                    this.getPageCache().put(START_FY + "IsChange", "true");
                }
                break;
            // The ThreadCache marker stops the reset setValue below from re-entering this branch
            // in the same thread, which would show a second dialog for the rollback.
            case "issourcemeasure":
                if (ThreadCache.exists("issourcemeasure")) {
                    return;
                }
                boolean isSourceMeasure = (boolean) this.getModel().getValue("issourcemeasure");
                if (isSourceMeasure) {
                    DynamicObject ds = (DynamicObject) this.getModel().getValue("datasource");
                    // The check runs only when a data source is selected. If the OLAP store cannot
                    // take an extra measure, the box is unticked and an error is shown instead of
                    // the confirmation.
                    if (ds != null && !OlapServiceHelper.canAddMeasure(ds.getLong("id"))) {
                        ThreadCache.put("issourcemeasure", true);
                        this.getModel().setValue("issourcemeasure", false);
                        this.getView().showErrorNotification(ResManager.loadKDString("当前多维库版本不支持开启，请升级多维库到客户端版本2.8.8，服务端版本9.5.0及以上后再开启。", "OlapServiceHelper_22", "fi-bcm-business", new Object[0]));
                        return;
                    }
                    // Turning the flag on or off is only provisional until the user answers. A
                    // Cancel in confirmCallBack restores the previous value.
                    this.getView().showConfirm(ResManager.loadKDString("启用数据来源标记后,会在多维库中增加一个名为FSOURCE的度量，用于记录多维数据的来源标记。确认开启？", "ModelEdit_12", FI_BCM_FORMPLUGIN, new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SAVE_SOURCE, this));
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("关闭数据来源标记后,不再记录多维数据的来源标记。确认关闭？", "ModelEdit_17", FI_BCM_FORMPLUGIN, new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SAVE_SOURCE_CLOSE, this));
                }
                break;
            // Same flow as the source-measure case, for the lock measure and with its own callback
            // ids.
            case "islockmeasure":
                if (ThreadCache.exists("islockmeasure")) {
                    return;
                }
                boolean isLockmeasure = (boolean) this.getModel().getValue("islockmeasure");
                if (isLockmeasure) {
                    DynamicObject ds = (DynamicObject) this.getModel().getValue("datasource");
                    if (ds != null && !OlapServiceHelper.canAddMeasure(ds.getLong("id"))) {
                        ThreadCache.put("islockmeasure", true);
                        this.getModel().setValue("islockmeasure", false);
                        this.getView().showErrorNotification(ResManager.loadKDString("当前多维库版本不支持开启，请升级多维库到客户端版本2.8.8，服务端版本9.5.0及以上后再开启。", "OlapServiceHelper_22", "fi-bcm-business", new Object[0]));
                        return;
                    }
                    this.getView().showConfirm(ResManager.loadKDString("开启报表数据锁定标记后，会在多维库中增加一个名为FLOCK的度量，在报表上报时会写入锁定标记用于锁定报表数据；且开启后，CM034参数会强制开启，父级组织报表上报时要求下级组织报表必须先上报，且已上报的报表不允许执行状态重置。确认开启？", "ModelEdit_14", FI_BCM_FORMPLUGIN, new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SAVE_LOCK, this));
                }else {
                    this.getView().showConfirm(ResManager.loadKDString("关闭报表数据锁定标记后，报表上报不再锁定数据，且需手工检查CM034参数设置，按需重新设置。确认关闭？", "ModelEdit_16", FI_BCM_FORMPLUGIN, new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SAVE_UNLOCK, this));
                }
                break;
            default:
        }
    }

    /**
     * Moves records whose effective date equals the model's old start date onto the new start
     * date. It covers entity change records, version-1 report templates and, when CM060 is on,
     * intercompany change records. It does nothing unless the START_FY change flag is in the page
     * cache. The caller passes oldDateStr built from the stored model before the save.
     */
    private void updateBeginDateReference(Object modelID,String oldDateStr) {
        if (this.getPageCache().get(START_FY + "IsChange") == null) {
            return;
        }
        long modelId = LongUtil.toLong(modelID);
        // The index is converted to a calendar year as index + 1996, and one more year is
        // subtracted for a PRE-type fiscal year. For example, index "25" with begin period "4" and
        // a non-PRE type gives "2021-4-01".
        int firstYear = Integer.parseInt((String) this.getModel().getValue(START_FY)) + 1997 - 1;
        int firstMonth = Integer.parseInt((String) this.getModel().getValue(BEGINPERIOD));
        String beginYearType = (String) this.getModel().getValue(BEGINYEAROFMONTH);
        if (FyEnum.PRE.index.equals(beginYearType)) {
            firstYear--;
        }

        String  dateStr = String.valueOf(firstYear).concat("-").concat(String.valueOf(firstMonth)).concat("-01");
        // The pattern uses a single M so that both "2021-4-01" and "2021-12-01" parse.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-dd");
        long userId = this.getUserId();
        Date nowDate = TimeServiceHelper.now();
        Date oldBeginDate = null;
        Date newBeginDate = null;
        // Holds the positional parameters for the intercompany SQL update, in its placeholder
        // order: new date, modifier, modify time, model id.
        Object[] parms = new Object[4];
        try {
            parms[0] = dateFormat.parse(dateStr);
            parms[1] = userId;
            parms[2] = nowDate;
            parms[3] = modelId;
            newBeginDate = DateTimeUtils.truncateDate(dateFormat.parse(dateStr));
            oldBeginDate = DateTimeUtils.truncateDate(dateFormat.parse(oldDateStr));
        } catch (ParseException e) {
            log.error("error",e);
        }
        
        // A parse failure is only logged, so the method returns here without touching any data and
        // leaves the change flag in place.
        if (oldBeginDate == null || newBeginDate == null){
            return;
        }

        DBRoute route = new DBRoute("bcm");
        try {
             // Loads each entity tree node of the model with its three change-record collections
             // (business, name and currency) and the date, modifier and time fields that get
             // rewritten.
             DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,bizchangerds,bizchangerds.bizeffdate,bizchangerds.bizmodifier,bizchangerds.bizmodifytime,namechangerds,namechangerds.nameeffdate,namechangerds.namemodifier,namechangerds.namemodifytime,currencychangerds,currencychangerds.currencyeffdate,currencychangerds.currencymodifier,currencychangerds.currencymodifytime", new QFilter("model", "=", modelId).toArray());
            if (orgs != null){
                Set<DynamicObject> needUpdateData = new HashSet<>();
                for (DynamicObject org : orgs) {
                    boolean isUpdate = false;
                    for (DynamicObject bizChangerd : org.getDynamicObjectCollection("bizchangerds")) {
                        // The truncated dates are compared, so a record matches on the old start
                        // day whatever its time of day.
                        if(bizChangerd.getDate("bizeffdate") != null
                                && oldBeginDate.compareTo(DateTimeUtils.truncateDate(bizChangerd.getDate("bizeffdate"))) == 0){
                            isUpdate = true;
                            bizChangerd.set("bizeffdate",newBeginDate);
                            bizChangerd.set("bizmodifier",userId);
                            bizChangerd.set("bizmodifytime",nowDate);
                        }
                    }

                        for (DynamicObject nameChangerd : org.getDynamicObjectCollection("namechangerds")) {
                            if(nameChangerd.getDate("nameeffdate") != null
                                    && oldBeginDate.compareTo(DateTimeUtils.truncateDate(nameChangerd.getDate("nameeffdate"))) == 0){
                                isUpdate = true;
                                nameChangerd.set("nameeffdate",newBeginDate);
                                nameChangerd.set("namemodifier",userId);
                                nameChangerd.set("namemodifytime",nowDate);
                            }
                        }

                        for (DynamicObject currencyChangerd : org.getDynamicObjectCollection("currencychangerds")) {
                            if(currencyChangerd.getDate("currencyeffdate") != null
                                    && oldBeginDate.compareTo(DateTimeUtils.truncateDate(currencyChangerd.getDate("currencyeffdate"))) == 0){
                                isUpdate = true;
                                currencyChangerd.set("currencyeffdate",newBeginDate);
                                currencyChangerd.set("currencymodifier",userId);
                                currencyChangerd.set("currencymodifytime",nowDate);
                            }
                        }
                    // Only nodes where at least one record in any of the three collections was
                    // re-dated are saved, in one batch.
                    if (isUpdate){
                        needUpdateData.add(org);
                    }
                }
                if (!needUpdateData.isEmpty()){
                    SaveServiceHelper.save(needUpdateData.toArray(new DynamicObject[]{}));
                }
            }
        }catch (Exception e){
            // Any failure in the entity step becomes a business exception, which aborts the
            // caller's transaction.
            throw new KDBizException(ResManager.loadKDString("修改失败：更新组织的变更记录的生效日期的引用失败。", "ModelEdit_3", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        
        try {
            QFilter qFilter=new QFilter("model", "=", ConvertUtil.convertObjToLong(modelID));
            // Only templates with version number 1 are re-dated. Templates with other version
            // numbers keep their dates.
            qFilter.and("versionnumber", "=", 1);
            DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_templateentity", "effectivedate,modifier,modifytime", new QFilter[]{qFilter});
            if (templates != null && templates.length >0){
                Set<DynamicObject> needUpdateData = new HashSet<>();
                for (DynamicObject template : templates) {
                    if (template.getDate("effectivedate") != null && oldBeginDate.compareTo(DateTimeUtils.truncateDate(template.getDate("effectivedate"))) == 0){
                        template.set("effectivedate",newBeginDate);
                        template.set("modifier",userId);
                        template.set("modifytime",nowDate);
                        needUpdateData.add(template);
                    }
                }
                if (!needUpdateData.isEmpty()){
                    SaveServiceHelper.save(needUpdateData.toArray(new DynamicObject[]{}));
                }
            }
        }catch (Exception e){
            log.error("error",e);
            throw new KDBizException(ResManager.loadKDString("修改失败：更新报表模板生效日期失败。", "ModelEdit_6", FI_BCM_FORMPLUGIN, new Object[0]));
        }

        try {
            // Failures in the intercompany step are only logged, so the save still succeeds. After
            // the SQL update, member synchronization for the model runs asynchronously.
            if(ConfigServiceHelper.getBoolParam(modelId, "CM060")){
                DB.execute(route, "update t_bcm_icchangerecord set feffdate = ?,fmodifierid = ?,fmodifytime = ? where fseq = 1 and fid in (select fid from t_bcm_structoficentity where fmodelid = ?)", parms);
                BatchProcessHelper.handleAsync(()->ICVersionServiceHelper.batchSynchroMemberSlowEvolving(modelId));
            }
        } catch (Exception e){
            log.error(ResManager.loadKDString("更新往来组织禁用记录的开始日期失败。", "ModelEdit_20", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        // Reached only after all three steps, so a thrown exception leaves the flag set for
        // another attempt.
        this.getPageCache().remove(START_FY + "IsChange");
    }
    
    /**
     * Reads a boolean-like field. A null value counts as false; otherwise the result is
     * Boolean.parseBoolean of its text, so only "true" in any letter case gives true.
     */
    private boolean getPreperiod(String Preperiod) {
        Object isdetailtomonth = this.getModel().getValue(Preperiod);
        if (isdetailtomonth != null) {
            return Boolean.parseBoolean(isdetailtomonth.toString());
        }
        return false;
    }

    /**
     * Edit mode comes from the show parameter's status; new records use a different status, so the
     * edit-only logic is skipped for them.
     */
    private boolean isEDIT() {
        return OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus();
    }

    /**
     * Enables sub-options from the stored detail flags, shows the source-measure box only when the
     * global isOpenDataSourceTemp parameter is on, then runs the mode-specific setup. initEdit may
     * later disable controls enabled here, so it must run after these lines.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean isdetailtomonth = this.getPreperiod(ISDETAILTOMONTH);
        this.getView().setEnable(isdetailtomonth, new String[]{MINCLUDEQRT});
        this.getView().setEnable(isdetailtomonth, new String[]{MINCLUDEYEAR});
        this.getView().setEnable(isdetailtomonth,new String[]{MONTHINCLUDE13});
        boolean isdetailtoqrt = this.getPreperiod(ISDETAILTOQRT);
        this.getView().setEnable(isdetailtoqrt, new String[]{QRTINCLUDEYEAR});

        boolean isdetailtoday = this.getPreperiod(ISDETAILTODAY);
        this.getView().setEnable(isdetailtoday, new String[]{QRTINCLUDEMOUTH});
        this.getView().setVisible(ConfigServiceHelper.getGlobalBoolParam("isOpenDataSourceTemp"), new String[]{"issourcemeasure"});

        hideItems();

        initEdit();
        initGloableValue();
        setIsSpptMyCompanyEnable();
        // The setup above calls setValue several times. Clearing the dirty flag stops closing the
        // form from treating those values as unsaved user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * In edit mode the my-company option shows whether the model already has that dimension and
     * cannot be changed. The option is visible only when the global CM01 parameter is on.
     */
    private void setIsSpptMyCompanyEnable() {
        if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
            this.getModel().setValue(ISSPPTMYCOMPANY, DimensionServiceHelper.existsMyCompanyDim((Long) (this.getModel().getValue("id"))));
            this.getView().setEnable(Boolean.FALSE, new String[]{ISSPPTMYCOMPANY});

        }
        this.getView().setVisible(ConfigServiceHelper.getGlobalBoolParam("CM01"), new String[]{ISSPPTMYCOMPANY});

    }

    /**
     * In edit mode it derives the hidden sysperiod value (2 for month detail, 1 for quarter-only
     * detail, 0 otherwise), loads the measure flags, and builds display strings listing the
     * model's public and user dimension names.
     */
    private void initGloableValue() {
        if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
            boolean ismonth = (boolean) this.getModel().getValue("isdetailtomonth");
            boolean isqrt = (boolean) this.getModel().getValue("isdetailtoqrt");
            int value = ismonth ? 2 : isqrt ? 1 : 0;
            this.getModel().setValue(SYSPERIOD, value);

            Object modelid = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
            if (modelid != null) {
                Long modelIdLong = Long.valueOf(modelid.toString());
                QFilter modelQfilter = new QFilter(MODEL, "=", modelIdLong);
                QFilter gloableQfilter = new QFilter("issysdimension", "=", "1");
                QFilter userdefiedQfilter = new QFilter("issysdimension", "=", "0");
                QFilter modelidQfilter = new QFilter("id", "=", modelIdLong);
                DynamicObject modelobj = QueryServiceHelper.queryOne("bcm_model", "issourcemeasure,islockmeasure,isspptproject", new QFilter[]{modelidQfilter});
                // System dimensions that are not listed among the public dimensions; the currency
                // dimension joins them when the model does not support projects.
                Set<String> notseeItems = Sets.newHashSet(DimEntityNumEnum.SCENARIO.getNumber(),
                        DimEntityNumEnum.PROCESS.getNumber(),
                        DimEntityNumEnum.CHANGETYPE.getNumber(),
                        DimEntityNumEnum.AUDITTRIAL.getNumber(),
                        DimEntityNumEnum.DATETYPE.getNumber(),
                        DimEntityNumEnum.INTERCOMPANY.getNumber());
                if (!modelobj.getBoolean("isspptproject")){
                    notseeItems.add(DimEntityNumEnum.CURRENCY.getNumber());
                }
                boolean isSourcemeasure = modelobj.getBoolean("issourcemeasure");
                this.getModel().setValue("issourcemeasure",isSourcemeasure);

                boolean isLockMeasure = modelobj.getBoolean("islockmeasure");
                this.getModel().setValue("islockmeasure",isLockMeasure);

                DynamicObjectCollection gloableObjs = QueryServiceHelper.query("bcm_dimension", "name, number", new QFilter[]{modelQfilter, gloableQfilter});
                DynamicObjectCollection userObjs = QueryServiceHelper.query("bcm_dimension", "name", new QFilter[]{modelQfilter, userdefiedQfilter});
                StringBuilder sbGlo = new StringBuilder();
                StringBuilder sbUser = new StringBuilder();
                // Names are joined with a full-width comma, and the trailing separator is cut off
                // below. For example, "A，B，" becomes "A，B". A model without such dimensions leaves
                // the field untouched.
                gloableObjs.forEach(e -> {
                    String number = e.getString("number");
                    if (!notseeItems.contains(number))
                        sbGlo.append(e.getString("name")).append('，');
                });
                userObjs.forEach(e -> sbUser.append(e.getString("name")).append('，'));
                if (sbGlo.length() > 0) {
                    this.getModel().setValue(GLOABLEDIMENSION, sbGlo.substring(0, sbGlo.length() - 1));
                }
                if (sbUser.length() > 0) {
                    this.getModel().setValue("userdimension", sbUser.substring(0, sbUser.length() - 1));
                }
            }
        } else {
            // New records have no user dimensions yet, so that field is hidden.
            this.getView().setVisible(Boolean.FALSE, new String[]{"userdimension"});
        }
    }

    /**
     * Edit-mode setup: it shows the edit button in place of save, caches the original start year,
     * preset year count and data source id for later handlers, and locks the settings that cannot
     * be undone.
     */
    private void initEdit() {
        if (isEDIT()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{BTN_EDIT});
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_SAVE});
            // Once the 13th period exists it cannot be switched off here.
            if (getModel().getValue(MONTHINCLUDE13).toString().equals("true")){
                this.getView().setEnable(Boolean.FALSE, new String[]{MONTHINCLUDE13});
            }
            String fy = (String) this.getModel().getValue(START_FY);
            // These cached originals are the baseline for the START_FY change check and for the
            // start-year comparison in click().
            this.getPageCache().put(START_FY, fy);
            String presetyear = this.getModel().getValue(PRESENT_FY).toString();
            this.getPageCache().put(PRESENT_FY, presetyear);
            this.getView().setEnable(Boolean.TRUE, new String[]{"datasource"});
            Object datasource = this.getModel().getValue("datasource");
            if (datasource != null) {
                this.getPageCache().put("datasource_id", ((DynamicObject) datasource).getString("id"));
            }
            // A detail level that is already on has its panel disabled, so existing period
            // branches cannot be turned off. Only additions reach
            // updateSceneAndPeriodDimensionMembers.
            this.getView().setEnable(Boolean.valueOf(!this.getPreperiod(ISDETAILTODAY)), new String[]{"flexpanelap11"});
            this.getView().setEnable(Boolean.valueOf(!this.getPreperiod(ISDETAILTOMONTH)), new String[]{MINCLUDEQRT, MINCLUDEYEAR, ISDETAILTOMONTH});
            this.getView().setEnable(Boolean.valueOf(!this.getPreperiod(ISDETAILTOQRT)), new String[]{"flexpanelap1"});
            this.getView().setEnable(Boolean.valueOf(!this.getPreperiod(ISDETAILTOHALFYEAR)), new String[]{"flexpanelap3"});
            Object modelId = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
            boolean isOpenAdjust = ConfigServiceHelper.getBoolParam(LongUtil.toLong(modelId), "isOpenAdjust");
            // The 13th period cannot be added while adjustment is open for the model or while
            // month detail is off.
            if (isOpenAdjust || !this.getPreperiod(ISDETAILTOMONTH)){
                this.getView().setEnable(Boolean.FALSE, new String[]{MONTHINCLUDE13});
            }
        }
    }


    /**
     * New record defaults: the start year index is set to the current year, for example "28" in
     * 2024, and a data source is picked when one is available.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        LocalDate today = LocalDate.now();
        int curYear = today.getYear();

        int firstYear = 1997;
        int index = curYear - firstYear + 1;
        getModel().setValue(START_FY, String.valueOf(index));

        long datasource = OlapServiceHelper.selectDatasource(false);
        // A return of 0 means no OLAP data source was found. The field stays empty, which
        // validateModel rejects later.
        if (datasource == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("无可用的OLAP服务，请联系系统管理员配置后重试。", "ModelEdit_7", FI_BCM_FORMPLUGIN, new Object[0]));
        } else {
            getModel().setValue("datasource", datasource);
        }
        hideItems();
        getView().setEnable(Boolean.valueOf(this.getPreperiod(ISDETAILTODAY)), new String[]{"qrtincludemouth"});

    }

    /**
     * Before any operation, a record opened in the report application is tagged with the report
     * type.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        switch (application) {
            case RPT:
                this.getModel().setValue("reporttype", ApplicationTypeEnum.RPT.index);
                break;
            default:
                break;
        }
    }

    /**
     * 校验并分发创建体系任务
     */
    private void dispatchCreateModelTask() {
        // Applies the same report-type tagging as beforeDoOperation, because the save button does
        // not go through an operation.
        if (ApplicationTypeEnum.RPT == ModelUtil.queryApp(this.getView())) {
            this.getModel().setValue("reporttype", ApplicationTypeEnum.RPT.index);
        }
        Map<String, Object> params = new HashMap<>(16);
        DynamicObject modelDyn = this.getModel().getDataEntity(true);
        // Validation throws before anything is dispatched, so an invalid record never starts a
        // job.
        validateModel(modelDyn);
        // The job receives the whole data entity serialized to bytes rather than a record id,
        // because a new model is not stored yet.
        params.put("modelDyn", ObjectSerialUtil.toByteSerialized(modelDyn));
        JobInfo jobInfo = new JobInfo();
        String appId = this.getModel().getDataEntityType().getAppId();
        jobInfo.setAppId(appId);
        // A real-time job run by ModelCreateOperationTask under the current user, organization and
        // language. Its progress form cannot be sent to the background or stopped, and its result
        // returns through the "model_create_task_close_back" callback.
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("创建体系任务", "ModelOlapOperationPlugin_24", FI_BCM_FORMPLUGIN, new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.fi.bcm.formplugin.model.ModelCreateOperationTask");
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "model_create_task_close_back");
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(false);
        clientJobInfo.setCanStop(false);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(this.getView().getPageId());
        JobForm.dispatch(clientJobInfo, this.getView());
    }

    /**
     * 保存体系实体前置校验
     * @param dynamicObject 体系
     */
    private void validateModel(DynamicObject dynamicObject) {
        // Checks run in order of cost: field presence first, then the code format, then a database
        // uniqueness query, and last a live OLAP connection test.
        String number = dynamicObject.getString("shownumber");
        String name = dynamicObject.getString("name");
        String reporttype = String.valueOf(dynamicObject.get("reporttype"));
        String startfy = dynamicObject.getString(START_FY);
        String presetyear = dynamicObject.getString(PRESENT_FY);
        String beginyearofmonth = dynamicObject.getString(BEGINYEAROFMONTH);
        String beginperiod = dynamicObject.getString(BEGINPERIOD);
        // The number and name may be null and are null-checked. The start year, preset and month
        // fields are trimmed directly, so they are expected to be present.
        if (number == null || StringUtils.isEmpty(number.trim())) {
            throw new KDBizException(ResManager.loadKDString("编码不能为空。", "ModelEdit_31", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        if (name == null || StringUtils.isEmpty(name.trim())) {
            throw new KDBizException(ResManager.loadKDString("名称不能为空。", "ModelEdit_30", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        if (StringUtils.isEmpty(startfy.trim())) {
            throw new KDBizException(ResManager.loadKDString("起始财年不能为空。", "ModelEdit_32", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        // A preset year count of "0" is treated the same as empty.
        if (StringUtils.isEmpty(presetyear.trim()) || "0".equals(presetyear)) {
            throw new KDBizException(ResManager.loadKDString("预置年数不能为空。", "ModelEdit_33", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        if (StringUtils.isEmpty(beginyearofmonth.trim()) || StringUtils.isEmpty(beginperiod.trim())) {
            throw new KDBizException(ResManager.loadKDString("财年的第一月不能为空。", "ModelEdit_34", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        // The code must consist of letters, digits and underscores only, and it is matched
        // untrimmed. "MY_MODEL1" passes, while "A-1" or " M1" fails.
        String regEx = "[A-Za-z0-9_]+";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(number);
        if (!m.matches()) {
            throw new KDBizException(ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符。", "ModelEdit_35", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        // Only the BGMD report type needs the public dimension cache to be filled.
        if (ApplicationTypeEnum.BGMD.getOIndex().equals(reporttype)) {
            String gloabledimcache = dynamicObject.getString("gloabledimcache");
            if (kd.bos.util.StringUtils.isEmpty(gloabledimcache)) {
                throw new KDBizException(ResManager.loadKDString("体系公有维度不可为空。", "ModelEdit_36", FI_BCM_FORMPLUGIN, new Object[0]));
            }
        }
        QFilter qcfshownumber = new QFilter("shownumber", "=", number);
        // Any existing model with the same show number blocks creation.
        if (QueryServiceHelper.exists("bcm_model", new QFilter[]{qcfshownumber})) {
            throw new KDBizException(ResManager.loadKDString("存在相同的编码。", "ModelEdit_37", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        long datasoreceid = dynamicObject.getLong("datasource.id");
        if (datasoreceid == 0L) {
            throw new KDBizException(ResManager.loadKDString("请先到数据源配置中增加一条数据。", "ModelEdit_38", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        String dataconnect = dynamicObject.getString("datasource.dataconnect");
        String username = dynamicObject.getString("datasource.username");
        String password = dynamicObject.getString("datasource.password");
        // Uses the selected data source's connection string and credentials to confirm the OLAP
        // store is reachable before the job is queued.
        if (!OlapServiceHelper.checkIsOnline(dataconnect, username, password)) {
            throw new KDBizException(ResManager.loadKDString("多维库连接失败，请确认后重试。", "ModelEdit_39", FI_BCM_FORMPLUGIN, new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Handles the result of the model creation job. A missing return map, task info or data
        // object ends the method with no message.
        if ("model_create_task_close_back".equals(e.getActionId())) {
            Map<String, String> customParams = (Map<String, String>) e.getReturnData();
            if (customParams == null) {
                return;
            }
            // The OrderedField feature keeps the JSON fields in their original order while
            // parsing.
            JSONObject taskInfo = JSONObject.parseObject(customParams.get("taskinfo"), new Feature[]{Feature.OrderedField});
            if (taskInfo == null) {
                return;
            }
            JSONObject data = taskInfo.getJSONObject("data");
            if (data == null) {
                return;
            }
            DynamicObject modelDyn = this.getModel().getDataEntity(true);
            // success arrives as a string, so only the exact text "true" counts as success.
            if ("true".equals(data.getString("success"))) {
                // The new model id is handed back to the opener. The success message goes to the
                // parent view when there is one, so it stays visible after this form closes.
                this.getView().returnDataToParent(data.getLong("modelId"));
                if (this.getView().getParentView() != null) {
                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ModelEdit_40", FI_BCM_FORMPLUGIN, new Object[0]));
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ModelEdit_40", FI_BCM_FORMPLUGIN, new Object[0]));
                }
                OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("新增保存", "ModelEdit_0", FI_BCM_FORMPLUGIN, "addSave");
                OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge(
                        "“%1$s”“%2$s”，保存成功。", "ModelEdit_27", FI_BCM_FORMPLUGIN,
                        OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{modelDyn.getString("shownumber"), modelDyn.getString("name")}));
                this.writeMultiLangLog(opName, opDes);
                // Cleared before closing so the close does not prompt about unsaved changes.
                this.getModel().setDataChanged(false);
                this.getView().close();
            } else {
                OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("新增保存", "ModelEdit_0", FI_BCM_FORMPLUGIN, "addSave");
                OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge(
                        "%1$s-%2$s失败。", "ModelEdit_28", FI_BCM_FORMPLUGIN,
                        OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{modelDyn.getString("shownumber"), modelDyn.getString("name")}));
                this.writeMultiLangLog(opName, opDes);
                // On failure the form stays open and shows the message returned by the task.
                this.getView().showTipNotification(data.getString("message"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // The callback id tells the four measure dialogs apart. A Cancel answer restores the
        // checkbox to the value it had before the user clicked, and an OK answer keeps the new
        // value for the edit button to persist.
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CALLBACK_SAVE_SOURCE:
                if (MessageBoxResult.Cancel.equals(event.getResult())) {
                    updateValue("issourcemeasure", false);
                }
                break;
            case CALLBACK_SAVE_LOCK:
                if (MessageBoxResult.Cancel.equals(event.getResult())) {
                    updateValue("islockmeasure", false);
                }
                break;
            case CALLBACK_SAVE_SOURCE_CLOSE:
                if (MessageBoxResult.Cancel.equals(event.getResult())) {
                    updateValue("issourcemeasure", true);
                }
                break;
            case CALLBACK_SAVE_UNLOCK:
                if (MessageBoxResult.Cancel.equals(event.getResult())) {
                    updateValue("islockmeasure", true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The value is set between beginInit and endInit so the revert is applied as initialization
     * rather than as a user change; the control is then refreshed so the checkbox visibly flips
     * back.
     */
    private void updateValue(String name, boolean value) {
        IDataModel model = this.getModel();
        model.beginInit();
        model.setValue(name, value);
        model.endInit();
        this.getView().updateView(name);
    }

    /**
     * The sysperiod field and the public-dimension panel are always hidden in both modes.
     */
    private void hideItems() {
        String[] hideitems = {SYSPERIOD, "gloableflex"};
        this.getView().setVisible(false, hideitems);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // In new mode the save button dispatches the creation job. In edit mode the edit button
        // applies the changes directly.
        if (BTN_SAVE.equals(key)) {
            dispatchCreateModelTask();
        } else if (BTN_EDIT.equals(key)) {
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            if (name == null) {
                throw new KDBizException(ResManager.loadKDString("“名称”不能为空。", "ModelEdit_8", FI_BCM_FORMPLUGIN, new Object[0]));
            } else {
                String orify = this.getPageCache().get("startfy");
                String fy = this.getModel().getValue(START_FY).toString();
                long modelId = LongUtil.toLong(((BaseShowParameter) this.getView().getFormShowParameter()).getPkId());
                // The stored record is loaded fresh, so comparisons against its fields tell which
                // form values are real changes.
                DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
                
                // The old start date is built from the stored values before any field is
                // overwritten, so updateBeginDateReference can find records tied to it. For
                // example, stored index 28 with period 1 and a non-PRE type gives "2024-1-01".
                int firstYear = model.getInt("startfy") + 1997 - 1;
                int firstMonth = model.getInt("beginperiod");
                String beginYearType = model.getString("beginyearofmonth");
                if (FyEnum.PRE.index.equals(beginYearType)) {
                    firstYear--;
                }
        
                String  oldDateStr = String.valueOf(firstYear).concat("-").concat(String.valueOf(firstMonth)).concat("-01");
                String modelNum = model.getString("number");
                // Every database and OLAP step below shares one transaction. Any throwable marks
                // it for rollback and is rethrown as a business exception carrying the original
                // message.
                try (TXHandle tx = TX.required()) {
                    try {
                        // The 13th period is added only when the form asks for it and the stored
                        // record does not have it yet.
                        if (Boolean.parseBoolean(getModel().getValue("monthinclude13").toString()) && !model.getBoolean("monthinclude13")) {
                            this.saveM13Period(model);
                            model.set("monthinclude13",1);
                        }
                        // Compares index strings. insertYear adds the missing earlier years, and
                        // the page cache is updated so the new start year becomes the baseline for
                        // a later change.
                        if (!fy.equals(orify)) {
                            this.insertYear(orify, fy, model);
                            model.set(START_FY, fy);
                            model.set(PRESENT_FY, this.getModel().getValue(PRESENT_FY));
                            this.getPageCache().put(START_FY, fy);
                            this.getPageCache().put(PRESENT_FY, this.getModel().getValue(PRESENT_FY).toString());
                        }

                        String description = this.getModel().getValue("description").toString();
                        model.set("description", description);
                        if (this.getModel().getValue("datasource") == null) {
                            throw new KDBizException(ResManager.loadKDString("数据源不能为空。", "ModelEdit_9", FI_BCM_FORMPLUGIN, new Object[0]));
                        }

                        // The flag and its operation time change, and a log entry is written, only
                        // on a real transition from the stored value; an unchanged flag is left
                        // alone.
                        boolean isSourceMeasure = (boolean) getModel().getValue("issourcemeasure");
                        if (isSourceMeasure && !model.getBoolean("issourcemeasure")) {
                            model.set("issourcemeasure", true);
                            model.set("sourcemeasureoptime", TimeServiceHelper.now());
                            OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("修改", "ModelEdit_22", FI_BCM_FORMPLUGIN, "update");
                            OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("%s启用数据来源标记成功。", "ModelEdit_23", FI_BCM_FORMPLUGIN,
                                    OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{name.getLocaleValue() == null ? name.toString() : name.getLocaleValue()}));
                            this.writeMultiLangLog(opName, opDes);
                        } else if (!isSourceMeasure && model.getBoolean("issourcemeasure")) {
                            model.set("issourcemeasure", false);
                            model.set("sourcemeasureoptime", TimeServiceHelper.now());
                            OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("修改", "ModelEdit_22", FI_BCM_FORMPLUGIN, "update");
                            OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("%s关闭数据来源标记成功。", "ModelEdit_24", FI_BCM_FORMPLUGIN,
                                    OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{name.getLocaleValue() == null ? name.toString() : name.getLocaleValue()}));
                            this.writeMultiLangLog(opName, opDes);
                        }

                        boolean isLockMeasure = (boolean) getModel().getValue("islockmeasure");
                        if (isLockMeasure && !model.getBoolean("islockmeasure")) {
                            model.set("islockmeasure", true);
                            model.set("lockmeasureoptime", TimeServiceHelper.now());
                            OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("修改", "ModelEdit_22", FI_BCM_FORMPLUGIN, "update");
                            OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("%s启用报表数据锁定标记成功。", "ModelEdit_25", FI_BCM_FORMPLUGIN,
                                    OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{name.getLocaleValue() == null ? name.toString() : name.getLocaleValue()}));
                            this.writeMultiLangLog(opName, opDes);
                        } else if (!isLockMeasure && model.getBoolean("islockmeasure")) {
                            model.set("islockmeasure", false);
                            model.set("lockmeasureoptime", TimeServiceHelper.now());
                            OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("修改", "ModelEdit_22", FI_BCM_FORMPLUGIN, "update");
                            OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("%s关闭报表数据锁定标记成功。", "ModelEdit_26", FI_BCM_FORMPLUGIN,
                                    OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{name.getLocaleValue() == null ? name.toString() : name.getLocaleValue()}));
                            this.writeMultiLangLog(opName, opDes);
                        }
                        model.set("datasource", this.getModel().getValue("datasource"));
                        model.set("modifier", RequestContext.get().getCurrUserId());
                        model.set("modifytime", TimeServiceHelper.now());
                        // Must run before the record save, because it sets the newly enabled
                        // detail flags on the record.
                        this.updateSceneAndPeriodDimensionMembers(model);
                        model.set("name", name);
                        BusinessDataWriter.save(model.getDataEntityType(), new Object[]{model});
                        // Runs after the save, so the new start year is already stored when the
                        // related records are re-dated.
                        this.updateBeginDateReference(modelId,oldDateStr);
                        ModelDataClearUtils.reMoveCatalogCache(model.getString(NUMBER));
                        // The OLAP measures are read once, and each measure that is on but missing
                        // is created and added to the set, so the lock step below sees it.
                        Set<String> measures = OlapServiceHelper.getCubeMeasures(modelNum);
                        if (isSourceMeasure && !measures.contains(FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
                            OlapServiceHelper.createMeasureSchemes(modelNum, true, FacTabFieldDefEnum.FIELD_SOURCE.getField());
                            measures.add(FacTabFieldDefEnum.FIELD_SOURCE.getField());
                        }
                        if (isLockMeasure && !measures.contains(FacTabFieldDefEnum.FIELD_LOCK.getField())) {
                            OlapServiceHelper.createMeasureSchemes(modelNum, true, FacTabFieldDefEnum.FIELD_LOCK.getField());
                            measures.add(FacTabFieldDefEnum.FIELD_LOCK.getField());
                        }
                        // Whenever the lock measure exists, lockMeasure is called with the current
                        // flag, so turning the flag off unlocks as well. The source measure
                        // follows the same lock state when present.
                        if (measures.contains(FacTabFieldDefEnum.FIELD_LOCK.getField())) {
                            OlapServiceHelper.lockMeasure(modelNum, FacTabFieldDefEnum.FIELD_MONEY.getField(),isLockMeasure);
                            if (measures.contains(FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
                                OlapServiceHelper.lockMeasure(modelNum, FacTabFieldDefEnum.FIELD_SOURCE.getField(),isLockMeasure);
                            }
                        }

                        // The measure cache and the cached data-source check for this model are
                        // cleared so later reads reflect the new state.
                        AppCacheServiceHelper.clearMeasureCache(modelNum);
                        GlobalCacheServiceHelper.getCommonCache().invalidateByKey("checkOlapDataSourceIsEffect" + model.getString("number"));
                    } catch (Throwable e1) {
                        tx.markRollback();
                        throw new KDBizException(new ErrorCode("Model_modifyError", e1.getMessage()), new Object[]{e1});
                    }
                }

                //开启报表数据锁定标记后锁定CM034参数
                if ((boolean) getModel().getValue("islockmeasure")){
                    // Runs after the transaction has committed, and only when the lock flag is on.
                    ConfigServiceHelper.lockCM034(modelId);
                }
                // After saving, the model is synced to the EPBS side, the dirty flag is cleared so
                // closing does not prompt, and a success entry is written to the operation log.
                ModelSyncHelper.saveEpbsModel(modelId,model.getString("reporttype"));
                this.getModel().setDataChanged(false);
                OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("保存", "ModelEdit_29", FI_BCM_FORMPLUGIN, "addSave");
                OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge(
                        "“%1$s”“%2$s”，保存成功。", "ModelEdit_27", FI_BCM_FORMPLUGIN,
                        OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{model.getString("shownumber"), model.getString("name")}));
                this.writeMultiLangLog(opName, opDes);
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ModelEdit_10", FI_BCM_FORMPLUGIN, new Object[0]));
                this.getView().close();
            }
        }
    }

    /**
     * Builds period tree branches only for detail levels that were switched on during this edit. A
     * copy of the record carries only those new flags, while the real record gets them
     * permanently.
     */
    private void updateSceneAndPeriodDimensionMembers(DynamicObject model) {
        if (this.isEDIT()) {
            DynamicObject modelCopy = (DynamicObject) OrmUtils.clone(model, model.getDataEntityType(), false, false);
            // Each "old" flag is true only when the stored record has the level off and the form
            // has it on. For example, stored month on and quarter off, with quarter ticked, gives
            // only oldisdetailtoqrt = true.
            boolean oldisdetailtoday = !model.getBoolean(ISDETAILTODAY) && this.getPreperiod(ISDETAILTODAY);
            boolean oldisdetailtomonth = !model.getBoolean(ISDETAILTOMONTH) && this.getPreperiod(ISDETAILTOMONTH);
            boolean oldisdetailtoqrt = !model.getBoolean(ISDETAILTOQRT) && this.getPreperiod(ISDETAILTOQRT);
            boolean oldisdetailtohalfyear = !model.getBoolean(ISDETAILTOHALFYEAR) && this.getPreperiod(ISDETAILTOHALFYEAR);
            modelCopy.set(ISDETAILTODAY, oldisdetailtoday);
            modelCopy.set(ISDETAILTOMONTH, oldisdetailtomonth);
            modelCopy.set(ISDETAILTOQRT, oldisdetailtoqrt);
            modelCopy.set(ISDETAILTOHALFYEAR, oldisdetailtohalfyear);
            // The sub-options of a newly enabled level go into both the copy, which drives tree
            // building, and the real record, which is saved by the caller.
            if (oldisdetailtoday) {
                boolean qrtincludemouth = this.getPreperiod(QRTINCLUDEMOUTH);
                modelCopy.set(QRTINCLUDEMOUTH, qrtincludemouth);
                model.set(ISDETAILTODAY, true);
                model.set(QRTINCLUDEMOUTH, qrtincludemouth);
            }
            if (oldisdetailtomonth) {
                boolean mincludeqrt = this.getPreperiod(MINCLUDEQRT);
                boolean mincludeyear = this.getPreperiod(MINCLUDEYEAR);
                modelCopy.set(MINCLUDEQRT, mincludeqrt);
                modelCopy.set(MINCLUDEYEAR, mincludeyear);
                model.set(ISDETAILTOMONTH, true);
                model.set(MINCLUDEQRT, mincludeqrt);
                model.set(MINCLUDEYEAR, mincludeyear);
            }
            if (oldisdetailtoqrt) {
                boolean qrtincludeyear = this.getPreperiod(QRTINCLUDEYEAR);
                modelCopy.set(QRTINCLUDEYEAR, qrtincludeyear);
                model.set(ISDETAILTOQRT, true);
                model.set(QRTINCLUDEYEAR, qrtincludeyear);
            }
            if (oldisdetailtohalfyear) {
                model.set(ISDETAILTOHALFYEAR, true);
            }
            PreDimensionUtil.checkAndSetScenario(modelCopy);
            // The period tree template is built from the copy, so initSpecialTrees produces only
            // the new branches.
            AbstractDimensionMemTree treemodel = DimensionXmlFactory.getXmlTreemodel(DimTypesEnum.PERIOD.getNumber());
            treemodel.setModel(modelCopy);
            QFilter modelFilter = new QFilter(MODEL, "=", model.getPkValue());
            QFilter dimensionFilter = new QFilter("number", "=", DimTypesEnum.PERIOD.getNumber());
            DynamicObject dimensionId = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{modelFilter, dimensionFilter});
            DynamicObject dimension = BusinessDataServiceHelper.loadSingle(dimensionId.getLong("id"), "bcm_dimension");
            treemodel.setDimension(dimension);
            // The root is the period member whose long number equals the period dimension number.
            // New branches are attached under it.
            Long root = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", new QFilter[]{modelFilter, new QFilter("longnumber", "=", DimTypesEnum.PERIOD.getNumber())}).getLong("id");
            treemodel.setLongnumber(DimTypesEnum.PERIOD.getNumber());
            treemodel.setNumber(DimTypesEnum.PERIOD.getNumber());
            ((IInitSpecialTree) treemodel).initSpecialTrees();
            // Once the branches are built from the copy, the tree is switched back to the real
            // record, so saved members belong to the actual model.
            treemodel.setModel(model);
            // New branches continue the sibling order after the root's existing children. With 3
            // children already, they get dseq 4, 5 and so on.
            int max = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree", new QFilter[]{modelFilter, new QFilter("parent", "=", root)}).size();
            for (AbstractDimensionMemTree treeDimensionModel : treemodel.getChildren()) {
                ++max;
                treeDimensionModel.setDseq(max);
                treeDimensionModel.setParent(root);
                treeDimensionModel.actionSaveTreeMemAndOlap(true, true);
            }
            // Runs with the copy, so only the newly enabled levels are passed to presetSPConfig.
            PreDimensionUtil.presetSPConfig(modelCopy);
        }
    }

    /**
     * When opened from either model list form, "success" is always returned to the list as the
     * form closes, whether or not anything was saved.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String page = ((BaseView) e.getSource()).getFormShowParameter().getParentFormId();
        if ("bcm_modelview".equals(page) || "eb_modelview".equals(page)) {
            this.getView().returnDataToParent("success");
        }
    }

    /**
     * Adds fiscal year members for the years between the new and the old start, in the member
     * table, the tree and OLAP. Both arguments are index strings converted as index + 1996.
     */
    private void insertYear(String orify, String fy, DynamicObject model) {
        int oldfy = 1997 + Integer.parseInt(orify) - 1;
        int newfy = 1997 + Integer.parseInt(fy) - 1;
        // For orify "28" (2024) and fy "25" (2021), num is 3 and FY2021, FY2022 and FY2023 are
        // created with dseq 1 to 3.
        int num = oldfy - newfy;
        DynamicObject[] mem = new DynamicObject[num];
        DynamicObject[] memTree = new DynamicObject[num];
        QFilter qfmodel = new QFilter(MODEL, "=", model.get("id"));
        QFilter qfdim = new QFilter("parent.number", "=", "AllYear");
        // The existing AllYear children come back sorted by dseq descending, so olds[0] is the
        // highest-ordered year. It serves as the template for dimension, level and parent.
        DynamicObject[] olds = BusinessDataServiceHelper.load("bcm_fymembertree", "id,name,number,model,dimension,dseq,parent,parent.longnumber,level", new QFilter[]{qfdim, qfmodel}, "dseq desc");
        boolean language = !Lang.get().equals(Lang.zh_CN) && !Lang.get().equals(Lang.zh_TW);
        String yearLs = ResManager.getLocaleString("年", "ModelEdit_21", FI_BCM_FORMPLUGIN).getLocaleValue_zh_CN();
        for (int i = 0; i < num; ++i) {
            String number = "FY" + (newfy + i);
            String name = language ? String.valueOf(newfy + i) : newfy + i + yearLs;
            DynamicObject lastmemtree = olds[0];
            DynamicObject fymem = BusinessDataServiceHelper.newDynamicObject("bcm_fymember");
            fymem.set(NUMBER, number);
            fymem.set("id", GlobalIdUtil.genGlobalLongId());
            fymem.set("name", name);
            fymem.set(MODEL, model);
            fymem.set(DIMENSION, lastmemtree.get(DIMENSION));
            fymem.set("status", "C");
            fymem.set("enable", 1);
            fymem.set("modifier", RequestContext.get().getUserId());
            fymem.set("modifytime", TimeServiceHelper.now());
            fymem.set("creator", RequestContext.get().getUserId());
            fymem.set("createtime", TimeServiceHelper.now());
            DynamicObject fymemtree = BusinessDataServiceHelper.newDynamicObject("bcm_fymembertree");
            fymemtree.set(MODEL, model);
            fymemtree.set(DIMENSION, lastmemtree.get(DIMENSION));
            fymemtree.set("member", fymem);
            fymemtree.set("aggoprt", AggOprtEnum.ADD.sign);
            fymemtree.set("storagetype", StorageTypeEnum.UNSHARE.index);
            fymemtree.set("level", lastmemtree.get("level"));
            fymemtree.set("isleaf", true);
            fymemtree.set(NUMBER, number);
            fymemtree.set("name", name);
            fymemtree.set("issysmember", 1);
            fymemtree.set("dseq", i + 1);
            fymemtree.set("parent", lastmemtree.get("parent"));
            // The long number is the parent's long number plus "!" and the new number, which
            // places the year under AllYear.
            fymemtree.set("longnumber", lastmemtree.getString("parent.longnumber") + '!' + number);
            fymemtree.set("status", "C");
            fymemtree.set("enable", 1);
            fymemtree.set("modifier", RequestContext.get().getUserId());
            fymemtree.set("modifytime", TimeServiceHelper.now());
            fymemtree.set("creator", RequestContext.get().getUserId());
            fymemtree.set("createtime", TimeServiceHelper.now());
            mem[i] = fymem;
            memTree[i] = fymemtree;
        }

        BusinessDataWriter.save(mem[0].getDataEntityType(), mem);
        BusinessDataWriter.save(memTree[0].getDataEntityType(), memTree);
        // Existing years are shifted by num so the new, earlier years come first in the order.
        for (DynamicObject obj : olds) {
            obj.set("dseq", obj.getInt("dseq") + num);
        }

        BusinessDataWriter.save(olds[0].getDataEntityType(), olds);
        // OLAP members are created only after the database rows are written, each under AllYear.
        for (int i = 0; i < num; ++i) {
            String number = "FY" + (newfy + i);
            OlapServiceHelper.createMember(model.getString(NUMBER), DimTypesEnum.YEAR.getNumber(), number, 1, "AllYear");
        }
    }

    /**
     * Adds the 13th period member M_M13 next to M_M12 in the member table, the tree and OLAP. An
     * existing M_M13 for the model makes the call a no-op, so repeated calls are harmless.
     */
    private void saveM13Period(DynamicObject model) {
        QFilter qfmodel = new QFilter(MODEL, "=", model.get("id"));
        QFilter filter = new QFilter(NUMBER,"=","M_M13");
        if (QueryServiceHelper.exists("bcm_periodmember",new QFilter[]{qfmodel,filter})){
            return;
        }
        QFilter qfdim = new QFilter(NUMBER, "=", "M_M12");
        DynamicObject m12Mem = BusinessDataServiceHelper.loadSingle("bcm_periodmember", "id,name,number,model,dimension", new QFilter[]{qfdim, qfmodel});
        DynamicObject permem = BusinessDataServiceHelper.newDynamicObject("bcm_periodmember");
        permem.set(NUMBER, "M_M13");
        permem.set("name", ResManager.loadKDString("13期", "ModelEdit_11", FI_BCM_FORMPLUGIN, new Object[0]));
        permem.set(MODEL, model);
        permem.set(DIMENSION, m12Mem.get(DIMENSION));
        permem.set("status", "C");
        permem.set("enable", 1);
        permem.set("modifier", RequestContext.get().getUserId());
        permem.set("modifytime", TimeServiceHelper.now());
        BusinessDataWriter.save(permem.getDynamicObjectType(), new Object[]{permem});
        // The M_M12 tree node is the template for the new node's dimension, level, parent, order
        // and date fields.
        DynamicObject m12MemTree = BusinessDataServiceHelper.loadSingle("bcm_periodmembertree", "id,name,number,model,dimension,dseq,parent,parent.number,parent.longnumber,level,expdate,effdate,expmonth,expday,effmonth,effday", new QFilter[]{qfdim, qfmodel});
        DynamicObject entityTree = BusinessDataServiceHelper.newDynamicObject("bcm_periodmembertree");
        entityTree.set(MODEL, model);
        entityTree.set(DIMENSION, m12MemTree.get(DIMENSION));
        entityTree.set("member", permem);
        // The new node gets the skip aggregation operator and the storage type, and it comes right
        // after M_M12 in order (dseq + 1).
        entityTree.set("aggoprt", AggOprtEnum.SKIP.sign);
        entityTree.set("storagetype", StorageTypeEnum.STORAGE.index);
        entityTree.set("level", m12MemTree.get("level"));
        entityTree.set("isleaf", true);
        entityTree.set(NUMBER, "M_M13");
        entityTree.set("name", ResManager.loadKDString("13期", "ModelEdit_11", FI_BCM_FORMPLUGIN, new Object[0]));
        entityTree.set("issysmember", 1);
        entityTree.set("dseq", m12MemTree.getInt("dseq") + 1);
        entityTree.set("parent", m12MemTree.get("parent"));
        entityTree.set("longnumber", m12MemTree.getString("parent.longnumber") + '!' + "M_M13");
        entityTree.set("status", "C");
        entityTree.set("enable", 1);
        entityTree.set("creator", RequestContext.get().getUserId());
        entityTree.set("createtime", TimeServiceHelper.now());
        entityTree.set("modifier", RequestContext.get().getUserId());
        entityTree.set("modifytime", TimeServiceHelper.now());
        // The start and the expiry of the new node are both copied from M_M12's expiry date, month
        // and day fields.
        entityTree.set("expdate", m12MemTree.getString("expdate"));
        entityTree.set("effdate", m12MemTree.getString("expdate"));
        entityTree.set("expmonth", m12MemTree.getString("expmonth"));
        entityTree.set("expday", m12MemTree.getString("expday"));
        entityTree.set("effmonth", m12MemTree.getString("expmonth"));
        entityTree.set("effday", m12MemTree.getString("expday"));
        entityTree.set("relatednumber", "M_M12");
        entityTree.set("isadjust", "1");
        // The new period is marked for every year the model uses, as reported by
        // DimensionServiceHelper.
        String yearNum = DimensionServiceHelper.getAllUseYear(model.getLong("id"));
        entityTree.set("useyear", yearNum);
        BusinessDataWriter.save(entityTree.getDynamicObjectType(), new Object[]{entityTree});
        // The OLAP member goes under the same parent as M_M12.
        OlapServiceHelper.createMember(model.getString(NUMBER), DimTypesEnum.PERIOD.getNumber(), "M_M13", 5, m12MemTree.getString("parent.number"));
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public String getBizEntityNumber() {
        // The entity name of the form's data model, passed as the business object for log entries.
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    @Deprecated
    public void writeLog(String opName, String opDescriotion) {
        // Builds a log entry for this form's entity from the operation name and description, and
        // adds it through the platform log service.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, null, this.getBizEntityNumber());
        logService.addLog(logInfo);
    }

    @Deprecated
    public void writeOperationLog(String opName, String objNumber, String objName, String result) {
        // Joins the parts into one description, for example "M01", "Model", "Save" and "Success"
        // give "M01Model,SaveSuccess".
        this.writeLog(opName, objNumber + objName + "," + opName + result);
    }
}
