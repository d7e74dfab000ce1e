// Stand-in for the maker's control library object helper (com.kingdee), written from its callers.
package com.kingdee.bos.ctrl.common.util;

import java.util.Objects;

public class ObjectUtil {
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
