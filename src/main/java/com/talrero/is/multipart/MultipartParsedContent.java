/*
 * Holds a decoded multipart body as an ordered list of parts, each with its name, content type,
 * upload flag, bytes, headers and file name.
 */
package com.talrero.is.multipart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parts of a decoded multipart body, in the order they came.
 */
public class MultipartParsedContent
{
    private final List<PartContent> parts = new ArrayList<PartContent>();

    public List<PartContent> getParts()
    {
        // The live list is returned, so changes made through it alter this content.
        return parts;
    }

    public void addPart(PartContent part)
    {
        // Parts are appended in call order; nulls and duplicates are not rejected.
        parts.add(part);
    }

    /**
     * One part: its name (from Content-Disposition), content type, whether it is a file upload,
     * and its bytes.
     */
    public static class PartContent
    {
        private final String partNameKey;
        private final String contentType;
        private final boolean fileUpload;
        private final byte[] content;
        private final Map<String, String> headers;
        private final String fileName;

        public PartContent(String partNameKey, String contentType, boolean fileUpload, byte[] content)
        {
            // Parts built this way have an empty, modifiable header map and no file name.
            this(partNameKey, contentType, fileUpload, content, new LinkedHashMap<String, String>(), null);
        }

        /** A part with its MIME headers and, for a file upload, the file name it was sent with. */
        public PartContent(String partNameKey, String contentType, boolean fileUpload, byte[] content,
                Map<String, String> headers, String fileName)
        {
            this.partNameKey = partNameKey;
            this.contentType = contentType;
            this.fileUpload = fileUpload;
            // The array and the header map are stored as given, so later changes by the caller
            // show through.
            this.content = content;
            this.headers = headers;
            this.fileName = fileName;
        }

        public Map<String, String> getHeaders()
        {
            return headers;
        }

        public String getFileName()
        {
            return fileName;
        }

        public String getPartNameKey()
        {
            return partNameKey;
        }

        public String getContentType()
        {
            return contentType;
        }

        public boolean isFileUpload()
        {
            return fileUpload;
        }

        /** A new stream over the part's bytes on every call. */
        public InputStream getPartContent()
        {
            // Each stream starts at the first byte and is independent of the others; a part
            // without content gives null, not an empty stream.
            return content == null ? null : new ByteArrayInputStream(content);
        }

        public String toString()
        {
            // A part without content reports size 0.
            return "name=" + partNameKey + ", contentType=" + contentType + ", size=" + (content == null ? 0 : content.length);
        }
    }
}
