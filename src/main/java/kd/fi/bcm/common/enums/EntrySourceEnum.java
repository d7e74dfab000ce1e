package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Where an entry row of an adjustment (bcm_rptadjustdata.entrysource) came from: typed in on the
 * entry page or its linkage page, made by reconciliation, or made as a linkage of another entry.
 */
public enum EntrySourceEnum {

    MANUALCREATE(3),
    MANUALLINKAGECREATE(4),
    CHECKAUTOCREATE(5),
    CHECKLINKAGECREATE(6),
    INVLINKAGECREATE(7);

    private final int value;

    EntrySourceEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The sources of linkage rows.
     */
    public static List<Integer> getLinkList() {
        return Arrays.asList(MANUALLINKAGECREATE.value, CHECKLINKAGECREATE.value, INVLINKAGECREATE.value);
    }

    public static List<String> getLinkListToString() {
        return getLinkList().stream().map(String::valueOf).collect(Collectors.toList());
    }

    /**
     * The sources of rows that are not linkage rows.
     */
    public static List<String> getEntrySources() {
        return Arrays.stream(values()).filter(e -> !getLinkList().contains(e.value)).map(e -> String.valueOf(e.value))
                .collect(Collectors.toList());
    }
}
