/*
 * Keeps Adyen resources by name, grouped under an optional instance key, and on activation
 * registers a payin factory with Payin under the Adyen payin type. activate stores this object in
 * a static field that getInstance returns. addAdyenResource reaches the factory through that
 * field, so activate must run before any resource is added. Each added resource's tenant and
 * direct link are pushed into the factory. A null or blank instance setting selects one shared
 * general map; every other instance value gets its own map, created on first use.
 */
package com.dorritro.payments.adyen.resource;

import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.dorritro.payments.adyen.payin.AdyenPayin;
import com.dorritro.payments.adyen.payin.AdyenPayinFactory;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdyenResourceRegistry {
    
    /**
     * Set by activate and cleared by deactivate; getInstance returns null outside that window.
     */
    private static AdyenResourceRegistry instance = null;
    private static final Logger logger = LoggerFactory.getLogger(AdyenResourceRegistry.class);
    
    // Map<instance, Map<name, Resource>>
    private final Map<String, Map<String, AdyenResource>> adyenResourcesByInstance = new HashMap<>();
    /**
     * Holds resources whose instance setting is null or blank.
     */
    private final Map<String, AdyenResource> generalAdyenResources = new HashMap<>();
    
    /**
     * Created in activate and dereferenced through the static instance by addAdyenResource.
     */
    public AdyenPayinFactory payinFactory;

    public AdyenResourceRegistry() {
    }
    
    public void activate() {
        instance = this;
        instance.payinFactory = new AdyenPayinFactory();
        Payin.addPayInType(AdyenPayin.PAYIN_TYPE, instance.payinFactory);
    }
    
    public void deactivate() {
        instance = null;
    }
    
    public static AdyenResourceRegistry getInstance() {
        return instance;
    }
    
    /**
     * Instance and name are read from settings, not from the resource. A duplicate name overwrites
     * the earlier entry after a warning.
     */
    public void addAdyenResource(AdyenResource resource, Map<String, Object> settings) {
        String resourceInstance = (String) settings.get("instance");
        
        // This lookup runs before the name check, so an empty per-instance map can be created even
        // when registration is then skipped.
        Map<String, AdyenResource> adyenResources = getAdyenResourceMap(resourceInstance);
        String name = (String) settings.get("name");
        if (name == null) {
            logger.warn("Can not register Adyen resource: It has no name.");
            return;
        }        
        if (adyenResources.containsKey(name)) {
            logger.warn("Replacing previous Adyen resource definition by name " + name);
        }
        adyenResources.put(name, resource);

        instance.payinFactory.setDirectLinkBase(resource.getTenant(), resource.getDirectLink()); 
    }
    
    /**
     * Resolves the map the same way as addAdyenResource, so removal only looks under the same
     * instance setting. A missing name in settings skips removal.
     */
    public void removeAdyenResource(AdyenResource resource, Map<String, Object> settings) {
        String resourceInstance = (String) settings.get("instance");
        
        Map<String, AdyenResource> adyenResources = getAdyenResourceMap(resourceInstance);
        String name = (String) settings.get("name");
        if (name == null) {
            logger.warn("Can not deregister Adyen resource: It has no name.");
            return;
        }
        adyenResources.remove(resource.getName());
    }
    
    /**
     * An unknown instance gets a fresh empty map, so the result is null rather than an exception,
     * and the lookup leaves that empty map registered.
     */
    public AdyenResource getAdyenResource(String instance, String name) {
    	Map<String, AdyenResource> adyenResources = getAdyenResourceMap(instance);
    	return adyenResources.get(name);
    }
    
    /**
     * Example: "  " trims to empty and returns the general map; "eu" creates a map on the first
     * call and returns that same map afterwards.
     */
    private Map<String, AdyenResource> getAdyenResourceMap(String instance) {
        if (instance == null || instance.trim().isEmpty()) {
            return generalAdyenResources;
        }
        
        if (!adyenResourcesByInstance.containsKey(instance)) {
            adyenResourcesByInstance.put(instance, new HashMap<>());
        }
        return adyenResourcesByInstance.get(instance);
    }
}
