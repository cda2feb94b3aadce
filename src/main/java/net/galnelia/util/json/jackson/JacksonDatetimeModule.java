/*
 * Bundles ISO-8601 text serializers with jsr310 deserializers that read the same text. The
 * constructor only collects them; Jackson calls setupModule when the module is registered on an
 * ObjectMapper, which installs them and adds a format override for OffsetDateTime.
 */
package net.galnelia.util.json.jackson;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.deser.InstantDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.OffsetTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.YearMonthDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalTimeSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.OffsetDateTimeSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.OffsetTimeSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.YearMonthSerializer;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

/**
 * Writes LocalDate, LocalDateTime, LocalTime, OffsetDateTime, OffsetTime and YearMonth as
 * ISO-8601 text, such as "2026-12-17T10:15:30+01:00", and reads them back from it, with the
 * serializers and deserializers of jackson-datatype-jsr310. java.util.Date is left to Jackson's
 * default.
 */
public class JacksonDatetimeModule extends SimpleModule {
    private static final long serialVersionUID = 1L;

    public JacksonDatetimeModule() {
        super("JacksonDatetimeModule");
        // Because a formatter is given, the serializer writes a string such as "2026-12-17" rather
        // than a number array, even when WRITE_DATES_AS_TIMESTAMPS is on.
        addSerializer(LocalDate.class, new LocalDateSerializer(DateTimeFormatter.ISO_LOCAL_DATE));
        // Nanoseconds are printed only when nonzero, so 10:15:30 on 2026-12-17 is written as
        // "2026-12-17T10:15:30".
        addSerializer(LocalDateTime.class, new LocalDateTimeSerializer(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        addSerializer(LocalTime.class, new LocalTimeSerializer(DateTimeFormatter.ISO_LOCAL_TIME));
        addSerializer(OffsetDateTime.class, OffsetDateTimeSerializer.INSTANCE.withFormatter(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        // The constructor that takes a formatter is protected, hence the anonymous subclass.
        addSerializer(OffsetTime.class, new OffsetTimeSerializer(OffsetTimeSerializer.INSTANCE, false, DateTimeFormatter.ISO_OFFSET_TIME) {
            private static final long serialVersionUID = 1L;
        });
        // uuuu is the proleptic year, so December 2026 is written as "2026-12". It differs from
        // yyyy only for years before 1.
        addSerializer(YearMonth.class, new YearMonthSerializer(DateTimeFormatter.ofPattern("uuuu-MM")));
        // The INSTANCE deserializers parse the default ISO forms, which is the same text the
        // serializers above write.
        addDeserializer(LocalDate.class, LocalDateDeserializer.INSTANCE);
        addDeserializer(LocalDateTime.class, LocalDateTimeDeserializer.INSTANCE);
        addDeserializer(LocalTime.class, LocalTimeDeserializer.INSTANCE);
        // By default this deserializer shifts the parsed value into the context time zone;
        // setupModule turns that off.
        addDeserializer(OffsetDateTime.class, InstantDeserializer.OFFSET_DATE_TIME);
        addDeserializer(OffsetTime.class, OffsetTimeDeserializer.INSTANCE);
        addDeserializer(YearMonth.class, YearMonthDeserializer.INSTANCE);
    }

    /**
     * An OffsetDateTime keeps the offset of its text rather than being moved to the context time
     * zone.
     */
    @Override
    public void setupModule(SetupContext context) {
        // The super call installs the serializers and deserializers added in the constructor.
        // Without it, only the override below would apply.
        super.setupModule(context);
        // For example, "2026-12-17T10:15:30+01:00" reads back with offset +01:00, not as 09:15:30Z
        // in the mapper's default UTC zone.
        context.configOverride(OffsetDateTime.class).setFormat(JsonFormat.Value.empty().withoutFeature(JsonFormat.Feature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE));
    }
}
