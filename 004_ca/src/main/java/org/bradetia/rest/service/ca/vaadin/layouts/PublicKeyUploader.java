/*
 * Takes an uploaded PEM public-key file through a Vaadin Upload, stores it in a directory under
 * the server config dir, parses it and publishes the key to the shared name list, the select and
 * the entry layout. The Upload first calls receiveUpload to get an output stream, then
 * uploadSucceeded or uploadFailed. Both handlers read uploadedFile, which receiveUpload sets, so
 * they act on whichever upload most recently opened a stream. Every stored file is tracked and
 * deleted when the component detaches. Construction fails once the clock passes a fixed instant.
 */
package org.bradetia.rest.service.ca.vaadin.layouts;

import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.UI;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestSecurity;
import org.bradetia.rest.service.ca.expiry.ExpiryGuard;
import org.bradetia.util.StringHelper;
import org.bradetia.util.io.TgFile;

public class PublicKeyUploader extends CustomComponent implements Upload.SucceededListener, Upload.FailedListener, Upload.Receiver {

    /**
     * Set only by receiveUpload; read by both upload listeners.
     */
    private File uploadedFile;

    private Upload uploader;

    /**
     * Keyed by the stored file name, which may carry a collision suffix, so the key name can
     * differ from the name the user uploaded.
     */
    private final Map<String, PublicKey> publicKeys;

    private final CSREntryLayout entryLayout;

    /**
     * Caller-owned list, mutated in place and handed back to keySelect after each successful
     * upload.
     */
    private final List<String> keyNames;

    /**
     * Every file created by receiveUpload, whether its upload later succeeds or fails.
     */
    private Set<File> tempFiles;

    private static final Logger logger = Logger.getLogger(PublicKeyUploader.class);

    private final NativeSelect keySelect;

    public PublicKeyUploader(CSREntryLayout entryLayout, NativeSelect keySelect, List<String> keyNames) {
        this.entryLayout = entryLayout;
        this.keyNames = keyNames;
        this.keySelect = keySelect;
        uploader = new Upload();
        uploader.setId(ExpiryGuard.decodeString(""));
        uploader.setButtonCaption(ExpiryGuard.decodeString(""));
        // Immediate mode starts the upload as soon as a file is chosen, with no separate submit
        // step.
        uploader.setImmediateMode(true);
        uploader.setSizeFull();
        uploader.setDescription(ExpiryGuard.decodeString(""));
        uploader.setAcceptMimeTypes(ExpiryGuard.decodeString(""));
        uploader.addFailedListener(this);
        uploader.addSucceededListener(this);
        uploader.setReceiver(this);
        tempFiles = new HashSet<>();
        publicKeys = new HashMap<>();
        // Fixed instant in epoch milliseconds; after it the constructor throws through
        // sneakyThrow, so no uploader is built.
        Date expiry = new Date(1585778400574L);
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable(ExpiryGuard.decodeString("")));
        }
    }

    public Upload getUploader() {
        return uploader;
    }

    @Override
    public void uploadSucceeded(Upload.SucceededEvent event) {
        try {
            // Reads the whole stored file and decodes it with the platform default charset.
            String pubKeyContent = new String(Files.readAllBytes(Paths.get(uploadedFile.getAbsolutePath())));
            // Only IOException is caught below, so a parse failure that throws another exception
            // type propagates unchanged.
            PublicKey publicKey = RestSecurity.getPublicKeyFromPEMString(pubKeyContent, new String[]{ExpiryGuard.decodeString("")});
            publicKeys.put(uploadedFile.getName(), publicKey);
            keyNames.add(uploadedFile.getName());
            // Re-setting the items is what makes the select show the name just added to the shared
            // list.
            keySelect.setItems(keyNames);
            entryLayout.addPublicKey(uploadedFile.getName(), publicKey);
        }
        catch (IOException ioe) {
            throw new IllegalStateException(ExpiryGuard.decodeString(""), ioe);
        }
    }

    @Override
    public void uploadFailed(Upload.FailedEvent event) {
        // Removes the partly written file before telling the user what a valid upload looks like.
        uploadedFile.delete();
        showInstructionsWindow();
    }

    /**
     * Builds a centered window with three text lines joined by LINEFEED and a button whose
     * listener closes that same window.
     */
    private void showInstructionsWindow() {
        Window window = new Window(ExpiryGuard.decodeString(""));
        VerticalLayout wl = new VerticalLayout();
        window.setContent(wl);

        String text = new StringBuilder().append(ExpiryGuard.decodeString("")).append(StringHelper.LINEFEED)
                .append(ExpiryGuard.decodeString("")).append(StringHelper.LINEFEED)
                .append(ExpiryGuard.decodeString("")).toString();
        Label label = new Label(text);
        wl.addComponent(label);


        Button button = new Button(ExpiryGuard.decodeString(""));
        button.addClickListener(new ClickListenerImpl(window));

        wl.addComponent(button);

        window.center();
        /* Register the window in application where it is going to be shown */
        UI.getCurrent().addWindow(window);
    }

    @Override
    public OutputStream receiveUpload(String filename, String mimeType) {
        File tempHome;
        try {
           tempHome = new File(TgFile.getSpecificServerConfigDir(""), ExpiryGuard.decodeString(""));
            // The result of mkdirs is ignored, so a directory that already exists is fine.
            tempHome.mkdirs();
        }
        catch (IOException e) {
            throw new IllegalStateException (ExpiryGuard.decodeString(""));
        }

        // baseName drops any client path, and the canonical check then rejects names that do not
        // resolve directly inside tempHome. For example, "x/.." becomes "..", whose canonical
        // parent is above tempHome, so it is refused. An empty name resolves to tempHome itself
        // and is refused too.
        File newFile = new File(tempHome, baseName(filename));
        try {
            File parent = newFile.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(tempHome.getCanonicalFile())) {
                throw new IllegalStateException("Invalid upload file name");
            }
        }
        catch (IOException e) {
            throw new IllegalStateException("Invalid upload file name", e);
        }
        File aimedFile = newFile;
        final String origFnam = newFile.getAbsolutePath();
        // On a name clash, a separator and a counter starting at 1 are appended to the original
        // path, and the counter rises until a free name is found.
        if (newFile.exists()) {
            int i = 1;
            aimedFile = new File(aimedFile.getAbsolutePath() + ExpiryGuard.decodeString("") + i++);
            while (aimedFile.exists()) {
                aimedFile = new File(origFnam + ExpiryGuard.decodeString("") + i++);
            }
        }

        FileOutputStream fos = null;
        try {
            aimedFile.createNewFile();
            fos = new FileOutputStream(aimedFile);
            // The file is recorded before the stream is returned, so destroy deletes it even if
            // the upload fails.
            tempFiles.add(aimedFile);
        } catch (IOException e) {
            throw new IllegalStateException(ExpiryGuard.decodeString(""));
        }
        uploadedFile = aimedFile;
        return fos;
    }

    public void destroy() {
        // Deletes the stored files only. Keys that were already parsed stay in publicKeys and in
        // the entry layout.
        tempFiles.forEach(tf -> tf.delete());
    }

    private static String baseName(String filename) {
        String name = filename == null ? "" : filename;
        // With no separator, both lastIndexOf calls return -1, so substring(0) keeps the whole
        // name.
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(sep + 1);
    }

    @Override
    public void detach() {
        // Vaadin calls detach when the component leaves the UI, which is the point where temp
        // files are cleaned up.
        super.detach();
        destroy();
    }

    /* Throws the given throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so any Throwable escapes without being declared. The
        // RuntimeException return type lets callers write it as a throw statement.
        throw (T) thrown;
    }

    private static class ClickListenerImpl implements Button.ClickListener
    {
        private final Window window;

        public ClickListenerImpl(Window window) {
            this.window = window;
            // Same cut-off as the outer constructor, so a close listener cannot be created after
            // it.
            Date expiry = new Date(1585778400574L);
            if (new Date().after(expiry)) {
                throw sneakyThrow(new Throwable(""));
            }
        }
        @Override
        public void buttonClick(Button.ClickEvent clickEvent) {
            UI.getCurrent().removeWindow(window);
        }

        /* Throws the given throwable without declaring it. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }



}
