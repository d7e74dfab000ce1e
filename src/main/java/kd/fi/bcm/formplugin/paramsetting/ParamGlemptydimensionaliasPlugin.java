/*
 * Parameter-setting edit plugin whose two overrides only delegate to the base
 * ParamSetEditOperation, adding no behaviour of their own to parameter loading or listener
 * registration.
 */
package kd.fi.bcm.formplugin.paramsetting;

import java.util.EventObject;

import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class ParamGlemptydimensionaliasPlugin extends ParamSetEditOperation {

	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ParamGlemptydimensionaliasPlugin.class);
	@Override
	protected void setParams() {
		super.setParams();
		
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
	}
}
