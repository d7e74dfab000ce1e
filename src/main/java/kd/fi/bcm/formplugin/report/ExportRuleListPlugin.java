/*
 * Backs a list of exported report files whose contents live in the temporary file cache. The list
 * is rebuilt when new data is created and after each toolbar action. Rows of the current model
 * whose url is empty, or whose file is gone from the cache, are deleted. Unless the parent view is
 * the multi-view template entity, the grid is also narrowed to the current user's undownloaded
 * rows. Download sends each selected file, pack download zips them into one file, and both mark
 * the rows downloaded and write an operation log. Delete removes the cached files and then their
 * rows.
 */
package kd.fi.bcm.formplugin.report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListGridView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ExportRuleListPlugin extends AbstractBaseListPlugin {
    /**
     * Fetched lazily on the first refresh and reused by later refreshes of this plugin.
     */
    transient TempFileCache cache;
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("bar_download");
        this.addItemClickListeners("bar_packdownload");
    }

    @Override
    public void afterCreateNewData(EventObject args) {
        super.afterCreateNewData(args);
        refreshBillList();
    }

    private void refreshBillList() {
        // Outside the multi-view template parent, users see only their own rows and the delete
        // button is hidden. Inside it, all rows of the model are listed and deletion stays
        // available.
        boolean isHide = "bcm_multiviewtemplate".equals(getView().getParentView().getEntityId());
        Object modelId = this.getView().getFormShowParameter().getCustomParam("modelId");
        Object type = this.getView().getFormShowParameter().getCustomParam("ExportPageSource");
        QFilter filter = new QFilter("model", "=", modelId);
        if (!isHide){
            filter.and("creater","=",getUserId());
            this.getView().setVisible(false,"btn_delete");
        }
        // An export page source passed in the show parameters limits rows to that type; null or
        // empty means every type.
        if(type != null && StringUtils.isNotEmpty(type.toString())){
            filter.and("type", "=", type);
        }
        // The query runs before the downloaded condition is added, so stale rows are cleaned up
        // whether or not they were already downloaded.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_exporturllist", "id,url", new QFilter[]{filter});
        if (cache == null){
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        // Ids of rows whose file is no longer retrievable; for example a row whose cached file has
        // expired is listed here and removed from the table.
        List<Long> notExistsData = new ArrayList<>(doc.size());
        for(DynamicObject dy:doc){
            String url = dy.getString("url");
            if (StringUtil.isEmptyString(url) || !cache.exists(url) ){
                notExistsData.add(dy.getLong("id"));
            }
        }
        DeleteServiceHelper.delete("bcm_exporturllist", new QFilter[]{new QFilter("id", "in", notExistsData)});
        // Added after the cleanup so that ordinary users' grids show only rows not yet downloaded.
        if (!isHide){
            filter.and("isdownload","=","0");
        }
        BillList billList = this.getControl("billlistap");
        billList.setFilter(filter);
        billList.refreshData();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("bar_download".equals(key)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if(!selectedRows.isEmpty()){
                // Each selected file is sent as its own download, in query order.
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_exporturllist", "url,filename", new QFilter[]{new QFilter("id","in",selectedRows.getPrimaryKeyValues())});
                for(DynamicObject dy : doc){
                    this.downloadFile(dy.getString("url"), "bcm_report_list", "47150e89000000ac");
                }
                // Rows are loaded as full business objects so they can be saved. Setting the flag
                // to "1" drops them from non-template lists on the refresh below.
                DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_exporturllist","isdownload",new QFilter[]{new QFilter("id","in",selectedRows.getPrimaryKeyValues())});
                for(DynamicObject dy:dys){
                    dy.set("isdownload","1");
                }
                SaveServiceHelper.save(dys);
                // Names for the operation log come from the queried rows.
                List<String> names = doc.stream().map(o->o.getString("filename")).collect(Collectors.toList());
                writeOpLog(names, OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.BATCHEXPORT_DOWNLOAD.getMultiLangEnumBridge(), "batchexport_download"),ResultStatusEnum.SUCCESS.getName());
            }
            refreshBillList();
        }else if("bar_packdownload".equals(key)){
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if(!selectedRows.isEmpty()){
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_exporturllist", "filename,url", new QFilter[]{new QFilter("id","in",selectedRows.getPrimaryKeyValues())});
                // Keyed by file name, so if two selected rows share a file name only the last url
                // read goes into the zip.
                HashMap<String, String> fileNmUrlMap = new HashMap<>();
                for(DynamicObject dy : doc){
                    fileNmUrlMap.put(dy.getString("filename"), dy.getString("url"));
                }

                NewReportMultiExportService newReportMultiExportService = new NewReportMultiExportService();
                // The zip name is a localized prefix followed by the current time in
                // yyyyMMddHHmmss form, fourteen digits to the second.
                String zipUrl = newReportMultiExportService.zipFile(String.format(ResManager.loadKDString("批量导出报表文件%s", "ExportRuleListPlugin_0", "fi-bcm-formplugin", new Object[0]), new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())), fileNmUrlMap);

                // When no zip url comes back nothing is downloaded, and the rows stay undownloaded.
                if(zipUrl != null){
                    this.downloadFile(zipUrl, "bcm_report_list", "47150e89000000ac");

                    DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_exporturllist","isdownload",new QFilter[]{new QFilter("id","in",selectedRows.getPrimaryKeyValues())});
                    for(DynamicObject dy:dys){
                        dy.set("isdownload","1");
                    }
                    SaveServiceHelper.save(dys);
                    List<String> names = doc.stream().map(o->o.getString("filename")).collect(Collectors.toList());
                    writeOpLog(names, OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.BATCHEXPORT_DOWNLOAD.getMultiLangEnumBridge(), "batchexport_download"),ResultStatusEnum.SUCCESS.getName());
                }
            }
            refreshBillList();
        }else if("btn_delete".equals(key)){
            ListGridView listGridView = (ListGridView) getView().getControl("gridview");
            // Unlike the download branches, the selection here comes from the list plugin itself
            // rather than the named bill list control.
            ListSelectedRowCollection selectedRows = getSelectedRows();
            List<Object> ids = new ArrayList<>(16);
            for (ListSelectedRow selectedRow : selectedRows) {
                ids.add(selectedRow.getPrimaryKeyValue());
            }
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_exporturllist", "id,url", new QFilter[]{new QFilter("id","in",ids)});
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            List<Long> notExistsData = new ArrayList<>(doc.size());
            // Rows without a url are marked for deletion directly; for the others the cached file
            // is removed first.
            for(DynamicObject dy:doc){
                if(StringUtils.isEmpty(dy.getString("url"))){
                    notExistsData.add(dy.getLong("id"));
                    continue;
                }
                cache.remove(dy.getString("url"));
            }

            // Second pass re-checks the cache after the removals, so a row is deleted once its
            // file is actually gone.
            for(DynamicObject dy:doc){
                String url = dy.getString("url");
                if (StringUtil.isEmptyString(url) || !cache.exists(url) ){
                    notExistsData.add(dy.getLong("id"));
                }
            }
            // Removing the rows before the refresh keeps the grid from showing entries whose files
            // were just deleted.
            DeleteServiceHelper.delete("bcm_exporturllist", new QFilter[]{new QFilter("id", "in", notExistsData)});
            refreshBillList();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * Builds the log text from the model's number, a space, and then the file names joined by " |
     * ". For example, names a, b, c give "M a | b | c". The loop stops one short of the last name
     * so there is no trailing separator. The last name is appended only when the list is
     * non-empty, so an empty list leaves just the number and a space.
     */
    private void writeOpLog(List<String> names, OpNameMultiLangEnumBridge opNameBridge, String status){
        StringBuilder nameStr = new StringBuilder(MemberReader.findModelSNumberById(getView().getFormShowParameter().getCustomParam("modelId"))).append(" ");
        for (int i = 0; i < names.size() - 1 ; i++) {
            nameStr = nameStr.append(names.get(i)).append(" | ");
        }
        if(!names.isEmpty()){
            nameStr = nameStr.append(names.get(names.size()-1));
        }
        // The description template places the name string, the operation's description and the
        // status side by side.
        writeLogWithEntityNumber("bcm_exporturllist", opNameBridge,
                new OPDescMultiLangEnumBridge("%1$s %2$s%3$s", "ExportRuleListPlugin_1", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(nameStr.toString(), opNameBridge.getDescription(), status)));
    }
}
