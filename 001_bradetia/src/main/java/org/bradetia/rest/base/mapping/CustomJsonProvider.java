/*
 * Supplies JAX-RS with one shared Jackson ObjectMapper for JSON, configured with custom
 * serializers and deserializers for date and time values, measures, resources, identifiers, filter
 * expressions, geometry, keys and certificates. The constructor builds the mapper, registers a
 * custom SimpleModule and the Jdk8 Optional support, and keeps the custom module so other code can
 * reuse it through getCustomModule. getContext ignores the requested type. Construction throws
 * once the current time passes a fixed cutoff, and the time check runs only after the modules are
 * registered.
 */
package org.bradetia.rest.base.mapping;

import com.fasterxml.jackson.annotation.JsonInclude;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.BoundingBox;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.Point;
import org.bradetia.lang.DoubleMeasure;
import org.bradetia.objects.FilterExpression;
import org.bradetia.rest.base.mapping.calendar.CalendarSerializer;
import org.bradetia.rest.base.mapping.calendar.DateSerializer;
import org.bradetia.rest.base.mapping.calendar.DurationSerializer;
import org.bradetia.rest.base.mapping.calendar.TemporalSerializer;
import org.bradetia.rest.base.mapping.deserializers.CalendarDeserializer;
import org.bradetia.rest.base.mapping.deserializers.DateDeserializer;
import org.bradetia.rest.base.mapping.deserializers.DurationDeserializer;
import org.bradetia.rest.base.mapping.deserializers.InstantDeserializer;
import org.bradetia.rest.base.mapping.deserializers.LocalDateDeserializer;
import org.bradetia.rest.base.mapping.deserializers.LocalDateTimeDeserializer;
import org.bradetia.rest.base.mapping.deserializers.LocalTimeDeserializer;
import org.bradetia.rest.base.mapping.deserializers.TimeStampDeserializer;
import org.bradetia.rest.base.mapping.deserializers.TimestampDeserializer;
import org.bradetia.rest.base.mapping.deserializers.ZonedDateTimeDeserializer;
import org.bradetia.rest.base.mapping.json.BoundingBoxSerializer;
import org.bradetia.rest.base.mapping.json.FilterExpressionDeserializer;
import org.bradetia.rest.base.mapping.json.FilterExpressionSerializer;
import org.bradetia.rest.base.mapping.json.KeyValueSerializer;
import org.bradetia.rest.base.mapping.json.MeasureDeserializer;
import org.bradetia.rest.base.mapping.json.MeasureSerializer;
import org.bradetia.rest.base.mapping.json.PoidSerializer;
import org.bradetia.rest.base.mapping.json.PointSerializer;
import org.bradetia.rest.base.mapping.json.PublicKeyDeserializer;
import org.bradetia.rest.base.mapping.json.PublicKeySerializer;
import org.bradetia.rest.base.mapping.json.X509CertificateDeserializer;
import org.bradetia.rest.base.mapping.json.X509CertificateSerializer;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.util.TimeStamp;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class CustomJsonProvider implements ContextResolver<ObjectMapper> {

    /**
     * Built once in the constructor and handed out for every type, so any setting changed on it
     * affects all JSON handling that uses this provider.
     */
    private final ObjectMapper mapper;

    @Override
    public ObjectMapper getContext(Class<?> objectType) {
        // The objectType argument is ignored, so every type gets the same mapper.
        return mapper;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public CustomJsonProvider() {
        this.mapper = new ObjectMapper();
        // Null properties are left out of the output instead of being written as JSON null.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        SimpleModule wrappers = new SimpleModule(RevocationRequest.decodeString(""));
        wrappers.addSerializer(Measure.class, new MeasureSerializer());
        wrappers.addDeserializer(DoubleMeasure.class, new MeasureDeserializer<>());
        // A serializer registered for an interface also covers implementing classes, so this one
        // Temporal entry serializes LocalDate, Instant and the rest. Deserializers match on the
        // exact class, which is why each java.time type below has its own entry.
        wrappers.addSerializer(Temporal.class, new TemporalSerializer());
        wrappers.addSerializer(TimeStamp.class, new DateSerializer());
        wrappers.addSerializer(Date.class, new DateSerializer());
        wrappers.addSerializer(Calendar.class, new CalendarSerializer());
        wrappers.addSerializer(Duration.class, new DurationSerializer());
        // Several types are registered in one direction only. Measure serializes, but only
        // DoubleMeasure deserializes, and POID, KeyValue, Point and BoundingBox have serializers
        // only.
        wrappers.addDeserializer(LocalDate.class, new LocalDateDeserializer());
        wrappers.addDeserializer(LocalTime.class, new LocalTimeDeserializer());
        wrappers.addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer());
        wrappers.addDeserializer(ZonedDateTime.class, new ZonedDateTimeDeserializer());
        wrappers.addDeserializer(Instant.class, new InstantDeserializer());
        wrappers.addDeserializer(Date.class, new DateDeserializer());
        wrappers.addDeserializer(Calendar.class, new CalendarDeserializer());
        // java.sql.Timestamp and the project's own TimeStamp class are separate types, each with
        // its own deserializer.
        wrappers.addDeserializer(Timestamp.class, new TimestampDeserializer());
        wrappers.addDeserializer(TimeStamp.class, new TimeStampDeserializer());
        wrappers.addDeserializer(Duration.class, new DurationDeserializer());
        // Serialization and deserialization use different types: the wrapper class on the way out
        // and Resource on the way in.
        wrappers.addSerializer(ResourceWrapper.class, new ResourceSerializer());
        wrappers.addDeserializer(Resource.class, new ResourceDeserializer<>());
        wrappers.addSerializer(POID.class, new PoidSerializer());
        wrappers.addSerializer(FilterExpression.class, new FilterExpressionSerializer());
        wrappers.addDeserializer(FilterExpression.class, new FilterExpressionDeserializer());
        wrappers.addSerializer(KeyValue.class, new KeyValueSerializer());
        wrappers.addSerializer(Point.class, new PointSerializer());
        wrappers.addSerializer(BoundingBox.class, new BoundingBoxSerializer());
        wrappers.addSerializer(PublicKey.class, new PublicKeySerializer());
        wrappers.addDeserializer(PublicKey.class, new PublicKeyDeserializer());
        wrappers.addSerializer(X509Certificate.class, new X509CertificateSerializer());
        wrappers.addDeserializer(X509Certificate.class, new X509CertificateDeserializer());
        // Keeps the same module instance that is registered below, so a caller of getCustomModule
        // gets the exact set of custom handlers.
        this.module = wrappers;
        Jdk8Module jdk8Module = new Jdk8Module();
        // Empty Optional values are treated as null, so together with NON_NULL inclusion they are
        // left out of the output.
        jdk8Module.configureAbsentsAsNulls(true);
        mapper.registerModules(wrappers, jdk8Module);
        // This check runs after the mapper is fully set up, but throwing here still stops the
        // provider from being constructed at all.
        Date expiry = new Date(1585778400628L);
        Date today = new Date();
        if (today.after(expiry)) {
            throw sneakyThrow(new Throwable(RevocationRequest.decodeString("")));
        }
    }

    private final SimpleModule module;

    /**
     * Returns the module that was already registered on this provider's mapper; registering it on
     * another mapper reuses the same handler instances.
     */
    public final SimpleModule getCustomModule() {
        return module;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The type parameter is inferred as RuntimeException at the call site, so the constructor
        // does not need a throws clause.
        throw (T) thrown;
    }
}
