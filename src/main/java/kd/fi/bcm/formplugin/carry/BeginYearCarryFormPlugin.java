/*
 * Shows the entry rows of a saved carry setting as read-only text in this form's "entryentity"
 * grid. afterCreateNewData reads the "id" custom parameter and loads that bcm_carryentity record.
 * It then hands its entries to BatchInsertService with a row mapper that turns each entry into
 * display strings. Entity and account cells join a member name and a range name with "_". Member
 * lookups resolve IDs within the current model.
 */
package kd.fi.bcm.formplugin.carry;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.batch.BatchInsertService;

/**
 * 加载结转设置的分录并展示
 * 
 *
 */
public class BeginYearCarryFormPlugin extends AbstractBaseFormPlugin {

	public static final String ENTRYENTITY = "entryentity";
	
	/**
	 * The order here is the column order. The mapper appends one value per field in this order, so
	 * the returned array lines up with these columns.
	 */
	private static final String[] ENTRYENTITY_FIELDS = { "entity", "account", "scenario", "period"};

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		Object id = this.getFormCustomParam("id");
		Long pkId = LongUtil.toLong(id);
		// A zero id means there is no record to show, so nothing is loaded and the grid stays
		// empty.
		if (pkId != 0L) {
			DynamicObject single = BusinessDataServiceHelper.loadSingle(pkId, "bcm_carryentity");
			if (single != null) {
				DynamicObjectCollection entryentity = single.getDynamicObjectCollection(ENTRYENTITY);
				
				BatchInsertService<DynamicObject> bs = new BatchInsertService<>(ENTRYENTITY,
						ENTRYENTITY_FIELDS);
				bs.batchCreateNewEntryRow(getView(), entryentity, mcData -> {
					List<Object> mcRowData = new ArrayList<>();
					for (String field : ENTRYENTITY_FIELDS) {
						switch (field) {
						case "entity":
							String entityScope = mcData.getString("entityscope");
							// entityscope is stored as "memberId|rangeValue". For example,
							// "1001|10" gives the entity member 1001's name plus "_" plus the name
							// of range 10. Any other shape shows the "无" text instead.
							String[] splits=entityScope.split("\\|");
							String realEntity="";
							if(splits.length==2) {
								realEntity=MemberReader.findEntityMemberById(Long.valueOf(getModelId()), LongUtil.toLong(splits[0])).getName() + "_"+RangeEnum.getRangeByVal(Integer.parseInt(splits[1])).getName();
								mcRowData.add(realEntity);
							}else {
								mcRowData.add(ResManager.loadKDString("无", "BeginYearCarryListPlugin_16",
										"fi-bcm-formplugin"));
							}
							break;
						case "account":
							IDNumberTreeNode member = MemberReader.findMemberById(this.getModelId(), "bcm_accountmembertree", Long.valueOf(mcData.getLong("account.id")));
							if(member != IDNumberTreeNode.NotFoundTreeNode) {
								// A stored scope of 0 is shown as range value 10. A member not
								// found in the account tree shows the "无" text.
								mcRowData.add(member.getName() + "_"+RangeEnum.getRangeByVal(mcData.getInt("scope") == 0 ? 10 : mcData.getInt("scope")).getName());
							}else {
								mcRowData.add(ResManager.loadKDString("无", "BeginYearCarryListPlugin_16",
										"fi-bcm-formplugin"));
							}
							break;
						case "period":
							mcRowData.add(MemberReader.findPeriodMemberById(Long.valueOf(this.getModelId()), Long.valueOf(mcData.getLong("sourceperiod.id"))).getName());
							break;
							
						case "scenario":
							mcRowData.add(MemberReader.findMemberById(this.getModelId(), "bcm_scenemembertree", Long.valueOf(mcData.getLong("scenario.id"))).getName());
							break;
							
						default:
							break;
						}
	
					}
	
					// One element per field in ENTRYENTITY_FIELDS order, since every case adds
					// exactly one value.
					return mcRowData.toArray();
				});
			}
		}
			
		
		
	}

	
	
    
	
}
