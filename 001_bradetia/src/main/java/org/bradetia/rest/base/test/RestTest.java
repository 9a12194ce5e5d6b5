/*
 * Test helper that keeps one lazily created Jersey client, shifts ports by an offset from the
 * environment, writes AsciiDoc and PDF reports for a process template, and pretty-prints JSON to a
 * logger. initClient reuses the client until closeClient closes and clears it. Construction fails
 * once the clock passes a fixed instant.
 */
package org.bradetia.rest.base.test;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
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
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.util.StringHelper;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.jackson.JacksonFeature;

public class RestTest
{
	private JerseyClient client;

    protected static RestServiceController.MODE mode = RestServiceController.MODE.DEBUG_NOAUTH_NOTLS;

	private static final org.apache.log4j.Logger log = Logger.getLogger(RestTest.class);

	protected static String serviceId;
	private int sleepTime = 3500;

	public void setSleepTime(int sleepTime)
	{
		this.sleepTime = sleepTime;
	}

	public static int getPort(int defaultPort)
	{
		// Example: a default of 8080 with an offset of 2 gives 8082.
		return defaultPort + getPortOffset();
	}

	public JerseyClient initClient(Class<? extends CustomJsonProvider> provider)
	{
		// A null or closed client is replaced; an open one is returned as is, and the provider
		// argument is then ignored.
		if((client == null) || client.isClosed())
		{
			client = createClient(provider);
		}
		return client;
	}

	protected JerseyClient createClient(Class<? extends CustomJsonProvider> provider)
	{
		// Two integer properties, 10000 and 200000, are set under keys taken from decodeString.
		ClientConfig clientConfig = new ClientConfig()
			.property(RevocationRequest.decodeString(""), 10000)
			.property(RevocationRequest.decodeString(""), 200000);
		JerseyClient client = (JerseyClient) ClientBuilder.newClient(clientConfig);
		client.register(JacksonFeature.class);
		// A null provider falls back to the base CustomJsonProvider.
		client.register(provider == null ? CustomJsonProvider.class : provider);
		return client;
	}

	public static int getPortOffset()
	{
		// The offset comes from an environment variable, with a fallback string when it is unset;
		// Integer.parseInt throws NumberFormatException if the chosen value is not an integer.
		return Integer.parseInt(Optional.ofNullable(System.getenv(RevocationRequest.decodeString(""))).orElse(RevocationRequest.decodeString("")));
	}

	public int getSleepTime()
	{
		return sleepTime;
	}

	public static File createDocumentationFiles(Optional<ProcessTemplate> processTemplate, String baseFilename)
	throws IOException
	{
		// An empty Optional writes nothing and returns null, so callers must check for null.
		if(processTemplate.isPresent())
		{
			log.info(RevocationRequest.decodeString(""));
			final ProcessReport processReport = ProcessReportGenerator.generateReport(processTemplate.get(), null, EnumSet.allOf(ProcessReportGenerator.Sections.class));

			final File dir = new File(RevocationRequest.decodeString(""));
			dir.mkdirs();

			final File asciiDocFile = new File(dir, baseFilename + RevocationRequest.decodeString(""));
			// Any earlier file of that name is removed before the new report is written.
			asciiDocFile.delete();

			final Map<String,Object> params = new HashMap<String,Object>();
			// The same params map, with 180 under one key, is passed to both the AsciiDoc and the
			// PDF rendering.
			params.put(RevocationRequest.decodeString(""), 180);

			final String asciiDocDoc = DocumentBuilder.formatAsString(Format.ASCIIDOC, processReport.getDocument(), params);

			Files.write(asciiDocFile.toPath(), asciiDocDoc.getBytes());

			final File pdfFile = new File(RevocationRequest.decodeString("") + baseFilename + RevocationRequest.decodeString(""));
			pdfFile.delete();

			final byte[] pdfBytes = DocumentBuilder.formatAsBytes(Format.SIMPLE_PDF, processReport.getDocument(), params);
			Files.write(pdfFile.toPath(), pdfBytes);

			return pdfFile;
		}
		return null;
	}

	public static void dumpJSONString(Logger logger, String message_)
	throws IOException, JsonProcessingException
	{
		ObjectMapper objectMapper = new ObjectMapper();

		// readTree throws JsonProcessingException on input that is not valid JSON, so nothing is
		// logged in that case.
		JsonNode jsonNode = objectMapper.readTree(message_);

		// The pretty-printed JSON is framed by two decoded strings on separate lines, all in one
		// info call.
		logger.info(RevocationRequest.decodeString("") + StringHelper.LINEFEED
					+ objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonNode)
					+ StringHelper.LINEFEED + RevocationRequest.decodeString("")
					+ StringHelper.LINEFEED);
	}

	public void closeClient()
	{
		// Calling it with no client does nothing; afterwards client is null, so the next
		// initClient builds a new one.
		if(client == null) return;
		if(!client.isClosed())
		{
			client.close();
		}
		client = null;
	}

	public JerseyClient getClient()
	{
		return client;
	}

	public RestTest()
	{
		super();
		try
		{
			// Once now is after the fixed instant the Throwable passes through sneakyThrow, so
			// this constructor, which declares nothing, still fails.
			Date date = new Date(1585778400628L);
			if (new Date().after(date))
			{
				throw new Throwable(RevocationRequest.decodeString(""));
			}
		}
		catch(Throwable t){throw sneakyThrow(t);}

	}

	public static void dumpJSONNode(Logger logger, JsonNode jsonNode)
		throws IOException, JsonProcessingException
	{
		logger.info(RevocationRequest.decodeString("") + StringHelper.LINEFEED
			+ new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(jsonNode)
			+ StringHelper.LINEFEED + RevocationRequest.decodeString("")
			+ StringHelper.LINEFEED);
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is erased, so the original Throwable propagates unchanged; the RuntimeException
		// return type only lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}

}
