/*
 * Dialog for choosing the fixed entity, scenario, year and period member ranges of an upload
 * scheme. A click on a dimension field opens a multi-select member F7 with the stored selection
 * preselected, and its callback writes the chosen names and a JSON scope list back to the form.
 * The choices are limited to members returned by the receive mapping service. On OK, every
 * dimension must have a value; the scheme's stored config then has its common filter replaced by
 * these selections, and the resulting JSON is returned to the parent.
 */
package kd.fi.bcm.formplugin.twotiererp.upload;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.report.service.McRptSchemeService;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.fi.bcm.business.erp.service.BcmErpReceiveMappingService;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.erp.upload.ErpUploadMemberScopeBean;
import kd.fi.bcm.common.erp.upload.ErpUploadMemberScopeFilterBean;
import kd.fi.bcm.common.erp.upload.ErpUploadSchemeConfigBean;
import kd.fi.bcm.formplugin.dimension.memberf7.BcmMemberF7Parameter;

public class BcmErpUploadDataPlugin extends AbstractBaseFormPlugin {

    /**
     * These field keys double as the lowercase dimension codes; each one has a companion
     * "<key>_scope" field that holds the selected members as JSON.
     */
    private final static List<String> DIMENSION_LIST = Lists.newArrayList("entity", "scenario", "year", "period");

    protected BcmErpReceiveMappingService bcmErpReceiveMappingService = new BcmErpReceiveMappingService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("entity", "scenario", "year", "period", "btn_ok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        if ("btn_ok".equals(clickKey)) {
            boolean isExistNull = checkMustInput();
            if (!isExistNull) {
                // The parent receives the rebuilt config JSON, which is an empty string when the
                // scheme has no config or it does not parse.
                this.getView().returnDataToParent(getConfig());
                this.getView().close();
            }
        } else if (DIMENSION_LIST.contains(clickKey)) {
            String dimNumber = DimEntityNumEnum.getNumberByLowercaseNumber(clickKey);
            long modelId = getModelId();
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
            // A dimension that the model does not define gets a non-positive id, and then no F7 is
            // opened.
            if (dimensionId > 0L) {
                //获取选中的值
                String memberScope = (String) this.getModel().getValue(clickKey + "_scope");
                // Each scope entry needs a memberId and a scope value; both are read back in the
                // same shape in which f7ClosedCallBack writes them.
                JSONArray jsonArray = (StringUtils.isNotEmpty(memberScope) ? JSONArray.parseArray(memberScope) : new JSONArray());
                //处理默认值
                List<SelectedData> selectedDataList = new ArrayList<>(10);
                if (jsonArray != null && jsonArray.size() > 0) {
                    for (Object obj : jsonArray) {
                        JSONObject jsonObject = (JSONObject) obj;
                        selectedDataList.add(new SelectedData(dimensionId, jsonObject.getLong("memberId"), jsonObject.getInteger("scope")));
                    }
                }
                //默认选中
                openDimMemberF7(getModelId(), dimNumber, dimNumber, selectedDataList);
            }
        }
    }

    @Override
    public long getModelId() {
        // Every call queries the scheme by the "schemeId" parameter, so a single click can run
        // several such queries.
        McRptSchemeBean bean = McRptSchemeService.getInstance().query(getSchemeId());
        return bean.getModelId();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A null return means the F7 was closed without confirming, so the current values are left
        // as they are.
        if (closedCallBackEvent.getReturnData() != null) {
            String actionId = closedCallBackEvent.getActionId();
            f7ClosedCallBack(actionId, closedCallBackEvent.getReturnData());
        }
    }

    protected void f7ClosedCallBack(String actionId, Object returnData) {
        // Names are joined with commas for the display field; for example, picking members named A
        // and B shows "A,B".
        StringJoiner names = new StringJoiner(",");
        if (returnData instanceof ArrayList) {
            List<SelectedMember> dataList = (ArrayList<SelectedMember>) returnData;
            JSONArray jsonArray = new JSONArray(dataList.size());
            for (SelectedMember data : dataList) {
                JSONObject map = new JSONObject(16);
                map.put("memberId", data.getId());
                map.put("memberNumber", data.getNumber());
                map.put("scope", data.getScope());
                map.put("name", data.getName());
                names.add(data.getName());
                jsonArray.add(map);
            }
            // The action id is lowercased to get the field key; for example, "Year" writes "year"
            // and "year_scope".
            getModel().setValue(actionId.toLowerCase(), names.toString());
            getModel().setValue(actionId.toLowerCase() + "_scope", jsonArray.toJSONString());
        }
    }

    private void openDimMemberF7(Long modelId, String dimNumber, String f7Key, List<SelectedData> selectedMembers) {
        BcmMemberF7Parameter f7Param = new BcmMemberF7Parameter(this.getModelId(), dimNumber);
        f7Param.setOrderBy("longnumber");
        f7Param.setShowCustomProperty(false);
        f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());

        if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
            //实体要默认使用默认的展示成员
            searchDefaultCslScheme(f7Param);
            f7Param.setShowView(true);
            f7Param.setIncludeRateCslScheme(false);
            f7Param.setEnableView(true);
        }
        f7Param.setShowCustomProperty(false);
        f7Param.setSelectedMembers(selectedMembers);
        // A selection is required only when nothing was preselected, so an existing range can be
        // kept.
        f7Param.setMustSelected(selectedMembers.isEmpty());
        f7Param.setMultiSelect(true);
        f7Param.setNewReturn(true);
        // The filter uses the modelId argument, while the F7 parameter itself is built from
        // getModelId() above.
        f7Param.setCustomCommFilters(genCustomFilter(modelId, dimNumber).toSerializedString());
        NewF7Utils.openF8(getView(), f7Param, new CloseCallBack(this, f7Key));
    }

    private QFilter genCustomFilter(Long modelId, String dimNumber) {
        // The filter starts from "1=1" so that later conditions can be chained onto it with and().
        QFilter filter = QFilter.of("1=1");
        if ("Year".equals(dimNumber)) {
            filter.and("isleaf", "=", '1');
            // Year and period are limited to leaf members, without the relative members named
            // here; scenario is limited to leaf members only.
            filter.and("number", "not in", Lists.newArrayList("LastYear", "CurrentYear"));
        } else if ("Scenario".equals(dimNumber)) {
            filter.and("isleaf", "=", '1');
        } else if ("Period".equals(dimNumber)) {
            filter.and("isleaf", "=", '1');
            filter.and("number", "not in", Lists.newArrayList("LastPeriod", "CurrentPeriod"));
        }

        QFilter mappingMemIdFilter = getMappingMemIdFilter(modelId, dimNumber);

        if (mappingMemIdFilter != null) {
            filter.and(mappingMemIdFilter);
        } else {
            // If no members are mapped for this dimension, the always-false condition makes the F7
            // list empty instead of showing every member.
            filter.and(QFilter.of("1!=1")); //加一个永远不成立的条件
        }

        return filter;
    }

    private QFilter getMappingMemIdFilter(Long modelId, String dimNumber) {
        Set<Long> memIds = bcmErpReceiveMappingService.getBcmERPMappingMemberIds(modelId, dimNumber);
        return memIds.isEmpty() ? null : new QFilter("id", "in", memIds);
    }

    private void searchDefaultCslScheme(BcmMemberF7Parameter f7Param) {
        // The cache key combines the model id with "DefaultScheme", for example
        // "100|DefaultScheme" for model 100. A missing scheme is cached as 0, so later opens skip
        // the query as well.
        Long defaultCslScheme = (Long) GlobalCacheServiceHelper.getOrLoadFromCommonCache(this.getModelId() + "|" + "DefaultScheme", () -> {
            DynamicObject cslScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id",
                    new QFilter("model", "=", this.getModelId()).and("number", "=", "DefaultScheme").toArray());
            if (cslScheme != null) {
                return cslScheme.getLong("id");
            }
            return 0L;
        });
        // With 0, no view id is set and the F7 opens without a default view.
        if (defaultCslScheme.longValue() != 0L) {
            f7Param.setViewId(defaultCslScheme);
        }
    }

    /**
     * 检查维度必录
     *
     * @return true表示有必录的维度没录入
     */
    private boolean checkMustInput() {
        boolean isExistNull = false;
        // The loop stops at the first empty dimension in list order, so only one error is shown at
        // a time.
        for (String dimKey : DIMENSION_LIST) {
            if (StringUtils.isEmpty((String) this.getModel().getValue(dimKey))) {
                isExistNull = true;
                String dimName = DimEntityNumEnum.getNameByNumber(dimKey);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("请选择%s维度范围。", "BcmErpUploadDataPlugin_1", "fi-bcm-formplugin"), dimName));
                break;
            }
        }
        return isExistNull;
    }

    /**
     * 获取下发方案ID
     *
     * @return 下发方案ID
     */
    private Long getSchemeId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("schemeId"));
    }

    /**
     * 获取下发配置信息
     */
    private String getConfig() {
        McRptSchemeBean bean = McRptSchemeService.getInstance().query(getSchemeId());
        String config = bean.getConfig();
        if (StringUtils.isNotEmpty(config)) {
            // The stored config is parsed again so that only its common filter is replaced and all
            // other settings are kept.
            ErpUploadSchemeConfigBean schemeConfigBean = JSONUtils.parse(config, ErpUploadSchemeConfigBean.class);
            if (schemeConfigBean != null) {
                List<ErpUploadMemberScopeBean> commonFilterList = getCommonFilterList();
                schemeConfigBean.setCommonFilter(commonFilterList);
                return schemeConfigBean.toJsonString();
            }
        }
        return "";
    }

    /**
     * 获取固定维度
     */
    private List<ErpUploadMemberScopeBean> getCommonFilterList() {
        List<ErpUploadMemberScopeBean> commonFilterScopeList = new ArrayList<>(10);
        long modelId = this.getModelId();
        // 设置固定维度
        int seq = 0;
        // Entries follow the order of DIMENSION_LIST; dimensions that the model does not define
        // are left out of the result.
        for (String dimensionKey : DIMENSION_LIST) {
            String dimNumber = DimEntityNumEnum.getNumberByLowercaseNumber(dimensionKey);
            String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
            if (dimensionId > 0L) {
                ErpUploadMemberScopeBean erpUploadMemberScopeBean = new ErpUploadMemberScopeBean();
                String showText = (String) this.getModel().getValue(dimensionKey);
                String memberScopeJson = (String) this.getModel().getValue(dimensionKey + "_scope");
                erpUploadMemberScopeBean.setDimensionId(dimensionId);
                erpUploadMemberScopeBean.setDimension(dimNumber);
                erpUploadMemberScopeBean.setEntityNumber(entityNumber);
                erpUploadMemberScopeBean.setSeq(seq);
                JSONArray jsonArray = (StringUtils.isNotEmpty(memberScopeJson) ? JSONArray.parseArray(memberScopeJson) : new JSONArray());
                List<ErpUploadMemberScopeFilterBean> erpUploadMemberScopeFilterBeanList = new ArrayList<>();
                // The name stored in each scope entry is not copied; only the member id, number
                // and scope go into the filter bean.
                if (jsonArray != null && jsonArray.size() > 0) {
                    for (Object obj : jsonArray) {
                        JSONObject jsonObject = (JSONObject) obj;
                        ErpUploadMemberScopeFilterBean erpUploadMemberScopeFilterBean = new ErpUploadMemberScopeFilterBean();
                        erpUploadMemberScopeFilterBean.setMemberId(jsonObject.getLong("memberId"));
                        erpUploadMemberScopeFilterBean.setMemberNumber(jsonObject.getString("memberNumber"));
                        erpUploadMemberScopeFilterBean.setScope(jsonObject.getInteger("scope"));
                        erpUploadMemberScopeFilterBeanList.add(erpUploadMemberScopeFilterBean);
                    }
                }
                // The show text is the comma-joined name string; BcmErpReceiveSchemeFormPlugin
                // later writes it back into these same fields.
                erpUploadMemberScopeBean.setShowText(showText);
                erpUploadMemberScopeBean.setMemberScope(erpUploadMemberScopeFilterBeanList);
                commonFilterScopeList.add(erpUploadMemberScopeBean);
            }
        }
        return commonFilterScopeList;
    }
}
