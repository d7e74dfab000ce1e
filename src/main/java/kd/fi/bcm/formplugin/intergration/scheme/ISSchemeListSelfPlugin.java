/*
 * Customises the integration scheme list. When the list is created, it stores the model id and the
 * showall flag in its page cache. Each value comes from the custom parameters or, when absent,
 * from the parent view's page cache. The data provider reads showall back from that cache to
 * decide whether rows go through the version template tree filter. packageData rewrites the import
 * mode column's display text, and hyperlink clicks are passed on only when getModelId is non-zero.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 外部数据集成方案列表
 */
public class ISSchemeListSelfPlugin extends AbstractBaseListPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object modelid = this.getView().getFormShowParameter().getCustomParam("modelid");

        // The parent's cache is read only when no parameter was passed, so a passed value always
        // wins.
        if (modelid == null && this.getView().getParentView() != null) {
            modelid = this.getView().getParentView().getPageCache().get("KEY_MODEL_ID");
        }
        if (modelid != null) {
            this.getView().getPageCache().put("KEY_MODEL_ID", modelid.toString());
        }
        Object showall = this.getView().getFormShowParameter().getCustomParam("showall");
        if (showall != null) {
            this.getView().getPageCache().put("showall", showall.toString());
        } else if (this.getView().getParentView() != null) {
            String all = this.getView().getParentView().getPageCache().get("showall");
            if (all != null) {
                this.getView().getPageCache().put("showall", all);
            }

        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        if (e.getSource() instanceof ColumnDesc) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if ("importmodeid.importmode".equals(key)) {
                // A missing value is treated as merge import, so blank rows show the merge name.
                if (Objects.isNull(e.getFormatValue()) || ISImpModeEnum.MERGEIMPORT.getCode().equals(e.getFormatValue())) {
                    e.setFormatValue(ISImpModeEnum.MERGEIMPORT.getName());
                } else if (ISImpModeEnum.REPLACEIMPORT.getCode().equals(e.getFormatValue())) {
                    // For replace import, the text is extended with the target dimension and its
                    // members, looked up by the row's id. When the lookup returns null, the cell
                    // keeps its raw code.
                    Map<Pair<String, String>, Set<Pair<String, String>>> tarLackDimMember = ISImportModeUtil.getTarLackDimMember(e.getRowData().getLong("id"));
                    if (tarLackDimMember != null) {
                        // Only the first entry is shown. With key name Entity and member names E1
                        // and E2, the cell reads the replace import name followed by
                        // ",Entity.E1.E2".
                        Map.Entry<Pair<String, String>, Set<Pair<String, String>>> next = tarLackDimMember.entrySet().iterator().next();
                        String members = next.getValue().stream().map(p -> p.p2).collect(Collectors.joining("."));
                        String showName = next.getKey().p2 + "." + members;
                        e.setFormatValue(ISImpModeEnum.REPLACEIMPORT.getName() + ',' + showName);
                    }
                }
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                boolean isOpenSum = false;
                // rows without a number field come from the summary view
                for (DynamicObject dynamicObject : data) {
                    try {
                        // Only the lookup matters here. A row lacking the field throws, which
                        // marks the page as summary data, and the scan stops at the first such
                        // row.
                        dynamicObject.get("number");
                    } catch (Exception e) {
                        isOpenSum = true;
                        break;
                    }
                }
                // The version template filter applies only when showall was not cached in
                // afterCreateNewData and no summary rows were found.
                if (ISSchemeListSelfPlugin.this.getPageCache().get("showall") == null && !isOpenSum) {
                    TemplateUtil.filterVersionTemplateTree(data);
                }
                return data;
            }
        });
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // While the model id is zero, the click is ignored.
        if (getModelId() != 0L) {
            super.billListHyperLinkClick(args);
        }
    }
}
