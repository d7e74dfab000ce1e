package kd.fi.bcm.business.invest.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A share case (bcm_invsharecase): a set of share relations of a model.
 */
public class InvShareCase {

    private long id;
    private String number;
    private String name;
    private long creatorId;

    /** The case of a case row (id, number, name, creator). */
    public static InvShareCase genEntityBy(DynamicObject shareCase) {
        InvShareCase invShareCase = new InvShareCase();
        invShareCase.id = shareCase.getLong("id");
        invShareCase.number = shareCase.getString("number");
        invShareCase.name = shareCase.getString("name");
        Object creator = shareCase.get("creator");
        invShareCase.creatorId = creator instanceof DynamicObject ? ((DynamicObject) creator).getLong("id")
                : creator == null ? 0L : Long.parseLong(creator.toString());
        return invShareCase;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public long getCreatorId() {
        return creatorId;
    }
}
