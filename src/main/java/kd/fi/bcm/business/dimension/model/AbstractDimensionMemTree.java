package kd.fi.bcm.business.dimension.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.interfaces.IDimensionComponent;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * A dimension member not saved yet, with the members below it. Saving writes the member row (the
 * tree entity without "tree"; bcm_intercompanymember for the intercompany tree) and the tree row
 * (the dimension's member tree entity) and creates the member in the model's cube (bcm_model.number)
 * under the member above it. Model, dimension and long number come from the member above when not
 * set, so a subtree saves into the tree it hangs under.
 */
public abstract class AbstractDimensionMemTree implements IDimensionComponent {

    private AbstractDimensionMemTree upper;
    private final List<AbstractDimensionMemTree> children = new ArrayList<>(8);
    private DynamicObject model;
    private DynamicObject dimension;
    private String number;
    private final String name;
    private String longnumber;
    private Long parent;
    private int dseq = 1;
    private String aggoprt = AggOprtEnum.ADD.sign;
    private long id;

    protected AbstractDimensionMemTree(String number, String name) {
        this.number = number;
        this.name = name;
    }

    /** A member with fixed children only. */
    public static AbstractDimensionMemTree newMember(String number, String name) {
        return new AbstractDimensionMemTree(number, name) {
        };
    }

    /** Adds the member below this one, next in sequence, and returns it. */
    public AbstractDimensionMemTree addChild(AbstractDimensionMemTree child) {
        child.upper = this;
        child.dseq = children.size() + 1;
        children.add(child);
        return child;
    }

    public AbstractDimensionMemTree addChild(String number, String name) {
        return addChild(newMember(number, name));
    }

    public List<AbstractDimensionMemTree> getChildren() {
        return children;
    }

    public DynamicObject getModel() {
        return model != null || upper == null ? model : upper.getModel();
    }

    public void setModel(DynamicObject model) {
        this.model = model;
    }

    public DynamicObject getDimension() {
        return dimension != null || upper == null ? dimension : upper.getDimension();
    }

    @Override
    public void setDimension(DynamicObject dimension) {
        this.dimension = dimension;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongnumber() {
        if (longnumber != null) {
            return longnumber;
        }
        return upper == null ? number : upper.getLongnumber() + "!" + number;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    /** The id of the saved member above; by default the member above in this tree. */
    public void setParent(Long parent) {
        this.parent = parent;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    /** The id of the tree row, once saved. */
    public long getId() {
        return id;
    }

    @Override
    public void actionSaveTreeMemAndOlap(boolean withChildren, boolean withOlap) {
        DynamicObject dim = getDimension();
        String treeEntity = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
        DynamicObject member = newRow(getMemberEntity(treeEntity), dim);
        SaveServiceHelper.save(new DynamicObject[]{member});
        DynamicObject tree = newRow(treeEntity, dim);
        String ln = getLongnumber();
        tree.set("member", member.getLong("id"));
        tree.set("parent", parent != null ? parent : upper != null ? upper.id : 0L);
        tree.set("longnumber", ln);
        tree.set("level", ln.split("!").length);
        tree.set("dseq", dseq);
        tree.set("isleaf", children.isEmpty());
        tree.set("aggoprt", aggoprt);
        tree.set("storagetype", StorageTypeEnum.STORAGE.index);
        tree.set("issysmember", 1);
        SaveServiceHelper.save(new DynamicObject[]{tree});
        id = tree.getLong("id");
        if (withOlap) {
            String parentNumber = parent != null && parent != 0L
                    ? BusinessDataServiceHelper.loadSingle(parent, treeEntity, "number").getString("number")
                    : upper == null ? null : upper.getNumber();
            OlapServiceHelper.createMember(getModel().getString("number"), dim.getString("number"), number,
                    Integer.parseInt(StorageTypeEnum.STORAGE.index), parentNumber);
        }
        if (withChildren) {
            for (AbstractDimensionMemTree child : children) {
                child.actionSaveTreeMemAndOlap(true, withOlap);
            }
        }
    }

    /** The entity of the members of a member tree entity. */
    public static String getMemberEntity(String treeEntity) {
        return "bcm_icmembertree".equals(treeEntity) ? "bcm_intercompanymember" : treeEntity.replace("membertree", "member");
    }

    private DynamicObject newRow(String entity, DynamicObject dim) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        long userId = RequestContext.get().getCurrUserId();
        row.set("model", getModel().getLong("id"));
        row.set("dimension", dim.getLong("id"));
        row.set("number", number);
        row.set("name", name);
        row.set("status", "C");
        row.set("enable", 1);
        row.set("creator", userId);
        row.set("createtime", TimeServiceHelper.now());
        row.set("modifier", userId);
        row.set("modifytime", TimeServiceHelper.now());
        return row;
    }
}
