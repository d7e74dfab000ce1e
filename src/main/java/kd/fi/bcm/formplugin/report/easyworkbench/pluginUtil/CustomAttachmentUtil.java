/*
 * Converts an attachment record into a string-keyed map that serves as one display row, and
 * defines field-name constants for attachment entry entities. Each row carries id, fileName,
 * fileType, cellAtt, uploader and uploadDate values read from the record.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.pluginUtil;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件工具类
 */
public class CustomAttachmentUtil {



    public static final String DIMENSIONSTR = "dimensionstr";
    public static final String ATTENTRYENTITY_ATTNAME = "attname";

    public static final String ATTENTRYENTITY_ATTUID = "uid";

    public static final String ATTENTRYENTITY_ATTTYPE = "atttype";//文件格式

    public static final String ATTENTRYENTITY_CELLATT = "cellatt";

    public static final String ATTENTRYENTITY_UPLOADUSER = "uploaduser";

    public static final String ATTENTRYENTITY_UPLOADTIME = "uploadtime";


    /**
     * Reads uid, name, type, modifier.name and modifydate from the record. cellAtt becomes a
     * one-element list when cellMsg is non-empty; for a null or empty cellMsg it is null.
     */
    public static Map<String, Object> getAttachmentRow(DynamicObject attachment, String cellMsg, String message) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("id", attachment.getString("uid"));
        map.put("fileName", attachment.getString("name"));
        map.put("fileType", attachment.getString("type"));
        map.put("cellAtt", StringUtils.isNotEmpty(cellMsg) ? Lists.newArrayList(cellMsg): null);
        map.put("uploader",attachment.getString("modifier.name"));
        // Formats the modify date to the second on a 24-hour clock. A new formatter is created on
        // each call.
        SimpleDateFormat formate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        map.put("uploadDate",formate.format(attachment.getDate("modifydate")));

        return map;
    }
}
