package kd.fi.bcm.business.check;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;

/**
 * What a reconciliation runs on, as the reconciliation screens hand it to each other (serialized): the model,
 * scenario, year, period, organisation and currency (id, number), whether adjustments are included and
 * elimination entries generated, the counterparty numbers, the elimination type, the templates (ids, text),
 * the way the run was created; a difference processing adds its way of dealing with the difference and
 * whether the elimination is automatic; a summary run its merge organisations and view. Further values of a
 * step are kept under a key.
 */
public class CheckParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Pair<Long, String> model;
    private final Pair<Long, String> scene;
    private final Pair<Long, String> year;
    private final Pair<Long, String> period;
    private Pair<Long, String> entity;
    private final Pair<Long, String> currency;
    private final boolean includeAdj;
    private final boolean generateElim;
    private final String[] icNumbers;
    private final String elimType;
    private Pair<Long[], String> checkTmpl;
    private final CheckCreateTypeEnum createType;
    private String isAutoElim;
    private Pair<DiffModeEnum, DiffMethodEnum> diffPair;
    private List<Long> mergeEntityIds = new ArrayList<>(0);
    private Long cslschemeId;
    private final Map<String, Object> values = new HashMap<>(8);

    public CheckParam(Pair<Long, String> model, Pair<Long, String> scene, Pair<Long, String> year, Pair<Long, String> period,
                      Pair<Long, String> entity, Pair<Long, String> currency, boolean includeAdj, boolean generateElim,
                      String[] icNumbers, String elimType, Pair<Long[], String> checkTmpl, CheckCreateTypeEnum createType) {
        this.model = model;
        this.scene = scene;
        this.year = year;
        this.period = period;
        this.entity = entity;
        this.currency = currency;
        this.includeAdj = includeAdj;
        this.generateElim = generateElim;
        this.icNumbers = icNumbers;
        this.elimType = elimType;
        this.checkTmpl = checkTmpl;
        this.createType = createType;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getEntity() {
        return entity;
    }

    public void setEntity(Pair<Long, String> entity) {
        this.entity = entity;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public boolean isIncludeAdj() {
        return includeAdj;
    }

    public boolean isGenerateElim() {
        return generateElim;
    }

    /** The counterparties' numbers the run is limited to; null for all. */
    public String[] getIcNumbers() {
        return icNumbers;
    }

    public String getElimType() {
        return elimType;
    }

    public Pair<Long[], String> getCheckTmpl() {
        return checkTmpl;
    }

    public void setCheckTmpl(Pair<Long[], String> checkTmpl) {
        this.checkTmpl = checkTmpl;
    }

    public CheckCreateTypeEnum getCreateType() {
        return createType;
    }

    public String getIsAutoElim() {
        return isAutoElim;
    }

    public void setIsAutoElim(String isAutoElim) {
        this.isAutoElim = isAutoElim;
    }

    public Pair<DiffModeEnum, DiffMethodEnum> getDiffPair() {
        return diffPair;
    }

    public void setDiffPair(Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
        this.diffPair = diffPair;
    }

    public List<Long> getMergeEntityIds() {
        return mergeEntityIds;
    }

    public void setMergeEntityIds(List<Long> mergeEntityIds) {
        this.mergeEntityIds = mergeEntityIds;
    }

    public Long getCslschemeId() {
        return cslschemeId;
    }

    public void setCslschemeId(Long cslschemeId) {
        this.cslschemeId = cslschemeId;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
