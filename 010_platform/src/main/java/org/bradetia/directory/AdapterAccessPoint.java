package org.bradetia.directory;

/** A publisher whose RCID the directory assigns when its adapter is created. */
public interface AdapterAccessPoint extends Publisher
{
    void setRCID(String rcid);

    /**
     * Once the RCID is locked, InformationDirectory.publish keeps it instead of assigning a new
     * one.
     */
    void lockRCID();
}
