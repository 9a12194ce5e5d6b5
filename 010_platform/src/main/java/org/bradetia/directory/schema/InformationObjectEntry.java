/*
 * Exposes one stored version of an information object: the slot and context it belongs to, the
 * RCID, version and version key, ERM type and creator, whether it has extensions and the last of
 * them, its bound content, its serialized bytes and its effectivity.
 */
package org.bradetia.directory.schema;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.Effectivity;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryException;

/** The entry of one version of an information object. */
public interface InformationObjectEntry extends DirectoryEntry
{
    Context getContext();

    IOSlot getIOSlot();

    String getRCID() throws DirectoryException;

    String getVersion() throws DirectoryException;

    String getVkey() throws DirectoryException;

    String getErmType() throws DirectoryException;

    String getCreator() throws DirectoryException;

    boolean isExtended() throws DirectoryException;

    InformationObjectEntry getLastExtension();

    BoundObjectInstance getContent();

    /** The stored (serialized) form of the object version. */
    byte[] getSerializedData() throws DirectoryException;

    Effectivity getEffectivity();
}
