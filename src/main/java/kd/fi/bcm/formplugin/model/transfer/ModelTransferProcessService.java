/*
 * Moves a consolidation model between systems in three ways: exporting it as a password-protected
 * zip, copying it within the same site, or sending it to a remote site. It also handles the
 * receiving side, which imports such a zip. transferOnLocal writes the source model's relational
 * data into a temp directory while a background task dumps the OLAP cube to a file. It then zips,
 * imports or uploads the result depending on the transfer type. transferOnRemote unzips a received
 * package and imports it through importModelDataByBatch, the same routine a local copy uses, which
 * restores main entities in a fixed order through a shared PKExchanger. Each run writes a
 * bcm_transfermodel_log row with status 1 at the start, updates it to 2, 0 or 3 at the end, and
 * caches progress percentages on the view.
 */
package kd.fi.bcm.formplugin.model.transfer;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.bos.zip.ZipFile;
import kd.epm.epbs.business.bd.model.ModelSyncHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelDataClearUtils;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.ThirdPartyDataCenterUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.ZipFileUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityGroup;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelCheckInfo;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferServiceHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;
import kd.fi.bcm.formplugin.model.transfer.core.TransferMsgUtils;
import kd.fi.bcm.formplugin.model.transfer.core.TransferSerializeUtils;
import kd.fi.bcm.formplugin.model.transfer.core.service.IModelTransferService;
import kd.fi.bcm.formplugin.model.transfer.core.service.ModelInitHelper;
import kd.fi.bcm.formplugin.model.transfer.core.service.ModelTransferServiceImpl;
import kd.fi.bcm.formplugin.model.transfer.core.service.ModelTransferServiceValidator;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.datacollect.DataCollectServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static entry points and helpers; per-run state lives in locals, the log row and the
 * view's page cache.
 */
public class ModelTransferProcessService {

    /**
     * Entry that importModelDataByBatch reads from the data directory to map each serialized
     * entity to its property names.
     */
    public static final String META_FILE_NAME = "model.meta";
    protected static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ModelTransferProcessService.class);

    // 导出数据文件尾缀
    private static final String OLAP_FILE_SUFFIX = "olap.data";

    /**
     * 导出功能和本地串行复制功能入口
     *
     * @param param 远程复制和 导入界面参数
     * @param view
     * @return 当导出功能的时候, 有返回值, 即导出的zip包
     */
    public static Optional<File> transferOnLocal(ModelTransferParam param, IFormView view) {
        // Start time used only for the total-cost log line in the outer finally.
        long tick = System.currentTimeMillis();
        // Caches progress 0 before any query runs, so a page polling the view sees that work has
        // started.
        new ModelTransferProgress(BigDecimal.ZERO.intValue(), ResManager.loadKDString("开始执行...", "ModelTransferProcessService_0", "fi-bcm-formplugin", new Object[0])).cache(view);
        // Builds the run id, which becomes the log billno, part of the OLAP dump name and part of
        // the zip name.
        String requestSerialId = buildRequestSerializeId(param.getSourceModelId(), param.getTransferType());
        LOG.info(String.format("model_transfer_start: %s", requestSerialId));

        // 创建此次任务日志
        DynamicObject logDy = createLocalOpLog(param, requestSerialId);
        // Set once the checks passed: only then may a failure have left a target model to clear.
        boolean isValidated = false;
        try {
            // 首先根据不同的方式进行校验
            ModelTransferServiceValidator validator = new ModelTransferServiceValidator(param.getTransferType(), param.getTargetModelNumber(), null);
            // Only the first validation error is reported to the caller.
            ModelCheckInfo checkInfo = validator.validateRepeatVersion();
            if (!checkInfo.getErrors().isEmpty()) {
                // 更新日志信息状态为取消
                updateTransferLog(logDy.getLong("id"), Boolean.TRUE, Optional.empty());
                // The outer catch calls updateTransferLog again, still with the cancelled status
                // because isValidated is false, and this time adds the error message.
                throw new KDBizException(checkInfo.getErrors().get(BigDecimal.ZERO.intValue()));
            }
            isValidated = true;

            // 用户导出时候的类型 导出、本地简单复制、远程复制 以构建不同的上下文对象
            TransferContext.Builder transferContextBuilder = new TransferContext.Builder();
            // The context carries everything the serializer needs: source model, target show
            // number and name, run id, transfer type, chosen entities, OLAP flag, filtered entity
            // numbers and dim2 ids.
            transferContextBuilder.setModelId(param.getSourceModelId())
                    .setTargetModelShowNumber(param.getTargetModelNumber()).setTargetModelName(param.getTargetModelName())
                    .setTransferSerializeId(requestSerialId).setTransferType(param.getTransferType())
                    .setTransferEntities(param.getTransferEntities())
                    .setIsTransferOLAPData(param.isTransferOLAPData()).setFilterEntityNums(param.getFilterEntityNums())
                    .setDim2Ids(param.getDim2Ids());

            // 在事务开始前得到 多维的 cubeName
            String sourceCubeName = MemberReader.findModelNumberById(param.getSourceModelId());
            // Temp dump path, for example cube C and run id R give C_R.olap.data; transferOnRemote
            // locates the dump by this suffix.
            File olapDataFile = new File(FileUtils.getTempDirectory(), String.format("%s_%s.%s", sourceCubeName, requestSerialId, OLAP_FILE_SUFFIX));
            // 异步进行dump操作
            CountDownLatch _downLatch = new CountDownLatch(param.isTransferOLAPData() ? 1 : 0);
            // The latch count is 1 only when OLAP data travels, so the later await returns at once
            // when it does not.
            if (param.isTransferOLAPData()) {
                // The cube backup runs in parallel with the relational serialization, and the
                // latch below joins the two.
                BatchProcessHelper.handleAsync(() -> {
                    try {
                        long dumpTick = System.currentTimeMillis();
                        OlapServiceHelper.backupCube(sourceCubeName, olapDataFile);
                        LOG.info("model_transfer_dumping olap data success : " + (System.currentTimeMillis() - dumpTick));
                    } catch (IOException e) {
                        LOG.error("olap_dump_failed: " + e.getMessage(), e);
                        // A failed dump is only logged here; the missing file is caught on the
                        // main thread after the await.
                        return;
                    } finally {
                        // The count-down sits in finally, so the await is released even when the
                        // backup throws an unchecked exception.
                        _downLatch.countDown();
                    }
                });
            }
            // 构建上下文对象
            TransferContext transferContext = transferContextBuilder.build();
            IModelTransferService transferService = new ModelTransferServiceImpl(transferContext);

            // 1
            // 导出关系库数据
            File serializedFilesDir = null;
            // Both locals are declared outside the inner try so its finally can delete whatever
            // was created.
            File zipDataFile = null;
            try {

                // Writes the csv files and the model meta file into a fresh directory and returns
                // it; this directory is what gets zipped or imported.
                serializedFilesDir = transferService.serializeAllModelData(requestSerialId, view);

                new ModelTransferProgress(25, ResManager.loadKDString("导出关系数据库成功。", "ModelTransferProcessService_2", "fi-bcm-formplugin", new Object[0])).cache(view);
                // 等待olap数据备份完成
                try {
                    // Blocks until the background dump finishes, so the existence check below sees
                    // its final result.
                    _downLatch.await();
                } catch (InterruptedException e) {
                    LOG.error(e);
                    // An interrupt is rethrown as a business error, which sends control to the
                    // outer catch and its cleanup.
                    throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
                }
                // This 50 percent step is also cached when no OLAP data was requested.
                new ModelTransferProgress(50, ResManager.loadKDString("导出OLAP数据成功。", "ModelTransferProcessService_1", "fi-bcm-formplugin", new Object[0])).cache(view);
                // 如果没有找到的话,则说明导出无olap数据.这种情况是不可接受的
                if (!olapDataFile.exists() && param.isTransferOLAPData()) {
                    // OLAP data was requested but no dump file exists, which means the background
                    // backup failed.
                    throw new KDBizException(TransferMsgUtils.noOlapData());
                }
                // 导出和远程复制，需要添加OLAP的文件
                boolean isNeedPackageOlapData = ModelTransferType.EXPORT == param.getTransferType() ||
                        ModelTransferType.REMOTE_COPY == param.getTransferType();
                // Only export and remote copy pack the dump into the data directory; a local copy
                // reads it straight from the temp directory.
                if (olapDataFile.exists() && isNeedPackageOlapData) {
                    // Moving the dump into the directory puts it inside the zip, where the
                    // receiving side finds it by suffix.
                    FileUtils.moveToDirectory(olapDataFile, serializedFilesDir, false);
                }

                // 将文件打包压缩
                if (ModelTransferType.EXPORT == param.getTransferType()) {
                    // Uses the user's secret key as the zip password; the helper also deletes the
                    // serialized directory.
                    zipDataFile = zipSerializedFilesByPwd(requestSerialId, param.getSecretkey(), serializedFilesDir);

                    new ModelTransferProgress(90, ResManager.loadKDString("导出关系数据库成功。", "ModelTransferProcessService_2", "fi-bcm-formplugin", new Object[0])).cache(view);
                    // Marks the log successful (status 2) before the file is uploaded for
                    // download.
                    updateTransferLog(logDy.getLong("id"), Boolean.FALSE, Optional.empty());
                    // 导出zip包
                    view.getPageCache().put("ModelExportUrl", ModelTransferProcessService.getUrl(zipDataFile));
                    // The page reads the download link from the ModelExportUrl cache entry; the
                    // finally below removes the local zip.
                    new ModelTransferProgress(100, ResManager.loadKDString("导出关系数据库成功。", "ModelTransferProcessService_2", "fi-bcm-formplugin", new Object[0])).cache(view);
                    // Export path ends here; the inner finally still runs its cleanup before the
                    // value reaches the caller.
                    return Optional.of(zipDataFile);
                } else if (ModelTransferType.LOCAL_COPY == param.getTransferType()) {
                    // 导入部分 只剩olap数据导入
                    importModelDataByBatch(transferService, serializedFilesDir, Boolean.FALSE, view);
                    // 根据目标模型编码查询获得模型id
                    DynamicObject newModel = QueryServiceHelper.queryOne("bcm_model", "id,reporttype", new QFilter("shownumber", "=", transferContext.getTargetModelShowNumber()).toArray());
                    // 初始化功能权限
                    ModelInitHelper.initModelFunctionPermission(newModel, Boolean.FALSE);
                    // Function permissions were just initialised for the new model, which the
                    // import created under the target show number.
                    new ModelTransferProgress(80, ResManager.loadKDString("导入体系关系库数据成功。", "ModelTransferProcessService_3", "fi-bcm-formplugin", new Object[0])).cache(view);
                    // 2
                    // 导入OLAP数据
                    transferService.importModelOLAPData(transferContext, Optional.ofNullable(olapDataFile.exists() ? olapDataFile : null));
                    new ModelTransferProgress(99, ResManager.loadKDString("导入体系OLAP数据成功。", "ModelTransferProcessService_4", "fi-bcm-formplugin", new Object[0])).cache(view);
                    // 更新导入数据日志为完成状态
                    updateTransferLog(logDy.getLong("id"), Boolean.FALSE, Optional.empty());
                    new ModelTransferProgress(100, ResManager.loadKDString("复制完成", "ModelTransferProcessService_5", "fi-bcm-formplugin", new Object[0])).cache(view);
                    // Group refresh runs only after the log has been marked successful.
                    afterCopy(newModel.getLong("id"));
                    // Local copy returns nothing because the result is the new model itself.
                    return Optional.empty();
                } else if (ModelTransferType.REMOTE_COPY == param.getTransferType()) {
                    // 在对端配置的访问者, 获得访问凭证
                    String remoteLoginToken = ModelTransferHelper.getLoginToken(param.getRemoteSiteUrl(), param.getRemoteAccountId(), param.getRemoteLoginUserMobile(),
                            param.getPassword(), param.getAppId(), ThirdPartyDataCenterUtil.decrypterPwd(param.getAppPwd()));

                    // 将文件打包压缩
                    zipDataFile = zipSerializedFiles(requestSerialId, param.getSecretkey(), serializedFilesDir);
                    // 向对端发起恢复请求，携带上传文件
                    String remoteFileId = ModelTransferHelper.uploadFileToRemoteApp(param.getRemoteSiteUrl(), remoteLoginToken, zipDataFile, Boolean.FALSE);

                    // The upload returns a remote file id, which the remote import uses as its
                    // dataURL.
                    new ModelTransferProgress(60, ResManager.loadKDString("上传数据文件到目标服务器成功。", "ModelTransferProcessService_6", "fi-bcm-formplugin", new Object[0])).cache(view);
                    // These fields drive transferOnRemote on the other site; reusing the run id
                    // gives both sites' logs the same billno.
                    ModelImportParam importParam = new ModelImportParam();
                    importParam.setTargetModelNumber(param.getTargetModelNumber());
                    importParam.setTargetModelName(param.getTargetModelName());
                    importParam.setDataURL(remoteFileId);
                    importParam.setRequestSerializeID(requestSerialId);
                    // Sends the local service version so the receiving side knows which version
                    // produced the data.
                    importParam.setSourceServiceVersion(String.valueOf(ModelTransferServiceHelper.getCurrentServiceVersion()));
                    importParam.setIsForceMetaConsistent(param.getIsForceMetaConsistent());
                    // Triggers the remote import using the token obtained above; progress moves to
                    // 99 only after this call returns.
                    ModelTransferHelper.executeRemoteImportModel(param.getRemoteSiteUrl(), importParam, remoteLoginToken);
                    new ModelTransferProgress(99, ResManager.loadKDString("远程导入体系数据成功。", "ModelTransferProcessService_7", "fi-bcm-formplugin", new Object[0])).cache(view);
                    updateTransferLog(logDy.getLong("id"), Boolean.FALSE, Optional.empty());
                    new ModelTransferProgress(100, ResManager.loadKDString("迁移完成。", "ModelTransferProcessService_16", "fi-bcm-formplugin", new Object[0])).cache(view);
                    return Optional.empty();
                } else {
                    // Any other transfer type, such as IMPORT, is not handled by this entry and
                    // fails through the outer catch.
                    throw new NotImplementedException(param.getTransferType() + " does not implement. ");
                }
            } finally {
                // Runs on every exit path, including the export return, so temp data never
                // outlives the request.
                try {
                    if (Objects.nonNull(serializedFilesDir)) {
                        FileUtils.deleteDirectory(serializedFilesDir);
                    }
                    if (zipDataFile != null && zipDataFile.exists()) {
                        FileUtils.forceDelete(zipDataFile);
                    }
                    // deleteQuietly is used because the dump may already have been moved into the
                    // deleted directory or may never have been written.
                    FileUtils.deleteQuietly(olapDataFile);
                } catch (IOException e) {
                    String zipPath = zipDataFile != null && zipDataFile.exists() ? zipDataFile.getAbsolutePath() : "";
                    LOG.error("failed to delete data file serializedFilesDir: " + serializedFilesDir.getAbsolutePath() + "---zipDataFile：" + zipPath + " on " + e.getMessage(), e);
                }

            }
        } catch (Exception e) {
            // A percent of -1 tells the polling page that the run failed, and the message is shown
            // as the error.
            new ModelTransferProgress(-1, e.getMessage()).cache(view);
            LOG.error("model_transfer_error:" + e.getMessage(), e);
            // Status becomes cancelled (0) when validation failed and failed (3) otherwise, and
            // the error text is stored either way.
            updateTransferLog(logDy.getLong("id"), !isValidated, Optional.of(e));
            // 远程复制因是远程操作，失败不需要清除当前模型数据
            String targetModelNumber = param.getTargetModelNumber();
            // A failed remote copy touched only the remote site, so the local target is left
            // alone, and so is a model that existed before (the checks refused the transfer).
            // Cleanup looks up the model by show number and does nothing if none exists.
            if (isValidated && ModelTransferType.REMOTE_COPY != param.getTransferType() && StringUtils.isNotEmpty(targetModelNumber)) {
                // 导入异常，清除导入数据
                clearSavedDirtyData(targetModelNumber);
            }
            // Every failure, validation included, reaches the caller wrapped as a system-error
            // business exception.
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(TransferMsgUtils.systemError(e.getMessage())));
        } finally {
            // Logs the total time for success and failure alike.
            LOG.info("model_transfer cost time: " + (System.currentTimeMillis() - tick));
        }
    }

    /**
     * 恢复功能在对端的入口
     *
     * @param param
     * @param view
     */
    public static void transferOnRemote(final ModelImportParam param, IFormView view) {
        // Receiving-side entry, called with a zip produced by export or uploaded by a remote copy.
        new ModelTransferProgress(0, ResManager.loadKDString("开始执行...", "ModelTransferProcessService_0", "fi-bcm-formplugin", new Object[0])).cache(view);
        // 目标模型
        String targetModelNumber = param.getTargetModelNumber();
        String dataURL = param.getDataURL();
        ModelTransferType transferType = ModelTransferType.IMPORT;
        // 兼容：如果导入方无指定requestSerialID, 则自己构建一个
        // log_type-modelnumber-datetime
        if (StringUtils.isEmpty(param.getRequestSerializeID()) && targetModelNumber != null) {
            String dateTag = DateTimeUtils.format(new Date(), "yyyyMMddHHmmss");
            // Fallback id built from the enum's string form, the first 20 characters of the target
            // number and a timestamp.
            param.setRequestSerializeID(String.format("%s-%s-%s", transferType, targetModelNumber.substring(0, Math.min(20, targetModelNumber.length())), dateTag));
        }
        String requestSerialId = param.getRequestSerializeID();
        // Recorded as an import with source model 0, because the source lives on another site.
        DynamicObject logDy = createRemoteOpLog(param, requestSerialId, transferType);
        File unzipDir = null;
        File localZipFile = null;
        // Remembers whether a model with the target number existed before this run, so a failure
        // never clears a model that was already there.
        boolean isTargetExisted = false;
        try {
            isTargetExisted = QueryServiceHelper.exists("bcm_model", new QFilter("shownumber", "=", targetModelNumber).toArray());
            new ModelTransferProgress(10, ResManager.loadKDString("元数据版本校验完成。", "ModelTransferProcessService_10", "fi-bcm-formplugin", new Object[0])).cache(view);
            File dataFile = new File(dataURL);
            // A path is used directly only if it exists and resolves inside the temp directory;
            // anything else is downloaded first.
            localZipFile = dataFile.exists() && isInTempDirectory(dataFile) ? dataFile : ModelTransferHelper.downloadFile(dataURL);
            // 解压到指定的目录
            unzipDir = new File(FileUtils.getTempDirectory(), String.format("model_transfer_unzip_%s", requestSerialId.replaceAll("[\\\\/]", "_")));
            // The zip is opened only to find out whether it is password-protected, which selects
            // the unzip routine below.
            ZipFile zipFile = new ZipFile(localZipFile.getCanonicalPath());
            // When the encrypted unzip reports a message, the log is marked failed and the method
            // returns without throwing. The catch block's dirty-data cleanup does not run, but the
            // finally still deletes the files.
            if (zipFile.isEncrypted()){
                // The receiving side must supply the same password that the export used as its
                // secret key.
                String cypher = param.getCypher();
                String msg = ZipFileUtil.unzipByPwd(unzipDir.getCanonicalPath(), zipFile, cypher);
                if (StringUtils.isNotEmpty(msg)){
                    new ModelTransferProgress(-1, msg).cache(view);
                    updateTransferLog(logDy.getLong("id"), Boolean.FALSE, Optional.of(new KDBizException(msg)));
                    return;
                }
            }else {
                // Unencrypted packages, such as the ones uploaded by remote copy, take this path.
                ZipFileUtil.unzipOfApa(localZipFile.getCanonicalPath(), unzipDir.getCanonicalPath());
            }
            new ModelTransferProgress(20, ResManager.loadKDString("解压压缩文件成功。", "ModelTransferProcessService_8", "fi-bcm-formplugin", new Object[0])).cache(view);
            // 允许导入方指定外部数据源
            HashMap<String,Long> olapSource = new HashMap<>();
            // An optional external data source is passed to the import through the context under
            // the key olapsource.
            if (param.getDataSourceId()!= null){
                Long sourceId = param.getDataSourceId();
                olapSource.put("olapsource",sourceId);
            }
            // 初始化上下文和查找olap数据文件
            File[] olapDataFile = unzipDir.listFiles((dir, name) -> name.endsWith(OLAP_FILE_SUFFIX));
            // OLAP import is enabled only when the unzipped directory holds at least one file
            // ending in the dump suffix.
            boolean isTransferOLAPData = ArrayUtils.isNotEmpty(olapDataFile) ? Boolean.TRUE : Boolean.FALSE;
            // 提供一个上下文
            TransferContext transferContext = new TransferContext.Builder()
                    .setTransferType(ModelTransferType.IMPORT)
                    .setTransferSerializeId(requestSerialId)
                    .setTargetModelShowNumber(param.getTargetModelNumber())
                    .setTargetModelName(param.getTargetModelName())
                    .setIsTransferOLAPData(isTransferOLAPData)
                    .setParam(olapSource)
                    .build();
            // The import context has no source model id; the target is identified only by its show
            // number and name.
            IModelTransferService transferService = new ModelTransferServiceImpl(transferContext);
            // 1
            // 导入关系库数据
            importModelDataByBatch(transferService, unzipDir, param.getIsForceMetaConsistent(), view);
            // importModelDataByBatch signals a failed forced meta check by caching -1 rather than
            // throwing, so this check reads the cached percent back.
            if(view != null){
                ModelTransferProgress progressData = ModelTransferProgress.fromCache(view);
                if (Objects.nonNull(progressData)){
                    int percent = progressData.getPercent();
                    if (percent == -1){
                        // The log is marked cancelled and the method returns normally, with no
                        // cleanup of the target model.
                        updateTransferLog(logDy.getLong("id"), Boolean.TRUE, Optional.empty());
                        return;
                    }
                }
            }

            new ModelTransferProgress(70, ResManager.loadKDString("导入体系关系库数据成功。", "ModelTransferProcessService_3", "fi-bcm-formplugin", new Object[0])).cache(view);
            // 根据目标模型编码查询获得模型id
            DynamicObject newModel = QueryServiceHelper.queryOne("bcm_model", "id,reporttype", new QFilter("shownumber", "=", transferContext.getTargetModelShowNumber()).toArray());
            // The relational import is expected to have created the target model, so it is looked
            // up by its show number.
            long newModelId = newModel.getLong("id");
            // 初始化功能权限
            ModelInitHelper.initModelFunctionPermission(newModel, param.getUnitTestFlag());
            // The unit-test flag from the request is passed on to the permission setup.
            new ModelTransferProgress(72, ResManager.loadKDString("初始化体系管理员功能权限成功。", "ModelTransferProcessService_9", "fi-bcm-formplugin", new Object[0])).cache(view);

            // 2
            // 导入OLAP数据
            transferService.importModelOLAPData(transferContext, Optional.ofNullable(ArrayUtils.isNotEmpty(olapDataFile) ? olapDataFile[0] : null));
            // Only the first matching dump file is imported if several exist.
            new ModelTransferProgress(90, ResManager.loadKDString("导入体系OLAP数据成功。", "ModelTransferProcessService_4", "fi-bcm-formplugin", new Object[0])).cache(view);
            // 更新导入数据日志为完成状态
            updateTransferLog(logDy.getLong("id"), Boolean.FALSE, Optional.empty());
            // 导入完成后进行其他处理
            File[] files = unzipDir.listFiles((dir, name) -> "epbs_preset_param.csv".equals(name));
            // A package without epbs_preset_param.csv is treated as an old parameter model during
            // post-import upgrade.
            afterImport(newModelId, files == null || files.length == 0);
            LOG.info("model_transfer_import end");
            new ModelTransferProgress(100, ResManager.loadKDString("导入完成", "ModelTransferProcessService_17", "fi-bcm-formplugin", new Object[0])).cache(view);
        } catch (Throwable e) {
            updateTransferLog(logDy.getLong("id"), Boolean.FALSE, Optional.of(e));
            String errorMsg = ThrowableHelper.toString(e);
            new ModelTransferProgress(-1, errorMsg).cache(view);
            LOG.error("model_transfer_import_error:" + errorMsg);

            // 导入异常，异步清除导入数据
            if (!isTargetExisted) {
                // Cleanup runs asynchronously so the error can return to the caller without
                // waiting for the model to be dropped.
                BatchProcessHelper.handleAsync(() -> clearSavedDirtyData(param.getTargetModelNumber()));
            }
            // The stack trace text from ThrowableHelper becomes the user-facing system error
            // message.
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(TransferMsgUtils.systemError(errorMsg)));
        } finally {
            try {
                // The local zip is deleted as well, including a caller-supplied file that passed
                // the temp-directory check.
                if (Objects.nonNull(unzipDir)) {
                    FileUtils.deleteDirectory(unzipDir);
                }
                if (Objects.nonNull(localZipFile)) {
                    FileUtils.forceDelete(localZipFile);
                }
            } catch (IOException e) {
                LOG.error("failed to delete data file unzipDir: " + unzipDir.getAbsolutePath() + "---localZipFile：" + localZipFile.getAbsolutePath() + " on " + e.getMessage(), e);
            }
        }
    }

    /**
     * 清除产生的脏数据
     *
     * @param modelNumber
     */
    private static void clearSavedDirtyData(String modelNumber) {
        // Looks the model up by show number, but uses its internal number for the cube.
        DynamicObject newModel = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter("shownumber", "=", modelNumber).toArray());
        // Does nothing when no model was created.
        if (newModel != null) {
            String number = newModel.getString("number");
            // 删除多维权限方案
            try {
                // A failed cube drop is only logged, so the relational model data is still
                // cleared.
                if (OlapServiceHelper.isExistCube(number)) {
                    OlapServiceHelper.dropCubeSchemes(number);
                }
            } catch (Exception e) {
                LOG.error("failed to drop cube schemes for model number: " + number, e);
            }
            Object[] ids = new Object[]{newModel.getLong("id")};
            ModelDataClearUtils.clearModels(ids);
            // Removes the model's copy held by the epbs module as well as the model records.
            ModelSyncHelper.deleteEpbsModel(Lists.newArrayList(newModel.getLong("id")));
        }
    }

    // 分批导入
    private static void importModelDataByBatch(IModelTransferService transferService, File filePath, boolean force, IFormView view) {
        // 解析 meta 文件，获得实体名和csv文件映射
        File metaFile = new File(filePath, META_FILE_NAME);
        // Maps each serialized EntityName to its property names, as read from the meta file.
        Map<EntityName, List<String>> entityNameGroup = TransferSerializeUtils.buildEntityNameFromMetaFile(metaFile);
        // 强制校验时检查元数据与本地实体属性的一致性
        if (force) {
            // Only a forced import checks that every incoming entity and property exists locally.
            Set<String> missEntityNames = checkMetaPropExists(entityNameGroup);
            // 如果检查找到异常信息,则直接提示给前台
            if (!missEntityNames.isEmpty()) {
                new ModelTransferProgress(-1, TransferMsgUtils.missingEntityNames(missEntityNames)).cache(view);
                // Returns without importing anything; the caller detects this through the -1
                // progress value.
                return;
            }
        }
        // 进入批量导入阶段
        List<File> fileList = Lists.newArrayList(filePath.listFiles((dir, name) -> name.endsWith(".csv")));
        // 在此序列化实体组
        EntityGroup.addFileNames(fileList);
        // 首先获得主pk编号映射关系
        // 该步骤需要批量处理
        Map<EntityName, Set<String>> entityPkMap = TransferSerializeUtils.batchExtractPkFromFile(fileList);
        // By this point every primary key in every csv has been gathered across all entities, so
        // the exchanger can map them all before any row is written.
        new ModelTransferProgress(25, "").cache(view);
        // 其次构造主pk映射关系
        PKExchanger pkExchanger = transferService.buildPkExchanger(entityPkMap);
        // 清除掉中间数据
        entityPkMap.clear();
        // The raw key map was cleared once the exchanger was built, which frees memory before the
        // per-entity import.
        new ModelTransferProgress(30, "").cache(view);
        // 主实体, eg: entity1;entity2;entity1.entry
        Set<String> entityNames = entityNameGroup.keySet().stream().map(EntityName::getMainEntityName).collect(Collectors.toSet());
        // A LinkedList is used because modifyMetaOrder inserts at the head and at index 1.
        List<String> metaFileList = new LinkedList<>(entityNames);
        // 修正导入顺序
        modifyMetaOrder(metaFileList);
        // Per-entity progress starts at 35 and is kept below 70, the value the remote caller
        // caches next.
        int percent = 35;
        new ModelTransferProgress(percent, "").cache(view);
        // Groups the csv files by main entity, so one batch carries an entity together with its
        // entry files.
        Map<String, List<File>> fileMap = new HashMap<>(128);
        // 一个主实体可能对应多个文件
        fileList.forEach(x -> {
            // Removes only the last extension, so a.b.csv becomes a.b before it is parsed back
            // into an EntityName.
            String fileName = x.getName().substring(BigDecimal.ZERO.intValue(), x.getName().lastIndexOf("."));
            EntityName entityName = EntityName.parseFrom(fileName);
            fileMap.computeIfAbsent(entityName.getMainEntityName(), f -> new ArrayList<>(16)).add(x);
        });
        // Walks the entities in the corrected order, one transaction-sized batch each.
        for (int i = 0; i < metaFileList.size(); i++) {
            String entityName = metaFileList.get(i);
            LOG.info("batch import model current entity:" + entityName + " current:" + (i + 1) + "/" + metaFileList.size());
            List<File> files = fileMap.get(entityName);
            // Entities listed in the meta file but with no csv are skipped.
            if (CollectionUtils.isNotEmpty(files)) {
                batchImportModel(files, Boolean.FALSE, transferService, pkExchanger);
            }
            // Advances progress on every max(1, n/35)-th entity. For example, with 70 entities the
            // step is 2, so the cached values run from 35 up to 69.
            if ((i % Math.max(1, metaFileList.size() / 35) == 0) && percent < 70) new ModelTransferProgress(percent++, "").cache(view);
        }
    }

    /**
     * Puts bcm_model first, bcm_dimension second and bcm_reportentity last. For example, [a,
     * bcm_reportentity, bcm_dimension, bcm_model] becomes [bcm_model, bcm_dimension, a,
     * bcm_reportentity]. bcm_model and bcm_dimension are inserted even when absent, and the caller
     * then skips them because they have no files.
     */
    private static void modifyMetaOrder(List<String> mainEntityNameList) {
        mainEntityNameList.remove("bcm_model");
        mainEntityNameList.add(0, "bcm_model");
        if (mainEntityNameList.contains("bcm_reportentity")) {
            mainEntityNameList.remove("bcm_reportentity");
            mainEntityNameList.add("bcm_reportentity");
        }
        mainEntityNameList.remove("bcm_dimension");
        mainEntityNameList.add(1, "bcm_dimension");
    }

    /**
     * 检查导入的元数据的属性在本地是否存在
     *
     * @param entityNamePropGroup key: 导入实体名，value: 实体属性名
     */
    private static Set<String> checkMetaPropExists(Map<EntityName, List<String>> entityNamePropGroup) {
        // Collects main entity names, so several bad sub-entities of one entity are reported once.
        Set<String> invalidEntityNames = new HashSet<>(8);
        for (Map.Entry<EntityName, List<String>> entry : entityNamePropGroup.entrySet()) {
            EntityName entityName = entry.getKey();
            // An entity unknown to the local metadata is reported without checking its properties.
            if (!EntityPropertyParseHelper.isExist(entityName)) {
                invalidEntityNames.add(entityName.getMainEntityName());
                continue;
            }
            // 只要出现第一个不符合条件的元数据,就退出循环,不然判定过程太慢
            EntityType entityType = TransferSerializeUtils.getEntityTypeByEntityName(entityName);
            // Stops at the first missing property of each entity; other entities are still
            // checked.
            for (String prop : entry.getValue()) {
                if (!entityType.getProperties().containsKey(prop)) {
                    // 本地实体缺失该属性，记录该实体
                    LOG.info(String.format("model_transfer_missing_entity_prop: %s on %s", prop, entityName));
                    invalidEntityNames.add(entityName.getMainEntityName());
                    break;
                }
            }
        }
        return invalidEntityNames;
    }

    /**
     * 更新导入数据日志文件
     */
    private static void updateTransferLog(long logId, boolean isCancel, Optional<Throwable> e) {
        // Status codes: 2 success, 0 cancelled, 3 failed, and the log starts as 1 while running.
        DynamicObject logExistDy = BusinessDataServiceHelper.loadSingle(logId, "bcm_transfermodel_log", "actionstatus,errmsg,costtime,createtime");
        // Cancel wins over an error, so a cancelled run that carries an exception is stored as 0
        // with its message.
        if (!isCancel && !e.isPresent()) {
            logExistDy.set("actionstatus", 2 /*成功*/);
        } else if (isCancel) {
            logExistDy.set("actionstatus", BigDecimal.ZERO.intValue() /*取消*/);
        } else if (e.isPresent()) {
            logExistDy.set("actionstatus", 3 /*失败*/);
        }
        if (e.isPresent()) {
            // Builds the stored message from the throwable, passing 20 and TRUE to the helper.
            String errMsg = ModelTransferHelper.buildExceptionMsg(e.get(), BigDecimal.valueOf(20).intValue(), Boolean.TRUE);
            // Keeps at most the first 2000 characters of the message.
            logExistDy.set("errmsg", errMsg.substring(BigDecimal.ZERO.intValue(), Math.min(errMsg.length(), 2000)));
        }
        // Cost is measured from the log's createtime, so it covers the whole run, including
        // validation.
        logExistDy.set("costtime", System.currentTimeMillis() - logExistDy.getDate("createtime").getTime());
        SaveServiceHelper.save(new DynamicObject[]{logExistDy});
    }

    /**
     * 远程复制模式下, 将导出的数据进行打包压缩
     *
     * @param requestSerialId 本次操作业务编号，用于区分不同文件
     * @param dataFileDir     导出的数据文件
     * @return
     */
    private static File zipSerializedFiles(String requestSerialId, String secretkey, File dataFileDir) {
        // The zip name is model_<run id>[<account id>][V<version>].zip in the temp directory; this
        // variant does not set a password.
        File zipFile = new File(FileUtils.getTempDirectory(), String.format("model_%s[%s][V%s].zip", requestSerialId, RequestContext.get().getAccountId(), TransferSerializeUtils.getVersionOfConstellation()));
        // 执行压缩动作
        ZipFileUtil.zip(dataFileDir.getPath(), zipFile.getAbsolutePath());
        LOG.info(String.format("model_transfer: %s build data file: %s", requestSerialId, zipFile.getPath()));
        try {
            // The source directory is removed once it has been zipped; the caller's later delete
            // of the same directory then finds nothing to remove.
            FileUtils.deleteDirectory(dataFileDir);
        } catch (IOException e) {
            LOG.error("failed to delete data file dir: " + dataFileDir.getAbsolutePath() + " on " + e.getMessage(), e);
        }

        return zipFile;
    }

    /**
     * 导出模式下, 将导出的数据进行打包压缩(加压缩密)
     *
     * @param requestSerialId 本次操作业务编号，用于区分不同文件
     * @param dataFileDir     导出的数据文件
     * @return
     */
    private static File zipSerializedFilesByPwd(String requestSerialId, String secretkey, File dataFileDir) {
        // Same naming as zipSerializedFiles, so export and remote-copy packages differ only in
        // encryption.
        File zipFile = new File(FileUtils.getTempDirectory(), String.format("model_%s[%s][V%s].zip", requestSerialId, RequestContext.get().getAccountId(), TransferSerializeUtils.getVersionOfConstellation()));
        // 执行压缩动作
        zipFile = ZipFileUtil.zipByPwd(dataFileDir.getPath(), zipFile.getAbsolutePath(), secretkey);
        LOG.info(String.format("model_transfer: %s build data file: %s", requestSerialId, zipFile.getPath()));
        try {
            FileUtils.deleteDirectory(dataFileDir);
        } catch (IOException e) {
            LOG.error("failed to delete data file dir: " + dataFileDir.getAbsolutePath() + " on " + e.getMessage(), e);
        }

        return zipFile;
    }


    // 导入方最小事务
    private static void batchImportModel(List<File> files, boolean force, IModelTransferService service, PKExchanger pkExchanger) {
        // 从解压后文件路径获取批文件
        // 批构建DO, 即逻辑上，一批数据写入
        try {
            // Dynamic 化 这里很重要, entry名称有排序规则
            files.sort(Comparator.comparing(File::getName).reversed());
            // The files were sorted by name in descending order first, so an entry file such as
            // x.entry.csv comes before x.csv. Because putAll overwrites equal keys, a later file
            // replaces an earlier one with the same EntityName.
            Map<EntityName, List<DynamicObjWrap>> entityMap = new HashMap<>(16);
            for (File file : files) {
                // Each file is turned into wrapped dynamic objects keyed by EntityName; the force
                // flag is passed through to the parser.
                entityMap.putAll(TransferSerializeUtils.createDynamicFromFile(file, force));
            }
            // 导入关系数据库
            service.importModel(entityMap, pkExchanger);
            // 清理引用
            entityMap.clear();
        } finally {
            files.forEach(x -> {
                try {
                    // Deletion is only scheduled for JVM exit, so batch files stay on disk until
                    // then unless the caller removes their directory.
                    FileUtils.forceDeleteOnExit(x);
                } catch (IOException e) {
                    LOG.error("delete file failed: " + x.getAbsolutePath() + " on :" + e.getMessage(), e);
                }
            });
        }
    }

    /**
     * 构建requestSerializeID， 名称规范为：{log_type}-{modelnumber}-{dateTag}
     *
     * @param sourceModelId
     * @param transferType
     * @return
     */
    private static String buildRequestSerializeId(long sourceModelId, ModelTransferType transferType) {
        // Looks up the source model's show number for the id. For example, EXPORT with a
        // 23-character number gives export-, then the first 20 characters, then a 14-digit
        // timestamp.
        QFilter qf = new QFilter("id", "=", sourceModelId);
        DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model", "shownumber", qf.toArray());
        String dateTag = DateTimeUtils.format(new Date(), "yyyyMMddHHmmss");
        String modelNumber = modelDy.getString("shownumber");
        return String.format("%s-%s-%s", transferType.name().toLowerCase(Locale.ENGLISH), modelNumber.substring(0, Math.min(20, modelNumber.length())), dateTag);
    }

    /**
     * 创建操作日志
     *
     * @param param
     * @param requestSerialId
     * @return
     */
    private static DynamicObject createLocalOpLog(ModelTransferParam param, String requestSerialId) {
        DynamicObject logDy = BusinessDataServiceHelper.newDynamicObject("bcm_transfermodel_log");
        logDy.set("billno", requestSerialId);
        logDy.set("sourcemodel_id", param.getSourceModelId());
        // The whole request is stored as JSON, so the log shows what was asked for.
        logDy.set("requestparam", JacksonUtils.toJson(param));
        logDy.set("actiontype", param.getTransferType().getCode());
        logDy.set("targetmodelshownum", param.getTargetModelNumber());
        logDy.set("targetmodelname", param.getTargetModelName());
        // 执行中
        logDy.set("actionstatus", BigDecimal.ONE.intValue());
        logDy.set("includedata", param.isTransferOLAPData());
        // This timestamp is the start point for costtime in updateTransferLog.
        logDy.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{logDy});
        return logDy;
    }

    /**
     * 创建远程操作日志
     *
     * @param param
     * @param requestSerialId
     * @return
     */
    private static DynamicObject createRemoteOpLog(ModelImportParam param, String requestSerialId, ModelTransferType transferType) {
        DynamicObject logDy = BusinessDataServiceHelper.newDynamicObject("bcm_transfermodel_log");
        logDy.set("billno", requestSerialId);
        // The receiving side has no id for the source model, so 0 is stored.
        logDy.set("sourcemodel_id", 0L);
        logDy.set("requestparam", JacksonUtils.toJson(param));
        logDy.set("actiontype", transferType.getCode());
        logDy.set("targetmodelshownum", param.getTargetModelNumber());
        logDy.set("targetmodelname", param.getTargetModelName());
        // 执行中
        logDy.set("actionstatus", BigDecimal.ONE.intValue());
        // Unknown at this stage, because the OLAP flag is only decided after unzipping.
        logDy.set("includedata", null);
        logDy.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{logDy});
        return logDy;
    }

    private static boolean isInTempDirectory(File file) throws IOException {
        // The trailing separator stops a sibling directory such as tmp2 from matching tmp, and
        // canonical paths resolve links and .. segments.
        String base = FileUtils.getTempDirectory().getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private static String getUrl(File file) throws Exception {
        String url = "";
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            // Uploads to the attachment file service under a per-tenant, per-account export path
            // made unique with a random UUID; the returned URL is what the page downloads.
            FileService service = FileServiceFactory.getAttachmentFileService();
            RequestContext rc = RequestContext.getOrCreate();
            String tempFilePath = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), "cm", UUID.randomUUID().toString(), file.getName());
            url = service.upload(new FileItem(file.getName(), tempFilePath, fileInputStream));
        }
        return url;
    }

    private static boolean checkAppTypeOfModel(Map<EntityName, List<DynamicObjWrap>> entityGroupData, String appId) {
        // Reads reporttype from the first bcm_model row of the parsed data and checks whether its
        // application number equals appId.
        List<DynamicObjWrap> dynamicObjWraps = entityGroupData.get(new EntityName("bcm_model"));

        String reporttype = dynamicObjWraps.get(BigDecimal.ZERO.intValue()).getValue().getString("reporttype");
        String appNum = ApplicationTypeEnum.getEnumByIndex(reporttype).getAppnum();
        return appId.equals(appNum);
    }

    /**
     * Post-import steps: fix the period members, run the upgrade helper, then run the
     * CM060-dependent sync.
     */
    private static void afterImport(long newModelId, boolean isOldParamModel) {

        // 修正期间成员的上期及调整期属性
        setPeriodLastperiodValue(newModelId);
        ImportAfterUpgradeHelper.upgradeAfterImportModel(newModelId, isOldParamModel);
        // 数据会计科目变化等，同步至modelentity
        if (ParamSettingServiceHelper.getBoolean(newModelId, ConfigEnum.CM060.getNumber())) {
            // Runs only when the model's CM060 parameter is true.
            ICVersionServiceHelper.batchSynchroMemberSlowEvolving(newModelId);
        }
    }

    /**
     * The only post-copy step is a group refresh.
     */
    private static void afterCopy(long newModelId) {
        // 归组刷新
        DataCollectServiceHelper.updateGroupAfterModelImport(newModelId);
    }

    private static void setPeriodLastperiodValue(long newModelId) {
        // Loads the model's period members whose number matches the M_M pattern.
        QFilter qf = new QFilter("model", "=", newModelId).and(new QFilter("number", "like", "M_M%"));
        DynamicObject[] periodMems = BusinessDataServiceHelper.load("bcm_periodmembertree", "id, number, isadjust, lastperiod, relatednumber", qf.toArray());
        if (periodMems == null || periodMems.length == 0) {
            return;
        }

        Arrays.asList(periodMems).forEach(x -> {
            String lastperiod = x.getString("lastperiod");
            // Only members without a last period are changed. Special months get M_M12 as their
            // related number and are flagged as adjusting. A standard month other than M_M01 gets
            // the entry just before it in STANDARD_MONTH_PERIOD.
            if (StringUtils.isEmpty(lastperiod)) {
                String number = x.getString("number");
                if (PeriodUtils.SPECIAL_MONTH_PERIOD.contains(number)) {
                    x.set("relatednumber", "M_M12");
                    x.set("isadjust", "1");
                } else if (!number.equals("M_M01") && PeriodUtils.STANDARD_MONTH_PERIOD.contains(number)) {
                    int index = PeriodUtils.STANDARD_MONTH_PERIOD.indexOf(number);
                    x.set("lastperiod", PeriodUtils.STANDARD_MONTH_PERIOD.get(index - 1));
                }
            }
        });

        // Writes back every loaded member, including ones left unchanged.
        SaveServiceHelper.update(periodMems);
    }
}
