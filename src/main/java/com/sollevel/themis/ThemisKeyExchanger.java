/*
 * Obtains a Themis key by running an ECDH exchange on the P-521 curve with the server, either over
 * HTTP or over DNS, and stores the derived key with an identifier in ApplicationPrefs.
 * Connectivity and provision events, initiateKeyExchange and renewThemisKey all lead to
 * generateThemisKey, which starts a named thread that skips the work when a key is already stored
 * and otherwise takes exchangeLock without waiting before calling runKeyExchange. Each path
 * generates a fresh key pair into the shared keyPair field, obtains the server's public point,
 * hashes the ECDH result with SHA-256 and stores it after a 3 second pause. Both paths record a
 * last call time and a ttml per mode that gates the next attempt, and only the DNS path also
 * consults ThemisBackoffManager.
 */
package com.sollevel.themis;

import android.content.Context;
import android.util.Base64;

import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.provision.ProvisionManager.ProvisionResult;
import com.sollevel.provision.ProvisionManager.ProvisionState;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.themis.dns.KeyExchanger;
import com.sollevel.util.AppConstants;
import com.sollevel.util.NamedThread;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.net.HttpURLConnection;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.params.ECPublicKeyParameters;

/**
 * This class handles Themis ECDH key exchange with the server, Themis key storage and retrieval
 * via both HTTP and DNS.
 * This is a Singleton
 */
public class ThemisKeyExchanger {

    /**
     * Key pair of the exchange in progress. It is written by performHttpExchange or
     * performDnsExchange and read later by deriveSharedSecret, so an exchange must generate it
     * before deriving. exchangeLock keeps threads started by generateThemisKey from overwriting it
     * mid-exchange.
     */
    private AsymmetricCipherKeyPair keyPair = null;
    private final ConnectivityListener connectivityListener;
    private static ThemisKeyExchanger instance;
    /**
     * Static and assigned in the constructor, so the context passed to the first getInstance call
     * is the one used for every later preference, config and connection lookup.
     */
    private static Context appContext;
    /**
     * Taken with tryLock in generateThemisKey, so at most one exchange runs at a time through that
     * path; a thread that finds it held gives up rather than waiting.
     */
    ReentrantLock exchangeLock = new ReentrantLock();
    /**
     * Set at the start of each exchange; each path also saves it as its last call time, from which
     * the response's ttl is counted.
     */
    private long exchangeStartMillis;
    private long exchangeEndMillis;
    /**
     * Used only by the DNS path: it counts failed attempts and, once the threshold is passed,
     * blocks DNS attempts for five minutes plus jitter.
     */
    private ThemisBackoffManager backoff;
    private ProvisionListener provisionListener;
    private EcCrypto ecdhHelper;

    /**
     * DNS is chosen when the device is associated or connected, HTTP when it is online or after
     * provisioning.
     */
    public enum ExchangeMode
    {
        HTTP , DNS
    }

    /**
     * Subscribe for Connectivity and Provision event.
     *
     * @param context - app context
     */
    private ThemisKeyExchanger(Context context)
    {
        appContext = context;
        ecdhHelper = EcCrypto.getInstance();
        connectivityListener = new ConnectivityListener();
        backoff = new ThemisBackoffManager();
        provisionListener = new ProvisionListener();
        // The listeners and the backoff manager must exist before this call, since it registers
        // connectivityListener and provisionListener by reference.
        subscribeToEvents();
    }

    /**
     * Parse the server JSON response and populate the KeyExchangeResponse object.
     *
     * @param responseData - JSON response from server
     * @return the parsed response, or null on error
     */
    private KeyExchangeResponse parseKeyResponse(final String responseData) {
        // Every field is optional: a missing key leaves the field null, or ttlSeconds zero, so
        // callers check serverId before using the result. Malformed JSON, or a ttml value getInt
        // cannot read, is logged and yields null.
        try  {
            KeyExchangeResponse result = new KeyExchangeResponse();
            JSONObject responseJsonObject = new JSONObject(responseData);

            if (responseJsonObject.has("kx"))
            {
                result.serverPublicX = responseJsonObject.getString("kx");
            }
            if (responseJsonObject.has("ky"))
            {
                result.serverPublicY = responseJsonObject.getString("ky");
            }
            if (responseJsonObject.has("id"))
            {
                result.serverId = responseJsonObject.getString("id");
            }
            if (responseJsonObject.has("cid"))
            {
                result.callerId = responseJsonObject.getString("cid");
            }
            if (responseJsonObject.has("ttml"))
            {
                // The ttml value is multiplied by 60 into ttlSeconds, e.g. 30 gives 1800;
                // processServerResponse later multiplies by 1000 to get milliseconds.
                result.ttlSeconds = responseJsonObject.getInt("ttml") * 60;
            }

            return result;
        }
        catch (JSONException e) {
            OmLogger.error("OM.ThemisEcdhKeyExchanger",e.getMessage());
        }
        catch (Exception e) {
            OmLogger.error("OM.ThemisEcdhKeyExchanger",e.getMessage());
        }
        return null;
    }
    /**
     * Subscribe for Connectivity and Provision events.
     */
    private void subscribeToEvents() {
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityListener);
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionListener);
    }

    /**
     * This method is called whenever there is a connectivity change event.
     * @param connectivityEvent
     */
    private void handleConnectivityEvent(OMConnectivityEvent connectivityEvent){

        ApplicationPrefs prefs = ApplicationPrefs.getInstance(appContext);
        // Only an activated state of 2 lets connectivity events trigger an exchange; any other
        // value returns before the connection state is examined.
        boolean provisioned = (prefs.getAppActivatedState() == 2);

        if (!provisioned)
            return;

        // States other than ONLINE and CONNECTED are ignored. Each case first checks for a stored
        // key so an existing key is not replaced; generateThemisKey checks again on its own
        // thread.
        switch (connectivityEvent.getConnectionState())
        {
            case ONLINE:
            {
                OmLogger.verbose("OM.ThemisEcdhKeyExchanger", "Received online event...");
                if (!hasThemisKey())
                {
                    generateThemisKey(ThemisKeyExchanger.ExchangeMode.HTTP);
                }

                break;
            }
            case CONNECTED:
            {
                OmLogger.verbose("OM.ThemisEcdhKeyExchanger", "Received associated/connected event...");
                if (!hasThemisKey())
                {
                    generateThemisKey(ThemisKeyExchanger.ExchangeMode.DNS);
                }
                break;
            }
        }
    }

    /**
     * Performs the key exchange over DNS or HTTP, as given by the mode.
     *
     * @param mode
     */
    private void runKeyExchange(ExchangeMode mode) {

        // A null mode matches neither branch and does nothing.
        if (mode == ExchangeMode.DNS) {
            performDnsExchange();
        }
        else if (mode == ExchangeMode.HTTP) {
            performHttpExchange();
        }
    }

    /**
     * Storing the key.
     * This also puts a 3 seconds delay to make sure that any pending
     * http requests are completed before sending in the requests signed with
     * the new key..
     */
    private void storeThemisKey(ThemisKey themisKey) throws InterruptedException
    {
        // This runs on the exchange thread while exchangeLock is still held, so the lock stays
        // taken for at least these three seconds after a successful derivation.
        Thread.sleep(3000);
        ApplicationPrefs.getInstance(appContext).setThemisKey(themisKey);
    }

    /**
     * Handles the process of sending the exchange request keys via HTTP to the Kronos server.
     */
    private void sendHttpExchangeKeysRequest(ECPublicKeyParameters clientPublicKey) {
        OmLogger.info("OM.ThemisEcdhKeyExchanger","sendHttpExchangeKeysRequest");
        //JSON is as follows: {"kx": <client X>, "ky": <client Y>, "id": <5 zero bytes>, "cid": <5 zero bytes>}, all Base64

        //Pad the coordinates to 66 bytes
        OmLogger.debug("OM.ThemisEcdhKeyExchanger", "clientX len:",
                String.valueOf(clientPublicKey.getQ().getX().toBigInteger().toByteArray().length),
                " clientY len:",
                String.valueOf(clientPublicKey.getQ().getY().toBigInteger().toByteArray().length));

        // BigInteger.toByteArray drops leading zero bytes, so a coordinate can come out shorter
        // than the 66 bytes a P-521 coordinate needs; padTo66Bytes brings each one to that fixed
        // width before Base64 encoding.
        byte[] clientX_bytes = EcCrypto.padTo66Bytes(clientPublicKey.getQ().getX().toBigInteger().toByteArray());
        byte[] clientY_bytes = EcCrypto.padTo66Bytes(clientPublicKey.getQ().getY().toBigInteger().toByteArray());

        String clientX = Base64.encodeToString(clientX_bytes, Base64.NO_WRAP);
        String clientY = Base64.encodeToString(clientY_bytes, Base64.NO_WRAP);

        String id = Base64.encodeToString(new byte[5], Base64.NO_WRAP);
        String cid = Base64.encodeToString(new byte[5], Base64.NO_WRAP);

        JSONObject requestParamsJson = new JSONObject();

        try {
            requestParamsJson.put("kx", clientX);
            requestParamsJson.put("ky", clientY);
            requestParamsJson.put("id", id);
            requestParamsJson.put("cid", cid);

            // The URL comes from ConfigManager. processResponse is called right after
            // sendHttpRequest returns, on this same exchange thread, because httpInterfaceCallback
            // does nothing with the result.
            String httpBaseUrl = ConfigManager.getInstance(appContext).getKronosEcdhKeyExchangeUrl();
            String jsonString = requestParamsJson.toString();

            ThemisHttpCallback httpCallback = new ThemisHttpCallback(AppConstants.appName);
            final OMHttpClient httpClient = httpCallback.getHttpClient();
            httpClient.setContentType("application/json");
            httpCallback.sendHttpRequest(httpBaseUrl, 1, jsonString, true);
            httpCallback.processResponse();
        }
        catch (JSONException ex)
        {
            // Only JSONException from building the body is caught here; other exceptions propagate
            // to performHttpExchange, which logs them.
            OmLogger.error("OM.ThemisEcdhKeyExchanger", ex);
        }
    }
    /**
     * Performs ECDH with the server public key and returns the SHA-256 digest
     * of the shared secret.
     * @param serverPublicY
     * @param serverPublicX
     * @return the digest, or null if ECDH failed
     */
    private byte[] deriveSharedSecret(String serverPublicY, String serverPublicX) {


        byte[] digestBytes = null;

        // The coordinates arrive as hex strings; getServerPublicKey takes X first even though this
        // method takes Y first, and both callers pass Y then X accordingly.
        ECPublicKeyParameters serverPublicKey = ecdhHelper.getServerPublicKey(serverPublicX, serverPublicY);
        byte[] result = ecdhHelper.doECDH(keyPair.getPrivate(), serverPublicKey);

        if (result != null)
        {
            OmLogger.debug("OM.ThemisEcdhKeyExchanger","Result size:", String.valueOf(result.length));
            // A result shorter than 66 bytes is padded before hashing so the digest input has a
            // fixed width, e.g. a 65-byte secret becomes 66 bytes. A null result skips hashing and
            // the method returns null, which callers treat as a failed derivation.
            if (result.length < 66)
            {
                result = EcCrypto.padTo66Bytes(result);
            }
            digestBytes = ecdhHelper.getSha256Digest(result);
        }

        return digestBytes;
    }

    /**
     * Derives and stores the Themis key from the server's HTTP key exchange response
     * and updates the REST key exchange ttml.
     * @param response
     */
    private void processServerResponse(String response)
    {
        String serverX = null;
        String serverY = null;
        byte[] secretBytes = null;
        KeyExchangeResponse keyExchangeResponse = null;

        try {

            // A null or empty body is logged; a parsed response without a serverId is dropped
            // without changing the stored key or ttml.
            if (response != null && response.length() > 0) {

                keyExchangeResponse =parseKeyResponse(response);
                if (keyExchangeResponse != null && !StringUtil2.isNullOrEmpty(keyExchangeResponse.serverId)) {

                    // The Base64 coordinates are converted to hex strings before
                    // deriveSharedSecret uses them.
                    byte[]serverXBytes = Base64.decode(keyExchangeResponse.serverPublicX, Base64.NO_WRAP);
                    byte[]serverYBytes = Base64.decode(keyExchangeResponse.serverPublicY, Base64.NO_WRAP);
                    serverX = EcCrypto.toHex(serverXBytes);
                    serverY = EcCrypto.toHex(serverYBytes);


                    OmLogger.debug("OM.ThemisEcdhKeyExchanger",
                                    "serverX Len: ", String.valueOf(serverX.length()), " serverY Len: ", String.valueOf(serverY.length()));
                    secretBytes = deriveSharedSecret(serverY, serverX);

                    if (secretBytes != null) {
                        OmLogger.info("OM.ThemisEcdhKeyExchanger","Successfully derived themis key");
                        String derivedKeyHex = EcCrypto.toHex(secretBytes);
                        // The id stored with the key is serverId decoded from Base64 and written
                        // as hex, whereas the DNS path stores the caller id as KeyExchanger
                        // returns it.
                        String uuid = EcCrypto.toHex(Base64.decode(keyExchangeResponse.serverId, Base64.NO_WRAP));
                       storeThemisKey(new ThemisKey(derivedKeyHex, uuid));
                    }
                    else
                    {
                        OmLogger.info("OM.ThemisEcdhKeyExchanger","Could not derive themis key,something went wrong..");
                    }
                    // The ttml below is updated even when derivation failed, so a failed HTTP
                    // exchange still sets the gate for the next HTTP attempt.
                    exchangeEndMillis = System.currentTimeMillis();
                    OmLogger.debug("OM.ThemisEcdhKeyExchanger", "Key exchange attempt ended after ", String.valueOf(exchangeEndMillis - exchangeStartMillis), "ms");
                    ApplicationPrefs prefs = ApplicationPrefs.getInstance(appContext);
                    // A zero ttl stores 0; otherwise the stored ttml is the saved last call time
                    // plus the ttl in milliseconds, e.g. a start at 1,000,000 ms with a ttl of
                    // 1800 s gives 1,000,000 + 1,800,000 = 2,800,000 ms.
                    if (keyExchangeResponse.ttlSeconds == 0) {
                        prefs.setThemisTtml("ThemisRestKeyExchangeTtml", keyExchangeResponse.ttlSeconds * 1000);
                    }
                    else {
                        prefs.setThemisTtml("ThemisRestKeyExchangeTtml",
                                prefs.getThemisLastCallTime("ThemisRestKeyExchangeLastCallTime") + keyExchangeResponse.ttlSeconds * 1000);
                    }
                }
            }
            else
            {
                OmLogger.info("OM.ThemisEcdhKeyExchanger", "processServerResponse:Server response is null or empty");
            }
        }
        catch (Exception e) {
            // Any failure here, including an interruption during the sleep in storeThemisKey, is
            // logged at debug level and no key is stored.
            OmLogger.debug("OM.ThemisEcdhKeyExchanger",e.getMessage());
        }
    }


    /**
     * Returns true if themis key is present else false..
     * @return
     */
    private boolean hasThemisKey()
    {
        // A key counts as present whenever getThemisKey returns non-null; renewThemisKey deletes
        // it first so this returns false.
        return ApplicationPrefs.getInstance(appContext).getThemisKey() != null;
    }

    private void performHttpExchange()
    {
        try {

            exchangeStartMillis = System.currentTimeMillis();
            ApplicationPrefs prefs = ApplicationPrefs.getInstance(appContext);
            long restCallTtml = prefs.getThemisTtml("ThemisRestKeyExchangeTtml");
            // An HTTP exchange proceeds only when ThemisUtil.isFirstAtLeastBoth accepts the start
            // time against 0 and the stored ttml; otherwise the method returns without logging. No
            // backoff applies on this path.
            if (ThemisUtil.isFirstAtLeastBoth(exchangeStartMillis, 0, restCallTtml)) {

                OmLogger.info("OM.ThemisEcdhKeyExchanger", "performing ECDH Exchange over HTTP");
                // The response's ttl is counted from this start time.
                prefs.setThemisLastCallTime("ThemisRestKeyExchangeLastCallTime", exchangeStartMillis);
                OmLogger.debug("TAG", String.format("=========ECDHExchangeOverHTTP:Start operation at %d ms=========", exchangeStartMillis));
                // A new key pair is generated for every attempt and kept in keyPair until the
                // response is processed on this same thread.
                keyPair = ecdhHelper.generateKeyPair("P-521");
                ECPublicKeyParameters clientPublicKey = (ECPublicKeyParameters) keyPair.getPublic();
                sendHttpExchangeKeysRequest(clientPublicKey);
            }
        }
        catch (Exception e) {
            // Failures from key generation or the request are only logged; no failure count or
            // backoff is recorded for HTTP.
            OmLogger.error("OM.ThemisEcdhKeyExchanger",e.getMessage());
        }

    }

    private void performDnsExchange() {
        try
        {
            ECPublicKeyParameters clientPublicKey;
            ApplicationPrefs prefs = ApplicationPrefs.getInstance(appContext);

            exchangeStartMillis = System.currentTimeMillis();
            // Both the ttml gate and ThemisBackoffManager must allow the attempt.
            long KeyTtml = prefs.getThemisTtml("ThemisDnsKeyExchangeTtml");

            //both condition should be true for do DNS Key Exchange
            if (ThemisUtil.isFirstAtLeastBoth(exchangeStartMillis, 0, KeyTtml) && !backoff.isBackOffActive()) {
                // The start time is saved both as the DNS last call time, from which the ttl is
                // counted, and in the backoff manager, from which any backoff is measured.
                OmLogger.info("OM.ThemisEcdhKeyExchanger", "performing ECDH Exchange over DNS");
                //save last call time
                prefs.setThemisLastCallTime("ThemisDnsKeyExchangeLastCallTime", exchangeStartMillis);
                backoff.setLastCallTime(exchangeStartMillis);

                OmLogger.debug("TAG", String.format("=========ECDHExchangeOverDNS:Start  operation at %d ms=========", exchangeStartMillis));
                keyPair = ecdhHelper.generateKeyPair("P-521");
                clientPublicKey = (ECPublicKeyParameters) keyPair.getPublic();

                // Stays false unless a failure pushes the failure count past its limit.
                boolean isBackoffThreshold = false;
                KeyExchanger keyExchanger = new KeyExchanger();
                // Success and the server values are read from keyExchanger right after this call
                // returns.
                keyExchanger.performKeyExchange(appContext, clientPublicKey);
                if (keyExchanger.isSuccessful()) {
                    String serverX = keyExchanger.getPublicKeyX();
                    String serverY = keyExchanger.getPublicKeyY();
                    OmLogger.debug("OM.ThemisEcdhKeyExchanger",
                                "serverX Len: ", String.valueOf(serverX.length()), " serverY Len: ", String.valueOf(serverY.length()));
                    byte[] secretBytes = deriveSharedSecret(serverY, serverX);
                    if (secretBytes != null) {
                        OmLogger.info("OM.ThemisEcdhKeyExchanger","Successfully derived themis key");
                        String key = EcCrypto.toHex(secretBytes);
                        String uuid = keyExchanger.getCallerId();
                        storeThemisKey(new ThemisKey(key, uuid));
                        // A stored key clears all backoff state, including the failure count and
                        // the exponent.
                        backoff.resetBackOff();
                    }
                    else {
                        // isThresholdReached(5) counts failures: the first five calls increment
                        // the count and return false, and the sixth and every later call return
                        // true until the count is reset, so the sixth failure without a reset
                        // starts a backoff.
                        isBackoffThreshold = backoff.isThresholdReached(5);
                        OmLogger.info("OM.ThemisEcdhKeyExchanger","Could not derive themis key,something went wrong..");
                    }

                    // A zero ttml stores 0, a positive one stores the last call time plus ttml
                    // times 1000, e.g. 600 adds 600,000 ms, and a negative one leaves the stored
                    // value unchanged. Unlike the HTTP path, no multiplication by 60 is applied.
                    long ttml = keyExchanger.getTtml();
                    if (ttml == 0) {
                        prefs.setThemisTtml("ThemisDnsKeyExchangeTtml", ttml * 1000);
                    }
                    else if(ttml > 0) {
                        prefs.setThemisTtml("ThemisDnsKeyExchangeTtml",
                                ttml * 1000 + prefs.getThemisLastCallTime("ThemisDnsKeyExchangeLastCallTime"));
                    }
                }

                else {
                    // A failed DNS exchange counts toward the same threshold as a failed
                    // derivation and leaves the DNS ttml as it was.
                    isBackoffThreshold = backoff.isThresholdReached(5);
                }

                if (isBackoffThreshold)
                {
                    OmLogger.info("OM.ThemisBackoff","General back off started for DNS Key Exchanges");
                    // Non-exponential backoff: the next DNS attempt is blocked until the last call
                    // time plus 5 minutes plus 0 to 29 seconds of random jitter, and attempts in
                    // that window log and return.
                    backoff.backOffThemisCall(false);
                }

                exchangeEndMillis = System.currentTimeMillis();
                OmLogger.info("OM.ThemisEcdhKeyExchanger","Key exchange attempt ended after ", String.valueOf(exchangeEndMillis - exchangeStartMillis), "ms");
            }
            else {
                OmLogger.info("OM.ThemisEcdhKeyExchanger", "Key exchange not performed.... as do not call seconds not over..");
            }
        }
        catch (Exception exception) {
            OmLogger.error("OM.ThemisEcdhKeyExchanger", exception.getMessage());
        }
    }

    private class ConnectivityListener extends EventSubscriber<OMConnectivityEvent>
    {
        @Override
        public void onEvent(OMConnectivityEvent event)
        {
            // Null events are dropped here, before handleConnectivityEvent reads their connection
            // state.
            if (event != null)
            {
                handleConnectivityEvent(event);
            }
        }
    }

    /***
     * Http request callback for Http Based Keys Exchange  with Kronos server
     */
    private class ThemisHttpCallback implements HttpCallback
    {
        OMHttpClient httpClient = null;

        public ThemisHttpCallback(String productName)
        {
            httpClient = new OMHttpClient(this, productName);
        }

        public OMHttpClient getHttpClient()
        {
            return httpClient;
        }

        @Override
        public void httpInterfaceCallback(HttpRequest2 httpRequest)
        {
            // Do nothing; the response is handled in processResponse()
        }

        /**
         * Any status other than 200 is logged and discarded without touching the stored key or
         * ttml.
         */
        public void processResponse()
        {
            int statusCode = httpClient.getStatusCode();
            if (statusCode != HttpURLConnection.HTTP_OK)
            {
                OmLogger.error("OM.ThemisEcdhKeyExchanger", "Received HTTP status code: ", String.valueOf(statusCode));
            }
            else
            {
                String response = httpClient.getResponseData();
                processServerResponse(response);
            }
        }

        public void sendHttpRequest(final String customUrl, final int method, final String data, boolean encryption)
        {
            httpClient.sendHttpRequest(customUrl, method, data, encryption,60);
        }

    }

    private class ProvisionListener extends EventSubscriber<OMProvisionEvent>
    {
        @Override
        public void onEvent(OMProvisionEvent provisionEvent)
        {
            ProvisionState operationState = provisionEvent.getOperationState();
            ProvisionResult result = provisionEvent.getResult();
            boolean isStartUp = provisionEvent.isStartUp();
            // Only a successful completion outside start-up leads to an HTTP exchange, and only if
            // the app is activated (state 2) and no key is stored.
            if (operationState == ProvisionState.PROVISION_COMPLETED && result == ProvisionResult.SUCCESS && !isStartUp) {

                ApplicationPrefs prefs = ApplicationPrefs.getInstance(appContext);

                if (prefs.getAppActivatedState() == 2)
                {
                    if (!hasThemisKey())
                    {
                        OmLogger.info("OM.ThemisEcdhKeyExchanger", "Provision Completed, Perform Key exchanges through http");
                        generateThemisKey(ExchangeMode.HTTP);
                    }
                }
            }
        }
    }


    /**
     * Synchronized so concurrent first calls create a single instance; later calls ignore their
     * context argument.
     */
    public static synchronized ThemisKeyExchanger getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ThemisKeyExchanger(context);
        }
        return instance;
    }

    /**
     * Performs the key exchange over the given mode in a NamedThread,
     * unless a key is already present or another exchange holds the lock.
     */
    public void generateThemisKey(final ExchangeMode mode) {

        // The exchange runs on a new thread so callers, including event listeners, return at once;
        // this try only catches failures to create or start the thread.
        try {

            new NamedThread(
                    new Runnable() {

                        // Each call creates its own Runnable, so this flag belongs to one thread
                        // and tells the finally block whether that thread owns the lock.
                        boolean lockAcquired = false;
                        @Override
                        public void run() {
                            try {
                                OmLogger.info("OM.ThemisEcdhKeyExchanger", "performECDHExchange via " + mode.toString());
                                // The stored key is checked before taking the lock, so a thread
                                // started while another exchange was finishing exits without
                                // running a second exchange.
                                if (ApplicationPrefs.getInstance(appContext).getThemisKey() != null) {
                                    OmLogger.info("OM.ThemisEcdhKeyExchanger", "Key already present..., exiting.");
                                    return;
                                }

                                //try acquire the lock
                                OmLogger.info("OM.ThemisEcdhKeyExchanger", "Trying to acquire key exchange lock");
                                // tryLock does not wait: an exchange started while another runs
                                // exits here, and nothing retries it later.
                                lockAcquired = exchangeLock.tryLock();
                                if (lockAcquired) {
                                    OmLogger.info("OM.ThemisEcdhKeyExchanger", "Acquired key exchange lock");
                                    runKeyExchange(mode);
                                } else {
                                    OmLogger.info("OM.ThemisEcdhKeyExchanger", "Failed to acquire key exchange lock");
                                }
                            } catch (Exception ex) {
                                if (ex != null)
                                    OmLogger.error("OM.ThemisEcdhKeyExchanger", ex.getMessage());
                            }
                            finally {

                                //release the lock in finally block
                                if(lockAcquired)
                                {
                                    // Only the thread that acquired the lock unlocks it, since
                                    // ReentrantLock throws when a thread that does not hold it
                                    // calls unlock.
                                    OmLogger.info("OM.ThemisEcdhKeyExchanger", "Unlocking key exchange lock");
                                    exchangeLock.unlock();
                                    OmLogger.info("OM.ThemisEcdhKeyExchanger", "Unlocked key exchange lock");
                                }
                            }
                        }
                    }, "OM.ThemisKeyExchange").start();
        }
        catch (Exception ex) {
            if (ex != null)
                OmLogger.error("OM.ThemisEcdhKeyExchanger", ex.getMessage());
        }

    }

    /**
     * Starts a key exchange if no key is present: over DNS when associated,
     * otherwise over HTTP when online.
     */
    public synchronized void initiateKeyExchange() {
  
        //check if key present
        if(!hasThemisKey())
        {
            ConnectionManager connectionManager = ConnectionManager.getInstance(appContext);
            // DNS is preferred when associated; when the device is neither associated nor online,
            // nothing is started.
            if (connectionManager.isAssociated())
            {
                generateThemisKey(ExchangeMode.DNS);
            }
            else if (connectionManager.isOnline())
            {
                generateThemisKey(ExchangeMode.HTTP);
            }
        }
    }

    /**
     * This interface is useful to perform renewal of themis key.
     * So we need to delete the exiting key and perform the key exchange
     * get the new key.
     */

    public synchronized void renewThemisKey()
    {
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(appContext);
        // The key is deleted first because initiateKeyExchange and generateThemisKey both skip the
        // exchange while a key is stored; the ttml gates and the DNS backoff still apply to the
        // new attempt.
        prefs.deleteThemisKey();

        //now perform the key exchange
        initiateKeyExchange();
    }
}
