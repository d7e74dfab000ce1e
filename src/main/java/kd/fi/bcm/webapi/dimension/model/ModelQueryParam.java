package kd.fi.bcm.webapi.dimension.model;

/**
 * The request of the model list web API: the application whose models are listed and whether only the models the
 * current user may see are listed ("1") or all of them ("0").
 */
public class ModelQueryParam {

    private String appNum;

    private String checkPerm;

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getCheckPerm() {
        return checkPerm;
    }

    public void setCheckPerm(String checkPerm) {
        this.checkPerm = checkPerm;
    }
}
