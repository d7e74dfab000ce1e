/*
 * Drives the public member mapping spreadsheet, with the same steps as the attribute handler but
 * working through a PubMemberMappingPlugin and keying rows by "pubmappingid". Its two checks on
 * edited cells differ. A source number is looked up by querying the entity named by the cell's
 * dimension number. A target number is looked up in the model's member cache through MemberReader,
 * and the member's id goes into the cell. A number that is not found clears the cell, with a tip
 * if it was non-empty.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.intergration.scheme.PubMemberMappingPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.domain.Cell;

public class PubSimpleMemMapSheetHandel extends PubAbstractMemMapSheetHandel {


    public PubSimpleMemMapSheetHandel(PubMemberMappingPlugin plugin) {
        super(plugin);
    }

    @Override
    protected Object getNameDisPlay(String name) {
        // The member name label is built from the name alone, e.g. "X成员名称" for X; getCodeDisPlay
        // builds "X成员编码" the same way.
        return String.format(ResManager.loadKDString("%1$s成员名称", "DiGroupMemMapSheetHandel_2", "fi-bcm-formplugin", new Object[0]), name);

    }

    @Override
    protected String getCodeDisPlay(String name) {
        return String.format(ResManager.loadKDString("%1$s成员编码", "DiGroupMemMapSheetHandel_1", "fi-bcm-formplugin", new Object[0]), name);
    }

    @Override
    public String getSelectFiled() {
        return "srcmembname, srcmembnumber, targmembname, targmembnumber, dseq";
    }

    @Override
    public void clearSpread() {
        // Resets the client sheet to empty JSON of maxrow by maxcol.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), plugin.getSpreadKey(), getEmptyJson(maxrow, maxcol));
    }

    @Override
    protected void cacheSpreadModelByPlugin() {
        plugin.cacheSpreadModel(sm);
    }

    @Override
    protected SpreadEasyInvoker getSpreadEasyInvokerByPlugin() {
        return new SpreadEasyInvoker(plugin.getClientViewProxy(),spreadKey);
    }


    @Override
    public void cacheFirstSrcCol(int col) {
        // Kept as text under "firstsrc" so getFirstSrcCol can read it back.
        plugin.getPageCache().put("firstsrc",""+col);
    }

    @Override
    public int getFirstSrcCol() {
        String firstSrc = plugin.getPageCache().get("firstsrc");
        // Returns -1 when nothing is cached; otherwise parses the stored text, e.g. "2" gives 2.
        if(firstSrc == null){
            return -1;
        }else {
            return Integer.parseInt(firstSrc);
        }

    }


    @Override
    public void writeSaveSuccessLog() {
        // The selected node in "simpletree" names what was saved, e.g. "公共成员映射，N保存成功。".
        TreeView tree = (TreeView) plugin.getView().getControl("simpletree");
        String nodeName =  getNodeName(tree);
        String name = ResManager.loadKDString("公共成员映射", "AbstractMemMapSheetHandel_16", "fi-bcm-formplugin",new Object[0]);
        String description =	String.format( ResManager.loadKDString("%1$s，%2$s保存成功。","AbstractMemMapSheetHandel_12", "fi-bcm-formplugin",new Object[0]), name,nodeName);
        plugin.writeLog(getOperationSave(), description);
    }
    private String getOperationSave() {
        return  ResManager.loadKDString("保存公共成员映射","AbstractMemMapSheetHandel_15", "fi-bcm-formplugin",new Object[0]);
    }

    @Override
    public void srcGetValueChange(SpreadEasyInvoker invoker, Cell cell, String sign, String value) {
        // 查询编码名称
        DynamicObject dyn = null;
        // The query runs only for a non-empty value, so an empty entry leaves dyn null and the
        // cell is cleared without a tip.
        if(StringUtils.isNotEmpty(value)){
        	String dimNumber =  getDimNumberByKey(sign);
            // The dimension number serves as the entity name, and only the name field is read for
            // the row whose number equals the typed value.
            dyn = QueryServiceHelper.queryOne( dimNumber, "name", new QFilter[]{new QFilter("number", "=",value)});

        }
        if (dyn != null) {// 基础资料存在，可以显示
            // Source cells get the numeric argument 0, while target cells get the member's id.
            setCellValue(invoker, cell,value,(String) dyn.get("name"), 0L);
        } else {
            setCellValue(invoker, cell, null, null, 0L);
            if(StringUtils.isNotEmpty(value)){
                plugin.getView().showTipNotification(ResManager.loadKDString( "录入的源系统成员在当前实体中不存在，已清除。", "SingleMemMapSheetHandel_25", "fi-bcm-formplugin",new Object[0]));
            }

        }
    }

    @Override
    protected QFilter getDataSourceQf() {
        // Restricts loaded rows to the current mapping id, the same value setObjectPrimaryField
        // writes on saved rows.
        return new QFilter("pubmappingid", "=", vo.getDimMapId());
    }

    @Override
    protected void updateRowAndColByPlugin(AskExcuteInfo excuteinfo) {
        plugin.updateRowAndCol(excuteinfo);

    }

    @Override
    protected void setObjectPrimaryField(DynamicObject object) {
        object.set("pubmappingid", vo.getDimMapId());
    }


    @Override
    public void targetValueChange(SpreadEasyInvoker invoker, Cell cell, String sign, String value) {
        String dimNumber =getDimNumberByKey(sign);
        // The lookup uses the model number, the dimension number and the member number; a miss
        // returns the NotFoundTreeNode sentinel, which is why the check uses equals and not a null
        // test.
        IDNumberTreeNode node = MemberReader.findMemberByNumber(plugin.getModelNumber(), dimNumber, value);
        if (!IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
            // Stores the member's name and the id of its base tree node in the cell.
            setCellValue(invoker, cell, value, node.getName(),node.getBaseTreeNode().getId());
        } else {
            setCellValue(invoker, cell, null, null, 0L);
            // The tip appears only for a non-empty value, so clearing a cell stays silent.
            if(StringUtils.isNotEmpty(value)){
                plugin.getView().showTipNotification(ResManager.loadKDString( "录入的目标系统成员在当前体系维度中不存在，已清除。", "SingleMemMapSheetHandel_21", "fi-bcm-formplugin",new Object[0]));
            }
        }
    }

    @Override
    protected void showSuccessMsgByPlugin(String msg) {
        this.getView().showSuccessNotification(msg);
    }

    @Override
    protected Long getDimIdByPlugin() {
        // The dimension mapping id comes from the plugin's view object, the same id used as the
        // mapping key.
        return plugin.getMemAndComVO().getDimMapId();
    }

    @Override
    public IFormView getView() {
        return this.plugin.getView();
    }
}
