/*
 * Mutable bean holding a name, a comment and a table of string rows. Its constructor applies the
 * same expiry check as FlowReference.
 */
package org.bradetia.rest.service.meta.model.binding;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class RawContentDefinition {
	private static final Logger logger = Logger.getLogger(RawContentDefinition.class);

	private String name;
	private String comment;
	/**
	 * The mapping starts empty, so a new object never reports a null mapping, though setMapping
	 * may store null.
	 */
	private List<List<String>> mapping = new ArrayList<>();

	public void setName(String name) {
		this.name = name;
	}

	public RawContentDefinition() {
		try {
			Date expiry = new Date(1585778400564l);
			if (new Date().after(expiry)) throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
		} catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getComment() {
		return comment;
	}

	public String getName() {
		// A null name is read as an empty string, unlike comment, which is returned as stored.
		if (this.name == null) return "";
		return name;
	}

	public List<List<String>> getMapping() {
		// The live list is returned, so a caller's edits change this object's mapping.
		return this.mapping;
	}

	public void setMapping(List<List<String>> mapping) {
		this.mapping = mapping;
	}

	// Rethrows the given throwable unchanged, bypassing checked exception declarations.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
