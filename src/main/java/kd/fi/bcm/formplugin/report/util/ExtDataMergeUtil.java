/*
 * Writes and clears a report's extended-model data in bulk. mergeExtData queries the report's
 * extended data by area and keeps areas with at least one row. It saves each enabled extended
 * model once, using the report's page and viewpoint selections as filters and the header row's
 * order for columns. clearExtData builds the same filters for each extended area and deletes the
 * stored data instead. Both skip disabled models and any area that checkMergeOrgSave refuses, and
 * both wrap any save or delete failure in an EDSaveException.
 */
package kd.fi.bcm.formplugin.report.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.ErrorCode;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.exception.EDSaveException;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.report.ExtMergeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.fi.bcm.spread.model.dao.Tuple;

public class ExtDataMergeUtil {
	
	
	/**
	 * Runs the data-set query for every area and indexes each result set by its area. The
	 * entity-handling mode comes from keepEntity, and the page size from the setting of the model
	 * found by the cube number.
	 */
	private static Map<PositionInfo,EDResultSet> queryExtData(SpreadManager sm, String cube, IRelaMembSupplier<String, String> orgSupplier,boolean keepEntity) {
		List<ExtDataHandleService.DataModelDataSetInfo> list=ExtDataHandleService.queryExtDataByDataSet(false,sm, cube, (OrgRelaMembSupplier)orgSupplier, false,keepEntity?ExtMergeEnum.KEEPENTITY:ExtMergeEnum.UNKEEPENTITY,(int)ExtDataHandleService.getPageSizeSetting(MemberReader.findModelIdByNum(cube)),false);
		Map<PositionInfo,EDResultSet> pos2EDResult=new HashMap<PositionInfo,EDResultSet>(16);
		for(ExtDataHandleService.DataModelDataSetInfo ds:list) {
			pos2EDResult.put(ds.positionInfo,ds.edResultSet);
		}
		return pos2EDResult;
	}

	public static void mergeExtData(SpreadManager sm,String showNumber,IRelaMembSupplier<String, String> orgSupplier,boolean keepEntity) {
		Map<PositionInfo,EDResultSet> data=queryExtData(sm, showNumber, orgSupplier,keepEntity);
		Set<String> dataModelNumbers=new HashSet<String>(16);
		for(Map.Entry<PositionInfo ,EDResultSet> res:data.entrySet()) {
			EDResultSet re=res.getValue();
			// Areas whose query returned no rows are skipped, so nothing is saved for them.
			if(re.getFetchSize()==0) {
				continue;
			}
			Map<String, String> disableExtModels=ExtDataUtil.getAllDisableEXTModel(((OrgRelaMembSupplier)orgSupplier).get_modelId());
			PositionInfo posInfo = res.getKey();
			ExtendInfo extendInfo = posInfo.getExtendInfo();
			if(extendInfo != null) {
				//过滤掉禁用的扩展模型
				if(disableExtModels.containsKey(extendInfo.getExtModelNumber())) {
					continue;
				}
				// Set.add returns false on repeats, so only the first area with data for a given
				// extended model is saved. Later areas of that model are dropped even if they hold
				// other rows.
				if(!dataModelNumbers.add(extendInfo.getExtModelNumber())) {
					//同一扩展模型只保存一次
					continue;
				}
				EDSaveComInfo edSaveComInfo = new EDSaveComInfo(showNumber,extendInfo.getExtGroup(),extendInfo.getExtModelNumber());
				// The save info is filled with filters and rows before the permission check, so a
				// refused area has still consumed its model's slot in dataModelNumbers.
				buildSaveInfo(sm,(OrgRelaMembSupplier)orgSupplier,edSaveComInfo,posInfo,re,keepEntity);
				//判断是否允许保存
				boolean canSave = ExtDataHandleService.checkMergeOrgSave((OrgRelaMembSupplier)orgSupplier,posInfo);
				if(!canSave) {
					continue;
				}
				edSaveComInfo.setKeepEntity(keepEntity);
				try {
					ExtDataServiceHelper.saveData(edSaveComInfo);
				} catch(Exception e) {
					throw new EDSaveException(e, new ErrorCode("", "Extend Data Error."));
				}
			}
		}
	}

	/**
	 * Fills edSaveComInfo with fixed-dimension filters, the column and dimension order, and one
	 * value row per result row. The order comes from the sheet header, so stored columns follow
	 * the on-screen layout.
	 */
	private static void buildSaveInfo(SpreadManager sm,OrgRelaMembSupplier orgSupplier,EDSaveComInfo edSaveComInfo,PositionInfo posInfo,EDResultSet re,boolean keepEntity) {
		
		Map<String ,String> mddPVDim=buildSaveFilter(sm.getFilter().getPageDomain(), edSaveComInfo);
		mddPVDim.putAll(buildSaveFilter(sm.getFilter().getViewPointDomain(), edSaveComInfo));
		// Runs after both domains have added their fixed dimensions, so the organisation
		// correction sees the complete filter set.
		ExtDataHandleService.correctFilter(orgSupplier, edSaveComInfo);
		// Float dimensions of the area are saved as dimension keys, and every other area column is
		// saved as a value column.
		List<String> mddColDims=posInfo.getExtendInfo().getFloatdims().stream().map(f->f.getDimension().getNumber()).collect(Collectors.toList());
		List<String> extCols=posInfo.getExtendInfo().getCols().stream().filter(c->!mddColDims.contains(c)).collect(Collectors.toList());
		// The row index comes from the top-left cell of the area range, for example "A5" taken
		// from "A5:D9".
		int startRowIndex = (ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]));
		// The header is the row just above the area. When the area starts at index 0 there is no
		// row above, so that row itself is read.
		int headerCol=startRowIndex>=1?startRowIndex-1 : startRowIndex;
		List<String> headSeqMddCols=new ArrayList<String>(16);
		List<String> headSeqExtCols=new ArrayList<String>(16);
		// Only cells on the first sheet's header row that carry an extended column number are
		// used. Cells whose number matches neither list are ignored.
		for(Cell cell:sm.getBook().getSheet(0).getRow(headerCol)) {
			if(!cell.getEXTColNumber().isEmpty()) {
				if(mddColDims.contains(cell.getEXTColNumber())) {
					headSeqMddCols.add(cell.getEXTColNumber());
				}else if(extCols.contains(cell.getEXTColNumber())) {
					headSeqExtCols.add(cell.getEXTColNumber());
				}
			}
		}
		
		// In keep-entity mode Entity is always written as a dimension, appended last when the
		// header lacks it.
		if(keepEntity && !headSeqMddCols.contains("Entity")) {
			headSeqMddCols.add("Entity");
		}
		
		edSaveComInfo.setCols(headSeqExtCols.toArray(new String[0]));
		edSaveComInfo.setDims(headSeqMddCols.toArray(new String[0]));
		
		// Each row is read positionally against the arrays just set: value columns use
		// getOriginalValue, and dimension columns use getString. Both arrays must keep the same
		// order as getCols and getDims.
		re.iteratorRows(r -> {
			Object valueRow[]=new Object[edSaveComInfo.getCols().length];
			int i=0;
			for(String c:edSaveComInfo.getCols()) {
				valueRow[i]=r.getOriginalValue(c);
				i++;
			}
			i=0;
			String dimValueRow[]=new String[edSaveComInfo.getDims().length];
			for(String c:edSaveComInfo.getDims()) {
				dimValueRow[i]=r.getString(c);
				i++;
			}
			edSaveComInfo.addValue(valueRow, dimValueRow);
		});
		
	}
	
	/**
	 * Sends members of fixed dimensions to the save info as filters and returns the others as
	 * dimension-to-member pairs in domain order. If a dimension has several members, the last one
	 * wins in the map.
	 */
	private static Map<String,String> buildSaveFilter(Domain pd,EDSaveComInfo edSaveComInfo) {
		Map<String,String> mddDim=new LinkedHashMap<String,String>(16);
		for(IDimension d:pd.getDimensions()) {
			for(IDimMember m:d.getMembers()) {
				if(ExtDataUtil.fixDims.contains(m.getDimension().getNumber())) {
					buildFilter(edSaveComInfo, d.getNumber(),m.getNumber());
				}else {
					mddDim.put(d.getNumber(), m.getNumber());
				}
			}
		}
		return mddDim;
	}

	/**
	 * The Process and audit-trail dimensions are always stored as "EIRpt" and "EntityInput"
	 * whatever the report shows. Other fixed dimensions keep the selected member.
	 */
	private static void buildFilter(EDSaveComInfo edSaveComInfo, String dim,String value) {
		
		if(DimTypesEnum.PROCESS.getNumber().equals(dim)) {
			value="EIRpt";
		}
		
		if(DimTypesEnum.AUDITTRIAL.getNumber().equals(dim)) {
			value="EntityInput";
		}
		
		edSaveComInfo.addfixedDimension(dim, value);		
	}

	
	/**
	 * Deletes saved extended data for each enabled extended-model area. For a non-leaf main
	 * organization, groups that take part in merging are kept. When the save check refuses an
	 * area, that area is skipped and later areas are still cleared.
	 */
	public static void clearExtData(SpreadManager sm,String showNumber,IRelaMembSupplier<String, String> orgSupplier) {
		Map<String, String> disableExtModels=ExtDataUtil.getAllDisableEXTModel(((OrgRelaMembSupplier)orgSupplier).get_modelId());
		List<String> extInMergeGroups = ExtDataUtil.getExtInMergeGroups(((OrgRelaMembSupplier)orgSupplier).get_modelId());
		for(Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it=sm.getAreaManager().iterator();it.hasNext();) {
			Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry = it.next();
			PositionInfo posInfo = entry.getKey();
			ExtendInfo extendInfo = posInfo.getExtendInfo();
			if(extendInfo != null) {
				//过滤掉禁用的扩展模型
				if(disableExtModels.containsKey(extendInfo.getExtModelNumber())) {
					continue;
				}
				// Looks up the main organisation in the entity member tree to learn whether it is
				// a leaf.
				IDNumberTreeNode member = MemberReader.findMemberById(((OrgRelaMembSupplier)orgSupplier).get_modelId(), "bcm_entitymembertree", ((OrgRelaMembSupplier)orgSupplier).get_mainOrgId());
				//非末级组织且扩展分组参与合并时跳过
				if(!member.isLeaf() && extInMergeGroups.contains(extendInfo.getExtGroup())) {
					continue;
				}
				EDSaveComInfo edclearComInfo = new EDSaveComInfo(showNumber,extendInfo.getExtGroup(),extendInfo.getExtModelNumber());
				// Builds the same filters as a save, so the delete targets exactly the data a
				// merge of this area would write.
				Map<String,String> mddPVDim=buildSaveFilter(sm.getFilter().getPageDomain(), edclearComInfo);
				mddPVDim.putAll(buildSaveFilter(sm.getFilter().getViewPointDomain(), edclearComInfo));
				ExtDataHandleService.correctFilter((OrgRelaMembSupplier)orgSupplier, edclearComInfo);
				//判断是否允许保存
				boolean canSave = ExtDataHandleService.checkMergeOrgSave((OrgRelaMembSupplier)orgSupplier,posInfo);
				if(!canSave) {
					continue;
				}
				try {
					ExtDataServiceHelper.deleteDataBySaveInfo(edclearComInfo);
				} catch(Exception e) {
					throw new EDSaveException(e, new ErrorCode("", "Extend Data Error."));
				}
			}
		}
	
	}
}
