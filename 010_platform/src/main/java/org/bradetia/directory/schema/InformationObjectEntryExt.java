package org.bradetia.directory.schema;

/** The entry of an extension of an information object version. */
public interface InformationObjectEntryExt extends InformationObjectEntry
{
}
