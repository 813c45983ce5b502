/*
 * Defines the coder kinds and the factory that turns a stored IData map into the matching
 * BaseCoderConfig subclass. newInstance reads "type" and resolves it through CoderType.fromString.
 * It then creates the subclass with its defaults and lets setFromData overwrite them, so settings
 * absent from the data keep those defaults.
 */
package com.wm.streamprocessing.serialization;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The settings of a coder of event keys or values. Its IData form holds "type" (a CoderType
 * name), "type_display" and the settings of that type.
 */
public interface CoderConfig {

    enum CoderType {
        NONE("none"), RAW("raw"), STRING("string"), INTEGER("integer"), LONG("long"), FLOAT("float"),
        DOUBLE("double"), JSON("json"), XML("xml"), AVRO("avro");

        private final String display;

        CoderType(String display) {
            this.display = display;
        }

        public String getDisplay() {
            return display;
        }

        /** The type of a name, ignoring case. */
        public static CoderType fromString(String name) {
            for (CoderType t : values()) {
                // Both the constant name and its display text are matched, so "JSON" and "json"
                // both give JSON.
                if (t.name().equalsIgnoreCase(name) || t.display.equalsIgnoreCase(name)) {
                    return t;
                }
            }
            throw new IllegalArgumentException("Unsupported coder type: " + name);
        }
    }

    CoderType getCoderType();

    IData getAsData();

    /** The config of the type the data names, with its settings read from the data. */
    static CoderConfig newInstance(IData data) {
        IDataCursor c = data.getCursor();
        String type = IDataUtil.getString(c, "type");
        // The "type_display" entry written by getAsData is not read here; only "type" decides the
        // class.
        c.destroy();
        // A missing type reaches fromString as null, matches nothing and throws
        // IllegalArgumentException.
        BaseCoderConfig config = switch (CoderType.fromString(type)) {
            case NONE -> new NoCoderConfig();
            case RAW -> new RawCoderConfig();
            case STRING -> new StringCoderConfig();
            case INTEGER -> new IntegerCoderConfig();
            case LONG -> new LongCoderConfig();
            case FLOAT -> new FloatCoderConfig();
            case DOUBLE -> new DoubleCoderConfig();
            case JSON -> new JSONCoderConfig();
            case XML -> new XMLCoderConfig();
            case AVRO -> new AvroCoderConfig();
        };
        config.setFromData(data);
        return config;
    }
}
