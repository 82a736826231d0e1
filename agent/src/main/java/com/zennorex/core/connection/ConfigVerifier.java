package com.zennorex.core.connection;

import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Verifies Ed25519 signatures on config-update payloads pushed from the server.
 * <p>
 * The signed content is the string {@code configJson + version + timestamp},
 * verified with the server's Ed25519 public key.
 * Also tracks nonces to reject duplicate messages.
 */
public class ConfigVerifier {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigVerifier.class);
    private static final String ED25519 = "Ed25519";

    /** Maximum number of nonces to track before evicting oldest. */
    private static final int MAX_NONCES = 10_000;
    /** Nonces older than this are eligible for eviction. */
    private static final long NONCE_TTL_MS = 3_600_000; // 1 hour

    /**
     * An AtomicReference lets updatePublicKey swap the key on one thread while verifications on
     * other threads see it without locking.
     */
    private final AtomicReference<PublicKey> publicKey = new AtomicReference<>();
    /**
     * Insertion order is relied on here: the first entry is always the oldest, which capacity
     * eviction removes.
     */
    private final LinkedHashMap<String, Long> usedNonces = new LinkedHashMap<>();

    /**
     * Creates a new ConfigVerifier with the given server public key bytes.
     *
     * @param publicKeyBytes X.509 encoded Ed25519 public key
     */
    public ConfigVerifier(byte[] publicKeyBytes) {
        // With null bytes the key stays unset, and every later verify call returns false.
        if (publicKeyBytes != null) {
            try {
                KeyFactory kf = KeyFactory.getInstance(ED25519);
                publicKey.set(kf.generatePublic(new X509EncodedKeySpec(publicKeyBytes)));
            } catch (Exception e) {
                // Malformed key bytes fail construction outright instead of leaving a verifier
                // that rejects everything.
                throw new RuntimeException("Failed to load Ed25519 public key", e);
            }
        }
    }

    /**
     * Creates a new ConfigVerifier with a pre-loaded public key.
     *
     * @param publicKey the Ed25519 public key
     */
    public ConfigVerifier(PublicKey publicKey) {
        this.publicKey.set(publicKey);
    }

    /**
     * Verifies a signature over an arbitrary JSON payload.
     *
     * @param jsonPayload     the raw JSON string that was signed
     * @param signatureBase64 the Base64-encoded Ed25519 signature
     * @return true if the signature is valid
     */
    public boolean verifyPayload(String jsonPayload, String signatureBase64) {
        PublicKey key = publicKey.get();
        if (key == null) {
            LOG.warn("Zennorex: No server public key — rejecting unsigned payload");
            return false;
        }
        try {
            // A fresh Signature is created per call because instances hold state and are not
            // thread-safe.
            Signature sig = Signature.getInstance(ED25519);
            sig.initVerify(key);
            sig.update(jsonPayload.getBytes(StandardCharsets.UTF_8));
            // Malformed Base64 throws IllegalArgumentException, which the catch below turns into
            // false.
            return sig.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (Exception e) {
            LOG.warn("Zennorex: Payload signature verification failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Verifies the Ed25519 signature of a config-update payload.
     * <p>
     * The signed content is {@code configJson + version + timestamp} encoded as UTF-8.
     *
     * @param configJson        the raw JSON string of the config
     * @param version           the config version number
     * @param timestamp         the timestamp from the server
     * @param signatureBase64   the Base64-encoded Ed25519 signature
     * @return true if the signature is valid
     */
    public boolean verify(String configJson, int version, String timestamp, String signatureBase64) {
        PublicKey key = publicKey.get();
        if (key == null) {
            LOG.warn("Zennorex: No server public key — rejecting unsigned payload");
            return false;
        }
        try {
            Signature sig = Signature.getInstance(ED25519);
            sig.initVerify(key);
            // The int is appended in decimal with no separator. For example, "{}" with version 3
            // and timestamp "T" signs "{}3T". The server must build exactly the same string.
            String payload = configJson + version + timestamp;
            sig.update(payload.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (Exception e) {
            LOG.warn("Zennorex: Config signature verification failed: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Updates the server public key used for signature verification.
     * Called during re-registration when the server provides a new key.
     *
     * @param newKeyBytes X.509 encoded Ed25519 public key
     * @throws Exception if the key bytes are invalid
     */
    public void updatePublicKey(byte[] newKeyBytes) throws Exception {
        KeyFactory kf = KeyFactory.getInstance(ED25519);
        // The key is set only after generatePublic succeeds, so invalid bytes throw and the
        // previous key stays in use.
        publicKey.set(kf.generatePublic(new X509EncodedKeySpec(newKeyBytes)));
    }

    /**
     * Checks whether a nonce has been seen before and records it if not.
     * Evicts old entries when the set exceeds {@link #MAX_NONCES}.
     *
     * @param nonce the nonce to check
     * @return true if the nonce is new (not a replay), false if already seen
     */
    public boolean checkNonce(String nonce) {
        // A null or empty nonce is rejected as if it were a replay.
        if (nonce == null || nonce.isEmpty()) {
            return false;
        }
        synchronized (usedNonces) {
            // Evict expired nonces
            long now = System.currentTimeMillis();
            // The TTL sweep runs on every call, before the duplicate check. A nonce last seen more
            // than an hour ago is forgotten and will be accepted again. The sweep scans up to
            // 10,000 entries.
            usedNonces.entrySet().removeIf(e -> now - e.getValue() > NONCE_TTL_MS);

            if (usedNonces.containsKey(nonce)) {
                return false; // replay detected
            }
            usedNonces.put(nonce, now);

            // Evict oldest if over capacity
            while (usedNonces.size() > MAX_NONCES) {
                var it = usedNonces.entrySet().iterator();
                it.next();
                it.remove();
            }
            return true;
        }
    }
}
