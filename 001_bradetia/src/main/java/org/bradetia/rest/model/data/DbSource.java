package org.bradetia.rest.model.data;

import org.bradetia.directory.AccessPoint;

public interface DbSource extends AccessPoint, DbEntry {

    public String getId();

    /**
     * Get the context to which this source is attached
     */
    public DbContext getContext();

    public String getApplication();

    public String getApplicationRevision();

    public String getRevision();

    public String getDescription();
}
