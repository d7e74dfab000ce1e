package kd.fi.bcm.computing.diparam;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A filter parameter of a data integration scheme's fast report source (kept as JSON in
 * bcm_isscheme.dsparam): the report field it filters (name, display name, kind of field), the sign
 * of its control on the scheme page and its place there, what a base data or combo field offers,
 * and the values chosen.
 */
public class DiSchemeDsParamVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private LocaleString displayName;

    private int seq;

    private String sign;

    private String elementType;

    private String baseDisplayProp;

    private String entity;

    private boolean mustInput;

    private Map<String, LocaleString> comboItemMap;

    private boolean noDisplayScaleZero;

    private List<String> values;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public String getBaseDisplayProp() {
        return baseDisplayProp;
    }

    public void setBaseDisplayProp(String baseDisplayProp) {
        this.baseDisplayProp = baseDisplayProp;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Map<String, LocaleString> getComboItemMap() {
        return comboItemMap;
    }

    public void setComboItemMap(Map<String, LocaleString> comboItemMap) {
        this.comboItemMap = comboItemMap;
    }

    public boolean isNoDisplayScaleZero() {
        return noDisplayScaleZero;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
