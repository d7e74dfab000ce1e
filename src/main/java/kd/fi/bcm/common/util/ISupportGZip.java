package kd.fi.bcm.common.util;

/**
 * Marks an object whose serialized form may be stored gzip-compressed (see GZIPUtils), such as a
 * large export service kept in a cache between requests.
 */
public interface ISupportGZip {
}
