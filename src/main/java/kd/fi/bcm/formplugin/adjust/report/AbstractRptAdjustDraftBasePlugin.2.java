package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.inputReader.ConvertMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.adjust.catalog.AdjustCatalogHelper;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;

import org.apache.commons.collections.CollectionUtils;

/**
 * Base plugin for report adjustment drafts. It turns edited cells into money and dimension values
 * and checks account selections against the account validity and catalog rules.
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

	/**
	 * 处理批量更新行记录
	 */
	public void handleMutiUpdateSummuryValue(Table<Integer, Integer, Object> groupDataTable) {
		// With no column index map, no amount columns can be located, so the batch is skipped.
		if (CollectionUtils.isEmpty(createOrGetIndexMap().keySet())) {
			return;
		}
		// 金额列
		Integer debitIndex = createOrGetIndexMap().get("debit");
		Integer creditIndex = createOrGetIndexMap().get("credit");
		Integer summoneyIndex = createOrGetIndexMap().get("summoney");
		// 汇率列
		Integer rateIndex = createOrGetIndexMap().get("rate");
		Map<String, Long> dimComb = createCommonDimComb();
		List<DimMember> mutiCurrList = null;
		// A single node is reused for every row. It is cleared at the end of each row so values
		// never carry into the next row.
		ConvertMoneyNode moneyNode = new ConvertMoneyNode();
		for (Integer row : groupDataTable.rowKeySet()) {
			Map<Integer, Object> rowData = groupDataTable.row(row);
			// 填充本位币
			fillCurrencyMoneyNodeSummoney(row, null, rowData, moneyNode);
			if (isMultiCurrencySave()) {
				// 交易前
				CurrencyMoneyNode cvtBeforeNode = moneyNode.getCvtBeforMoneyNode();
				fillCurrencyMoneyNodeSummoney(row, "cvtbefore", rowData, cvtBeforeNode);
				// The currency list is loaded lazily, at most once per batch, and only when
				// multi-currency saving is on.
				if (mutiCurrList == null) {
					mutiCurrList = getMultipleCurrency(false);
				}
				for (DimMember curMem : mutiCurrList) {
					CurrencyMoneyNode cvtAfterNode = moneyNode.getOtherMoneyNode(curMem.getNumber());
					fillCurrencyMoneyNodeSummoney(row, curMem.getNumber(), rowData, cvtAfterNode);
				}
				// 填入公共维度
				moneyNode.getDimComb().putAll(dimComb);
				// 填入穿透维度
				for (SpreadDimensionEntry spread : getAdjustModel().getSpreadDimensionEntries()) {
					// Spread dimension members come from each row's cell "membid", so the
					// dimension cells must be resolved before amounts.
					Integer dimIndex = createOrGetIndexMap().get(spread.getDimension().getNumber());
					moneyNode.getDimComb().put(spread.getDimension().getNumber(),
							(Long) getEffectiveSheet().getCell(row, dimIndex).getUserObject("membid"));
				}
				// The resolver returns the node to use from here on. It is reassigned, and that
				// returned node is what gets cleared after the row.
				moneyNode = getInputMemberReader().resolveConvertInputMoney(moneyNode);
				getErrorCatcher().collectMsg(row, moneyNode.getErrorMsg());
				// 批量设置交易前值
				getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforedebit"), moneyNode.getCvtBeforMoneyNode().getRealDebit());
				getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforecredit"), moneyNode.getCvtBeforMoneyNode().getRealCredit());
				getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforesummoney"), moneyNode.getCvtBeforMoneyNode().getRealSummoney());
				// 批量设置本位币
				getAdjustSheetHandler().setCellValue(row, debitIndex, moneyNode.getRealDebit());
				getAdjustSheetHandler().setCellValue(row, creditIndex, moneyNode.getRealCredit());
				getAdjustSheetHandler().setCellValue(row, summoneyIndex, moneyNode.getRealSummoney());
				getAdjustSheetHandler().setCellValue(row, rateIndex, moneyNode.getRate());
				// 批量设置其他币
				moneyNode.getOtherMoneyNodeMap().forEach((curNum, otherNode)->{
					getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("debit_" + curNum), otherNode.getRealDebit());
					getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("credit_" + curNum), otherNode.getRealCredit());
					getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("summoney_" + curNum), otherNode.getRealSummoney());
					getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("rate_" + curNum), otherNode.getRate());
			    });
			} else {
				// Without multi-currency, the pre-conversion columns and the rate are blanked so
				// no stale converted values remain.
				getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforedebit"), null);
				getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforecredit"), null);
				getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforesummoney"), null);
				getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("rate"), null);
				//解析金额
				getInputMemberReader().resolveInputMoney(moneyNode);
				getAdjustSheetHandler().setCellValue(row, debitIndex, moneyNode.getRealDebit());
				getAdjustSheetHandler().setCellValue(row, creditIndex, moneyNode.getRealCredit());
				getAdjustSheetHandler().setCellValue(row, summoneyIndex, moneyNode.getRealSummoney());
			}
			// Must run after all cell writes for the row, since those writes read from the node.
			moneyNode.clear();
		}
		// 批量合计
		calMoney();
	}

	/**
	 * 创建公共维度组合
	 */
	public Map<String, Long> createCommonDimComb() {
		Map<String, Long> commonMemMap = new HashMap<>(16);
		for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
			// A common dimension with no member is recorded as 0 rather than being left out.
			commonMemMap.put(com.getDimension().getNumber(), com.getMember() == null ? 0L : com.getMember().getId());
		}
		return commonMemMap;
	}

	/**
	 * 填充币种金额节点 Summoney
	 */
	public void fillCurrencyMoneyNodeSummoney(int row, String curNum, Map<Integer, Object> rowData,
			CurrencyMoneyNode moneyNode) {
		// 根据传递的币种，获取对应列索引
		Integer debitIndex = null;
		Integer creditIndex = null;
		Integer summoneyIndex = null;
		Integer rateIndex = null;
		// The pre-conversion columns have no rate column, so rateIndex stays null and the rate
		// step below is skipped. The currency is the model's pre-conversion currency.
		if ("cvtbefore".equals(curNum)) {
			debitIndex = createOrGetIndexMap().get("cvtbeforedebit");
			creditIndex = createOrGetIndexMap().get("cvtbeforecredit");
			summoneyIndex = createOrGetIndexMap().get("cvtbeforesummoney");
			// 折算前金额不填写汇率
			curNum = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(getModelId()), getAdjustModel().getCvtBeforeCurrencyId()).getNumber();
		} else if (kd.fi.bcm.fel.common.StringUtils.isNotEmpty(curNum)) {
			debitIndex = createOrGetIndexMap().get("debit_" + curNum);
			creditIndex = createOrGetIndexMap().get("credit_" + curNum);
			summoneyIndex = createOrGetIndexMap().get("summoney_" + curNum);
			rateIndex = createOrGetIndexMap().get("rate_" + curNum);
		} else {
			// The base currency takes its currency from the row itself rather than from the
			// caller.
			debitIndex = createOrGetIndexMap().get("debit");
			creditIndex = createOrGetIndexMap().get("credit");
			summoneyIndex = createOrGetIndexMap().get("summoney");
			rateIndex = createOrGetIndexMap().get("rate");
			//解析币种
			curNum = resloveRowCurrency(row).p2;
		}
		moneyNode.setAccNum((String)getEffectiveSheet().getCell(row, createOrGetIndexMap().get("Account")).getUserObject("membnumber"));
		//不解析无借贷方向科目
		DimMemberNode accNode = getInputMemberReader().resolveSingleDimMemInputValue("Account", moneyNode.getAccNum());
		// For accounts with no debit/credit direction, or no resolved account, only the account
		// number is set on the node.
		if(accNode == null || DrCRDirectEnum.NONE.getOIndex().equals(accNode.getProperty("drcrdirect"))) {
			return;
		}
		moneyNode.setCurrencyNumber(curNum);
		// 从单元格获取原值
		moneyNode.setDebit(getAdjustSheetHandler().getCellValue(row, debitIndex, BigDecimal.class));
		moneyNode.setCredit(getAdjustSheetHandler().getCellValue(row, creditIndex, BigDecimal.class));
		// 填充数据
		if (rowData.containsKey(debitIndex)) {
			// 若值为空,判断值是否为空,为空去空
			Object value = rowData.get(debitIndex);
			if (value != null && StringUtils.isNotEmpty(value.toString())) {
				moneyNode.setIschanged(true);
				moneyNode.setDebit(InvestUtils.convertToBigDecimal(value));
				moneyNode.setCredit(null);
			} else {
				moneyNode.setDebit(null);
			}
		}
		if (rowData.containsKey(creditIndex)) {
			// 若值为空,判断值是否为空,为空去空
			Object value = rowData.get(creditIndex);
			if (value != null && StringUtils.isNotEmpty(value.toString())) {
				moneyNode.setIschanged(true);
				moneyNode.setCredit(InvestUtils.convertToBigDecimal(rowData.get(creditIndex)));
				moneyNode.setDebit(null);
			} else {
				moneyNode.setCredit(null);
			}
		}
		// The sum is first derived from debit/credit. An explicit sum entry in rowData then
		// replaces it.
		moneyNode.setSummoney(AdjustOperationUtils.handleSummoney(moneyNode.getDebit(), moneyNode.getCredit()));
		if (rowData.containsKey(summoneyIndex)) {
			Object value = rowData.get(summoneyIndex);
			BigDecimal summory = InvestUtils.convertToBigDecimal(value);
			// Any non-null raw sum entry overrides the derived sum with its converted value.
			if (value != null || summory != null) {
				moneyNode.setIschanged(true);
				moneyNode.setSummoney(summory);
			}
		}
		//设置汇率
		if(rateIndex != null) {
			// The cell's rate is the baseline. An edited rate for the same column replaces it.
			moneyNode.setRate(getAdjustSheetHandler().getCellValue(row, rateIndex, BigDecimal.class));
			if(rowData.containsKey(rateIndex)) {
				moneyNode.setRate(InvestUtils.convertToBigDecimal(rowData.get(rateIndex)));
			}
		}
	}

	/**
	 * 处理更新维度值属性
	 */
	public void handleUpdateDimensionValue(String dimNum, int row, Object inputValue) {
		// Single-cell case delegated to the batch method.
		handleMutiUpdateDimensionValue(dimNum, MapInitHelper.ofMap(row, inputValue));
	}

	/**
	 * 处理批量修改维度值
	 */
	public void handleMutiUpdateDimensionValue(String dimNum, Map<Integer, Object> dimMemMap) {
		Integer dimIndex = createOrGetIndexMap().get(dimNum);
		// An unknown dimension column or an empty map is a no-op.
		if (dimIndex == null || dimMemMap == null || dimMemMap.isEmpty()) {
			return;
		}
		String entitySign = getHeader(dimIndex).getUserObject("entitysign").toString();
		for (Map.Entry<Integer, Object> entry : dimMemMap.entrySet()) {
			int row = entry.getKey();
			// A null or blank input clears the dimension cell instead of resolving a member.
			DimMemberNode dimMemNode = Objects.isNull(entry.getValue()) || StringUtils.isEmpty(entry.getValue().toString()) ? null
					: resolveMemberMsgByInput(row, dimNum, entitySign, entry.getValue());
			Cell dimCell = setDimensionCellValue(row, dimIndex, dimMemNode);
			// Only entity, merge-node and account dimensions have follow-up handling. Every
			// dimension still gets afterF7ValueChanged.
			switch (entitySign) {
			case "bcm_entitymembertree":
				doUpEntityCellAfterOperation(dimCell, dimMemNode);
				break;
			case "bcm_mergenode":
				doUpMergeCellAfterOperation(dimCell, dimMemNode);
				break;
			case "bcm_accountmembertree":
				doUpAccountCellAfterOperation(dimCell, dimMemNode);
				break;
			default:
				break;
			}
			afterF7ValueChanged(dimCell);
		}
	}

	/**
	 * 设置维度值到单元格
	 */
	public Cell setDimensionCellValue(int row, int dimIndex, DimMemberNode dimMemNode) {
		Cell dimCell = null;
		if (dimMemNode == null) {
			// 批量清空单元格信息
			dimCell = getAdjustSheetHandler().setCellValueCheckSame(row, dimIndex, null);
			// User objects and dimensions are cleared so an emptied cell keeps no stale "membid"
			// for later amount resolution.
			dimCell.clearAllUserObject();
			dimCell.clearMembersOfUserObject();
			dimCell.getDimensions().clear();
		} else {
			// 设置单元格信息
			dimCell = getAdjustSheetHandler().setCellValueCheckSame(row, dimIndex, dimMemNode.toString());
			// Old member data is cleared before the new member is written, so nothing from the
			// previous member survives.
			dimCell.clearAllUserObject();
			dimCell.clearMembersOfUserObject();
			dimCell.getDimensions().clear();
			dimCell.setUserObject("membid", dimMemNode.getId());
			dimCell.setUserObject("membname", dimMemNode.getName());
			dimCell.setUserObject("membnumber", dimMemNode.getNumber());
			kd.fi.bcm.spread.model.Dimension dim = (kd.fi.bcm.spread.model.Dimension) getHeader(dimIndex).getDimension(0);
			dimCell.setUserObject("entitysign", DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.getNumber()));
			dimCell.addDim2UserObject(new DimMember(dimMemNode.getName(), dimMemNode.getNumber(), null, dim));
			dimCell.addDimension(dim);
		}
		return dimCell;
	}

	/**
	 * 在科目维度值选择变化以后,对科目进行二次校验,并联动修改其他维度
	 */
	public void doUpAccountCellAfterOperation(Cell accCell, DimMemberNode dimMemNode) {
		if (dimMemNode != null) {
			// Maps each other dimension number to the member numbers allowed for this account.
			Map<String, Set<String>> accountDimValMap = AccountMemberUtil.getNoParentAccountDimValNumberMapWithGlobalCache(
					dimMemNode.getId(), getModelId());
			// 公共维度不满足科目有效性配置
			if (getAdjustModel().getCommDimensionEntries().stream()
					// 判空
					.filter(comDim -> comDim.getMember() != null)
					.anyMatch(comDim -> {
						// An empty set means the account does not restrict that dimension.
						Set<String> dimValSet = accountDimValMap.getOrDefault(comDim.getDimension().getNumber(), Collections.emptySet());
						if(!dimValSet.isEmpty() && !dimValSet.contains(comDim.getMember().getNumber())) {
							// Clearing re-enters this flow with a null member, which does nothing
							// here. anyMatch stops at the first violation, so one message per row.
							handleUpdateDimensionValue("Account", accCell.getRow(), null);
							getErrorCatcher().collectMsg(accCell.getRow(),
									String.format(ResManager.loadKDString("通用维“%s”不满足科目有效性，已经自动清除科目单元格数据。", "AbstractRptAdjustDraftBasePlugin_116", "fi-bcm-formplugin"), comDim.getDimension().getName()));
							return true;
						}
						return false;
					})
					){
				return;
			}
			//不满足科目分录分类配置
			Set<String> accoutCataScope = AdjustCatalogHelper.getAccountNumbersByCatalog(getPageCache(), getAdjustModel());
			// An empty catalog scope places no restriction on accounts.
			if(!accoutCataScope.isEmpty() && !accoutCataScope.contains(dimMemNode.getNumber())) {
				handleUpdateDimensionValue("Account", accCell.getRow(), null);
				getErrorCatcher().collectMsg(accCell.getRow(),
						String.format(ResManager.loadKDString("科目不满足分录分类有效维度组合设置，已经自动清除%s科目单元格数据。", "AbstractRptAdjustDraftBasePlugin_135", "fi-bcm-formplugin"), dimMemNode.getNumber()));
				return;
			}
			List<Map<String, Set<String>>> filterCommCatalogScopes = null;
			List<Map<String, Set<String>>> accountCatalogScopes = AdjustCatalogHelper.filterConfigByDimMember(getPageCache(), getAdjustModel(), MapInitHelper.ofMap("Account", dimMemNode.getNumber()));
			if(!accountCatalogScopes.isEmpty()) {
				//先对公共维度进行辨别
				Map<String, String> commDimMemberMap = getAdjustModel().getCommDimensionEntries().stream()
						.filter(comDim -> comDim.getDimension() != null && comDim.getMember() != null)
						.collect(Collectors.toMap(k -> k.getDimension().getNumber(), v -> v.getMember().getNumber(), (v1, v2) -> v1));
				filterCommCatalogScopes = AdjustCatalogHelper.filterConfigByDimMember(accountCatalogScopes, commDimMemberMap);
				if(filterCommCatalogScopes.isEmpty()) {
					handleUpdateDimensionValue("Account", accCell.getRow(), null);
					getErrorCatcher().collectMsg(accCell.getRow(),
							String.format(ResManager.loadKDString("维度组合不满足分录分类有效维度组合设置，已经自动清除%s科目单元格数据。", "AbstractRptAdjustDraftBasePlugin_133", "fi-bcm-formplugin"), dimMemNode.getNumber()));
					return;
				}
			}
			// 清除不可编辑的数据，在此之前应该对不满足有效性的数据进行处理
			accountDimValMap.forEach((otherDimNum, memNums) -> {
				if (memNums.size() == 1) {
					handleUpdateDimensionValue(otherDimNum, accCell.getRow(), memNums.iterator().next());
				} else if(!memNums.isEmpty()){
					Integer index = createOrGetIndexMap().get(otherDimNum);
					if(index != null) {
						String memNum = (String)getEffectiveSheet().getCell(accCell.getRow(), index).getUserObject("membnumber");
						if(StringUtils.isNotEmpty(memNum) && !memNums.contains(memNum)) {
							handleUpdateDimensionValue(otherDimNum, accCell.getRow(), null);
						}
					}
				}
			});
			//填入所有穿透维度的成员信息
			if(filterCommCatalogScopes == null || filterCommCatalogScopes.isEmpty()) {
				return;
			}
			// Spread dimensions whose cells have no member are left out, so they do not narrow the
			// scopes.
			Map<String, String> spreadDimMemberMap = new HashMap<>(16);
			getAdjustModel().getSpreadDimensionEntries().forEach(entry -> {
				if(entry.getDimension() != null) {
					Integer index = createOrGetIndexMap().get(entry.getDimension().getNumber());
					if(index != null) {
						String memNum = (String)getEffectiveSheet().getCell(accCell.getRow(), index).getUserObject("membnumber");
						if(StringUtils.isNotEmpty(memNum)) {
							spreadDimMemberMap.put(entry.getDimension().getNumber(), memNum);
						}
					}
				}
			});
			filterCommCatalogScopes = AdjustCatalogHelper.filterConfigByDimMember(accountCatalogScopes, spreadDimMemberMap);
			if(filterCommCatalogScopes.isEmpty()) {
				handleUpdateDimensionValue("Account", accCell.getRow(), null);
				getErrorCatcher().collectMsg(accCell.getRow(),
						String.format(ResManager.loadKDString("维度组合不满足分录分类有效维度组合设置，已经自动清除%s科目单元格数据。", "AbstractRptAdjustDraftBasePlugin_133", "fi-bcm-formplugin"), dimMemNode.getNumber()));
			}
		}
	}

}
