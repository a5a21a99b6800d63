// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.dataentity.metadata;

/** A named property of an entity type. */
public interface IDataEntityProperty {
    /** The property name (the field key). */
    String getName();
}
