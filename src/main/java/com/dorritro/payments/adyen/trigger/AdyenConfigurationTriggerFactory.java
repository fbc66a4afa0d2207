/*
 * Lets the scheduler build configuration-change triggers under the "adyen_configuration" prefix.
 * The set and clear methods inject the trigger-and-task creator and the change servlet. activate
 * and deactivate register and drop this factory with that creator, so it must be set first. Every
 * trigger created shares whichever servlet is set at that moment.
 */
package com.dorritro.payments.adyen.trigger;

import com.dexels.navajo.scheduler.triggers.BaseTrigger;
import com.dexels.navajo.scheduler.triggers.TriggerAndTaskCreator;
import com.dexels.navajo.scheduler.triggers.UserDefinedTriggerFactory;
import com.dexels.navajo.server.enterprise.scheduler.TriggerException;
import com.dorritro.payments.adyen.webhook.AdyenConfigurationChangeServlet;

public class AdyenConfigurationTriggerFactory implements UserDefinedTriggerFactory {
    private TriggerAndTaskCreator triggerAndTaskCreator;
    private AdyenConfigurationChangeServlet configurationChangeServlet;

    public void setTriggerAndTaskCreator(TriggerAndTaskCreator tatc) {
        this.triggerAndTaskCreator = tatc;
    }

    /**
     * The argument is not compared; whatever creator is held is dropped.
     */
    public void clearTriggerAndTaskCreator(TriggerAndTaskCreator tatc) {
        this.triggerAndTaskCreator = null;
    }

    public void setAdyenConfigurationChangeServlet(AdyenConfigurationChangeServlet servlet) {
        this.configurationChangeServlet = servlet;
    }

    /**
     * After this, triggers created later receive a null servlet.
     */
    public void clearAdyenConfigurationChangeServlet(AdyenConfigurationChangeServlet servlet) {
        this.configurationChangeServlet = null;
    }

    public void activate() {
        triggerAndTaskCreator.registerTrigger(AdyenConfigurationTrigger.TRIGGER_PREFIX, this);
    }

    public void deactivate() {
        triggerAndTaskCreator.deregisterTrigger(AdyenConfigurationTrigger.TRIGGER_PREFIX);
    }

    public BaseTrigger createTrigger(String definition, String tenant, String triggerId)
            throws TriggerException {

        // The definition text becomes the new trigger's description.
        return new AdyenConfigurationTrigger(definition, tenant, configurationChangeServlet);
    }

    public String getPrefix() {
        return AdyenConfigurationTrigger.TRIGGER_PREFIX;
    }
}
