/*
 * Reads a JSON stream token by token, runs every configured limit check on each token, and stops
 * at the first failure. The protectors are built afresh on every call, because some of them keep
 * counts across tokens; a fresh set starts from zero for each payload.
 */
package com.talrero.is.enterprisegateway.processors.threatprotection.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants.JSONThreatLimit;
import com.talrero.is.enterprisegateway.processors.threatprotection.ThreatProtectionConfig;
import com.talrero.is.enterprisegateway.processors.threatprotection.ThreatProtector;
import com.talrero.is.enterprisegateway.processors.threatprotection.exception.ThreatDetectedRuntimeException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Streams a JSON payload through the configured limits of a filter.
 */
public class JSONThreatProtectionFilterProcessorInternal
{
    private static final JsonFactory FACTORY = new JsonFactory();

    private final ThreatProtectionConfig<JSONThreatLimit> config;

    public JSONThreatProtectionFilterProcessorInternal(ThreatProtectionConfig<JSONThreatLimit> config)
    {
        this.config = config;
    }

    /** Throws ThreatDetectedRuntimeException at the first broken limit or unreadable JSON. */
    public void process(InputStream in)
    {
        List<ThreatProtector<JsonParser>> protectors = new ArrayList<ThreatProtector<JsonParser>>();
        for (Map.Entry<JSONThreatLimit, Integer> e : config.getLimits().entrySet())
            protectors.add(e.getKey().creator.apply(e.getValue()));
        try (JsonParser parser = FACTORY.createParser(in))
        {
            // The stream is read to its end even with no limits configured, so malformed JSON is
            // still refused.
            while (parser.nextToken() != null)
            {
                for (ThreatProtector<JsonParser> protector : protectors)
                    protector.inspect(parser);
            }
        }
        catch (ThreatDetectedRuntimeException e)
        {
            // Rethrown unchanged so the limit's own message is kept.
            throw e;
        }
        catch (Exception e)
        {
            // Parse errors, I/O errors and any other failure are reported as threats with their
            // own message, so the caller handles only one exception type.
            throw new ThreatDetectedRuntimeException(e.getMessage());
        }
    }
}
