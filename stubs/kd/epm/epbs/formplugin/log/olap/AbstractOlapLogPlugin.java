// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.formplugin.log.olap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.log.CommonOlapLogListFunction;
import kd.epm.epbs.business.log.IOlapLogListFunction;
import kd.epm.epbs.business.log.trace.TraceOpLogService;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.Member;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * The cube operation log list: one member field "f7_<dimension>" per dimension of the model; the
 * picked member ids of a field are kept in the page cache under the field key.
 */
public abstract class AbstractOlapLogPlugin extends AbstractBaseFormPlugin {
    protected static final Log log = LogFactory.getLog(AbstractOlapLogPlugin.class);

    protected abstract List<Dimension> getDimensionList();

    /** Whether the page lists audit log rows (opened with the "audit" parameter). */
    protected boolean isAuditLog() {
        return Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("audit"));
    }

    protected Member getMemberByNumber(String dimNumber, String memberNumber) {
        return null;
    }

    protected void customStyle(EntryFieldAp f7Field) {
    }

    protected String getOpTypeDesc(Map<String, String> opTypeMap, String optype, String formId) {
        return opTypeMap.get(optype);
    }

    protected String getOpTargetDesc(Map<String, String> opTargetList, String optarget) {
        return opTargetList.get(optarget);
    }

    protected Map<String, String> getOpTargetList() {
        return new LinkedHashMap<>();
    }

    protected TraceOpLogService getTraceOpLogService() {
        return new TraceOpLogService();
    }

    protected Set<String> getSingleDims() {
        return new HashSet<>();
    }

    protected String getEntityNumberWithOlapLogMsg() {
        return "epbs_olapdatalogmsg";
    }

    protected Map<String, Set<String>> getMemberMap() {
        return new LinkedHashMap<>();
    }

    protected void openF7(String f7Key, String dimNumber) {
    }

    protected IOlapLogListFunction getCustomFunction() {
        return new CommonOlapLogListFunction();
    }

    /** Field key -> dimension number, for every dimension of the model. */
    protected Map<String, String> getDimMapping() {
        Map<String, String> mapping = new LinkedHashMap<>();
        for (Dimension d : getDimensionList()) {
            mapping.put("f7_" + d.getNumber().toLowerCase(Locale.ENGLISH), d.getNumber());
        }
        return mapping;
    }

    protected List<Long> getMemberIdsFromCache(String f7Key) {
        String cached = getPageCache().get(f7Key);
        return cached == null ? null : new ArrayList<>(JSON.parseArray(cached, Long.class));
    }

    /** The numbers of the members picked in a field, read from their member entity. */
    protected List<String> getMemberNumbersFromCache(String f7Key) {
        List<Long> ids = getMemberIdsFromCache(f7Key);
        if (ids == null) {
            return null;
        }
        String dimNumber = getDimMapping().get(f7Key);
        List<String> numbers = new ArrayList<>();
        for (Dimension d : getDimensionList()) {
            if (d.getNumber().equals(dimNumber)) {
                for (DynamicObject row : QueryServiceHelper.query(d.getMemberTreemodel(), "id,number",
                        new QFilter[] {new QFilter("id", "in", ids)})) {
                    numbers.add(row.getString("number"));
                }
            }
        }
        return numbers;
    }
}
