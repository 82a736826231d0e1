package com.zennorex.core.connection;

import com.zennorex.common.json.ZennorexJson;
import com.zennorex.common.model.ApplicationConfig;
import com.zennorex.common.model.HeartbeatRequest;
import com.zennorex.common.model.RegistrationRequest;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Manages HTTP communication with the Zennorex server for registration,
 * heartbeats, data export, and configuration retrieval.
 */
public class ServerConnection {

    private static final Logger LOG = LoggerFactory.getLogger(ServerConnection.class);
    private static final ObjectMapper MAPPER = ZennorexJson.mapper();
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String JSON_MEDIA_TYPE = "application/json";
    private static final String PROTOCOL_VERSION_HEADER = "X-Zennorex-Protocol-Version";
    private static final String AGENTS_PATH = "/api/v1/agents/";
    private static final String REFRESH_TOKEN_FIELD = "refreshToken";
    private static final String SERVER_PUBLIC_KEY_FIELD = "serverPublicKey";

    private final String baseUrl;
    private final String bootstrapToken;
    private final HttpClient httpClient;
    /**
     * These are volatile because the heartbeat thread reads them while register and refreshToken
     * replace them.
     */
    private volatile String instanceId;
    private volatile String accessToken;

    private String refreshToken;
    private ConfigVerifier configVerifier;

    // Stored for re-registration
    private String registeredApplicationId;
    private String registeredEnvironmentId;
    private String registeredVersion;
    private List<String> registeredRouteIds;
    private Map<String, Object> registeredCapabilities;

    /**
     * Creates a new ServerConnection.
     *
     * @param baseUrl        the Zennorex server base URL
     * @param bootstrapToken the bootstrap token for registration
     */
    public ServerConnection(String baseUrl, String bootstrapToken) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.bootstrapToken = bootstrapToken;
        // This is the connect timeout only. Each request sets its own overall timeout.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    /**
     * Creates a new ServerConnection with a custom HttpClient.
     *
     * @param baseUrl        the Zennorex server base URL
     * @param bootstrapToken the bootstrap token for registration
     * @param httpClient     the HTTP client to use
     */
    public ServerConnection(String baseUrl, String bootstrapToken, HttpClient httpClient) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.bootstrapToken = bootstrapToken;
        this.httpClient = httpClient;
    }

    /**
     * Result of a successful registration with the server.
     *
     * @param agentId             the assigned agent instance ID
     * @param accessToken         the JWT access token
     * @param refreshToken        the refresh token for obtaining new access tokens
     * @param serverPublicKey     the Ed25519 public key bytes for config signature verification (nullable)
     * @param heartbeatIntervalMs the server-requested heartbeat interval in milliseconds
     * @param sseEndpoint         the SSE endpoint returned by the server (nullable)
     */
    public record RegistrationResponse(
            String agentId,
            String accessToken,
            String refreshToken,
            byte[] serverPublicKey,
            long heartbeatIntervalMs,
            String sseEndpoint) {

        /** Creates a defensive copy of the serverPublicKey array. */
        public RegistrationResponse {
            // The array is cloned on construction and again in the accessor, so the record's key
            // bytes cannot be changed from outside.
            serverPublicKey = serverPublicKey != null ? serverPublicKey.clone() : null;
        }

        @Override
        public byte[] serverPublicKey() {
            return serverPublicKey != null ? serverPublicKey.clone() : null;
        }

        /**
         * Default record equality compares arrays by reference. Arrays.equals compares the key
         * bytes by content.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RegistrationResponse r)) return false;
            return heartbeatIntervalMs == r.heartbeatIntervalMs
                    && Objects.equals(agentId, r.agentId)
                    && Objects.equals(accessToken, r.accessToken)
                    && Objects.equals(refreshToken, r.refreshToken)
                    && Arrays.equals(serverPublicKey, r.serverPublicKey)
                    && Objects.equals(sseEndpoint, r.sseEndpoint);
        }

        /**
         * This stays consistent with equals by hashing the array contents instead of its identity.
         */
        @Override
        public int hashCode() {
            int result = Objects.hash(agentId, accessToken, refreshToken, heartbeatIntervalMs, sseEndpoint);
            result = 31 * result + Arrays.hashCode(serverPublicKey);
            return result;
        }

        @Override
        public String toString() {
            // Arrays.toString prints the key bytes rather than the array's identity hash.
            return "RegistrationResponse[agentId=" + agentId + ", accessToken=" + accessToken
                    + ", refreshToken=" + refreshToken + ", serverPublicKey=" + Arrays.toString(serverPublicKey)
                    + ", heartbeatIntervalMs=" + heartbeatIntervalMs + ", sseEndpoint=" + sseEndpoint + "]";
        }
    }

    /**
     * Registers the agent with the server.
     *
     * @param instanceId       the instance ID to register
     * @param applicationId    application name
     * @param environmentId    the environment this agent belongs to
     * @param version          application version
     * @param routeIds         list of route IDs
     * @param capabilities     capability map sent during registration
     * @return the registration response containing tokens and configuration
     * @throws Exception if registration fails
     */
    public RegistrationResponse register(String instanceId, String applicationId, String environmentId,
            String version, List<String> routeIds, Map<String, Object> capabilities) throws Exception {
        var body = new RegistrationRequest(instanceId, applicationId, environmentId, version, routeIds, capabilities);

        String jsonBody = MAPPER.writeValueAsString(body);
        LOG.trace("Zennorex: >>> POST {}{}register\n{}", baseUrl, AGENTS_PATH, jsonBody);
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + AGENTS_PATH + "register"))
                .header(CONTENT_TYPE, JSON_MEDIA_TYPE)
                .header("Authorization", "Bearer " + bootstrapToken)
                .header(PROTOCOL_VERSION_HEADER, "1")
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .timeout(Duration.ofSeconds(15))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // The response body carries the issued tokens, so it is not logged
        if (LOG.isTraceEnabled()) LOG.trace("Zennorex: <<< {} register → HTTP {}", baseUrl, response.statusCode());

        // Only 200 and 201 count as success. The stored registration data below is untouched on
        // failure.
        if (response.statusCode() != 200 && response.statusCode() != 201) {
            throw new RuntimeException("Registration failed: HTTP " + response.statusCode()
                    + " - " + response.body());
        }

        // Store for re-registration
        this.registeredApplicationId = applicationId;
        this.registeredEnvironmentId = environmentId;
        this.registeredVersion = version;
        this.registeredRouteIds = routeIds;
        this.registeredCapabilities = capabilities;

        JsonNode json = MAPPER.readTree(response.body());
        // The server may assign a different ID. The requested one is kept when the field is
        // missing or null.
        this.instanceId = json.path("instanceId").asText(instanceId);
        // A missing field yields an empty string, not null.
        this.accessToken = json.path("accessToken").asText();
        this.refreshToken = json.path(REFRESH_TOKEN_FIELD).asText();

        // Parse optional server public key
        byte[] serverPublicKey = null;
        // An absent or JSON-null key means no key. Malformed Base64 throws
        // IllegalArgumentException out of register.
        if (json.has(SERVER_PUBLIC_KEY_FIELD) && !json.get(SERVER_PUBLIC_KEY_FIELD).isNull()) {
            serverPublicKey = Base64.getDecoder().decode(json.get(SERVER_PUBLIC_KEY_FIELD).asText());
        }

        // This defaults to 30000 ms (30 s) when the server sends no interval.
        long heartbeatIntervalMs = json.path("heartbeatIntervalMs").asLong(30000);
        String sseEndpoint = json.path("sseEndpoint").asText(null);

        return new RegistrationResponse(this.instanceId, this.accessToken, this.refreshToken,
                serverPublicKey, heartbeatIntervalMs, sseEndpoint);
    }

    /**
     * Sets the config verifier for updating the public key on re-registration.
     *
     * @param configVerifier the config verifier to update
     */
    public void setConfigVerifier(ConfigVerifier configVerifier) {
        this.configVerifier = configVerifier;
    }

    /**
     * Re-registers with the server using previously stored registration data.
     * Updates the server's public key in the config verifier if present.
     *
     * @return the new registration response
     * @throws Exception if re-registration fails
     */
    public RegistrationResponse reRegister() throws Exception {
        if (registeredApplicationId == null) {
            throw new IllegalStateException("Cannot re-register: no previous registration");
        }
        LOG.info("Zennorex: Re-registering with server...");
        // This uses the current instanceId, which may be the one the server assigned at the last
        // registration.
        RegistrationResponse response = register(instanceId, registeredApplicationId,
                registeredEnvironmentId, registeredVersion, registeredRouteIds, registeredCapabilities);

        // Update server public key if present
        if (configVerifier != null && response.serverPublicKey() != null) {
            try {
                configVerifier.updatePublicKey(response.serverPublicKey());
            } catch (Exception e) {
                LOG.warn("Zennorex: Failed to update server public key: {}", e.getMessage(), e);
            }
        }

        return response;
    }

    /**
     * Refreshes the JWT access token using the stored refresh token.
     *
     * @throws Exception if the refresh fails
     */
    public void refreshToken() throws Exception {
        ObjectNode body = MAPPER.createObjectNode();
        // Before any registration the refresh token is null, and it is sent as JSON null.
        body.put(REFRESH_TOKEN_FIELD, this.refreshToken);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + AGENTS_PATH + instanceId + "/refresh"))
                .header(CONTENT_TYPE, JSON_MEDIA_TYPE)
                .header(PROTOCOL_VERSION_HEADER, "1")
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body)))
                .timeout(Duration.ofSeconds(10))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // These statuses mean the refresh token itself was refused. The dedicated exception lets
        // callers fall back to re-registering, while other failures raise a plain
        // RuntimeException.
        if (response.statusCode() == 401 || response.statusCode() == 403 || response.statusCode() == 404) {
            throw new TokenRefreshFailedException(
                    "Refresh token rejected: HTTP " + response.statusCode());
        }
        if (response.statusCode() != 200) {
            throw new RuntimeException("Token refresh failed: HTTP " + response.statusCode());
        }

        JsonNode json = MAPPER.readTree(response.body());
        this.accessToken = json.path("accessToken").asText();
        // The refresh token is replaced as well, so the next refresh uses the one from this
        // response.
        this.refreshToken = json.path(REFRESH_TOKEN_FIELD).asText();
        LOG.debug("Zennorex: JWT refreshed for agent {}", instanceId);
    }

    /**
     * Sends data to the server at the specified endpoint path.
     * On 401/403, attempts token refresh; on 404, re-registers.
     *
     * @param path     the server API path
     * @param jsonBody the JSON payload
     * @return the HTTP status code
     * @throws Exception if the request fails
     */
    public int sendData(String path, String jsonBody) throws Exception {
        // There is at most one retry per call, and the retry's status is returned as is.
        int status = doSend(path, jsonBody);

        if (status == 404) {
            LOG.info("Zennorex: Data send returned 404, re-registering with server");
            reRegister();
            status = doSend(path, jsonBody);
        } else if (status == 401 || status == 403) {
            try {
                refreshToken();
            } catch (TokenRefreshFailedException e) {
                // Only a refused refresh token triggers re-registration. Network or other refresh
                // errors propagate.
                reRegister();
            }
            status = doSend(path, jsonBody);
        }

        return status;
    }

    /**
     * Creates a pre-configured HTTP request builder with auth headers.
     */
    private HttpRequest.Builder authenticatedRequest(String path) {
        // The access token is read when the builder is created, so retries must build a new
        // request to pick up a refreshed token.
        return HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Authorization", "Bearer " + accessToken)
                .header(PROTOCOL_VERSION_HEADER, "1")
                .timeout(Duration.ofSeconds(10));
    }

    private int doSend(String path, String jsonBody) throws Exception {
        LOG.trace("Zennorex: >>> POST {}{}\n{}", baseUrl, path, jsonBody);
        HttpRequest request = authenticatedRequest(path)
                .header(CONTENT_TYPE, JSON_MEDIA_TYPE)
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (LOG.isTraceEnabled()) LOG.trace("Zennorex: <<< POST {} → HTTP {} {}", path, response.statusCode(), response.body());
        return response.statusCode();
    }

    /**
     * Sends a heartbeat to the server.
     * On 404, re-registers; on 401/403, refreshes token.
     *
     * @throws Exception if the heartbeat fails
     */
    public void heartbeat() throws Exception {
        heartbeat(null);
    }

    /**
     * Sends a heartbeat to the server with current route states.
     * On 404, re-registers; on 401/403, refreshes token.
     *
     * @param routeStates map of route ID to state, or null
     * @throws Exception if the heartbeat fails
     */
    public void heartbeat(Map<String, String> routeStates) throws Exception {
        HttpRequest request = buildHeartbeatRequest(routeStates);
        LOG.trace("Zennorex: >>> HEARTBEAT routeStates={}", routeStates);
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (LOG.isTraceEnabled()) LOG.trace("Zennorex: <<< HEARTBEAT → HTTP {} {}", response.statusCode(), response.body());

        if (response.statusCode() == 404) {
            LOG.info("Zennorex: Heartbeat returned 404, re-registering with server");
            reRegister();
            // Retry heartbeat with new token
            HttpRequest retry = buildHeartbeatRequest(routeStates);
            response = httpClient.send(retry, HttpResponse.BodyHandlers.ofString());
        } else if (response.statusCode() == 401 || response.statusCode() == 403) {
            try {
                refreshToken();
            } catch (TokenRefreshFailedException e) {
                reRegister();
            }
            HttpRequest retry = buildHeartbeatRequest(routeStates);
            response = httpClient.send(retry, HttpResponse.BodyHandlers.ofString());
        }
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new RuntimeException("Heartbeat failed: HTTP " + response.statusCode());
        }
    }

    private HttpRequest buildHeartbeatRequest(Map<String, String> routeStates) throws Exception {
        var builder = authenticatedRequest(AGENTS_PATH + instanceId + "/heartbeat");
        // Capabilities and environment come from the last registration. Both are null before the
        // first one.
        var body = new HeartbeatRequest(routeStates, registeredCapabilities, registeredEnvironmentId);
        builder.header(CONTENT_TYPE, JSON_MEDIA_TYPE);
        return builder.POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body))).build();
    }

    /**
     * Sends a command acknowledgment to the server asynchronously.
     *
     * @param commandId command ID
     * @param status    acknowledgment status
     * @param message   optional message
     * @param data      optional response data
     * @throws Exception if the acknowledgment body cannot be built
     */
    public void acknowledgeCommand(String commandId, String status, String message, String data) throws Exception {
        // Field order is kept as status, message, data. Message is always sent, even as null,
        // while data is sent only when present.
        Map<String, String> ackBody = new LinkedHashMap<>();
        ackBody.put("status", status);
        ackBody.put("message", message);
        if (data != null) {
            ackBody.put("data", data);
        }
        String body = MAPPER.writeValueAsString(ackBody);
        HttpRequest request = authenticatedRequest(AGENTS_PATH + this.instanceId + "/commands/" + commandId + "/ack")
                .header(CONTENT_TYPE, JSON_MEDIA_TYPE)
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        // This is fire-and-forget: the method returns before the request completes. Only transport
        // failures are logged; HTTP error statuses are not checked.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .exceptionally(ex -> {
                    LOG.warn("Zennorex: Failed to acknowledge command {}: {}", commandId, ex.getMessage());
                    return null;
                });
    }

    /**
     * Deregisters this agent from the server.
     * Errors are logged and otherwise ignored (best-effort shutdown notification).
     */
    public void deregister() {
        // Without a prior registration there is nothing to deregister.
        if (instanceId == null || accessToken == null) {
            return;
        }
        try {
            // This later timeout call replaces the 10-second one set by authenticatedRequest.
            HttpRequest request = authenticatedRequest(AGENTS_PATH + instanceId + "/deregister")
                    .POST(HttpRequest.BodyPublishers.noBody())
                    .timeout(Duration.ofSeconds(5))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200 || response.statusCode() == 204) {
                LOG.info("Zennorex: Deregistered from server");
            } else {
                LOG.warn("Zennorex: Deregister returned HTTP {}", response.statusCode());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.warn("Zennorex: Deregister interrupted: {}", e.getMessage());
        } catch (Exception e) {
            LOG.warn("Zennorex: Failed to deregister from server: {}", e.getMessage(), e);
        }
    }

    /**
     * Fetches application configuration from the server.
     * On 401/403, attempts token refresh and retries.
     *
     * @param application the application name
     * @return the application config, or null if its version is not positive
     * @throws Exception if the fetch fails
     */
    public ApplicationConfig fetchApplicationConfig(String application) throws Exception {
        LOG.trace("Zennorex: >>> GET /api/v1/config/{}", application);
        HttpRequest request = authenticatedRequest("/api/v1/config/" + application).GET().build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (LOG.isTraceEnabled()) LOG.trace("Zennorex: <<< GET config → HTTP {}\n{}", response.statusCode(), response.body());

        // Unlike sendData, this path only refreshes. A refused refresh token propagates, with no
        // re-registration and no handling of 404.
        if (response.statusCode() == 401 || response.statusCode() == 403) {
            refreshToken();
            HttpRequest retry = authenticatedRequest("/api/v1/config/" + application).GET().build();
            response = httpClient.send(retry, HttpResponse.BodyHandlers.ofString());
        }

        if (response.statusCode() != 200) {
            throw new RuntimeException("Config fetch failed: HTTP " + response.statusCode());
        }

        ApplicationConfig config = MAPPER.readValue(response.body(), ApplicationConfig.class);
        // A version of zero or below is read as no config, and null is returned.
        return config.getVersion() > 0 ? config : null;
    }

    /** Returns the base URL of the Zennorex server. */
    public String getBaseUrl() { return baseUrl; }

    /** Returns the current agent instance ID. */
    public String getInstanceId() { return instanceId; }

    /** Returns the current JWT access token. */
    public String getAccessToken() { return accessToken; }

    /** Returns the underlying HttpClient. */
    public HttpClient getHttpClient() { return httpClient; }
}
