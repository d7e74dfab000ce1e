// Stand-in for the host platform's save operation (kd.bos): writes the screen's record into the store.
package kd.bos.entity.operate;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import standin.DataStore;
import standin.Entities;

public class Save extends AbstractOperate {
    @Override
    public OperationResult execute() {
        DynamicObject data = getView().getModel().getDataEntity(true);
        boolean added = DataStore.get().row(data.getDataEntityType().getName(), data.getPkValue()) == null;
        // read once: the long number and the id the save gives are none of the fields the member's steps read from it
        Map<String, Object> row = added ? memberRow(data) : null;
        Map<String, Object> parent = row != null ? DataStore.get().row(data.getDataEntityType().getName(), row.get("parent")) : null;
        if (parent != null && takenNumber(data, row)) {
            getView().showErrorNotification(String.format("编码“%s”已存在。", data.getString("number")));
            OperationResult refused = new OperationResult();
            refused.setSuccess(false);
            return refused;
        }
        if (parent != null && (data.getString("longnumber") == null || data.getString("longnumber").isEmpty())) {
            data.set("longnumber", parent.get("longnumber") + "!" + data.getString("number"));
        }
        standin.Entities.save(data);
        if (added && "bcm_dimension".equals(data.getDataEntityType().getName())) {
            addDimensionMembers(standin.Entities.toRow(data));
        }
        if (parent != null) {
            addedBelow(data, row, parent);
        }
        getView().getModel().setDataChanged(false);
        OperationResult result = super.execute();
        result.addSuccessPkId(data.getPkValue());
        return result;
    }

    /** The stored form of a new row of a dimension's member tree (bcm_<dimension>membertree), or null. */
    private static Map<String, Object> memberRow(DynamicObject data) {
        String entity = data.getDataEntityType().getName();
        if (!entity.startsWith("bcm_") || !entity.endsWith("membertree") || !data.getDataEntityType().getProperties().containsKey("parent")) {
            return null;
        }
        return Entities.toRow(data);
    }

    /** Another member of the model's dimension has the number (the save of a member form refuses it). */
    private static boolean takenNumber(DynamicObject data, Map<String, Object> row) {
        return DataStore.get().rows(data.getDataEntityType().getName()).stream().anyMatch(r -> DataStore.Values.equal(r.get("model"), row.get("model"))
                && DataStore.Values.equal(r.get("dimension"), row.get("dimension")) && DataStore.Values.equal(r.get("number"), row.get("number")));
    }

    /** The save of a new member below its parent (the host's tree save with the member entities' save plugin): the
     * parent stops being a leaf, the member goes into the model's cube below the parent's number and its add is logged. */
    private static void addedBelow(DynamicObject data, Map<String, Object> row, Map<String, Object> parent) {
        String entity = data.getDataEntityType().getName();
        if (DataStore.Values.toBool(parent.get("isleaf"))) {
            Map<String, Object> branch = new LinkedHashMap<>(parent);
            branch.put("isleaf", false);
            DataStore.get().put(entity, branch);
        }
        OlapServiceHelper.createMember(data.getString("model.number"), data.getString("dimension.number"), data.getString("number"),
                Integer.parseInt(String.valueOf(row.get("storagetype"))), String.valueOf(parent.get("number")));
        SaveDimMemberHelper.saveLog(Collections.singletonList(data), DimMemberOperateTypeEnum.NEW);
    }

    /** The host's save of a new dimension starts its member tree: the root (the dimension's number) and
     * "<short number>None" below it, in the dimension's member entity. */
    private static void addDimensionMembers(Map<String, Object> dim) {
        long rootId = DataStore.get().newId();
        String root = String.valueOf(dim.get("number"));
        String none = dim.get("shortnumber") + "None";
        DataStore.get().put(String.valueOf(dim.get("membermodel")), member(dim, rootId, root, dim.get("name"), 0L, 1, root));
        DataStore.get().put(String.valueOf(dim.get("membermodel")),
                member(dim, DataStore.get().newId(), none, none, rootId, 2, root + "!" + none));
    }

    private static Map<String, Object> member(Map<String, Object> dim, long id, String number, Object name, long parent,
            int level, String longnumber) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", id);
        row.put("model", dim.get("model"));
        row.put("dimension", dim.get("id"));
        row.put("number", number);
        row.put("name", name);
        row.put("parent", parent);
        row.put("isleaf", level == 2);
        row.put("level", level);
        row.put("dseq", level);
        row.put("longnumber", longnumber);
        return row;
    }
}
