/*
 * Supplies the texts of the enterprise gateway's messages as a table of key and text. Every key is
 * the facility number, a dot and the message number. The {n} markers in a text mark argument
 * positions.
 */
package com.talrero.is.enterprisegateway.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the enterprise gateway (facility 149): the failure texts of its filters and its
 * log entries.
 */
public class EnterpriseGatewayMsgBundle extends B2BListResourceBundle
{
    public String getProdComponent()
    {
        return "S";
    }

    public int getFacility()
    {
        // Every key in the table below starts with this number.
        return 149;
    }

    public Object[][] getContents()
    {
        // Returns the static table itself, not a copy.
        return contents;
    }

    /**
     * Each row is {key, text}. Keys are matched as exact strings, so "149.1" and "149.10" are
     * different entries, and the numbers have gaps. In 149.25 the markers appear in the order {1},
     * {2}, {0}, so arguments go by position, not by reading order. 149.21 to 149.24 are bare
     * phrases without markers, and 149.9999 prints its single argument as it is.
     */
    static final Object[][] contents = {
        { "149.1", "The request is larger than the maximum message size of {0} MB." },
        { "149.3", "Processing enterprise gateway rule {0}." },
        { "149.4", "Processing enterprise gateway filter {0}." },
        { "149.5", "Enterprise gateway rule {0}: filter {1} failed: {2}" },
        { "149.6", "Enterprise gateway rule {0} has no enabled filter." },
        { "149.7", "Denial of service limit reached: {0}" },
        { "149.8", "IP address {0} is no longer blocked." },
        { "149.9", "IP address {0} is blocked for {1} minutes." },
        { "149.11", "Client {0} has more than {1} requests in progress." },
        { "149.12", "Clearing the request counts of the denial of service filter." },
        { "149.14", "Client {0} sent more than {1} requests in {2} seconds." },
        { "149.16", "The request carries no OAuth access token." },
        { "149.19", "The request has no {0} header." },
        { "149.20", "Application version {0} is {1} version {2} of application {3} on device type {4}." },
        { "149.21", "equal to" },
        { "149.22", "less than" },
        { "149.23", "greater than" },
        { "149.24", "not equal to" },
        { "149.25", "The request {1} holds {2}, which is not allowed by the {0} SQL injection check." },
        { "149.26", "The XML content holds {0}, which is not allowed by the SQL injection check of request {1}." },
        { "149.34", "{0} is not a valid service name." },
        { "149.35", "Service {0} does not exist." },
        { "149.36", "Service {0} does not use the specification {1}." },
        { "149.37", "User {0} does not exist, is disabled or may not run service {1}." },
        { "149.40", "The content breaks the limit {0} of {1}: found {2}." },
        { "149.41", "The virus scanner {0} refused the content: {1}" },
        { "149.506", "IP address {0} is denied." },
        { "149.9999", "{0}" },
    };
}
