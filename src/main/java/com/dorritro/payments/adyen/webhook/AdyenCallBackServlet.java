package com.dorritro.payments.adyen.webhook;

import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.document.NavajoFactory;
import com.dexels.navajo.mongo.adapter.InsertMongoAdapter;
import com.dexels.navajo.mongo.adapter.QueryMongoAdapter;
import com.dexels.navajo.mongo.resultset.MongoResultMap;
import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.CompiledScriptMock;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorritro.payments.adyen.api.AdyenResponse;
import com.dorritro.payments.adyen.api.NotificationItem;
import com.dorritro.payments.adyen.utils.LogSanitizer;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that receives Adyen webhook deliveries, checks each item's HMAC signature against the
 * configured keys, optionally stores the raw callback, and hands every item to the registered
 * listeners.
 */
public class AdyenCallBackServlet extends HttpServlet {

	private static final long serialVersionUID = -4747150549221048521L;

	/**
	 * Generic tenant for storing all Adyen callbacks centrally
	 */
	private static final String GENERIC_TENANT = "senduku";

	/**
	 * Generic database for all Adyen callback storage
	 */
	private static final String GENERIC_DATABASE = "management";

	/**
	 * Generic collection for all Adyen callbacks
	 */
	private static final String GENERIC_COLLECTION_CALLBACK = "AdyenCallbacks";

	/**
	 * Generic collection containing all Adyen accounts configured by all senduku tenants
	 */
	private static final String GENERIC_COLLECTION_LEGAL_ENTITY = "AdyenLegalEntity";

	/**
	 * Name of the field containing the senduku tenant in the Mongo collection
	 */
	private static final String LEGAL_ENTITY_TENANT_FIELD = "Tenant";

	/**
	 * Name of the field containing the Adyen store name in the Mongo collection
	 */
	private static final String LEGAL_ENTITY_STORE_REFERENCE_FIELD = "Stores.Reference";

	private static final String EVNTZ_TENANT = "evntz";

	private static final Logger logger = LoggerFactory.getLogger(AdyenCallBackServlet.class);
	/**
	 * A concurrent key set, so registering or deregistering while a worker is iterating the
	 * listeners never throws, and the same listener added twice is held once.
	 */
	private final Set<AdyenCallBackListener> callbackListeners = ConcurrentHashMap.newKeySet();
	private final ObjectMapper om = new ObjectMapper();

	/**
	 * Executor used to process callbacks asynchronously, off the HTTP thread.
	 *
	 * <p>Created and torn down solely by the lifecycle methods ({@code activate} /
	 * {@code deactivate}). {@code service()} only reads the reference, so {@code modified()} can
	 * never shut the pool down under a delivery being accepted.
	 */
	private ThreadPoolExecutor executor = null;
	/**
	 * Guards creation, resizing, shutdown and reading of the executor. Java monitors are
	 * reentrant, so applyConfiguration can take it again when called from activate.
	 */
	private final Object executorLock = new Object();

	/** Direct-call default; {@link #getTimeout()} overrides it from ADYEN_CALLBACK_TIMEOUT. */
	private static final long DEFAULT_TIMEOUT = 10000L;
	private static final int MAX_THREAD_COUNT = 20;
	private static final int CORE_THREAD_COUNT = 1;
	private static final int DEFAULT_QUEUE_CAPACITY = 200;

	/**
	 * Set.of throws on duplicate elements, so listing a code twice makes the class fail to
	 * initialise.
	 */
	private static final Set<String> DISPUTE_EVENT_CODES = Set.of(
	        "REQUEST_FOR_INFORMATION",
	        "NOTIFICATION_OF_CHARGEBACK",
	        "CHARGEBACK",
	        "INFORMATION_SUPPLIED",
	        "CHARGEBACK_REVERSED",
	        "SECOND_CHARGEBACK",
	        "PREARBITRATION_WON",
	        "PREARBITRATION_LOST",
	        "DISPUTE_DEFENSE_PERIOD_ENDED",
	        "ISSUER_RESPONSE_TIMEFRAME_EXPIRED",
	        "NOTIFICATION_OF_FRAUD",
	        "ISSUER_COMMENTS");

	/** Configurable — set by {@link #applyConfiguration}. */
	private volatile long timeout = DEFAULT_TIMEOUT;
	/**
	 * Always replaced as a whole array and never modified in place, so service() can read one
	 * consistent set of keys through a single volatile read.
	 */
	private volatile String[] hmacSecretsArray = null;
	/**
	 * Learned HMAC keys per merchantAccountCode, consulted first on the dispatch thread.
	 *
	 * This cache is a fast path, never the only path: when no learned key validates,
	 * validateHmac() scans every configured key. The worst case of caching a key that no
	 * longer validates is therefore one slower callback.
	 */
	private final Map<String, List<String>> hmacKeyCache = new ConcurrentHashMap<>();

	/**
	 * Bounds on {@link #hmacKeyCache}.
	 *
	 * When a bound is reached the matched key is simply not cached; validation still succeeds
	 * through the full scan.
	 */
	private static final int HMAC_CACHE_MAX_ENTRIES = 256;
	private static final int HMAC_CACHE_MAX_KEYS_PER_ACCOUNT = 8;
	private volatile int maxPayload = 100000;
	private volatile boolean storeCallbacks = false;

	// ============================================================
	// LIFECYCLE
	// ============================================================

	public void activate(Map<String, String> properties) {
		logger.info("Activating AdyenCallBackServlet: {}", properties == null ? null : properties.keySet());
		// applyConfiguration runs under the same lock, so no delivery can snapshot a new executor
		// before its thread counts and keys are applied.
		synchronized (executorLock) {
			// A pool that is still running is kept; repeated activation reuses it, and
			// queue_capacity only takes effect when a new pool is built here.
			if (executor == null || executor.isShutdown()) {
				executor = Utils.newWebhookExecutor("adyen-pay",
						readPositiveInt(properties, "core_thread_count", CORE_THREAD_COUNT),
						readPositiveInt(properties, "max_thread_count", MAX_THREAD_COUNT),
						readPositiveInt(properties, "queue_capacity", DEFAULT_QUEUE_CAPACITY));
			}
			applyConfiguration(properties);
		}

	}

	/**
	 * Applies settings to the running pool without rebuilding it, so a changed queue_capacity has
	 * no effect until the next deactivate/activate.
	 */
	public void modified(Map<String, String> properties) {
		logger.info("Configuration modified for AdyenCallBackServlet: {}", properties == null ? null : properties.keySet());
		applyConfiguration(properties);
	}

	public void deactivate() {
		logger.info("Deactivating AdyenCallBackServlet");
		// Dropping the learned keys costs one slower callback per account, nothing else.
		hmacKeyCache.clear();
		synchronized (executorLock) {
			if (executor != null) {
				executor.shutdown();
				try {
					// Queued deliveries get up to 5 seconds to finish; any still running after
					// that are interrupted.
					if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
						executor.shutdownNow();
					}
				} catch (InterruptedException e) {
					executor.shutdownNow();
					// Restores the interrupt flag that awaitTermination cleared, so the caller can
					// still see it.
					Thread.currentThread().interrupt();
				}
				// From here service() answers 503 until activate builds a new pool.
				executor = null;
			}
		}
	}

	private void applyConfiguration(Map<String, String> properties) {
		// A null map leaves every current setting, including the HMAC keys, as it was.
		if (properties == null) {
			return;
		}
		// The timeout comes only from the environment variable, never from the properties map.
		timeout = getTimeout();
		int coreCount = readPositiveInt(properties, "core_thread_count", CORE_THREAD_COUNT);
		int threadCount = readPositiveInt(properties, "max_thread_count", MAX_THREAD_COUNT);
		synchronized (executorLock) {
			if (executor != null) {
				// Only the core and maximum thread counts can change on a live pool; its queue
				// keeps the capacity it was built with.
				Utils.resizeWebhookExecutor(executor, coreCount, threadCount);
			}
		}

		String hmacSecrets = properties.get("hmac_secrets");
		if (hmacSecrets != null && !hmacSecrets.trim().isEmpty()) {
			// Entries are trimmed wherever they are used, so "k1, k2" yields the keys "k1" and
			// "k2"; an empty entry such as the one left by a trailing comma is skipped during the
			// scan.
			this.hmacSecretsArray = hmacSecrets.split(",");
			logger.info("Configured {} HMAC key(s) for signature validation: {}", hmacSecretsArray.length,
					Utils.describeHmacKeys(hmacSecretsArray));
			// Drop keys learned under the previous configuration
			hmacKeyCache.clear();
		} else {
			logger.warn("No HMAC secrets configured");
			// The learned-key cache is left as is, yet nothing validates while this is null,
			// because validateHmac rejects every payload before it reads the cache.
			hmacSecretsArray = null;
		}
		// An absent max_payload keeps the previous limit, while a non-numeric value resets it to
		// 100000.
		if (properties.get("max_payload") != null) {
			try {
				maxPayload = Integer.parseInt(properties.get("max_payload"));
			} catch (NumberFormatException e) {
				logger.warn("Invalid max_payload, using default: {}", 100000);
				maxPayload = 100000;
			}
		}
		// Unlike max_payload, an absent storeCallbacks switches storage off rather than keeping
		// the previous value.
		storeCallbacks = properties.get("storeCallbacks") != null
				&& Boolean.parseBoolean(properties.get("storeCallbacks"));
	}

	/**
	 * Parsed defensively: an invalid or non-positive value falls back to the default.
	 */
	private int readPositiveInt(Map<String, String> properties, String key, int defaultValue) {
		String raw = properties == null ? null : properties.get(key);
		if (raw == null) {
			return defaultValue;
		}
		try {
			// Surrounding whitespace is tolerated: " 4 " parses to 4, while "0" or "-3" falls back
			// to the default.
			int parsed = Integer.parseInt(raw.trim());
			if (parsed > 0) {
				return parsed;
			}
			logger.warn("{} must be positive, was {} - using default {}", key, parsed, defaultValue);
			return defaultValue;
		} catch (NumberFormatException e) {
			logger.warn("Invalid {}, using default: {}", key, defaultValue);
			return defaultValue;
		}
	}

	private long getTimeout() {
		String envValue = System.getenv("ADYEN_CALLBACK_TIMEOUT");
		if (envValue == null) {
			return DEFAULT_TIMEOUT;
		}
		try {
			// Long.parseLong does not trim, so a value such as " 5000" is unparseable and gives
			// the 10000 ms default.
			return Long.parseLong(envValue);
		} catch (NumberFormatException e) {
			return DEFAULT_TIMEOUT;
		}
	}

	// ============================================================
	// LISTENER REGISTRATION
	// ============================================================

	public void registerCallBackListener(AdyenCallBackListener cbl) {
		// ConcurrentHashMap key sets reject null, so a null listener throws here.
		this.callbackListeners.add(cbl);
		logger.debug("Registered callback listener: {}", cbl.getClass().getSimpleName());
	}

	public void deRegisterCallBackListener(AdyenCallBackListener cbl) {
		this.callbackListeners.remove(cbl);
		logger.debug("Deregistered callback listener: {}", cbl.getClass().getSimpleName());
	}

	public int getListenerCount() {
		return callbackListeners.size();
	}

	/**
	 * Exact membership in the configured set - the cached key must still be one of them.
	 */
	private static boolean isConfiguredKey(String key, String[] hmacSecrets) {
		// Configured entries are compared after trimming, matching how keys are stored into the
		// cache.
		for (String candidate : hmacSecrets) {
			if (key.equals(candidate.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether a key validates the signature. A key that cannot be used for the calculation is
	 * logged and skipped, so a later valid key is still tried.
	 */
	private static boolean validatesWith(String key, String signature, byte[] payloadBytes) {
		try {
			return Utils.validateHmacSignature(key, signature, payloadBytes);
		} catch (Exception e) {
			logger.error("Error calculating HMAC with key {} - skipping it: {}", Utils.hmacKeyFingerprint(key),
					e.getMessage());
			return false;
		}
	}

	/**
	 * Validates every item against the configured HMAC keys.
	 *
	 * Keys learned for the item's merchant account are tried first; on a miss every configured
	 * key is tried. What is accepted must always be signed with one of the configured secrets.
	 *
	 * @param observations one "merchantAccount=<key>" entry per validated item, as observable evidence
	 */
	private boolean validateHmac(JsonNode rootNode, String[] currentHmacSecrets, List<String> observations)
			throws Exception {
		// Without configured secrets no signature can be checked, so nothing is accepted
		if (currentHmacSecrets == null) {
			logger.error("No HMAC secrets configured - REJECTING webhook payload, its signature cannot be validated");
			return false;
		}

		// A body without notificationItems is rejected and ends as a 401.
		if (rootNode.get("notificationItems") == null) {
			logger.warn("Cannot find notification items to validate");
			return false;
		}

		Iterator<JsonNode> notificationItems = rootNode.get("notificationItems").elements();

		int itemIndex = 0;
		boolean validatedAny = false;
		// Every item must validate; the first item that no key validates rejects the whole batch.
		while (notificationItems.hasNext()) {
			try {
				JsonNode item = notificationItems.next();

				// Only these fields are checked up front. A missing pspReference, amount,
				// eventCode or success throws below, and that is reported as an invalid request.
				if (item.get("NotificationRequestItem") == null
						|| item.get("NotificationRequestItem").get("additionalData") == null
						|| item.get("NotificationRequestItem").get("additionalData").get("hmacSignature") == null
						|| item.get("NotificationRequestItem").get("merchantAccountCode") == null) {
					logger.error("Invalid request - missing required fields (hmacSignature / merchantAccountCode)");
					throw new Exception("Invalid request");
				}

				String signature = item.get("NotificationRequestItem").get("additionalData").get("hmacSignature")
						.asText();

				String pspReference = item.get("NotificationRequestItem").get("pspReference").asText();
				String originalReference = asSignedText(item.get("NotificationRequestItem"), "originalReference");
				String merchantAccount = item.get("NotificationRequestItem").get("merchantAccountCode").asText();
				String merchantReference = asSignedText(item.get("NotificationRequestItem"), "merchantReference");
				String value = item.get("NotificationRequestItem").get("amount").get("value").asText();
				String currency = item.get("NotificationRequestItem").get("amount").get("currency").asText();
				String eventCode = item.get("NotificationRequestItem").get("eventCode").asText();
				String success = item.get("NotificationRequestItem").get("success").asText();

				// Field order is fixed by the signature scheme, e.g.
				// "psp1::Acct:club1:7:1000:EUR:AUTHORISATION:true" when originalReference is
				// absent.
				String payload = pspReference + ":" + originalReference + ":" + merchantAccount + ":"
						+ merchantReference + ":" + value + ":" + currency + ":" + eventCode + ":" + success;
				byte[] payloadBytes = payload.getBytes();

				// Fast path: accept with a key learned for this account. It must still be one of
				// the configured keys.
				List<String> cachedKeys = hmacKeyCache.get(merchantAccount);
				String matchedKey = null;
				boolean fromCache = false;
				// A cached key that is no longer configured is passed over and never accepted.
				if (cachedKeys != null) {
					for (String cachedKey : cachedKeys) {
						if (isConfiguredKey(cachedKey, currentHmacSecrets)
								&& validatesWith(cachedKey, signature, payloadBytes)) {
							matchedKey = cachedKey;
							fromCache = true;
							break;
						}
					}
				}

				// Fallback on any miss: scan every configured key not already tried.
				if (matchedKey == null) {
					for (String hmacSecret : currentHmacSecrets) {
						String candidate = hmacSecret.trim();
						// Cached keys were already tried above, so they are skipped here to avoid
						// computing the HMAC twice.
						if (candidate.isEmpty() || (cachedKeys != null && cachedKeys.contains(candidate))) {
							continue;
						}
						if (validatesWith(candidate, signature, payloadBytes)) {
							matchedKey = candidate;
							break;
						}
					}
				}

				if (matchedKey != null) {
					if (!fromCache) {
						// Merge rather than overwrite: an account can carry several active keys
						// at once, and storing only the one that happened to match first would
						// make the cache flip between them.
						if (cachedKeys == null && hmacKeyCache.size() >= HMAC_CACHE_MAX_ENTRIES) {
							logger.warn("HMAC key cache at capacity ({} accounts) - not caching {}",
									HMAC_CACHE_MAX_ENTRIES, merchantAccount);
						} else if (cachedKeys == null) {
							// Cached lists are immutable, so workers iterating them never see a
							// list mid-change.
							hmacKeyCache.put(merchantAccount, List.of(matchedKey));
							logger.info("Learned HMAC key {} for {}", Utils.hmacKeyFingerprint(matchedKey),
									merchantAccount);
						} else if (cachedKeys.size() >= HMAC_CACHE_MAX_KEYS_PER_ACCOUNT) {
							logger.warn("{} already has {} cached HMAC key(s) - not caching {}", merchantAccount,
									cachedKeys.size(), Utils.hmacKeyFingerprint(matchedKey));
						} else {
							List<String> grown = new ArrayList<>(cachedKeys);
							grown.add(matchedKey);
							// The read and the put are not one atomic step; when two workers learn
							// keys for the same account at once, the later put wins and the lost
							// key is learned again on a later full scan.
							hmacKeyCache.put(merchantAccount, List.copyOf(grown));
							logger.info("Learned ADDITIONAL HMAC key {} for {} (now {} keys)",
									Utils.hmacKeyFingerprint(matchedKey), merchantAccount, grown.size());
						}
					}
					observations.add(merchantAccount + "=" + Utils.hmacKeyFingerprint(matchedKey)
							+ (fromCache ? " (cached)" : " (full scan)"));
					validatedAny = true;
				} else {
					// The items already validated do not count, because the whole delivery is
					// refused.
					logger.warn("ILLEGAL HMAC on notification item {} (eventCode {})", itemIndex, eventCode);
					return false;
				}
				itemIndex++;
			} catch (Throwable t) {
				// Every failure in an item, including a NullPointerException from an absent field,
				// becomes a plain Exception, which processCallback turns into a 401.
				throw new Exception(t.getLocalizedMessage());
			}
		}

		// An empty notificationItems array validates nothing and is rejected.
		return validatedAny;
	}

	/**
	 * Reads an optional signed field as text, treating an explicit JSON null as absent.
	 *
	 * This produces the same value for "absent", "" and "null" for {@code originalReference}
	 * and {@code merchantReference}: both feed the HMAC payload, where an absent field counts
	 * as the empty string.
	 */
	private static String asSignedText(JsonNode item, String field) {
		JsonNode node = item.get(field);
		// JSON null, an absent field and "" all give "", while a number such as 42 gives "42".
		return node == null || node.isNull() ? "" : node.asText();
	}

	// ============================================================
	// REQUEST HANDLING
	// ============================================================

	/**
	 * Reads the payload and hands validation and dispatch to the executor; the worker completes
	 * the response asynchronously with 200, 401 (illegal or invalid request) or 500.
	 *
	 * <p>An unreadable or oversized body answers 401. Without an executor, or when the executor
	 * rejects the delivery, the answer is 503.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Settings are read once up front, so a modified() that runs during this delivery cannot
		// mix old and new values within it.
		final String[] currentHmacSecrets = this.hmacSecretsArray;
		final int currentMaxPayload = this.maxPayload;
		final long currentTimeout = this.timeout;
		final boolean currentStoreCallbacks = this.storeCallbacks;

		// Snapshot the executor under its lock
		final ThreadPoolExecutor currentExecutor;
		synchronized (executorLock) {
			currentExecutor = this.executor;
		}
		if (currentExecutor == null || currentExecutor.isShutdown()) {
			logger.error("Executor not available");
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return;
		}

		String payload;
		try {
			// A body that cannot be read, or that exceeds the limit, is answered with 401 before
			// any work is queued.
			payload = Utils.readLimitedPayload(request, currentMaxPayload, logger);
		} catch (IOException ioe) {
			logger.debug("Could not read the webhook payload from {}: {}", request.getRemoteAddr(), ioe.getMessage());
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		final String remoteAddress = request.getRemoteAddr();
		final String remoteHost = request.getRemoteHost();
		// Remote address and host are copied before this point because the worker runs after
		// service() returns.
		final Utils.AsyncDelivery delivery = Utils.AsyncDelivery.start(request, currentTimeout, logger);

		Runnable validateAndDispatch = () -> {
			if (!delivery.claim()) {
				// The delivery was already claimed elsewhere; do not validate or dispatch it.
				return;
			}
			int status;
			try {
				processCallback(payload, remoteAddress, remoteHost, currentHmacSecrets, currentStoreCallbacks);
				status = HttpServletResponse.SC_OK;
			} catch (ServletException e) {
				logger.error(e.getLocalizedMessage(), e);
				status = HttpServletResponse.SC_UNAUTHORIZED;
			} catch (Exception e) {
				logger.error("Unexpected error processing webhook: {}", e.getMessage(), e);
				status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			}
			delivery.finish(status);
		};

		// A saturated executor rejects the delivery with 503.
		try {
			// The payload is validated on the worker, not here, so the HTTP thread returns at
			// once.
			currentExecutor.execute(validateAndDispatch);
		} catch (RejectedExecutionException ree) {
			logger.error("Webhook executor saturated ({}/{} threads busy, {} queued) - rejecting delivery from {}",
					currentExecutor.getActiveCount(), currentExecutor.getMaximumPoolSize(),
					currentExecutor.getQueue().size(), remoteAddress);
			// The rejected delivery is answered right away, so no HTTP thread waits on a full
			// pool.
			delivery.finish(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		}
	}

	/**
	 * Validates and dispatches one Adyen payload. Runs on an executor thread.
	 *
	 * @throws jakarta.servlet.ServletException for an illegal HMAC or an invalid request - reported
	 *                                          back to Adyen as a 401
	 */
	private void processCallback(String payload, String remoteAddress, String remoteHost, String[] currentHmacSecrets,
			boolean currentStoreCallbacks) throws ServletException {
		// Sanitize the payload before it reaches the log.
		String sanitized = LogSanitizer.sanitizeForLog(payload);
		// The raw payload is logged only in sanitized form, here and in the warnings below.
		logger.info("Payload from Adyen: {}", sanitized);

		// Parse and validate - any failure here is a 401
		List<String> hmacObservations = new ArrayList<>();
		JsonNode root;
		try {
			// A body that is not valid JSON throws here and is reported as an invalid request.
			root = om.readTree(payload.getBytes());
			if (!validateHmac(root, currentHmacSecrets, hmacObservations)) {
				logger.warn("ILLEGAL HMAC from {} / {}: {}", remoteAddress, remoteHost, sanitized);
				throw new ServletException("Illegal request");
			}
		} catch (ServletException e) {
			// Rethrown unchanged so an illegal signature keeps its own message instead of being
			// wrapped as an invalid request.
			throw e;
		} catch (Exception e) {
			logger.warn("Invalid request from {} / {}: {}", remoteAddress, remoteHost, sanitized);
			throw new ServletException("Invalid request", e);
		}
		// Which account/key signed this, and whether it was served from the cache or from the full
		// scan.
		logger.info("Valid HMAC: {}", hmacObservations.isEmpty() ? "no keys configured, payload NOT authenticated"
				: String.join(", ", hmacObservations));

		// Only validated payloads are stored, and storage runs before dispatch; its failures never
		// change the response status.
		storeCallback(currentStoreCallbacks, payload, root);

		// Parsing is best-effort, and a single item that fails to be processed must not cost the
		// others their processing.
		try {
			// Errors from here on are only logged, so a payload that passed validation is always
			// answered with 200.
			AdyenResponse ar = om.treeToValue(root, AdyenResponse.class);
			JsonNode rawItems = root.get("notificationItems");

			// The i-th raw item is passed along with the parsed item, for listeners that take the
			// item as raw JSON.
			int index = 0;
			for (NotificationItem ni : ar.notificationItems) {
				// The parsed list and the raw array share one order, so index i picks the raw form
				// of the i-th parsed item; a shorter raw array gives null.
				JsonNode rawItem = rawItems != null && rawItems.has(index)
						? rawItems.get(index).get("NotificationRequestItem") : null;
				try {
					// A failure in one item, even an Error, is logged and the loop moves on to the
					// next item.
					processNotifications(ni, rawItem);
				} catch (Throwable e) {
					logger.error("Error processing notification: {}", e.getLocalizedMessage(), e);
				}
				index++;
			}
		} catch (Exception e) {
			logger.error("Could not parse response: {}", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * @param rawItem this item as Adyen sent it, or null when it is not available
	 */
	private void processNotifications(NotificationItem ni, JsonNode rawItem) {

		// Treat payments with terminalId specified as in person payments
		boolean inPerson = (ni.NotificationRequestItem.additionalData.terminalId == null
				|| "".equals(ni.NotificationRequestItem.additionalData.terminalId)) ? false : true;

		// A null eventCode makes the switch throw, which the per-item catch in processCallback
		// logs.
		String eventCode = ni.NotificationRequestItem.eventCode;
		boolean success = ni.NotificationRequestItem.success;

		switch (eventCode) {
		case "AUTHORISATION":
			// Call appropriate success or failed callback for all registered listeners
			for (AdyenCallBackListener cb : callbackListeners) {
				// Each listener gets its own try, so one failing listener does not stop the rest.
				try {
					if (success) {
						// A successful in-person authorisation is reported as a completed payment,
						// while an online one is reported only as an authorisation.
						if (inPerson) {
							cb.onPaymentSucceeded(ni.NotificationRequestItem);
						} else {
							cb.onPaymentAuthorisation(ni.NotificationRequestItem);
						}
					} else {
						if (inPerson) {
							cb.onPaymentFailed(ni.NotificationRequestItem);
						} else {
							cb.onPaymentAuthorisationFailed(ni.NotificationRequestItem);
						}
					}
				} catch (Exception e) {
					logger.error("Error in authorisation callback: {}", e.getMessage(), e);
				}
			}
			break;
		case "AUTHORISED":
		case "CAPTURE":
			for (AdyenCallBackListener cb : callbackListeners) {
				try {
					if (success) {
						logger.debug("Calling listener for {}: {}", eventCode, cb.getClass().getSimpleName());
						cb.onPaymentSucceeded(ni.NotificationRequestItem);
					} else {
						cb.onPaymentFailed(ni.NotificationRequestItem);
					}
				} catch (Exception e) {
					logger.error("Error in {} callback: {}", eventCode, e.getMessage(), e);
				}
			}
			break;
		case "CANCELLATION":
			// Process cancellation success or failed
			for (AdyenCallBackListener cb : callbackListeners) {
				try {
					// The failure warning sits inside the loop, so it is logged once per listener,
					// and not at all when no listener is registered.
					if (success) {
						cb.onCancellation(ni.NotificationRequestItem);
					} else {
						logger.warn("Cancellation failed for pspReference: {}",
								ni.NotificationRequestItem.pspReference);
					}
				} catch (Exception e) {
					logger.error("Error in cancellation callback: {}", e.getMessage(), e);
				}
			}
			break;
		case "REFUND":
		case "CANCEL":
		case "CANCEL_OR_REFUND":
			// Process refund notification for all registered listeners
			for (AdyenCallBackListener cb : callbackListeners) {
				try {
					cb.onRefund(ni.NotificationRequestItem);
				} catch (Exception e) {
					logger.error("Error in refund callback: {}", e.getMessage(), e);
				}
			}
			break;
		case "REPORT_AVAILABLE":
			// Listeners receive this event only as raw JSON, so without the raw item there is
			// nothing to send.
			if (rawItem == null) {
				logger.error("ADYEN: REPORT_AVAILABLE without its raw JSON item - dropped (pspReference {})",
						ni.NotificationRequestItem.pspReference);
				break;
			}
			for (AdyenCallBackListener cb : callbackListeners) {
				try {
					cb.onReportAvailable(rawItem.toString());
				} catch (Exception e) {
					logger.error("Error in report-available callback: {}", e.getMessage(), e);
				}
			}
			break;
		default:
			// Dispute notifications are forwarded to the listeners as raw JSON
			if (DISPUTE_EVENT_CODES.contains(eventCode)) {
				if (rawItem == null) {
					logger.error("ADYEN: dispute event {} without its raw JSON item - dropped (pspReference {})",
							eventCode, ni.NotificationRequestItem.pspReference);
					break;
				}
				// Serialized once and shared by all listeners.
				String rawItemJson = rawItem.toString();
				for (AdyenCallBackListener cb : callbackListeners) {
					try {
						cb.onDispute(rawItemJson);
					} catch (Exception e) {
						logger.error("Error in dispute callback: {}", e.getMessage(), e);
					}
				}
				break;
			}
			logger.warn("ADYEN: Unknown event code: {}", eventCode);
			break;
		}
	}

	/**
	 * Stores the raw incoming callback in the generic callback collection, tagged with the
	 * tenant it belongs to when one can be resolved.
	 *
	 * <p>Best-effort, and deliberately swallows its own failures: storing the callback must not
	 * change how the delivery is answered.
	 *
	 * @param root the callback as parsed by {@link #processCallback}
	 */
	private void storeCallback(boolean storeCallback, String data, JsonNode root) {
		if (!storeCallback) {
			return;
		}
		// The insert and the store lookup both run as the generic tenant, with empty in and out
		// documents.
		Access myAccess = createAccess();
		String insertData = data;
		try {
			String tenant = getTenant(myAccess, root);
			// When a tenant is found, "{"live":"true"}" becomes "{ "tenant" : "club1",
			// "live":"true"}". Only spaces are skipped before the brace, and an empty object "{}"
			// does not match, so both are stored unchanged.
			if (tenant != null && tenant.length() > 0) {
				// Insert a "tenant" element right after the document's opening brace. A payload
				// that does not start with an object is left untouched.
				insertData = insertData.replaceFirst("^[ ]*\\{([ ]*[^\\}])",
						"{ \"tenant\" : \"" + tenant + "\", $1");
			} else {
				// A callback we cannot attribute is exactly one we must be able to find.
				logger.warn("ADYEN: callback could not be attributed to a tenant: {}",
						LogSanitizer.sanitizeForLog(getMerchantReference(root)));
			}
		} catch (Exception e) {
			// Best-effort: a failed attribution must not cost the delivery, but is logged.
			logger.warn("ADYEN: failed to resolve the tenant of a callback", e);
		}

		InsertMongoAdapter ima = new InsertMongoAdapter();
		try {
			ima.load(myAccess);
			ima.setDatasource(GENERIC_DATABASE);
			ima.setCollection(GENERIC_COLLECTION_CALLBACK);
			ima.setInsert(insertData);
			ima.store();
		} catch (Exception e) {
			// Insert failures are printed but not rethrown, so storage never changes the status of
			// the delivery.
			e.printStackTrace();
		}
	}

	private Access createAccess() {
		Access accessObj = new Access();
		accessObj.setTenant(GENERIC_TENANT);
		accessObj.setCompiledScript(new CompiledScriptMock());
		Navajo inMessage = NavajoFactory.getInstance().createNavajo();
		accessObj.setInDoc(inMessage);
		Navajo outMessage = NavajoFactory.getInstance().createNavajo();
		accessObj.setOutDoc(outMessage);
		return accessObj;
	}

	private String getTenant(Access access, JsonNode rootNode) throws Exception {
		// One tenant for the whole document, or none at all: a batch that mixes tenants is
		// stored unscoped rather than under the first item's tenant.
		if (hasMixedTenants(rootNode)) {
			logger.warn("ADYEN: callback batches items from more than one tenant (or one we cannot attribute)"
					+ " - storing it UNSCOPED rather than filing another tenant's data under the first item's");
			return null;
		}
		// Uses the first item's non-null reference; this is enough because the check above ruled
		// out disagreeing items.
		String tenant = getTenantFromMerchantReference(getMerchantReference(rootNode));

		// Otherwise fall back to the tenant that owns the Adyen store
		if (tenant == null || tenant.length() == 0) {
			// The store fallback runs when the reference yields no tenant, for example "" from an
			// unmatched reference.
			String adyenStore = getAdyenStore(rootNode);
			tenant = getTenantFromStore(access, adyenStore);
		}

		return tenant;
	}

	/**
	 * Whether the batch's merchant references name more than one tenant, or name a tenant
	 * alongside a reference that cannot be attributed to any tenant.
	 *
	 * Items without a merchantReference are disregarded.
	 */
	private boolean hasMixedTenants(JsonNode rootNode) {
		JsonNode items = rootNode.get("notificationItems");
		if (items == null) {
			return false;
		}
		String agreed = null;
		boolean sawUnattributable = false;
		Iterator<JsonNode> notificationItems = items.elements();
		while (notificationItems.hasNext()) {
			JsonNode item = notificationItems.next().get("NotificationRequestItem");
			if (item == null) {
				continue;
			}
			JsonNode reference = item.get("merchantReference");
			if (reference == null || reference.isNull()) {
				continue;
			}
			String tenant = getTenantFromMerchantReference(reference.asText());
			if (tenant == null || tenant.length() == 0) {
				sawUnattributable = true;
				continue;
			}
			if (agreed == null) {
				agreed = tenant;
			} else if (!agreed.equals(tenant)) {
				return true;
			}
		}
		// Only unattributable references, e.g. just "x:1", give false, so the store lookup can
		// still resolve the tenant. "club1:1" together with "x:1" gives true.
		return agreed != null && sawUnattributable;
	}

	private String getTenantFromStore(Access access, String adyenStore) throws Exception {
		// Returns null when no store is given but "" when no document matches, and callers treat
		// both as no tenant.
		String tenant = "";
		if (adyenStore == null) {
			return null;
		}

		QueryMongoAdapter mongoQuery = new QueryMongoAdapter();
		mongoQuery.load(access);
		mongoQuery.setDatasource(GENERIC_DATABASE);
		mongoQuery.setCollection(GENERIC_COLLECTION_LEGAL_ENTITY);
		Document query = new Document().append(LEGAL_ENTITY_STORE_REFERENCE_FIELD, adyenStore);
		mongoQuery.setQuery(query);

		List<MongoResultMap> result = mongoQuery.getResults();
		if (result != null && result.size() > 0) {
			// With several documents for the same store, the first result decides the tenant.
			tenant = (String) result.get(0).getProperty(LEGAL_ENTITY_TENANT_FIELD);
		}

		return tenant;
	}

	// IMPORTANT:
	// For adyen payments we use a merchant reference of the form <tenant>:<paymentId>
	// to identify the tenant that initiated the payment. The tenant may carry an
	// "_offline" or "_payin" suffix; "payin" and "preorder" references carry the
	// tenant in their second part.
	private String getTenantFromMerchantReference(String reference) {
		if (reference == null) {
			return null;
		}

		int colon = reference.indexOf(':');
		// A missing colon, or a colon at the start as in ":5", means no tenant.
		if (colon <= 0) {
			return null;
		}
		String prefix = reference.substring(0, colon);
		String remainder = reference.substring(colon + 1);

		// Financial transactions charged with evntz account
		if (prefix.equals("ParkingOrder") || prefix.equals("HotelBooking") || prefix.equals("CoachInvoice")
				|| prefix.equals("Coach") || prefix.equals("MerchandiseOrder")) {
			// "ParkingOrder:77" resolves to evntz whatever follows the colon.
			return EVNTZ_TENANT;
		}

		if (prefix.equals("payin") || prefix.equals("preorder")) {
			int next = remainder.indexOf(':');
			// "payin:club2:55" gives "club2", while "payin:club2" with no second colon gives null.
			return next <= 0 ? null : asTenantName(remainder.substring(0, next));
		}

		// "club1_offline:9" and "club1_payin:9" both give "club1"; "_payin:9" leaves an empty
		// prefix and gives null.
		if (prefix.endsWith("_offline")) {
			prefix = prefix.substring(0, prefix.length() - "_offline".length());
		} else if (prefix.endsWith("_payin")) {
			prefix = prefix.substring(0, prefix.length() - "_payin".length());
		}
		return asTenantName(prefix);
	}

	/**
	 * A tenant name is taken from input we do not control and is spliced into the stored
	 * document, so only alphanumeric names are accepted. What does not look like a tenant is no
	 * tenant at all; the callback is then stored without one.
	 */
	private String asTenantName(String candidate) {
		// "club-1" or "club 1" is refused, and only ASCII letters and digits pass.
		if (candidate == null || candidate.length() == 0 || !candidate.matches("[A-Za-z0-9]+")) {
			return null;
		}
		return candidate;
	}

	private String getMerchantReference(JsonNode rootNode) {
		try {
			if (rootNode.get("notificationItems") == null) {
				return null;
			}

			// First non-null merchantReference among the items.
			Iterator<JsonNode> notificationItems = rootNode.get("notificationItems").elements();
			while (notificationItems.hasNext()) {
				// Items without a NotificationRequestItem are skipped rather than ending the
				// search.
				JsonNode item = notificationItems.next().get("NotificationRequestItem");
				JsonNode reference = item == null ? null : item.get("merchantReference");
				if (reference != null && !reference.isNull()) {
					return reference.asText();
				}
			}
		} catch (Exception e) {
			logger.warn("ADYEN: could not read merchantReference from a callback", e);
		}
		return null;
	}

	private String getAdyenStore(JsonNode rootNode) throws Exception {
		if (rootNode.get("notificationItems") == null) {
			logger.warn("Cannot find notification items to validate");
			return null;
		}

		Iterator<JsonNode> notificationItems = rootNode.get("notificationItems").elements();
		while (notificationItems.hasNext()) {
			try {
				JsonNode item = notificationItems.next();

				if (item.get("NotificationRequestItem") == null
						|| item.get("NotificationRequestItem").get("additionalData") == null
						|| item.get("NotificationRequestItem").get("additionalData").get("store") == null) {
					// Items without a store are skipped; the first item that has one supplies the
					// store.
					continue;
				}

				return item.get("NotificationRequestItem").get("additionalData").get("store").asText();
			} catch (Throwable t) {
				throw new Exception(t.getLocalizedMessage());
			}
		}

		return null;
	}
}
