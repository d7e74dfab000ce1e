// The access rule that blanks the cells of a sheet the user has no data permission on: it asks the status server
// which cells are under NoPermControl.
package kd.fi.bcm.business.bizstatus.access;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class NoPermAccess {

    private final BizStatusContext context;

    public NoPermAccess(BizStatusContext context) {
        this.context = context;
    }

    /**
     * Clears the value of every data cell the status server marks NoPermControl; the status is keyed by the cell's
     * members as the server keys it (BizStatusServer.getKeyPacker). A query without cross dimensions takes the
     * dimensions of the data cells that are not among its common dimensions, and a member list per data cell.
     */
    public void encryptedSpreadModel(SpreadManager spreadModel) {
        int noPerm = BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode();
        QueryStatusCommandInfo info = context.getCommandInfo();
        if (!info.hasCrossDims()) {
            List<Map<String, String>> cells = new ArrayList<>(16);
            spreadModel.getBook().getSheet(0).iteratorCells(cell -> {
                if (cell.isMdDataDomain()) {
                    cells.add(cell.getMemberFromUserObjectDimNumbers());
                }
            });
            List<String> crossDims = new ArrayList<>(8);
            cells.forEach(members -> members.keySet().forEach(dim -> {
                if (!crossDims.contains(dim) && !info.getCommonDims().containsKey(dim)) {
                    crossDims.add(dim);
                }
            }));
            info.setCrossDimensions(crossDims);
            for (Map<String, String> members : cells) {
                List<String> cross = new ArrayList<>(crossDims.size());
                crossDims.forEach(dim -> cross.add(members.get(dim)));
                info.addCrossMembers(cross);
            }
            info.setBizStatusQueryTypes(Collections.singletonList(noPerm));
        }
        Map<String, StatusResult> status = BizStatusServer.queryStatus(context);
        Function<Map<String, String>, String> packer = BizStatusServer.getKeyPacker(context.getCommandInfo());
        spreadModel.getBook().getSheet(0).iteratorCells(cell -> {
            if (!cell.isMdDataDomain()) {
                return;
            }
            StatusResult result = status.get(packer.apply(cell.getMemberFromUserObjectDimNumbers()));
            if (result != null && result.getStatusCode() == noPerm) {
                cell.setValue(null);
            }
        });
    }
}
