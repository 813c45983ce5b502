/*
 * Carries the outcome of a health check as a status plus an ordered map of details, built through
 * the nested Builder. The static up, down and unknown methods only preset the status.
 * withException marks a check as down and records the error text.
 */
package com.wm.health;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The result of a health check: its status and the details it gathered.
 */
public final class ISHealth {
	private final ISHealthStatus status;
	private final Map<String, Object> details;

	private ISHealth(Builder builder) {
		this.status = builder.status;
		// The map is the builder's own instance, so details added to the builder after build()
		// also show in this result.
		this.details = builder.details;
	}

	public ISHealthStatus getHealthStatus() {
		return status;
	}

	public Map<String, Object> getHealthDetails() {
		return details;
	}

	/** A builder whose status is not known yet. */
	public static Builder unknown() {
		return new Builder().status(ISHealthStatus.UNKNOWN);
	}

	public static Builder up() {
		return new Builder().status(ISHealthStatus.UP);
	}

	public static Builder down() {
		return new Builder().status(ISHealthStatus.DOWN);
	}

	/** Collects the status and details of a check. */
	public static final class Builder {
		private ISHealthStatus status = ISHealthStatus.UNKNOWN;
		/**
		 * LinkedHashMap keeps details in insertion order; a repeated key replaces its value but
		 * keeps the key's original position.
		 */
		private final Map<String, Object> details = new LinkedHashMap<String, Object>();

		public Builder status(ISHealthStatus status) {
			this.status = status;
			return this;
		}

		public Builder up() {
			return status(ISHealthStatus.UP);
		}

		public Builder down() {
			return status(ISHealthStatus.DOWN);
		}

		public Builder withDetail(String key, Object value) {
			details.put(key, value);
			return this;
		}

		/** A failed check: down, with the error as a detail. */
		public Builder withException(Throwable ex) {
			// An exception with no message gives text such as "java.io.IOException: null".
			return down().withDetail("error", ex.getClass().getName() + ": " + ex.getMessage());
		}

		public ISHealth build() {
			return new ISHealth(this);
		}
	}
}
