/*
 * Looks up one client package of the Excel add-in in bcm_epmclient_info by version and copies its
 * version, remark and attachment url into an EpmClientVersion.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.excel.dto.EpmClientVersion;

/**
 * The Excel add-in's client packages (bcm_epmclient_info).
 */
public class ExcelVersionAction {

    private ExcelVersionAction() {
    }

    /**
     * The package of the version the add-in asks for (param "version"); null when there is none.
     */
    public static EpmClientVersion getEpmClientPackageInfoByVersion(Map<String, Object> param) {
        // A null param map is handled like a missing version, so both return null without a query.
        Object version = param == null ? null : param.get("version");
        if (version == null) {
            return null;
        }
        // The attachment's url is selected under the alias url, the name the getString call below
        // reads it by, and the version is matched as text.
        DynamicObject row = QueryServiceHelper.queryOne("bcm_epmclient_info", "version,remark,attach.fbasedataid.url url",
                new QFilter[]{new QFilter("version", "=", version.toString())});
        if (row == null) {
            return null;
        }
        EpmClientVersion result = new EpmClientVersion();
        result.setVersion(row.getString("version"));
        result.setRemark(row.getString("remark"));
        result.setUrl(row.getString("url"));
        return result;
    }
}
