package kd.fi.bcm.formplugin.dimensionnew;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * Member edit functions shared by the dimensions whose members carry a data type with enum
 * values (user-defined members).
 */
public class MemberSomeCommonFunEdit extends DimensionMemberBaseEdit {

    /**
     * The data type became enum: the enum value ("value") can now be chosen, and the aggregation
     * type follows the new data type.
     */
    protected void dataTypeSelectEnum(PropertyChangedArgs e) {
        String dataType = String.valueOf(e.getChangeSet()[0].getNewValue());
        getView().setEnable(Boolean.TRUE, "value");
        setAggoprtStatus(dataType);
    }
}
