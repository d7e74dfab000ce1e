package kd.fi.bcm.formplugin.dimension.strategy;

/**
 * The member list strategy of a member tree entity: the account and user-defined lists fill their
 * own columns, every other list only the shared ones (AbstractDimListStrategy).
 */
public final class DimensionListStrategy {

    private static final AbstractDimListStrategy SHARED = new AbstractDimListStrategy() {
    };

    private DimensionListStrategy() {
    }

    public static AbstractDimListStrategy getDimMemberListStrategy(String entityName) {
        if ("bcm_accountmembertree".equals(entityName)) {
            return new AccountListStrategy();
        }
        if ("bcm_userdefinedmembertree".equals(entityName)) {
            return new UserDefinedListStrategy();
        }
        return SHARED;
    }
}
