// Stand-in for the senduku cashless platform's PayInFactory: makes the payins of one payin type.
package com.dorritro.cashless.api;

import com.dorritro.cashless.adapters.sendukupay.Payin;

public interface PayInFactory {

	Payin getInstance(int order_id, int wallet_id);
}
