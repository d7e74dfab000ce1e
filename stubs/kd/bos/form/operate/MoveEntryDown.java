// Stand-in for the host platform's move-row-down operation (kd.bos): swaps the entry's current row with the one below.
package kd.bos.form.operate;

public class MoveEntryDown extends MoveEntryUp {
    @Override
    protected int step() {
        return 1;
    }
}
