package kd.fi.bcm.business.invest.shareholder;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The share relations (bcm_invsharerela) of an investee: the isolation of a model and share case, the per-period
 * checks (one controlling shareholder, share scales summing to at most 100) and the change scale.
 */
public class InvShareRelaService {

    public static final String ENTITY = "bcm_invsharerela";

    private InvShareRelaService() {
    }

    /** The relations of a model and share case. */
    public static QFBuilder getIsolationQFilter(long modelId, long shareCaseId) {
        return new QFBuilder("model", "=", modelId).and("sharecase", "=", shareCaseId);
    }

    /** The relations the filter finds, with the fields named (model and share case kept for the save). */
    public static DynamicObject[] loadInvShareRela(String selectProperties, QFBuilder qfBuilder) {
        return BusinessDataServiceHelper.load(ENTITY, selectProperties + ",model,sharecase", qfBuilder.toArray());
    }

    /** The number of a relation's shareholder. */
    public static String getShareholderNumber(DynamicObject relation) {
        return relation.getDynamicObject("shareholder").getString("number");
    }

    /**
     * Per period (each invest date among the relations of one investee, in order), hands on the holding in force
     * then: by shareholder number, that shareholder's relation with the latest invest date up to the period.
     */
    public static void groupCollectBeforeCheckControlAndSumShareScale(List<DynamicObject> relations,
            BiConsumer<Map<String, DynamicObject>, CalculateUtil> action) {
        TreeSet<Date> periods = relations.stream().map(r -> r.getDate("investdate"))
                .collect(Collectors.toCollection(TreeSet::new));
        List<DynamicObject> sorted = new ArrayList<>(relations);
        sorted.sort(Comparator.comparing(r -> r.getDate("investdate")));
        for (Date period : periods) {
            Map<String, DynamicObject> holding = new LinkedHashMap<>(16);
            for (DynamicObject relation : sorted) {
                if (!relation.getDate("investdate").after(period)) {
                    holding.put(getShareholderNumber(relation), relation);
                }
            }
            action.accept(holding, new CalculateUtil());
        }
    }

    /** Counts the controlling shareholders and sums the share scales of a period's holding, and hands both on. */
    public static void buildControlSumAndShareScaleSumThenCheck(Map<String, DynamicObject> shareholderConfigMap,
            CalculateUtil calculateUtil, Consumer<Integer> controlCheck, Consumer<BigDecimal> shareScaleCheck) {
        shareholderConfigMap.values().forEach(calculateUtil::add);
        controlCheck.accept(calculateUtil.getControlSum());
        shareScaleCheck.accept(calculateUtil.getShareScaleSum());
    }

    /** The period a holding is checked for: its latest invest date (yyyy-MM-dd). */
    public static String getCheckingDate(Map<String, DynamicObject> shareholderConfigMap) {
        return shareholderConfigMap.values().stream().map(r -> r.getDate("investdate")).max(Date::compareTo)
                .map(d -> new SimpleDateFormat("yyyy-MM-dd").format(d)).orElse("");
    }

    /** Sets each relation's change scale: its share scale less the shareholder's previous one (in invest date order). */
    public static void calculateChangeScale(List<DynamicObject> relations) {
        Map<String, List<DynamicObject>> byHolder = relations.stream().collect(
                Collectors.groupingBy(InvShareRelaService::getShareholderNumber, LinkedHashMap::new, Collectors.toList()));
        byHolder.values().forEach(list -> {
            list.sort(Comparator.comparing(r -> r.getDate("investdate")));
            BigDecimal previous = BigDecimal.ZERO;
            for (DynamicObject relation : list) {
                BigDecimal scale = relation.getBigDecimal("sharescale");
                scale = scale == null ? BigDecimal.ZERO : scale;
                relation.set("changescale", scale.subtract(previous));
                previous = scale;
            }
        });
    }

    /** The sums of one period's holding. */
    public static class CalculateUtil {
        private int controlSum;
        private BigDecimal shareScaleSum = BigDecimal.ZERO;

        void add(DynamicObject relation) {
            if ("1".equals(relation.getString("iscontrol"))) {
                controlSum++;
            }
            BigDecimal scale = relation.getBigDecimal("sharescale");
            if (scale != null) {
                shareScaleSum = shareScaleSum.add(scale);
            }
        }

        public int getControlSum() {
            return controlSum;
        }

        public BigDecimal getShareScaleSum() {
            return shareScaleSum;
        }
    }
}
