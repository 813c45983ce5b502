/*
 * Holds a reference data set's definition and moves it to and from IData under the KEY_ names.
 * setIData reads every key, checks the name and the encoding, then turns the source into bytes
 * with that encoding. getIData writes the definition back without the bytes, so a round trip keeps
 * the definition but drops the file content.
 */
package com.wm.lang.referencedata;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ValidationException;

import java.nio.charset.Charset;

/**
 * The definition of a reference data set: its name, the descriptor that
 * serves it, its package, the column names, how its CSV file is written
 * (delimiter, release character, encoding) and, while it is being saved, the
 * file's bytes.
 */
public class ReferenceData {
    public static final String KEY_NAME = "name";
    public static final String KEY_DESCRIPTOR_NAME = "descriptorName";
    public static final String KEY_PACKAGE_NAME = "packageName";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_COLUMN_NAMES = "columnNames";
    public static final String KEY_COLUMN_DELIMITER = "columnDelimiter";
    public static final String KEY_RELEASE_CHARACTER = "releaseCharacter";
    public static final String KEY_ENCODING = "encoding";
    public static final String KEY_SOURCE = "source";

    private String name;
    private String descriptorName;
    private String packageName;
    private String description;
    /**
     * Never null, because the setter turns null into an empty array, so getIData always writes a
     * column list.
     */
    private String[] columnNames = new String[0];
    private String columnDelimiter;
    private String releaseCharacter;
    /**
     * UTF-8 stays in force whenever the data gives no encoding or an empty one.
     */
    private String encodingType = "UTF-8";
    /**
     * Null unless a source was read or set. getIData never writes it.
     */
    private byte[] sourceBytes;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescriptorName() { return descriptorName; }
    public void setDescriptorName(String descriptorName) { this.descriptorName = descriptorName; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String[] getColumnNames() { return columnNames; }
    public void setColumnNames(String[] columnNames) { this.columnNames = columnNames == null ? new String[0] : columnNames; }
    public String getColumnDelimiter() { return columnDelimiter; }
    public String getReleaseCharacter() { return releaseCharacter; }
    public String getEncodingType() { return encodingType; }
    public byte[] getSourceBytes() { return sourceBytes; }
    public void setSourceBytes(byte[] sourceBytes) { this.sourceBytes = sourceBytes; }

    /** Reads the definition; the name is required, and the encoding must be one Java knows. */
    public void setIData(IData data) throws ValidationException {
        // The cursor is destroyed in the finally block, even when a check throws.
        IDataCursor c = data.getCursor();
        try {
            // The plain fields are overwritten before the checks run. When a check throws, the
            // object already holds the new name, descriptor, package, description, columns,
            // delimiter and release character, while encodingType and sourceBytes keep their old
            // values.
            name = IDataUtil.getString(c, KEY_NAME);
            descriptorName = IDataUtil.getString(c, KEY_DESCRIPTOR_NAME);
            packageName = IDataUtil.getString(c, KEY_PACKAGE_NAME);
            description = IDataUtil.getString(c, KEY_DESCRIPTION);
            setColumnNames(IDataUtil.getStringArray(c, KEY_COLUMN_NAMES));
            columnDelimiter = IDataUtil.getString(c, KEY_COLUMN_DELIMITER);
            releaseCharacter = IDataUtil.getString(c, KEY_RELEASE_CHARACTER);
            String enc = IDataUtil.getString(c, KEY_ENCODING);
            Object src = IDataUtil.get(c, KEY_SOURCE);
            // A name made only of whitespace counts as missing.
            if (name == null || name.trim().isEmpty())
                throw new ValidationException("Reference data has no name");
            if (enc != null && !enc.isEmpty()) {
                // For a name that is not a legal charset name, Charset.isSupported throws
                // IllegalCharsetNameException and not ValidationException.
                if (!Charset.isSupported(enc))
                    throw new ValidationException("Unsupported encoding " + enc);
                encodingType = enc;
            }
            // The encoding is settled first because a String source is encoded with it: "é"
            // becomes 2 bytes under UTF-8 and 1 under ISO-8859-1. A source of any other type, or
            // none at all, leaves the earlier bytes in place.
            if (src instanceof byte[])
                sourceBytes = (byte[]) src;
            else if (src instanceof String)
                sourceBytes = ((String) src).getBytes(Charset.forName(encodingType));
        } finally {
            c.destroy();
        }
    }

    /** The definition without the file's bytes. */
    public IData getIData() {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        IDataUtil.put(c, KEY_NAME, name);
        IDataUtil.put(c, KEY_DESCRIPTOR_NAME, descriptorName);
        IDataUtil.put(c, KEY_PACKAGE_NAME, packageName);
        IDataUtil.put(c, KEY_DESCRIPTION, description);
        IDataUtil.put(c, KEY_COLUMN_NAMES, columnNames);
        // The delimiter and release character are left out while null, whereas name, descriptor,
        // package and description are put unconditionally.
        if (columnDelimiter != null)
            IDataUtil.put(c, KEY_COLUMN_DELIMITER, columnDelimiter);
        if (releaseCharacter != null)
            IDataUtil.put(c, KEY_RELEASE_CHARACTER, releaseCharacter);
        // The encoding is always written, as UTF-8 when none was read.
        IDataUtil.put(c, KEY_ENCODING, encodingType);
        c.destroy();
        return d;
    }
}
