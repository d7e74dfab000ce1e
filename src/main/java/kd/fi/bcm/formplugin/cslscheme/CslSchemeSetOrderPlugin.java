/*
 * A dialog that lists the consolidation schemes of one model and dimension in an entry grid and
 * saves their on-screen row order as dseq. afterCreateNewData caches the model id and fills the
 * grid through refreshEntryEntity. Clicking btnok reloads those schemes by id and numbers them in
 * grid order. It then saves them, writes an operation log, notifies the parent form and closes.
 */
package kd.fi.bcm.formplugin.cslscheme;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;

public class CslSchemeSetOrderPlugin extends AbstractBaseBasicPlugIn{
	
	/**
	 * Key of the entry grid that both the loader and the save handler read.
	 */
	private static final String entryEntity = "entryentity";
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long modelId = LongUtil.toLong2(getFormCustomParam("KEY_MODEL_ID"));
		getPageCache().put("KEY_MODEL_ID", modelId.toString());
		refreshEntryEntity();
	}

	/**
	 * Clears the grid before filling it, so repeated calls never duplicate rows; then copies the
	 * permitted nodetype "1" schemes of this model and dimension, ordered by dseq then createdate.
	 */
	private void refreshEntryEntity() {
		// 先清空数据
		getModel().deleteEntryData(entryEntity);
		// 查询现有排序所有数据
		Long dimId = LongUtil.toLong2(getFormCustomParam("dimId"));
		QFilter qFilter = new QFilter("model", "=", getModelId());
		qFilter.and("nodetype", "=", "1");
		qFilter.and("dimension", "=", dimId);
		DynamicObjectCollection queryDatas = QueryServiceHelper.query("bcm_cslscheme",
				"id, name,number,parent.name, isenable,creater.name,createdate", qFilter.toArray(),
				"dseq,createdate", -1);
		// Rows removed here by permission never appear in the grid, so their dseq is left
		// unchanged on save.
		CslSchemeServiceHelper.filterByPerm(queryDatas, getModelId(), dimId);
		if (!queryDatas.isEmpty()) {
			// Rows are created in one batch and filled by index, so grid row i holds the i-th
			// query record.
			getModel().beginInit();
			int row = 0;
			getModel().batchCreateNewEntryRow(entryEntity, queryDatas.size());
			for (DynamicObject d : queryDatas) {
				DynamicObject rowObj = getModel().getEntryRowEntity(entryEntity, row);
				rowObj.set("id", d.getLong("id"));
				rowObj.set("name", d.getString("name"));
				rowObj.set("number", d.getString("number"));
				rowObj.set("catalog", d.getString("parent.name"));
				// The enabled flag is shown as localized yes/no text, not as a boolean.
				rowObj.set("isenable",
						d.getBoolean("isenable")
								? ResManager.loadKDString("是", "CslSchemeSetOrderPlugin_1", "fi-bcm-formplugin")
								: ResManager.loadKDString("否", "CslSchemeSetOrderPlugin_2", "fi-bcm-formplugin"));
				rowObj.set("creater.name", d.getString("creater.name"));
				rowObj.set("createdate", d.getDate("createdate"));
				row++;
			}
			getModel().endInit();
		}
		// The view is refreshed even when no rows were found, so the cleared grid is displayed.
		getView().updateView(entryEntity);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String opkey = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(opkey)) {
			DynamicObjectCollection docs = getModel().getEntryEntity(entryEntity);
			if (docs.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("无需要设置排序的数据。",
						"CslSchemeSetOrderPlugin_3", "fi-bcm-formplugin"));
				return;
			}
			// Grid order is the order being saved, so this list fixes each scheme's new dseq.
			List<Long> ids = docs.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
			// 根据ids查询
			DynamicObject[] dbDatas = BusinessDataServiceHelper.load("bcm_cslscheme",
					"id,dseq,modifier,modifytime", new QFilter("id", "in", ids).toArray());
			// A count mismatch means some listed schemes could not be loaded, so nothing is saved
			// and the user must reopen the dialog.
			if (dbDatas.length != docs.size()) {
				getView().showTipNotification(ResManager.loadKDString("视图已被删除，请重新打开排序设置。",
						"CslSchemeSetOrderPlugin_4", "fi-bcm-formplugin"));
				return;
			}
			// If an id repeats, the first loaded object is kept.
			Map<Long, DynamicObject> map = Stream.of(dbDatas)
					.collect(Collectors.toMap(d -> d.getLong("id"), d -> d, (d1, d2) -> d1));
			// Numbering starts at zero; for example, rows A, B and C get dseq 0, 1 and 2.
			int seq = 0;
			for (Long id : ids) {
				DynamicObject dyn = map.get(id);
				if (dyn != null) {
					dyn.set("dseq", seq++);
				}
			}
			// All loaded schemes are updated in one call; only dseq was changed here.
			SaveServiceHelper.update(map.values().toArray(new DynamicObject[0]));
			Long dimId = LongUtil.toLong2(getFormCustomParam("dimId"));
			DynamicObject dimDyn = MemberReader.getDimensionDynById(dimId);
			// The log names the dimension and uses an empty name when the dimension id cannot be
			// resolved.
			this.writeMultiLangLog(
					new OpNameMultiLangEnumBridge("设置排序", "CslSchemeSetOrderPlugin_6", "fi-bcm-formplugin", "setorder"),
					new OPDescMultiLangEnumBridge("%1$s维度视图设置排序成功", "CslSchemeSetOrderPlugin_7",
							"fi-bcm-formplugin", OPDescMultiLangEnumBridge
									.genBridgeArgs(new String[] { dimDyn == null ? "" : dimDyn.getString("name") })));
			IFormView parentView = getView().getParentView();
			parentView
					.showSuccessNotification(ResManager.loadKDString("保存成功。", "CslSchemeSetOrderPlugin_5", "fi-bcm-formplugin"));
			// Pushes the parent's pending actions, including the success notice, to the client
			// before this dialog closes.
			getView().sendFormAction(parentView);
			getView().close();
		}

	}
}
