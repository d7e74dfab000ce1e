/*
 * Describes where an analysis area reads from, fixed at construction, since no setters exist. Each
 * constructor sets the source kind and value-data type plus only the fields of its own kind,
 * leaving the rest null or false (extModel stays empty). getKey joins eight of the fields into one
 * string.
 */
package kd.fi.bcm.spread.domain.view.builder.analymodel;

import java.io.Serializable;

import kd.fi.bcm.spread.domain.enums.DataSourceTypeEnum;
import kd.fi.bcm.spread.domain.enums.EPMDataTypeEnum;
import kd.fi.bcm.spread.domain.enums.MetaDataTypeEnum;
import kd.fi.bcm.spread.domain.enums.VDataTypeEnum;

/**
 * The data source of an analysis area: a consolidation model (with or without an extension
 * model), a report model, a budget model, an integration object or EPM data. isMDD tells that the
 * area reads the model's cube.
 */
public class RptAnalySourceModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DataSourceTypeEnum sourceTypeEnum;

    private final VDataTypeEnum vDataTypeEnum;

    private boolean mdd;

    private String bcmShowNumber;

    /**
     * Starts empty rather than null, so the key of a source without an extension model has an
     * empty part here; only the five-argument constructor replaces it.
     */
    private String extModel = "";

    private String ebDataNumber;

    private MetaDataTypeEnum metaDataTypeEnum;

    private String objectNumber;

    private EPMDataTypeEnum epmDataTypeEnum;

    public RptAnalySourceModel(DataSourceTypeEnum sourceType, VDataTypeEnum vDataType, boolean mdd, String bcmShowNumber,
            String extModel) {
        // Delegates first so that the four shared fields are set, then replaces the empty default.
        this(sourceType, vDataType, mdd, bcmShowNumber);
        this.extModel = extModel;
    }

    public RptAnalySourceModel(DataSourceTypeEnum sourceType, VDataTypeEnum vDataType, boolean mdd, String bcmShowNumber) {
        this.sourceTypeEnum = sourceType;
        this.vDataTypeEnum = vDataType;
        this.mdd = mdd;
        this.bcmShowNumber = bcmShowNumber;
    }

    /**
     * A budget model (shown number) and its data set.
     */
    public RptAnalySourceModel(DataSourceTypeEnum sourceType, VDataTypeEnum vDataType, String modelShowNumber,
            String ebDataNumber) {
        // A budget source never reads the cube: mdd is forced to false, and the model's shown
        // number goes into bcmShowNumber.
        this(sourceType, vDataType, false, modelShowNumber);
        this.ebDataNumber = ebDataNumber;
    }

    public RptAnalySourceModel(DataSourceTypeEnum sourceType, VDataTypeEnum vDataType, MetaDataTypeEnum metaDataType,
            String objectNumber) {
        // Metadata and EPM sources leave bcmShowNumber and ebDataNumber null and mdd false.
        this.sourceTypeEnum = sourceType;
        this.vDataTypeEnum = vDataType;
        this.metaDataTypeEnum = metaDataType;
        this.objectNumber = objectNumber;
    }

    public RptAnalySourceModel(DataSourceTypeEnum sourceType, VDataTypeEnum vDataType, EPMDataTypeEnum epmDataType,
            String objectNumber) {
        this.sourceTypeEnum = sourceType;
        this.vDataTypeEnum = vDataType;
        this.epmDataTypeEnum = epmDataType;
        this.objectNumber = objectNumber;
    }

    /**
     * A key naming the source: kind, model and the data of the model it reads.
     */
    public String getKey() {
        // Null parts print as "null", e.g. a four-argument source with model M gives
        // "<type>|<vdata>|M||null|null|null|null"; mdd is not in the key, so sources that differ
        // only in mdd share one key.
        return sourceTypeEnum + "|" + vDataTypeEnum + "|" + bcmShowNumber + "|" + extModel + "|" + ebDataNumber + "|"
                + metaDataTypeEnum + "|" + epmDataTypeEnum + "|" + objectNumber;
    }

    public DataSourceTypeEnum getSourceTypeEnum() {
        return sourceTypeEnum;
    }

    public VDataTypeEnum getvDataTypeEnum() {
        return vDataTypeEnum;
    }

    public boolean isMDD() {
        return mdd;
    }

    public String getBcmShowNumber() {
        return bcmShowNumber;
    }

    public String getExtModel() {
        return extModel;
    }

    public String getEbDataNumber() {
        return ebDataNumber;
    }

    public MetaDataTypeEnum getMetaDataTypeEnum() {
        return metaDataTypeEnum;
    }

    public EPMDataTypeEnum getEpmDataTypeEnum() {
        return epmDataTypeEnum;
    }

    public String getObjectNumber() {
        return objectNumber;
    }
}
