// Stand-in for the host platform's data set input (kd.bos), written from its callers.
package kd.bos.algo;

import java.util.List;

public interface Input {
    RowMeta getRowMeta();

    List<Object[]> getRows();
}
