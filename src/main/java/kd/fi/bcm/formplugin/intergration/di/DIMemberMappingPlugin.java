package kd.fi.bcm.formplugin.intergration.di;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * The member mapping sheet of a dimension mapping of a data integration scheme: the mapping
 * chosen on the page (its id in the page cache, "dimMapId") with its source and target
 * dimensions, and the sheet's model kept in the page cache.
 */
public class DIMemberMappingPlugin extends SpreadBasePlugin {

    private static final String SPREAD_KEY = "spreadap";
    private static final String CACHE_DIMMAPID = "dimMapId";
    private static final String CACHE_SPREAD_MODEL = "KEY_SPREAD_MODEL";

    private SpreadManager spreadManager;

    private MemAndComVO memAndComVO;

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    /** The sheet's model, from the page cache; an empty book the first time. */
    public SpreadManager getSpreadManager() {
        if (spreadManager == null) {
            String serial = this.getPageCache().get(CACHE_SPREAD_MODEL);
            if (StringUtils.isNotEmpty(serial)) {
                spreadManager = JsonSerializerUtil.toSpreadManager(serial);
            } else {
                spreadManager = new SpreadManager(ResManager.loadKDString("数据集成成员映射", "DIMemberMappingPlugin_11", "fi-bcm-formplugin", new Object[0]), null);
                cacheSpreadModel(spreadManager);
            }
        }
        return spreadManager;
    }

    public void cacheSpreadModel(SpreadManager spread) {
        this.spreadManager = spread;
        this.getPageCache().put(CACHE_SPREAD_MODEL, JsonSerializerUtil.toJson(spread));
    }

    /**
     * The chosen dimension mapping: its source dimensions (isdimmapsrcentry) and target dimensions
     * (isdimmaptargentry), each with number, name and member entity; one source and one target make
     * a member mapping (M), several sources a combined one (C1), several targets C2, both C3. Null
     * before a mapping is chosen.
     */
    public MemAndComVO getMemAndComVO() {
        if (memAndComVO != null) {
            return memAndComVO;
        }
        String dimMapId = this.getPageCache().get(CACHE_DIMMAPID);
        if (StringUtils.isEmpty(dimMapId)) {
            return null;
        }
        DynamicObject dimMap = BusinessDataServiceHelper.loadSingle("bcm_isdimmap",
                "id,isdimmapsrcentry.srcdimension,isdimmaptargentry.tagdimension", new QFilter[]{new QFilter("id", "=", Long.parseLong(dimMapId))});
        if (dimMap == null) {
            return null;
        }
        int sources = dimMap.getDynamicObjectCollection("isdimmapsrcentry").size();
        int targets = dimMap.getDynamicObjectCollection("isdimmaptargentry").size();
        MemAndComVO.VOEnum type = sources <= 1 && targets <= 1 ? MemAndComVO.VOEnum.M
                : targets <= 1 ? MemAndComVO.VOEnum.C1 : sources <= 1 ? MemAndComVO.VOEnum.C2 : MemAndComVO.VOEnum.C3;
        MemAndComVO vo = new MemAndComVO(sources, targets, type);
        for (DynamicObject src : dimMap.getDynamicObjectCollection("isdimmapsrcentry")) {
            DynamicObject dim = src.getDynamicObject("srcdimension");
            if (dim != null) {
                vo.addSource(dim.getString("number"), dim.getString("name"), dim.getString("memberform"), dim.getLong("id"));
            }
        }
        for (DynamicObject tar : dimMap.getDynamicObjectCollection("isdimmaptargentry")) {
            DynamicObject dim = tar.getDynamicObject("tagdimension");
            if (dim != null) {
                vo.addTarget(dim.getString("number"), dim.getString("name"), dim.getString("memberform"), dim.getLong("id"));
            }
        }
        vo.setDimMapId(dimMap.getLong("id"));
        memAndComVO = vo;
        return vo;
    }
}
