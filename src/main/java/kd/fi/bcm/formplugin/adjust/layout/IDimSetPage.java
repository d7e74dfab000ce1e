/*
 * Adds to a dynamic page the building and rearranging of a dimension picker laid out in two areas,
 * a common panel and a spread panel, each keyed by a panel key the implementor supplies.
 * buildAllData creates a fresh page of dimension editors, and drag moves one editor to another
 * area or position. Both finish with the same sequence: restyle all elements, store the page for
 * the view, push it to the view, and re-register drag handling. Implementors provide the model id,
 * the two panel keys, the page cache and the view.
 */
package kd.fi.bcm.formplugin.adjust.layout;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.PageBasicInfo;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

public interface IDimSetPage extends DynamicPage {

    /**
     * Returns false, and leaves the page unchanged, when either sign is unknown, source and target
     * are the same, either area cannot be resolved, or the predicate rejects the target area. It
     * returns true only after the page has been rebuilt.
     */
    default boolean drag(String sourceKey,String targetKey, Predicate<Area> isCanDropTest){
        Page page = getPage(getView());
        if(page != null){
            PageBasicInfo target = page.seaechSign(targetKey);
            if(target == null){
                return false;
            }
            Element source = (Element) (Object) page.seaechSign(sourceKey);
            if(source == null){
                return false;
            }
            if(source == target){
                return false;
            }
            Area sourceArea = source.getArea();
            if(sourceArea == null){
                return false;
            }
            Area targetArea;
            boolean targetIsArea = true;
            // Dropping on an area appends the source to the end of that area. Dropping on an
            // element inserts the source at that element's position in its area.
            if(target instanceof Area){
                targetArea = (Area)target;
            }else{
                targetArea = ((Element) (Object) target).getArea();
                targetIsArea = false;
            }
            if(targetArea == null){
                return false;
            }
            if(isCanDropTest != null && !isCanDropTest.test(targetArea)){
                return false;
            }
            // Removal happens before the index lookup, so moves within one area land in the right
            // slot. For [A,B,C] with A dropped on C, the list becomes [B,C], C's index is 1, and
            // the result is [B,A,C].
            targetArea.getElementListList().remove(source);
            sourceArea.removeElememt(source.getSign());
            if(targetIsArea){
                targetArea.addElement(source);
            }else{
                int index = targetArea.getElementListList().indexOf(target);
                source.setArea(targetArea);
                targetArea.getElementListList().add(index,source);
            }
            batchSetStyle(page);
            setPage(getView(),page);
            page.updatePage(getView());
            DragUtil.allDrag(getView(),page);
            return true;
        }
        return false;
    }

    default void buildAllData(Map<String, Long> commonPanels,List<String> spreadPanels){
        Page page = new Page();
        page.setChangeable(true);
        Area commonArea = new Area(getCommonPanelKey());
        SchemeContext dimSchemeCtx = SchemeContext.getInstance(getModelId());
        // Dimensions are resolved by number from the model's scheme context, and a number with no
        // dimension is skipped. Elements are added in the map's iteration order.
        commonPanels.forEach((dimNum,memId)->{
            Dimension dim = dimSchemeCtx.getDimensionByNumber(dimNum);
            Element f7 = buildUserDefinedElement(dim,dimNum,memId);
            if(f7 != null){
                commonArea.addElement(f7);
            }
        });
        Area spreadArea = new Area(getSpreadPanelKey());
        spreadPanels.forEach(dimNum->{
            Dimension dim = dimSchemeCtx.getDimensionByNumber(dimNum);
            // Spread elements are built with member id 0.
            Element f7 = buildUserDefinedElement(dim,dimNum,0L);
            if(f7 != null){
                spreadArea.addElement(f7);
            }
        });
        page.setChangeable(true);
        page.setUnStable(true);
        // The spread area is added to the page before the common area.
        page.addArea(spreadArea);
        page.addArea(commonArea);
        batchSetStyle(page);
        setPage(getView(),page);
        page.updatePage(getView());
        DragUtil.allDrag(getView(),page);
    }

    default Element buildUserDefinedElement(Dimension dim,String dimNum,Long memId){
        if(dim == null){
            return null;
        }
        // The element key is the dimension number lowercased under Locale.ENGLISH, so it does not
        // change with the server's default locale. The display shows number and name.
        BaseEditElement f7 = new BaseEditElement(dim.getName(),dim.getNumber().toLowerCase(Locale.ENGLISH),dim.getEntity());
        f7.setDisplayProp("number,name");
        f7.setNumber(dim.getNumber());
        return f7;
    }

    /**
     * An area missing from the page is skipped. Elements in both areas get the same style.
     */
    default void batchSetStyle(Page page){
        Area commonArea = page.findAreaBySign(getCommonPanelKey());
        if(commonArea != null){
            commonArea.getElementListList().forEach(ele->setStyle(getCommonPanelKey(),ele));
        }
        Area spreadArea = page.findAreaBySign(getSpreadPanelKey());
        if(spreadArea != null){
            spreadArea.getElementListList().forEach(ele->setStyle(getSpreadPanelKey(),ele));
        }
    }

    /**
     * Replaces the element's whole style with a new Style object, so margins or padding set
     * earlier are lost. Also sets a fixed 40px height and clears the lock.
     */
    default void setStyle(String panelKey,Element ele){
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();
        padding.setRight("14px");
        padding.setLeft("14px");
        padding.setTop("14px");
        margin.setLeft("10px");
        margin.setRight("1px");
        margin.setTop("1px");
        margin.setBottom("10px");
        style.setMargin(margin);
        style.setPadding(padding);
        ele.setFieldTextAlign("center");
        ele.setHeight(new LocaleString("40px"));
        ele.setTextAlign("left");
        ele.setStyle(style);
        ele.setLock("");
    }

    long getModelId();

    String getCommonPanelKey();

    String getSpreadPanelKey();

    IPageCache getPageCache();

    IFormView getView();
}
