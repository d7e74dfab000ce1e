package kd.fi.bcm.business.tree.virtualload;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.tree.AbstractTreeNode;

/**
 * A member node of a tree loaded into its view level by level: the member id as node id, the
 * shown name, its number and storage type (StorageTypeEnum index), and other details by key (such
 * as "dseq", its order among its siblings).
 */
public class SimpleTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;

    private String number;

    private String storagetype;

    private final Map<String, Object> detailData = new HashMap<>(4);

    public SimpleTreeNode(String id, String name) {
        super(id, name);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public Map<String, Object> getDetailData() {
        return detailData;
    }
}
