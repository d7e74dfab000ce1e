// Stand-in for the host platform's card entry grid (kd.bos), written from its callers.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
}
