/*
 * Static helpers for form plugins: filling combo items, copying a form's list metadata into a
 * BillList, closing a page by id on server and client, running an action only when list rows are
 * selected, climbing to the home page view, and rewriting SetFilter filters to mapped property
 * names. The methods share no state; AND_CONDITION_SET decides how rebuildSetFilter joins each
 * rewritten condition.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.util.DynamicEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class FormUtils {

    /**
     * 组装下拉框下拉内容
     *
     * @param keysAndValues 字典
     * @param edit          下拉框
     */
    public static void customDynamicEnum(List<String[]> keysAndValues, ComboEdit edit) {
        // Each key/value array is handed to a DynamicEnum built on items, and the filled list then
        // becomes the combo's items.
        List<ComboItem> items = new ArrayList<>(keysAndValues.size());
        keysAndValues.forEach(new DynamicEnum(items));
        edit.setComboItems(items);
    }

    public static void setBillFormId4FormBill(BillList billlist, String billFormId) {
        Map<String, Object> meta = getListMetadata(billFormId);

        // The form id is always set. When list metadata holds a BillList, its page size, entity
        // and columns are copied as well.
        billlist.setBillFormId(billFormId);
        if (meta != null && meta.containsKey(BillList.class.getSimpleName())) {
            String strBillList = (String) meta.get(BillList.class.getSimpleName());
            // The stored BillList is JSON and is parsed back into a control so that its settings
            // can be read.
            BillList list = (BillList) ControlTypes.fromJsonString(strBillList);

            billlist.setPageRow(list.getPageRow());
            billlist.setEntityId(list.getEntityId());
            // The target's columns are replaced, not merged.
            billlist.getItems().clear();
            billlist.getItems().addAll(list.getItems());
        }

    }

    private static Map<String, Object> getListMetadata(String billFormId) {
        return FormMetadataCache.getListMeta(billFormId);
    }


    /**
     * 关闭指定page
     *
     * @param view
     * @param pageId
     */
    public static void closePage(IFormView view, String pageId) {
        //关闭指定的page
        List<Map<String, String>> tabListClose = new ArrayList<>();
        IFormView formView = view.getView(pageId);
        // A null view means the page is already closed, so nothing is sent to the client.
        if (formView == null) {
            //已经关闭 不需要再关闭
            return;
        }
        // The view is closed on the server, and a "closeWindow" action carrying the pageId is
        // queued for the client.
        formView.close();
        HashMap<String, String> arg = new HashMap<>();
        arg.put("pageId", pageId);
        tabListClose.add(arg);
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        clientViewProxy.addAction("closeWindow", tabListClose);
    }

    /**
     * 列表点击时验证是否选中行
     *
     * @param view
     * @param billListId
     * @param yesOpt
     */
    public static void clickCheckBillListSelect(IFormView view, String billListId, String noRowTip, Consumer<ListSelectedRowCollection> yesOpt) {
        // With no plugin and a blank tip and flag, an empty selection always shows noRowTip.
        clickCheckBillListSelect(null, view, billListId, noRowTip, "", "", yesOpt);
    }

    public static void clickCheckBillListSelect(IFormPlugin formPlugin, IFormView view, String billListId, String noRowTip, String noSelectTip, String confirmFlag, Consumer<ListSelectedRowCollection> yesOpt) {
        BillList billList = view.getControl(billListId);
        ListSelectedRowCollection selectRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectRows)) {
            // A confirm box appears only when a plugin is given, noSelectTip or confirmFlag is
            // non-blank, and the list currently has rows; the answer comes back to that plugin
            // under confirmFlag. In every other empty-selection case, noRowTip is shown.
            if (StringUtils.isAllBlank(noSelectTip, confirmFlag) || Objects.isNull(formPlugin) || CollectionUtils.isEmpty(billList.getCurrentListAllRowCollection())) {
                view.showTipNotification(noRowTip);
            } else {
                view.showConfirm(noSelectTip, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(confirmFlag, formPlugin));
            }
        } else {
            yesOpt.accept(selectRows);
        }
    }

    public static IFormView findHomePage(IFormView parentView) {
        // Walks up the parent views until one has entity bcm_apphome, report_apphome_new or
        // bcm_guideoppage, and returns null when no ancestor matches.
        while (parentView != null &&  !isHomePage(parentView)) {
            parentView = parentView.getParentView();
        }
        return parentView;
    }

    private static boolean isHomePage(IFormView parentView) {
        return "bcm_apphome".equals(parentView.getEntityId()) || "report_apphome_new".equals(parentView.getEntityId()) || "bcm_guideoppage".equals(parentView.getEntityId());
    }

    /**
     * 以and连接的比较符
     */
    public static final Set<String> AND_CONDITION_SET = Sets.newHashSet("!=", "<>", "not like", "is not null");

    /**
     * 对设置了SetFilter的字段按属性映射重新组装过滤条件
     * @param e
     * @param propertyMap
     */
    public static void rebuildSetFilter(SetFilterEvent e,Map<String,String> propertyMap) {

        // The filter at index 0 is never rewritten; only filters from index 1 on are handled.
        if(e.getQFilters().size()>1) {
            List<QFilter> qFilters = e.getQFilters();
            for(int i=1;i<qFilters.size();i++) {
                List<QFilter> allQFilter=new ArrayList<>(16);
                QFilter qFilter = qFilters.get(i);
                allQFilter.add(qFilter);
                // Each filter is checked together with its nested filters.
                List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                for(QFilter.QFilterNest nest:nests) {
                    allQFilter.add(nest.getFilter());
                }
                for(QFilter filter:allQFilter) {
                    String property = filter.getProperty();
                    String cp = filter.getCP();
                    Object value = filter.getValue();
                    if(propertyMap.containsKey(property)) {
                        // The nests are saved and cleared so that the mapped condition is joined
                        // right after the original one; they are then put back with their own
                        // and/or links.
                        List<QFilter.QFilterNest> nestsFilter = filter.getNests(false);
                        filter.clearNests();
                        property = propertyMap.get(property);
                        // Negative comparators join with and, all others with or. For example, "a
                        // = 5" mapped to b becomes "a = 5 or b = 5", while "a != 5" becomes "a !=
                        // 5 and b != 5".
                        if(AND_CONDITION_SET.contains(cp)) {
                            filter.and(property, cp, value);
                        }else {
                            filter.or(property, cp, value);
                        }
                        
                        for(QFilter.QFilterNest nf:nestsFilter) {
                            if(nf.isAnd()) {
                                filter.and(nf.getFilter());
                            }else {
                                filter.or(nf.getFilter());
                            }
                        }
                        
                    }
                }
            }

     
        }
        
    }

}
