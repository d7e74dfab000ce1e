/*
 * Runs a background export that fills one table from multidimensional query results, using one
 * worker per organisation. execute sets a per-table busy flag in the app cache under a distributed
 * lock, so that only one push per table runs at a time. If it got the flag, it calls runInThread,
 * and it always reports success, message and totalnum through feedbackCustomdata. runInThread
 * recreates the table and runs one Callable per entity in a thread pool. Each worker narrows the
 * query to its entity, reads rows, may rename process values and inserts the rows, and the worker
 * counts are summed. Progress goes through feedBack, counting either finished organisations or,
 * for a single organisation, rows.
 */
package kd.fi.bcm.formplugin.intergration;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.intergration.util.EADataPushUtil;

/**
 * description: 星瀚数据导出 --处理数据
 */
public class EADataPushDBTask extends AbstractTask {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(EADataPushDBTask.class);

    //EA_Table_缓存前缀+Table
    private static final String EA_TABLE_KEY_PREFIX = "EA_TABLE_KEY_PREFIX_";

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        HashMap<String, Object> result = new HashMap<>(16);

        // The params must carry every key read here; a missing sql, table, modelId or JSON entry
        // throws on toString and ends in the catch block as a failure result.
        List<String> tableFieIdList = (List<String>) params.get("tableFieIdList");
        String sqlStr = params.get("sql").toString();
        List<String> selectFieldList = (List<String>) params.get("selectFieldList");
        String table = params.get("table").toString();
        Long modelId = Long.valueOf(params.get("modelId").toString());
        Map<String, List<String>> DCCurrencyMap = SerializationUtils.fromJsonString(params.get("DCCurrencyMap").toString(), Map.class);
        Map<String, String> nodeCurrMap = SerializationUtils.fromJsonString(params.get("nodeCurrMap").toString(), Map.class);
        List<String> orgEntityList = SerializationUtils.fromJsonString(params.get("orgEntityList").toString(), List.class);
        log.debug("EA数据导出执行sql: " + sqlStr);
        StringBuilder message = new StringBuilder();
        // 仅当本次任务设置了推送标记时才在结束时清除
        boolean locked = false;
        try {
            //如果正在推送直接返回信息提示用户


            // The check and the mark are made under one lock named after the table, across nodes.
            try (DLock lock = DLock.create(EA_TABLE_KEY_PREFIX + table)) {
                // The check and the flag write happen while this lock is held, so two tasks cannot
                // both see an empty key. The lock is released when this block closes, before the
                // long export starts.
                lock.lock();
                Object key = AppCacheServiceHelper.get(EA_TABLE_KEY_PREFIX + table);
                // An empty string counts as no flag. The flag is put with a 1200 timeout, so a
                // flag that is never removed still ends on its own.
                if (key == null || "".equals(key.toString())) {
                    AppCacheServiceHelper.put(EA_TABLE_KEY_PREFIX + table, "1", 1200);
                    locked = true;
                }
            }
            // Another run holds the flag, so the table is left untouched and the result reports
            // failure with a total of 0.
            if (!locked) {//如果key存在数据
                message.append(ResManager.loadKDString("该方案数据正在推送中，请稍后再试。","EADataPushDBTask_2","fi-bcm-formplugin",new Object[0]));
                result.put("success", "false");
                result.put("message", message.toString());
                result.put("totalnum", 0);
            } else {
                log.debug("EA数据导出获取到的组织数: " + orgEntityList.toString());
                long startTime = System.currentTimeMillis();
                int totalData = runInThread(sqlStr, orgEntityList, selectFieldList, table, tableFieIdList, modelId, DCCurrencyMap, nodeCurrMap);

                // 返回执行成功信息
                message.append(String.format(ResManager.loadKDString("数据导出成功,总数据:%s。","EADataPushDBTask_1","fi-bcm-formplugin",new Object[0]), totalData));
                long timeConsuming = (System.currentTimeMillis() - startTime);
                log.debug("总共耗时:" + timeConsuming);
                message.append(String.format(ResManager.loadKDString("总共耗时:%s毫秒","EADataPushDBTask_3","fi-bcm-formplugin",new Object[0]), timeConsuming));
                result.put("success", "true");
                result.put("message", message.toString());
                result.put("totalnum", totalData);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.put("success", "false");
            result.put("message", e.getMessage());
            result.put("totalnum", 0);
        } finally {
            // Only the task that set the flag clears it, so a refused task never removes a running
            // task's flag.
            if (locked) {
                AppCacheServiceHelper.remove(EA_TABLE_KEY_PREFIX + table);
            }
            // Every call to execute reports its result here, whichever branch it took.
            feedbackCustomdata(result);
        }
    }

    private int runInThread(String sqlStr, List<String> entities, List<String> selectFieldList,
                            String table, List<String> tableFieIdList, Long modelId, Map<String, List<String>> DCCurrencyMap,
                            Map<String, String> nodeCurrMap) {
        // 清空并重新创建表
        EADataPushUtil.truncateAndCreateTable(table, EADataPushUtil.addFToFieId(tableFieIdList));
        List<Callable<Integer>> runners = new ArrayList<>(entities.size());
        Counter counter = new Counter();
        // With several entities, progress counts finished organisations against their number
        // (countType 0). With one entity, or none, countType 1 counts rows and total is set later
        // from the query. With no entities, no runners are made and 0 is returned.
        if (entities.size() > 1) {
            // 多组织，进度按已完成组织数计算
            counter.total = entities.size();
        } else {
            // 单组织，进度以条数表示
            counter.countType = 1;
        }

        // These locks guard the shared counter only in organisation-count mode; see reckonCounter.
        ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
        ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
        ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();

        for (String entity : entities) {
            runners.add(() -> {
                List<Object[]> resultList = new ArrayList<>(1024);
                Gson gson = new Gson();
                // Each runner builds its own SQLBuilder from the JSON, so the filter changes below
                // stay within one thread.
                SQLBuilder sql = gson.fromJson(sqlStr, SQLBuilder.class);
                //替换 entity 值

                sql.getFilters().removeIf(pair -> "Entity".equalsIgnoreCase(pair.p1));
                sql.getFilters().add(new Pair("Entity", new String[]{entity}));

                List<Object> sqlParams = new ArrayList<>(16);
                int totalCount = 0;

                //判断是否是多工序以及Process是否包含EIRPT与ERAdj
                Map<String, String> dataMap = EADataPushUtil.dealWithDataByProcess(sql, modelId);
                boolean isContainsEIRpt = dataMap.containsKey("isContainsEIRpt");
                boolean isContainsERAdj = dataMap.containsKey("isContainsERAdj");

                //把外币和本位转换成sql
                EADataPushUtil.transformSqlByECOrDC(sql, DCCurrencyMap, nodeCurrMap, entity);

                //获取process字段下标
                int processIndex = EADataPushUtil.getSelectFieldIndex(selectFieldList, "process") + 1;
                // 按条数计数时，先查询MDResultSet获取总条数
                if (counter.countType == 1) {
                    // In row-count mode the query runs twice: once fully to learn the row count
                    // for progress, then as a reader for streaming.
                    MDResultSet result = OlapServiceHelper.queryData(sql);
                    counter.total = result.getCount();
                    result = null;
                }
                // 查询MDResultSetReader，节约内存
                MDResultSetReader resultSet = OlapServiceHelper.queryDataReader(sql);
                try {

                    while (resultSet.next()) {
                        sqlParams.clear();
                        // Each output row starts with a new global id, followed by the select
                        // fields as strings in selectFieldList order.
                        sqlParams.add(GlobalIdUtil.genGlobalLongId());
                        Row row = resultSet.getRow();
                        selectFieldList.forEach(fieldName -> {
                            Object value = row.getString(fieldName);
                            sqlParams.add(value);
                        });

                        String currency = row.getString("Currency");
                        String process = row.getString("Process");
                        // IRpt becomes EIRpt, and RAdj becomes ERAdj, only when the model's
                        // processes include the E variant and the row's currency equals the
                        // entity's node currency.
                        if (isContainsEIRpt && "IRpt".equals(process)) {
                            // 判断币种是否为本币
                            if (currency.equalsIgnoreCase(nodeCurrMap.get(entity))) {
                                // 如果是本币 并且存在多工序，那么把工序值改为EIRpt
                                sqlParams.set(processIndex, "EIRpt");
                            }
                        } else if (isContainsERAdj && "RAdj".equals(process)) {
                            // 判断币种是否为本币
                            if (currency.equalsIgnoreCase(nodeCurrMap.get(entity))) {
                                // 如果是本币 并且存在多工序，那么把工序值改为ERAdj
                                sqlParams.set(processIndex, "ERAdj");
                            }
                        }
                        // toArray makes a new array, so clearing sqlParams for the next row does
                        // not change rows already buffered.
                        resultList.add(sqlParams.toArray());

                        // 计数并反馈计数
                        if (counter.countType == 1 && ++counter.completedCount % 5000 == 0) {
                            feedBack(counter);
                        }
                    }
                    // 计数并反馈计数
                    reckonCounter(counter, readLock, writeLock);

                } catch (Exception e) {
                    log.error("异常报错：" + e);
                    // The failure is rethrown wrapped, and the reader is still closed in finally.
                    throw new RuntimeException(e);
                } finally {
                    resultSet.close();
                }
                // 插入表
                totalCount = EADataPushUtil.pollAndInsertData(resultList, totalCount, EADataPushUtil.addFToFieId(selectFieldList), table);
                return totalCount;
            });
        }
        // 多线程取出结果
        List<Integer> countList = ThreadPoolService.runInWaiting4Thread(runners.toArray(new Callable[0]));
        int totalData = 0;
        for (int i = 0; i < countList.size(); i++) {
            totalData += countList.get(i);
        }
        return totalData;
    }

    private void feedBack(Counter counter) {
        String cont = counter.countType == 0 ? ResManager.loadKDString("个组织数据","EADataPushDBTask_9","fi-bcm-formplugin",new Object[0])
                : ResManager.loadKDString("条数据","EADataPushDBTask_10","fi-bcm-formplugin",new Object[0]);
        String desc = String.format(ResManager.loadKDString("开始执行导数业务，已导出%1$s%2$s。","EADataPushDBTask_11","fi-bcm-formplugin",new Object[0]),
                                    counter.completedCount, cont);
        // The percentage uses integer arithmetic: 3 of 4 organisations give 75, and a total of 0
        // gives 100.
        int progress = counter.total == 0 ? 100 : 100 * counter.completedCount / counter.total;
        feedbackProgress(progress, desc, null);
    }

    /**
     * Row mode only sends a final report. Organisation mode adds one finished organisation under
     * the write lock, then reports under the read lock, so several workers can report at once but
     * not while the count is being changed.
     */
    private void reckonCounter(Counter counter, ReentrantReadWriteLock.ReadLock readLock, ReentrantReadWriteLock.WriteLock writeLock) {
        if (counter.countType == 1) {
            feedBack(counter);
        } else if (counter.countType == 0) {
            writeLock.lock();
            try {
                counter.completedCount++;
            } finally {
                writeLock.unlock();
            }
            readLock.lock();
            try {
                feedBack(counter);
            } finally {
                readLock.unlock();
            }
        }
    }


    /**
     * One instance is shared by all runners of a run. total is the target, completedCount the
     * progress so far, and countType 0 counts organisations while 1 counts rows.
     */
    private static class Counter {
        int total = 0;
        int completedCount = 0;
        int countType = 0;
    }

}
