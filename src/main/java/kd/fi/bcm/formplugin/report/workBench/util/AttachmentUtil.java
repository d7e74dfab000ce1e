/*
 * Finds or builds the bcm_chknoteinfo record that groups check attachments, and reads and writes
 * the attachments under it. getCHKNoteInfo keys that record either on the report dimensions
 * (template, scene, year, period, currency, entity) or on a cell's dimension combination string.
 * saveAttachmentDataForReport then moves each uploaded temp file to the file service and saves one
 * bos_attachment record per file straight away. It then saves the note record, followed by all
 * bcm_chkattachment rows in one batch. The query helpers and getAttachmentRow read those
 * attachment rows back, turning each into a map keyed by the ATTENTRYENTITY_ constants.
 */
package kd.fi.bcm.formplugin.report.workBench.util;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.chkcheck.model.DimensionCombination;
import kd.fi.bcm.common.enums.report.AttachmentTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class AttachmentUtil {

    /**
     * Field on bcm_chknoteinfo that holds a cell's dimension combination string; it is used both
     * to look up and to fill cell-level note records.
     */
    public static final String DIMENSIONSTR = "dimensionstr";
    /*附件表*/
    public static final String ATTENTRYENTITY_ATTNAME = "attname";
    /**
     * Keys of the row map built by getAttachmentRow; uid carries the attachment id used for
     * download.
     */
    public static final String ATTENTRYENTITY_ATTUID = "uid";
    public static final String ATTENTRYENTITY_ATTTYPE = "atttype";
    public static final String ATTENTRYENTITY_CELLATT = "cellatt";
    public static final String ATTENTRYENTITY_UPLOADUSER = "uploaduser";
    public static final String ATTENTRYENTITY_UPLOADTIME = "uploadtime";

    /**
     * Returns attachment rows with the columns getAttachmentRow reads (name, uid, modifydate,
     * modifier.name), plus the note id and dimension string, size and type.
     */
    public static DynamicObjectCollection getAttachmentDynamicObjects(QFilter qFilter) {

        return QueryServiceHelper.query("bcm_chkattachment",
                "id,uid,modifydate,modifier.name," + "name,noteinfo.id,noteinfo.dimensionstr,size,type", qFilter.toArray());

    }

    /**
     * Collects the stored file service url of every attachment that matches the filter, in query
     * order; the list is empty when nothing matches.
     */
    public static List<String> getAttUrls(QFilter qFilter) {
        List<String> urls = new ArrayList<String>(16);
        QueryServiceHelper.query("bcm_chkattachment", "url", qFilter.toArray()).forEach(o -> {
            urls.add(o.getString("url"));
        });
        return urls;
    }

    /**
     * Returns the note record that matches the model and either the report dimensions in filterMap
     * or the cell combination. When none exists it builds a new one with a fresh global id but
     * does not persist it; saveAttachmentDataForReport saves it. Returns null when the needed key
     * (filterMap for reports, combination for cells) is empty or null.
     */
    public static DynamicObject getCHKNoteInfo(long modelId, long templateId, Map<String, Long> filterMap, DimensionCombination combination, boolean isReportAtt) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        if (isReportAtt) {
            if (MapUtils.isEmpty(filterMap)) {
                return null;
            }
            // isDetails is false because the filter runs directly against bcm_chknoteinfo, so its
            // field names need no noteinfo. prefix.
            qFilter.and(getAttachmentReportFilter(filterMap, templateId, false));
        } else {
            //单元格附件需要维度组合
            if (combination == null) {
                return null;
            }
            qFilter.and(DIMENSIONSTR, "=", combination.getDimensionCombineStr());

        }

        // Only the id is selected, so an existing record found here is loaded with its key alone.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_chknoteinfo", "id", new QFilter[]{qFilter});
        if (dy == null) {
            dy = BusinessDataServiceHelper.newDynamicObject("bcm_chknoteinfo");
            dy.set("id", DB.genGlobalLongId());
            dy.set("model", modelId);
            //附件类型：报表附件或单元格附件
            dy.set("attachmenttype", isReportAtt ? AttachmentTypeEnum.REPORT.getNumber() : AttachmentTypeEnum.CELL.getNumber());
            dy.set("template", templateId);
            if (isReportAtt) {
                // Report notes copy the same five filterMap entries that getAttachmentReportFilter
                // matches on, so once this record is saved, a later call with the same map finds
                // it.
                dy.set("scene", filterMap.get("bcm_scenemembertree"));
                dy.set("year", filterMap.get("bcm_fymembertree"));
                dy.set("period", filterMap.get("bcm_periodmembertree"));
                dy.set("currency", filterMap.get("bcm_currencymembertree"));
                dy.set("entity", filterMap.get("bcm_entitymembertree"));
            } else {
                dy.set(DIMENSIONSTR, combination.getDimensionCombineStr());
                // Stores how many dimensions the combination holds, counted from its keys.
                dy.set("dimensionsum", combination.keySet().size());
            }


        }
        return dy;
    }

    /**
     * Builds an equality filter on template plus the five report dimensions taken from filterMap.
     * With isDetails true every field gets the noteinfo. prefix (e.g. noteinfo.year), so the same
     * filter can query bcm_chkattachment through its noteinfo reference. A missing map key passes
     * null as the compared value.
     */
    public static QFilter getAttachmentReportFilter(Map<String, Long> filterMap, long templateId, boolean isDetails) {
        String key = isDetails ? "noteinfo." : "";
        return new QFilter(key + "template", "=", templateId).and(key + "scene", "=", filterMap.get("bcm_scenemembertree"))
                .and(key + "year", "=", filterMap.get("bcm_fymembertree")).
                and(key + "period", "=", filterMap.get("bcm_periodmembertree"))
                .and(key + "currency", "=", filterMap.get("bcm_currencymembertree"))
                .and(key + "entity", "=", filterMap.get("bcm_entitymembertree"));
    }

    /**
     * Turns one row from getAttachmentDynamicObjects into a display row. The cell description is
     * wrapped in a one-element list, or stored as null when it is empty.
     */
    public static Map<String, Object> getAttachmentRow(DynamicObject o, String cellMsg, String message) {
        Map<String, Object> map = new HashMap<String, Object>(16);

        map.put(ATTENTRYENTITY_ATTNAME, o.getString("name"));

        // 附件类型
        map.put(ATTENTRYENTITY_ATTTYPE, message);

        //登记对象
        map.put(ATTENTRYENTITY_CELLATT, StringUtils.isNotEmpty(cellMsg) ? Lists.newArrayList(cellMsg) : null);
        //上传人
        map.put(ATTENTRYENTITY_UPLOADUSER, o.getString("modifier.name"));
        //上传日期
        SimpleDateFormat formate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // modifydate is formatted as yyyy-MM-dd HH:mm:ss with a formatter created for this call.
        map.put(ATTENTRYENTITY_UPLOADTIME, formate.format(o.getDate("modifydate")));
        //附件id，下载使用
        map.put(ATTENTRYENTITY_ATTUID, o.getString("uid"));
        return map;
    }

    /**
     * Writes a platform bos_attachment record that links the stored file path to the note record's
     * id under bill type bcm_chknoteinfo. It copies uid, name, type, size and the creator and time
     * fields from the upload map, and saves the record at once.
     */
    private static void saveAttachmentData(Map<String, Object> url, DynamicObject noteInfo, String urlstr) {
        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        dynObj.set("fBillType", "bcm_chknoteinfo");
        dynObj.set("fnumber", url.get("uid"));
        dynObj.set("fInterID", noteInfo.get("id"));
        dynObj.set("fFileId", urlstr);
        dynObj.set("fAttachmentName", url.get("name"));
        dynObj.set("fExtName", url.get("type"));
        dynObj.set("fAttachmentSize", url.get("size"));
        dynObj.set("FBillStatus", "A");

        dynObj.set("fCreateMen_Id", url.get("creator"));
        dynObj.set("fCreateTime", url.get("createdate"));
        dynObj.set("fModifyMen_Id", url.get("creator"));
        dynObj.set("fModifyTime", url.get("lastModified"));
        dynObj.set("fattachmentpanel", "attachmentpanelap");
        SaveServiceHelper.save(new DynamicObject[]{dynObj});
    }


    /**
     * Saves nothing and returns false unless the list is non-empty and a note record is given.
     * Each map must carry url and name, because toString is called on both.
     */
    public static boolean saveAttachmentDataForReport(List<Map<String, Object>> urls, DynamicObject noteInfo) {
        if (!CollectionUtils.isEmpty(urls) && noteInfo != null) {
            List<DynamicObject> list = new ArrayList<DynamicObject>(16);
            String tempurl;
            // 保存附件到文件服务器
            for (Map<String, Object> url : urls) {
                tempurl = url.get("url").toString();
                String tempName = url.get("name").toString();
                // Copies the temp upload to the file service under the note record's id; both the
                // attachment row and the bos_attachment record store the returned path.
                String urlstr = AttachmentServiceHelper.saveTempToFileService(tempurl, "bcm", "bcm_chknoteinfo", noteInfo.getLong("id"), tempName);
                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_chkattachment");
                dy.set("id", DB.genGlobalLongId());
                dy.set("noteinfo", noteInfo);
                dy.set("modifydate", TimeServiceHelper.now());
                dy.set("modifier", RequestContext.getOrCreate().getUserId());
                dy.set("name", url.get("name"));
                dy.set("size", url.get("size"));
                dy.set("uid", url.get("uid"));
                dy.set("url", urlstr);
                dy.set("type", url.get("type"));
                dy.set("description", url.get("description"));
                list.add(dy);
                saveAttachmentData(url, noteInfo, urlstr);

            }
            // The note record is saved before the rows that reference it, so a record newly built
            // by getCHKNoteInfo exists by the time its attachments are saved.
            SaveServiceHelper.save(new DynamicObject[]{noteInfo});
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            return true;
        }
        return false;

    }


}
