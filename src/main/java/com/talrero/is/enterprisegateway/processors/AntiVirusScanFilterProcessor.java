/*
 * Sends each parsed part of a request, or the whole request body when there are no parts, to the
 * filter's ICAP server as a RESPMOD exchange. Whenever the server does not answer 204, the refusal
 * goes to EnterpriseGatewayUtil.processError. processFilter picks what to scan and routes any
 * IOException, such as a failed connect or a read timeout, to that same error path with the
 * exception message. scan performs one ICAP exchange per call on its own socket. The processor
 * keeps no state between calls, so one shared instance is used.
 */
package com.talrero.is.enterprisegateway.processors;

import com.talrero.is.enterprisegateway.EnterpriseGatewayUtil;
import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.talrero.is.enterprisegateway.filters.AntiVirusScanFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.talrero.is.multipart.MultipartParsedContent;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.i18n.MessageFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Has the request body (or each part) scanned by the filter's ICAP server (RESPMOD). An
 * answer of 204 means clean; any other answer refuses the request.
 */
public class AntiVirusScanFilterProcessor implements EnterpriseGatewayFilterProcessor
{
    private static final AntiVirusScanFilterProcessor instance = new AntiVirusScanFilterProcessor();

    public static AntiVirusScanFilterProcessor getInstance()
    {
        return instance;
    }

    public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
            HttpHeader internalRequestHeader, List<MultipartParsedContent.PartContent> partContents) throws EnterpriseGatewayException
    {
        AntiVirusScanFilter avFilter = (AntiVirusScanFilter) filter;
        try
        {
            if (partContents != null)
            {
                // Each part gets its own ICAP exchange, in part order; whether a refused part
                // stops the loop depends on processError.
                for (MultipartParsedContent.PartContent part : partContents)
                    scan(avFilter, part.getPartContent(), alertConfig);
            }
            else
            {
                // Without parsed parts the whole body is scanned once, read from a cloned stream
                // of the request input.
                scan(avFilter, httpState.getInStream().getClonedStream(-1L), alertConfig);
            }
        }
        catch (IOException e)
        {
            EnterpriseGatewayUtil.processError(filter, e.getMessage(), alertConfig);
        }
    }

    private void scan(AntiVirusScanFilter filter, InputStream content, EnterpriseGatewayAlert alertConfig) throws IOException, EnterpriseGatewayException
    {
        // A missing stream is not sent and raises no error.
        if (content == null)
            return;
        // The whole content is buffered because its length must go into the chunk-size line before
        // the bytes are written.
        byte[] body = content.readAllBytes();
        String resHdr = "HTTP/1.1 200 OK\r\n\r\n";
        try (Socket socket = new Socket(filter.getIcapHost(), filter.getIcapPort()))
        {
            // Config.timeout() is taken as seconds; a read that waits longer throws
            // SocketTimeoutException, an IOException that processFilter reports through
            // processError.
            socket.setSoTimeout(Config.timeout() * 1000);
            OutputStream out = socket.getOutputStream();
            // The content travels as the body of a made-up "HTTP/1.1 200 OK" response. res-body is
            // the 19-character length of that header block, and the content is one chunk whose
            // size is written in hex, so 300 bytes give the line "12c".
            String request = "RESPMOD icap://" + filter.getIcapHost() + ":" + filter.getIcapPort() + "/" + filter.getIcapService()
                    + " ICAP/1.0\r\nHost: " + filter.getIcapHost() + "\r\nAllow: 204\r\nEncapsulated: res-hdr=0, res-body="
                    + resHdr.length() + "\r\n\r\n" + resHdr + Integer.toHexString(body.length) + "\r\n";
            // ISO-8859-1 writes one byte per character, so the offsets in the header match the
            // bytes sent.
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            // Ends the single chunk and adds the zero-size chunk that closes the encapsulated
            // body.
            out.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // Only the status line is read; the rest of the answer is ignored.
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
            // "ICAP/1.0 204 No Content" passes; any other status, such as "ICAP/1.0 200 OK", or a
            // connection closed before a line (null) is treated as a refusal.
            if (status == null || !status.matches("ICAP/\\d\\.\\d 204.*"))
            {
                String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.41"),
                        new Object[] { filter.getIcapEngineName(), status });
                EnterpriseGatewayUtil.processError(filter, failureMessage, alertConfig);
            }
        }
    }
}
