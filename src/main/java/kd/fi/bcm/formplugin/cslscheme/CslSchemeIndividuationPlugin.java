/*
 * Narrows the base-data lookup (F7) lists of consolidation schemes opened from another form.
 * addCustomF7Filter first reads the lookup's custom parameters. If any excluded key is present, it
 * leaves the filters as they are. A "custom" key adds only an enabled, nodetype "1" condition.
 * Otherwise the parent form is found and a model id is taken from its "model" field, then its page
 * cache, then its show parameters. bcm_cslscheme is then queried by model, dimension, enabled flag
 * and node type, pruned by permission, and the surviving ids are appended to the event's filter
 * list as a single "in" filter.
 */
package kd.fi.bcm.formplugin.cslscheme;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBCMIndividuationPlugin;

public class CslSchemeIndividuationPlugin extends AbstractBCMIndividuationPlugin {
    private static final WatchLogger LOG = BcmLogFactory
            .getWatchLogInstance(CslSchemeIndividuationPlugin.class);
    private static final long serialVersionUID = 1L;
    /**
     * Custom-parameter keys that mark lookup windows whose filters this plugin must not touch.
     */
    private static final Set<String> excludeSign = Sets.newHashSet("nodetype_list", "scenecslscheme_filter", "belongscheme_filter");

    @Override
    protected void addCustomF7Filter(BaseDataCustomControllerEvent event) {
        List<QFilter> qFilters = event.getQfilters();
        Map<String, Object> customParams = event.getListShowParameter().getCustomParams();
        Set<String> signs = customParams.keySet();
        // A non-disjoint result means at least one key is present; for example, a window opened
        // with "belongscheme_filter" returns here with its filters unchanged.
        if (!Collections.disjoint(signs, excludeSign)) {
            //被排除窗口标识 不再追加filter
            return;
        }
        if (!event.getListShowParameter().getCustomParams().containsKey("custom")) {
            addParentModelFilter(qFilters, event);
        } else {
            // With "custom", the filter is not scoped to a model or dimension, and no permission
            // check runs.
            qFilters.add(QFilter.of("isenable = ? and nodetype = ?", true, "1"));
        }
    }

    /**
     * Conditions are collected in a separate QFBuilder, and only the final id list reaches
     * qFilters, so each early return leaves the event's filters untouched.
     */
    private void addParentModelFilter(final List<QFilter> qFilters, final BaseDataCustomControllerEvent event) {
        QFBuilder qfBuilder = new QFBuilder();
        IFormView parentView = getParentView(event);
        if (parentView == null) {
            return;
        }
        //映射界面只取法人组织视图，排除默认汇率方案
        if ("bcm_bdmapping".equals(parentView.getEntityId())) {
            qfBuilder.and("islegalorgview", "=", "1");
            qfBuilder.and("number", "!=", "DefaultRateScheme");
        }
        IDataModel parentDataModel = parentView.getModel();
        DynamicObject dataEntity = parentDataModel.getDataEntity();
        DataEntityPropertyCollection properties = dataEntity
                .getDataEntityType().getProperties();
        // modelId stays null when the parent has no "model" property or its value is not a
        // DynamicObject, so the fallbacks below are tried.
        Object modelId = null;
        if (properties.containsKey("model")) {
            Object value = parentDataModel.getValue("model");
            if (value instanceof DynamicObject) {
                DynamicObject temp = (DynamicObject) value;
                modelId = temp.get("id");
                qfBuilder.add(QFilter.of("model = ?", modelId));
            }
        }
        if (modelId == null) {
            //取父视图pagecache或formcustomparam中的modelid
            IPageCache pageCache = parentView.getService(IPageCache.class);
            String modelIdTemp = pageCache.get("KEY_MODEL_ID");
            if (modelIdTemp != null) {
                modelId = modelIdTemp;
                qfBuilder.add(QFilter.of("model = ?", LongUtil.toLong(modelIdTemp)));
            } else {
                FormShowParameter parentShowParamter = parentView.getFormShowParameter();
                modelId = parentShowParamter.getCustomParam("KEY_MODEL_ID");
                if (Objects.nonNull(modelId)) {
                    qfBuilder.add(QFilter.of("model = ?", LongUtil.toLong(String.valueOf(modelId))));
                }

            }
        }
        // An id of "0" counts as missing; for example, a cached "0" has already added model = 0 to
        // qfBuilder, but that builder is discarded here.
        if (modelId == null || "0".equals(modelId.toString())) {
            return;
        }

        // The dimension id may be null or empty here; filterByPerm supplies a default.
        Object dimId = parentView.getPageCache().get("dimension");
        filterByPerm(qFilters, modelId, qfBuilder, dimId);
    }

    /**
     * Adds the dimension and enabled conditions to the builder, queries only scheme ids, runs the
     * permission helper on that collection, and turns whatever remains in it into one id filter.
     */
    private void filterByPerm(List<QFilter> qFilters, Object modelId, QFBuilder qfBuilder, Object dimId) {
        if (dimId == null || StringUtils.isEmpty(dimId.toString()) || "0".equals(dimId.toString())) {
            // Null, empty and "0" dimension ids all fall back to the model's Entity dimension,
            // after logging 30 stack frames at debug level.
            LOG.debug("the dimension id is null\uff1a" + ThrowableHelper.generateThreadStackTraceMessageInfo(30));
            //没值时取组织维度id
            dimId = MemberReader.getDimensionIdByNum(LongUtil.toLong(modelId), "Entity");
        }
        qfBuilder.add(QFilter.of("dimension = ?", LongUtil.toLong(dimId)));
        qfBuilder.add(QFilter.of("isenable = ? and nodetype = ?", true, "1"));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_cslscheme", "id", qfBuilder.toArray());
        // ids are read from doc after this call, so whatever the permission helper leaves in the
        // collection decides the result.
        CslSchemeServiceHelper.filterByPerm(doc, LongUtil.toLong(modelId), LongUtil.toLong(dimId));
        List<Long> ids = new ArrayList<>(doc.size());
        doc.forEach(x -> {
            // Null entries in the collection are skipped rather than added as ids.
            if (x != null) {
                ids.add(x.getLong("id"));
            }
        });
        // The id filter is appended even when ids is empty.
        qFilters.add(new QFilter("id", "in", ids));
    }

    /**
     * For a BillList, the list's view is a child, so its parent is taken; a BasedataEdit already
     * sits on the form itself. Any other source yields null, and no filter is added.
     */
    private IFormView getParentView(BaseDataCustomControllerEvent event) {
        Object source = event.getSource();
        if (source instanceof BillList) {
            BillList temp = (BillList) source;
            return temp.getView().getParentView();
        } else if (source instanceof BasedataEdit) {
            BasedataEdit temp = (BasedataEdit) source;
            return temp.getView();
        }
        return null;
    }

}
