// Stand-in for the host platform's spreadsheet action service (kd.bos), written from its callers.
package kd.bos.form.spread.event;

public interface ISpreadAction {
    void askExecute(SpreadEvent event);

    void cellIsLocked(SpreadEvent event);
}
