/*
 * Creates Adyen payins for an order and wallet, passing this factory to each new payin. It also
 * keeps a per-tenant map of direct link base strings, set and read by tenant name.
 */
package com.dorritro.payments.adyen.payin;

import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.dorritro.cashless.api.PayInFactory;

import java.util.HashMap;
import java.util.Map;

public class AdyenPayinFactory implements PayInFactory {

    public Map<String, String> directLinkBase = new HashMap<>();

    @Override
    public Payin getInstance(int order_id, int wallet_id) {
        return new AdyenPayin(order_id, wallet_id, this);
    }

    public void setDirectLinkBase(String tenant, String link) {
        // A later call for the same tenant replaces the earlier link.
        this.directLinkBase.put(tenant, link);
    }

    public String getDirectLinkBase(String tenant) {
        // Returns null for a tenant with no link set.
        return this.directLinkBase.get(tenant);
    }

}
