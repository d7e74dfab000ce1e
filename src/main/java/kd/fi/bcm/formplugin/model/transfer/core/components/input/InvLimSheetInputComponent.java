/*
 * Rewrites the spreadsheet stored in the data field of bcm_invlimsheetentity records so that the
 * member ids it holds point to records in the transfer target. After the parent's non-key updates,
 * each record's data JSON becomes a SpreadManager. The first sheet's cells are stripped of logid,
 * and their org, shareholder, invested-org and account ids are mapped through the shared
 * PKExchanger. The result is then serialized back into data.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.fi.bcm.business.invest.sheet.InvPaperSheetIteratorService;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

@TransferComponent(entityNumber = "bcm_invlimsheetentity")
public class InvLimSheetInputComponent extends CommonBillInputComponent {

	public InvLimSheetInputComponent(TransferContext transferContext,
									 EntityName entityName,
									 PKExchanger pkExchanger,
									 List<DynamicObjWrap> billOrEntries) {
		super(transferContext, entityName, pkExchanger, billOrEntries);
	}

	/**
	 * Runs for every record. The primary-key property is read once and reused by each record's
	 * rewrite, and data is parsed, edited in place and written back.
	 */
	@Override
	public void updateEntityNonPKProps() {
		super.updateEntityNonPKProps();
		// 投销表需要处理对应的id问题
		ISimpleProperty pkProperty = entityType.getPrimaryKey();
		iteratorBatchProcess(obj -> {
			DynamicObject x = obj;
			SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(x.getString("data"));
			transSpreadManagerId(pkProperty, x, spreadManager);
			x.set("data", JsonSerializerUtil.toJson(spreadManager));
		});
		
	}

	/**
	 * The record's current key is translated back to its source key, and that source key
	 * identifies the record in every lookup below.
	 */
	private void transSpreadManagerId(ISimpleProperty pkProperty, DynamicObject x, SpreadManager spreadManager) {
		Object newPk = x.get(pkProperty);
		String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), false);
		RecordLocator recordLocator = new RecordLocator(entityName, pkProperty.getName(), originPk);

		// Only sheet 0 is processed; any further sheets keep their ids and logid values.
		Sheet sheet = spreadManager.getBook().getSheet(0);
		sheet.iteratorCells(cell->{
			// logid is dropped from every cell, not just from the cells visited below.
			cell.removeUserObject("logid");
		});
		String spreadType = (String)sheet.getUserObject("spreadtype");
		// The service is built from the sheet and its spreadtype user object, and it calls back
		// with the axis cells that belong to value cells.
		InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
		invPaperSheetIteratorService.iterationValueCellAxis((rltCell, orgCell, shareholderCell, investedCell, accCell, valueCell) -> {
			// An axis id is replaced only when both the old id and the mapped key pass
			// LongUtil.isvalidLong; otherwise the cell keeps its id. Org and invested cells map
			// against bcm_entitymembertree, shareholder cells against bcm_icmembertree, and
			// account cells against bcm_structofextend.
			long orgId = LongUtil.toLong(orgCell.getUserObject("id"));
			if (LongUtil.isvalidLong(orgId)) {
				Object newPK = pkExchanger.getNewPK(recordLocator, Optional.of(new EntityName("bcm_entitymembertree")), String.valueOf(orgId), true);
				if (LongUtil.isvalidLong(newPK)) {
					orgCell.setUserObject("id", Long.parseLong(newPK.toString()));
				}
			}
			long icId = LongUtil.toLong(shareholderCell.getUserObject("id"));
			if (LongUtil.isvalidLong(icId)) {
				Object newPK = pkExchanger.getNewPK(recordLocator, Optional.of(new EntityName("bcm_icmembertree")), String.valueOf(icId), true);
				if (LongUtil.isvalidLong(newPK)) {
					shareholderCell.setUserObject("id", Long.parseLong(newPK.toString()));
				}
			}
			long orgId2 = LongUtil.toLong(investedCell.getUserObject("id"));
			if (LongUtil.isvalidLong(orgId2)) {
				Object newPK = pkExchanger.getNewPK(recordLocator, Optional.of(new EntityName("bcm_entitymembertree")), String.valueOf(orgId2), true);
				if (LongUtil.isvalidLong(newPK)) {
					investedCell.setUserObject("id", Long.parseLong(newPK.toString()));
				}
			}
			long extId = LongUtil.toLong(accCell.getUserObject("id"));
			if (LongUtil.isvalidLong(extId)) {
				Object newPK = pkExchanger.getNewPK(recordLocator, Optional.of(new EntityName("bcm_structofextend")), String.valueOf(extId), true);
				if (LongUtil.isvalidLong(newPK)) {
					accCell.setUserObject("id", Long.parseLong(newPK.toString()));
				}
			}
		});
	}
}
