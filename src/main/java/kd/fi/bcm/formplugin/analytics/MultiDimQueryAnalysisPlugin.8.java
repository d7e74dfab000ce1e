package kd.fi.bcm.formplugin.analytics;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.collections.CollectionUtils;

/**
 * This is the multi-dimensional query analysis form. It builds page-dimension F7 fields and the
 * row/column spread from an analysis solution.
 */
public class MultiDimQueryAnalysisPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

    /** 不做维度成员保存的维度类型 */
    protected static final List<String> doNotSaveDim = Collections.unmodifiableList(Arrays
            .asList(DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.CHANGETYPE.getNumber()));


    private void bindCellF7Mapping() {
        Sheet sheet = getEffectiveSheet();
        List<String> rowDims = sheet.getRowHeader().getDimNums();
        List<String> colDims = sheet.getColHeader().getDimNums();
        // Nothing is sent to the client unless both axes have at least one dimension.
        if (rowDims.isEmpty() || colDims.isEmpty())
            return;

        int rowDimSize = rowDims.size();
        int colDimSize = colDims.size();
        int maxRow = 2000;
        int maxCol = 50;
        Map<String, Object> features = new HashMap<>(16);
        List<Map<String, Object>> items = new ArrayList<>(10);
        // The first block covers the row-header cells below the column headers, up to 2000 rows
        // past the row header size. The second block covers the column-header cells right of the
        // row headers, up to 50 columns past the current column count. Example: 2 row dims, 1 col
        // dim and a row header size of 10 give rows 1..2009 in columns 0..1, which is 4018 cells.
        for (int r = colDimSize; r < maxRow + sheet.getMaxRowHeaderSize(); r++) {
            for (int c = 0; c < rowDimSize; c++) {
                Map<String, Object> feature = new HashMap<>(16);
                feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
                feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
                items.add(feature);
            }
        }
        for (int r = 0; r < colDimSize; r++) {
            for (int c = rowDimSize; c < sheet.getMaxColumnCount() + maxCol; c++) {
                Map<String, Object> feature = new HashMap<>(16);
                feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
                feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
                items.add(feature);
            }
        }
        features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
        features.put(SpreadProperties.SetF7TypeCellMethod.LOCKCLICKABLE.k(), true);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(getClientViewProxy(), "report", features);
    }

    protected void buildAllData() {
        this.showLoading();
        try {
            // showMoreThanTips checks this flag and clears the spread model only during a full
            // build.
            ThreadCache.put("buildAllData", true);
            // 查询切片方案、分析方案
            DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService()
                    .getAnalyticsSolutionDynamicObject(this.getView(), this.getPageCache());
            DynamicObjectCollection pageDimList = so.getDynamicObjectCollection("pagedim");
            DynamicObjectCollection rowDimList = so.getDynamicObjectCollection("rowdim");
            DynamicObjectCollection colDimList = so.getDynamicObjectCollection("coldim");

            // 分录排序
            pageDimList.sort(SearchHelper.getCompareMethod("orderindex_id"));
            rowDimList.sort(SearchHelper.getCompareMethod("roworderindex_id"));
            colDimList.sort(SearchHelper.getCompareMethod("colorderindex_id"));

            long modelId = getModelId();
            // 当前分析页面表头 ： 方案名
            getModel().beginInit();
            getModel().setValue("solutionname", so.getString("solutionname"));
            getModel().setValue("filternodatamember", so.getBoolean("filternodata"));
            getModel().endInit();

            // 对于缺少的分析维度进行处理
            SearchHelper.dealNewDim(pageDimList, rowDimList, colDimList, modelId);

            // 构建模型数据和页面区域维数据
            ThreadCache.put("from_btn_refresh", true);
            buildPageDim(pageDimList);

            AnalyticsDimMemService.getAnalyticsDimMemService().buildRowColDimNumberList(getPageCache(), rowDimList, colDimList);

            // 根据行列维度中的年、期、往来组织重新记录缓存
            getPageCache().remove("filteric");
            getPageCache().remove("filtericWithPageDim");
            getPageCache().remove("dinNumOrder");
            // This must run after buildPageDim, because it reads the "periodOrYear" cache that
            // buildPageDim rebuilds.
            containPeriodYearAndIc(rowDimList,"row","rowdimid");
            containPeriodYearAndIc(colDimList,"col","columndimid");
            if (isOpenFliterNoDataMmeber() && ConfigServiceHelper.getBoolParam(getModelId(),
                    "isSupportNewHideData")) {
                Pair<Set<String>, Set<String>> rowColMems = firstFilterRCMember(rowDimList, colDimList);
                buildSpreadAndData4filterZero(rowDimList, colDimList, modelId, rowColMems.p2, rowColMems.p1);
            } else if (isOpenFliterNoDataMmeber()) {
                firstFilterRCMember(rowDimList, colDimList);
                buildSpreadAndData(rowDimList, colDimList, modelId);
            } else {

                buildSpreadAndData(rowDimList, colDimList, modelId);
            }

            // This runs after the spread is built, because it reads header dimensions and sizes
            // from the effective sheet.
            bindCellF7Mapping();
            // 标签页改名 : 方案名
            SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), "report", so.getString("solutionname"));
            MultiDimQAStyleService.cutSheetCell(getClientViewProxy(), "report", getEffectiveSheet());

        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());

        } catch(Exception e) {
            log.error(e);
            this.getView().showErrorNotification(e.getMessage());
        } finally {
            this.hideLoading();
        }
    }

    /**
     * 判断行或列维度中是否包含年、期间、往来组织（页面维度中已有的年或期间不计入），
     * 全部包含时记录所在的行列标识和该行列的维度顺序到页面缓存中
     */
    private void containPeriodYearAndIc(DynamicObjectCollection dims, String rowcol, String property) {

        List<String> perionAndYear = new ArrayList<>(Arrays.asList("Year", "Period", "InternalCompany"));
        Object periodOrYear = SearchHelper.getObjectCache(getView(), "periodOrYear");
        if (periodOrYear instanceof Map){
            @SuppressWarnings("unchecked")
            Map<String, Long> dimNums2MemId = (Map<String, Long>)periodOrYear;
            // A Year or Period already fixed by a single page dimension no longer has to appear on
            // this axis. For example, if the page fixes Year, this axis only needs Period and
            // InternalCompany.
            perionAndYear.removeAll(dimNums2MemId.keySet());
        }
        ArrayList<String> result = new ArrayList<>(8);
        ArrayList<String> dimNum = new ArrayList<>(8);
        for (DynamicObject dim : dims) {
            DynamicObject dimDy = dim.getDynamicObject(property);
            if (Objects.nonNull(dimDy)) {
                String number = dimDy.getString("number");
                dimNum.add(number);
                if (perionAndYear.contains(number)) {
                    result.add(number);
                }
            }
        }
        // The cache keys are written only when every remaining required dimension is on this axis.
        // "periodOrYear" holds at most one entry, so the required count is 3 or 2. Example: with
        // Year on the page and Period plus InternalCompany in the rows, result is 2 and
        // "filtericWithPageDim" becomes "row".
        if (result.size() == perionAndYear.size()) {
            // 三个维度都在行列中，或与页面维度合计包含了三个
            if (result.size() == 3) {
                getPageCache().put("filteric", rowcol);
            } else if (result.size() == 2) {
                getPageCache().put("filtericWithPageDim", rowcol);
            }
            // The order covers every dimension on the axis, not just the matched ones.
            getPageCache().put("dinNumOrder", ObjectSerialUtil.toByteSerialized(dimNum));
        }
    }

    private void initParam() {
        // 分析方案标识
        String solutionSerial = (String)getFormCustomParam("solutionSerial");
        // Without a passed-in solution, the model's solution with turnstatus '1' and scope '0' is
        // loaded. If there is none, the default solution is used and the cached solutionId is set
        // to null.
        if (StringUtils.isEmpty(solutionSerial)) {
            long modelId = getModelId();
            // 加载 模型的分析方案
            QFilter qfilter = new QFilter("model", "=", modelId);
            qfilter.and("turnstatus", "=", '1');
            qfilter.and("scope", "=", '0');
            // Only the id is read here; the full solution is loaded separately below.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("bcm_analyticssoluentry", "id", new QFilter[] {qfilter});
            if (obj == null) { // 无分析方案时使用默认方案
                DynamicObject newObj = getDefaultSolution();
                solutionSerial = toByteSerialized(newObj);
                SearchHelper.setObjectCache(getView(), "solutionId", null);
            } else {
                Long solutionId = obj.getLong("id");
                SearchHelper.setObjectCache(getView(), "solutionId", solutionId);
                DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
                solutionSerial = toByteSerialized(solution);
            }
        }
        AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(), solutionSerial);
        getEffectiveSheet().putUserObject("dataunit", 0);
    }

    public DynamicObject getDefaultSolution() {
        return AnalyticsSolutionService.getAnalyticsSolutionService().getDefaultSolution(getView(), getModelId(), doNotSaveDim);
    }

    /**
     * 构建模型数据和页面区域维数据
     */
    public void buildPageDim(DynamicObjectCollection pageDimList) {
        List<String> dimNumberList = new ArrayList<>(10);
        Page oldPage = getPage(this.getView());
        if (oldPage != null) {
            oldPage.clearOldValue(this);
        }

        Page page = new Page();
        Area area = new Area("pagedimpanel");
        Style sl = SearchHelper.getStyleForData();

        Map<String, String> pageDimMem = new HashMap<>(10);
        long modelId = getModelId();
        Map<String, Long> yearAndPeriod = new HashMap<>(8);
        // Both caches are cleared so that a page without Year or Period does not keep the values
        // from an earlier build.
        SearchHelper.removeObjectCache(getView(), "yearAndPeriod");// 清除缓存的年期
        SearchHelper.removeObjectCache(getView(), "periodOrYear");// 清周期或年
        long icMemId = 0;
        boolean admin = PermissionServiceImpl.getInstance(modelId).isAdmin();
        for (DynamicObject obj : pageDimList) {
            DynamicObject dim = obj.getDynamicObject("dimid");
            // Entries without a dimension are skipped and do not reach dimNumberList.
            if (dim == null) {continue;}
            String number = dim.getString("number");
            dimNumberList.add(number);
            BaseEditElement f7 = new
                    BaseEditElement(dim.getString("name"), number.toLowerCase(Locale.ENGLISH), DimEntityNumEnum.getEntieyNumByNumber(number));

            String mem = obj.getString("menberid");
            // String.split drops trailing empty strings, so a value made only of commas gives an
            // empty array and the member lookup below is skipped.
            String[] memList = mem.split(",");
            f7.addUserObject("id",dim.getLong("id"));
            f7.addUserObject("memList", memList);
            f7.setWidth(new LocaleString("150px"));
            f7.setDisplayProp("number,name");
            f7.setShowLabel(false);
            f7.setFieldTextAlign("left");
            f7.setStyle(sl);
            f7.setFontSize(12);
            area.addElement(f7);
            if (memList.length > 0) {
                Long id = LongUtil.toLong(memList[0]);
                String entityNum = DimEntityNumEnum.getEntieyNumByNumber(number);
                IDNumberTreeNode memberNode = MemberReader.findMemberById(modelId, entityNum, id);
                // If the stored member is gone, the dimension's top member (whose number equals
                // the dimension number) is used instead. Its id becomes the only entry in memList.
                if (memberNode == IDNumberTreeNode.NotFoundTreeNode) { // 树形成员加载失败
                    String modelNum = MemberReader.findModelNumberById(modelId);
                    IDNumberTreeNode topNode = MemberReader.findMemberByNumber(modelNum, number, number);
                    if (topNode != IDNumberTreeNode.NotFoundTreeNode) { // 可使用顶级替代
                        id = topNode.getId(); // f7和cell关联的为id
                        memberNode = topNode;
                        memList = new String[] {String.valueOf(id)};
                        f7.addUserObject("memList", memList);
                    }
                }

                // 成员存在时记录页面维成员
                if (memberNode != IDNumberTreeNode.NotFoundTreeNode) {
                    String memNumber = memberNode.getNumber();
                    pageDimMem.put(number, memNumber);
                    if ("Year".equals(number) || "Period".equals(number)) {
                        yearAndPeriod.put(number, id);
                    }
                    if ("InternalCompany".equals(number)) {
                        icMemId = id;
                    }
                    // 页面维度权限处理
                    if (!admin && isFilterPerm()) {
                        Long entityDimId = MemberReader.getDimensionIdByNum(modelId, number);
                        Set<String> noPermNumbers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembersByNum(entityDimId, entityNum, Collections.singleton(memNumber));
                        if (CollectionUtils.isNotEmpty(noPermNumbers)) {
                            if (noPermNumbers.contains(memNumber)) {
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("页面维%s成员无权, 请重新选择。", "MultiDimQueryAnalysisPlugin_67",
                                        "fi-bcm-formplugin", new Object[0]), number));
                            }
                        }
                    }
                }
            }
        }

        page.addArea(area);
        getModel().getDataEntity(true);
        // setPageDimValue and registerTreeF7 read the page back from the view, so the page must be
        // set and updated before they run.
        setPage(this.getView(), page);
        page.updatePage(this.getView());

        setPageDimValue();
        this.getView().updateView();
        this.registerTreeF7();
        getEffectiveSheet().putUserObject("dim2mem", pageDimMem);
        getEffectiveSheet().putUserObject("modelId", modelId);

        SearchHelper.setObjectCache(getView(), "dimNumberList", dimNumberList);
        if (yearAndPeriod.size() == 2) {
            SearchHelper.setObjectCache(getView(), "yearAndPeriod", yearAndPeriod);
            // Zero means no InternalCompany member was found on the page, so the versioning check
            // is skipped.
            if (icMemId != 0) {
                IDNumberTreeNode ic = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.INTERCOMPANY.getNumber(), "InternalCompany");
                MembRangeItem item = new MembRangeItem("bcm_icmembertree", ic.getId(), ic.getLongNumber(), "InternalCompany", RangeEnum.VALUE_50.getValue(), false, modelId);
                Set<Long> invalidIC = item.getInvalidIC(
                        new VersionParam(modelId, 0L, yearAndPeriod.get("Year").longValue(), yearAndPeriod.get("Period").longValue()));
                if (invalidIC.contains(icMemId)) {
                    // This exception is caught by buildAllData and shown as a notification, and
                    // the rest of the build is abandoned.
                    throw new KDBizException(ResManager.loadKDString("往来组织成员在版本化下未生效, 请重新选择。", "MultiDimQueryAnalysisPlugin_66",
                            "fi-bcm-formplugin", new Object[0]));
                }
            }
        }
        // Exactly one of Year or Period is fixed on the page. containPeriodYearAndIc removes it
        // from the set it requires on the row or column axis.
        if (yearAndPeriod.size() == 1) {
            SearchHelper.setObjectCache(getView(), "periodOrYear", yearAndPeriod);
        }
    }

    /**
     * Any non-Boolean value, or a failure while reading it, counts as false.
     */
    private boolean isFilterPerm() {
        try {
            Object filterPerm = this.getView().getModel().getValue("filterperm");
            return filterPerm instanceof Boolean ? (Boolean) filterPerm : false;
        } catch (Exception e) {
            log.error(e);
        }
        return false;
    }

    private void setPageDimValue() {
        for (Element e : getPage(this.getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            String[] memList = (String[])e.getUserObject("memList");
            // Element signs are the lower-cased dimension numbers. Only a non-empty first id is
            // set as the field value.
            if (memList[0].length() > 0) {
                this.setValue(e.getSign(), Long.valueOf(memList[0]));
            }
        }
    }

    private void registerTreeF7() {
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        List<String> f7List = new ArrayList<>(10);
        for (Element ele : getPage(this.getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            f7List.add(ele.getSign());
        }
        asMapF7toType(f7List, SingleF7TypeEnum.ROOT, map);
        this.initSingleMemberF7(map);
    }

    /**
     * With isCase, the lower-cased signs are mapped back to the model's dimension numbers in their
     * stored case, and signs with no matching dimension are dropped. Without isCase, the signs are
     * returned lower-cased.
     */
    private List<String> getDimNumberList(boolean isCase) {
        List<String> dimNumberList = new ArrayList<>(10);
        Map<String, String> dimIgnoreCaseMap = new HashMap<>(16);
        if (isCase) {
            QFilter qf = new QFilter("model", "=", getModelId());
            Map<Object, DynamicObject> dcs = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "id,name,number", new QFilter[]{qf});
            for (Map.Entry<Object, DynamicObject> entry : dcs.entrySet()) {
                String number = entry.getValue().getString("number");
                dimIgnoreCaseMap.put(number.toLowerCase(Locale.ENGLISH), number);
            }
        }

        for (Element e : getPage(this.getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            if (isCase) {
                String caseNumber = dimIgnoreCaseMap.get(e.getSign().toLowerCase(Locale.ENGLISH));
                if (caseNumber != null) {
                    dimNumberList.add(caseNumber);
                }
            } else {
                dimNumberList.add(e.getSign());
            }
        }
        return dimNumberList;
    }

    /**
     * Loading is hidden before the throw, and the flag is left in the page cache for later reads.
     */
    private void showMoreThanTips() {
        this.getPageCache().put("checkTableHeadCount", "true");
        this.hideLoading();
        // 全量构建时清空表格模型
        if (ThreadCache.exists("buildAllData")) {
            clearSpreadModel();
        }
        throw new KDBizException(ResManager.loadKDString("本次查询超过了100W单元格，请重新选择行列维成员。", "MultiDimQueryAnalysisPlugin_36",
                "fi-bcm-formplugin", new Object[0]));
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The form gets its own copy of the entity type instead of the original instance.
            e.setNewEntityType((MainEntityType)e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
