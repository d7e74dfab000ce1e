package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * The member scopes an org may be given to in the paper templates of a template type
 * (TemplateCatalogEnum templatetype): investment elimination ("1") and inner trade ("2"). The
 * first scope of a type is its default.
 */
public enum PaperTemplateMemberRangeEnum {

    INVELIM_ALL_MERGE("1", RangeEnum.VALUE_300),
    INVELIM_SELF_MERGE("1", RangeEnum.VALUE_310),
    INNERTRADE_SELF("2", RangeEnum.VALUE_10),
    INNERTRADE_ALL_NOT_LEAF("2", RangeEnum.VALUE_110);

    private final String templatetype;

    private final RangeEnum range;

    PaperTemplateMemberRangeEnum(String templatetype, RangeEnum range) {
        this.templatetype = templatetype;
        this.range = range;
    }

    public String getValue() {
        return range.getNumber();
    }

    public String getDesc() {
        return range.getName();
    }

    /**
     * The scopes of the template type, in their order; with onlyDefault just its default one.
     */
    public static List<PaperTemplateMemberRangeEnum> getEnumByTemplateType(String templatetype, boolean onlyDefault) {
        List<PaperTemplateMemberRangeEnum> list = new ArrayList<>(2);
        for (PaperTemplateMemberRangeEnum value : values()) {
            if (value.templatetype.equals(templatetype) && !(onlyDefault && !list.isEmpty())) {
                list.add(value);
            }
        }
        return list;
    }
}
