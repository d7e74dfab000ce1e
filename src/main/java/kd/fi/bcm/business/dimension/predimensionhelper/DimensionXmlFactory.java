package kd.fi.bcm.business.dimension.predimensionhelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree;
import kd.fi.bcm.business.dimension.model.SpecialDimensionMemTree;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The preset dimensions of new models, read from the resource bcm/predimension.xml (its comment
 * tells the attributes).
 */
public class DimensionXmlFactory {

    private static final String RESOURCE = "bcm/predimension.xml";

    private static final List<String> SPECIAL = Arrays.asList(DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.SCENARIO.getNumber());

    private DimensionXmlFactory() {
    }

    /**
     * The preset tree of the dimension: its root member (named as the dimension) with its fixed
     * members. The period, year and scenario roots add the members the model's settings call for
     * (IInitSpecialTree) once the model is set.
     */
    public static AbstractDimensionMemTree getXmlTreemodel(String dimNumber) {
        for (Element dim : getPresetDimensions(null)) {
            if (dim.getAttribute("number").equals(dimNumber)) {
                String name = DimTypesEnum.getDimTypesEnumByNumber(dimNumber).getName();
                AbstractDimensionMemTree root = SPECIAL.contains(dimNumber) ? new SpecialDimensionMemTree(dimNumber, name)
                        : AbstractDimensionMemTree.newMember(dimNumber, name);
                addMembers(root, dim);
                return root;
            }
        }
        throw new IllegalArgumentException("no preset dimension " + dimNumber);
    }

    /** The preset dimensions of the application (all of them for null), in their order. */
    public static List<Element> getPresetDimensions(ApplicationTypeEnum app) {
        List<Element> result = new ArrayList<>(16);
        try (InputStream in = DimensionXmlFactory.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            for (Element dim : elements(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement())) {
                if (app == null || Arrays.asList(dim.getAttribute("apps").split(",")).contains(app.name())) {
                    result.add(dim);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(RESOURCE + ": " + e.getMessage(), e);
        }
        return result;
    }

    private static void addMembers(AbstractDimensionMemTree upper, Element element) {
        for (Element member : elements(element)) {
            String number = member.getAttribute("number");
            addMembers(upper.addChild(number, member.hasAttribute("name") ? member.getAttribute("name") : number), member);
        }
    }

    private static List<Element> elements(Element parent) {
        List<Element> result = new ArrayList<>(8);
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                result.add((Element) node);
            }
        }
        return result;
    }
}
