package kd.fi.bcm.business.dimension.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.dimension.interfaces.IInitSpecialTree;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;

/**
 * The root of the period, year or scenario tree, whose members follow the model's settings:
 * <ul>
 * <li>Period: with isdetailtomonth the months M_M01..M_M12 under "M" (grouped into the half years
 * M_HF1/2 with mincludeyear and the quarters M_Q1..4 with mincludeqrt; M_M13 beside M_M12, left out
 * of aggregation, with monthinclude13); with isdetailtoqrt the quarters Q_Q1..4 under "Q" (grouped
 * into Q_HF1/2 with qrtincludeyear); with isdetailtohalfyear HF_HF1/2 under "HF".</li>
 * <li>Year: presetyear years "FY" + year from the start year (1997 + startfy - 1) under AllYear.</li>
 * <li>Scenario: one scenario per period kind on (see {@link #scenarioPeriods}).</li>
 * </ul>
 */
public class SpecialDimensionMemTree extends AbstractDimensionMemTree implements IInitSpecialTree {

    public SpecialDimensionMemTree(String number, String name) {
        super(number, name);
    }

    /**
     * The scenarios the model's period settings call for, each with the number prefix of the
     * periods it reports on: MRPT the months (M_M), QRPT the quarters (Q_Q), SRPT the half years
     * (HF_HF).
     */
    public static Map<String, String> scenarioPeriods(DynamicObject model) {
        Map<String, String> result = new LinkedHashMap<>(4);
        if (model.getBoolean("isdetailtomonth")) {
            result.put(ScenarioMemberEnum.MRPT.number, "M_M");
        }
        if (model.getBoolean("isdetailtoqrt")) {
            result.put(ScenarioMemberEnum.QRPT.number, "Q_Q");
        }
        if (model.getBoolean("isdetailtohalfyear")) {
            result.put(ScenarioMemberEnum.SRPT.number, "HF_HF");
        }
        return result;
    }

    @Override
    public void initSpecialTrees() {
        DynamicObject model = getModel();
        if (DimTypesEnum.PERIOD.getNumber().equals(getNumber())) {
            initPeriods(model);
        } else if (DimTypesEnum.YEAR.getNumber().equals(getNumber())) {
            AbstractDimensionMemTree all = getChildren().stream().filter(c -> "AllYear".equals(c.getNumber())).findFirst().orElse(this);
            int first = 1997 + Integer.parseInt(model.getString("startfy")) - 1;
            for (int i = 0; i < model.getInt("presetyear"); i++) {
                all.addChild("FY" + (first + i), String.valueOf(first + i));
            }
        } else if (DimTypesEnum.SCENARIO.getNumber().equals(getNumber())) {
            scenarioPeriods(model).keySet().forEach(scenario -> addChild(scenario, scenario));
        }
    }

    private void initPeriods(DynamicObject model) {
        if (model.getBoolean("isdetailtomonth")) {
            AbstractDimensionMemTree top = addChild("M", "M");
            List<AbstractDimensionMemTree> groups = model.getBoolean("mincludeyear") ? level(top, Collections.emptyList(), "M_HF", 2)
                    : Collections.emptyList();
            if (model.getBoolean("mincludeqrt")) {
                groups = level(top, groups, "M_Q", 4);
            }
            level(top, groups, "M_M", 12);
            if (model.getBoolean("monthinclude13")) {
                (groups.isEmpty() ? top : groups.get(groups.size() - 1)).addChild("M_M13", "M13").setAggoprt(AggOprtEnum.SKIP.sign);
            }
        }
        if (model.getBoolean("isdetailtoqrt")) {
            AbstractDimensionMemTree top = addChild("Q", "Q");
            level(top, model.getBoolean("qrtincludeyear") ? level(top, Collections.emptyList(), "Q_HF", 2) : Collections.emptyList(), "Q_Q", 4);
        }
        if (model.getBoolean("isdetailtohalfyear")) {
            level(addChild("HF", "HF"), Collections.emptyList(), "HF_HF", 2);
        }
    }

    /**
     * count members prefix + sequence (two digits for months), spread evenly over the uppers, or
     * under top when there are none.
     */
    private static List<AbstractDimensionMemTree> level(AbstractDimensionMemTree top, List<AbstractDimensionMemTree> uppers, String prefix, int count) {
        List<AbstractDimensionMemTree> nodes = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            AbstractDimensionMemTree upper = uppers.isEmpty() ? top : uppers.get((i - 1) * uppers.size() / count);
            String number = prefix + (count > 9 && i < 10 ? "0" + i : String.valueOf(i));
            nodes.add(upper.addChild(number, "M_M".equals(prefix) ? PeriodLangENEnum.getMouthByIndex(i) : number.substring(number.indexOf('_') + 1)));
        }
        return nodes;
    }
}
