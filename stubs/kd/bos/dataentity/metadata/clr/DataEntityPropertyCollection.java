// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The ordered properties of an entity type. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
}
