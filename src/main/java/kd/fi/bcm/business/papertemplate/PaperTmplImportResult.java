package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * What a paper-template import did: the templates imported, those that failed, and those imported as a new
 * version of a template already there, whose effective dates the user still has to set.
 */
public class PaperTmplImportResult {

    private final List<PaperTmplImportInfo> successTmpls = new ArrayList<>(16);
    private final List<PaperTmplImportInfo> failTmpls = new ArrayList<>(16);
    private final List<PaperTmplImportInfo> needUpdateTmpls = new ArrayList<>(16);

    public List<PaperTmplImportInfo> getSuccessTmpls() {
        return successTmpls;
    }

    public List<PaperTmplImportInfo> getFailTmpls() {
        return failTmpls;
    }

    public List<PaperTmplImportInfo> getNeedUpdateTmpls() {
        return needUpdateTmpls;
    }
}
