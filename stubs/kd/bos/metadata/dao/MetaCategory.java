// Stand-in for the host platform's metadata kinds (kd.bos), written from its callers.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity;
}
