package com.wm.app.b2b.server;

import com.wm.util.ByteOutputBuffer;
import com.wm.util.JournalLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Gzip compression action class 
 *
 */
public class GzipCompressionAction implements ICompressionAction {
    
    /**
     * The pool is fixed at 2 threads. Each instance creates its own pool.
     */
    static final int MAX_THREADS = 2;

    /** List to maintain the compression tasks submitted to the executor instance */
    List<Future<?>> compressionTasks = new ArrayList<>();
    
    /* Fixed thread pool of size 2 is used for Gzip compression/decompression */
    ExecutorService gzipTCreator = Executors.newFixedThreadPool(MAX_THREADS, new CompressionThreadCreator("gzip"));

    /**
     * Apply gzip decompression on HTTP request
     * @param state Protocol state
     * @throws IOException IOException
     */
    @Override
    public void applyOnRequest(ProtocolState state) throws IOException {
        HTTPRequest request = state.getRequest();
        InputStream is = request.getInputStream().getInStream();
        is = new PushbackInputStream(is);
        is = new GZIPInputStream(is);
        request.getInputStream().setInStream(is);
    }
    
    @Override
    public InputStream compress(InputStream input) throws IOException {

        // Each compress call shuts the pool down when its task ends, so a second compress on the
        // same instance after the first finishes is rejected here.
        if(gzipTCreator.isShutdown()) {
        	// Reject the compression request
        	throw new RejectedExecutionException("The executor used for Gzip compression/decompression has been shutdown.");
        }
        
        // An instance of PipedInputStream is returned to the caller.
        PipedInputStream compressedStream = new PipedInputStream(1048576);

        // A PipedOutputStream instance is instantiated, which is in turn used as the target of the gzip compression.
        // The pipedOutputStream  is connected to the returned compressedStream.
        PipedOutputStream compressedOutput = new PipedOutputStream(compressedStream);

        // The compression runs on the executor and writes into the pipe.
        gzipTCreator.submit(() -> {

            // GZIPOutputStream instance consumes the raw input data piped via the GzipCompressionAction#input
            // and pipes the compressed data over to the GzipCompressionAction#compressedOutput
            try(GZIPOutputStream gzipCompressedStream = new GZIPOutputStream(compressedOutput)) {
                // Copies in 1 MiB chunks. Errors are only logged; the reader then sees the pipe
                // end early or break instead of getting an exception from here.
                IOUtils.copy(input, gzipCompressedStream, 1048576);
                input.close();
                gzipCompressedStream.close();
            } catch (Exception ex) {
                // Ignore the error, makes no sense to throw it across.
                JournalLogger.logError(9998, 1, ex);
            } finally {
                // Shuts down the executor after this single task, which makes the instance usable
                // for only one compression.
                gzipTCreator.shutdown();
            }
        });
        return compressedStream; 
    }
    
    /**
     * Gzip Decompression.
     * Gunzip the input data.
     */
    @Override
    public InputStream decompress(InputStream input) throws IOException {
        // The GZIPInputStream constructor reads the gzip header immediately, so a non-gzip input
        // fails here with an IOException.
        return new GZIPInputStream(input);
    }

    /**
     * Apply gzip compression on HTTP response
     * @param state Protocol state
     * @throws IOException IOException
     */
    @Override
    public void applyOnResponse(ProtocolState state) throws IOException {
        HTTPResponse response = state.getResponse();
        response.getHeader().setField("Content-Encoding", CompressionScheme.GZIP.getName());
        // Retrieves the response bytes from the response object
        byte[] responseBytes =((ByteOutputBuffer)response.getOutputStream()).toByteArray();
        // Retrieves the response output stream from the response object
        OutputStream out = response.getOutputStream();
        // Resets the buffer
        ((ByteOutputBuffer)out).reset();
        // The whole response is buffered and compressed in memory so Content-Length can carry the
        // compressed size, not the original size.
        ByteArrayOutputStream compressedBuffer = new ByteArrayOutputStream();
        // The response is compressed into a buffer so that Content-Length can be updated with the compressed size.
        try(GZIPOutputStream gzipOutputStream = new GZIPOutputStream(compressedBuffer)) {
            gzipOutputStream.write(responseBytes);
        }
        int compressedLength = compressedBuffer.size();
        response.getHeader().setField("Content-Length", Integer.toString(compressedLength));
        out.write(compressedBuffer.toByteArray());
    }

    @Override
    public ExecutorService getGzipTCreator() {
        return gzipTCreator;
    }

    /**
     * @return the compressionTasks
     */
    public List<Future<?>> getCompressionTasks() {
        return compressionTasks;
    }
}
