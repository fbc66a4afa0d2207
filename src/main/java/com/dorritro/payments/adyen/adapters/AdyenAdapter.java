/*
 * Builds and sends Adyen Checkout session requests from a Navajo script. The script sets amount,
 * shopper, address and payment fields as properties, then setting createOnlineSession or
 * createPOSSession triggers a POST, and values from the response become readable through getters.
 * load captures the tenant and Access, and setResource must follow it (or setTenant) because it
 * looks up the tenant's AdyenResource in the registry. That resource supplies the base URL, API
 * key and merchant account for every request. Each send builds a fresh RESTMap and AdyenInput
 * message, and both session kinds write the shared id field, so it holds whichever response came
 * last.
 */
package com.dorritro.payments.adyen.adapters;

import com.dexels.navajo.adapter.RESTMap;
import com.dexels.navajo.document.Message;
import com.dexels.navajo.document.NavajoFactory;
import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.AccessException;
import com.dexels.navajo.script.api.Mappable;
import com.dexels.navajo.script.api.MappableException;
import com.dexels.navajo.script.api.MappingException;
import com.dorritro.payments.adyen.resource.AdyenResource;
import com.dorritro.payments.adyen.resource.AdyenResourceRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdyenAdapter implements Mappable {

	private static final String DEFAULT_CHECKOUT_API_VERSION = "v71";
  private static final String DEFAULT_POS_API_VERSION = "checkout/possdk/v68";
	String adyenUrl = DEFAULT_CHECKOUT_API_VERSION;
  String adyenPosUrl = DEFAULT_POS_API_VERSION;
	AdyenResource adyenResource;
	String resource;
	String tenant;
	Access myAccess;
	String setupToken;
	String currency;
	String reference;
	String countryCode;
	/**
	 * Default return URL sent when the script never sets one; setting it to null drops the field
	 * from the request.
	 */
	String returnUrl = "https://www.shop.example";
	/**
	 * Amount value sent as an int inside the amount message; setAmount rejects negatives but
	 * allows zero.
	 */
	int amount;
	/**
	 * Array message of split instructions, renamed to "splits" and attached to the online session
	 * request only when set.
	 */
	Message splitPayment;
	String chargebackBehavior;
	String chargebackTargetAccount;
	String chargebackCostAllocationAccount;
	String city;
	String street;
	String postalCode;
	String houseNumberOrName;
	String stateOrProvince;
	String shopperLocale;
	String shopperEmail;
	String shopperName;
	String shopperStatement;
	String shopperPhone;
	String shopperReference;
	boolean storePaymentMethod;
	/**
	 * When null and storePaymentMethod is true, the request falls back to "CardOnFile".
	 */
	String recurringProcessingModel = null;
	String attemptAuthentication = null;
	String store=null;
	/**
	 * Response outputs, filled only after a send succeeds and null before it.
	 */
	String sessionData;
	String sdkData;
	String installationId;
	String id;

	private static final Logger logger = LoggerFactory.getLogger(AdyenAdapter.class);

	public AdyenAdapter() {

	}

	/**
	 * Runs before the script's setters, so the tenant is known when setResource does its registry
	 * lookup.
	 */
	@Override
	public void load(Access access) throws MappableException, AccessException {
		this.tenant = access.getTenant();
		this.myAccess = access;
	}

  public void setAdyenPosUrl(String adyenPosUrl) {
    this.adyenPosUrl = adyenPosUrl;
  }

	public void setAdyenUrl(String url) {
		this.adyenUrl = url;
	}


	public String getAttemptAuthentication() {
		return attemptAuthentication;
	}

	public void setAttemptAuthentication(String attempt_authentication) {
		this.attemptAuthentication = attempt_authentication;
	}

    public String getCheckoutUrl() {
		String u = this.adyenResource.getCheckoutUrl();
		if (u == null) {
			throw new IllegalStateException("Checkout URL not configured for Adyen resource: " + this.resource);
		}
		return u.endsWith("/") ? u : u + "/";
	}

  public String getAdyenPosUrl() {
    return adyenPosUrl;
  }

	/**
	 * Looks the resource up by the current tenant, so load or setTenant must come first; an
	 * unknown name throws instead of leaving adyenResource null.
	 */
	public void setResource(String base) {
		this.resource = base;
		
		adyenResource = AdyenResourceRegistry.getInstance().getAdyenResource(tenant, base);
		if (adyenResource == null) {
			throw new IllegalArgumentException("Adyen resource not found: " + base + " for tenant: " + tenant);
		}
	}
	
	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	/**
	 * These delegate to adyenResource and so need setResource to have run first.
	 */
	public String getApiKey() {
		return adyenResource.getApiKey();
	}
	
	public String getMerchantId() {
		return adyenResource.getMerchantId();
	}
	
	public String getTerminalUrl(){
		return adyenResource.getTerminalUrl();
	}

	public String getCurrency() {
		return currency;
	}
	
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
	public String getReference() {
		return reference;
	}
	
	public void setReference(String reference) {
		this.reference=reference;
	}
	
	public String getCountryCode() {
		return countryCode;
	}
	
	public void setCountryCode(String countryCode) {
		this.countryCode=countryCode;
	}
	
	public String getReturnUrl() {
		return returnUrl;
	}
	
	public void setReturnUrl(String returnUrl) {
		this.returnUrl=returnUrl;
	}
	
	public int getAmount() {
		return this.amount;
	}
	
	/**
	 * Negative values throw and leave the previous amount in place.
	 */
	public void setAmount(int amount) {
		if (amount < 0) {
			throw new IllegalArgumentException("Amount cannot be negative");
		}
		this.amount = amount;
	}
	
	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city=city;
	}

	public String getStreet() {
		return this.street;
	}

	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public void setStreet(String street) {
		this.street = street;
	}


	public String getPostalCode() {
		return this.postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode=postalCode;
	}


	public String getHouseNumberOrName() {
		return this.houseNumberOrName;
	}

	public void setHouseNumberOrName(String houseNumberOrName) {
		this.houseNumberOrName=houseNumberOrName;
	}


	public String getStateOrProvince() {
		return this.stateOrProvince;
	}

	public void setStateOrProvince(String stateOrProvince) {
		this.stateOrProvince=stateOrProvince;
	}


	public String getShopperLocale() {
		return this.shopperLocale;
	}

	public void setShopperLocale(String shopperLocale) {
		this.shopperLocale=shopperLocale;
	}


	public String getShopperEmail() {
		return this.shopperEmail;
	}

	public void setShopperEmail(String shopperEmail) {
		this.shopperEmail=shopperEmail;
	}


	public String getShopperName() {
		return this.shopperName;
	}

	public void setShopperName(String shopperName) {
		this.shopperName=shopperName;
	}


	public String getShopperStatement() {
		return this.shopperStatement;
	}

	public void setShopperStatement(String shopperStatement) {
		this.shopperStatement=shopperStatement;
	}


	public String getShopperPhone() {
		return this.shopperPhone;
	}

	public void setShopperPhone(String shopperPhone) {
		this.shopperPhone=shopperPhone;
	}

	public String getChargebackBehavior() {
    return chargebackBehavior;
  }

  public void setChargebackBehavior(String chargebackBehavior) {
    this.chargebackBehavior = chargebackBehavior;
  }

  public String getChargebackTargetAccount() {
    return chargebackTargetAccount;
  }

  public void setChargebackTargetAccount(String chargebackTargetAccount) {
    this.chargebackTargetAccount = chargebackTargetAccount;
  }

  public String getChargebackCostAllocationAccount() {
    return chargebackCostAllocationAccount;
  }

  public void setChargebackCostAllocationAccount(String chargebackCostAllocationAccount) {
    this.chargebackCostAllocationAccount = chargebackCostAllocationAccount;
  }

	public String getShopperReference() {
		return shopperReference;
	}

	public void setShopperReference(String shopperReference) {
		this.shopperReference = shopperReference;
	}

	public void setSetupToken(String setupToken) {
		this.setupToken = setupToken;
	}

	public void setRecurringProcessingModel(String model) {
		this.recurringProcessingModel = model;
	}

	public void setStorePaymentMethod(boolean ok){
		this.storePaymentMethod = ok;
	}

	// Setting this property sends the session request using the current field values
	public void setCreateOnlineSession(boolean b) throws Exception {
		// Passes the current fields in the private method's parameter order, which places
		// countryCode before the address fields and reference after them.
		createOnlineSession(amount, currency, countryCode, 
				city, street, postalCode, houseNumberOrName, stateOrProvince, reference, shopperLocale, shopperEmail, shopperName,
				shopperStatement, shopperPhone, shopperReference, returnUrl,storePaymentMethod,recurringProcessingModel,store);
	}

	/**
	 * Takes reference right after currency and returnUrl last, then reorders them for the private
	 * method, so callers must follow this signature's order rather than the private one's.
	 */
	public void createOnlineSession(int amount, String currency, String reference, String countryCode, 
			String city, String street, String postalCode, String houseNumberOrName, String stateOrProvince,
			String shopper_locale, String shopper_email, String shopper_name, String shopper_statement,
			String shopper_phone, String shopperReference, boolean storePaymentMethod,String recurringProcessingModel, String store, String returnUrl) throws Exception{
		createOnlineSession(amount, currency, countryCode, 
				city, street, postalCode, houseNumberOrName, stateOrProvince, reference, shopper_locale, shopper_email, shopper_name,
				shopper_statement, shopper_phone, shopperReference,returnUrl,storePaymentMethod,recurringProcessingModel,store);
	}

	/**
	 * Only an array message is accepted, since it is sent as the splits list.
	 */
	public void setSplitPayment(Message paymentMsg) throws MappingException{
		this.splitPayment = paymentMsg;
		if(!paymentMsg.isArrayMessage()){
			throw new MappingException("Only array message allowed for split payment configuration");
		}
	}

	/**
	 * Builds the AdyenInput body from the arguments plus the split, chargeback and authentication
	 * fields, posts it to the sessions endpoint and stores sessionData and id from the AdyenOutput
	 * reply.
	 */
	private void createOnlineSession(int amount, String currency, String countryCode, 
			String city, String street, String postalCode, String houseNumberOrName, String stateOrProvince, String reference,
			String shopper_locale, String shopper_email, String shopper_name, String shopper_statement, 
			String shopper_phone, String shopperReference, 
			 String returnUrl,boolean storePaymentMethod, String recurringProcessingModel, String store) throws Exception {

		// A new RESTMap per call keeps headers and messages from earlier sends out of this
		// request.
		RESTMap restMap = new RESTMap();
		restMap.load(myAccess);

	    restMap.setUrl(this.getCheckoutUrl() + adyenUrl + "/sessions");
	    // Each setHeaderKey must be followed by its setHeaderValue, since the two calls pair up in
	    // order.
	    restMap.setHeaderKey("x-api-key");
	    restMap.setHeaderValue(getApiKey());
	    // Using the reference as idempotency key means repeating a send with the same reference
	    // reuses it.
	    restMap.setHeaderKey("Idempotency-Key");
	    restMap.setHeaderValue(reference);
	    restMap.setMethod("POST");
		restMap.setTopMessage("AdyenOutput");

		// Built in a new Navajo document of its own, separate from the script's document.
		Message msg = NavajoFactory.getInstance().createMessage(NavajoFactory.getInstance().createNavajo(), "AdyenInput");
	    msg.property("merchantAccount", this.getMerchantId());

	    msg.message("amount", m -> {
	    	m.property("value", amount);
	    	m.property("currency", currency);
	    });

	    // Optional fields are added only when non-null, so unset values are omitted rather than
	    // sent empty.
	    if (returnUrl != null) {
	    	msg.property("returnUrl", returnUrl);
	    }

	    if (countryCode != null) {
	    	msg.property("countryCode", countryCode);
	    }

		msg.property("reference", reference);

	    if (shopper_email != null) {
	    	msg.property("shopperEmail", shopper_email);
	    }

	    if (shopper_name != null) {
	    	msg.property("shopperName", shopper_name);
	    }

	    if (shopperReference != null) {
	    	msg.property("shopperReference", shopperReference);
	    }

	    if (shopper_statement != null) {
	    	msg.property("shopperStatement", shopper_statement);
	    }

	    if (shopper_locale != null) {
	    	msg.property("shopperLocale", shopper_locale);
	    }
	    
	    if (shopper_phone != null) {
	    	msg.property("telephoneNumber", shopper_phone);
	    }
		// Storing the payment method also sets a recurring model, defaulting to "CardOnFile" when
		// none was given.
		if(storePaymentMethod){
			msg.property("storePaymentMethod",true);
			msg.property("recurringProcessingModel",recurringProcessingModel == null ? "CardOnFile": recurringProcessingModel);
		}

		if(store != null){
			msg.property("store",store);
		}

        // The split message is renamed to "splits" before being added under the request.
        if(splitPayment != null){
        	splitPayment.setName("splits");
        	msg.addMessage(splitPayment).copy(msg.getRootDoc());
        }

        // Chargeback logic is sent only when a behavior is set; the target and cost allocation
        // accounts are added inside it only when present.
        if (chargebackBehavior != null) {
        	msg.message("platformChargebackLogic",m -> {
        		m.property("behavior",chargebackBehavior);
        		if(chargebackTargetAccount != null){
        			m.property("targetAccount",chargebackTargetAccount);
        		}
        		if(chargebackCostAllocationAccount != null){
        			m.property("costAllocationAccount",chargebackCostAllocationAccount);
        		}
        	});
        }

        // The billingAddress message is always added, even when every address field is null and it
        // stays empty.
        msg.message("billingAddress", m -> {
	    	if (countryCode != null )
	    		m.property("country", countryCode);
	    	if (city != null )
	    		m.property("city", city);
	    	if (street != null)
	    		m.property("street", street);
	    	if (postalCode != null)
	    		m.property("postalCode", postalCode);
	    	if (houseNumberOrName != null )
	    		m.property("houseNumberOrName", houseNumberOrName);
	    	if (stateOrProvince != null)
	    		m.property("stateOrProvince", stateOrProvince);
	    });

		// Authentication data is sent only when attemptAuthentication was set.
		if (attemptAuthentication != null) {
			msg.message("authenticationData", m -> m.property("attemptAuthentication", attemptAuthentication));
		}

	    restMap.setInputMessage(msg);
	    // Setting doSend performs the POST, so the input message and headers must be complete
	    // before this line.
	    restMap.setDoSend(true);

	    // Values are read by path under the AdyenOutput top message set earlier.
	    sessionData = (String) restMap.getProperty("/AdyenOutput/sessionData");
	    id = (String) restMap.getProperty("/AdyenOutput/id");
	}

	/**
	 * The flag value is ignored; setting the property sends the POS session request with the
	 * current setupToken and store.
	 */
	public void setCreatePOSSession(boolean b) throws Exception{
		createPOSSession(
				setupToken);
	}

	/**
	 * Posts the setup token to the POS SDK sessions endpoint and stores sdkData, installationId
	 * and id from the reply.
	 */
	private void createPOSSession(String setupToken) throws Exception{
		RESTMap restMap = new RESTMap();
		restMap.load(myAccess);

		restMap.setUrl(this.getCheckoutUrl() + this.getAdyenPosUrl() +  "/sessions");
		restMap.setHeaderKey("x-api-key");
		restMap.setHeaderValue(getApiKey());
		// This request sends no Idempotency-Key header, unlike the online session.
		restMap.setMethod("POST");
		restMap.setTopMessage("AdyenOutput");

		Message msg = NavajoFactory.getInstance().createMessage(NavajoFactory.getInstance().createNavajo(), "AdyenInput");
		msg.property("merchantAccount", this.getMerchantId());

		// setupToken is sent as is, even when setSetupToken was never called.
		msg.property("setupToken",setupToken);

		if(store != null){
			msg.property("store",store);
		}
		restMap.setInputMessage(msg);
		restMap.setDoSend(true);

		sdkData = (String) restMap.getProperty("/AdyenOutput/sdkData");
		installationId = (String) restMap.getProperty("/AdyenOutput/installationId");
		id = (String) restMap.getProperty("/AdyenOutput/id");
	}

    public String getSdkData() {
        return sdkData;
    }

    public String getInstallationId() {
        return installationId;
    }

    /**
     * Holds the id from the most recent online or POS session reply.
     */
    public String getId() {
        return id;
    }
	
	public String getSessionData() {
		return sessionData;
	}

	/**
	 * Does nothing, because results are read directly through the getters.
	 */
	public void store() throws MappableException, AccessException {

	}

	public void kill() {

	}

}
