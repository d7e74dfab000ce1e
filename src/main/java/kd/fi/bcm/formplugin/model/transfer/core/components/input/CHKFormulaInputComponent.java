/*
 * Imports check formula settings during model transfer and rewrites ids from the source
 * environment that are kept inside their data. Rows of the memberrange entry get their member id
 * mapped to the new key, while header rows get their left and right formulas rewritten. transferId
 * parses each XDM function in a formula and maps the member and custom property ids in its
 * extendsmdfieldvalue condition through pkExchanger. It then regenerates the function and
 * substitutes it back into the formula text. Both overrides run the superclass step first and then
 * add to it.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.business.script.XdmExpressionGenerator;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

import org.apache.commons.collections.CollectionUtils;

@TransferComponent(entityNumber = "bcm_chkformulasetting")
public class CHKFormulaInputComponent extends CommonBillInputComponent {

    public CHKFormulaInputComponent(TransferContext transferContext, EntityName entityName,
                                    PKExchanger pkExchanger,
                                    List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityReferPK() {
        super.updateEntityReferPK();
        if ("memberrange".equals(entityName.getEntryName())) {
            // The row's own primary key locates the record, and no target entity is passed when
            // pkExchanger maps the old member id.
            iteratorBatchProcess(
                    x -> x.set("memberid",
                            pkExchanger.getNewPK(new RecordLocator(entityName, "id", x.getPkValue()),
                                    Optional.empty(), x.getString("memberId"), true)));
        }
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // Only header rows have their formulas rewritten; entry rows return here unchanged.
        if (entityName.isBillEntry()) {
            return;
        }
        iteratorBatchProcess(x -> {
            DynamicObject dyObj = x;
            // Only formulas containing an XDM function are rewritten, and the temp field gets the
            // same text so the two stay in step.
            if (ChkFormulaServiceHelper.hasXdmFormula(dyObj.getString("leftformula"))) {
                String leftFormula = dyObj.getString("leftformula");
                String newFormula = transferId(leftFormula);
                dyObj.set("leftformula", newFormula);
                dyObj.set("lformulatemp", newFormula);
            }
            if (ChkFormulaServiceHelper.hasXdmFormula(dyObj.getString("rightformula"))) {
                String rightFormula = dyObj.getString("rightformula");
                String newFormula = transferId(rightFormula);
                dyObj.set("rightformula", newFormula);
                dyObj.set("rformulatemp", newFormula);
            }

        });
    }

    // Replaces member and custom property ids inside the XDM functions of a formula with their new ids.
    private String transferId(String originalFormula) {
        // Each element is the text of one XDM function in the formula, later used as the exact
        // search string for its replacement.
        List<String> xList = ChkFormulaServiceHelper.getXList(originalFormula);
        String newFormula = originalFormula;
        if (!xList.isEmpty()) {
            for (String f : xList) {
                CommonFormulaModel xdmFormulaBuilder = ChkFormulaServiceHelper.parseXdmFormulaModel(f);
                List<Tuple<String, String, String>> extendMdFieldValue = (List<Tuple<String, String, String>>) xdmFormulaBuilder.getCondition(
                        "extendsmdfieldvalue");
                // Functions whose condition list is null or empty are left as written in the
                // formula.
                if (CollectionUtils.isNotEmpty(extendMdFieldValue)) {
                    List<Tuple<String, String, String>> newExMDFieldValue = new ArrayList<>(extendMdFieldValue.size());
                    for (Tuple tuple : extendMdFieldValue) {
                        // Tuples with no JSON payload in p3 are copied over unchanged.
                        if (tuple.p3 != null) {
                            // The dimension number is the panel key without its prefix, e.g.
                            // "mdfieldpanelABC" yields "ABC", which DimEntityNumEnum maps to the
                            // member entity used for plain ids.
                            String dimNumber = tuple.p1.toString().replace("mdfieldpanel", "");
                            EntityName memberEntityName = new EntityName(DimEntityNumEnum.getEntieyNumByNumber(dimNumber));
                            EntityName customPropEntityName = new EntityName("bcm_definedpropertyvalue");
                            JSONArray jsonArray = JSONArray.parseArray(tuple.p3.toString());
                            for (Object o : jsonArray) {
                                JSONObject json = (JSONObject) o;
                                // An item with a non-empty pid is mapped through
                                // bcm_definedpropertyvalue; otherwise its id, if present, is
                                // mapped as a member of the dimension.
                                if (json.get("pid") != null && !"".equals(json.get("pid").toString())) {
                                    Object oldPK = json.get("pid");
                                    Object id = pkExchanger.getNewPK(
                                            new RecordLocator(customPropEntityName, "id",
                                                    oldPK), Optional.empty(), oldPK.toString(), true);
                                    json.put("pid", id);
                                } else {
                                    Object oldPK = json.get("id");
                                    if(oldPK != null) {
                                        Object id = pkExchanger.getNewPK(
                                                new RecordLocator(memberEntityName, "id",
                                                        oldPK), Optional.empty(), oldPK.toString(), true);
                                        json.put("id", id);
                                    }
                                }
                            }
                            // The tuple is rebuilt with the edited JSON serialized back to text,
                            // and p1 and p2 are kept in their string forms.
                            Tuple<String, String, String> newTuple = Tuple.create(tuple.p1.toString(), tuple.p2.toString(),
                                    jsonArray.toString());
                            newExMDFieldValue.add(newTuple);
                        } else {
                            newExMDFieldValue.add(tuple);
                        }
                    }
                    // The new list replaces the parsed condition, so the regenerated function
                    // carries the mapped ids.
                    xdmFormulaBuilder.addCondition("extendsmdfieldvalue", newExMDFieldValue);
                    String newF = XdmExpressionGenerator.generateFormulaFunction(xdmFormulaBuilder);
                    // String.replace swaps every occurrence of the original function text, so a
                    // function repeated in the formula is rewritten everywhere at once.
                    newFormula = newFormula.replace(f, newF);
                }
            }
        }
        return newFormula;
    }
}
