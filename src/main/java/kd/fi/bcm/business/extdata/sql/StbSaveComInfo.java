package kd.fi.bcm.business.extdata.sql;

/**
 * Rows of extended data saved from the standing book; with the unique check a row replaces the stored row
 * with the same fixed and dimension members.
 */
public class StbSaveComInfo extends EDSaveComInfo {

    private static final long serialVersionUID = 1L;

    private boolean uniquecheck;

    public StbSaveComInfo(String modelNum, String extGroup, String extModel) {
        super(modelNum, extGroup, extModel);
    }

    public boolean isUniquecheck() {
        return uniquecheck;
    }

    public void setUniquecheck(boolean uniquecheck) {
        this.uniquecheck = uniquecheck;
    }

    @Override
    public boolean isIgnoreuniquevalue() {
        return !uniquecheck;
    }
}
