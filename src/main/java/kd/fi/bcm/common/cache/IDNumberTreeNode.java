package kd.fi.bcm.common.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * One dimension member in the member tree of a model, as read by {@link MemberReader}: id,
 * number, name, its place in the tree, its share links and the other fields of its row.
 * NotFoundTreeNode stands for a member that does not exist.
 */
public class IDNumberTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final IDNumberTreeNode NotFoundTreeNode = new IDNumberTreeNode(0L, "", "");

    private final Long id;

    private final String number;

    private final String name;

    private IDNumberTreeNode parent;

    private final List<IDNumberTreeNode> children = new ArrayList<>(4);

    private final List<IDNumberTreeNode> shareNodes = new ArrayList<>(0);

    private IDNumberTreeNode baseTreeNode;

    private final Map<String, Object> properties = new HashMap<>(16);

    private final Map<String, String> localeNames = new HashMap<>(4);

    private long modelId;

    private String modelNumber;

    private long dimId;

    private String dimNumber;

    public IDNumberTreeNode(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    /**
     * A member node made in place (not read from the member tree): id, number, long number (empty:
     * none), level and order (negative: none), parent, storage type, whether a leaf, how it adds
     * up into its parent (null: not set), the member it copies (negative: none) and its name.
     */
    public IDNumberTreeNode(Long id, String number, String longNumber, int level, int dseq, IDNumberTreeNode parent,
            StorageTypeEnum storageType, boolean isLeaf, AggOprtEnum aggOprt, long copyfrom, String name) {
        this(id, number, name);
        this.parent = parent;
        if (longNumber != null && !longNumber.isEmpty()) {
            properties.put("longnumber", longNumber);
        }
        if (level >= 0) {
            properties.put("level", level);
        }
        if (dseq >= 0) {
            properties.put("dseq", dseq);
        }
        if (storageType != null) {
            properties.put("storagetype", storageType.getOIndex());
        }
        properties.put("isleaf", isLeaf);
        if (aggOprt != null) {
            properties.put("aggoprt", aggOprt.getSign());
        }
        if (copyfrom >= 0) {
            properties.put("copyfrom", copyfrom);
        }
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The member's names by language loaded so far (loadModelAllMemberName). */
    public Map<String, String> getLocaleNames() {
        return localeNames;
    }

    /** Loads the member's name in the language (the tree keeps one name a member, so that one). */
    public void loadModelAllMemberName(String lang) {
        if (name != null && !name.isEmpty()) {
            localeNames.put(lang, name);
        }
    }

    public IDNumberTreeNode getParent() {
        return parent;
    }

    void setParent(IDNumberTreeNode parent) {
        this.parent = parent;
        parent.children.add(this);
    }

    public List<IDNumberTreeNode> getChildren() {
        return children;
    }

    void sortChildren() {
        children.sort((a, b) -> Integer.compare(a.getdSeq(), b.getdSeq()));
    }

    public Set<Long> getChildrenIds() {
        Set<Long> ids = new LinkedHashSet<>(children.size());
        children.forEach(c -> ids.add(c.getId()));
        return ids;
    }

    /**
     * Every member below this one, depth first.
     */
    public List<IDNumberTreeNode> getAllChildren() {
        List<IDNumberTreeNode> all = new ArrayList<>(16);
        collect(this, all);
        return all;
    }

    /**
     * The members below this one of a kind: 1 those with children, 2 the leaves, else all.
     */
    public List<IDNumberTreeNode> getAllChildren(int kind) {
        List<IDNumberTreeNode> all = getAllChildren();
        if (kind == 1) {
            all.removeIf(IDNumberTreeNode::isLeaf);
        } else if (kind == 2) {
            all.removeIf(n -> !n.isLeaf());
        }
        return all;
    }

    private static void collect(IDNumberTreeNode node, List<IDNumberTreeNode> all) {
        for (IDNumberTreeNode child : node.children) {
            all.add(child);
            collect(child, all);
        }
    }

    public Set<Long> getAllChildrenIds() {
        Set<Long> ids = new LinkedHashSet<>(16);
        getAllChildren().forEach(c -> ids.add(c.getId()));
        return ids;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public boolean isLeaf() {
        Object leaf = properties.get("isleaf");
        if (leaf == null) {
            return children.isEmpty();
        }
        return leaf instanceof Boolean ? (Boolean) leaf : "1".equals(leaf.toString()) || "true".equalsIgnoreCase(leaf.toString());
    }

    public int getLevel() {
        Object level = properties.get("level");
        if (level instanceof Number) {
            return ((Number) level).intValue();
        }
        return parent == null ? 1 : parent.getLevel() + 1;
    }

    public int getdSeq() {
        Object seq = properties.get("dseq");
        return seq instanceof Number ? ((Number) seq).intValue() : 0;
    }

    public String getLongNumber() {
        Object longNumber = properties.get("longnumber");
        if (longNumber != null) {
            return longNumber.toString();
        }
        return parent == null ? number : parent.getLongNumber() + "!" + number;
    }

    public StorageTypeEnum getStorageType() {
        Object type = properties.get("storagetype");
        StorageTypeEnum storageType = type == null ? null : StorageTypeEnum.getStorageTypeEnumByIndex(type.toString());
        return storageType == null ? StorageTypeEnum.STORAGE : storageType;
    }

    public boolean isShare() {
        return getStorageType() == StorageTypeEnum.SHARE;
    }

    /**
     * The id of the member a shared member was copied from; 0 for a member that is not a share.
     */
    public Long getCopyfromId() {
        Object copyfrom = properties.get("copyfrom");
        return copyfrom instanceof Number ? ((Number) copyfrom).longValue() : 0L;
    }

    /**
     * For a shared member the member it shares, else the member itself.
     */
    public IDNumberTreeNode getBaseTreeNode() {
        return baseTreeNode == null ? this : baseTreeNode;
    }

    void setBaseTreeNode(IDNumberTreeNode baseTreeNode) {
        this.baseTreeNode = baseTreeNode;
        baseTreeNode.shareNodes.add(this);
    }

    public List<IDNumberTreeNode> getShareNodes() {
        return Collections.unmodifiableList(shareNodes);
    }

    /**
     * The number that tells this member's place apart from its shares: parent number and own
     * number joined by "_"; a root member has its number alone.
     */
    public String getParent_SonNumber() {
        return parent == null ? number : parent.getNumber() + "_" + number;
    }

    /**
     * The organisation as it stands under its merge parent ("parent_son"), the entity value of
     * data that belongs to the relation.
     */
    public String getVirtualEntity() {
        return getParent_SonNumber();
    }

    public String getCurrency() {
        Object currency = properties.get("currency.number");
        return currency == null ? null : currency.toString();
    }

    /**
     * How the member adds up into its parent, by its symbol (AggOprtEnum name).
     */
    public String getAggOprt() {
        Object aggoprt = properties.get("aggoprt");
        if (aggoprt == null) {
            return null;
        }
        AggOprtEnum oprt = AggOprtEnum.getAggOprtEnumBySign(aggoprt.toString());
        return oprt == null ? aggoprt.toString() : oprt.name;
    }

    public long getModelId() {
        return modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    void setModel(long modelId, String modelNumber) {
        this.modelId = modelId;
        this.modelNumber = modelNumber;
    }

    public long getDimId() {
        return dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    void setDimension(long dimId, String dimNumber) {
        this.dimId = dimId;
        this.dimNumber = dimNumber;
    }

    @Override
    public String toString() {
        return number + "(" + id + ")";
    }
}
