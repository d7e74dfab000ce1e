/*
 * Imports data collection plan records. On top of the base date stamping, it rewrites three fields
 * that each hold a JSON list of ids, replacing every old id with its new id from the entity paired
 * with that field.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_datacollectplan")
public class DataCollectPlanInputComponent extends CommonBillInputComponent {

    public DataCollectPlanInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    /**
     * Maps each field name to the entity whose id mapping is used for its values.
     */
    private final static Map<String, String> needDealFieldMap = MapInitHelper.ofMap("mulentity", "bcm_entitymembertree",
                                                                                     "multemplate", "bcm_templateentity",
                                                                                     "mulcatalog", "bcm_templatecatalog");

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        iteratorBatchProcess(x -> {
            needDealFieldMap.forEach((field,entityFrom) -> {
                // A field that parses to null or to an empty list is written back as "[]".
                List<String> mulMembers = JSON.parseObject(x.getString(field), new TypeReference<List<String>>() {
                }, new Feature[0]);
                // A HashSet drops duplicate new ids and does not keep list order; the ids are
                // written back as numbers, not strings.
                Set<Object> newMemberSet=new HashSet<>(16);
                if (mulMembers != null && !mulMembers.isEmpty()) {
                    for (String originPk : mulMembers) {
                        Long originPkId = LongUtil.toLong(originPk);
                        // Ids that convert to 0 are dropped; for ["0","12"] only "12" is mapped,
                        // and the field becomes a one-element array holding its new id.
                        if (originPkId != 0) {
                            Object newPK = pkExchanger.getNewPK(new RecordLocator(this.entityName, field, originPk),
                                    Optional.of(new EntityName(entityFrom)), originPk, true);
                            newMemberSet.add(LongUtil.toLong(newPK));
                        }
                    }
                }
                 x.set(field,JSON.toJSONString(newMemberSet));
            });
        });

    }
}
