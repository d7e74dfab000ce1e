/*
 * Builds the dynamic point-of-view area of a multi-report form and fills it with default members.
 * Each template dimension entry (page, page property, view point and filter) becomes an F7
 * base-data field. The old style puts all of them in one panel. The new style splits them between
 * a default panel, ordered by a display-sequence map, and a "more" panel. The generated keys are
 * stored as a semicolon list under "f7MapFields" in the page cache. bindCtrlMapping reads that
 * list back to re-add the fields to the main entity, and clearOutdatedProps strips earlier
 * generated properties and controls. Default members are written both to the form data entity and
 * to the spread model's page or filter domain, so the fields and the grid show the same selection.
 */
package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.report.util.ReportAdapter;
import kd.fi.bcm.formplugin.report.util.ReportForRptUtil;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {
    /**
     * 是否需要使用新的布局
     */
    private boolean isNewDisplayStyle = false;

    
    /**
     * 根据应用类型和当前状态取默认的过程成员编码
     */
    protected String getDefaultProcessNumber(boolean isLeaf) {
        
        // The model's reporttype, read in a single-row query, maps through ApplicationTypeEnum to
        // an application number, and that number drives the choice of default process below.
        Long modelId = this.getModelId();
        QFilter idFilter = new QFilter("id", "=", modelId);
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "reporttype", new QFilter[] {idFilter});
        String reporttype = model.getString("reporttype");
        String appNum = ApplicationTypeEnum.getEnumByIndex(reporttype).getAppnum();
        String bpNumum = "EIRpt";
        switch (appNum) {
            case "rpt":
                bpNumum = "EIRpt";
                
            case "cm":
                // In the cm application a leaf gets EIRpt. A non-leaf gets ERAdj when the form is
                // a view or a CWP port process, and CSTE otherwise.
                if (isLeaf) {
                    bpNumum = "EIRpt";
                } else {
                    if (isView() || isCWPPortProcess()) {
                        bpNumum = "ERAdj";
                    } else {
                        bpNumum = "CSTE";
                    }
                }
                break;

            // Any other application number keeps the initial EIRpt.
            default:
                break;
        }
        // The number is corrected by ReportDataSelectScheme.getCorrectBP only when Process is a
        // page dimension. The flag passed in is true for DC or EC reports.
        if (this.getSpreadModel().getFilter().getPageDomain().containsDimension("Process")) {
            for (IDimension dimension : this.getSpreadModel().getFilter().getPageDomain().getDimensions()) {
                if ("Process".equals(dimension.getNumber())) {
                    bpNumum = ReportDataSelectScheme.getCorrectBP(bpNumum, this.isDC() || this.isEC());
                }
            }
        }
        return bpNumum;
    }
    
    /**
     * Seeds the form's defaults from the template. View-point entries take their fixed member,
     * page entries take their first member, filter entries go through
     * initDefaultFirstFilterDomain, and page-property entries take the first row their property
     * query returns. Each default is a transient DynamicObject holding id, number and name, stored
     * under the sugarF7Key field. Page and page-property defaults are also pushed into the
     * spread's page domain.
     */
    private void initDefaultFirstMemberFromTemplateModel() {
            ORM orm = ORM.create();
            for (ViewPointDimensionEntry e : this.getTemplateModel().getViewPointDimensionEntries()) {
                String entityNum = e.getDimension().getMemberEntityNumber();
                DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
                // The object has a null primary key and is never saved. It only carries id, number
                // and name for the F7 field. The name is read from the MemberReader cache by model
                // number, entity and id.
                DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
                memberDyna.set("id", e.getMember().getId());
                memberDyna.set("number", e.getMember().getNumber());
                memberDyna.set("name", MemberReader.findMemberById(this.getModelNumber(), entityNum, e.getMember().getId()).getName());
                this.getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
            }
            for (PageDimensionEntry e : this.getTemplateModel().getPageDimensionEntries()) {
                if (e.getMembers() == null || e.getMembers().isEmpty()) {
                    continue;
                }
                String entityNum = e.getDimension().getMemberEntityNumber();
                DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
                DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
                // 取第一个成员作为默认
                Member m = e.getMembers().get(0);

                // getMember returns a pair: index 0 holds the IDimMember and index 1 holds its id
                // as a long. The id, not the member object, is used for the name lookup and the
                // stored id.
                Object[] obj = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));

                IDimMember member = (IDimMember) obj[0];
                long id = (long) obj[1];

                memberDyna.set("id", id);
                memberDyna.set("number", member.getNumber());
                memberDyna.set("name", MemberReader.findMemberById(this.getModelNumber(), entityNum, id).getName());
                // For RPT models memberDyna also goes through ReportForRptUtil.getDefaultValue
                // before it is stored. Whatever that call sets on it is what both the field and
                // the spread receive.
                if (isRPT()) {
                    ReportForRptUtil.getDefaultValue(this.getModelNumber(),e.getDimension().getNumber(),memberDyna);
                }
                this.getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
                // The spread's page domain gets the same member as the field, so the grid query
                // and the displayed selection agree.
                this.getSpreadModel().getFilter().changePageDim(ReportAdapter.DyMemberToFilterDim(e.getDimension(), memberDyna));
    	}

        
        // Filter-dimension defaults are seeded only when the template-style display is off.
        if (!isTemplateStyleShow()) {
            initDefaultFirstFilterDomain(orm);
        }

        // Page-property entries resolve their members through a property query rather than a
        // member list. Unlike the branches above, the name here comes straight from the query row.
        // When the query returns nothing, the field is left unset.
        for (PageDimPropEntry prop : this.getTemplateModel().getPagePropEntries()) {
            if (prop.getAllMembProperties() == null || prop.getAllMembProperties().isEmpty()) {
                // 视点页面维，按成员约束为空,不取第一个成员
                continue;
            }

            DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(prop.getCustomProperties(),
                    prop.getAllMembProperties(), prop.getDimension());
            if (members != null && !members.isEmpty()) {
                String entityNum = prop.getDimension().getMemberEntityNumber();
                DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
                DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
                memberDyna.set("id", members.get(0).get("id"));
                memberDyna.set("number", members.get(0).get("number"));
                memberDyna.set("name", members.get(0).get("name"));
                this.getModel().getDataEntity().set(sugarF7Key(entityNum, prop.getDimension().getNumber()),
                        memberDyna);
                this.getSpreadModel().getFilter()
                        .changePageDim((ReportAdapter.DyMemberToFilterDim(prop.getDimension(), memberDyna)));

            }
        }
    }

	/**
	 * Swaps the member's name for the organization name in effect at the selected scenario, year
	 * and period. It does nothing unless entity, scenario, year and period are all in the common
	 * filter. Any exception is logged and the name stays as it was.
	 */
	public void checkEntityName( DynamicObject memberDyna) {
        try {
            SpreadManager sm = getSpreadModel();

            boolean isOrgInPV = sm.getFilter().isInCommonFilter(DimTypesEnum.ENTITY.getNumber());
            boolean isSceneInPV = sm.getFilter().isInCommonFilter(DimTypesEnum.SCENARIO.getNumber());
            boolean isYearInPV = sm.getFilter().isInCommonFilter(DimTypesEnum.YEAR.getNumber());
            boolean isPeriodInPV = sm.getFilter().isInCommonFilter(DimTypesEnum.PERIOD.getNumber());

            boolean isAnalyOrgNames = isOrgInPV && isSceneInPV && isYearInPV && isPeriodInPV;
            if (!isAnalyOrgNames) {
                return;
            }
            String sceneNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.SCENARIO.getNumber());

            // Year and period are looked up by dimension number in the view-point map. The
            // scenario number was taken from the common filter above.
            Map<String, String> pvMap = getMapViewPoint();            
            
			long sceneId = MemberReader
					.findScenaMemberByNum(MemberReader.findModelNumberById(getModelId()), sceneNum)
					.getId();
			long periodId = MemberReader
					.findPeriodMemberByNum(MemberReader.findModelNumberById(getModelId()),
							pvMap.get(DimTypesEnum.PERIOD.getNumber()))
					.getId();
			FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), sceneId,
					pvMap.get(DimTypesEnum.YEAR.getNumber()), periodId);
			// One parameter and one id are passed, so the result holds at most one entry, keyed by
			// that id. A missing entry leaves the current name in place.
			Map<Long, DynamicObject> id2Dys = EntityVersioningUtil
					.getEffectiveOrgNameByPY(Lists.newArrayList(param),
							Lists.newArrayList(memberDyna.getLong("id")));
            
            DynamicObject dy = id2Dys.get(memberDyna.getLong("id"));
            if (dy!=null) {
                memberDyna.set("name",dy.getString("name"));
            }
        } catch (Exception e) {
            log.error(e);
        }
	}

    /**
     * 选择视点过滤条件的第一个成员
     * @param orm
     */
    protected void initDefaultFirstFilterDomain(ORM orm) {
        
        //打开一个初始化模式,知道和endInit成对出现，而且也可以嵌套，这样初始化之后就不算作用户操作了。
        this.getModel().beginInit();
        for (FilterDimensionEntry e : this.getTemplateModel().getFilterDimensionEntries()) {
            if (e.getMembers() == null || e.getMembers().isEmpty()) {
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();
            DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNum);
            // 取第一个成员作为默认
            FilterDimMember m = e.getMembers().get(0);
            // Custom filter members are defined by a member property, not a fixed member. Each
            // member's property is queried in order until one returns rows, and the first row
            // becomes the default. If the first member has no property, the whole entry is
            // skipped.
            if (m.isCustom()) {
                MembProperty prop = m.getMembProperty();
                if (prop == null) {
                    continue;
                }
                DynamicObjectCollection members = null;
                for (FilterDimMember member : e.getMembers()) {
                    prop = member.getMembProperty();
                    members = SpreadUtils.queryMemberByMembProperty(Collections.singletonList(prop.getCustomProperty()),
                            Lists.newArrayList(prop), m.getDimension());
                    if (members != null && !members.isEmpty()) {
                        break;
                    }
                }
                if (members == null || members.isEmpty()) {
                    continue;
                }
                entityNum = m.getDimension().getMemberEntityNumber();
                memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNum);
                memberDyna.set("id", members.get(0).get("id"));
                memberDyna.set("number", members.get(0).get("number"));
                memberDyna.set("name",
                        MemberReader.findMemberById(this.getModelNumber(), entityNum, members.get(0).getLong("id")).getName());
                // The form field is written only when the data entity has a property for that key.
                // The spread filter is updated either way, so filter dimensions without a
                // generated F7 still get a default.
                if (this.getModel().getDataEntity().getDataEntityType().getProperties()
                        .containsKey(sugarF7Key(entityNum, e.getDimension().getNumber()))) {
                    this.getModel().getDataEntity().set(sugarF7Key(entityNum, m.getDimension().getNumber()),
                            memberDyna);
                }
                IDimension member = ReportAdapter.dyMemberToFilterDimHasId(m.getDimension(), memberDyna);
                // The same member goes to changeFilterDim and then to
                // LinkReportUtil.changeRCSysValue, keeping the filter and the RC system value in
                // step.
                this.getSpreadModel().getFilter().changeFilterDim(member,getSpreadModel());
                LinkReportUtil.changeRCSysValue(member, getSpreadModel());
                // Skips the fixed-member path below, which would otherwise overwrite the custom
                // default.
                continue;
            }
             
            Object[] obj = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));


            IDimMember member = (IDimMember) obj[0];
            long id = (long) obj[1];

            memberDyna.set("id",id);
            memberDyna.set("number", member.getNumber());
            memberDyna.set("name", MemberReader.findMemberById(this.getModelNumber(), entityNum, id).getName());
            if (isRPT()) {
                ReportForRptUtil.getDefaultValue(this.getModelNumber(),e.getDimension().getNumber(),memberDyna);
            }
            if (this.getModel().getDataEntity().getDataEntityType().getProperties()
                    .containsKey(sugarF7Key(entityNum, e.getDimension().getNumber()))) {
                this.getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()),
                        memberDyna);
            }
			IDimension newVal = ReportAdapter.dyMemberToFilterDimHasId(e.getDimension(), memberDyna);
			//spread设置过滤条件
			this.getSpreadModel().getFilter().changeFilterDim(newVal, getSpreadModel());
			LinkReportUtil.changeRCSysValue(newVal, getSpreadModel());
		}

		// Closes the beginInit opened at the top of the method, so the values set in between are
		// not treated as user edits.
		getModel().endInit();
	}


    /**
     * cache中保存的是RealClient动态一个时刻生成的控件id
     * Rebuild将其重映射
     */
    private void bindCtrlMapping() {
        // The value is the semicolon-joined key list written by initOldStylePageViewPanel or
        // initNewStylePageViewPanel. When it is absent or empty, no F7 was generated and there is
        // nothing to re-add.
        String f7MapFields = getPageCache().get("f7MapFields");
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();

        // The display-sequence map depends on isHwApp. It decides which fields count as
        // default-panel fields when the new style is active.
        if (ConfigServiceHelper.isHwApp()) {
            setPageDimensionView(fields, mainEntityType, props, ShortcutSelectStrategy.displaySequence);
        } else {
            setPageDimensionView(fields, mainEntityType, props, ShortcutSelectStrategy.displaySequenceNoHw);
        }

        // The shortcut_select combo is added only in the new style, and only when the entity does
        // not already have it.
        if (! props.containsKey("shortcut_select") && isNewDisplayStyle()) {
            DataEntityUtils.addComboToMainEntity((Container) this.getControl("fieldsetpanelap"),
                    mainEntityType, "shortcut_select", null, getModel(), this.getView());
        }

    }

    /**
     * Keys the entity already has are skipped, so a repeated call adds no duplicate properties.
     */
    private void setPageDimensionView(String[] fields, MainEntityType mainEntityType,
            DataEntityPropertyCollection props, Map<String, Integer> displaySequenceMap) {
        for (String field : fields) {
            if (props.containsKey(field)) {
                continue;
            }
            // This reads as (in map AND new style) OR old style OR variable dimension. In the old
            // style every field goes to fieldsetpanelap. In the new style, a field listed in the
            // sequence map or a variable dimension goes to the default panel, and any other field
            // goes to morefieldsetpanel.
            if (displaySequenceMap.containsKey(field) && isNewDisplayStyle() || !isNewDisplayStyle() || isVarDimension(field)) {
                DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("fieldsetpanelap"),
                        mainEntityType, field, unpackEntityNumber(field), getModel(), getView());
            } else {
				DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("morefieldsetpanel"),
						mainEntityType, field, unpackEntityNumber(field), getModel(), getView());
			}
        }
    }

    /**
     * Removes the controls first and then the properties. doClearOutdatedProps finds the controls
     * to drop by walking the property names, so the properties must still exist when it runs.
     */
    private void clearOutdatedProps() {
        // 绑定时先清空之前RealClient动态生成的视点页面
        doClearOutdatedProps("fieldsetpanelap");
        if (isNewDisplayStyle()) {
            doClearOutdatedProps("morefieldsetpanel");
        }
        DataEntityPropertyCollection props = getModel().getDataEntityType().getProperties();
        // The loop walks backwards so that removing an item does not shift the indices still to be
        // visited.
        for (int i = props.size() - 1; i >= 0; i--) {
            IDataEntityProperty p = (IDataEntityProperty)props.get(i);

            if (checkControlKeyPrefix(this.getView(), p.getName())) {
                props.remove(p);
                continue;
            }

            // shortcut_select is removed as well, so bindCtrlMapping can add it again in new-style
            // forms.
            if ("shortcut_select".equals( p.getName() ) ) {
                props.remove(p);
            }

        }

    }

    private void doClearOutdatedProps(String containerKey) {
        DataEntityPropertyCollection props = getModel().getDataEntityType().getProperties();
        Container targContainer = (Container) this.getControl(containerKey);
        for (int i = props.size() - 1; i >= 0; i--) {
            IDataEntityProperty p = (IDataEntityProperty)props.get(i);
            // Only generated-prefix property names that do not end in "_id" are matched against
            // the container's item keys.
            if (checkControlKeyPrefix(this.getView(), p.getName())
                    && !p.getName().endsWith("_id")) {
                List<Control> items = targContainer.getItems();
                for (Control item : items) {
                    if (p.getName().equals(item.getKey())) {
                        // The loop breaks right after the removal, so iteration never continues
                        // over the list it has just changed.
                        items.remove(item);
                        break;
                    }
                }
            }
        }
    }

    private String unpackEntityNumber(String f7Key) {
        // Every user-defined dimension key maps to the shared bcm_userdefinedmembertree entity.
        // Any other key is already the entity number.
        return isUserDefineDimension(f7Key)?"bcm_userdefinedmembertree":f7Key;

    }

    private boolean isNewDisplayStyle() {
		// Recomputed on every call from whether the view has a morefieldsetpanel control, which
		// also refreshes the field as a side effect.
		isNewDisplayStyle = this.getControl("morefieldsetpanel") != null;
        return isNewDisplayStyle;
    }

    /**
     * 根据模板初始视点动态生成过滤维、页面维、视点的控件并绑定到model实体上
     */
    private void initPageViewPanel() {
        if (isNewDisplayStyle()) {
            initNewStylePageViewPanel();
        } else {
            initOldStylePageViewPanel();
        }
    }
    
    private void initOldStylePageViewPanel() {
        // Old style: one fieldset panel with page dimensions, page properties and view points, in
        // that order. Only view points pass true to addF7Items, and filter entries are not added
        // here.
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        fieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("视点页面维", "AbstractMultiReportPlugin_36", "fi-bcm-formplugin", new Object[0])));

        Consumer<EntryFieldAp> consumer = field -> fieldsetpanelap.getItems().add(field);
        addF7Items(this.getTemplateModel().getPageDimensionEntries(), false, consumer);
        addF7Items(this.getTemplateModel().getPagePropEntries(), false, consumer);
        addF7Items(this.getTemplateModel().getViewPointDimensionEntries(), true, consumer);
        // Replaces the panel's runtime metadata so the new F7 items show up on the client.
        this.getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());

        StringBuilder sb = new StringBuilder();
        // Only keys with the generated-control prefix are recorded. For example, items a and b
        // with that prefix are written as "a;b".
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            if (checkControlKeyPrefix(this.getView(), ap.getKey())) {
                sb.append(ap.getKey()).append(';');
            }
        }
        // Drops the trailing separator, turning "a;b;" into "a;b" so that split(";") yields no
        // empty key.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        this.getPageCache().put("f7MapFields", sb.toString());
    }

    /**
     * 将F7控件按显示顺序添加到默认显示面板或更多信息面板下
     */
    protected void initNewStylePageViewPanel() {
        // New style: two flex panels with visible overflow, one for default fields and one for
        // "more" fields.
        FlexPanelAp fieldsetpanelap = new FlexPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        fieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("视点页面维", "AbstractMultiReportPlugin_36", "fi-bcm-formplugin", new Object[0])));
		fieldsetpanelap.setOverflow("visible");

		FlexPanelAp morefieldsetpanelap = new FlexPanelAp();
		morefieldsetpanelap.setKey("morefieldsetpanel");
		morefieldsetpanelap.setGrow(0);
		morefieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("更多信息", "AbstractMultiReportPlugin_37", "fi-bcm-formplugin", new Object[0])));
		morefieldsetpanelap.setOverflow("visible");

        // The TreeMap is keyed by display sequence, so default-panel fields follow the sequence
        // map's order, not the template's order. Two fields with the same sequence number keep
        // only the later one.
        TreeMap<Integer, EntryFieldAp> defaultDisplayField = new TreeMap<>();
        Consumer<EntryFieldAp> consumer;
        // Hw apps use displaySequence. Non-Hw apps use displaySequenceWorkPaper for workpaper
        // templates and displaySequenceNoHw otherwise.
        if (ConfigServiceHelper.isHwApp()) {
            consumer = getEntryFieldApConsumer(morefieldsetpanelap, defaultDisplayField, ShortcutSelectStrategy.displaySequence);
        } else {
            if (isWorkPaperTemplate()) {
                consumer = getEntryFieldApConsumer(morefieldsetpanelap, defaultDisplayField, ShortcutSelectStrategy.displaySequenceWorkPaper);
            } else {
                consumer = getEntryFieldApConsumer(morefieldsetpanelap, defaultDisplayField, ShortcutSelectStrategy.displaySequenceNoHw);
            }
        }
		addF7Items(this.getTemplateModel().getPageDimensionEntries(), false, consumer);
		addF7Items(this.getTemplateModel().getPagePropEntries(), false, consumer);
		addF7Items(this.getTemplateModel().getViewPointDimensionEntries(), true, consumer);

		// 添加视点-过滤
		addF7Items(this.getTemplateModel().getFilterDimensionEntries(), false, consumer);

        // The sorted default fields are passed to addF72defaultDisplayField and then to
        // initDefaultDisplay together with the default panel. Only after that are both panels'
        // metadata pushed.
        addF72defaultDisplayField(defaultDisplayField);

		initDefaultDisplay(defaultDisplayField,fieldsetpanelap);

        this.getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
		this.getView().updateControlMetadata("morefieldsetpanel", morefieldsetpanelap.createControl());

        // The "more" panel's visibility comes from the has_display_more cache flag and is written
        // back, so it stays the same across rebuilds.
        boolean isDisplayMore = isTrueFlagInCache("has_display_more");
		this.setReportViewVisible(isDisplayMore,"morefieldsetpanel");
        cacheTrueOrFalseFlag("has_display_more", isDisplayMore);
		// Keys from both panels go into one list, so bindCtrlMapping can re-add every field no
		// matter which panel it sits in.
		StringBuilder sb = new StringBuilder();
		for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
			if (checkControlKeyPrefix(this.getView(), ap.getKey())) {
				sb.append(ap.getKey()).append(';');
			}
		}
		for (ControlAp<?> ap : morefieldsetpanelap.getItems()) {
			if (checkControlKeyPrefix(this.getView(), ap.getKey())) {
				sb.append(ap.getKey()).append(';');
			}
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		this.getPageCache().put("f7MapFields", sb.toString());
	}

    /**
     * Sorts each created F7 into a panel as addF7Items produces it. For example, a key mapped to 3
     * in the sequence map goes into defaultDisplayField at position 3. A key missing from the map
     * is appended to the "more" panel right away, in creation order.
     */
    protected Consumer<EntryFieldAp> getEntryFieldApConsumer(FlexPanelAp morefieldsetpanelap, TreeMap<Integer, EntryFieldAp> defaultDisplayField,
                                                             Map<String, Integer> displaySequenceMap) {
        Consumer<EntryFieldAp> consumer = field -> {
            if (displaySequenceMap.containsKey(field.getKey())) {
                defaultDisplayField.put(displaySequenceMap.get(field.getKey()), field);
            } else {
                morefieldsetpanelap.getItems().add(field);
            }
        };
        return consumer;
    }
    
}
