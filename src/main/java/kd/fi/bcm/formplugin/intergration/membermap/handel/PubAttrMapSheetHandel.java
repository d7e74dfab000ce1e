/*
 * Drives the spreadsheet that maps public attribute values from a source to a target, on top of
 * PubAbstractMemMapSheetHandel, which holds the attrPlugin it works through. It supplies the
 * column labels, the fields to query and the "pubattrid" filter and key field, all tied to the
 * current mapping id. Edited cells are checked against the plugin's cached attribute map for the
 * cell's dimension. Drawing on the client, caching the spread model, the page cache and logging
 * are all handed on to attrPlugin.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.intergration.scheme.PubAttrMappingPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.domain.Cell;

public class PubAttrMapSheetHandel  extends PubAbstractMemMapSheetHandel {
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(PubAttrMapSheetHandel.class);
	public PubAttrMapSheetHandel(PubAttrMappingPlugin attrPlugin) {
		super(attrPlugin);
	} 
	
	@Override
	protected String getCodeDisPlay(String name) {
		// The name is the only format argument: for name "X" the code label reads "X属性编码", and
		// getNameDisPlay builds the name label the same way.
		return String.format(ResManager.loadKDString("%1$s属性编码","PubMemberMappingPlugin_8", "fi-bcm-formplugin",new Object[0]),name);
	}
	@Override
	protected Object getNameDisPlay(String name) {
		return String.format(ResManager.loadKDString("%1$s属性名称","PubMemberMappingPlugin_9", "fi-bcm-formplugin",new Object[0]),name);
	}
	@Override
	public String getSelectFiled() {
		return "srcmembname, srcmembnumber, targmembname, targmembnumber, dseq";
	}
	@Override
	public void clearSpread() {
		// Clears the sheet by sending empty JSON sized by maxrow and maxcol to the client under
		// the plugin's spread key.
		SpreadClientInvoker.invokeSetSpreadJsonMethod(attrPlugin.getClientViewProxy(), attrPlugin.getSpreadKey(), getEmptyJson(maxrow, maxcol));

	}
	@Override
	protected void cacheSpreadModelByPlugin() {
		attrPlugin.cacheSpreadModel(sm);
	}
	@Override
	protected SpreadEasyInvoker getSpreadEasyInvokerByPlugin() {
		return new SpreadEasyInvoker(attrPlugin.getClientViewProxy(), spreadKey);
	}
	@Override
	public void cacheFirstSrcCol(int col) {
		// The column is stored as text under "firstsrc" in the page cache, so getFirstSrcCol must
		// parse it back.
		attrPlugin.getPageCache().put("firstsrc", ""+col);
	}
	@Override
	public int getFirstSrcCol() {
		 String firstSrc = attrPlugin.getPageCache().get("firstsrc");
		 // -1 means no column has been cached yet; a cached "3" returns 3, and any non-numeric
		 // text would make parseInt throw NumberFormatException.
		 if(firstSrc == null){
			 return -1;
		 }else{
			 return Integer.parseInt(firstSrc);
		 }
	}
	@Override
	public void writeSaveSuccessLog() {
		// The "simpletree" control gives the selected node's name for the log text.
		TreeView tree = (TreeView) attrPlugin.getView().getControl("simpletree");
		String nodeName =  getNodeName(tree);
		String name = ResManager.loadKDString("公共属性映射", "PubMemberMappingPlugin_13", "fi-bcm-formplugin",new Object[0]);
		// For node N the description becomes "公共属性映射，N保存成功。".
		String description =	String.format( ResManager.loadKDString("%1$s，%2$s保存成功。","AbstractMemMapSheetHandel_12", "fi-bcm-formplugin",new Object[0]), name,nodeName);
		attrPlugin.writeLog(getOperationSave(), description);
	}
	private String getOperationSave() {
		return  ResManager.loadKDString("保存公共成员映射","AbstractMemMapSheetHandel_15", "fi-bcm-formplugin",new Object[0]);
	}

	@Override
	public void srcGetValueChange(SpreadEasyInvoker invoker, Cell cell, String sign, String value) {
		// The sign is turned into a dimension number, which keys the plugin's attribute map; the
		// inner map runs from attribute value to name.
		String dimNumber = getDimNumberByKey(sign);
		Map<String,String> attrMap = attrPlugin.getAttrMap().get(dimNumber);
		// A null map means the cache has no entry for this dimension, so the sign is logged and
		// the user is told to reopen the page.
		if(attrMap ==null) {
			log.error("attrMap is null sign is :"+sign);
			throw new KDBizException(ResManager.loadKDString("元数据缓存失效，请重新打开页面。","PubMemberMappingPlugin_10", "fi-bcm-formplugin",new Object[0]));
		}
		if(attrMap.containsKey(value)){
			// The last argument is 0 because an attribute value has no member id here.
			setCellValue(invoker, cell, value, attrMap.get(value), 0L);//对于这种公共属性的，直接以字符串来处理
		}else {
			// An unknown or empty value clears the cell, but only a non-empty one shows the tip,
			// so blanking a cell stays silent.
			setCellValue(invoker, cell, null, null, 0L);
			if (StringUtils.isNotEmpty(value)) {
				attrPlugin.getView().showTipNotification(ResManager.loadKDString("录入的源属性成员在元数据中不存在，已清除。", "PubMemberMappingPlugin_12","fi-bcm-formplugin", new Object[0]));
			}
		}
	} 

	@Override
	public void targetValueChange(SpreadEasyInvoker invoker, Cell cell, String sign, String value) {
		String dimNumber = getDimNumberByKey(sign);
		Map<String,String> attrMap = attrPlugin.getAttrMap().get(dimNumber);
		if(attrMap ==null) {
			log.error("attrMap is null sign is :"+sign);
			throw new KDBizException(ResManager.loadKDString("元数据缓存失效，请重新打开页面。","PubMemberMappingPlugin_10", "fi-bcm-formplugin",new Object[0]));
		}
		// Targets follow the same rule as sources, with a target-specific tip.
		if(attrMap.containsKey(value)){
			setCellValue(invoker, cell, value, attrMap.get(value), 0L);//对于这种公共属性的，直接以字符串来处理
		}else {
			setCellValue(invoker, cell, null, null, 0L);
			if (StringUtils.isNotEmpty(value)) {
				attrPlugin.getView().showTipNotification(ResManager.loadKDString( "录入的目标属性成员在元数据中不存在，已清除。", "PubMemberMappingPlugin_11","fi-bcm-formplugin", new Object[0]));
			}
		}
	}
	
	@Override
	protected void showSuccessMsgByPlugin(String msg) {
		this.getView().showSuccessNotification(msg);		
	}
	@Override
	protected Long getDimIdByPlugin() {
		return attrPlugin.getMemAndComVO().getDimMapId();
	}	
	@Override
	protected QFilter getDataSourceQf() {
		// Loads only rows whose pubattrid equals the current mapping id; setObjectPrimaryField
		// writes that same field on saved rows so they match this filter later.
		return new QFilter("pubattrid", "=", vo.getDimMapId());
	}
	@Override
	protected void updateRowAndColByPlugin(AskExcuteInfo excuteinfo) {
		attrPlugin.updateRowAndCol(excuteinfo);
		
	}
	@Override
	protected void setObjectPrimaryField(DynamicObject object) {
		object.set("pubattrid", vo.getDimMapId());
	}
	@Override
	public IFormView getView() {
		return this.attrPlugin.getView();
	}


 
}
