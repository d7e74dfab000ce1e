package kd.fi.bcm.spread.model;

/**
 * A dimension member placed on a spreadsheet.
 */
public interface IDimMember {

    Long getId();

    void setId(Long id);

    String getNumber();

    void setNumber(String number);

    String getName();

    void setName(String name);

    String getSimpleName();

    void setSimpleName(String simpleName);

    IDimension getDimension();

    /**
     * The parent-son number of an organisation member ("parent_son"), else null.
     */
    String getPar_SonNum();

    void setPar_SonNum(String parSonNum);

    /**
     * Whether the member was put on the sheet for the moment and is not a saved member.
     */
    boolean isTemp();
}
