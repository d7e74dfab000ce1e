// Stand-in for the doors of the V-data fetch formulas into the budget product and EPM data management (neither in
// this tree), written from the V-data formula wizard, on the stand-in data store:
// - a budget model (epm_model, by show number) has data sets (eb_dataset: model, number, entry dimentry with
//   dimnumber, dimname, membermodel and members, the member numbers the data set takes, comma-separated; none
//   written: every member of the dimension in its member entity);
// - an EPM data model (epdm_dm: number, catalog, type with number "DataModel." + kind, entry fieldentry with field,
//   label, datatype).
package kd.fi.bcm.business.formula;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.vo.EPMDataDetailVo;
import kd.fi.bcm.business.vo.EPMDataVo;
import kd.fi.bcm.business.vo.EbDimVo;

public class VDataFormulaServiceHelper {

    private VDataFormulaServiceHelper() {
    }

    /** The dimensions of the budget model's data set, in the data set's order. */
    public static List<EbDimVo> getDim(String modelShowNumber, String dataSetNumber) {
        List<EbDimVo> dims = new ArrayList<>(8);
        for (DynamicObject row : dataSetDims(modelShowNumber, dataSetNumber)) {
            dims.add(new EbDimVo(row.getString("dimentry.dimnumber"), row.getString("dimentry.dimname"),
                    row.getString("dimentry.membermodel")));
        }
        return dims;
    }

    /** The numbers of the members of the dimension the budget model's data set takes. */
    public static Set<String> getDimMember(String modelShowNumber, String dataSetNumber, String dim) {
        Set<String> members = new LinkedHashSet<>(16);
        for (DynamicObject row : dataSetDims(modelShowNumber, dataSetNumber)) {
            if (!dim.equals(row.getString("dimentry.dimnumber"))) {
                continue;
            }
            String listed = row.getString("dimentry.members");
            if (listed != null && !listed.trim().isEmpty()) {
                for (String number : listed.split(",")) {
                    members.add(number.trim());
                }
            } else {
                for (DynamicObject member : QueryServiceHelper.query(row.getString("dimentry.membermodel"), "number",
                        new QFilter[]{new QFilter("model.shownumber", "=", modelShowNumber), new QFilter("dimension.number", "=", dim)})) {
                    members.add(member.getString("number"));
                }
            }
        }
        return members;
    }

    /**
     * The EPM data model "number,catalog number" of the kind (DataSet, Cube) with its fields; a model that is not
     * there has none.
     */
    public static EPMDataVo getEPMDataModel(String numberAndCatalog, String type) {
        String[] parts = numberAndCatalog.split(",", 2);
        EPMDataVo vo = new EPMDataVo(parts[0]);
        QFilter filter = new QFilter("number", "=", parts[0]).and("type.number", "=", "DataModel." + type);
        if (parts.length > 1) {
            filter.and("catalog.number", "=", parts[1]);
        }
        for (DynamicObject row : QueryServiceHelper.query("epdm_dm", "fieldentry.field,fieldentry.label,fieldentry.datatype",
                new QFilter[]{filter}, "fieldentry.seq")) {
            if (row.getString("fieldentry.field") != null) {
                vo.getDetails().add(new EPMDataDetailVo(row.getString("fieldentry.field"), row.getString("fieldentry.label"),
                        row.getString("fieldentry.datatype")));
            }
        }
        return vo;
    }

    private static List<DynamicObject> dataSetDims(String modelShowNumber, String dataSetNumber) {
        return QueryServiceHelper.query("eb_dataset", "dimentry.dimnumber,dimentry.dimname,dimentry.membermodel,dimentry.members",
                new QFilter[]{new QFilter("model.shownumber", "=", modelShowNumber), new QFilter("number", "=", dataSetNumber)},
                "dimentry.seq");
    }
}
