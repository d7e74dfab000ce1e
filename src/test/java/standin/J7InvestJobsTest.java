package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Investment jobs of area J7 (J7-17 relation search, J7-20 elimination paper list) run through the start on example/J7.json. */
class J7InvestJobsTest {

    private static final String DATA = "example/J7.json";

    // J7-17
    @Test
    void relationSearchShowsEachRelationTypeInThePanelOfItsNumberAndDerivesTheMinorityRatio() throws Exception {
        String out = StartJobsTest.startOn(DATA, "form", "bcm_invrelation_search", "kd.fi.bcm.formplugin.invest.InvRelationSearchPlugin",
                "--app", "cm", "--param", "KEY_MODEL_ID=1", "row:entryentity2=0", "set:confirmscale2[0]=70", "item:btn_save");
        // the model's enabled relation types 1 and 2 name and show panels advconap1 and advconap2
        assertTrue(out.contains("controladvconap1:{\"text\":{\"zh_CN\":\"Indirect\"}}[bcm_invrelation_search]show:advconap1"), out);
        assertTrue(out.contains("controladvconap2:{\"text\":{\"zh_CN\":\"Direct\"}}[bcm_invrelation_search]show:advconap2"), out);
        // org A's relations go to the entries of their types: the indirect one with its three ratios, the direct one with its flags
        assertTrue(out.contains("entryentity1:1rows[0]{\"id\":0,\"seq\":1,\"equvscale1\":60,\"confirmscale1\":60,\"minconfirmscale1\":40,"), out);
        assertTrue(out.contains("\"isusedinvrule2\":true,\"isconfirmed2\":true,\"invrelation2\":89520,\"shareholder2\":3000000101,\"investeecompany2\":103"), out);
        // a confirmed 70 % leaves the minority 30 %; A's closed data period refuses the save
        assertTrue(out.contains("\"confirmscale2\":70,\"minconfirmscale2\":30,"), out);
        assertTrue(out.contains("==item:btn_save[bcm_invrelation_search]tip:当前组织数据期间已关闭或未开启，无法进行操作。"), out);
        assertFalse(out.contains("store:updatebcm_invrelation") || out.contains("store:insertbcm_invrelation"), out);
    }

    // J7-20
    @Test
    void paperListGeneratesTheMissingPapersAndDeletesAPaperWithItsEntries() throws Exception {
        String out = StartJobsTest.startOn(DATA, "form", "bcm_invlimsheetlist", "kd.fi.bcm.formplugin.invest.sheet.InvelimSheetListPlugin",
                "--app", "cm", "--param", "KEY_MODEL_ID=1", "item:btn_generatepaper",
                "return:generatePaper={\"orgrangeradio\":\"2\",\"generateradio\":\"1\"}", "select:89510", "item:btn_delete",
                "confirm:delete_confirm=yes");
        // A has IS01 already, A1 and D have neither template's paper
        assertTrue(out.contains("feedback:{\"success\":true,\"message\":{\"3000000101\":\"生成底稿1个。\",\"103\":\"生成底稿2个。\",\"80831\":\"生成底稿2个。\"}}"), out);
        assertTrue(out.contains("\"number\":\"IS02\",\"name\":\"Investmentincome\",\"model\":1,\"entity\":3000000101,\"template\":89501"), out);
        assertFalse(out.contains("\"entity\":3000000101,\"template\":89500"), out);
        // deleting A's IS01 takes its entry and the entry's row along, and logs the deletion
        assertTrue(out.contains("success:成功删除1个调整抵销底稿，1个调整抵销分录。"), out);
        assertTrue(out.contains("store:deletebcm_rptadjustdata89512store:deletebcm_rptadjust89511store:deletebcm_invlimsheetentity89510"), out);
        assertTrue(out.contains("\"operation\":\"1\",\"opname\":\"列表删除\",\"content\":\"底稿IS01，分录1个\""), out);
        // calculating A's IS01: the lines of T03 (linked by the relation A->A1) in A1's context, one failing in the engine;
        // the entry made from the paper's content replaces ADJ-IS01
        out = StartJobsTest.startOn(DATA, "form", "bcm_invlimsheetlist", "kd.fi.bcm.formplugin.invest.sheet.InvelimSheetListPlugin",
                "--app", "cm", "--param", "KEY_MODEL_ID=1", "select:89510", "item:btn_recalculatepaper", "item:btn_generate");
        assertTrue(out.contains("message:存在部分底稿执行失败，请查看具体详情。|执行取数：1个底稿完成。IS01A->A1T03V(\"Account.A07\")*0.8=128.0(A07借)"
                + "IS01A->A1T03V(\"Account.A07\")*0.8=128.0(A08贷)89510:IS01A->A1T03excrate(\"USD\",\"CNY\")*V(\"Account.A07\"):"
                + "thestand-informulaengineholdsnoruleforexcrate"), out);
        assertTrue(out.contains("store:deletebcm_rptadjustdata89512store:deletebcm_rptadjust89511"), out);
        assertTrue(out.contains("\"sourcetype\":6,") && out.contains("\"entity\":3000000101,\"belongorg\":3000000101,\"invsheet\":89510"), out);
        assertTrue(out.contains("\"debit\":128.0,\"credit\":0,") && out.contains("\"entity\":3000000101,\"account\":1516,\"process\":80029}"), out);
        assertTrue(out.contains("\"debit\":0,\"credit\":128.0,") && out.contains("\"entity\":3000000101,\"account\":1517,\"process\":80029}"), out);
    }

    // J7-20: a relation saved by the relation page (its links in effecttemp, invelimtemplate cleared) feeds the paper's calculation
    @Test
    void aRelationSavedByTheRelationPageLinksItsTemplateToThePapersCalculation() throws Exception {
        String saved = StartJobsTest.startOn(DATA, "form", "bcm_invrelation_search", "kd.fi.bcm.formplugin.invest.InvRelationSearchPlugin",
                "--app", "cm", "--param", "KEY_MODEL_ID=1", "--stored", OPEN_A, "--stored", INDEPENDENT_A, "row:entryentity2=0",
                "set:confirmscale2[0]=70", "item:btn_save");
        assertTrue(saved.contains("\"linktemptxt2\":\"Equityoffsetlines\",\"linktempid2\":\"80702\""), saved);
        String relation = saved.substring(saved.indexOf("store:insertbcm_invrelation{\"id\":5000000403,") + "store:insertbcm_invrelation".length());
        relation = relation.substring(0, relation.indexOf("store:"));
        assertTrue(relation.contains("\"invelimtemplate\":[],\"effecttemp\":[{") && relation.contains("\"temp\":80702}]"), relation);
        String out = StartJobsTest.startOn(DATA, "form", "bcm_invlimsheetlist", "kd.fi.bcm.formplugin.invest.sheet.InvelimSheetListPlugin",
                "--app", "cm", "--param", "KEY_MODEL_ID=1", "--stored", "bcm_invrelation=" + relation, "--stored", "bcm_invrelation={\"id\":89520,"
                        + "\"model\":1,\"scenario\":5000000201,\"year\":3000000300,\"period\":5000000401,\"orgunit\":3000000101,\"shareholder\":3000000101,\"investeecompany\":103,"
                        + "\"isdelete\":true}", "select:89510", "item:btn_recalculatepaper");
        assertTrue(out.contains("IS01A->A1T03V(\"Account.A07\")*0.8=128.0(A07借)IS01A->A1T03V(\"Account.A07\")*0.8=128.0(A08贷)"), out);
        assertFalse(out.contains("未生成分录"), out);
    }

    // J7-20: A's IS01, opened from the list on the paper page, edited and saved; the next start's list reads the saved value
    @Test
    void aPaperEditedAndSavedOnThePaperPageGivesTheListsEntryTheEditedValue() throws Exception {
        String out = StartJobsTest.startOn(DATA, StartJobsTest.run("J7-20", 5));
        assertTrue(out.contains("openform:{\"formId\":\"bcm_invlimsheet\""), out);
        assertTrue(out.contains("[bcm_invlimsheet]success:权益底稿保存成功。"), out);
        String entry = out.substring(out.indexOf("store:insertbcm_rptadjust{"));
        assertTrue(entry.contains("\"debit\":150,\"credit\":0,") && entry.contains("\"entity\":3000000101,\"account\":1516,\"process\":80029}"), entry);
        assertTrue(entry.contains("\"debit\":0,\"credit\":128.0,") && entry.contains("\"entity\":3000000101,\"account\":1517,\"process\":80029}"), entry);
    }

    private static final String OPEN_A = "bcm_periodmanageentity={\"id\":80030,\"model\":1,\"scenario\":5000000201,\"year\":3000000300,\"period\":5000000401,"
            + "\"orgnumber\":\"A\",\"datastatus\":\"A\",\"entrystatus\":\"B\",\"checkstatus\":\"B\",\"executeaction\":\"B\"}";

    private static final String INDEPENDENT_A = "bcm_entitymembertree={\"id\":3000000101,\"model\":1,\"dimension\":11,\"number\":\"A\",\"name\":\"OrgA\","
            + "\"parent\":100,\"isleaf\":false,\"level\":2,\"dseq\":2,\"longnumber\":\"Entity!A\",\"isexchangerate\":false,\"cslscheme\":80001,"
            + "\"isindependentorg\":true}";

    // J7-18: the share relation export of the selected investee B: the workbook the list downloads (the stand-in export
    // writes the stored values of each field)
    @Test
    void theShareRelationExportWritesTheRelationsOfTheSelectedOrg() throws Exception {
        String out = StartJobsTest.startOn(DATA, "form", "bcm_invsharerelalist", "kd.fi.bcm.formplugin.invest.InvShareRelaListPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "set:scenario=5000000201", "set:year=3000000300", "set:period=5000000401", "tree:tree_org=102", "item:btn_export");
        java.util.regex.Matcher url = java.util.regex.Pattern.compile("download:(tempfile/download\\.do\\?[^\\[=]*=[^&]*&id=tempfile-[0-9a-f-]+)").matcher(out);
        assertTrue(url.find(), out);
        assertTrue(out.contains("\"opname\":\"导出\",\"opdescription\":\"导出成功\""), out);
        StringBuilder lines = new StringBuilder();
        try (org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(
                kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1)))) {
            for (org.apache.poi.ss.usermodel.Row row : book.getSheetAt(0)) {
                row.forEach(c -> lines.append(c.toString()).append('|'));
                lines.append('\n');
            }
        }
        // B's relations in force at the end of FY2024/M01 (80820's 60 % superseded by 80822's 70 %; C's relation not B's)
        assertTrue(lines.toString().contains("|5824||20|102|20|") && lines.toString().contains("|80821|"), lines.toString());
        assertTrue(lines.toString().contains("|5823||10|102|70|") && lines.toString().contains("|80822|"), lines.toString());
        assertFalse(lines.toString().contains("|80820|") || lines.toString().contains("|80823|"), lines.toString());
    }

    private static String importShareRelations(String file) throws Exception {
        return StartJobsTest.startOn(DATA, "form", "bcm_batch_bos_importing", "kd.bos.form.plugin.impt.ImportingPlugin", "--app", "cm",
                "--parent-form", "bcm_invsharerelalist", "--parent-cache", "KEY_MODEL_ID=1", "--parent-cache", "isroot=true",
                "--parent-value", "sharecase=80800", "--params", "{\"BillFormId\":\"bcm_invsharerela\",\"ImportPlugin\":"
                        + "\"kd.fi.bcm.formplugin.invest.InvShareRelaImportNewPlugin\",\"Url\":\"example/" + file + "\",\"Type\":\"new\","
                        + "\"ServiceAppId\":\"cm\"}");
    }

    // J7-18: imported share relations get their change against the holder's earlier stake; a bad row refuses the whole file
    @Test
    void theShareRelationImportSavesTheChangeAgainstTheEarlierStakeAndABadRowRefusesTheFile() throws Exception {
        String out = importShareRelations("J7-sharerela.xlsx");
        assertTrue(out.contains("import:1rows,0failed"), out);
        assertTrue(out.contains("store:insertbcm_invsharerela{\"id\":5000000402,\"investdate\":\"2024-01-2500:00:00\",\"sharescale\":5,"
                + "\"changescale\":-15,\"investamount\":50,"), out);
        assertTrue(out.contains("\"shareholder\":5824,\"investeecompany\":102,\"sharecase\":80800,\"invchangetype\":80812,"), out);
        String bad = importShareRelations("J7-sharerela-bad.xlsx");
        assertTrue(bad.contains("row2:投资单位为内部组织，币种应为[USD]，而导入的币种是[CNY]。") && bad.contains("row2:被投资单位和投资单位不能相同。"), bad);
        assertTrue(bad.contains("import:1rows,1failed"), bad);
        assertFalse(bad.contains("store:"), bad);
    }

    // J7-18: the equity change import saves a change on an offset account in the investee's currency and refuses another account
    @Test
    void theEquityChangeImportSavesAChangeOnAnOffsetAccountAndRefusesAnother() throws Exception {
        String out = StartJobsTest.startOn(DATA, "form", "bcm_batch_bos_importing", "kd.bos.form.plugin.impt.ImportingPlugin", "--app", "cm",
                "--params", "{\"BillFormId\":\"bcm_invchangeentry\",\"ImportPlugin\":\"kd.fi.bcm.formplugin.invest.InvChangeAcctImportPlugin\","
                        + "\"Url\":\"example/J7-invchange.xlsx\",\"Type\":\"new\",\"ServiceAppId\":\"cm\"}");
        assertTrue(out.contains("row3:请确认权益科目是否正确。") && out.contains("import:2rows,1failed"), out);
        assertTrue(out.contains("store:insertbcm_invchangeacct{\"id\":5000000402,\"account\":1515,\"model\":1}"), out);
        assertTrue(out.contains("store:insertbcm_invchangeentry{\"id\":5000000403,\"model\":1,\"investeecompany\":102,\"invcompanycurrency\":1602,"
                + "\"changedate\":\"2024-01-1500:00:00\",\"changeamount\":\"100\",\"account\":1515,"), out);
        assertTrue(out.contains("\"opdescription\":\"BOrgB导入成功\""), out);
    }
}
