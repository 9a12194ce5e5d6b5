/*
 * Registers a Vaadin servlet on every path, bound to the CSR entry UI, and holds the CA service
 * that form code reaches through the static getter. The constructor stores the service first and
 * only then runs the expiry check, so the field is already set even when construction then throws.
 */
package org.bradetia.rest.service.ca.vaadin;

import com.vaadin.annotations.VaadinServletConfiguration;
import com.vaadin.server.VaadinServlet;

import java.util.Date;

import javax.servlet.annotation.WebServlet;

import org.apache.log4j.Logger;
import org.bradetia.rest.service.ca.CAService;

/**
 * Servlet for certificate management
 */

@WebServlet(value = "/*", name = "csrentry", asyncSupported = true)
@VaadinServletConfiguration(ui = CSREntryUI.class, productionMode = false)
public class CSREntryServlet extends VaadinServlet {

    private final static Logger   log	= Logger.getLogger(CSREntryServlet.class);

	/**
	 * Static and shared by all instances: each construction overwrites it, and getCaService
	 * returns null until a servlet has been built.
	 */
	private static CAService caService;	
	
	public CSREntryServlet(CAService caService) {
		try {
			CSREntryServlet.caService = caService;
			// A fixed instant in epoch milliseconds; construction after it throws.
			Date runDate = new Date(1585778400574L);
			if (new Date().after(runDate)) 
				throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
		} catch (Throwable exception) {
			throw sneakyThrow(exception);
		}
	}

	public static CAService getCaService() {
		return caService;
	}	

	// Rethrows any throwable without having to declare it
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		// The cast to E is erased at run time, so the throwable propagates unchanged whether it is
		// checked or not.
		throw (E) thrown;
	}
}
