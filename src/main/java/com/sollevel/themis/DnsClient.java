/*
 * Sends a DNS query of type ANY through dnsjava and logs the answers. The first call configures
 * dnsjava's default resolver once, limiting retries when it is an ExtendedResolver. Each query
 * then sets its timeout on that same shared default resolver before running a Lookup. The first
 * answer is also appended to the caller's StringBuilder.
 */
package com.sollevel.themis;

import com.sollevel.util.OmLogger;

import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Type;

public class DnsClient {

    /**
     * Read without locking in sendDNSRequest and checked again inside synchronized initResolver,
     * so concurrent first calls configure the resolver only once.
     */
    private boolean initialized = false;

    // Initialization dnsjava resolver configuration
    private synchronized void initResolver() {
        try {
            if (!initialized) {
                Resolver resolver = Lookup.getDefaultResolver();
                // This is an exact class comparison, so a subclass of ExtendedResolver keeps its
                // default retries.
                if (resolver.getClass() == ExtendedResolver.class) {
                    ((ExtendedResolver) resolver).setRetries(1); // Limit retries to one
                }
                // Set even when no ExtendedResolver was found, so configuration is not retried; an
                // exception before this line leaves it false, and the next call tries again.
                this.initialized = true;
            }
        } catch (Exception ex) {
            OmLogger.error("OM.DNSUtil", "initializeDnsParams: exception:", ex.getMessage());
        }

    }

    // Sends an ANY query for the given name and logs the answers; the first answer is appended to logString.
    public Boolean sendDNSRequest(String request, int timeout, StringBuilder logString) {

        Lookup resolver = null;
        Boolean isSuccess = false;

        OmLogger.info("OM.DNSUtil", new Object[] { "Start sendDNSRequest: query=", request });

        try {
            if (!this.initialized) {
                initResolver();
            }
            Name query = Name.fromString(request);
            int type = Type.ANY;
            resolver = new Lookup(query, type);
            resolver.setCache(null);
            Resolver rs = Lookup.getDefaultResolver();
            // setTimeout(0, ms) means zero seconds plus ms milliseconds, applied to the shared
            // default resolver that other Lookups also use. Example: 500 gives 400, while 100 or
            // 60 give a non-positive value, so the full timeout is used.
            int innerDnsTimeout = timeout - 100;
            rs.setTimeout(0, innerDnsTimeout > 0 ? innerDnsTimeout : timeout); // Set timeout for a query
            resolver.run();
            
            Record results[] = resolver.getAnswers();
            if (results != null) {
                for (int i = 0; i < results.length; ++i) {
                    if (i == 0) {
                        // just log one response from the results
                        logString.append(results[i].rdataToString());
                    }
                    OmLogger.info("OM.DNSUtil", new Object[] {"DNS RESPONSE :" + results[i].rdataToString() });
                } // for
            } else {
                OmLogger.info("OM.DNSUtil", new Object[] {"DNS RESPONSE : <empty>, DNS Error:",
                                                          resolver.getErrorString() });
            }
            // True means only that no exception occurred; a query with no answers still returns
            // true.
            isSuccess = true;
        } catch (Exception e) {
            OmLogger.error("OM.DNSUtil", e.getMessage());
        }

        OmLogger.info("OM.DNSUtil", new Object[] { "End sendDNSRequest: query=", request });

        return isSuccess;
    }

}
