package kd.fi.bcm.business.template.model;


/**
 * A dimension paired with the one member chosen for it, under the key (number) of the entry.
 */
public class DimAndMemberPareEntry extends BaseEntry {

    private static final long serialVersionUID = 1L;

    private String number;

    private Member member;

    public DimAndMemberPareEntry(Dimension dimension, Member member) {
        super(dimension);
        this.member = member;
        this.number = dimension == null ? null : dimension.getNumber();
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }
}
