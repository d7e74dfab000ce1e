package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs of area J6 (templates, paper templates, working papers, analytics) run through the start on example/J6.json. */
class J6JobsTest {

    private static final String DATA = "example/J6.json";

    private static String start(String... args) throws Exception {
        return StartJobsTest.startOn(DATA, args);
    }

    @Test
    void everyScreenOfTheAreaOpens() throws Exception {
        BaseDataScreensTest.assertScreensOpen("src/test/resources/J6-screens.txt", DATA);
    }

    @Test
    void templateOrderPopupSavesTheNewSequenceOnEveryVersionAndRefusesAnEmptyModel() throws Exception {
        // the popup the list's btn_template_order opens, on the list's model
        String empty = start(run("J6-01", 1));
        assertTrue(empty.contains("[bcm_template_order_popup]tip:没有任何数据，不需要保存。"), empty);

        String out = start(run("J6-01", 2));
        assertTrue(out.contains("[bcm_template_order_popup]returntoparent:true"), out);
        // the disabled T03 is listed too; T01 shows once (its latest version) and both its versions get the sequence
        // only the sequence is set: number, name, status and sheet stay as stored
        assertTrue(out.contains("updatebcm_templateentity{\"id\":59620,\"model\":1,\"number\":\"T03\",\"name\":\"Cashflow\",\"group\":59620,"
                + "\"versionnumber\":1,\"templatecatalog\":59012,\"templatetype\":\"0\",\"status\":\"0\",\"sequence\":1,"), out);
        assertTrue(out.matches("(?s).*updatebcm_templateentity\\{\"id\":59610,[^}]*\"sequence\":2,.*"), out);
        assertTrue(out.contains("updatebcm_templateentity{\"id\":3000000059600,") && out.contains("\"status\":\"1\",\"templatetype\":\"0\","
                + "\"issavebydim\":true,\"sequence\":3,\"usage\":\"1\",\"areaentry\":[{\"id\":59605,"), out);
        assertTrue(out.matches("(?s).*updatebcm_templateentity\\{\"id\":3000000059630,\"model\":1,\"number\":\"T01\",\"name\":\"Balancesheet\",[^}]*\"sequence\":3,.*"), out);
        assertTrue(out.contains("\"opdescription\":\"报表模板排序保存成功\""), out);
    }

    @Test
    void templatePickedFromTheMultiExportPageBecomesItsReportRow() throws Exception {
        String out = start(run("J6-01", 11));
        assertTrue(out.contains("openform:{\"formId\":\"bcm_tempatetreef7\",\"showType\":\"Modal\",\"params\":{\"KEY_MODEL_ID\":1},\"callback\":\"reportnewentry\"}"), out);
        assertTrue(out.contains("[bcm_tempatetreef7]returntoparent:[{\"billNo\":\"T02\""), out);
        assertTrue(out.contains("==final[bcm_reportlistmultiexport]entryreportentry:1rows[0]{") && out.contains("\"report_number\":59610}"), out);
    }

    @Test
    void cycleTableTakesTheNextSiblingSequenceRefusesATakenNumberAndLocksTheScenarioOnceTemplatesAreAssigned() throws Exception {
        // added under the root of the list's cycle-table view, edited with btn_modify on cycle table 59701
        String out = start(run("J6-02", 2));
        assertTrue(out.contains("tip:“编码”已存在。[bcm_cycletable]operationsave:cancelled"), out);
        assertTrue(out.contains("[bcm_templatelist]templatecatalogfocus:3000000059632Quarter"), out);
        assertTrue(out.contains("insertbcm_cycletable{") && out.contains("\"number\":\"CT02\",\"name\":\"Quarter\"")
                && out.contains("\"sequence\":2,") && out.contains("\"model\":1,\"parent\":59700}"), out);

        String assigned = start(run("J6-02", 3));
        assertTrue(assigned.contains("[bcm_cycletable]disable:scenario"), assigned);
    }

    @Test
    void newTemplateVersionIsRefusedForATakenNumberAndAnEarlierDateThenClonedAndTheOpenPreviousVersionClosed() throws Exception {
        String out = start("form", "bcm_tplversion", "kd.fi.bcm.formplugin.template.version.TplVersionEditPlugin", "--app", "cm",
                "--param", "style=\"new\"", "--param", "group=3000000059600", "set:versionnum=V2.0", "item:btn_createandopen",
                "set:versionnum=V3.0", "set:effectivedate=2024-05-01", "item:btn_createandopen",
                "set:effectivedate=2024-08-01", "item:btn_createandopen");
        assertTrue(out.contains("error:当前版本已被创建，请检查。"), out);
        assertTrue(out.contains("error:生效日期必须晚于上一版本的生效/失效日期。"), out);
        assertTrue(out.contains("returntoparent:3000000059631"), out);
        assertTrue(out.contains("insertbcm_templateentity{\"id\":3000000059631,") && out.contains("\"versionnumber\":3.0,\"effectivedate\":\"2024-08-0100:00:00\""), out);
        assertTrue(out.matches("(?s).*updatebcm_templateentity\\{\"id\":3000000059630,[^}]*\"expiringdate\":\"2024-07-3100:00:00\".*"), out);
        // the distribution of the newest version goes with the clone
        assertTrue(out.contains("insertbcm_distributionentity{") && out.contains("\"template\":3000000059631,\"entity\":3000000101}"), out);
    }

    @Test
    void workPaperTemplatesAreEnabledOnlyOnceCopiedAsDisabledNewGroupsAndDeletedOnlyWhenDisabled() throws Exception {
        String out = start("form", "bcm_workpapertemplatelist", "kd.fi.bcm.formplugin.workingpaper.WorkPaperTemplateListPlugin", "--app", "cm",
                "--list", "bcm_templateentity", "item:btn_enable", "select:59650,59660", "item:btn_enable", "select:59650", "item:btn_copy");
        assertTrue(out.contains("error:请选择具体行。"), out);
        assertTrue(out.contains("：成功1条，失败1条。|工作底稿模板“W01Fixedassetspaper”已是启用状态。"), out);
        assertTrue(out.matches("(?s).*updatebcm_templateentity\\{\"id\":59660,[^}]*\"status\":\"1\".*"), out);
        assertTrue(out.contains("\"number\":\"W01copy\",\"name\":\"Fixedassetspapercopy\""), out);

        String delete = start("form", "bcm_workpapertemplatelist", "kd.fi.bcm.formplugin.workingpaper.WorkPaperTemplateListPlugin", "--app", "cm",
                "--list", "bcm_templateentity", "select:59650,59660", "item:btn_delete", "select:59660", "item:btn_delete",
                "confirm:deletetemplate=yes");
        assertTrue(delete.contains("tip:启用状态的工作底稿模板不允许被删除，只允许删除禁用状态的工作底稿。"), delete);
        assertTrue(delete.contains("store:deletebcm_templateentity59660"), delete);
        assertFalse(delete.contains("deletebcm_templateentity59650"), delete);
    }

    @Test
    void commitVersionSetStartsFromTheSetOfEveryTemplateAndSavesItsOwnCombination() throws Exception {
        String out = start(run("J6-13", 3));
        // the scenario row comes from the set of every template (59720), which stays as it is
        assertTrue(out.contains("[1]{\"id\":0,\"seq\":2,\"dimensiontype\":\"bcm_scenemembertree\",\"dimension\":12,\"membertype\":3000000201}"), out);
        assertTrue(out.contains("success:保存成功。"), out);
        assertTrue(out.contains("insertbcm_rptversionmembset{") && out.contains("\"template\":59610,\"iscover\":true,\"process\":\"ERpt\","
                + "\"combine\":\"{\\\"Scenario\\\":\\\"ACT\\\",\\\"Entity\\\":\\\"B\\\",\\\"Year\\\":\\\"FY2024\\\",\\\"InternalCompany\\\":\\\"C\\\"}\""), out);
        assertFalse(out.contains("updatebcm_rptversionmembset"), out);

        // switching to the Rpt set with an unsaved member asks first; "no" drops it, and the Rpt set is saved on its own
        String switched = start(run("J6-13", 4));
        assertTrue(switched.contains("confirmischange(YesNo):数据已经发生变化，是否保存当前设置？"), switched);
        assertFalse(switched.contains("\"process\":\"ERpt\""), switched);
        assertTrue(switched.contains("insertbcm_rptversionmembset{") && switched.contains("\"template\":59610,\"iscover\":false,\"process\":\"Rpt\","
                + "\"combine\":\"{\\\"Entity\\\":\\\"C\\\"}\""), switched);
    }

    @Test
    void ownTemplatesAreHandedToTheTickedOrgsAndShownWithThoseInheritedFromAboveLessTheTakenOut() throws Exception {
        // the page the my-template list's btn_individuationdis opens with its model and scheme
        String out = start(run("J6-14", 2));
        assertTrue(out.contains("tip:请先选择分配的组织。"), out);
        assertTrue(out.contains("insertbcm_individuation{") && out.contains("\"status\":\"0\",\"sourceorgid\":3000000101,\"tarorg\":\"B\",\"sourceorg\":\"A\""), out);
        assertTrue(out.contains("\"status\":\"0\",\"sourceorgid\":3000000101,\"tarorg\":\"C\",\"sourceorg\":\"A\""), out);
        // B inherits T03 from the root; C was taken out of it (status 1)
        assertTrue(out.contains("entryentryentity:3rows[0]{\"id\":0,\"seq\":1,\"org\":\"B\",\"sourceorg\":\"A1\",\"tempaltenumber\":\"T03\""), out);
        assertFalse(out.contains("\"org\":\"C\",\"sourceorg\":\"A1\""), out);

        String undo = start(run("J6-14", 3));
        assertTrue(undo.contains("tip:请先选中要反分配的数据行。"), undo);
        assertTrue(undo.contains("\"status\":\"1\",\"sourceorgid\":3000000103,\"tarorg\":\"B\",\"sourceorg\":\"A1\""), undo);
        assertTrue(undo.contains("success:反分配成功。"), undo);
    }

    @Test
    void anOrgsOwnSaveWritesItsOwnTemplateAndLeavesTheSharedTemplateAndTheOtherOrgs() throws Exception {
        // org C's designer, opened from C's my-template list on T02
        String out = start(run("J6-14", 4));
        assertTrue(out.contains("[bcm_mytemplatemulview]success:保存成功。"), out);
        java.util.regex.Matcher own = java.util.regex.Pattern.compile("updatebcm_orgrpttemplate\\{\"id\":59893,\"model\":1,\"template\":59610,\"org\":3000000104,\"isupdate\":\"0\",\"data\":\"([^\"]+)\"").matcher(out);
        assertTrue(own.find(), out);
        assertEquals("V(Account.A02)*3", kd.fi.bcm.spread.domain.view.JsonSerializerUtil.toSpreadManager(own.group(1)).getBook().getSheet(0).getCell(0, 1).getFormula());
        assertFalse(out.contains("store:updatebcm_templateentity") || out.contains("store:insertbcm_templateentity") || out.contains("store:deletebcm_templateentity")
                || out.contains("bcm_orgrpttemplate{\"id\":59890") || out.contains("bcm_orgrpttemplate59890"), out);
    }

    @Test
    void innerTradeOrderListsTheScenariosTemplateGroupsAndNumbersEveryVersion() throws Exception {
        String out = start("form", "bcm_intrtmpl_order", "kd.fi.bcm.formplugin.papertemplate.innertrade.IntrTmplOrderPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "KEY_SCENARIO_ID=3000000201", "click:btnok");
        // P02 is excepted from scenario ACT, E01 is an equity-elimination template
        assertTrue(out.contains("\"template_number_id\":\"59730,59731\""), out);
        assertFalse(out.contains("sign_59740") || out.contains("sign_59760"), out);
        assertTrue(out.matches("(?s).*updatebcm_papertemplate\\{\"id\":59750,[^}]*\"sequence\":1,.*"), out);
        assertTrue(out.contains("updatebcm_papertemplate{\"id\":59731,\"model\":1,\"number\":\"P01\",\"name\":\"Salesandpurchases\",\"group\":59730,"
                + "\"versionnumber\":2,\"sequence\":2,\"type\":\"2\",\"status\":\"1\"}"), out);
        assertTrue(out.contains("returntoparent:true"), out);
    }

    @Test
    void distributionNeedsTheOrgsBeforeTheListedTemplatesAreHandedOut() throws Exception {
        String out = start(run("J6-05"));
        assertTrue(out.contains("tip:请选择要分配的组织。"), out);
        // the org picker hands back Org B (an org member: no property id); T02 goes to it with range 10
        assertTrue(out.split("insertbcm_distributionentity", -1).length == 2, out);
        assertTrue(out.contains("success:分配成功。") && out.contains("\"opdescription\":\"“T02Incomestatement”，分配成功。\""), out);
        assertTrue(out.matches("(?s).*insertbcm_distributionentity\\{[^}]*\"memrangdecombo\":\"10\",\"entity\":3000000102,\"template\":59610,.*"), out);
    }

    @Test
    void distributionsOfTheTickedTemplatesAreListedAndOneIsUndone() throws Exception {
        String out = start(run("J6-05", 11));
        // T02's distributions (to A and C) on refresh, kept when T01 is ticked as well; A's is undone
        assertTrue(out.contains("item:toolbar_refresh[bcm_template_distribution]temcatalogtreenode:") && out.contains("billlistaprows:2[59880,59882]"), out);
        assertTrue(out.contains("check:temcatalogtree=3000000059600[bcm_template_distribution]billlistaprows:2[59880,59882]"), out);
        assertTrue(out.contains("billlistaprows:1[59882]"), out);
        assertTrue(out.contains("success:反分配完成。") && out.contains("deletebcm_distributionentity59880"), out);
        assertTrue(out.contains("\"opname\":\"反分配\",\"opdescription\":\"“T02Incomestatement”，反分配成功。\""), out);
    }

    @Test
    void versionListOfTheTemplateListMakesANewVersionForTheListToOpenAndEditsTheVersionOfARow() throws Exception {
        String made = start(run("J6-04", 5));
        assertTrue(made.contains("==item:btn_version[bcm_templatelist]tip:请选择“模板”。"), made);
        assertTrue(made.contains("[bcm_tplversionlist]openform:{\"formId\":\"bcm_tplversion\",\"showType\":\"Modal\",\"params\":{\"style\":\"new\",\"group\":3000000059600}"), made);
        // the editor's new id goes back through the list to the template list, which opens it and tells of it
        assertTrue(made.contains("[bcm_tplversionlist]returntoparent:3000000059632"), made);
        assertTrue(made.contains("\"caption\":\"编辑模板-BalancesheetV3.0\"") && made.contains("[bcm_templatelist]success:新增好了"), made);
        assertTrue(made.contains("[bcm_tplversion]fields:id=0,versionnum=\"V3.0\",effectivedate=\"2024-08-0100:00:00\""), made);

        String edited = start(run("J6-04", 6));
        assertTrue(edited.contains("\"params\":{\"pkId\":3000000059630},\"callback\":\"bcm_tplversion\"}"), edited);
        assertTrue(edited.contains("[bcm_tplversionlist]success:修改成功。"), edited);
        assertTrue(edited.contains("[bcm_tplversion]fields:id=0,versionnum=\"V2.0\",effectivedate=\"2024-07-1500:00:00\",versiondescription=\"Mid-yearlayout\""), edited);

        // T02's V1 has report records, dated by their periods' end month and day
        String records = start(run("J6-04", 7));
        assertTrue(records.contains("\"params\":{\"pkId\":59610},") && records.contains("[bcm_tplversionlist]success:修改成功。"), records);
        assertTrue(records.contains("[bcm_tplversion]fields:id=0,versionnum=\"V1.0\",effectivedate=\"2023-12-0100:00:00\",versiondescription=\"Restated\""), records);

        // a date inside V1's report months (ordered by the periods' dseq) is refused, for V1 and for a new V2
        String inside = start(run("J6-04", 8));
        assertTrue(inside.contains("[bcm_tplversion]error:生效日期必须早于当前版本存在报表编制记录的最早财年期间最后一天：2024-1-31。"), inside);
        assertTrue(inside.contains("[bcm_tplversion]error:生效日期必须晚于上一版本存在报表编制记录的最晚财年期间：2024-2-29。"), inside);
        assertFalse(inside.contains("bcm_templateentity{"), inside);
    }

    @Test
    void aRepeatedDistributionOfTheTemplateToTheOrgSavesNothing() throws Exception {
        String out = start(run("J6-05", 4));
        // the second hand-out finds the row the first saved (template, org and member range alike) and saves no second row;
        // the model, handed over as the text of its id, is stored as the reference to the model row
        assertTrue(out.contains("\"memrangdecombo\":\"10\",\"entity\":3000000102,\"template\":59610,\"model\":1,"), out);
        assertEquals(2, out.split("insertbcm_distributionentity", -1).length, out);
        assertEquals(2, out.split("success:分配成功。", -1).length, out);
    }

    @Test
    void zeroRowColumnDialogListsTheAreasColumnsOrRowsAndReturnsTheTickedIndexes() throws Exception {
        String cols = start("form", "bcm_floatareazerorcset", "kd.fi.bcm.formplugin.template.FloatAreaZeroRCSetPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "isRowFloat=\"0\"", "--param", "range=\"B2:D5\"", "--param", "lastset=[]",
                "row:rcentry=1", "click:btn_confirm");
        assertTrue(cols.contains("[0]{\"id\":0,\"seq\":1,\"rowseq\":\"\",\"colseq\":\"B列\",\"rcindex\":1}"), cols);
        assertTrue(cols.contains("returntoparent:[2]"), cols);

        String rows = start("form", "bcm_floatareazerorcset", "kd.fi.bcm.formplugin.template.FloatAreaZeroRCSetPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "isRowFloat=\"1\"", "--param", "range=\"B2:D5\"", "--param", "lastset=[]",
                "row:rcentry=0,3", "click:btn_confirm");
        assertTrue(rows.contains("entryrcentry:4rows") && rows.contains("\"rowseq\":\"4行\""), rows);
        assertTrue(rows.contains("returntoparent:[1,4]"), rows);
    }

    @Test
    void measurePickerRefusesAnEmptyChoiceKeepsOnlyKnownPreselectionsAndReturnsTheTickedNumbers() throws Exception {
        String none = start("form", "bcm_measureselect", "kd.fi.bcm.formplugin.template.analytemplate.MeasureSelectPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "measure=[{\"number\":\"fmoney\",\"name\":\"Amount\"}]", "--param", "selectedmeasure=[]",
                "click:btn_ok");
        assertTrue(none.contains("tip:请选择度量字段。"), none);

        String out = start("form", "bcm_measureselect", "kd.fi.bcm.formplugin.template.analytemplate.MeasureSelectPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "measure=[{\"number\":\"fmoney\",\"name\":\"Amount\"},{\"number\":\"fqty\",\"name\":\"Quantity\"},"
                + "{\"number\":\"frate\",\"name\":\"Rate\"}]", "--param", "selectedmeasure=[\"fqty\",\"fgone\"]", "row:entryentity=0,2", "click:btn_ok");
        assertTrue(out.contains("f7selectedlistapitems:1"), out);
        assertTrue(out.contains("returntoparent:[\"fmoney\",\"frate\"]"), out);
    }

    @Test
    void redirectOverviewListsTheTargetsOfEverySourceOfTheFoundTemplateThenTheSourcesWithout() throws Exception {
        // the overview the list's redirect item opens; shown again at the end with the links of the found template
        String out = start(run("J6-11", 1));
        assertTrue(out.contains("tip:请先搜索需要的内容。"), out);
        assertTrue(out.contains("temcatalogtreefocus:59610T02Incomestatement"), out);
        assertTrue(out.contains("tip:当前选中的是最后一条内容。"), out);
        assertTrue(out.contains("[0]{\"id\":0,\"seq\":1,\"sversion\":\"1\",\"note\":\"Netprofit\",\"tarpagenum\":\"Entity:B\",\"tarrowcolnum\":\"12\","
                + "\"tarindex\":\"\",\"version\":\"1\",\"sourcerowcolnum\":\"5\""), out);
        assertTrue(out.contains("[1]{\"id\":0,\"seq\":2,\"sversion\":\"1\",\"note\":\"Taxnote\",") && out.contains("\"sourceindex\":\"3\",\"stemplate\":59610}"), out);
    }

    @Test
    void analysisAreaTakesItsDataSourceLayoutAndFilterFromTheDialogsAndIsSavedWithTheTemplate() throws Exception {
        String out = start(run("J6-10", 10));
        // the mistake: the data source's OK without a model keeps the dialog open
        assertTrue(out.indexOf("[bcm_rptdatasourceset]tip:请维护数据模型。") >= 0
                && out.indexOf("[bcm_rptdatasourceset]tip:请维护数据模型。") < out.indexOf("[bcm_rptdatasourceset]returntoparent:"), out);
        assertTrue(out.contains("[bcm_analyfilterset]returntoparent:{\"allFields\":[{") && out.contains("\"number\":\"Account\"")
                && out.contains("\"number\":\"Period\""), out);
        assertTrue(out.contains("success:保存成功。") && out.contains("\"areaentry\":[{\"id\":3000000059633,\"arearange\":\"A2:C4\",\"startposition\":\"A2\","), out);
        // the saved sheet keeps the area with the source, rows and columns the dialogs returned
        java.util.regex.Matcher data = java.util.regex.Pattern.compile("insertbcm_templateentity\\{\"id\":59610,.*?\"data\":\"([^\"]+)\"").matcher(out);
        assertTrue(data.find(), out);
        kd.fi.bcm.spread.domain.view.builder.PositionInfo area = kd.fi.bcm.spread.domain.view.JsonSerializerUtil.toSpreadManager(data.group(1))
                .getAreaManager().searchStorePositionInfo("A2:C4");
        assertEquals("M1", area.getAnalyPosInfo().getSourceModel().getBcmShowNumber());
        assertEquals(kd.fi.bcm.spread.domain.enums.DataSourceTypeEnum.MERGE_MODEL, area.getAnalyPosInfo().getSourceModel().getSourceTypeEnum());
        assertEquals(java.util.List.of("Account"), area.getAnalyPosInfo().getRows());
        assertEquals(java.util.List.of("Period"), area.getAnalyPosInfo().getCols());
    }

    @Test
    void redirectModeShowsTheStoredTargetAndSavesTheNewLinkWithTheSourceMarkedInTheSheet() throws Exception {
        String out = start(run("J6-11", 5));
        // entering redirect mode reads the stored link of row 5 into the target row: T01, whose designed sheet (1 row, 2 columns) is locked
        String entering = out.substring(out.indexOf("==child:bcm_multiviewtemplate:item:redirect"), out.indexOf("==child:bcm_multiviewtemplate:set:sourcetype"));
        assertTrue(entering.contains("clientcalltar_spreadap.lockCell:[[{\"cc\":2,\"rc\":1,\"r\":0,\"c\":0}]]"), out);
        assertTrue(out.contains("insertbcm_templatesource{\"id\":3000000059633,\"type\":\"2\",\"position\":\"B1\",\"note\":\"Cashlink\",\"coordinate\":\"B1\","
                + "\"model\":1,\"template\":59610,"), out);
        assertTrue(out.contains("insertbcm_templatetarget{\"id\":3000000059634,\"source\":3000000059633,\"template\":3000000059630,\"type\":\"2\",\"position\":\"B1\""), out);
        java.util.regex.Matcher data = java.util.regex.Pattern.compile("updatebcm_templateentity\\{\"id\":59610,[^}]*?\"data\":\"([^\"]+)\"").matcher(out);
        assertTrue(data.find(), out);
        kd.fi.bcm.spread.domain.view.Sheet sheet = kd.fi.bcm.spread.domain.view.JsonSerializerUtil.toSpreadManager(data.group(1)).getBook().getSheet(0);
        assertEquals(Boolean.TRUE, sheet.getCell(0, 1).getUserObject("s"));
        assertEquals(null, sheet.getCell(0, 0).getUserObject("s"));
    }

    @Test
    void languageDialogReturnsTheChosenLanguageAndKind() throws Exception {
        String out = start("form", "bcm_languageselect", "kd.fi.bcm.formplugin.template.language.LanguageSelectPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "language=\"en_US\"", "set:radiogroupfield=3", "click:btn_ok");
        // the translation choices stay hidden while the model has no template translation setting
        assertTrue(out.contains("hide:radiofield,radiofield1,radiofield2"), out);
        assertTrue(out.contains("returntoparent:{\"language\":\"en_US\",\"type\":\"3\"}"), out);
    }

    @Test
    void languageExportWritesTheCellTextsPerLocaleWithinTheCellLimitAndTheImportMergesTheEditedWorkbook() throws Exception {
        String out = start(run("J6-12", 1));
        assertTrue(out.contains("\"success\":\"true\"") && out.contains("\"KEY\":\"LangExport\""), out);
        String url = out.substring(out.indexOf("\"url\":\"") + 7);
        url = url.substring(0, url.indexOf('"'));
        // two header rows, then one row per cell of T01: template id, number, cell id and the texts per locale
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(
                kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
            assertEquals(4, sheet.getLastRowNum());
            assertEquals("3000000059600|T01|2.0|现金||Cash", String.join("|", java.util.stream.IntStream.range(0, 6)
                    .mapToObj(c -> String.valueOf(sheet.getRow(4).getCell(c))).toArray(String[]::new)));
        }
        // T02 adds two texts: 8 rows of 5 columns (2 locales, 3 hidden) exceed the model's limit of 30 cells
        String refused = start(run("J6-12", 2));
        assertTrue(refused.contains("feedback:{\"message\":\"导出数据量过大，请分批导出。\"}"), refused);

        // saving before the export takes T02's text in the sheet's language into its stored zh_CN entry
        String saved = start(run("J6-12", 3));
        assertTrue(saved.contains("updatebcm_templanguage{\"id\":59667,\"cellid\":0,\"template\":59610,\"localeid\":\"zh_CN\",\"content\":\"Item\""), saved);

        String wrong = start(run("J6-12", 4));
        assertTrue(wrong.contains("error:请先上传导入数据。") && wrong.contains("error:数据模板格式错误"), wrong);
        // the edited English text of cell 2 replaces the stored one; texts without a stored entry are added
        String imported = start(run("J6-12", 5));
        assertTrue(imported.contains("updatebcm_templanguage{\"id\":59666,\"cellid\":2,\"template\":3000000059600,\"localeid\":\"en_US\",\"content\":\"Cashatbank\""), imported);
        assertTrue(imported.contains("\"cellid\":2,\"localeid\":\"zh_TW\"") && !imported.contains("\"localeid\":\"en_US\",\"content\":\"Cashatbank\",\"creater\":1"), imported);
        assertTrue(imported.contains("“T01Balancesheet”，词条导入成功。"), imported);
    }

    @Test
    void languageImportRefusesAWorkbookWithARowWithoutItsTemplateId() throws Exception {
        // the edited workbook of J6-12 with the template id of its last row cleared
        java.nio.file.Path file = java.nio.file.Files.createTempFile("J6-templang", ".xlsx");
        file.toFile().deleteOnExit();
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(
                java.nio.file.Files.newInputStream(java.nio.file.Path.of("example/J6-templang.xlsx")));
             java.io.OutputStream stream = java.nio.file.Files.newOutputStream(file)) {
            book.getSheetAt(0).getRow(4).getCell(0).setBlank();
            book.write(stream);
        }
        String[] args = run("J6-12", 5);
        args[args.length - 2] = "child:bcm_templangimport:upload:attachmentpanelap=" + file;
        String out = start(args);
        assertTrue(out.contains("error:数据模板格式错误") && out.contains("“T01Balancesheet”，词条导入失败。"), out);
        assertFalse(out.contains("操作完成。") || out.contains("词条导入成功"), out);
    }

    @Test
    void workPaperListKeepsTheUsersChoicesAndOrgDisplay() throws Exception {
        String out = start("form", "bcm_workpaperlist", "kd.fi.bcm.formplugin.workingpaper.WorkPaperListPlugin", "--app", "cm",
                "--list", "bcm_reportlistentity", "set:model=1", "set:cslscheme=59780", "set:scenario=3000000201", "set:year=3000000300", "set:period=3000000401",
                "set:currency=3000001601", "tree:treeview_entity=3000000102", "item:btn_number");
        assertTrue(out.contains("\"scenario\":3000000201,\"year\":3000000300,\"period\":3000000401,\"currency\":3000001601,\"entity\":3000000102}"), out);
        assertTrue(out.contains("insertbos_usersetting{") && out.contains("\"key\":\"bcm_wporgdisplay_cm_1\",\"setting\":\"2\"}"), out);
        assertTrue(out.contains("controlbtn_number:{\"checked\":true}"), out);
    }

    @Test
    void workPaperListShowsTheEnabledPaperAndItsLinkOpensThePaperOfEachOrg() throws Exception {
        String out = start(run("J6-18", 9));
        assertTrue(out.contains("billlistaprows:1[59650W01Fixedassetspaper]"), out);
        assertFalse(out.contains("您没有此操作权限"), out);
        java.util.regex.Matcher open = java.util.regex.Pattern.compile("openform:\\{\"formId\":\"bcm_workpaper\",\"showType\":\"NewTabPage\","
                + "\"caption\":\"工作底稿:(Org[BC])\",\"params\":\\{\"reportpostman\":\"([^\"]+)\"").matcher(out);
        for (String org : new String[] {"OrgB", "OrgC"}) {
            assertTrue(open.find(), out);
            assertEquals(org, open.group(1));
            kd.fi.bcm.formplugin.report.postman.AbstractReportPostman postman =
                    (kd.fi.bcm.formplugin.report.postman.AbstractReportPostman) kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(open.group(2));
            // the paper of W01 for the org, of the scenario, year and period chosen on the list
            assertEquals(org.equals("OrgB") ? 3000000102L : 3000000104L, ((Number) postman.getSortViewPK()).longValue());
            assertEquals(59650L, ((Number) postman.getPairs().get(0).p1).longValue());
            assertEquals(1, postman.getPairs().size());
            assertEquals(3000000401L, ((Number) postman.getPeriodPK()).longValue());
        }
        assertFalse(open.find(), out);
    }

    @Test
    void workPaperFillsItsColumnFromTheCubeInTheOrgsCurrencyShowsItInThousandsAndRefusesTheVersionOfAPaperWithoutOne() throws Exception {
        // the paper the list's link opens: W01's column "Closing balance" takes process EIRpt and the org's own currency
        // (B's is USD: cells 9611/9612)
        String out = start(run("J6-18", 3));
        assertTrue(out.contains("report.updataValue:[[{\"r\":1,\"v\":\"BOrgB\",\"c\":1},{\"r\":0,\"v\":\"AccountAccount\",\"c\":0},"
                + "{\"r\":2,\"v\":\"A01Cash\",\"c\":0},{\"r\":3,\"v\":\"A02Receivables\",\"c\":0}"), out);
        assertTrue(out.contains("==child:bcm_workpaper:tab:reporttab=") && out.contains("report.updataValue:[[{\"r\":2,\"v\":2000,\"c\":1},{\"r\":3,\"v\":800,\"c\":1}]]"), out);
        assertTrue(out.contains("report.updataValue:[[{\"r\":2,\"v\":2.00000,\"c\":1},{\"r\":3,\"v\":0.80000,\"c\":1}]]"), out);
        assertTrue(out.contains("\"opdescription\":\"OrgBW01Fixedassetspaper切换千数据单位成功\""), out);
        assertTrue(out.matches("(?s).*==child:bcm_workpaper:item:btn_viewversion.*\"formId\":\"bcm_workpaperversionview\".*\"rptverid\":59800,.*"), out);

        // org C (currency CNY) has no EIRpt amounts and no saved version of W01
        String c = start(run("J6-18", 4));
        assertTrue(c.contains("\"v\":\"COrgC\"") && !c.contains("\"v\":2000"), c);
        assertTrue(c.contains("==child:bcm_workpaper:item:btn_viewversion[bcm_workpaper]tip:当前报表无版本数据。"), c);
        // the org row is no data cell: the trace opens nothing and is logged as failed
        assertTrue(c.contains("==child:bcm_workpaper:item:btn_datatrace==final") && c.contains("\"opname\":\"联查\",\"opdescription\":\"联查失败\""), c);

        // a period change (B belongs to scheme CS01 in every period) lays B's paper out again and queries that
        // period: no EIRpt amounts in M02, 2000/800 again back in M01
        String period = start(run("J6-18", 5));
        assertFalse(period.contains("未生效"), period);
        String m02 = period.substring(period.indexOf("==child:bcm_workpaper:set:bcm_periodmembertree=3000000402"), period.indexOf("==child:bcm_workpaper:set:bcm_periodmembertree=3000000401"));
        String m01 = period.substring(period.indexOf("==child:bcm_workpaper:set:bcm_periodmembertree=3000000401"));
        assertTrue(m02.contains("{\"r\":1,\"v\":\"BOrgB\",\"c\":1}") && !m02.contains("\"v\":2000"), m02);
        assertTrue(m02.contains("valuebcm_periodmembertree:{\"id\":3000000402,\"number\":\"M02\""), m02);
        assertTrue(m01.contains("{\"r\":1,\"v\":\"BOrgB\",\"c\":1}") && m01.contains("report.updataValue:[[{\"r\":2,\"v\":2000,\"c\":1},{\"r\":3,\"v\":800,\"c\":1}]]"), m01);

        // the trace of a data cell (A02) opens the data trace with the cell's members: the column's process, B's currency
        String trace = start(run("J6-18", 6));
        assertTrue(trace.contains("\"formId\":\"bcm_datatrace\"") && trace.contains("\"selectDimCell\":[{\"Entity\":\"B\",\"Period\":\"M01\","
                + "\"Year\":\"FY2024\",\"Scenario\":\"ACT\",\"Account\":\"A02\",\"Process\":\"EIRpt\",\"Currency\":\"USD\"}]"), trace);
        assertTrue(trace.contains("\"orgNumberIdMap\":{\"B\":3000000102}") && trace.contains("\"opdescription\":\"联查成功\""), trace);
    }

    @Test
    void dataQueryAnalyticsNeedsAnOrgToQueryAndSavesANewSchemeAfterTheLastWithItsPermissionClass() throws Exception {
        String out = start("form", "bcm_dataqueryanalytics", "kd.fi.bcm.formplugin.analytics.DataQueryAnalyticsPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "click:query", "click:addscheme",
                "return:addscheme={\"number\":\"S01\",\"name\":\"Org balances\",\"combofield\":\"2\",\"permclass\":59850}");
        assertTrue(out.contains("tip:请选择组织"), out);
        assertTrue(out.contains("insertbcm_analyticsscheme_base{") && out.contains("\"number\":\"S01\",\"name\":\"Orgbalances\",\"combofield\":\"2\",\"enable\":\"1\",\"dseq\":4,"), out);
        assertTrue(out.contains("\"entityname\":\"bcm_analyticsscheme_base\",\"entityid\":3000000059631,\"permclass\":59850"), out);
        assertTrue(out.contains("filterschemeitems:[S02=Cashview,S00=Boardpack,S01=Orgbalances]"), out);

        // the members picked per dimension (the children of Entity and of BS) go to the result page resolved, orgs also
        // as parent_child; the light analysis needs a query first, then gets the picks by dimension short number
        String query = start(run("J6-21", 2));
        assertTrue(query.contains("tip:请查询数据后再执行该操作。"), query);
        assertTrue(query.contains("\"formId\":\"bcm_query_result\"") && query.contains("\"Entity\":[\"A\",\"B\",\"C\",\"Entity_A\",\"A_A1\",\"Entity_B\",\"Entity_C\"],"
                + "\"Account\":[\"A01\",\"A02\",\"A03\",\"A04\",\"A05\",\"A06\"]"), query);
        assertTrue(query.contains("\"formId\":\"dataquery_qing\"") && query.contains("\"A\":[{\"number\":\"BS\",\"range\":\"10\"}]"), query);
        // its provider, on Entity and BS at range 10 (the members themselves): Entity's merged A01 1900 and A02 950 add up into BS
        assertTrue(query.contains("qingdata:{\"rows\":[[\"Entity\",\"ACT\",\"FY2024\",\"M01\",\"BS\",\"EIRpt\",\"InternalCompany\",\"CNY\",2850]],"), query);
        // the result page, opened with those parameters, lists the cube's cells of the picks: B's and C's A01/A02 in M01
        String rows = start(run("J6-21", 4));
        assertTrue(rows.contains("entryentity:6rows") && rows.contains("{\"id\":0,\"seq\":2,\"fmoney\":\"2000\",\"Entity\":\"B\",\"Scenario\":\"ACT\","
                + "\"Year\":\"FY2024\",\"Period\":\"M01\",\"Account\":\"A01\",\"Process\":\"EIRpt\",\"InternalCompany\":\"\",\"Currency\":\"USD\"}"), rows);
    }

    @Test
    void lightAnalysisGivesTheCubesOrTheExtensionModelsColumnsThenPagesTheCachedRowsOnlyAfterThem() throws Exception {
        // the page's light analysis on the cube: M1's dimensions in dseq order and the money column; the second page
        // starts at row 5 (B's EIRpt A01)
        String cube = start(run("J6-21", 9));
        assertTrue(cube.contains("qingmeta:[{\"key\":\"Entity\",\"name\":\"Entity\",\"type\":1},") && cube.contains("{\"key\":\"Currency\","
                + "\"name\":\"Currency\",\"type\":1},{\"key\":\"FMONEY\",\"name\":\"金额\",\"type\":2}]"), cube);
        assertTrue(cube.contains("qingdata:{\"rows\":[[\"B\",\"ACT\",\"FY2024\",\"M01\",\"A01\",\"EIRpt\",\"\",\"USD\",2000],"
                + "[\"B\",\"ACT\",\"FY2024\",\"M01\",\"A02\",\"EIRpt\",\"\",\"USD\",800]],\"dataindex\":{\"Entity\":0,"), cube);
        // extension data through the query page: the list shows EM1's rows of the picks (process EIRpt, audit trail
        // EntityInput; C's M02 row left out), and its light analysis the default dimensions the model keeps, then its
        // field AMT read from its storage column
        String ext = start(run("J6-21", 14));
        assertTrue(ext.contains("[bcm_dataqueryanalytics]reportfilteraprows:2"), ext);
        assertTrue(ext.contains("reportfilteraprow:Entity=B,Scenario=ACT,Year=FY2024,Period=M01,Process=EIRpt,Currency=USD,AuditTrail=EntityInput,")
                && ext.contains("amount1=350.5"), ext);
        assertTrue(ext.contains("reportfilteraprow:Entity=C,Scenario=ACT,Year=FY2024,Period=M01,Process=EIRpt,Currency=CNY,AuditTrail=EntityInput,")
                && ext.contains("amount1=120"), ext);
        assertTrue(ext.contains("\"formId\":\"dataquery_qing\"") && ext.contains("\"fmoney\":[\"AMT\"]") && ext.contains("\"extendsModelId\":59050"), ext);
        assertTrue(ext.contains("{\"key\":\"Currency\",\"name\":\"Currency\",\"type\":1},{\"key\":\"AMT\",\"name\":\"Amount\",\"type\":2}]"), ext);
        assertTrue(ext.contains("\"rows\":[[\"B\",\"ACT\",\"FY2024\",\"M01\",\"EIRpt\",\"USD\",350.5],[\"C\",\"ACT\",\"FY2024\",\"M01\",\"EIRpt\",\"CNY\",120]],"), ext);
        String early = start(run("J6-21", 17));
        assertTrue(early.contains("error:查询异常，请联系运维人员处理。") && early.contains("qingdata:{\"rows\":null"), early);
    }

    @Test
    void designerSavesTheTemplateWithItsReportLayoutAndRefusesANumberOfAnotherGroup() throws Exception {
        // the client hands the sheet's JSON to actionSave; the row is rewritten under its own id
        String out = start(run("J6-08", 2));
        assertTrue(out.contains("success:保存成功。"), out);
        assertTrue(out.contains("store:deletebcm_templateentity59610"), out);
        assertTrue(out.matches("(?s).*insertbcm_templateentity\\{\"id\":59610,[^\\n]*\"number\":\"T02\".*\"rptdata\":\"H4sI.*\"modifier\":1,.*"), out);
        assertTrue(out.matches("(?s).*insertbcm_templateentity\\{\"id\":59610,[^\\n]*\"dataunit\":\"0\",.*"), out);
        assertTrue(out.contains("\"opdescription\":\"“T02Incomestatement”，新增保存成功。\""), out);
        // the same template under number T01, which the group of 3000000059600 keeps
        String taken = start(run("J6-08", 3));
        assertTrue(taken.contains("tip:同一体系下已经存在编码为T01的模板。"), taken);
        assertFalse(taken.contains("insertbcm_templateentity"), taken);
        // an org's own template (org 3000000101 of T02): refused when opened read-only, asked first when reports of it exist
        String read = start(run("J6-08", 4));
        assertTrue(read.contains("error:您没有此模板编辑权限。"), read);
        String reports = start(run("J6-08", 5));
        assertTrue(reports.contains("confirmexitorgtemplate_comfirm(OKCancel):已经按照我的模板生成了报表记录"), reports);
        assertFalse(reports.contains("getSpreadJson"), reports);
    }

    @Test
    void designerRefusesATemplateWithDataAreasThatLeavesAModelDimensionOutThenSavesItWithTheViewPointChosen() throws Exception {
        // T01 V1.0 (data area A1:C5, rows Account, columns Period; page members Entity and Year), opened from the list with
        // the history shown, places neither the model's Scenario nor its InternalCompany, Process and Currency
        String out = start(run("J6-08", 6));
        assertTrue(out.contains("[bcm_multiviewtemplate]tip:出现新增的维度，请查看维度设置选择新维度成员。==child:bcm_multiviewtemplate:tab:tab_view=tab_memb"), out);
        assertFalse(out.substring(0, out.indexOf("==child:bcm_multiviewtemplate:return:callBack4DimSetting")).contains("success:保存成功。"), out);
        // the dimension settings hand back the template with those four as view points; the save then goes through
        assertTrue(out.matches("(?s).*==child:bcm_multiviewtemplate:return:callBack4DimSetting.*success:保存成功。.*"), out);
        assertTrue(out.contains("store:deletebcm_templateentity3000000059600"), out);
        assertTrue(out.matches("(?s).*insertbcm_templateentity\\{\"id\":3000000059600,.*\"areaentry\":\\[\\{[^}]*\"arearange\":\"A1:C5\",\"startposition\":\"A1\","
                + "\"rowdims\":\"Account\",\"coldims\":\"Period\",.*\"viewpointentry\":\\[\\{\"vpdimension\":59042,\"vpmembid\":5821,[^]]*"
                + "\\{\"vpdimension\":59043,\"vpmembid\":1700,[^]]*\\{\"vpdimension\":59044,\"vpmembid\":3000001601,[^]]*"
                + "\\{\"vpdimension\":12,\"vpmembid\":3000000201,.*"), out);
        assertTrue(out.contains("\"opdescription\":\"“T01Balancesheet”，新增保存成功。\""), out);
    }

    /** The arguments of the first run of a job in example/jobs/J6.txt, split as a shell splits them. */
    private static String[] run(String job) throws Exception {
        return run(job, 1);
    }

    /** The arguments of the n-th run (from 1) of a job in example/jobs/J6.txt. */
    private static String[] run(String job, int n) throws Exception {
        java.util.List<String> lines = java.nio.file.Files.readAllLines(java.nio.file.Path.of("example/jobs/J6.txt"));
        int at = lines.indexOf(lines.stream().filter(l -> l.startsWith("# " + job + " ")).findFirst().orElseThrow());
        String line = lines.get(at + n);
        java.util.List<String> words = new java.util.ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean inWord = false;
        for (char ch : line.toCharArray()) {
            if (ch == '\'') {
                quoted = !quoted;
                inWord = true;
            } else if (ch == ' ' && !quoted) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else {
                word.append(ch);
                inWord = true;
            }
        }
        if (inWord) {
            words.add(word.toString());
        }
        return words.toArray(new String[0]);
    }

    @Test
    void reportParametersKeepOnlyExemptOrgsStillInTheModelAndReturnTheSettings() throws Exception {
        // the dialog of the designer on T02, whose exempt orgs are B and Z9 (no longer in the model)
        String out = start(run("J6-08"));
        assertTrue(out.contains("\"uncheckentity\":\"[{\\\"number\\\":\\\"B\\\"") && out.contains("Z9\\\""), out);
        assertTrue(out.contains("[bcm_reportparam]entrydentity:1rows[0]{\"id\":0,\"seq\":1,\"entity\":\"OrgB\",\"number\":\"B\""), out);
        out = out.substring(out.indexOf("==child:bcm_reportparam:click:deleterow"));
        assertTrue(out.contains("tip:请先选择操作数据行。"), out);
        assertTrue(out.contains("\"uncheckentity\":\"[{\\\"number\\\":\\\"B\\\"") && !out.contains("Z9\\\""), out);
        assertTrue(out.contains("\"isallowaddic\":true") && out.contains("\"templateisModified\":true"), out);
    }

    @Test
    void workPaperVersionSaveSnapshotsTheCubeAmountsKeepsTheReplacedVersionsCreatorAndTheViewerShowsTheStoredSnapshot() throws Exception {
        // org A1 comes into effect in March only: its paper has no org in M01 and nothing is saved
        // the save dialog of the paper (btn_saveversion) that the list's link opens
        String refused = start(run("J6-19", 1));
        assertTrue(refused.contains("[bcm_workpaperversion]error:当前组织在所选财年期间未生效。"), refused);
        assertFalse(refused.contains("insertbcm_workpaperversion"), refused);

        // version 1 of B's paper W01 ("Month-end close", saved by user 2 in February) is saved again
        String out = start(run("J6-19", 2));
        assertTrue(out.contains("versionnumberitems:[1=1.0,2=2.0,3=3.0,4=4.0,5=5.0]"), out);
        assertTrue(out.contains("store:deletebcm_workpaperversion59800"), out);
        assertTrue(out.contains("\"versionnumber\":\"1\",\"versionname\":\"Month-endclose\""), out);
        assertTrue(out.contains("\"createrid\":2,\"createdate\":\"2024-02-0118:00:00\",\"modifierid\":1"), out);
        // the snapshot holds B's amounts of the paper's column (process EIRpt, B's currency USD) read from the cube
        assertEquals("{A01|EIRpt|B|USD=2000, A02|EIRpt|B|USD=800}", snapshot(out).toString());

        assertTrue(out.contains("[bcm_workpaper]success:保存成功。"), out);
        String second = start(run("J6-19", 3));
        assertFalse(second.contains("store:deletebcm_workpaperversion"), second);
        assertTrue(second.contains("\"versionnumber\":\"2\",\"versionname\":\"Quarterclose\""), second);
        assertTrue(second.contains("\"createrid\":1,"), second);

        // the viewer lays the paper out (org row inserted above the accounts) and fills it from the stored snapshot
        String view = start(run("J6-19", 4));
        assertTrue(view.contains("{\"r\":2,\"v\":\"A01Cash\",\"c\":0},{\"r\":3,\"v\":\"A02Receivables\",\"c\":0}"), view);
        assertTrue(view.contains("updataValue:[[{\"r\":2,\"v\":1800,\"c\":1},{\"r\":3,\"v\":750,\"c\":1}]]"), view);
        assertTrue(view.contains("tip:当前报表无该版本数据。"), view);
    }

    @Test
    void workPaperVersionDialogClosedWithoutSavingSavesNoVersion() throws Exception {
        String closed = start(run("J6-19", 5));
        assertTrue(closed.contains("==child:bcm_workpaperversion:op:close[bcm_workpaperversion]operationclose:done"), closed);
        assertFalse(closed.contains("insertbcm_workpaperversion") || closed.contains("success:保存成功。"), closed);
    }

    /** The snapshot of the version row a run inserted (its rowmap: the serialized data, GZip-compressed). */
    private static java.util.Map<String, Object> snapshot(String out) {
        String row = out.substring(out.indexOf("insertbcm_workpaperversion{"));
        String rowmap = row.substring(row.indexOf("\"rowmap\":\"") + 10);
        rowmap = rowmap.substring(0, rowmap.indexOf('"'));
        Object model = kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(kd.fi.bcm.common.util.ObjectSerialUtil.uncompress4GZip(rowmap));
        return new java.util.TreeMap<>(((kd.fi.bcm.formplugin.workingpaper.version.WPVerDataSnapshotModel) model).getData());
    }

    @Test
    void measureConditionsRefuseTextAndMalformedRangesAndReturnTheFiltersOfARange() throws Exception {
        String out = start(run("J6-10"));
        assertTrue(out.contains("tip:请按照[1,10]、(1,10)、[1,10)格式维护条件。"), out);
        assertTrue(out.contains("tip:请维护数值。"), out);
        // "(1,10]" is > 1 and <= 10 on the measure, the upper bound first
        assertTrue(out.contains("returntoparent:{\"p1\":\"(1,10],>0\",\"p2\":{\"fieldScopeInfos\":[],\"filters\":[{\"op\":\"<=\",\"prop\":\"fmoney\","
                + "\"value\":10.0},{\"op\":\">\",\"prop\":\"fmoney\",\"value\":1.0},{\"op\":\">\",\"prop\":\"fmoney\",\"value\":\"0\"}]"), out);
    }

    @Test
    void measureConditionInTakesAListOfNumbers() throws Exception {
        String out = start("form", "bcm_rptcondition_text", "kd.fi.bcm.formplugin.template.analytemplate.ConditionPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "number=\"fmoney\"", "--param", "ismeasure=\"1\"", "--param", "clickcontrol=\"rowpanel\"",
                "op:newentry", "set:combofield[0]=in", "set:textfield[0]=1,2", "click:btnok");
        assertFalse(out.contains("tip:请维护数值。"), out);
        assertTrue(out.contains("\"filters\":[{\"op\":\"in\",\"prop\":\"fmoney\",\"value\":[\"1\",\"2\"]}]"), out);
    }

    @Test
    void languageImportFromTheListWithoutATemplateRefusesAWrongWorkbookWithItsMessage() throws Exception {
        String out = start("form", "bcm_templatelist", "kd.fi.bcm.formplugin.template.TemplateListPlugin", "--app", "cm", "--list", "bcm_templateentity",
                "--param", "KEY_MODEL_ID=1", "tree:templatecatalog=59012", "item:bar_langimport",
                "child:bcm_templangimport:upload:attachmentpanelap=example/J6-adjsettings.xlsx", "child:bcm_templangimport:click:btnok");
        assertTrue(out.contains("error:数据模板格式错误") && out.contains("\"opdescription\":\"词条导入失败\""), out);
    }

    @Test
    void myTemplatesListTheOrgsDistributedTemplatesAndResetDropsItsOwnTemplateWithItsCellFormulas() throws Exception {
        String out = start(run("J6-14"));
        assertTrue(out.contains("error:请选择要执行的数据。"), out);
        // the list rows are written in no fixed order, so the selected row 3000000059633 is either template
        boolean t02 = out.contains("billlistaprows:2[3000000059632T01Balancesheet,3000000059633T02Incomestatement]");
        assertTrue(t02 || out.contains("billlistaprows:2[3000000059633T01Balancesheet,3000000059632T02Incomestatement]"), out);
        if (t02) {
            assertTrue(out.contains("store:deletebcm_intergration_entity59892") && out.contains("store:deletebcm_orgrpttemplate59890")
                    && out.contains("store:deletebcm_cellformula59891"), out);
            assertTrue(out.contains("\"opdescription\":\"“T02Incomestatement”，还原成功。\""), out);
        } else {
            assertFalse(out.contains("store:deletebcm_orgrpttemplate59890"), out);
            assertTrue(out.contains("\"opdescription\":\"“T01Balancesheet”，还原成功。\""), out);
        }
    }
    @Test
    void templateListCopiesOnlyTheHighestVersionOfANumberUnderAFreeNumberWithTheNameInItsSheet() throws Exception {
        String out = start(run("J6-01", 3));
        assertTrue(out.contains("tip:请选择要复制的模板记录。"), out);
        assertTrue(out.contains("：成功2条，失败1条。|【T01BalancesheetV1.0】：所选数据中存在编码一致更高版本的模板，该模板不执行复制操作。"), out);
        assertTrue(out.contains("\"versionnumber\":\"1.0\"") && out.contains("\"status\":\"0\""), out);
        assertTrue(out.contains("\"number\":\"T01copy\",\"name\":\"Balancesheetcopy\"")
                && out.contains("\"number\":\"T02copy\",\"name\":\"Incomestatementcopy\""), out);
        assertTrue(out.contains("\"opdescription\":\"“T01BalancesheetV1.0”，复制失败。\""), out);
    }

    @Test
    void templateCopyKeepsThePageDimensionChosenByPropertyAndTheFilterDimensionWithoutMember() throws Exception {
        String out = start(run("J6-01", 18));
        assertTrue(out.contains("\"number\":\"W02copy\""), out);
        assertTrue(out.contains("\"pagepropentry\":[{\"id\":") && out.contains("\"propbound\":10,\"pagepropdim\":11,\"property\":59665,\"membprop\":59666}]"), out);
        assertTrue(out.contains("\"filterentry\":[{\"id\":") && out.contains("\"filterdimension\":15}]"), out);
    }

    @Test
    void templateListRefusesToDeleteAVersionBelowAHigherOneAndDeletesAnUnusedTemplate() throws Exception {
        String out = start(run("J6-01", 4));
        assertTrue(out.contains("billlistaprows:3[3000000059630T01Balancesheet,59610T02Incomestatement,59620T03Cashflow]"), out);
        assertTrue(out.contains("tip:模板T01Balancesheet存在高版本模板，请先删除高版本模板再删除低版本模板。"), out);
        assertTrue(out.contains("\"opdescription\":\"T03CashflowV1.0,启用成功\""), out);
        assertTrue(out.contains("operationresult:success1|删除成功。") && out.contains("store:deletebcm_templateentity59620")
                && out.contains("store:sqlt_bcm_linkageentry:1rows"), out);
    }

    @Test
    void catalogTreeKeepsTheRootRefusesACatalogWithTemplatesMovesAndDeletesAnEmptyOne() throws Exception {
        String out = start(run("J6-02", 4));
        assertTrue(out.contains("tip:根节点不能删除。") && out.contains("tip:分类下存在数据，不能删除。"), out);
        assertTrue(out.contains("updatebcm_templatecatalog{\"id\":59014,") && out.contains("\"number\":\"NOTES\",\"name\":\"Notes\",\"parent\":59010,\"catalogtype\":\"0\",\"sequence\":3,"), out);
        assertTrue(out.contains("store:deletebcm_templatecatalog59014"), out);
        assertTrue(out.contains("\"params\":{\"parent\":\"59012\",\"model\":\"1\",\"catcalogType\":\"0\",\"KEY_MODEL_ID\":\"1\",\"type\":\"add\"}"), out);
        // btn_membscope opens the catalog's member-scope page (TempCatalogMembScopePlugin) on catalog RPT, with no scope yet
        assertTrue(out.contains("\"formId\":\"bcm_templatecatalog\",\"showType\":\"Modal\",\"status\":\"EDIT\",\"pkId\":59012"), out);
        assertTrue(out.contains("[bcm_templatecatalog]hide:dim1") && out.contains("[bcm_templatecatalog]entryentryentity:0rows"), out);
        // the cycle table CT01 lists the templates assigned to it
        assertTrue(out.contains("billlistaprows:1[59610T02Incomestatement]"), out);
    }

    @Test
    void templateExportNeedsASelectionAndLogsEachTemplate() throws Exception {
        String out = start(run("J6-03"));
        assertTrue(out.contains("tip:请选择需要导出的报表模板。"), out);
        assertTrue(out.contains("download:tempfile/download.do"), out);
        assertTrue(out.contains("\"opdescription\":\"T02IncomestatementV1.0,模板导出成功\"")
                && out.contains("\"opdescription\":\"T01BalancesheetV2.0,模板公式导出成功\""), out);
        assertTrue(out.contains("\"params\":{\"modelid\":1,\"templatecatalog\":\"59012\",\"importFormulas\":false}"), out);

        // the member combinations of T02's stored sheet go to a workbook of their own
        String memcomb = start(run("J6-03", 2));
        assertTrue(memcomb.contains("download:tempfile/download.do") && memcomb.contains("\"opdescription\":\"T02IncomestatementV1.0,成员组合导出成功\""), memcomb);
    }

    @Test
    void templateImportRefusesAnEmptyUploadAndSavesTheChangedExportIntoTheModelAndCatalog() throws Exception {
        String out = start(run("J6-03", 3));
        assertTrue(out.contains("[bcm_templateimport]error:请先上传导入数据。"), out);
        // T02 renamed in the file is saved over its row; T01 V2.0 renumbered T05 V1.0 is a new template of its own group
        assertTrue(out.matches("(?s).*updatebcm_templateentity\\{\"id\":59610,\"model\":1,\"number\":\"T02\",\"name\":\"Profitstatement\",\"group\":59610,.*"), out);
        assertTrue(out.matches("(?s).*insertbcm_templateentity\\{\"id\":(\\d+),[^}]*\"group\":\\1,[^}]*\"number\":\"T05\",\"name\":\"Notes\",[^}]*\"model\":1,\"templatecatalog\":59012,.*"), out);
        assertTrue(out.matches("(?s).*billlistaprows:4\\[3000000059630T01Balancesheet,59610T02Profitstatement,59620T03Cashflow,\\d+T05Notes\\].*"), out);
    }

    @Test
    void templateImportRefusesAFileOfOtherClassesWhileReadingIt() throws Exception {
        // a paper-template export picked by mistake names classes that no templates file holds
        String out = start("form", "bcm_templateimport", "kd.fi.bcm.formplugin.template.util.TemplateImportPlugin", "--app", "cm",
                "--param", "modelid=1", "--param", "templatecatalog=\"59012\"", "--param", "importFormulas=false",
                "upload:attachmentpanelap=example/J6-intr-templates.json", "click:btnok");
        assertTrue(out.contains("[bcm_templateimport]error:deserializeerror:filterstatus:REJECTED"), out);
    }

    @Test
    void formulaImportPutsTheFilesFormulasOnTheTemplatesSheetsAsTheListsNextExportShows() throws Exception {
        String out = start(run("J6-03", 4));
        java.util.regex.Matcher url = java.util.regex.Pattern.compile("\\[bcm_templatelist\\]download:(tempfile/download\\.do\\?[^\\[=]+=[^&]+&id=tempfile-[0-9a-f-]{36})").matcher(out);
        java.util.List<String> files = new java.util.ArrayList<>();
        while (url.find()) {
            try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1))) {
                files.add(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        assertEquals(2, files.size(), out);
        assertFalse(files.get(0).contains("V(Account.A02)*2"), files.get(0));
        assertTrue(files.get(1).contains("B1: V(Account.A01)+V(Account.A03)\n") && files.get(1).contains("B1: V(Account.A02)-V(Account.A01)\n")
                && files.get(1).contains("B2: V(Account.A02)*2\n"), files.get(1));
    }

    @Test
    void clearRepeatKeepsTheLatestRecordAndResetSkipsClosedPeriods() throws Exception {
        String out = start(run("J6-06"));
        assertTrue(out.contains("tip:请选择“模板”。"), out);
        assertTrue(out.contains("success:成功删除1张重复记录") && out.contains("store:deletebcm_reportentity59740"), out);
        assertFalse(out.contains("store:deletebcm_reportentity59741"), out);
        // B's M01 data period is closed, C's M02 open; the committed record is left alone
        assertTrue(out.contains("状态重置成功1条，失败1条") && out.contains("store:deletebcm_reportentity59743"), out);
        assertFalse(out.contains("store:deletebcm_reportentity59742"), out);
    }

    @Test
    void formulaSyncTakesTheDesignersFormulasIntoTheSheetsAndReportsEachTemplate() throws Exception {
        String out = start(run("J6-07"));
        assertTrue(out.contains("success:模板公式批量同步修复中，请稍后查看结果。"), out);
        assertTrue(out.contains("\"template\":59610,\"status\":\"2\"") && out.contains("\"reportdetails\":\"data:B1:V(Account.A02)->V(Account.A01)。rptdata:B1:V(Account.A02)->V(Account.A01)\""), out);
        assertTrue(out.contains("\"template\":3000000059630,\"status\":\"2\"") && out.contains("\"reportdetails\":\"前后端公式一致，不需要同步。\""), out);
        assertTrue(out.contains("updatebcm_templateentity{\"id\":59610,"), out);
        // a model without new templates has nothing to sync: nothing is queued, the failed sync is logged
        String none = start(run("J6-07", 2));
        assertTrue(none.contains("success:没有可以执行公式同步的新模板，不需要同步。") && !none.contains("bcm_sync_formulas_report"), none);
        assertTrue(none.contains("\"opname\":\"模板公式同步（全量）\",\"opdescription\":\"失败\""), none);
    }
    @Test
    @SuppressWarnings("unchecked")
    void dimensionFieldScopeRefusesAFixedRowWithoutMemberAndReturnsTheRowsScopes() throws Exception {
        String out = start(run("J6-16", 2));
        // seller and buyer rows first, then the Account field with its default scope (the root's leaves)
        assertTrue(out.contains("[2]{\"id\":0,\"showdim\":\"Account\",\"dim\":\"bcm_accountmembertree\",\"dimid\":15,\"dimnum\":\"Account\",\"isfix\":false,\"memberscope\":\"Account(所有_仅明细成员)\""), out);
        assertTrue(out.contains("error:请填写Account的固定成员。"), out);
        int at = out.indexOf("returntoparent:\"") + "returntoparent:\"".length();
        java.util.Map<String, Object> back = (java.util.Map<String, Object>) kd.fi.bcm.common.util.ObjectSerialUtil
                .deSerializedBytes(out.substring(at, out.indexOf('"', at)));
        java.util.List<kd.fi.bcm.business.papertemplate.PaperTemplateDimFieldScopeEntry> scopes =
                (java.util.List<kd.fi.bcm.business.papertemplate.PaperTemplateDimFieldScopeEntry>) back.get("dimFieldScope");
        kd.fi.bcm.business.papertemplate.PaperTemplateDimFieldScopeEntry account = scopes.stream()
                .filter(e -> Long.valueOf(15L).equals(e.getDimension())).findFirst().orElseThrow();
        assertTrue(account.isFix() && Long.valueOf(1510L).equals(account.getFixvalueid()), out);
    }
    @Test
    void closingValueFormulaNeedsAFieldThenReadsBackAndWritesTheModelAndField() throws Exception {
        String out = start(run("J6-16", 3));
        assertTrue(out.contains("tip:请设置“上期期末数”。"), out);
        // the original field holds numbers, so the picker offers the number data types
        assertTrue(out.contains("\"filterModelId\":59050,\"filterDatatype\":\"1,2,3\""), out);
        assertTrue(out.contains("returntoparent:{\"name\":\"上期期末数(Extendedmodel1@Amount)\",\"formula\":\"Lpv(\\\"EM1@AMT\\\")\"}"), out);
        assertTrue(out.contains("\"operate\":\"addText\",\"data\":\"{\\\"lpvformulacb"), out);

        String back = start(run("J6-16", 4));
        assertTrue(back.contains("fields:id=0,extendmodel=59050,fieldid=59052,modeltext=\"Extendedmodel1@Amount\""), back);
        assertTrue(back.contains("\"formula\":\"Lyv(\\\"EM1@AMT\\\")\""), back);
    }
    @Test
    void fieldFormulaShowsItsFunctionsByNameAndRefusesABareName() throws Exception {
        String out = start(run("J6-16", 5));
        // the stored Lyv call is shown as a token named from the extends model and field, the rest as written
        assertTrue(out.contains("\"data\":\"{\\\"lyvformulacb") && out.contains("\\\":\\\"上年期末数(Extendedmodel1@Amount)\\\"}*2\""), out);
        assertTrue(out.contains("\"formId\":\"bcm_lyvfunctionset\"") && out.contains("\"formulaType\":\"lyv\""), out);

        String typed = start(run("J6-16", 6));
        assertTrue(typed.contains("formulatextdata:{\"operate\":\"getText\"}"), typed);
        assertTrue(typed.contains("error:请检查公式。"), typed);
        assertTrue(typed.contains("returntoparent:{\"name\":\"1+2*3\",\"formula\":\"1+2*3\"}"), typed);
    }
    @Test
    void rootWithSubCatalogsTickedListsTheLatestReportTemplatesUntilHistoryIsShown() throws Exception {
        String out = start(run("J6-01", 5));
        // at the root without the tick only templates filed under the root (none) are listed
        assertTrue(out.contains("billlistaprows:0[]"), out);
        assertTrue(out.contains("==tree:templatecatalog=59010[bcm_templatelist]enable:btn_addnew,btn_modify,btn_delete,btn_up,btn_down"
                + "[bcm_templatelist]billlistaprows:3[3000000059630T01Balancesheet,59610T02Incomestatement,59620T03Cashflow]"), out);
        assertTrue(out.contains("billlistaprows:4[3000000059600T01Balancesheet,3000000059630T01Balancesheet,59610T02Incomestatement,59620T03Cashflow]"), out);
        // working-paper templates are no report templates
        assertFalse(out.contains("W01"), out);
    }
    @Test
    void analysisHelperComparesAndSharesTheSelectedCellsAndAsksTheAiService() throws Exception {
        // opened by the multi-dimensional query's btn_analysishelper on its selected cells (B and C by Cash and Receivables)
        String out = start(run("J6-22", 1));
        assertTrue(out.contains("[bcm_multidimqueryanalysis]openform:{\"formId\":\"bcm_analysis_helper\""), out);
        // the default scheme is made once; Receivables against Cash per organisation: B 300-1200 (-75%), C 650-700 (-7.14%)
        assertTrue(out.contains("insertbcm_analysishelper{\"id\":") && out.contains("\"number\":\"default\""), out);
        assertTrue(out.contains("\"member\":\"OrgB\",\"series\":\"Receivables\",\"money\":300.00,\"balance\":-900.00,\"variableproportion\":-75.00"), out);
        assertTrue(out.contains("\"member\":\"OrgC\",\"series\":\"Receivables\",\"money\":650.00,\"balance\":-50.00,\"variableproportion\":-7.14"), out);
        // the chart's amounts go to the AI service under the model's prompt (CM067); an empty question is refused
        assertTrue(out.contains("\"content\":\"[Commentonthefiguresasagroupcontroller.]"), out);
        assertTrue(out.contains("OrgB=1200.00,OrgC=700.00"), out);
        assertTrue(out.contains("\"chartId\":\"c2\"") && out.contains("\"content\":\"请输入要咨询的内容。\""), out);
        assertTrue(out.contains("\"content\":\"OrgB'sreceivablesare900(75%)belowitscash,OrgC'sonly50(7.14%):BcollecteditssalesinJanuary.\""), out);

        String share = start(run("J6-22", 2));
        // shares of each organisation's total, amounts in thousands as the query shows them; a share over the scheme's alert
        // (60) is marked red
        assertTrue(share.contains("\"p_member\":\"Cash\",\"p_series\":\"OrgB\",\"p_money\":1.20,\"proportion\":80.00"), share);
        assertTrue(share.contains("\"p_member\":\"Receivables\",\"p_series\":\"OrgC\",\"p_money\":0.65,\"proportion\":48.15"), share);
        assertTrue(share.contains("proportion_datatable.setRowBackcolor:[{\"rows\":[0],\"backColor\":null,\"foreColor\":\"red\"}]"), share);
        assertTrue(share.contains("\"formId\":\"bcm_analysis_max\"") && share.contains("\"chartType\":\"pie\""), share);
    }
    @Test
    void analysisHelperRefusesSeveralChangeDimensionsForTheDefaultSchemeAndSharesOfAZeroTotal() throws Exception {
        // cells of Inventory and Payables, which hold no amounts
        java.util.LinkedHashMap<String, java.util.Map<String, String>> cells = new java.util.LinkedHashMap<>();
        for (String org : new String[]{"B", "C"}) {
            for (String account : new String[]{"A03", "A04"}) {
                java.util.HashMap<String, String> cell = new java.util.HashMap<>(java.util.Map.of("Entity", org, "Account", account,
                        "Scenario", "Actual", "Year", "FY2024", "Period", "M01"));
                cells.put(String.valueOf(cells.size()), cell);
            }
        }
        String cellParam = "selectedCellsInfoMap=\"" + kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(cells) + "\"";
        String dimParam = "rowColDims=\"" + kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(
                new java.util.ArrayList<>(java.util.List.of("Entity", "Account"))) + "\"";
        String form = "bcm_analysis_helper";
        String plugin = "kd.fi.bcm.formplugin.analysishelper.AnalysisHelperPlugin";

        String several = start("form", form, plugin, "--app", "cm", "--param", "KEY_MODEL_ID=1", "--param", cellParam,
                "--param", "changeDim=[\"Entity\",\"Account\",\"Period\"]", "--param", "isMutilchangeDim=true", "--param", dimParam);
        assertTrue(several.contains("tip:当前存在多个变动维度，无法选择默认方案。"), several);
        assertTrue(several.contains("compared_datatable:0rows"), several);

        String zero = start("form", form, plugin, "--app", "cm", "--param", "KEY_MODEL_ID=1", "--param", cellParam,
                "--param", "changeDim=[\"Entity\",\"Account\"]", "--param", "isMutilchangeDim=false", "--param", dimParam,
                "--param", "unit=\"0\"", "set:analysis_scheme=9701");
        assertTrue(zero.contains("tip:当前分析维成员数据总和为0,无法进行占比分析。"), zero);
        assertFalse(zero.contains("proportion_datatable:4rows"), zero);
    }

    @Test
    void multiDimQueryBuildsTheSavedSolutionsAxesWithoutTheStaleOrgFillsTheCubeAmountsAndSwitchesTheHeaderText() throws Exception {
        String out = start("form", "bcm_multidimqueryanalysis", "kd.fi.bcm.formplugin.analytics.MultiDimQueryAnalysisPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "item:btn_name", "spread:report:selectedSpread={\"selRows\":[1],\"selCols\":[0]}",
                "item:btn_unfoldto1", "item:btn_query", "set:period=3000000402");
        // the solution's rows are orgs 3000000102, 3000000199 (gone) and 3000000104; its columns Cash and Receivables
        assertTrue(out.contains("report.updataValue:[[{\"r\":1,\"v\":\"BOrgB\",\"c\":0},{\"r\":2,\"v\":\"COrgC\",\"c\":0},"
                + "{\"r\":0,\"v\":\"A01Cash\",\"c\":1},{\"r\":0,\"v\":\"A02Receivables\",\"c\":2}]]"), out);
        assertTrue(out.contains("report.setSheetName:[\"Cashandreceivables\"]"), out);
        assertTrue(out.contains("{\"r\":1,\"v\":\"OrgB\",\"c\":0},{\"r\":2,\"v\":\"OrgC\",\"c\":0}"), out);
        // the page members set on opening are read back, so the page check lets the query run and the cube's
        // amounts of ACT / FY2024 / M01 fill the cells (B: Cash 1200, Receivables 300; C: 700, 650)
        assertFalse(out.contains("tip:请给所有的过滤条件选择过滤内容。"), out);
        assertTrue(out.contains("report.updataValue:[[{\"r\":1,\"v\":1200,\"c\":1},{\"r\":1,\"v\":300,\"c\":2},"
                + "{\"r\":2,\"v\":700,\"c\":1},{\"r\":2,\"v\":650,\"c\":2}]]"), out);
        // org B, a leaf, has nothing to unfold
        assertTrue(out.contains("==item:btn_unfoldto1[bcm_multidimqueryanalysis]tip:单元格没有下级，无法展开。"), out);
        // the query button closes the designer and shows the filter panel; page member M02 re-queries the cube:
        // the cells are cleared, then B Cash 1500 and C Receivables 400 filled
        assertTrue(out.matches("(?s).*==item:btn_query.*\\[bcm_analyticsdimdesign]close:.*splitcontainerapshowpanel:up.*==set:period=3000000402.*"), out);
        assertTrue(out.contains("==set:period=3000000402[bcm_multidimqueryanalysis]clientcallreport.updataValue:[[{\"r\":1,\"v\":null,\"c\":1},"), out);
        assertTrue(out.contains("report.updataValue:[[{\"r\":1,\"v\":1500,\"c\":1},{\"r\":2,\"v\":400,\"c\":2}]]"), out);

        // saving the solution keeps its axes and takes the page member now chosen (period 3000000402)
        String saved = start(run("J6-20", 2));
        assertTrue(saved.contains("success:保存成功。") && saved.contains("updatebcm_analyticssoluentry{\"id\":9801,"), saved);
        assertTrue(saved.contains("{\"id\":98013,\"menberid\":3000000402,\"orderindex\":3,\"seq\":3,\"dimid\":14},"
                + "{\"id\":98014,\"menberid\":1703,\"orderindex\":4,\"seq\":4,\"dimid\":59043},"
                + "{\"id\":98015,\"menberid\":3000001601,\"orderindex\":5,\"seq\":5,\"dimid\":59044}]"), saved);
        assertTrue(saved.contains("\"rowmenberid\":\"3000000102,3000000199,3000000104\"") && saved.contains("\"columnmenberid\":\"1510,1511\""), saved);

        // with data saving on (CM008) an unchanged sheet is not saved; a cell the client posts reaches the query's
        // sheet, so the save then asks first
        String edited = start(run("J6-20", 3));
        assertTrue(edited.contains("==item:btn_savedata[bcm_multidimqueryanalysis]tip:没有改变任何值，不需要保存。==spread:"), edited);
        assertTrue(edited.contains("==item:btn_savedata[bcm_multidimqueryanalysis]confirmconfirm_save(YesNo):是否保存已修改的数据？"), edited);
        // "yes" writes the changed cell keyed by its row and column members plus the page's Process (IRpt) and
        // Currency (CNY); the other page members are fixed; the sheet is then read again from the cube
        assertTrue(edited.contains("==confirm:confirm_save=yes[bcm_multidimqueryanalysis]success:保存成功。"), edited);
        assertTrue(edited.contains("store:updateolap_cell{\"id\":9605,\"cube\":\"M1\",\"Process\":\"EIRpt\",\"Currency\":\"CNY\",\"Entity\":\"B\","
                + "\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M01\",\"InternalCompany\":\"InternalCompany\",\"Account\":\"A01\",\"FMONEY\":1500}"), edited);
        assertEquals(1, edited.split("store:updateolap_cell").length - 1, edited);
        assertTrue(edited.contains("report.updataValue:[[{\"r\":1,\"v\":1500,\"c\":1},{\"r\":1,\"v\":300,\"c\":2},"
                + "{\"r\":2,\"v\":700,\"c\":1},{\"r\":2,\"v\":650,\"c\":2}]]"), edited);
    }

    @Test
    void savingASolutionNeverSavedNamesItOnTheSavePageAndTakesBackItsNewId() throws Exception {
        String out = start(run("J6-20", 18));
        // the save page answers to save_other, which loads the solution it saved; the next save writes it in place
        assertTrue(out.matches("(?s).*==item:btn_save\\[bcm_multidimqueryanalysis]openform:\\{\"formId\":\"bcm_analyticssolusave\"[^\n]*?\"callback\":\"save_other\"}==return:save_other=9801.*"), out);
        assertTrue(out.contains("success:保存成功。==item:btn_save[bcm_multidimqueryanalysis]success:保存成功。==final"), out);
        assertTrue(out.contains("store:updatebcm_analyticssoluentry{\"id\":9801,"), out);
    }

    @Test
    void floatSettingShowsTheAreasFloatRangeRefusesARangeOutsideTheHeadersAndSaves() throws Exception {
        // opened by btn_floatsetting of the designer on T03 (the list's link), A2:B2 selected in its member view
        String out = start(run("J6-09", 3));
        assertTrue(out.contains("[bcm_multiviewtemplate]openform:{\"formId\":\"bcm_template_floatsetting\""), out);
        // Account floats in A2:B2 as the direct children of Balance sheet, new members going below it
        assertTrue(out.contains("\"selectarea\":\"A2:B2\",\"dim\":\"bcm_accountmembertree\"") && out.contains("\"isfloat\":true"), out);
        assertTrue(out.contains("\"newmembas\":\"“Balancesheet”的下级\",\"floatmemtext\":\"Balancesheet(直接下级)\""), out);
        assertTrue(out.contains("error:所选范围不可设置当前区域的浮动。"), out);
        // OK hands "" back to the designer (every range has float members); closing goes back from the range page to the main page
        assertTrue(out.matches("(?s).*\\[bcm_template_floatsetting\\]returntoparent:\"\"\\[bcm_multiviewtemplate\\].*\\[bcm_template_floatsetting\\]show:showpanel.*"), out);
    }

    @Test
    void paperTemplateImportAddsNewTemplatesAndVersionsRefusesATakenVersionAndRenumbers() throws Exception {
        String root = start(run("J6-15", 1));
        assertTrue(root.contains("error:请选择具体的模板分类。") && !root.contains("insertbcm_papertemplate"), root);

        String out = start(run("J6-15", 2));
        assertTrue(out.contains("message:部分模板导入成功。|成功个数：2失败个数：1。"), out);
        assertTrue(out.contains("编码为“P01”的模板导入成功，但需要维护版本的生效日期") && out.contains("P02-V1：体系中已存在该编码、该版本的模板。"), out);
        // P01 version 3 joins P01's group without the file's effective date; P04 starts a group used in scenario ACT
        assertTrue(out.matches("(?s).*insertbcm_papertemplate\\{[^}]*\"group\":59730,\"versionnumber\":3,\"sequence\":3,\"type\":\"2\",\"papertemplatefield\":\\[\\],\"number\":\"P01\"[^}]*\"status\":\"0\".*"), out);
        assertFalse(out.contains("\"effectivedate\":\"2024-07-01\""), out);
        int group = out.lastIndexOf("\"group\":", out.indexOf("\"number\":\"P04\""));
        String p04Group = out.substring(group + 8, out.indexOf(',', group));
        assertTrue(out.contains("insertbcm_tmplscenario{\"id\":") && out.contains("\"groupid\":" + p04Group + ",\"scenario\":3000000201"), out);
        assertTrue(out.contains("\"opdescription\":\"P02_Loans引入失败\""), out);

        String renumbered = start(run("J6-15", 3));
        assertTrue(renumbered.contains("message:全部模板导入成功。"), renumbered);
        assertTrue(renumbered.contains("\"type\":\"1\",\"papertemplatefield\":[],\"number\":\"E02\",\"name\":\"Equityelimination\""), renumbered);
    }

    @Test
    void entrySettingsImportSavesTheSettingsOfTheTemplateItIsOpenedFromAndRefusesAnUnknownBusinessType() throws Exception {
        // the import page is opened from the settings of inner-trade template P03, whose page cache names model and template
        String out = start(run("J6-15", 4));
        assertTrue(out.contains("[import]row6:“业务类型”字段填写错误。"), out);
        assertTrue(out.contains("import:3rows,1failed"), out);
        // S01: process ADJ, catalog ADJ01, accounts A07/A08, the template's amount field AMT as debit, the balance Bn() as credit
        assertTrue(out.contains("\"templateid\":59750,\"number\":\"S01\",\"name\":\"Saleselimination\",\"status\":\"1\",\"businesstype\":\"Sales\""), out);
        assertTrue(out.contains("\"accountdyn\":1516,\"entity\":\"1\",\"mycompany\":\"\",\"opcompany\":\"2\",\"debit\":\"59052\",\"credit\":\"\""), out);
        assertTrue(out.contains("\"accountdyn\":1517,\"entity\":\"2\",\"mycompany\":\"\",\"opcompany\":\"1\",\"debit\":\"\",\"credit\":\"Bn()\""), out);
        assertTrue(out.contains("\"model\":1,\"process\":1702,\"adjustcatalog\":59011}"), out);
        assertTrue(out.contains("\"number\":\"S02\",\"name\":\"Serviceselimination\",\"status\":\"0\""), out);
        assertFalse(out.contains("\"number\":\"S03\""), out);
        assertTrue(out.contains("分录设置“S01”导出成功。") && out.contains("分录设置“S02”导出成功。"), out);
    }
}
