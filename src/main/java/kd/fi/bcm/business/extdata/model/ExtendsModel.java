/*
 * Loads one extends model row, the row of its group, and its dimension and extended-field rows
 * into an immutable-field snapshot. Both lists are filled in the constructor and then sorted by
 * sequence, and lookups by number search them in that order. getFieldEntry joins the two lists
 * with dimensions first, and getFieldEntryByNumber relies on that order. The no-argument
 * constructor builds an empty model whose lists stay empty.
 */
package kd.fi.bcm.business.extdata.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;

/**
 * An extends model (bcm_extendsmodel) with its dimensions (bcm_extmodeldim) and extended fields
 * (bcm_extmodelfield), each in sequence order.
 */
public class ExtendsModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String name;
    private final long extendsGroup;
    private final String extendsGroupNumber;
    private final String extendsGroupType;
    private final boolean isConvert;
    private final String modelShowNumber;
    private final List<DimFieldEntry> dimFieldEntry = new ArrayList<>(16);
    private final List<ExtFieldEntry> extFieldEntry = new ArrayList<>(16);

    /** A model of no row, only to reach getExtendsModel through an instance. */
    public ExtendsModel() {
        // Every field takes its zero or null default, so the lookups return null and the lists are
        // empty.
        this.id = 0L;
        this.number = null;
        this.name = null;
        this.extendsGroup = 0L;
        this.extendsGroupNumber = null;
        this.extendsGroupType = null;
        this.isConvert = false;
        this.modelShowNumber = null;
    }

    public ExtendsModel(long id) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(id, "bcm_extendsmodel");
        this.id = id;
        this.number = model.getString("number");
        this.name = model.getString("name");
        // With no extends group, the id is 0 and the group number and type are null.
        DynamicObject group = model.getDynamicObject("extendsgroup");
        this.extendsGroup = group == null ? 0L : group.getLong("id");
        this.extendsGroupNumber = group == null ? null : group.getString("number");
        this.extendsGroupType = group == null ? null : group.getString("grouptype");
        this.isConvert = model.getBoolean("isconvert");
        DynamicObject bcmModel = model.getDynamicObject("model");
        this.modelShowNumber = bcmModel == null ? null : bcmModel.getString("shownumber");
        // The same extmodelid filter selects both the dimension rows and the field rows.
        QFilter filter = new QFilter("extmodelid", "=", id);
        for (DynamicObject dim : BusinessDataServiceHelper.load("bcm_extmodeldim",
                "dimension,uniquecheck,isnecessary,sequence", new QFilter[]{filter})) {
            // Rows without a dimension are skipped, so the list can be shorter than the stored
            // rows.
            if (dim.getDynamicObject("dimension") == null) {
                continue;
            }
            dimFieldEntry.add(new DimFieldEntry(dim.getLong("id"), dim.getInt("sequence"),
                    dim.getBoolean("uniquecheck"), dim.getBoolean("isnecessary"),
                    new kd.fi.bcm.business.template.model.Dimension(dim.getDynamicObject("dimension"))));
        }
        // Rows without an extended field are skipped in the same way.
        for (DynamicObject field : BusinessDataServiceHelper.load("bcm_extmodelfield",
                "extfield,uniquecheck,isnecessary,sequence", new QFilter[]{filter})) {
            if (field.getDynamicObject("extfield") == null) {
                continue;
            }
            extFieldEntry.add(new ExtFieldEntry(field.getLong("id"), field.getInt("sequence"),
                    field.getBoolean("uniquecheck"), field.getBoolean("isnecessary"),
                    new ExtField(field.getDynamicObject("extfield"))));
        }
        // Sorting happens only after both loads; a stable sort keeps equal sequences in load
        // order, e.g. sequences 2, 1 become 1, 2.
        dimFieldEntry.sort(Comparator.comparingInt(FieldEntry::getSeq));
        extFieldEntry.sort(Comparator.comparingInt(FieldEntry::getSeq));
    }

    /**
     * Builds and loads a new model on every call; a null id fails when it is unboxed.
     */
    public static ExtendsModel getExtendsModel(Long id) {
        return new ExtendsModel(id);
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The id of the extends group (a node of bcm_structofextend) the model belongs to. */
    public long getExtendsGroup() {
        return extendsGroup;
    }

    public String getExtendsGroupNumber() {
        return extendsGroupNumber;
    }

    public String getExtendsGroupType() {
        return extendsGroupType;
    }

    public boolean getIsConvert() {
        return isConvert;
    }

    public String getModelShowNumber() {
        return modelShowNumber;
    }

    /**
     * Returns the live list, so changes made by a caller change this model.
     */
    public List<DimFieldEntry> getDimFieldEntry() {
        return dimFieldEntry;
    }

    public List<ExtFieldEntry> getExtFieldEntry() {
        return extFieldEntry;
    }

    /** The dimensions, then the extended fields. */
    public List<FieldEntry> getFieldEntry() {
        // Builds a new list on each call: dimensions first, then extended fields.
        List<FieldEntry> entries = new ArrayList<>(dimFieldEntry.size() + extFieldEntry.size());
        entries.addAll(dimFieldEntry);
        entries.addAll(extFieldEntry);
        return entries;
    }

    /** The dimension or extended field with this number (ignoring case); null if the model has none. */
    public FieldEntry getFieldEntryByNumber(String fieldNumber) {
        for (FieldEntry entry : getFieldEntry()) {
            // The first match wins, so a dimension is chosen over an extended field with the same
            // number; a null number matches nothing and gives null.
            if (entry.getNumber().equalsIgnoreCase(fieldNumber)) {
                return entry;
            }
        }
        return null;
    }

    /** The extended field with this number (ignoring case); null if the model has none. */
    public ExtFieldEntry getColByExtendModel(String fieldNumber) {
        // Only the extended fields are searched; dimensions never match here.
        for (ExtFieldEntry entry : extFieldEntry) {
            if (entry.getNumber().equalsIgnoreCase(fieldNumber)) {
                return entry;
            }
        }
        return null;
    }
}
