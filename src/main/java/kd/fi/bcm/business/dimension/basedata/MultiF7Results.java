package kd.fi.bcm.business.dimension.basedata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.spread.domain.view.builder.analymodel.FieldScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;

/**
 * What a multi-member picker returned: the chosen members (rows with memberid, number, name,
 * scope) and, when the model is known, the dimension they belong to.
 */
public class MultiF7Results implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<MultiF7Result> list = new ArrayList<>(8);

    private DynamicObject dimDy;

    public static MultiF7Results buildParam(DynamicObjectCollection rows) {
        MultiF7Results results = new MultiF7Results();
        for (DynamicObject row : rows) {
            results.list.add(new MultiF7Result(row.getLong("memberid"), row.getString("number"), row.getString("name"),
                    row.getInt("scope"), row.containsProperty("pid") ? row.getLong("pid") : 0L));
        }
        return results;
    }

    /**
     * Like buildParam, with the dimension of the chosen members in the model.
     */
    public static MultiF7Results buildParam(DynamicObjectCollection rows, long modelId) {
        MultiF7Results results = buildParam(rows);
        if (!results.list.isEmpty() && rows.get(0).containsProperty("dimension")) {
            Object dim = rows.get(0).get("dimension");
            long dimId = dim instanceof DynamicObject ? ((DynamicObject) dim).getLong("id") : rows.get(0).getLong("dimension");
            results.dimDy = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,membermodel", new QFilter[]{
                    new QFilter("model", "=", modelId), new QFilter("id", "=", dimId)});
        }
        return results;
    }

    /** The members of a float line's member scopes, each with its scope. */
    public static MultiF7Results buildParam(long modelId, List<DynaMembScopeInfo> scopes) {
        return ofScopes(scopes, DynaMembScopeInfo::getMember,
                DynaMembScopeInfo::getRangeId);
    }

    /** The members set on a field of an analysis template, each with its scope. */
    public static MultiF7Results buildParam_Analy(long modelId, List<FieldScopeInfo> scopes) {
        return ofScopes(scopes, FieldScopeInfo::getMember,
                FieldScopeInfo::getRangeId);
    }

    /** The members of the scopes (those that have one), each with its scope. */
    private static <S> MultiF7Results ofScopes(List<S> scopes, Function<S, DimMember> memberOf,
            ToIntFunction<S> rangeOf) {
        MultiF7Results results = new MultiF7Results();
        if (scopes != null) {
            for (S scope : scopes) {
                DimMember member = memberOf.apply(scope);
                if (member != null) {
                    results.list.add(new MultiF7Result(member.getId() == null ? 0L : member.getId(), member.getNumber(),
                            member.getName(), rangeOf.applyAsInt(scope), 0L));
                }
            }
        }
        return results;
    }

    public List<MultiF7Result> getList() {
        return list;
    }

    public DynamicObject getDimDy() {
        return dimDy;
    }

    /**
     * The chosen members as maps of id, number, name and scope (the form kept in page caches and
     * schedule parameters).
     */
    public List<Map<String, String>> toList() {
        List<Map<String, String>> maps = new ArrayList<>(list.size());
        for (MultiF7Result result : list) {
            Map<String, String> map = new LinkedHashMap<>(4);
            map.put("id", String.valueOf(result.getId()));
            map.put("number", result.getNumber());
            map.put("name", result.getName());
            map.put("scope", String.valueOf(result.getScope()));
            maps.add(map);
        }
        return maps;
    }

    /**
     * The chosen members as shown in a field: "name(scope)" joined by ";", the scope left out
     * for a member chosen alone.
     */
    public String getShowText() {
        List<String> texts = new ArrayList<>(list.size());
        for (MultiF7Result result : list) {
            RangeEnum range = RangeEnum.getRangeByVal(result.getScope());
            texts.add(range == null || range == RangeEnum.VALUE_10 ? result.getName() : result.getName() + "(" + range.getName() + ")");
        }
        return String.join(";", texts);
    }
}
