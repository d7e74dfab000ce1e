package kd.fi.bcm.common.util;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;

/**
 * Year and period numbers: years are "FY" + the year ("FY2024"); periods are a kind prefix and a
 * sequence ("M_M01" .. "M_M12" months, "Q_Q1" .. "Q_Q4" quarters, "HF_HF1", "HF_HF2" half years).
 */
public class PeriodUtils {

    private static final String YEAR_PREFIX = "FY";

    public static final List<String> STANDARD_MONTH_PERIOD = Arrays.asList("M_M01", "M_M02", "M_M03", "M_M04",
            "M_M05", "M_M06", "M_M07", "M_M08", "M_M09", "M_M10", "M_M11", "M_M12");

    /** The months after the twelfth (the adjustment month M_M13), which follow M_M12. */
    public static final List<String> SPECIAL_MONTH_PERIOD = Arrays.asList("M_M13");

    private static final List<String> QUARTER_PERIOD = Arrays.asList("Q_Q1", "Q_Q2", "Q_Q3", "Q_Q4");

    private static final List<String> HALF_YEAR_PERIOD = Arrays.asList("HF_HF1", "HF_HF2");

    private static final List<String> YEAR_END_PERIOD = Arrays.asList("M_M12");

    /** The prefixes of the standard month, quarter and half-year period numbers; what remains is the period's own code (M_M03 gives 03). */
    public static final List<String> Standard_Period = Arrays.asList("M_M", "Q_Q", "HF_HF");

    private PeriodUtils() {
    }

    /**
     * Splits a period number before its first digit: "M_M01" gives {"M_M", "01"}, "Q_Q1" gives
     * {"Q_Q", "1"}; a number without digits gives {number, ""}.
     */
    public static String[] splitPeriod(String number) {
        int i = 0;
        while (i < number.length() && !Character.isDigit(number.charAt(i))) {
            i++;
        }
        return new String[] {number.substring(0, i), number.substring(i)};
    }

    public static boolean isStandardMonthPeriod(String number) {
        return STANDARD_MONTH_PERIOD.contains(number);
    }

    /**
     * The year and period reached from a start year and period by the offsets, moving through the
     * periods of the scenario's kind (months, quarters, half years, year ends) and across years.
     * A start id of 0 starts from the current date. The ids are 0 where the target year or period
     * is not a member of the model.
     */
    public static Tuple<Long, Long> getPeriodByOffset(long modelId, ScenarioMemberEnum scenario, long yearId,
            long periodId, int yearOffset, int periodOffset) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        List<String> periods = getPeriodsOf(scenario);
        LocalDate today = LocalDate.now();

        int year;
        if (yearId != 0L) {
            IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNumber, yearId);
            if (yearNode == IDNumberTreeNode.NotFoundTreeNode || !yearNode.getNumber().startsWith(YEAR_PREFIX)) {
                return new Tuple<>(0L, 0L);
            }
            year = Integer.parseInt(yearNode.getNumber().substring(YEAR_PREFIX.length()));
        } else {
            year = today.getYear();
        }

        int index;
        if (periodId != 0L) {
            index = periods.indexOf(MemberReader.findPeriodMemberById(modelNumber, periodId).getNumber());
            if (index < 0) {
                return new Tuple<>(0L, 0L);
            }
        } else {
            index = (today.getMonthValue() - 1) * periods.size() / 12;
        }

        int size = periods.size();
        long position = (long) (year + yearOffset) * size + index + periodOffset;
        long targetYear = Math.floorDiv(position, size);
        int targetIndex = Math.floorMod(position, size);

        long targetYearId = MemberReader.findFyMemberByNum(modelNumber, YEAR_PREFIX + targetYear).getId();
        long targetPeriodId = MemberReader.findPeriodMemberByNum(modelNumber, periods.get(targetIndex)).getId();
        return new Tuple<>(targetYearId, targetPeriodId);
    }

    /**
     * The first and last day of a period of a year ("FY2024", "M_M03" gives 2024-03-01 and
     * 2024-03-31; quarters and half years span their months).
     */
    public static Date[] calcStartAndEndDate(long modelId, String yearNumber, String periodNumber) {
        int year = Integer.parseInt(yearNumber.substring(YEAR_PREFIX.length()));
        String[] parts = splitPeriod(periodNumber);
        int seq = Integer.parseInt(parts[1]);
        int months = parts[0].startsWith("Q") ? 3 : parts[0].startsWith("HF") ? 6 : 1;
        LocalDate start = LocalDate.of(year, (seq - 1) * months + 1, 1);
        LocalDate end = start.plusMonths(months).minusDays(1);
        return new Date[] {toDate(start), toDate(end)};
    }

    /** The first and last day of the year ("FY2024" gives 2024-01-01 and 2024-12-31). */
    public static Date[] calcStartAndEndDate(long modelId, String yearNumber) {
        int year = Integer.parseInt(yearNumber.substring(YEAR_PREFIX.length()));
        return new Date[] {toDate(LocalDate.of(year, 1, 1)), toDate(LocalDate.of(year, 12, 31))};
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * The periods the scenario applies to (its sceneperiod members); empty when it names none.
     */
    public static Set<Long> getPeriodByScene(long modelId, long sceneId) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_scenemembertree", "sceneperiod.fbasedataid",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("id", "=", sceneId)})) {
            long id = row.getLong("sceneperiod.fbasedataid");
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * The year before (FY2024 gives FY2023) when the model has it.
     */
    public static Optional<String> getLastYear(String modelNumber, String yearNumber) {
        String last = lastYear(modelNumber, yearNumber);
        return MemberReader.findFyMemberByNum(modelNumber, last) == IDNumberTreeNode.NotFoundTreeNode
                ? Optional.empty() : Optional.of(last);
    }

    /**
     * The number of the year before (FY2024 gives FY2023).
     */
    public static String lastYear(String modelNumber, String yearNumber) {
        return YEAR_PREFIX + (Integer.parseInt(yearNumber.substring(YEAR_PREFIX.length())) - 1);
    }

    public static String getLastYearElseThrowException(String modelNumber, String yearNumber) {
        return getLastYear(modelNumber, yearNumber).orElseThrow(() -> new KDBizException(String.format(
                ResManager.loadKDString("体系中不存在%s的上一财年。", "PeriodUtils_0", "fi-bcm-common"), yearNumber)));
    }

    /**
     * The period before in the same year, among the model's periods of the same kind (months,
     * quarters, ...) in their order; adjustment periods count only when asked for.
     */
    public static Optional<String> getLastPeriod(String modelNumber, String periodNumber, boolean includeAdjust) {
        List<String> periods = getPeriodsOfKind(modelNumber, periodNumber, includeAdjust);
        int index = periods.indexOf(periodNumber);
        return index > 0 ? Optional.of(periods.get(index - 1)) : Optional.empty();
    }

    public static String getLastPeriodElseThrowException(String modelNumber, String periodNumber, boolean includeAdjust) {
        return getLastPeriod(modelNumber, periodNumber, includeAdjust).orElseThrow(() -> new KDBizException(String.format(
                ResManager.loadKDString("体系中不存在%s的上一期间。", "PeriodUtils_1", "fi-bcm-common"), periodNumber)));
    }

    /**
     * The period before; the first period of a year has the last period of the year before when
     * the model has that year.
     */
    public static Optional<String> getLastPeriod(String modelNumber, String yearNumber, String periodNumber, boolean includeAdjust) {
        String[] last = getLastPeriodIncludeYear(modelNumber, yearNumber, periodNumber, includeAdjust);
        return Optional.ofNullable(last[1]);
    }

    /**
     * The year and period before: {year, period}, {null, null} when there is none.
     */
    public static String[] getLastPeriodIncludeYear(String modelNumber, String yearNumber, String periodNumber, boolean includeAdjust) {
        Optional<String> inYear = getLastPeriod(modelNumber, periodNumber, includeAdjust);
        if (inYear.isPresent()) {
            return new String[] {yearNumber, inYear.get()};
        }
        List<String> periods = getPeriodsOfKind(modelNumber, periodNumber, includeAdjust);
        Optional<String> lastYear = getLastYear(modelNumber, yearNumber);
        if (lastYear.isPresent() && !periods.isEmpty() && periods.indexOf(periodNumber) == 0) {
            return new String[] {lastYear.get(), periods.get(periods.size() - 1)};
        }
        return new String[] {null, null};
    }

    /**
     * Whether the period is the first of its kind (M_M01, Q_Q1, HF_HF1).
     */
    public static boolean isFirstPeriod(String periodNumber) {
        String[] parts = splitPeriod(periodNumber);
        return !parts[1].isEmpty() && Integer.parseInt(parts[1]) == 1;
    }

    public static boolean isFirstPeriod(String modelNumber, String periodNumber) {
        return !getLastPeriod(modelNumber, periodNumber, false).isPresent();
    }

    /**
     * The year a year variable stands for at run time: CurrentYear the run-time year, LastYear
     * the year before; any other number is itself.
     */
    public static Optional<String> trans2SpecificFy(String modelNumber, String runtimeYear, String yearNumber) {
        if ("CurrentYear".equals(yearNumber)) {
            return Optional.of(runtimeYear);
        }
        if ("LastYear".equals(yearNumber)) {
            return getLastYear(modelNumber, runtimeYear);
        }
        return Optional.ofNullable(yearNumber);
    }

    /**
     * The model's periods of the same kind that come after the period (adjusting periods included).
     */
    public static List<String> getAfterPeriod(String modelNumber, String periodNumber) {
        if (periodNumber == null) {
            return new ArrayList<>();
        }
        List<String> periods = getPeriodsOfKind(modelNumber, periodNumber, true);
        int idx = periods.indexOf(periodNumber);
        return idx < 0 ? new ArrayList<>() : new ArrayList<>(periods.subList(idx + 1, periods.size()));
    }

    /**
     * The period a period variable stands for at run time: CurrentPeriod the run-time period,
     * LastPeriod the period before; any other number is itself.
     */
    public static Optional<String> trans2SpecificPeriod(String modelNumber, String runtimePeriod, String periodNumber,
            boolean includeAdjust) {
        if ("CurrentPeriod".equals(periodNumber)) {
            return Optional.of(runtimePeriod);
        }
        if ("LastPeriod".equals(periodNumber)) {
            return getLastPeriod(modelNumber, runtimePeriod, includeAdjust);
        }
        return Optional.ofNullable(periodNumber);
    }

    /**
     * The model's periods of the kind of the given period (same prefix), by their sequence number.
     */
    private static List<String> getPeriodsOfKind(String modelNumber, String periodNumber, boolean includeAdjust) {
        String kind = splitPeriod(periodNumber)[0];
        List<IDNumberTreeNode> nodes = new ArrayList<>();
        for (IDNumberTreeNode node : MemberReader.getAllNodeFromCache(MemberReader.PERIOD, modelNumber).values()) {
            if (node.isShare() || !splitPeriod(node.getNumber())[0].equals(kind) || splitPeriod(node.getNumber())[1].isEmpty()) {
                continue;
            }
            Object adjust = node.getProperty("isadjust");
            if (!includeAdjust && adjust != null && ("true".equalsIgnoreCase(adjust.toString()) || "1".equals(adjust.toString()))) {
                continue;
            }
            nodes.add(node);
        }
        nodes.sort(Comparator.comparingInt((IDNumberTreeNode n) -> Integer.parseInt(splitPeriod(n.getNumber())[1])));
        List<String> numbers = new ArrayList<>(nodes.size());
        nodes.forEach(n -> numbers.add(n.getNumber()));
        return numbers;
    }

    private static List<String> getPeriodsOf(ScenarioMemberEnum scenario) {
        if (scenario == ScenarioMemberEnum.QRPT) {
            return QUARTER_PERIOD;
        }
        if (scenario == ScenarioMemberEnum.SRPT) {
            return HALF_YEAR_PERIOD;
        }
        if (scenario == ScenarioMemberEnum.YDRPT) {
            return YEAR_END_PERIOD;
        }
        return STANDARD_MONTH_PERIOD;
    }

    /**
     * The calendar year of a month of the fiscal year: a fiscal year that starts in a later month (the
     * month its first period ends in, expmonth of the model's first period) ends in the next calendar
     * year, so its months before the start month belong to that year.
     */
    public static int getRealYear(long modelId, int fiscalYear, int month) {
        DynamicObject first = QueryServiceHelper.queryOne("bcm_periodmembertree", "expmonth", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", STANDARD_MONTH_PERIOD.get(0))});
        int startMonth = first == null || first.getInt("expmonth") == 0 ? 1 : first.getInt("expmonth");
        return startMonth > 1 && month < startMonth ? fiscalYear + 1 : fiscalYear;
    }

    /** The day, no later than the last day of the month in the year (31 in April gives 30). */
    public static int getRealDay(int month, int day, int year) {
        return Math.min(day, YearMonth.of(year, month).lengthOfMonth());
    }

    /** The model's period member of the number, empty when there is none. */
    public static Optional<IDNumberTreeNode> getNodeByNumber(String modelNumber, String periodNumber) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, "Period", periodNumber);
        return node == IDNumberTreeNode.NotFoundTreeNode ? Optional.empty() : Optional.of(node);
    }
}
