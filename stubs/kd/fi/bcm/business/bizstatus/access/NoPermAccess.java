// Stand-in for the application's business-status engine: the access rule that blanks the cells of a sheet the user
// has no data permission on. It asks the status server which cells are under NoPermControl; this stand-in's server
// reports no locked cell, so no cell is blanked.
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class NoPermAccess {

    private final BizStatusContext context;

    public NoPermAccess(BizStatusContext context) {
        this.context = context;
    }

    /**
     * Clears the value of every data cell the status server marks NoPermControl; the status is keyed by the cell's
     * members of the query's cross dimensions ("dim|member;" each).
     */
    public void encryptedSpreadModel(SpreadManager spreadModel) {
        Map<String, StatusResult> status = BizStatusServer.queryStatus(context);
        int noPerm = BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode();
        spreadModel.getBook().getSheet(0).iteratorCells(cell -> {
            if (!cell.isMdDataDomain()) {
                return;
            }
            Map<String, String> members = cell.getMemberFromUserObjectDimNumbers();
            StringBuilder key = new StringBuilder();
            context.getCommandInfo().getCrossDimensions().forEach(dim -> key.append(dim).append('|').append(members.get(dim)).append(';'));
            StatusResult result = status.get(key.toString());
            if (result != null && result.getStatusCode() == noPerm) {
                cell.setValue(null);
            }
        });
    }
}
