/*
 * Fires this scheduler trigger with JSON configuration-change payloads, each turned into a Navajo
 * request. activateTrigger registers the trigger as a listener on the change servlet given at
 * construction, and removeTrigger deregisters it. Between those calls, each onReceive parses the
 * JSON into a Navajo document and passes it to perform under the stored tenant. Errors are
 * printed, never rethrown.
 */
package com.dorritro.payments.adyen.trigger;

import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.document.json.JSONTML;
import com.dexels.navajo.document.json.JSONTMLFactory;
import com.dexels.navajo.scheduler.triggers.BaseTrigger;
import com.dexels.navajo.script.api.Access;
import com.dorritro.payments.adyen.webhook.AdyenConfigurationChangeCallBackListener;
import com.dorritro.payments.adyen.webhook.AdyenConfigurationChangeServlet;

import java.io.StringReader;

public class AdyenConfigurationTrigger extends BaseTrigger implements AdyenConfigurationChangeCallBackListener {

    private static final long serialVersionUID = 3206246647127557047L;
    public final static String TRIGGER_PREFIX = "adyen_configuration";

    private AdyenConfigurationChangeServlet webhook;
    private String description;
    /**
     * Also handed to the superclass; kept here because onReceive supplies it to each access.
     */
    private String tenant;

    public AdyenConfigurationTrigger(String description, String tenant, AdyenConfigurationChangeServlet wh) {
        super(tenant);
        webhook = wh;
        this.description = description;
        this.tenant = tenant;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void activateTrigger() {
        webhook.registerCallBackListener(this);
    }

    @Override
    public boolean isSingleEvent() {
        // Always false, since setSingleEvent below ignores its argument.
        return false;
    }

    @Override
    public void setSingleEvent(boolean singleEvent) {

    }

    @Override
    public void removeTrigger() {
        webhook.deRegisterCallBackListener(this);
    }

    private void createNavajoAccess(String tenant, String message, String json) {
        try {
            Access access = new Access();
            JSONTML j2tml = JSONTMLFactory.getInstance();
            // Parses the raw JSON with the given message name, for example "AdyenConfiguration"
            // from onReceive.
            Navajo in = j2tml.parse(new StringReader(json), message);
            access.setInDoc(in);
            // The one parsed document serves as both input and output of the access.
            access.setOutDoc(in);
            access.setTenant(tenant);
            access.setUsername("_internal_");
            this.perform(access);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    @Override
    public void onReceive(String json) {
        createNavajoAccess(tenant, "AdyenConfiguration", json);
    }
}
