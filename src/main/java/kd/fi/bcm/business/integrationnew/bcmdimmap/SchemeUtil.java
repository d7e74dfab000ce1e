package kd.fi.bcm.business.integrationnew.bcmdimmap;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/**
 * Facts about integration schemes shared by the scheme screens and the schedule's parameter pages.
 */
public class SchemeUtil {

    private static final String DI_PREFIX = "DI";

    private SchemeUtil() {
    }

    /**
     * The numbers of the data-integration (V2) source products: those whose number begins with "DI".
     */
    public static List<String> getDIProduct() {
        List<String> numbers = new ArrayList<>(16);
        for (IntegrateProductEnum product : IntegrateProductEnum.values()) {
            if (product.getNumber().startsWith(DI_PREFIX)) {
                numbers.add(product.getNumber());
            }
        }
        return numbers;
    }
}
