package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MembAddPositionEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SelectPageType;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.SpreadSelectTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.DynamicEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.report.floatreport.SeqLogicImpl;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.TemplateUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class TemplateFloatSettingPlugin extends AbstractTemplateBasePlugin implements BeforeF7SelectListener, SubPage {

	/**
	 * Field key of the combo for how float members are displayed; its value is an index of
	 * PositionInfo.FloatMemDisplayPattern.
	 */
	public static final String DISPLAYPATTERN = "displaypattern";
	private static final String entryentity = "entryentity";
	/**
	 * Page-cache key for the page mode: "show" for the main panel, or the FLOAT select-page name
	 * while a sub-panel is open, which beforeClosed uses to turn a close into a return to the main
	 * panel.
	 */
	private static final String PAFETYPE = "pagetype";
	private static final String SELECTAREAS = "selectareas";
	private static final String SELECTAREA = "selectarea";
	private static final String DATAAREA = "dataarea";
	/**
	 * Page-cache key of a JSON map from combo value ("1", "2", ...) to area range, built by
	 * setDataList and read whenever the current data area's PositionInfo has to be found.
	 */
	private static final String DATAAREAMAP = "dataareamap";
	/**
	 * Page-cache key holding "row" or "col"; it decides direction 2 (row) or 1 (column) for new
	 * base points and whether position lists come from columns or rows of a range.
	 */
	private static final String FLOATTYPE = "floattype";
	private static final String FLOATMEMTEXT = "floatmemtext";
	private static final String NEWMEMBAS = "newmembas";
	private static final String ISSEQ = "isseq";
	private static final String NEWMEMAREA = "newmemarea";
	private static final String UNFLOATMEM = "unfloatmem";
	private static final String FLOATAREA = "showfloatarea";
	private static final String FLOATAREAINDEX = "floatareaindex";
	private static final String DELETEFLOATAREA = "deletefloatarea";
	private static final String ISHIDE = "ishide";
	private static final String ISFLOAT = "isfloat";
	private static final String NUMBERFROM = "numberfrom";
	private static final String ISSHOWTEXT = "isshowtext";
	private static final String ISSHOWNULL = "isshownull";
	/**
	 * Also used as a suffix: float range plus this text keys the serialized top-setting list of
	 * that range in the page cache.
	 */
	private static final String SORTTOPSETTING = "sorttopsetting";
	private static final String ZEROCOL = "zerocol";
	private static final String ISSHOWFLOATMEMBER = "isshowfloatmember";
	private static final String FLOATCONFIGSETTING = "floatconfigsetting";
	/**
	 * Page-cache key of the JSON-serialized SpreadManager working copy; methods that change
	 * settings deserialize it, edit the copy and put it back, so every step sees the previous
	 * step's result.
	 */
	private static final String POSITIONCACHE = "positioncache";
	/**
	 * Flag set by getSeqMem when more than one sequence member exists; showTipsForIsseq shows the
	 * warning once and removes it.
	 */
	private static final String SHOWTIPSISSEQ = "showtipsisseq";
	private static final String MYCOMAUTOCONV = "mycomautoconv";
	
	private static final String FLEXPANELAP1 = "flexpanelap1";
	private static final String FLEXPANELAP11 = "flexpanelap11";
	private static final String OFFSET = "offset";
	private static final String DIMNUMBER = "dimnumber";
	private static final String CALLBACK4AREAZEROSETTING = "callBack4AreaZeroSetting";
	/**
	 * Page-cache key of the serialized list of zero-setting indexes for the range or area
	 * currently shown in the parameter panel.
	 */
	private static final String AREAZEROSETTING = "areaZeroSetting";
	/**
	 * Sequence member cached by getSeqMem; it stays null when there is no sequence member or more
	 * than one, so those cases query again each time.
	 */
	private DimMember member;

	@Override
	public void initialize() {
		// The unfloatmem F7 goes through beforeF7Select so its click opens the custom
		// single-member selector, and each row click re-checks whether the selected ranges share
		// one parameter set.
		super.initialize();
		BasedataEdit unfloatmem = this.getControl(UNFLOATMEM);
		unfloatmem.addBeforeF7SelectListener(this);
		EntryGrid treeEntry = this.getControl(entryentity);
		treeEntry.addRowClickListener(new RowClickEventListener() {
			@Override
			public void entryRowClick(RowClickEvent evt) {
				checkSelectRow(evt);
			}
		});
	}

	/**
	 * Shows the parameter panel filled from the first selected row when the selection shares one
	 * configuration; with no selection it falls back to the first row, and with no rows to area
	 * defaults; differing configurations show the alternate panel instead.
	 */
	private void checkSelectRow(RowClickEvent evt) {
		int[] rows = ((EntryGrid) evt.getSource()).getSelectRows();
		DynamicObject[] dataEntities = ((EntryGrid) evt.getSource()).getEntryData().getDataEntitys();
		if (checkSelectSameConfig(rows, dataEntities)) {
			if (rows.length >= 1) {
				updateFloatConfigSetting(dataEntities[rows[0]], null);
			} else if (dataEntities.length > 0) {
				updateFloatConfigSetting(dataEntities[0], null);
			} else {
				updateFloatConfigSetting(null, null);
			}
		} else {
			this.getView().setVisible(true, FLEXPANELAP11);
			this.getView().setVisible(false, FLEXPANELAP1);
		}
	}

	/**
	 * The field fills run between beginInit and endInit so they load as initial values rather than
	 * as user edits handled by propertyChanged; the zero column is re-evaluated afterwards because
	 * ISSHOWTEXT may have changed.
	 */
	private void updateFloatConfigSetting(DynamicObject dataEntity, PositionInfo.FloatConfigSetting configSetting) {
		this.getView().setVisible(false, FLEXPANELAP11);
		this.getView().setVisible(true, FLEXPANELAP1);
		this.getView().getModel().beginInit();
		showFloatAreaInfo(dataEntity, configSetting);
		this.getView().getModel().endInit();
		this.getView().updateView(FLEXPANELAP1);
		this.getView().setVisible(true, FLEXPANELAP1);
		setZeroShow();
	}

	private void setZeroShow() {
		// The zero-setting column is visible only while "show text" is off.
		boolean isShowZeroCol = !(Boolean) this.getModel().getValue(ISSHOWTEXT);
		this.getView().setVisible(isShowZeroCol, ZEROCOL);
		this.getView().updateView(ZEROCOL);
	}

	/*
	 * 选择的浮动范围配置是否相同，校验浮动参数设置、显示方式、是否显示浮动成员、空值和0值显示、文本显示、我的主体自动转换。
	 * 未选择行时校验数据区域下的全部浮动范围。
	 */
	private boolean checkSelectSameConfig(int[] rows, DynamicObject[] dataEntities) {
		// Works on the cached SpreadManager, not the live model, so unsaved edits are included;
		// only the PositionInfo whose range matches the current data area is examined.
		String spreadSerial = this.getPageCache().get(POSITIONCACHE);
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
		Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
		// One list per compared setting; duplicates from several rows of the same range do not
		// matter because hasSame compares distinct values only.
		List<Integer> myCompanyAutoConvent = new ArrayList<>(16);
		List<Integer> floatConfigSetting = new ArrayList<>(1);
		List<Integer> displayPattern = new ArrayList<>(1);
		List<Boolean> isShowText = new ArrayList<>(1);
		List<Boolean> isShowNull = new ArrayList<>(1);
		List<Boolean> isShowFloatMember = new ArrayList<>(1);
		String areaRang = this.getModel().getValue(DATAAREA).toString();
		String ca = this.getPageCache().get(DATAAREAMAP);
		Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(ca, Map.class);
		for (PositionInfo ps : psSets) {
			// DATAAREA holds the combo value, so the map turns it back into the area range before
			// comparing.
			if (ps == null || !map.get(areaRang).equals(ps.getAreaRange())) {
				continue;
			}
			List<BasePointInfo> bps = ps.getBasePoints();
			// An area without float ranges has nothing to disagree on, so it counts as one shared
			// configuration.
			if (bps == null || bps.isEmpty()) {
				return true;
			}
			// With rows, only base points whose range equals a selected row's range are collected;
			// with null or empty rows every base point of the area is compared.
			if (rows != null && rows.length >= 1) {
				for (int i = 0; i < rows.length; i++) {
					for (BasePointInfo basePointInfo : bps) {
						if (basePointInfo.getDynaRange().equals(dataEntities[rows[i]].getString(SELECTAREA))) {
							myCompanyAutoConvent.add(basePointInfo.getMyCompanyAutoConvent(ps).getIndex());
							floatConfigSetting.add(basePointInfo.getFloatConfigSetting(ps).getIndex());
							displayPattern.add(basePointInfo.getFloatMemDisplayPattern(ps).getIndex());
							isShowFloatMember.add(basePointInfo.getShowFloatMember(ps));
							isShowText.add(basePointInfo.getShowFloatText(ps, false));
							isShowNull.add(basePointInfo.getShowFloatNullOrZero(ps, false));
						}
					}
				}
			} else {
				for (BasePointInfo basePointInfo : bps) {
					myCompanyAutoConvent.add(basePointInfo.getMyCompanyAutoConvent(ps).getIndex());
					floatConfigSetting.add(basePointInfo.getFloatConfigSetting(ps).getIndex());
					displayPattern.add(basePointInfo.getFloatMemDisplayPattern(ps).getIndex());
					isShowFloatMember.add(basePointInfo.getShowFloatMember(ps));
					isShowText.add(basePointInfo.getShowFloatText(ps, false));
					isShowNull.add(basePointInfo.getShowFloatNullOrZero(ps, false));
				}
			}

			// Example: two selected ranges both with display pattern 1, text on, null off and the
			// same other values give sets of size one, so true; if no row matched any base point
			// the lists are empty, hasSame fails and the method ends with false.
			if (hasSame(floatConfigSetting) && hasSame(displayPattern) && hasSame(isShowFloatMember)
					&& hasSame(isShowNull) && hasSame(isShowText) && hasSame(myCompanyAutoConvent)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only for a non-empty list whose elements are all equal: [true, true] gives a set of
	 * size 1, [true, false] size 2, and an empty list size 0, so both of the latter give false.
	 */
	private static boolean hasSame(List<? extends Object> list) {
		if (null == list) {
			return false;
		}
		return 1 == new HashSet<>(list).size();
	}

	/**
	 * Fills the parameter panel from the cached configuration of one float range, or from the area
	 * when there is no row or the range uses area-level (TOTAL) settings.
	 */
	private void showFloatAreaInfo(DynamicObject entryData, PositionInfo.FloatConfigSetting configSetting) {

		String spreadSerial = this.getPageCache().get(POSITIONCACHE);
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
		Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
		String areaRang = this.getModel().getValue(DATAAREA).toString();
		String ca = this.getPageCache().get(DATAAREAMAP);
		Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(ca, Map.class);
		for (PositionInfo posio : psSets) {
			if (posio == null || !map.get(areaRang).equals(posio.getAreaRange())) {
				continue;
			}
			List<BasePointInfo> bps = posio.getBasePoints();
			// Null base points leave the panel untouched, while an empty list falls back to the
			// area-level values.
			if (bps == null) {
				return;
			}
			if (bps.isEmpty()) {
				setDefaultFloatConfigSetting(posio);
			}
			for (BasePointInfo basePointInfo : bps) {
				// The passed setting is applied to the deserialized copy only so the
				// FLOATCONFIGSETTING field below shows it; this method does not write the copy
				// back to the cache.
				if (configSetting != null) {
					basePointInfo.setFloatConfigSetting(configSetting);
				}
				this.getModel().setValue(FLOATCONFIGSETTING, basePointInfo.getFloatConfigSetting().getIndex());
				setOffsetCombox(posio);
				// With no row, the first base point decides the config-setting field and
				// everything else comes from the area.
				if (entryData == null) {
					setDefaultFloatConfigSetting(posio);
					return;
				}
				// Only the base point of the row's own range is shown; the method returns after
				// the first match, and if none matches the loop ends with the field set from the
				// last base point.
				if (basePointInfo.getDynaRange().equals(entryData.getString(SELECTAREA))) {
					// A range that uses area-level settings shows the area's values, including the
					// area zero list, which is also cached for later saving.
					if (basePointInfo.getFloatConfigSetting().getIndex() == PositionInfo.FloatConfigSetting.TOTAL
							.getIndex()) {
						setDefaultFloatConfigSetting(posio);
						getPageCache().put(AREAZEROSETTING,
								ObjectSerialUtil.toByteSerialized(posio.getZeroSetting()));
						this.getModel().setValue(ZEROCOL, buildZeroSetShowTxt(posio.getZeroSetting()));
						return;
					}
					if (basePointInfo.getFloatMemDisplayPattern() != null) {
						this.getModel().setValue(DISPLAYPATTERN,
								basePointInfo.getFloatMemDisplayPattern().getIndex());
					}
					this.getModel().setValue(ISSHOWTEXT, basePointInfo.getShowFolatText());// 是否展示文本
					this.getModel().setValue(ISSHOWNULL, basePointInfo.getShowFolatNullOrZero());// 是否展示空值和0值
					this.getModel().setValue(ISSHOWFLOATMEMBER, basePointInfo.getShowFloatMember());
					this.getModel().setValue(MYCOMAUTOCONV, basePointInfo.getMyCompanyAutoConvent().getIndex());
					// The range's own zero list is cached under AREAZEROSETTING so setConfigInfo
					// or setInfo can write it back when saving.
					getPageCache().put(AREAZEROSETTING,
							ObjectSerialUtil.toByteSerialized(basePointInfo.getZeroSetting()));
					this.getModel().setValue(ZEROCOL, buildZeroSetShowTxt(basePointInfo.getZeroSetting()));
					// Showing all float members forces text and null/zero display off elsewhere,
					// so those toggles are locked while it is on.
					if (basePointInfo.getShowFloatMember()) {
						this.getView().setEnable(false, ISSHOWTEXT, ISSHOWNULL);
					} else {
						this.getView().setEnable(true, ISSHOWTEXT, ISSHOWNULL);
					}
					// The offset list is an area-level setting, so it is locked whenever a single
					// range's own settings are shown.
					this.getView().setEnable(false, OFFSET);
					return;
				}
			}
			return;
		}
	}

	/**
	 * 按数据区域的设置填充浮动参数。
	 */
	private void setDefaultFloatConfigSetting(PositionInfo posio) {
		// Fills the panel from area-level values of the PositionInfo.
		if (posio.getFloatMemDisplayPattern() != null) {
			this.getModel().setValue(DISPLAYPATTERN, posio.getFloatMemDisplayPattern().getIndex());
		}
		if (posio.getOffsetIndex() != null) {
			// Offsets are shown comma-joined, e.g. [0, 2] becomes "0,2", the same form setInfo
			// splits back into a list.
			String value = Joiner.on(",").join(posio.getOffsetIndex());
			this.getModel().setValue(OFFSET, value);
		}
		this.getModel().setValue(ISSHOWTEXT, posio.getShowFolatText());// 是否展示文本
		this.getModel().setValue(ISSHOWNULL, posio.getShowFolatNullOrZero());// 是否展示空值和0值
		this.getModel().setValue(ISSHOWFLOATMEMBER, posio.getShowFloatMember());
		this.getModel().setValue(MYCOMAUTOCONV, posio.getMyCompanyAutoConvent().getIndex());
		if (posio.getShowFloatMember()) {
			this.getView().setEnable(false, ISSHOWTEXT, ISSHOWNULL);
		} else {
			this.getView().setEnable(true, ISSHOWTEXT, ISSHOWNULL);
		}
		// Offset editing is enabled only when the model's AUDITTRIAL dimension has a member
		// numbered "AutoCWP".
		this.getView().setEnable(MemberReader.isExistMember(MemberReader.findModelNumberById(getModelId()),
				DimTypesEnum.AUDITTRIAL.getNumber(), "AutoCWP"), OFFSET);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getPageCache().remove(POSITIONCACHE);
		this.getView().setVisible(true, "showpanel");
		this.getView().setVisible(false, "areapanel");
		this.getView().setVisible(false, "combopanel");
		this.getView().setVisible(false, "orglocal");
		this.getModel().setValue("textfield2",
				ResManager.loadKDString("要设置/修改浮动参数，需要先设置好浮动范围。", "TemplateFloatSettingPlugin_34", "fi-bcm-formplugin"));
		this.getPageCache().put(PAFETYPE, "show");
		// The "select" custom parameter pre-fills the area field used when adding a float range.
		String select = (String) getFormCustomParam("select");
		this.getModel().setValue("area", select);
		// setDataList must run first because it builds DATAAREAMAP and the DATAAREA value that the
		// later lookups depend on.
		setDataList();
		loadFloatArea();
		// 系统参数
		this.setValue("isshowseq", ConfigServiceHelper.getBoolParam(getModelId(), "CM007"));
		this.getView().setVisible(false, "flexpanelap1");
		// The snapshot has to exist before checkSelectSameConfig reads it on the next line.
		this.getPageCache().put(POSITIONCACHE, JsonSerializerUtil.toJson(getSpreadModel()));
		// FLOATTYPE is set only when loadFloatArea found base points, so a blank area keeps the
		// panel hidden.
		if (checkSelectSameConfig(null, null) && this.getPageCache().get(FLOATTYPE) != null) {
			EntryGrid treeEntry = this.getControl(entryentity);
			if (treeEntry.getEntryData().getDataEntitys().length > 0) {
				updateFloatConfigSetting(treeEntry.getEntryData().getDataEntitys()[0], null);
			} else {
				updateFloatConfigSetting(null, null);
			}
		}
		// The global parameter isShowAllFloatMember controls whether the "show all float members"
		// option is offered at all.
		if (!ConfigServiceHelper.getGlobalBoolParam("isShowAllFloatMember")) {
			this.getView().setVisible(false, ISSHOWFLOATMEMBER);
		}
		if (this.getPageCache().get("ischanged") != null) {
			this.getPageCache().remove("ischanged");
		}
		if (!MemberReader.isExistMember(MemberReader.findModelNumberById(this.getModelId()),
				DimTypesEnum.AUDITTRIAL.getNumber(), "AutoCWP")) {
			this.getView().setEnable(false, OFFSET);
		}

		// The auto-convert option is hidden for read-only or query templates, when the caller
		// passes mycompanyisrc as true, or when model parameter CM043 is off; otherwise it is
		// forced to NO and locked when isHideMycomAutoConv returns true.
		if (TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(this.getTemplateModel())
				|| getFormCustomParam("mycompanyisrc", false) || ConfigServiceHelper.getBoolParam(getModelId(),  "CM043") == false) {
			this.getView().setVisible(false, MYCOMAUTOCONV);
		} else {
			if (isHideMycomAutoConv()) {
				this.getModel().setValue(MYCOMAUTOCONV, PositionInfo.MyCompanyAutoConvent.NO.getIndex());
				this.getView().setEnable(false, MYCOMAUTOCONV);
			}

		}
		setZeroShow();
	}

	/**
	 * 视点或页面维中存在动态的我的主体成员时返回false，否则返回true
	 */
	private boolean isHideMycomAutoConv() {

		// Returns false as soon as the MYCOMPANY viewpoint member, or any MYCOMPANY page-dimension
		// member, passes isMycompany; returns true when neither holds, including when MYCOMPANY is
		// in neither list.
		Optional<ViewPointDimensionEntry> viewPointDimensionEntry = getTemplateModel().getViewPointDimensionEntries()
				.stream()
				.filter(v -> v.getDimension().getNumber().equals(DimTypesEnum.MYCOMPANY.getNumber()))
				.findFirst();
		if (viewPointDimensionEntry.isPresent()) {
			if (isMycompany(viewPointDimensionEntry.get().getMember())) {
				return false;
			}
		}

		Optional<PageDimensionEntry> optional = getTemplateModel().getPageDimensionEntries().stream().filter(v -> v.getDimension().getNumber().equals(DimTypesEnum.MYCOMPANY.getNumber()))
				.findFirst();

		if(optional.isPresent() &&  optional.get().getMembers().stream().anyMatch(e-> isMycompany(e))){
			return false;
		}

		return true;
		
	}

	/**
	 * True only for a DYNAMIC-storage member whose scope is not one of VALUE_20, VALUE_40,
	 * VALUE_60 or VALUE_90; every non-dynamic member gives false.
	 */
	private boolean isMycompany(Member member) {
		String number = member.getNumber();
		IDNumberTreeNode treeNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()),
				DimTypesEnum.MYCOMPANY.getNumber(), number);
		if (treeNode.getStorageType() == StorageTypeEnum.DYNAMIC) {
			RangeEnum rangeEnum = RangeEnum.getRangeByVal(member.getScope());
			if (RangeEnum.VALUE_20 == rangeEnum || RangeEnum.VALUE_40 == rangeEnum
					|| RangeEnum.VALUE_60 == rangeEnum || RangeEnum.VALUE_90 == rangeEnum) {
				return false;
			}
			return true;

		}
		return false;
	}

	/**
	 * Builds the data-area combo from the spread model's PositionInfo set in iteration order,
	 * numbering entries from 1, and selects the one whose range equals the "ps" custom parameter.
	 */
	private void setDataList() {
		Map<String, String> map = new HashMap<>(16);
		List<ComboItem> data = new ArrayList<>(10);
		List<String[]> kvs = new ArrayList<>(10);
		String pssch = (String) this.getView().getFormShowParameter().getCustomParam("ps");
		PositionInfo ps = (PositionInfo) deSerializedBytes(pssch);
		ComboEdit comboEdit = this.getControl(DATAAREA);
		int i = 1;
		int val = 1;
		for (PositionInfo e : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
			String[] keysAndValue = new String[2];
			keysAndValue[0] = e.getAreaRange();
			keysAndValue[1] = String.valueOf(i);
			// Example: ranges A1:C5 then E1:G5 give pairs (A1:C5, "1") and (E1:G5, "2") and a
			// cached map {"1":"A1:C5","2":"E1:G5"}.
			map.put(keysAndValue[1], keysAndValue[0]);
			kvs.add(keysAndValue);
			if (ps.getAreaRange().equals(e.getAreaRange())) {
				val = i;
			}
			i++;
		}
		// DynamicEnum consumes each [caption, value] pair and fills data, which is then set as the
		// combo items.
		kvs.forEach(new DynamicEnum(data));
		comboEdit.setComboItems(data);
		this.getPageCache().put(DATAAREAMAP, SerializationUtils.toJsonString(map));
		this.getModel().setValue(DATAAREA, val);
		// After the loop i is one past the last number, so the notice shows only when there are at
		// least two data areas.
		this.getView().setVisible(i > 2, "lab_datanoti");
	}

	/**
	 * Guesses the float direction when the cache has none: the first PositionInfo with extend info
	 * means "row"; otherwise the first base point found gives "col" for direct 1 and "row" for
	 * anything else, and null means no PositionInfo has any base point.
	 */
	private String getFloatTypeFromModel() {
		for (PositionInfo p : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if (p.getExtendInfo() != null) {
				return "row";
			}
			for (BasePointInfo bs : p.getBasePoints()) {
				if (1 == bs.getDirect()) {
					return "col";
				}
				return "row";
			}
		}
		return null;
	}

	/**
	 * Adds the selected cells as a new float range of the current data area: the selection must
	 * lie below or to the right of the area start, match the page's existing float direction, pass
	 * the structure check and not overlap earlier ranges; then one grid row is created per row or
	 * column dimension.
	 */
	public void addFloatArea(String select) {
		TemplateFloatUtil.checkCell(select);
		String spreadSerial = this.getPageCache().get(POSITIONCACHE);
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
		Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
		String areaRang = this.getModel().getValue(DATAAREA).toString();
		String ca = this.getPageCache().get(DATAAREAMAP);
		Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(ca, Map.class);
		for (PositionInfo ps : psSets) {
			if (ps == null || !map.get(areaRang).equals(ps.getAreaRange())) {
				continue;
			}
			SpreadSelectTypeEnum selectType = SpreadAreaUtil.selectedInCanFloatArea(select, ps.getStartPosition(),
					ps.getAreaRange());
			String floattype = this.getPageCache().get(FLOATTYPE);
			DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
			// An empty grid ignores the cached direction, so the first range added may choose
			// either direction; the model is then consulted for a direction saved earlier.
			int index = dcs.size();
			if (index == 0) {
				floattype = null;
			}
			if (floattype == null) {
				floattype = getFloatTypeFromModel();
			}
			switch (selectType) {

			// A selection below the start position floats rows, which is refused when the page
			// already floats columns or the area is not purely top-to-bottom.
			case LEFT_BOTTOM:
				if (StringUtils.isNotEmpty(floattype) && "col".equals(floattype)) {
					throw new KDBizException(ResManager.loadKDString("当前页面已经设置列浮动，只可支持列浮动。",
							"TemplateFloatSettingPlugin_0", "fi-bcm-formplugin"));
				}
				if (!TemplateFloatUtil.isCanFloatSet(2, select, ps.getAreaRange(),
						this.getSpreadModel().getAreaManager().getPostionInfoSet())) {
					throw new KDBizException(ResManager.loadKDString("不是纯上下结构，不支持行浮动。",
							"TemplateFloatSettingPlugin_1", "fi-bcm-formplugin"));
				}
				this.getPageCache().put(FLOATTYPE, "row");
				break;
			// A selection to the right of the start position floats columns, with the mirror-image
			// checks.
			case RIGHT_TOP:
				if (StringUtils.isNotEmpty(floattype) && "row".equals(floattype)) {
					throw new KDBizException(ResManager.loadKDString("当前页面已经设置行浮动，只可支持行浮动。",
							"TemplateFloatSettingPlugin_2", "fi-bcm-formplugin"));
				}
				if (!TemplateFloatUtil.isCanFloatSet(1, select, ps.getAreaRange(),
						this.getSpreadModel().getAreaManager().getPostionInfoSet())) {
					throw new KDBizException(ResManager.loadKDString("不是纯左右结构，不支持列浮动。",
							"TemplateFloatSettingPlugin_3", "fi-bcm-formplugin"));
				}
				this.getPageCache().put(FLOATTYPE, "col");
				break;
			default:
				throw new KDBizException(ResManager.loadKDString("所选范围不可设置当前区域的浮动。",
						"TemplateFloatSettingPlugin_4", "fi-bcm-formplugin"));
			}
			// Throws before any row is created if the selection overlaps a range already listed.
			put2SelectAreas(select);
			MainEntityType maintype = this.getModel().getDataEntityType();
			EntryType entityType = (EntryType) maintype.getAllEntities().get(entryentity);
			floattype = this.getPageCache().get(FLOATTYPE);
			List<? extends MembSettingBaseDetail> list = null;
			// The AreaRangeEntry is looked up by the data area's range, and its row or column
			// dimension entries become the new grid rows.
			AreaRangeEntry are = getAreaRangeEntryBySelectArea(ps.getAreaRange());

			if ("row".equals(floattype)) {
				list = are.getRowDimEntries();
			} else {
				list = are.getColDimEntries();
			}
			for (MembSettingBaseDetail dim : list) {
				DynamicObject rowObj = new DynamicObject(entityType);
				rowObj.set(SELECTAREA, select);
				String dimNum = dim.getDimension().getNumber();
				rowObj.set("dim", dim.getDimension().getMemberEntityNumber());
				rowObj.set("muldim", dim.getDimension().getMemberEntityNumber());
				rowObj.set("showdim", dim.getDimension().getName());
				rowObj.set(DIMNUMBER, dimNum);
				// Rows are inserted at the end index so the new range's dimensions stay together,
				// and each new row gets its enable state set right away.
				this.getModel().createNewEntryRow(entryentity, index, rowObj);
				doHidePageRuler(false, dimNum, index);
				checkEnable(dim.getDimension().getMemberEntityNumber(), dimNum, index);
				index++;
			}
			setOffsetCombox(ps);
			BasePointInfo basePointInfo;
			// 新增表格选择和浮动区域
			int direct = "row".equals(floattype) ? 2 : 1;
			basePointInfo = new BasePointInfo(select, direct);
			List<BasePointInfo> basePoints = ps.getBasePoints();
			basePoints.add(basePointInfo);
			ps.setBasePoints(basePoints);
			// The new base point is added to this deserialized PositionInfo and then written back
			// to the cache by setEntryData.
			this.setNewAddFloatConfigSetting(ps);
			this.setEntryData(ps);
		}
		showTipsForIsseq();

	}

	/**
	 * Copies the area-level settings from the first non-null PositionInfo yielded by the cached
	 * set onto ps.
	 */
	private void setNewAddFloatConfigSetting(PositionInfo ps) {
		String spreadSerial = this.getPageCache().get(POSITIONCACHE);
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
		Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
		for (PositionInfo positionInfo : psSets) {
			if (positionInfo != null && ps != null) {
				setPositionInfoConfig(ps, positionInfo);
				break;
			}
		}
	}

	/**
	 * 获取选择范围所在的区域.
	 *
	 * @param selectarea 选择的范围
	 */
	private AreaRangeEntry getAreaRangeEntryBySelectArea(String selectarea) {
		AreaRangeEntry are = null;
		for (AreaRangeEntry entity : getTemplateModel().getAreaRangeEntries()) {
			if (SpreadAreaUtil.isInArea(selectarea, entity.getAreaRange())) {
				are = entity;
				break;
			}
		}
		if (are == null) {
			throw new KDBizException(ResManager.loadKDString("找不到符合的区域。",
					"TemplateFloatSettingPlugin_5", "fi-bcm-formplugin"));
		}
		return are;

	}

	/**
	 * 设置新建行是否可以设置新增基准和序号
	 */
	private void checkEnable(String entity, String dimnum, int index) {
		// The new-member-base field is editable only on user-defined or intercompany rows, and on
		// intercompany rows only when the template allows adding intercompany members.
		if (!"bcm_userdefinedmembertree".equals(entity) && !"bcm_icmembertree".equals(entity)) {
			this.getView().setEnable(false, index, NEWMEMBAS);
		} else if (!this.getTemplateModel().isAllowaddic() && "bcm_icmembertree".equals(entity)) {
			this.getView().setEnable(false, index, NEWMEMBAS);
		} else {
			this.getView().setEnable(true, index, NEWMEMBAS);
		}

		// Example: if the single sequence member belongs to a user-defined dimension, only rows of
		// that dimension can be ticked as sequence; other rows may only be hidden when they are
		// MYCOMPANY rows.
		DimMember member = getSeqMem();
		if (dimnum != null && member != null) {
			if (dimnum.equals(member.getDimension().getNumber())) {
				this.getView().setEnable(true, index, ISSEQ);
			} else {
				this.getView().setEnable(false, index, ISSEQ);
				this.getView().setEnable(DimTypesEnum.MYCOMPANY.getNumber().equals(dimnum), index, ISHIDE);
			}
		} else {
			// 序号维度不存在时
			this.getView().setEnable(false, index, ISSEQ);
			this.getView().setEnable(DimTypesEnum.MYCOMPANY.getNumber().equals(dimnum), index, ISHIDE);
		}
		// Hiding applies only to floating dimensions, so non-floating rows always have it locked.
		if (!(Boolean) this.getModel().getValue(ISFLOAT, index)) {
			this.getView().setEnable(false, index, ISHIDE);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("advcontoolbarap", "toolbarap", "toolbarap1", "toolbaraporg");
		this.addClickListeners("btn-cancel", "btn-confirm");
		this.addClickListeners(NEWMEMBAS, FLOATMEMTEXT, FLOATAREA, SORTTOPSETTING, ZEROCOL);

		BasedataEdit numberfrom = this.getControl(NUMBERFROM);
		numberfrom.addBeforeF7SelectListener(new BeforeF7SelectListener() {

			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				// Limits the number-source F7 to the dimension of the current model whose number
				// is the ENTITY dimension number.
				QFBuilder qb = new QFBuilder("model", "=", getModelId());
				qb.add("number", "=", DimTypesEnum.ENTITY.getNumber());
				beforeF7SelectEvent.getCustomQFilters().addAll(qb.toList());

			}
		});
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		// Opens the range-selection panel; the FLOAT page mode makes the close button return to
		// the main panel.
		case "bar-add":
			this.getView().setVisible(false, "showpanel");
			this.getView().setVisible(true, "areapanel");
			this.getPageCache().put(PAFETYPE, SelectPageType.FLOAT.getName());
			break;
		case "bar-confirm":
			// If addFloatArea throws, the panel switch below is skipped and the range-selection
			// panel stays open.
			String select = (String) this.getModel().getValue("area");
			addFloatArea(select);
			this.getView().setVisible(true, "showpanel");
			this.getView().setVisible(false, "areapanel");
			this.getPageCache().put(PAFETYPE, "show");
			this.getView().setVisible(false, FLEXPANELAP11);
			this.getView().setVisible(true, FLEXPANELAP1);
			showFloatConfigInfo();
			break;
		case "bar-confirmfloat":
			EntryGrid eg = this.getControl(entryentity);
			List<String> list = getSelectRowFloatRowOrCol();
			// combofield holds a zero-based index into the selected row's position list, and both
			// the index and its caption are written to the first selected row.
			if (StringUtils.isNotEmpty((String) this.getModel().getValue("combofield"))) {
				int index = Integer.parseInt((String) this.getModel().getValue("combofield"));
				this.getModel().setValue(FLOATAREAINDEX, index, eg.getSelectRows()[0]);
				this.getModel().setValue(FLOATAREA, buildComboShowName(list.get(index)), eg.getSelectRows()[0]);
			}
			this.getView().setVisible(true, "showpanel");
			this.getView().setVisible(false, "combopanel");
			this.getPageCache().put(PAFETYPE, "show");
			break;
		case "bar-del":
			EntryGrid entry = this.getControl(entryentity);
			int[] selectrows = entry.getEntryState().getSelectedRows();
			if (selectrows.length < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据。",
						"TemplateFloatSettingPlugin_6", "fi-bcm-formplugin"));
				break;
			}
			StringBuilder sb = new StringBuilder();
			// 区域去重，一个区域在表格中可能有多行数据.
			Set<String> areas = new HashSet<>(selectrows.length);
			for (int selectttt : selectrows) {
				DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
				String area = dcs.get(selectttt).getString(SELECTAREA);
				areas.add(area);
			}
			for (String area : areas) {
				sb.append(area).append(",");
			}
			// The substring drops the trailing comma left by the join loop.
			this.getView().showConfirm(String.format(
					ResManager.loadKDString("是否删除浮动范围：%s。", "TemplateFloatSettingPlugin_7",
							"fi-bcm-formplugin"),
					sb.substring(0, sb.length() - 1)), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener(DELETEFLOATAREA, this));
			break;
		default:
		}
	}

	/**
	 * Same decision as checkSelectRow, taken from the grid state after a range is added or a top
	 * setting changes.
	 */
	private void showFloatConfigInfo() {
		EntryGrid entryGrid = this.getControl(entryentity);
		int[] rows = entryGrid.getSelectRows();
		DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
		if (checkSelectSameConfig(rows, dataEntities)) {
			if (rows.length >= 1) {
				updateFloatConfigSetting(dataEntities[rows[0]], null);
			} else if (dataEntities.length > 0) {
				updateFloatConfigSetting(dataEntities[0], null);
			} else {
				updateFloatConfigSetting(null, null);
			}
		} else {
			this.getView().setVisible(true, FLEXPANELAP11);
			this.getView().setVisible(false, FLEXPANELAP1);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callback = messageBoxClosedEvent.getCallBackId();
		switch (callback) {
		case DELETEFLOATAREA:
			if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
				deleteFloatArea();
			}
			break;
		// Sets the new-member base to the model's intercompany member numbered "ICOEntity" with
		// scope 1, which saveModel maps to DirectChild.
		case "ICADDAS":
			if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
				EntryGrid eg = this.getControl(entryentity);
				DynamicObject ic = QueryServiceHelper.queryOne("bcm_icmembertree", "id,name",
						new QFilter[] { new QFilter("model", "=", getModelId()),
								new QFilter("number", "=", "ICOEntity") });
				String showtext = buildNewmembasShowname(ic.getString("name"), 1);
				this.getModel().setValue(NEWMEMBAS, showtext, eg.getSelectRows()[0]);
				this.getModel().setValue(NEWMEMAREA, ic.get("id"), eg.getSelectRows()[0]);
				this.getModel().setValue("scope", 1, eg.getSelectRows()[0]);
			}
			break;
		// Choosing range-level settings: Yes resets the selected ranges to defaults and shows
		// PART, No puts the field back to TOTAL; either way the zero column is re-evaluated and
		// the panel values are pushed into the cached copy by updatePageCache.
		case "floatconfigsettingpart":
			if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
				EntryGrid eg = this.getControl(entryentity);
				this.getPageCache().put("ischanged", "true");
				this.getModel().beginInit();
				// resetFloatConfig changes ranges only when rows are selected and the passed
				// setting has index 1.
				resetFloatConfig(eg.getSelectRows(), eg.getEntryData().getDataEntitys(), PositionInfo.FloatConfigSetting.TOTAL);
				if (eg.getSelectRows().length > 0) {
					showFloatAreaInfo(eg.getEntryData().getDataEntitys()[eg.getSelectRows()[0]],
							PositionInfo.FloatConfigSetting.PART);
				} else {
					showFloatAreaInfo(null, PositionInfo.FloatConfigSetting.PART);
				}
				this.getModel().endInit();
				this.getView().setEnable(false, OFFSET);
				this.getView().updateView(FLEXPANELAP1);
			} else {
				this.getModel().beginInit();
				this.getModel().setValue(FLOATCONFIGSETTING, PositionInfo.FloatConfigSetting.TOTAL.getIndex());
				this.getModel().endInit();
				this.getView().updateView(FLEXPANELAP1);
			}
			this.getView().setVisible(!(Boolean) this.getModel().getValue(ISSHOWTEXT), ZEROCOL);
			this.getView().updateView(ZEROCOL);
			updatePageCache();
			break;
		// Choosing area-level settings: Yes shows the selected range with TOTAL, No puts the field
		// back to PART; the result then goes through updatePageCache like the branch above.
		case "floatconfigsettingtotal":
			if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
				EntryGrid eg = this.getControl(entryentity);
				if (eg.getSelectRows().length > 0) {
					DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
					showFloatAreaInfo(obj, PositionInfo.FloatConfigSetting.TOTAL);
				} else {
					showFloatAreaInfo(null, PositionInfo.FloatConfigSetting.TOTAL);
				}
				this.getPageCache().put("ischanged", "true");
			} else {
				this.getModel().beginInit();
				this.getModel().setValue(FLOATCONFIGSETTING, PositionInfo.FloatConfigSetting.PART.getIndex());
				this.getModel().endInit();
				this.getView().updateView(FLEXPANELAP1);
			}
			this.getView().setVisible(!(Boolean) this.getModel().getValue(ISSHOWTEXT), ZEROCOL);
			this.getView().updateView(ZEROCOL);
			updatePageCache();
			break;
		default:
			break;
		}
	}

	/**
	 * 重置浮动设置到默认
	 */
	private void resetFloatConfig(int[] selectRows, DynamicObject[] dataEntitys,
			PositionInfo.FloatConfigSetting configSetting) {

		// Writes default range settings (display NAME, text on, null/zero off, show all members
		// off, auto-convert NO) onto base points of selected ranges, then stores the copy back in
		// the cache.
		String spreadSerial = this.getPageCache().get(POSITIONCACHE);
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
		Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
		String areaRang = this.getModel().getValue(DATAAREA).toString();
		String ca = this.getPageCache().get(DATAAREAMAP);
		Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(ca, Map.class);
		for (PositionInfo ps : psSets) {
			if (ps == null || !map.get(areaRang).equals(ps.getAreaRange())) {
				continue;
			}
			if (!(selectRows.length > 0 && configSetting.getIndex() == 1)) {
				continue;
			}
			Set<String> selectArea = new HashSet<>(selectRows.length);
			for (int i = 0; i < selectRows.length; i++) {
				selectArea.add(dataEntitys[selectRows[i]].getString(SELECTAREA));
			}
			List<BasePointInfo> basePointInfos = ps.getBasePoints();
			if (basePointInfos == null || basePointInfos.isEmpty()) {
				continue;
			}
			for (BasePointInfo basePointInfo : basePointInfos) {
				if (!selectArea.contains(basePointInfo.getDynaRange())) {
					continue;
				}
				basePointInfo.setFloatMemDisplayPattern(
						PositionInfo.FloatMemDisplayPattern.NAME);
				basePointInfo.setShowFolatText(true);
				basePointInfo.setShowFolatNullOrZero(false);
				basePointInfo.setShowFloatMember(false);
				basePointInfo.setMyCompanyAutoConvent(PositionInfo.MyCompanyAutoConvent.NO);
			}
		}
		this.getPageCache().put(POSITIONCACHE, JsonSerializerUtil.toJson(spreadManager));
	}

	/**
	 * Deletes every grid row that shares a range with any selected row, removes those ranges from
	 * SELECTAREAS and drops their top settings; the set keeps each row index once even when
	 * several selected rows share a range.
	 */
	private void deleteFloatArea() {
		EntryGrid entry = this.getControl(entryentity);
		int[] selectrows = entry.getEntryState().getSelectedRows();
		DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
		Set<Integer> deleteset = new HashSet<>(16);
		for (int selectttt : selectrows) {
			String area = dcs.get(selectttt).getString(SELECTAREA);
			for (int i = 0; i < dcs.size(); i++) {
				if (area.equals(dcs.get(i).getString(SELECTAREA))) {
					String selectarea = dcs.get(i).getString(SELECTAREA);
					removeFromSelectAreas(selectarea);
					deleteset.add(i);
				}
				this.getPageCache().remove(area + SORTTOPSETTING);
			}
		}
		// The cached base points are not touched here; saveModel rebuilds them from the remaining
		// rows.
		int[] focus = ArrayUtils.toPrimitive(deleteset.toArray(new Integer[deleteset.size()]));
		this.getModel().deleteEntryRows(entryentity, focus);
	}

	/**
	 * 加载浮动
	 */
	private void loadFloatArea() {
		// Rebuilds the grid from the stored PositionInfo matching the "ps" custom parameter, one
		// row per inner line of each base point, and collects members that no longer exist so one
		// tip lists them all.
		this.getModel().deleteEntryData(entryentity);
		String pssch = (String) this.getView().getFormShowParameter().getCustomParam("ps");
		PositionInfo ps = (PositionInfo) deSerializedBytes(pssch);
		PositionInfo posio = getSpreadModel().getAreaManager().searchStorePositionInfodev(ps);
		// 构建维度缓存
		DimensionMsgCache dmc = new DimensionMsgCache(getModelId());
		Map<String, Map<String, Map<String, List<IDimMember>>>> notExitMember = new HashMap<>(16);
		String modelNumber = MemberReader.findModelNumberById(getModelId());
		String templateNumber = getTemplateModel().getNumber();
		if (posio != null) {
			List<BasePointInfo> bps = posio.getBasePoints();
			if (bps == null) {
				return;
			}
			for (BasePointInfo basePointInfo : bps) {
				List<BasePointInnerLineInfo> lines = basePointInfo.getBasePointInnerLineInfo();
				String floatRange = basePointInfo.getDynaRange();
				int direct = basePointInfo.getDirect();
				String floattype = direct == 1 ? "col" : "row";
				// FLOATTYPE comes from direct, 1 meaning column, and is overwritten per base
				// point, so the last base point decides.
				this.getPageCache().put(FLOATTYPE, floattype);
				List<Map<String, Object>> settingOrder = basePointInfo.getTopSettingOrder();
				// Top settings are cached under range plus SORTTOPSETTING so later edits and
				// saveModel can read them.
				if (settingOrder != null && !settingOrder.isEmpty()) {
					this.getPageCache().put(basePointInfo.getDynaRange() + SORTTOPSETTING,
							ObjectSerialUtil.toByteSerialized(settingOrder));
				}
				// 浮动维度
				for (BasePointInnerLineInfo basePointInnerLineInfo : lines) {
					String dimNum = basePointInnerLineInfo.getDimension().getNumber();

					// 新增一行
					int newrow = this.getModel().createNewEntryRow(entryentity);
					// 设置对应的数据
					DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, newrow);
					rowObj.set(SELECTAREA, basePointInfo.getDynaRange());
					String entity = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
					rowObj.set("dim", entity);
					rowObj.set("muldim", entity);
					rowObj.set("showdim", basePointInnerLineInfo.getDimension().getName());
					rowObj.set(DIMNUMBER, dimNum);
					// 这里要将有些浮动标签置上去
					rowObj.set(ISFLOAT, basePointInnerLineInfo.isFloated());
					rowObj.set(ISSEQ, basePointInnerLineInfo.isSeq());
					rowObj.set(ISHIDE, basePointInnerLineInfo.isIshide());

					// A number source is restored only for hidden or MYCOMPANY lines that have one
					// saved.
					if ((basePointInnerLineInfo.isIshide() || DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum))
							&& StringUtils.isNotEmpty(basePointInnerLineInfo.getNumberfrom())) {
						DynamicObject numberfrom = MemberReader
								.getDimensionDynById(dmc.getDimId(basePointInnerLineInfo.getNumberfrom()));
						rowObj.set(NUMBERFROM, numberfrom);
					}

					if (basePointInnerLineInfo.isFloated()) {
						if (settingOrder != null && !settingOrder.isEmpty()) {
							rowObj.set(SORTTOPSETTING, creatSortTopSettingStr(settingOrder, basePointInfo.getDynaRange(), posio.getAreaRange()));
						}
						// 新增基准
						if (basePointInnerLineInfo.getMemberAddOf(false) != null) {
							IDimMember memberAddOf = basePointInnerLineInfo.getMemberAddOf(false);
							DynamicObject newmemarea = null;
							// A member that cannot be loaded is recorded in notExitMember instead
							// of stopping the load, and the row keeps an empty new-member base.
							try {
								newmemarea = BusinessDataServiceHelper.loadSingle(
										((DimMember) memberAddOf).getId(), entity);
								rowObj.set(NEWMEMAREA, newmemarea);
								rowObj.set(NEWMEMBAS, buildNewmembasShowname(newmemarea.getString("name"),
										basePointInnerLineInfo.getAddPositionEnum(false).getVal()));
								rowObj.set("scope",
										basePointInnerLineInfo.getAddPositionEnum(false).getVal());
							} catch (Exception e) {
								TemplateFloatUtil.collectNotExitMemForFLoat(
										floatRange, memberAddOf, NEWMEMBAS,
										notExitMember, templateNumber);
							}

						}

						List<String> roclist;
						// Row float offers positions from the range's columns, column float from
						// its rows.
						if ("row".equals(floattype)) {
							roclist = (List) SpreadAreaUtil.getCol((basePointInfo.getDynaRange()));
						} else {
							roclist = (List) SpreadAreaUtil.getRow((basePointInfo.getDynaRange()));
						}
						// 浮动设置区域
						if (!basePointInnerLineInfo.isIshide()) {
							// An offset past the end of the list is reset to 0; e.g. a
							// three-column range with saved offset 5 shows the first column.
							if (roclist.size() <= basePointInnerLineInfo.getOffset()) {
								basePointInnerLineInfo.setOffset(0);
							}
							rowObj.set(FLOATAREAINDEX, basePointInnerLineInfo.getOffset());
							// -1 means no display position, so the caption stays empty.
							if (basePointInnerLineInfo.getOffset() != -1) {
								rowObj.set(FLOATAREA,
										buildComboShowName(roclist.get(basePointInnerLineInfo.getOffset())));
							}

						}

						// 浮动成员
						List<DynaMembScopeInfo> ds = basePointInnerLineInfo.getDynaMembScopes();
						for (DynaMembScopeInfo dynaMembScopeInfo : ds) {
							if (dynaMembScopeInfo.isCustom()) {
								if (!SystemVarsEnum.PR_NONE.getNumber().equals(dynaMembScopeInfo.getMember().getNumber())) {
									// entity is switched to the property-value entity here, so
									// checkEnable for this row later sees that entity and locks
									// the new-member-base field.
									entity = "bcm_definedpropertyvalue";
									IDNumberTreeNode node = MemberReader.findMemberById(this.getModelId(),
											"bcm_definedpropertyvalue",
											dynaMembScopeInfo.getMember().getId());
									// 自定义属性值存在时才切换多选实体
									if (node != IDNumberTreeNode.NotFoundTreeNode) {
										rowObj.set("muldim", "bcm_definedpropertyvalue");
									}

								}
							} else {
								if (dynaMembScopeInfo.getMember() != null) {
									IDimMember member = dynaMembScopeInfo.getMember();
									// 校验成员是否在对应维的成员树中是否存在
									IDNumberTreeNode node2 = MemberReader.findMemberByNumber(modelNumber,
											member.getDimension().getNumber(), member.getNumber());
									// Members missing from their dimension tree are only reported;
									// they still go into the show text and cache below.
									if (node2 == IDNumberTreeNode.NotFoundTreeNode) {
										TemplateFloatUtil.collectNotExitMemForFLoat(
												floatRange, member, FLOATMEMTEXT,
												notExitMember, templateNumber);
									}
								}
							}
						}
						MultiF7Results multiF7Results = MultiF7Results.buildParam(getModelId(), ds);
						if (multiF7Results != null) {
							rowObj.set(FLOATMEMTEXT, multiF7Results.getShowText());
							// The member list cached under range plus dimension number is what
							// dealMemRange reads back when saving.
							put2FloatMemMap(basePointInfo.getDynaRange(), dimNum, multiF7Results.toList());
						}
						doHidePageRuler(basePointInnerLineInfo.isIshide(), dimNum, newrow);
					} else {
						// A non-floating line keeps one fixed member, the first scope entry, shown
						// in unfloatmem.
						if (!basePointInnerLineInfo.getDynaMembScopes().isEmpty()) {
							// 非浮动的情况下才构造此维度
							DynaMembScopeInfo ms = basePointInnerLineInfo.getDynaMembScopes().get(0);
							try {
								DynamicObject unfloatmem = BusinessDataServiceHelper.loadSingle(ms.getMember().getId(),
										entity);
								rowObj.set(UNFLOATMEM, unfloatmem);
							} catch (Exception e) {
								TemplateFloatUtil.collectNotExitMemForFLoat(floatRange, ms.getMember(), UNFLOATMEM,
										notExitMember, templateNumber);
							}
							List<String> roclist;
							if ("row".equals(floattype)) {
								roclist = (List) SpreadAreaUtil.getCol((basePointInfo.getDynaRange()));
							} else {
								roclist = (List) SpreadAreaUtil.getRow((basePointInfo.getDynaRange()));
							}
							// For non-floating lines a position is shown only when the offset is
							// set and within the list; unlike floating lines it is not reset.
							if (!basePointInnerLineInfo.isIshide() && -1 != basePointInnerLineInfo.getOffset()
									&& roclist.size() > basePointInnerLineInfo.getOffset()) {
								rowObj.set(FLOATAREAINDEX, basePointInnerLineInfo.getOffset());
								rowObj.set(FLOATAREA,
										buildComboShowName(roclist.get(basePointInnerLineInfo.getOffset())));
							}
						}
					}
					// 根据维度设置这一行的启用禁用按钮
					checkEnable(entity, dimNum, newrow);
				}
				// Registering each range lets later additions be checked for overlap against it.
				put2SelectAreas(basePointInfo.getDynaRange());
			}
			// Area-level values are filled only when a stored PositionInfo was found; without one
			// the grid stays empty.
			setOffsetCombox(posio);
			if (posio.getFloatMemDisplayPattern() != null) {
				this.getModel().setValue(DISPLAYPATTERN, posio.getFloatMemDisplayPattern().getIndex());
			}
			if (posio.getOffsetIndex() != null) {
				String value = Joiner.on(",").join(posio.getOffsetIndex());
				this.getModel().setValue(OFFSET, value);
			}
			this.getModel().setValue(ISSHOWTEXT, posio.getShowFolatText());// 是否展示文本
			this.getModel().setValue(ISSHOWNULL, posio.getShowFolatNullOrZero());// 是否展示空值和0值
			this.getModel().setValue(MYCOMAUTOCONV, posio.getMyCompanyAutoConvent().getIndex());
		}
		showTipsForIsseq();
		// 若存在不存在的成员则进行提示
		if (!notExitMember.isEmpty()) {
			this.getView().showTipNotification(
					TemplateFloatUtil.getTipsForNotExitMember(notExitMember, false),
					7000);
		}
	}

	/**
	 * Shows the duplicate-sequence-member warning at most once per flag set by getSeqMem.
	 */
	private void showTipsForIsseq() {
		if (this.getPageCache().get(SHOWTIPSISSEQ) != null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("作为序号的成员不唯一。",
							"TemplateFloatSettingPlugin_23",
							"fi-bcm-formplugin"));
			this.getPageCache().remove(SHOWTIPSISSEQ);
		}
	}

	/**
	 * floatMap maps each range to its distinct floating offsets; a range is rejected when its
	 * count of top-setting entries with memshowone true is at least that offset count, e.g.
	 * offsets [0, 1] with two such entries fail, while one such entry passes.
	 */
	private void checkTopSetting(Map<String, List<Integer>> floatMap) {
		if (floatMap.isEmpty()) {
			return;
		}
		floatMap.forEach((k, v) -> {
			String temp = this.getPageCache().get(k + SORTTOPSETTING);
			if (temp != null) {
				List<Map<String, Object>> settingOrder = (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(temp);
				List<Integer> memshowOneList = new ArrayList<Integer>(16);
				for (Map<String, Object> single : settingOrder) {
					if ((Boolean) single.getOrDefault("memshowone", false)) {
						memshowOneList.add((Integer) single.get("orderby"));
					}
				}
				if (!memshowOneList.isEmpty()) {
					// 至少要有一个浮动行或列不设置重复成员单次显示
					if (v.size() <= memshowOneList.size()) {
						throw new KDBizException(
								ResManager.loadKDString("浮动区域中，浮动的行或列不能都设置重复成员单一显示，必须至少有一个常规显示的浮动行或列。",
										"TemplateFloatSettingPlugin_10",
										"fi-bcm-formplugin"));
					}
				}
			}
		});
	}

	/**
	 * 保存浮动设置
	 */
	private void saveModel() {

		// Rebuilds the base points of the current data area from the grid, validating row by row,
		// then merges them with the cached settings and passes the result to the parent view and
		// the spread model cache.
		String pssch = (String) this.getView().getFormShowParameter().getCustomParam("ps");
		PositionInfo ps = (PositionInfo) deSerializedBytes(pssch);
		PositionInfo posio = getSpreadModel().getAreaManager().searchStorePositionInfodev(ps);
		DynamicObjectCollection doc = this.getModel().getEntryEntity(entryentity);
		EntryGrid entryen = this.getControl(entryentity);
		int[] selectrows = entryen.getEntryState().getSelectedRows();
		// Ranges of the selected rows decide below whether a range takes its parameters from the
		// panel or keeps its cached ones.
		Set<String> selectArea = new HashSet<>(selectrows.length);
		for (int i = 0; i < selectrows.length; i++) {
			selectArea.add(entryen.getEntryData().getDataEntitys()[selectrows[i]].getString(SELECTAREA));
		}
		Map<String, List<Integer>> floatMap = new HashMap<>(16);
		// The LinkedHashMap groups rows by range while keeping grid order, so base points are
		// rebuilt in the order the ranges appear.
		Map<String, List<DynamicObject>> map = new LinkedHashMap<String, List<DynamicObject>>(16);
		for (DynamicObject obj : doc) {
			String select = obj.getString(SELECTAREA);
			List<DynamicObject> list;
			if (map.get(select) == null) {
				list = new ArrayList<>(10);
			} else {
				list = map.get(select);
			}
			list.add(obj);
			map.put(select, list);
			// Only distinct offsets of floating rows are counted, as checkTopSetting needs.
			List<Integer> list1 = floatMap.computeIfAbsent(select, k -> new ArrayList<>(16));
			if (obj.getBoolean(ISFLOAT)) {
				if (StringUtils.isNotEmpty(obj.getString(FLOATAREAINDEX))) {
					int index = obj.getInt(FLOATAREAINDEX);
					if (!list1.contains(index)) {
						list1.add(index);
					}
				}
			}
		}
		Set<Map.Entry<String, List<DynamicObject>>> set = map.entrySet();
		List<BasePointInfo> basePoints = new ArrayList<>(set.size());
		Set<String> emptyRangeAreaSet = Sets.newHashSetWithExpectedSize(16);

		// Whether the ENTITY dimension is a row/column dimension decides if a number source may be
		// set at all.
		boolean orgInRank = getTemplateModel().getRank().contains(DimTypesEnum.ENTITY.getNumber());

		for (Map.Entry<String, List<DynamicObject>> entry : set) {

			// A float range overlapping the sequence area is rejected with both ranges named.
			if (isFloatAreaCrossSeqArea(entry.getKey(), posio)) {
				seqCrossWarning(entry.getKey(), posio.getSequenceInfo().getSeqArea());
			}

			String floattype = this.getPageCache().get(FLOATTYPE);
			int direct = "row".equals(floattype) ? 2 : 1;
			BasePointInfo bp = new BasePointInfo(entry.getKey(), direct);
			dealTopSetting(bp);
			List<DynamicObject> list = entry.getValue();
			boolean present = list.stream().filter(dynamicObject -> dynamicObject.getBoolean(ISFLOAT)).findAny()
					.isPresent();
			// Each range needs at least one floating dimension.
			if (!present) {
				noFloatDataWarning();
			}
			// Set once a row records its number source, so a second row with a source in the same
			// range is rejected.
			boolean isExitMemFrom = false;

			for (DynamicObject obj : list) {
				// 如果有一行没有配置完全，就提示异常，不建议保存.
				// 第一步筛选是否是浮动。
				boolean isFloated = obj.getBoolean(ISFLOAT);
				boolean isSeq = obj.getBoolean(ISSEQ);
				boolean ishide = obj.getBoolean(ISHIDE);
				DynamicObject numberfrom = obj.getDynamicObject(NUMBERFROM);

				if (null != numberfrom) {
					if (orgInRank) {
						throw new KDBizException(ResManager.loadKDString(
								"当组织在行列维时，不支持设置浮动维度的编码来源为组织。",
								"TemplateFloatSettingPlugin_18",
								"fi-bcm-formplugin"));
					}
					if (isExitMemFrom) {
						throw new KDBizException(ResManager.loadKDString(
								"一个浮动区域设置中只能存在一个编码来源为组织的记录。",
								"TemplateFloatSettingPlugin_13",
								"fi-bcm-formplugin"));
					}
				}

				String name = obj.getString("showdim");
				String number = obj.getString(DIMNUMBER);
				String dimentity = obj.getString("dim");
				Dimension dimension = new Dimension(name, number, dimentity);
				BasePointInnerLineInfo bpl = new BasePointInnerLineInfo(bp, dimension, isFloated);
				if (isFloated) {
					// 第二部 浮动成员配置
					if (!ishide) {
						String message = dealMemRange(bpl, obj, dimension);
						if (StringUtils.isNotEmpty(message)) {
							emptyRangeAreaSet.add(message);
						}
					}

					DynamicObject memto = obj.getDynamicObject(NEWMEMAREA);
					// 是序号，不得设置增基准
					if (memto != null && !isSeq) {
						DimMember memberAddOf = (DimMember) ObjectConvertUtils.toDimMember(memto,
								dimension);
						memberAddOf.setId(memto.getLong("id"));
						bpl.setMemberAddOf(memberAddOf);
						int scope = obj.getInt("scope");
						if (scope == 1) {
							bpl.setAddPositionEnum(MembAddPositionEnum.DirectChild);
						} else {
							bpl.setAddPositionEnum(MembAddPositionEnum.Brother);
						}
					}
					// Visible floating rows must have a display position; hidden rows skip this
					// because their position fields were cleared.
					if (!ishide) {
						if (StringUtils.isEmpty(obj.getString(FLOATAREAINDEX))) {
							String msg = String.format(
									ResManager.loadKDString("请完整填写第%s行的显示位置。", "TemplateFloatSettingPlugin_44",
											"fi-bcm-formplugin"),
									obj.getInt("seq"));
							throw new KDBizException(msg);
						}
						int offset = obj.getInt(FLOATAREAINDEX);
						bpl.setOffset(offset);
					}

					// MYCOMPANY rows may record a number source without being hidden, and hidden
					// rows always may.
					boolean isContinue = DimTypesEnum.MYCOMPANY.getNumber().equals(number);
					// A hidden row needs a number source, and except for MYCOMPANY also a
					// new-member base.
					if (ishide) {
						bpl.setIshide(true);

						if (numberfrom == null) {
							String msg = String.format(
									ResManager.loadKDString("请完整填写第%s行的编码来源。",
											"TemplateFloatSettingPlugin_41",
											"fi-bcm-formplugin"),
									obj.getInt("seq"));
							throw new KDBizException(msg);
						}
						if (memto == null && !isContinue) {
							String msg = String.format(
									ResManager.loadKDString("请完整填写第%s行的新增成员。",
											"TemplateFloatSettingPlugin_42",
											"fi-bcm-formplugin"),
									obj.getInt("seq"));
							throw new KDBizException(msg);
						}
						isContinue = true;
					}

					// 记录编码来源
					if (Objects.nonNull(numberfrom) && isContinue) {
						bpl.setNumberfrom(numberfrom.getString("number"));
						isExitMemFrom = true;
					}

				} else {
					// 非浮动
					List<DynaMembScopeInfo> ds = new ArrayList<>(1);
					DynamicObject unfloatmem = obj.getDynamicObject(UNFLOATMEM);
					if (unfloatmem == null) {
						String msg = String.format(
								ResManager.loadKDString("请完整填写第%s行的非浮动成员。", "TemplateFloatSettingPlugin_43",
										"fi-bcm-formplugin"),
								obj.getInt("seq"));
						throw new KDBizException(msg);
					}
					DimMember member = (DimMember) ObjectConvertUtils.toDimMember(unfloatmem, dimension);
					member.setId(unfloatmem.getLong("id"));
					// The fixed member is stored as a single scope entry with VALUE_10.
					DynaMembScopeInfo ms = new DynaMembScopeInfo(member, RangeEnum.VALUE_10.getValue());
					ds.add(ms);
					bpl.setDynaMembScopes(ds);
					if (!ishide && StringUtils.isNotEmpty(obj.getString(FLOATAREAINDEX))) {
						int offset = obj.getInt(FLOATAREAINDEX);
						bpl.setOffset(offset);
					}
				}
				if (isSeq) {
					bpl.setSeq(Boolean.TRUE);
				}
				bp.addBasePointInnerLineInfo(bpl);
			}
			// The panel values apply only when rows are selected, they share one configuration and
			// this range is among them; every other range copies its settings from the cached base
			// point of the same range.
			if (!(selectrows.length > 0 && checkSelectSameConfig(selectrows, entryen.getEntryData().getDataEntitys())
					&& selectArea.contains(bp.getDynaRange()))) {
				setConfigInfo(bp, posio);
			} else {
				setConfigInfo(bp);

			}
			basePoints.add(bp);
		}
		// 提示 顶端设置有误的问题，设置后还有没有单次显示的行和列，这个不应该被允许.
		checkTopSetting(floatMap);
		// Example: empty member lists in B3:D3 and B6:D6 of area A1:F9 produce two pieces, each
		// naming the area and the range; an empty string goes back when all lists are filled.
		String areaRange = posio.getAreaRange();
		StringBuilder sb = new StringBuilder();
		if (CollectionUtils.isNotEmpty(emptyRangeAreaSet)) {
			for (String message : emptyRangeAreaSet) {
				sb.append(ResManager.loadKDString("数据区域", "TemplateFloatSettingPlugin_38",
						"fi-bcm-formplugin"))
						.append(areaRange).append('、').append(ResManager.loadKDString("浮动范围", "TemplateFloatSettingPlugin_39", "fi-bcm-formplugin"))
						.append(message).append('，');
			}
		}

		getView().returnDataToParent(sb.toString());
		posio.setBasePoints(basePoints);
		// The panel's area-level values are written only when no row is selected or area-level
		// (TOTAL) mode is chosen.
		if (selectrows.length == 0 || PositionInfo.FloatConfigSetting.TOTAL.getIndex() == getIntValue(FLOATCONFIGSETTING)) {
			setInfo(posio);
		}
		// Cached range and area settings, kept current by updatePageCache, are then copied onto
		// the rebuilt objects before they replace the cached base points.
		setAreaFloatConfigSetting(posio);
		// 重新设置实体数据
		setEntryData(posio);
		// 缓存
		IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
		pageCache.put("returnpositioninfo", this.getPageCache().get(POSITIONCACHE));
		String spreadSerial = this.getPageCache().get(POSITIONCACHE);
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
		// 缓存SpreadModel
		this.cacheSpreadModel(spreadManager);
	}

	/**
	 * False when the area has no sequence info; otherwise whether the float range overlaps the
	 * sequence area.
	 */
	private boolean isFloatAreaCrossSeqArea(String floatArea, PositionInfo posio) {
		if (null == posio.getSequenceInfo()) {
			return false;
		}
		if (ExcelUtils.isOverlap(floatArea, posio.getSequenceInfo().getSeqArea())) {
			return true;
		}
		return false;
	}

	/**
	 * 设置实体列表的数据
	 */
	private void setEntryData(PositionInfo posio) {

		// Replaces the base points of the cached PositionInfo with the same area range, or adds
		// posio when none matches, then stores the copy again and clears the "ischanged_area"
		// flag.
		String spreadSerial = this.getPageCache().get(POSITIONCACHE);
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
		Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
		boolean isExist = false;
		for (PositionInfo ps : psSets) {
			if (ps != null && posio.getAreaRange().equals(ps.getAreaRange())) {
				ps.setBasePoints(posio.getBasePoints());
				isExist = true;
				break;
			}
		}
		if (!isExist) {
			psSets.add(posio);
		}
		this.getPageCache().remove("ischanged_area");
		this.getPageCache().put(POSITIONCACHE, JsonSerializerUtil.toJson(spreadManager));
	}

	/**
	 * 设置浮动设置参数
	 */
	private void setAreaFloatConfigSetting(PositionInfo posio) {
		// For the matching area, each cached base point's settings are copied onto the base point
		// in posio with the same range, and the cached area settings onto posio.
		String spreadSerial = this.getPageCache().get(POSITIONCACHE);
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
		Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
		for (PositionInfo ps : psSets) {
			if (ps != null && posio != null && posio.getAreaRange().equals(ps.getAreaRange())) {
				List<BasePointInfo> bps = ps.getBasePoints();
				List<BasePointInfo> bp = posio.getBasePoints();
				if (bps != null && bp != null) {
					for (BasePointInfo basePointInfo : bps) {
						for (BasePointInfo basePoint : bp) {
							if (basePoint.getDynaRange().equals(basePointInfo.getDynaRange())) {
								setBasePointInfoConfig(basePointInfo, basePoint);
								break;
							}
						}
					}
				}
				setPositionInfoConfig(posio, ps);
			}
		}
	}

	/**
	 * Copies five area settings and the zero list from ps to posio; the zero list is cleared and
	 * refilled so posio keeps its own list instance.
	 */
	private void setPositionInfoConfig(PositionInfo posio, PositionInfo ps) {
		posio.setFloatConfigSetting(ps.getFloatConfigSetting());
		posio.setFloatMemDisplayPattern(ps.getFloatMemDisplayPattern());
		posio.setShowFloatMember(ps.getShowFloatMember());
		posio.setShowFolatNullOrZero(ps.getShowFolatNullOrZero());
		posio.setShowFolatText(ps.getShowFolatText());
		posio.getZeroSetting().clear();
		posio.getZeroSetting().addAll(ps.getZeroSetting());
	}

	/**
	 * Copies six settings and the zero list from the first base point to the second, in that
	 * direction.
	 */
	private void setBasePointInfoConfig(BasePointInfo basePointInfo, BasePointInfo basePoint) {
		basePoint.setFloatConfigSetting(basePointInfo.getFloatConfigSetting());
		basePoint.setFloatMemDisplayPattern(basePointInfo.getFloatMemDisplayPattern());
		basePoint.setShowFloatMember(basePointInfo.getShowFloatMember());
		basePoint.setShowFolatNullOrZero(basePointInfo.getShowFolatNullOrZero());
		basePoint.setShowFolatText(basePointInfo.getShowFolatText());
		basePoint.setMyCompanyAutoConvent(basePointInfo.getMyCompanyAutoConvent());
		basePoint.getZeroSetting().clear();
		basePoint.getZeroSetting().addAll(basePointInfo.getZeroSetting());
	}

	/**
	 * 按缓存中同一浮动范围的基准点设置浮动参数。
	 */
	private void setConfigInfo(BasePointInfo bp, PositionInfo posio) {
		// Only the first base point with the same range is used; a range missing from posio keeps
		// bp's defaults.
		List<BasePointInfo> basePointInfos = posio.getBasePoints();
		for (BasePointInfo basePointInfo : basePointInfos) {
			if (bp.getDynaRange().equals(basePointInfo.getDynaRange())) {
				setBasePointInfoConfig(basePointInfo, bp);
				break;
			}
		}

	}

	/**
	 * Reads a combo field as an int, substituting defaults when it is null or blank: TOTAL, NAME
	 * or NO for the three known keys, 0 for any other; a non-numeric value makes parseInt throw.
	 */
	private int getIntValue(String sign) {
		Object value = this.getModel().getValue(sign);
		if (Objects.isNull(value) || org.apache.commons.lang3.StringUtils.isEmpty(value.toString())) {
			switch (sign) {
			case FLOATCONFIGSETTING:
				value = PositionInfo.FloatConfigSetting.TOTAL.getIndex();
				break;
			case DISPLAYPATTERN:
				value = PositionInfo.FloatMemDisplayPattern.NAME.getIndex();
				break;
			case MYCOMAUTOCONV:
				value = PositionInfo.MyCompanyAutoConvent.NO.getIndex();
				break;
			default:
				value = "0";
				break;
			}
		}
		return Integer.parseInt(value.toString());
	}

	/**
	 * 按界面上的浮动参数设置基准点
	 */
	private void setConfigInfo(BasePointInfo bp) {

		// ISSHOWFLOATMEMBER may be hidden and unset, so it is applied only when present.
		Object isShowFloatMember = this.getModel().getValue(ISSHOWFLOATMEMBER);
		Boolean isshowtext = (Boolean) this.getModel().getValue(ISSHOWTEXT);
		Boolean isshownull = (Boolean) this.getModel().getValue(ISSHOWNULL);
		bp.setShowFolatText(isshowtext);
		bp.setShowFolatNullOrZero(isshownull);
		bp.setFloatConfigSetting(
				PositionInfo.FloatConfigSetting.getPattern(getIntValue(FLOATCONFIGSETTING)));
		bp.setMyCompanyAutoConvent(
				PositionInfo.MyCompanyAutoConvent.getPattern(getIntValue(MYCOMAUTOCONV)));
		if (isShowFloatMember != null) {
			bp.setShowFloatMember((Boolean) isShowFloatMember);
		}

		bp.setFloatMemDisplayPattern(PositionInfo.FloatMemDisplayPattern
				.getPattern(getIntValue(DISPLAYPATTERN)));
		// The zero list is replaced only when one has been cached; otherwise bp keeps its own.
		if (this.getPageCache().get(AREAZEROSETTING) != null) {
			bp.getZeroSetting().clear();
			bp.getZeroSetting()
					.addAll((Collection<? extends Integer>) ObjectSerialUtil.deSerializedBytes(
							this.getPageCache().get(AREAZEROSETTING)));
		}
	}

	/**
	 * 将缓存中的顶端设置写入基准点
	 */
	private void dealTopSetting(BasePointInfo basePointInfo) {
		// The top setting is read from the key range plus SORTTOPSETTING; an empty entry leaves
		// the base point without one.
		String key = basePointInfo.getDynaRange() + SORTTOPSETTING;
		String memsc = this.getPageCache().get(key);
		if (StringUtils.isEmpty(memsc)) {
			return;
		}
		List<Map<String, Object>> list = (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(memsc);
		basePointInfo.setTopSettingOrder(list);

	}

	/**
	 * 缓存中每个成员为 id,number,name,scope,pid 的映射；没有浮动成员时返回浮动范围
	 */
	private String dealMemRange(BasePointInnerLineInfo bpl, DynamicObject obj, Dimension dimension) {

		// The cache key is range plus dimension number, e.g. "B3:D3" followed by the dimension
		// number, the same key put2FloatMemMap and floatMemText use.
		String key = obj.getString(SELECTAREA) + obj.getString(DIMNUMBER);
		String memsc = this.getPageCache().get(key);
		// Both a missing entry and an empty JSON list count as no members, and the range is
		// returned to be reported.
		if (StringUtils.isEmpty(memsc) || "[]".equals(memsc)) {
			return obj.getString(SELECTAREA);
		}
		List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils.fromJsonString(memsc,
				List.class);
		List<DynaMembScopeInfo> ds = new ArrayList<>(list.size());
		for (Map<String, String> map : list) {
			DimMember member = new DimMember(map.get("name"), map.get("number"), null, dimension);
			member.setId(Long.parseLong(map.get("id")));
			String scope = map.get("scope");
			DynaMembScopeInfo ms;
			// An entry with a non-empty pid is built with the extra true flag; one without a pid
			// uses the two-argument form.
			if (StringUtils.isEmpty(map.get("pid"))) {
				ms = new DynaMembScopeInfo(member, Integer.parseInt(scope));
			} else {
				ms = new DynaMembScopeInfo(member, Integer.parseInt(scope), true);
			}
			ds.add(ms);
		}
		bpl.setDynaMembScopes(ds);
		return null;
	}

	/**
	 *
	 * 点击事件注册
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		// saveModel throws on invalid rows, which stops the change notice, the return to the
		// parent and the close.
		case "btn-confirm":
			saveModel();
			CommandParam com = new CommandParam("bcm_template_floatsetting", null, "changeMark", this.getSpreadModel());
			sendMsg(this.getView(), com);
			// Report applications also receive the whole spread model as return data.
			if (ModelUtil.queryApp(getView()) == ApplicationTypeEnum.RPT) {
				getView().returnDataToParent(this.getSpreadModel());
			}
			this.getView().close();
			break;
		case NEWMEMBAS:// F7单成员选择
			EntryGrid eg = this.getControl(entryentity);
			DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
			// For intercompany rows the user must confirm first; a Yes answer sets the base
			// directly in confirmCallBack instead of opening the F7.
			if (DimTypesEnum.INTERCOMPANY.getNumber().equals(obj.getString(DIMNUMBER))) {
				this.getView().showConfirm(
						ResManager.loadKDString("往来组织确认要允许新增下级？", "TemplateFloatSettingPlugin_14",
								"fi-bcm-formplugin"),
						ResManager.loadKDString("往来组织只能选择外部组织及其下级作为新增成员位置。", "TemplateFloatSettingPlugin_15", "fi-bcm-formplugin"),
						MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("ICADDAS", this));
				break;
			}
			this.showSingleF7(key, SingleF7TypeEnum.COMMON);
			break;
		case FLOATMEMTEXT:
			this.floatMemText();
			break;
		case FLOATAREA:
			// key数据是0.1.2.3.4
			List<String> list = getSelectRowFloatRowOrCol();
			ComboEdit comboEdit = this.getControl("combofield");
			List<ComboItem> items = new ArrayList<>(10);
			List<String[]> keysAndValues = new ArrayList<>(list.size());
			for (int i = 0; i < list.size(); i++) {
				String[] keysAndValue = new String[2];
				keysAndValue[0] = buildComboShowName(list.get(i));
				keysAndValue[1] = String.valueOf(i);
				keysAndValues.add(keysAndValue);
			}
			keysAndValues.forEach(new DynamicEnum(items));
			comboEdit.setComboItems(items);
			this.getView().setVisible(false, "showpanel");
			this.getView().setVisible(true, "combopanel");
			this.getModel().setValue("combofield", 0);
			this.getPageCache().put(PAFETYPE, SelectPageType.FLOAT.getName());
			break;
		case SORTTOPSETTING:
			sortTopSetting();
			break;
		case ZEROCOL:
			showAreaZeroSetting();
			break;
		default:
		}

	}

	/**
	 * 打开数据区域浮动尾数为零的设置界面
	 */
	private void showAreaZeroSetting() {
		// Opens the zero-setting form for the current data area with its range, direction and last
		// saved list; areaZeroSetting handles the result.
		if (this.getPageCache().get(DATAAREAMAP) == null) {
			return;
		}
		String ca = this.getPageCache().get(DATAAREAMAP);
		Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(ca, Map.class);
		List<Integer> zeroSet = new ArrayList<>(16);
		if (this.getPageCache().get(AREAZEROSETTING) != null) {
			zeroSet = (List<Integer>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(AREAZEROSETTING));
		}
		String floattype = this.getPageCache().get(FLOATTYPE);
		int direct = "row".equals(floattype) ? 2 : 1;
		String title = ResManager.loadKDString("数据区域", "MultiViewTemplateProcess_26", "fi-bcm-formplugin");
		StringBuilder sb = new StringBuilder(title);
		sb.append(" - ");
		sb.append(map.get(this.getModel().getValue(DATAAREA)));
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		formShowParameter.setFormId("bcm_arearowcol");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setCustomParam("range", map.get(this.getModel().getValue(DATAAREA)));
		formShowParameter.setCustomParam("isRowFloat", direct);
		formShowParameter.setCustomParam("lastset", zeroSet);
		formShowParameter.setCaption(sb.toString());
		CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK4AREAZEROSETTING);
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);


	}
	/**
	 * Opens the multi-member selector for the first selected row's dimension; "sign" carries the
	 * same cache key dealMemRange reads, and the result returns through floatMembText.
	 */
	private void floatMemText() {
		EntryGrid eg = this.getControl(entryentity);
		DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
		DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(getTemplateModel().getModelId(),
				(obj.getString(DIMNUMBER)));
		FormShowParameter para = null;
		para = new FormShowParameter();
		if (dim.getString("number").equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
			para.setFormId("bcm_mulmemberf7_tem_ic");
		} else {
			para.setFormId("bcm_mulmemberf7base_tem");
		}
		para.getOpenStyle().setShowType(ShowType.Modal);
		getPageCache().put("KEY_MODEL_ID", getTemplateModel().getModelId() + "");
		Map<String, Object> params = new HashMap<>(16);
		params.put("KEY_MODEL_ID", getTemplateModel().getModelId() + "");
		params.put("dimension", (dim.getInt("dseq")) + "");
		params.put("sign", obj.getString(SELECTAREA) + obj.getString(DIMNUMBER));
		params.put("memrangdecombo", RangeEnum.VALUE_90.getValue());
		if (dim.getString("number").equals(DimTypesEnum.ENTITY.getNumber())) {
			params.put("disableRateCls", true);
		}

		// Currency dimensions additionally pass showCurrencyOC inside customData.
		if (DimTypesEnum.CURRENCY.getNumber().equals(dim.getString("number"))) {
			JSONObject customParamJson = (JSONObject) params.get("customData");
			if (customParamJson == null) {
				customParamJson = new JSONObject();
			}
			customParamJson.put("showCurrencyOC", "true");
			params.put("customData", customParamJson);
		}

		//参数设置是否显示系统变量
		List<String> dimList = getFormCustomParam("FilterDimensions", new ArrayList(16));
		// System variables are offered only for dimensions listed in the FilterDimensions custom
		// parameter.
		if(dimList.contains(dim.getString("number")))
			params.put("isShowSystemVariables", SystemVarsEnum.getReportVars());
		para.setCustomParams(params);
		para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择",
				"TemplateFloatSettingPlugin_16", "fi-bcm-formplugin"), dim.getString("name")));
		CloseCallBack closeCallBack = new CloseCallBack(this, "floatmemtext");
		para.setCloseCallBack(closeCallBack);
		getView().showForm(para);
	}

	/**
	 * Opens the sort/top form for the selected row's range, passing the cached top setting and the
	 * offset lists from getCanBlockFloat; the result comes back through closedCallBack.
	 */
	private void sortTopSetting() {
		EntryGrid eg = this.getControl(entryentity);
		DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bcm_float_sortsetting");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> paramMap = new HashMap<>(16);
		String dataarea = (String) this.getValue(DATAAREA);
		String ca = this.getPageCache().get(DATAAREAMAP);
		Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(ca, Map.class);
		String s = obj.getString(SELECTAREA);
		paramMap.put(SELECTAREA, obj.getString(SELECTAREA));
		paramMap.put(DATAAREA, map.get(dataarea));
		paramMap.put(FLOATTYPE, this.getPageCache().get(FLOATTYPE));
		paramMap.put(SORTTOPSETTING, this.getPageCache().get(s + SORTTOPSETTING));
		Pair pair = getCanBlockFloat(s);
		paramMap.put("memshowone", pair.p1);
		paramMap.put("floatdimnums", pair.p2);
		parameter.setCustomParams(paramMap);
		CloseCallBack callBack = new CloseCallBack(this, SORTTOPSETTING);
		parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);
	}

	/**
	 * 查看选中的浮动范围是否有设置可以单次显示的维度
	 *
	 * @return 可单次显示的尾数列表与浮动尾数列表
	 */
	private Pair getCanBlockFloat(String floatArea) {
		List<Integer> showOneList = new ArrayList<Integer>(16);
		List<Integer> floatList = new ArrayList<Integer>(16);
		DynamicObjectCollection dyos = this.getModel().getEntryEntity(entryentity);
		if (CollectionUtils.isNotEmpty(dyos) && StringUtils.isNotEmpty(floatArea)) {
			Map<Integer, List<String>> temp = new HashMap<Integer, List<String>>(16);
			dyos.forEach(e -> {
				if (e.getString(SELECTAREA).equals(floatArea) && e.getBoolean(ISFLOAT)) {
					floatList.add(e.getInt(FLOATAREAINDEX));
					if (e.get(ISHIDE) != null && !e.getBoolean(ISHIDE)) {
						temp.computeIfAbsent(e.getInt(FLOATAREAINDEX), k -> new ArrayList<String>(16)).add(e.getString(DIMNUMBER));
					}
				}
			});
			if (!temp.isEmpty() && temp.size() != 1) {
				temp.forEach((k, v) -> {
					if (v.size() == 1) {
						showOneList.add(k);
					}
				});
			}
		}
		return Pair.onePair(showOneList, floatList);
	}

	/**
	 * Row float positions are columns and column float positions are rows, so the label is the
	 * opposite word to the float type.
	 */
	private String buildComboShowName(String in) {
		String name;
		if (isRowFloat()) {
			name = ResManager.loadKDString("列", "TemplateFloatSettingPlugin_12", "fi-bcm-formplugin");
		} else {
			name = ResManager.loadKDString("行", "TemplateFloatSettingPlugin_11", "fi-bcm-formplugin");
		}
		return String.format(ResManager.loadKDString("第%1$s%2$s", "TemplateFloatSettingPlugin_35",
				"fi-bcm-formplugin"), in, name);
	}

	/**
	 * Same label choice as buildComboShowName, but with the label simply appended to the text.
	 */
	private String buildShowName(String in) {
		String name;
		if (isRowFloat()) {
			name = ResManager.loadKDString("列", "TemplateFloatSettingPlugin_12", "fi-bcm-formplugin");
		} else {
			name = ResManager.loadKDString("行", "TemplateFloatSettingPlugin_11", "fi-bcm-formplugin");
		}
		return in + name;
	}

	private boolean isRowFloat() {
		String floattype = this.getPageCache().get(FLOATTYPE);
		return "row".equals(floattype);
	}

	/**
	 * Lists the positions of the first selected row's range: columns for row float, rows for
	 * column float; the index into this list is what FLOATAREAINDEX stores.
	 */
	private List<String> getSelectRowFloatRowOrCol() {
		EntryGrid eg = this.getControl(entryentity);
		DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
		String floattype = this.getPageCache().get(FLOATTYPE);
		List<String> list = new ArrayList<String>(10);
		if ("row".equals(floattype)) {
			list = (List) SpreadAreaUtil.getCol((obj.getString(SELECTAREA)));
		} else {
			list = (List) SpreadAreaUtil.getRow((obj.getString(SELECTAREA)));
		}
		return list;

	}

	/**
	 * 单成员F7选择
	 */
	private void showSingleF7(String key, SingleF7TypeEnum typeEnum) {
		// Opens the custom single-member F7 for the first selected row's dimension, seeded with
		// that row's scope.
		EntryGrid eg = this.getControl(entryentity);
		DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
		long modelId = getTemplateModel().getModelId();
		QFilter numberFilter = new QFilter("number", "=", obj.getString(DIMNUMBER));
		DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
				"id,number,name,dseq,membermodel", new QFilter[] { new QFilter("model", "=", modelId), numberFilter });
		BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(),
				modelId, dimObj.getLong("id"), key, null, true, typeEnum);
		f7.setF7title(ResManager.loadKDString("成员选择", "TemplateFloatSettingPlugin_17", "fi-bcm-formplugin"));

		if (NEWMEMBAS.equals(key)) {
			f7.setFormId("bcm_singlemember_float");
			Map<String, Object> customData = f7.getCustomData();
			if (MapUtils.isEmpty(customData)) {
				customData = Maps.newHashMap();
			}
			// 自定义维度排除已被用作新增基准的成员
			if ("bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(obj.getString(DIMNUMBER)))) {
				List<Long> ids = TemplateUtil.getMemberAddOfIds(modelId);
				if (CollectionUtils.isNotEmpty(ids)) {
					f7.setCustomFilter(new QFilter("id", "not in", ids));
				}
			}
			customData.put(NEWMEMBAS, Boolean.TRUE);
			f7.setCustomData(customData);
		}
		f7.setCallBackClassName(this.getClass().getName());
		f7.setStatus(OperationStatus.EDIT);
		f7.setScope(obj.getInt("scope"));
		f7.click();

	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String pagetype = this.getPageCache().get(PAFETYPE);
		// In the FLOAT page mode closing is cancelled and only the sub-panels close, so the form
		// stays open.
		if (SelectPageType.FLOAT.getName().equals(pagetype)) {

			e.setCancel(true);
			this.getView().setVisible(true, "showpanel");
			this.getView().setVisible(false, "areapanel", "combopanel", "orglocal");
			this.getPageCache().put(PAFETYPE, "show");
		}
	}

	private void noDataWarning() {
		throw new KDBizException(
				ResManager.loadKDString("请完整填写每一行。", "TemplateFloatSettingPlugin_19", "fi-bcm-formplugin"));
	}

	private void noFloatDataWarning() {
		throw new KDBizException(
				ResManager.loadKDString("请至少选择一个浮动维度。", "TemplateFloatSettingPlugin_24", "fi-bcm-formplugin"));
	}

	private void noDataWarning(int row, String value) {
		String msg = String.format(
				ResManager.loadKDString("请完整填写第%1$s行的%2$s。", "TemplateFloatSettingPlugin_20", "fi-bcm-formplugin"), row,
				value);
		throw new KDBizException(msg);
	}

	private void seqCrossWarning(String floatArea, String seaArea) {
		throw new KDBizException(
				String.format(ResManager.loadKDString("所选浮动区域%1$s与行次区域%2$s重合。", "TemplateFloatSettingPlugin_40", "fi-bcm-formplugin"), floatArea, seaArea)
		);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// A click cancels the platform F7 and opens the custom selector; lookup and "show more"
		// keep the platform list, filtered to the row's dimension and the user's permission.
		BasedataEdit bs = (BasedataEdit) event.getSource();
		String methodName = PlatUtil.getOpMethod();
		if ("click".equalsIgnoreCase(methodName)) {
			event.setCancel(true);
			this.showSingleF7(bs.getKey(), SingleF7TypeEnum.COMMON);
		} else if ("getLookupList".equalsIgnoreCase(methodName) || "showMore".equalsIgnoreCase(methodName)) {
			EntryGrid eg = this.getControl(entryentity);
			DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
			String dimNumber = obj.getString(DIMNUMBER);
			// 获取当前维度
			QFilter numberFilter = new QFilter("number", "=", dimNumber);
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
					"id,number,name,dseq,membermodel", new QFilter[] { getQFilterByModelID(), numberFilter });
			// 获取树形的F7数据源
			long dimId = dimObj.getLong("id");
			QFilter filter = new QFilter("dimension", "=", dimId);
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			List<QFilter> qFilters = new ArrayList<>(10);
			qFilters.add(filter);
			// 用户权限过滤
			qFilters.add(SingleMemberF7Util.getPermissionFilter(
					DimEntityNumEnum.getEntieyNumByNumber(dimNumber),
					dimId, getTemplateModel().getModelId()));
			showParameter.setListFilterParameter(new ListFilterParameter(qFilters, (String) null));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		// Dispatches closed sub-forms by action id; anything not matched writes the returned id
		// into the field named by the action id on the first selected row.
		if ("floatmemtext".equals(actionId)) {
			floatMembText(event);
		} else if (NEWMEMBAS.equals(actionId) && event.getReturnData() != null) {
			DynamicObject result = (DynamicObject) event.getReturnData();
			EntryGrid eg = this.getControl(entryentity);
			// Scope comes from the returned object's scopeval property when it has one, otherwise
			// 1.
			int scope = result.getDataEntityType().getProperties().contains("scopeval") ? result.getInt("scopeval")
					: 1;
			String showtext = buildNewmembasShowname(result.getString("name"), scope);
			this.getModel().setValue(actionId, showtext, eg.getSelectRows()[0]);
			this.getModel().setValue(NEWMEMAREA, result.get("id"), eg.getSelectRows()[0]);
			this.getModel().setValue("scope", scope, eg.getSelectRows()[0]);
		} else if (SORTTOPSETTING.equals(actionId)) {
			if (event.getReturnData() == null) {
				return;
			}
			// A returned top setting marks the model as changed, refreshes the text of the range's
			// rows and is cached under the returned range plus SORTTOPSETTING.
			Pair pair = (Pair) ObjectSerialUtil.deSerializedBytes(event.getReturnData().toString());
			// 每当顶端设置修改的时候，表示模型也需要标记修改了
			this.getPageCache().put("ischanged", "true");
			// 表格中显示 并 缓存
			showSortTopSetting(pair);
			this.getPageCache().put(pair.p1.toString() + SORTTOPSETTING,
					ObjectSerialUtil.toByteSerialized(pair.p2));
			// 重新显示
			showFloatConfigInfo();
		} else if (CALLBACK4AREAZEROSETTING.equals(actionId)) {
			areaZeroSetting(event);
		} else {
			if (event.getReturnData() != null) {
				DynamicObject result = (DynamicObject) event.getReturnData();
				EntryGrid eg = this.getControl(entryentity);
				this.getModel().setValue(actionId, result.get("id"), eg.getSelectRows()[0]);
			}
		}
	}

	/**
	 * F7 浮动尾数为零时的设置返回值相应处理
	 */
	private void areaZeroSetting(ClosedCallBackEvent event) {
		// A null return means the form was cancelled, so the cached list stays.
		if (event.getReturnData() == null) {
			return;
		}
		List<Integer> result = (List<Integer>) event.getReturnData();
		String showTxt = buildZeroSetShowTxt(result);
		getPageCache().put(AREAZEROSETTING, ObjectSerialUtil.toByteSerialized(result));
		this.getModel().setValue(ZEROCOL, showTxt);
	}

	/**
	 * Joins one label per index with commas; with row float each index is turned into column
	 * letters first, while column float keeps the number, e.g. [2, 5] gives "2" and "5" each
	 * followed by the row label.
	 */
	private String buildZeroSetShowTxt(List<Integer> result) {
		if (result == null || result.isEmpty()) {
			return "";
		}
		List<String> resultStrs = new ArrayList<String>(16);
		for (Integer index : result) {
			String indexText = String.valueOf(index);
			if (isRowFloat()) {
				// 行浮动时列号转为字母
				indexText = ExcelUtils.int2pos(index);
				resultStrs.add(buildShowName(indexText));
			} else {
				resultStrs.add(buildShowName(indexText));
			}
		}
		return String.join(",", resultStrs);
	}

	/**
	 * Stores the chosen float members for the first selected row: the show text goes to the grid
	 * and the member list to the range-plus-dimension cache key.
	 */
	private void floatMembText(ClosedCallBackEvent event) {
		if (event.getReturnData() == null) {
			return;
		}
		DynamicObjectCollection doc = (DynamicObjectCollection) event.getReturnData();
		EntryGrid eg = this.getControl(entryentity);
		DynamicObject selobj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
		// 生成显示文本
		MultiF7Results multiF7Results = MultiF7Results.buildParam(doc);
		String value = null;
		List<Map<String, String>> list = new ArrayList<>(10);
		if (multiF7Results != null) {
			value = multiF7Results.getShowText();
			list = multiF7Results.toList();
		}
		if ((doc != null) && !doc.isEmpty()) {
			// A non-blank property at index 6 of the first returned object switches the row's
			// multi-select entity to property values; otherwise it reverts to the row's own
			// dimension entity.
			if (doc.get(0).get(6) != null
					&& !StringUtils.isEmpty(doc.get(0).getString(6).trim())) {
				this.getModel().setValue("muldim", "bcm_definedpropertyvalue", eg.getSelectRows()[0]);
			} else {
				this.getModel().setValue("muldim", this.getModel().getValue("dim"), eg.getSelectRows()[0]);
			}
		}
		this.getModel().setValue(FLOATMEMTEXT, value, eg.getSelectRows()[0]);
		// 将数据放入缓存中
		put2FloatMemMap(selobj.getString(SELECTAREA), selobj.getString(DIMNUMBER), list);
	}

	/**
	 * Shows the top-setting text on every floating row of the range and clears it on non-floating
	 * rows, inside init so propertyChanged does not treat the writes as clearing.
	 */
	private void showSortTopSetting(Pair pair) {
		String floatArea = (String) pair.p1;
		List<Map<String, Object>> p2 = (List<Map<String, Object>>) pair.p2;
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryentity);
		PositionInfo position = getMappingFloatPosition(floatArea, true);
		String areaRange = floatArea;
		if (position != null) {
			areaRange = position.getAreaRange();
		}
		String value = creatSortTopSettingStr(p2, floatArea, areaRange);
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject dynamicObject = entryEntity.get(i);
			if (dynamicObject.getString(SELECTAREA).equals(floatArea)) {
				this.getModel().beginInit();
				if (dynamicObject.getBoolean(ISFLOAT)) {
					this.getModel().setValue(SORTTOPSETTING, value, i);
				} else {
					this.getModel().setValue(SORTTOPSETTING, null, i);
				}
				this.getView().updateView(SORTTOPSETTING, i);
				this.getModel().endInit();
			}
		}
		this.getPageCache().put(floatArea + SORTTOPSETTING,
				ObjectSerialUtil.toByteSerialized(p2));
	}

	/**
	 * The position list is the float range's columns (or rows) followed by the data area's, so
	 * small indexes address the float range and later ones the data area; e.g. a two-column float
	 * range maps i = 0 and 1 to its own columns and i = 2 to the area's first column.
	 */
	private String getOrderBy(String floatArea, String areaRange, int i) {
		String type = this.getPageCache().get(FLOATTYPE);
		List<String> list = new ArrayList<>(10);
		String temp = "";
		if ("row".equals(type)) {
			list = (List) SpreadAreaUtil.getCol(floatArea);
			list.addAll((List) SpreadAreaUtil.getCol(areaRange));
			temp = ResManager.loadKDString("列", "TemplateFloatSettingPlugin_12", "fi-bcm-formplugin");
		} else {
			list = (List) SpreadAreaUtil.getRow(floatArea);
			list.addAll((List) SpreadAreaUtil.getRow(areaRange));
			temp = ResManager.loadKDString("行", "TemplateFloatSettingPlugin_11", "fi-bcm-formplugin");
		}
		return list.get(i) + temp;
	}

	/**
	 * Builds one clause per entry: position label, sort order (0 ascending, 1 descending, anything
	 * else member order), "TOP: n" when top is not 0, and the single-display note; clauses are
	 * separated by a full-width semicolon and a newline, with none after the last.
	 */
	private String creatSortTopSettingStr(List<Map<String, Object>> p2, String floatArea, String areaRange) {
		StringBuilder stringBuffer = new StringBuilder();
		int index = 1;
		for (Map<String, Object> map : p2) {
			int sortorder = Integer.parseInt(map.get("sortorder").toString());
			stringBuffer.append(getOrderBy(floatArea, areaRange, Integer.parseInt(map.get("orderby").toString())))
					.append("，")
					.append((sortorder == 0) ? ResManager.loadKDString("升序", "TemplateFloatSettingPlugin_30", "fi-bcm-formplugin") :
							(sortorder == 1) ? ResManager.loadKDString("降序", "TemplateFloatSettingPlugin_31", "fi-bcm-formplugin")
									: ResManager.loadKDString("成员顺序", "TemplateFloatSettingPlugin_32", "fi-bcm-formplugin"));

			int top = Integer.parseInt(map.get("top").toString());
			if (top != 0) {
				stringBuffer.append("，TOP：").append(top);
			}
			if (map.get("memshowone") != null && Boolean.parseBoolean(map.get("memshowone").toString())) {
				stringBuffer.append("，");
				stringBuffer.append(
						ResManager.loadKDString("重复成员单次显示。", "TemplateFloatSettingPlugin_33", "fi-bcm-formplugin"));
			}
			if (index != p2.size()) {
				stringBuffer.append("；").append("\n");
			}
			index++;
		}
		return stringBuffer.toString();
	}

	/**
	 * Keeps the list of float ranges in the page cache and rejects a range overlapping an earlier
	 * one, checked toward the right for column float and downward otherwise.
	 */
	private void put2SelectAreas(String select) {
		String selectarea = this.getPageCache().get(SELECTAREAS);
		List<String> alist;
		if (StringUtils.isEmpty(selectarea)) {
			alist = new ArrayList<>(10);
		} else {
			alist = (List<String>) SerializationUtils.fromJsonString(selectarea, List.class);
		}
		// 预防扩展范围与前面已存在的选择范围重合。
		SpreadSelectTypeEnum areainwhere;
		String floattype = this.getPageCache().get(FLOATTYPE);
		if ("col".equals(floattype)) {
			areainwhere = SpreadSelectTypeEnum.RIGHT_TOP;
		} else {
			areainwhere = SpreadSelectTypeEnum.LEFT_BOTTOM;
		}
		if (SpreadAreaUtil.Area_contains_xy(select, alist, areainwhere)) {
			throw new KDBizException(ResManager.loadKDString("该区域和已选择的范围重叠，请重新选择。",
					"TemplateFloatSettingPlugin_21", "fi-bcm-formplugin"));
		}
		// 添加到缓存
		alist.add(select);
		this.getPageCache().put(SELECTAREAS, SerializationUtils.toJsonString(alist));
	}

	/**
	 * Removes one occurrence of the range from the cached list; a missing list is left alone.
	 */
	private void removeFromSelectAreas(String select) {
		String selectarea = this.getPageCache().get(SELECTAREAS);
		if (StringUtils.isNotEmpty(selectarea)) {
			List<String> alist = (List<String>) SerializationUtils.fromJsonString(selectarea, List.class);
			alist.remove(select);
			this.getPageCache().put(SELECTAREAS, SerializationUtils.toJsonString(alist));
		}
	}

	/**
	 * Stores the member list as JSON under range plus dimension number.
	 */
	private void put2FloatMemMap(String select, String dimnum, List<Map<String, String>> doc) {
		String key = select + dimnum;
		this.getPageCache().put(key, SerializationUtils.toJsonString(doc));
	}

	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		boolean flag = false;
		EntryGrid eg = this.getControl(entryentity);
		if (eg.getSelectRows().length == 0) {
			return;
		}
		// Switching a row to not floating always qualifies for a snapshot.
		if (ISFLOAT.equals(e.getProperty().getName())) {
			if (e.getChangeSet()[0].getNewValue() != null
					&& e.getChangeSet()[0].getNewValue() != e.getChangeSet()[0].getOldValue()
					&& !Boolean.parseBoolean(e.getChangeSet()[0].getNewValue().toString())) {
				flag = true;
			}
		} else if (FLOATAREAINDEX.equals(e.getProperty().getName())
				&& e.getChangeSet()[0].getNewValue() != e.getChangeSet()[0].getOldValue()) {
			// 取消浮动时未做快照的，才在修改尾数前快照浮动行的数据
			flag = ThreadCache.get("isfloat_floatrow" + eg.getSelectRows()[0]) == null;
		}
		// A snapshot is taken only when the row's range has a top setting, under the property name
		// plus "_floatrow" plus the row index.
		if (flag) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
			if (rowEntity != null && rowEntity.getString(SELECTAREA) != null) {
				if (this.getPageCache().get(rowEntity.getString(SELECTAREA) + SORTTOPSETTING) != null) {
					ThreadCache.put(e.getProperty().getName() + "_floatrow" + eg.getSelectRows()[0],
							ObjectSerialUtil.toByteSerialized(rowEntity));
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// switchDataArea sets "change" to "false" while it reloads, so the fills it triggers are
		// ignored here.
		if (getPageCache() == null || "false".equals(getPageCache().get("change")))
			return;
		switch (key) {
		// A new display position may remove or adjust top-setting entries tied to the old offset.
		case "floatareaindex":
			EntryGrid eg = this.getControl(entryentity);
			Integer index = null;
			if (e.getChangeSet()[0].getNewValue() != null) {
				index = Integer.parseInt(e.getChangeSet()[0].getNewValue().toString());
			}
			updateTopSettingForCIndex(eg.getSelectRows()[0], index);
			break;
		case FLOATMEMTEXT: {
			Object value = e.getChangeSet()[0].getNewValue();
			if (value == null || StringUtils.isEmpty(value.toString())) {
				// 清空浮动成员时同时清空缓存
				eg = this.getControl(entryentity);
				DynamicObject selobj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
				String cakey = selobj.getString(SELECTAREA) + selobj.getString(DIMNUMBER);
				// Clearing the show text also clears the cached member list, so saving reports the
				// range as having no members.
				this.getPageCache().put(cakey, null);
			}
			break;
		}
		case "area":
			String area = e.getChangeSet()[0].getNewValue().toString();
			if (StringUtils.isEmpty(area)) {
				return;
			}
			// Only the first cell of the selected area is described: its row number for column
			// float, its column letters for row float.
			String cell = area.split(":")[0];
			if (this.getPageCache().get(FLOATTYPE) == null) {
				break;
			}
			String pssch = (String) this.getView().getFormShowParameter().getCustomParam("ps");
			PositionInfo ps = (PositionInfo) deSerializedBytes(pssch);
			String stpo = ps.getStartPosition();
			String type = this.getPageCache().get(FLOATTYPE);
			String val = "";
			if ("col".equals(type)) {
				ExcelUtils.pos2Y(stpo);
				val = String.format(ResManager.loadKDString("第%s行", "TemplateFloatSettingPlugin_36", "fi-bcm-formplugin"), ExcelUtils.pos2Y(cell) + 1);
			} else {
				val = String.format(ResManager.loadKDString("第%s列", "TemplateFloatSettingPlugin_37", "fi-bcm-formplugin"), ExcelUtils.int2pos(ExcelUtils.pos2X(cell)));
			}
			this.getModel().setValue("select", val);
			break;
		// The area being left is saved first, then the grid reloads for the new area.
		case DATAAREA:
			area = e.getChangeSet()[0].getNewValue().toString();
			String oldArea = e.getChangeSet()[0].getOldValue().toString();
			this.getPageCache().put("ischanged_oldarea", oldArea);
			saveModel();
			String ca = this.getPageCache().get(DATAAREAMAP);
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(ca)) {
				Map<String, String> result = (Map<String, String>) SerializationUtils.fromJsonString(ca, Map.class);
				switchDataArea(result.get(area));
			}
			break;
		case ISFLOAT:
			eg = this.getControl(entryentity);
			if (e.getChangeSet()[0].getNewValue().equals(Boolean.TRUE)) {
				List<String> list = getSelectRowFloatRowOrCol();
				// When the range has only one position and the row is not a sequence row, that
				// position is chosen automatically.
				if (list.size() == 1 && !this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]).getBoolean(ISSEQ)) {
					this.getModel().setValue(FLOATAREAINDEX, 0, eg.getSelectRows()[0]);
					this.getModel().setValue(FLOATAREA, buildComboShowName(list.get(0)), eg.getSelectRows()[0]);
				}
				String dimnum = (String) this.getModel().getValue(DIMNUMBER, e.getChangeSet()[0].getRowIndex());
				// Only user-defined and MYCOMPANY floating rows can be hidden.
				if ("bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(dimnum)) || DimTypesEnum.MYCOMPANY.getNumber().equals(dimnum)) {
					this.getView().setEnable(true, e.getChangeSet()[0].getRowIndex(), new String[]{ISHIDE});
				} else {
					this.getView().setEnable(false, e.getChangeSet()[0].getRowIndex(), new String[]{ISHIDE});

				}
				// 更新顶端设置参数显示，主要依据是：是否有顶端设置，是否有浮动尾数设置
				updateTopSettingForFloat(eg.getSelectRows()[0]);
			} else {
				this.getView().setEnable(false, e.getChangeSet()[0].getRowIndex(), new String[]{ISHIDE});
				// The snapshot from beforePropertyChanged exists only when the range has a top
				// setting; the row's offset is pruned from it and the row's text cleared.
				if (ThreadCache.get("isfloat_floatrow" + eg.getSelectRows()[0]) != null) {
					updateTopSetting(eg.getSelectRows()[0]);
					this.getModel().beginInit();
					this.getModel().setValue(SORTTOPSETTING, null, e.getChangeSet()[0].getRowIndex());
					this.getView().updateView(SORTTOPSETTING, e.getChangeSet()[0].getRowIndex());
					this.getModel().endInit();
				}
			}
			break;
		case ISSEQ:
			eg = this.getControl(entryentity);
			if (e.getChangeSet()[0].getNewValue().equals(Boolean.TRUE)) {
				// A sequence row floats the parent sequence member with scope VALUE_90 and loses
				// its new-member base, since saveModel ignores bases on sequence rows.
				DimMember mem = SeqLogicImpl.getParentSeqMem(getModelId());
				StringBuilder sb = new StringBuilder();
				List<Map<String, String>> list = new ArrayList<>(10);
				DynamicObject selobj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
				Map<String, String> map = new HashMap<>(16);
				map.put("id", String.valueOf(mem.getId()));
				map.put("scope", String.valueOf(RangeEnum.VALUE_90.getValue()));
				map.put("number", mem.getNumber());
				map.put("name", mem.getName());
				map.put("pid", "");
				sb.append(buildFloatMemShowname(mem.getName(), RangeEnum.VALUE_90.getValue())).append(",");
				list.add(map);
				this.getModel().setValue(FLOATMEMTEXT, sb.substring(0, sb.length() - 1), eg.getSelectRows()[0]);
				this.getModel().setValue(NEWMEMBAS, null, eg.getSelectRows()[0]);
				this.getModel().setValue(NEWMEMAREA, null, eg.getSelectRows()[0]);
				this.getModel().setValue("scope", null, eg.getSelectRows()[0]);
				// 将数据放入缓存中
				put2FloatMemMap(selobj.getString(SELECTAREA), selobj.getString(DIMNUMBER), list);
			} else {
				// Unticking sequence also turns floating off for the row.
				this.getModel().setValue(ISFLOAT, Boolean.FALSE, eg.getSelectRows()[0]);
			}
			break;
		case NEWMEMBAS:
			if (e.getChangeSet()[0].getNewValue() == null
					|| StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())) {
				this.getModel().setValue(NEWMEMAREA, null, e.getChangeSet()[0].getRowIndex());
			}
			break;
		case SORTTOPSETTING:
			if (e.getChangeSet()[0].getNewValue() == null
					|| StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())) {
				// Clearing the text on one row clears it on all rows of the same range and drops
				// the range's cached top setting.
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryentity);
				DynamicObject dynamicObject = entryEntity.get(e.getChangeSet()[0].getRowIndex());
				String floatArea = dynamicObject.getString(SELECTAREA);
				for (int i = 0; i < entryEntity.size(); i++) {
					if (entryEntity.get(i).getString(SELECTAREA).equals(floatArea)) {
						this.getModel().setValue(SORTTOPSETTING, null, i);
					}
				}
				this.getPageCache().remove(floatArea + SORTTOPSETTING);
			}
			break;
		case FLOATCONFIGSETTING:
			eg = this.getControl(entryentity);
			// Without a selected row the change is undone silently: the old value is written
			// straight to the data entity, the model is marked unchanged and a message is shown.
			if (eg.getSelectRows().length == 0) {
				this.getView().showMessage(ResManager.loadKDString("要设置/修改浮动参数，需要先设置好浮动范围。", "TemplateFloatSettingPlugin_28", "fi-bcm-formplugin"));
				String oldValue = e.getChangeSet()[0].getOldValue().toString();
				this.getModel().beginInit();
				this.getModel().setDataChanged(false);
				this.getModel().getDataEntity().set(FLOATCONFIGSETTING, Integer.valueOf(oldValue));
				this.getView().updateView(FLEXPANELAP1);
				this.getModel().endInit();
				return;
			}

			// Either switch asks for confirmation, and confirmCallBack then applies or reverts the
			// change.
			if (PositionInfo.FloatConfigSetting.TOTAL
					== PositionInfo.FloatConfigSetting.getPattern(this.getIntValue(FLOATCONFIGSETTING))) {
				this.getView().showConfirm(ResManager.loadKDString("按区域参数无效，如果继续，参数重置为默认值", "TemplateFloatSettingPlugin_25", "fi-bcm-formplugin"),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("floatconfigsettingtotal", this));
			} else {
				this.getView().showConfirm(ResManager.loadKDString("按全局参数无效，如果继续，参数重置为默认值", "TemplateFloatSettingPlugin_26", "fi-bcm-formplugin"),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("floatconfigsettingpart", this));
			}
			break;
		case ISSHOWFLOATMEMBER:
			// Showing all float members turns text and null/zero display off and locks them.
			if (e.getChangeSet()[0].getNewValue().equals(true)) {
				this.getView().showMessage(ResManager.loadKDString(
						"谨慎开启。仅适用浮动范围内成员较少，预估现在和未来整张报表行数在一千以内。如果浮动成员过多，根据PC、网络等情况，可能会终止打开报表。", "TemplateFloatSettingPlugin_29", "fi-bcm-formplugin"));
				this.getView().setEnable(false, ISSHOWNULL, ISSHOWTEXT);
				this.getModel().setValue(ISSHOWNULL, false);
				this.getModel().setValue(ISSHOWTEXT, false);
			} else {
				this.getView().setEnable(true, ISSHOWNULL, ISSHOWTEXT);
			}
			break;
		case ISHIDE:
			eg = this.getControl(entryentity);
			DynamicObject selobj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
			// Hiding a row drops its offset from the top setting before the row's position fields
			// are cleared.
			boolean flag = e.getChangeSet()[0].getNewValue() == null ? false : (Boolean) e.getChangeSet()[0].getNewValue();
			if (flag) {
				// 更新顶端设置中重复显示不足的情况
				updateTopSetting(eg.getSelectRows()[0]);
			}
			doHidePageRuler(flag, selobj.getString(DIMNUMBER), eg.getSelectRows()[0]);
			break;
		default:
			break;
		}

		if (key != null) {
			// These display options mark the model as changed.
			if (ISSHOWFLOATMEMBER.equals(key) || ISSHOWTEXT.equals(key) || ISSHOWNULL.equals(key)
					|| DISPLAYPATTERN.equals(key)) {
				this.getPageCache().put("ischanged", "true");
			}
			if (ISSHOWFLOATMEMBER.equals(key)) {
				this.getModel().setValue(ISSHOWFLOATMEMBER, e.getChangeSet()[0].getNewValue());
			}
			if (ISSHOWTEXT.equals(key)) {
				this.getModel().setValue(ISSHOWTEXT, e.getChangeSet()[0].getNewValue());
			}
			if (ISSHOWNULL.equals(key)) {
				this.getModel().setValue(ISSHOWNULL, e.getChangeSet()[0].getNewValue());
			}
			if (DISPLAYPATTERN.equals(key)) {
				this.getModel().setValue(DISPLAYPATTERN, e.getChangeSet()[0].getNewValue());
			}
			// The zero column follows ISSHOWTEXT after every change.
			boolean isShowZeroCol = !(Boolean) this.getModel().getValue(ISSHOWTEXT);
			this.getView().setVisible(isShowZeroCol, ZEROCOL);
			if (ZEROCOL.equals(key) || ISSHOWFLOATMEMBER.equals(key) || ISSHOWTEXT.equals(key) || ISSHOWNULL.equals(key)
					|| DISPLAYPATTERN.equals(key) || MYCOMAUTOCONV.equals(key)) {
				if (ZEROCOL.equals(key)) {
					// A cleared zero-setting text stores an empty list, so saving clears the zero
					// setting instead of keeping the old one.
					if (StringUtils.isEmpty(String.valueOf(getModel().getValue(ZEROCOL)))) {
						getPageCache().put(AREAZEROSETTING,
								ObjectSerialUtil.toByteSerialized(new ArrayList<>(4)));
					}
				}

				updatePageCache();
			}

		}
	}

	/**
	 * Returns null for a missing or blank offset, which getInt would not tell apart from 0.
	 */
	private Integer getFloatAreaIndex(DynamicObject e) {
		if (e.get(FLOATAREAINDEX) != null && StringUtils.isNotEmpty(e.get(FLOATAREAINDEX).toString())) {
			return e.getInt(FLOATAREAINDEX);
		}
		return null;
	}

	/**
	 * 更新顶端设置，主要有浮动尾数设置
	 */
	private void updateTopSettingForCIndex(int row, Integer offset) {
		Object o = ThreadCache.get(FLOATAREAINDEX + "_floatrow" + row);
		if (o == null) {
			return;
		}
		DynamicObject selobj = (DynamicObject) ObjectSerialUtil.deSerializedBytes(o.toString());
		String selectFloatArea = selobj.getString(SELECTAREA);
		if (this.getPageCache().get(selectFloatArea + SORTTOPSETTING) != null) {
			// 判断顶端设置中是否有该尾数，如果有，就删除掉，并重置显示;如果没有，不做任何改动
			Integer curOffset = getFloatAreaIndex(selobj);
			// An unchanged offset needs no adjustment.
			if (offset != null && offset.equals(curOffset)) {
				return;
			}
			List<Map<String, Object>> settingOrder = (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(selectFloatArea + SORTTOPSETTING));
			boolean isChange = false;
			Iterator<Map<String, Object>> iterator = settingOrder.iterator();
			DynamicObjectCollection dyos = this.getModel().getEntryEntity(entryentity);
			boolean isMoreDims = false;
			// Several dimensions may share one row or column offset; the old entry stays while any
			// other floating row of the range uses it.
			if (curOffset != null) {
				for (int i = 0; i < dyos.size(); i++) {
					if (row == i) {
						continue;
					}
					DynamicObject e = dyos.get(i);
					if (e.getString(SELECTAREA).equals(selectFloatArea) && e.getBoolean(ISFLOAT) && getFloatAreaIndex(e) != null) {
						// 同一行次/列次可能放多个维度，判断其他浮动维度是否使用相同的尾数
						if (e.getInt(FLOATAREAINDEX) == curOffset.intValue()) {
							isMoreDims = true;
						}
					}
				}
			}
			while (iterator.hasNext()) {
				Map<String, Object> map = iterator.next();
				if (map.get("orderby") != null) {
					// 原尾数没有其他维度使用时，删除其设置
					if (!isMoreDims && curOffset != null
							&& curOffset.intValue() == ((Integer) map.get("orderby")).intValue()) {
						iterator.remove();
						isChange = true;
						continue;
					}
					// 更新设置
					if (offset != null && offset.intValue() == ((Integer) map.get("orderby")).intValue()) {
						boolean flag = map.get("memshowone") == null ? false : (Boolean) map.get("memshowone");
						if (flag) {
							map.put("memshowone", false);
							isChange = true;
						}
					}
				}
			}
			// An emptied list removes the cache entry; any change is redrawn on the grid rows.
			if (isChange) {
				if (settingOrder.isEmpty()) {
					this.getPageCache().remove(selectFloatArea + SORTTOPSETTING);
				} else {
					this.getPageCache().put(selectFloatArea + SORTTOPSETTING, ObjectSerialUtil.toByteSerialized(settingOrder));
				}
				showSortTopSetting(Pair.onePair(selectFloatArea, settingOrder));
			}
		}

	}

	/**
	 * 更新顶端设置，主要依据是：是否有顶端设置，是否有浮动尾数设置
	 */
	private void updateTopSettingForFloat(int row) {
		DynamicObject selobj = this.getModel().getEntryRowEntity(entryentity, row);
		String selectFloatArea = selobj.getString(SELECTAREA);
		if (StringUtils.isNotEmpty(selectFloatArea) && this.getPageCache().get(selectFloatArea + SORTTOPSETTING) != null) {
			List<Map<String, Object>> settingOrder = (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(selectFloatArea + SORTTOPSETTING));
			if (!settingOrder.isEmpty()) {
				// 显示顶端设置信息
				PositionInfo position = getMappingFloatPosition(selectFloatArea, true);
				String areaRange = selectFloatArea;
				if (position != null) {
					areaRange = position.getAreaRange();
				}
				this.getModel().beginInit();
				this.getModel().setValue(SORTTOPSETTING, creatSortTopSettingStr(settingOrder, selectFloatArea, areaRange), row);
				this.getView().updateView(SORTTOPSETTING, row);
				this.getModel().endInit();
			}
		}
	}

	/**
	 * 更新顶端设置中重复显示不足的情况 <br/>
	 * 如果该尾数还有其他浮动维度使用，不做改动 <br/>
	 * 否则删除该尾数的顶端设置；删除后只剩一个浮动尾数时，取消重复成员单次显示
	 */
	private void updateTopSetting(int row) {
		// Removes the row's offset from the range's top setting, preferring the pre-change
		// snapshot so the old offset is used; nothing changes when another floating row of the
		// range uses the same offset.
		DynamicObject selobj = null;
		if (ThreadCache.get("isfloat_floatrow" + row) != null) {
			selobj = (DynamicObject) ObjectSerialUtil.deSerializedBytes(ThreadCache.get("isfloat_floatrow" + row).toString());
		} else {
			selobj = this.getModel().getEntryRowEntity(entryentity, row);
		}
		String selectFloatArea = selobj.getString(SELECTAREA);
		if (StringUtils.isNotEmpty(selectFloatArea) && getFloatAreaIndex(selobj) != null) {
			int offset = selobj.getInt(FLOATAREAINDEX);
			String temp = this.getPageCache().get(selectFloatArea + SORTTOPSETTING);
			if (StringUtils.isNotEmpty(temp)) {
				Set<Integer> floatSet = new HashSet<>(16);
				DynamicObjectCollection dyos = this.getModel().getEntryEntity(entryentity);
				boolean isMoreDims = false;
				for (int i = 0; i < dyos.size(); i++) {
					if (row == i) {
						continue;
					}
					DynamicObject e = dyos.get(i);
					if (e.getString(SELECTAREA).equals(selectFloatArea) && e.getBoolean(ISFLOAT) && getFloatAreaIndex(e) != null) {
						// 如果该尾数行/列有其他维度，就不删除
						int index = e.getInt(FLOATAREAINDEX);
						if (index == offset) {
							isMoreDims = true;
						} else {
							floatSet.add(index);
						}
					}
				}
				if (isMoreDims) {
					return;
				}
				List<Map<String, Object>> settingOrder = (List<Map<String, Object>>) ObjectSerialUtil
						.deSerializedBytes(temp);
				Predicate<Map<String, Object>> predicate = new Predicate<Map<String, Object>>() {
					@Override
					public boolean test(Map<String, Object> map) {
						// Keeps entries whose orderby differs from the removed offset; entries
						// without orderby are dropped as well.
						return map.get("orderby") != null && offset != ((Integer) map.get("orderby")).intValue();
					}

				};
				settingOrder = settingOrder.stream().filter(predicate).collect(Collectors.toList());
				if (settingOrder.isEmpty()) {
					this.getPageCache().remove(selectFloatArea + SORTTOPSETTING);
				} else {
					// With only one other offset left, single display is switched off on every
					// remaining entry, because checkTopSetting requires at least one normally
					// displayed offset.
					if (floatSet.size() == 1) {
						Iterator<Map<String, Object>> iterator = settingOrder.iterator();
						while (iterator.hasNext()) {
							Map<String, Object> map = iterator.next();
							map.put("memshowone", false);
						}
					}
					this.getPageCache().put(selectFloatArea + SORTTOPSETTING, ObjectSerialUtil.toByteSerialized(settingOrder));
				}
				// 由于更改了顶端设置，显示也应该要有个提示。
				showSortTopSetting(Pair.onePair(selectFloatArea, settingOrder));
			}
		}
	}

	/**
	 * Hidden rows lose their members and position, and the number source is only editable on
	 * hidden or MYCOMPANY rows; unhiding a non-MYCOMPANY row clears its number source.
	 */
	private void doHidePageRuler(boolean isHide, String dimNum, int row) {
		this.getView().setEnable(!isHide, row,
				new String[] { FLOATMEMTEXT, FLOATAREA, FLOATAREAINDEX });
		this.getView().setEnable(isHide || DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum), row, new String[] { NUMBERFROM });
		if (isHide) {
			this.getModel().setValue(FLOATMEMTEXT, null, row);
			this.getModel().setValue(FLOATAREA, null, row);
			this.getModel().setValue(FLOATAREAINDEX, null, row);
		} else if (!DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)) {
			this.getModel().setValue(NUMBERFROM, null, row);
		}
	}

	/*
	 * 更新缓存,同时根据选择表格的行，确定是否更新全部区域的设置还是部分区域的参数。
	 */
	private void updatePageCache() {
		// Pushes the panel values into the cached copy: in PART mode they go to the selected
		// ranges, or to every range when nothing is selected; in TOTAL mode the selected ranges
		// are marked TOTAL with their zero lists cleared.
		String spreadSerial = this.getPageCache().get(POSITIONCACHE);
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
		Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
		String areaRang = this.getModel().getValue(DATAAREA).toString();
		String ca = this.getPageCache().get(DATAAREAMAP);
		Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(ca, Map.class);
		EntryGrid eg = this.getControl(entryentity);
		int[] selectRows = eg.getSelectRows();
		Set<String> selectArea = new HashSet<>(selectRows.length);

		for (int i = 0; i < selectRows.length; i++) {
			selectArea.add(eg.getEntryData().getDataEntitys()[selectRows[i]].getString(SELECTAREA));
		}

		for (PositionInfo ps : psSets) {
			if (ps != null && map.get(areaRang).equals(ps.getAreaRange())) {
				List<BasePointInfo> bps = ps.getBasePoints();
				if (bps != null) {
					for (BasePointInfo basePointInfo : bps) {
						if (getIntValue(FLOATCONFIGSETTING) == PositionInfo.FloatConfigSetting.PART.getIndex()) {
							if (!selectArea.isEmpty() && selectArea.contains(basePointInfo.getDynaRange())) {
								setConfigInfo(basePointInfo);
							}
							if (selectArea.isEmpty()) {
								setConfigInfo(basePointInfo);
							}
						} else if (!selectArea.isEmpty() && selectArea.contains(basePointInfo.getDynaRange())) {
							basePointInfo.setFloatConfigSetting(PositionInfo.FloatConfigSetting.TOTAL);
							basePointInfo.getZeroSetting().clear();
						}
					}
				}
			}
			// In TOTAL mode the area-level values are written to every non-null PositionInfo in
			// the cached set, not only the current area.
			if (ps != null && getIntValue(FLOATCONFIGSETTING) == PositionInfo.FloatConfigSetting.TOTAL.getIndex()) {
				setInfo(ps);
			}
		}
		this.getPageCache().remove(POSITIONCACHE);
		this.getPageCache().put(POSITIONCACHE, JsonSerializerUtil.toJson(spreadManager));

	}

	/**
	 * 切换数据区域
	 */
	private void switchDataArea(String area) {
		// Looks the area up in the live spread model, stores it as the "ps" parameter and reloads
		// the grid, with "change" set to "false" so reload fills are not handled as edits.
		PositionInfo p = null;
		for (PositionInfo e : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if (e.getAreaRange().equals(area)) {
				p = e;
				break;
			}
		}
		if (p != null) {
			this.getView().getFormShowParameter().setCustomParam("ps", toByteSerialized(p));
			this.getView().cacheFormShowParameter();// 缓存自定义参数
			this.getPageCache().put("change", "false");
			// The range list is cleared because loadFloatArea re-registers the new area's ranges.
			this.getPageCache().put(SELECTAREAS, null);
			loadFloatArea();
			this.getView().updateView(entryentity);
			this.getPageCache().put("change", "true");

			// 确定显示模式
			EntryGrid treeEntry = this.getControl(entryentity);
			// The parameter panel appears only when the area has rows and all its ranges share one
			// configuration.
			if (treeEntry.getEntryData().getDataEntitys() != null
					&& treeEntry.getEntryData().getDataEntitys().length > 0
					&& checkSelectSameConfig(null, null)) {
				updateFloatConfigSetting(treeEntry.getEntryData().getDataEntitys()[0], null);
			} else {
				this.getView().setVisible(false, FLEXPANELAP1);
				this.getView().setVisible(true, FLEXPANELAP11);
			}
		}
	}

	/**
	 * 设置一些保存的时候的基本信息。
	 */
	private void setInfo(PositionInfo posio) {
		// Writes area-level values from the panel into posio, with fixed defaults for the
		// organization column index (-1) and summary way (SUPPORT).
		Object isShowFloatMember = this.getModel().getValue(ISSHOWFLOATMEMBER);
		Boolean isshowtext = (Boolean) this.getModel().getValue(ISSHOWTEXT);
		Boolean isshownull = (Boolean) this.getModel().getValue(ISSHOWNULL);
		posio.setShowFolatText(isshowtext);
		posio.setShowFolatNullOrZero(isshownull);
		posio.setFloatConfigSetting(
				PositionInfo.FloatConfigSetting.getPattern(getIntValue(FLOATCONFIGSETTING)));
		if (isShowFloatMember != null) {
			posio.setShowFloatMember((Boolean) isShowFloatMember);
		}
		// 保存时设置默认值
		posio.setOrgMemColIndex(-1);
		posio.setFloatSummaryWay(PositionInfo.FloatSummaryWay.SUPPORT);
		posio.setFloatMemDisplayPattern(
				PositionInfo.FloatMemDisplayPattern.getPattern(getIntValue(DISPLAYPATTERN)));
		posio.setMyCompanyAutoConvent(
				PositionInfo.MyCompanyAutoConvent.getPattern(getIntValue(MYCOMAUTOCONV)));
		if (this.getModel().getValue(OFFSET) != null) {
			String offset = this.getModel().getValue(OFFSET).toString();
			List<Integer> offsetindex = new ArrayList<>(10);
			// The offset text is split on commas, trimmed and blanks skipped, e.g. "0, 2," gives
			// [0, 2].
			Splitter.on(',').trimResults().omitEmptyStrings().split(offset).forEach(i ->
					offsetindex.add(Integer.valueOf(i)));
			posio.setOffsetIndex(offsetindex);
		} else {
			posio.setOffsetIndex(null);
		}
		if (this.getPageCache().get(AREAZEROSETTING) != null) {
			posio.getZeroSetting().clear();
			posio.getZeroSetting().addAll((Collection<? extends Integer>) ObjectSerialUtil.deSerializedBytes(this
					.getPageCache().get(AREAZEROSETTING)));
		}

	}

	/**
	 * 设置尾数显示
	 */
	private void setOffsetCombox(PositionInfo info) {
		// Builds the offset choices over the span from the area's start position to the end of its
		// range: columns for row float, rows for column float, with values 0, 1, 2 and so on.
		String floattype = this.getPageCache().get(FLOATTYPE);
		if (StringUtils.isEmpty(floattype)) {
			return;
		}
		MulComboEdit mce = this.getControl(OFFSET);
		List<ComboItem> items = new ArrayList<>(10);
		String arearange = info.getStartPosition() + ":" + info.getAreaRange().split(":")[1];
		String[] colnums = ExcelUtils.calColAxisSerial(arearange);
		String name = ResManager.loadKDString("列", "TemplateFloatSettingPlugin_12", "fi-bcm-formplugin");
		if ("col".equals(floattype)) {
			colnums = ExcelUtils.calRowAxisSerial(arearange);
			name = ResManager.loadKDString("行", "TemplateFloatSettingPlugin_11", "fi-bcm-formplugin");
		}
		int i = 0;
		for (String col : colnums) {
			items.add(new ComboItem(new LocaleString(String.format(ResManager.loadKDString("第%1$s%2$s",
					"TemplateFloatSettingPlugin_35", "fi-bcm-formplugin"), col, name)), String.valueOf(i++)));
		}
		// "listsize" stores the last index, e.g. 4 choices give "3", and 0 when there are none.
		this.getPageCache().put("listsize", String.valueOf((i > 0 ? i - 1 : 0)));
		mce.setComboItems(items);
	}

	/**
	 * Formats the member name with the add-position name looked up from scope.
	 */
	private String buildNewmembasShowname(String name, int scope) {
		return String.format(ResManager.loadKDString("“%1$s”的%2$s", "TemplateFloatSettingPlugin_22",
				"fi-bcm-formplugin"), name, MembAddPositionEnum.getMembAddPositionEnumByVal(scope).getName());
	}

	/**
	 * A VALUE_10 scope shows the bare name; other scopes add the scope name.
	 */
	private String buildFloatMemShowname(String name, int scope) {
		String showtext;
		if (RangeEnum.getRangeByVal(scope) == RangeEnum.VALUE_10) {
			showtext = name;
		} else {
			showtext = String.format(ResManager.loadKDString("“%1$s”的%2$s", "TemplateFloatSettingPlugin_22",
					"fi-bcm-formplugin"), name, RangeEnum.getRangeByVal(scope).getName());
		}
		return showtext;
	}

	/**
	 * Returns the model's single user-defined member flagged as sequence; none gives null, and
	 * more than one gives null plus the warning flag, so callers treat both as no sequence member.
	 */
	private DimMember getSeqMem() {
		if (this.member != null) {
			return this.member;
		}

		QFBuilder qb = new QFBuilder();
		qb.add(new QFilter("model", "=", getModelId()));
		qb.add(new QFilter("isseq", "=", "1"));
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_userdefinedmembertree",
				"dimension.number,number", qb.toArray());
		if (doc == null || doc.isEmpty()) {
			return null;
		}
		if (doc.size() != 1) {
			if (this.getPageCache().get(SHOWTIPSISSEQ) == null) {
				this.getPageCache().put(SHOWTIPSISSEQ, "true");
			}
			return null;
		}
		String dimnum = doc.get(0).getString("dimension.number");
		String memnum = doc.get(0).getString("number");
		Dimension dim = new Dimension(null, dimnum, null);
		DimMember member = new DimMember(null, memnum, null, dim);
		this.member = member;
		return member;
	}
}
