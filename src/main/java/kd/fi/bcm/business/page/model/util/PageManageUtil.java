package kd.fi.bcm.business.page.model.util;

import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Page;

/**
 * Finding the parts of a page built at run time.
 */
public final class PageManageUtil {

    private PageManageUtil() {
    }

    /** The page's area marked with the sign (setUserDefindSign); null when the page (or no area) has it. */
    public static Area findAreaByUserDefindSign(Page page, String sign) {
        if (page == null || sign == null) {
            return null;
        }
        for (Area area : page.getAreaList()) {
            if (sign.equals(area.getUserDefindSign())) {
                return area;
            }
        }
        return null;
    }
}
