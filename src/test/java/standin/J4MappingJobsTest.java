package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Jobs of area J4 on mappings, derive rules, the BI fetch from stored sheets and the ERP log lists, run through the start
 * on example/J4.json (J4-08, J4-09, J4-13, J4-16).
 */
class J4MappingJobsTest {

    private static final String DATA = "example/J4.json";

    private static String start(String... args) throws Exception {
        return StartJobsTest.startOn(DATA, args);
    }

    @Test
    void diSchemeListShowsTheCatalogsSchemesAndDisablesOnlyASchemeWithConfirmedMappings() throws Exception {
        String out = start("form", "di_schemelist", "kd.fi.bcm.formplugin.intergration.di.DISchemeListPlugin", "--app", "cm",
                "--list", "bcm_isscheme", "--param", "KEY_MODEL_ID=1", "select:4407", "item:btn_enable", "select:4401", "item:btn_disenable");
        // the stored DI root catalog is focused: its two schemes, none of the integration catalog's
        assertTrue(out.contains("templatecatalogfocus:59960") && out.contains("billlistaprows:2[4401IS01ERPledger,4407IS05GLbalance]"), out);
        assertFalse(out.contains("insertbcm_schemecatalog"), out);
        assertTrue(out.contains("tip:方案维度映射为未确认，不能进行启用/禁用。") && !out.contains("updatebcm_isscheme{\"id\":4407"), out);
        assertTrue(out.contains("success:禁用成功。") && out.contains("updatebcm_isscheme{\"id\":4401,\"model\":1,\"number\":\"IS01\",\"name\":\"ERPledger\",\"status\":\"0\""), out);
    }

    @Test
    void attributeMappingClearsAnUnknownAttributeRefusesARowWithoutSourceAndSavesTheAttributePairs() throws Exception {
        // opened by the mapping set's btn_attrmapping once the set MAP01 is saved
        String out = start(StartJobsTest.run("J4-08", 3));
        assertTrue(out.contains("[bcm_bdmapping]operationsave:done[4910]") && out.contains("\"formId\":\"bcm_pubattrmapping\""), out);
        // bd_customer has no attribute "code": the cell is cleared, so the first save finds row 3 without a source
        assertTrue(out.contains("tip:录入的源属性成员在元数据中不存在，已清除。"), out);
        assertTrue(out.contains("tip:请填写第3行首个源成员。"), out);
        assertTrue(out.contains("success:保存成功。"), out);
        assertTrue(out.contains("\"srcmembnumber\":\"number\",\"srcmembname\":\"number\",\"targmembnumber\":\"number\"")
                && out.contains("\"srcmembnumber\":\"name\",\"srcmembname\":\"name\",\"targmembnumber\":\"name\""), out);
        assertTrue(out.contains("\"pubattrid\":4911") && out.contains("\"opdescription\":\"公共属性映射，Customermap保存成功。\""), out);

        // the import dialog of the attribute mapping: the chosen mapping's sheet, targets checked against the attributes
        String imported = start("form", "bcm_pubmemberimportstart", "kd.fi.bcm.formplugin.intergration.scheme.PubMemberImportStartPlugin",
                "--app", "cm", "--param", "title=attr", "--param", "modelId=1L", "--param", "fromType=\"attr\"",
                "upload:btnupload=example/J4-attrmap.xlsx", "click:txttardimmapping", "return:dimMapCallBack=[4911]", "click:btnok");
        assertTrue(imported.contains("\"title\":\"导入成功2行，展开详情查看失败数据。\"")
                && imported.contains("row4:targetattributetelephoneisnotindimensionCurrency"), imported);
        assertTrue(imported.contains("\"srcmembnumber\":\"name\",\"srcmembname\":\"Name\",\"targmembnumber\":\"name\",\"targmembid\":0"), imported);
    }

    /** The DI scheme list (di_schemelist) with the actions after the list's own (its buttons open the DI pages). */
    private static String diList(String... actions) throws Exception {
        String[] head = {"form", "di_schemelist", "kd.fi.bcm.formplugin.intergration.di.DISchemeListPlugin", "--app", "cm",
            "--list", "bcm_isscheme", "--param", "KEY_MODEL_ID=1"};
        String[] all = java.util.Arrays.copyOf(head, head.length + actions.length);
        System.arraycopy(actions, 0, all, head.length, actions.length);
        return start(all);
    }

    @Test
    void diDimensionMapSavesTheChosenSourceAndDeriveRulesKeepAnEnabledRuleAndImportByNumber() throws Exception {
        // the dimension-map list, opened by the DI list's btn_dimmap
        String map = start(StartJobsTest.run("J4-09", 8));
        assertTrue(map.contains("\"formId\":\"di_dimmaplist\",\"showType\":\"Modal\""), map);
        assertTrue(map.contains("error:请设置第1行的目标缺省值或源系统维度，两者不能同时为空。"), map);
        assertTrue(map.contains("\"isdimmapsrcentry\":[{\"id\":5000000404,\"seq\":1,\"srcdimtype\":\"bcm_isbaseentlist\",\"srcbyfrom\":\"2\",\"srcdimension\":88001}]"), map);

        // the derive rules, opened by the DI list's btn_rule
        String page = "child:di_derive_rule_list:";
        String rules = diList("item:btn_rule", page + "set:model=1", page + "set:scheme=4407", page + "select:88010,88011",
                page + "item:btn_delete", page + "confirm:delete_confirm=yes");
        assertTrue(rules.contains("rows:2[88010R01Orgbyprefix,88011R02Accountbyrange]"), rules);
        assertTrue(rules.contains("tip:记录“R01”已启用，无法删除。") && !rules.contains("deletedi_deriverule"), rules);

        // the derive-rule import, opened by the derive rules' btn_import
        String imported = start(StartJobsTest.run("J4-09", 12));
        assertTrue(imported.contains("\"title\":\"导入成功2行，展开详情查看失败数据。\"") && imported.contains("row4:basefieldzzzisnotinthescheme"), imported);
        assertTrue(imported.contains("updatedi_deriverule{\"id\":88010,\"number\":\"R01\",\"name\":\"Orgbyprefix(rev)\"")
                && imported.contains("\"number\":\"R03\",\"name\":\"Orgbylist\",\"scheme\":4407"), imported);
    }

    @Test
    void diDimensionMapWithMemberMapsAsksBeforeSavingAndYesClearsThemWhileNoOpensTheNewVersionForm() throws Exception {
        // IS05's Entity mapping (source org) has a member map: a new source asks; Yes clears and saves, No opens a new version
        String yes = start(StartJobsTest.run("J4-09", 9));
        assertTrue(yes.contains("confirmchange(YesNoCancel):修改当前维度映射将会清除已存在的成员映射配置，请确认下一步操作")
                && yes.contains("store:deletebcm_isgroupmap88004") && yes.contains("\"srcdimension\":88002}]"), yes);

        String no = start(StartJobsTest.run("J4-09", 10));
        assertTrue(no.contains("\"formId\":\"bcm_isschemenewversion\",\"showType\":\"Modal\",\"caption\":\"版本新增\","
                + "\"params\":{\"newversion\":4407,\"maxVersionNumber\":1,\"modelId\":1}") && !no.contains("store:delete")
                && !no.contains("updatebcm_isdimmap"), no);
    }

    @Test
    void biFetchVersion2ReadsTheTemplatesStoredSheetForTheOrgAndRefusesAnUnknownOrg() throws Exception {
        // model 1's own cells of B (at EIRpt, which the report process ERpt sums)
        String out = start(StartJobsTest.run("J4-13", 5));
        assertTrue(out.contains("\"data\":[[\"T01\",\"A01\",\"ERpt\",\"FY2024\",\"M01\",\"75\"],[\"T01\",\"A02\",\"ERpt\",\"FY2024\",\"M01\",\"25\"]]"), out);
        assertTrue(out.contains("\"dimension\":[\"tmplNum\",\"Account\",\"Process\",\"Year\",\"Period\"]"), out);

        String unknown = start(StartJobsTest.run("J4-13", 4));
        assertTrue(unknown.contains("error:传入的组织不存在。") && !unknown.contains("\"data\":{"), unknown);
    }

    @Test
    void uploadLogListShowsTheRowsOfTheBatchsOwnSnapshotTable() throws Exception {
        String out = start("form", "bos_list", "kd.fi.bcm.formplugin.twotiererp.upload.BcmErpUploadLogListPlugin", "--app", "cm",
                "--list", "bcm_mcsnapshot", "--param", "batchId=59610");
        assertTrue(out.contains("rows:2[status=1message=okmoney=1200.5"), out);
        assertTrue(out.contains("status=0message=noratemoney=80") && out.contains("subentity=Bsubaccount=A02entity=A]"), out);
        assertFalse(out.contains("subentity=C"), out);
    }
}
