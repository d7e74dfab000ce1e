package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.StartJobsTest.startOn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * J5-10, the dimension manager's "sync members" through the member-sync micro-service, run through the start on
 * example/J5.json (HW model 8 of type FIN, its enabled mapping set bringing the base currencies into Currency).
 */
class J5MemberSyncJobsTest {

    @Test
    void syncingCurrencyMakesAMemberOfEachAuditedBaseCurrencyOnceAndRefusesScenario() throws Exception {
        String out = startOn("example/J5.json", runLine().split(" "));
        // EUR and HKD come in as currency members under the root, each with its process member and modify log
        assertTrue(out.contains("insertbcm_currencymembertree{\"id\":3000000427,\"number\":\"EUR\",\"name\":\"Euro\",\"level\":2,"
                + "\"dseq\":3,\"isleaf\":true,\"longnumber\":\"Currency!EUR\",\"storagetype\":\"2\",\"model\":8,\"dimension\":9412,\"parent\":9421}"), out);
        assertTrue(out.contains("\"number\":\"HKD\",\"name\":\"HKdollar\",\"level\":2,\"dseq\":4,\"isleaf\":true,\"longnumber\":\"Currency!HKD\""), out);
        assertTrue(out.contains("insertbcm_processmembertree{\"id\":3000000428,\"number\":\"EUR\",\"name\":\"Euro\",\"level\":2,\"dseq\":2,"), out);
        assertTrue(out.contains("\"executerecord\":[{\"id\":3000000430,\"seq\":1,\"executestatus\":1,\"executemsg\":\"\""), out);
        assertTrue(out.contains("message:同步完成") && out.contains("\"opdescription\":\"同步成员成功\""), out);
        // JPY is not audited and stays out; the second sync adds no member again
        assertFalse(out.contains("\"number\":\"JPY\""), out);
        assertTrue(out.lastIndexOf("insertbcm_currencymembertree") == out.indexOf("insertbcm_currencymembertree{\"id\":3000000431"), out);
        // the service has no sync for Scenario
        assertTrue(out.contains("error:当前维度不支持该操作。"), out);
    }

    @Test
    void aDimensionWithoutAnEnabledMappingAnswersItsFailureInThePopup() throws Exception {
        String out = startOn("example/J5.json", "form", "bcm_dimensionmanager", "kd.fi.bcm.formplugin.dimension.DimensionDisplayList",
                "--app", "cm", "--param", "KEY_MODEL_ID=\"8\"", "tree:treeviewap=9414", "item:toolbarap:syncmember");
        // Account of a FIN model goes to addAccountMember, but no mapping set brings base data into it
        assertTrue(out.contains("\"params\":{\"info\":\"NoenabledbasedatamappingofdimensionAccount.\"}"), out);
        assertTrue(out.contains("\"opdescription\":\"同步成员部分失败。\"") && !out.contains("message:同步完成"), out);
    }

    private static String runLine() throws Exception {
        var lines = Files.readAllLines(Path.of("example/jobs/J5.txt"), StandardCharsets.UTF_8);
        int at = lines.indexOf("# J5-10 Sync the members of a dimension from the base data mapped to it (dimension manager \"sync members\", HW model)");
        return lines.get(at + 1).replace("'", "");
    }
}
