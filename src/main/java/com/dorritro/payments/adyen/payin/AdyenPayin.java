/*
 * Creates an online payment session for an order and stores the returned session details as this
 * payin's direct link. Shopper and address fields come from a key-value string in the order
 * description. Split settings and chargeback routing come from extraConfig, and the amount is
 * converted to minor units before the adapter call. Any failure is logged and swallowed, which
 * leaves direct_link unchanged.
 */
package com.dorritro.payments.adyen.payin;

import com.dexels.navajo.document.Message;
import com.dexels.navajo.document.NavajoFactory;
import com.dexels.navajo.document.Property;
import com.dexels.navajo.script.api.Access;
import com.dorritro.cashless.adapters.sendukupay.Order;
import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.dorritro.payments.adyen.adapters.AdyenAdapter;
import com.dorritro.payments.adyen.utils.AddressParser;
import com.dorritro.payments.adyen.utils.KeyValueParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdyenPayin extends Payin {

    private static final Logger logger = LoggerFactory.getLogger(AdyenPayin.class);
    public static String PAYIN_TYPE = "ADYEN";
    protected AdyenPayinFactory myPayinFactory;

    /**
     * The superclass receives PAYIN_TYPE as the payin type. The factory is kept only to resolve
     * the per-tenant direct-link base.
     */
    public AdyenPayin(int order_id, int wallet_id, AdyenPayinFactory adyenPayinFactory) {
        super(order_id, wallet_id, PAYIN_TYPE);
        this.myPayinFactory = adyenPayinFactory;
    }

    /**
     * Builds an Access with empty input and output documents, this payin's tenant and an internal
     * user name. It returns null if construction throws, and that null is then passed to
     * adyen.load.
     */
    private Access createNavajoAccess() {
        try {
            Access a = new Access();
            a.setInDoc(NavajoFactory.getInstance().createNavajo());
            a.setOutDoc(NavajoFactory.getInstance().createNavajo());
            a.setTenant(this.tenant);
            a.setUsername("_internal_");
            return a;
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
        return null;
    }

    /**
     * Accepts either an array message, read through its elements, or a plain message, read through
     * its child messages. It returns the account of the first split typed BalanceAccount whose
     * account is non-empty. It returns null when splits is null or no split matches.
     */
    private String findSalesBalanceAccount(Message splits) {
        if (splits == null) {
            return null;
        }
        List<Message> items = splits.isArrayMessage() ? splits.getElements() : splits.getAllMessages();
        for (Message split : items) {
            Property type = split.getProperty("type");
            Property account = split.getProperty("account");
            if (type != null && "BalanceAccount".equals(type.getValue()) && account != null) {
                String value = account.getValue();
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            }
        }
        return null;
    }

    @Override
    public void createDirectLink(Order o) {
        try {
            // Throws before any parsing, and the catch below logs the error, so no link is
            // produced.
            if (o.getMySendukuPayAdapter() == null) {
                throw new RuntimeException("No adapter associated to this order");
            }
            Map<String, String> kvPairs = KeyValueParser.parseKeyValueString(o.description);

            String shopperReference = kvPairs.get("shopperReference");
            String shopperEmail = kvPairs.get("shopperEmail");
            String shopperName = kvPairs.get("shopperName");
            String shopperStatement = kvPairs.get("shopperStatement");
            // Caps the statement at 22 characters; for example, a 30-character text keeps only its
            // first 22.
            shopperStatement = shopperStatement != null && shopperStatement.length() > 22 ? shopperStatement.substring(0, 22) : shopperStatement;
            String shopperPhone = kvPairs.get("shopperPhone");
            String addressLine1 = kvPairs.get("addressLine1");
            String addressCity = kvPairs.get("addressCity");
            String addressZip = kvPairs.get("addressZip");
            String addressState = kvPairs.get("addressState");

            // Street and house number are derived from this line, so the order is rejected when it
            // is missing or empty.
            if ((addressLine1 == null) || (addressLine1.isEmpty())) {
            	throw new Exception("Customer address missing");
            }

            // Only the exact text "true" enables storing. The recurring model is forwarded only
            // when storing is enabled and the model is non-empty; otherwise it stays null.
            boolean storePaymentMethod = (kvPairs.get("storePaymentMethod") != null) && kvPairs.get("storePaymentMethod").equals("true");
            String recurringProcessingModel = null;
            if (storePaymentMethod && kvPairs.get("recurringProcessingModel") != null && (!kvPairs.get("recurringProcessingModel").isEmpty())) {
                recurringProcessingModel = kvPairs.get("recurringProcessingModel");
            }
            String returnUrl = kvPairs.get("returnUrl");

            AdyenAdapter adyen = new AdyenAdapter();
            adyen.load(createNavajoAccess());
            adyen.setResource("adyen");

            // Chargebacks are routed to the sales balance account only when extraConfig contains a
            // matching split.
            if (extraConfig != null) {
                adyen.setSplitPayment(extraConfig);
                String salesAccount = findSalesBalanceAccount(extraConfig);
                if (salesAccount != null) {
                    adyen.setChargebackBehavior("deductFromOneBalanceAccount");
                    adyen.setChargebackTargetAccount(salesAccount);
                    adyen.setChargebackCostAllocationAccount(salesAccount);
                } else {
                    logger.warn("No BalanceAccount split found for payin {}: chargeback liability stays on the platform's liable account", o.uuid);
                }
            }

            String street = AddressParser.parseAddress(addressLine1).streetName;
            String houseNumber = AddressParser.parseAddress(addressLine1).houseNumber;

            String store = kvPairs.get("store");
            String attemptAuthentication = kvPairs.get("attemptAuthentication");

            // Rounds half-up to two decimals and then scales by 100; for example, 12.345 becomes
            // 12.35, which gives 1235 cents.
            BigDecimal bd = new BigDecimal(o.amount).setScale(2, RoundingMode.HALF_UP);
            int cents =(int) bd.multiply(BigDecimal.valueOf(100)).longValueExact();
            if (attemptAuthentication!=null) {
            	adyen.setAttemptAuthentication(attemptAuthentication);
           
            }
            // The merchant reference has the form payin:<tenant>:<uuid>.
            adyen.createOnlineSession(cents, o.currency, "payin:" + o.tenant + ":" + o.uuid, o.countryCode, addressCity, street, addressZip, houseNumber, addressState, "", shopperEmail, shopperName, shopperStatement, shopperPhone, shopperReference, storePaymentMethod, recurringProcessingModel, store, returnUrl);

            String sessionData = adyen.getSessionData();
            String id = adyen.getId();
            // Built by concatenation into a JSON-like text with unquoted keys. It is only reached
            // when the session call did not throw.
            this.direct_link = "{ sessionData : \"" + sessionData + "\", id : \"" + id + "\", tenant : \"" + o.tenant + "\"}";

        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Delegates to the factory passed to the constructor.
     */
    public String getDirectLinkBase(String tenant) {
        return this.myPayinFactory.getDirectLinkBase(tenant);
    }

}
