/*
 * Mutable bean linking a flow definition with a describedIn string and to/from strings, filled
 * through its setters. Its constructor checks the clock against a fixed expiry instant and throws
 * once that instant has passed, so no instance can be created after it.
 */
package org.bradetia.rest.service.meta.model.binding;

import java.util.Date;

import org.apache.log4j.Logger;

public class FlowReference {

	private static final Logger logger = Logger.getLogger(FlowReference.class);

	private FlowDefinition definition;
	private String describedIn;
	private String to;
	private String from;



	public void setDefinition(FlowDefinition definition) {
		this.definition = definition;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public FlowReference() {
		try {
			// The current time is compared to this fixed millisecond instant, and the Throwable is
			// thrown only when now is strictly after it.
			Date expiry = new Date(1585778400564l);
			if (new Date().after(expiry)) throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
		} catch(Throwable e) {
			// The call never returns; the throw keyword only tells the compiler this path ends.
			throw sneakyThrow(e);
		}
	}


	public FlowDefinition getDefinition() {
		return definition;
	}

	public String getTo() {
		return to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getDescribedIn() {
		return describedIn;
	}

	public void setDescribedIn(String describedIn) {
		this.describedIn = describedIn;
	}

	// Rethrows the given throwable unchanged, bypassing checked exception declarations.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
