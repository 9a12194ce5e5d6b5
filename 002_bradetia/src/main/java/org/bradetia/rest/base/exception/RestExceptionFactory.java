/*
 * Builds RestException objects from message templates read once from the exceptions.properties
 * classpath resource while the class initializes. The static block parses three properties into
 * final lookup maps and placeholder identifiers keyed by internal status code. createRestException
 * reads the optional prefixed overrides, looks up defaults by the first five characters of the
 * code, substitutes the documentation-base-uri and internal-status-code placeholders, and builds
 * the exception. createRequestFilterException runs the same steps and wraps the result. Every
 * member is static, and nothing changes the parsed data after initialization.
 */
package org.bradetia.rest.base.exception;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.log4j.Logger;
import org.glassfish.jersey.server.ContainerRequest;

/**
 * <p>
 * This factory class is responsible to load the exceptions.properties
 * configuration file and hold its content inside static fields.
 *
 */
public abstract class RestExceptionFactory {

    /**
     * Declared before statusCodeProperties because static initializers run in textual order, and
     * readProperties logs through this field.
     */
    private static final Logger log = Logger.getLogger(RestExceptionFactory.class);

    @Inject
    private static Provider<ContainerRequest> containerRequestProvider;

    /**
     * The class is abstract and its only constructor is private, so it cannot be instantiated or
     * subclassed outside this file; it is used only through its static methods.
     */
    private RestExceptionFactory() {
    }

    // the complete content of the exceptions.properties file
    private static final Properties statusCodeProperties = RestExceptionFactory.readProperties();

    // full list of defined exceptions
    private static final Map<String, String> internalStatusCodeToDescription;
    /**
     * Each map is keyed by the internal code with quotes removed and whitespace trimmed, so
     * lookups must use that same form.
     */
    private static final Map<String, String> internalStatusCodeToDevelopersMessage;
    private static final Map<String, String> internalStatusCodeToUserMessage;
    private static final Map<String, String> internalStatusCodeToDocumentation;
    private static final Map<String, Integer> internalStatusCodeToHTTPCode;

    private static final String identifierRequestUri; // identifier for requesturi to replace
    private static final String identifierRequestMethod; // identifier for requestmethod to replace
    private static final String identifierInternalStatusCode; // identifier for the internal status code to replace
    private static final String identifierDocumentationBaseUri; // identifier for the documentationbaseuri to replace
    /**
     * Substituted for every occurrence of identifierDocumentationBaseUri in the user message,
     * developers message and documentation text.
     */
    private static final String documentationBaseUri = "https://www.notyetdefined.com"; // value replacing the documentationbaseuri identifier

    static { // load the data from the according resource file

        if (statusCodeProperties == null) {
            throw new IllegalStateException("cannot load exception properties");
        }

        internalStatusCodeToDevelopersMessage = new HashMap<>();
        internalStatusCodeToUserMessage = new HashMap<>();
        internalStatusCodeToHTTPCode = new HashMap<>();
        internalStatusCodeToDocumentation = new HashMap<>();
        internalStatusCodeToDescription = new HashMap<>();

        // The "definitions" value is a ';'-separated list of code:description pairs, for example
        // "10001": "Not found" stores 10001 -> Not found; an entry with no colon is ignored, and
        // text after a second colon is dropped.
        String definitionFullString = statusCodeProperties.getProperty("definitions");
        if (definitionFullString != null) {
            String[] definitionsStringArray = definitionFullString.split(";");
            if (definitionsStringArray != null && definitionsStringArray.length > 0) {
                for (String definitionStr : definitionsStringArray) {
                    String[] definitionSplit = definitionStr.split(":");
                    if (definitionSplit != null && definitionSplit.length > 1) {
                        String internalCodeNbr = definitionSplit[0].replace("\"", "").trim();
                        String definition = definitionSplit[1].replace("\"", "").trim();
                        internalStatusCodeToDescription.put(internalCodeNbr, definition);
                    }
                }
            }
        }

        // The "internal_codes" value holds blocks separated by >>NEXTCODE!, each with fields
        // separated by >>NEXTPROP! in the order code, HTTP status, developers message, user
        // message, documentation.
        String internalCodesFullString = statusCodeProperties.getProperty("internal_codes");
        if (internalCodesFullString != null) {
            String[] interCodesArray = internalCodesFullString.split(">>NEXTCODE!"); // each part for a particular internalCode
            if (interCodesArray != null && interCodesArray.length > 0) {
                for (String fullDef : interCodesArray) {
                    String[] fullDefArray = fullDef.split(">>NEXTPROP!");
                    if (fullDefArray == null || fullDefArray.length <= 0) {
                        throw new IllegalArgumentException("RestException definition failed, no internal code defined");
                    }
                    String internalStatusCode = fullDefArray[0].replace("\"", "").trim();
                    // A block with any other number of fields throws from the static initializer,
                    // which aborts class initialization, so every later use of the class fails
                    // with NoClassDefFoundError.
                    if (fullDefArray.length != 5) {
                        throw new IllegalArgumentException("RestException definition for " + internalStatusCode + " is not valid, skipped");
                    }
                    try {
                        // A non-numeric HTTP field raises NumberFormatException, which is rethrown
                        // as IllegalArgumentException naming the internal code; a repeated code
                        // replaces the earlier entry.
                        Integer httpcode = Integer.valueOf(fullDefArray[1].replace("\"", "").trim());
                        internalStatusCodeToHTTPCode.put(internalStatusCode, httpcode);
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException("http code in  " + internalStatusCode + " is not of number type");
                    }
                    String developersMessage = fullDefArray[2].replace("\"", "").trim();
                    internalStatusCodeToDevelopersMessage.put(internalStatusCode, developersMessage);
                    String userMessage = fullDefArray[3].replace("\"", "").trim();
                    internalStatusCodeToUserMessage.put(internalStatusCode, userMessage);
                    String documentation = fullDefArray[4].replace("\"", "").trim();
                    internalStatusCodeToDocumentation.put(internalStatusCode, documentation);
                }
            }
        }

        // The "variables" value is a ';'-separated list of name:value pairs that define the
        // placeholder text. Names are compared untrimmed, so "requesturi" must follow the
        // semicolon directly, while the value is trimmed; unknown names are ignored, and a later
        // pair with the same name wins.
        String variablesFullString = statusCodeProperties.getProperty("variables");

        // Locals collect the values so that each static final identifier is assigned exactly once
        // after the loop, which the compiler requires for blank finals; a name that never appears
        // leaves its identifier as an empty string.
        String irmVal = "";
        String iruVal = "";
        String iiscVal = "";
        String idbuVal = "";

        if (variablesFullString != null) {
            String[] variablesStringArray = variablesFullString.split(";");
            // now we have elements that look like:
            // requesturi: $requestURI
            // requestmethod: $method
            if (variablesStringArray.length > 0) {
                for (String varDef : variablesStringArray) {
                    String[] varDefSplit = varDef.split(":");
                    if (varDefSplit != null && varDefSplit.length > 1) {
                        String varName = varDefSplit[0];
                        String varVal = varDefSplit[1];
                        switch (varName) {
                            case "requestmethod":
                                irmVal = varVal.trim();
                                break;
                            case "requesturi":
                                iruVal = varVal.trim();
                                break;
                            case "internalstatuscode":
                                iiscVal = varVal.trim();
                                break;
                            case "documentationbaseuri":
                                idbuVal = varVal.trim();
                                break;
                        }
                    }
                }
            }
        }
        identifierRequestMethod = irmVal;
        identifierRequestUri = iruVal;
        identifierInternalStatusCode = iiscVal;
        identifierDocumentationBaseUri = idbuVal;
    }

    /**
     * Reads the resource through the class loader. An IOException is only logged, and the
     * Properties object is still returned, so the maps may end up empty.
     */
    private static Properties readProperties() {

        Properties prop = new Properties();

        try {
            prop.load(RestExceptionFactory.class.getClassLoader().getResourceAsStream("org/bradetia/rest/base/exception/exceptions.properties"));
        } catch (IOException ex) {
            log.error("could not load properties file.", ex);
        }

        return prop;
    }

    /**
     * Returns a RestException whose texts come from the parsed definitions unless overridden by
     * entries in additional, for example "userMessage=Try again".
     */
    public static RestException createRestException(String internalCode, Throwable exception, String... additional) {

        /*
         additional arguments may override the defaults, each given with its prefix:
         userMessage=, developersMessage=, property=, documentation=
         */
        String userMessage = null;
        String developersMessage = null;
        String documentation = null;
        String property = null;

        if (additional != null && additional.length > 0) {

            // Each argument is tested against all four prefixes; an argument matching none is
            // ignored, and when two arguments share a prefix the later one wins.
            for (String arg : additional) {

                // check the argument string for the userMessage= signature
                if (arg.startsWith("userMessage=")) {
                    userMessage = arg.replace("userMessage=", "");
                }
                // check the argument string for the developersMessage= signature
                if (arg.startsWith("developersMessage=")) {
                    developersMessage = arg.replace("developersMessage=", "");
                }
                // check the argument string for the property= signature
                if (arg.startsWith("property=")) {
                    property = arg.replace("property=", "");
                }
                // check the argument string for the documentation= signature
                if (arg.startsWith("documentation=")) {
                    documentation = arg.replace("documentation=", "");
                }
            }
        }

        // The untruncated code is what the exception carries, while lookups use at most five
        // characters: "100012" looks up "10001" but the exception reports "100012".
        String bufferedInternalCode = internalCode;

        // remember the original internal code nbr, but if the length of this is > than 5, cut it
        if (internalCode.length() > 5) {
            internalCode = internalCode.substring(0, 5);
        }

        // now fill out the remaining values
        String httpCode = getHttpCode(internalCode);

        // replace the documentation base uri and internal status code identifiers within the messages
        userMessage = getUserMessage(internalCode, userMessage).replace(
                identifierDocumentationBaseUri, documentationBaseUri).replace(identifierInternalStatusCode, internalCode);
        developersMessage = getDevelopersMessage(internalCode, developersMessage).replace(identifierDocumentationBaseUri, documentationBaseUri).replace(identifierInternalStatusCode, internalCode);
        documentation = getDocumentation(internalCode, documentation).replace(identifierDocumentationBaseUri, documentationBaseUri).replace(identifierInternalStatusCode, internalCode);
        // The property is taken only from a "property=" argument and stays null when none is
        // given.
        property = getProperty(property);

        RestException ex = new RestException(exception, httpCode, bufferedInternalCode, developersMessage, documentation, property, userMessage);
        return ex;
    }

    /**
     * Truncates on its own so that it gives the same result when called with a longer code.
     */
    private static String getHttpCode(String internalCode) {

        if (internalCode.length() > 5) // cut to five digits
        {
            internalCode = internalCode.substring(0, 5);
        }
        // String concatenation turns the Integer into text, so a code missing from internal_codes
        // yields the string "null".
        return internalStatusCodeToHTTPCode.get(internalCode) + "";
    }

    private static String getDevelopersMessage(String internalCode, String developersMessage) {
        // Only null triggers the lookup, so an explicit empty override such as
        // "developersMessage=" is kept as an empty message; an unknown code falls back to "".
        if (developersMessage == null) {
            developersMessage = internalStatusCodeToDevelopersMessage.getOrDefault(internalCode, "");
        }
        return developersMessage;
    }

    private static String getUserMessage(String internalCode, String userMessage) {
        // Same rule as the developers message: a non-null override wins, and otherwise the mapped
        // value or "" is used.
        if (userMessage == null) {
            userMessage = internalStatusCodeToUserMessage.getOrDefault(internalCode, "");
        }
        return userMessage;
    }

    private static String getDocumentation(String internalCode, String documentation) {
        // Same rule again: a non-null documentation override is kept, and otherwise the mapped
        // text or "" is used.
        if (documentation == null) {
            documentation = internalStatusCodeToDocumentation.getOrDefault(internalCode, "");
        }
        return documentation;
    }

    private static String getProperty(String property) {
        // passes the property through unchanged
        return property;
    }

    /**
     * Return the identifier for actual request uri occurences
     *
     * @return String indentifier (REQUEST URI)
     */
    public static String getIdentifierRequestUri() {
        // createRestException never substitutes this placeholder, so callers that want the request
        // URI in a message must replace it themselves.
        return identifierRequestUri;
    }

    /**
     * Return the identifier for actual request method occurences
     *
     * @return String indentifier (REQUEST METHOD)
     */
    public static String getIdentifierRequestMethod() {
        // This placeholder is likewise left untouched by createRestException and must be replaced
        // by the caller.
        return identifierRequestMethod;
    }

    public static AuthorizationRequestFilterException createRequestFilterException(String internalCode, Throwable exception, String... additional) {
        // Builds the RestException exactly as createRestException does, with the same overrides
        // and truncation, then wraps it.
        return new AuthorizationRequestFilterException(createRestException(internalCode, exception, additional));
    }
}
