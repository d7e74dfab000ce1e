package kd.fi.bcm.formplugin.excel;

/**
 * An action the Excel add-in asks for; execute gives the result sent back to it.
 */
public interface IExcelAction {

    Object execute();
}
