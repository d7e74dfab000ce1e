package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * J7-01, the rule import: BizRuleImportService reading a rule file (example/J7-bizrules.kdrle, or a file the rule list
 * exported) into model M1 of example/J7.json, as the import form hands it the model, the user and the uploaded file.
 */
class J7BizRuleImportTest {

    private static String importFile(String type, String file) throws Exception {
        return StartJobsTest.startOn("example/J7.json", "service",
                "kd.fi.bcm.formplugin.computing.BizRuleImportService(\"" + type + "\")", "importBizRule",
                "[{\"@view\":\"bcm_bizruleimport\",\"modelId\":1,\"modelNum\":\"M1\",\"userId\":1},{\"@upload\":\"" + file + "\"}]");
    }

    @Test
    void updateImportReplacesTheFilesRulesAndWritesTheConfiguredLogicsScripts() throws Exception {
        // the rule list opens the import form with the model and the user; the import (null: no error) on that form's view
        String out = StartJobsTest.startOn("example/J7.json", StartJobsTest.run("J7-01", 3));
        assertTrue(out.contains("\"formId\":\"bcm_bizruleimport\",\"showType\":\"Modal\",\"params\":{\"modelId\":1,\"modelNum\":\"M1\",\"userId\":1}"), out);
        assertTrue(out.contains("hideinvalidrule=falsenullstore:"), out);
        // R02 is replaced under its id (its old process row goes, the file's comes), the deleted R03 goes as well
        assertTrue(out.contains("store:deletebcm_bizrulealloprocess80112"), out);
        assertTrue(out.contains("store:deletebcm_bizruleentity80102"), out);
        assertTrue(out.contains("{\"id\":80101,\"number\":\"R02\",\"name\":\"RoundaccountBS\",\"debug\":\"round(v('Account.BS'),0)"), out);
        assertTrue(out.contains("\"execsort\":\"2\",\"bizrule\":80101,\"dimension\":80020,\"member\":80024"), out);
        // C01 (disabled, configured) on IRpt and RAdj, allocated to T10 on open and save and to T11 on save
        assertTrue(out.contains("\"execsort\":\"3\",\"bizrule\":5000000402,\"dimension\":80020,\"member\":80022"), out);
        assertTrue(out.contains("\"execsort\":\"1\",\"bizrule\":5000000402,\"dimension\":80020,\"member\":80024"), out);
        assertTrue(out.contains("\"template\":80200,\"bizrule\":5000000402,\"execwhensave\":true,\"execwhenopen\":true"), out);
        assertTrue(out.contains("\"template\":80201,\"bizrule\":5000000402,\"execwhensave\":true,\"execwhenopen\":false"), out);
        assertTrue(out.contains("\"type\":\"2\",\"status\":\"2\""), out);
        // the logics keep their condition and scope texts (as the export reads them) and get their scripts
        assertTrue(out.contains("\"logic_condition\":\"bcm_entitymembertree|1|3|A,B|1;a|bcm_fymembertree|1|2|FY2023|1\""), out);
        assertTrue(out.contains("\"logic_scope\":\"Account|BS@90|A02|"), out);
        assertTrue(out.contains("fix(\\\"Account.BS.Base,!Account.A02\\\",function(){\\nif([\\\"A\\\",\\\"B\\\"].indexOf(member(\\\"Entity\\\"))>=0"
                + "&&member(\\\"Year\\\")!=\\\"FY2023\\\"){\\nruns(function(){\\nv(\\\"Account.BS\\\")=round(v(\\\"Account.BS\\\",\\\"Year.PY\\\"),2)"
                + "\\n},true);\\n}\\n});"), out);
        assertTrue(out.contains("fix(\\\"Entity.A.Child\\\",function(){\\ncopy([\\\"Scenario.BUD\\\",\\\"Year.FY2023\\\"],false);\\n});"), out);
        assertTrue(out.contains("fix(\\\"Account.CF\\\",function(){\\nif(member(\\\"Entity\\\")==\\\"A\\\"){\\nclear(true);\\n}\\n});"), out);
        // three logics: the rule's script is wrapped in a batch
        assertTrue(out.contains("\"content\":\"beginBatch();\\r\\n/**\\n*配置规则编码C01"), out);
        assertTrue(out.contains("\\r\\nendBatch();\",\"deletestatus\""), out);
    }

    @Test
    void exportWritesALogicNameWithQuotesAndABackslashAsJsonTextThatTheImportReadsBack() throws Exception {
        // C02's logic L1 is named Cash "CF" \ net
        String out = StartJobsTest.startOn("example/J7.json", StartJobsTest.run("J7-01", 5));
        java.util.regex.Matcher url = java.util.regex.Pattern.compile("clientactiondownload:\"(tempfile[^\"]+)\"").matcher(out);
        assertTrue(url.find() && out.contains("\"opdescription\":\"业务规则引出成功。\""), out);
        java.nio.file.Path file = java.nio.file.Files.createTempFile("J7-export", ".kdrle");
        file.toFile().deleteOnExit();
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1))) {
            java.nio.file.Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        String text = java.nio.file.Files.readString(file);
        assertTrue(text.contains("\"LogicName\":\"Cash \\\"CF\\\" \\\\ net\""), text);
        String imported = importFile("1", file.toString());
        assertTrue(imported.startsWith("null") && imported.contains("\"logic_number\":\"L1\",\"logic_name\":\"Cash\\\"CF\\\"\\\\net\""), imported);
    }

    @Test
    void aBadCodeStopsTheWholeImportAndNewModeKeepsTheRulesItKnows() throws Exception {
        String refused = importFile("2", "example/J7-bizrules-badcode.kdrle");
        assertTrue(refused.startsWith("\"规则导入失败异常：业务规则编码“R-04”只能包含数字、字母和下划线。"), refused);
        // R02, valid and before R-04 in the file, is not saved either; nothing is deleted
        assertFalse(refused.contains("store:insert") || refused.contains("store:delete"), refused);
        assertTrue(refused.contains("\"number\":\"R02\",\"name\":\"RoundaccountBS\",\"debug\":\"round(v('Account.BS'),2)\""), refused);

        String added = importFile("1", "example/J7-bizrules.kdrle");
        assertTrue(added.startsWith("null"), added);
        // R02 exists, so the new-rules mode leaves it (and its process row) as it is and adds C01 alone
        assertFalse(added.contains("store:deletebcm_bizrulealloprocess"), added);
        assertTrue(added.contains("\"number\":\"R02\",\"name\":\"RoundaccountBS\",\"debug\":\"round(v('Account.BS'),2)\""), added);
        assertEquals(1, added.split("store:insertbcm_bizruleentityconfig").length - 1, added);
        assertTrue(added.contains("store:insertbcm_bizruleentityconfig{\"id\":5000000402,\"number\":\"C01\""), added);
    }
}
