package kd.fi.bcm.formplugin.dimension.batchimp.handlers;

import java.util.List;

import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;

/**
 * Work done after a batch of rows of a dimension import was stored.
 */
public interface IPostImportHandler {

    void handle(List<ImportResultEntry> resultEntries);
}
