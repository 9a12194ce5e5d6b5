package org.bradetia.rest.base.test;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.client.ClientBuilder;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.component.document.DocumentBuilder;
import org.bradetia.component.document.Format;
import org.bradetia.component.report.process.ProcessReport;
import org.bradetia.component.report.process.ProcessReportGenerator;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.base.mapping.CustomJsonProvider;
import org.bradetia.util.StringHelper;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.jackson.JacksonFeature;

/**
 * This class has static methods that manage REST services.
 */
public class RestTest {


    /**
     * local log
     */
    private static final Logger log = Logger.getLogger(RestTest.class);

    /**
     * returns the test port offset for this server that is used to ensure that
     * tests running on the same host have separate ports.
     */
    public static int getPortOffset() {
        // EXECUTOR_NUMBER unset gives offset 0. A value that is not an integer makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt(Optional.ofNullable(System.getenv("EXECUTOR_NUMBER")).orElse("0"));
    }

    /**
     * returns the port that is meant for this server given the parameter.
     * In Jenkins it returns a different port for each EXECUTOR_NUMBER.
     */
    public static int getPort(int portBase) {
        // Example: portBase 9000 with EXECUTOR_NUMBER=2 gives port 9002.
        return portBase + getPortOffset();
    }

    /**
     * the client for REST calls.
     */
    private JerseyClient client;

    /**
     * returns the client for REST calls.
     */
    public JerseyClient getClient() {
        return client;
    }

    /**
     * Closes & destroys current client (if any).
     */
    public void closeClient() {
        // Calling this with no client, or calling it twice, does nothing.
        if (client == null) {
            return;
        }
        if (!client.isClosed()) {
            client.close();
        }
        // Nulling the field makes the next initClient build a fresh client instead of reusing the
        // closed one.
        client = null;
    }

    /**
     * the time to wait for a service to process externally (on another node).
     */
    private int sleepTime = 3500;


    /**
     * the time to wait for a service to process a POST/PUT-request (on another node).
     */
    public int getSleepTime() {
        return sleepTime;
    }

    /**
     * the time in ms to wait for a service to process a POST/PUT-request (on another node).
     */
    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    /**
     * ininitialized a JerseyClient.
     * @param customJsonProviderClass can be null to just use the default here.
     * @return the client
     */
    public JerseyClient initClient(Class<? extends CustomJsonProvider> customJsonProviderClass) {
        // A client is reused while it is open, so a different provider class passed later has no
        // effect until the client is closed.
        if (client == null || client.isClosed()) {
            client = createClient(customJsonProviderClass);
        }
        return client;
    }

    /**
     * ininitialized a JerseyClient.
     * @param customJsonProviderClass can be null to just use the default here.
     * @return the client
     */
    protected JerseyClient createClient(Class<? extends CustomJsonProvider> customJsonProviderClass) {
        ClientConfig configuration = new ClientConfig();
        // Connect timeout is 10 s. Read timeout is 200 s, which is longer than TestService's own
        // clients, to allow slow responses.
        configuration = configuration.property(ClientProperties.CONNECT_TIMEOUT, 10000);
        configuration = configuration.property(ClientProperties.READ_TIMEOUT, 200000);

        final JerseyClient newClient = (JerseyClient) ClientBuilder.newClient(configuration);
        newClient.register(JacksonFeature.class);
        // Exactly one JSON provider is registered next to JacksonFeature. Null selects the base
        // CustomJsonProvider.
        newClient.register(customJsonProviderClass == null ? CustomJsonProvider.class : customJsonProviderClass);

        return newClient;
    }

    /**
     * The service id needed to start a service.
     */
    protected static String serviceId;

    /**
     * Fallback mode if subclass does not set this variable.
     */
    protected static RestServiceController.MODE mode = RestServiceController.MODE.DEBUG_NOAUTH_NOTLS;

    /**
     * Writes the report as AsciiDoc and as PDF and returns the PDF file. An empty Optional writes
     * nothing and returns null.
     */
    public static File createDocumentationFiles(Optional<ProcessTemplate> topLevelProcess, String fileName)
            throws IOException {
        if (topLevelProcess.isPresent()) {
            // generate report and documentation
            log.info("*********Start Generate Report");
            //save asciidoc
            final ProcessReport pReport = ProcessReportGenerator.generateReport(topLevelProcess.get(), null,
                    EnumSet.allOf(ProcessReportGenerator.Sections.class));
            File reportDir = new File("test/artifacts/reports/");
            // Only the report directory is created here. test/data must already exist, or
            // Files.write fails for the PDF.
            reportDir.mkdirs();
            File adocFile = new File(reportDir, fileName+".adoc");
            // Old outputs are deleted first, so a failed run does not leave a stale file that
            // looks current.
            adocFile.delete();
            Map<String,Object> props = new HashMap<>();
            // Both formats are rendered with the same properties, so AsciiDoc and PDF wrap at 180
            // characters.
            props.put("lineLength", 180);
            String asciidoc = DocumentBuilder.formatAsString(Format.ASCIIDOC, pReport.getDocument(), props);
            Files.write(adocFile.toPath(), asciidoc.getBytes());
            File pdfFile = new File("test/data/"+fileName+ ".pdf");
            pdfFile.delete();
            // save PDF
            byte[] pdf = DocumentBuilder.formatAsBytes(Format.SIMPLE_PDF, pReport.getDocument(), props);
            Files.write(pdfFile.toPath(), pdf);
            return pdfFile;
        }
        return null;
    }

    /**
     * prints the pretty-printed content of a json string.
     * @param log the log to write to
     * @param jsonString the json content
     * @throws IOException
     * @throws JsonProcessingException
     */
    public static void dumpJSONString(Logger log, String jsonString)
            throws IOException, JsonProcessingException {
        final ObjectMapper mapper = new ObjectMapper();
        // Input that is not valid JSON throws here, before anything is logged.
        final JsonNode root = mapper.readTree(jsonString);

        log.info("JSON content : --------------------------------------" + StringHelper.LINEFEED
                 + mapper.writerWithDefaultPrettyPrinter().writeValueAsString(root) + StringHelper.LINEFEED
                 + "---------------------------------------------------" + StringHelper.LINEFEED);
    }

    /**
     * prints the json content or a json-node.
     * @param log
     * @throws IOException
     */
    public static void dumpJSONNode(Logger log, JsonNode jsonNode) throws IOException, JsonProcessingException {
        log.info("JSON content: --------------------------------------" + StringHelper.LINEFEED
                 + new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(jsonNode)
                 + StringHelper.LINEFEED
                 + "---------------------------------------------------" + StringHelper.LINEFEED);
    }

}
