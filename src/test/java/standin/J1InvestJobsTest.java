/*
 * Runs the investment operators of kd.fi.bcm.task.invest through StartJobsTest.startOn on
 * example/J1.json and checks their result, message and store writes. Each plan is JSON whose
 * paramSetting is itself a JSON string, so its quotes are escaped twice. The tests cover holding
 * recalculation, the over-100% stop, copying from an earlier period and loading org changes.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job J1-10 (investment relations on schedule) run through the start on example/J1.json. */
class J1InvestJobsTest {

    private static final String DATA = "example/J1.json";

    /**
     * The operator is named by its simple class name, and the plan is passed as one argument.
     */
    private static String operator(String operator, String plan) throws Exception {
        return StartJobsTest.startOn(DATA, "operator", "kd.fi.bcm.task.invest." + operator, plan);
    }

    @Test
    void recalculatingHoldingsGivesTheMergeOrgItsHoldingsThroughItsChainsAndClosesDynamicRatios() throws Exception {
        // under merge org A: A holds 80 % of A1 and 20 % of C, A1 holds 50 % of C, so A holds 80 % of A1 and
        // 20 + 80 % x 50 = 60 % of C; C's stored confirmed 50 % is kept (calculation type 2), B is no longer held
        String out = operator("ShareHoldingCalcOperator", "{\"modelId\":1,\"scenarioId\":201,\"executor\":1,\"paramSetting\":"
                + "\"{\\\"year\\\":300,\\\"period\\\":401,\\\"mergeentity\\\":101,\\\"staticstock\\\":\\\"true\\\","
                + "\\\"dynamicstock\\\":\\\"true\\\",\\\"caltype\\\":\\\"2\\\",\\\"calrange\\\":\\\"4\\\"}\"}");
        assertTrue(out.contains("result:true"), out);
        assertTrue(out.contains("A：间接持股2条（新增1条），移除1条。A：动态股比1条。重算股权成功。"), out);
        // A's direct 80% of A1 stays as equity, confirmed and minority of 80, 80 and 20.
        assertTrue(out.contains("\"invrelatype\":1,\"equvscale\":80.0000,\"confirmscale\":80.0000,\"minconfirmscale\":20.0000"), out);
        // Relation 8604 to C gets equity 60, the 20 direct plus 80% x 50 through A1, while its
        // confirmed 50 is kept.
        assertTrue(out.contains("\"id\":8604,") && out.contains("\"investeecompany\":104,\"invrelatype\":1,\"equvscale\":60.0000,"
                + "\"confirmscale\":50,\"minconfirmscale\":50,"), out);
        // B, which A no longer holds, is flagged deleted rather than removed.
        assertTrue(out.contains("\"investeecompany\":102,\"invrelatype\":1,\"equvscale\":30,\"confirmscale\":30,\"minconfirmscale\":70,"
                + "\"isdelete\":true"), out);
        assertTrue(out.contains("\"sharescale\":80,\"confirmopenscale\":60,\"confirmchangescale\":20,\"confirmsharescale\":80"), out);
        assertTrue(out.contains("insertbcm_invrelationlog{") && out.contains("\"operation\":\"5\""), out);
    }

    @Test
    void aCompanyHeldOverAHundredPercentStopsTheRecalculationBeforeAnythingIsSaved() throws Exception {
        // Merge org 104 with a static-only recalculation reaches direct holdings in B that total
        // 110%.
        String out = operator("ShareHoldingCalcOperator", "{\"modelId\":1,\"scenarioId\":201,\"executor\":1,\"paramSetting\":"
                + "\"{\\\"year\\\":300,\\\"period\\\":401,\\\"mergeentity\\\":104,\\\"staticstock\\\":\\\"true\\\","
                + "\\\"dynamicstock\\\":\\\"false\\\",\\\"caltype\\\":\\\"2\\\",\\\"calrange\\\":\\\"3\\\"}\"}");
        assertTrue(out.contains("result:false"), out);
        assertTrue(out.contains("C：被投资单位B的直接持股比例合计为110%，超过100%。"), out);
        // No store line at all may appear, so the check runs before any write.
        assertFalse(out.contains("store:"), out);
    }

    @Test
    void copyingFromThePeriodBeforeReplacesTheTargetRowsAndNamesThePartsTheSourceLacks() throws Exception {
        // The two %s slots take the effective range and the merge set. Period 412 with offset -1
        // reads from the source the log names as ACTFY2024M_M01.
        String plan = "{\"modelId\":1,\"scenarioId\":201,\"executor\":1,\"scenarioMemberEnum\":\"MRPT\",\"paramSetting\":"
                + "\"{\\\"year\\\":300,\\\"period\\\":412,\\\"mergeentity\\\":101,\\\"srcscenario\\\":201,\\\"yearoffset\\\":\\\"0\\\","
                + "\\\"periodoffset\\\":\\\"-1\\\",\\\"effectiverange\\\":\\\"%s\\\",\\\"mergeset\\\":\\\"%s\\\"}\"}";
        String out = operator("CopyInvestOperator", String.format(plan, "1", "1,2,3"));
        assertTrue(out.contains("result:true") && out.contains("复制成功。"), out);
        assertTrue(out.contains("\"content\":\"来源：ACTFY2024M_M01；范围：当前组织；内容：合并节点,合并架构,持股比例\""), out);
        assertTrue(out.contains("insertbcm_mergesetentity{") && out.contains("\"mergedatasource\":\"2\",\"scenario\":201,\"year\":300,\"period\":412"), out);
        assertTrue(out.contains("\"orgpnumber\":\"A\",\"orgnumber\":\"A1\",\"mergemethod\":\"1\",\"scenario\":201,\"year\":300,\"period\":412"), out);
        // the target's relation 8613 goes; only the live relation of the source comes (A1 -> C is deleted there)
        assertTrue(out.contains("store:deletebcm_invrelation8613"), out);
        assertTrue(out.contains("\"invrelatype\":2,\"equvscale\":80,") && !out.contains("\"investeecompany\":104"), out);

        String lacking = operator("CopyInvestOperator", String.format(plan, "2", "3,4"));
        // With range 2 and set 3,4, the source lacks dynamic ratios, so the copy fails.
        assertTrue(lacking.contains("result:false") && lacking.contains("源期间ACTFY2024M_M01没有以下内容：动态股比"), lacking);
        // The target relation 8613 is still deleted in the failing run, as this assertion expects.
        assertTrue(lacking.contains("store:deletebcm_invrelation8613"), lacking);
    }

    @Test
    void loadingOrgChangesThroughTheApiTakesTheCasesOfTheOrgsViewAndTheChangesOfThePeriod() throws Exception {
        // org B's view CS01 is the view of case CC1; B's copy 8651 takes effect on 2024-02-15, in M02 and not in M01
        String plan = "{\"modelId\":1,\"scenarioId\":201,\"executor\":1,\"fromOpenApi\":true,\"entityIdFromApi\":102,"
                + "\"sceneIdFromApi\":201,\"yearIdFromApi\":300,\"periodIdFromApi\":%d,\"paramSetting\":\"{\\\"year\\\":300,"
                + "\\\"cslscheme\\\":7801,\\\"entity\\\":\\\"rO0ABXNyABNqYXZhLnV0aWwuQXJyYXlMaXN0eIHSHZnHYZ0DAAFJAARzaXpleHAAAAAAdwQAAAAAeA==\\\"}\"}";
        // Period 402 yields one change record, case 8653 for org 102, and its target org 8651.
        String out = operator("InvCaseLoadOrgOperator", String.format(plan, 402));
        assertTrue(out.contains("result:true") && out.contains("加载组织变动记录1条。"), out);
        assertTrue(out.contains("insertbcm_invcasepagedim{") && out.contains("\"case\":8653,\"scenario\":201,\"year\":300,\"period\":402,"
                + "\"tarperiod\":402,\"org\":102,\"tarorg\":8651,\"tarorgnumber\":\"B\",\"status\":\"0\""), out);

        // Period 401 holds no change, so the operator still succeeds but writes nothing.
        String none = operator("InvCaseLoadOrgOperator", String.format(plan, 401));
        assertTrue(none.contains("result:true") && none.contains("无变动记录"), none);
        assertFalse(none.contains("store:"), none);
    }

    @Test
    void loadingOrgChangesThroughTheApiWithNoOrgsSetTakesTheApisOrg() throws Exception {
        // paramSetting sets no entity here, so the org comes from entityIdFromApi 102, and one
        // record is loaded as in period 402 above.
        String out = operator("InvCaseLoadOrgOperator", "{\"modelId\":1,\"scenarioId\":201,\"executor\":1,\"fromOpenApi\":true,"
                + "\"entityIdFromApi\":102,\"sceneIdFromApi\":201,\"yearIdFromApi\":300,\"periodIdFromApi\":402,"
                + "\"paramSetting\":\"{\\\"year\\\":300,\\\"cslscheme\\\":7801}\"}");
        assertTrue(out.contains("result:true") && out.contains("加载组织变动记录1条。"), out);
    }
}
