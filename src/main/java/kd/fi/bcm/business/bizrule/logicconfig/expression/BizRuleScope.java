package kd.fi.bcm.business.bizrule.logicconfig.expression;

/**
 * The members of one dimension a configured rule logic runs on: the included and the excluded members, each a comma
 * list of member numbers, a number followed by "@" and a range code (RangeEnum value) for a range of members.
 */
public class BizRuleScope {

    private String dimension;
    private String includeNumber;
    private String excludeNumber;

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getIncludeNumber() {
        return includeNumber;
    }

    public void setIncludeNumber(String includeNumber) {
        this.includeNumber = includeNumber;
    }

    public String getExcludeNumber() {
        return excludeNumber;
    }

    public void setExcludeNumber(String excludeNumber) {
        this.excludeNumber = excludeNumber;
    }
}
