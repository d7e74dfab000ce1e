package kd.fi.bcm.formplugin.intergration.membermap.handel;

import kd.fi.bcm.formplugin.intergration.scheme.PubMemberMappingPlugin;

/**
 * Gives a member-mapping page the sheet handler of its kind of view.
 */
public class MapViewManager {

    private MapViewManager() {
    }

    /** The handler of the public member-mapping page: one source member to one target member. */
    public static PubAbstractMemMapSheetHandel getPubViewHandel(PubMemberMappingPlugin plugin) {
        return new PubSimpleMemMapSheetHandel(plugin);
    }
}
