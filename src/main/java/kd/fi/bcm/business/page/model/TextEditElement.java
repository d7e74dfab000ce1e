package kd.fi.bcm.business.page.model;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.FieldAp;

/**
 * A text field of a page built at run time; with an entity it shows a selection button for that entity.
 */
public class TextEditElement extends Element {

    private static final long serialVersionUID = 1L;

    private int editStyle;
    private String textBtnIcon;
    private Tips tips;
    private boolean dbIgnore;
    private int length;
    private Integer fieldStyle;
    private String labelDirection;
    private LocaleString labelWidth;
    private String backColor;

    public TextEditElement(String name, String sign, String entity) {
        super(name, sign, entity);
    }

    @Override
    protected String getFieldType() {
        return "text";
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    /** The field's own style; without it the field takes its edit style. */
    public void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }

    /** Where the label stands beside the field, e.g. "v" above it. */
    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    public void setLabelWidth(LocaleString labelWidth) {
        this.labelWidth = labelWidth;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setTextBtnIcon(String textBtnIcon) {
        this.textBtnIcon = textBtnIcon;
    }

    public void setTips(Tips tips) {
        this.tips = tips;
    }

    /** Whether the field is kept out of the saved data. */
    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    /** The longest text the field takes. */
    public void setLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    @Override
    protected void fillFieldAp(FieldAp ap) {
        ap.setFieldStyle(fieldStyle == null ? editStyle : fieldStyle);
        if (labelDirection != null) {
            ap.setLabelDirection(labelDirection);
        }
        if (labelWidth != null) {
            ap.setLabelWidth(labelWidth);
        }
        if (backColor != null) {
            ap.setBackColor(backColor);
        }
        if (tips != null) {
            ap.setCtlTips(tips);
        }
    }

    @Override
    public Map<String, Object> toMetadata() {
        Map<String, Object> meta = super.toMetadata();
        if (textBtnIcon != null) {
            meta.put("textBtnIcon", textBtnIcon);
        }
        if (length > 0) {
            meta.put("maxLength", length);
        }
        meta.put("dbIgnore", dbIgnore);
        return meta;
    }

    /**
     * Adds a text field of the given key to the form's main entity (required when mustInput) and
     * puts its edit control into the container.
     */
    public static void addTextFieldToMainEntity(Control container, MainEntityType mainEntityType,
            TextField textField, String key, IDataModel model,
            IFormView view, boolean mustInput) {
        TextProp prop = new TextProp();
        prop.setName(key);
        prop.setDisplayName(new LocaleString(key));
        prop.setMustInput(mustInput);
        mainEntityType.addProperty(prop);
        Control edit = view.getControl(key);
        if (container instanceof Container && edit != null
                && !((Container) container).getItems().contains(edit)) {
            ((Container) container).getItems().add(edit);
        }
    }
}
