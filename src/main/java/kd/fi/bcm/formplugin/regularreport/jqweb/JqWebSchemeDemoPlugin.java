/*
 * Subclass of the regular report scheme web plugin; it adds nothing and inherits all behavior.
 */
package kd.fi.bcm.formplugin.regularreport.jqweb;

import kd.fi.bcm.formplugin.regularreport.RegReportSchemeWebPlugin;

public class JqWebSchemeDemoPlugin extends RegReportSchemeWebPlugin {
}
