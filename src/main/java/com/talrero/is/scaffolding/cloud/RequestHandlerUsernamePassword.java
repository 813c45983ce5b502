/*
 * Cloud request handler that authenticates with HTTP Basic credentials and obtains access tokens
 * for a tenant. Each connection opened by the base class gets an Authorization header built from
 * username:password, Base64-encoded as UTF-8. getCloudAccessToken posts an empty input to the
 * tenant's token endpoint. If no token comes back, it hands the same URL to retryTokenGeneration,
 * which keeps posting at a fixed interval.
 */
package com.talrero.is.scaffolding.cloud;

import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.scaffolding.util.CloudUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.net.HTTPMethod;
import com.wm.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Optional;

public final class RequestHandlerUsernamePassword extends RequestHandlerBase {

	final String username;
	final String password;

	RequestHandlerUsernamePassword(final String cloudUrl, final String username, final String password) {
		super(cloudUrl);
		// Construction fails only when both values are null; a single null value is accepted and
		// is then concatenated into the credentials as the text null.
		if(Optional.ofNullable(username).isEmpty() && Optional.ofNullable(password).isEmpty()) {
			throw new IllegalArgumentException("Neither parameter 'username' nor 'password' can be empty.");
		}

		this.username = username;
		this.password = password;
	}

	@Override
	HttpURLConnection openConnection(final URL url, final HTTPMethod httpMethod) throws IOException {
		final HttpURLConnection connection = super.openConnection(url, httpMethod);
		connection.setRequestProperty("Authorization", "Basic " + Base64.encodeUTF8(this.username + ":" + this.password, false));
		return connection;
	}

	/**
	 * To obtain the cloud access token.
	 *
	 * @return the access token, or null if it could not be obtained
	 */
	public IData getCloudAccessToken(final String tenantId) {
		IData accessToken = null;
		URL url = null;
		final IData input = IDataFactory.create();
		try {
			url = endpointCloudTokenGeneration(tenantId);
			ManifestProcessorLogger.logInfo(109, url);
			accessToken = post(url, input);
		} catch (IOException ioException) {
			ManifestProcessorLogger.logCritical(85, this.cloudUrl, ioException.getMessage());
		} finally {
			// If accessToken is null, let's retry getting a token for a few more times
			if (accessToken == null) {
				accessToken = retryTokenGeneration(url);
			}
		}

		return accessToken;
	}

	private IData retryTokenGeneration(final URL url) {
		// The defaults of 5 retries and 10000 ms are replaced by SAG_IS_TOKEN_MAX_RETRIES and
		// SAG_IS_TOKEN_RETRY_INTERVAL_IN_MILLISECONDS; if only the interval fails to parse, the
		// retry override is kept and the default interval is used.
		int isTokenMaxRetries = 5;
		long isTokenRetryInterval = 10000;
		try {
			final int envisMaxRetries = Integer.parseInt(CloudUtils.getEnvironmentVariable("SAG_IS_TOKEN_MAX_RETRIES", String.valueOf(isTokenMaxRetries)));
			if (envisMaxRetries != isTokenMaxRetries) {
				isTokenMaxRetries = envisMaxRetries;
			}

			final long envisTokenRetryInterval = Long.parseLong(CloudUtils.getEnvironmentVariable("SAG_IS_TOKEN_RETRY_INTERVAL_IN_MILLISECONDS", String.valueOf(isTokenRetryInterval)));
			if (envisTokenRetryInterval != isTokenRetryInterval) {
				isTokenRetryInterval = envisTokenRetryInterval;
			}
		} catch (final NumberFormatException nfe) {
			ManifestProcessorLogger.logInfo(91);
		}
		IData accessToken = null;
		// The bound is inclusive, so the defaults give six attempts, each after a 10000 ms sleep,
		// about 60 s before giving up.
		for (int currentRetryAttempt = 0; currentRetryAttempt <= isTokenMaxRetries; currentRetryAttempt++) {
			try {
				Thread.sleep(isTokenRetryInterval);
				accessToken = post(url, IDataFactory.create());
			} catch (final IOException ioException) {
				ManifestProcessorLogger.logDebug(86, currentRetryAttempt);
			} catch (final InterruptedException interruptedException) {
				ManifestProcessorLogger.logCritical(92, interruptedException.getMessage());
				// Restoring the interrupt flag makes later sleeps throw at once, so the remaining
				// attempts end without posting.
				Thread.currentThread().interrupt();
			}

			if (accessToken != null) {
				return accessToken;
			}
		}

		ManifestProcessorLogger.logCritical(85, this.cloudUrl, ManifestProcessorLogger.getMessage(87, isTokenMaxRetries));
		return null;
	}
}
