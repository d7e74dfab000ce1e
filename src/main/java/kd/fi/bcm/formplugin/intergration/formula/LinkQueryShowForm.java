/*
 * Builds and opens drill-through views from a formula's parameters: an account balance report, a
 * cash-flow report, or a bill list for a single period. Each builder parses org and book type from
 * params, resolves the account book through FormulaAnalyze, writes the book's period type back
 * into params, and only then asks FormulaAnalyze.getCorrentPeriod for the period. The account or
 * cash-flow formula string is split by FormulaAnalyze; its first element names the account or
 * item, and the remaining elements are dimension/member pairs that getFilters turns into
 * FilterItemInfo or QFilter lists. accountIds is shared instance state that the report and list
 * builders add to and never clear.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import com.alibaba.fastjson.JSONArray;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.common.util.DateUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;

/**
 * @description:动态连接显示弹出框
 */
public class LinkQueryShowForm {

    private static final Log log = LogFactory.getLog(LinkQueryShowForm.class);

    /**
     * Chooses the target in showForm and sendFormAction: true builds a report parameter, false
     * builds a list parameter.
     */
    private boolean isOpenRpt;

    private IFormView formView;

    private String formId;

    private Map<String, Object> params;

    /**
     * Account ids collected from the account formula. The builders add to it and nothing removes
     * ids, so repeated calls on one instance keep earlier ids in later filters. A set passed to
     * the constructor is stored and mutated as is.
     */
    private Set<Long> accountIds;

    /**
     * Fetch-type codes that switch on the quantity columns through the showqty filter item.
     */
    private String[] fetchTypeQTY = {"QC", "QY", "QJF", "QDF", "CY", "QJL",  "QDL"};
    /**
     * Defaults to list mode with a fresh, empty account-id set.
     */
    public LinkQueryShowForm(IFormView formView, String formId, Map<String, Object> params) {
        this(formView, formId, params, false, null);
    }

    public LinkQueryShowForm(IFormView formView, String formId, Map<String, Object> params, boolean isOpenRpt, Set<Long> accountIds) {
        this.formView = formView;
        this.formId = formId;
        this.params = params;
        this.isOpenRpt = isOpenRpt;
        // A null set is replaced with a new HashSet, so later add calls never see null.
        this.accountIds = accountIds == null ? new HashSet<Long>(16) : accountIds;
    }

    public void showForm() {
        // The current view both hosts the new form and is passed to the builder for its tab-page
        // setup.
        formView.showForm(isOpenRpt ? getReportShowParameter(formView, formView.getFormShowParameter().getAppId()) : getListShowParameter(formView, formView.getFormShowParameter().getAppId()));
    }

    public void sendFormAction(){
        IFormView parentView = formView.getParentView();
        // The parent view hosts the form, but the app id still comes from this view's own show
        // parameter.
        parentView.showForm(isOpenRpt ? getReportShowParameter(parentView, formView.getFormShowParameter().getAppId()) : getListShowParameter(parentView, formView.getFormShowParameter().getAppId()));
        // Runs after showForm so the parent view processes the action that opens the form.
        formView.sendFormAction(parentView);
    }

    /**
     * Builds a cash-flow report parameter and opens it itself rather than returning it. A true
     * flag opens it on this view; false opens it on the parent view and sends the action.
     */
    public void getCashflowReportShowParameter(boolean flag) {
        // 做参数校验
        Long orgId= Long.valueOf(String.valueOf(params.get("org")));
        // A missing key becomes the string "null" through String.valueOf, so Long.valueOf throws
        // NumberFormatException before any lookup.
        Long accountbookstype =Long.valueOf(String.valueOf(params.get("accountbookstype")));
        DynamicObject bookInfo = FormulaAnalyze.getBookObject(orgId, accountbookstype);
        if(bookInfo==null)
        {
            throw new KDBizException(ResManager.loadKDString("找不到会计账簿。","LinkQueryShowForm_0","fi-bcm-formplugin", new Object[0]));
        }

        FilterInfo filter=new FilterInfo();

        // Only the first parsed element is the cash-flow item number; the same string is parsed
        // again below so getFilters can read the dimension pairs after it.
        String cashflowStr=FormulaAnalyze.getAccountOrAsstactTypeNumbers(params.get("cashflow").toString())[0];
        DynamicObject queryOne = QueryServiceHelper.queryOne("gl_cashflowitem", "level", new QFilter[]{new QFilter("number", "=", cashflowStr)});
        if(queryOne==null){
            throw new KDBizException(ResManager.loadKDString("找不到现金流量项目。","LinkQueryShowForm_1","fi-bcm-formplugin", new Object[0]));
        }
        filter.addFilterItem("itemlevel", queryOne.getString("level"));

        filter.addFilterItem("org", orgId);
        filter.addFilterItem("booktype", bookInfo.getLong("bookstype.id"));
        filter.addFilterItem("periodtype", bookInfo.getLong("periodtype.id"));

        Long accountingsysId = bookInfo.getLong("accountingsys.id");
        // queryOne keeps a single view-scheme row for the book's accounting system, and its id
        // becomes the orgview filter.
        DynamicObject one = QueryServiceHelper.queryOne("bd_accountingsysviewsch", "id", new QFilter("accountingsys", "=", accountingsysId).toArray());
        if(one==null)
        {
            throw new KDBizException(ResManager.loadKDString("找不到核算组织视图。","LinkQueryShowForm_2","fi-bcm-formplugin", new Object[0]));
        }
        filter.addFilterItem("orgview", one.getLong("id"));
        filter.addFilterItem("accounttable", bookInfo.getLong("accounttable.id"));

        filter.addFilterItem("issubstractpl", true);// 处理结转损益
        // Must precede getCorrentPeriod, which reads periodtype from params.
        params.put("periodtype", bookInfo.getLong("periodtype.id"));
        DynamicObject dynamicObject = FormulaAnalyze.getCorrentPeriod(params);
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("无法获取到区间。","LinkQueryShowForm_3","fi-bcm-formplugin", new Object[0]));
        }
        // Start and end get the same period id, so the report covers exactly one period, with that
        // period's begin and end dates.
        filter.addFilterItem("startperiod", dynamicObject.getLong("id"));
        filter.addFilterItem("endperiod", dynamicObject.getLong("id"));
        filter.addFilterItem("datebegin", dynamicObject.getDate("begindate"));
        filter.addFilterItem("dateend",dynamicObject.getDate("enddate"));

        // Uses the account table's maxlevel, so the report includes every account level.
        filter.addFilterItem("accountlevel", QueryServiceHelper.
                queryOne("bd_accounttable", "maxlevel", new QFilter("id", "=", bookInfo.getLong("accounttable.id")).toArray()).getString("maxlevel"));
        // An empty currency or one that parses to 0 falls back to the book's base currency id. For
        // example, "0" gives the base currency, and "7" is passed as given. A non-numeric,
        // non-empty value throws NumberFormatException.
        if (!params.get("currency").toString().equals("") && Long.parseLong(params.get("currency").toString())!=0) {
            filter.addFilterItem("currency", params.get("currency"));
        }else {
            filter.addFilterItem("currency", String.valueOf(bookInfo.getLong("basecurrency.id")));
        }
        // True only for the listed codes. For example, fetchtype "QC" gives true and any other
        // code gives false.
        filter.addFilterItem("showqty",Arrays.asList(fetchTypeQTY).contains(params.get("fetchtype").toString())); //是否查询数量
        filter.addFilterItem("isquerybyperiod",true);

        // 1.拼核算维度
        String[] flexProp = FormulaAnalyze.getAccountOrAsstactTypeNumbers(params.get("cashflow").toString());
        List<FilterItemInfo> ass=getFilters(flexProp,FilterItemInfo.class);
        // 2.放到filterinfo中
        filter.setFlexFilterItems(ass);
        filter.addFilterItem("showassist", true);// 显示核算维度

        filter.addFilterItem("showorg",true);//是否显示核算组织列
        filter.addFilterItem("orgtype","1");//公司内公司间维度
        ReportQueryParam queryParam=new ReportQueryParam();
        queryParam.setFilter(filter);
        log.info("LinkQueryShowForm.getCashflowReportShowParameter:{}", filter);
        ReportShowParameter reportParams=new ReportShowParameter();
        reportParams.setFormId(formId);
        reportParams.setQueryParam(queryParam);
        if(flag){
            XkMergeUtils.setMainNewTabPage(formView.getFormShowParameter().getAppId(), formView, reportParams);
            formView.showForm(reportParams);
        }else {
            IFormView parentView = formView.getParentView();
            XkMergeUtils.setMainNewTabPage(formView.getFormShowParameter().getAppId(), parentView, reportParams);
            parentView.showForm(reportParams);
            formView.sendFormAction(parentView);
        }

    }
    /**
     * Builds a balance-report parameter for the accounts named in the formula. The first parsed
     * account element must be a bracketed id list; otherwise accountId stays 0 and the method
     * throws.
     */
    public ReportShowParameter getReportShowParameter(IFormView view, String appId) {
        // 做参数校验
        Long orgId= Long.valueOf(String.valueOf(params.get("org")));
        Long accountbookstype =Long.valueOf(String.valueOf(params.get("accountbookstype")));
        DynamicObject bookInfo = FormulaAnalyze.getBookObject(orgId, accountbookstype);
        if(bookInfo==null)
        {
            throw new KDBizException(ResManager.loadKDString("找不到科目余额表。","LinkQueryShowForm_4","fi-bcm-formplugin", new Object[0]));
        }
        params.put("periodtype", bookInfo.getLong("periodtype.id"));
        String accountStr=FormulaAnalyze.getAccountOrAsstactTypeNumbers(params.get("account").toString())[0];

        Long accountId = 0L;//核算科目
        // For example, "[101, 102]" is stripped to "101, 102", each trimmed part is added to
        // accountIds, and accountId ends as 102, the last part. A single "[101]" gives 101.
        if (accountStr.contains("[")) {
            accountStr = accountStr.substring(1, accountStr.length() - 1);
            if (accountStr.contains(",")) {
                String[] split = accountStr.split(",");
                for (int i = 0; i < split.length; i++) {
                    accountId = Long.parseLong(split[i].trim());
                    accountIds.add(Long.parseLong(split[i].trim()));
                }
            } else {
                accountIds.add(Long.parseLong(accountStr));
                accountId = Long.parseLong(accountStr);
            }
        }
        // Starts at "1" and is raised to the deepest level among the queried accounts. For
        // example, levels 2 and 3 give "3". The query covers every id in the shared set, including
        // ids left by earlier calls.
        String level = "1";
        if (accountId != 0) {
            QFBuilder qf = new QFBuilder();
            qf.add("id", "in", accountIds);
            DynamicObjectCollection objects = QueryServiceHelper.query("bd_accountview", "id,level", qf.toArray());
            // No matching account rows means the ids do not exist in the account view, so the
            // method throws the same error as an unparsed account.
            if (objects == null || objects.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("该科目信息不存在，请在总账基础资料中完善。","LinkQueryShowForm_5","fi-bcm-formplugin", new Object[0]));
            }
            for (DynamicObject dyo : objects) {
                String level1 = dyo.getString("level");
                if (Integer.parseInt(level) < Integer.parseInt(level1)) {
                    level = level1;
                }
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("该科目信息不存在，请在总账基础资料中完善。","LinkQueryShowForm_5","fi-bcm-formplugin", new Object[0]));
        }
        FilterInfo filter=new FilterInfo();
        filter.addFilterItem("org", orgId);
        filter.addFilterItem("booktype", bookInfo.getLong("bookstype.id"));
        filter.addFilterItem("periodtype", bookInfo.getLong("periodtype.id"));
        DynamicObject dynamicObject = FormulaAnalyze.getCorrentPeriod(params);
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("无法获取到区间。","LinkQueryShowForm_3","fi-bcm-formplugin", new Object[0]));
        }
        // A period id of 0 or less falls back to the book's current period for both ends of the
        // range.
        Long cuPeriodId = Long.valueOf(String.valueOf(dynamicObject.getLong("id")));
        filter.addFilterItem("startperiod", cuPeriodId > 0 ? cuPeriodId: bookInfo.getLong("curperiod.id"));
        filter.addFilterItem("endperiod", cuPeriodId > 0 ? cuPeriodId : bookInfo.getLong("curperiod.id"));
        filter.addFilterItem("accounttable", bookInfo.getLong("accounttable.id"));
        // Passes the whole shared set, not only the ids parsed in this call.
        filter.addFilterItem("account", accountIds);
        filter.addFilterItem("accountlevel", level);
        filter.addFilterItem("searchtype", "1");
        // Unlike the cash-flow builder, "0" is passed through as given; only an empty string
        // becomes the literal "basecurrency".
        if (!params.get("currency").toString().equals("")) {
            filter.addFilterItem("currency", params.get("currency"));
        }
        else {
            filter.addFilterItem("currency", "basecurrency");
        }
        filter.addFilterItem("showqty", Arrays.asList(fetchTypeQTY).contains(params.get("fetchtype").toString()));
        // 1.拼核算维度
        String[] flexProp = FormulaAnalyze.getAccountOrAsstactTypeNumbers(params.get("account").toString());
        List<FilterItemInfo> ass=getFilters(flexProp,FilterItemInfo.class);
        // 2.放到filterinfo中
        filter.setFlexFilterItems(ass);

        ReportQueryParam queryParam=new ReportQueryParam();
        queryParam.setFilter(filter);

        log.info("LinkQueryShowForm.getReportShowParameter:{}", filter);
        ReportShowParameter reportParams=new ReportShowParameter();
        reportParams.setFormId(this.formId);
        reportParams.setQueryParam(queryParam);
        // The caller's view and app id decide where the report tab is set up.
        XkMergeUtils.setMainNewTabPage(appId, view, reportParams);
        return reportParams;

    }
    /**
     * Builds a parameter for the generic bos_list form showing bills of formId. It restricts them
     * by org, book type, the period's booked dates, the account ids and the dimension filters, and
     * excludes billstatus "A".
     */
    public ListShowParameter getListShowParameter(IFormView view, String appId) {
        // 做参数校验
        String orgId = String.valueOf(params.get("org"));
        Long accountbookstype =Long.valueOf(String.valueOf(params.get("accountbookstype")));
        // orgId stays a String here because it is reused as a custom parameter and filter value.
        DynamicObject bookInfo = FormulaAnalyze.getBookObject(Long.parseLong(orgId), accountbookstype);
        if(bookInfo==null)
        {
            throw new KDBizException(ResManager.loadKDString("找不到科目余额表。","LinkQueryShowForm_4","fi-bcm-formplugin", new Object[0]));
        }
        params.put("periodtype", bookInfo.getLong("periodtype.id"));
        ListShowParameter listParams = new ListShowParameter();
        listParams.setBillFormId(this.formId);
        listParams.setFormId("bos_list");
        // Reads the periodtype written just above, so these two steps keep this order.
        DynamicObject dynamicObject = FormulaAnalyze.getCorrentPeriod(params);
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("无法获取到区间。","LinkQueryShowForm_3","fi-bcm-formplugin", new Object[0]));
        }

        DateFormat format1;
        format1 = new SimpleDateFormat("yyyy-MM-dd");
        JSONArray jsonArray =new JSONArray();
        try {
            // Parsing and reformatting leaves each date as yyyy-MM-dd. If either value fails to
            // parse, or is null, the catch discards any partial array and uses the current month's
            // first and last day instead.
            String begindate = format1.format(format1.parse(dynamicObject.getString("begindate")));
            String enddate =  format1.format(format1.parse(dynamicObject.getString("enddate")));
            jsonArray.add(begindate);
            jsonArray.add(enddate);
        }catch (Exception e){
           jsonArray =new JSONArray();
           jsonArray.add(format1.format(DateUtils.getThisMonthFirstDay()));
           jsonArray.add(format1.format(DateUtils.getThisMonthEndDay()));
        }

        // The bookeddate pair is a display parameter; the actual date restriction is the QFilter
        // built below, which uses the period's raw dates.
        listParams.setCustomParam("bookeddate",jsonArray);
        listParams.setCustomParam("org",orgId);
        listParams.setCustomParam("booktype",String.valueOf(params.get("accountbookstype")));

        // 2. 获取核算维度
        String[] flexProp = FormulaAnalyze.getAccountOrAsstactTypeNumbers(params.get("account").toString());
        List<QFilter> ass=getFilters(flexProp,QFilter.class);
        // 3. 拼过滤
        QFilter filter=new QFilter("org","=", orgId);
        filter.and(new QFilter("billstatus" , "<>" , "A"));
        filter.and(new QFilter("booktype","=", String.valueOf(accountbookstype)));
        filter.and(new QFilter("bookeddate",">=", dynamicObject.getDate("begindate")));
        filter.and(new QFilter("bookeddate","<=", dynamicObject.getDate("enddate")));

        // Accepts three account forms. "[101,102]" adds both ids, "[101]" adds 101, and a plain
        // "101" adds 101. Unlike the report builder, the plain form does not throw.
        if (flexProp[0].contains("[")) {
            String substring = flexProp[0].substring(1, flexProp[0].length() - 1);
            if (substring.contains(",")) {
                String[] split = substring.split(",");
                for (int i = 0; i < split.length; i++) {
                    accountIds.add(Long.parseLong(split[i].trim()));
                }
            } else {
                accountIds.add(Long.parseLong(substring.trim()));
            }
        } else {
            accountIds.add(Long.parseLong(flexProp[0].trim()));
        }

        // Matches bills whose entry accounts are in the shared set, including ids added by earlier
        // calls.
        filter.and(new QFilter("entries.account.id","in",accountIds));

        for(QFilter qFilter:ass)
        {
            filter.and(qFilter);
        }
        log.info("LinkQueryShowForm.getListShowParameter:{}", filter);
        // The list receives the filter as a serialized string along with a fixed source marker.
        listParams.setCustomParam("filter", filter.toSerializedString());
        listParams.setCustomParam("source","TransPLProgramsList" );
        XkMergeUtils.setMainNewTabPage(appId, view, listParams);
        return listParams;
    }

    /**
     * Scans flexProp from index 1. When an element matches a dimension type number, the next
     * element is consumed as its member spec; elements that match no type are skipped. The member
     * spec can be "@" for an empty member, "[a,b]" for a number range, "a,b" for a set, or a
     * single number. Members are looked up by number in the type's value source, and if none
     * match, by internal_company.number instead. For example, {"1001","CUST","[C01,C09]"} yields
     * one filter holding the ids of members numbered C01 through C09.
     */
    private  <T> List<T> getFilters(String[] flexProp, Class<T> tClass) {
        List<T> ass = new ArrayList<>(10);
        // Two builders hold the same member condition, one on number and one on
        // internal_company.number for the fallback lookup. Both are cleared after each dimension.
        QFBuilder qfBuilder = new QFBuilder();
        QFBuilder qfBuilder1 = new QFBuilder();
        for(int i=1;i<flexProp.length ;i++)
        {
            HashSet<Long> vals = new HashSet<>(16);
            DynamicObject dyFlex = QueryServiceHelper.queryOne("bd_asstacttype", "flexfield,valuesource", new QFilter[]{new QFilter("number", "=", flexProp[i])});
            if (dyFlex != null) {
                i++;// 取下一个值
                int index = i;
                // When the dimension type is the last element there is no member spec, so a filter
                // with an empty value set is still added.
                if (index <= flexProp.length - 1) {
                    String tempStr = flexProp[index];
                    // "@" puts null into the values and blanks the spec, so no member query runs
                    // and the filter matches an empty dimension.
                    if ("@".equals(tempStr))// 说明维度下成员是空，直接把维度为空的数据查出来
                    {
                        vals.add(null);
                        tempStr = "";
                    }

                    if (tempStr.contains("[") && tempStr.contains("]"))// 核算维度是连续类型
                    {
                        tempStr = tempStr.substring(1, tempStr.length() - 1);
                        // A range must split into exactly two parts; "[a]" or "[a,b,c]" throws the
                        // format error.
                        if (tempStr.contains(",") && tempStr.split(",").length == 2) {
                            qfBuilder.add("number", ">=", tempStr.split(",")[0]);
                            qfBuilder.and("number", "<=", tempStr.split(",")[1]);
                            qfBuilder1.add("internal_company.number", ">=", tempStr.split(",")[0]);
                            qfBuilder1.and("internal_company.number", "<=", tempStr.split(",")[1]);
                        }else {
                            throw new KDBizException(ResManager.loadKDString("核算维度填写错误，当公式中的核算维度为连续类型时，格式为“[a,b]”。", "LinkQueryShowForm_6", "fi-bcm-formplugin", new Object[0]));
                        }
                    }else  if (tempStr.contains(","))// 多个维度成员
                    {
                        qfBuilder.add("number", "in", tempStr.split(","));
                        qfBuilder1.and("internal_company.number", "in", tempStr.split(","));
                    } else if (StringUtils.isNotEmpty(tempStr)) {
                        qfBuilder.add("number", "=", tempStr);
                        qfBuilder1.and("internal_company.number", "=", tempStr);
                    }

                    // Runs only when a member condition was built, so a blank spec leaves vals as
                    // it is.
                    if (qfBuilder.size() > 0) {
                        DynamicObjectCollection dyMemberS = QueryServiceHelper.query(dyFlex.getString("valuesource"), "id", qfBuilder.toArray());
                        // Falls back to the internal-company number only when the number lookup
                        // returns no rows.
                        if (dyMemberS.size() == 0) {
                            dyMemberS = QueryServiceHelper.query(dyFlex.getString("valuesource"), "id", qfBuilder1.toArray());
                        }
                        for (DynamicObject dyMember : dyMemberS) {
                            vals.add(dyMember.getLong("id"));
                        }
                    }
                }

                // The class token picks the output form. FilterItemInfo is keyed by the flex field
                // and uses "="; QFilter uses the path assgrp_<flexfield>.<valuesource>.id with
                // "in". The unchecked cast holds only for these two classes.
                if(tClass==FilterItemInfo.class) {
                    ass.add((T) new FilterItemInfo(dyFlex.getString("flexfield"), vals, "="));
                }
                else {
                    ass.add((T) new QFilter(String.format("assgrp_%s.%s.id",dyFlex.getString("flexfield"),dyFlex.getString("valuesource")), "in", vals));
                }
                qfBuilder.clear();
                qfBuilder1.clear();
            }
        }
        return ass;

    }
}
