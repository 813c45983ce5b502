// Stand-in for the Broker client API (COM.activesw.api.client): an in-memory Broker in this JVM, an event type definition: its storage, time to live, validation and fields.
package COM.activesw.api.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class BrokerAdminTypeDef {

    public static final short FIELD_TYPE_STRING = 10;
    public static final short FIELD_TYPE_OBJECT = 12;
    public static final short FIELD_TYPE_STRUCT = 14;
    public static final short FIELD_TYPE_SEQUENCE = 15;
    public static final short FIELD_TYPE_EVENT = 32767;

    private final String typeName;
    private int storageType;
    private int timeToLive;
    private int validationType;
    private final Map<String, BrokerAdminTypeDef> fields = new LinkedHashMap<String, BrokerAdminTypeDef>();

    public BrokerAdminTypeDef(String typeName, short type) {
        // The short type argument is ignored in this stub; the real constructor makes a definition
        // of that field type.
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    public int getStorageType() {
        return storageType;
    }

    public void setTimeToLive(int timeToLive) {
        this.timeToLive = timeToLive;
    }

    public int getTimeToLive() {
        return timeToLive;
    }

    public void setValidationType(int validationType) {
        this.validationType = validationType;
    }

    public int getValidationType() {
        return validationType;
    }

    /** Sets (or, with a null definition, removes) a field. */
    public void setFieldDef(String name, BrokerAdminTypeDef def) {
        if (def == null) {
            fields.remove(name);
        } else {
            fields.put(name, def);
        }
    }

    public BrokerAdminTypeDef getFieldDef(String name) {
        return fields.get(name);
    }

    public String[] getFieldNames() {
        return fields.keySet().toArray(new String[0]);
    }
}
