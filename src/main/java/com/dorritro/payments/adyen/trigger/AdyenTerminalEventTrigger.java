/*
 * Forwards terminal events from the servlet given at construction into Navajo script runs.
 * activateTrigger registers this listener, and removeTrigger deregisters it. In between, each
 * AdyenTerminalResponse passed to onMessage becomes a "TerminalEvent" Navajo document and is run
 * through perform under the trigger's tenant and the internal user.
 */
package com.dorritro.payments.adyen.trigger;

import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.document.json.JSONTML;
import com.dexels.navajo.document.json.JSONTMLFactory;
import com.dexels.navajo.scheduler.triggers.BaseTrigger;
import com.dexels.navajo.script.api.Access;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorritro.payments.adyen.api.AdyenTerminalResponse;
import com.dorritro.payments.adyen.terminalevents.AdyenTerminalEventListener;
import com.dorritro.payments.adyen.terminalevents.AdyenTerminalEventServlet;

import java.io.StringReader;
import java.io.StringWriter;

public class AdyenTerminalEventTrigger extends BaseTrigger implements AdyenTerminalEventListener {

    public static final String TRIGGER_NAME = "adyen_terminal";

    private static final long serialVersionUID = 2217598248691844487L;

    private final String myDescription;
    /**
     * Must be non-null before activateTrigger or removeTrigger is called, since both call it.
     */
    private AdyenTerminalEventServlet callBackServlet;

    /**
     * One mapper is shared by every instance.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    protected AdyenTerminalEventTrigger(String description, String tenant, AdyenTerminalEventServlet cbs) {
        super(tenant);
        myDescription = description;
        callBackServlet = cbs;
        System.err.println("CREATED AdyenTerminalEventTrigger");
    }

    @Override
    public String getDescription() {
        return myDescription;
    }

    @Override
    public void activateTrigger() {
        callBackServlet.registerCallBackListener(this);
        System.err.println("ACTIVATED AdyenTerminalEventTrigger");
    }

    @Override
    public boolean isSingleEvent() {
        return false;
    }

    @Override
    public void setSingleEvent(boolean singleEvent) {

    }

    /**
     * Serializes the event with Jackson, then parses that JSON into a Navajo document named by
     * message. The same document is passed as both input and output, so the script writes into the
     * document it reads.
     */
    private void createNavajoAccess(String tenant, String message, Object event) {
        try {
            Access a = new Access();
            StringWriter sw = new StringWriter();
            objectMapper.writeValue(sw, event);
            JSONTML j2tml = JSONTMLFactory.getInstance();
            Navajo in = j2tml.parse(new StringReader(sw.toString()), message);
            a.setInDoc(in);
            a.setOutDoc(in);
            a.setTenant(tenant);
            a.setUsername("_internal_");
            this.perform(a);
        } catch (Exception e) {
            // Any failure, from serializing, parsing or perform, is rethrown unchecked to the
            // caller of onMessage.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onMessage(AdyenTerminalResponse message) {
        createNavajoAccess(getTenant(), "TerminalEvent", message);
    }

    @Override
    public void removeTrigger() {
        callBackServlet.deRegisterCallBackListener(this);
    }

}
