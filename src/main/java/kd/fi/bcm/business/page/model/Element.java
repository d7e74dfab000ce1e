package kd.fi.bcm.business.page.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;

/**
 * A field of a page built at run time: a field control keyed by its sign, bound to an entity (base data) or
 * plain, placed in an area or an entry.
 */
public abstract class Element extends PageBasicInfo {

    private static final long serialVersionUID = 1L;

    private final String entity;
    private transient Area area;
    private String number;
    private String lock;
    private String visible;
    private boolean mustInput;
    private Style style;
    private String fieldTextAlign;
    private String textAlign;
    private int fontSize;
    private LocaleString height;
    private LocaleString width;
    private boolean showLabel = true;
    private String labelDirection;
    private LocaleString labelWidth;
    private String color;
    /** Applied when the metadata is built; not kept when the page is stored in the page cache. */
    private transient Consumer<ControlAp<?>> customStyle;
    private final Map<String, Object> userObjects = new LinkedHashMap<>(4);

    protected Element(String name, String sign, String entity) {
        super(name, sign);
        this.entity = entity;
    }

    /** The field type the control edits, e.g. "text" or "basedata". */
    protected abstract String getFieldType();

    public String getEntity() {
        return entity;
    }

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    /** The states the field shows in, as the lock lists them ("new,edit,view"); "" shows it in none. */
    public void setVisible(String visible) {
        this.visible = visible;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** The element's style; an element without one gets an empty style to fill in. */
    public Style getStyle() {
        if (style == null) {
            style = new Style();
        }
        return style;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    /** Where the field's label stands: "h" beside the field, "v" above it. */
    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    public void setLabelWidth(LocaleString labelWidth) {
        this.labelWidth = labelWidth;
    }

    /** The colour of the field's text. */
    public void setColor(String color) {
        this.color = color;
    }

    /** A last change to the field's control, made after all the element's own settings. */
    public void setCustomStyle(Consumer<ControlAp<?>> customStyle) {
        this.customStyle = customStyle;
    }

    public void addUserObject(String key, Object value) {
        userObjects.put(key, value);
    }

    public Object getUserObject(String key) {
        return userObjects.get(key);
    }

    /** The field control of this element with every setting applied. */
    public FieldAp buildFieldAp() {
        FieldAp ap = new FieldAp();
        ap.setKey(sign);
        ap.setId(sign);
        ap.setName(new LocaleString(name));
        if (lock != null) {
            ap.setLock(lock);
        }
        if (visible != null) {
            ap.setVisible(visible);
        }
        if (style != null) {
            ap.setStyle(style);
        }
        if (fieldTextAlign != null) {
            ap.setFieldTextAlign(fieldTextAlign);
        }
        if (textAlign != null) {
            ap.setTextAlign(textAlign);
        }
        if (fontSize > 0) {
            ap.setFontSize(fontSize);
        }
        if (height != null) {
            ap.setHeight(height);
        }
        if (width != null) {
            ap.setWidth(width);
        }
        ap.setShowTitle(showLabel);
        if (labelDirection != null) {
            ap.setLabelDirection(labelDirection);
        }
        if (labelWidth != null) {
            ap.setLabelWidth(labelWidth);
        }
        if (color != null) {
            ap.setForeColor(color);
        }
        fillFieldAp(ap);
        if (customStyle != null) {
            customStyle.accept(ap);
        }
        return ap;
    }

    /** The field control of this element on the view, bound to the view's data model. */
    public Control getControl(IFormView view) {
        FieldEdit edit = createEdit();
        edit.setKey(sign);
        edit.setFieldKey(sign);
        edit.setView(view);
        edit.setModel(view.getModel());
        return edit;
    }

    /** The kind of field control the element shows. */
    protected FieldEdit createEdit() {
        return new FieldEdit();
    }

    /** Sets the properties a kind of element adds. */
    protected void fillFieldAp(FieldAp ap) {
    }

    @Override
    public Map<String, Object> toMetadata() {
        Map<String, Object> meta = buildFieldAp().createControl();
        meta.put("fieldType", getFieldType());
        if (entity != null && !entity.isEmpty()) {
            meta.put("entity", entity);
        }
        if (number != null) {
            meta.put("number", number);
        }
        meta.put("mustInput", mustInput);
        userObjects.forEach((k, v) -> meta.put(k, v instanceof Serializable ? v : String.valueOf(v)));
        return meta;
    }

    /**
     * The element's value kept in the page cache under its sign, null when none is kept.
     */
    public String getValue(IPageCache pageCache) {
        return pageCache.get(getSign());
    }
}
