package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.BaseDataScreensTest.assertScreensOpen;
import static standin.StartJobsTest.startOn;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.database.vo.ImportResult;

/** The jobs of area J5 (dimensions, models, schemes, carry-forward), each run through the start on example/J5.json. */
class J5JobsTest {

    private static final String DATA = "example/J5.json";

    private static String start(String... args) throws Exception {
        return startOn(DATA, args);
    }

    @Test
    void everyScreenOfTheAreaOpens() throws Exception {
        assertScreensOpen("src/test/resources/J5-screens.txt", DATA);
    }

    @Test
    void newModelNeedsAFreeNumberThenTheTaskSavesItAsCubePlusNumberAndIdWithItsPresets() throws Exception {
        String out = start("form", "bcm_model", "kd.fi.bcm.formplugin.model.ModelEdit", "set:name=Group", "set:startfy=28",
                "set:presetyear=2", "set:beginyearofmonth=1", "set:beginperiod=1", "set:isdetailtomonth=true", "set:shownumber=M1",
                "click:btn_save", "set:shownumber=GRP", "click:btn_save");
        // M1 is taken: nothing is dispatched; GRP goes to the create task, which returns the new model's id to the parent
        String taken = out.substring(out.indexOf("==click:btn_save"), out.indexOf("==set:shownumber=GRP"));
        assertTrue(taken.endsWith("[bcm_model]error:存在相同的编码。"), taken);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "feedback:\\{\"code\":\"200\",\"modelId\":(\\d+),\"success\":\"true\"}").matcher(out);
        assertTrue(m.find(), out);
        String id = m.group(1);
        assertTrue(out.contains("returntoparent:" + id), out);
        assertTrue(out.contains("insertbcm_model{\"id\":" + id + ",\"shownumber\":\"GRP\",\"number\":\"CUBEGRP" + id + "\""), out);
        assertTrue(out.contains("\"beginperiodtext\":\"本年January\",\"status\":\"C\""), out);
        // the creator gets the model's permission; the rate members go to the end of the tree as exchange-rate orgs
        assertTrue(out.contains("\"username\":\"Admin\",\"model\":" + id + "}"), out);
        assertTrue(out.matches(".*\"number\":\"RatePreset\",[^}]*\"dseq\":10000,\"longnumber\":\"Entity!RateEntity!RatePreset\",\"isexchangerate\":true.*"), out);
        assertFalse(out.contains("\"shownumber\":\"M1\",\"number\":\"CUBEM1"), out);
    }

    @Test
    void editingAModelRefusesALaterStartYearAndInsertsTheYearsBeforeAnEarlierOne() throws Exception {
        String out = start("form", "bcm_model", "kd.fi.bcm.formplugin.model.ModelEdit", "--pk", "7", "--status", "edit",
                "set:startfy=29", "set:startfy=26", "click:btn_edit");
        String later = out.substring(out.indexOf("==set:startfy=29"), out.indexOf("==set:startfy=26"));
        assertTrue(later.endsWith("[bcm_model]tip:不允许选择比原本大的财年。[bcm_model]valuestartfy:\"28\""), later);
        // 2024 -> 2022: FY2022 and FY2023 go under AllYear before FY2024, in the tree and the cube; two more preset years
        assertTrue(out.contains("\"number\":\"FY2022\",\"name\":\"2022年\",\"isleaf\":true,\"dseq\":1,\"level\":3,\"longnumber\":\"Year!AllYear!FY2022\""), out);
        assertTrue(out.contains("\"dseq\":2,\"level\":3,\"longnumber\":\"Year!AllYear!FY2023\""), out);
        assertTrue(out.contains("updatebcm_fymembertree{\"id\":7003,\"model\":7,\"dimension\":7013,\"number\":\"FY2024\",\"name\":\"2024\",\"parent\":7002,\"isleaf\":true,\"dseq\":3"), out);
        assertTrue(out.contains("\"cube\":\"CUBEOLD7\",\"dimension\":\"Year\",\"number\":\"FY2023\",\"parent\":\"AllYear\""), out);
        assertTrue(out.contains("updatebcm_model{\"id\":7,\"number\":\"CUBEOLD7\",\"shownumber\":\"OLD\",\"name\":\"Oldmodel\",\"reporttype\":\"1\",\"startfy\":\"26\",\"presetyear\":3"), out);
        assertTrue(out.contains("success:保存成功。"), out);
    }

    @Test
    void deletingAViewMemberNeedsARowThenDeletesOnlyItWithItsLog() throws Exception {
        String out = start(jobLine("# J5-05", 1).split(" "));
        assertTrue(out.contains("==item:baritemdel[bcm_dimcslschememanager]tip:请选择行。"), out);
        assertTrue(out.contains("\"formId\":\"bcm_dimensiondeltip\""), out);
        assertTrue(out.contains("success:删除成功。"), out);
        // T1 goes with its delete log; its sibling T2 and their parent T stay
        assertTrue(out.contains("deletebcm_entitymembertree108") && out.contains("deletebcm_olapmember9991"), out);
        assertTrue(out.contains("\"membernumber\":\"T1\"") && out.contains("\"operatetype\":\"4\""), out);
        assertFalse(out.contains("deletebcm_entitymembertree109") || out.contains("deletebcm_entitymembertree107"), out);
    }

    @Test
    void cubeClearOfAChosenRangeRunsOnlyWhenConfirmedAndDropsOnlyItsCells() throws Exception {
        String out = start("form", "bcm_modelolapoperation", "kd.fi.bcm.formplugin.model.ModelOlapOperationPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1L", "--param", "isClearData=true", "--param", "operationStatus=false", "--param",
                "paramData={\"Entity\":{\"102\":10},\"Scenario\":{\"201\":10},\"Year\":{\"299\":10},\"Period\":{\"3000000412\":10},"
                        + "\"Account\":{\"1502\":10},\"Currency\":{\"1602\":10}}",
                "set:model=1", "click:btn_clear", "confirm:btn_clear=no:No", "click:btn_clear", "confirm:btn_clear=yes");
        // declined: nothing runs; confirmed: the clear task runs on its numbered record
        assertTrue(out.contains("==confirm:btn_clear=no:No==click:btn_clear"), out);
        assertTrue(out.contains("[ModelOlapOperationTask]feedback:{\"code\":\"200\",\"success\":\"true\""), out);
        assertTrue(out.contains("\"number\":\"OLAP-001\"") && out.contains("\"opresult\":\"1\"}"), out);
        // only B's profit-and-loss cell of December 2023 in dollars goes; its balance-sheet cell stays
        assertTrue(out.contains("deleteolap_cell9403"), out);
        assertFalse(out.contains("deleteolap_cell9402") || out.contains("deleteolap_cell9401"), out);
    }

    /** The copy page with a source and a target member of each dimension, as the member selectors return them. */
    private static String copyCells(String targetScenario, boolean accountRange) throws Exception {
        java.util.List<String> args = new java.util.ArrayList<>(java.util.List.of("form", "bcm_modelolapoperation",
                "kd.fi.bcm.formplugin.model.ModelOlapOperationPlugin", "--app", "cm", "--param", "KEY_MODEL_ID=1L", "--param",
                "operationStatus=true", "set:model=1", "click:btn_copy"));
        String[][] ranges = {{"entity", "101", "101"}, {"scenario", "201", targetScenario}, {"year", "299", "300"},
                {"period", "3000000412", "3000000401"}, {"account", "1502", "1502"}, {"currency", "1601", "1601"},
                {"audittrail", "1700", "1700"}, {"changetype", "1800", "1800"}, {"internalcompany", "5822", "5822"},
                {"process", "5902", "5902"}};
        for (String[] r : ranges) {
            if (accountRange && "account".equals(r[0])) {
                // a range of two accounts, which the target takes over
                args.add("return:from_account=rows:[{\"memberid\":1501,\"scope\":10},{\"memberid\":1502,\"scope\":10}]");
                continue;
            }
            args.add("return:from_" + r[0] + "=rows:[{\"memberid\":" + r[1] + ",\"scope\":10}]");
            args.add("return:to_" + r[0] + "=rows:[{\"memberid\":" + r[2] + ",\"scope\":10}]");
        }
        args.add("click:btn_copy");
        return start(args.toArray(new String[0]));
    }

    @Test
    void cubeCopyNeedsEveryRangeAndAnOpenTargetPeriodThenCopiesTheChosenCells() throws Exception {
        // A's data period of January 2024 is open in ACT only: the budget target is refused, the actual one copied
        String refused = copyCells("202", false);
        assertTrue(refused.contains("==click:btn_copy[bcm_modelolapoperation]tip:必录项不能为空。"), refused);
        assertTrue(refused.contains("\"remark\":\"校验失败：\\n期间未开启：\\nA;BUD;FY2024;M_M01\\n\""), refused);
        assertFalse(refused.contains("insertolap_cell"), refused);
        String out = copyCells("201", false);
        assertTrue(out.contains("[ModelOlapOperationTask]feedback:{\"code\":\"200\",\"success\":\"true\""), out);
        assertTrue(out.contains("insertolap_cell{\"id\":3000000414,\"cube\":\"M1\",\"Entity\":\"A\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\","
                + "\"Period\":\"M_M01\",\"Account\":\"PL\",\"Currency\":\"CNY\""), out);
        assertTrue(out.contains("\"Process\":\"Rpt\",\"FMONEY\":500}"), out);
        // the range BS and PL: both of A's cells are copied, the range kept on the source side of the scheme only
        String range = copyCells("201", true);
        assertTrue(range.contains("\"Account\":\"PL\",\"Currency\":\"CNY\"") && range.contains("\"Process\":\"Rpt\",\"FMONEY\":900}"), range);
        assertTrue(range.contains("\"Period\":\"M_M01\",\"Account\":\"BS\",\"Currency\":\"CNY\""), range);
        assertTrue(range.contains("\\\"Period\\\":{\\\"3000000401\\\":10},\\\"Currency\\\""), range);
    }

    @Test
    void mappingSetsEnableOnePerModelAndDeleteOnlyDisabledOnes() throws Exception {
        String out = start("form", "bcm_bdmappinglist", "kd.fi.bcm.formplugin.dimension.SetMappingListPlugin", "--app", "cm",
                "--list", "bcm_bdmapping", "select:9601,9602", "item:bar_enable", "select:9602", "op:delete",
                "select:9602", "item:bar_disable", "select:9601", "item:bar_enable", "select:9602", "op:delete");
        // the list shows the sets of the models the user may see, of the consolidation app's report type (not BD03 of model 2)
        assertTrue(out.contains("billlistaprows:3[9601BD01CustomerstoUD1,9602BD02SupplierstoUD1,9443BD04CurrenciestoCurrency]"), out);
        assertTrue(out.contains("billlistaprows:2[9601BD01CustomerstoUD1,9443BD04CurrenciestoCurrency]==final"), out);
        // two sets of one model are not enabled together; an enabled set is not deleted
        assertTrue(out.contains("==item:bar_enable[bcm_bdmappinglist]hide:bar_import,bar_export[bcm_bdmappinglist]tip:该体系存在已启用的方案。"), out);
        assertTrue(out.contains("tip:请先设置为禁用状态，再执行删除操作。[bcm_bdmappinglist]operationdelete:cancelled"), out);
        // the event subscriptions follow whether a set is enabled
        assertTrue(out.contains("updatebcm_bdmapping{\"id\":9602,\"model\":1,\"number\":\"BD02\",\"name\":\"SupplierstoUD1\",\"reporttype\":\"1\",\"status\":\"0\",\"entryentity\":[]}"
                + "store:insertbos_log_operation"), out);
        // model 8's set BD04 stays enabled, so the subscriptions stay on
        assertFalse(out.contains("\"number\":\"bcm_bd_customer_sync\",\"name\":\"Customersync\",\"status\":\"0\"}"), out);
        assertTrue(out.contains("updatebcm_bdmapping{\"id\":9601,\"model\":1,\"number\":\"BD01\",\"name\":\"CustomerstoUD1\",\"reporttype\":\"1\",\"status\":\"1\",\"entryentity\":[]}"), out);
        assertTrue(out.contains("\"number\":\"bcm_bd_customer_sync\",\"name\":\"Customersync\",\"status\":\"1\"}"), out);
        // deleting a set drops every single-member mapping built on the sets
        assertTrue(out.contains("deletebcm_bdmapping9602") && out.contains("deletebcm_issinglemap9611store:deletebcm_issinglemap9612"), out);
    }

    @Test
    void mappingSetDeleteLogNamesTheDeletedSet() throws Exception {
        String out = start("form", "bcm_bdmappinglist", "kd.fi.bcm.formplugin.dimension.SetMappingListPlugin", "--app", "cm",
                "--list", "bcm_bdmapping", "select:9602", "item:bar_disable", "select:9601", "item:bar_enable", "select:9602", "op:delete");
        // the delete log names BD02, the set deleted, not BD01 enabled just before
        assertTrue(out.contains("deletebcm_bdmapping9602"), out);
        assertTrue(out.contains("“BD02”删除映射关系成功。"), out);
    }

    @Test
    void memberSyncListsWhatTreeAndCubeDisagreeOnAndSyncsTheChosenRows() throws Exception {
        String out = start(jobLine("# J5-11", 1).split(" "));
        // an org not in the cube, an account the cube writes in lower case, accounts missing from the cube, a cube-only member
        assertTrue(out.contains("[0]{\"id\":0,\"seq\":1,\"dimensionname\":\"Entity\",\"dimensionnum\":\"Entity\",\"sycnresult\":\"未同步\",\"relationmembernum\":\"MGT\""), out);
        assertTrue(out.contains("\"relationmembernum\":\"PL\",\"relationmembername\":\"Profitandloss\",\"olapmembernum\":\"pl\"}"), out);
        assertTrue(out.contains("\"relationmembernum\":\"\",\"relationmembername\":\"\",\"olapmembernum\":\"OLD\"}"), out);
        assertTrue(out.contains("\"formId\":\"bcm_sycndimensionmember\""), out);
        assertTrue(out.contains("[bcm_sycndimensionmember]fields:id=0,model=1[bcm_sycndimensionmember]tip:请选择维度。"), out);
        // the chosen rows: A08 is created under PL, pl renamed PL; then the rest of the accounts (A09)
        assertTrue(out.contains(",\"cube\":\"M1\",\"dimension\":\"Account\",\"number\":\"A08\",\"parent\":\"PL\""), out);
        assertTrue(out.contains("updatebcm_olapmember{\"id\":9953,\"cube\":\"M1\",\"dimension\":\"Account\",\"number\":\"PL\"}"), out);
        assertTrue(out.contains("success:同步成功1条数据。") && out.contains("\"number\":\"A09\",\"parent\":\"PL\""), out);
    }

    @Test
    void orgViewRefusesTheLegalFlagWhileMembersAreUnsubmittedThenSaves() throws Exception {
        String out = start(jobLine("# J5-12", 1).split(" "));
        // the dimension manager's "edit" on the view MgmtView of its view tree opens it with the view's pk
        assertTrue(out.contains("\"formId\":\"bcm_cslscheme\",\"showType\":\"Modal\",\"status\":\"EDIT\",\"pkId\":\"9003\""), out);
        assertTrue(out.contains("tip:该视图下有新增但未提交的组织成员，不能设为法定视图，请通过开启视图的方式提交成员后重新操作。[bcm_cslscheme]operationsave:cancelled"), out);
        assertTrue(out.contains("updatebcm_cslscheme{\"id\":9003,\"model\":1,\"dimension\":11,\"number\":\"MgmtView\",\"name\":\"Management\""), out);
        assertTrue(out.contains("\"opdescription\":\"MgmtViewManagement,保存成功\""), out);
    }

    @Test
    void enablingViewsTheFirstTimeSubmitsTheirMembersAtTheChosenDate() throws Exception {
        String out = start(jobLine("# J5-12", 2).split(" "));
        assertTrue(out.contains("==item:btn_enable[bcm_cslschemelist]tip:请选择需要“启用”的数据。"), out);
        assertTrue(out.contains("billlistaprows:4[9001LegalViewLegalview,9003MgmtViewManagementview,9004TaxViewTaxview,9002DefaultRateSchemeRateview]"), out);
        // the non-legal views ask for the date; their unsubmitted org is submitted at it and both views are enabled
        assertTrue(out.contains("\"formId\":\"bcm_cslschemesetdate\""), out);
        assertTrue(out.contains("\"number\":\"MGT\"") && out.contains("\"status\":\"C\",\"bizchangerds\":[],")
                && out.contains("\"effectivedate\":\"2024-01-0100:00:00\""), out);
        assertTrue(out.contains("\"number\":\"MgmtView\",\"name\":\"Managementview\",\"nodetype\":\"1\",\"isenable\":true"), out);
        // a disabled view is not disabled again
        assertTrue(out.contains("\"opdescription\":\"TaxViewTaxview,禁用成功\""), out);
        assertTrue(out.contains("tip:存在已经禁用的组织视图。"), out);
    }

    @Test
    void viewPreviewShowsTheViewsOrgsUnderTheirParent() throws Exception {
        String out = start(jobLine("# J5-12", 4).split(" "));
        assertTrue(out.contains("\"formId\":\"bcm_cslschemeview\"") && out.contains("\"cslschemeId\":9001"), out);
        assertTrue(out.contains("[0]{\"id\":105,\"seq\":1,\"number\":\"GRP\",\"name\":\"Group\""), out);
        assertTrue(out.contains("[1]{\"id\":102,\"seq\":2,\"number\":\"B\",\"name\":\"OrgB\"") && out.contains("\"memberid\":102,"), out);
        assertTrue(out.contains("\"memberid\":104,\"creator\":null,\"createtime\":null,\"modifier\":null,\"modifytime\":null,\"pid\":105}"), out);
        assertFalse(out.contains("\"number\":\"A1\""), out);
    }

    @Test
    void orgVersionsOfTwoPeriodsAreComparedAndTheDifferingOrgsMarked() throws Exception {
        String out = start(jobLine("# J5-14", 2).split(" "));
        // the org view opens the compare with no parameter; the compare works on the model the org view caches
        assertTrue(out.contains("[bcm_dimensionorgview]openform:{\"formId\":\"bcm_orgversion_compare\",\"showType\":\"MainNewTabPage\",\"params\":{}}"), out);
        assertTrue(out.contains("[bcm_orgversion_compare]tip:请选择对比的财年和期间。"), out);
        // A1 joins A in March: January shows A alone, December A with A1, and the differing rows are coloured
        assertTrue(out.contains("entrytreeentryentity:1rows[0]{\"id\":101,\"seq\":0,\"number\":\"A\""), out);
        assertTrue(out.contains("[1]{\"id\":103,\"seq\":1,\"number_target\":\"A1\",\"name_target\":\"OrgA1\",\"level_target\":2,\"parentid_target\":101"), out);
        assertTrue(out.contains("treeentryentity_target.setRowBackcolor:[{\"rows\":[0,1],\"backColor\":\"#ffd52e\""), out);
    }

    @Test
    void singleMemberPickerNeedsARowThenReturnsTheChosenMember() throws Exception {
        String out = start(jobLine("# J5-15", 1).split(" "));
        // the account tree under its root, then the chosen member goes back to the caller
        assertTrue(out.contains("[1]{\"id\":1501,\"seq\":2,\"number\":\"BS\",\"name\":\"Balancesheet\",\"memberid\":1501"), out);
        assertTrue(out.contains("==click:btnok[bcm_singlemember]isallshide:[bcm_singlemember]tip:请先选择数据。"), out);
        assertTrue(out.contains("returntoparent:{\"id\":1502,\"seq\":3,\"number\":\"PL\",\"name\":\"Profitandloss\",\"memberid\":1502"), out);
    }

    @Test
    void lockPlanNeedsPeriodsAValidUniqueNumberThenSavesAfterTheStagesLastPlan() throws Exception {
        String out = start(jobLine("# J5-16", 1).split(" "));
        assertTrue(out.contains("==click:btn_confirm[bcm_datalockplan]tip:有效期间不能为空。"), out);
        assertTrue(out.contains("tip:“编码”不能重复。"), out);
        assertTrue(out.contains("tip:编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符"), out);
        // the record of the setting, then the plan after P1 of stage S1 with its year and periods
        assertTrue(out.contains("insertbcm_error_log{\"id\":3000000413,\"model\":1,\"title\":\"锁定方案\""), out);
        assertTrue(out.contains("insertbcm_datalockplanentity{\"id\":3000000414,\"number\":\"P2\",\"name\":\"Plan2\",\"scenario\":201,\"stage\":9701,\"dseq\":2,"), out);
        assertTrue(out.contains("\"entryentity\":[{\"year\":300,\"yearscope\":\"1\",\"periods\":[3000000401,3000000402]"), out);
        assertTrue(out.contains("returntoparent:true"), out);
    }

    @Test
    void lockRangesOfAPlanAreSavedAsTheEditVersionAndSubmittedAsTheRunVersion() throws Exception {
        String page = "child:bcm_datalocksetting:";
        String out = start("form", "bcm_dimensionmanager", "kd.fi.bcm.formplugin.dimension.DimensionDisplayList", "--app", "cm",
                "--param", "KEY_MODEL_ID=\"1\"", "item:toolbarap:stagesetting", page + "set:scenario=201", page + "item:baritemsave",
                page + "tree:treeviewap=9711", page + "op:newentry", page + "row:entryentity=0", page + "click:account",
                page + "return:MulTiF7|0|Account=rows:[{\"id\":1501,\"number\":\"BS\",\"name\":\"Balancesheet\",\"scope\":10}]",
                page + "item:baritemsave", page + "item:baritemsubmit", page + "confirm:commitCallBack=yes");
        assertTrue(out.contains("\"formId\":\"bcm_datalocksetting\",\"showType\":\"MainNewTabPage\",\"caption\":\"分段设置\",\"params\":{\"KEY_MODEL_ID\":1}"), out);
        assertTrue(out.contains("[bcm_datalocksetting]tip:请选择锁定方案。"), out);
        // the account column opens the multi-member selector of the lock dimension
        assertTrue(out.contains("\"formId\":\"bcm_multiplememberf7_adj\",\"showType\":\"Modal\",\"caption\":\"Account\",\"params\":{\"KEY_MODEL_ID\":\"1\",\"dimensionid\":15"), out);
        assertTrue(out.contains(",\"model\":1,\"plan\":9711,\"dseq\":0,\"issubmit\":false,"
                + "\"memscope\":[{\"dimension\":15,\"member\":1501,\"scope\":10"), out);
        assertTrue(out.contains("\"plan\":9711,\"dseq\":0,\"issubmit\":\"1\",\"memscope\":[{") && out.contains("success:提交成功。"), out);
    }

    @Test
    void viewOrderIsSavedInTheOrderOfTheRows() throws Exception {
        String out = start(jobLine("# J5-12", 3).split(" "));
        // the tax view moved above the management view; the views are numbered from 0 in the new order
        assertTrue(out.contains("\"number\":\"LegalView\",\"name\":\"Legalview\",\"nodetype\":\"1\",\"isenable\":true,\"islegalorgview\":true,\"dseq\":0"), out);
        assertTrue(out.contains("\"number\":\"TaxView\",\"name\":\"Taxview\",\"nodetype\":\"1\",\"isenable\":false,\"islegalorgview\":false,\"dseq\":1"), out);
        assertTrue(out.contains("\"number\":\"MgmtView\",\"name\":\"Managementview\",\"nodetype\":\"1\",\"isenable\":false,\"islegalorgview\":false,\"dseq\":2"), out);
        assertTrue(out.contains("[bcm_cslschemelist]success:保存成功。"), out);
        // the list shows the views in their new order
        assertTrue(out.contains("billlistaprows:4[9001LegalViewLegalview,9004TaxViewTaxview,9003MgmtViewManagementview,"), out);
    }

    @Test
    void deletingATemplateDropsWhatRefersToItAndLeavesTheOthers() throws Exception {
        String out = start("service", "kd.fi.bcm.formplugin.util.TemplateDeleteUtil", "deleteTemplates", "[1,[9901],[],{}]");
        assertTrue(out.contains("deletebcm_templateentity9901"), out);
        assertTrue(out.contains("deletebcm_reportdata_custseting9921") && out.contains("deletebcm_templanguage9911"), out);
        assertFalse(out.contains("deletebcm_templateentity9902") || out.contains("rollback"), out);
    }

    @Test
    void archivingLocksThePeriodInTheCubeInPlaceOfItsRangesUntilTakenBack() throws Exception {
        String out = start("form", "bcm_datalockbackup", "kd.fi.bcm.formplugin.dimension.datalock.DataLockBackupList", "--app", "cm",
                "--param", "model=1", "set:scenario=201", "set:year=300", "set:period=3000000401", "item:backup", "item:redobackup");
        // the range of January lists its orgs; the archive mark replaces it in the cube, the February range stays
        assertTrue(out.contains("\"scopename\":\"LOCK_P1_1\",\"account\":\"[\\\"BS\\\"]\""), out);
        java.util.regex.Matcher mark = java.util.regex.Pattern.compile("insertbcm_lockscope\\{\"id\":(\\d+),\"scene\":\"ACT\",\"year\":\"FY2024\","
                + "\"period\":\"M_M01\",\"type\":\"1\",\"scopename\":\"archive_ACT_FY2024_M_M01\"").matcher(out);
        assertTrue(mark.find(), out);
        assertTrue(out.contains("\"name\":\"archive_ACT_FY2024_M_M01\",\"scope\":\"{\\\"dimensions\\\":[\\\"Scenario\\\",\\\"Year\\\",\\\"Period\\\","
                + "\\\"Currency\\\",\\\"Entity\\\",\\\"Account\\\"],\\\"members\\\":[[\\\"ACT\\\"],[\\\"FY2024\\\"],[\\\"M_M01\\\"],[\\\"*\\\"],[\\\"*\\\"],[\\\"*\\\"]]}\""), out);
        assertTrue(out.contains("\"name\":\"LOCK_P1_2\",\"scope\":\"{\\\"dimensions\\\":[\\\"Scenario\\\",\\\"Year\\\",\\\"Period\\\","
                + "\\\"Currency\\\",\\\"Entity\\\",\\\"Account\\\"],\\\"members\\\":[[\\\"ACT\\\"],[\\\"FY2024\\\"],[\\\"M_M02\\\"],[],[\\\"A_A1\\\"],[\\\"*\\\"]]}\""), out);
        assertTrue(out.contains("success:归档成功。") && out.contains("success:反归档成功。"), out);
        // taken back: the mark is deleted and the status reads not archived
        assertTrue(out.contains("deletebcm_lockscope" + mark.group(1)), out);
        assertTrue(out.endsWith("backupstatus=\"未归档\"") || out.contains("backupstatus=\"未归档\"store:"), out);
    }

    @Test
    void lockCompareListsEachSideAndSyncsTheChosenRowsToTheCube() throws Exception {
        String out = start("form", "bcm_datalockcompare", "kd.fi.bcm.formplugin.dimension.datalock.DataLockComparePlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1L", "item:btn_compare", "item:btn_sycn", "row:entryentity=1,2", "item:btn_sycn", "confirm:sync=yes");
        assertTrue(out.contains("==item:btn_sycn[bcm_datalockcompare]tip:请选择要同步的数据。"), out);
        // the range in the cube misses org C; the cube's old scope is dropped, the range rewritten, the scope only in the database stays listed
        assertTrue(out.contains("deletebcm_olaplockscope9742store:deletebcm_olaplockscope9741"), out);
        assertTrue(out.contains("\"name\":\"LOCK_P1_1\",\"scope\":\"{\\\"dimensions\\\":[\\\"Account\\\",\\\"Currency\\\",\\\"Entity\\\",\\\"Period\\\","
                + "\\\"Scenario\\\",\\\"Year\\\"],\\\"members\\\":[[\\\"BS\\\"],[\\\"CNY\\\"],[\\\"GRP_B\\\",\\\"GRP_C\\\"]"), out);
        assertTrue(out.contains("entryentity:1rows[0]{\"id\":0,\"seq\":1,\"rectype\":\"1\",\"scopename\":\"LOCK_P1_2\",\"dbdiff\":\"只存在关系库\""), out);
        assertTrue(out.contains("\"opdescription\":\"锁定名称：LOCK_OLD,LOCK_P1_1成功同步到多维库。\""), out);
    }

    @Test
    void lockCompareSyncsAScopeOnlyInTheDatabaseWithItsMembers() throws Exception {
        String out = start("form", "bcm_datalockcompare", "kd.fi.bcm.formplugin.dimension.datalock.DataLockComparePlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1L", "item:btn_compare", "row:entryentity=0", "item:btn_sycn", "confirm:sync=yes");
        // the range only in the database goes to the cube with its scenario, year, period, org and account members
        assertTrue(out.contains("\"name\":\"LOCK_P1_2\",\"scope\":\"{\\\"dimensions\\\":[\\\"Account\\\",\\\"Currency\\\",\\\"Entity\\\",\\\"Period\\\","
                + "\\\"Scenario\\\",\\\"Year\\\"],\\\"members\\\":[[\\\"*\\\"],[],[\\\"A_A1\\\"],[\\\"M_M02\\\"],[\\\"ACT\\\"],[\\\"FY2024\\\"]]}\""), out);
    }

    @Test
    void reportDataImportNeedsTheReportListsPeriodAndAFileAndListsTheDimensionOrder() throws Exception {
        String noPeriod = start(jobLine("# J5-18", 1).split(" "));
        assertTrue(noPeriod.contains("opencancelled:请选择“期间”。"), noPeriod);
        String out = start(jobLine("# J5-18", 2).split(" "));
        // system dimensions in the import order, then the import refuses to start without an uploaded file
        assertTrue(out.contains("textareafield=\"导入维度顺序：\\nEntity\\nAccount\\nScenario\\nYear\\nPeriod\\nProcess\\nChangetype\\nAudittrail\\nIntercompany\\nCurrency\""), out);
        assertTrue(out.contains("==click:btnimport[bcm_hbldataimport]tip:请先上传需要导入的文件。"), out);
        assertTrue(out.contains("returntoparent:\"btnlog\""), out);
    }

    @Test
    void reportDataImportStoresTheRowsOfReportEntryAuditTrailsAndRefusesAFileWithAnotherOne() throws Exception {
        String out = start(jobLine("# J5-18", 4).split(" "));
        // both rows of EntityInput (data source 1, report entry) go into the cube at the report list's period, with the log
        assertTrue(out.contains("insertolap_cell{\"id\":3000000413,\"cube\":\"M1\",\"Entity\":\"A\",\"Account\":\"A01\",\"Scenario\":\"ACT\","
                + "\"Year\":\"FY2024\",\"Period\":\"M_M01\",\"Process\":\"IRpt\",\"ChangeType\":\"EndingBalance\",\"AuditTrail\":\"EntityInput\","
                + "\"InternalCompany\":\"ICEntity\",\"Currency\":\"CNY\",\"FMONEY\":120}"), out);
        assertTrue(out.contains("\"Account\":\"A02\"") && out.contains("\"FMONEY\":80.5}"), out);
        assertTrue(out.contains("insertbcm_olapimportlog_base{\"id\":3000000415,\"model\":1,\"scenario\":201,\"year\":300,\"period\":3000000401,"
                + "\"filename\":\"J5-reportdata.txt\",\"imporgs\":\"OrgA\",\"status\":\"1\""), out);
        // a row of EntryAdj (data source 3) is refused in the error form and nothing of the file is stored
        String refused = start(jobLine("# J5-18", 6).split(" "));
        Matcher msg = Pattern.compile("\"formId\":\"bcm_dataimporterrortips\"[^}]*\"msg\":\"([^\"]+)\"").matcher(refused);
        assertTrue(msg.find(), refused);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(msg.group(1))))) {
            List<?> rows = (List<?>) in.readObject();
            ImportResult first = (ImportResult) rows.get(0);
            assertEquals("A;A02;ACT;FY2024;M_M01;IRpt;EndingBalance;EntryAdj;ICEntity;CNY;80.5", first.getDims());
            assertEquals("“审计线索编码”属性不支持数据导入。", first.getError());
            assertTrue(((ImportResult) rows.get(1)).isCheckStatus());
        }
        assertFalse(refused.contains("insertolap_cell") || refused.contains("insertbcm_olapimportlog_base"), refused);
    }

    @Test
    void reportDataImportRoundsAnAmountWithNoMoreDigitsThanANegativeAccountScaleHalfUp() throws Exception {
        // A02 at scale -2: 80.5 has as many integer digits as the scale drops, and rounds half up to 100, not to 0
        String out = start(jobLine("# J5-18", 11).split(" "));
        assertTrue(out.contains("\"Account\":\"A02\"") && out.contains("\"Currency\":\"CNY\",\"FMONEY\":100}"), out);
        assertTrue(out.contains("\"FMONEY\":120}"), out);
    }

    @Test
    void carrySettingsRefuseAnEmptyLastPeriodThenSaveOneRowAPeriod() throws Exception {
        String out = start(jobLine("# J5-19", 1).split(" "));
        // the carry list opens the stored carry map of ACT FY2024 (9501) for editing
        assertTrue(out.contains("\"formId\":\"bcm_carrymap\",\"showType\":\"MainNewTabPage\",\"caption\":\"年初结转-公共设置\",\"status\":\"EDIT\",\"pkId\":9501"), out);
        assertTrue(out.contains("==child:bcm_carrymap:item:baritesave[bcm_carrymap]tip:第2行上年期间不能为空。"), out);
        // the scenario's three periods each carry from December of the year before; the special row stays
        assertTrue(out.contains("updatebcm_carrymap{\"id\":9501,\"model\":1,\"scenario\":201,\"year\":300,\"entryentity\":[{"), out);
        assertTrue(out.contains("\"curyear\":300,\"curperiod\":3000000401,\"lastyear\":299,\"lastscenario\":201,\"lastperiod\":3000000412}"), out);
        assertTrue(out.contains("\"curperiod\":3000000412,\"lastyear\":299,\"lastscenario\":201,\"lastperiod\":3000000412}],\"specialentry\":[{\"id\":9521,"), out);
        assertFalse(out.contains("insertbcm_carrymap"), out);
        assertTrue(out.contains("\"opdescription\":\"年初结转-公共设置保存成功。\""), out);
    }

    @Test
    void specialCarryRowsNeedTheirSourcePeriodAndKeepTheChosenScope() throws Exception {
        String out = start(jobLine("# J5-19", 2).split(" "));
        assertTrue(out.contains("\"caption\":\"年初结转-特殊设置\",\"status\":\"EDIT\",\"pkId\":9501"), out);
        assertTrue(out.contains("tip:第2行来源期间设置不能为空。"), out);
        assertTrue(out.contains("\"dimension\":\"科目:PLProfitandloss;\",\"dimensionscope\":\"{\\\"account\\\":[{\\\"id\\\":\\\"1502\\\""), out);
        assertTrue(out.contains("\"opdescription\":\"年初结转-特殊设置保存成功。\""), out);
    }

    @Test
    void specialSettingsAreCopiedFromAnotherScenarioButNotFromTheSameOne() throws Exception {
        String copy = start(jobLine("# J5-19", 4).split(" "));
        assertTrue(copy.contains("==child:bcm_carrysettingcopy:click:btn_ok[bcm_carrysettingcopy]tip:目标“情景”、“财年”不能与源“情景”、“财年”一致。"), copy);
        assertTrue(copy.contains("returntoparent:{\"scenarioId\":\"201\",\"yearId\":\"300\"}"), copy);
        // the budget scenario gets its carry map with the actual scenario's special row, saved at once
        assertTrue(copy.contains("success:复制成功。"), copy);
        assertTrue(copy.contains("insertbcm_carrymap{") && copy.contains("\"specialentry\":[{") && copy.contains("\"model\":1,\"scenario\":202,\"year\":300}"), copy);
        assertTrue(copy.contains("\"dimensionscope\":\"{\\\"account\\\":[{\\\"id\\\":\\\"1501\\\""), copy);
    }

    @Test
    void carryListNeedsAnOrgRowThenHandsTheChosenOrgsToTheConfirmForm() throws Exception {
        String out = start(jobLine("# J5-20", 1).split(" "));
        assertTrue(out.contains("==item:btn_carry[bcm_carrylist]error:请选择需要年结的组织行。"), out);
        // the previous year's record of C shows the default source; B and C go on with the periods of the scenario
        assertTrue(out.contains("\"orgnumber\":\"C\",\"orgname\":\"OrgC\",\"orgid\":\"104\",\"row\":9301,\"carrystatus\":\"1\""), out);
        assertTrue(out.contains("\"account\":\"默认：Actual_2023_Dec\""), out);
        assertTrue(out.contains("\"formId\":\"bcm_carryconfirm_multi\",\"showType\":\"Modal\",\"params\":{\"periods\":\"[3000000401,3000000402,3000000412]\""), out);
        assertTrue(out.contains("\"orgids\":[\"102\",\"104\"]"), out);
    }

    @Test
    void carryConfirmCopiesLastYearsCellsAndRecordsTheSpecialRows() throws Exception {
        String out = start("form", "bcm_carryconfirm_multi", "kd.fi.bcm.formplugin.carry.NewBeginYearCarryConfirmPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1L", "--param", "bcm_scenemembertree=201L", "--param", "bcm_fymembertree=300L",
                "--param", "bcm_periodmembertree=3000000401L", "--param", "lastyearid=299L",
                "--param", "periods=\"[3000000401,3000000402]\"", "--param", "orgids=[\"105\",\"102\"]",
                "click:btn_ok", "row:entryentity=0", "click:btn_ok");
        assertTrue(out.contains("==click:btn_ok[bcm_carryconfirm_multi]tip:请先选择要执行的行。"), out);
        // B's two cells of FY2023.M_M12 are written to FY2024.M_M01; C (not chosen) and A1 stay
        assertTrue(out.contains("insertolap_cell{\"id\":3000000413,\"cube\":\"M1\",\"Entity\":\"B\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M_M01\",\"Account\":\"BS\""), out);
        assertTrue(out.contains("\"Entity\":\"B\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M_M01\",\"Account\":\"PL\",\"Currency\":\"USD\",\"AuditTrail\":\"EntityInput\",\"ChangeType\":\"EndingBalance\",\"FMONEY\":45}"), out);
        assertFalse(out.contains("\"Entity\":\"C\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\""), out);
        // each org gets a carried record with the special row (budget December, account BS)
        assertTrue(out.contains("\"carrystatus\":\"1\",\"entryentity\":[{\"id\":3000000420,\"seq\":1,\"scope\":\"10\",\"entityscope\":\"\",\"account\":1501,"
                + "\"scenario\":202,\"sourceperiod\":3000000412}],\"model\":1,\"scene\":201,\"lastscene\":201,\"year\":300,"
                + "\"period\":3000000401,\"lastperiod\":3000000412,\"org\":102"), out);
        assertTrue(out.contains("returntoparent:\"finish\""), out);
    }

    @Test
    void carryConfirmLogsEachOrgWithItsOwnPrefixOnly() throws Exception {
        String out = start("form", "bcm_carryconfirm_multi", "kd.fi.bcm.formplugin.carry.NewBeginYearCarryConfirmPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1L", "--param", "bcm_scenemembertree=201L", "--param", "bcm_fymembertree=300L",
                "--param", "bcm_periodmembertree=3000000401L", "--param", "lastyearid=299L",
                "--param", "periods=\"[3000000401,3000000402]\"", "--param", "orgids=[\"105\",\"102\"]",
                "row:entryentity=0", "click:btn_ok");
        // the second org's log line names B alone, not the first org's text before it
        assertTrue(out.contains("\"opdescription\":\"BOrgBFY2024.M_M01ACTFY2023.M_M12->ACTFY2024.M_M01:2cells成功\""), out);
        assertFalse(out.contains("\"opdescription\":\"BOrgBFY2024.M_M01GRP"), out);
    }

    @Test
    void systemImportBringsCustomersInAsOtherOrgsOnly() throws Exception {
        String out = start(jobLine("# J5-09", 1).split(" "));
        // the dimension manager's system import on ICOEntity of the intercompany dimension opens the import page
        assertTrue(out.contains("\"formId\":\"bcm_import_ico_entity\",\"showType\":\"Modal\",\"caption\":\"系统导入-外部往来组织\""), out);
        // under ICEntity nothing is brought in; under ICOEntity both customers become members, in the cube too
        assertTrue(out.contains("[bcm_import_ico_entity]hide:searchflex[bcm_import_ico_entity]tip:仅外部组织允许引入。"), out);
        assertTrue(out.contains("\"number\":\"CU01\",\"name\":\"CustomerOne\",\"level\":3,"), out);
        assertTrue(out.contains("\"longnumber\":\"InternalCompany!ICOEntity!CU01\""), out);
        assertTrue(out.contains("\"longnumber\":\"InternalCompany!ICOEntity!CU02\""), out);
        assertTrue(out.contains("\"dimension\":\"InternalCompany\",\"number\":\"CU02\",\"parent\":\"ICOEntity\""), out);
        assertTrue(out.contains("\"membernumber\":\"CU01\",\"membername\":\"CustomerOne\",\"operatetype\":\"9\""), out);
        assertFalse(out.contains("\"longnumber\":\"InternalCompany!ICEntity!CU01\""), out);
    }

    @Test
    void orgViewShowsTheViewsOrgsAndExportsByLevelOnlyForOrgs() throws Exception {
        String out = start(jobLine("# J5-14", 1).split(" "));
        // the dimension manager's org view on Entity; it shows the orgs of view 9001 (GRP with B and C)
        assertTrue(out.contains("\"formId\":\"bcm_dimensionorgview\",\"showType\":\"MainNewTabPage\",\"params\":{\"membermodel\":\"bcm_entitymembertree\",\"dimensionId\":\"11\""), out);
        assertTrue(out.contains("[bcm_dimensionorgview]entrytreeentryentity:3rows[0]{\"id\":105,\"seq\":1,\"number\":\"GRP\""), out);
        assertTrue(out.contains("[1]{\"id\":102,\"seq\":2,\"number\":\"B\"") && out.contains("[2]{\"id\":104,\"seq\":3,\"number\":\"C\""), out);
        assertTrue(out.contains("[bcm_dimensionorgview]fields:id=0,model=1,cslscheme=9001,"), out);
        // the internal-company dimension shows its groups and refuses the level export
        assertTrue(out.contains("treeleftnode:5821Intercompany(+2below)"), out);
        assertTrue(out.contains("[bcm_dimensionorgview]tip:仅支持组织按级次导出。"), out);
        assertTrue(out.contains("download:tempfile") && out.contains("\"opname\":\"按级次导出\",\"opdescription\":\"导出成功\""), out);
    }

    @Test
    void levelExportOfAViewsOrgTakesTheMembersBelowItInThatViewOnly() throws Exception {
        // MgmtView (9003) also holds a GRP with a member D below it, under the same long numbers as LegalView's GRP
        com.alibaba.fastjson.JSONObject data = com.alibaba.fastjson.JSON.parseObject(Files.readString(Path.of(DATA), StandardCharsets.UTF_8));
        data.getJSONArray("bcm_entitymembertree").add(com.alibaba.fastjson.JSON.parseObject("{\"id\":110,\"number\":\"GRP\",\"name\":\"Group\","
                + "\"longnumber\":\"Entity!GRP\",\"cslscheme\":9003,\"dimension\":11,\"model\":1,\"level\":2,\"dseq\":10,\"parent\":100}"));
        data.getJSONArray("bcm_entitymembertree").add(com.alibaba.fastjson.JSON.parseObject("{\"id\":111,\"number\":\"D\",\"name\":\"Org D\","
                + "\"longnumber\":\"Entity!GRP!D\",\"cslscheme\":9003,\"dimension\":11,\"model\":1,\"level\":3,\"dseq\":11,\"parent\":110}"));
        Path file = Files.createTempFile("J5-views", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, data.toJSONString().getBytes(StandardCharsets.UTF_8));
        // the level export of LegalView's GRP (the run's first download)
        String out = startOn(file.toString(), jobLine("# J5-14", 1).split(" "));
        Matcher url = Pattern.compile("download:(tempfile/download\\.do\\?configKey=redis\\.serversForCache&id=tempfile-[0-9a-f-]{36})").matcher(out);
        assertTrue(url.find(), out);
        StringBuilder numbers = new StringBuilder();
        try (org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(
                kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1)))) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                numbers.append(sheet.getRow(r).getCell(0).getStringCellValue()).append(' ');
            }
        }
        assertEquals("GRP B C ", numbers.toString());
    }

    @Test
    void shareIsSavedBelowTheTargetOnlyWithoutCycleOrRepeat() throws Exception {
        String out = start(jobLine("# J5-04 Browse", 1).split(" "));
        // the dimension manager's "add share" on BS opens the dialog for the Account dimension
        assertTrue(out.contains("\"formId\":\"bcm_sharinglist\",\"showType\":\"Modal\",\"params\":{\"opType\":\"new\",\"dimensionId\":\"15\""), out);
        assertTrue(out.contains("tip:请选择需要共享的维度成员。"), out);
        // BS below itself would close a cycle; PL goes below BS once, the second pick is refused
        assertTrue(out.contains("tip:存在相互共享或循环共享,不可共享成为下级成员。"), out);
        assertTrue(out.contains("tip:可共享0条。PL已被选中，不能重复选择。"), out);
        // one share row: a copy of PL below BS, after BS's last child (A06, dseq 9), its path from BS's
        assertTrue(out.contains("\"number\":\"PL\""), out);
        assertTrue(out.contains("\"level\":3,\"dseq\":10,\"storagetype\":3,\"share\":0,\"longnumber\":\"Account!BS!PL\""), out);
        assertTrue(out.contains("\"parent\":\"1501\",\"issysmember\":4,"), out);
        assertTrue(out.contains("\"copyfrom\":1502}"), out);
        assertTrue(out.contains("\"membernumber\":\"PL\",\"membername\":\"Profitandloss\",\"operatetype\":\"3\""), out);
    }

    @Test
    void versionNoticeIsSilencedForTheCurrentVersionOnlyWhenAsked() throws Exception {
        String plain = start(jobLine("# J5-21", 2).split(" "));
        assertTrue(plain.contains("close:") && !plain.contains("bcm_userignorversion"), plain);
        String out = start(jobLine("# J5-21", 3).split(" "));
        // the first version of the version notes is remembered for the user and the app
        assertTrue(out.contains("insertbcm_userignorversion{\"id\":3000000419,\"user\":1,\"appnum\":\"cm\",\"version\":\"1.0\"}"), out);
    }

    @Test
    void newDimensionIsAUserDefinedOneInTheNextFreeFieldAfterTheOthers() throws Exception {
        String out = start(jobLine("# J5-06", 1).split(" "));
        // ordered after the model's ten dimensions, kept in the first free user field, dynamically calculated
        assertTrue(out.contains("\"number\":\"Product\",\"name\":\"Product\",\"shortnumber\":\"PD\",\"dseq\":11,\"status\":\"C\","
                + "\"membermodel\":\"bcm_userdefinedmembertree\",\"membertable\":\"t_bcm_structofdefined\","
                + "\"memberform\":\"bcm_userdefinedmembertree\",\"fieldmapped\":\"dim1\",\"storagetype\":\"5\""), out);
        assertTrue(out.contains("\"cusnumber\":\"color\",\"cusname\":\"Color\",\"cuscreator\":1"), out);
        // the confirm after the save finds the dimension's PDNone member and closes with the added dimension
        assertTrue(out.contains("success:保存成功") && out.contains("returntoparent:\"addNew\""), out);
        // editing a user-defined dimension to hidden without a default member is refused
        String hidden = start(jobLine("# J5-06", 2).split(" "));
        assertTrue(hidden.contains("tip:当设置维度为隐藏时，需要设置隐藏维度的默认值成员。"), hidden);
    }

    @Test
    void differenceMemberIsAddedUnderTheProcessRootOnceInTreeAndCube() throws Exception {
        String run = jobLine("# J5-04 Add", 1);
        String out = start(run.split(" "));
        assertTrue(out.contains("insertbcm_processmembertree{\"id\":3000000413,\"number\":\"DIF\",\"name\":\"DIF\",\"level\":2,\"dseq\":2,"
                + "\"isleaf\":true,\"longnumber\":\"Process!DIF\""), out);
        assertTrue(out.contains("insertbcm_olapmember{\"id\":3000000414,\"cube\":\"M1\",\"dimension\":\"Process\",\"number\":\"DIF\",\"parent\":\"Process\""), out);
        assertTrue(out.contains("success:合并差额成员生成成功。"), out);
        // a second click finds DIF there and adds nothing
        String twice = start((run + " item:toolbarap:adddifprocess").split(" "));
        assertTrue(twice.indexOf("\"number\":\"DIF\",\"name\":\"DIF\"") == twice.lastIndexOf("\"number\":\"DIF\",\"name\":\"DIF\""), twice);
    }

    @Test
    void newAccountOfTheMemberFormIsSavedBelowItsParentWithCubeMemberAndLogButNotWithATakenNumber() throws Exception {
        String out = start(jobLine("# J5-04 New", 4).split(" "));
        // A10 below BS: its long number from BS's, after BS's last child, in the cube below BS, logged as added
        assertTrue(out.contains("insertbcm_accountmembertree{\"id\":3000000413,") && out.contains("\"number\":\"A10\",\"name\":\"Prepaid\","
                + "\"simplename\":\"\",\"description\":\"\",\"longnumber\":\"Account!BS!A10\",\"level\":3,\"dseq\":10,\"isleaf\":true"), out);
        assertTrue(out.contains("\"model\":1,\"dimension\":15,\"parent\":1501,"), out);
        assertTrue(out.contains("insertbcm_olapmember{\"id\":3000000414,\"cube\":\"M1\",\"dimension\":\"Account\",\"number\":\"A10\",\"parent\":\"BS\""), out);
        assertTrue(out.contains("\"memberid\":3000000413,\"membernumber\":\"A10\",\"membername\":\"Prepaid\",\"operatetype\":\"1\""), out);
        // A01 is taken in the dimension: refused, nothing more is stored
        assertTrue(out.contains("[bcm_accountmembertree]error:编码“A01”已存在。[bcm_accountmembertree]operationsave:failed"), out);
        assertEquals(1, out.split("insertbcm_accountmembertree", -1).length - 1, out);
    }

    @Test
    void memberOpenedFromTheManagersHyperlinkShowsTheStoredMemberAndSavesItsEdit() throws Exception {
        String out = start("form", "bcm_dimensionmanager", "kd.fi.bcm.formplugin.dimension.DimensionDisplayList", "--app", "cm",
                "--param", "KEY_MODEL_ID=\"1\"", "tree:treeviewap=15", "link:number=2", "child:bcm_accountmembertree:set:name=Income statement",
                "child:bcm_accountmembertree:op:save");
        assertTrue(out.contains("\"pkId\":\"1502\"") && out.contains("operationsave:done[1502]"), out);
        assertTrue(out.contains("updatebcm_accountmembertree{\"id\":1502,\"model\":1,\"dimension\":15,\"number\":\"PL\",\"name\":\"Incomestatement\","
                + "\"parent\":1500"), out);
        assertTrue(out.contains("\"longnumber\":\"Account!PL\"") && !out.contains("insertbcm_accountmembertree"), out);
    }

    @Test
    void importSyncTakesTheNamesOfTheSourceRecordsForMembersWithASource() throws Exception {
        String out = start(jobLine("# J5-04 Sync", 1).split(" "));
        // CU03 came from the customers (source 3): its name follows the customer's; members without a source keep theirs
        assertTrue(out.contains("updatebcm_icmembertree{\"id\":5826,\"model\":1,\"number\":\"CU03\",\"name\":\"CustomerThree\""), out);
        assertTrue(out.contains("success:同步完成，更新成功1条记录。"), out);
    }

    @Test
    void forbiddenRecordsWithoutADateAreCopiedLastToTheMemberOfTheSameNumber() throws Exception {
        String out = start(jobLine("# J5-04 Keep", 4).split(" "));
        assertTrue(out.contains("updatebcm_icmembertree{\"id\":5827,") && out.contains("\"forbiddenrecords\":[{\"id\":3000000415,\"seq\":1,"
                + "\"forbiddentype\":\"0\",\"forbiddeneffdate\":\"2024-03-0100:00:00\""), out);
        assertTrue(out.contains("\"forbiddenrecords\":[{\"id\":3000000414,\"seq\":1,"), out);
    }

    @Test
    void rootIntercompanyMemberAddsAForbiddenRecordOfTheOtherType() throws Exception {
        String out = start(jobLine("# J5-04 Forbidden", 2).split(" "));
        assertTrue(out.contains("entryforbiddenrecords:1rows[0]{\"id\":0,\"seq\":1,\"forbiddentype\":\"1\""), out);
    }

    @Test
    void accountImportRefusesABadScaleDryRunStoresNothingAndTheImportAddsMembersBelowTheirParents() throws Exception {
        // the dimension manager opens the import of the Account dimension with its import plugin and template; its preview
        // opens the import page as a dry run
        String dry = start(jobLine("# J5-07", 3).split(" "));
        assertTrue(dry.contains("\"formId\":\"bcm_batch_bos_importstart\"") && dry.contains(
                "\"ClassName\":\"kd.fi.bcm.formplugin.dimension.batchimp.AccountDimensionBatchImport\"")
                && dry.contains("\"BillFormId\":\"bcm_accountmemberimp\""), dry);
        assertTrue(dry.contains("row4:科目精度只允许输入[-4,15]范围内的整数。") && dry.contains("import:4rows,2failed(dryrun)"), dry);
        assertFalse(dry.contains("insertbcm_accountmember"), dry);
        // the dry run is listed for the last-import comparison
        String list = start("form", "bcm_importcompare", "kd.fi.bcm.formplugin.dimension.batchimp.plugins.lastimportlist.ImportCompareList",
                "--app", "cm", "--param", "modelId=\"1\"", "--param", "entityName=bcm_accountmembertree");
        assertTrue(list.contains("J5-accounts.xlsx") && list.contains("Account"), list);
        String out = start(jobLine("# J5-07", 4).split(" "));
        // A13's parent X99 is no member: the row is refused, the others are stored
        assertTrue(out.contains("row5:上级编码不存在。") && out.contains("import:4rows,2failed"), out);
        // A10 after PL's last child, A11 below A10 (a row of the same file), both with the account defaults
        assertTrue(out.contains("\"number\":\"A10\",\"name\":\"Otherincome\",\"isleaf\":true,\"level\":3,\"dseq\":13,"
                + "\"storagetype\":\"2\",\"share\":0,\"longnumber\":\"Account!PL!A10\""), out);
        assertTrue(out.contains("\"longnumber\":\"Account!PL!A10!A11\"") && out.contains("\"drcrdirect\":1"), out);
        assertTrue(out.contains("\"number\":\"A10\",\"name\":\"Otherincome\",\"isleaf\":false"), out);
        assertFalse(out.contains("A12") || out.contains("A13"), out);
        assertTrue(out.contains("\"membernumber\":\"A11\"") && out.contains("\"operatetype\":\"2\""), out);
        assertTrue(out.contains("\"cube\":\"M1\",\"dimension\":\"Account\",\"number\":\"A11\",\"parent\":\"A10\""), out);
        // the manager's fast import of internal companies: its import start hands the model on to the import page, where
        // a bad number is refused, CU03 is renamed and CU04 follows it below ICOEntity
        String fast = start(jobLine("# J5-07", 5).split(" "));
        assertTrue(fast.contains("\"formId\":\"bos_importstart\"") && fast.contains("\"BcmModelId\":1"), fast);
        assertTrue(fast.contains("[bos_importstart]openform:{\"formId\":\"bos_importing\""), fast);
        assertTrue(fast.contains("row4:编码不可包含") && fast.contains("[bos_importing]import:3rows,1failed"), fast);
        assertTrue(fast.contains("\"number\":\"CU04\",\"name\":\"CustomerFour\",\"level\":3,\"dseq\":2,"), fast);
        assertTrue(fast.contains("updatebcm_icmembertree{\"id\":5826,\"model\":1,\"number\":\"CU03\",\"name\":\"CustomerThree\""), fast);
        assertTrue(fast.contains("\"dimension\":\"InternalCompany\",\"number\":\"CU04\",\"parent\":\"ICOEntity\""), fast);
    }

    @Test
    void sceneImportTakesTheModelsPeriodsViewsAndCurrencyScales() throws Exception {
        String out = start(jobLine("# J5-07", 6).split(" "));
        // PLAN names a currency the model lacks; FCST gets its two periods, its view and its dollar scale
        assertTrue(out.contains("row3:币种“XYZ”不支持导入，请先在系统中维护对应币种。") && out.contains("import:2rows,1failed"), out);
        assertTrue(out.contains("\"sceneperiod\":[{\"id\":") && out.contains("\"fbasedataid_id\":3000000401}")
                && out.contains("\"fbasedataid_id\":3000000402}"), out);
        assertTrue(out.contains("\"scale\":\"2\",\"currency\":1602}]") && out.contains("\"longnumber\":\"Scenario!FCST\""), out);
        assertTrue(out.contains("\"scenecslscheme\":[{\"fbasedataid_id\":9001"), out);
        assertFalse(out.contains("\"number\":\"PLAN\""), out);
    }

    private static String importMembers(String form, String plugin, long dimension, String file) throws Exception {
        return start("form", "bcm_batch_bos_importing", "kd.bos.form.plugin.impt.ImportingPlugin", "--app", "cm", "--params",
                "{\"cslscheme\":0,\"BillFormId\":\"" + form + "\",\"ImportPlugin\":\"kd.fi.bcm.formplugin.dimension.batchimp." + plugin
                        + "\",\"BcmDimensionId\":" + dimension + ",\"Url\":\"" + file + "\",\"Type\":\"new\",\"IsDryRunPattern\":false,"
                        + "\"BcmModelId\":8,\"ServiceAppId\":\"cm\",\"OpSave\":\"save\"}");
    }

    @Test
    void auditTrailImportTiesADynamicMemberToTheStorageMemberBelowItAndTheCurrencyImportRefusesATakenNumber() throws Exception {
        // model HW keeps associated storage members (CM043): the dynamic RptDS gets R1, a report-entry member of the same
        // file below it, once R1 is stored; R2, a storage member, may have none
        String out = importMembers("bcm_audittrialmemberimp", "AudittrialDimensionBatchImport", 9416, "example/J5-audittrails.xlsx");
        assertTrue(out.contains("row4:只有动态计算类型的成员可以设置重定向。") && out.contains("import:3rows,1failed"), out);
        java.util.regex.Matcher r1 = java.util.regex.Pattern.compile("insertbcm_audittrialmembertree\\{\"id\":(\\d+),\"datasource\":\"1\","
                + "\"number\":\"R1\"[^}]*\"longnumber\":\"AuditTrail!RptDS!R1\"").matcher(out);
        assertTrue(r1.find(), out);
        assertTrue(out.matches(".*updatebcm_audittrialmembertree\\{[^}]*\"number\":\"RptDS\"[^}]*\"storagetype\":\"5\"[^}]*\"assostoremem\":"
                + r1.group(1) + ".*"), out);
        assertTrue(out.contains("\"cube\":\"CUBEHW8\",\"dimension\":\"AuditTrail\",\"number\":\"R1\",\"parent\":\"RptDS\""), out);
        assertFalse(out.contains("\"number\":\"R2\""), out);
        // currencies go below the root with status C, enabled; CNY is taken
        String cur = importMembers("bcm_currencymemberimp", "CurrencyDimensionBatchImport", 9412, "example/J5-currencies.xlsx");
        assertTrue(cur.contains("row4:编码已存在。") && cur.contains("import:3rows,1failed"), cur);
        assertTrue(cur.contains("\"number\":\"GBP\",\"name\":\"Pound\",\"level\":2,\"dseq\":3,\"isleaf\":true,\"longnumber\":\"Currency!GBP\""), cur);
        assertTrue(cur.contains("\"longnumber\":\"Currency!EUR\"") && cur.contains("\"parent\":9421,\"status\":\"C\",\"enable\":\"1\"}"), cur);
        assertFalse(cur.contains("Yuanagain"), cur);
    }

    @Test
    void anImportOnTheSameThreadLogsNoRowThatAnImportBeforeItLeftWaiting() throws Exception {
        // RptDS waits on CNY, which the file lists (and refuses) before it
        String audit = importMembers("bcm_audittrialmemberimp", "AudittrialDimensionBatchImport", 9416, "example/J5-audittrails-childfirst.xlsx");
        assertTrue(audit.contains("row2:上级编码不存在。") && audit.contains("import:2rows,1failed"), audit);
        String cur = importMembers("bcm_currencymemberimp", "CurrencyDimensionBatchImport", 9412, "example/J5-currencies.xlsx");
        assertTrue(cur.contains("row4:编码已存在。") && cur.contains("import:3rows,1failed"), cur);
        assertFalse(cur.contains("row3:"), cur);
    }

    @Test
    void orgImportRefusesAnUnknownViewAndKeepsViewAndCurrencyAndTheIntercompanyImportRefusesATakenNumber() throws Exception {
        String out = start(jobLine("# J5-07", 7).split(" "));
        // O2 names a view the model lacks; O1 goes after GRP's last child with the dollar, O11 below it (same file)
        assertTrue(out.contains("row4:组织视图编码不存在。") && out.contains("import:3rows,1failed"), out);
        assertTrue(out.contains("\"number\":\"O1\",\"name\":\"OrgO1\",\"isleaf\":true,\"level\":3,\"dseq\":6,\"longnumber\":\"Entity!GRP!O1\""), out);
        assertTrue(out.contains("\"parent\":105,\"storagetype\":\"2\",\"currency\":1602,\"enable\":\"1\",\"cslscheme\":9001}"), out);
        assertTrue(out.contains("\"longnumber\":\"Entity!GRP!O1!O11\"") && out.contains("\"currency\":1601,\"cslscheme\":9001}"), out);
        assertTrue(out.contains("\"cube\":\"M1\",\"dimension\":\"Entity\",\"number\":\"O11\",\"parent\":\"O1\""), out);
        assertFalse(out.contains("\"number\":\"O2\""), out);
        // the dimension manager hands the intercompany dimension's import to its plugin
        String ic = start(jobLine("# J5-07", 9).split(" "));
        assertTrue(ic.contains("\"ClassName\":\"kd.fi.bcm.formplugin.dimension.batchimp.ICEntityDimensionBatchImport\"")
                && ic.contains("\"BillFormId\":\"bcm_icmemberimp\""), ic);
        assertTrue(ic.contains("row3:编码已存在。") && ic.contains("import:2rows,1failed"), ic);
        assertTrue(ic.contains("insertbcm_intercompanymember{") && ic.contains("\"longnumber\":\"InternalCompany!ICEntity!B\""), ic);
        assertFalse(ic.contains("OrgCagain"), ic);
    }

    @Test
    void quotingARootThroughThePickerRefusesEnabledViewsAndRelativesOfItsRoots() throws Exception {
        String view = "kd.fi.bcm.formplugin.dimension.DimSchemeDisplayList";
        String enabled = start("form", "bcm_dimcslschememanager", view, "--app", "cm", "--param", "model=1", "--param", "dimension=11",
                "--param", "cslscheme=9001", "item:quoterootnode");
        assertTrue(enabled.contains("tip:视图已启用，无法执行该操作。") && !enabled.contains("bcm_singlemember_float"), enabled);
        String out = start(jobLine("# J5-13", 2).split(" "));
        // the picker switched to TaxView offers T1, which lies below the view's root T
        assertTrue(out.contains("[bcm_singlemember_float]returntoparent:{\"id\":108,"), out);
        assertTrue(out.contains("tip:该视图下选中节点的上级或下级已被选入，不能重复选入。"), out);
        // opened again on LegalView it offers B, which is unrelated to T and becomes the view's second root, logged
        assertTrue(out.contains("[bcm_singlemember_float]returntoparent:{\"id\":102,"), out);
        assertTrue(out.contains("\"dseq\":2,\"model\":1,\"dimension\":11,\"cslscheme\":9004,\"member\":102,\"addtype\":\"0\"}"), out);
        assertFalse(out.contains("\"member\":108,"), out);
        assertTrue(out.contains("\"opname\":\"引入根节点\",\"opdescription\":\"“BOrgB”成员被引入到“TaxViewTaxview”视图下。\""), out);
        assertTrue(out.contains("[bcm_dimcslschememanager]entrytreeentryentity:4rows"), out);
    }

    @Test
    void cockpitContextDropsAnOrgNotInEffectInTheNewPeriodAndRemembersACompleteOne() throws Exception {
        String out = start("form", "bcm_taskcontextf7", "kd.fi.bcm.formplugin.AppHome.TaskContextF7Plugin", "--app", "cm",
                "set:entity=103", "set:period=3000000402", "set:entity=104");
        // A1 joins in March: in February it is dropped from the context; C is then remembered with February
        assertTrue(out.contains("==set:period=3000000402[bcm_taskcontextf7]tip:所选期间范围组织已发生变更，原有记忆功能已失效，请重选择组织成员。"), out);
        String last = out.substring(out.lastIndexOf("updatebcm_userselect"));
        assertTrue(last.contains("\"scenario\":201,\"year\":300,\"period\":3000000402,\"entity\":104"), last);
    }

    @Test
    void memberExportNeedsThePresetTemplateThenDownloadsAndLogsEachExport() throws Exception {
        // the Account tree has no preset import template: nothing is exported or logged
        String none = start(jobLine("# J5-08 Export", 1).split(" "));
        assertTrue(none.contains("==item:barexportcc[bcm_dimcslschememanager]tip:请先预制导入模板。"), none);
        assertFalse(none.contains("download:") || none.contains("导出成功"), none);
        // the org view's members, all of them and then a picked row, are each downloaded and logged
        String out = start(jobLine("# J5-08 Export", 2).split(" "));
        assertTrue(out.split("download:tempfile", -1).length == 3, out);
        assertTrue(out.split("\"opname\":\"导出\",\"opdescription\":\"导出成功\"", -1).length == 3, out);
    }

    private static final String TRANSFER = "kd.fi.bcm.formplugin.model.transfer.ModelTransferProcessService";

    private static final String TRANSFER_API = "kd.fi.bcm.formplugin.model.transfer.ModelTransferServerPlugin";

    private static String localCopy(String targetNumber) throws Exception {
        return start("service", TRANSFER, "transferOnLocal", "[{\"@new\":[],\"sourceModelId\":1,\"transferType\":\"LOCAL_COPY\","
                + "\"targetModelNumber\":\"" + targetNumber + "\",\"targetModelName\":\"Copy of M1\",\"transferOLAPData\":true},null]");
    }

    /** The id the run gave the new model of the show number. */
    private static String newModelId(String out, String showNumber) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("insertbcm_model\\{\"id\":\"(\\d+)\",\"number\":\"CUBE"
                + showNumber + "\\1\",\"shownumber\":\"" + showNumber + "\"").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void localCopyLeavesAnExistingTargetAloneAndCopiesMembersAndCubeUnderNewIds() throws Exception {
        // a copy onto the show number of an existing model is refused (its log cancelled), and that model is not cleared
        String refused = localCopy("M1");
        assertTrue(refused.contains("编码为“M1”的体系已经存在。"), refused);
        assertFalse(refused.contains("deletebcm_model") || refused.contains("deleteolap_cell"), refused);
        assertTrue(refused.contains("\"actionstatus\":0") && !refused.contains("\"actionstatus\":3"), refused);
        // the copy: a model of its own with its cube, its members under new ids pointing at it and their new parents
        String out = localCopy("M2");
        String id = newModelId(out, "M2");
        assertTrue(out.contains("\"name\":\"CopyofM1\""), out);
        java.util.regex.Matcher bs = java.util.regex.Pattern.compile("insertbcm_accountmembertree\\{\"id\":\"(\\d+)\",\"number\":\"BS\"[^}]*\"model\":\""
                + id + "\"").matcher(out);
        assertTrue(bs.find(), out);
        assertTrue(out.contains("\"number\":\"A01\"") && out.contains("\"parent\":\"" + bs.group(1) + "\""), out);
        assertTrue(out.contains("insertolap_cell") && out.contains("\"cube\":\"CUBEM2" + id + "\",\"Entity\":\"B\",\"Account\":\"PL\""), out);
        // the tax view's root node and its org's view point at the copies of T and TaxView, not at M1's rows
        Matcher t = Pattern.compile("insertbcm_entitymembertree\\{\"id\":\"(\\d+)\",\"bizchangerds\":\\[],\"number\":\"T\"[^}]*"
                + "\"belongscheme\":\"(\\d+)\"").matcher(out);
        assertTrue(t.find(), out);
        assertTrue(out.contains("\"member\":\"" + t.group(1) + "\"") && out.contains("insertbcm_cslscheme{\"id\":\"" + t.group(2)
                + "\",\"isenable\":false,\"islegalorgview\":false,\"isexchangerate\":false,\"number\":\"TaxView\""), out);
        // the copy's dimensions (no component of their own) point at it, as many as M1 has; none is added to M1
        long m1Dims = com.alibaba.fastjson.JSON.parseObject(Files.readString(Path.of(DATA))).getJSONArray("bcm_dimension").stream()
                .filter(d -> "1".equals(String.valueOf(((java.util.Map<?, ?>) d).get("model")))).count();
        java.util.regex.Matcher dims = java.util.regex.Pattern.compile("insertbcm_dimension\\{[^}]*\"model\":\"?(\\d+)").matcher(out);
        int copied = 0;
        while (dims.find()) {
            assertEquals(id, dims.group(1), out);
            copied++;
        }
        assertEquals(m1Dims, copied, out);
        assertFalse(out.contains("deletebcm_"), out);
        assertTrue(out.contains("\"actionstatus\":2"), out);
        // a remote copy to a site that does not answer (the address the user gives, nothing listening) fails at the login:
        // the code's message in the page cache (-1) and the failed log, and nothing here is cleared
        String remote = start("service", TRANSFER, "transferOnLocal", "[{\"@new\":[],\"sourceModelId\":1,\"transferType\":\"REMOTE_COPY\","
                + "\"targetModelNumber\":\"M9\",\"transferOLAPData\":true,\"remoteSiteUrl\":\"http://127.0.0.1:1\"},{\"@view\":\"bcm_modelcopyandtransfer\"}]");
        String login = "登录远程环境鉴权失败，请检查远程环境第三方应用配置、网络以及登录账号是否正确。";
        assertTrue(remote.contains("\\\"message\\\":\\\"" + login + "\\\",\\\"percent\\\":-1"), remote);
        assertTrue(remote.contains("\"actionstatus\":3") && remote.contains("\"errmsg\":\"" + login), remote);
        assertFalse(remote.contains("deletebcm_") || remote.contains("deleteolap_cell"), remote);
    }

    @Test
    void exportPutsThePasswordZipOfTheModelInThePageCacheAndItImportsBackWithItsKey() throws Exception {
        String out = start("service", TRANSFER, "transferOnLocal", "[{\"@new\":[],\"sourceModelId\":1,\"transferType\":\"EXPORT\","
                + "\"secretkey\":\"J5-key\",\"transferOLAPData\":true},{\"@view\":\"bcm_modelcopyandtransfer\"}]");
        java.util.regex.Matcher url = java.util.regex.Pattern.compile("\"ModelExportUrl\":\"([^\"]+)\"").matcher(out);
        assertTrue(url.find(), out);
        // the zip holds a file an entity group, the meta file and the cube dump; nothing is imported here
        assertTrue(out.contains("bcm_model.csv(") && out.contains("bcm_accountmembertree.csv(") && out.contains("model.meta(")
                && out.contains(".olap.data("), out);
        assertTrue(out.contains("\\\"percent\\\":100") && out.contains("\"actiontype\":\"1\",\"actionstatus\":2"), out);
        assertFalse(out.contains("insertbcm_model{"), out);
        // what the user downloads is the import side's file: only its key opens it, and it brings the model with its cube
        String param = "[{\"@new\":[],\"targetModelNumber\":\"M5\",\"targetModelName\":\"M1 exported\",\"dataURL\":\"" + url.group(1)
                + "\",\"requestSerializeID\":\"import-M5-" + System.nanoTime() + "\",\"cypher\":\"%s\"},null]";
        String wrong = start("service", TRANSFER, "transferOnRemote", String.format(param, "J5-pass"));
        assertFalse(wrong.contains("insertbcm_model{"), wrong);
        String back = start("service", TRANSFER, "transferOnRemote", String.format(param, "J5-key"));
        String id = newModelId(back, "M5");
        assertTrue(back.contains("\"cube\":\"CUBEM5" + id + "\",\"Entity\":\"B\",\"Account\":\"PL\""), back);
    }

    @Test
    void webApiImportNeedsEveryParameterThenImportsTheTransferFile() throws Exception {
        String missing = start("service", TRANSFER_API, "doCustomService", "[{\"modelNumber\":\"M3\",\"modelName\":\"M1 from file\","
                + "\"sourceServiceVersion\":\"1.0\",\"requestSerializeID\":\"import-M3-1\"}]");
        assertTrue(missing.contains("\"errorCode\":\"000001\",\"message\":\"paramdataFileIdisrequired.\""), missing);
        assertFalse(missing.contains("insertbcm_"), missing);
        String out = start("service", TRANSFER_API, "doCustomService", "[{\"modelNumber\":\"M3\",\"modelName\":\"M1 from file\","
                + "\"sourceServiceVersion\":\"1.0\",\"dataFileId\":\"cm/transfer/J5-model.zip\",\"requestSerializeID\":\"import-M3-1\"}]",
                "--file", "cm/transfer/J5-model.zip=example/J5-model.zip");
        String id = newModelId(out, "M3");
        assertTrue(out.contains("\"success\":true"), out);
        assertTrue(out.contains("\"model\":\"" + id + "\"") && out.contains("\"cube\":\"CUBEM3" + id + "\""), out);
        // the importing user administers the new model
        assertTrue(out.contains("insertbcm_modelperm") && out.contains("\"model\":" + id + "}"), out);
        assertTrue(out.contains("\"billno\":\"import-M3-1\"") && out.contains("\"actionstatus\":2"), out);
    }

    @Test
    void webApiImportRefusesAFileOfAnotherServiceVersion() throws Exception {
        String out = start("service", TRANSFER_API, "doCustomService", "[{\"modelNumber\":\"M3\",\"modelName\":\"M1 from file\","
                + "\"sourceServiceVersion\":\"2.0\",\"dataFileId\":\"cm/transfer/J5-model.zip\",\"requestSerializeID\":\"import-M3-2\"}]",
                "--file", "cm/transfer/J5-model.zip=example/J5-model.zip");
        assertTrue(out.contains("\"errorCode\":\"000002\""), out);
        assertFalse(out.contains("insertbcm_model{"), out);
    }

    @Test
    void importOfAnExportedPasswordZipNeedsItsPassword() throws Exception {
        String file = "cm/transfer/J5-model-pwd.zip=example/J5-model-pwd.zip";
        String param = "[{\"@new\":[],\"targetModelNumber\":\"M4\",\"targetModelName\":\"M1 from an export\",\"dataURL\":"
                + "\"cm/transfer/J5-model-pwd.zip\",\"requestSerializeID\":\"import-M4-1\",\"cypher\":\"%s\"},null]";
        String wrong = start("service", TRANSFER, "transferOnRemote", String.format(param, "J5-past"), "--file", file);
        assertTrue(wrong.contains("insertbcm_transfermodel_log"), wrong);
        assertFalse(wrong.contains("insertbcm_model") || wrong.contains("insertolap_cell"), wrong);
        String out = start("service", TRANSFER, "transferOnRemote", String.format(param, "J5-pass"), "--file", file);
        String id = newModelId(out, "M4");
        assertTrue(out.contains("\"cube\":\"CUBEM4" + id + "\",\"Entity\":\"A1\""), out);
        assertTrue(out.contains("\"actionstatus\":2"), out);
    }

    @Test
    void anImportRefusedForAWrongPasswordEndsItsTransferLogFailed() throws Exception {
        String out = start("service", TRANSFER, "transferOnRemote", "[{\"@new\":[],\"targetModelNumber\":\"M4\",\"targetModelName\":\"M4\","
                + "\"dataURL\":\"cm/transfer/J5-model-pwd.zip\",\"requestSerializeID\":\"import-M4-2\",\"cypher\":\"J5-past\"},null]",
                "--file", "cm/transfer/J5-model-pwd.zip=example/J5-model-pwd.zip");
        assertTrue(out.contains("store:updatebcm_transfermodel_log") && out.contains("\"actionstatus\":3"), out);
    }

    /** The n-th run (1-based) under a job's heading in example/jobs/J5.txt, as plain words (the runs used here hold no quotes). */
    private static String jobLine(String heading, int n) throws Exception {
        var lines = Files.readAllLines(Path.of("example/jobs/J5.txt"), StandardCharsets.UTF_8);
        int at = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith(heading + " ")) {
                at = i;
            }
        }
        return lines.get(at + n).replace("'", "");
    }
}
