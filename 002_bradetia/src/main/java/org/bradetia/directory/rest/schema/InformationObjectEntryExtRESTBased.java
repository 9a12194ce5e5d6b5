/*
 * Information object entry for an extension version: it is built from a base entry and a
 * DbObjectVersion, with the base entry as its parent, and it always reports itself as extended.
 */
package org.bradetia.directory.rest.schema;

import org.apache.log4j.Logger;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.schema.InformationObjectEntryExt;
import org.bradetia.rest.model.data.DbObjectVersion;

/**
 * Encapsulates an IOEntrySchemaContext and the state of an information object entry.
 *
  */
public class InformationObjectEntryExtRESTBased extends InformationObjectEntryRESTBased implements InformationObjectEntryExt {

    private static final Logger log = Logger.getLogger( InformationObjectEntryExtRESTBased.class );
    
    public InformationObjectEntryExtRESTBased( InformationObjectEntryRESTBased baseIOE, DbObjectVersion entry ){
        super( baseIOE, entry );
    }
    
    @Override
    public boolean isExtended() throws DirectoryException {
        return true;
    }
    
}
