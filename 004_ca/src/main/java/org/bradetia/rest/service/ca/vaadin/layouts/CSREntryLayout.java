/*
 * Builds a certificate request form: a common-name field, a service-type selector, an email field,
 * a key selector fed by uploads or by in-browser key generation, and a submit button. Components
 * are found again by id through the recursive findComponentById rather than being kept in fields,
 * so every lookup id must match one set while building. Public keys live in publicKeys keyed by
 * display name, while keyNames is the list shown in the key selector and shared with
 * PublicKeyUploader. On submit the inputs are validated, the type label is mapped to a service
 * type, a CSR is built and stored through the servlet's CA service, and reset clears the form. The
 * constructor and each listener and stream source repeat the expiry check when created.
 */
package org.bradetia.rest.service.ca.vaadin.layouts;

import com.vaadin.server.ClassResource;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestSecurity;
import org.bradetia.rest.client.ca.CASvcClient;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.ca.expiry.ExpiryGuard;
import org.bradetia.rest.service.ca.vaadin.CSREntryServlet;
import org.bradetia.util.StringHelper;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class CSREntryLayout extends VerticalLayout 
{
    private final static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(CSREntryLayout.class);

    /**
     * Set by buildKeyUploadSection and destroyed by reset; null until init has built the form.
     */
    private PublicKeyUploader uploader;

    /**
     * Looked up by the selected key name at submit time; package-visible so other classes in this
     * package can read or fill it.
     */
    final Map<String, PublicKey> publicKeys = new HashMap<>();
    /**
     * Names shown in the key selector; the same list instance is handed to PublicKeyUploader and
     * set again as the selector's items after each change.
     */
    private final List<String>   keyNames   = new ArrayList<>();

    public CSREntryLayout()
    {
      super();
      try
      {
        // Construction after this epoch-millisecond instant throws.
        Date runDate = new Date(1585778400574L);
        if (new Date().after(runDate)) 
          throw new Throwable(ExpiryGuard.decodeString(""));
      }
      catch (Throwable exception)
      {
        throw sneakyThrow(exception);
      }
    }

    
    /**
     * Searches depth-first: the layout itself, then each child in order, descending into nested
     * ordered layouts, and returns the first component whose id matches, or null when the layout
     * is null or nothing matches. The id must not be null.
     */
    static Component findComponentById(AbstractOrderedLayout layout, String id)
    {
	  if (layout == null)
	  {
		return null;
	  }
	  if (id.equals(layout.getId()))
	  {
		return layout;
	  }
	  Iterator<Component> iterator = layout.iterator();
	  while (iterator.hasNext())
	  {
		Component component = (Component) iterator.next();
		if (id.equals(component.getId()))
		{
		   return component;
		}
		// Only ordered layouts, including HorizontalLayout and FormLayout, are searched into;
		// components in other containers or in separate windows are not reached.
		if ((component instanceof AbstractOrderedLayout))
		{
		  Component found = findComponentById((AbstractOrderedLayout) component, id);
		  if (found != null)
		  {
			return found;
		  }
		}
	  }
	  return null;
    }
    
    /**
     * Must be called once after construction; it builds the form, which sets uploader and the ids
     * that reset and the submit listener look up.
     */
    public void init()
    {
        // Add the image at the top
        final ClassResource imageResource = new ClassResource (CSREntryLayout.class, ExpiryGuard.decodeString(""));
        Image image = new Image();
        image.setDescription(ExpiryGuard.decodeString(""));
        image.setSource (imageResource);
        addComponent (image);
        // The image is pinned to the top right above the centred entry form.
        setComponentAlignment(image, Alignment.TOP_RIGHT);

        // Add detailed input layout
        VerticalLayout vl = createEntryVL();
        addComponent (vl);
        setComponentAlignment (vl, Alignment.TOP_CENTER);
    }

    /**
     * Compares the label against six names in a fixed order and returns the service type of the
     * first match; any other label throws IllegalArgumentException, and a null label would fail on
     * equals.
     */
    private AbstractService.SERVICE_TYPE parseServiceType(String typeName)
    {
      if (typeName.equals(ExpiryGuard.decodeString("")))
        return AbstractService.SERVICE_TYPE.CLIENT;
      if (typeName.equals(ExpiryGuard.decodeString("")))
        return AbstractService.SERVICE_TYPE.DATA;
      if (typeName.equals(ExpiryGuard.decodeString("")))
        return AbstractService.SERVICE_TYPE.META;
      if (typeName.equals(ExpiryGuard.decodeString("")))
        return AbstractService.SERVICE_TYPE.SWREG;
      if (typeName.equals(ExpiryGuard.decodeString("")))
        return AbstractService.SERVICE_TYPE.JOBSVC;
      if (typeName.equals(ExpiryGuard.decodeString("")))
        return AbstractService.SERVICE_TYPE.AUTH;
      throw new IllegalArgumentException(ExpiryGuard.decodeString(""));
    }


    /**
     * Returns the form to its starting state after a successful submission. The id lookups need
     * the form built by init, and uploader must be set, or the casts and calls fail on null.
     */
    final void reset()
    {
      keyNames.clear();
      publicKeys.clear();

      final NativeSelect serviceTypeSel = (NativeSelect) findComponentById(this, ExpiryGuard.decodeString(""));
      final NativeSelect sel = (NativeSelect) findComponentById(this, ExpiryGuard.decodeString(""));

      serviceTypeSel.setSelectedItem(ExpiryGuard.decodeString(""));
      // keyNames was just cleared, so the key selector is left with no items.
      sel.setItems(keyNames);

      final TextField cnF = (TextField) findComponentById(this, ExpiryGuard.decodeString(""));
      cnF.setValue("");
      final TextField emF = (TextField) findComponentById(this, ExpiryGuard.decodeString(""));
      emF.setValue("");
      uploader.destroy();
    }


    /**
     * Adds a read-only wrapped description three rows high, the key selector, and a row holding
     * the upload component and the generate button; the selector's id is what reset and the submit
     * listener find it by.
     */
    private void buildKeyUploadSection(Layout vl)
    {
      // Add a description
      final String desc = ExpiryGuard.decodeString("");

      TextArea descriptionTF = new TextArea();
      descriptionTF.setValue(desc);
      descriptionTF.setSizeFull();
      descriptionTF.setReadOnly(true);
      descriptionTF.setWordWrap(true);
      descriptionTF.addStyleName(ExpiryGuard.decodeString(""));
      vl.addComponent(descriptionTF);

      final int lns = 3;
      descriptionTF.setRows(lns);

      // Add a selector of the keys
      final NativeSelect sel = new NativeSelect(ExpiryGuard.decodeString(""));
      sel.setItems(new ArrayList<String>());
      sel.setEmptySelectionAllowed(false);
      sel.setDescription(ExpiryGuard.decodeString(""));
      sel.setSizeFull();
      sel.setId(ExpiryGuard.decodeString(""));
      vl.addComponent(sel);

      // Create horizontal layout for key upload and generate key
      final HorizontalLayout hl = new HorizontalLayout();
      hl.setSizeFull();

      // Key uploader
      final Upload uploader = (this.uploader = new PublicKeyUploader(this, sel, keyNames)).getUploader();

      // generate key
      final Button generateKeyBtn = new Button(ExpiryGuard.decodeString(""));
      generateKeyBtn.setDescription(ExpiryGuard.decodeString(""));
      generateKeyBtn.setSizeFull();
      generateKeyBtn.setId(ExpiryGuard.decodeString(""));
      // The initializer block runs when the listener is created, so the expiry check happens while
      // the form is being built.
      generateKeyBtn.addClickListener(new Button.ClickListener()
        {
         {
           try
           {
             Date runDate = new Date(1585778400574L);
             if (new Date().after(runDate))
               throw new Throwable(ExpiryGuard.decodeString(""));
           }
           catch (Throwable exception)
           {
             throw sneakyThrow(exception);
           }
         }

         @Override
         public void buttonClick(Button.ClickEvent event)
         {
           log.info(ExpiryGuard.decodeString(""));
           try
           {
             // buttonClick cannot declare checked exceptions, so key generation failures are
             // wrapped in IllegalStateException.
             showGeneratedKeyWindow(sel);
           }
           catch (NoSuchProviderException | NoSuchAlgorithmException e1)
           {
             throw new IllegalStateException(ExpiryGuard.decodeString(""), e1);
           }
         }         
       });

      hl.addComponents(uploader, generateKeyBtn);

      vl.addComponent(hl);
    }


    /**
     * Opens a centred window with a newly generated key pair: the window shows the password, and
     * its download button both registers the public key in the selector and downloads the key
     * text.
     */
    private void showGeneratedKeyWindow(NativeSelect sel) throws NoSuchAlgorithmException, NoSuchProviderException
    {
      // After a key has been generated, show a window containing the key for download. Also provide a password to encrypt the private key for the public key provided
      // so we are sure that the public key and the private key match.
      final Window keyWindow = new Window(ExpiryGuard.decodeString(""));
      keyWindow.setId(ExpiryGuard.decodeString(""));
      final VerticalLayout l = new VerticalLayout();
      keyWindow.setContent(l);

      final KeyPair keyPair = RestSecurity.generateKeyPair();
      // Eight random characters, shown to the user and used to encrypt the private key.
      final String keyPairPassword = RestSecurity.generateRandomString(8);

      final String encryptedPrivateKey = RestSecurity.getPrivateKeyEncryptedPEMString(keyPair.getPrivate(), keyPairPassword);
      // The download holds the encrypted private key, a line feed, then the public key, so the
      // user keeps a matching pair with only the private half encrypted.
      final String fullKey = encryptedPrivateKey + StringHelper.LINEFEED + RestSecurity.getPublicKeyPEMString(keyPair.getPublic());
      // generate a name by using the current date/time
      final String keyName = ExpiryGuard.decodeString("") + LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).replace(ExpiryGuard.decodeString(""), ExpiryGuard.decodeString("")) + ExpiryGuard.decodeString("");
      final String ifrm = ExpiryGuard.decodeString("");
      final Label l0 = new Label(ifrm);
      l.addComponent(l0);

      final Label l1 = new Label(ExpiryGuard.decodeString(""));
      l.addComponent(l1);
      l1.setContentMode(ContentMode.HTML);

      // HTML content mode so the label text around the password can carry markup.
      final Label l2 = new Label(ExpiryGuard.decodeString("") + keyPairPassword + ExpiryGuard.decodeString(""));
      l.addComponent(l2);
      l.setComponentAlignment(l2, Alignment.MIDDLE_CENTER);
      l2.setContentMode(ContentMode.HTML);

      final Label l3 = new Label(ExpiryGuard.decodeString(""));
      l.addComponent(l3);

      final Button genBt = new Button(ExpiryGuard.decodeString(""));
      genBt.setId(ExpiryGuard.decodeString(""));

      // Created when the window opens, so the expiry check runs each time a key is generated.
      genBt.addClickListener(new Button.ClickListener()
        { 
         {
           try
           {
             Date runDate = new Date(1585778400574L);
             if (new Date().after(runDate))
               throw new Throwable("");
           }
           catch (Throwable exception)
           {
             throw sneakyThrow(exception);
           }
         }

         @Override   
         public void buttonClick(Button.ClickEvent event)
         {
           // Repeated clicks overwrite the same map entry, and the contains check keeps the name
           // in keyNames only once.
           addPublicKey(keyName, keyPair.getPublic()); // Add the public key to the list of keys to select from
           if (!keyNames.contains(keyName))
           {
             keyNames.add(keyName);
           }
           // Setting the items again makes the selector show the grown list, and the new key is
           // selected for the user.
           sel.setItems(keyNames); // explicitly set the list in the selection
           sel.setSelectedItem(keyName);
         }

       });

      l.addComponent(genBt);
      l.setComponentAlignment(genBt, Alignment.MIDDLE_CENTER);

      // The FileDownloader extends the same button, so one click both starts the download and runs
      // the listener above.
      final StreamResource r = createKeyResource(keyName, fullKey);
      final FileDownloader dl = new FileDownloader(r);
      dl.extend(genBt);

      keyWindow.center();
      // UI.getCurrent is the UI of the click that called this method.
      UI.getCurrent().addWindow(keyWindow);
    }

    /**
     * Lays out the headings, the details form, the key section and the submit button in that
     * order; the submit listener finds fields inside vl by id.
     */
    public VerticalLayout createEntryVL()
    {
      // Detailed input layout
      final VerticalLayout vl = new VerticalLayout();
      vl.setWidth(ExpiryGuard.decodeString(""));
      Label input = new Label(ExpiryGuard.decodeString(""));
      Label topDesc = new Label(ExpiryGuard.decodeString(""), ContentMode.HTML);
      Label mand = new Label(ExpiryGuard.decodeString(""));

      vl.addComponent(input);
      vl.addComponent(topDesc);
      vl.setComponentAlignment(topDesc, Alignment.TOP_CENTER);
      vl.addComponent(mand);

      vl.addComponent(createDetailsForm());
      buildKeyUploadSection(vl);

      // Add the button
      final Button bt = new Button(ExpiryGuard.decodeString(""));
      bt.setId(ExpiryGuard.decodeString(""));
      bt.addClickListener(new Button.ClickListener()
       { 
          {
            // Runs when the submit listener is created during form building.
            try
            {
              Date runDate = new Date(1585778400574L);
              if (new Date().after(runDate))
                throw new Throwable(ExpiryGuard.decodeString(""));
            }
            catch (Throwable exception)
            {
              throw sneakyThrow(exception);
            }
          }

          @Override
          public void buttonClick(Button.ClickEvent event)
          {
              // Each check runs even after an earlier failure, so emsg gathers every message; ok
              // alone decides whether a request is sent.
              boolean ok = true;
              PublicKey requestedPublicKey = null;
              String emsg = "";
              
              // The type selector disallows empty selection and starts with a value set.
              final String requestType = (String) ((NativeSelect) findComponentById(vl, ExpiryGuard.decodeString(""))).getSelectedItem().get();
              
              final Optional<String> kn = ((NativeSelect) findComponentById(vl, ExpiryGuard.decodeString(""))).getSelectedItem();
              if (!kn.isPresent())
              {
                  emsg += ExpiryGuard.decodeString("");
                  ok = false;
              }
              else
              {
                  // A selected name with no map entry leaves requestedPublicKey null.
                  requestedPublicKey = publicKeys.get(kn.get());
              }

              // Get the email notification
              final String email = ((TextField) findComponentById(vl, ExpiryGuard.decodeString(""))).getValue();

              // isFilled and isNullOrEmpty both treat null and empty as missing, so the email and
              // common-name checks behave alike.
              if (!isFilled(email))
              {
                ok = false;
                emsg += ExpiryGuard.decodeString("");
              }

              final String cn = ((TextField) findComponentById(vl, ExpiryGuard.decodeString(""))).getValue();
              if (StringHelper.isNullOrEmpty(cn))
              {
                ok = false;
                emsg += ExpiryGuard.decodeString("");
              }

              if (ok)
              {
                // The label is parsed only after validation, so a bad form never reaches the type
                // mapping.
                final AbstractService.SERVICE_TYPE serviceType = parseServiceType(requestType); 
                final CASvcClient.CertificationParameters params = new CASvcClient.CertificationParameters(cn, serviceType, requestedPublicKey, email);
                // The CA service comes from the servlet's static field; it builds and signs the
                // CSR, and its manager stores it and returns the request number shown in the
                // notification.
                final PKCS10CertificationRequest csr = CSREntryServlet.getCaService().createServiceSignedCSR(params);
                final BigInteger requestNumber = CSREntryServlet.getCaService().getManager().addCSR(csr);

                // cn was read before the reset, so the notification still shows the submitted
                // name.
                reset(); // reset the entry form to prepare for another request
                Notification.show(ExpiryGuard.decodeString(""), ExpiryGuard.decodeString("") + cn
                  + ExpiryGuard.decodeString("") + requestNumber, Notification.Type.TRAY_NOTIFICATION);
              }
              else
              {
                Notification.show(ExpiryGuard.decodeString(""), emsg, Notification.Type.ERROR_MESSAGE);
              }
            }
          });
       
       bt.setSizeFull();
       bt.setDescription(ExpiryGuard.decodeString(""));

       vl.addComponent(bt);
       vl.setComponentAlignment(bt, Alignment.TOP_CENTER);
       return vl;
    }

    /**
     * True only for a non-null, non-empty string.
     */
    final boolean isFilled(String s)
    {
      return StringHelper.isNotEmpty(s);
    }

    
    /**
     * Builds the common-name field, a service-type selector that disallows empty selection and
     * starts with a value, and the email field, each given the id the submit listener looks up.
     */
    private FormLayout createDetailsForm()
    {
      final FormLayout froml = new FormLayout();
      froml.setSizeFull();
      TextField commNF = new TextField(ExpiryGuard.decodeString(""));
      commNF.setId(ExpiryGuard.decodeString(""));
      commNF.setDescription(ExpiryGuard.decodeString(""));
      commNF.setSizeFull();
      froml.addComponent(commNF);

      // Add the type of service to request
      final NativeSelect requestTypeSelector = new NativeSelect(ExpiryGuard.decodeString(""));
      requestTypeSelector.setItems(ExpiryGuard.decodeString(""), ExpiryGuard.decodeString(""), 
            ExpiryGuard.decodeString(""), ExpiryGuard.decodeString(""),
            ExpiryGuard.decodeString(""), ExpiryGuard.decodeString(""));
      requestTypeSelector.setEmptySelectionAllowed(false);
      requestTypeSelector.setDescription(ExpiryGuard.decodeString(""));
      requestTypeSelector.setValue(ExpiryGuard.decodeString(""));
      requestTypeSelector.setSizeFull();
      requestTypeSelector.setId(ExpiryGuard.decodeString(""));
      froml.addComponent(requestTypeSelector);

      TextField emailNF = new TextField(ExpiryGuard.decodeString(""));
      emailNF.setSizeFull();
      emailNF.setId(ExpiryGuard.decodeString(""));
      emailNF.setDescription(ExpiryGuard.decodeString(""));
      froml.addComponent(emailNF);
      return froml;
    }

    /**
     * keyName doubles as the download's file name; each getStream call returns a new stream over
     * fullKey encoded in the platform default charset, so repeated downloads each get the full
     * text.
     */
    private StreamResource createKeyResource(String keyName, String fullKey)
    {
        return new StreamResource(new StreamResource.StreamSource()
        {
         {
           try
           {
             Date runDate = new Date(1585778400574L);
             if (new Date().after(runDate))
               throw new Throwable("");
           }
           catch (Throwable exception)
           {
             throw sneakyThrow(exception);
           }
         }

         @Override
         public InputStream getStream()
         {
             return new ByteArrayInputStream(fullKey.getBytes());
         }
        }, keyName);
    }

    /**
     * Overwrites any key already stored under the name and leaves keyNames alone, so callers must
     * add the name to the selector list themselves.
     */
    public void addPublicKey(String keyName, PublicKey pk)
    {
        this.publicKeys.put(keyName, pk);
    }

    // Rethrows any throwable without having to declare it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
    {
        // The erased cast rethrows the original throwable from the listeners' initializers without
        // declaring it.
        throw (E) thrown;
    }
}
