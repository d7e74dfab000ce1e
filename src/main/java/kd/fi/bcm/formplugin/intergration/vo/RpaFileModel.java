package kd.fi.bcm.formplugin.intergration.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * The naming rule of the files (type "1") or sheets (type "2") an RPA scheme uploads: the rule
 * codes in order, the symbol joining them and a fixed text. Kept as bcm_isrpaschemerule rows, one
 * per code (rpascheme, ordernum, type, namecode, fixedvalue, joinsymbol).
 */
public class RpaFileModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String RULE_ENTITY = "bcm_isrpaschemerule";

    private static final String RULE_FIELDS = "id,rpascheme,ordernum,type,namecode,fixedvalue,joinsymbol,creater,createdate,modifier,modifydate";

    /** joins the codes when a rule has no symbol of its own */
    private static final String DEFAULT_JOIN_SYMBOL = "_";

    /** "1" file name, "2" sheet name */
    private String type;

    private Long rpascheme;

    private String joinsymbol;

    private List<String> codeList = new ArrayList<>();

    private String textvalue;

    public RpaFileModel() {
    }

    public RpaFileModel(String type) {
        this.type = type;
    }

    /**
     * The rule of the type among a scheme's rule rows, codes in their order; an empty rule when
     * there are no rows of the type.
     */
    public static RpaFileModel getModelByDynamicObject(DynamicObject[] dys, String type) {
        RpaFileModel model = new RpaFileModel(type);
        if (dys == null) {
            return model;
        }
        List<DynamicObject> rows = Arrays.stream(dys).filter(d -> type.equals(d.getString("type")))
                .sorted(Comparator.comparingInt(d -> orderOf(d.getString("ordernum"))))
                .collect(Collectors.toList());
        for (DynamicObject row : rows) {
            if (model.rpascheme == null && row.get("rpascheme") != null) {
                Object scheme = row.get("rpascheme");
                model.rpascheme = scheme instanceof DynamicObject ? ((DynamicObject) scheme).getLong("id")
                        : Long.valueOf(scheme.toString());
            }
            if (model.joinsymbol == null && row.getString("joinsymbol") != null) {
                model.joinsymbol = row.getString("joinsymbol");
            }
            if (model.textvalue == null && row.getString("fixedvalue") != null && !row.getString("fixedvalue").isEmpty()) {
                model.textvalue = row.getString("fixedvalue");
            }
            String code = row.getString("namecode");
            if (code != null && !code.isEmpty()) {
                model.codeList.add(code);
            }
        }
        return model;
    }

    /**
     * The rule as shown on the scheme page: its codes joined by its symbol.
     */
    public static String getShowStr(RpaFileModel model) {
        if (model == null || model.getCodeList() == null || model.getCodeList().isEmpty()) {
            return "";
        }
        return String.join(model.joinSymbolOrDefault(), model.getCodeList());
    }

    /**
     * The file rule (p1) and sheet rule (p2) of the scheme as rule strings (codes joined by the
     * rule's symbol), as the report export takes them.
     */
    public static Pair<String, String> getCodeStr(long rpaSchemeId) {
        DynamicObject[] rows = QueryServiceHelper.query(RULE_ENTITY, "rpascheme,ordernum,type,namecode,fixedvalue,joinsymbol",
                new QFilter[]{new QFilter("rpascheme", "=", rpaSchemeId)}).toArray(new DynamicObject[0]);
        RpaFileModel file = getModelByDynamicObject(rows, "1");
        RpaFileModel sheet = getModelByDynamicObject(rows, "2");
        return Pair.onePair(String.join(file.joinSymbolOrDefault(), file.getCodeList()),
                String.join(sheet.joinSymbolOrDefault(), sheet.getCodeList()));
    }

    /**
     * Replaces the file and sheet rules of the scheme by the given ones.
     */
    public static void save(Long rpaSchemeId, List<RpaFileModel> models) {
        if (rpaSchemeId == null) {
            return;
        }
        DeleteServiceHelper.delete(RULE_ENTITY, new QFilter[]{new QFilter("rpascheme", "=", rpaSchemeId),
                new QFilter("type", "in", Arrays.asList("1", "2"))});
        List<DynamicObject> rows = new ArrayList<>(8);
        Object userId = RequestContext.get().getUserId();
        Date now = new Date();
        for (RpaFileModel model : models) {
            List<String> codes = model.getCodeList() == null ? new ArrayList<>() : model.getCodeList();
            for (int i = 0; i < codes.size(); i++) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(RULE_ENTITY);
                row.set("rpascheme_id", rpaSchemeId);
                row.set("ordernum", String.valueOf(i + 1));
                row.set("type", model.getType());
                row.set("namecode", codes.get(i));
                row.set("fixedvalue", model.getTextvalue());
                row.set("joinsymbol", model.getJoinsymbol());
                row.set("creater", userId);
                row.set("createdate", now);
                row.set("modifier", userId);
                row.set("modifydate", now);
                rows.add(row);
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    private static int orderOf(String ordernum) {
        try {
            return ordernum == null ? Integer.MAX_VALUE : Integer.parseInt(ordernum.trim());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private String joinSymbolOrDefault() {
        return joinsymbol == null ? DEFAULT_JOIN_SYMBOL : joinsymbol;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getRpascheme() {
        return rpascheme;
    }

    public void setRpascheme(Long rpascheme) {
        this.rpascheme = rpascheme;
    }

    public String getJoinsymbol() {
        return joinsymbol;
    }

    public void setJoinsymbol(String joinsymbol) {
        this.joinsymbol = joinsymbol;
    }

    public List<String> getCodeList() {
        return codeList;
    }

    public void setCodeList(List<String> codeList) {
        this.codeList = codeList;
    }

    public String getTextvalue() {
        return textvalue;
    }

    public void setTextvalue(String textvalue) {
        this.textvalue = textvalue;
    }
}
