/*
 * Fills a read-only grid with pairs of check templates whose entries overlap, using data handed in
 * by the opening caller. The form receives a model id and a serialized multimap from pair key to
 * organization numbers. The plugin deserializes the multimap and loads the number and name of
 * every template named in a key with a single query. It then writes one grid row per key and locks
 * the grid.
 */
package kd.fi.bcm.formplugin.check.assign;

import com.google.common.base.Joiner;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class CheckTmplAssignCheckPlugin extends AbstractBaseFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = LongUtil.toLong2(getFormCustomParam("KEY_MODEL_ID"));
        String duplicateTmplStr = (String)getFormCustomParam("duplicateTmpl");
        // A zero model id or an empty payload leaves the grid as the form created it.
        if (modelId == 0L || StringUtils.isEmpty(duplicateTmplStr)){
            return;
        }
        Multimap<TmplPairKey, String> duplicateTmpl = (Multimap<TmplPairKey,String>) ObjectSerialUtil.deSerializedBytes(duplicateTmplStr);
        if (duplicateTmpl.isEmpty()){
            return;
        }

        Set<Long> tmplIds = new HashSet<>(16);

        // Both sides of each key are collected so that one query resolves every template.
        duplicateTmpl.keySet().forEach(tmplPairKey -> {
            tmplIds.add(LongUtil.toLong2(tmplPairKey.getMyTmplId()));
            tmplIds.add(LongUtil.toLong2(tmplPairKey.getOpTmplId()));
        });

        // Map keys are the id as a string, matching the string ids stored in each key. If the
        // query returns an id twice, the first row wins.
        Map<String, DynamicObject> tmplMap = QueryServiceHelper
                .query("bcm_checktmpl",
                        "id,number,name",
                        new QFilter("id","in",tmplIds).toArray())
                .stream().collect(
                        Collectors.toMap(
                        k->k.getString("id"),
                        v->v,
                        (v1,v2)->v1));

        // The rows are recreated to match the number of distinct keys. Swapped pairs count as one
        // key because of how keys compare, and the row counter below must stay within this count.
        getModel().deleteEntryData("entryentity");
        getModel().batchCreateNewEntryRow("entryentity",duplicateTmpl.keySet().size());

        int row = 0;
        for (TmplPairKey tmplPairKey : duplicateTmpl.keySet()) {
            List<String> orgNums = new ArrayList<>(duplicateTmpl.get(tmplPairKey));
            DynamicObject tmpl1 = tmplMap.get(tmplPairKey.getMyTmplId());
            DynamicObject tmpl2 = tmplMap.get(tmplPairKey.getOpTmplId());
            // A template missing from the query result leaves its three cells on that row empty.
            if (tmpl1!=null) {
                getModel().setValue("number1",tmpl1.getString("number"),row);
                getModel().setValue("name1",tmpl1.getString("name"),row);
                getModel().setValue("seq1",tmplPairKey.getMyTmplSeq(),row);
            }
            if (tmpl2!=null) {
                getModel().setValue("number2",tmpl2.getString("number"),row);
                getModel().setValue("name2",tmpl2.getString("name"),row);
                getModel().setValue("seq2",tmplPairKey.getOpTmplSeq(),row);
            }
            // At most ten organization numbers are shown. With twelve, the first ten are joined by
            // commas and "......" is appended.
            getModel().setValue("orgnum",orgNums.size()<=10?Joiner.on(",").join(orgNums):Joiner.on(",").join(orgNums.subList(0,10)) + "......",row);
            row++;
        }

        getView().setEnable(false,"entryentity");
    }
}
