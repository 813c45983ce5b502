/*
 * Builds one checker per configured XML limit, then pulls the payload through a StAX reader event
 * by event and passes every event to every checker in turn. Some checkers keep counters from one
 * event to the next, so they need one document's events in order; the list of checkers is built
 * again on each call. Either a broken limit or a parse error ends the scan with
 * ThreatDetectedRuntimeException.
 */
package com.talrero.is.enterprisegateway.processors.threatprotection.xml;

import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants.XMLThreatLimit;
import com.talrero.is.enterprisegateway.processors.threatprotection.ThreatProtectionConfig;
import com.talrero.is.enterprisegateway.processors.threatprotection.ThreatProtector;
import com.talrero.is.enterprisegateway.processors.threatprotection.exception.ThreatDetectedRuntimeException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * Streams an XML payload through the configured limits of a filter; DTDs and external
 * entities are not read.
 */
public class XMLThreatProtectionFilterProcessorInternal
{
    private final ThreatProtectionConfig<XMLThreatLimit> config;

    public XMLThreatProtectionFilterProcessorInternal(ThreatProtectionConfig<XMLThreatLimit> config)
    {
        this.config = config;
    }

    /** Throws ThreatDetectedRuntimeException at the first broken limit or unreadable XML. */
    public void process(InputStream in)
    {
        // There is one checker per entry in the config. With no limits the payload is still parsed
        // to its end, so malformed XML still fails.
        List<ThreatProtector<XMLStreamReader>> protectors = new ArrayList<ThreatProtector<XMLStreamReader>>();
        for (Map.Entry<XMLThreatLimit, Integer> e : config.getLimits().entrySet())
            protectors.add(e.getKey().creator.apply(e.getValue()));
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLStreamReader reader = null;
        try
        {
            reader = factory.createXMLStreamReader(in);
            while (reader.hasNext())
            {
                // next() is called before any checker runs, so the reader's initial START_DOCUMENT
                // state is never inspected.
                reader.next();
                for (ThreatProtector<XMLStreamReader> protector : protectors)
                    protector.inspect(reader);
            }
        }
        catch (ThreatDetectedRuntimeException e)
        {
            // This rethrows the exception unchanged. Without this catch, the general catch below
            // would wrap it in a new exception that keeps only its message.
            throw e;
        }
        catch (Exception e)
        {
            throw new ThreatDetectedRuntimeException(e.getMessage());
        }
        finally
        {
            // XMLStreamReader.close does not close the underlying InputStream, which stays with
            // the caller. A failure while closing is dropped so that it cannot replace an
            // exception already on its way out.
            try { if (reader != null) reader.close(); } catch (Exception e) { }
        }
    }
}
