/*
 * Holds a template in two parts: its plain fields in an ordered map, read and written by name and
 * converted by the typed getters through str, bool and idOf, and its entries in five typed lists.
 * loadDynaObj2Model copies a stored row into both parts, loading each referenced member row by id
 * and the model's dimensions from the database. genDynamicObject goes the other way and builds a
 * new row, with one entry row for each member or property value. Loading twice overwrites the
 * fields but appends the entries a second time, because the lists are never cleared.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A report template (bcm_templateentity): its fields by name (get/put), its layout ("data",
 * the spread as JSON), and its dimension entries: page dimensions (pagemembentry: pagedimension,
 * pagemembid, membbound), page dimensions by property (pagepropentry: pagepropdim, property,
 * membprop, propbound), view points (viewpointentry: vpdimension, vpmembid), filters
 * (filterentry: filterdimension, filtermembid, filterbound) and data areas (areaentry: arearange,
 * startposition, rowdims, coldims as dimension numbers joined by ",").
 */
public class TemplateModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The entity that genAbsoluteDynamicObject loads stored templates from and that
     * genDynamicObject builds new rows for.
     */
    private static final String ENTITY = "bcm_templateentity";

    /**
     * These entry collections are kept out of the field map on load and rebuilt as typed lists;
     * genDynamicObject writes the same five back.
     */
    private static final List<String> ENTRIES = Arrays.asList("pagemembentry", "pagepropentry", "viewpointentry", "filterentry", "areaentry");

    /**
     * Whether a template is in use (bcm_templateentity.status).
     */
    public enum TplStatus {
        /**
         * The code gives the stored status field as a string, which matches setStatus taking a
         * String.
         */
        ENABLE("1"), DISABLE("0");

        private final String statuValue;

        TplStatus(String statuValue) {
            this.statuValue = statuValue;
        }

        public String getStatuValue() {
            return statuValue;
        }
    }

    /**
     * A LinkedHashMap keeps the load or put order, and genDynamicObject sets the fields in that
     * order. Reference fields stay the DynamicObject read from the row, which idOf, getPermClass
     * and getTemplateCatalog rely on.
     */
    private final Map<String, Object> values = new LinkedHashMap<>(32);

    /**
     * Final lists returned live by their getters, so callers add or remove entries directly;
     * loadDynaObj2Model only appends to them.
     */
    private final List<PageDimensionEntry> pageDimensionEntries = new ArrayList<>(8);
    private final List<PageDimPropEntry> pagePropEntries = new ArrayList<>(2);
    private final List<ViewPointDimensionEntry> viewPointDimensionEntries = new ArrayList<>(8);
    private final List<FilterDimensionEntry> filterDimensionEntries = new ArrayList<>(4);
    private final List<AreaRangeEntry> areaRangeEntries = new ArrayList<>(2);

    /**
     * Fills the model from a stored template row.
     */
    /** The template of the row as a model read from it once (the row itself is not changed). */
    public static TemplateModel genImmutableModel(DynamicObject dy) {
        // The model is new, so its entry lists hold only this row's entries after the load.
        TemplateModel model = new TemplateModel();
        model.loadDynaObj2Model(dy);
        return model;
    }

    public void loadDynaObj2Model(DynamicObject dy) {
        // Copies every property except the five entries, including reference fields as their
        // objects, and overwrites any earlier value under the same key.
        for (String key : new ArrayList<>(dy.getValues().keySet())) {
            if (!ENTRIES.contains(key)) {
                values.put(key, dy.get(key));
            }
        }
        // Caches one Dimension per dimension id for the page, property, view-point and filter
        // rows, so rows of the same dimension share one object; area dimensions come from byNumber
        // and are separate objects.
        Map<Long, Dimension> dims = new LinkedHashMap<>(16);
        // Counts only the rows that yield an entry, so the sequence has no gaps; rows with
        // dimensions A, none and B get seq 0 and 1.
        int seq = 0;
        for (DynamicObject row : rows(dy, "pagemembentry")) {
            Dimension dim = dimension(row.getDynamicObject("pagedimension"), dims);
            if (dim != null) {
                PageDimensionEntry entry = new PageDimensionEntry(dim, seq++);
                // Each row gives its own entry with at most one member, so two rows of one
                // dimension make two entries, and a row whose member is not found keeps an empty
                // list.
                addMember(entry.getMembers(), dim, row.getLong("pagemembid"), row.getInt("membbound"));
                pageDimensionEntries.add(entry);
            }
        }
        for (DynamicObject row : rows(dy, "pagepropentry")) {
            Dimension dim = dimension(row.getDynamicObject("pagepropdim"), dims);
            if (dim != null) {
                PageDimPropEntry entry = new PageDimPropEntry(dim);
                DynamicObject property = row.getDynamicObject("property");
                // Stays null when the row has no property, so the MembProperty below then has no
                // property either.
                CustomProperty customProperty = null;
                if (property != null) {
                    customProperty = new CustomProperty();
                    customProperty.setId(property.getLong("id"));
                    entry.getCustomProperties().add(customProperty);
                }
                DynamicObject membProp = row.getDynamicObject("membprop");
                if (membProp != null) {
                    entry.getAllMembProperties().add(new MembProperty(membProp.getLong("id"), membProp.getString("number"),
                            row.getInt("propbound"), customProperty));
                }
                pagePropEntries.add(entry);
            }
        }
        for (DynamicObject row : rows(dy, "viewpointentry")) {
            Dimension dim = dimension(row.getDynamicObject("vpdimension"), dims);
            if (dim != null) {
                List<Member> members = new ArrayList<>(1);
                // A view point gets a fixed scope of 10. Its member is null when the member id is
                // 0, the dimension has no member entity, or the member row is missing.
                addMember(members, dim, row.getLong("vpmembid"), 10);
                viewPointDimensionEntries.add(new ViewPointDimensionEntry(dim, members.isEmpty() ? null : members.get(0)));
            }
        }
        // Filter entries number from 0 on their own, apart from the page entries.
        seq = 0;
        for (DynamicObject row : rows(dy, "filterentry")) {
            Dimension dim = dimension(row.getDynamicObject("filterdimension"), dims);
            if (dim != null) {
                FilterDimensionEntry entry = new FilterDimensionEntry(dim, seq++);
                long memberId = row.getLong("filtermembid");
                // Follows the same skip rules as addMember but builds a FilterDimMember; the entry
                // is added even when no member is found.
                DynamicObject member = memberId == 0L || dim.getMemberEntityNumber() == null ? null
                        : BusinessDataServiceHelper.loadSingle(memberId, dim.getMemberEntityNumber(), "id,number,name");
                if (member != null) {
                    FilterDimMember filterMember = new FilterDimMember(memberId, member.getString("number"), member.getString("name"),
                            row.getInt("filterbound"), dim);
                    filterMember.setDataEntityNumber(dim.getMemberEntityNumber());
                    entry.getMembers().add(filterMember);
                }
                filterDimensionEntries.add(entry);
            }
        }
        // Dimensions of the template's model by number, in dseq order. It stays empty when the
        // model id is 0, and then every area has no row or column dimensions.
        Map<String, Dimension> byNumber = new LinkedHashMap<>(16);
        if (getModelId() != 0L) {
            for (DynamicObject d : QueryServiceHelper.query("bcm_dimension", "id,number,name,membermodel,fieldmapped,shortnumber,dseq,issysdimension",
                    new QFilter[]{new QFilter("model", "=", getModelId())}, "dseq")) {
                byNumber.put(d.getString("number"), new Dimension(d));
            }
        }
        // A number not found among the model's dimensions is dropped silently: rowdims "A,X" with
        // only A known gives one row entry.
        for (DynamicObject row : rows(dy, "areaentry")) {
            AreaRangeEntry area = new AreaRangeEntry(row.getString("arearange"), row.getString("startposition"));
            for (String number : split(row.getString("rowdims"))) {
                if (byNumber.containsKey(number)) {
                    area.getRowDimEntries().add(new RowDimensionEntry(byNumber.get(number)));
                }
            }
            for (String number : split(row.getString("coldims"))) {
                if (byNumber.containsKey(number)) {
                    area.getColDimEntries().add(new ColDimensionEntry(byNumber.get(number)));
                }
            }
            areaRangeEntries.add(area);
        }
    }

    /** The template's stored row with all its fields; a new row built from the model when it is not stored. */
    public DynamicObject genAbsoluteDynamicObject() {
        // Returns the stored row exactly as loaded, without this model's unsaved changes; only an
        // id of 0 or a missing row falls back to genDynamicObject.
        DynamicObject stored = getId() == 0L ? null : BusinessDataServiceHelper.loadSingle(getId(), ENTITY);
        return stored != null ? stored : genDynamicObject();
    }

    /**
     * A new template row with the model's fields, data and dimension entries.
     */
    public DynamicObject genDynamicObject() {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // A reference value held as a DynamicObject is written as its primary key; any other value
        // is written as it is.
        values.forEach((key, value) -> dy.set(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        DynamicObjectCollection pages = dy.getDynamicObjectCollection("pagemembentry");
        for (PageDimensionEntry entry : pageDimensionEntries) {
            // An entry with no members still writes one row holding only its dimension, so the
            // dimension survives a reload; otherwise each member gets a row of its own.
            if (entry.getMembers().isEmpty()) {
                pages.addNew().set("pagedimension", entry.getDimension().getId());
            }
            for (Member member : entry.getMembers()) {
                DynamicObject row = pages.addNew();
                row.set("pagedimension", entry.getDimension().getId());
                row.set("pagemembid", member.getId());
                row.set("membbound", member.getScope());
            }
        }
        DynamicObjectCollection props = dy.getDynamicObjectCollection("pagepropentry");
        for (PageDimPropEntry entry : pagePropEntries) {
            // Without property values, one row keeps the dimension and the first custom property,
            // or null when there is none.
            if (entry.getAllMembProperties().isEmpty()) {
                DynamicObject row = props.addNew();
                row.set("pagepropdim", entry.getDimension().getId());
                row.set("property", entry.getCustomProperties().isEmpty() ? null : entry.getCustomProperties().get(0).getId());
            }
            for (MembProperty membProperty : entry.getAllMembProperties()) {
                DynamicObject row = props.addNew();
                row.set("pagepropdim", entry.getDimension().getId());
                row.set("property", membProperty.getCustomProperty() == null ? null : membProperty.getCustomProperty().getId());
                row.set("membprop", membProperty.getId());
                row.set("propbound", membProperty.getScope());
            }
        }
        DynamicObjectCollection vps = dy.getDynamicObjectCollection("viewpointentry");
        for (ViewPointDimensionEntry entry : viewPointDimensionEntries) {
            DynamicObject row = vps.addNew();
            row.set("vpdimension", entry.getDimension().getId());
            // A missing member is written as 0, the value that loading treats as no member.
            row.set("vpmembid", entry.getMember() == null ? 0L : entry.getMember().getId());
        }
        DynamicObjectCollection filters = dy.getDynamicObjectCollection("filterentry");
        for (FilterDimensionEntry entry : filterDimensionEntries) {
            // Same rule as for page entries: an entry without members writes one row with just its
            // dimension.
            if (entry.getMembers().isEmpty()) {
                filters.addNew().set("filterdimension", entry.getDimension().getId());
            }
            for (Member member : entry.getMembers()) {
                DynamicObject row = filters.addNew();
                row.set("filterdimension", entry.getDimension().getId());
                row.set("filtermembid", member.getId());
                row.set("filterbound", member.getScope());
            }
        }
        DynamicObjectCollection areas = dy.getDynamicObjectCollection("areaentry");
        for (AreaRangeEntry entry : areaRangeEntries) {
            DynamicObject row = areas.addNew();
            row.set("arearange", entry.getAreaRange());
            row.set("startposition", entry.getStartPosition());
            // Dimensions are written as numbers joined by ","; no dimensions gives an empty
            // string, which split turns back into no entries.
            row.set("rowdims", String.join(",", entry.getRowDimEntries().stream().map(e -> e.getDimension().getNumber()).toArray(String[]::new)));
            row.set("coldims", String.join(",", entry.getColDimEntries().stream().map(e -> e.getDimension().getNumber()).toArray(String[]::new)));
        }
        return dy;
    }

    // ---------------------------------------------------------------- fields

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object remove(String key) {
        return values.remove(key);
    }

    /** The value of the key, or the default when the model has none. */
    public Object get(String key, Object defaultValue) {
        // A missing key and a key mapped to null both give the default.
        Object v = values.get(key);
        return v == null ? defaultValue : v;
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public String getVarJson() {
        return str("varjson");
    }

    public void setVarJson(String varJson) {
        values.put("varjson", varJson);
    }

    public String getVarBase() {
        return str("varbase");
    }

    public void setVarBase(String varBase) {
        values.put("varbase", varBase);
    }

    public void setDataUnit(String dataUnit) {
        values.put("dataunit", dataUnit);
    }

    public void setGlBookClosing(Boolean glBookClosing) {
        values.put("isglbookclosing", glBookClosing);
    }

    public boolean getIsCheckStatus() {
        return bool("ischeckstatus");
    }

    public String getUnCheckEntity() {
        return str("uncheckentity");
    }

    public void setUnCheckEntity(String unCheckEntity) {
        values.put("uncheckentity", unCheckEntity);
    }

    public boolean getIsCheckCrossStatus() {
        return bool("crosscheckstatus");
    }

    public void setIsCheckCrossStatus(Boolean checkCrossStatus) {
        values.put("crosscheckstatus", checkCrossStatus);
    }

    public String getCheckScope() {
        return str("checkscope");
    }

    public void setCheckScope(String checkScope) {
        values.put("checkscope", checkScope);
    }

    public void setEffectiveDate(Date date) {
        values.put("effectivedate", date);
    }

    public void setTemplateType(int type) {
        // Stored as a decimal string; getTemplateType parses it back, so 3 round-trips as "3".
        values.put("templatetype", String.valueOf(type));
    }

    /** The data area entry of the range, null when the template has none. */
    public AreaRangeEntry findAreaByArea(String areaRange) {
        for (AreaRangeEntry entry : areaRangeEntries) {
            // An exact, case-sensitive match on the range text; a null range or an entry without a
            // range never matches.
            if (entry.getAreaRange() != null && entry.getAreaRange().equals(areaRange)) {
                return entry;
            }
        }
        return null;
    }

    public long getId() {
        // Through idOf: a reference object gives its "id", a missing value gives 0, and any other
        // value is parsed from its text.
        return idOf(values.get("id"));
    }

    public void setId(long id) {
        values.put("id", id);
    }

    public void setCreatorId(long userId) {
        values.put("creator", userId);
    }

    public void setModifierId(long userId) {
        values.put("modifier", userId);
    }

    public void setPermScope(String permScope) {
        values.put("permscope", permScope);
    }

    public void setData(String data) {
        values.put("data", data);
    }

    public int getSequence() {
        Object v = values.get("sequence");
        // Parsed from the value's text, so both Integer and "5" work; a missing value gives 0, and
        // text that is not an integer throws NumberFormatException.
        return v == null ? 0 : Integer.parseInt(v.toString());
    }

    public boolean isGlBookClosing() {
        return bool("isglbookclosing");
    }

    public String getDataUnit() {
        return str("dataunit");
    }

    public String getNumber() {
        return str("number");
    }

    public void setNumber(String number) {
        values.put("number", number);
    }

    public String getName() {
        return str("name");
    }

    public void setName(String name) {
        values.put("name", name);
    }

    public long getModelId() {
        // The model field may hold the model object or its id. Absent gives 0, which
        // loadDynaObj2Model uses to skip the dimension query.
        return idOf(values.get("model"));
    }

    /**
     * The template type (TemplateTypeEnum's type), null when not set.
     */
    public Integer getTemplateType() {
        String type = str("templatetype");
        // Blank text gives null; " 3 " is trimmed to 3, and text that is not a number throws
        // NumberFormatException.
        return type == null || type.trim().isEmpty() ? null : Integer.valueOf(type.trim());
    }

    public String getUsage() {
        return str("usage");
    }

    public String getGroup() {
        return str("group");
    }

    public BigDecimal getVersionNumber() {
        Object v = values.get("versionnumber");
        // Built from the value's text, so a number or a string both work and the scale is kept:
        // "1.50" gives 1.50.
        return v == null ? null : new BigDecimal(v.toString());
    }

    public boolean getIsOnlyRead() {
        return bool("isonlyread");
    }

    /** Whether the template is a circular (repeating) definition. */
    public boolean getIsCircularDefine() {
        return bool("iscirculardefine");
    }

    public boolean isSaveByDim() {
        return bool("issavebydim");
    }

    public void setSaveByDim(Boolean saveByDim) {
        // A null argument is stored as false, so isSaveByDim never sees null from this setter; the
        // next two setters work the same way.
        values.put("issavebydim", Boolean.TRUE.equals(saveByDim));
    }

    public boolean isAutoCalculate() {
        return bool("isautocalculate");
    }

    public void setAutoCalculate(Boolean autoCalculate) {
        values.put("isautocalculate", Boolean.TRUE.equals(autoCalculate));
    }

    public boolean isAllowaddic() {
        return bool("isallowaddic");
    }

    public void setAllowaddic(Boolean allowaddic) {
        values.put("isallowaddic", Boolean.TRUE.equals(allowaddic));
    }

    public String getAccountreclass() {
        return str("accountreclass");
    }

    public void setAccountreclass(String accountreclass) {
        values.put("accountreclass", accountreclass);
    }

    public void setIsCheckStatus(boolean checkStatus) {
        values.put("ischeckstatus", checkStatus);
    }

    public void setIsDefaultHasAuth(boolean defaultHasAuth) {
        values.put("isdefaulthasauth", defaultHasAuth);
    }

    public boolean getIsDefaultHasAuth() {
        return bool("isdefaulthasauth");
    }

    public void setStatus(String status) {
        values.put("status", status);
    }

    public void setCreateTime(Date time) {
        values.put("createtime", time);
    }

    public Date getModifyTime() {
        // The stored value must be a Date or null, or the cast throws ClassCastException;
        // getEffectiveDate works the same way.
        return (Date) values.get("modifytime");
    }

    public void setModifyTime(Date time) {
        values.put("modifytime", time);
    }

    public Date getEffectiveDate() {
        return (Date) values.get("effectivedate");
    }

    public String getRptData() {
        return str("rptdata");
    }

    public void setRptData(String rptData) {
        values.put("rptdata", rptData);
    }

    public String getSpreadJson() {
        return str("spreadjson");
    }

    public void setSpreadJson(String spreadJson) {
        values.put("spreadjson", spreadJson);
    }

    public String getRptSpreadJson() {
        return str("rptspreadjson");
    }

    public void setRptSpreadJson(String rptSpreadJson) {
        values.put("rptspreadjson", rptSpreadJson);
    }

    public DynamicObject getPermClass() {
        Object v = values.get("permclass");
        // Only a loaded reference object is returned; a bare id stored with put gives null.
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /**
     * An old template keeps its layout only in the report spread (no spread of its own).
     */
    public boolean isOldTemplate() {
        return getSpreadJson() == null && getRptSpreadJson() != null;
    }

    public TemplateCatalogInfo getTemplateCatalog() {
        Object v = values.get("templatecatalog");
        // Only a loaded catalog object gives info; an id set with put gives null.
        if (!(v instanceof DynamicObject)) {
            return null;
        }
        DynamicObject catalog = (DynamicObject) v;
        return new TemplateCatalogInfo(catalog.getLong("id"), catalog.getString("number"), catalog.getString("name"));
    }

    /**
     * The dimensions ranked in the template (rankdim).
     */
    public List<DynamicObject> getRankDim() {
        List<DynamicObject> dims = new ArrayList<>(4);
        Object v = values.get("rankdim");
        if (v instanceof DynamicObjectCollection) {
            // Each rankdim row gives its fbasedataid object when present, otherwise the row
            // itself.
            for (DynamicObject row : (DynamicObjectCollection) v) {
                DynamicObject dim = row.getDynamicObject("fbasedataid");
                dims.add(dim != null ? dim : row);
            }
        }
        return dims;
    }

    /**
     * The template's layout data (the spread as JSON).
     */
    public String getData() {
        return str("data");
    }

    public List<PageDimensionEntry> getPageDimensionEntries() {
        return pageDimensionEntries;
    }

    public List<PageDimPropEntry> getPagePropEntries() {
        return pagePropEntries;
    }

    public List<ViewPointDimensionEntry> getViewPointDimensionEntries() {
        return viewPointDimensionEntries;
    }

    public List<FilterDimensionEntry> getFilterDimensionEntries() {
        return filterDimensionEntries;
    }

    public List<AreaRangeEntry> getAreaRangeEntries() {
        return areaRangeEntries;
    }

    // ---------------------------------------------------------------- helpers

    private String str(String key) {
        Object v = values.get(key);
        // Missing or null gives null; any other value gives its toString text.
        return v == null ? null : v.toString();
    }

    private boolean bool(String key) {
        Object v = values.get(key);
        // A Boolean is returned as it is; otherwise only "1" or "true" (any case) count as true,
        // and null, "0", "false" or any other text give false.
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    private static long idOf(Object v) {
        if (v instanceof DynamicObject) {
            // Text that is not a whole number throws NumberFormatException.
            return ((DynamicObject) v).getLong("id");
        }
        return v == null ? 0L : Long.parseLong(v.toString());
    }

    private static List<DynamicObject> rows(DynamicObject dy, String entry) {
        // A row without the entry property gives an empty list, so loading works on rows that lack
        // some entries.
        DynamicObjectCollection rows = dy.containsProperty(entry) ? dy.getDynamicObjectCollection(entry) : null;
        return rows == null ? new ArrayList<>(0) : rows;
    }

    private static Dimension dimension(DynamicObject dim, Map<Long, Dimension> dims) {
        // computeIfAbsent builds each Dimension once per id and reuses it for later rows; a null
        // reference gives null, and the caller then skips the row.
        return dim == null ? null : dims.computeIfAbsent(dim.getLong("id"), k -> new Dimension(dim));
    }

    private static void addMember(List<Member> members, Dimension dim, long memberId, int scope) {
        // A member id of 0 or a dimension without a member entity adds nothing; a member row that
        // cannot be found adds nothing too.
        if (memberId == 0L || dim.getMemberEntityNumber() == null) {
            return;
        }
        DynamicObject member = BusinessDataServiceHelper.loadSingle(memberId, dim.getMemberEntityNumber(), "id,number,name");
        if (member != null) {
            members.add(new Member(memberId, member.getString("number"), member.getString("name"), scope, dim));
        }
    }

    private static List<String> split(String text) {
        // Nothing is trimmed, so "A, B" yields " B", which matches no dimension number. Trailing
        // empty parts are dropped by String.split, and "A,,B" yields an empty number that also
        // matches none.
        return text == null || text.isEmpty() ? new ArrayList<>(0) : Arrays.asList(text.split(","));
    }
    /** The numbers of the dimensions ranked in the template (rankdim). */
    public List<String> getRank() {
        List<String> numbers = new ArrayList<>(4);
        // Keeps rankdim order; a row without fbasedataid contributes its own "number" field.
        for (DynamicObject dim : getRankDim()) {
            numbers.add(dim.getString("number"));
        }
        return numbers;
    }
}
