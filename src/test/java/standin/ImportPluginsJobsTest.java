/*
 * Runs two Excel imports through the platform ImportingPlugin via StartJobsTest.startOn, each on
 * its own example data, and checks the row-level messages, failure counts and store writes. The
 * data permission test first checks that the main page's import button names DataAuthMainImport as
 * the import plugin.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.StartJobsTest.startOn;

import org.junit.jupiter.api.Test;

/** The import plugins of the data permission list (J1-20) and of the template distribution (J6-05). */
class ImportPluginsJobsTest {

    @Test
    void dataPermissionImportAddsANewUserClassPairAndRefusesAStoredPairAndAnUnknownUser() throws Exception {
        String page = startOn("example/J1.json", "form", "bcm_auth", "kd.fi.bcm.formplugin.permissionclass.DataAuthMainPagePlugin",
                "--app", "cm", "set:model=1", "item:bar_import");
        assertTrue(page.contains("\"ClassName\":\"kd.fi.bcm.formplugin.permissionclass.DataAuthMainImport\""), page);
        String out = startOn("example/J1.json", "form", "bcm_batch_bos_importing", "kd.bos.form.plugin.impt.ImportingPlugin", "--app", "cm",
                "--params", "{\"BillFormId\":\"bcm_auth_import\",\"ImportPlugin\":\"kd.fi.bcm.formplugin.permissionclass.DataAuthMainImport\","
                        + "\"Url\":\"example/J1-dataauth.xlsx\",\"Type\":\"new\",\"KEY_MODEL_ID\":1,\"ServiceAppId\":\"cm\"}");
        // Of three rows, row 3 is an existing pair and row 4 names an unknown user, leaving one
        // new user-class pair for User2.
        assertTrue(out.contains("row4:用户或用户组“nobody”不存在。") && out.contains("row3:数据已存在。")
                && out.contains("import:3rows,2failed"), out);
        assertTrue(out.contains("\"usertype\":\"bos_user\",\"username\":\"User2\",\"data_auth\":\"1\"")
                && out.contains("\"users\":2,\"authclass\":7972,\"model\":1}"), out);
        assertFalse(out.contains("updatebcm_auth_info"), out);
    }

    @Test
    void distributionImportSkipsAStoredDistributionAndCopiesANewOneToTheTemplatesOtherVersion() throws Exception {
        String out = startOn("example/J6.json", "form", "bcm_batch_bos_importing", "kd.bos.form.plugin.impt.ImportingPlugin", "--app", "cm",
                "--params", "{\"BillFormId\":\"bcm_distributionentity\",\"ImportPlugin\":\"kd.fi.bcm.formplugin.template.DistributionImport\","
                        + "\"Url\":\"example/J6-distribution.xlsx\",\"Type\":\"new\",\"BcmModelId\":1,\"ServiceAppId\":\"cm\"}");
        assertTrue(out.contains("row4:组织“ZZ”不存在。") && out.contains("import:3rows,1failed"), out);
        // T01 to B, on both versions of T01; T02 to A is stored already
        assertTrue(out.contains("\"template\":3000000059600,\"entity\":3000000102,\"model\":1}")
                && out.contains("\"entity\":3000000102,\"template\":3000000059630,\"model\":1}"), out);
        // Passing -1 to split keeps trailing empty pieces, so a length of 3 means exactly two
        // inserts, one for each version of T01.
        assertTrue(out.split("insertbcm_distributionentity", -1).length == 3, out);
    }
}
