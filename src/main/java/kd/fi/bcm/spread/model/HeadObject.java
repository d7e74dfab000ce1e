package kd.fi.bcm.spread.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.AnalyticsSolutionDataConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;

/**
 * One entry of a row or column header: for each dimension the member placed there, kept as a map
 * ("number", "memName", "id", "parentNum", "isleaf", "msv" the shown text, ...), and the entry's
 * index in its header.
 */
public class HeadObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String ENTITY = "Entity";

    private final Map<String, Map<String, Object>> members = new LinkedHashMap<>(8);

    private int index;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void addMember(String dimNum, Map<String, Object> member) {
        members.put(dimNum, member);
    }

    public Map<String, Map<String, Object>> getAllMemberMap() {
        return members;
    }

    public Map<String, Object> getSingleDimMember(String dimNum) {
        return members.get(dimNum);
    }

    public int size() {
        return members.size();
    }

    /**
     * The member number of the dimension (e.g. get("fmoney")).
     */
    public Object get(String dimNum) {
        return getMemberNum(dimNum);
    }

    public String getMemberNum(String dimNum) {
        Map<String, Object> m = members.get(dimNum);
        return m == null || m.get("number") == null ? null : m.get("number").toString();
    }

    public String getMemberName(String dimNum) {
        Map<String, Object> m = members.get(dimNum);
        return m == null || m.get("memName") == null ? null : m.get("memName").toString();
    }

    public Long getMemberId(String dimNum) {
        Map<String, Object> m = members.get(dimNum);
        return m == null || m.get("id") == null ? null : Long.valueOf(m.get("id").toString());
    }

    /**
     * Whether the member of the dimension is a leaf: only non-leaf members carry "isleaf".
     */
    public boolean isLeaf(String dimNum) {
        Map<String, Object> m = members.get(dimNum);
        return m == null || m.get("isleaf") == null || Boolean.TRUE.equals(m.get("isleaf"));
    }

    /**
     * The member numbers of the dimensions in order; an entity under a parent is given as
     * "parent_son" when the entry's process is a relation process, the form relation-process data
     * is kept under (as LinkDataTracePlugin keys it).
     */
    public List<String> getCombineList(List<String> dimNums) {
        List<String> list = new ArrayList<>(dimNums.size());
        boolean relaProcess = OrgRelaProcessMembPool.isRelaProcess(getMemberNum("Process"));
        for (String dimNum : dimNums) {
            Map<String, Object> m = members.get(dimNum);
            String number = getMemberNum(dimNum);
            if (ENTITY.equals(dimNum) && m != null && m.get("parentNum") != null && relaProcess) {
                number = m.get("parentNum") + "_" + number;
            }
            list.add(number);
        }
        return list;
    }

    /**
     * The plain member numbers of the dimensions in order.
     */
    public List<String> getCombineListWithOutParent(List<String> dimNums) {
        List<String> list = new ArrayList<>(dimNums.size());
        for (String dimNum : dimNums) {
            list.add(getMemberNum(dimNum));
        }
        return list;
    }

    public Map<String, String> getCombineMap(List<String> dimNums) {
        Map<String, String> map = new LinkedHashMap<>(dimNums.size());
        for (String dimNum : dimNums) {
            map.put(dimNum, getMemberNum(dimNum));
        }
        return map;
    }

    /**
     * dimension number -> (member number, member name).
     */
    public Map<String, Pair<String, String>> getNumberNameMap(List<String> dimNums) {
        Map<String, Pair<String, String>> map = new LinkedHashMap<>(dimNums.size());
        for (String dimNum : dimNums) {
            map.put(dimNum, Pair.onePair(getMemberNum(dimNum), getMemberName(dimNum)));
        }
        return map;
    }

    /**
     * The text shown for the member of the dimension: number, name or "number name" by the show
     * type ("btn_number", "btn_name", else both); a non-leaf member is marked "+  " or keeps the
     * "-  " of an expanded one. The text is kept as the member's "msv". A "more" entry (one whose
     * shown text is the "more" text) keeps its texts.
     */
    public String getShowValue(String showType, String dimNum) {
        Map<String, Object> m = members.get(dimNum);
        if (m == null) {
            return null;
        }
        if (isMore()) {
            return m.get("msv") == null ? null : m.get("msv").toString();
        }
        String number = getMemberNum(dimNum);
        String name = getMemberName(dimNum);
        String text;
        if ("btn_number".equalsIgnoreCase(showType)) {
            text = number;
        } else if ("btn_name".equalsIgnoreCase(showType)) {
            text = name;
        } else {
            text = number + " " + name;
        }
        if (!isLeaf(dimNum)) {
            Object old = m.get("msv");
            text = (old != null && old.toString().startsWith("-  ") ? "-  " : "+  ") + text;
        }
        m.put("msv", text);
        return text;
    }

    /**
     * The text shown for the member of the dimension by the workpaper display type; the short
     * name ("simplename") falls back to the name. With isParSon the number is the
     * "parent_member" number; with withSign a non-leaf member is marked as in getShowValue.
     */
    public String getShowValue(DimensionMemberDisplayTypeEnum displayType, String dimNum,
                               boolean withSign, boolean isParSon) {
        Map<String, Object> m = members.get(dimNum);
        if (m == null) {
            return null;
        }
        String number = getMemberNum(dimNum);
        if (isParSon && m.get("parentNum") != null) {
            number = m.get("parentNum") + "_" + number;
        }
        String name = getMemberName(dimNum);
        String simpleName = m.get("simplename") == null || m.get("simplename").toString().isEmpty() ? name : m.get("simplename").toString();
        String text;
        switch (displayType) {
            case NAME:
                text = name;
                break;
            case NUMBER:
                text = number;
                break;
            case SIMPLE:
                text = simpleName;
                break;
            case NUMBERANDSIMPLE:
                text = number + " " + simpleName;
                break;
            default:
                text = number + " " + name;
                break;
        }
        if (withSign && !isLeaf(dimNum)) {
            Object old = m.get("msv");
            text = (old != null && old.toString().startsWith("-  ") ? "-  " : "+  ") + text;
        }
        m.put("msv", text);
        return text;
    }

    private boolean isMore() {
        String more = AnalyticsSolutionDataConstant.getMoreMessage();
        for (Map<String, Object> m : members.values()) {
            Object shown = m.get("msv");
            if (shown != null && shown.toString().endsWith(more)) {
                return true;
            }
        }
        return false;
    }
}
