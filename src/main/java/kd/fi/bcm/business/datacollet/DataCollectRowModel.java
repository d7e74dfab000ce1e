package kd.fi.bcm.business.datacollet;

import java.util.Objects;

/**
 * One chosen row of the data collection list: an organisation (id and number) and a report template. Rows are
 * equal when they name the same organisation and template.
 */
public class DataCollectRowModel {

    private final Long orgId;
    private final Long templateId;
    private final String orgNumber;

    public DataCollectRowModel(Long orgId, Long templateId, String orgNumber) {
        this.orgId = orgId;
        this.templateId = templateId;
        this.orgNumber = orgNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataCollectRowModel)) {
            return false;
        }
        DataCollectRowModel other = (DataCollectRowModel) o;
        return Objects.equals(orgId, other.orgId) && Objects.equals(templateId, other.templateId)
                && Objects.equals(orgNumber, other.orgNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, templateId, orgNumber);
    }
}
