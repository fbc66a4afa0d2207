/*
 * Copies payment connection settings from a string-keyed map into fields when activate runs, then
 * serves them through getters. Before activate, every getter returns null. Only the terminal URL
 * can be replaced afterwards.
 */
package com.dorritro.payments.adyen.resource;

import java.util.Map;

public class AdyenResource {

    /**
     * These are the map keys that activate reads. The tenant and name values use the literal keys
     * "instance" and "name" instead.
     */
    private static final String MERCHANT_ID = "merchant_id";
    private static final String API_KEY = "api_key";
    private static final String DIRECT_LINK = "direct_link";
    private static final String TERMINAL_URL = "terminal_url";
    private static final String CHECKOUT_URL = "checkout_url";
    private String merchantId;
    private String apiKey;
    private String tenant;
    private String name;
    private String directLink;
    private String terminalUrl;
    private String checkoutUrl;
    
    /**
     * A missing key sets its field to null, overwriting any earlier value. A non-String value
     * throws ClassCastException.
     */
    public void activate(Map<String, Object> settings) {
        this.merchantId = (String) settings.get(MERCHANT_ID);
        this.apiKey = (String) settings.get(API_KEY);
        this.directLink = (String) settings.get(DIRECT_LINK);
        this.terminalUrl = (String) settings.get(TERMINAL_URL);
        this.checkoutUrl = (String) settings.get(CHECKOUT_URL);
        this.tenant = (String) settings.get("instance");
        this.name = (String) settings.get("name");
    }
    
    /**
     * Nothing is cleared here, so the getters keep returning the last activated values.
     */
    public void deactivate() {
        
    }
    
    public String getDirectLink() {
        return directLink;
    }

    public String getTenant() {
        return tenant;
    }

    public String getName() {
        return name;
    }

    public String getMerchantId() {
    	return merchantId;
    }

    public String getApiKey() {
    	return apiKey;
    }

    public String getTerminalUrl() {
    	return terminalUrl;
    }

    /**
     * This value holds only until the next activate call overwrites it.
     */
    public void setTerminalUrl(String terminalUrl) {
        this.terminalUrl = terminalUrl;
    }

    public String getCheckoutUrl() {
        return checkoutUrl;
    }
}
