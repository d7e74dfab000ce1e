package kd.fi.bcm.spread.formula;

/**
 * Gives the parts (factors) of a parsed formula their codes, in order: A, B, ..., Z, AA, AB, ...; a code is
 * made of uppercase letters only, so it stands apart from the operators and numbers around it.
 */
public class EncoderService {

    private int next;

    /** The code of the next part. */
    public String nextCode() {
        int n = next++;
        StringBuilder code = new StringBuilder();
        do {
            code.insert(0, (char) ('A' + n % 26));
            n = n / 26 - 1;
        } while (n >= 0);
        return code.toString();
    }
}
