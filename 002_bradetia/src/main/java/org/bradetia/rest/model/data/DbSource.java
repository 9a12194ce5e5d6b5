/*
 * Describes a data source that is an access point tied to a context, with description, application
 * and revision strings.
 */
package org.bradetia.rest.model.data;

import org.bradetia.directory.AccessPoint;

public interface DbSource extends DbEntry, AccessPoint {
    String getId();

    String getDescription();

    DbContext getContext();

    String getApplication();

    String getApplicationRevision();

    String getRevision();
}
