/*
 * Drives seven jobs through StartJobsTest.start and checks the text transcript it returns: model
 * creation, role disabling, the app home upgrade notice, the IC version parameter, the ledger
 * check parameter, the post-import upgrade and the conversion task. Each test passes a kind (form,
 * service or task), a target class and scripted steps such as set:, click:, op: or confirm:. It
 * then asserts on substrings or regexes of the output. Store writes appear in the output as insert
 * or update joined to the entity name and followed by the JSON row, and ids handed out by the run
 * begin at 100000.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.StartJobsTest.start;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.perm.CommonRoleEditPlugin;

/** Jobs of model creation, role edit, app home, IC versions, upgrades and conversion run through the start. */
class BaseDataJobsTest {

    /** A role edit page of the application, as the host joins the role edit plugin's concrete pages. */
    static class RoleEdit extends CommonRoleEditPlugin {
        /**
         * The test that disables roles names this class by its binary name,
         * standin.BaseDataJobsTest$RoleEdit, so renaming or moving it breaks that test.
         */
        @Override
        protected String getPageNumber() {
            return "bcm_roleedit";
        }
    }

    /**
     * Returns capture group 1 of the first match and fails the test, showing the regex and the
     * text, when nothing matches. Any regex passed here therefore needs one capturing group.
     */
    private static String group(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex + " in " + text);
        return m.group(1);
    }

    @Test
    void modelSaveRefusesATakenNumberThenCreatesTheModelWithItsPresetDimensions() throws Exception {
        String out = start("form", "bcm_model", "kd.fi.bcm.formplugin.model.ModelEdit", "set:name=Group", "set:startfy=28",
                "set:presetyear=2", "set:beginyearofmonth=1", "set:beginperiod=1", "set:isdetailtomonth=true",
                "set:shownumber=M1", "click:btn_save", "set:shownumber=GRP", "click:btn_save");
        // The slice runs from the first save click to the step that changes the show number to
        // GRP, so it holds only the first save's output, which must end with the duplicate number
        // error.
        String taken = out.substring(out.indexOf("==click:btn_save"), out.indexOf("==set:shownumber=GRP"));
        assertTrue(taken.endsWith("[bcm_model]error:存在相同的编码。"), taken);
        assertTrue(out.contains("[ModelCreateOperationTask]feedback:{\"code\":\"200\",\"modelId\":100000,\"success\":\"true\"}"
                + "[bcm_model]returntoparent:100000[parent]success:保存成功。"), out);
        // The generated number joins CUBE, the show number and the new id: GRP with id 100000
        // gives CUBEGRP100000.
        assertTrue(out.contains("\"shownumber\":\"GRP\",\"number\":\"CUBEGRP100000\""), out);
        assertTrue(out.contains("\"beginperiodtext\":\"本年January\",\"status\":\"C\""), out);
        // The model took id 100000, so its permission row and that row's entry take the next ids,
        // 100001 and 100002.
        assertTrue(out.contains("insertbcm_modelperm{\"id\":100001,\"modelpermentry\":[{\"id\":100002,\"seq\":1,\"eusers\":1}]"), out);
        // the years from the start year, the months, the month scenario with the twelve months as its periods
        assertTrue(out.contains("\"number\":\"FY2024\",\"name\":\"2024\"") && out.contains("\"longnumber\":\"Year!AllYear!FY2025\""), out);
        // With presetyear=2, only FY2024 and FY2025 are expected, so FY2026 must be absent.
        assertFalse(out.contains("\"number\":\"FY2026\""), out);
        assertTrue(out.contains("\"number\":\"M_M12\",\"name\":\"December\""), out);
        // Captures the comma-separated member ids of the MRPT scene's periods; twelve months give
        // twelve ids after the split.
        String periods = group(out, "updatebcm_scenemembertree\\{\"id\":\\d+,\"sceneperiod\":\\[([\\d,]+)\\],\"number\":\"MRPT\"");
        assertEquals(12, periods.split(",").length, periods);
        // the rate members go to the model's rate org view
        String rateScheme = group(out, "insertbcm_cslscheme\\{\"id\":(\\d+),\"number\":\"DefaultRateScheme\"");
        assertTrue(out.matches(".*updatebcm_entitymembertree\\{\"id\":\\d+,[^}]*\"number\":\"RateEntity\",[^}]*\"dseq\":10000,[^}]*"
                + "\"isexchangerate\":true,[^}]*\"cslscheme\":" + rateScheme + "}.*"), out);
        // Splitting on the marker gives one piece more than its occurrences, so 12 pieces mean 11
        // dimension inserts.
        assertEquals(11, out.split("insertbcm_dimension\\{").length - 1, "preset dimensions of a model without MyCompany");
    }

    @Test
    void disablingTheAppsAdminRoleIsRefused() throws Exception {
        // BCMADMIN is refused with an error and the transcript goes straight to final, while
        // BCMAUDIT under the same app completes the disable operation.
        String admin = start("form", "perm_role", "standin.BaseDataJobsTest$RoleEdit", "--app", "cm", "--pk", "BCMADMIN", "op:disable");
        assertTrue(admin.contains("==op:disable[perm_role]error:合并报表的预置管理员角色不允许禁用。==final"), admin);

        String other = start("form", "perm_role", "standin.BaseDataJobsTest$RoleEdit", "--app", "cm", "--pk", "BCMAUDIT", "op:disable");
        assertTrue(other.contains("==op:disable[perm_role]operationdisable:done"), other);
    }

    @Test
    void appHomeShowsTheMenuUpgradesTheUserHasNotSeenAndRecordsThem() throws Exception {
        String out = start("form", "bcm_apphome", "kd.fi.bcm.formplugin.AppHome.BcmAppHomePlugin", "--app", "bcm");
        assertTrue(out.contains("openform:{\"formId\":\"bcm_menutext\",\"showType\":\"Modal\",\"params\":{"
                + "\"textField\":\"Adjustmentshavetheirownmenu.\\nTasklistreplaced.\",\"apptype\":\"bcm\"}}"), out);
        // User 1 gets one record per notice shown, with ids 100000 and 100001; upgrades 5841 and
        // 5843 must get none.
        assertTrue(out.contains("insertbcm_menuupgradeuser{\"id\":100000,\"user\":1,\"menuupgrade\":5842}"), out);
        assertTrue(out.contains("insertbcm_menuupgradeuser{\"id\":100001,\"user\":1,\"menuupgrade\":5844}"), out);
        assertFalse(out.contains("\"menuupgrade\":5841}") || out.contains("\"menuupgrade\":5843}"), out);
    }

    /**
     * Builds the CM060 setting of model 1 with params "false" and serializes it with the epbs
     * ObjectSerialUtil, a different class from the imported bcm one. It turns params on, answers
     * the open_ic_version confirmation with the given answer and clicks OK.
     */
    static String icVersionParam(String answer) throws Exception {
        ParamSettingModel model = new ParamSettingModel();
        model.setModelId(1L);
        model.setNumber("CM060");
        model.setParams("false");
        return start("form", "bcm_paramsetbinding",
                "kd.epm.epbs.formplugin.param.edit.DefaultParamSetEditPlugin,kd.fi.bcm.formplugin.paramsetting.ParamSetBindingPlugin",
                "--param", "epbs_paramsetting_model=" + kd.epm.epbs.common.util.ObjectSerialUtil.toByteSerialized(model),
                "set:params=true", "confirm:open_ic_version=" + answer, "click:btnok");
    }

    /**
     * Answering yes must give IC member 5823 one forbidden range and leave 5824 untouched.
     * Answering no must write no forbidden records at all.
     */
    @Test
    void openingIcVersionsGivesEachIcEntityTheRangesItsOrgIsOutOfUse() throws Exception {
        String out = icVersionParam("yes");
        assertTrue(out.contains("confirmopen_ic_version(YesNo):参数开启后无法关闭，请谨慎操作。"), out);
        assertTrue(out.contains("updatebcm_icmembertree{\"id\":5823,") && out.contains("\"longnumber\":\"InternalCompany!ICEntity!A1\","
                + "\"forbiddenrecords\":[{\"id\":100001,\"seq\":1,\"forbiddentype\":\"0\",\"forbiddeneffdate\":\"2024-01-0100:00:00\","
                + "\"forbiddenexpdate\":\"2024-03-0100:00:00\""), out);
        assertFalse(out.contains("updatebcm_icmembertree{\"id\":5824,"), out);
        assertTrue(out.contains("\"number\":\"A1\",\"storagetype\":0,\"versions\":[{\"type\":\"0\",\"effdate\":\"2024-01-0100:00:00\","
                + "\"expdate\":\"2024-03-0100:00:00\"}]"), out);

        String no = icVersionParam("no");
        assertFalse(no.contains("forbiddenrecords"), no);
    }

    @Test
    void ledgerCheckParameterWhoseOrgRowsCannotAllBeLoadedIsNotSavedOverTheStoredRows() throws Exception {
        // This page's model is serialized with the bcm ObjectSerialUtil, and --stored seeds a
        // CM042 config row holding three entry rows.
        ParamSettingModel model = new ParamSettingModel();
        model.setModelId(1L);
        model.setNumber("CM042");
        // the second row, as the page saves a row without an org, stops the rebuild before Org C
        String out = start("form", "bcm_paramsetcm042", "kd.fi.bcm.formplugin.paramsetting.ParamSetCm042Plugin",
                "--param", "epbs_paramsetting_model=" + ObjectSerialUtil.toByteSerialized(model), "--stored",
                "bcm_configsetting={\"id\":59400,\"model\":1,\"number\":\"CM042\",\"config\":\"1\",\"json\":\"{\\\"entryentity\\\":["
                        + "{\\\"entity\\\":102,\\\"basedatatype\\\":\\\"bcm_entitymembertree\\\",\\\"rangevalue\\\":10},"
                        + "{\\\"basedatatype\\\":\\\"\\\",\\\"rangevalue\\\":0},"
                        + "{\\\"entity\\\":104,\\\"basedatatype\\\":\\\"bcm_entitymembertree\\\",\\\"rangevalue\\\":10}]}\"}");
        // The page must report the load failure and disable OK, so the stored rows stay as seeded.
        assertTrue(out.contains("error:已保存的组织加载失败，参数不能保存。") && out.contains("disable:btnok"), out);
    }

    @Test
    void importUpgradeReshapesTheIcTreeAndUpgradesTemplatesAndExtendedData() throws Exception {
        // Calls upgradeAfterImportModel with model 1 and true, given as a JSON argument array.
        String out = start("service", "kd.fi.bcm.formplugin.model.transfer.ImportAfterUpgradeHelper", "upgradeAfterImportModel", "[1,true]");
        // Captures the id of the new ICTotal member under 5821. ICEntity must then move beneath it
        // at level 3, and member C drops to level 4.
        String total = group(out, "insertbcm_icmembertree\\{\"id\":(\\d+),[^}]*\"number\":\"ICTotal\"[^}]*\"parent\":5821");
        assertTrue(out.contains("updatebcm_icmembertree{\"id\":5822,\"model\":1,\"number\":\"ICEntity\",\"name\":\"ICentities\",\"parent\":"
                + total + ",\"level\":3,\"dseq\":1,\"isleaf\":false,\"longnumber\":\"InternalCompany!ICTotal!ICEntity\""), out);
        assertTrue(out.contains("\"level\":4,\"dseq\":2,\"isleaf\":true,\"longnumber\":\"InternalCompany!ICTotal!ICEntity!C\""), out);
        assertTrue(out.matches(".*updatebcm_checktmpl\\{\"id\":5851,[^\\[]*\"scenarios\":\\[\\{\"id\":\\d+,\"seq\":1,"
                + "\"scenarioscope\":\"10\",\"isexcept\":\"0\",\"scenariomeb\":201}].*"), out);
        // Reads the rows straight from DataStore rather than the transcript. Row AIT_7 must become
        // EntityInput with ADJ, and the other row Manual with EJE.
        assertEquals(2, DataStore.get().rows("bcm_extenddata_bus").size());
        for (Map<String, Object> row : DataStore.get().rows("bcm_extenddata_bus")) {
            boolean ait = "AIT_7".equals(row.get("sid"));
            assertEquals(ait ? "EntityInput" : "Manual", row.get("audittrail"), row.toString());
            assertEquals(ait ? "ADJ" : "EJE", row.get("process"), row.toString());
        }
    }

    @Test
    void conversionJobRunsTheExtendedConversionOnlyForOrgsWithAPathAndLogsTheResult() throws Exception {
        // The item is built from the model, scenario, year and period members, with orgs B and C.
        // The merge control service fills the execute context from it, and both objects are
        // serialized into the task's JSON.
        FixedItem item = FixedItem.newOne(SimpleItem.newOne(1L, "M1"), SimpleItem.newOne(5000000201L, "ACT"),
                SimpleItem.newOne(3000000300L, "FY2024"), SimpleItem.newOne(5000000401L, "M01"));
        item.setOrgList(Arrays.asList(SimpleItem.newOne(102L, "B"), SimpleItem.newOne(104L, "C")));
        MergeCondition condition = new MergeCondition();
        condition.setPcCurrencyNumber("CNY");
        ExecuteContext ctx = MergeControlService.getInstance().fillExecuteContextForTask(item, condition);
        String out = StartJobsTest.startOn("example/J7.json", "task", "kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobConvertHandler",
                "{\"fixedItem\":\"" + ObjectSerialUtil.toByteSerialized(item) + "\",\"executeContext\":\""
                        + ObjectSerialUtil.toByteSerialized(ctx) + "\",\"loginClient\":\"web\"}");
        // B (USD) converts to CNY along a path at the rate org's closing rate 7.1, C (CNY) has none; both end converted
        assertTrue(out.contains("progress:0%正在进行第1/2次执行，组织“B”[RealTimeJobConvertHandler]progress:0%组织“B”正在执行拓展维数据模型折算。"), out);
        // Two orgs give two runs, so progress reads 0% for B's run and 50% for C's.
        assertTrue(out.contains("progress:50%正在进行第2/2次执行，组织“C”[RealTimeJobConvertHandler]progress:50%组织“C”开始执行标准折算。"), out);
        assertTrue(Pattern.compile("\"Entity\":\"B\",\"Account\":\"A01\"[^}]*\"Currency\":\"CNY\"[^}]*\"FMONEY\":710\\.0}").matcher(out).find(), out);
        assertTrue(Pattern.compile("\"orgnumber\":\"C\",\"currencytype\":\"EC\"[^}]*\"convertstatus\":\"C\"").matcher(out).find(), out);
        assertTrue(out.contains("\"failOrgList\":[]") && out.contains("\"successOrgList\":[\"B\",\"C\"],\"success\":true"), out);
        // The description joins the scenario, year and period numbers, ACT, FY2024 and M01, then
        // the org numbers B and C: ACTFY2024M01:BC.
        assertTrue(out.contains("\"opname\":\"折算\",\"opdescription\":\"ACTFY2024M01:BC折算成功;\""), out);
        // The loginClient value web from the task JSON must come back as the log's client type.
        assertTrue(out.contains("\"clienttype\":\"web\""), out);
    }
}
