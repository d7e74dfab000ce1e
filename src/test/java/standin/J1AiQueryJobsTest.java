package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job J1-16's model list (the AI data query service through the model web controller) run through the start on example/J1.json. */
class J1AiQueryJobsTest {

    private static final String DATA = "example/J1.json";

    private static String modelList(String params) throws Exception {
        return StartJobsTest.startOn(DATA, "service", "kd.fi.bcm.api.report.CmAiDataQueryService", "queryModelList", params);
    }

    @Test
    void modelListGivesTheUsersModelsOrAllWithoutParametersAndRefusesAnUnknownApp() throws Exception {
        // user 1 administers M1 and holds grants on M2 and M3; the audited CM model AIM is not the user's
        String mine = modelList("[{\"appNum\":\"cm\"}]");
        assertTrue(mine.contains("[{\"modelId\":1,\"number\":\"M1\",\"name\":\"Model1\",\"showNumber\":\"M1\",\"nameMap\":{\"zh_CN\":\"Model1\"}},"
                + "{\"modelId\":8890,\"number\":\"M2\""), mine);
        assertTrue(mine.contains("{\"modelId\":8896,\"number\":\"M3\""), mine);
        assertFalse(mine.contains("\"AIM\""), mine);

        // no parameters: no permission check
        String all = modelList("[null]");
        assertTrue(all.contains("[{\"modelId\":5601,\"number\":\"AIM\",\"name\":\"AIrules\",\"showNumber\":\"chat_rule\""), all);

        Exception refused = assertThrows(Exception.class, () -> modelList("[{\"appNum\":\"cn\",\"checkPerm\":\"1\"}]"));
        Throwable cause = refused;
        while (cause.getCause() != null && !String.valueOf(cause.getMessage()).contains("queryModelList error")) {
            cause = cause.getCause();
        }
        assertTrue(String.valueOf(cause.getMessage()).contains("queryModelList error: 400: 应用编码cn不存在。"), String.valueOf(cause));
    }
}
