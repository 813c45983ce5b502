/*
 * Adapts the HttpRequest bean to the JDK java.net.http client and wraps the status and full body
 * into an HttpResponse. One shared JDK client, built once with a 30-second connect timeout, serves
 * every call. Sending blocks until the whole body is held in memory.
 */
package com.talrero.is.client.registry.http;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

/**
 * Sends an HttpRequest and reads the whole answer.
 */
public final class HttpClient {

    private static final java.net.http.HttpClient CLIENT = java.net.http.HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30)).build();

    private HttpClient() {
    }

    public static HttpResponse sendRequest(HttpRequest request) throws IOException, InterruptedException {
        // A null body string sends an empty body; a non-null string is sent encoded as UTF-8.
        java.net.http.HttpRequest.BodyPublisher body = request.getRequestBodyAsString() == null
                ? java.net.http.HttpRequest.BodyPublishers.noBody()
                : java.net.http.HttpRequest.BodyPublishers.ofString(request.getRequestBodyAsString(), StandardCharsets.UTF_8);
        // The method number indexes this name array, so it must be 0 to 3, matching HttpRequest's
        // constants. The URL must parse as a URI.
        java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(URI.create(request.getRequestUrl()))
                .method(new String[] {"GET", "PUT", "POST", "DELETE"}[request.getHttpMethod()], body);
        if (request.getContentType() != null) {
            b.header("Content-Type", request.getContentType());
        }
        // Basic credentials are sent only when a user name is set, and a null password becomes
        // empty. For example, user u with no password encodes u: as dTo=.
        if (request.getUserName() != null) {
            String credentials = request.getUserName() + ":" + (request.getPassword() == null ? "" : request.getPassword());
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        java.net.http.HttpResponse<byte[]> r = CLIENT.send(b.build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray());
        return new HttpResponse(r.statusCode(), r.body());
    }
}
