package com.talrero.is.multipart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a decoded multipart body, in the order they came.
 */
public class MultipartParsedContent
{
    private final List<PartContent> parts = new ArrayList<PartContent>();

    public List<PartContent> getParts()
    {
        return parts;
    }

    public void addPart(PartContent part)
    {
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

        public PartContent(String partNameKey, String contentType, boolean fileUpload, byte[] content)
        {
            this.partNameKey = partNameKey;
            this.contentType = contentType;
            this.fileUpload = fileUpload;
            this.content = content;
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
            return content == null ? null : new ByteArrayInputStream(content);
        }

        public String toString()
        {
            return "name=" + partNameKey + ", contentType=" + contentType + ", size=" + (content == null ? 0 : content.length);
        }
    }
}
