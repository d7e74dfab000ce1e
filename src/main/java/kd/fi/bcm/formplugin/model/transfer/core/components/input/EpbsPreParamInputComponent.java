/*
 * Prepares and stores epbs_preset_param records during a model transfer. For entry rows, each
 * params JSON string is parsed. Its entity ids and scenario ids are rewritten through the shared
 * PKExchanger, its modifier and modify time are set to the current user and time, and the JSON is
 * written back. saveData then keeps only records whose number already exists in epbs_preset_param,
 * swaps each one's id through the exchanger, and batch-inserts the first entry row's params into
 * t_epbs_param_set on the EPM route.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.CloudTypeEnum;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

import org.apache.commons.lang3.StringUtils;

//预设参数
@TransferComponent(entityNumber = "epbs_preset_param")
public class EpbsPreParamInputComponent extends CommonBillInputComponent{

	private final static Log LOG = LogFactory.getLog(EpbsPreParamInputComponent.class);

	public EpbsPreParamInputComponent(TransferContext transferContext,
			EntityName entityName,
			PKExchanger pkExchanger,
			List<DynamicObjWrap> billOrEntries) {
		super(transferContext, entityName, pkExchanger, billOrEntries);
	}

	/**
	 * Runs the parent's reference-key update first. Then, only at the entryentity level, it
	 * rewrites the ids kept inside each row's params JSON text; other entry names get the parent's
	 * work alone.
	 */
	@Override
	public void updateEntityReferPK() {
		super.updateEntityReferPK();
		if("entryentity".equals(entityName.getEntryName())) {
			this.iteratorBatchProcess(obj -> {
				DynamicObject x = obj;
				String params = x.getString("params");
				if(StringUtils.isNotEmpty(params)) {
					JSONObject jsonObject = null;
					try {
						jsonObject = JSON.parseObject(params);
					} catch (Exception e) {
						// Text that is not valid JSON is skipped for this row and keeps its
						// original value, so one bad row does not stop the batch.
						return;
					}
					if(jsonObject != null) {
						replaceOrgAndUserId(jsonObject);
						replaceSceneIds(jsonObject);
						x.set("params", jsonObject.toJSONString());
					}
				}
			});
		}
	}

	//替换情景成员ID
	private void replaceSceneIds(JSONObject jsonObject) {
		// Each scenario element is turned into a string, looked up as a bcm_scenemembertree key,
		// and replaced by the new id as a long. For example, [101, 102] with only 101 mapped to
		// 501 becomes [501, 102]. A missing or empty array is ignored.
		JSONArray scenarios = jsonObject.getJSONArray("scenario");
		if(scenarios != null && scenarios.size() > 0) {
			for(int i = 0; i < scenarios.size(); i++) {
				String sceneId = String.valueOf(scenarios.get(i));
				Object newId = pkExchanger.getNewPK(new RecordLocator(entityName, "params", sceneId), Optional.of(new EntityName("bcm_scenemembertree")), sceneId, Boolean.FALSE);
				if(newId != null) {
					scenarios.set(i, Long.parseLong(newId.toString()));
				}
			}
		}
	}

	//替换单位ID和数据修改人
	private void replaceOrgAndUserId(JSONObject jsonObject) {
		// Every element of the entryentity array is cast to a JSON object. An element
		// {basedatatype: T, entity: 100} gets the key the exchanger returns for 100 in entity T,
		// stored as returned. Elements with no basedatatype, or with a zero or missing entity,
		// keep their id.
		JSONArray entryentity = jsonObject.getJSONArray("entryentity");
		// The user and the timestamp are read once, so all elements of one params object get the
		// same modifier and modify time.
		long curUserId = RequestContext.get().getCurrUserId();
		Date date = new Date();
		if(entryentity != null && entryentity.size() > 0) {
			entryentity.forEach(ele->{
				JSONObject entryJson = (JSONObject) ele;
				String basedatatype = entryJson.getString("basedatatype");
				Long id = entryJson.getLong("entity");
				if(StringUtils.isNotEmpty(basedatatype) && id != null && id != 0) {
					String idStr = String.valueOf(id);
					Object newId = pkExchanger.getNewPK(new RecordLocator(entityName, "params", idStr), Optional.of(new EntityName(basedatatype)), idStr, Boolean.FALSE);
					if(newId != null) {
						entryJson.put("entity", newId);
					}
				}
				Long userId = entryJson.getLong("userId");
				// A non-zero userId becomes the user running the transfer; a zero or absent userId
				// stays as it is.
				if(userId != null && userId != 0) {
					entryJson.put("userId", curUserId);
				}
				if(entryJson.get("modifyTime") != null) {
					entryJson.put("modifyTime", date);
				}
			});
		}
	}

	/**
	 * Does nothing when saving is not required or there are no records. Otherwise it asks
	 * epbs_preset_param which incoming numbers already exist and passes only those records to
	 * updateData; records with new numbers are not written here. A failure is logged with the
	 * entity type name and then rethrown.
	 */
	@Override
	public void saveData() {
		if(!isRequireSave()) {
			return;
		}
		if(billOrEntries.isEmpty()) {
			return;
		}
		OperateOption op = OperateOption.create();
        op.setVariableValue("updateModifyDate", Boolean.TRUE.toString());
        DynamicObjectType objectType = this.billOrEntries.get(0).getValue().getDynamicObjectType();
        Set<String> nums = this.billOrEntries.stream().map(x -> x.getValue().getString("number")).collect(Collectors.toSet());
        DynamicObjectCollection results = QueryServiceHelper.query("epbs_preset_param",
                "id, number", new QFilter[]{
                new QFilter("number", "in", nums)
        });
        Set<String> dataNums = results.stream().map(x -> x.getString("number")).collect(Collectors.toSet());
        List<DynamicObject> upDys = this.billOrEntries.stream().map(x -> x.getValue()).filter(x -> dataNums.contains(x.getString("number"))).collect(Collectors.toList());
        try {
            if(upDys.size() > 0) {
                this.updateData(upDys);
            }
		} catch (Exception e) {
			LOG.error("model_transfer_save_failed on " + objectType.getName() + " on " + e.getMessage(), e);
            throw e;
		}
	}

	private void updateData(List<DynamicObject> upDys) {
		upDys.forEach(ele->{
			// Each record's id is swapped for the key the exchanger pairs with it, so the inserted
			// fid carries that key.
			long id = ele.getLong("id");
			ele.set("id", pkExchanger.getOldPK(Optional.of(new EntityName("epbs_preset_param")), String.valueOf(id), true));
		});
		//使用批量加快操作
		String sql = "INSERT INTO t_epbs_param_set(fid, fentryid, fseq, fmodelid, fparams,fmodifierid, fmodifytime) VALUES (?, ?, 0, ?, ?, ?, ?);";
		List<Object[]> paramsList = new ArrayList<>(upDys.size());
		// One fresh global id per record serves as fentryid, while fseq is fixed at 0.
		long[] entryIds = GlobalIdUtil.genGlobalLongIds(upDys.size());
		for(int i = 0; i < upDys.size(); i++) {
			DynamicObject dy = upDys.get(i);
			// Only the first entryentity row of each record is written, so every record passed in
			// needs at least one entry.
			DynamicObject entryDy = dy.getDynamicObjectCollection("entryentity").get(0);
			Object[] param = new Object[6];
			param[0] = dy.getLong("id");// id
			param[1] = entryIds[i];// entryid
			param[2] = entryDy.getLong("model_id");// model_id
			param[3] = entryDy.getString("params");// params
			param[4] = entryDy.getLong("modifier_id");// modifier_id
			param[5] = entryDy.getDate("modifytime");// modifytime
			paramsList.add(param);
		}
		DB.executeBatch(new DBRoute(CloudTypeEnum.EPM.name()), sql, paramsList);
	}
}
