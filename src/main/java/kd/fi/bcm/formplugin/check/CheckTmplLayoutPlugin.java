/*
 * Lets a user choose which columns of the check report appear, and in what order, by dragging
 * fields between a "show" area and a "hide" area, with a spreadsheet preview of the shown headers.
 * On creation it makes sure the model's bcm_checktmpllayout records exist and are current. It then
 * loads the current user's layout, or that of user 0 as the shared base, builds the two areas from
 * it and caches a column-to-name map under "columMap". Each drop is checked by checkParameter,
 * applied by setTheDisplay (which rebuilds the page) and followed by refreshSpread. Nothing is
 * written until confirm, which stores visibility and order back on the layout record.
 */
package kd.fi.bcm.formplugin.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * description: 检查报告布局调整
 *
 */
public class CheckTmplLayoutPlugin extends AbstractTemplateBasePlugin implements DynamicPage {

    /**
     * Columns that may never end up in the hide area; checkParameter refuses such drops.
     */
    private static final List<String> mustShowList = Collections.unmodifiableList(Arrays.asList("number",
            "checktmpl"/*模板名称*/,
            "entity"/*主体*/,
            "myentity"/*我方主体*/,
            "oppositeentity"/*对方主体*/,
            "entryaccount"/*对账科目*/,
            "cvtdifmoney",
            "entryocmoney"));
    /**
     * Columns that keep their position: they can neither be dropped onto another column nor have a
     * column dropped onto them.
     */
    private static final List<String> unchangeOrderList = Collections.unmodifiableList(Arrays.asList("number",
            "checktmpl"/*模板名称*/,
            "entity"/*主体*/,
            "myentity"/*我方主体*/));
    /**
     * group0 to group3 drive getDefaultIndexInArea: a column dropped on an area's blank space goes
     * right after the first member of its own group already present, checked in the order declared
     * here.
     */
    private static final List<String> group0 = Collections.unmodifiableList(Arrays.asList("entryaudittrail",
            "entrychangetype",
            "entrydatasort"/*档案*/,
            "entrymultigaap"/*准则*/,
            "entrydim1",
            "entrydim2",
            "entrydim3",
            "entrydim4",
            "entrydim5",
            "entrydim6"));
    /**
     * Together with group2, these amount columns also mark where oppositeentity goes when it is
     * dragged downward: just after the last of them in the show list.
     */
    private static final List<String> group1 = Collections.unmodifiableList(Arrays.asList("entryocmoney",
            "entryecmoney",
            "entrycvtpath",
            "entrycvtmoney",
            "entrydccvtmoney"));
    private static final List<String> group2 = Collections.unmodifiableList(Arrays.asList("entryelimmoney",
            "entryelimdcmoney"));
    private static final List<String> group3 = Collections.unmodifiableList(Arrays.asList("entrybalancemoney",
            "adjustnumber",
            "isautoelim",
            "diffmode",
            "difftype",
            "status", "modifier", "modifytime", "mark"));

    /**
     * Keys of the two page areas; the client also sends them as drop targets when a field is
     * dropped on an area rather than on another field.
     */
    private static final String HIDE = "hide";
    private static final String SHOW = "show";

    private static final String spreadKey = "layout_view";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id arrives as a Long custom parameter and is cached as a string.
        Long model = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("KEY_MODEL_ID", model.toString());
        // Reset reloads the user-0 layout, so it is offered only when a personal layout is being
        // edited from the check detail report.
        getView().setVisible(isFromCheckDetaillReport(), "btn_reset");
        // Must run before any layout is loaded, since it may delete and re-create the model's
        // layout records.
        initializeData();
        // User 0 stands for the shared layout; a personal one is used only when the form is opened
        // from the check detail report.
        Long userId = isFromCheckDetaillReport() ? LongUtil.toLong(RequestContext.get().getUserId()) : 0;
        DynamicObject dimen = getDimensionDyn(userId);
        if (dimen == null && isFromCheckDetaillReport()) {//如果是从检查明细进来的，且用户维度信息中没有此人，则使用管理员的
            dimen = getDimensionDyn(0L);
        }
        if (null != dimen) {
            initPageArea(dimen);
        }
        refreshSpread();
    }

    /**
     * Fills both areas from a layout record and caches the display name of every column.
     */
    private void initPageArea(DynamicObject dimen) {
        QFilter query = new QFilter("model", "=", getModelId());
        QFilter query2 = new QFilter("issysdimension", "=", "0");//非系统维度
        DynamicObjectCollection dimensionCollection = QueryServiceHelper.query("bcm_dimension",
                "id,name,number,fieldmapped", new QFilter[]{query, query2}, "fieldmapped");
        // Keys take the form "entry" plus a dimension's fieldmapped value, matching columnnumber,
        // so dimension columns show the model's own dimension names; Collectors.toMap throws if
        // two dimensions share a fieldmapped value.
        Map<String, String> dimMap = dimensionCollection.stream().collect(Collectors.toMap(e -> "entry" + e.getString("fieldmapped"), e -> e.getString("name")));

        DynamicObjectCollection dy = dimen.getDynamicObjectCollection("entryentity");
        // With the CMTra feature on, the entry at position 9 of the loaded collection is removed
        // first, so that column shows in neither area and confirm leaves its stored values
        // untouched.
        if (BlackListUtils.hasFeatureInCm("CMTra")) {
            dy.remove(9);
        }
        Map<String, String> collect = dy.stream().collect(Collectors.toMap(p -> p.getString("columnnumber"),
                p -> CheckHelper.getColumnNameByColumnSign(p.getString("columnnumber"), dimMap)));
        // Each area lists its columns by ascending sortorder; show takes entries with isshow true,
        // hide takes the rest.
        List<String> show = dy.stream().filter(p -> p.getBoolean("isshow")).sorted(Comparator.comparing(p -> p.getInt("sortorder"))).map(p -> p.getString("columnnumber")).collect(Collectors.toList());
        List<String> hide = dy.stream().filter(p -> !p.getBoolean("isshow")).sorted(Comparator.comparing(p -> p.getInt("sortorder"))).map(p -> p.getString("columnnumber")).collect(Collectors.toList());
        // The radiogroup value restored here is also passed to the header builder in
        // refreshSpread.
        this.getModel().setValue("radiogroup", dimen.getString("iscompany"));
        this.addItems(hide, show, SHOW, HIDE);
        // Each element is a text field bound to its column key, so setting the model value to the
        // display name is what gives it a label; this must be repeated every time the page is
        // rebuilt.
        this.getItems(collect);
        getControl(SHOW).setDroppable(true);
        getControl(HIDE).setDroppable(true);
        // setTheDisplay and checkParameter read this map back to relabel rebuilt elements and to
        // fill tip texts.
        this.getPageCache().put("columMap", ObjectSerialUtil.toByteSerialized(collect));
    }

    private void getItems(Map<String, String> collect) {
        for (Map.Entry<String, String> entry : collect.entrySet()) {
            this.getModel().setValue(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        getBcmControl(e);
    }

    /**
     * Replaces the whole page: the first area holds shows under key isShow and the second holds
     * hides under isHide. Callers swap the lists and the keys together, so each list always lands
     * in the area its key names.
     */
    private void addItems(List<String> hides, List<String> shows, String isShow, String isHide) {
        Page page = new Page();
        page.addArea(getArea(shows, isShow));
        page.addArea(getArea(hides, isHide));

        setPage(getView(), page);
        page.updatePage(getView());
        DragUtil.allDrag(getView(), page);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_confirm",
                "btn_reset");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_confirm".equals(key)) {
            // Same user choice as on load: the personal record when opened from the check detail
            // report, otherwise user 0.
            Long userId = isFromCheckDetaillReport() ? LongUtil.toLong(RequestContext.get().getUserId()) : 0;
            DynamicObject dimensionDyn = getDimensionDyn(userId);
            if (dimensionDyn == null) {//如果这名用户在表里没有信息,需要以管理员账户信息为基础添加一个本人的。
                DynamicObject adminDyn = getDimensionDyn(0L);
                if (adminDyn != null && isFromCheckDetaillReport()) {
                    // A missing personal record is created by deep-cloning the user-0 record and
                    // giving it a new global id and the current user. Outside the detail report no
                    // clone is made, and nothing is saved.
                    CloneUtils cloneUtil = new CloneUtils(true, true);
                    dimensionDyn = (DynamicObject) cloneUtil.clone(adminDyn);
                    //替换主键,和指定用户
                    dimensionDyn.set("id", GlobalIdUtil.genGlobalLongId());
                    DynamicObject bosUser = BusinessDataServiceHelper.newDynamicObject("bos_user");
                    bosUser.set("id", LongUtil.toLong(RequestContext.get().getUserId()));
                    dimensionDyn.set("user", bosUser);
                }
            }
            if (null != dimensionDyn) {
                DynamicObjectCollection dy = dimensionDyn.getDynamicObjectCollection("entryentity");
                List<String> hide = getCommonElementEntity(HIDE);
                List<String> show = getCommonElementEntity(SHOW);
                dimensionDyn.set("iscompany", getModel().getValue("radiogroup"));
                // sortorder becomes the column's index within its own area, so show and hide each
                // count from 0; a column in neither area keeps its stored values.
                dy.forEach(e -> {
                    if (hide.contains(e.getString("columnnumber"))) {
                        e.set("isshow", false);
                        e.set("sortorder", hide.indexOf(e.getString("columnnumber")));
                    } else if (show.contains(e.getString("columnnumber"))) {
                        e.set("isshow", true);
                        e.set("sortorder", show.indexOf(e.getString("columnnumber")));
                    }
                });
                SaveServiceHelper.save(new DynamicObject[]{dimensionDyn});
            }
            // Returns TRUE and closes even when no record was found to save.
            this.getView().returnDataToParent(Boolean.TRUE);
            this.getView().close();
        } else if ("btn_reset".equals(key)) {
            // Only the page is reloaded from the user-0 layout; the personal record changes only
            // if the user then confirms.
            DynamicObject dimen = getDimensionDyn(0L);
            if (null != dimen) {
                initPageArea(dimen);
                refreshSpread();
            }
            // The tip appears even when no user-0 record exists and nothing was reloaded.
            this.getView().showTipNotification(ResManager.loadKDString("当前报告布局设置已按最新模板设置更新，确认保存后生效。",
                    "CheckTmplLayoutPlugin_3", "fi-bcm-formplugin", new Object[0]), 10000);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The headers built in refreshSpread depend on radiogroup, so the preview is redrawn
        // whenever it changes.
        if ("radiogroup".equalsIgnoreCase(e.getProperty().getName())) {
            refreshSpread();
        }
    }

    /**
     * Builds one locked, unlabeled, fixed-width text field per column key, in list order, all with
     * the same margins.
     */
    private Area getArea(List<String> collect, String key) {
        Area area = new Area(key);
        collect.forEach(e -> {
            TextEditElement text = new TextEditElement("", e, "entity");
            text.setLock("new,edit,view");
            text.setShowLabel(false);
            text.setEditStyle(0);
            text.setFieldStyle(2);
            text.setFieldTextAlign("center");
            text.setTextAlign("left");
            text.setWidth(new LocaleString("130px"));
            text.setFontSize(13);
            Style style = new Style();
            Margin margin = new Margin();
            margin.setRight("5px");
            margin.setLeft("5px");
            margin.setTop("20px");
            margin.setBottom("10px");
            style.setMargin(margin);
            text.setStyle(style);
            area.addElement(text);
        });
        return area;
    }

    /**
     * Makes sure the model's user-0 layout exists and still covers every column the model now
     * needs.
     */
    private void initializeData() {
        DynamicObject dy = getDimensionDyn(0L);
        Long modle = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (null != dy) {
            String modelNumber = MemberReader.findModelNumberById(modle);
            // Column keys that the model's system dimensions require, in the same "entry" plus
            // fieldmapped form as columnnumber.
            List<String> don = CheckHelper.getSysDimension(modle).stream().map(e -> "entry" + e.getString("fieldmapped")).collect(Collectors.toList());
            Set<String> collect = dy.getDynamicObjectCollection("entryentity").stream().map(e -> e.getString("columnnumber")).collect(Collectors.toSet());
            // 检查到新增【档案 准则】维度未在配置中的情况
            boolean isNeedAddDataSort = MemberReader.isExistDimension(modelNumber, DimTypesEnum.DATASORT.getNumber()) && !collect.contains("entrydatasort");
            boolean isNeedAddRule = MemberReader.isExistDimension(modelNumber, DimTypesEnum.MULTIGAAP.getNumber()) && !collect.contains("entrymultigaap");
            boolean isNeedAddOcDiffMoney = CheckHelper.isOpenOC(modle) && !collect.contains("ocdiffmoney");
            boolean isNeedAddNUmber = !collect.contains("number");
            // A rebuild is needed in any of these cases: a system dimension column is missing;
            // CheckHelper reports that the OC columns need updating; OC is on without ocdiffmoney;
            // the datasort or multigaap dimension exists without its column; or number is missing.
            if (!collect.containsAll(don) ||
                    CheckHelper.isNeedUpdateOCColum(modle) ||
                    isNeedAddOcDiffMoney || isNeedAddDataSort || isNeedAddRule || isNeedAddNUmber) {//需要更新
                QFilter qf = new QFilter("model", "=", modle);
                // The filter is on model only, so every user's layout record for the model is
                // deleted, not just the user-0 one; the old diffsetting is passed to the
                // re-insert.
                DeleteServiceHelper.delete("bcm_checktmpllayout", qf.toArray());
                CheckHelper.insertionUsing(modle, dy.getString("diffsetting"));//重新插入
            }
        } else {
            // With no user-0 record yet, the insert is made without an existing diffsetting.
            CheckHelper.insertionUsing(modle);
        }
    }


    /**
     * 获取用户对应的检查列表详情的配置信息，不存在时返回 null
     */
    private DynamicObject getDimensionDyn(Long UserId) {
        // UserId 0 selects the shared base layout and any other value that user's own layout; if
        // several records match, the first one loaded is used.
        Long modle = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        QFilter qf = new QFilter("model", "=", modle);
        qf.and(new QFilter("user", "=", UserId));
        DynamicObject[] dy = BusinessDataServiceHelper.load("bcm_checktmpllayout",
                "id,diffsetting,model,user,iscompany," +
                        "entryentity,entryentity.columnnumber,entryentity.isshow,entryentity.sortorder", qf.toArray());
        return dy.length == 0 ? null : dy[0];
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();
            // The first part is the target (an area key or a column key) and the second is the
            // dragged column.
            String[] msg = translateMessage(eventArgs);
            String target = msg[0];
            String source = msg[1];
            if (!checkParameter(target, source)) {
                return;
            }
            if (source.equals(target)) {
                return;
            }
            List<String> hideList = getCommonElementEntity(HIDE);
            List<String> showList = getCommonElementEntity(SHOW);
            // A drop on an area's blank space adds the column at its default slot in that area; a
            // drop on the area the column already sits in is ignored.
            if (SHOW.equals(target)) {
                if (showList.contains(source)) {
                    return;
                } else {
                    setTheDisplay(hideList, showList, source, SHOW, HIDE, null);
                }
            } else if (HIDE.equals(target)) {
                if (hideList.contains(source)) {
                    return;
                } else {
                    setTheDisplay(showList, hideList, source, HIDE, SHOW, null);
                }
            } else {
                // On a hidden column the source moves into the hide area, or within it, next to
                // the target. From hide onto a shown column it goes to its default slot and the
                // target is ignored. Between two shown columns it is reordered next to the target.
                if (hideList.contains(target)) {
                    setTheDisplay(showList, hideList, source, HIDE, SHOW, target);
                } else if (hideList.contains(source)) {
                    setTheDisplay(hideList, showList, source, SHOW, HIDE, null);
                } else {
                    setTheDisplay(hideList, showList, source, SHOW, HIDE, target);
                }
            }
            // The preview follows the show area, so it is redrawn after every accepted drop.
            refreshSpread();
        }
    }

    /**
     * Moves source out of hide and into show. The parameter names describe roles only: callers
     * swap the lists and keys to move the other way, then the page is rebuilt.
     */
    private void setTheDisplay(List<String> hide, List<String> show, String source, String isShow, String isHide, String target) {
        Map<String, String> collect = (Map<String, String>) deSerializedBytes(this.getPageCache().get("columMap"));
        if (StringUtils.isNotEmpty(target)) {
            //先获得source 在原数组的中的位置
            int indexsource = show.indexOf(source);
            show.removeIf(e -> source.equals(e));
            // Taken after the removal, so both indexes refer to the list without source.
            int indextar = show.indexOf(target);
            int index;
            if ("oppositeentity".equals(source)) {//对方主体只能放在我方主体后或对账金额后
                // oppositeentity dragged upward always lands at index 3. Dragged downward it goes
                // after the furthest group1 or group2 column present; for example, with
                // entrycvtmoney at 7 it lands at 8, and it lands at 4 when no such column is
                // shown.
                if (indexsource > indextar) {
                    index = 3;
                } else {//放在最后一个金额列之后
                    List<Integer> g1 = new ArrayList(16);
                    for (String sign : group1) {
                        if (show.indexOf(sign) != -1) {
                            g1.add(show.indexOf(sign));
                        }
                    }
                    for (String sign : group2) {
                        if (show.indexOf(sign) != -1) {
                            g1.add(show.indexOf(sign));
                        }
                    }
                    if (g1.size() == 0) {
                        index = 4;
                    } else {
                        Integer integer = g1.stream().max(Integer::compareTo).orElse(0);
                        index = integer + 1;
                    }
                }
            } else {
                // Upward moves insert before the target and all others after it. With show
                // [a,b,c,d], dragging d onto b gives 3 and 1, so d goes to 1 for [a,d,b,c];
                // dragging b onto d gives 1 and 2 in [a,c,d], so b goes to 3 for [a,c,d,b]. A
                // column from the other list (-1) always goes after the target.
                index = indexsource > indextar ? indextar : indextar + 1;//从隐藏区域拖进的放在后面
            }
            show.add(index, source);
        } else {
            int index = getDefaultIndexInArea(source, show);
            show.add(index, source);
        }
        // When the move stays within one area, source is not in this list and nothing is removed.
        hide.removeIf(p -> p.equals(source));
        addItems(hide, show, isShow, isHide);
        // Rebuilt elements start without values, so the cached names are set again.
        getItems(collect);
    }

    /**
     * Groups are searched in declared order, not list order. For entrycvtmoney in a list with
     * entryecmoney at 5 and entryocmoney at 6, entryocmoney is found first, giving 7.
     */
    private int getDefaultIndexInArea(String sign, List<String> list) {
        int index = list.size();
        if (group0.contains(sign)) {
            for (String num : group0) {
                if (list.contains(num)) {
                    index = list.indexOf(num) + 1;
                    return index;
                }
            }
            // A group0 column with no group0 peer present goes right after entryaccount, or to
            // index 0 if entryaccount is absent.
            return list.indexOf("entryaccount") + 1;
        }
        if (group1.contains(sign)) {
            for (String num : group1) {
                if (list.contains(num)) {
                    index = list.indexOf(num) + 1;
                    return index;
                }
            }
        }
        if (group2.contains(sign)) {
            for (String num : group2) {
                if (list.contains(num)) {
                    index = list.indexOf(num) + 1;
                    return index;
                }
            }
        }
        if (group3.contains(sign)) {
            for (String num : group3) {
                if (list.contains(num)) {
                    index = list.indexOf(num) + 1;
                    return index;
                }
            }
        }
        // Ungrouped columns, and group1 to group3 columns with no peer present, go to the end;
        // oppositeentity instead takes index 3.
        if ("oppositeentity".equals(sign)) {//对方主体默认放在显示项第四
            index = 3;
        }
        return index;
    }

    /**
     * Strips the outer delimiters, splits on commas and trims one character from each end of every
     * part; for example ["show","entryaccount"] yields show and entryaccount.
     */
    private String[] translateMessage(String text) {
        text = text.substring(1, text.length() - 1);
        String[] msg = text.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;
    }

    /**
     * Reads an area's column keys, in display order, from the page held for this view; this page,
     * not the data model, holds the current arrangement.
     */
    private List<String> getCommonElementEntity(String common) {
        Area area = getPage(getView()).findAreaBySign(common);
        List<String> list = new ArrayList<>(area.getElementListList().size());
        for (Element element : area.getElementListList()) {
            list.add(element.getSign());
        }
        return list;
    }

    /**
     * Returns false to cancel a drop, with a tip when a rule is broken.
     */
    private Boolean checkParameter(String target, String source) {
        Map<String, String> collect = (Map<String, String>) deSerializedBytes(this.getPageCache().get("columMap"));
        if (HIDE.equals(target) || SHOW.equals(target)) {
            if (mustShowList.contains(source) && HIDE.equals(target)) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("%s不可隐藏。", "CheckTmplLayoutPlugin_0", "fi-bcm-formplugin", new Object[0]), collect.get(source)));
                return false;
            }
            // A must-show column already in the show area and dropped on an area is refused
            // silently, since it cannot be hidden and re-adding it would change nothing.
            if (mustShowList.contains(source) && getCommonElementEntity(SHOW).contains(source)) {
                return false;
            }
        } else {
            // No column may be dropped onto oppositeentity.
            if (unchangeOrderList.contains(source) || unchangeOrderList.contains(target) || target.equals("oppositeentity")) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("%1$s 和 %2$s 不允许改变顺序。", "CheckTmplLayoutPlugin_1", "fi-bcm-formplugin", new Object[0]),
                        collect.get(source),
                        collect.get(target)));
                return false;
            }
            // Dropping onto a hidden column would place a must-show column in the hide area.
            if (mustShowList.contains(source) && getCommonElementEntity(HIDE).contains(target)) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("%s不可隐藏。", "CheckTmplLayoutPlugin_0", "fi-bcm-formplugin", new Object[0]), collect.get(source)));
                return false;
            }
            if ("oppositeentity".equals(source)) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("%1$s 只能放在 %2$s 或 对账金额 后。", "CheckTmplLayoutPlugin_2", "fi-bcm-formplugin", new Object[0]),
                        collect.get("oppositeentity"),
                        collect.get("myentity")

                ));
                // The tip only states the placement rule; the drop still goes ahead and
                // setTheDisplay picks the slot.
                return true;
            }
        }
        return true;
    }

    /**
     * Redraws the header preview from the show area in its current order.
     */
    private void refreshSpread() {
        Sheet sheet = this.getEffectiveSheet();
        SearchHelper.clearSheet(sheet, spreadKey, this.getClientViewProxy());
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), spreadKey);
        // Calls made through spreadEasyInvoker are sent together when startToInvoke runs.
        spreadEasyInvoker.setBatch(true);// 设置为批量模式，所有的操作在单个请求中发送。
        // The sheet is reset with an empty JSON sized 8 by 55, the same extent locked at the end.
        String json = AdjustModelUtil.getEmptyJson(8, 55);
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), spreadKey, json);
        SpreadClientInvoker.invokeCloseToolBar(this.getClientViewProxy(), spreadKey);
        // Columns are laid out in show-area order, and the radiogroup value is passed along, so
        // the headers depend on it.
        Map<Integer, Pair<String, String>> indexSignConfig = CheckHelper.getColumnConfigBySortedSign(getCommonElementEntity(SHOW), this.getModelId(), CheckCreateTypeEnum.CHECKADJUST_CREATE.value, getModel().getValue("radiogroup").toString());
        // Gives each column key's sheet column, so widths can be set per column.
        Map<String, Integer> signIndexConfig = CheckHelper.buildTableHead(this.getModelId(), sheet, indexSignConfig, spreadEasyInvoker);
        setColumnWidth(signIndexConfig, 60, spreadEasyInvoker);
        spreadEasyInvoker.setFrozenSheet(2, 0, 00, 0, "gray", 0);
        spreadEasyInvoker.startToInvoke();
        // The lock is applied after the batch has been sent.
        SearchHelper.lockOrUnlockCell(getClientViewProxy(), spreadKey, true, 0, 0, 8, 55);
        this.cacheSpreadModel();
    }

    @Override
    public String getSpreadKey() {
        return spreadKey;
    }

    /**
     * 设置列宽
     *
     * @param signIndexConfig 列标识与列号
     * @param width           宽度
     */
    private void setColumnWidth(Map<String, Integer> signIndexConfig, int width, SpreadEasyInvoker spreadEasyInvoker) {
        for (Integer col : signIndexConfig.values()) {
            spreadEasyInvoker.setColumnsWidth(col, width);
        }
    }

    /**
     * 是否从检查明细报告进入
     */
    private boolean isFromCheckDetaillReport() {
        // Decides whether a personal layout is edited instead of the user-0 one.
        return "bcm_checkdetail".equals(getFormCustomParam("PAGE_FROM"));
    }
}
