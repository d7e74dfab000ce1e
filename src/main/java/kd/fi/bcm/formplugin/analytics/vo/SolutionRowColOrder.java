package kd.fi.bcm.formplugin.analytics.vo;

/**
 * How far the row and column dimensions of a solution being built have come: the next row and
 * column order indexes and the product of the column member counts.
 */
public class SolutionRowColOrder {

    private final int total;
    private final int orderRow;
    private final int orderCol;

    public SolutionRowColOrder(int total, int orderRow, int orderCol) {
        this.total = total;
        this.orderRow = orderRow;
        this.orderCol = orderCol;
    }

    public int getTotal() {
        return total;
    }

    public int getOrderRow() {
        return orderRow;
    }

    public int getOrderCol() {
        return orderCol;
    }
}
