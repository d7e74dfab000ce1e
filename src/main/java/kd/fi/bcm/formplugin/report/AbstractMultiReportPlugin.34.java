/*
 * Builds query filters for the member-tree controls of a multi-report form, and saves a
 * non-financial rich-text report alongside its report record. getAllMemberByRange collects range
 * filters from the template's page, filter and page-property entries whose entity key matches the
 * control key. It then ANDs a read/write permission filter onto the result, and for the period
 * tree it narrows the ids to the scenario's periods via getPeriodMemberIds. Saving runs
 * actionSaveNotFin, then saveNotFinReport, then saveNotFinContent: the text is stored first so its
 * id can go into the report's nofin field. queryNonFinReport finds the report by entity, currency,
 * year, period, model and template, and getNotFinInfoByPostman reuses that lookup to show the
 * stored text.
 */
package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.spread.SpreadUtils;

/**
 * modelId starts at 0 and is read directly only for the isNewPermVersion config check in
 * getAllMemberByRange; every other call in this class goes through getModelId().
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

	protected long modelId = 0;

	/**
	 * Returns null when no template entry matches ctrlKey; matching entries are ORed together, and
	 * a matched page or filter member whose dimension is null raises the "save template first"
	 * error.
	 */
	private QFilter getAllMemberByRange(String ctrlKey) {
		List<PageDimensionEntry> pe = getTemplateModel().getPageDimensionEntries();
		List<FilterDimensionEntry> fes = getTemplateModel().getFilterDimensionEntries();
		QFilter filter = null;
		long dimensionId = 0;
		for (PageDimensionEntry pey : pe) {
			List<Member> lm = pey.getMembers();
			for (Member member : lm) {
				String entity = member.getDataEntityNumber();
				String entity1 = entity;
				// User-defined trees share one entity, so the key gains the dimension number, e.g.
				// entity bcm_userdefinedmembertree with dimension UD1 gives
				// bcm_userdefinedmembertree_ud1.
				if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
					entity1 = (entity + "_" + member.getDimension().getNumber()).toLowerCase(Locale.ENGLISH);
				}
				if (ctrlKey.equals(entity1)) {
					kd.fi.bcm.business.template.model.Dimension dim = member.getDimension();
					if (dim != null) {
						dimensionId = dim.getId();
						// The false flag marks a range built from a member itself; the
						// property-based ranges further down pass true.
						QFilter filterRange = new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
								member.getId(), member.getNumber(), member.getScope(), false, getModelId())
										.buildFilterByScope();

						QFilter filterICEntity=SpreadUtils.getFilter_ICEntity(getModelId(), this.getSpreadModel(), member,
								getCurrentReportCommonParam("id"));
						// When an intercompany entity filter exists for this member, it further
						// restricts the member's range rather than widening it.
						filterRange = filterICEntity == null ? filterRange :filterRange.and(filterICEntity);
						// Several matching members in the page entries are combined with OR, so
						// any of their ranges is accepted.
						filter = filter == null ? filterRange : filter.or(filterRange);
					} else {
						throw new KDBizException(
								ResManager.loadKDString("请先保存模板。", "AbstractMultiReportPlugin_148", "fi-bcm-formplugin"));
					}
				}
			}
		}
		for (FilterDimensionEntry fe : fes) {
			List<FilterDimMember> members = fe.getMembers();
			for (FilterDimMember member : members) {
				// Non-custom filter members are keyed by their own data entity number; custom ones
				// are keyed by the dimension's member entity number instead.
				if (!member.isCustom()) {
					String entity = member.getDataEntityNumber();
					String entity1 = entity;
					if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
						entity1 = (entity + "_" + member.getDimension().getNumber()).toLowerCase(Locale.ENGLISH);
					}
					if (ctrlKey.equals(entity1)) {
						kd.fi.bcm.business.template.model.Dimension dim = member.getDimension();
						if (dim != null) {
							dimensionId = dim.getId();
							Map<DimTypesEnum, Object> commonMap = getCurrentReportCommonParam("number");
							QFilter filterEntity = SpreadUtils.getFilter_Entity(this.getSpreadModel(), member, commonMap, getModelId());
							// The entity filter from the spread is ORed in before this member's
							// range is added, so it widens the result instead of narrowing it.
							filter = filterEntity == null ?  filter: filterEntity.or(filter);
							QFilter filterRange = new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
									member.getId(), member.getNumber(), member.getScope(), false, getModelId())
											.buildFilterByScope();

							QFilter filterICEntity=SpreadUtils.getFilter_ICEntity(getModelId(), this.getSpreadModel(), member,
									getCurrentReportCommonParam("id"));
							filterRange = filterICEntity == null ? filterRange :filterRange.and(filterICEntity);
							filter = filter == null ? filterRange : filter.or(filterRange);
						} else {
							throw new KDBizException(ResManager.loadKDString("请先保存模板。", "AbstractMultiReportPlugin_148",
									"fi-bcm-formplugin"));
						}
					}
				} else {
					kd.fi.bcm.business.template.model.Dimension dim = member.getDimension();
					String entity = dim.getMemberEntityNumber();
					String entity1 = entity;
					if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
						entity1 = (entity + "_" + dim.getNumber()).toLowerCase(Locale.ENGLISH);
					}

					if (ctrlKey.equals(entity1)) {
						dimensionId = dim.getId();
						MembProperty membPro = member.getMembProperty();
						// For a custom member the range is built with the true flag, the same as
						// for page properties.
						if (filter == null) {
							filter = new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
									member.getId(), member.getNumber(), member.getScope(), true, getModelId())
											.buildFilterByScope();
						} else {
							filter.or(new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
									membPro.getId(), membPro.getNumber(), membPro.getScope(), true, getModelId())
											.buildFilterByScope());
						}
					}
				}
			}
		}
		List<PageDimPropEntry> prop = getTemplateModel().getPagePropEntries();
		// Every property of a matching page-property dimension contributes one range, each built
		// with the true flag.
		for (PageDimPropEntry pey : prop) {
			kd.fi.bcm.business.template.model.Dimension dim = pey.getDimension();
			String entity = dim.getMemberEntityNumber();
			String entity1 = entity;
			if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
				entity1 = (entity + "_" + dim.getNumber()).toLowerCase(Locale.ENGLISH);
			}
			if (ctrlKey.equals(entity1)) {
				dimensionId = dim.getId();
				List<MembProperty> cp = pey.getAllMembProperties();
				for (MembProperty mpy : cp) {
					if (filter == null) {
						filter = new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), mpy.getId(),
								mpy.getNumber(), mpy.getScope(), true, getModelId()).buildFilterByScope();
					} else {
						filter.or(new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
								mpy.getId(), mpy.getNumber(), mpy.getScope(), true, getModelId()).buildFilterByScope());
					}
				}
			}
		}
		// No entry matched, so the method returns here without a permission filter.
		if (dimensionId == 0) {
			return filter;
		}
		// dimensionId holds the last matching entry's dimension, so the permission filter follows
		// that dimension.
		String dimNumber = MemberReader.getDimensionNumById(dimensionId);
		QFilter permFilter;
		// For the Entity dimension on the consolidated report process form under the new
		// permission version, only a model restriction is applied in place of member permissions.
		if("Entity".equals(dimNumber) && "bcm_cslreportprocess".equals(getView().getEntityId())
				&& ConfigServiceHelper.getBoolParam(modelId, "isNewPermVersion")) {
			permFilter = new QFilter("model", "=", getModelId());
		} else {
			permFilter = PermissionServiceImpl.getInstance(getModelId()).getReadOrWritePermFilter(dimensionId,
					DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id");
		}
		// Permission is ANDed onto the whole OR of ranges, so a member must be both in range and
		// readable or writable.
		filter = filter != null ? filter.and(permFilter) : permFilter;
		// The period tree is reduced to explicit ids: rows matching the filter are intersected
		// with the scenario's periods, e.g. query ids {1,2,3} and scenario ids {2,3,4} give id in
		// {2,3}.
		if (ctrlKey.equals("bcm_periodmembertree")) {
			Set<Long> pk = getPeriodMemberIds();
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_periodmembertree", "id", new QFilter[]{filter});
			Set<Long> pks = (Set<Long>) doc.stream().map(d -> (Long) d.getLong("id")).collect(Collectors.toSet());
			pks.retainAll(pk);
			filter = new QFilter("id","in", pks);
		}
		return filter;

	}

	/**
	 * Walks up the parent chain from id through periodMembers, adding each id it finds into
	 * allParent; it stops at a parent.id of 0 or at an id missing from the map, and the map keys
	 * must be Long for get(id) to hit.
	 */
	private Set<Long> getAllParent(Map<Object, DynamicObject> periodMembers, Long id, Set<Long> allParent) {
		DynamicObject period = periodMembers.get(id);
		if (period != null) {
			allParent.add(period.getLong("id"));
			if (period.getLong("parent.id") != 0L) {
				Set<Long> all = getAllParent(periodMembers, period.getLong("parent.id"), allParent);
				// The recursive call fills the same set, so addAll adds nothing new here.
				allParent.addAll(all);
			}
			return allParent;
		} else {
			return allParent;
		}
	}

	/**
	 * Returns the period ids linked to the current scenario, minus adjustment periods of other
	 * years.
	 */
	protected Set<Long> getPeriodMemberIds() {
		Set<Long> pk = new HashSet<>(16);
		DynamicObjectCollection col = null;
		try {
			Object obj = getModel().getValue("bcm_scenemembertree");
			// This exception is caught by the catch below, so an empty scenario control also falls
			// through to loading the scenario by the report's scenario id.
			if (null == obj) {
				throw new KDBizException(
						ResManager.loadKDString("请选择“情景”。", "AbstractMultiReportPlugin_149", "fi-bcm-formplugin"));
			}
			col = (DynamicObjectCollection) ((DynamicObject) obj).get("sceneperiod");
		} catch (Exception e) {
			// The fallback depends on the common report params holding a SCENARIO id; the scenario
			// is loaded to read its sceneperiod collection.
			Long id = LongUtil.toLong(getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
			col = (DynamicObjectCollection) BusinessDataServiceHelper
					.loadSingle("bcm_scenemembertree", "id,sceneperiod", new QFBuilder("id", "=", id).toArray())
					.get("sceneperiod");
		}
				// sceneperiod is a multi-basedata collection; each row's fbasedataid holds the
				// period member.
				col.forEach(item -> {
						pk.add(item.getDynamicObject("fbasedataid").getLong("id"));
				});
		QFilter qFilter = new QFilter("id", "in", pk);
		DynamicObjectCollection coll = QueryServiceHelper.query("bcm_periodmembertree", "id,number,isadjust,useyear", qFilter.toArray());

		// 过滤掉不属于当前年度的调整期
		String year = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.YEAR);
		// The match is a substring test on useyear, so an adjustment period stays when its useyear
		// text contains the current year number anywhere.
		if (StringUtils.isNotEmpty(year)) {
			coll.removeIf(m -> m.getBoolean("isadjust") && !m.getString("useyear").contains(year));
		}

		// When no period rows come back, pk keeps the raw scenario ids rather than an empty set.
		if (!coll.isEmpty()) {
			pk.clear();
			coll.forEach(item -> pk.add(item.getLong("id")));
		}

		return pk;
	}


	/**
	 * Returns the display name of the page or page-property dimension behind ctrlKey, or null;
	 * filter entries are not searched.
	 */
	private String getDimName(String ctrlKey) {
		String simp = null;
		if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
			// Offset 26 is the length of bcm_userdefinedmembertree plus the underscore, so
			// bcm_userdefinedmembertree_ud1 yields ud1, compared with the lowercased dimension
			// number.
			simp = ctrlKey.substring(26);
			ctrlKey = "bcm_userdefinedmembertree";
		}
		List<PageDimensionEntry> pe = getTemplateModel().getPageDimensionEntries();
		for (PageDimensionEntry pey : pe) {
			if (ctrlKey.equals(pey.getDimension().get("memberentitynumber"))) {
				if (simp == null) {
					return pey.getDimension().getName();
				}
				if (simp.equals(pey.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
					return pey.getDimension().getName();
				}
			}
		}
		List<PageDimPropEntry> pageprop = getTemplateModel().getPagePropEntries();
		for (PageDimPropEntry pey : pageprop) {
			if (ctrlKey.equals(pey.getDimension().get("memberentitynumber"))) {
				if (simp == null) {
					return pey.getDimension().getName();
				}
				if (simp.equals(pey.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
					return pey.getDimension().getName();
				}
			}
		}

		return null;
	}

	protected void actionSaveNotFin() {
		// The postman must already be cached under notFinPostman before this action runs.
		ReportPostmanByEntity pm = (ReportPostmanByEntity) deSerializedBytes(
				getPageCache().get("notFinPostman"));
		saveNotFinReport(pm);
		writeMultiLangLog(
				new OpNameMultiLangEnumBridge("保存", "AbstractMultiReportPlugin_142",
						"fi-bcm-formplugin", "save"),
				new OPDescMultiLangEnumBridge(
						"非财务信息保存成功。", "AbstractMultiReportPlugin_150", "fi-bcm-formplugin", new String[0]));
		getView().showSuccessNotification(
				ResManager.loadKDString("保存成功。", "AbstractMultiReportPlugin_151", "fi-bcm-formplugin"));
	}

	/**
	 * Creates or updates the report record for the postman's dimensions and links it to the saved
	 * non-financial text.
	 */
	private void saveNotFinReport(ReportPostmanByEntity pm) {
		DynamicObject record = queryNonFinReport(pm, false);
		// An existing record can be saved only while in the weaving or back status; any other
		// status shows a tip and saves nothing.
		if (record != null && !ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus"))
				&& !ReportStatusEnum.BACK.status().equals(record.getString("reportstatus"))) {
			this.getView().showTipNotification(ResManager.loadKDString("只有编制中或者打回状态的报表才可以保存。",
					"AbstractMultiReportPlugin_139", "fi-bcm-formplugin"));
			return;
		}
		boolean isExists = true;
		if (record == null) {
			isExists = false;
		}
		record = record == null ? ORM.create().newDynamicObject("bcm_reportentity") : record;
		record.set("model", pm.getModelPK());
		record.set("fyear", pm.getYearPK());
		record.set("period", pm.getPeriodPK());
		record.set("currency", fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));
		record.set("entity", pm.getEntityPK(null));
		record.set("template", pm.getTemplatePK((Pair) pm.getPairs().get(0)));
		// Every save sets the status back to weaving, including records that were in the back
		// status.
		record.set("reportstatus", ReportStatusEnum.WEAVING.status());
		record.set("modifier", getUserId());
		record.set("modifytime", getCurrentSysTime());
		Long notFinRecordId = 0L;
		if (!isExists) {
			record.set("creator", getUserId());
			record.set("createtime", getCurrentSysTime());
		} else {
			// An existing record's linked text id is passed on so the same text row is updated in
			// place.
			notFinRecordId = record.getLong("nofin.id");
		}

		// The text is saved first, in its own transaction, because its id must be set on the
		// record before the record is written.
		notFinRecordId = saveNotFinContent(pm, notFinRecordId);
		record.set("nofin", notFinRecordId);

		// Saving the record and syncing the task status share one transaction; any throwable marks
		// it for rollback and is rethrown as KDBizException with the original message.
		try (TXHandle tx = TX.required()) {
			try {
				BusinessDataWriter.save(record.getDataEntityType(), new Object[]{record});
				//同步汇报任务状态
				MyTaskStatusHelper.synchronizeTaskStatus(new DynamicObject[]{record}, false);
			} catch (Throwable e) {
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}

	}

	/**
	 * An id of 0 creates a new text row with the report's dimension fields; otherwise the existing
	 * row is loaded and only its text is replaced.
	 */
	private Long saveNotFinContent(ReportPostmanByEntity pm, long notFinRecordId) {
		DynamicObject dot = null;
		if (notFinRecordId == 0L) {
			dot = BusinessDataServiceHelper.newDynamicObject("bcm_nofinancialentity");
			dot.set("model", pm.getModelPK());
			dot.set("year", pm.getYearPK());
			dot.set("period", pm.getPeriodPK());
			dot.set("currency", fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));
			dot.set("entity", pm.getEntityPK(null));
			dot.set("template", pm.getTemplatePK((Pair) pm.getPairs().get(0)));
		} else {
			dot = BusinessDataServiceHelper.loadSingle(notFinRecordId, "bcm_nofinancialentity");
		}
		IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		// The rich text comes from the client view state notfininfo, so the client must have
		// pushed that state before the save.
		String content = (String) proxy.getViewState("notfininfo");
		dot.set("text", content);

		try (TXHandle tx = TX.required()) {
			BusinessDataWriter.save(dot.getDataEntityType(), new Object[]{dot});
		}

		// For a new row the id is read after the save, which is what gives it a value.
		return dot.getLong("id");

	}

	/**
	 * 查询非财务报表
	 */
	private DynamicObject queryNonFinReport(ReportPostmanByEntity pm, boolean isOnlyQueryTextField) {
		QFilter entFilter = new QFilter("entity.id", "=", pm.getEntityPK(null));
		// The currency is converted the same way as on save, so the lookup matches what
		// saveNotFinReport stored.
		QFilter currFilter = new QFilter("currency.id", "=",
				fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));
		QFilter yearFilter = new QFilter("fyear.id", "=", pm.getYearPK());
		QFilter periodFilter = new QFilter("period.id", "=", pm.getPeriodPK());
		QFilter modelFilter = new QFilter("model.id", "=", pm.getModelPK());
		QFilter templateFilter = new QFilter("template.id", "=", pm.getTemplatePK((Pair) pm.getPairs().get(0)));

		// queryOne yields a lightweight row with only the id and the linked text; when no report
		// matches it is null.
		DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", "id,nofin.text", new QFilter[]{
				entFilter, currFilter, yearFilter, periodFilter, modelFilter, templateFilter });
		// 如果不是只查询非财务更新内容，那么把这个单据对象整个返回
		if (!isOnlyQueryTextField && report != null) {
			// The save path needs a full, writable object, so the report is reloaded by id; the
			// text-only path keeps the lightweight row.
			report = BusinessDataServiceHelper.loadSingle(report.get("id"), "bcm_reportentity");
		}
		return report;
	}

	/**
	 * 与非财务逻辑相关
	 */
	public List<ComponentInfo> getNotFinInfoByPostman(ReportPostmanByEntity pm) {
		// Always returns exactly one rich-text component, filled with an empty string when no
		// report exists yet.
		List<ComponentInfo> components = new ArrayList<ComponentInfo>();
		DynamicObject report = queryNonFinReport(pm, true);
		ComponentInfo component = new ComponentInfo("notfininfo", ResManager.loadKDString("非财务信息", "AbstractMultiReportPlugin_152", "fi-bcm-formplugin"),
				MultiTabReportProcess4TaskPlugin.ComponentType.RICHTXT, report == null ? "" : report.getString("nofin.text"));
		components.add(component);
		return components;
	}

	/**
	 * 超链接事件。
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		// Only delegates to the parent handler; nothing is added here.
		super.hyperLinkClick(event);

	}
}
