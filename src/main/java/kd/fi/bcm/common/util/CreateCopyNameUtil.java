package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Names of copies: the suffix that makes a copy's number (or name) unique among the rows of an entity.
 */
public class CreateCopyNameUtil {

    private CreateCopyNameUtil() {
    }

    /**
     * The suffix "_" + copyWord, or "_" + copyWord + n with the least n from 1 on, such that no row of the
     * entity within the filter holds value + suffix in the field.
     */
    public static String getCopyNumberOrNameSuffix(String field, String value, String copyWord, String entity, QFBuilder filter) {
        String suffix = "_" + copyWord;
        for (int n = 1; taken(field, value + suffix, entity, filter); n++) {
            suffix = "_" + copyWord + n;
        }
        return suffix;
    }

    private static boolean taken(String field, String candidate, String entity, QFBuilder filter) {
        List<QFilter> filters = new ArrayList<>(filter == null ? new ArrayList<>() : filter.toList());
        filters.add(new QFilter(field, QCP.equals, candidate));
        return QueryServiceHelper.exists(entity, filters.toArray(new QFilter[0]));
    }
}
