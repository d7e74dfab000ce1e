/*
 * Base list plugin for viewing the rows of one upload or receive batch, which are stored in a
 * per-batch table. The form must be opened with a "batchId" custom parameter, and preOpenForm
 * cancels the open when that parameter is absent or the table is gone. Column visibility and the
 * data query both depend on the scheme config that a subclass returns from getConfig for the
 * batch. The list entity's ORM query is generated against the snapshot table, then rewritten to
 * point at the batch table and to page its results.
 */
package kd.fi.bcm.formplugin.twotiererp.upload;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.epm.epbs.common.util.LongUtil;
import kd.fi.bcm.business.erp.upload.BcmErpUploadDataTableHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.erp.upload.ErpUploadModelDimensionInfoBean;
import kd.fi.bcm.common.erp.upload.ErpUploadSchemeConfigBean;

public class AbstractBcmErpLogListPlugin extends AbstractListPlugin {

    private static final String BILLLISTAP = "billlistap";
    private static final String BCM_MC_SNAPSHOT_TABLE_NAME = "t_bcm_mcsnapshot";
    /**
     * These columns keep whatever visibility they already have; every other column is shown or
     * hidden by beforeCreateListColumns according to the configured dimension properties.
     */
    private static final Set<String> NOT_HIDE_FILEDS = Sets.newHashSet("batchid", "status", "message", "money");

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = getView().getControl(BILLLISTAP);
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
        // Both listeners are attached to the "billlistap" list control, so columns and data come
        // from the overrides below rather than from the default entity query.
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Long batchId = (Long) e.getFormShowParameter().getCustomParam("batchId");
        if (batchId == null) {
            e.setCancel(true);
        } else {
            // 如果已删除就不能查看了
            if (!BcmErpUploadDataTableHelper.existTable(batchId)) {
                e.setCancel(true);
            }
        }
        // The message is set on every call but is only shown when one of the checks above has
        // cancelled the open.
        e.setCancelMessage(ResManager.loadKDString("数据已被清理，无法查看。", "AbstractBcmErpLogListPlugin_1", "fi-bcm-formplugin"));
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        List<IListColumn> columns = args.getListColumns();
        // Both dimension info beans are dereferenced, so the subclass config must not be null and
        // must carry sub-model and master-model dimension info.
        ErpUploadSchemeConfigBean config = getConfig(getBatchId());
        ErpUploadModelDimensionInfoBean subModelDimensionInfo = config.getModelDimensionInfo();
        Set<String> subPropertySet = subModelDimensionInfo.getPropertyToFiledNameMap().keySet();
        ErpUploadModelDimensionInfoBean masterModelDimensionInfo = config.getMasterModelDimensionInfo();
        Set<String> masterPropertySet = masterModelDimensionInfo.getPropertyToFiledNameMap().keySet();
        // 隐藏不属于配置维度的列
        for (IListColumn column : columns) {
            if (!NOT_HIDE_FILEDS.contains(column.getListFieldKey())) {
                // A column whose key is in neither the sub-model nor the master-model property set
                // gets 0; a column named by either set gets 11.
                column.setVisible(!subPropertySet.contains(column.getListFieldKey()) && !masterPropertySet.contains(column.getListFieldKey()) ?
                        0 : 11);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        // 数据查询
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The rows are built in memory against the list's entity type, with one
                // DynamicObject per result row.
                DynamicObjectCollection data = new DynamicObjectCollection(getEntityType(), null);

                Long batchId = getBatchId();
                ErpUploadSchemeConfigBean config = getConfig(batchId);
                String tableName = BcmErpUploadDataTableHelper.genTableNameByBatchId(batchId);
                ErpUploadModelDimensionInfoBean subModelDimensionInfo = config.getModelDimensionInfo();
                Set<String> subPropertySet = subModelDimensionInfo.getPropertyToFiledNameMap().keySet();
                ErpUploadModelDimensionInfoBean masterModelDimensionInfo = config.getMasterModelDimensionInfo();
                Set<String> masterPropertySet = masterModelDimensionInfo.getPropertyToFiledNameMap().keySet();

                // The selected fields are the fixed money, status and message columns followed by
                // every configured property of both models, so the query only reads dimension
                // columns the scheme defines.
                String selectFiled = "money,status,message, " + String.join(",", subPropertySet) + ", " + String.join(",", masterPropertySet);

                SqlBuilder sqlBuilder = new SqlBuilder();
                // Passing -1 for both the start and the limit leaves paging out of the ORM SQL;
                // paging is added by the text rewrite below.
                SqlTreeNode querySql = ORM.create().getQuerySql(getEntityType().getName(), selectFiled, getQFilterArray()
                        , getOrderByExpr(), -1, -1);
                // The SQL is lowercased, the snapshot table name is replaced with the batch table
                // name, and each "select" becomes "select top <limit>,<start>". For example, limit
                // 20 and start 40 yield "select top 20,40".
                String sql = querySql.getValue().getSql().toLowerCase().replace(BCM_MC_SNAPSHOT_TABLE_NAME, tableName)
                        .replace("select", "select top " + limit + "," + start);
                sqlBuilder.append(sql, querySql.getValue().getParams());
                // try-with-resources closes the DataSet even if reading a row fails.
                try (DataSet ds = DB.queryDataSet("BcmQuerySnapShot", BCMConstant.DBROUTE, sqlBuilder)) {
                    if (ds != null) {
                        String[] fields = ds.getRowMeta().getFieldNames();
                        while (ds.hasNext()) {
                            Row row = ds.next();
                            DynamicObject rowData = data.addNew();
                            for (String field : fields) {
                                // Field names are lowercased so that they match the entity's
                                // property keys.
                                rowData.set(field.toLowerCase(), row.get(field));
                            }
                        }
                    }
                }
                return data;
            }

            @Override
            public int getRealCount() {
                Long batchId = getBatchId();
                String tableName = BcmErpUploadDataTableHelper.genTableNameByBatchId(batchId);

                SqlBuilder sqlBuilder = new SqlBuilder();
                SqlTreeNode querySql = ORM.create().getQuerySql(getEntityType().getName(), "count(id)", getQFilterArray()
                        , null, -1, -1);
                String sql = querySql.getValue().getSql().toLowerCase().replace(BCM_MC_SNAPSHOT_TABLE_NAME, tableName);
                sqlBuilder.append(sql, querySql.getValue().getParams());
                try (DataSet ds = DB.queryDataSet("BcmQuerySnapShotCount", BCMConstant.DBROUTE, sqlBuilder)) {
                    if (ds != null && ds.hasNext()) {
                        Row row = ds.next();
                        return row.getInteger(0);
                    }
                }
                // An empty result, or a null DataSet, is reported as zero rows.
                return 0;
            }

            @Override
            public List<QFilter> getQFilters() {
                // 过滤条件
                List<QFilter> qFilters = super.getQFilters();

                // 失败数跳转
                boolean isFailCount = "failcount".equals(getView().getFormShowParameter().getCustomParam("sourceFieldKey"));
                if (isFailCount) {
                    // When the form is opened from the fail-count field, only rows with status '2'
                    // are listed.
                    qFilters.add(new QFilter("status", "=", '2'));
                }

                return qFilters;
            }

            @Override
            public String getOrderByExpr() {
                return super.getOrderByExpr();
            }

            // The filter list is rebuilt on each call, so the fail-count filter is added once per
            // query.
            private QFilter[] getQFilterArray() {
                return getQFilters().toArray(new QFilter[0]);
            }
        });
    }

    /**
     * 获取数据下发配置，待子类实现
     *
     * @param batchId 批次ID
     * @return 下发执行配置
     */
    protected ErpUploadSchemeConfigBean getConfig(Long batchId) {
        return null;
    }

    /**
     * 获取批次ID
     *
     * @return 批次ID
     */
    protected Long getBatchId() {
        // The batch id is read again from the form's custom parameters on each call, so it cannot
        // change while the form is open.
        return LongUtil.toLong(getView().getFormShowParameter().getCustomParam("batchId"));
    }
}
