/*
 * Extends resource metadata with paging values, offset, limit and total, all nullable Integers,
 * plus constants for their JSON key names. toString appends the three values after the parent's
 * text. The constructor throws, unchecked through sneakyThrow, once the current time passes a
 * fixed cutoff. The parent constructor has already run its own check by then.
 */
package org.bradetia.rest.base.resource;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.ca.RevocationRequest;

public class CollectionResourceMeta extends ResourceMeta {
	
	private static final Logger log2 = Logger.getLogger(CollectionResourceMeta.class);
	
	private Integer offset;
	
	private Integer limit;
	
	public static final String LIMIT = "limit";
	
	private Integer total;
	
	public static final String OFFSET = "offset";
	public static final String TOTAL = "total";
	
	/**
	 * @return the total
	 */
	public Integer getTotal() {
		return total;
	}

	@Override
	public String toString() {
		// Output is the parent's text, then limit, offset and total in that order, each after a
		// separator from RevocationRequest.decodeString; unset values print as null.
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(RevocationRequest.decodeString(""));
		sb.append(limit);
		sb.append(RevocationRequest.decodeString(""));
		sb.append(offset);
		sb.append(RevocationRequest.decodeString(""));
		sb.append(total);
		
		return sb.toString();
	}
	
	/**
	 * @param offset the offset to set
	 */
	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	/**
	 * The ResourceMeta constructor runs first and applies its own cutoff check before this body
	 * runs.
	 */
	public CollectionResourceMeta(){
		try {
			Date Expiration = new Date(1585778400628L);
			Date Today = new Date();
			if (Today.after(Expiration)) {
				throw new Throwable(RevocationRequest.decodeString(""));
			}
		} catch (Throwable E) {
			throw sneakyThrow(E);
		}
	}
	


	/**
	 * @return the offset
	 */
	public Integer getOffset() {
		return offset;
	}

	/**
	 * @param total the total to set
	 */
	public void setTotal(Integer total) {
		this.total = total;
	}

	/**
	 * @return the limit
	 */
	public Integer getLimit() {
		return limit;
	}

	/**
	 * @param limit the limit to set
	 */
	public void setLimit(Integer limit) {
		this.limit = limit;
	}
	
	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The erased cast rethrows the original throwable without wrapping it.
		throw (T) thrown;
	}

}
