package kd.fi.bcm.formplugin.eventcenter;

/**
 * A queued base-data change (a row of t_bcm_bdimport): the row id, the base-data type (entity), the number and
 * name that the dimension member takes, the base-data record's id, its execution status and whether it is an
 * inter-company org.
 */
public class BaseDataVO {

    private final Long id;
    private final String type;
    private String number;
    private final String name;
    private String simpleName;
    private Long baseDataId;
    private Integer status;
    private boolean interCompany;

    public BaseDataVO(Long id, String type, String number, String name) {
        this.id = id;
        this.type = type;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public Long getBaseDataId() {
        return baseDataId;
    }

    public void setBaseDataId(Long baseDataId) {
        this.baseDataId = baseDataId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public boolean isInterCompany() {
        return interCompany;
    }

    public void setInterCompany(boolean interCompany) {
        this.interCompany = interCompany;
    }
}
