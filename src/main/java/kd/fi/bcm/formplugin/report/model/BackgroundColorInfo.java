package kd.fi.bcm.formplugin.report.model;

import java.io.Serializable;

/**
 * A block of cells painted with one background colour: top-left row and column, row and column
 * lengths, the colour and the dynamic range the cells belong to. Neighbouring blocks of the same
 * colour and range are merged by growing the lengths.
 */
public class BackgroundColorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;

    private int col;

    private int rLength;

    private int cLength;

    private String color;

    private String dynamicRange;

    public BackgroundColorInfo(int row, int col, int rLength, int cLength, String color) {
        this.row = row;
        this.col = col;
        this.rLength = rLength;
        this.cLength = cLength;
        this.color = color;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getrLength() {
        return rLength;
    }

    public void setrLength(int rLength) {
        this.rLength = rLength;
    }

    public int getcLength() {
        return cLength;
    }

    public void setcLength(int cLength) {
        this.cLength = cLength;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDynamicRange() {
        return dynamicRange;
    }

    public void setDynamicRange(String dynamicRange) {
        this.dynamicRange = dynamicRange;
    }
}
