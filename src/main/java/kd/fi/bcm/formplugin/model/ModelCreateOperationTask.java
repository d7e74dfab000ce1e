/*
 * Runs as a scheduled background task that creates a consolidation model from a serialized
 * DynamicObject passed in the task map under "modelDyn". Under a distributed lock keyed on the
 * model's shownumber, it rejects a duplicate shownumber and assigns a new global id. It then runs
 * setup steps that write data keyed on that id, saves the model, and runs post-save OLAP, sync and
 * configuration steps. Progress is reported in fixed steps from 1 to 100. A result map is always
 * fed back in the finally block, holding code/success plus either modelId or an error message.
 */
package kd.fi.bcm.formplugin.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.model.ModelSyncHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.dimension.helper.InitModelServiceHelper;
import kd.fi.bcm.business.dimension.interfaces.IDimensionComponent;
import kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.invest.changecase.InvChangeTypeServiceHelper;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.business.olap.dynamic.DynamicOlapHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.upgrade.DimProcessEntity;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DataConnectCacheUtil;
import kd.fi.bcm.common.util.DatasourceModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 创建体系后台任务
 *
 */
public class ModelCreateOperationTask extends AbstractTask {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ModelCreateOperationTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(1, ResManager.loadKDString("开始创建体系", "ModelCreateOperationTask_1", "fi-bcm-formplugin"), null);
        Map<String, Object> resultMap = new HashMap<>(16);
        // The id is generated before locking, so a task that fails on the lock or duplicate check
        // simply discards it.
        long modelId = DBServiceHelper.genGlobalLongId();
        // Deserialization and the shownumber read sit outside the try, so failures here propagate
        // from execute instead of being reported through the result map.
        DynamicObject modelDyn = (DynamicObject) ObjectSerialUtil.deSerializedBytes(map.get("modelDyn").toString());
        String modelShowNumber = modelDyn.getString("shownumber");
        // For shownumber "M01" the lock key is "ModelCreateOperationTask-M01". A second task for
        // the same shownumber that cannot get the lock within tryLock(1L) throws, and the catch
        // below turns that into code 500.
        try (DLock lock = DLock.create(String.join("-", "ModelCreateOperationTask", modelShowNumber))) {
            if (!lock.tryLock(1L)) {
                throw new KDBizException(ResManager.loadKDString("体系%s正在创建中，请稍后再试。", "ModelCreateOperationTask_3", "fi-bcm-formplugin", modelShowNumber));
            }
            // 判断模型是否存在
            if (QueryServiceHelper.exists("bcm_model", new QFilter("shownumber", QCP.equals, modelShowNumber).toArray())) {
                throw new KDBizException(ResManager.loadKDString("体系%s已创建，不可重复创建。", "ModelCreateOperationTask_2", "fi-bcm-formplugin", modelShowNumber));
            }
            // 新增开始创建,更新进度
            updateProgress(5);
            // The id must be set before beforeSave, because initCommmonInformation builds the cube
            // number from it and every setup helper keys its data on it.
            modelDyn.set("id", modelId);
            beforeSave(modelDyn);
            // The model row is saved only after beforeSave has already written permissions, the
            // CM006 parameter, preset dimensions and investment settings for this id.
            SaveServiceHelper.save(new DynamicObject[]{modelDyn});
            afterSave(modelDyn);
            resultMap.put("code", "200");
            resultMap.put("success", "true");
            // 返回新体系的modelId
            resultMap.put("modelId", modelId);
        } catch (Exception e) {
            // Every exception from the try, including the lock and duplicate checks, ends here, so
            // callers see code "500" with the message rather than an exception.
            LOG.error(e);
            resultMap.put("code", "500");
            resultMap.put("success", "false");
            resultMap.put("message", ResManager.loadKDString("创建体系失败：%s", "ModelCreateOperationTask_4", "fi-bcm-formplugin", e.getMessage()));
        } finally {
            // Progress 100 is reported even on failure, so the receiver must read "success" and
            // "code" from the custom data to know the outcome.
            feedbackProgress(100, ResManager.loadKDString("创建体系完成", "ModelCreateOperationTask_5", "fi-bcm-formplugin"), null);
            feedbackCustomdata(resultMap);
        }
    }

    private void updateProgress(int progress) {
        feedbackProgress(progress, ResManager.loadKDString("正在创建体系中", "ModelCreateOperationTask_6", "fi-bcm-formplugin"), null);
    }

    private void beforeSave(DynamicObject model) {
        // Any reporttype other than RPT's index is treated as CM. preDims repeats the same choice.
        BcmFunPermissionHelper.addAllRootPermByUser(model.getString("id"), RequestContext.get().getUserId(),
                ApplicationTypeEnum.RPT.getOIndex().equals(model.getString("reporttype"))
                        ? ApplicationTypeEnum.RPT : ApplicationTypeEnum.CM);
        updateProgress(10);
        // This must run before the data source is cached and dimensions are preset, since it sets
        // the "number" (cube number) that both use.
        initCommmonInformation(model);
        updateProgress(15);
        configModelParam(model);
        updateProgress(20);
        // 自定义数据源
        DataConnectCacheUtil.checkDataSource(model.getString("datasource.number"));
        DatasourceModel datasourcemodel = new DatasourceModel(model.getString("datasource.dataconnect"), model.getString("datasource.username"), model.getString("datasource.password"));
        DataConnectCacheUtil.cacheDataSource(model.getString("number"), datasourcemodel);
        updateProgress(25);
        InitModelServiceHelper.preSetModelPerm(model);
        updateProgress(30);
        preDims(model);
        updateProgress(35);
        InvChangeTypeServiceHelper.setDefaultChangeType(model.getLong("id"));
        updateProgress(40);
        InvRelationSetHelper.saveRelationParam(model.getLong("id"));
        updateProgress(45);
    }

    private void afterSave(DynamicObject modelDyn) {
        updateProgress(50);
        long modelId = modelDyn.getLong("id");
        String cube = modelDyn.getString("number");
        // 支持多维口径
        if (ConfigServiceHelper.getBoolParam(modelId, "CM006")) {
            DynamicOlapHelper.setDynamicModel(modelId, cube, true);
            DimProcessEntity.aggEIRptAndEAdj(cube);
        }
        updateProgress(55);
        ModelSyncHelper.saveEpbsModel(modelId,modelDyn.getString("reporttype"));
        updateProgress(60);
        // The Process dimension id is needed to resync the share node structure of
        // bcm_processmembertree for this model.
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, "Process");
        ShareNodeStructSyncHelper.resyncShareNodeStructure(
                "bcm_processmembertree", modelId, dimensionId);
        updateProgress(65);
        ConfigServiceHelper.upgradeConfig(modelId);  //初始化配置表
        // 支持多维口径时设置cube Process维度的屏蔽规则
        if (ConfigServiceHelper.getBoolParam(modelId, "CM006")) {
            // The Process shield rule is set only when CM006 is on, after upgradeConfig has
            // initialized the configuration table.
            OlapServiceHelper.setProcessShieldRule(cube);
        }
        updateProgress(70);
        if(modelDyn.getBoolean("islockmeasure")){
            ConfigServiceHelper.lockCM034(modelId);
        }
        updateProgress(80);
        OlapServiceHelper.addPartitions(cube);  //增加分区
        updateProgress(90);
    }

    /**
     * 初始化模型公共信息
     *
     * @param model 模型
     */
    private void initCommmonInformation(DynamicObject model) {
        // 开始年月
        String beginyearofmonth = model.getString("beginyearofmonth");
        // 开始期间
        String beginperiod = model.getString("beginperiod");
        // 开始年月文本
        model.set("beginperiodtext", FyEnum.getValue(beginyearofmonth) + PeriodLangENEnum.getMouthByIndex(Integer.parseInt(beginperiod)));
        // 生成cube number
        model.set("number", "CUBE" + model.getString("shownumber").trim() + model.getString("id"));
        // 状态
        model.set("status", "C");
    }

    private void configModelParam(DynamicObject model) {
        QFilter qf = new QFilter("id", QCP.equals, model.getLong("datasource.id"));
        //联查数据源地址、用户名、密码
        DynamicObject ds = QueryServiceHelper.queryOne("epbs_datasource", "serveraddress,port,username,password", qf.toArray());
        //检查多维版本
        boolean isDy = OlapServiceHelper.checkDSIsEnableDynamic(ds.getString("serveraddress"),
                ds.getString("port"), ds.getString("username"), ds.getString("password"));
        //按数据源是否支持多维设置CM006参数
        try (TXHandle tx = TX.requiresNew("ParamSettingUtils")) {
            try {
                ParamSettingServiceHelper.save(model.getLong("id"), "CM006", value -> isDy);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", ""), e.getMessage());
            }

        }
    }

    private void preDims(DynamicObject model) {
        ApplicationTypeEnum app = null;
        if (ApplicationTypeEnum.RPT.getOIndex().equals(model.getString("reporttype"))) {
            app = ApplicationTypeEnum.RPT;
        }else {
            app = ApplicationTypeEnum.CM;
        }
        PreDimensionUtil pre = new PreDimensionUtil(model, app);
        // The dimension trees are resolved from the model first, and afterModelSave then creates
        // them. changeRatePreset runs afterwards because it loads entity members that this preset
        // produces.
        List<IDimensionComponent> dimemtrees = pre.resolveDimemTrees();
        pre.afterModelSave(dimemtrees);
        changeRatePreset(model);
    }

    private void changeRatePreset(DynamicObject model) {
        QFilter qFilter = new QFilter("model", QCP.equals, model.getLong("id"));

        QFilter qFilter2 = new QFilter("number", QCP.in, new String[]{"RatePreset", "RateEntity"});
        // Only the RatePreset and RateEntity entity members of this model are loaded, with just
        // the fields updated below.
        DynamicObject[] dyc = BusinessDataServiceHelper.load("bcm_entitymembertree", "dseq,cslscheme,number,ISEXCHANGERATE", new QFilter[]{qFilter, qFilter2});
        QFilter qf = new QFilter("number", QCP.equals, "DefaultRateScheme").and("model", QCP.equals, model.getLong("id"));
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter[]{qf});
        // Each loaded member is linked to this model's DefaultRateScheme, given dseq 10000 and
        // flagged as an exchange-rate member.
        for (DynamicObject dot : dyc) {
            dot.set("cslscheme", dy.getLong("id"));
            dot.set("dseq", 10000);
            dot.set("ISEXCHANGERATE", true);
        }
        SaveServiceHelper.save(dyc);
        // The members are saved before their hierarchy is created in the cube.
        setParentChildren(model);
    }

    /*
    在实体维度下创建汇率成员RateEntity、RatePreset的父子关系
     */
    private void setParentChildren(DynamicObject model) {
        // Each entry pairs a parent and a child number joined by an underscore. The first places
        // RateEntity under the entity dimension's number, and the second places RatePreset under
        // RateEntity.
        String[] parntChildNums = new String[]{
                DimTypesEnum.ENTITY.getNumber() + "_" + "RateEntity",
                "RateEntity_RatePreset"
        };
        // Members are created in the cube named by the model number, under the entity dimension.
        OlapServiceHelper.batchCreateDimensionMembers(model.getString("number"), DimTypesEnum.ENTITY.getNumber(), parntChildNums);
    }
}
