/*
 * Accepts Adyen terminal event HTTP requests asynchronously. Each request's body is read up to a
 * size limit on a single worker thread and parsed from JSON into an AdyenTerminalResponse. The
 * result is passed to each registered listener. activate must run before service, since it creates
 * the executor and sets the timeout; deactivate shuts the pool down. The listener set is
 * concurrent, so listeners can be registered or removed while events are being dispatched.
 */
package com.dorritro.payments.adyen.terminalevents;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorritro.payments.adyen.api.AdyenTerminalResponse;
import com.dorritro.payments.adyen.utils.LogSanitizer;
import com.dorritro.payments.adyen.webhook.Utils;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdyenTerminalEventServlet extends HttpServlet {
    
    private static final long serialVersionUID = -7048806555538015104L;
    private static final Logger logger = LoggerFactory.getLogger(AdyenTerminalEventServlet.class);
    /**
     * Milliseconds; used as the async timeout when the environment variable is unset or not a
     * valid long.
     */
    private static final long DEFAULT_TIMEOUT = 10000;
    
    private final ObjectMapper om = new ObjectMapper();
    /**
     * A concurrent key set, so the loop in processTerminalEvent tolerates adds and removes from
     * other threads.
     */
    private Set<AdyenTerminalEventListener> callbackListeners = ConcurrentHashMap.newKeySet();
    private ExecutorService executor;
    private long timeout;
    /**
     * Limit passed to Utils.readLimitedPayload; replaced by the max_payload property when activate
     * receives one.
     */
    private int maxPayload = 100000;
    
    public AdyenTerminalEventServlet() {
        super();
    }
    
    public void activate(Map<String, String> properties) {
        logger.info("Activated AdyenTerminalEventServlet: {}", properties);
                
        this.timeout = getTimeout();
        // One worker thread means events are handled one at a time in submission order. A slow
        // listener therefore delays queued requests, which keep counting toward their async
        // timeout while they wait.
        this.executor = Executors.newFixedThreadPool(1);
        if (properties != null && properties.get("max_payload") != null) {
            this.maxPayload = Integer.parseInt(properties.get("max_payload"));
        }
    }
    
    public void deactivate() {
        if (this.executor != null) {
            this.executor.shutdown();
        }
    }
    
    /**
     * Example: a value of "5000" gives 5000; an unset value or "abc" gives 10000.
     */
    private long getTimeout() {
        final String envValue = System.getenv("ADYEN_TERMINAL_EVENT_TIMEOUT");
        if (envValue == null) {
            return DEFAULT_TIMEOUT;
        }
        
        try {
            return Long.parseLong(envValue);
        } catch (NumberFormatException e) {
            return DEFAULT_TIMEOUT;
        }
    }
    
    /**
     * Returns as soon as the task is submitted, freeing the container thread. The response ends
     * when the worker calls context.complete.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        
        // Start async processing
        AsyncContext context = request.startAsync();
        // If the worker has not completed the context within this many milliseconds, the
        // container's async timeout handling applies.
        context.setTimeout(this.timeout);
        
        this.executor.submit(() -> {
            try {
                // Status 200 is set only if parsing and every listener returned without throwing.
                processTerminalEvent(request);
                ((HttpServletResponse) context.getResponse()).setStatus(HttpServletResponse.SC_OK);
            } catch (Exception e) {
                logger.error("Error processing terminal event: {}", e.getMessage(), e);
                ((HttpServletResponse) context.getResponse()).setStatus(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } finally {
                // Runs in finally so the async request ends on both the success and the failure
                // path.
                context.complete();
            }
        });
    }
    
    private void processTerminalEvent(HttpServletRequest request) throws IOException {
        // Read on the worker thread; startAsync keeps the request open after service returns.
        String payload = Utils.readLimitedPayload(request, maxPayload, logger);
        String sanitized = LogSanitizer.sanitizeForLog(payload);
        logger.info("Received Adyen terminal event: {}", sanitized);
        
        // Parses the raw payload; the sanitized copy is only for logging.
        AdyenTerminalResponse terminalResponse = om.readValue(payload, AdyenTerminalResponse.class);
        // A listener that throws stops the remaining listeners for this event and turns the
        // response into a 500.
        for (AdyenTerminalEventListener l : this.callbackListeners) {
        	l.onMessage(terminalResponse);
        }
    }
    
    /**
     * Set semantics: registering the same listener twice keeps a single entry.
     */
    public void registerCallBackListener(AdyenTerminalEventListener cbl) {
    	this.callbackListeners.add(cbl);
    }
    
    public void deRegisterCallBackListener(AdyenTerminalEventListener cbl) {
    	this.callbackListeners.remove(cbl);
    } 
}
