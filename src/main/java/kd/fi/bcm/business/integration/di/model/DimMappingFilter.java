package kd.fi.bcm.business.integration.di.model;

import java.io.Serializable;
import java.util.List;

/**
 * A filter of the source rows of a data integration run for one chosen target member: the source field (base data
 * list number of the scheme) and the source member numbers mapped onto the target member.
 */
public class DimMappingFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tagDimNumber;
    private final String tagMemberNumber;
    private final String srcField;
    private final List<String> srcMembers;

    public DimMappingFilter(String tagDimNumber, String tagMemberNumber, String srcField, List<String> srcMembers) {
        this.tagDimNumber = tagDimNumber;
        this.tagMemberNumber = tagMemberNumber;
        this.srcField = srcField;
        this.srcMembers = srcMembers;
    }

    public String getTagDimNumber() {
        return tagDimNumber;
    }

    public String getTagMemberNumber() {
        return tagMemberNumber;
    }

    public String getSrcField() {
        return srcField;
    }

    public List<String> getSrcMembers() {
        return srcMembers;
    }
}
