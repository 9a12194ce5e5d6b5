/*
 * Abstract base of the data-model wrappers that keeps the creation and modification instants
 * passed in by each subclass constructor and exposes them through @Transient getters.
 */
package org.bradetia.rest.service.data.model;

import java.beans.Transient;
import java.time.Instant;

import org.apache.log4j.Logger;
import org.bradetia.directory.RegistryID;
import org.bradetia.rest.model.data.DbEntry;

@RegistryID(id = "DATA_SERVICE")
abstract class DbEntryServerImpl implements DbEntry
{
	private static final Logger log = Logger.getLogger(DbEntryServerImpl.class);

        private final Instant created;
        private final Instant modified;

	/**
	 * Package-private, so only wrappers in this package extend it; either instant may be null.
	 */
	DbEntryServerImpl(Instant created, Instant modified)
	{
		this.created = created;
		this.modified = modified;
	}

        @Transient
        public Instant getCreated() { return created; }

        @Transient
        public Instant getModified() { return modified; }
}
