/*
 * Lets the user resolve values pasted into a float area of a report against the members of one
 * dimension, then returns the resolved member ids to the calling form. refreshEntity splits the
 * pasted cells into values that already match members and values that do not, and lists the
 * unmatched ones in an entry grid with pre-generated code-rule numbers. On save, dealMember reads
 * each row's choice: create a new member, map the value to an existing member picked through an
 * F7, or skip it. saveMember writes the new members in their own transaction. beforeClosed then
 * maps each pasted row or column index to a member id and recycles any generated numbers left
 * unused. These steps share their state through page-cache keys, so refreshEntity must run before
 * save and close.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.template.FloatMaintainPlugin;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.IDimension;

public class PasteFloatplugin extends FloatMaintainPlugin {

    private static final String NUMBER = "number";
    private static final String MEMBER = "member";
    private static final String MODEL = "model";
    private static final String DIMENSION = "dimension";
    /**
     * Page-cache key for the pasted values treated as existing members; refreshEntity writes it
     * and dealMember adds the created and matched numbers to it before beforeClosed reads it.
     */
    private String EXISTMEMBER = "existmember";
    /**
     * refreshEntity writes this key as the literal "sort", so the two spellings must stay the
     * same.
     */
    private String SORT = "sort";//编码同步行位置
    private String NEWNAME = "newname"; //保存匹配行名称的成员number
    /**
     * Page-cache key for every number generated for the grid rows, kept so beforeClosed can
     * recycle the ones that were not saved.
     */
    private String ALLNUMBERS = "allNumbers";
    /**
     * Page-cache key for the numbers actually used by new members; recycleNumbers subtracts these
     * from the generated ones.
     */
    private String SAVENUMBERS = "saveNumbers";
    /**
     * Page-cache key for the creation time set on the member when numbers were generated, reused
     * when the numbers are recycled.
     */
    private String CREATETIME = "createTime";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes F7 opening on the member column to beforeF7Select below, where the lookup is
        // filtered or replaced by the single-member selector.
        BasedataEdit unfloatmem = (BasedataEdit) this.getControl(MEMBER);
        unfloatmem.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //维度Number
        String name = (String) this.getFormCustomParam("dinemsionumber");
        // The custom parameter carries the dimension number, and the dimension field is later used
        // by beforeF7Select and showSingleF7 to find the dimension record.
        this.getModel().setValue(DIMENSION, name);

        // dimtype receives the member-tree entity name held in the page cache under the inherited
        // entityname key.
        this.getModel().setValue("dimtype", this.getPageCache().get(entityname));
    }

    @Override
    protected void refreshEntity() {
        // Clears the grid so that a refresh rebuilds the rows from the pasted data and does not
        // append to earlier rows.
        getModel().deleteEntryData("entryentity");
        List<String> existmember = new ArrayList<>();
        List<String> nonmember = new ArrayList<>();
        String dimentity = (String) this.getFormCustomParam("dinemsionrntity");
        String dimnumber = (String) this.getFormCustomParam("dinemsionumber");
        // Each pasted cell is a map whose "v" holds the text and whose "r" or "c" holds its row or
        // column index; cells without "v" are ignored throughout.
        List<LinkedHashMap> sp = (List<LinkedHashMap>) ObjectSerialUtil
                .deSerializedBytes((String) this.getFormCustomParam("value"));
        boolean isDirectHoriz = (Boolean) getView().getFormShowParameter().getCustomParam("isDirectHoriz");
        // For a horizontal float the position of a value is its column, otherwise its row, so the
        // index kept in sortMap is the one the parent form uses as the row key.
        String indexkey = isDirectHoriz ? "c" : "r";
        Map<String, String> sortMap = new HashMap<>();
        List<String> va = new ArrayList<>();
        for (LinkedHashMap map : sp) {
            if (map.get("v") != null) {
                String value = map.get("v").toString();
                va.add(value);
                // sortMap maps index to value, for example {"3":"Cash","4":"Bank"}; if two cells
                // share an index, the later one replaces the earlier one.
                sortMap.put(map.get(indexkey).toString(), value);
            }
        }
        SpreadManager spreadManager = getSpreadModelFromSerial(this.getPageCache().get(spreadCache));
        spreadManager.getAreaManager();
        BasePointInnerLineInfo bs = this.getInnerInfo();

        // getExistMems returns the pasted values that FloatLogicImpl recognises as existing
        // members in this dimension, checked against the result map from the form parameters.
        List<String> newva = FloatLogicImpl.getExistMems(this.getModelId(), dimentity, dimnumber, getResult(), va.toArray(new String[0]));
        for (LinkedHashMap map : sp) {
            if (map.get("v") != null) {
                String value = map.get("v").toString();
                // A value that repeats is added to existmember each time, but it goes into
                // nonmember only once, so the grid shows one row per distinct unknown value.
                if (newva.contains(value)) {
                    existmember.add(value);
                } else if (!nonmember.contains(value)) {
                    nonmember.add(value);
                }
            }
        }
        // Only for user-defined dimensions, unknown values whose name already exists under the
        // real parent of the insertion point are dropped from nonmember, so no duplicate sibling
        // can be proposed.
        if ("bcm_userdefinedmembertree".equalsIgnoreCase(dimentity)) {
            Long realparent = FloatLogicImpl.getRealParent(this.getModelId(),
                    dimentity, dimnumber, bs.getMemberAddOf().getNumber(), bs.getAddPositionEnum());
            DynamicObjectCollection dys = QueryServiceHelper.query("bcm_userdefinedmembertree", "name",
                    new QFilter[] {new QFilter("name", "in", nonmember), new QFilter("parent.id", "=", realparent),
                            new QFilter("dimension.number", "=", dimnumber)});
            dys.stream().forEach(dy -> nonmember.remove(dy.getString("name")));
        }
        // checkNum validates the existing members against the float scope and can supply further
        // values that need a row in the grid.
        nonmember.addAll(checkNum(existmember));
        refreshEntity(nonmember);
        this.getPageCache().put(EXISTMEMBER, SerializationUtils.toJsonString(existmember));
        // Both lists are cached as JSON for dealMember and beforeClosed, which run in later
        // requests.
        this.getPageCache().put("sort", SerializationUtils.toJsonString(sortMap));
    }

    private List<String> checkNum(List<String> existmember) {
        List<String> nonmember = new ArrayList<>();
        Map<String, Set<String>> scope = getScope();
        Map<String, Map<String, Map<String, String>>> result = getResult();
        BasePointInnerLineInfo inner = getInnerInfo();
        // Without inner-line info there is nothing to validate against, so no extra rows are added
        // and existmember stays as it is.
        if (inner == null) {
            return nonmember;
        }
        //维度
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_dimension", "name,number", new QFilter[]{
                new QFilter(MODEL, "=", getModelId()), new QFilter(NUMBER, "=", inner.getDimension().getNumber())});
        IDimension dimension = ObjectConvertUtils.toIDimension(dimObj);
        // The loop goes by index because entries that fail validation are set to null in place;
        // the list keeps its length, and those nulls match nothing in the later query.
        for (int i = 0; i < existmember.size(); i++) {
            String number = existmember.get(i);
            // The returned list is the one handed to buildDimMemberGroupByMap; nothing else in
            // this method adds to it.
            boolean isValidate = FloatLogicImpl.buildDimMemberGroupByMap(result, scope, dimension.getNumber(), number, null, this.getModelId(), inner, nonmember);
            if (!isValidate) {
                existmember.set(i, null);
            } else {
                if ("bcm_userdefinedmembertree".equalsIgnoreCase(DimEntityNumEnum.getEntieyNumByNumber(dimension.getNumber()))) {
                    existmember.set(i, number);
                }
            }
        }
        // Writes the scope map back into the show parameter and caches that parameter, so a later
        // getScope call reads the same map.
        getView().getFormShowParameter().setCustomParam("scope", toByteSerialized(scope));
        getView().cacheFormShowParameter();
        return nonmember;
    }

    /**
     * 从表单参数中读取scope
     *
     * @return
     */
    private Map<String, Set<String>> getScope() {
        Map<String, Set<String>> map = new HashMap<>();
        String sc = (String) this.getFormCustomParam("scope");
        if (StringUtils.isNotEmpty(sc)) {
            // scope and innerinfo are byte-serialized strings, while result is read as JSON, so
            // callers must supply each parameter in its own format.
            map = (Map) deSerializedBytes(sc);
        }
        return map;
    }

    /**
     * 从表单参数中读取result
     *
     * @return
     */
    private Map<String, Map<String, Map<String, String>>> getResult() {
        Map<String, Map<String, Map<String, String>>> map = new HashMap<>();
        String sc = (String) this.getFormCustomParam("result");
        if (StringUtils.isNotEmpty(sc)) {
            // An empty or missing parameter yields an empty map and not null, so callers can query
            // it without a null check.
            map = SerializationUtils.fromJsonString(sc, Map.class);
        }
        return map;
    }

    /**
     * 从表单参数中读取innerinfo
     *
     * @return
     */
    private BasePointInnerLineInfo getInnerInfo() {
        String sc = (String) this.getFormCustomParam("innerinfo");
        BasePointInnerLineInfo inner = null;
        if (StringUtils.isNotEmpty(sc)) {
            // Returns null when the parameter is absent; checkNum handles this, but refreshEntity
            // uses the result without a check.
            inner = (BasePointInnerLineInfo) deSerializedBytes(sc);
        }
        return inner;
    }

    @SuppressWarnings("unchecked")
    protected void refreshEntity(List<String> nonmember) {
        // The selected member's id and its entity name come from page-cache keys that this class
        // does not set.
        long dimId = Long.parseLong(this.getPageCache().get(dimenmemberid));
        DynamicObject member = BusinessDataServiceHelper.loadSingle(dimId, this.getPageCache().get(entityname));
        Date createTime = TimeServiceHelper.now();
        // The creation time is set only on the loaded object so that the code rule can number
        // against it; the object is not saved here.
        member.set("createtime", createTime);
        // Requests exactly one number per unknown value, so numbers[i] lines up with the i-th
        // name, for example three names receive three numbers in grid order.
        String[] numbers = CodeRuleUtil.getDimensionNumber(this.getPageCache().get(entityname), member, nonmember.size());
        int i = 0;
        for (String name : nonmember) {
            int row = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("name", name, row);
            String uid = RequestContext.getOrCreate().getUserId();
            Date now = TimeServiceHelper.now();
            // The name stays editable so the user can rename a value before it is created as a
            // member.
            this.getView().setEnable(true, row, new String[] {"name"});
            String number = numbers[i++];
            this.getModel().setValue(NUMBER, number, row);

            this.getModel().setValue("createrfield", uid, row);
            this.getModel().setValue("createdatefield", now, row);
        }
        // The time and all generated numbers are stored, so recycleNumbers can return unused
        // numbers under the same creation time.
        this.getPageCache().put(CREATETIME, DateTimeUtils.format(createTime));
        this.getPageCache().put(ALLNUMBERS, SerializationUtils.toJsonString(Arrays.asList(numbers)));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // btn_cancel is left without action here, and closing still runs beforeClosed.
        if ("btn_save".equals(key)) {
            dealMember();
        } else if ("btn_cancel".equals(key)) {
        }
    }

    /**
     * 按分录的处理方式新增或匹配成员
     */
    @SuppressWarnings("unused")
    private void dealMember() {

        // A row set to match an existing member but left without a member stops the save with a
        // tip and leaves the form open.
        if (checkEntity()) {
            // Starts from the members recognised during refreshEntity and adds the numbers of rows
            // that are created or matched, so beforeClosed can find their ids.
            List<String> existmember = (List<String>) SerializationUtils.fromJsonString(this.getPageCache().get(EXISTMEMBER), List.class);
            DynamicObjectCollection rateColl = this.getModel().getEntryEntity("entryentity");
            // LinkedHashMap keeps grid order, so the new members receive dseq values in the order
            // of the rows; a repeated number keeps only the last name.
            Map<String, String> newMember = new LinkedHashMap<>();
            Map<String, String> newnamesign = new HashMap<>();
            for (DynamicObject obj : rateColl) {
                String deal = obj.getString("deal");
                switch (deal) {
                    // Deal "1" creates a member from the row's number and name.
                    case "1":
                        newMember.put(obj.getString(NUMBER), obj.getString("name"));
                        existmember.add(obj.getString(NUMBER));
                        break;
                    // Deal "2" maps the pasted name to the chosen member's number, for example
                    // "Cash" to "M001", so beforeClosed can look up the matched member through the
                    // original name.
                    case "2":
                        DynamicObject mem = (DynamicObject) obj.get(MEMBER);
                        String number = mem.getString(NUMBER);
                        existmember.add(number);
                        String oraname = obj.getString("name");
                        newnamesign.put(oraname, number);
                        break;
                    // Deal "3" and any other value leave the pasted value unresolved, and it gets
                    // no id when the form closes.
                    case "3":
                        break;
                    default:
                        break;
                }
            }

            if (newMember.size() > 0 && !checkEbAddNewPerm()) {
                this.getView().showTipNotification(ResManager.loadKDString("无该上级成员的新增权限。", "PasteFloatplugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // If saving throws, the method stops here, so the cache is not updated and the form
            // stays open.
            saveMember(newMember);

            // Only the numbers consumed by new members are kept, so recycleNumbers returns the
            // rest of the generated numbers to the code rule.
            this.getPageCache().put(SAVENUMBERS, SerializationUtils.toJsonString(new ArrayList<>(newMember.keySet())));
            this.getPageCache().put(EXISTMEMBER, SerializationUtils.toJsonString(existmember));
            this.getPageCache().put(NEWNAME, SerializationUtils.toJsonString(newnamesign));
            // Closing fires beforeClosed, which reads the three keys just written.
            this.getView().close();
        } else {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择已有成员。", "PasteFloatplugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
    }

    private boolean checkEbAddNewPerm() {
        //暂不校验新增权限，直接返回true
        return true;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormView view = (FormView) e.getSource();
        String entity = this.getPageCache().get(entityname);
        @SuppressWarnings("unchecked")
        List<String> existmember = (List<String>) SerializationUtils.fromJsonString(this.getPageCache().get(EXISTMEMBER), List.class);
        @SuppressWarnings("unchecked")
        Map<String, String> sort = SerializationUtils.fromJsonString(this.getPageCache().get(SORT), Map.class);
        @SuppressWarnings("unchecked")
        Map<String, String> namesign = new HashMap<>();//<原始输入名称，入库后编码>
        if (this.getPageCache().get(NEWNAME) != null) {
            namesign = SerializationUtils.fromJsonString(this.getPageCache().get(NEWNAME), Map.class);
        }
        String selectid = this.getPageCache().get(dimenmemberid);
        // Both the created members and the looked-up existing ones are searched under this parent,
        // the same parent that saveMember uses.
        long par = getParent(selectid);
        QFBuilder qf = new QFBuilder();
        qf.add(new QFilter(MODEL, "=", getModelId()));
        qf.add(new QFilter("dimension.number", "=", this.getPageCache().get(dimensionnumber)));
        qf.add(new QFilter("parent", "=", LongUtil.toLong(par)));
        // A pasted value may be a member's name or its number, so rows match on either field.
        qf.add(new QFilter("name", "in", existmember.toArray()).or(new QFilter("number", "in", existmember.toArray())));
        DynamicObjectCollection ids = QueryServiceHelper.query(entity, "id,number,name", qf.toArray());
        Map<String, Long> map = new HashMap<>();
        for (DynamicObject oo : ids) {
            // Both name and number point to the same id, so a later lookup works with whichever
            // form the pasted value took.
            map.put(oo.getString("name"), oo.getLong("id"));
            map.put(oo.getString("number"), oo.getLong("id"));
        }
        ListSelectedRowCollection li = new ListSelectedRowCollection();
        // Walks the pasted positions; a value mapped to a number in namesign is looked up by that
        // number and otherwise by its own text.
        for (Map.Entry<String, String> entry : sort.entrySet()) {
            String name = entry.getValue();
            String nameStr = namesign.get(name);
            if (!StringUtil.isEmptyString(nameStr)) {
                name = nameStr;
            }
            Long id = map.get(name);
            // Values without an id, such as skipped rows or members failing validation, are
            // dropped, so the parent gets fewer rows than were pasted.
            if (id != null) {
                ListSelectedRow lr = new ListSelectedRow(id);
                // The row key is the pasted row or column index, for example {"5":"Cash"} becomes
                // a selected row with id of Cash and key 5.
                lr.setRowKey(Integer.parseInt(entry.getKey()));
                li.add(lr);
            }
        }
        // Numbers are recycled after the data is returned, so a failure in recycling cannot
        // prevent the return.
        view.returnDataToParent(li);
        // 粘贴浮动后回收过程中未用到已取的编码
        recycleNumbers();
    }

    /**
     * 保存用户输入新成员
     *
     * @param member
     */
    @SuppressWarnings("unused")
    private void saveMember(Map<String, String> member) {
        if (member.isEmpty()) {
            return;
        }
        String modelNum = QueryDimensionServiceHelper.getModelNumber(getModelId());
        String selectid = this.getPageCache().get(dimenmemberid);
        long par = getParent(selectid);
        String entity = this.getPageCache().get(entityname);
        String membertable;
        // The member table is the tree entity name without its last four characters, for example
        // "bcm_userdefinedmembertree" gives "bcm_userdefinedmember"; inter-company trees map to
        // their own table.
        if (entity.contains("icmembertree")) {
            membertable = "bcm_intercompanymember";
        } else {
            membertable = entity.substring(0, entity.length() - 4);
        }
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(par, entity);
        // The parent gains children, so it is no longer a leaf; it is saved along with the new
        // members.
        if (parent.getBoolean("isleaf")) {
            parent.set("isleaf", 0);
        }
        // New members follow the current last sibling; if the largest dseq is 7, three new members
        // get 8, 9 and 10.
        int seq = QueryDimensionServiceHelper.getMaxDSeq(par, entity);

        DynamicObject[] nones = new DynamicObject[member.size()];
        DynamicObject[] noneTrees = new DynamicObject[member.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : member.entrySet()) {
            String number = entry.getKey();
            String name = entry.getValue();

            DynamicObject none = BusinessDataServiceHelper.newDynamicObject(membertable);
            DimensionServiceHelper.initDimensionDyObjectWithOrg(none);
            none.set(NUMBER, number);
            none.set("name", name);
            none.set(MODEL, parent.get(MODEL));
            none.set(DIMENSION, parent.get(DIMENSION));
            nones[i] = none;
            DynamicObject noneTree = BusinessDataServiceHelper.newDynamicObject(entity);
            DimensionServiceHelper.initDimensionDyObject(noneTree);
            noneTree.set(MODEL, parent.get(MODEL));
            noneTree.set(DIMENSION, parent.get(DIMENSION));
            // Each new member sits one level below the parent, for example a parent at level 2
            // gives level 3.
            noneTree.set("level", String.valueOf((Integer) parent.get("level") + 1));
            noneTree.set(MEMBER, none);
            noneTree.set("parent", par);
            noneTree.set("storagetype", StorageTypeEnum.STORAGE.getOIndex());
            if ("bcm_userdefinedmembertree".equals(entity)) {
                noneTree.set("datatype", "0");
            }
            // The success tip is set only when the new members hang directly under the selected
            // member and not under another parent.
            if (String.valueOf(par).equals(selectid)) {
                noneTree.set("addtext", "baritemaddsub"); //成功提示
            } else {
                noneTree.set("addtext", "");
            }
            noneTree.set("aggoprt", "1");
            noneTree.set("isleaf", true);
            // The long number extends the parent's, so a parent "A!B" and a number "C" give
            // "A!B!C".
            noneTree.set("longnumber", parent.get("longnumber") + "!" + number);
            noneTree.set(NUMBER, number);
            noneTree.set("name", name);
            noneTree.set("issysmember", 5);
            seq++;
            noneTree.set("dseq", seq);
            noneTrees[i] = noneTree;
            i++;
        }
        DynamicObject dimesion = QueryServiceHelper.queryOne("bcm_dimension", "id,number", new QFilter[] {new QFilter(MODEL,
                "=", getModelId()), new QFilter(NUMBER, "=", this.getPageCache().get(dimensionnumber))});

        // requiresNew gives the save its own transaction, so the duplicate check, all three writes
        // and the OLAP update commit or roll back together.
        try (TXHandle th = TX.requiresNew()) {
            try {

                int size = member.size();
                List<String> numbers = new ArrayList<>(size);
                for (Map.Entry<String, String> entry : member.entrySet()) {
                    numbers.add(entry.getKey());
                }

                QFilter[] qFilters = new QFilter[] {new QFilter(MODEL, "=", getModelId()), new QFilter(DIMENSION, "=",
                        dimesion.get("id")), new QFilter(NUMBER, "in", numbers)};

                // If another user took any of these numbers since they were generated, the whole
                // batch is rejected before anything is written.
                if (QueryServiceHelper.exists(entity, qFilters)) {
                    throw new KDBizException(
                            ResManager.loadKDString("存在重复编码，请重试。", "PasteFloatplugin_2", "fi-bcm-formplugin", new Object[0]));
                }

                // 保存成员、成员树及上级成员
                BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(membertable).getDynamicObjectType(), nones);
                // Tree rows are saved after the member rows they reference through the member
                // field.
                BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType(), noneTrees);
                BusinessDataWriter.save(parent.getDynamicObjectType(), new DynamicObject[] {parent});

                // Each OLAP tuple carries the member number, its aggregation operator and the
                // parent's number, which is read from the tree row's parent id.
                List<Tuple<String, Integer, String>> list = new ArrayList<>(noneTrees.length);
                for (DynamicObject treeMember : noneTrees) {
                    list.add(Tuple.create(treeMember.getString(NUMBER), treeMember.getInt("aggoprt"),
                            DimensionServiceHelper.getMemberNumber(DimEntityNumEnum.getEntieyNumByNumber(dimesion.getString(NUMBER)), treeMember.get("parent"))));
                }
                OlapServiceHelper.batchCreateDimensionMembers(modelNum, dimesion.getString(NUMBER), list);
                String cacheKey = GlobalCacheServiceHelper.packAboutDimCacheKey(modelNum, entity);
                // Updating the cache time for this model and dimension makes the other nodes
                // reload their dimension cache.
                SyncCacheUtil.updateAppCacheTime(cacheKey);
            } catch (Exception e) {
                // Any failure, including the duplicate check, marks the transaction for rollback
                // and is raised again as a business exception carrying only the message.
                th.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

        if (member.size() > 0) {
            // The log is written after the transaction, so it is skipped when the save fails.
            SaveDimMemberHelper.saveLog(Arrays.asList(noneTrees), DimMemberOperateTypeEnum.NEW);
        }

    }

    /**
     * 校验实体里填写的成员名称
     *
     * @return
     */
    private boolean checkEntity() {
        DynamicObjectCollection rateColl = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject obj : rateColl) {
            String deal = obj.getString("deal");
            // Only rows set to match an existing member need a selection; new and skipped rows
            // pass this check.
            if ("2".equals(deal)) {
                if (obj.get(MEMBER) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        BasedataEdit baseDataEdit = (BasedataEdit) event.getSource();
        //取范围内成员
        QFilter scopeFilter = null;
        // When inner-line info is present, the lookup is limited to the member numbers allowed for
        // the float line.
        if (this.getView().getFormShowParameter().getCustomParam("innerinfo") != null) {
            BasePointInnerLineInfo lineInfo = (BasePointInnerLineInfo) ObjectSerialUtil
                    .deSerializedBytes((String) this.getView().getFormShowParameter().getCustomParam("innerinfo"));
            scopeFilter = new QFilter(NUMBER, "in", TemplateFloatUtil.getNumbersByInnerInfo(lineInfo, getModelId()));
        }
        String fuzzy = this.getPageCache().get("fuzzy");
        // The "fuzzy" flag in the page cache separates a lookup typed into the field from a click
        // on the F7 button; unless fuzzy is "true" or the source method is setItemByNumber, the
        // standard list is cancelled and the single-member selector opens.
        if (null != event.getFormShowParameter().getCloseCallBack()) {
            boolean isLookUpList = "setItemByNumber".equals(event.getSourceMethod());
            if (!"true".equals(fuzzy) && !isLookUpList) {
                event.setCancel(true);
                showSingleF7(baseDataEdit.getKey());
            }
            // The flag is reset after each callback-bearing request, so the next open is handled
            // anew.
            getPageCache().put("fuzzy", "false");
            return;
        }
        this.getPageCache().put("fuzzy", "true");
        // When the flag was already "true", the list opens with its default filter and no
        // dimension or scope filter.
        if ("true".equals(fuzzy)) {
            return;
        }

        EntryGrid eg = (EntryGrid) this.getControl("entryentity");
        QFilter filter = null;
        String dimNum = getModel().getValue("dimension").toString();
        QFilter numberFilter = new QFilter(NUMBER, "=", dimNum);
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[] {
                new QFilter(MODEL, "=", getModelId()), numberFilter});

        if (filter == null) {
            filter = new QFilter(DIMENSION, "=", dimObj.get("id"));
        }

        // 强制指定成员过滤条件，即清除现有的树形过滤条件
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(filter);
        if (scopeFilter != null) {
            qFilters.add(scopeFilter);
        }
        // Replacing the filter parameter drops the tree filters on the list, leaving only the
        // dimension filter and, where present, the scope filter.
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, (String) null));

    }

    private void showSingleF7(String key) {
        String dimNum = getModel().getValue("dimension").toString();
        QFilter numberFilter = new QFilter(NUMBER, "=", dimNum);
        DynamicObject dimObj = QueryServiceHelper
                .queryOne("bcm_dimension", "id", new QFilter[] {new QFilter(MODEL, "=", getModelId()), numberFilter});

        // Builds the single-member selector for this dimension, bound to the given grid field.
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), getModel(),
                getModelId(), dimObj.getLong("id"), key, null, true, SingleF7TypeEnum.COMMON);
        QFilter scopeFilter = null;
        if (this.getView().getFormShowParameter().getCustomParam("innerinfo") != null) {
            BasePointInnerLineInfo lineInfo = (BasePointInnerLineInfo) ObjectSerialUtil
                    .deSerializedBytes((String) this.getView().getFormShowParameter().getCustomParam("innerinfo"));
            scopeFilter = new QFilter(NUMBER, "in", TemplateFloatUtil.getNumbersByInnerInfo(lineInfo, getModelId()));
            // Uses the same scope limit as beforeF7Select, so both selection paths offer the same
            // members.
            f7.setCustomFilter(scopeFilter);
        }

        f7.setF7title(ResManager.loadKDString("成员选择", "PasteFloatplugin_3", "fi-bcm-formplugin", new Object[0]));
        // Naming this class as the callback class sends the selection back to closedCallBack.
        f7.setCallBackClassName(this.getClass().getName());
        f7.setStatus(OperationStatus.EDIT);
        f7.click();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only a non-empty result for the member field is handled; a closed selector without a
        // choice leaves the row unchanged.
        if (MEMBER.equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
            EntryGrid eg = (EntryGrid) this.getControl("entryentity");
            // The chosen id goes to the first selected grid row, so a row must be selected when
            // the selector returns.
            this.getModel().setValue(actionId, result.get("id"), eg.getSelectRows()[0]);
        }
    }

    /**
     * 粘贴浮动关闭界面后，回收编码
     */
    @SuppressWarnings("unchecked")
    private void recycleNumbers() {
        try {
            String entity = this.getPageCache().get(entityname);
            String strAllNumbers = this.getPageCache().get(ALLNUMBERS);
            String strSaveNumbers = this.getPageCache().get(SAVENUMBERS);
            String strCreateTime = this.getPageCache().get(CREATETIME);
            Long memberId = LongUtil.toLong(this.getPageCache().get(dimenmemberid));
            // Recycling needs the generated numbers, their creation time and a valid member id; if
            // any is missing, nothing is returned to the code rule.
            if (StringUtils.isNotEmpty(strAllNumbers) && StringUtils.isNotEmpty(strCreateTime) && memberId > 0) {
                List<String> allNumbers = (List<String>) SerializationUtils.fromJsonString(strAllNumbers, List.class);
                if (StringUtils.isNotEmpty(strSaveNumbers)) {
                    List<String> saveNumbers = (List<String>) SerializationUtils.fromJsonString(strSaveNumbers, List.class);
                    // Taking out the saved numbers leaves only the unused ones; when nothing was
                    // saved, every generated number is recycled.
                    allNumbers.removeAll(saveNumbers);
                }
                if (!allNumbers.isEmpty()) {
                    DynamicObject member = BusinessDataServiceHelper.loadSingle(memberId, entity);
                    // Restores the creation time used when the numbers were generated, so the code
                    // rule receives the member as it was then.
                    member.set("createtime", DateTimeUtils.parseDate(strCreateTime));
                    CodeRuleUtil.batchRecycleCodeRuleNumber(entity, member, allNumbers.toArray(new String[]{}));
                }
            }
        } catch (ParseException ex) {
            // A creation time that cannot be parsed is only logged, so the form still closes.
            log.error(ex);
        }
    }
}
