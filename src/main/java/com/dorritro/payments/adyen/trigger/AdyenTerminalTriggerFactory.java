/*
 * Lets the scheduler build terminal-event triggers under the name held in
 * AdyenTerminalEventTrigger.TRIGGER_NAME. The set and clear methods inject the trigger-and-task
 * creator and the terminal-event servlet. activate and deactivate register and drop this factory
 * under that name, so the creator must be set first. Each call to createTrigger logs its arguments
 * to standard error and returns a trigger bound to the current servlet.
 */
package com.dorritro.payments.adyen.trigger;

import com.dexels.navajo.scheduler.triggers.BaseTrigger;
import com.dexels.navajo.scheduler.triggers.TriggerAndTaskCreator;
import com.dexels.navajo.scheduler.triggers.UserDefinedTriggerFactory;
import com.dexels.navajo.server.enterprise.scheduler.TriggerException;
import com.dorritro.payments.adyen.terminalevents.AdyenTerminalEventServlet;

public class AdyenTerminalTriggerFactory implements UserDefinedTriggerFactory {

    private TriggerAndTaskCreator triggerAndTaskCreator;
    private AdyenTerminalEventServlet callBackServlet;

    public void setTriggerAndTaskCreator(TriggerAndTaskCreator tatc) {
        this.triggerAndTaskCreator = tatc;
    }

    /**
     * Drops the held creator regardless of which one is passed.
     */
    public void clearTriggerAndTaskCreator(TriggerAndTaskCreator tatc) {
        this.triggerAndTaskCreator = null;
    }

    public void setAdyenCallBackServlet(AdyenTerminalEventServlet servlet) {
        this.callBackServlet = servlet;
    }

    /**
     * Triggers created after this receive a null servlet.
     */
    public void clearAdyenCallBackServlet(AdyenTerminalEventServlet servlet) {
        this.callBackServlet = null;
    }

    public void activate() {
        triggerAndTaskCreator.registerTrigger(AdyenTerminalEventTrigger.TRIGGER_NAME, this);
    }

    public void deactivate() {
        triggerAndTaskCreator.deregisterTrigger(AdyenTerminalEventTrigger.TRIGGER_NAME);
    }

    @Override
    public BaseTrigger createTrigger(String definition, String tenant, String triggerId)
            throws TriggerException {
        // Logs, for example, "definition/tenant/id" joined by slashes.
        System.err.println("In AdyenTerminalTriggerFactory.createTrigger: " + definition + "/" + tenant + "/"
                + triggerId);

        return new AdyenTerminalEventTrigger(definition, tenant, callBackServlet);
    }

    @Override
    public String getPrefix() {
        // Same name used at registration, so lookups by prefix find this factory.
        return AdyenTerminalEventTrigger.TRIGGER_NAME;
    }
}
