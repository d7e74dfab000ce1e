package kd.fi.bcm.formplugin.linkdata.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The data trace schemes of a model (bcm_datatracescheme, with entryentity rows of process,
 * expandpath and isfinal): the preset scheme "preScheme" and lookups by id.
 */
public class DataTraceSchemeUtils {

    public static final String ENTITY = "bcm_datatracescheme";

    public static final String PRE_SCHEME = "preScheme";

    /** The processes whose rows a trace shows as final tables (input and adjustment layers), not expanded further. */
    private static final Set<String> FINAL_PROCESSES = new HashSet<>(Arrays.asList("CCADJ", "EJE", "CADJ", "ADJ", "RAdj", "ERAdj",
            "CSTE", "DADJ", "DEJE", "EIRpt", "EIT", "EICA", "EOE", "ECF", "EOther"));

    private DataTraceSchemeUtils() {
    }

    /**
     * Makes sure the model has its preset scheme: one entry per process member that has children,
     * expanding into those children (numbers joined by commas). With rebuild, an existing preset
     * scheme gets its entries anew.
     */
    public static void prepareScheme(long modelId, boolean rebuild) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,name,model,seqnum,isdefault,entryentity.process,entryentity.expandpath,entryentity.isfinal",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", PRE_SCHEME)});
        if (scheme != null && !rebuild) {
            return;
        }
        if (scheme == null) {
            scheme = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            scheme.set("number", PRE_SCHEME);
            scheme.set("name", "预置方案");
            scheme.set("model", modelId);
            scheme.set("seqnum", 0);
            scheme.set("isdefault", false);
        }
        DynamicObjectCollection entries = scheme.getDynamicObjectCollection("entryentity");
        entries.clear();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode root = MemberReader.findMemberByNumber(modelNumber, DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.PROCESS.getNumber());
        if (root != IDNumberTreeNode.NotFoundTreeNode) {
            addEntries(root, entries);
        }
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    private static void addEntries(IDNumberTreeNode process, DynamicObjectCollection entries) {
        List<IDNumberTreeNode> children = process.getChildren();
        if (children.isEmpty()) {
            return;
        }
        DynamicObject entry = entries.addNew();
        entry.set("process", process.getId());
        entry.set("expandpath", children.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.joining(",")));
        entry.set("isfinal", false);
        children.forEach(child -> addEntries(child, entries));
    }

    /** The model's scheme of that id with its entries, or null when there is none. */
    public static DynamicObject querySchemeById(long modelId, String schemeId) {
        if (!QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "=", Long.valueOf(schemeId))})) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(schemeId), ENTITY);
    }

    /**
     * Whether the model is of the old kind, where the elimination process EJE is a leaf (newer models split it into
     * child processes).
     */
    public static boolean judgeOldModelByEJE(long modelId) {
        IDNumberTreeNode eje = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EJE");
        return eje != null && eje != IDNumberTreeNode.NotFoundTreeNode && eje.isLeaf();
    }

    /**
     * Whether no expand path may be set for the process: a final-table process (in an old model EJE, a leaf, is
     * excepted).
     */
    public static boolean canExpandPath(String processNumber, boolean isOldModel) {
        return FINAL_PROCESSES.contains(processNumber) && !(isOldModel && "EJE".equals(processNumber));
    }
}
