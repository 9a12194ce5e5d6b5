/*
 * Serves fixed sample values over JAX-RS GET endpoints under the root path, each producing JSON:
 * primitives, an enum, measures, Optionals, arrays, nested lists, java.time and legacy date types,
 * and object graphs wrapped in ResourceWrapper. The static block configures logging, the reference
 * currency and an in-memory DirectoryTestSetup once, when the class is loaded. Instance fields
 * then take the project from that shared setup, which works because class initialization finishes
 * before any instance is built. Endpoints that return a ResourceWrapper pass a null service, hand
 * it the request's UriInfo through setContext and sometimes a serialization config, so the
 * framework serializes the wrapped root object.
 */
package org.bradetia.rest.service.basic;

import java.awt.Point;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.measure.Measure;
import javax.measure.unit.SI;
import javax.vecmath.Vector3d;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.math.geometry.Vector3D;
import org.apache.log4j.Logger;
import org.bradetia.binding.erm.BoundingBox;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.NestedKeyValue;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.directory.DirectoryTestSetup;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.lang.DoubleMeasure;
import org.bradetia.objects.ObjectManager;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.base.mapping.serialization.DefaultSerializationConfig;
import org.bradetia.rest.base.resource.CollectionResource;
import org.bradetia.rest.base.resource.CollectionResourceMeta;
import org.bradetia.rest.base.resource.Link;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.base.resource.ResourceMeta;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.client.data.DataSerializationConfig;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.DateHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.logging.LoggingSystem;
import org.jscience.economics.money.Currency;

@Path("/")
public class BasicResourceHandler {

    private static final Logger log = Logger.getLogger(BasicResourceHandler.class);
    /**
     * Shared by every instance and configured in the static block below; static initializers run
     * in textual order, so this field is already assigned when that block calls its setters.
     */
    public static final DirectoryTestSetup dts = new DirectoryTestSetup(BasicResourceHandler.class);
    /**
     * Built each time an instance is constructed, from the project of the already set-up dts;
     * reading dts.getProject() before dts.setUp() would not see the prepared project.
     */
    private final ObjectManager projOM = ObjectManager.getInstance(dts.getProject());
    /**
     * Registry whose default object set receives the plates made by getOverkillResource and
     * getTGISTestResource.
     */
    private final ObjectSetRegistry bsrOSR = projOM.getOSR();

    static {
        // Logging and the EUR reference currency are set process-wide before the directory setup
        // starts.
        LoggingSystem.setUp();
        Currency.setReferenceCurrency(Currency.EUR);

        // The information server is backed by memory, so data created by the endpoints lives only
        // as long as the JVM.
        dts.setDBProvider(InformationServer.Provider.MEMORY);

        // These flags and the project name are all set before dts.setUp() is called below.
        dts.setClearIS(true);
        dts.setKeepIS(true);
        dts.setDumpDB(true);
        dts.setProjectName("Test");

        // Any exception from setUp is rethrown as IllegalStateException; thrown from a static
        // initializer it reaches the caller as ExceptionInInitializerError, and later attempts to
        // use the class fail with NoClassDefFoundError.
        try {
            dts.setUp();
        } catch (Exception ex) {
            throw new IllegalStateException("could not start DirectoryTestSetup");
        }

        // Registers five fixed application detail strings with the publisher after the directory
        // setup has succeeded.
        PooledPublisher.setApplicationDetails("BasicResourceHandler", "BasicResourceHandler", "1", "BasicResourceHandler", "1");
    }

    /**
     * Builds three PointingClass objects whose pointTo fields form a cycle P1 -> P2 -> P3 -> P1
     * and wraps the list holding them, so serializing the wrapper means walking a reference graph
     * that never reaches a leaf.
     */
    @Path("/infiniteRecursion")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ResourceWrapper getInfinitelyRecursiveResource(@Context UriInfo info) {
        List<PointingClass> refList = new ArrayList();
        PointingClass p1 = new PointingClass();
        PointingClass p2 = new PointingClass();
        PointingClass p3 = new PointingClass();

        refList.add(p1);
        refList.add(p2);
        refList.add(p3);
                
        p1.setName("P1");
        p1.setPointTo(p2);
        p2.setName("P2");
        p2.setPointTo(p3);
        p3.setName("P3");
        p3.setPointTo(p1);
       
        // Null service, null config and null last argument; only the list itself is supplied as
        // content.
        ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, refList, null, null);
        wrapper.setContext(info);
        return wrapper;
    }
    
    /**
     * Serves paths below /infiniteRecursion; the template admits letters, digits, underscore,
     * slash, plus, percent and hyphen, so a request to /infiniteRecursion/0/pointTo binds
     * subResources to "0/pointTo".
     */
    @GET
    @Path("/infiniteRecursion/{subResources: [a-zA-Z0-9_/+%/-]+}")
    @Produces(MediaType.APPLICATION_JSON)
    public ResourceWrapper getAnyOtherInf(final @Context UriInfo info, @PathParam("subResources") String subResources) throws IOException, IllegalArgumentException, URISyntaxException {

        info.getPath().replace("/" + subResources, "");
     
       // Rebuilds a fresh cyclic list by calling the endpoint above with a null UriInfo, keeping
       // only the wrapper's root object as the parent to navigate from.
       Object parentObject = getInfinitelyRecursiveResource(null).getRootObject();
        // The parent URI is the string form of the base URI with "/infiniteRecursion" appended; a
        // malformed result makes new URI throw URISyntaxException, which the method declares.
        return ResourceWrapper.getResourceWrapperForSubContent(parentObject, info, new URI(info.getBaseUri().toString() + "/infiniteRecursion"), subResources, "infiniteRecursion", Optional.empty(), null);
    }
        
    /**
     * Mutable bean whose pointTo is typed Object, so it can point at another PointingClass or any
     * other value; the getters expose both fields for serialization.
     */
    public static class PointingClass {

        Object pointTo;
        String name;

        public Object getPointTo() {
            return pointTo;
        }

        public String getName() {
            return name;
        }

        public void setPointTo(Object pointTo) {
            this.pointTo = pointTo;
        }

        public void setName(String name) {
            this.name = name;
        }

    }

    @Path("/integer")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Integer getIntegerResource() {
        // Boxed to Integer, so the endpoint returns a single numeric JSON value.
        return 42;
    }

    @Path("/string")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String getStringResource() {
        // The text mixes JSON brackets and braces, commas, quotes, slashes, umlauts, ß, § and °,
        // so the response only round-trips if every character is escaped or encoded correctly.
        return "testFullStringSupport:{[}]{{}[..,,,0123456789,.<|!§$%&/&/()=?ööäüÖÄÜß:;#'+~*@-_^°";
    }

    @Path("/double")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Double getDoubleResource() {
        // Boxed to Double; the value carries nine decimal places, so truncation shows up in the
        // response.
        return 3.141592654;
    }

    @Path("/boolean")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Boolean getBooleanResource() {
        return true;
    }

    /**
     * Three constants; VAL1 is returned alone by two endpoints and all three appear in the
     * enum-array endpoint.
     */
    public static enum TEST_ENUM {

        VAL1, VAL2, VAL3
    };

    @Path("/enum")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public TEST_ENUM getEnumResource() {
        return TEST_ENUM.VAL1;
    }

    @Path("/measure")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Measure getMeasureResource() {
        // The MassMeasure is held as a DoubleMeasure and returned as Measure, so the declared type
        // is broader than the runtime type the serializer sees.
        DoubleMeasure measure = new MassMeasure(250.25, SI.KILOGRAM);

        return measure;

    }

    @Path("/byte")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Byte getByteResource() {
        // 127 is Byte.MAX_VALUE, the largest int constant that can be assigned to a Byte without a
        // cast.
        Byte bLength = 127;
        return bLength;
    }

    @Path("/long")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Long getLongResource() {
        // The l suffix makes 100000 a long literal, which boxes to Long.
        return 100000l;
    }

    @Path("/timeStamp")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public TimeStamp getTimestampResource() {
        // Wraps the Date that DateHelper produces for 2017-03-23 in a TimeStamp, unlike
        // /optionalTimeStamp, which returns the bare Date.
        return new TimeStamp(DateHelper.toDate(LocalDate.of(2017, Month.MARCH, 23)));
    }

    @Path("/byteArray")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Byte[] getByteArrayResource() {
        // getBytes uses the platform default charset; the text is ASCII, so it yields 15 bytes in
        // any ASCII-compatible charset.
        final byte[] bytes = "Test Byte Array".getBytes();
        // Boxes the byte[] into Byte[] to match the declared return type.
        return ArrayUtils.toObject(bytes);
    }

    @Path("/doubleArray")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Double[] getDoubleArrayResource() {
        Double[] doubleArray = {1.141592654, 2.141592654, 3.141592654, 4.141592654};
        return doubleArray;
    }

    @Path("/optionalNull")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional getOptionalNullResource() {
        // Optional.ofNullable(null) returns Optional.empty(), so this endpoint and /optionalEmpty
        // produce equal values.
        return Optional.ofNullable(null);
    }

    @Path("/optionalEmpty")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional getOptionalEmptyResource() {
        return Optional.empty();
    }

    @Path("/optionalInt")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional getOptionalIntResource() {
        // The raw Optional return type carries no element type, so the serializer has only the
        // runtime content to go on.
        return Optional.of(42);
    }

    @Path("/optionalString")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional getOptionalStringResource() {
        return Optional.of("testFullStringSupport:0123456789,.<|!§$%&/&/()=?ööäüÖÄÜß:;#'+~*@-_^°");
    }

    @Path("/optionalDouble")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional getOptionalDoubleResource() {
        return Optional.of(3.141592654);
    }

    @Path("/optionalBoolean")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional getOptionalBooleanResource() {
        return Optional.of(true);
    }

    @Path("/optionalEnum")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional getOptionalEnumResource() {
        return Optional.of(TEST_ENUM.VAL1);
    }

    @Path("/optionalMeasure")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional getOptionalMeasureResource() {
        return Optional.of(Measure.valueOf(250.25, SI.KILOGRAM));
    }

    @Path("/optionalByte")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional getOptionalByteResource() {
        // The Byte(String) constructor parses decimal text; anything outside -128..127 would throw
        // NumberFormatException.
        return Optional.of(new Byte("127"));
    }

    @Path("/optionalLong")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional getOptionalLongResource() {
        return Optional.of(100000l);
    }

    @Path("/optionalTimeStamp")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional getOptionalTimeStampResource() {
        // Wraps a plain Date, not the TimeStamp used by /timeStamp.
        return Optional.of(DateHelper.toDate(LocalDate.of(2017, Month.MARCH, 23)));
    }

    @Path("/optionalByteArray")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional getOptionalByteArrayResource() {
        final byte[] bytes = "Test Byte Array".getBytes();
        // Boxed to Byte[] before wrapping, like the int and double arrays below.
        return Optional.of(ArrayUtils.toObject(bytes));
    }

    @Path("/optionalIntArray")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional getOptionalIntArrayResource() {
        int[] ints = {1, 2, 3, 4, 5, 6, 7};
        return Optional.of(ArrayUtils.toObject(ints));
    }

    @Path("/optionalDoubleArray")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional getOptionalDoubleArrayResource() {
        double[] doubles = {1.01, 2.17, 3.141592654, 4.222, 5.33, 6.234, 7.0};
        return Optional.of(ArrayUtils.toObject(doubles));
    }

    @Path("/optionalStringArray")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional getOptionalStringArrayResource() {
        String[] strings = {"a", "bb", "cc", "de1234!§$%&/()=;:_ÖÄÜ?asasd"};
        // String[] is already an object array, so no boxing is needed.
        return Optional.of(strings);
    }

    @Path("/optionalBooleanArray")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional getOptionalBooleanArrayResource() {
        boolean bools[] = {true, false, true};
        // Unlike the int and double cases, this boolean[] stays a primitive array inside the
        // Optional.
        return Optional.of(bools);
    }

    @Path("/optionalEnumArray")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional getOptionalEnumArrayResource() {
        // Declared as raw Enum[], so the array's component type is Enum rather than TEST_ENUM.
        Enum[] enums = {TEST_ENUM.VAL1, TEST_ENUM.VAL2, TEST_ENUM.VAL3};
        return Optional.of(enums);
    }

    @Path("/optionalMeasureArray")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional getOptionalMeasureArrayResource() {
        // Mass, time and length share one array, so the elements differ in unit; the third has the
        // value zero.
        Measure measure1 = Measure.valueOf(250.25, SI.KILOGRAM);
        Measure measure2 = Measure.valueOf(12, SI.SECOND);
        Measure measure3 = Measure.valueOf(0, SI.METER);

        Measure[] measures = {measure1, measure2, measure3};
        return Optional.of(measures);
    }

    @Path("/optionalLongArray")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional getOptionalLongArrayResource() {
        long[] longs = {100000l, 200000l};
        // A primitive long[] is wrapped without boxing, as with the boolean array.
        return Optional.of(longs);
    }

    @Path("/optionalTimeStampArray")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional getOptionalTimeStampArrayResource() {
        // Three midnight dates a year apart, ordered from newest to oldest.
        Date timestamp1 = DateHelper.toDate(LocalDateTime.of(2017, Month.MARCH, 25, 0, 0));
        Date timestamp2 = DateHelper.toDate(LocalDateTime.of(2016, Month.FEBRUARY, 24, 0, 0));
        Date timestamp3 = DateHelper.toDate(LocalDateTime.of(2015, Month.JANUARY, 23, 0, 0));
        Date[] timestamps = {timestamp1, timestamp2, timestamp3};
        return Optional.of(timestamps);
    }

    @Path("/optionalArrayOfTimeStamp")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Optional[] getOptionalArrayOfTimeStampResource() {
        Date timestamp1 = DateHelper.toDate(LocalDateTime.of(2017, Month.MARCH, 25, 0, 0));
        Date timestamp2 = DateHelper.toDate(LocalDateTime.of(2016, Month.FEBRUARY, 24, 0, 0));
        Date timestamp3 = DateHelper.toDate(LocalDateTime.of(2015, Month.JANUARY, 23, 0, 0));
        // Five entries, of which indexes 1 and 4 are empty; Optional.ofNullable(null) and
        // Optional.empty() are equal.
        Optional[] optArray = {Optional.of(timestamp1), Optional.ofNullable(null), Optional.of(timestamp2), Optional.of(timestamp3), Optional.empty()};
        return optArray;
    }

    @Path("/listOfListOfString")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<List<String>> getListOfListOfStringResource() {
        List<List<String>> nestedList = new ArrayList();
        List<String> stringList1 = new ArrayList();
        List<String> stringList2 = new ArrayList();
        List<String> stringList3 = new ArrayList();
        // The bound is inclusive, so each list gets 11 entries, from "List1:entry0" to
        // "List1:entry10".
        for (int i = 0; i <= 10; i++) {
            stringList1.add("List1:entry" + i);
            stringList2.add("List2:entry" + i);
            stringList3.add("List3:entry" + i);
        }
        nestedList.add(stringList1);
        nestedList.add(stringList2);
        nestedList.add(stringList3);
        return nestedList;
    }

    @Path("/listOfListOfTimeStamp")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<List<Date>> getListOfListOfTimeStampResource() {
        List<List<Date>> nestedList = new ArrayList();
        List<Date> timeStampList1 = new ArrayList();
        List<Date> timeStampList2 = new ArrayList();
        List<Date> timeStampList3 = new ArrayList();
        // Day numbers run 1..11, 10..20 and 20..30, so the second and third lists both contain
        // March 20; any bound above 11 would push the third list to March 32 and LocalDate.of
        // would throw DateTimeException.
        for (int i = 0; i <= 10; i++) {
            Date timestamp1 = DateHelper.toDate(LocalDate.of(2017, Month.MARCH, i + 1));
            Date timestamp2 = DateHelper.toDate(LocalDate.of(2017, Month.MARCH, i + 10));
            Date timestamp3 = DateHelper.toDate(LocalDate.of(2017, Month.MARCH, i + 20));

            timeStampList1.add(timestamp1);
            timeStampList2.add(timestamp2);
            timeStampList3.add(timestamp3);
        }

        nestedList.add(timeStampList1);
        nestedList.add(timeStampList2);
        nestedList.add(timeStampList3);
        return nestedList;
    }

    @Path("/foreignZonedDateTime")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ZonedDateTime getForeignZonedDateTimeResource() {
        // The nanosecond field is 1; on 2017-03-23 London is still on GMT (summer time starts on
        // the last Sunday of March), so the offset is zero.
        return ZonedDateTime.of(2017, 3, 23, 23, 43, 12, 1, ZoneId.of("Europe/London"));
    }

    @Path("/localDateTime")
    @GET
    @Produces(MediaType.APPLICATION_JSON)

    public LocalDateTime getLocalDateTimeResource() {

        ZonedDateTime zdt = ZonedDateTime.of(2017, 3, 23, 23, 43, 12, 1, ZoneId.of("Europe/London"));
        // The conversion uses the JVM's default zone, so the result depends on the server: in a
        // UTC+1 zone 23:43:12 UTC becomes 00:43:12 on 2017-03-24.
        LocalDateTime ldt = LocalDateTime.ofInstant(zdt.toInstant(), ZoneId.systemDefault());

        return ldt;
    }

    @Path("/localDate")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public LocalDate getLocalDateResource() {
        ZonedDateTime zdt = ZonedDateTime.of(2017, 3, 23, 23, 43, 12, 1, ZoneId.of("Europe/London"));
        LocalDateTime ldt = LocalDateTime.ofInstant(zdt.toInstant(), ZoneId.systemDefault());
        // Depends on the default zone as above; in a UTC+1 zone this gives 2017-03-24 instead of
        // 2017-03-23.
        return ldt.toLocalDate();
    }

    @Path("/localTime")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public LocalTime getLocalTimeResource() {
        ZonedDateTime zdt = ZonedDateTime.of(2017, 3, 23, 23, 43, 12, 1, ZoneId.of("Europe/London"));
        LocalDateTime ldt = LocalDateTime.ofInstant(zdt.toInstant(), ZoneId.systemDefault());
        // Keeps the 1 nanosecond, so the time in a UTC+1 zone is 00:43:12.000000001.
        LocalTime lt = ldt.toLocalTime();
        return lt;
    }

    @Path("/instant")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Instant getInstantResource() {
        // An Instant has no zone, so unlike the local variants above this value is the same on
        // every server.
        return ZonedDateTime.of(2017, 3, 23, 23, 43, 12, 1, ZoneId.of("Europe/London")).toInstant();
    }

    @Path("/date")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Date getDateResource() {
        ZonedDateTime zdt = ZonedDateTime.of(2017, 3, 23, 23, 43, 12, 1, ZoneId.of("Europe/London"));
        // Date holds milliseconds only, so the 1 nanosecond is dropped during conversion.
        return Date.from(zdt.toInstant());

    }

    @Path("/overkill")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ResourceWrapper getOverkillResource(@Context UriInfo uriInfo) {
        // Creates a plate in the default object set and hangs a very deep chain of nested key
        // values below it.
        Plate plate = ErmFactory.create(Plate.class, bsrOSR.getDefaultObjectSet(), "TESTPLATE");
        List<KeyValue> extAtrs = new ArrayList();

        // Root of the chain; it gets no key or value, only a sub-parameter.
        NestedKeyValue nkv = (NestedKeyValue) ObjectManager.createClusteredObject(NestedKeyValue.class, plate, "nkvRoot");
        extAtrs.add(nkv);
        // The bound is inclusive, so 60001 nodes follow the root; each becomes the single member
        // of its predecessor's subParams set and then the new tail, giving a chain 60002 levels
        // deep.
        for (int i = 0; i <= 60000; i++) {
            NestedKeyValue nkvNeu = (NestedKeyValue) ObjectManager.createClusteredObject(NestedKeyValue.class, plate, "nkv" + i);
            nkvNeu.setKey("key");
            nkvNeu.setValue("" + i);
            nkv.setSubParams(CollectionsHelper.newSet(nkvNeu));
            nkv = nkvNeu;

        }

        // Only the root is placed in the extended attributes; the rest is reached through
        // subParams.
        plate.setExtendedAttributes(extAtrs);
        ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, plate, null, null);
        wrapper.setContext(uriInfo);
        return wrapper;
    }

    @Path("/calendar")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Calendar getCalendarResource() {
        ZonedDateTime zdt = ZonedDateTime.of(2017, 3, 23, 23, 43, 12, 1, ZoneId.of("Europe/London"));
        // GregorianCalendar.from keeps the Europe/London zone, but the calendar resolves only to
        // milliseconds, so the nanosecond is lost.
        return GregorianCalendar.from(zdt);
    }

    @Path("/TGIS")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ResourceWrapper getTGISTestResource(@Context UriInfo uriInfo) throws IOException, Exception {
        // Fills the plate's aliases, a bounding box, mass and material offset before wrapping it
        // with a read/write filter.
        Plate plate = ErmFactory.create(Plate.class, bsrOSR.getDefaultObjectSet(), "TESTPLATE");

        plate.setAliases(CollectionsHelper.newSet("Plate1", "PlateOne", "FirstPlate"));
        Double[] doubles = {234.34, 234.0, 234.234, 23.34};
        // The bounding box is created as a clustered child of the plate and attached first,
        // because the next line reaches it through getDimensions().
        plate.setDimensions((BoundingBox) ObjectManager.createClusteredObject(BoundingBox.class, plate, "BoundingBoxOfPlate"));
        plate.getDimensions().setValue(doubles);
        plate.setMass(235.6);
        plate.setMaterialOffset(10.3);

        ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, plate, null, null);
        wrapper.setContext(uriInfo);
        // The single filter entry maps READWRITE_ONLY to true.
        wrapper.setFilterExpressions(CollectionsHelper.newMap(Pair.of(ResourceSerializer.FilterExpressionType.READWRITE_ONLY, true)));
        return wrapper;
    }

    /**
     * Overrides every field default of TestSingleResource with explicit values, then fills in the
     * resource meta by hand.
     */
    @Path("/complexTestResource")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public TestSingleResource getSingleResource() {
        String string = "testFullStringSupport:{[}]{{}[..,,,0123456789,.<|!§$%&/&/()=?ööäüÖÄÜß:;#'+~*@-_^°";
        boolean bool = true;
        int integer = 1;
        double doubleVal = 3.1415926;
        double[] doubleArray = {1.0, 2.2, 3.1312};
        DoubleMeasure measure = new MassMeasure(24.12, SI.KILOGRAM);
        
        
        Date timestamp = DateHelper.toDate(LocalDateTime.of(2017, Month.MARCH, 23, 0, 0));
       
        Optional opt = Optional.of(timestamp);
        
        TestSingleResource testResource = new TestSingleResource();
        testResource.setString(string);
        testResource.setBool(bool);
        testResource.setInteger(integer);
        testResource.setDoubleArray(doubleArray);
        testResource.setDoubleVal(doubleVal);
        testResource.setMeasure(measure);
        testResource.setTimeStamp(timestamp);
        testResource.setOpt(opt);

        // The meta obtained here is given the class name as its type and one self link before the
        // resource is returned.
        ResourceMeta meta = testResource.getMeta();
        meta.setType(TestSingleResource.class.getName());
        Link self = Link.forHref("selfLink.../...", "self");
        meta.setLinks(Arrays.asList(new Link[]{self}));

        return testResource;
    }

    /**
     * Resource subclass with one field per value kind; fields have defaults, so a property keeps
     * its default when its setter is never called.
     */
    public static class TestSingleResource extends Resource {

        String string = "test";
        boolean bool = false;
        int integer = 7;
        double doubleVal = 3.1415926;
        double[] doubleArray = {2.3, 234.5, 234.56, 34.3, 54.3};
        /**
         * No default, so it stays null unless setMeasure is called; getMeasure exposes it as the
         * broader Measure type.
         */
        DoubleMeasure measure;
        /**
         * Evaluated for each new instance; Date.from drops the 1 nanosecond of the ZonedDateTime.
         */
        Date timeStamp = Date.from(ZonedDateTime.of(2017, 3, 23, 23, 43, 12, 1, ZoneId.of("Europe/London")).toInstant());
        /**
         * No default, so it stays null unless setOpt is called.
         */
        Optional<Date> opt;

        public boolean isBool() {
            return bool;
        }

        public String getString() {
            return string;
        }

        public int getInteger() {
            return integer;
        }

        public double getDoubleVal() {
            return doubleVal;
        }

        public double[] getDoubleArray() {
            return doubleArray;
        }

        public Measure getMeasure() {
            return measure;
        }

        public Date getTimeStamp() {
            return timeStamp;
        }

        public Optional<Date> getOpt() {
            return opt;
        }

        /**
         * Only delegates to the superclass, so behaviour is unchanged.
         */
        @Override
        public ResourceMeta getMeta() {
            return super.getMeta();
        }

        public void setBool(boolean bool) {
            this.bool = bool;
        }

        public void setString(String string) {
            this.string = string;
        }

        public void setInteger(int integer) {
            this.integer = integer;
        }

        public void setDoubleVal(double doubleVal) {
            this.doubleVal = doubleVal;
        }

        public void setDoubleArray(double[] doubleArray) {
            this.doubleArray = doubleArray;
        }

        public void setMeasure(DoubleMeasure measure) {
            this.measure = measure;
        }

        public void setTimeStamp(Date timeStamp) {
            this.timeStamp = timeStamp;
        }

        public void setOpt(Optional<Date> opt) {
            this.opt = opt;
        }

    }

    /**
     * Returns 11 dates, March 1 to March 11 2017, in a typed collection resource with hand-set
     * paging figures.
     */
    @Path("/testTimeStampCollectionResource")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public TestCollectionOfTimeStampResource getTimeStampCollectionResource() {

        List<Date> timeStampList = new ArrayList();
        for (int i = 0; i <= 10; i++) {
            Date timestamp = DateHelper.toDate(LocalDate.of(2017, Month.MARCH, i + 1));
            timeStampList.add(timestamp);
        }

        TestCollectionOfTimeStampResource testResource = new TestCollectionOfTimeStampResource();
        testResource.setItems(timeStampList);

        // Limit 100, offset 99 and total 101 are fixed literals, not derived from the 11 items in
        // the list.
        CollectionResourceMeta meta = testResource.getMeta();
        meta.setLimit(100);
        meta.setOffset(99);
        meta.setTotal(101);
        meta.setType(TestCollectionOfTimeStampResource.class.getName());
        Link self = Link.forHref("selfLink.../...", "self");
        meta.setLinks(Arrays.asList(new Link[]{self}));

        return testResource;
    }

    /**
     * Binds the element type to Date.
     */
    public static class TestCollectionOfTimeStampResource extends CollectionResource<Date> {
    }

    /**
     * Mixes three DoubleMeasure subtypes in one collection: mass, time and length.
     */
    @Path("/testDoubleMeasureCollectionResource")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public TestCollectionOfDoubleMeasureResource getDoubleMeasureCollectionResource() {

        DoubleMeasure measure1 = new MassMeasure(250.25, SI.KILOGRAM);
        TimeMeasure measure = new TimeMeasure(12, SI.SECOND);
        LengthMeasure measure2 = new LengthMeasure(0, SI.METER);
        // Typed as DoubleMeasure, so TimeMeasure and LengthMeasure must be DoubleMeasure subtypes
        // to be added.
        List<DoubleMeasure> measureList = new ArrayList();
        measureList.add(measure1);
        measureList.add(measure);
        measureList.add(measure2);

        TestCollectionOfDoubleMeasureResource testResource = new TestCollectionOfDoubleMeasureResource();
        testResource.setItems(measureList);

        CollectionResourceMeta meta = testResource.getMeta();
        meta.setLimit(100);
        meta.setOffset(99);
        meta.setTotal(101);
        meta.setType(TestCollectionOfDoubleMeasureResource.class.getName());
        Link self = Link.forHref("selfLink.../...", "self");
        meta.setLinks(Arrays.asList(new Link[]{self}));

        return testResource;
    }

    public static class TestCollectionOfDoubleMeasureResource extends CollectionResource<DoubleMeasure> {
    }

    @Path("/testCollectionDoubleMeasureCollectionResource")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public TestCollectionOfCollectionOfDoubleMeasureResource getCollectionOfDoubleMeasureCollectionResource() {

        DoubleMeasure measure11 = new MassMeasure(250.25, SI.KILOGRAM);
        TimeMeasure measure = new TimeMeasure(12, SI.SECOND);
        LengthMeasure measure1 = new LengthMeasure(0, SI.METER);
        List<DoubleMeasure> measureList1 = new ArrayList();
        measureList1.add(measure11);
        measureList1.add(measure);
        measureList1.add(measure1);

        DoubleMeasure measure21 = new MassMeasure(250.25, SI.KILOGRAM);
        TimeMeasure measure2 = new TimeMeasure(12, SI.SECOND);
        LengthMeasure measure3 = new LengthMeasure(0, SI.METER);
        List<DoubleMeasure> measureList2 = new ArrayList();
        measureList2.add(measure21);
        measureList2.add(measure2);
        measureList2.add(measure3);

        DoubleMeasure measure31 = new MassMeasure(250.25, SI.KILOGRAM);
        TimeMeasure measure4 = new TimeMeasure(12, SI.SECOND);
        LengthMeasure measure5 = new LengthMeasure(0, SI.METER);
        List<DoubleMeasure> measureList3 = new ArrayList();
        measureList3.add(measure31);
        measureList3.add(measure4);
        measureList3.add(measure5);

        // Outer list holding the three inner lists in order.
        List<List<DoubleMeasure>> nestedList = new ArrayList();
        nestedList.add(measureList1);
        nestedList.add(measureList2);
        nestedList.add(measureList3);

        TestCollectionOfCollectionOfDoubleMeasureResource testResource = new TestCollectionOfCollectionOfDoubleMeasureResource();
        testResource.setItems(nestedList);

        CollectionResourceMeta meta = testResource.getMeta();
        meta.setLimit(100);
        meta.setOffset(99);
        meta.setTotal(101);
        meta.setType(TestCollectionOfDoubleMeasureResource.class.getName());
        Link self = Link.forHref("selfLink.../...", "self");
        meta.setLinks(Arrays.asList(new Link[]{self}));

        return testResource;
    }

    /**
     * Binds the element type to List<DoubleMeasure>, so each item is itself a list.
     */
    public static class TestCollectionOfCollectionOfDoubleMeasureResource extends CollectionResource<List<DoubleMeasure>> {
    }

    @Path("/testTreeResource")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ResourceWrapper getTreeResource(@QueryParam("expand") String expand,
            @Context UriInfo uriInfo) {

        // Wraps the object returned by TestTreeClass.getInstance() with no config and no last
        // argument.
        ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, TestTreeClass.getInstance(), null, null);
        wrapper.setContext(uriInfo);
        return wrapper;
    }

    @Path("/simpleList")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ResourceWrapper getSimpleCollection(@Context UriInfo info) {
        // Arrays.asList gives a fixed-size list of five vectors with z = 0; x rises from 1.3 to
        // 5.3 while y falls from 6.6 to 2.6.
        List simpleList = Arrays.asList(new Vector3d(1.3, 6.6, 0), new Vector3d(2.3, 5.6, 0), new Vector3d(3.3, 4.6, 0),
                new Vector3d(4.3, 3.6, 0), new Vector3d(5.3, 2.6, 0));
        ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, simpleList, null, null);
        wrapper.setContext(info);
        return wrapper;

    }

    @Path("/simpleMap")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ResourceWrapper getSimpleMap(@Context UriInfo info) {
        // Raw HashMap whose keys have five different types: String, Integer, Double, Boolean and
        // LengthMeasure; HashMap order is unspecified, so entries may be serialized in a different
        // order than inserted.
        Map simpleMap = new HashMap();
        Vector3d v1 = new Vector3d(1.3, 6.6, 0);
        Vector3d v2 = new Vector3d(2.3, 5.6, 0);
        Vector3d v3 = new Vector3d(3.3, 4.6, 0);
        Vector3d v4 = new Vector3d(4.3, 3.6, 0);
        Vector3d v5 = new Vector3d(5.3, 2.6, 0);
        simpleMap.put("stringKey", v1);
        simpleMap.put(2, v2);
        simpleMap.put(3.141, v3);
        simpleMap.put(false, v4);
        simpleMap.put(new LengthMeasure(23.4), v5);
        ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, simpleMap, null, null);
        wrapper.setContext(info);
        return wrapper;
    }

    @Path("/complexMap")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ResourceWrapper getComplexMap(@Context UriInfo info) {
        // Reverses the simple map: the keys are Vector3D objects and the values have mixed types,
        // so the serializer has to render keys that are objects, not text.
        Map complexMap = new HashMap();
        Vector3D v1 = new Vector3D(1.3, 6.6);
        Vector3D v2 = new Vector3D(2.3, 5.6);
        Vector3D v3 = new Vector3D(3.3, 4.6);
        Vector3D v4 = new Vector3D(4.3, 3.6);
        Vector3D v5 = new Vector3D(5.3, 2.6);

        complexMap.put(v1, "stringKey");
        complexMap.put(v2, 2);
        complexMap.put(v3, 3.141);
        complexMap.put(v4, false);
        complexMap.put(v5, new LengthMeasure(23.4));

        ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, complexMap, null, null);
        wrapper.setContext(info);
        return wrapper;

    }

    @Path("/objectSet")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ResourceWrapper getObjectSet(@Context UriInfo info) {
        // Creates a project information object and wraps it with a DataSerializationConfig and no
        // last argument.
        Ship ship = projOM.createInformationObject(Ship.class, "Testship");
        ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, ship, new DataSerializationConfig(), null);
        wrapper.setContext(info);

        return wrapper;
    }

    @Path("/expandTest1")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ResourceWrapper getExpand1(@Context UriInfo info) {
        // Three independent plates linked through mouldedSurface as plate -> plate2 -> plate3,
        // wrapped with allRef set and "none" as the last argument.
        Plate plate = projOM.createInformationObject(Plate.class, "plate");
        Plate plate2 = projOM.createInformationObject(Plate.class, "plate2");
        Plate plate3 = projOM.createInformationObject(Plate.class, "plate3");

        plate.setMouldedSurface(plate2);
        plate2.setMouldedSurface(plate3);

        DefaultSerializationConfig config = new DataSerializationConfig();
        config.setAllRef(true);
        ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, plate, config, "none");
        wrapper.setContext(info);
        return wrapper;
    }

    @Path("/expandTest2")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ResourceWrapper getExpand2(@Context UriInfo info) {
        Plate plate = projOM.createInformationObject(Plate.class, "plate");
        // Unlike expandTest1, plate2 is a clustered object under plate, while plate3 stays an
        // independent information object.
        Plate plate2 = ObjectManager.createClusteredObject(Plate.class, plate, "plate2");
        Plate plate3 = projOM.createInformationObject(Plate.class, "plate3");

        plate.setMouldedSurface(plate2);
        plate2.setMouldedSurface(plate3);

        DefaultSerializationConfig config = new DataSerializationConfig();
        config.setAllRef(true);
        ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, plate, config, "none");
        wrapper.setContext(info);
        return wrapper;
    }

    @Path("/expandTest3")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ResourceWrapper getExpand3(@Context UriInfo info) {
        // Set of five plates and five Points wrapped with a DefaultSerializationConfig, unlike the
        // DataSerializationConfig of the two tests above.
        Set<Object> collection = new HashSet();

        Plate plate1 = projOM.createInformationObject(Plate.class, "plate1");
        Plate plate2 = projOM.createInformationObject(Plate.class, "plate2");
        Plate plate3 = projOM.createInformationObject(Plate.class, "plate3");
        Plate plate4 = projOM.createInformationObject(Plate.class, "plate4");
        Plate plate5 = projOM.createInformationObject(Plate.class, "plate5");
        Point point1 = new Point(1, 1);
        Point point2 = new Point(2, 2);
        Point point3 = new Point(3, 3);
        // Point equality compares coordinates, so (4,5) and (5,4) stay distinct and the set ends
        // up with ten members.
        Point point4 = new Point(4, 5);
        Point point5 = new Point(5, 4);
        collection.addAll(CollectionsHelper.newSet(plate1, plate2, plate3, plate4, plate5));
        collection.addAll(CollectionsHelper.newSet(point1, point2, point3, point4, point5));

        DefaultSerializationConfig config = new DefaultSerializationConfig();
        config.setAllRef(true);

        ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, collection, config, "none");
        wrapper.setContext(info);
        return wrapper;
    }

    @Path("/expandTest4")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ResourceWrapper getExpand4(@Context UriInfo info
    ) {
        // Holds the same ten kinds of objects as expandTest3, but keyed by name in a map.
        Map<String, Object> map = new HashMap();

        Plate plate1 = projOM.createInformationObject(Plate.class, "plate1");
        map.put("plate1", plate1);
        Plate plate2 = projOM.createInformationObject(Plate.class, "plate2");
        map.put("plate2", plate2);
        Plate plate3 = projOM.createInformationObject(Plate.class, "plate3");
        map.put("plate3", plate3);
        Plate plate4 = projOM.createInformationObject(Plate.class, "plate4");
        map.put("plate4", plate4);
        Plate plate5 = projOM.createInformationObject(Plate.class, "plate5");
        map.put("plate5", plate5);
        Point point1 = new Point(1, 1);
        Point point2 = new Point(2, 2);
        Point point3 = new Point(3, 3);
        Point point4 = new Point(4, 5);
        Point point5 = new Point(5, 4);
        map.put("point1", point1);
        map.put("point2", point2);
        map.put("point3", point3);
        map.put("point4", point4);
        map.put("point5", point5);

        // Same settings as expandTest3: a DefaultSerializationConfig with allRef set and "none"
        // passed to the wrapper.
        DefaultSerializationConfig config = new DefaultSerializationConfig();
        config.setAllRef(true);

        ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, map, config, "none");
        wrapper.setContext(info);
        return wrapper;
    }

}
