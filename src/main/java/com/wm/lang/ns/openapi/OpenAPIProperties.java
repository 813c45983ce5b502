/*
 * Holds one field's JSON schema keywords as nullable values, where null means not set, and leaves
 * conversion to and from IData to BeanData. ParameterType reads type and format from it to choose
 * a field's kind, but passes over it when type is "array". The static helpers turn Date values,
 * either one date or a whole enumeration, into the UTC text used for date and date-time formats.
 */
package com.wm.lang.ns.openapi;

import com.wm.data.IData;
import com.wm.lang.ns.BeanData;
import com.wm.lang.ns.openapi.models.Discriminator;
import com.wm.lang.ns.openapi.models.XMLProperty;
import com.wm.lang.ns.rsd.RestExternalDoc;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The JSON schema (OpenAPI) properties of a field made from a schema: type and format, constraints,
 * composition (allOf, anyOf, oneOf, not) and XML naming. Its IData form keeps the properties that are set.
 */
public class OpenAPIProperties {

    /**
     * Read together with format by ParameterType.getParameterType. The value "array" makes that
     * method fall back to the field's own type instead.
     */
    private String type;
    private String format;
    private String title;
    private String description;
    /**
     * Kept apart from defaultValueArray, and nothing in this class checks either one against type.
     */
    private Object defaultValue;
    private Object defaultValueArray;
    /**
     * The allowed values, of any element type. Dates in it can be turned into text with
     * convertDateToStringInEnum.
     */
    private List<?> enumProperty;
    private BigDecimal multipleOf;
    private BigDecimal maximum;
    /**
     * A flag that qualifies maximum rather than a bound of its own; exclusiveMinimum qualifies
     * minimum the same way.
     */
    private Boolean exclusiveMaximum;
    private BigDecimal minimum;
    private Boolean exclusiveMinimum;
    private Integer minLength;
    private Integer maxLength;
    private String pattern;
    private Integer minItems;
    private Integer maxItems;
    private Boolean uniqueItems;
    private Integer minProperties;
    private Integer maxProperties;
    /**
     * Names of required properties for an object schema, where a null list and an empty list are
     * distinct values.
     */
    private List<String> required;
    private Boolean readOnly;
    private Boolean writeOnly;
    private Boolean deprecated;
    private Map<String, Object> extensions;
    private RestExternalDoc externalDocs;
    private XMLProperty xml;
    private XMLProperty wrappedXML;
    private String additionalProperties;
    private Discriminator discriminator;
    /**
     * The composition keywords are held as string arrays here, unlike ComposedSchema, which holds
     * Schema objects.
     */
    private String[] allOf;
    private String[] anyOf;
    private String[] oneOf;
    private String not;
    private Boolean flatten;

    public static OpenAPIProperties create(IData data) {
        // Both directions of conversion are left to BeanData, and this class adds no checks of its
        // own.
        return BeanData.read(OpenAPIProperties.class, data);
    }

    public IData getAsData() {
        // The result of BeanData.write is cast, so it must be an IData for this call to succeed.
        return (IData) BeanData.write(this);
    }

    /** A date in its JSON schema text: "yyyy-MM-dd" for a date, else an ISO date-time in UTC. */
    public static String dateToString(Date date, boolean dateOnly) {
        if (date == null) {
            return null;
        }
        // A new format is made for each call because SimpleDateFormat keeps mutable state and
        // cannot be shared across threads.
        SimpleDateFormat f = new SimpleDateFormat(dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // UTC makes the literal 'Z' true of the time written, so Date(0) gives "1970-01-01" or
        // "1970-01-01T00:00:00.000Z". A date-only value takes the UTC day, which can differ from
        // the local day.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /** The enumeration with its dates as text (others as they are). */
    public static List<Object> convertDateToStringInEnum(List<?> values, boolean dateOnly) {
        if (values == null) {
            return null;
        }
        List<Object> out = new ArrayList<>();
        for (Object o : values) {
            // Elements other than Date, nulls included, are copied unchanged into a new list, and
            // the input list is left as it was. With dateOnly, [Date(0), "a", 3] gives
            // ["1970-01-01", "a", 3].
            out.add(o instanceof Date ? dateToString((Date) o, dateOnly) : o);
        }
        return out;
    }

    /**
     * Null when the schema gave no type, in which case ParameterType decides from the field's own
     * type.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValueArray() {
        return defaultValueArray;
    }

    public void setDefaultValueArray(Object defaultValueArray) {
        this.defaultValueArray = defaultValueArray;
    }

    public List<?> getEnumProperty() {
        return enumProperty;
    }

    public void setEnumProperty(List<?> enumProperty) {
        // The list is stored as given, not copied, so later changes by the caller show here. The
        // same holds for every list, map and array property in this class.
        this.enumProperty = enumProperty;
    }

    public BigDecimal getMultipleOf() {
        return multipleOf;
    }

    public void setMultipleOf(BigDecimal multipleOf) {
        this.multipleOf = multipleOf;
    }

    public BigDecimal getMaximum() {
        return maximum;
    }

    public void setMaximum(BigDecimal maximum) {
        this.maximum = maximum;
    }

    public Boolean getExclusiveMaximum() {
        return exclusiveMaximum;
    }

    public void setExclusiveMaximum(Boolean exclusiveMaximum) {
        this.exclusiveMaximum = exclusiveMaximum;
    }

    public BigDecimal getMinimum() {
        return minimum;
    }

    public void setMinimum(BigDecimal minimum) {
        this.minimum = minimum;
    }

    public Boolean getExclusiveMinimum() {
        return exclusiveMinimum;
    }

    public void setExclusiveMinimum(Boolean exclusiveMinimum) {
        this.exclusiveMinimum = exclusiveMinimum;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public Integer getMinItems() {
        return minItems;
    }

    public void setMinItems(Integer minItems) {
        this.minItems = minItems;
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    public Boolean getUniqueItems() {
        return uniqueItems;
    }

    public void setUniqueItems(Boolean uniqueItems) {
        this.uniqueItems = uniqueItems;
    }

    public Integer getMinProperties() {
        return minProperties;
    }

    public void setMinProperties(Integer minProperties) {
        this.minProperties = minProperties;
    }

    public Integer getMaxProperties() {
        return maxProperties;
    }

    public void setMaxProperties(Integer maxProperties) {
        this.maxProperties = maxProperties;
    }

    public List<String> getRequired() {
        return required;
    }

    public void setRequired(List<String> required) {
        this.required = required;
    }

    public Boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Boolean getWriteOnly() {
        return writeOnly;
    }

    public void setWriteOnly(Boolean writeOnly) {
        this.writeOnly = writeOnly;
    }

    public Boolean getDeprecated() {
        return deprecated;
    }

    public void setDeprecated(Boolean deprecated) {
        this.deprecated = deprecated;
    }

    public Map<String, Object> getExtensions() {
        return extensions;
    }

    public void setExtensions(Map<String, Object> extensions) {
        this.extensions = extensions;
    }

    public RestExternalDoc getExternalDocs() {
        return externalDocs;
    }

    public void setExternalDocs(RestExternalDoc externalDocs) {
        this.externalDocs = externalDocs;
    }

    public XMLProperty getXml() {
        return xml;
    }

    public void setXml(XMLProperty xml) {
        this.xml = xml;
    }

    public XMLProperty getWrappedXML() {
        return wrappedXML;
    }

    public void setWrappedXML(XMLProperty wrappedXML) {
        this.wrappedXML = wrappedXML;
    }

    public String getAdditionalProperties() {
        return additionalProperties;
    }

    public void setAdditionalProperties(String additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    public Discriminator getDiscriminator() {
        return discriminator;
    }

    public void setDiscriminator(Discriminator discriminator) {
        this.discriminator = discriminator;
    }

    public String[] getAllOf() {
        return allOf;
    }

    public void setAllOf(String[] allOf) {
        // The array is stored and returned as the same object, so changing an element outside this
        // class changes this schema too.
        this.allOf = allOf;
    }

    public String[] getAnyOf() {
        return anyOf;
    }

    public void setAnyOf(String[] anyOf) {
        this.anyOf = anyOf;
    }

    public String[] getOneOf() {
        return oneOf;
    }

    public void setOneOf(String[] oneOf) {
        this.oneOf = oneOf;
    }

    public String getNot() {
        return not;
    }

    public void setNot(String not) {
        this.not = not;
    }

    public Boolean getFlatten() {
        return flatten;
    }

    public void setFlatten(Boolean flatten) {
        this.flatten = flatten;
    }
}
