// Stand-in for the maker's EPM data management service (cloud epm, app epdm, service EtlTaskMsService) that the report
// page's trace calls through DispatchServiceHelper: no ETL task of that product loads data into this store, so it
// traces no cell to an EPM data form.
package kd.epm.epdm.business.mservice;

import java.util.Map;

import kd.bos.report.ReportShowParameter;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

public class EtlTaskMsService {

    /** The EPM data form tracing the members' data to the ETL task that loaded it: none here (no data). */
    public EPDMDataResponse<ReportShowParameter> buildEPMDataTraceForm(Map<String, String> memberMap, String app, long modelId,
            long extModelId) {
        EPDMDataResponse<ReportShowParameter> response = new EPDMDataResponse<>();
        response.setSuccess(true);
        return response;
    }
}
