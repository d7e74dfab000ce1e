/*
 * Drives a debug page with two jobs: toggling four debug flags and clearing several caches. On
 * creation the checkboxes are loaded from the stored debug switcher and the cache-type combo is
 * filled. The toolbar confirm item saves the checkboxes as a new switcher. Each clear button reads
 * its own input field, throws a business exception when that input is missing, clears the matching
 * cache and logs the action.
 */
package kd.fi.bcm.formplugin.debug;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.DebugSwitcher;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 调试开关页面
 *
 */
public class DebugSwitcherPlugin extends AbstractBaseFormPlugin {

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true,DebugSwitcherPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		// Toolbar items are routed to itemClick and the five buttons to click.
		addItemClickListeners("toolbarap");
		addClickListeners("btn_localcache", "btn_redisclear", "btn_tmpldispenseclear", "btn_entitydataclear","btn_tmplmodelcacheclear");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DebugSwitcher ds = DebugServiceHelper.getDebugSwitcher();
		// Shows the currently stored flags, so confirm saves them unchanged unless they are
		// edited.
		this.getModel().setValue("invelim_switcher", ds.isDebug_InvElim());
		this.getModel().setValue("log_switcher", ds.isDebug_Log());
		this.getModel().setValue("sql_switcher", ds.isDebugDML());
		this.getModel().setValue("monitor_log_switcher", ds.isDebug_MonitorLog());

		ComboEdit combo = (ComboEdit) this.getControl("cachetype");
		List<ComboItem> items = new ArrayList<ComboItem>(10);
		for (CacheTypeEnum item : CacheTypeEnum.values()) {
			// Each enum name serves as both caption and value, so the stored value can be passed
			// straight to CacheTypeEnum.valueOf in click.
			items.add(new ComboItem(new LocaleString(item.name()), item.name()));
		}
		
		combo.setComboItems(items);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String opkey = evt.getItemKey();
		if ("confirm".equals(opkey)) {
			// A fresh switcher is built from all four checkboxes, so every flag is written on each
			// confirm.
			DebugSwitcher ds = new DebugSwitcher();
			boolean invlim = this.getModel().getDataEntity().getBoolean("invelim_switcher");
			boolean logs = this.getModel().getDataEntity().getBoolean("log_switcher");
			boolean sql = this.getModel().getDataEntity().getBoolean("sql_switcher");
			boolean monitorLog = this.getModel().getDataEntity().getBoolean("monitor_log_switcher");
			ds.setDebug_InvElim(invlim);
			ds.setDebug_Log(logs);
			ds.setDebugDML(sql);
			ds.setDebug_MonitorLog(monitorLog);
			DebugServiceHelper.saveDebugSwitcher(ds);
			// Logged at error level, as are the cache clears below.
			log.error(String.format("Debug switch setting. invelim_switcher:%s,log_switcher:%s,sql_switcher:%s,monitor_log_switcher:%s.",invlim,logs,sql,monitorLog));
			this.getView().showSuccessNotification(ResManager.loadKDString("设置成功", "DebugSwitcherPlugin_0", "fi-bcm-formplugin"));
		}
	}

	@Override
	public void click(EventObject evt) {
		String opkey = ((Control) evt.getSource()).getKey();
		if ("btn_localcache".equals(opkey)) {
			String cacheType = this.getModel().getDataEntity().getString("cachetype");
			// Blank or null input stops the action with a message before any cache is touched.
			if (!StringUtils.isNotEmpty(cacheType)) {
				throw new KDBizException(
						ResManager.loadKDString("缓存类型不能为空。", "DebugSwitcherPlugin_1", "fi-bcm-formplugin"));
			}
			// Publishes a message asking for every cache of the chosen type to be cleared.
			MQMessagePublisherServiceHelper.publishClearAllCacheByType(CacheTypeEnum.valueOf(cacheType));
			log.error(String.format("Local Cache clean,cacheType:%s.",cacheType));
		} else if ("btn_redisclear".equals(opkey)) {
			String key = this.getModel().getDataEntity().getString("txt_key");
			if (!StringUtils.isNotEmpty(key)) {
				throw new KDBizException(
						ResManager.loadKDString("请填写“key”。", "DebugSwitcherPlugin_2", "fi-bcm-formplugin"));
			}
			// The word all, in any letter case, clears the whole app cache instead of a single
			// key.
			if ("all".equalsIgnoreCase(key)) {
				AppCacheServiceHelper.clear();
			} else {
				AppCacheServiceHelper.remove(key);
			}
			log.error(String.format("Redis Cache clean,key:%s.",key));
		}else if("btn_entitydataclear".equals(opkey)) {
			String key =this.getModel().getDataEntity().getString("txt_tablekey");
			if (!StringUtils.isNotEmpty(key)) {
				throw new KDBizException(
						ResManager.loadKDString("请填写“key”。", "DebugSwitcherPlugin_2", "fi-bcm-formplugin"));
			}
			// The key is trimmed and read as an entity number, and its metadata selects which
			// entity cache to drop.
			IDataEntityType dt = EntityMetadataCache.getDataEntityType(key.trim());
			if(dt==null) {
				throw new KDBizException(String.format(ResManager.loadKDString("根据编码“%s”找不到具体的实体。", "DebugSwitcherPlugin_3", "fi-bcm-formplugin"),key));
			}
			DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
			cacheManager.removeByDt();
			log.error(String.format("Entity Cache clean,key:%s.",key));
		}else if("btn_tmpldispenseclear".equals(opkey)) {
			if(this.getModel().getValue("model")==null)
				throw new KDBizException(
						ResManager.loadKDString("体系不能为空", "DebugSwitcherPlugin_4", "fi-bcm-formplugin"));
			// The model field holds a collection of rows. Each row's fbasedataid is a selected
			// model, whose number keys the template dispense cache.
			DynamicObjectCollection models = this.getModel().getDataEntity().getDynamicObjectCollection("model");
			for(DynamicObject model :models) {
				AppCacheServiceHelper.removeTemplateDispenseCache(model.getDynamicObject("fbasedataid").getString("number"));
			}
			log.error(String.format("Template Cache clean,opkey:%s.",opkey));
		}else if("btn_tmplmodelcacheclear".equals(opkey)) {
			if(this.getModel().getValue("model4template")==null)
				throw new KDBizException(
						ResManager.loadKDString("体系不能为空", "DebugSwitcherPlugin_4", "fi-bcm-formplugin"));
			DynamicObjectCollection models = this.getModel().getDataEntity().getDynamicObjectCollection("model4template");
			for(DynamicObject model :models) {
				// Each template of the model is looked up, and its id is removed as an app cache
				// key.
				DynamicObjectCollection tmpls = QueryServiceHelper.query("bcm_templateentity", "id", new QFilter("model", "=", model.getDynamicObject("fbasedataid").getLong("id")).toArray());
				for(DynamicObject d :tmpls) {
					AppCacheServiceHelper.remove(d.getString("id"));
				}
				log.error(String.format("Template Cache clean,opkey:%s.",opkey));
			}
		}
		// Reached after every branch that does not throw, including clicks whose key matches none
		// of the branches.
		this.getView().showSuccessNotification(ResManager.loadKDString("清理成功", "DebugSwitcherPlugin_5", "fi-bcm-formplugin"));
	}
}
