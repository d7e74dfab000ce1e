package kd.fi.bcm.formplugin.dimension.batchimp.validators.changetype;

/**
 * A new change-type member goes below a member that may take one, by the same rule as a new
 * member of a user-defined dimension: not below a preset (system) leaf.
 */
public class NewMemberValidator extends kd.fi.bcm.formplugin.dimension.batchimp.validators.udefinedim.NewMemberValidator {
}
