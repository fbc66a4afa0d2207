/*
 * Lets the scheduler build Adyen callback triggers under AdyenTrigger.TRIGGER_PREFIX. The set and
 * clear methods inject the trigger-and-task creator and the callback servlet. activate and
 * deactivate register and drop this factory under that prefix, so the creator must already be set.
 * Each created trigger is given the servlet held at creation time.
 */
package com.dorritro.payments.adyen.trigger;

import com.dexels.navajo.scheduler.triggers.BaseTrigger;
import com.dexels.navajo.scheduler.triggers.TriggerAndTaskCreator;
import com.dexels.navajo.scheduler.triggers.UserDefinedTriggerFactory;
import com.dexels.navajo.server.enterprise.scheduler.TriggerException;
import com.dorritro.payments.adyen.webhook.AdyenCallBackServlet;

public class AdyenTriggerFactory implements UserDefinedTriggerFactory {

    private TriggerAndTaskCreator triggerAndTaskCreator;
    private AdyenCallBackServlet callBackServlet;

    public void setTriggerAndTaskCreator(TriggerAndTaskCreator tatc) {
        this.triggerAndTaskCreator = tatc;
    }

    /**
     * Clears the field whatever creator is passed in.
     */
    public void clearTriggerAndTaskCreator(TriggerAndTaskCreator tatc) {
        this.triggerAndTaskCreator = null;
    }

    public void setAdyenCallBackServlet(AdyenCallBackServlet servlet) {
        this.callBackServlet = servlet;
    }

    public void clearAdyenCallBackServlet(AdyenCallBackServlet servlet) {
        this.callBackServlet = null;
    }

    public void activate() {
        triggerAndTaskCreator.registerTrigger(AdyenTrigger.TRIGGER_PREFIX, this);
    }

    public void deactivate() {
        triggerAndTaskCreator.deregisterTrigger(AdyenTrigger.TRIGGER_PREFIX);
    }

    public BaseTrigger createTrigger(String definition, String tenant, String triggerId)
            throws TriggerException {

        // Definition, tenant and current servlet go straight to the trigger.
        return new AdyenTrigger(definition, tenant, callBackServlet);
    }

    public String getPrefix() {
        return AdyenTrigger.TRIGGER_PREFIX;
    }
}
