/*
 * An empty form plugin that adds nothing to its base class and interface.
 */
package kd.fi.bcm.formplugin.cslscheme;

import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.formplugin.BCMBaseFunction;

public class CslSSchemeAddAndEditPlugin extends AbstractBaseBasicPlugIn implements BCMBaseFunction {

}
