package kd.fi.bcm.business.dimension.util;

import kd.bos.form.IFormView;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * Model helpers shared by the report pages.
 */
public class ModelUtil {

    private ModelUtil() {
    }

    /**
     * The application the view was opened in (see the dimension pages' ModelUtil, which decides it).
     */
    public static ApplicationTypeEnum queryApp(IFormView view) {
        return kd.fi.bcm.formplugin.dimension.util.ModelUtil.queryApp(view);
    }

    /**
     * Whether the year is the model's first fiscal year (no year before it).
     */
    public static boolean isFirstYear(long modelId, long yearId) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String yearNumber = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        return !PeriodUtils.getLastYear(modelNumber, yearNumber).isPresent();
    }
}
