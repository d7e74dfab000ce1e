/*
 * Queries transaction operation logs for one model and fills a read-only entry grid with them. On
 * creation the start time defaults to midnight today and the grid is disabled. Show and refresh
 * first validate the model and time range, then loadEntityData queries page 1 with up to 10000
 * records, filtered optionally by transaction type and user, sets a count label and copies each
 * record into a grid row. Reset clears every field of bcm_transaction_log except the model, drops
 * page-cache entries for fields starting with "bcm_" and restores the default start time; download
 * does nothing.
 */
package kd.fi.bcm.formplugin.logmanage;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.log.TransactionLogESHelper;
import kd.fi.bcm.common.Page;
import kd.fi.bcm.common.auditlog.TransactionLogBill;
import kd.fi.bcm.common.oplog.OpLogs;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * description: 上机操作日志
 */
public class BcmOpLogListPlugin extends AbstractBaseListPlugin {
	/**
	 * 体系
	 */
	private static final  String MODEL="model";
	
	/**
	 * 工具栏
	 */
	private static final String TOOLBARAP = "toolbarap";
	
	/**
	 * 显示日志
	 */
	private static final String BARITEMSHOWLOG = "baritemshowlog";
	
	/**
	 * 刷新
	 */
	private static final String BARITEMREFRESH = "baritemrefresh";
	
	/**
	 * 重置查询条件
	 */
	private static final String BARITEMRESET = "baritemreset";
	
	/**
	 * 日志高级查询分录
	 */
	private static final String ENTRYENTITY = "entryentity";
	
	/**
	 * 默认查询页码
	 */
	private static final int DEFAULT_PAGE = 1;
	
	/**
	 * 默认查询数量
	 */
	private static final int DEFAULT_PAGESIZE = 10000;

	/**
	 * 开始时间
	 */
	private static final String START_DATETIME = "startdatetime";
	
	/**
	 * 结束时间
	 */
	private static final String END_DATETIME = "enddatetime";
	
	/**
	 * 事务类型
	 */
	private static final String TRANSACTION = "opcategories";
	
	/**
	 * 用户
	 */
	private static final  String USER = "user";

	/**
	 * 下载操作日志
	 */
	private static final String BARITEMDOWNLOAD="baritemdownload";

	/**
	 * F7字段key前面值,用于重置查询文本前缀为bcm_
	 */
	private static final String F7KEYPREFIX = "bcm_";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// All toolbar buttons reach itemClick through this listener.
		addItemClickListeners(TOOLBARAP);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setDefaultValue();
		refreshBillByUserSelect(new ArrayList<>(), false);
		// Users cannot edit the grid; its rows only come from a query.
		getView().setEnable(Boolean.FALSE,ENTRYENTITY);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	private void setDefaultValue(){

		//开始时间默认当天0时
		LocalDate now = LocalDate.now();
		// Midnight in the server's default zone: at 15:30 on any day the start becomes 00:00 of
		// that day.
		ZonedDateTime zonedDateTime = now.atStartOfDay().atZone(ZoneId.systemDefault());
		Date startTime = Date.from(zonedDateTime.toInstant());
		getModel().setValue(START_DATETIME,startTime);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// 校验按钮
		if (BARITEMSHOWLOG.equals(itemKey)||BARITEMREFRESH.equals(itemKey)){
			Optional<String> validateMsg = validate();
			if (validateMsg.isPresent()){
				this.getView().showTipNotification(validateMsg.get());
				return;
			}
		}
		switch (itemKey){
			case BARITEMSHOWLOG:
			case BARITEMREFRESH:
				loadEntityData();
				break;
			case BARITEMRESET:
				MainEntityType dataEntityType = getModel().getDataEntityType();
				Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
				EntityType bcmAuditLogFields = allEntities.get("bcm_transaction_log");
				Map<String, IDataEntityProperty> fieldsMap = bcmAuditLogFields.getFields();
				fieldsMap.forEach((key, v) -> {
					// Returning from the lambda skips only this field, so the selected model
					// survives a reset.
					if (MODEL.equals(key)){
						return;
					}
					// The start time is cleared here too; setDefaultValue afterwards puts it back.
					getModel().setValue(key,"");
					// 清空缓存
					if (key.startsWith(F7KEYPREFIX)){
						getPageCache().remove(key);
					}
				});
				setDefaultValue();
				this.getView().updateView();
				break;
			case BARITEMDOWNLOAD:
				// Download has no action here.
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the first failing check's message in the order model, start, end. The end time is
	 * optional, and equal start and end pass; start 10:00 with end 09:00 fails.
	 */
	private Optional<String> validate(){
		IDataModel model = this.getModel();
		DynamicObject modelValue = (DynamicObject)model.getValue(MODEL);
		if (Objects.isNull(modelValue)){
			return Optional.of(ResManager.loadKDString("请选择“体系”。","BcmAuditLogListPlugin_0","fi-bcm-formplugin",new Object[0]));
		}
		Date startTime = (Date) model.getValue(START_DATETIME);
		if (Objects.isNull(startTime)){
			return Optional.of(ResManager.loadKDString("请指定开始时间。","BcmAuditLogListPlugin_1","fi-bcm-formplugin",new Object[0]));
		}
		Date endTime = (Date) model.getValue(END_DATETIME);
		if (Objects.nonNull(endTime) && startTime.getTime() > endTime.getTime()){
			return Optional.of(ResManager.loadKDString("开始时间不能大于结束时间。","BcmAuditLogListPlugin_2","fi-bcm-formplugin",new Object[0]));
		}
		return Optional.empty();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent cbe) {
		super.closedCallBack(cbe);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
	}

	/**
	 * 清空分录
	 */
	private void clearEntity(){
		int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
		// Rows are deleted only when the grid has any.
		if (entryRowCount >0){
			this.getModel().deleteEntryData(ENTRYENTITY);
		}
	}

	/**
	 * 刷新日志数据
	 */
	private void loadEntityData(){
		clearEntity();
		IDataModel model = this.getModel();
		DynamicObject modelValue = (DynamicObject)model.getValue(MODEL);
		Date startTime = (Date) model.getValue(START_DATETIME);
		// A missing end time means "up to now".
		Date endTime = Objects.isNull(model.getValue(END_DATETIME))?new Date():
				(Date) model.getValue(END_DATETIME);

		// A start later than the current time is rejected here, after the grid is already cleared,
		// so the grid stays empty.
		if (startTime.getTime() > new Date().getTime()){
			this.getView().showTipNotification(ResManager.loadKDString("开始时间不能大于当前时间。",
					"BcmAuditLogListPlugin_11","fi-bcm-formplugin",new Object[0]));
			return;
		}
		TransactionLogESHelper.TransactionLogQueryParam.Builder builder = new TransactionLogESHelper.TransactionLogQueryParam.Builder(modelValue.getLong("id"),startTime,endTime);
		// The transaction type filter is applied only for a non-null, non-empty value.
		if (Objects.nonNull(model.getValue(TRANSACTION)) && !"".equals(model.getValue(TRANSACTION))){
			builder.setTransactionType(model.getValue(TRANSACTION).toString());
		}
		if (Objects.nonNull(model.getValue(USER))){
			builder.setUserId(((DynamicObject)model.getValue(USER)).getLong("id"));
		}
		// Always page 1 with size 10000, so at most that many records are listed.
		Page<TransactionLogBill> pageBill = TransactionLogESHelper.search(modelValue.getLong("id"),builder.build(),DEFAULT_PAGE,DEFAULT_PAGESIZE);
		// With no records, the entries and the count label stay cleared and only the tip is shown.
		if (pageBill.getTotal() == 0){
			((Label) this.getControl("listtips")).setText("");
			this.getView().showTipNotification(ResManager.loadKDString("未查询到数据，请在日志设置中开启关键事务日志项。",
					"BcmAuditLogListPlugin_12","fi-bcm-formplugin",new Object[0]));
			return;
		}
		Label title = this.getControl("listtips");
		// When the total exceeds the returned size, for example 12500 against 10000, the label
		// shows both numbers; otherwise only the total.
		if (pageBill.getTotal() > pageBill.getSize()){
			title.setText(String.format(ResManager.loadKDString("共%1$s条，列出%2$s条。","BcmOpLogListPlugin_1",
					"fi-bcm-formplugin",new Object[0]),pageBill.getTotal(),pageBill.getSize()));
		}else {
			title.setText(String.format(ResManager.loadKDString("共%1$s条","BcmOpLogListPlugin_2",
					"fi-bcm-formplugin",new Object[0]),pageBill.getTotal()));
		}
		model.deleteEntryData(ENTRYENTITY);
		model.getDataEntity(true);
		if (pageBill.getRecords().isEmpty()) {
			return;
		}
		model.beginInit();
		// Rows are created in one batch sized to the record count, so the loop below can match
		// rows and records by index.
		model.batchCreateNewEntryRow(ENTRYENTITY,pageBill.getRecords().size());
		model.endInit();
		DynamicObjectCollection entryRows = model.getEntryEntity(ENTRYENTITY);
		for (int i = 0; i<entryRows.size(); i++) {
			DynamicObject entity = entryRows.get(i);
			TransactionLogBill x = pageBill.getRecords().get(i);
			entity.set("opuser",x.getUser());
			entity.set("ipfield",x.getIp());
			// The operation category code and the status name are turned into display text through
			// the OpLogs enums.
			entity.set("op", OpLogs.OpCategory.getTextByCode(x.getOperateType()));
			entity.set("subsourcekey",x.getOperate());
			entity.set("status", OpLogs.OpStatus.getTextByName(x.getStatus()));
			entity.set("opstarttime",x.getOperateBeginTime());
			entity.set("opendtime",x.getOperateEndTime());
			entity.set("costtime",x.getCosttime());
		}
		// Only the entry grid is refreshed, not the whole view.
		this.getView().updateView(ENTRYENTITY);
	}
}
