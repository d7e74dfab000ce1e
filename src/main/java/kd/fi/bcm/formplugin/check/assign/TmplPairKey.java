/*
 * Identifies one pairing of two check template entries, with each side given as a template id and
 * an entry seq. Equality ignores which side is which, so a hash set or multimap holds a pair and
 * its mirror as one key. The class is serializable so that results keyed by it can travel to the
 * form as bytes.
 */
package kd.fi.bcm.formplugin.check.assign;

import java.io.Serializable;
import java.util.Objects;

public class TmplPairKey implements Serializable {
    /**
     * Bytes written with another value of this field fail to deserialize.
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

    /**
     * Setters change fields used by equals and hashCode. A key already stored in a hash collection
     * must not be changed, or lookups will miss it.
     */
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
        boolean thisMyOtherOp = Objects.equals(this.myTmplId, other.opTmplId) && Objects.equals(this.myTmplSeq, other.opTmplSeq);
        boolean thisOpOtherMy = Objects.equals(this.opTmplId, other.myTmplId) && Objects.equals(this.opTmplSeq, other.myTmplSeq);
        boolean thisMyOtherMy = Objects.equals(this.myTmplId, other.myTmplId) && Objects.equals(this.myTmplSeq, other.myTmplSeq);
        boolean thisOpOtherOp = Objects.equals(this.opTmplId, other.opTmplId) && Objects.equals(this.opTmplSeq, other.opTmplSeq);
        // For example, (A,1,B,2) equals both (B,2,A,1) and (A,1,B,2), but not (A,1,B,3) or
        // (A,2,B,1).
        return (thisMyOtherOp && thisOpOtherMy) ||
                (thisMyOtherMy && thisOpOtherOp);
    }

    @Override
    public int hashCode() {
        int combined1 = Objects.hash(this.myTmplId, this.myTmplSeq);
        int combined2 = Objects.hash(this.opTmplId, this.opTmplSeq);
        // Ordering the two side hashes makes swapped pairs hash alike, as equals requires.
        // Change both methods together.
        int first = Math.min(combined1, combined2);
        int second = Math.max(combined1, combined2);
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
