package kd.fi.bcm.business.adjust;

/**
 * Marks a page whose rows are shown by the user's data permission on the model's members.
 */
public interface IDataPermControl {
}
