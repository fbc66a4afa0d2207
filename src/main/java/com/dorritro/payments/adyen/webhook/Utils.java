package com.dorritro.payments.adyen.webhook;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;

public class Utils {

	public static boolean validateHmacSignature(final String hmacSignatureKey,
			final String hmacSignature, final byte[] payloadBytes) throws Exception {

		Base64 base64 = new Base64();

		String protocol = "HmacSHA256";

		try {
			// The key is hex text. An odd length or a non-hex character throws DecoderException.
			final byte[] keyBytes = Hex.decodeHex(hmacSignatureKey.toCharArray());
			final Mac hmacSha256 = Mac.getInstance(protocol);
			final SecretKey secretKey = new SecretKeySpec(keyBytes, hmacSha256.getAlgorithm());

			hmacSha256.init(secretKey);

			final byte[] signedPayload = hmacSha256.doFinal(payloadBytes);
			final byte[] encodedSignedPayload = base64.encode(signedPayload);

			// MessageDigest.isEqual compares in time independent of where the bytes differ. A null
			// signature becomes the text "null", which never equals the 44-character Base64 of a
			// 32-byte HMAC.
			return MessageDigest.isEqual((hmacSignature + "").getBytes("ASCII"), encodedSignedPayload);

		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (UnsupportedEncodingException e) {
			throw e;
		} catch (DecoderException e) {
			throw e;
		} catch (InvalidKeyException e) {
			throw e;

		}
	}

	/**
	 * 8 hex chars of the SHA-256 of a key, so which key was used is visible in the
	 * logs without putting (parts of) the actual secret there. Returns "empty" for
	 * a missing or blank key.
	 */
	public static String hmacKeyFingerprint(final String hmacSignatureKey) {
		if (hmacSignatureKey == null || hmacSignatureKey.trim().isEmpty()) {
			return "empty";
		}
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// The key is trimmed before hashing, so keys that differ only by surrounding
			// whitespace share a fingerprint.
			final byte[] hash = digest.digest(hmacSignatureKey.trim().getBytes(StandardCharsets.UTF_8));
			// The first 8 of 64 hex chars, which are the first 4 digest bytes.
			return Hex.encodeHexString(hash).substring(0, 8);
		} catch (NoSuchAlgorithmException e) {
			return "unknown";
		}
	}

	/** Fingerprints of all keys, e.g. [1a2b3c4d, 5e6f7a8b]. */
	public static String describeHmacKeys(final String[] hmacSignatureKeys) {
		if (hmacSignatureKeys == null || hmacSignatureKeys.length == 0) {
			return "[]";
		}
		final StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < hmacSignatureKeys.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(hmacKeyFingerprint(hmacSignatureKeys[i]));
		}
		return sb.append("]").toString();
	}

	private static final long KEEP_ALIVE_SECONDS = 60;

	/**
	 * Thread pool that first fills up to maximumPoolSize threads and only THEN
	 * queues.
	 */
	public static ThreadPoolExecutor newWebhookExecutor(final String name,
			final int corePoolSize, final int maximumPoolSize, final int queueCapacity) {
		final GrowFirstQueue queue = new GrowFirstQueue(queueCapacity);
		// The maximum is raised to at least corePoolSize, because the constructor throws
		// IllegalArgumentException when maximum is below core.
		final ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize,
				Math.max(corePoolSize, maximumPoolSize), KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, queue,
				namedThreadFactory(name));
		queue.executor = executor;
		// pool already at its maximum -> queue the task after all; only a full
		// queue (or a shut down pool) rejects it
		executor.setRejectedExecutionHandler((r, e) -> {
			// Reached when the pool is already at maximumPoolSize, so the task goes into the queue
			// after all. forceOffer skips the grow-first check, which would otherwise refuse
			// again, but it still respects queueCapacity.
			if (e.isShutdown() || !queue.forceOffer(r)) {
				throw new RejectedExecutionException("webhook executor saturated");
			}
		});
		return executor;
	}

	private static ThreadFactory namedThreadFactory(final String name) {
		final AtomicInteger threadNumber = new AtomicInteger(1);
		// Threads are named name-1, name-2, and so on, counting from 1.
		return (runnable) -> new Thread(runnable, name + "-" + threadNumber.getAndIncrement());
	}

	/**
	 * Keeps the "core <= maximum" invariant when changing both at once. Growing
	 * sets maximum before core, shrinking does it the other way round, so the
	 * invariant also holds between the two calls.
	 */
	public static void resizeWebhookExecutor(final ThreadPoolExecutor executor, final int corePoolSize,
			final int maximumPoolSize) {
		// Core is never below 1, and the maximum is never below the core.
		final int core = Math.max(1, corePoolSize);
		final int maximum = Math.max(core, maximumPoolSize);
		// The order keeps core <= maximum at every step. For example, going from core 4 / max 8 to
		// core 2 / max 3 gives maximum 3 < 4, so core must drop first.
		if (maximum >= executor.getCorePoolSize()) {
			executor.setMaximumPoolSize(maximum);
			executor.setCorePoolSize(core);
		} else {
			executor.setCorePoolSize(core);
			executor.setMaximumPoolSize(maximum);
		}
	}

	/**
	 * Watches the timeout of an async webhook request. The timeout listener and
	 * the processing thread race via claim() - first claim() wins, the loser does
	 * not touch the response.
	 */
	public static final class AsyncDelivery implements AsyncListener {

		private final AsyncContext context;
		private final Logger logger;
		private final String remoteAddress;
		private final long timeoutMillis;
		private final AtomicBoolean owned = new AtomicBoolean(false);

		private AsyncDelivery(final AsyncContext context, final Logger logger,
				final String remoteAddress, final long timeoutMillis) {
			this.context = context;
			this.logger = logger;
			this.remoteAddress = remoteAddress;
			this.timeoutMillis = timeoutMillis;
		}

		public static AsyncDelivery start(final HttpServletRequest request,
				final long timeoutMillis, final Logger logger) {
			final AsyncContext context = request.startAsync();
			// The timeout counts from startAsync, so time spent waiting in the executor queue uses
			// it up.
			context.setTimeout(timeoutMillis);
			final AsyncDelivery delivery = new AsyncDelivery(context, logger, request.getRemoteAddr(),
					timeoutMillis);
			context.addListener(delivery);
			return delivery;
		}

		/** True only for the first caller - the thread that gets true owns the response. */
		public boolean claim() {
			return owned.compareAndSet(false, true);
		}

		public void finish(final int status) {
			try {
				((HttpServletResponse) context.getResponse()).setStatus(status);
			} catch (Exception getResponseException) {
				logger.warn("Webhook response from {} was already gone, could not set status {}: {}", remoteAddress,
						status, getResponseException.getMessage());
			}
			try {
				context.complete();
			} catch (Exception completeException) {
				logger.warn("Could not complete the async context of a webhook from {}: {}", remoteAddress,
						completeException.getMessage());
			}
		}

		@Override
		public void onTimeout(final AsyncEvent event) {
			if (claim()) {
				logger.error(
						"Webhook from {} timed out after {} ms BEFORE processing started - dropping it, Adyen redelivers. "
								+ "The task waited in the executor queue longer than the timeout: lower queue_capacity or raise timeout.",
						remoteAddress, timeoutMillis);
				finish(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			} else {
				logger.error(
						"Webhook from {} timed out after {} ms WHILE being processed - the listeners may still finish, but the response is the container's.",
						remoteAddress, timeoutMillis);
			}
		}

		@Override
		public void onError(final AsyncEvent event) {
			// Claiming on error keeps the processing thread from writing to the response later.
			if (claim()) {
				logger.error("Async error on a webhook from {} before processing started", remoteAddress,
						event.getThrowable());
			}
		}

		@Override
		public void onComplete(final AsyncEvent event) {
		}

		@Override
		public void onStartAsync(final AsyncEvent event) {
		}
	}

	/** Reads the request body as UTF-8, failing once it exceeds payloadMaxBytes. */
	public static String readLimitedPayload(final HttpServletRequest request,
			final int payloadMaxBytes, final Logger logger) throws IOException {
		try (ServletInputStream inputStream = request.getInputStream()) {
			final ByteArrayOutputStream payloadBuffer = new ByteArrayOutputStream();
			final byte[] buf = new byte[4096];
			int bytesRead;
			int totalBytesRead = 0;
			while ((bytesRead = inputStream.read(buf, 0, buf.length)) != -1) {
				totalBytesRead += bytesRead;
				// The check runs before the write, so the buffer never holds more than
				// payloadMaxBytes. For example, with a limit of 10000, three full 4096-byte reads
				// reach 12288 and throw on the third.
				if (totalBytesRead > payloadMaxBytes) {
					logger.warn("Payload exceeds allowed limit of {} bytes [{}/{}]", payloadMaxBytes,
							request.getRemoteAddr(), request.getRemoteHost());
					throw new IOException("Payload exceeds limit");
				}
				payloadBuffer.write(buf, 0, bytesRead);
			}
			return payloadBuffer.toString(StandardCharsets.UTF_8);
		}
	}

	/**
	 * Refuses offers while the pool can still grow and all its threads are busy,
	 * so the executor starts a new thread instead of queueing. Otherwise a plain
	 * (bounded) offer.
	 */
	private static final class GrowFirstQueue extends LinkedBlockingQueue<Runnable> {

		private static final long serialVersionUID = 1L;
		private transient volatile ThreadPoolExecutor executor;

		private GrowFirstQueue(final int capacity) {
			super(capacity);
		}

		@Override
		public boolean offer(final Runnable r) {
			// executor is null until newWebhookExecutor assigns it, and in that window this
			// behaves as a plain bounded offer.
			final ThreadPoolExecutor p = executor;
			// Returning false here is what makes ThreadPoolExecutor add a thread beyond core,
			// because it only grows when the queue refuses. The task is refused only while the
			// pool is below its maximum and every existing thread is busy.
			if (p != null && p.getPoolSize() < p.getMaximumPoolSize() && p.getActiveCount() >= p.getPoolSize()) {
				return false;
			}
			return super.offer(r);
		}

		/** Bypasses the grow-first check; used by the rejection handler. */
		private boolean forceOffer(final Runnable r) {
			return super.offer(r);
		}
	}
}
