package kd.fi.bcm.formplugin.check.assign;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a pair of template entries by id and seq. The two sides are unordered, so
 * ("10","1","20","2") equals ("20","2","10","1").
 */
public class TmplPairKey implements Serializable {
    /**
     * Instances are read back from a serialized form parameter, so the class must stay
     * Serializable with a matching UID.
     */
    private static final long serialVersionUID = 4440583603999102668L;

    private String myTmplId;
    private String myTmplSeq;
    private String opTmplId;
    private String opTmplSeq;

    public TmplPairKey(String myTmplId, String myTmplSeq, String opTmplId, String opTmplSeq) {
        this.myTmplId = myTmplId;
        this.myTmplSeq = myTmplSeq;
        this.opTmplId = opTmplId;
        this.opTmplSeq = opTmplSeq;
    }

    public String getMyTmplId() {
        return myTmplId;
    }

    public void setMyTmplId(String myTmplId) {
        this.myTmplId = myTmplId;
    }

    public String getMyTmplSeq() {
        return myTmplSeq;
    }

    public void setMyTmplSeq(String myTmplSeq) {
        this.myTmplSeq = myTmplSeq;
    }

    public String getOpTmplId() {
        return opTmplId;
    }

    public void setOpTmplId(String opTmplId) {
        this.opTmplId = opTmplId;
    }

    public String getOpTmplSeq() {
        return opTmplSeq;
    }

    public void setOpTmplSeq(String opTmplSeq) {
        this.opTmplSeq = opTmplSeq;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        TmplPairKey other = (TmplPairKey) obj;
        String thisMyCombined = this.myTmplId + this.myTmplSeq;
        String thisOpCombined = this.opTmplId + this.opTmplSeq;
        String otherMyCombined = other.myTmplId + other.myTmplSeq;
        String otherOpCombined = other.opTmplId + other.opTmplSeq;
        // Equal when the sides match in either order.
        return (Objects.equals(thisMyCombined, otherOpCombined) && Objects.equals(otherMyCombined, thisOpCombined))||
                (Objects.equals(thisMyCombined, otherMyCombined) && Objects.equals(otherOpCombined, thisOpCombined));
    }

    @Override
    public int hashCode() {
        String combined1 = this.myTmplId + this.myTmplSeq;
        String combined2 = this.opTmplId + this.opTmplSeq;
        // Ordering the two combined strings makes swapped pairs hash alike, as equals requires.
        // Change both methods together.
        String first = combined1.compareTo(combined2) <= 0 ? combined1 : combined2;
        String second = combined1.compareTo(combined2) <= 0 ? combined2 : combined1;
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "TmplPairKey{" +
                "myTmplId='" + myTmplId + '\'' +
                ", myTmplSeq='" + myTmplSeq + '\'' +
                ", opTmplId='" + opTmplId + '\'' +
                ", opTmplSeq='" + opTmplSeq + '\'' +
                '}';
    }
}
