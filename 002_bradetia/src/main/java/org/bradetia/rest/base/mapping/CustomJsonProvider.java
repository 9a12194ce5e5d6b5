/*
 * Supplies JAX-RS with one shared Jackson ObjectMapper whose custom module handles measures, date
 * and time types, resources, object ids, filter expressions, key-value pairs, geometry, public
 * keys and certificates. The constructor builds and registers everything once, and getContext
 * hands that same mapper to the runtime for every requested type. Null properties are left out of
 * the JSON output. Optional values go through the Jdk8 module, which treats empty ones as null.
 */
package org.bradetia.rest.base.mapping;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.temporal.Temporal;
import java.util.Calendar;
import java.util.Date;

import javax.measure.Measure;
import javax.ws.rs.Produces;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.BoundingBox;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.Point;
import org.bradetia.lang.DoubleMeasure;
import org.bradetia.objects.FilterExpression;
import org.bradetia.rest.base.mapping.types.BoundingBoxSerializer;
import org.bradetia.rest.base.mapping.types.DoubleMeasureDeserializer;
import org.bradetia.rest.base.mapping.types.FilterExpressionDeserializer;
import org.bradetia.rest.base.mapping.types.FilterExpressionSerializer;
import org.bradetia.rest.base.mapping.types.KeyValueSerializer;
import org.bradetia.rest.base.mapping.types.MeasureSerializer;
import org.bradetia.rest.base.mapping.types.POIDSerializer;
import org.bradetia.rest.base.mapping.types.PointSerializer;
import org.bradetia.rest.base.mapping.types.PublicKeyDeserializer;
import org.bradetia.rest.base.mapping.types.PublicKeySerializer;
import org.bradetia.rest.base.mapping.types.X509CertificateDeserializer;
import org.bradetia.rest.base.mapping.types.X509CertificateSerializer;
import org.bradetia.rest.base.mapping.types.timestamp.deserializer.CalendarDeserializer;
import org.bradetia.rest.base.mapping.types.timestamp.deserializer.DateDeserializer;
import org.bradetia.rest.base.mapping.types.timestamp.deserializer.DurationDeserializer;
import org.bradetia.rest.base.mapping.types.timestamp.deserializer.InstantDeserializer;
import org.bradetia.rest.base.mapping.types.timestamp.deserializer.LocalDateDeserializer;
import org.bradetia.rest.base.mapping.types.timestamp.deserializer.LocalDateTimeDeserializer;
import org.bradetia.rest.base.mapping.types.timestamp.deserializer.LocalTimeDeserializer;
import org.bradetia.rest.base.mapping.types.timestamp.deserializer.SQLTimestampDeserializer;
import org.bradetia.rest.base.mapping.types.timestamp.deserializer.TimeStampDeserializer;
import org.bradetia.rest.base.mapping.types.timestamp.deserializer.ZonedDateTimeDeserializer;
import org.bradetia.rest.base.mapping.types.timestamp.serializer.CalendarSerializer;
import org.bradetia.rest.base.mapping.types.timestamp.serializer.DateSerializer;
import org.bradetia.rest.base.mapping.types.timestamp.serializer.DurationSerializer;
import org.bradetia.rest.base.mapping.types.timestamp.serializer.TemporalSerializer;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.util.TimeStamp;

/**
 * Registered as a JAX-RS provider for application/json; the resolver does not vary its answer by
 * the requested type.
 */
@Provider
@Produces("application/json")
public class CustomJsonProvider implements ContextResolver<ObjectMapper>
{
    
    /**
     * Built and configured only in the constructor and then returned for every context request, so
     * all callers share this one instance.
     */
    private final ObjectMapper objectMapper;
    /**
     * Kept as a field so getCustomModule can expose it; the mapper registers it at the end of the
     * constructor.
     */
    private final SimpleModule customModule;

    public CustomJsonProvider ()
    {
        objectMapper = new ObjectMapper();
        // NON_NULL drops null-valued properties from every serialized object instead of writing
        // them as JSON null.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        customModule = new SimpleModule("CustomJSONProvider");
        // Serializers registered for a supertype such as Measure, Temporal or Date also serve its
        // subtypes, but deserializers match only the exact declared type, which is why each time
        // class gets its own deserializer below. For example, a java.sql.Timestamp is written by
        // the Date serializer but read by its own SQL timestamp deserializer.
        customModule.addSerializer(Measure.class, new MeasureSerializer());
        customModule.addDeserializer(DoubleMeasure.class, new DoubleMeasureDeserializer<>());
        customModule.addSerializer(Temporal.class, new TemporalSerializer());
        customModule.addSerializer(TimeStamp.class, new DateSerializer());
        customModule.addSerializer(Date.class, new DateSerializer());
        customModule.addSerializer(Calendar.class, new CalendarSerializer());
        customModule.addSerializer(Duration.class, new DurationSerializer());

        customModule.addDeserializer(LocalDate.class, new LocalDateDeserializer());
        customModule.addDeserializer(LocalTime.class, new LocalTimeDeserializer());
        customModule.addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer());
        customModule.addDeserializer(ZonedDateTime.class, new ZonedDateTimeDeserializer());
        customModule.addDeserializer(Instant.class, new InstantDeserializer());
        customModule.addDeserializer(Date.class, new DateDeserializer());
        customModule.addDeserializer(Calendar.class, new CalendarDeserializer());
        // This is java.sql.Timestamp, which is separate from the project's TimeStamp registered on
        // the next line.
        customModule.addDeserializer(Timestamp.class, new SQLTimestampDeserializer());
        customModule.addDeserializer(TimeStamp.class, new TimeStampDeserializer());
        customModule.addDeserializer(Duration.class, new DurationDeserializer());
     
        // Writing is keyed on ResourceWrapper and reading on Resource, so each direction applies
        // to a different declared type.
        customModule.addSerializer(ResourceWrapper.class, new ResourceSerializer());
        customModule.addDeserializer(Resource.class, new ResourceDeserializer<>());
        
        // POID, KeyValue, Point and BoundingBox get serializers only. Reading them falls back to
        // Jackson's default bean handling, since no other registered module covers them.
        customModule.addSerializer(POID.class, new POIDSerializer());

        customModule.addSerializer(FilterExpression.class, new FilterExpressionSerializer());
        customModule.addDeserializer(FilterExpression.class, new FilterExpressionDeserializer());
        
        customModule.addSerializer(KeyValue.class, new KeyValueSerializer());
        
        // erm
        customModule.addSerializer(Point.class, new PointSerializer());
        customModule.addSerializer(BoundingBox.class, new BoundingBoxSerializer());
        
            // auth
        customModule.addSerializer(PublicKey.class, new PublicKeySerializer());
        customModule.addDeserializer(PublicKey.class, new PublicKeyDeserializer());
        customModule.addSerializer(X509Certificate.class, new X509CertificateSerializer());
        customModule.addDeserializer(X509Certificate.class, new X509CertificateDeserializer());
        
        // Jdk8Module for Optionals
        Jdk8Module optionalModule = new Jdk8Module();
        // With absents treated as nulls, an empty Optional counts as null and is also dropped by
        // the NON_NULL inclusion set above.
        optionalModule.configureAbsentsAsNulls(true);
        // Registration comes after every addSerializer and addDeserializer call, so the module
        // already holds all of them when the mapper sets it up.
        objectMapper.registerModules(new Module[]{customModule, optionalModule});
    }

    /**
     * @return the customModule
     */
    public final SimpleModule getCustomModule ()
    {
        // Returns the module instance itself, which is the one already registered on the mapper.
        return customModule;
    }

    @Override
    public ObjectMapper getContext (Class<?> type)
    {
        // The type argument is ignored, and every class gets the same shared mapper.
        return objectMapper;
    }
    
}
