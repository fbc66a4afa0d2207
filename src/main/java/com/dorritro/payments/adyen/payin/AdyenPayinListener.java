/*
 * Turns payment notifications delivered by the callback servlet into ledger updates for payin
 * orders. Once the ledger and servlet are set, activate registers this listener and deactivate
 * removes it. The success, authorisation, failure, authorisation-failure and cancellation
 * callbacks all go through processNotification. That method checks the merchant reference, order
 * status and amount, copies payment details onto the order's payin, then confirms or fails it.
 * Refunds are only logged.
 */
package com.dorritro.payments.adyen.payin;

import com.dorritro.cashless.adapters.sendukupay.Order;
import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.dorritro.cashless.tinyledger.LedgerStoreException;
import com.dorritro.cashless.tinyledger.TinyLedgerException;
import com.dorritro.cashless.tinyledger.TinyLedgerImplementation;
import com.dorritro.payments.adyen.api.NotificationRequestItemClass;
import com.dorritro.payments.adyen.webhook.AdyenCallBackListener;
import com.dorritro.payments.adyen.webhook.AdyenCallBackServlet;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdyenPayinListener implements AdyenCallBackListener {

    private TinyLedgerImplementation tinyLedger;
    private AdyenCallBackServlet callBackServlet;

    /**
     * A merchant reference must carry this prefix for processNotification to handle it; references
     * without it are ignored.
     */
    public static final String PAYIN_MERCHANT_REFERENCE = "payin:";

    private static final Logger logger = LoggerFactory.getLogger(AdyenPayinListener.class);

    /**
     * The servlet must be set first, otherwise this call fails on a null field.
     */
    public void activate() {
        this.callBackServlet.registerCallBackListener(this);
    }

    public void deactivate() {
        this.callBackServlet.deRegisterCallBackListener(this);
    }

    public void setTinyLedgerImplementation(TinyLedgerImplementation tl) {
        this.tinyLedger = tl;
    }

    /**
     * Clears the ledger whatever instance is passed, so later notifications throw
     * IllegalStateException.
     */
    public void clearTinyLedgerImplementation(TinyLedgerImplementation tl) {
        this.tinyLedger = null;
    }

    public void setAdyenCallBackServlet(AdyenCallBackServlet servlet) {
        this.callBackServlet = servlet;
    }

    public void clearAdyenCallBackServlet(AdyenCallBackServlet servlet) {
        this.callBackServlet = null;
    }

    /**
     * Returns quietly only for references without the payin prefix. It throws for a missing
     * ledger, an unknown order, a wrong status, an amount mismatch, a missing payin or a ledger
     * error.
     */
    private void processNotification(NotificationRequestItemClass intent, boolean success) {
        if (this.tinyLedger == null) {
            logger.error("TinyLedger not available!");
            throw new IllegalStateException("TinyLedger not initialized");
        }

        // merchant reference is "payin:<tenant>:<order uuid>"
        String orderUuid = intent.merchantReference;
        if (!orderUuid.startsWith(PAYIN_MERCHANT_REFERENCE))
            return;
        // Example: "payin:t1:ab12" becomes "t1:ab12", and the text after the first colon, "ab12",
        // is the order uuid. With no colon, the whole remainder is used.
        orderUuid = orderUuid.substring(PAYIN_MERCHANT_REFERENCE.length());
        int tenantSeparator = orderUuid.indexOf(':');
        if (tenantSeparator >= 0) {
            orderUuid = orderUuid.substring(tenantSeparator + 1);
        }
        Order o = this.tinyLedger.findOrder(orderUuid);
        if (o == null) {
            logger.error("Order not found: {}", orderUuid);
            throw new RuntimeException("Order not found: " + orderUuid);
        }
        // A success for a previously failed order reopens it: the payin status is cleared and the
        // order is stored as PENDING_PAYMENT. A store error is only logged and processing
        // continues.
        if (o.status.equals("FAILED") && success) {
            logger.warn("Previously failed order is now accepted [" + o.id + "]");
            Payin payin = o.getPayIn();
            payin.status = null;
            o.setPayIn(payin);
            try {
                this.tinyLedger.storeOrderState(o, "PENDING_PAYMENT");
            } catch (LedgerStoreException e) {
                logger.error(e.getLocalizedMessage(), e);
            }
        } else if (!o.status.equals("PENDING_PAYMENT")) {
            if (success) {
                logger.error("Order {} with incorrect status {} for PSP reference {}: POSSIBLE DUPLICATE PAYMENT!", o.id, o.status, intent.pspReference);
            }
            throw new RuntimeException("Order has incorrect status [" + o.id + "]");
        }

        int transactionAmount = intent.amount.value;
        // The order value is rounded to two decimals and scaled by 100 to match the integer
        // notification amount, e.g. 12.5 becomes 12.50 and then 1250.
        BigDecimal bd = new BigDecimal(o.value).setScale(2, RoundingMode.HALF_UP);
        int orderAmount = (int) bd.multiply(BigDecimal.valueOf(100)).longValueExact();
        if (orderAmount != transactionAmount) {
            throw new RuntimeException("Tampered transaction amount [" + o.id + "] : " + orderAmount + " vs " + transactionAmount);
        }
        Payin payin = o.getPayIn();
        if (payin == null) {
            throw new RuntimeException("Paying not found for order: " + orderUuid);
        }
        payin.externalTransactionId = "ONLINE." + intent.pspReference;
        payin.setTenant(o.tenant);
        payin.brand = intent.paymentMethod;
        if (intent.additionalData != null) {
            // Example: BIN 411111 and summary 1234 give "411111...1234".
            payin.cardNumber = intent.additionalData.cardBin + "..." + intent.additionalData.cardSummary;
            payin.country = intent.additionalData.issuerCountry;
            payin.fundingSource = intent.additionalData.fundingSource;
            payin.cardHolderName = intent.additionalData.cardHolderName;
            payin.terminalId = intent.additionalData.terminalId;
            payin.store = intent.additionalData.store;
            // An expiry such as "03/2030" gives month "03" and year "2030"; without a slash both
            // fields stay unset.
            if (intent.additionalData.expiryDate!=null && intent.additionalData.expiryDate.contains("/")) {
            	String [] parts = intent.additionalData.expiryDate.split("/");
            	payin.expiryMonth = parts[0];
            	payin.expireYear = parts[1];
            }
        }
        // A failure stores the notification reason; a success blanks both error fields.
        if (!success) {
            payin.errorMessage = intent.reason;
        } else {
            payin.errorCode = "";
            payin.errorMessage = "";
        }
        // Ledger errors are rethrown unchecked so the callback caller sees the failure.
        try {
            if (success)
                this.tinyLedger.confirmPayIn(payin);
            else
                this.tinyLedger.failedPayin(payin);
        } catch (TinyLedgerException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onPaymentSucceeded(NotificationRequestItemClass intent) {
        processNotification(intent, true);
    }

    /**
     * Refunds leave the ledger unchanged; only the PSP reference is logged.
     */
    @Override
    public void onRefund(NotificationRequestItemClass intent) {
        logger.warn("Ignoring refund notification: {}", intent.pspReference);
    }

    @Override
    public void onPaymentFailed(NotificationRequestItemClass intent) {
        processNotification(intent, false);
    }

	@Override
	public void onPaymentAuthorisation(NotificationRequestItemClass intent) {
		processNotification(intent, true);
	}
	
	@Override
	public void onPaymentAuthorisationFailed(NotificationRequestItemClass intent) {
		processNotification(intent, false);
	}
	
	/**
	 * A cancellation is treated as a failed payment, so a pending order's payin is marked failed.
	 */
	@Override
	public void onCancellation(NotificationRequestItemClass intent) {
		processNotification(intent, false);
	}

}
