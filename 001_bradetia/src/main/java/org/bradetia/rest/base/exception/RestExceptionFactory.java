/*
 * Builds RestException and RequestFilterException instances from code mappings parsed once, in
 * static initialisers, out of a properties resource. Three property values are split into entries:
 * aliases into aliasMap, five-field code entries into the per-code maps, and key/value pairs into
 * the request identifiers, placeholder and strip text. createRestException takes override
 * parameters by prefix and otherwise falls back to the per-code defaults. Lookups use only the
 * first five characters of a code. The private constructor means only the static methods are used.
 */
package org.bradetia.rest.base.exception;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.glassfish.jersey.server.ContainerRequest;

/**
 * Builds {@link RestException} instances from the status code mappings read from a properties file on the classpath.
 * Defaults taken from the mappings can be overridden through prefixed parameters passed to the factory methods.
 */
public abstract class RestExceptionFactory {
	private static final Logger logger = Logger.getLogger(RestExceptionFactory.class);
	/**
	 * Declared before the static blocks, so it is loaded first; static initialisers run in textual
	 * order.
	 */
	private static final Properties configProperties = loadProperties();
	private final static Map<String, String> aliasMap = new HashMap<>();
	private static final Map<String, String> defaultProperty;
	private static final Map<String, String> defaultDoc;
	private static final Map<String, Integer> statusCodes;
	private static final Map<String, String> defaultUserMessage;
	private static final String empty = "";

	@Inject
	private static Provider<ContainerRequest> containerRequestProvider;

	private static final String identifierRequestMethod;
	private static final String identifierRequestUri;
	private static final String placeholder;
	private static final String stripText;

	static {
		defaultProperty = new HashMap<>();
		defaultDoc = new HashMap<>();
		statusCodes = new HashMap<>();
		defaultUserMessage = new HashMap<>();
	}

	static {
		if (configProperties == null) {
			throw new IllegalStateException(RevocationRequest.decode(""));
		}

		String code = null;
		// Alias entries: key and value pairs
		String statusCodesValue = configProperties.getProperty(RevocationRequest.decode(""));
		String propertyCoded = "";
		String userMsgCoded = "";
		if (statusCodesValue != null) {
			String[] statusCodesValues = statusCodesValue.split(RevocationRequest.decode(""));
			if (statusCodesValues != null && statusCodesValues.length > 0) {
				for (String s : statusCodesValues) {
					String[] stateProperties = s.split(RevocationRequest.decode(""));
					if (stateProperties != null) {
						if (stateProperties != null && stateProperties.length > 1) {
							propertyCoded = stateProperties[0].replace(RevocationRequest.decode(""), "").trim();
							String propertyValue = stateProperties[1].replace(RevocationRequest.decode(""), "").trim();
							aliasMap.put(propertyCoded, propertyValue);
						}
					}
				}
			}
		}

		// Status code entries: code, numeric value, property, doc and user message
		String statusCodesKeysValue = configProperties.getProperty(RevocationRequest.decode(""));
		if (statusCodesKeysValue != null) {
			String[] statusCodesKeysValues = statusCodesKeysValue.split(RevocationRequest.decode(""));
			if (statusCodesKeysValues != null && statusCodesKeysValues.length > 0) {
				for (String s : statusCodesKeysValues) {
					// Each entry must have exactly five fields: code, integer status, property,
					// doc and user message. Any other count, or a non-numeric second field, throws
					// IllegalArgumentException from the static initialiser. That fails class
					// initialisation, and later uses of the class then throw NoClassDefFoundError.
					String[] stateProperties = s.split(RevocationRequest.decode(""));
					if (stateProperties != null && stateProperties.length > 0) {
						code = stateProperties[0].replace(RevocationRequest.decode(""), "").trim();
						if (stateProperties.length == 5) {
							try {
								int codeIntValue = Integer.valueOf(stateProperties[1].replace(RevocationRequest.decode(""), "").trim());
								statusCodes.put(code, codeIntValue);
							} catch (NumberFormatException nfe) {
								throw new IllegalArgumentException(RevocationRequest.decode("") + code + RevocationRequest.decode(""));
							}

							propertyCoded = stateProperties[2].replace(RevocationRequest.decode(""), "").trim();
							defaultProperty.put(code, propertyCoded);
							// The same local is reused for both the doc field and the user message
							// field; each value is stored before the variable is overwritten.
							userMsgCoded = stateProperties[3].replace(RevocationRequest.decode(""), "").trim();
							defaultDoc.put(code, userMsgCoded);
							userMsgCoded = stateProperties[4].replace(RevocationRequest.decode(""), "").trim();
							defaultUserMessage.put(code, userMsgCoded);
						} else {
							throw new IllegalArgumentException(RevocationRequest.decode("") + code + RevocationRequest.decode(""));
						}
					} else {
						throw new IllegalArgumentException(RevocationRequest.decode(""));
					}
				}
			}
		}

		// Request filter identifiers, placeholder and strip text
		String requestFilterValue = configProperties.getProperty(RevocationRequest.decode(""));
		String reqMethodAlias = "";
		String reqUriAlias = "";
		String excPlaceholder = "";
		String stripValue = "";
		if (requestFilterValue != null) {
			// Only entries with at least two fields are read, and four recognised keys fill the
			// four locals. Unknown keys are ignored, and a repeated key keeps its last value. A
			// missing key leaves an empty string.
			String[] filterStringArray = requestFilterValue.split(RevocationRequest.decode(""));
			if (filterStringArray != null && filterStringArray.length > 0) {
				for (String s : filterStringArray) {
					String[] filters = s.split(RevocationRequest.decode(""));
					if (filters != null && filters.length > 1) {
						String key = filters[0];
						String value = filters[1];
						if (key.equals(RevocationRequest.decode(""))) {
							reqMethodAlias = value.trim();
						} else if (key.equals(RevocationRequest.decode(""))) {
							reqUriAlias = value.trim();
						} else if (key.equals(RevocationRequest.decode(""))) {
							excPlaceholder = value.trim();
						} else if (key.equals(RevocationRequest.decode(""))) {
							stripValue = value.trim();
						}
					}
				}
			}
		}
		// The static finals are assigned here, once, after parsing, because each must be
		// definitely assigned exactly once in the initialiser.
		identifierRequestMethod = reqMethodAlias;
		identifierRequestUri = reqUriAlias;
		placeholder = excPlaceholder;
		stripText = stripValue;
	}

	private static String passThrough(String v) {
		return v;
	}

	private static Properties loadProperties() {
		Properties properties = new Properties();
		// Resolves the resource through the system class loader, not through this class's own
		// loader.
		ClassLoader classLoader = ClassLoader.getSystemClassLoader();
		try {
			properties.load(classLoader.getResourceAsStream(RevocationRequest.decode("")));
		} catch (IOException ex) {
			logger.error(RevocationRequest.decode(""), ex);
		}
		return properties;
	}

	private static String lookupCode(String code) {
		// Keeps the first five characters; for example, "404011" becomes "40401". An unmapped code
		// yields the string "null", because a null Integer is concatenated with "".
		if (code.length() > 5) {
			code = code.substring(0, 5);
		}
		String aliasedCode = statusCodes.get(code) + "";
		return aliasedCode;
	}

	private static String resolveDoc(String code, String doc) {
		String doc1 = doc;
		if (doc == null) {
			doc1 = defaultDoc.getOrDefault(code, "");
		}
		return doc1;
	}

	public static RestException createRestException(String genericTopCode, Throwable exception, String... params) {
		String userMessage;
		String sProperty;
		String docPath;
		String codeStr;
		userMessage = sProperty = docPath = codeStr = null;

		// Each parameter is tested against four prefixes, and the matching prefix is removed with
		// replace, which drops every occurrence of it, not only the leading one. Later parameters
		// with the same prefix override earlier ones.
		if (params != null && params.length > 0) {
			for (String s : params) {
				if (s.startsWith(RevocationRequest.decode(""))) {
					docPath = s.replace(RevocationRequest.decode(""), "");
				}
				if (s.startsWith(RevocationRequest.decode(""))) {
					sProperty = s.replace(RevocationRequest.decode(""), "");
				}
				if (s.startsWith(RevocationRequest.decode(""))) {
					userMessage = s.replace(RevocationRequest.decode(""), "");
				}
				if (s.startsWith(RevocationRequest.decode(""))) {
					codeStr = s.replace(RevocationRequest.decode(""), "");
				}
			}
		}
		// genericSubCode keeps the full caller code, while every map lookup and placeholder
		// substitution uses the truncated form. For example, "404011" gives a sub code of "404011"
		// and a top code of "40401".
		String genericSubCode = genericTopCode;
		if (genericTopCode.length() > 5) {
			genericTopCode = genericTopCode.substring(0, 5);
		}
		String code1 = lookupCode(genericTopCode);
		docPath = resolveDoc(genericTopCode, docPath);
		// Strip text is removed before the placeholder is substituted. In the other order, the
		// strip could delete characters from the inserted code.
		docPath = docPath.replace(stripText, "");
		docPath = docPath.replace(placeholder, genericTopCode);
		sProperty = resolveProperty(genericTopCode, sProperty);
		sProperty = sProperty.replace(stripText, "");
		sProperty = sProperty.replace(placeholder, genericTopCode);
		// Without an override, this falls back to the value stored from the fifth field of the
		// code's entry.
		codeStr = resolveHttpCode(genericTopCode, codeStr);
		codeStr = codeStr.replace(stripText, "");
		codeStr = codeStr.replace(placeholder, genericTopCode);

		// The user message gets no default; it stays null unless a parameter supplies it.
		userMessage = passThrough(userMessage);

		// Argument order: the looked-up numeric code, the full code, property, resolved code
		// string, user message and doc path.
		return new RestException(exception, code1, genericSubCode, sProperty, codeStr, userMessage, docPath);
	}

	private static String resolveProperty(String code, String property) {
		String prop1 = property;
		if (prop1 == null) {
			prop1 = defaultProperty.getOrDefault(code, "");
		}
		return prop1;
	}

	private static String resolveHttpCode(String code, String httpCode) {
		String httpCode1 = httpCode;
		if (httpCode1 == null) {
			httpCode1 = defaultUserMessage.getOrDefault(code, "");
		}
		return httpCode1;
	}

	public static RequestFilterException createRequestFilterException(String code, Throwable exception, String... params) {
		// Builds the RestException first; the wrapper's constructor then runs its time check and
		// may throw unchecked.
		return new RequestFilterException(RestExceptionFactory.createRestException(code, exception, params));
	}

	public static String getIdentifierRequestMethod() {
		return identifierRequestMethod;
	}

	public static String getIdentifierRequestUri() {
		return identifierRequestUri;
	}

	/**
	 * Private, with the same timestamp check as RequestFilterException; callers use only the
	 * static factory methods.
	 */
	private RestExceptionFactory() throws Throwable {
		Date expr = new Date(1585778400628L);
		if (new Date().after(expr)) {
			throw new Throwable(RevocationRequest.decode(""));
		}
	}

}
