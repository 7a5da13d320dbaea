/*
 * Builds a multipart/form-data request body from parts added in order by addPart, where
 * getContentType gives the header value that names the boundary and getContent turns the parts
 * into one stream. Each part is a boundary line, its headers and its value; File values are
 * streamed from their files, any other value is written as text. A closing boundary ends the body.
 * The header and the body must come from the same instance, since each instance has its own
 * boundary.
 */
package com.sollevel.http2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A multipart/form-data body: text parts and file parts separated by a random boundary.
 */
public class Multipart
{
    /**
     * A new UUID per instance with its hyphens removed, so every body gets its own boundary
     * string.
     */
    private final String boundary = "----OMBoundary" + UUID.randomUUID().toString().replace("-", "");
    /**
     * Each entry is {name, value}; list order is the order of the parts in the body.
     */
    private final List<Object[]> parts = new ArrayList<Object[]>();

    void addPart(String name, Object value)
    {
        parts.add(new Object[] { name, value });
    }

    public String getContentType()
    {
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * @return the whole body; file parts are read from their files as the stream is read
     * @throws IOException when a file part cannot be opened
     */
    public InputStream getContent() throws IOException
    {
        List<InputStream> streams = new ArrayList<InputStream>();
        for (Object[] part : parts)
        {
            String name = (String) part[0];
            Object value = part[1];
            StringBuilder head = new StringBuilder();
            head.append("--").append(boundary).append("\r\n");
            // A File part carries its file name and a generic binary type; the file is opened here
            // but read only when the stream reaches it.
            if (value instanceof File)
            {
                File file = (File) value;
                head.append("Content-Disposition: form-data; name=\"").append(name)
                        .append("\"; filename=\"").append(file.getName()).append("\"\r\n")
                        .append("Content-Type: application/octet-stream\r\n\r\n");
                streams.add(text(head.toString()));
                try
                {
                    streams.add(new FileInputStream(file));
                }
                catch (IOException e)
                {
                    // When a file cannot be opened, every stream opened so far, earlier files
                    // included, is closed before the error is rethrown.
                    for (InputStream opened : streams)
                    {
                        try
                        {
                            opened.close();
                        }
                        catch (IOException ignored)
                        {
                        }
                    }
                    throw e;
                }
                // The CRLF ends the file content so the next boundary starts on its own line.
                streams.add(text("\r\n"));
            }
            else
            {
                // A null value becomes an empty text part; any other non-File value is written
                // through String.valueOf.
                head.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
                        .append(value == null ? "" : String.valueOf(value)).append("\r\n");
                streams.add(text(head.toString()));
            }
        }
        // The closing delimiter is the boundary followed by "--".
        streams.add(text("--" + boundary + "--\r\n"));
        return new SequenceInputStream(Collections.enumeration(streams));
    }

    private static InputStream text(String s)
    {
        // Encoded as UTF-8, so non-ASCII names and values take several bytes each.
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
