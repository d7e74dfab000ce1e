// Stand-in for the host platform's save operation (kd.bos): writes the screen's record into the store.
package kd.bos.entity.operate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;
import standin.DataStore;

public class Save extends AbstractOperate {
    @Override
    public OperationResult execute() {
        DynamicObject data = getView().getModel().getDataEntity(true);
        boolean added = DataStore.get().row(data.getDataEntityType().getName(), data.getPkValue()) == null;
        standin.Entities.save(data);
        if (added && "bcm_dimension".equals(data.getDataEntityType().getName())) {
            addDimensionMembers(standin.Entities.toRow(data));
        }
        getView().getModel().setDataChanged(false);
        OperationResult result = super.execute();
        result.addSuccessPkId(data.getPkValue());
        return result;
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
