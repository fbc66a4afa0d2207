/*
 * Turns webhook notifications into Navajo script runs, with each trigger instance handling the one
 * kind of event chosen by the suffix of its description. activateTrigger registers it with the
 * servlet given at construction, and removeTrigger deregisters it. Each callback first checks the
 * suffix, and most also drop items whose merchantReference starts with "payin:". The item then
 * becomes a Navajo document named for the event and is run through perform with the trigger's
 * tenant and the internal user. Dispute and report events arrive as raw JSON and skip Jackson;
 * failures are logged and the event dropped.
 */
package com.dorritro.payments.adyen.trigger;

import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.document.json.JSONTML;
import com.dexels.navajo.document.json.JSONTMLFactory;
import com.dexels.navajo.scheduler.triggers.BaseTrigger;
import com.dexels.navajo.scheduler.triggers.InternalTrigger;
import com.dexels.navajo.script.api.Access;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorritro.payments.adyen.api.NotificationRequestItemClass;
import com.dorritro.payments.adyen.webhook.AdyenCallBackListener;
import com.dorritro.payments.adyen.webhook.AdyenCallBackServlet;

import java.io.StringReader;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdyenTrigger extends BaseTrigger implements InternalTrigger, AdyenCallBackListener {

    private static final long serialVersionUID = -1522734964660209351L;
    private static final String INTERNAL_USERNAME = "_internal_";
    public final static String TRIGGER_PREFIX = "adyen";
    public final static String TRIGGER_PAYMENT_SUCCEEDED = "payment_succeeded";
    public final static String TRIGGER_PAYMENT_FAILED = "payment_failed";
    public final static String TRIGGER_PAYMENT_AUTHORISATION = "payment_authorisation";
    public final static String TRIGGER_PAYMENT_AUTHORISATION_FAILED = "payment_authorisation_failed";
    public final static String TRIGGER_PAYMENT_REFUNDED = "payment_refunded";
    public final static String TRIGGER_PAYMENT_CANCELED = "payment_canceled";
    public final static String TRIGGER_DISPUTE = "dispute";
    public final static String TRIGGER_REPORT_AVAILABLE = "report_available";

    private static final ObjectMapper objectMapper = new ObjectMapper();
    private final String myDescription;
    private AdyenCallBackServlet callBackServlet;
    private static final Logger logger = LoggerFactory.getLogger(AdyenTrigger.class);

    protected AdyenTrigger(String description, String tenant, AdyenCallBackServlet cbs) {
        super(tenant);
        myDescription = description;
        callBackServlet = cbs;
    }

    @Override
    public String getDescription() {
        // Prefixes the stored description, so "payment_refunded" is reported as
        // "adyen:payment_refunded". The suffix checks in the callbacks use the unprefixed field.
        return "adyen:"+myDescription;
    }

    @Override
    public void activateTrigger() {
        callBackServlet.registerCallBackListener(this);
    }

    @Override
    public boolean isSingleEvent() {
        return false;
    }

    @Override
    public void setSingleEvent(boolean singleEvent) {

    }

    @Override
    public void removeTrigger() {
        callBackServlet.deRegisterCallBackListener(this);
    }

    /**
     * Serializes the item with Jackson, then parses that JSON into a Navajo document named by
     * message. The same document is passed as input and output, so the script writes its results
     * into what it reads.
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
            a.setUsername(INTERNAL_USERNAME);
            this.perform(a);
        } catch (Exception e) {
            // Errors are logged, not rethrown, so a failing conversion or script run does not
            // reach the servlet that called the listener.
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Same flow as createNavajoAccess, but parses the given JSON text as-is, for events delivered
     * only as raw item JSON.
     */
    private void createNavajoAccessFromJson(String tenant, String message, String json) {
        try {
            Access a = new Access();
            JSONTML j2tml = JSONTMLFactory.getInstance();
            Navajo in = j2tml.parse(new StringReader(json), message);
            a.setInDoc(in);
            a.setOutDoc(in);
            a.setTenant(tenant);
            a.setUsername(INTERNAL_USERNAME);
            this.perform(a);
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * True only for a non-null item whose merchantReference begins with the case-sensitive
     * "payin:", e.g. "payin:42". A null item or reference returns false, so such items are not
     * filtered out.
     */
    private boolean isPayinMerchantReference(NotificationRequestItemClass intent) {
        if (intent != null && intent.merchantReference != null && intent.merchantReference.startsWith("payin:")) {
            return true;
        }
        return false;
    }

    @Override
    public void onPaymentSucceeded(NotificationRequestItemClass intent) {
        // Because matching is by suffix, any prefix may come before the event name:
        // "payment_succeeded" and "x:payment_succeeded" both fire here. The payin check runs only
        // after the suffix matches.
        if (!myDescription.endsWith(TRIGGER_PAYMENT_SUCCEEDED) || isPayinMerchantReference(intent)) {
            return;
        }
        createNavajoAccess(getTenant(), "PaymentSucceeded", intent);
    }

    @Override
    public void onRefund(NotificationRequestItemClass refund) {
        if (!myDescription.endsWith(TRIGGER_PAYMENT_REFUNDED) || isPayinMerchantReference(refund)) {
            return;
        }
        createNavajoAccess(getTenant(), "PaymentRefunded", refund);
    }

    @Override
    public void onPaymentFailed(NotificationRequestItemClass intent) {
        if (!myDescription.endsWith(TRIGGER_PAYMENT_FAILED) || isPayinMerchantReference(intent)) {
            return;
        }
        createNavajoAccess(getTenant(), "PaymentFailed", intent);
    }

    @Override
    public void onPaymentAuthorisation(NotificationRequestItemClass intent) {
        if (!myDescription.endsWith(TRIGGER_PAYMENT_AUTHORISATION) || isPayinMerchantReference(intent)) {
            return;
        }
        createNavajoAccess(getTenant(), "PaymentAuthorisation", intent);
    }

    @Override
    public void onPaymentAuthorisationFailed(NotificationRequestItemClass intent) {
        // A description ending in "payment_authorisation_failed" fires only here. Its last
        // fourteen characters are "isation_failed", not "payment_failed", and it does not end with
        // "payment_authorisation", so the failed and authorisation handlers skip it.
        if (!myDescription.endsWith(TRIGGER_PAYMENT_AUTHORISATION_FAILED) || isPayinMerchantReference(intent)) {
            return;
        }
        createNavajoAccess(getTenant(), "PaymentAuthorisationFailed", intent);
    }

    @Override
    public void onDispute(String rawItemJson) {
        // Disputes get no payin check, because the item arrives only as raw JSON with no parsed
        // merchantReference.
        if (!myDescription.endsWith(TRIGGER_DISPUTE)) {
            return;
        }
        createNavajoAccessFromJson(getTenant(), "DisputeEvent", rawItemJson);
    }

    @Override
    public void onReportAvailable(String rawItemJson) {
        // Like disputes, report notifications are forwarded as raw JSON after only the suffix
        // check.
        if (!myDescription.endsWith(TRIGGER_REPORT_AVAILABLE)) {
            return;
        }
        createNavajoAccessFromJson(getTenant(), "ReportAvailable", rawItemJson);
    }

    @Override
    public void onCancellation(NotificationRequestItemClass intent) {
        // Filtered by suffix and payin prefix like the payment callbacks, then run as a
        // "PaymentCanceled" document.
        if (!myDescription.endsWith(TRIGGER_PAYMENT_CANCELED) || isPayinMerchantReference(intent)) {
            return;
        }
        createNavajoAccess(getTenant(), "PaymentCanceled", intent);
    }
}
