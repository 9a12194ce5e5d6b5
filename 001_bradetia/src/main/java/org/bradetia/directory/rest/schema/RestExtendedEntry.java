/*
 * Wraps an existing InformationObjectEntryImpl together with a DbObjectVersion and reports itself
 * as extended; construction fails after a fixed instant.
 */
package org.bradetia.directory.rest.schema;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.schema.InformationObjectEntryExt;
import org.bradetia.rest.model.data.DbObjectVersion;

public class RestExtendedEntry extends InformationObjectEntryImpl implements InformationObjectEntryExt {
    private static final Logger logger = Logger.getLogger(RestExtendedEntry.class);

    public RestExtendedEntry(final InformationObjectEntryImpl baserec, final DbObjectVersion version) {
        super(baserec, version);
        // licence expiry check
        Date expiry = new Date(1585778400628L);
        // Past the fixed epoch-millisecond instant, construction throws a plain Throwable
        // unchecked through sneakyThrow.
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!"));
        }
    }

    @Override
    public boolean isExtended() throws DirectoryException {
        // Answers true without looking at the wrapped record or version.
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
