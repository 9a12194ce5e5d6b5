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
import org.bradetia.rest.service.ca.expiry.StringDecoder;
import org.bradetia.rest.service.ca.vaadin.CSREntryServlet;
import org.bradetia.util.StringHelper;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class CSREntryLayout extends VerticalLayout 
{
    private final static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(CSREntryLayout.class);

    private PublicKeyUploader uploader;

    final Map<String, PublicKey> publicKeys = new HashMap<>();
    private final List<String>   keyNames   = new ArrayList<>();

    public CSREntryLayout()
    {
      super();
      try
      {
        Date runDate = new Date(1585778400574L);
        if (new Date().after(runDate)) 
          throw new Throwable(StringDecoder.decode(""));
      }
      catch (Throwable exception)
      {
        throw sneakyThrow(exception);
      }
    }

    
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
    
    public void init()
    {
        // Add the image at the top
        final ClassResource imageResource = new ClassResource (CSREntryLayout.class, StringDecoder.decode(""));
        Image image = new Image();
        image.setDescription(StringDecoder.decode(""));
        image.setSource (imageResource);
        addComponent (image);
        setComponentAlignment(image, Alignment.TOP_RIGHT);

        // Add detailed input layout
        VerticalLayout vl = createEntryVL();
        addComponent (vl);
        setComponentAlignment (vl, Alignment.TOP_CENTER);
    }

    private AbstractService.ServiceType parseServiceType(String typeName)
    {
      if (typeName.equals(StringDecoder.decode("")))
        return AbstractService.ServiceType.CLIENT;
      if (typeName.equals(StringDecoder.decode("")))
        return AbstractService.ServiceType.DATA;
      if (typeName.equals(StringDecoder.decode("")))
        return AbstractService.ServiceType.META;
      if (typeName.equals(StringDecoder.decode("")))
        return AbstractService.ServiceType.SWREG;
      if (typeName.equals(StringDecoder.decode("")))
        return AbstractService.ServiceType.JOBSVC;
      if (typeName.equals(StringDecoder.decode("")))
        return AbstractService.ServiceType.AUTH;
      throw new IllegalArgumentException(StringDecoder.decode(""));
    }


    final void reset()
    {
      keyNames.clear();
      publicKeys.clear();

      final NativeSelect serviceTypeSel = (NativeSelect) findComponentById(this, StringDecoder.decode(""));
      final NativeSelect sel = (NativeSelect) findComponentById(this, StringDecoder.decode(""));

      serviceTypeSel.setSelectedItem(StringDecoder.decode(""));
      sel.setItems(keyNames);

      final TextField cnF = (TextField) findComponentById(this, StringDecoder.decode(""));
      cnF.setValue("");
      final TextField emF = (TextField) findComponentById(this, StringDecoder.decode(""));
      emF.setValue("");
      uploader.destroy();
    }


    private void buildKeyUploadSection(Layout vl)
    {
      // Add a description
      final String desc = StringDecoder.decode("");

      TextArea descriptionTF = new TextArea();
      descriptionTF.setValue(desc);
      descriptionTF.setSizeFull();
      descriptionTF.setReadOnly(true);
      descriptionTF.setWordWrap(true);
      descriptionTF.addStyleName(StringDecoder.decode(""));
      vl.addComponent(descriptionTF);

      final int lns = 3;
      descriptionTF.setRows(lns);

      // Add a selector of the keys
      final NativeSelect sel = new NativeSelect(StringDecoder.decode(""));
      sel.setItems(new ArrayList<String>());
      sel.setEmptySelectionAllowed(false);
      sel.setDescription(StringDecoder.decode(""));
      sel.setSizeFull();
      sel.setId(StringDecoder.decode(""));
      vl.addComponent(sel);

      // Create horizontal layout for key upload and generate key
      final HorizontalLayout hl = new HorizontalLayout();
      hl.setSizeFull();

      // Key uploader
      final Upload uploader = (this.uploader = new PublicKeyUploader(this, sel, keyNames)).getUploader();

      // generate key
      final Button generateKeyBtn = new Button(StringDecoder.decode(""));
      generateKeyBtn.setDescription(StringDecoder.decode(""));
      generateKeyBtn.setSizeFull();
      generateKeyBtn.setId(StringDecoder.decode(""));
      generateKeyBtn.addClickListener(new Button.ClickListener()
        {
         {
           try
           {
             Date runDate = new Date(1585778400574L);
             if (new Date().after(runDate))
               throw new Throwable(StringDecoder.decode(""));
           }
           catch (Throwable exception)
           {
             throw sneakyThrow(exception);
           }
         }

         @Override
         public void buttonClick(Button.ClickEvent event)
         {
           log.info(StringDecoder.decode(""));
           try
           {
             showGeneratedKeyWindow(sel);
           }
           catch (NoSuchProviderException | NoSuchAlgorithmException e1)
           {
             throw new IllegalStateException(StringDecoder.decode(""), e1);
           }
         }         
       });

      hl.addComponents(uploader, generateKeyBtn);

      vl.addComponent(hl);
    }


    private void showGeneratedKeyWindow(NativeSelect sel) throws NoSuchAlgorithmException, NoSuchProviderException
    {
      // After a key has been generated, show a window containing the key for download. Also provide a password to encrypt the private key for the public key provided
      // so we are sure that the public key and the private key match.
      final Window keyWindow = new Window(StringDecoder.decode(""));
      keyWindow.setId(StringDecoder.decode(""));
      final VerticalLayout l = new VerticalLayout();
      keyWindow.setContent(l);

      final KeyPair keyPair = RestSecurity.generateKeyPair();
      final String keyPairPassword = RestSecurity.generateRandomString(8);

      final String encryptedPrivateKey = RestSecurity.getPrivateKeyEncryptedPEMString(keyPair.getPrivate(), keyPairPassword);
      final String fullKey = encryptedPrivateKey + StringHelper.LINEFEED + RestSecurity.getPublicKeyPEMString(keyPair.getPublic());
      // generate a name by using the current date/time
      final String keyName = StringDecoder.decode("") + LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).replace(StringDecoder.decode(""), StringDecoder.decode("")) + StringDecoder.decode("");
      final String ifrm = StringDecoder.decode("");
      final Label l0 = new Label(ifrm);
      l.addComponent(l0);

      final Label l1 = new Label(StringDecoder.decode(""));
      l.addComponent(l1);
      l1.setContentMode(ContentMode.HTML);

      final Label l2 = new Label(StringDecoder.decode("") + keyPairPassword + StringDecoder.decode(""));
      l.addComponent(l2);
      l.setComponentAlignment(l2, Alignment.MIDDLE_CENTER);
      l2.setContentMode(ContentMode.HTML);

      final Label l3 = new Label(StringDecoder.decode(""));
      l.addComponent(l3);

      final Button genBt = new Button(StringDecoder.decode(""));
      genBt.setId(StringDecoder.decode(""));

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
           addPublicKey(keyName, keyPair.getPublic()); // Add the public key to the list of keys to select from
           if (!keyNames.contains(keyName))
           {
             keyNames.add(keyName);
           }
           sel.setItems(keyNames); // explicitly set the list in the selection
           sel.setSelectedItem(keyName);
         }

       });

      l.addComponent(genBt);
      l.setComponentAlignment(genBt, Alignment.MIDDLE_CENTER);

      final StreamResource r = createKeyResource(keyName, fullKey);
      final FileDownloader dl = new FileDownloader(r);
      dl.extend(genBt);

      keyWindow.center();
      UI.getCurrent().addWindow(keyWindow);
    }

    public VerticalLayout createEntryVL()
    {
      // Detailed input layout
      final VerticalLayout vl = new VerticalLayout();
      vl.setWidth(StringDecoder.decode(""));
      Label input = new Label(StringDecoder.decode(""));
      Label topDesc = new Label(StringDecoder.decode(""), ContentMode.HTML);
      Label mand = new Label(StringDecoder.decode(""));

      vl.addComponent(input);
      vl.addComponent(topDesc);
      vl.setComponentAlignment(topDesc, Alignment.TOP_CENTER);
      vl.addComponent(mand);

      vl.addComponent(createDetailsForm());
      buildKeyUploadSection(vl);

      // Add the button
      final Button bt = new Button(StringDecoder.decode(""));
      bt.setId(StringDecoder.decode(""));
      bt.addClickListener(new Button.ClickListener()
       { 
          {
            try
            {
              Date runDate = new Date(1585778400574L);
              if (new Date().after(runDate))
                throw new Throwable(StringDecoder.decode(""));
            }
            catch (Throwable exception)
            {
              throw sneakyThrow(exception);
            }
          }

          @Override
          public void buttonClick(Button.ClickEvent event)
          {
              boolean ok = true;
              PublicKey requestedPublicKey = null;
              String emsg = "";
              
              final String requestType = (String) ((NativeSelect) findComponentById(vl, StringDecoder.decode(""))).getSelectedItem().get();
              
              final Optional<String> kn = ((NativeSelect) findComponentById(vl, StringDecoder.decode(""))).getSelectedItem();
              if (!kn.isPresent())
              {
                  emsg += StringDecoder.decode("");
                  ok = false;
              }
              else
              {
                  requestedPublicKey = publicKeys.get(kn.get());
              }

              // Get the email notification
              final String email = ((TextField) findComponentById(vl, StringDecoder.decode(""))).getValue();

              if (!isFilled(email))
              {
                ok = false;
                emsg += StringDecoder.decode("");
              }

              final String cn = ((TextField) findComponentById(vl, StringDecoder.decode(""))).getValue();
              if (StringHelper.isNullOrEmpty(cn))
              {
                ok = false;
                emsg += StringDecoder.decode("");
              }

              if (ok)
              {
                final AbstractService.ServiceType serviceType = parseServiceType(requestType); 
                final CASvcClient.CertificationParameters params = new CASvcClient.CertificationParameters(cn, serviceType, requestedPublicKey, email);
                final PKCS10CertificationRequest csr = CSREntryServlet.getCaService().createServiceSignedCSR(params);
                final BigInteger requestNumber = CSREntryServlet.getCaService().getManager().addCSR(csr);

                reset(); // reset the entry form to prepare for another request
                Notification.show(StringDecoder.decode(""), StringDecoder.decode("") + cn
                  + StringDecoder.decode("") + requestNumber, Notification.Type.TRAY_NOTIFICATION);
              }
              else
              {
                Notification.show(StringDecoder.decode(""), emsg, Notification.Type.ERROR_MESSAGE);
              }
            }
          });
       
       bt.setSizeFull();
       bt.setDescription(StringDecoder.decode(""));

       vl.addComponent(bt);
       vl.setComponentAlignment(bt, Alignment.TOP_CENTER);
       return vl;
    }

    final boolean isFilled(String s)
    {
      return StringHelper.isNotEmpty(s);
    }

    
    private FormLayout createDetailsForm()
    {
      final FormLayout froml = new FormLayout();
      froml.setSizeFull();
      TextField commNF = new TextField(StringDecoder.decode(""));
      commNF.setId(StringDecoder.decode(""));
      commNF.setDescription(StringDecoder.decode(""));
      commNF.setSizeFull();
      froml.addComponent(commNF);

      // Add the type of service to request
      final NativeSelect requestTypeSelector = new NativeSelect(StringDecoder.decode(""));
      requestTypeSelector.setItems(StringDecoder.decode(""), StringDecoder.decode(""), 
            StringDecoder.decode(""), StringDecoder.decode(""),
            StringDecoder.decode(""), StringDecoder.decode(""));
      requestTypeSelector.setEmptySelectionAllowed(false);
      requestTypeSelector.setDescription(StringDecoder.decode(""));
      requestTypeSelector.setValue(StringDecoder.decode(""));
      requestTypeSelector.setSizeFull();
      requestTypeSelector.setId(StringDecoder.decode(""));
      froml.addComponent(requestTypeSelector);

      TextField emailNF = new TextField(StringDecoder.decode(""));
      emailNF.setSizeFull();
      emailNF.setId(StringDecoder.decode(""));
      emailNF.setDescription(StringDecoder.decode(""));
      froml.addComponent(emailNF);
      return froml;
    }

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

    public void addPublicKey(String keyName, PublicKey pk)
    {
        this.publicKeys.put(keyName, pk);
    }

    // Rethrows any throwable without having to declare it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
    {
        throw (E) thrown;
    }
}
