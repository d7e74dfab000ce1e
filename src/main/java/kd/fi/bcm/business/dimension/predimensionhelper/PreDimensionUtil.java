package kd.fi.bcm.business.dimension.predimensionhelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.interfaces.IDimensionComponent;
import kd.fi.bcm.business.dimension.interfaces.IInitSpecialTree;
import kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree;
import kd.fi.bcm.business.dimension.model.SpecialDimensionMemTree;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * The preset dimensions of a new model (DimensionXmlFactory) and the scenarios that follow the
 * model's period settings, each with the periods of its kind as applicable periods (sceneperiod).
 */
public class PreDimensionUtil {

    private static final String SCENE_TREE = "bcm_scenemembertree";

    private final DynamicObject model;

    private final ApplicationTypeEnum app;

    private final Map<String, Element> presets = new HashMap<>(16);

    public PreDimensionUtil(DynamicObject model, ApplicationTypeEnum app) {
        this.model = model;
        this.app = app;
    }

    /**
     * The preset dimension trees of the model's application, in order, with the members its
     * settings call for; a dimension with ifmodel only when that model switch is on.
     */
    public List<IDimensionComponent> resolveDimemTrees() {
        List<IDimensionComponent> trees = new ArrayList<>(16);
        for (Element dim : DimensionXmlFactory.getPresetDimensions(app)) {
            String number = dim.getAttribute("number");
            if (dim.hasAttribute("ifmodel") && !model.getBoolean(dim.getAttribute("ifmodel"))) {
                continue;
            }
            AbstractDimensionMemTree tree = DimensionXmlFactory.getXmlTreemodel(number);
            tree.setModel(model);
            if (tree instanceof IInitSpecialTree) {
                ((IInitSpecialTree) tree).initSpecialTrees();
            }
            presets.put(number, dim);
            trees.add(tree);
        }
        return trees;
    }

    /**
     * Saves each dimension (bcm_dimension, dseq in order) with its members in the member tree
     * entities and the cube, the org views of the dimensions that have them, and the scenarios'
     * applicable periods.
     */
    public void afterModelSave(List<IDimensionComponent> trees) {
        int dseq = 0;
        for (IDimensionComponent tree : trees) {
            Element preset = presets.get(tree.getNumber());
            DynamicObject dim = saveDimension(tree.getNumber(), ++dseq, preset != null && "1".equals(preset.getAttribute("dataperm")));
            tree.setDimension(dim);
            tree.actionSaveTreeMemAndOlap(true, true);
            if (preset != null && preset.hasAttribute("schemes")) {
                for (String scheme : preset.getAttribute("schemes").split(",")) {
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
                    row.set("model", model.getLong("id"));
                    row.set("dimension", dim.getLong("id"));
                    row.set("number", scheme);
                    row.set("name", scheme);
                    row.set("isenable", Boolean.TRUE);
                    SaveServiceHelper.save(new DynamicObject[]{row});
                }
            }
        }
        presetSPConfig(model);
    }

    private DynamicObject saveDimension(String number, int dseq, boolean dataPerm) {
        DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
        DimensionServiceHelper.initDimensionDyObject(dim);
        dim.set("model", model.getLong("id"));
        dim.set("number", number);
        dim.set("name", DimTypesEnum.getDimTypesEnumByNumber(number).getName());
        dim.set("shortnumber", DimTypesEnum.getShortNumberByNumber(number));
        dim.set("membermodel", DimEntityNumEnum.getEntieyNumByNumber(number));
        dim.set("memberform", DimEntityNumEnum.getEntieyNumByNumber(number));
        dim.set("membertable", SysDimensionEnum.getEnumByNumber(number).getMemberTreetable());
        dim.set("dseq", dseq);
        dim.set("issysdimension", Boolean.TRUE);
        dim.set("isuseddataperm", dataPerm ? 1 : 0);
        SaveServiceHelper.save(new DynamicObject[]{dim});
        return dim;
    }

    /**
     * Adds the scenarios the model's period settings call for that the model lacks, under its
     * Scenario root, in the tree entities and the cube.
     */
    public static void checkAndSetScenario(DynamicObject model) {
        long modelId = model.getLong("id");
        String scenario = DimTypesEnum.SCENARIO.getNumber();
        DynamicObject root = QueryServiceHelper.queryOne(SCENE_TREE, "id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", scenario)});
        if (root == null) {
            return;
        }
        AbstractDimensionMemTree tree = DimensionXmlFactory.getXmlTreemodel(scenario);
        tree.setModel(model);
        tree.setDimension(BusinessDataServiceHelper.loadSingle(MemberReader.getDimensionIdByNum(modelId, scenario), "bcm_dimension"));
        tree.setLongnumber(scenario);
        ((IInitSpecialTree) tree).initSpecialTrees();
        int dseq = QueryServiceHelper.query(SCENE_TREE, "id", new QFilter[]{new QFilter("parent", "=", root.getLong("id"))}).size();
        for (AbstractDimensionMemTree member : tree.getChildren()) {
            if (!QueryServiceHelper.exists(SCENE_TREE, new QFilter[]{new QFilter("model", "=", modelId),
                    new QFilter("number", "=", member.getNumber())})) {
                member.setParent(root.getLong("id"));
                member.setDseq(++dseq);
                member.actionSaveTreeMemAndOlap(true, true);
            }
        }
    }

    /**
     * Gives each scenario the model's period settings call for the model's periods of its kind as
     * applicable periods, keeping those it has.
     */
    public static void presetSPConfig(DynamicObject model) {
        long modelId = model.getLong("id");
        SpecialDimensionMemTree.scenarioPeriods(model).forEach((scenario, prefix) -> {
            DynamicObject scene = BusinessDataServiceHelper.loadSingle(SCENE_TREE, "id,sceneperiod", new QFilter[]{
                    new QFilter("model", "=", modelId), new QFilter("number", "=", scenario)});
            if (scene == null) {
                return;
            }
            DynamicObjectCollection periods = scene.getDynamicObjectCollection("sceneperiod");
            Set<Long> ids = new HashSet<>(16);
            for (DynamicObject row : periods) {
                DynamicObject period = row.getDynamicObject("fbasedataid");
                ids.add(period != null ? period.getLong("id") : row.getLong("fbasedataid_id"));
            }
            for (DynamicObject period : QueryServiceHelper.query("bcm_periodmembertree", "id", new QFilter[]{
                    new QFilter("model", "=", modelId), new QFilter("number", "like", prefix + "%")}, "number")) {
                if (ids.add(period.getLong("id"))) {
                    DynamicObject row = periods.addNew();
                    row.set("fbasedataid", period.getLong("id"));
                    row.set("fbasedataid_id", period.getLong("id"));
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{scene});
        });
    }

    /**
     * Adds the Process dimension's difference member DIF (the consolidation difference, as the
     * reports and rules name it) under the Process root when the model lacks it.
     */
    public static boolean createDifProcess(IFormView view, long modelId) {
        String process = DimTypesEnum.PROCESS.getNumber();
        if (addPresetMember(process, modelId, process, "DIF")) {
            view.showSuccessNotification(ResManager.loadKDString("合并差额成员生成成功。", "DimensionDisplayList_214", "fi-bcm-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Adds a preset member (name = number) of the dimension as the last child of the parent in its
     * member tree entity and the cube, unless the model has it already; false when it was there or the parent
     * is missing.
     */
    public static boolean addPresetMember(String dimNumber, long modelId, String parentNumber, String number) {
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
        QFilter modelFilter = new QFilter("model", "=", modelId);
        if (QueryServiceHelper.exists(entity, new QFilter[]{modelFilter, new QFilter("number", "=", number)})) {
            return false;
        }
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(entity, "id,number,level,longnumber,isleaf,dimension",
                new QFilter[]{modelFilter, new QFilter("number", "=", parentNumber)});
        if (parent == null) {
            return false;
        }
        int dseq = QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("parent", "=", parent.getLong("id"))}).size();
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
        DimensionServiceHelper.initDimensionDyObject(member);
        member.set("model", modelId);
        member.set("dimension", parent.getLong("dimension_id"));
        member.set("number", number);
        member.set("name", number);
        member.set("parent", parent.getLong("id"));
        member.set("level", parent.getInt("level") + 1);
        member.set("longnumber", parent.getString("longnumber") + '!' + number);
        member.set("isleaf", Boolean.TRUE);
        member.set("dseq", dseq + 1);
        member.set("storagetype", StorageTypeEnum.STORAGE.index);
        member.set("aggoprt", AggOprtEnum.ADD.sign);
        parent.set("isleaf", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[]{member, parent});
        OlapServiceHelper.createMember(MemberReader.findModelNumberById(modelId), dimNumber, number,
                Integer.parseInt(AggOprtEnum.ADD.sign), parentNumber);
        return true;
    }
}
