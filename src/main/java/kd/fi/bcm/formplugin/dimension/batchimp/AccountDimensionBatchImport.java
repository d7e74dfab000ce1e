/*
 * Builds account-dimension members from imported spreadsheet rows, on top of the shared dimension
 * batch import. For each row, assemBySpecialExcel fills the member tree object from the row data
 * and gives defaults to absent columns. It derives the debit/credit direction and the exchange
 * setting from the account type and rebuilds the dm_entry rows. Outside a dry run, it also creates
 * or updates a linked account-part record that carries the offset flag. Shared members copy these
 * fields from an existing stored member instead of from the row. After each saved batch, the csl
 * root member is synchronized for modelId, dimensionId and cslId.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.account.AccountChangeRecordInputFormatValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.account.DimensionEffectiveCombinationValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.account.DynamicAccountIllegalValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.account.ScaleValueValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.account.StorageValueValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.AssoStorageValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.CslSchemeHieValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.EnumAndDataTypeValidator;

public class AccountDimensionBatchImport extends AbstractDimensionBatchImport {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(AccountDimensionBatchImport.class); ;

    @Override
    protected void customizeValidators(DimensionImportContext context, List<IDimensionImportValidator> existingValidators) {
        existingValidators.add(new EnumAndDataTypeValidator());
        existingValidators.add(new DynamicAccountIllegalValidator());
        existingValidators.add(new StorageValueValidator());
        existingValidators.add(new DimensionEffectiveCombinationValidator());
        existingValidators.add(new AccountChangeRecordInputFormatValidator());
        existingValidators.add(new ScaleValueValidator());
        existingValidators.add(new AssoStorageValidator());
        existingValidators.add(new CslSchemeHieValidator());
    }

    @Override
    public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {
    }

    @Override
    public void assemMemberTree(ImportBillData bill, DynamicObject memberTreeDy, DynamicObject memberDy, boolean isNew) {
        // Runs the shared tree assembly first, then sets the csl and belong values for the open
        // view on the same tree object.
        super.assemMemberTree(bill, memberTreeDy, memberDy, isNew);
        setCslAndBelongOfOpenView(bill, memberTreeDy);
    }

    @Override
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        super.assemBySpecialExcel( bill, memberTreeDy );
        Map<String, Object> data = bill.getData();
        Set<String> keySet = data.keySet();
        // simplename is overwritten only when the row has that column, so a row without it keeps
        // the value already on the tree object.
        if (keySet.contains("simplename")) {
            memberTreeDy.set( "simplename", data.get( "simplename" ) );
        }
        memberTreeDy.set("accountuse", data.get("accountuse")==null ? 1 : data.get("accountuse"));
        memberTreeDy.set("accounttype",data.get("accounttype")==null ? 1 : data.get("accounttype"));
        dealDmEntry(data, memberTreeDy);//deal dm_entry
        // A present iscaltype must be a Boolean because it is cast; true is stored as 1 and false
        // as 0.
        memberTreeDy.set("iscaltype",data.get("iscaltype")==null? 0 :(((Boolean)data.get("iscaltype"))? 1 : 0));

        Object drcrdirect = null;
        Object exchange = null;
        // The defaults are derived only when at least one of the two columns is missing. The
        // derivation reads accounttype after it was set above, so it sees either the row value or
        // the default 1. Example: DEBT gives drcrdirect 2 and exchange 1; RIGHTS or LOSS gives 2
        // and 2; EXCHANGERATE gives 0 and 0; ASSET gives 1 and 1; CASHFLOW gives 1 and 2; any
        // other type gives 1 and 0.
        if(data.get("drcrdirect")==null || data.get("exchange")==null) {
            String accounttype = memberTreeDy.getString("accounttype");
            if(accounttype.equals(AccountTypeEnum.DEBT.index) || accounttype.equals(AccountTypeEnum.RIGHTS.index) || accounttype.equals(AccountTypeEnum.LOSS.index)) {
                drcrdirect = 2;
                exchange = (accounttype.equals(AccountTypeEnum.DEBT.index))?1:2;
            }else if(accounttype.equals(AccountTypeEnum.EXCHANGERATE.index)) {
                drcrdirect = 0;
                exchange = 0;
            }else {
                drcrdirect =1;
                exchange = (accounttype.equals(AccountTypeEnum.ASSET.index))?1:((accounttype.equals(AccountTypeEnum.CASHFLOW.index))?2:0);
            }
        }
        // A supplied column always wins over the derived default. For example, a row that gives
        // only drcrdirect keeps its own drcrdirect and still gets the derived exchange.
        memberTreeDy.set("drcrdirect",data.get("drcrdirect")==null ? drcrdirect : data.get("drcrdirect"));
        memberTreeDy.set("datatype",data.get("datatype")==null ? DataTypeEnum.DEFAULT.index : data.get("datatype"));
        // value and enumitem both receive the same value read from the row.
        memberTreeDy.set("value" , RowDataExtUtil.getValue(bill));
        memberTreeDy.set("enumitem" , RowDataExtUtil.getValue(bill));
        memberTreeDy.set("exchange",data.get("exchange")==null ? exchange : data.get("exchange"));
        memberTreeDy.set("isparticipmerge",data.get("isparticipmerge")==null ? true : data.get("isparticipmerge"));
        memberTreeDy.set("isrelateorg",data.get("isrelateorg")==null ? false : data.get("isrelateorg"));
        memberTreeDy.set("isyearendcarried",data.get("isyearendcarried")==null ? false : data.get("isyearendcarried"));
        memberTreeDy.set("entryrate",data.get("entryrate")==null ? "1" : data.get("entryrate"));
        // The account part is written to storage immediately, so this step is skipped in a dry
        // run; in that case the row's offset flag is not applied.
        if(!ImportContextHolder.isDryRun()) {
            boolean userDefinedIsAccountOffset = ImportHelper.getImportBillBooleanProp(bill, "isaccountoffset");
            DynamicObject accountPartDy = memberTreeDy.getDynamicObject("accountpart");
            if(Objects.isNull( accountPartDy )){
                // A member without an account part gets a newly saved one that carries the row's
                // offset flag. An existing part is updated in place and saved at once, before the
                // member itself is saved.
                DynamicObject newPart = createNewAccountPart(userDefinedIsAccountOffset);
                memberTreeDy.set("accountpart",newPart);
            }else {
                accountPartDy.set("isaccountoffset",userDefinedIsAccountOffset);
                SaveServiceHelper.update(new DynamicObject[]{accountPartDy});
            }
        }
        // 关联基础对象赋值
        setAssoValue(bill, memberTreeDy);
        // status C and enable 1 are written last, after all row-driven fields.
        memberTreeDy.set("status", "C");
        memberTreeDy.set("enable", "1");
    }

    private DynamicObject createNewAccountPart(boolean userDefinedIsAccountOffset) {
        // Creates a bcm_structofaccountp record with a newly generated global id, saves it, and
        // returns the first saved object so the member refers to the persisted instance.
        DynamicObject newPartDy = BusinessDataServiceHelper.newDynamicObject( "bcm_structofaccountp" );
        newPartDy.set("id", DBServiceHelper.genGlobalLongId());
        newPartDy.set("isaccountoffset",userDefinedIsAccountOffset);
        return (DynamicObject) SaveServiceHelper.save( newPartDy.getDynamicObjectType(), new DynamicObject[]{newPartDy}  )[0];
    }

    @Override
    public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy) {
        currentMemTreeDy.set("simplename",
                existingStoreMemTree.get("simplename"));
        currentMemTreeDy.set("accountuse",
                existingStoreMemTree.get("accountuse"));
        currentMemTreeDy.set("accounttype",
                existingStoreMemTree.get("accounttype"));
        currentMemTreeDy.set("iscaltype",
                existingStoreMemTree.get("iscaltype"));
        currentMemTreeDy.set("drcrdirect",
                existingStoreMemTree.get("drcrdirect"));
        currentMemTreeDy.set("datatype",
                existingStoreMemTree.get("datatype"));
        currentMemTreeDy.set("value",
                existingStoreMemTree.get("value"));
        // enumitem is taken from the stored value field, which matches the row path where both
        // fields get one value.
        currentMemTreeDy.set("enumitem",
                existingStoreMemTree.get("value"));
        currentMemTreeDy.set("exchange",
                existingStoreMemTree.get("exchange"));
        currentMemTreeDy.set("isparticipmerge",
                existingStoreMemTree.get("isparticipmerge"));
        currentMemTreeDy.set("isrelateorg",
                existingStoreMemTree.get("isrelateorg"));
        currentMemTreeDy.set("isyearendcarried",
                existingStoreMemTree.get("isyearendcarried"));
        currentMemTreeDy.set("description",
                existingStoreMemTree.get("description"));
        currentMemTreeDy.set("isaccountoffset",
                existingStoreMemTree.get("isaccountoffset"));
        currentMemTreeDy.set("accountpart",
                existingStoreMemTree.get("accountpart"));
        currentMemTreeDy.set("entryrate",
                existingStoreMemTree.get("entryrate"));
        ImportHelper.syncDimmEffectiveSetting( existingStoreMemTree.getDynamicObjectCollection( "dm_entry" ), currentMemTreeDy );
        currentMemTreeDy.set("status", "C");
        currentMemTreeDy.set("enable", "1");
        // issysmember is set to 2 for every member assembled through this path.
        currentMemTreeDy.set("issysmember", 2);

    }

    /**
     * Replaces all dm_entry rows with the maps held under existingDmEntry. Because the collection
     * is cleared first, a null or empty list leaves the member with no dm_entry rows. seq is
     * copied only when the entry type defines that property.
     */
    private void dealDmEntry(Map<String, Object> data, DynamicObject memberTreeDy) {
        DynamicObjectCollection dynamicObjectCollection = memberTreeDy.getDynamicObjectCollection("dm_entry");
        dynamicObjectCollection.clear();
        List<Map<String, Object>> dynamicObjects = (List<Map<String, Object>>)data.get("existingDmEntry");
        if((dynamicObjects!=null) && (dynamicObjects.size() !=0 ) ) {
            for (Map<String, Object> sing : dynamicObjects) {
                DynamicObject dynamicObject = dynamicObjectCollection.addNew();
                dynamicObject.set("dm_val", sing.get("dm_val"));
                dynamicObject.set("dm_dim", sing.get("dm_dim"));
                if(dynamicObject.getDataEntityType().getProperties().containsKey("seq")){
                    dynamicObject.set("seq",sing.get("seq"));
                }
            }
        }
    }

    @Override
    public String getMemberName() {
        return "bcm_accountmember";
    }

    @Override
    protected void afterSaveBatch(List<ImportBillData> importedBills, List<ImportResultEntry> resultEntries) {
        super.afterSaveBatch( importedBills, resultEntries );
        // Runs after the base batch handling, once per saved batch rather than once per row, using
        // the modelId, dimensionId and cslId held by the base class.
        DimensionUtils.syncCslRootMember( modelId, dimensionId, cslId );
    }
}
