/*
 * Dialog for choosing how reconciliation differences are handled, stored per model as a "#"-joined
 * list of item keys. On new data it builds a page with one checkbox per difference item from
 * CheckUtil.getDiffItems. It then ticks the items saved in the model's default bcm_checktmpllayout
 * record, first creating that record through CheckHelper if it is missing. Clicking btnok gathers
 * the ticked signs, writes them back with direct SQL, clears the entity cache, logs the change and
 * returns to the parent.
 */
package kd.fi.bcm.formplugin.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.CheckBox;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

/**
 * 对账模板--差异设置
 *
 */
public class CheckTmplDiffSettingPlugin extends AbstractBaseFormPlugin implements DynamicPage {
	
	private static final String CTL_FLEXPANELAP = "flexpanelap";
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btnok");
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		Long model = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		// The caller must pass KEY_MODEL_ID. It goes into the page cache before the page is built.
		getPageCache().put("KEY_MODEL_ID", model.toString());
		initPageView();
	}
	
	
	public void initPageView() {
		Map<String, String> diffItems = CheckUtil.getDiffItems(this.getModelId());
		//根据打卡界面刷新page对象，并显示
		Page page = new Page();
		Area area = getArea(diffItems);
		page.addArea(area);
		setPage(this.getView(), page);
		page.updatePage(this.getView());
		
		QFilter qf = new QFilter("model", "=", Long.valueOf(this.getModelId()));
		// User 0 marks the model-wide default layout record, which applies to every user.
		qf.and(new QFilter("user","=",Long.valueOf(0L)));//0为默认记录，不区分具体用户
		DynamicObject diffSettingDyn = QueryServiceHelper.queryOne("bcm_checktmpllayout","id,model,user,diffsetting",qf.toArray());
		if(diffSettingDyn==null) {
			CheckHelper.insertionUsing(Long.valueOf(this.getModelId()));
			// After CheckHelper.insertionUsing creates the default record, the query is repeated
			// so the value below can be read.
			diffSettingDyn = QueryServiceHelper.queryOne("bcm_checktmpllayout","id,model,user,diffsetting",qf.toArray());
		}
		String oldValue = diffSettingDyn.getString("diffsetting") == null ? "" : diffSettingDyn.getString("diffsetting");
		if (StringUtils.isEmpty(oldValue.trim())) {
			// A null or blank stored value falls back to CheckUtil.DEFEULTDIFFSETTING.
			oldValue = CheckUtil.DEFEULTDIFFSETTING;
		}
		// For example, "A#B" ticks the checkboxes for A and B if both are current diff items.
		// Stored keys that are no longer diff items are skipped.
		Arrays.stream(oldValue.split("#")).forEach(key -> {
			if(diffItems.containsKey(key)) {
				getModel().setValue(key, true);
			}
		});
	}

	/**
	 * 按差异项创建勾选框区域
	 * @param diffItems 
	 * @return
	 */
	private Area getArea(Map<String, String> diffItems) {
		Area area = new Area(CTL_FLEXPANELAP);
		// Checkboxes are laid out in the order of their keys in CheckUtil.diffSettingOrderList,
		// not in map or name order.
		TreeMap<String, String> treeMap = new TreeMap<>(Comparator.comparingInt(e -> CheckUtil.diffSettingOrderList.indexOf(e)));
		treeMap.putAll(diffItems);
		treeMap.forEach((sign,name) ->{
			CheckBox checkBox = new CheckBox(name, sign);
			checkBox.setLabelDirection("v");
			// Each checkbox takes 22% of the row width, so about four fit per line with the
			// margins.
			checkBox.setCustomStyle(e -> {
				e.setWidth(new LocaleString("22%"));
				e.setFontSize(12);
				Style style = new Style();
				Margin margin = new Margin();
				margin.setRight("10px");
				margin.setLeft("10px");
				margin.setTop("15px");
				margin.setBottom("15px");
				style.setMargin(margin);
				e.setStyle(style);
			});
			area.addElement(checkBox);
		});
		
		return area;
	}
	
	
	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		// Keys are compared in lower case, so "btnok" matches whatever case the control key has.
		switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
		case "btnok":
			if(saveDiffSetting()) {
				// The parent gets the marker string "bcm_checkdiffsetting" rather than the saved
				// value.
				getView().returnDataToParent("bcm_checkdiffsetting");
				getView().close();
			}
			break;
		default:
			break;
		}
	}
	
	 private boolean saveDiffSetting() {
		 // Each checkbox's sign is also its model field key, so reading the field by sign gives
		 // its ticked state.
		 Area area = getPage(getView()).findAreaBySign(CTL_FLEXPANELAP);
		 List<String> list = new ArrayList<>(area.getElementListList().size());
		 for(Element element : area.getElementListList()) {
			 if((boolean) getModel().getValue(element.getSign())) {
				 list.add(element.getSign());
			 }
		 }
		 // At least one item must be ticked; otherwise nothing is saved and the dialog stays open.
		 if(list.isEmpty()) {
			 getView().showTipNotification(ResManager.loadKDString("请至少勾选一种差异处理方式。", "CheckTmplDiffSettingPlugin_2", "fi-bcm-formplugin"));
			 return false;
		 }
		 String sql = " update t_bcm_checkrptlot set fdiffsetting = ? where fmodelid = ? and fuserid = ? ";
		 // The value is written in the same "#"-joined format that initPageView splits, for the
		 // model's user-0 default row.
		 DB.execute(BCMConstant.DBROUTE, sql, new Object[] {String.join("#", list), Long.valueOf(this.getModelId()),0L});
		 // The update bypasses the entity layer, so the cached bcm_checktmpllayout data is cleared
		 // to keep later reads from returning the old setting.
		 SaveServiceHelper.clearDataEntityCache("bcm_checktmpllayout");
		 writeMultiLangLog(
				 new OpNameMultiLangEnumBridge("对账差异处理配置",
						 "CheckTmplDiffSettingPlugin_1", "fi-bcm-formplugin",
						 "checkTmplDiffSetting"),
				 OPDescMultiLangEnumBridge.genOpDescBridge(OpItemEnum.SETSUCCESS.getMultiLangEnumBridge(), null));
		 return true;
	 }
}
