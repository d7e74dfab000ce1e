/*
 * Backfills the per-model unique number of business rules in t_bcm_bizrule when the app home form
 * creates its data. afterCreateNewData passes upgradeRuleUniqueId to
 * BatchProcessHelper.handleAsync. That method first counts rules whose funiqueid is 0. Only if
 * there is at least one does it number every rule within its model and write the numbers back in
 * one batch update.
 */
package kd.fi.bcm.formplugin.AppHome;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BatchProcessHelper;

/**
 * 首页升级插件
 *
 */
public class AppHomeUpgradePlugin extends AbstractFormPlugin {
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(AppHomeUpgradePlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 更新规则唯一标识
        BatchProcessHelper.handleAsync(this::upgradeRuleUniqueId);
    }

    /**
     * 升级规则唯一标识
     */
    private void upgradeRuleUniqueId() {
        String sql = "select count(1) as count from t_bcm_bizrule where funiqueid = 0";
        Integer count = DB.query(BCMConstant.DBROUTE, sql, rs -> rs.next()? rs.getInt("count") : 0);

        if (count > 0) {
            // Once any zero is found, all rules are read, not only the zero ones, so every rule in
            // the table is renumbered from 1 within its model.
            try (DataSet ds = DB.queryDataSet("upgradeRuleUniqueId", BCMConstant.DBROUTE, "select fid,fmodelid from t_bcm_bizrule")) {
                // 以模型分组填充规则唯一编码
                Map<Long, Integer> modelIdMap = new HashMap<>(16);
                Map<Long, Integer> modelUniqueMap = new HashMap<>(16);
                while (ds.hasNext()) {
                    Row row = ds.next();
                    Long modelId = row.getLong("fmodelid");
                    Long ruleId = row.getLong("fid");
                    // The counter for each model rises by one per row in read order. For rules A
                    // and B of model 10 and C of model 20, read in that order, A gets 1, B gets 2
                    // and C gets 1.
                    int unique = modelUniqueMap.getOrDefault(modelId, 0) + 1;
                    modelIdMap.put(ruleId, unique);
                    modelUniqueMap.put(modelId, unique);
                }

                // 更新
                if (!modelIdMap.isEmpty()) {
                    String updateSql = "update t_bcm_bizrule set funiqueid = ? where fid = ?";
                    List<Object[]> paramsList = new ArrayList<>();
                    modelIdMap.forEach((key, value) -> {
                        // Each parameter array holds the number first and the rule id second,
                        // matching the order of the two placeholders in the update.
                        Object[] o = new Object[2];
                        o[0] = value;
                        o[1] = key;
                        paramsList.add(o);
                    });

                    int[] ints = DB.executeBatch(BCMConstant.DBROUTE, updateSql, paramsList);
                    if (ints != null) {
                        logger.info("update amount: " + ints.length);
                    }
                }

            }
        }
    }
}
