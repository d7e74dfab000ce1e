package kd.fi.bcm.formplugin.intergration.membermap.handel;

/**
 * The member-mapping sheet handlers' common kind. The handlers in the tree (PubAbstractMemMapSheetHandel,
 * DiAbstractMemMapSheetHandel) only name it as their logger category, so it holds nothing of its own.
 */
public abstract class AbstractMemMapSheetHandel {
}
