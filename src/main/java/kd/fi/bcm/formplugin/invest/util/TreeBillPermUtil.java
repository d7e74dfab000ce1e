package kd.fi.bcm.formplugin.invest.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;

/**
 * Permissions of a tree-and-bill page: catalogs in a tree (entityNameLTree) on the left, the bills
 * of the chosen catalog (entityNameRBill) on the right. A bill's permission class decides what the
 * current user may do with it.
 */
public class TreeBillPermUtil {

    private String modelId;

    private String entityNameLTree;

    private String entityNameRBill;

    /**
     * The page the permissions are for (a background run passes none).
     */
    public TreeBillPermUtil(IFormView view) {
    }

    public TreeBillPermUtil setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    public TreeBillPermUtil setEntityNameLTree(String entityNameLTree) {
        this.entityNameLTree = entityNameLTree;
        return this;
    }

    public TreeBillPermUtil setEntityNameRBill(String entityNameRBill) {
        this.entityNameRBill = entityNameRBill;
        return this;
    }

    /**
     * The bills of the model whose permission class gives the current user no permission.
     */
    public List<Long> noPermEntryIds() {
        return new ArrayList<>(PermClassEntityHelper.getPermissionMap(entityNameRBill, modelId,
                String.valueOf(RequestContext.get().getCurrUserId())).get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
    }
}
