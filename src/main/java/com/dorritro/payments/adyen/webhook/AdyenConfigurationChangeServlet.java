package com.dorritro.payments.adyen.webhook;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Webhook servlet for receiving configuration-change callbacks from Adyen.
 * 
 * <ul>
 * <li>Validates HMAC signatures</li>
 * <li>Notifies registered listeners of webhook events</li>
 * <li>Acknowledges the delivery with 200 OK once the listeners have been notified</li>
 * </ul>
 * 
 * <p>
 * Signature validation and listener notification run asynchronously on an
 * executor pool.
 * </p>
 * 
 * @see AdyenConfigurationChangeCallBackListener
 */
public class AdyenConfigurationChangeServlet extends HttpServlet {

  /**
   * The volatile configuration fields below are replaced whole by applyConfiguration and read once
   * per request in service, so a request never mixes values from two configurations.
   */
  private static final long serialVersionUID = -7678421225784361457L;

  // Configuration fields - volatile for safe reading across threads when modifying configuration
  private volatile String[] hmacSecretsArray = null;
  /**
   * 100000 is also the fallback applyConfiguration uses when max_payload cannot be parsed.
   */
  private volatile int maxPayload = 100000;
  private volatile long timeout = DEFAULT_TIMEOUT;

  private static final Logger logger = LoggerFactory.getLogger(AdyenConfigurationChangeServlet.class);

  /**
   * Concurrent set: listeners can be added or removed while async tasks iterate it. Registering
   * the same listener twice leaves one entry, so it is notified once.
   */
  private final Set<AdyenConfigurationChangeCallBackListener> callbackListeners = ConcurrentHashMap.newKeySet();

  // Executor for async webhook processing. Created on activate (or if it was shut down),
  // resized in place when the configuration changes.
  private ThreadPoolExecutor executor = null;
  private final Object executorLock = new Object();

  /**
   * Milliseconds, per the comment. Replaced by ADYEN_CALLBACK_TIMEOUT on every applyConfiguration
   * call with a non-null config.
   */
  private static final long DEFAULT_TIMEOUT = 10000L; // 10 seconds
  // Thread-pool defaults
  private static final int MAX_THREAD_COUNT = 20;
  private static final int CORE_THREAD_COUNT = 1;
  private static final int DEFAULT_QUEUE_CAPACITY = 200;
  // HMAC algorithm constant
  private static final String HMAC_ALGORITHM = "HmacSHA256";
  private static final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Validated HMAC keys, remembered per {@link #webhookCacheKey}. Every configured key
   * may have to be tried for a payload, so keys that validated before for the same
   * cache key are tried first. A cached key is only used while it is still configured.
   * An entry can hold more than one key.
   */
  private final Map<String, List<String>> hmacKeyCache = new ConcurrentHashMap<>();
  /**
   * Once reached, new cache keys are not learned until the cache is cleared, which happens when
   * new secrets are configured or on deactivate.
   */
  private static final int HMAC_CACHE_MAX_ENTRIES = 256;
  /** Bound for one entry's key list; beyond it a newly validated key is not cached
   * (it still validates via the configured-key scan). */
  private static final int HMAC_CACHE_MAX_KEYS_PER_ENTRY = 8;

  /**
   * Component activation - called when servlet is activated
   */
  public void activate(Map<String, String> config) {
    logger.info("Activating AdyenConfigurationChangeServlet: {}", config == null ? null : config.keySet());
    // Create the pool on first activation, or rebuild it if it was previously shut
    // down. Configuration is reloaded in both cases.
    synchronized (executorLock) {
      // queue_capacity is only read here; later configuration changes resize core and max threads
      // but never the queue.
      if (executor == null || executor.isShutdown()) {
        executor = Utils.newWebhookExecutor(
            "adyen-cfg",
            readPositiveInt(config, "core_thread_count", CORE_THREAD_COUNT),
            readPositiveInt(config, "max_thread_count", MAX_THREAD_COUNT),
            readPositiveInt(config, "queue_capacity", DEFAULT_QUEUE_CAPACITY));
      }
      // Runs under executorLock, which applyConfiguration takes again. Java monitors are
      // reentrant, so this does not block, and the new pool is resized to the same sizes.
      applyConfiguration(config);
    }
  }

  /**
   * Configuration change handler
   */
  public void modified(Map<String, String> config) {
    logger.info("Configuration modified for AdyenConfigurationChangeServlet: {}",
        config == null ? null : config.keySet());
    // Does not create the executor. Until activate runs, service answers 503.
    applyConfiguration(config);
  }

  /**
   * Component deactivation - called when servlet is deactivated
   */
  public void deactivate() {
    logger.info("Deactivating AdyenConfigurationChangeServlet");
    hmacKeyCache.clear();
    // Shut down the async webhook executor, forcing it if it does not finish in time.
    synchronized (executorLock) {
      if (executor != null) {
        executor.shutdown();
        try {
          // Waits up to 5 seconds for queued and running deliveries before interrupting them.
          if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
            executor.shutdownNow();
          }
        } catch (InterruptedException e) {
          executor.shutdownNow();
          Thread.currentThread().interrupt();
        }
        // Nulling the field makes service answer 503 until the next activate rebuilds the pool.
        executor = null;
      }
    }
  }

  // Helper method to apply configuration changes
  private void applyConfiguration(Map<String, String> config) {
    // A null config keeps every previous value, including the timeout. In activate the pool is
    // still built with the defaults.
    if (config == null)
      return;

    // Read timeout from environment variable
    this.timeout = getTimeout();

    // Thread-pool sizes are re-read on every configuration change and applied in place.
    final int coreThreads = readPositiveInt(config, "core_thread_count", CORE_THREAD_COUNT);
    final int maxThreads = readPositiveInt(config, "max_thread_count", MAX_THREAD_COUNT);
    synchronized (executorLock) {
      if (executor != null) {
        // Only core and max sizes change; queued work is kept.
        Utils.resizeWebhookExecutor(executor, coreThreads, maxThreads);
      }
    }

    // Load HMAC secrets from properties (comma-separated array).
    // Every configured key is tried during signature validation, not just the first.
    String hmacSecrets = config.get("hmac_secrets");
    if (hmacSecrets != null && !hmacSecrets.trim().isEmpty()) {
      // Entries are kept untrimmed and trimmed when used. String.split drops trailing empty
      // strings, so "a,b," gives two entries, while "a,,b" keeps a blank middle entry that the key
      // scan skips. The logged count includes such blanks.
      this.hmacSecretsArray = hmacSecrets.split(",");
      logger.info("Configured {} HMAC key(s) for signature validation: {}",
          this.hmacSecretsArray.length, Utils.describeHmacKeys(this.hmacSecretsArray));
      // Cached entries may reference keys that are no longer configured.
      hmacKeyCache.clear();
    } else {
      logger.warn("No HMAC secrets configured");
      this.hmacSecretsArray = null;
    }

    // Load max_payload
    if (config.get("max_payload") != null) {
      try {
        // An absent key keeps the previous limit, but an unparseable value resets it to 100000
        // rather than keeping the previous one.
        this.maxPayload = Integer.parseInt(config.get("max_payload"));
      } catch (NumberFormatException e) {
        logger.warn("Invalid max_payload, using default: {}", 100000);
        this.maxPayload = 100000;
      }
    }

  }

  /**
   * Reads a positive int from {@code config}, falling back to {@code defaultValue}
   * when the key is absent, unparseable, or non-positive.
   */
  private int readPositiveInt(Map<String, String> config, String key, int defaultValue) {
    final String raw = config == null ? null : config.get(key);
    if (raw == null) {
      return defaultValue;
    }
    try {
      // Trimmed, so " 4 " gives 4. "0" or "-3" gives the default.
      final int parsed = Integer.parseInt(raw.trim());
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

  /**
   * Reads timeout from ADYEN_CALLBACK_TIMEOUT environment variable
   */
  private long getTimeout() {
    String envTimeout = System.getenv("ADYEN_CALLBACK_TIMEOUT");
    if (envTimeout == null) {
      return DEFAULT_TIMEOUT;
    }
    try {
      // Not trimmed; " 5000" is unparseable and gives 10000.
      return Long.parseLong(envTimeout);
    } catch (NumberFormatException e) {
      return DEFAULT_TIMEOUT;
    }
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // Extract HMAC signature and protocol from headers (always from request)
    final String hmacSignature = request.getHeader("hmacsignature");
    final String protocol = request.getHeader("protocol");

    // Validate HMAC headers are present before reading the payload
    if (hmacSignature == null || hmacSignature.isEmpty()) {
      logger.warn("Missing hmacsignature header");
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    
    // Exact, case-sensitive match against "HmacSHA256".
    if (protocol == null || !protocol.equals(HMAC_ALGORITHM)) {
      logger.warn("Invalid or missing protocol header. Expected: {}, Got: {}", HMAC_ALGORITHM, protocol);
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    // Capture volatile fields for this request to ensure consistent values through processing pipeline
    final String[] currentHmacSecrets = this.hmacSecretsArray;
    final int currentMaxPayload = this.maxPayload;
    final String currentPathInfo = request.getPathInfo();

    // Validate configuration is complete before processing
    if (currentHmacSecrets == null || currentHmacSecrets.length == 0) {
      logger.error("No HMAC secrets configured - cannot validate webhook signature");
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }

    // Snapshot the executor under the lock
    final ThreadPoolExecutor currentExecutor;
    synchronized (executorLock) {
      currentExecutor = executor;
    }
    // Null before activate or after deactivate.
    if (currentExecutor == null || currentExecutor.isShutdown()) {
      logger.error("Executor not available");
      response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      return;
    }

    // Now read payload with payload size limit to prevent memory exhaustion
    final String payload;
    try {
      // Any IOException from the bounded read is answered with 401, and no async delivery is
      // started.
      payload = Utils.readLimitedPayload(request, currentMaxPayload, logger);
    } catch (IOException e) {
      logger.debug("Could not read the webhook payload from {}: {}", request.getRemoteAddr(), e.getMessage());
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }

    // Client address, logged when the delivery is rejected.
    final String remoteAddr = request.getRemoteAddr();

    // The response is completed later through this delivery handle. See Utils.AsyncDelivery.
    final Utils.AsyncDelivery delivery = Utils.AsyncDelivery.start(request, timeout, logger);

    // Validation and callbacks run asynchronously; a delivery that can no longer be
    // claimed is skipped.
    Runnable processWebhook = () -> {
      // Every path after a successful claim ends in exactly one finish call.
      if (!delivery.claim()) {
        return;
      }
      try {
        // Try the keys already known for this webhook type first. Only if none of
        // them validates is every configured key tried.
        final String cacheKey = webhookCacheKey(payload);
        // The cache only decides which keys are tried first. Any key still has to reproduce the
        // signature, so a payload's type fields can change the trial order but cannot make an
        // invalid signature pass.
        final List<String> cachedKeys = cacheKey == null ? null : hmacKeyCache.get(cacheKey);
        String validatingKey = null;
        boolean fromCache = false;
        // A cached entry whose keys are all no longer configured yields null here. The full scan
        // then skips those keys, and the newly found key is appended to that entry.
        if (cachedKeys != null) {
          validatingKey = findValidatingCachedKey(payload, hmacSignature, cachedKeys, currentHmacSecrets);
          fromCache = validatingKey != null;
        }
        if (validatingKey == null) {
          // Cached keys are skipped here, they were already tried.
          validatingKey = findValidatingHmacKey(payload, hmacSignature, currentHmacSecrets, cachedKeys);
        }

        if (validatingKey == null) {
          logger.warn("HMAC signature validation failed after trying {} key(s) on path '{}'",
              currentHmacSecrets.length, currentPathInfo);
          delivery.finish(HttpServletResponse.SC_UNAUTHORIZED);
          return;
        }
        
        // Remember a key found by the configured-key scan for this webhook type,
        // alongside any keys already cached for it, within the cache bounds.
        if (!fromCache && cacheKey != null) {
          // The size check and the put are separate steps, so concurrent deliveries for new cache
          // keys can take the map slightly past 256 entries.
          if (cachedKeys == null
              && hmacKeyCache.size() >= HMAC_CACHE_MAX_ENTRIES) {
            // The validated webhook is still accepted - only the learning is skipped.
            logger.warn("HMAC key cache at capacity ({} entries) - not caching {}",
                HMAC_CACHE_MAX_ENTRIES, cacheKey);
          } else if (cachedKeys == null) {
            // Stored lists are immutable, so other tasks can iterate an entry without locking.
            // Growing an entry replaces the list instead of changing it.
            hmacKeyCache.put(cacheKey, List.of(validatingKey));
            logger.info("Learned HMAC key {} for {}", Utils.hmacKeyFingerprint(validatingKey), cacheKey);
          } else if (cachedKeys.size() >= HMAC_CACHE_MAX_KEYS_PER_ENTRY) {
            logger.warn("{} already has {} cached HMAC key(s) - not caching {}",
                cacheKey, cachedKeys.size(), Utils.hmacKeyFingerprint(validatingKey));
          } else {
            final List<String> grown = new ArrayList<>(cachedKeys);
            grown.add(validatingKey);
            hmacKeyCache.put(cacheKey, List.copyOf(grown));
            logger.info("Learned ADDITIONAL HMAC key {} for {} (now {} keys)",
                Utils.hmacKeyFingerprint(validatingKey), cacheKey, grown.size());
          }
        }

        logger.debug("HMAC signature validated successfully by key {} for {} on path '{}' ({})",
            Utils.hmacKeyFingerprint(validatingKey), cacheKey, currentPathInfo,
            fromCache ? "cached" : "full scan");

        // Each listener is invoked inside its own try/catch so a failure in one does not
        // skip the others.
        for (AdyenConfigurationChangeCallBackListener listener : callbackListeners) {
          // Iteration over the concurrent key set is weakly consistent: a listener registered
          // during the loop may or may not be notified, and no ConcurrentModificationException is
          // thrown.
          try {
            listener.onReceive(payload);
          } catch (Exception e) {
            logger.error("Error in callback listener: {}", e.getMessage(), e);
          }
        }

        // Sent only after every listener has returned, even if some threw, so listener run time
        // counts against the delivery timeout.
        delivery.finish(HttpServletResponse.SC_OK);

      } catch (Exception e) {
        // Covers anything thrown after the claim outside the per-listener catches, such as errors
        // while caching or logging.
        logger.error("Unexpected error processing webhook: {}", e.getMessage(), e);
        delivery.finish(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    };

    try {
      currentExecutor.execute(processWebhook);
    } catch (RejectedExecutionException e) {
      // Pool and queue are full: reject the delivery with 503 instead of queueing more work.
      logger.error("Webhook executor saturated ({}/{} threads busy, {} queued) - rejecting delivery from {}",
          currentExecutor.getActiveCount(), currentExecutor.getMaximumPoolSize(),
          currentExecutor.getQueue().size(), remoteAddr);
      // Reached on the container thread; the task never ran, so this is the only finish call for
      // the delivery.
      delivery.finish(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    }
  }

  /**
   * The key {@link #hmacKeyCache} is indexed by: {@code environment|balancePlatform|type}.
   *
   * <p>An unparseable payload or a missing field yields null: nothing is cached for
   * that delivery, and the webhook is still verified via the configured-key scan.</p>
   */
  private String webhookCacheKey(final String payload) {
    try {
      // The payload is parsed here before its signature is checked, which is why failures are
      // logged at debug level only.
      final JsonNode root = objectMapper.readTree(payload);
      final JsonNode eventCode = root.get("type");
      final JsonNode environment = root.get("environment");
      final JsonNode data = root.get("data");
      final JsonNode balancePlatform = data == null ? null : data.get("balancePlatform");
      if (eventCode == null || environment == null || balancePlatform == null) {
        return null;
      }
      // For example, environment "test", balancePlatform "BP1" and type "X" give "test|BP1|X".
      return environment.asText() + "|" + balancePlatform.asText() + "|" + eventCode.asText();
    } catch (Throwable t) {
      // Debug only: the payload has not been verified yet at this point.
      logger.debug("Could not derive an HMAC cache key: {}", t.getMessage());
      return null;
    }
  }

  /**
   * Tries the keys already cached for this webhook type, in remembered order. Only keys that are
   * still configured are tried.
   *
   * @param payload raw JSON webhook payload
   * @param receivedSignature signature extracted from the "hmacsignature" header
   * @param cachedKeys keys that validated for this webhook type in the past
   * @param currentHmacSecrets currently configured keys
   * @return the cached key that produced the matching signature, or null
   */
  private String findValidatingCachedKey(final String payload, final String receivedSignature,
      final List<String> cachedKeys, final String[] currentHmacSecrets) {
    for (final String hmacKeyHex : cachedKeys) {
      // Cached keys are trimmed, so they are compared against trimmed configured entries. A key
      // removed from configuration is skipped even if it is still cached.
      if (!isConfiguredKey(hmacKeyHex, currentHmacSecrets)) {
        continue;
      }
      try {
        final String calculatedSignature = calculateHmacSignature(hmacKeyHex, payload);
        if (secureCompare(calculatedSignature, receivedSignature)) {
          return hmacKeyHex;
        }
      } catch (Exception e) {
        logger.error("Error calculating HMAC with cached key {}: {}", Utils.hmacKeyFingerprint(hmacKeyHex), e.getMessage());
      }
    }
    return null;
  }

  /**
   * @param key trimmed candidate key
   * @param hmacSecrets configured keys, untrimmed
   * @return true if the key is currently configured (after trimming), false otherwise
   */
  private static boolean isConfiguredKey(final String key, final String[] hmacSecrets) {
    for (final String candidate : hmacSecrets) {
      // A configured " abc " matches the cached "abc".
      if (key.equals(candidate.trim())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tries configured keys in order and returns the one that validates.
   *
   * @param payload raw JSON webhook payload, exactly as it was read from the request
   * @param receivedSignature signature extracted from the "hmacsignature" header
   * @param hmacSecrets hex-encoded HMAC keys, one per array entry
   * @param alreadyTried keys already tried via the cache (or null), which are skipped
   * @return the key that produced a matching signature, or null if none validate
   */
  private String findValidatingHmacKey(final String payload, final String receivedSignature, final String[] hmacSecrets,
      final List<String> alreadyTried) {
    for (final String hmacKeyHex : hmacSecrets) {
      // Returned and cached in trimmed form, which is what isConfiguredKey compares against.
      final String trimmedKey = hmacKeyHex.trim();
      // Trim so a key written as " abc , def" validates like "abc,def".
      // Blank entries (e.g. a trailing comma) are skipped outright.
      if (trimmedKey.isEmpty() || (alreadyTried != null && alreadyTried.contains(trimmedKey))) {
        continue;
      }
      try {
        // An odd-length key makes hexStringToByteArray throw, and the catch below skips that key.
        final String calculatedSignature = calculateHmacSignature(trimmedKey, payload);
        if (secureCompare(calculatedSignature, receivedSignature)) {
          return trimmedKey;
        }
      } catch (Exception e) {
        // Keep trying the remaining keys; a malformed key must not block validation.
        // Fingerprint only: the raw key is secret material.
        logger.error("Error calculating HMAC with key {}: {}", Utils.hmacKeyFingerprint(trimmedKey), e.getMessage());
      }
    }
    return null;
  }

  /**
   * Calculate HMAC-SHA256 signature.
   * 
   * The signature is computed over the raw JSON payload exactly as delivered.
   * 
   * @param hmacKeyHex hex-encoded HMAC key
   * @param payload raw JSON webhook payload
   * @return Base64-encoded signature
   * @throws NoSuchAlgorithmException if HMAC algorithm not available
   * @throws InvalidKeyException if HMAC key is invalid
   */
  private String calculateHmacSignature(String hmacKeyHex, String payload)
      throws NoSuchAlgorithmException, InvalidKeyException {
    // Decode hex-encoded key
    byte[] keyBytes = hexStringToByteArray(hmacKeyHex);

    // Use UTF-8 encoding (standard for JSON webhooks)
    byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);

    // A new Mac for each call, because Mac instances are stateful and tasks run on several pool
    // threads at once.
    Mac hmacSha256 = Mac.getInstance(HMAC_ALGORITHM);
    SecretKeySpec secretKey = new SecretKeySpec(keyBytes, HMAC_ALGORITHM);
    hmacSha256.init(secretKey);

    byte[] hash = hmacSha256.doFinal(payloadBytes);
    // A 32-byte HMAC-SHA256 result encodes to 44 Base64 characters, which must equal the header
    // exactly; surrounding whitespace in the header fails the match.
    return Base64.getEncoder().encodeToString(hash);
  }

  /**
   * Convert hex string to byte array
   * 
   * @param hex hex string
   * @return byte array
   */
  private byte[] hexStringToByteArray(String hex) {
    // Two hex digits per byte: "0aff" gives {0x0A, (byte) 0xFF}. An odd length reads past the end
    // and throws StringIndexOutOfBoundsException.
    int len = hex.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
          + Character.digit(hex.charAt(i + 1), 16));
    }
    return data;
  }

  /**
   * Compare two signatures securely using constant-time comparison.
   * 
   * Uses MessageDigest.isEqual() which is protected against timing attacks,
   * preventing attackers from brute-forcing signatures by measuring response times.
   * 
   * @param signature1 first signature to compare
   * @param signature2 second signature to compare
   * @return true if signatures match, false otherwise
   */
  private boolean secureCompare(String signature1, String signature2) {
    // A missing signature never matches. isEqual also returns false when the lengths differ.
    if (signature1 == null || signature2 == null) {
      return false;
    }
    // MessageDigest.isEqual implements constant-time comparison, protecting against timing attacks
    return MessageDigest.isEqual(
        signature1.getBytes(StandardCharsets.UTF_8),
        signature2.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Register a callback listener to receive webhook notifications.
   * Listeners are notified asynchronously when webhooks are received.
   * 
   * @param listener the listener to register
   */
  public void registerCallBackListener(AdyenConfigurationChangeCallBackListener listener) {
    // ConcurrentHashMap key sets reject null, so a null listener throws NullPointerException here.
    callbackListeners.add(listener);
    logger.debug("Registered callback listener: {}", listener.getClass().getSimpleName());
  }

  /**
   * Unregister a callback listener.
   * 
   * @param listener the listener to unregister
   */
  public void deRegisterCallBackListener(AdyenConfigurationChangeCallBackListener listener) {
    callbackListeners.remove(listener);
    logger.debug("Deregistered callback listener: {}", listener.getClass().getSimpleName());
  }

  /**
   * Returns the number of registered callback listeners.
   * 
   * @return count of registered listeners
   */
  public int getListenerCount() {
    return callbackListeners.size();
  }
}
