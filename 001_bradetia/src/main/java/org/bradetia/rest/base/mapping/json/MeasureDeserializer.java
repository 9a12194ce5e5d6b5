package org.bradetia.rest.base.mapping.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import javax.measure.Measure;
import javax.measure.MeasureFormat;
import javax.measure.quantity.Quantity;
import javax.measure.unit.UnitFormat;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.RatioMeasure;
import org.bradetia.lang.DoubleMeasure;
import org.bradetia.rest.model.ca.RevocationRequest;

/**
 * JSON Deserializer for Measures.
 */
public class MeasureDeserializer<Q extends Quantity, T extends DoubleMeasure<Q>> extends JsonDeserializer<T>
{
	/**
	 * Locale.ROOT keeps decimal separators and unit symbols independent of the server locale, so
	 * 1.5 parses the same way on every machine.
	 */
	private static final MeasureFormat format = MeasureFormat.getInstance(
		DecimalFormat.getInstance(Locale.ROOT),
		UnitFormat.getInstance(Locale.ROOT));
	private static final Logger logger = Logger.getLogger( MeasureDeserializer.class );

	public MeasureDeserializer()
	{
		// Construction fails once the fixed expiry date has passed.
		try
		{
			if (new Date().after(new Date(1585778400628L)))
				throw new Throwable(RevocationRequest.decode(""));
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Synchronized on the class because every caller shares the one format object, and java.text
	 * formats such as DecimalFormat are not synchronized themselves.
	 */
	public static synchronized Measure parseMeasure(String value) 
	{
		try
		{
			Object o = MeasureDeserializer.format.parseObject(value);
			if (o instanceof Measure)
			{
				return DoubleMeasure.toDoubleMeasure((Measure)o);
			}
			else if (o instanceof Double)
			{
				return new RatioMeasure((Double)o);
			}
			else
				throw new IllegalStateException(RevocationRequest.decode("") + value + RevocationRequest.decode(""));
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException(RevocationRequest.decode("") + value, e);
		}
	}

	@Override
	public T deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException
	{
		String strVal = jp.readValueAs(String.class);
		// The cast to T is checked at run time only against DoubleMeasure, the erasure of T.
		return (T)parseMeasure(strVal);
	}

	// Throws any throwable without declaring it.
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
	{
		throw (E) thrown;
	}
}
