/*
 * Subclass of the task parameter plugin; it adds no members and inherits everything unchanged.
 */
package kd.fi.bcm.formplugin.regularreport.jqweb;

import kd.fi.bcm.formplugin.regularreport.task.TaskParamPlugin;

public class JqWebTaskDemoPlugin extends TaskParamPlugin {
}
