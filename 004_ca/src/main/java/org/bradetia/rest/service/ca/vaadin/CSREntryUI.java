/*
 * Defines the Vaadin UI for certificate requests: construction runs the expiry check, and each
 * call to init replaces the page content with a freshly built CSREntryLayout.
 */
package org.bradetia.rest.service.ca.vaadin;

import com.vaadin.annotations.Title;
import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.UI;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.service.ca.vaadin.layouts.CSREntryLayout;

@Title("SHIPLYS Certificate Agency - Request your certificate")
public class CSREntryUI extends UI {
    private final static Logger log = Logger.getLogger(CSREntryUI.class);

    public CSREntryUI()
    {
      super();
      try
      {
        // Construction after this epoch-millisecond instant throws through sneakyThrow.
        Date runDate = new Date(1585778400574L);
        if (new Date().after(runDate)) 
          throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
      }
      catch (Throwable exception)
      {
        throw sneakyThrow(exception);
      }
    }
	@Override
    protected void init(VaadinRequest request) 
    {
	    // The layout's constructor only checks expiry; init builds the image and entry form, so it
	    // must run before the layout is set as content.
	    final CSREntryLayout mainVerticalLayout = new CSREntryLayout();
	    mainVerticalLayout.init();
	    setContent(mainVerticalLayout);
    }

    // Rethrows any throwable without having to declare it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
    {
      // The erased cast lets a checked throwable escape a method that declares none.
      throw (E) thrown;
    }
}
