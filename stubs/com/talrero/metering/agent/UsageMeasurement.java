// Stands in for the maker's metering agent: measures usage of a product per tenant; the amounts
// go to the agent's log (no agent uploads them here).
package com.talrero.metering.agent;

import com.talrero.metering.agent.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UsageMeasurement {

    private static final Logger LOG = new Logger(UsageMeasurement.class);

    private final String product;
    private final Measure[] measures;

    private UsageMeasurement(String product, Measure[] measures) {
        this.product = product;
        this.measures = measures;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void start(String tenant, String... context) {
        for (Measure m : measures) {
            m.start(tenant, context);
        }
    }

    public void complete(String tenant, String... context) {
        for (Measure m : measures) {
            long amount = m.complete(tenant, context);
            LOG.debug(product + "," + tenant + "," + m.getName() + "," + amount);
        }
    }

    public static class Builder {
        private String product;
        private final List<Measure> measures = new ArrayList<>();

        public Builder forProduct(String product) {
            this.product = product;
            return this;
        }

        public Builder measure(Measure... m) {
            measures.addAll(Arrays.asList(m));
            return this;
        }

        public UsageMeasurement build() throws MeasurementException {
            if (measures.isEmpty()) {
                throw new MeasurementException("no measure given");
            }
            return new UsageMeasurement(product, measures.toArray(new Measure[0]));
        }
    }
}
