/*
 * Drives a dialog where the user picks one member for each page dimension of a report template
 * within a scheme, and stores those picks for the next opening. afterCreateNewData calls loadData,
 * which reads modelId, templateId and schemeId from the show parameters and builds one entry row
 * per page dimension (setPageDim) and then one per property-filter dimension. Each row gets a
 * default member: the last saved pick in bcm_isspagedimselect if there is one, else a fixed member
 * number kept only if it lies inside the template range. Row-keyed maps are kept in the page cache
 * by doPageCache and read back by deserial, so beforeF7Select can narrow the member list for a
 * row. Confirm checks the rows, replaces the saved picks for the scheme and template, and returns
 * the comma-joined member names to the parent.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 综合取数页面维度成员设置插件
 */
public class ISSPageMemberSetPlugin extends AbstractBasePlugIn implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(ISSPageMemberSetPlugin.class);
    /**
     * Key of the entry grid whose rows hold one page dimension each (columns pagedim, pagedimname,
     * member, id).
     */
    private static final String entryentity = "entryentity";
    /**
     * Page-cache keys under which the maps below and the model id are stored as JSON strings, so
     * later events on the form can read them back.
     */
    private static final String modelCacheKey = "modelid";
    private static final String rowEntityCacheKey = "rowEntity";
    private static final String propertysCacheKey = "propertys";
    private static final String nameToMemCacheKey = "nameToMem";
    private static final String rowToNameCacheKey = "rowToName";
    private static final String rowToIdCacheKey = "rowToId";
    /**
     * Row index (as a string) mapped to the member model, for rows from setPageDim that received a
     * default member; read when a change-type dimension has no default, to clear those rows.
     */
    private Map<String, String> rowEntity = new HashMap<>(16);
    /**
     * Key (member model, or bcm_userdefinedmembertree followed by the dimension number) mapped to
     * the member ids that match the template's property filters; filled by getDProperty.
     */
    private Map<String, Set<Long>> propertys = new HashMap<>(16);
    /**
     * Row index mapped to the propertys key of a property-filter row; beforeF7Select uses it to
     * tell property rows from page-member rows.
     */
    private Map<String, String> nameToMem = new HashMap<>(16);
    /**
     * Row index mapped to the dimension name, used as the caption of the member selection list.
     */
    private Map<String, String> rowToName = new HashMap<>(16);
    /**
     * Row index mapped to the dimension id, used to filter the selection list and to check member
     * permissions.
     */
    private Map<String, String> rowToId = new HashMap<>(16);

    @Override
    public void initialize() {
        // Listens to the toolbar items and to the two buttons, which click handles: confirm saves
        // and returns, cancel closes.
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("bar_cancel", "bar_confirm");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // beforeF7Select is registered on the member column, so each member selection list gets
        // filtered for its row.
        ItemClassEdit fieldEdit = this.getView().getControl("member");
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Stops a member selection while the form has no model; loadData sets that model from the
        // show parameter.
        DynamicObject modelF7 = (DynamicObject) this.getModel().getValue("model");
        if (modelF7 == null) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "PageDimMemSetPlugin_2",
                    "fi-bcm-formplugin",
                    new Object[0]));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The rows are built only when new data is created. Later events rebuild the maps from the
        // page cache, not by calling loadData again.
        this.loadData();
    }

    private DynamicObject getTemplateDy(String templateId) {
        // Loads the template with its page-member entries, its property-filter entries and its
        // data JSON. onlyExtendInfo reads the data JSON.
        QFilter filter = new QFilter("id", QCP.equals, LongUtil.toLong(templateId));
        String selectPropertis =
            "id, number,pagemembentry, pagemembentry.pagemembid, pagemembentry.pagedimension,pagepropentry,pagepropentry.pagepropdim,pagepropentry.property,pagepropentry.membprop,pagepropentry.propbound,data";
        return BusinessDataServiceHelper.loadSingle("bcm_templateentity", selectPropertis, new QFilter[] {filter});
    }

    private DynamicObject getPagememDy(long modelId, DynamicObject dimDy) {
        // An entry with a page member id loads that member from the dimension's own member entity.
        // Without one, it falls back to the member numbered "Entity" in the model's entity tree.
        if (dimDy.getLong("pagemembid") != 0) {
            return BusinessDataServiceHelper.loadSingle(dimDy.get("pagemembid"), dimDy.getString("pagedimension.membermodel"));
        }
        QFilter filter = new QFilter("number", QCP.equals, "Entity");
        QFilter filter2 = new QFilter("model.id", QCP.equals, modelId);
        return BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "id,name,number", new QFilter[] {filter, filter2});
    }

    private boolean onlyExtendInfo(DynamicObject templateDy) {
        // Returns true only when the template has data and every position info carries extend
        // info. allMatch on an empty stream gives true, so data with no positions also counts. No
        // data gives false.
        if (templateDy.getString("data") != null) {
            SpreadManager spm = JsonSerializerUtil.toSpreadManager(templateDy.getString("data"));
            return spm.getAreaManager().getPostionInfoSet().stream().allMatch(extInfo -> extInfo.getExtendInfo() != null);
        }
        return false;
    }

    private int setPageDim(long modelId, DynamicObject templateDy, List<ComboItem> litem, Map<String, Set<String>> map, Set<String> dimNameSet,
        Set<Long> idUserLong, int row) {
        // Walks the page-member entries and fills rows from index row onward. It returns the index
        // of the blank row it leaves at the end. map collects the member numbers in the template
        // range for each member model; returnDefaultDim uses it to decide defaults.
        DistributionDetailsSpreadLogic disUtil = new DistributionDetailsSpreadLogic();
        Set<String> memberDimSet = new HashSet<>(16);
        Map<String, Set<String>> usermap = new HashMap<>(16);
        boolean onlyExtendInfo = onlyExtendInfo(templateDy);
        for (DynamicObject dimDy : templateDy.getDynamicObjectCollection("pagemembentry")) {
            DynamicObject pagememDy = getPagememDy(modelId, dimDy);
            String membermodel = dimDy.getString("pagedimension.membermodel");
            // In a template whose positions all carry extend info, only the process, audit trail
            // and currency dimensions get rows.
            if (onlyExtendInfo) {
                boolean ExtendInfoDim = "bcm_processmembertree".equals(membermodel) || "bcm_audittrialmembertree".equals(membermodel)
                    || "bcm_currencymembertree".equals(membermodel);
                if (!ExtendInfoDim) {
                    continue;
                }
            }
            // Entity, fiscal year, scenario and period dimensions never produce a row here.
            boolean isInContext = "bcm_entitymembertree".equals(membermodel) || "bcm_fymembertree".equals(membermodel)
                || "bcm_scenemembertree".equals(membermodel) || "bcm_periodmembertree".equals(membermodel);
            if (!isInContext) {
                // Finds the model's bcm_dimension with this member model and number. For
                // user-defined dimensions, the first call also fills idUserLong with the member
                // ids in the template range.
                DynamicObject memberName =
                    getNameByMemberModelAndModel(dimDy.getString("pagedimension.number"), membermodel, modelId, dimNameSet, idUserLong);
                if (usermap.size() <= 0) {
                    DataCollectUtil.getDimNum(idUserLong, usermap);
                }
                // 维度名称
                String dimName = "";
                // 维度编码
                String dimNumber = "";
                // 维度id
                String dimension = "";
                if (memberName != null) {
                    dimName = memberName.getString("name");
                    dimNumber = memberName.getString("number");
                    dimension = memberName.getString("id");
                }
                // add returns false for a name already seen, and an empty name is treated the same
                // way. So only the first entry of a dimension name opens a new row, and later
                // entries with that name overwrite the row before.
                boolean isExit = dimNameSet.add(dimName);
                if (StringUtils.isEmpty(dimName)) {
                    isExit = false;
                }
                // Picks the default member for this dimension from the saved pick or from the
                // template range. It also adds the range numbers into map.
                pagememDy =
                    returnDefaultDim(row, membermodel, disUtil, pagememDy, templateDy.getLong("id"), Long.parseLong(dimension), map);
                // New dimension: adds its name to the pagedim combo and records the row's name.
                // The dimension id is recorded only when the dimension number is new, and
                // definednum holds the last such number.
                if (isExit) {
                    // 维度成员
                	DynamicObject rowDyObj = this.getModel().getEntryRowEntity(entryentity, row);
                    ComboItem comboItem = new ComboItem(new LocaleString(dimName), membermodel);
                    litem.add(comboItem);
                    rowDyObj.set("pagedimname", dimName);
                    rowToName.put(String.valueOf(row), dimName);
                    isExit = memberDimSet.add(dimNumber);
                    if (isExit) {
                        rowToId.put(String.valueOf(row), dimension);
                        this.getPageCache().put("definednum", dimNumber);
                    }
                    this.getModel().setValue("pagedim", membermodel, row);
                    if (pagememDy != null) {
                        rowDyObj.set("member", pagememDy);
                        rowDyObj.set("id", pagememDy.getLong("id"));
                        // Only rows that received a default are recorded in rowEntity, so the
                        // change-type reset below touches only those rows.
                        rowEntity.put(String.valueOf(row), membermodel);
                    }
                    // createNewEntryRow returns the index of the new blank row. It becomes the
                    // next row to fill, so after the loop one empty row is always left over.
                    row = this.getModel().createNewEntryRow(entryentity);
                    continue;
                }
                if (pagememDy != null) {
                	// Repeated dimension name: row - 1 is the row filled last. For example, after
                	// rows 0 and 1 have been filled, row is 2 and the new default is written into
                	// row 1.
                	DynamicObject rowDyObj = this.getModel().getEntryRowEntity(entryentity, row - 1);
                    rowDyObj.set("member", pagememDy);
                    rowDyObj.set("id", pagememDy.getLong("id"));
                    this.getModel().setValue("pagedim", membermodel, row - 1);
                    continue;
                }
				// A change-type dimension that is neither new nor has a default clears the member
				// on every earlier row recorded as change type in rowEntity.
				if (membermodel.equals("bcm_changetypemembertree")) {
					for (Map.Entry<String, String> entry : this.rowEntity.entrySet()) {
						int index = Integer.parseInt(entry.getKey());
						if (entry.getValue().equals(membermodel)) {
							this.getModel().setValue("pagedim", membermodel, index);
							this.getModel().setValue("member", null, index);
						}
					}

				}
            }
        }
        return row;
    }

    private void loadData() {
        // modelId must come as a Long and templateId as a String in the show parameters. The model
        // id is cached first because the default lookups and range queries read it from the page
        // cache.
        long modelId = ((Long) this.getView().getFormShowParameter().getCustomParam("modelId")).longValue();
        String templateId = (String) this.getView().getFormShowParameter().getCustomParam("templateId");
        getPageCache().put(modelCacheKey, String.valueOf(modelId));
        this.getModel().setValue("model", modelId);
        DynamicObject templateDy = getTemplateDy(templateId);
        // The template number is cached under templatenumber, and the template field is locked
        // further down so the template cannot be changed here.
        getPageCache().put("templatenumber", templateDy.getString("number"));
        this.getModel().setValue("template", templateDy);
        List<ComboItem> litem = new ArrayList<>(16);
        // Member numbers in the template range for each member model, shared by setPageDim,
        // getDProperty and the default lookups.
        Map<String, Set<String>> map = new HashMap<>(16);
        // 用于区分同维不同名的维度
        Set<String> dimNameSet = new HashSet<>(16);
        Set<Long> idUserLong = new HashSet<>(16);
        // 行号
        int row = 0;
        // Page-member rows come first. row then points to the blank row where the property-filter
        // rows start.
        row = setPageDim(modelId, templateDy, litem, map, dimNameSet, idUserLong, row);
        // 属性过滤行
        Set<String> keys = new HashSet<>(16);
        // getDProperty fills propertys and map for each property entry. keys gives one row per
        // member model, but one per dimension for user-defined models. For example, two
        // user-defined dimensions UD1 and UD2 give keys bcm_userdefinedmembertree+UD1 and
        // bcm_userdefinedmembertree+UD2.
        for (DynamicObject dimDy : templateDy.getDynamicObjectCollection("pagepropentry")) {
            String membermodel = dimDy.getString("pagepropdim.membermodel");
            String memberDim = dimDy.getString("pagepropdim.number");
            getDProperty(dimDy, map);
            keys.add("bcm_userdefinedmembertree".equals(membermodel) ? membermodel + memberDim : membermodel);
        }
        DistributionDetailsSpreadLogic disUtil = new DistributionDetailsSpreadLogic();
        DynamicObject dyn = null;
        DynamicObject pagememDy = null;
        for (String memModel : keys) {
            String dimNumber = null;
            // Removes the dimension suffix so the real member entity can be queried.
            String realMemModel = memModel.startsWith("bcm_userdefinedmembertree") ? "bcm_userdefinedmembertree" : memModel;
            // The dimension number is read from one member of the matched set; HashSet order
            // decides which. With no property match, dimNumber stays null, and the lookup returns
            // the first dimension whose name has no row yet.
            if (propertys.get(memModel) != null) {
                Set<Long> ids = propertys.get(memModel);
                dimNumber = BusinessDataServiceHelper.loadSingle(ids.stream().findFirst().get(), realMemModel).getString("dimension.number");
            }
            DynamicObject memberName = getNameByMemberModelAndModel(dimNumber, realMemModel, modelId, dimNameSet, idUserLong);
            // No matching dimension means no row for this key.
            if (memberName == null) {
                continue;
            }
            ComboItem comboItem = new ComboItem(new LocaleString(memberName.getString("name")), memModel);
            nameToMem.put(String.valueOf(row), memModel);
            rowToName.put(String.valueOf(row), memberName.getString("name"));
            rowToId.put(String.valueOf(row), memberName.getString("id"));
            litem.add(comboItem);
            DynamicObject rowDyObj = this.getModel().getEntryRowEntity(entryentity, row);
            // dyn is reset for each key, so a key without property matches never reuses the member
            // from the key before.
            dyn = null;
            if (propertys.get(memModel) != null) {
                Set<Long> ids = propertys.get(memModel);
                dyn = BusinessDataServiceHelper.loadSingle(ids.stream().findFirst().get(), realMemModel);
            }
            // A default is tried only when a property member was found, or for account and rule.
            // Those two lookups do not need dyn: defaultAccount uses the dimension id and
            // defaultRule allows null.
            pagememDy = dyn == null && !"bcm_accountmembertree".equals(realMemModel) && !"bcm_rulemembertree".equals(realMemModel) ? null
                : returnDefaultDim(row, realMemModel, disUtil, dyn, templateDy.getLong("id"), memberName.getLong("id"), map);
            if (pagememDy != null) {
                rowDyObj.set("member", pagememDy);
                rowDyObj.set("id", pagememDy.getLong("id"));
            }
            rowDyObj.set("pagedimname", memberName.getString("name"));
            rowDyObj.set("pagedim", realMemModel);
            row = this.getModel().createNewEntryRow(entryentity);
        }
        // The combo of the pagedim column gets only the dimensions that produced rows, in row
        // order.
        ItemClassTypeEdit itemClassTypeEdit = this.getControl("pagedim");
        itemClassTypeEdit.setComboItems(litem);
        // Removes the last row created, which is always left empty.
        this.getModel().deleteEntryRow(entryentity, row);
        this.getView().setEnable(false, "template");
        // The row maps are written to the page cache only after every row has been built.
        doPageCache();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "member":
                ChangeData[] changeSet = e.getChangeSet();
                if (changeSet != null && changeSet.length > 0) {
                    ChangeData changeData = changeSet[0];
                    Object newValue = changeData.getNewValue();
                    if (newValue instanceof DynamicObject) {
                        DynamicObject newObj = (DynamicObject) newValue;
                        if ("bcm_processmembertree".equals(newObj.getDataEntityType().getName())) {
                            getPageCache().put("curProcess", newObj.getString("number"));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void doPageCache() {
        // The maps are stored as JSON. A serialization failure is only logged, and later selection
        // lists then work from maps that were not restored.
        try {
            getPageCache().put(rowEntityCacheKey, JSONUtils.toString(rowEntity));
            getPageCache().put(propertysCacheKey, JSONUtils.toString(propertys));
            getPageCache().put(nameToMemCacheKey, JSONUtils.toString(nameToMem));
            getPageCache().put(rowToNameCacheKey, JSONUtils.toString(rowToName));
            getPageCache().put(rowToIdCacheKey, JSONUtils.toString(rowToId));
        } catch (IOException e1) {
            log.error("io error", e1);
        }
    }

    /**
     * @Description 单选F7选择前过滤成员
     * @param beforeF7SelectEvent 选择前事件对象
     **/
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The row maps must be restored from the page cache first, because every lookup below is
        // keyed by the row index.
        int rowIndex = beforeF7SelectEvent.getRow();
        String key = String.valueOf(rowIndex);
        deserial();
        beforeF7SelectEvent.getFormShowParameter().setCaption(String.format(
            ResManager.loadKDString("%s成员", "ISSPageMemberSetPlugin_0", "fi-bcm-formplugin", new Object[0]), rowToName.get(key)));
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilterList = new ArrayList<>(10);
        // The row's dimension id is stored here before getAllMemberByRange runs, because that
        // method narrows the range to members the user may read or write only when this cache
        // entry is set.
        getPageCache().put("addBeforeF7SelectListener", rowToId.get(key));
        // 维度
        String entityName = getModel().getValue("pagedim", rowIndex).toString();
        qFilterList.add(new QFilter("model", QCP.equals, LongUtil.toLong(getPageCache().get(modelCacheKey))));
        // Property-filter rows allow the property-matched ids plus the template range. Other rows
        // allow the template range only.
        if (propertys != null && propertys.containsKey(nameToMem.get(key))) {
            Collection<Long> set = propertys.get(nameToMem.get(key));
            if (set != null) {
                set.addAll(getAllMemberByRange(entityName));
            }
            qFilterList.add(new QFilter("id", "in", set));
        } else {
            qFilterList.add(new QFilter("id", "in", getAllMemberByRange(entityName)));
        }

        // Extra number rules per dimension. Currency excludes PC and OC. Audit trail allows only
        // CWP when the current process is ERAdj or RAdj, else DataCollection, EntityInput or
        // ATNone. Process allows five fixed numbers.
        if ("bcm_currencymembertree".equals(entityName)) {
            qFilterList.add(new QFilter("number", "not in", new String[] {"PC", "OC"}));
        } else if ("bcm_audittrialmembertree".equals(entityName)) {
            String curProcess = getPageCache().get("curProcess");
            if ("ERAdj".equals(curProcess) || "RAdj".equals(curProcess)) {
                qFilterList.add(new QFilter("number", "in", new String[] {"CWP"}));
            } else {
                qFilterList.add(new QFilter("number", "in", new String[] {"DataCollection", "EntityInput", "ATNone"}));
            }
        } else if ("bcm_processmembertree".equals(entityName)) {
            qFilterList.add(new QFilter("number", "in", new String[] {"EIRpt", "IRpt", "CSTE", "ERAdj", "RAdj"}));
        }
        // Only leaf members of the row's dimension in the current model can be chosen.
        qFilterList.add(new QFilter("isleaf", QCP.equals, "1"));
        qFilterList.add(new QFilter("dimension.id", QCP.equals, Long.valueOf(rowToId.get(key))));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Writes the returned member, by id, into the row index stored in the page cache under
        // selectrow. It then clears isBeforeInit in every case, also when nothing was returned.
        if (closedCallBackEvent.getReturnData() != null) {
            this.getModel().setItemValueByID("member",
                ((DynamicObject) closedCallBackEvent.getReturnData()).getLong("id"),
                Integer.parseInt(this.getPageCache().get("selectrow")));
        }
        this.getPageCache().put("isBeforeInit", null);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Confirm runs in order: required and matching check, storage-type check, save, then
        // return the names. Any other button just closes.
        if ("bar_confirm".equals(key)) {
            String message = checkNotNuLll();
            if (StringUtils.isNotEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            final DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
            StringBuilder msg = new StringBuilder();
            // A one-element array lets the lambda set the flag. Its return only skips the current
            // row, so the check after the loop is what stops saving when a label-storage member is
            // found.
            final boolean[] hasLabel = {false};
            dcs.forEach(e -> {
                msg.append(e.getString("member.name")).append(',');
                String entityname = e.getString("pagedim");
                QFilter qf = new QFilter("id", "=", e.getLong("id"));
                DynamicObject dot = QueryServiceHelper.queryOne(entityname, "storagetype", new QFilter[] {qf});
                if (dot != null && StorageTypeEnum.LABEL.getOIndex().equals(dot.getString("storagetype"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该维度成员组合中包含“标签”存储类型的成员。", "PageDimMemSetPlugin_1",
                                                "fi-bcm-formplugin", new Object[0]));
                    hasLabel[0] = true;
                    return;
                }

            });
            if (hasLabel[0]) {
                return;
            }
            savePageDimSelect();
            // Drops the trailing comma. For example, members A and B give "A,B," and the parent
            // receives "A,B".
            if (msg.length() > 0) {
                msg.deleteCharAt(msg.length() - 1);
            }
            this.getView().returnDataToParent(msg.toString());
            this.getView().close();
        } else {
            this.getView().close();
        }
    }

    private DynamicObject getNameByMemberModelAndModel(String dimpy, String entityName, long modelId, Set<String> memberModelSet,
        Set<Long> idlong) {
        QFilter filter1 = new QFilter("membermodel", QCP.equals, entityName);
        QFilter filter2 = new QFilter("model.id", QCP.equals, modelId);
        String name = "";
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_dimension", "name,number,id", new QFilter[] {filter1, filter2});
        if (dys != null && dys.length > 0) {
            // For user-defined dimensions, idlong is filled only while it is still empty. It holds
            // every member id in the template's user-defined page ranges, so later calls skip this
            // reload.
            if (entityName.equals("bcm_userdefinedmembertree") && idlong.size() <= 0) {
                DynamicObject dyy = BusinessDataServiceHelper.loadSingle(this.getView().getFormShowParameter().getCustomParam("templateId"),
                    "bcm_templateentity");
                TemplateModel template = new TemplateModel();
                template.loadDynaObj2Model(dyy);
                for (PageDimensionEntry pde : template.getPageDimensionEntries()) {
                    if (pde.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {
                        for (Member member : pde.getMembers()) {
                            idlong.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(entityName, member.getId(), member.getScope(),
                                String.valueOf(modelId), DetailTypeEnum.OTHERS));
                        }
                    }
                }
            }

            for (DynamicObject dy : dys) {
                if (dimpy != null) {
                    if (dimpy.equals(dy.getString("number"))) {
                        return dy;
                    }
                } else {
                    if (!memberModelSet.contains(dy.getString("name"))) {
                        return dy;
                    }
                }
            }
        }
        return null;
    }

    private String checkNotNuLll() {
        // Any row without a member returns the required-field message. Otherwise the last process
        // and audit-trail members in the grid are checked as a pair. An empty grid passes.
        DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
        boolean isNull = false;
        String proNumber = null;
        String AudNumber = null;
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject dy : dcs) {
                DynamicObject member = dy.getDynamicObject("member");
                if (member == null) {
                    isNull = true;
                    break;
                }
                String memberName = member.getDataEntityType().getName();
                if ("bcm_processmembertree".equals(memberName)) {
                    proNumber = member.getString("number");
                    continue;
                } else if ("bcm_audittrialmembertree".equals(memberName)) {
                    AudNumber = member.getString("number");
                }
            }
        }
        if (isNull) {
            return ResManager.loadKDString("必录项不能为空。", "PageDimMemSetPlugin_3", "fi-bcm-formplugin", new Object[0]);
        } else {
            return checkProAud(proNumber, AudNumber);
        }
    }

    private String checkProAud(String proNumber, String audNumber) {
        // ERAdj or RAdj must go with audit trail CWP, and CWP only with those two. For example,
        // RAdj with EntityInput fails, IRpt with CWP fails, and IRpt with EntityInput passes. If
        // either is missing, the check passes.
        if (proNumber != null && audNumber != null) {
            Set<String> pro = new HashSet<String>();
            pro.add("ERAdj");
            pro.add("RAdj");
            if ((pro.contains(proNumber) && !"CWP".equals(audNumber)) || (!pro.contains(proNumber) && "CWP".equals(audNumber))) {
                return ResManager.loadKDString("您选择的“审计线索”与“过程”不匹配。", "PageDimMemSetPlugin_9", "fi-bcm-formplugin", new Object[0]);
            }
        }
        return "";
    }

    /**
     * @Description 获取默认维度成员
     **/
    private DynamicObject returnDefaultDim(int row, String memberModel, DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy,
        long templateId, long dimensionId, Map<String, Set<String>> map) {
        // Chooses the default lookup by member model. Models not listed, such as entity or period,
        // get null and keep whatever member the caller passed in.
        DynamicObject dynamicObject = null;
        switch (memberModel) {
            case "bcm_accountmembertree":
                dynamicObject = defaultAccount(dimensionId);
                break;
            case "bcm_audittrialmembertree":
                dynamicObject = defaultAuditTrail(disUtil, pagememDy, templateId, map);
                break;
            case "bcm_changetypemembertree":
                dynamicObject = defaultChangeType(disUtil, pagememDy, templateId, map);
                break;
            case "bcm_userdefinedmembertree":
                dynamicObject = defaultDefineMember(disUtil, pagememDy, templateId, map);
                break;
            case "bcm_icmembertree":
                dynamicObject = defaultICEntity(disUtil, pagememDy, templateId, map);
                break;
            case "bcm_processmembertree":
                dynamicObject = defaultProcess(disUtil, pagememDy, templateId, map);
                break;
            case "bcm_rulemembertree":
                dynamicObject = defaultRule(disUtil, pagememDy, templateId, map);
                break;
            case "bcm_scenemembertree":
                dynamicObject = defaultScence(disUtil, pagememDy, templateId, map);
                break;
            case "bcm_currencymembertree":
                dynamicObject = defaultCurrency(disUtil, pagememDy, templateId, map);
                break;
            case "bcm_datasortmembertree":
                dynamicObject = defaultDataSort(disUtil, pagememDy, templateId, map);
                break;
            case "bcm_mycompanymembertree":
                dynamicObject = getMyCompanyMember(pagememDy);
                break;
            default:
                break;
        }
        return dynamicObject;
    }

    /* 默认科目*/
    private DynamicObject defaultAccount(long dimensionId) {
        // The account default comes only from the saved pick for this dimension. The first saved
        // row wins, and no range-based fallback is tried.
        DynamicObjectCollection col = getUserSelect(dimensionId);
        if (col != null && !col.isEmpty()) {
            QFilter filter = new QFilter("id", QCP.equals, col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_accountmembertree", "id,number,dimension,name", new QFilter[] {filter});
        }
        return null;
    }

    /* 默认场景*/
    private DynamicObject defaultScence(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId,
        Map<String, Set<String>> map) {
        // Saved pick first. Otherwise the scenario number comes from DimensionServiceHelper for
        // the template and is used only if it lies inside the template range.
        DynamicObjectCollection col = getUserSelect(pagememDy.getLong("dimension.id"));
        if (col != null && !col.isEmpty()) {
            QFilter filter = new QFilter("id", QCP.equals, col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,number,dimension,name", new QFilter[] {filter});
        }
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_scenemembertree",
            DimensionServiceHelper.getDefaultScenarioNumber(0L, templateId), map);
    }

    /* 默认过程*/
    private DynamicObject defaultProcess(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId,
        Map<String, Set<String>> map) {
        // Saved pick first, else EIRpt when in range. Either way the chosen process number is
        // cached as curProcess, so the audit-trail list and default match it before the user
        // changes anything.
        QFBuilder builder = getPageDimSelectFilter(pagememDy.getLong("dimension.id"));
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_isspagedimselect", "memnumber,member", builder.toArray());
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", QCP.equals, col.get(0).getLong("member"));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "id,number,dimension,name",
                new QFilter[] {filter});
            getPageCache().put("curProcess", dynamicObject.getString("number"));
            return dynamicObject;
        } else {
            DynamicObject dynamicObject = getDynamicObject(disUtil, pagememDy, templateId, "bcm_processmembertree", "EIRpt", map);
            if (dynamicObject != null) {
                getPageCache().put("curProcess", dynamicObject.getString("number"));
            }
            return dynamicObject;
        }
    }

    /* 默认币别*/
    private DynamicObject defaultCurrency(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId,
        Map<String, Set<String>> map) {
        // Saved pick first, else DC when it lies inside the template range.
        QFBuilder builder = getPageDimSelectFilter(pagememDy.getLong("dimension.id"));
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_isspagedimselect", "memnumber,member", builder.toArray());
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", QCP.equals, col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,dimension,name", new QFilter[] {filter});
        }
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_currencymembertree", "DC", map);
    }

    /* 默认审计线索*/
    private DynamicObject defaultAuditTrail(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId,
        Map<String, Set<String>> map) {
        // Saved pick first, else EntityInput when it lies inside the template range.
        QFBuilder builder = getPageDimSelectFilter(pagememDy.getLong("dimension.id"));
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_isspagedimselect", "memnumber,member", builder.toArray());
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", QCP.equals, col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_audittrialmembertree", "id,number,dimension,name", new QFilter[] {filter});
        }
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_audittrialmembertree", "EntityInput", map);
    }

    /* 默认变动类型*/
    private DynamicObject defaultChangeType(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId,
        Map<String, Set<String>> map) {
        // Saved pick first. Otherwise getDynamicObject applies its own change-type rules, with
        // EndingBalance as the fallback number.
        DynamicObjectCollection col = getUserSelect(pagememDy.getLong("dimension.id"));
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", QCP.equals, col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_changetypemembertree", "id,number,dimension,name", new QFilter[] {filter});
        }
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_changetypemembertree", "EndingBalance", map);
    }

    /* 默认内部单位*/
    private DynamicObject defaultICEntity(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId,
        Map<String, Set<String>> map) {
        // Saved pick first, else ICNone when it lies inside the template range.
        DynamicObjectCollection col = getUserSelect(pagememDy.getLong("dimension.id"));
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", QCP.equals, col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_icmembertree", "id,number,dimension,name", new QFilter[] {filter});
        }
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_icmembertree", "ICNone", map);
    }

    /* 默认报表规则*/
    private DynamicObject defaultRule(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId,
        Map<String, Set<String>> map) {
        // May be called with a null member from the property rows, in which case dimension id 0 is
        // used for the saved-pick lookup.
        long dimensionId = pagememDy == null ? 0L : pagememDy.getLong("dimension.id");
        DynamicObjectCollection col = getUserSelect(dimensionId);
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", QCP.equals, col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_rulemembertree", "id,number,dimension,name", new QFilter[] {filter});
        }
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_rulemembertree", "PRCGAAP", map);
    }

    /* 默认数据类型*/
    private DynamicObject defaultDataSort(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId,
        Map<String, Set<String>> map) {
        // Saved pick first, else Actual when it lies inside the template range.
        DynamicObjectCollection col = getUserSelect(pagememDy.getLong("dimension.id"));
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", QCP.equals, col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_datasortmembertree", "id,number,dimension,name", new QFilter[] {filter});
        }
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_datasortmembertree", "Actual", map);
    }

    /* 默认自定义成员*/
    private DynamicObject defaultDefineMember(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId,
        Map<String, Set<String>> map) {
        // Saved pick first. Otherwise the fallback number is the number of the level-1 member of
        // this dimension followed by None; for example, root X gives XNone.
        DynamicObjectCollection col = getUserSelect(pagememDy.getLong("dimension.id"));
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", QCP.equals, col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_userdefinedmembertree", "id,number,dimension,name", new QFilter[] {filter});
        }
        QFilter filter1 = new QFilter("level", QCP.equals, 1);
        QFilter filter2 = new QFilter("model.id", QCP.equals, LongUtil.toLong(getPageCache().get(modelCacheKey)));
        QFilter filter3 = new QFilter("dimension.id", QCP.equals, pagememDy.getLong("dimension.id"));
        String noneNumber = "";
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_userdefinedmembertree", "id,number,dimension,name",
            new QFilter[] {filter1, filter2, filter3});
        if (dy != null) {
            noneNumber = dy.getString("number") + "None";
        }
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_userdefinedmembertree", noneNumber, map);
    }

    private DynamicObjectCollection getUserSelect(long dimensionId) {
        // Returns the picks saved for this model, scheme, template and dimension;
        // savePageDimSelect writes them on confirm.
        QFBuilder builder = getPageDimSelectFilter(dimensionId);
        return QueryServiceHelper.query("bcm_isspagedimselect", "memnumber,member", builder.toArray());
    }

    private DynamicObject getDynamicObject(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId,
        String memberModel, String number, Map<String, Set<String>> map) {
        // When a page member is known, its template bound is expanded, with the parent method,
        // into the member numbers it covers, and these are merged into map. All checks below test
        // membership in map.
        Long modelid = LongUtil.toLong(getPageCache().get(modelCacheKey));
        if (pagememDy != null) {
            long pageDimId = pagememDy.getLong("id");
            String pageDimNum = pagememDy.getString("number");
            Set<String> boundSet =
                disUtil.chooseMethodByRange(memberModel, DataCollectUtil.getMemberBound(pageDimId, templateId, modelid), pageDimId, pageDimNum,
                    String.valueOf(modelid), "parent");
            putAnyBound(boundSet, memberModel, map);
        }
        // 变动类型需要判断期末和YTD，范围限定到模板中两者一个或者两者都有
        if ("bcm_changetypemembertree".equals(memberModel)) {
            // 期末、YTD都存在，不设默认值
            if (map.get(memberModel).contains("EndingBalance") && map.get(memberModel).contains("YTD")) {
                return null;
            }
            // 只有期末，赋默认值为期末
            if (map.get(memberModel).contains("EndingBalance") && !map.get(memberModel).contains("YTD")) {
                QFilter filter1 = new QFilter("model.id", QCP.equals, modelid);
                QFilter filter2 = new QFilter("number", QCP.equals, "EndingBalance");
                pagememDy = BusinessDataServiceHelper.loadSingle(memberModel, "id,number,dimension,name", new QFilter[] {filter1, filter2});
                return pagememDy;
            } else if (!map.get(memberModel).contains("EndingBalance") && map.get(memberModel).contains("YTD")) {
                // 只有YTD，赋默认值为YTD
                QFilter filter1 = new QFilter("model.id", QCP.equals, modelid);
                QFilter filter2 = new QFilter("number", QCP.equals, "YTD");
                pagememDy = BusinessDataServiceHelper.loadSingle(memberModel, "id,number,dimension,name", new QFilter[] {filter1, filter2});
                return pagememDy;
            }
        }
        // The fixed number counts only when it lies inside the range. Even then, if the range
        // holds exactly one leaf member, that leaf is returned. For example, leaves {A} return A,
        // while leaves {A, B} return the member with the fixed number.
        if (map.get(memberModel) != null && map.get(memberModel).contains(number)) {
            QFilter filter1 = new QFilter("model.id", QCP.equals, modelid);
            QFilter filter2 = new QFilter("number", QCP.equals, number);
            pagememDy = BusinessDataServiceHelper.loadSingle(memberModel, "id,number,dimension,name", new QFilter[] {filter1, filter2});
            // 范围内只有一个明细成员时直接取该成员，否则取默认值
            filter1 = new QFilter("id", "in", getAllMemberByRange(memberModel));
            filter2 = new QFilter("isleaf", QCP.equals, "1");
            DynamicObject[] dys = BusinessDataServiceHelper.load(memberModel, "id,number,dimension,name", new QFilter[] {filter1, filter2});
            if (dys.length == 1) {
                return dys[0];
            } else {
                return pagememDy;
            }
        }
        return null;
    }

    private DynamicObject getMyCompanyMember(DynamicObject pagememDy) {
        // My-company rows get only a saved pick and never a range-based default.
        QFBuilder builder = getPageDimSelectFilter(pagememDy.getLong("dimension.id"));
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_isspagedimselect", "memnumber,member", builder.toArray());
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", QCP.equals, col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_mycompanymembertree", "id,number,dimension,name", new QFilter[] {filter});
        }
        return null;
    }

    private QFBuilder getPageDimSelectFilter(long dimensionId) {
        // modelId and schemeId are read as Long and unboxed, and templateId is parsed from its
        // string. These four keys identify one saved pick per dimension.
        long modelId = ((Long) this.getView().getFormShowParameter().getCustomParam("modelId")).longValue();
        long schemeId = (long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        String templateId = (String) this.getView().getFormShowParameter().getCustomParam("templateId");
        QFBuilder builder = new QFBuilder("model", QCP.equals, modelId);
        builder.add("scheme", QCP.equals, schemeId);
        builder.add("template", QCP.equals, Long.parseLong(templateId));
        builder.add("dimension", QCP.equals, dimensionId);
        return builder;
    }

    private void putAnyBound(Set<String> boundSet, String membermodel, Map<String, Set<String>> map) {
        // Merges into an existing non-empty set, otherwise stores the given set itself. Later
        // merges for that model then add into that same object.
        if (!(map.get(membermodel) == null) && !(map.get(membermodel).size() <= 0)) {
            map.get(membermodel).addAll(boundSet);
        } else {
            map.put(membermodel, boundSet);
        }
    }

    private Set<Long> getAllMemberByRange(String memberMdel) {
        // Reloads the template on each call and expands every page member of the given member
        // entity by its scope into member ids. Leaf and number filters are applied by the callers.
        String templateId = (String) this.getView().getFormShowParameter().getCustomParam("templateId");
        String modelid = this.getPageCache().get(modelCacheKey);
        Set<Long> pks = new HashSet<>(16);
        DynamicObject dyy = BusinessDataServiceHelper.loadSingle(templateId, "bcm_templateentity");
        TemplateModel template = new TemplateModel();
        template.loadDynaObj2Model(dyy);
        for (PageDimensionEntry pde : template.getPageDimensionEntries()) {
            if (pde.getDimension().getMemberEntityNumber().equals(memberMdel)) {
                for (Member member : pde.getMembers()) {
                    pks.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(memberMdel, member.getId(), member.getScope(),
                        String.valueOf(modelid), DetailTypeEnum.OTHERS));
                }
            }
        }
        // The permission filter runs only after beforeF7Select has stored a dimension id in the
        // page cache.
        if (StringUtils.isNotEmpty(getPageCache().get("addBeforeF7SelectListener"))) {
            Long dimId = LongUtil.toLong(getPageCache().get("addBeforeF7SelectListener").trim());
            pks = PermissionServiceImpl.getInstance(Long.parseLong(modelid)).matchReadOrWritePermMembers(dimId, memberMdel, pks);
        }
        return pks;
    }

    private void getDProperty(DynamicObject property, Map<String, Set<String>> map) {
        String modelid = this.getPageCache().get(modelCacheKey);
        // Finds the ids of members matching the entry's member property value within propbound.
        // Only a non-empty result is added to propertys and map, so a property matching nothing
        // gives that key no property-matched members.
        int properBound = property.getInt("propbound");
        String membermodel = property.getString("pagepropdim.membermodel");
        String memberDim = property.getString("pagepropdim.number");
        long membpropid = property.getLong("membprop.id");
        Set<Long> ids = QueryMemberDetailsHelper.getMemberIdsByDefinedRange(membermodel, membpropid, property.getString("membprop.number"),
            properBound, modelid, DetailTypeEnum.OTHERS);
        if (ids.size() > 0) {
            String key = "bcm_userdefinedmembertree".equals(membermodel) ? membermodel + memberDim : membermodel;
            // User-defined dimensions keep separate id sets per dimension number, but their member
            // numbers go into map under the bare member model.
            propertys.computeIfAbsent(key, s -> new HashSet<>());
            final Set<Long> temp = propertys.get(key);
            temp.addAll(ids);
            putMemNumToMap(ids, membermodel, map);
        }
    }

    /**
     * @Description 默认维度成员预选
     **/
    private void putMemNumToMap(Set<Long> ids, String membermodel, Map<String, Set<String>> map) {
        // Turns the matched ids into member numbers within the current model, so getDynamicObject
        // can check fixed numbers against them.
        Set<String> boundSet = new HashSet<>(16);
        QFilter filter1 = new QFilter("id", "in", ids);
        QFilter filter2 = new QFilter("model.id", QCP.equals, LongUtil.toLong(getPageCache().get(modelCacheKey)));
        DynamicObjectCollection dcs = QueryServiceHelper.query(membermodel, "number", new QFilter[] {filter1, filter2});
        if ((dcs != null) && (dcs.size() > 0)) {
            for (DynamicObject dy : dcs) {
                boundSet.add(dy.getString("number"));
            }
            putAnyBound(boundSet, membermodel, map);
        }
    }

    private void savePageDimSelect() {
        // Replaces all saved picks for this scheme and template: existing records are deleted
        // first, then one record per grid row is inserted. With an empty grid, nothing is saved.
        DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
        List<DynamicObject> list = new ArrayList<>(10);
        long modelId = ((Long) this.getView().getFormShowParameter().getCustomParam("modelId")).longValue();
        long schemeId = (long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        String templateId = (String) this.getView().getFormShowParameter().getCustomParam("templateId");
        QFilter schemeQF = new QFilter("scheme", QCP.equals, schemeId);
        QFilter templateQF = new QFilter("template", QCP.equals, LongUtil.toLong(templateId));
        DeleteServiceHelper.delete("bcm_isspagedimselect", new QFilter[] {schemeQF, templateQF});
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject dy : dcs) {
                DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("bcm_isspagedimselect");
                // The dimension is looked up through the member id and the row's member entity.
                // The member's number is stored with it.
                saveObj.set("dimension",
                    DataCollectUtil.getDim(dy.getDynamicObject("member").getLong("id"), dy.getString("pagedim")).getDynamicObject("dimension")); // 维度
                saveObj.set("member", dy.getDynamicObject("member").getLong("id")); // 成员
                saveObj.set("memnumber", dy.getDynamicObject("member").getString("number")); // 成员number
                saveObj.set("template", templateId);
                saveObj.set("scheme", schemeId);
                saveObj.set("model", modelId);
                list.add(saveObj);
            }
            // All records are saved in one call, using the entity type of the first record.
            SaveServiceHelper.save(list.get(0).getDataEntityType(), list.toArray());
        }

    }

    private void deserial() {
        // Each map is replaced only when its cache entry is non-empty; otherwise the field keeps
        // its current value. It has to run before any row map is read outside loadData.
        try {
            if (StringUtils.isNotEmpty(getPageCache().get(rowToIdCacheKey))) {
                rowToId = (Map<String, String>) JSONUtils.cast(getPageCache().get(rowToIdCacheKey), HashMap.class);
            }
            if (StringUtils.isNotEmpty(getPageCache().get(rowToNameCacheKey))) {
                rowToName = (Map<String, String>) JSONUtils.cast(getPageCache().get(rowToNameCacheKey), HashMap.class);
            }
            if (StringUtils.isNotEmpty(getPageCache().get(propertysCacheKey))) {
                propertys = (Map<String, Set<Long>>) JSONUtils.cast(getPageCache().get(propertysCacheKey), HashMap.class);
            }
            if (StringUtils.isNotEmpty(getPageCache().get(nameToMemCacheKey))) {
                nameToMem = (Map<String, String>) JSONUtils.cast(getPageCache().get(nameToMemCacheKey), HashMap.class);
            }
            if (StringUtils.isNotEmpty(getPageCache().get(rowEntityCacheKey))) {
                rowEntity = (Map<String, String>) JSONUtils.cast(getPageCache().get(rowEntityCacheKey), HashMap.class);
            }
        } catch (IOException e) {
            log.error("io error", e);
        }
    }

}
