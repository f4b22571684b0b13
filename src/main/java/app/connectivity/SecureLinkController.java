/*
 * Runs the secure link's lifecycle on the device. apply decides on or off from the feature flags.
 * activate either reuses the config kept under the VPN_CONFIG pref or makes a key pair and
 * provisions over signed REST, and onProvisioned stores the result and restarts the tunnel. Each
 * tunnel start goes through requestVpnConsent, then a 5-second confirm poll and a 60-second
 * handshake check, both run by VpnHealthHandler modes. Transport actions move the endpoint onto a
 * loopback RelayBridge, and place() provisions in another region under a 120 s timeout. deactivate
 * cancels every timer, stops the tunnel and relay, deprovisions and drops the kept state; fields
 * are neither volatile nor locked, except backend().
 */
package app.connectivity;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.SystemClock;
import android.provider.Settings;

import app.logging.EventLogger;

import com.google.gson.Gson;
import com.melrizo.androidutils.data.entity.DeviceInfo;
import com.melrizo.androidutils.data.entity.PlacementCommand;
import com.melrizo.androidutils.data.entity.PlacementOutcome;
import com.melrizo.androidutils.data.entity.PlacementResult;
import com.melrizo.androidutils.data.entity.SecureLinkPlacementKt;
import com.melrizo.androidutils.data.entity.VpnConfig;
import com.melrizo.androidutils.data.remote.ApiSecure;
import com.melrizo.androidutils.data.remote.MdmApi;
import com.melrizo.androidutils.data.remote.RequestSigner;
import com.melrizo.androidutils.data.remote.SecureLinkFunction;
import com.melrizo.androidutils.service.Transport;
import com.melrizo.androidutils.service.TransportAction;
import com.melrizo.androidutils.service.TransportMode;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;
import com.wireguard.crypto.KeyPair;

import components.Container;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.operators.flowable.FlowableInternalHelper;
import io.reactivex.internal.subscribers.LambdaSubscriber;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import kotlin.Pair;

import settings.prefs.ServerTypePrefs;

/**
 * The secure link (the WireGuard VPN, made by ProvisionerFactory). When the device's
 * settings turn it on, it provisions the device's peer over signed REST (securelink/provision),
 * keeps the config, brings the tunnel up after VPN consent and reports its status. Every minute
 * VpnHealthHandler checks the handshake age and escalates; the TCP relay (RelayBridge) carries the
 * tunnel when UDP fails, and a placement command moves it to another region. Turning it off
 * deprovisions. Its state changes run on the main thread.
 */
public final class SecureLinkController {
    /** Makes the tunnel backend: GoBackend, whose native part runs on a device only. */
    public static Function<Context, Backend> backendFactory = GoBackend::new;

    /**
     * The interface name given to each tunnel Container and reported when a start fails.
     */
    static final String IFACE = "securelink";
    /**
     * Period of the handshake check, and its first delay after a tunnel comes up.
     */
    static final long CHECK_PERIOD_S = 60L;
    /**
     * Period of the post-start confirm poll and of the placement watch.
     */
    static final long CONFIRM_PERIOD_S = 5L;
    /**
     * One-shot delay (10 minutes) of the ADB watchdog armed at the first tunnel start.
     */
    static final long ADB_WATCHDOG_S = 600L;
    /**
     * Seconds a placement may take before VpnHealthTask mode 3 runs.
     */
    static final long PLACEMENT_TIMEOUT_S = 120L;
    /**
     * Provisioning retry delay when the server gave no Retry-After.
     */
    static final long RETRY_DEFAULT_S = 300L;

    public final Context context;
    public final ServerTypePrefs localStore;
    public final MdmApi mdmApi;
    public final Supplier<RequestSigner> signer;
    /**
     * deactivate resets its round, backoffLevel and pausedUntilMs to zero.
     */
    public final StallStats backoff = new StallStats();
    /**
     * Its transport picks the tunnel endpoint in wgConfig; deactivate puts it back to UDP and
     * stops probing.
     */
    public final TransportState transportState;
    /**
     * Holds provisioning, tunnel-start and status calls; clear() in deactivate cancels them but
     * leaves the container usable for the next activation.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();

    public String deviceUuid;
    /**
     * Flipped only by apply and deactivate; most callbacks check it so that late results after
     * deactivate are dropped.
     */
    public boolean vpnActive;
    /** Whether the device was paired at the latest apply. */
    public boolean activeDevice;
    /**
     * Null means the next activate must provision; it is filled lazily from the VPN_CONFIG pref.
     */
    public VpnConfig config;
    /** The device's WireGuard keys (private, public), base64. */
    public Pair<String, String> keyPair;
    public String publicKey;
    /** The region the latest placement asked for; sent with each provisioning. */
    public String region;
    public Container tunnel;
    /**
     * The tunnel that was up when a placement began; cleared when the placement ends.
     */
    public Container pendingTunnel;
    public RelayBridge relay;
    public String vpnStatus;
    /**
     * True while a securelink/status call is in flight, so at most one report runs at a time.
     */
    public boolean statusReportPending;
    public int healthTicks;
    /**
     * One-shot 10-minute timer; a LambdaSubscriber so it can be cancelled through
     * SubscriptionHelper.
     */
    public LambdaSubscriber adbWatchdog;
    public Disposable handshakeCheck;
    public Disposable confirmCheck;
    public Disposable retryTask;
    public Disposable provisionRetry;
    public Disposable placementWatch;
    public SingleEmitter<PlacementResult> placementCallback;
    public LambdaSubscriber placementTimeout;
    /**
     * elapsedRealtime at the start of the current placement, 0 when none is running.
     */
    public long placementStartMs;
    /** The (uuid, paired) of a provisioning the server refused with 403. */
    public Pair<String, Boolean> lastProvision;
    /**
     * elapsedRealtime base from which maybeRetryProvision's log counts the waited seconds.
     */
    public long startedAt;
    /**
     * Made on first use by backend().
     */
    private Backend backend;

    public SecureLinkController(Context context, ServerTypePrefs localStore, MdmApi mdmApi, Supplier<RequestSigner> signer) {
        this.context = context;
        this.localStore = localStore;
        this.mdmApi = mdmApi;
        this.signer = signer;
        // A method reference, so each read sees the current VPN_TRANSPORT pref.
        this.transportState = new TransportState(this::transportMode, new ConfigSupplier(this, 1));
    }

    /** Turns the link on or off as the device's settings say. */
    public void apply(DeviceInfo info, boolean paired) {
        // Stored before the on/off decision, so a provisioning started below logs and reports the
        // current pairing.
        activeDevice = paired;
        DeviceInfo.FeatureInfo feature = info.getFeature();
        DeviceInfo.CompanyFeatureData company = info.getCompanyFeatureData();
        // Disable wins: feature secureLink TRUE (null counts as off) or company secureLink turns
        // it on, unless company disableSecureLink is set. For example, feature TRUE with
        // disableSecureLink true is off.
        boolean on = (feature != null && Boolean.TRUE.equals(feature.getSecureLink()) || company != null && company.getSecureLink())
                && !(company != null && company.getDisableSecureLink());
        String uuid = info.getUuid();
        // A missing uuid is handled like off: an active link is deactivated.
        if (on && uuid != null) {
            // A repeated apply while already on does not restart the link; it only may reprovision
            // after a refused (403) provisioning.
            if (!vpnActive) {
                vpnActive = true;
                EventLogger.logTwoPairs(Tag.NET, EventCode.VPN_STATE, "ev", "enabled", "paired", String.valueOf(paired));
                activate(uuid);
            } else {
                maybeRetryProvision(uuid, paired);
            }
        } else if (vpnActive) {
            deactivate();
        }
    }

    /** Brings the link up: with the stored config, or with a new one from securelink/provision. */
    public void activate(String uuid) {
        // Kept even when inactive, so status and deprovision calls use the latest uuid.
        deviceUuid = uuid;
        if (!vpnActive) {
            return;
        }
        // Loads the kept config once; it then stays cached until deactivate or a placement nulls
        // it.
        if (config == null) {
            String stored = localStore.prefs.getString("VPN_CONFIG", null);
            config = stored != null ? new Gson().fromJson(stored, VpnConfig.class) : null;
        }
        VpnConfig stored = config;
        // Keys come from the kept config so that publicKey matches the running tunnel, which
        // onTunnelStartFailed compares against.
        if (stored != null) {
            keyPair = new Pair<>(stored.getPrivateKey(), stored.getPublicKey());
            publicKey = stored.getPublicKey();
            startTunnel(stored);
            return;
        }
        // Made once and kept across retries, so every retried provisioning sends the same public
        // key; deactivate drops it.
        if (keyPair == null) {
            KeyPair keys = new KeyPair();
            keyPair = new Pair<>(keys.getPrivateKey().toBase64(), keys.getPublicKey().toBase64());
        }
        Pair<String, String> keys = keyPair;
        publicKey = keys.getSecond();
        Map<String, String> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("publicKey", keys.getSecond());
        // Only set after a placement asked for a region.
        if (region != null) {
            params.put("region", region);
        }
        EventLogger.logTwoPairs(Tag.NET, EventCode.VPN_STATE, "ev", "provision", "paired", String.valueOf(activeDevice));
        // Signing and the call run on an io thread and results come back on the main thread;
        // errors go to ProvisionErrorHandler with the uuid and pairing of this request.
        disposables.add(signed("securelink/provision", uuid)
                .flatMap(api -> mdmApi.provisionSecureLink(api.accessKeyId, api.signature, api.expires, params))
                .map(body -> new VpnConfig((String) body.get("vpnIp"), (String) body.get("endpoint"), (String) body.get("serverPubKey"),
                        keys.getFirst(), keys.getSecond(), (String) body.get("env"), (String) body.get("relayUrl"), (String) body.get("region")))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onProvisioned, new ProvisionErrorHandler(this, uuid, activeDevice)::invoke));
    }

    private void onProvisioned(VpnConfig provisioned) {
        // Drops a response that arrives after deactivate.
        if (!vpnActive) {
            return;
        }
        // A success ends any wait after a 403.
        lastProvision = null;
        config = provisioned;
        // The relay URL is also kept alone, because onTransportAction builds the relay from that
        // pref.
        localStore.prefs.edit().putString("VPN_CONFIG", new Gson().toJson(provisioned))
                .putString("VPN_RELAY_URL", provisioned.getRelayUrl()).apply();
        EventLogger.logTwoPairs(Tag.NET, EventCode.VPN_STATE, "ev", "provisioned", "region", String.valueOf(provisioned.getRegion()));
        // Brings down any older tunnel before the new config starts.
        stopTunnel();
        startTunnel(provisioned);
    }

    private void startTunnel(VpnConfig vpnConfig) {
        // Armed only on the first start; after 600 s VpnHealthTask mode 0 runs unless deactivate
        // cancels it.
        if (adbWatchdog == null) {
            adbWatchdog = timer(ADB_WATCHDOG_S, new VpnHealthTask(this, 0));
        }
        // The failure path carries this config's public key, so failures of a tunnel with an older
        // key are ignored.
        disposables.add(requestVpnConsent(vpnConfig).subscribe(this::onTunnelUp,
                error -> onTunnelStartFailed(IFACE, vpnConfig.getPublicKey(), error)));
    }

    /** Reports the first handshake (VpnHealthHandler 1, 2) and starts the minutely health check. */
    private void onTunnelUp() {
        EventLogger.logTwoPairs(Tag.NET, EventCode.VPN_STATE, "ev", "up", "transport", transportState.transport.name());
        // A new tunnel replaces any earlier confirm poll.
        dispose(confirmCheck);
        // Every 5 s mode 1 yields a handshake age; negative ages are dropped, and the poll ends
        // after the first age handed on once vpnStatus reads "connected".
        confirmCheck = Flowable.interval(CONFIRM_PERIOD_S, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map(tick -> (Long) new VpnHealthHandler(this, 1).invoke(tick))
                .filter(age -> age >= 0)
                .takeUntil((Predicate<Long>) age -> "connected".equals(vpnStatus))
                .subscribe(new VpnHealthHandler(this, 2)::invoke, new MultiMapper(1)::invoke);
        // The regular check starts 60 s after the tunnel is up.
        scheduleHandshakeCheck(CHECK_PERIOD_S);
    }

    /** Starts the tunnel with the config once the VPN has consent (else asks for it and fails). */
    public Completable requestVpnConsent(VpnConfig vpnConfig) {
        return Single.fromCallable(() -> {
                    Intent consent = VpnService.prepare(context);
                    // A non-null intent means consent is missing: the consent screen is started as
                    // a new task (the context need not be an activity) and the Completable fails.
                    if (consent != null) {
                        context.startActivity(consent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        throw new IllegalStateException("VPN consent pending");
                    }
                    Container started = new Container(IFACE, backend());
                    // Runs on an io thread; tunnel is assigned only later, on the main thread, in
                    // doOnSuccess.
                    backend().setState(started, Tunnel.State.UP, wgConfig(vpnConfig));
                    return started;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(started -> tunnel = started)
                .ignoreElement();
    }

    /** The tunnel's config; on TCP its endpoint is the relay's local socket. The peer routes the link's /24. */
    private Config wgConfig(VpnConfig vpnConfig) throws BadConfigException {
        String ip = vpnConfig.getVpnIp().split("/")[0];
        RelayBridge bridge = relay;
        String endpoint = transportState.transport == Transport.TCP && bridge != null ? "127.0.0.1:" + bridge.port() : vpnConfig.getEndpoint();
        return new Config.Builder()
                .setInterface(new Interface.Builder().parsePrivateKey(vpnConfig.getPrivateKey()).parseAddresses(ip + "/32").build())
                .addPeer(new Peer.Builder().parsePublicKey(vpnConfig.getServerPubKey()).parseEndpoint(endpoint)
                        .parseAllowedIPs(ip + "/24").setPersistentKeepalive(25).build())
                .build();
    }

    /**
     * Synchronized because requestVpnConsent calls it from an io thread while stopTunnel calls it
     * on the main thread.
     */
    private synchronized Backend backend() {
        if (backend == null) {
            backend = backendFactory.apply(context);
        }
        return backend;
    }

    public void stopTunnel() {
        Container current = tunnel;
        // Cleared before the DOWN call, so a failed stop still leaves no tunnel recorded.
        tunnel = null;
        if (current != null) {
            try {
                backend().setState(current, Tunnel.State.DOWN, null);
            } catch (Exception e) {
                // A failed stop is only logged; callers go on to start the next tunnel.
                EventLogger.logWithTwoPairs(Tag.NET, EventCode.VPN_STATE, Level.WARN, "ev", "stop_failed", "cause", e.getClass().getSimpleName());
            }
        }
    }

    public void scheduleHandshakeCheck(long delaySeconds) {
        // Cancels first, so only one check runs.
        cancelHandshakeCheck();
        // The first tick comes after delaySeconds, then one every 60 s; mode 3 turns the tick into
        // a Long that mode 4 consumes.
        handshakeCheck = Flowable.interval(delaySeconds, CHECK_PERIOD_S, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map(tick -> (Long) new VpnHealthHandler(this, 3).invoke(tick))
                .subscribe(new VpnHealthHandler(this, 4)::invoke, new MultiMapper(2)::invoke);
    }

    public void cancelHandshakeCheck() {
        dispose(handshakeCheck);
        handshakeCheck = null;
    }

    /** Reports a changed status: "connected" while the handshake is at most 180 s old, else "stale". */
    public void reportStatus(long age) {
        // The window is 0 to 180 s inclusive: age 180 is connected, 181 or a negative age is
        // stale.
        String status = age >= 0 && age <= 180L ? "connected" : "stale";
        String uuid = deviceUuid;
        // Nothing is sent when the status is unchanged, a report is in flight, or there is no
        // uuid.
        if (status.equals(vpnStatus) || statusReportPending || uuid == null) {
            return;
        }
        statusReportPending = true;
        Map<String, String> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("status", status);
        // Long.MAX_VALUE is reported as -1.
        params.put("handshakeAge", String.valueOf(age == Long.MAX_VALUE ? -1L : age));
        // VpnStatusCallback mode 0 handles success and mode 1 the error; both get the status sent.
        disposables.add(secureLink(0, "securelink/status", params)
                .subscribe(new VpnStatusCallback(this, status, 0)::invoke, new VpnStatusCallback(this, status, 1)::invoke));
    }

    /** Carries out a transport decision of the health check: the relay on or off, then the tunnel anew. */
    public void onTransportAction(TransportAction action) {
        // NONE is not even logged.
        if (action == TransportAction.NONE) {
            return;
        }
        EventLogger.logTwoPairs(Tag.NET, EventCode.VPN_STATE, "ev", "transport", "to", action.name());
        // COMMIT_UDP leaves the relay and the tunnel as they are.
        if (action == TransportAction.COMMIT_UDP) {
            return;
        }
        if (action == TransportAction.SWITCH_TO_TCP || action == TransportAction.REVERT_TO_TCP) {
            // A relay is made only when none exists and provisioning stored a relay URL.
            String url = localStore.prefs.getString("VPN_RELAY_URL", null);
            if (relay == null && url != null) {
                // VpnHealthHandler mode 0 builds the RelayBridge for this URL.
                RelayBridge bridge = (RelayBridge) new VpnHealthHandler(this, 0).invoke(url);
                try {
                    // The bridge is kept only after start succeeds; otherwise wgConfig falls back
                    // to the server endpoint.
                    bridge.start();
                    relay = bridge;
                } catch (Exception e) {
                    new MultiMapper(3).invoke(e);
                }
            }
        } else {
            // Every other action stops the relay.
            stopRelay();
        }
        // The tunnel is restarted so that wgConfig reads the new transport and relay port; without
        // a config nothing restarts.
        VpnConfig current = config;
        if (current != null) {
            stopTunnel();
            // Errors go to MultiMapper mode 3, not to onTunnelStartFailed.
            disposables.add(requestVpnConsent(current).subscribe(() -> { }, new MultiMapper(3)::invoke));
        }
    }

    private void stopRelay() {
        if (relay != null) {
            relay.stop();
            relay = null;
        }
    }

    public void resetSession() {
        // With vpnStatus null the next reportStatus always sends.
        vpnStatus = null;
        statusReportPending = false;
        healthTicks = 0;
    }

    public void clearStoredConfig() {
        // Only VPN_CONFIG is removed; VPN_RELAY_URL and VPN_TRANSPORT stay.
        localStore.prefs.edit().remove("VPN_CONFIG").apply();
    }

    /** Lets ADB in when the link has not connected in time (the watchdog's end). */
    public void enableAdb() {
        try {
            // Writing this global setting needs a system-level permission; without it the
            // SecurityException is logged.
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
            EventLogger.logTwoPairs(Tag.NET, EventCode.VPN_STATE, "ev", "adb", "to", "enabled");
        } catch (SecurityException e) {
            EventLogger.logWithTwoPairs(Tag.NET, EventCode.VPN_STATE, Level.WARN, "ev", "adb", "cause", e.getClass().getSimpleName());
        }
    }

    /** A tunnel of the current key failed to start: the health check takes it from here. */
    public void onTunnelStartFailed(String iface, String key, Throwable error) {
        EventLogger.logThreePairs(Tag.NET, EventCode.VPN_STATE, Level.ERROR, "ev", "tunnel_failed", "iface", iface, "cause", error.getClass().getSimpleName());
        // Reschedules the check only for a start of the current key while the link is on.
        if (vpnActive && Objects.equals(key, publicKey)) {
            scheduleHandshakeCheck(CHECK_PERIOD_S);
        }
    }

    public void scheduleProvisionRetry(long delaySeconds, String uuid) {
        // A new retry replaces an earlier one.
        dispose(provisionRetry);
        provisionRetry = Completable.timer(delaySeconds, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    // After the delay, provisions only if the link is still on and still has no
                    // config.
                    provisionRetry = null;
                    lastProvision = null;
                    if (vpnActive && config == null) {
                        activate(uuid);
                    }
                }, new MultiMapper(5)::invoke);
    }

    /** Provisions again after the Retry-After seconds, or five minutes (as TaskRouter's retry does). */
    public void scheduleRetry(String uuid, Long retryAfterSeconds) {
        // Retry-After seconds when given, else 300.
        long delay = retryAfterSeconds != null ? retryAfterSeconds : RETRY_DEFAULT_S;
        EventLogger.logWithLong(Tag.NET, EventCode.VPN_STATE, Level.WARN, "ev", "provision_retry", "delay_s", delay);
        dispose(retryTask);
        retryTask = Completable.timer(delay, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    retryTask = null;
                    // Skipped when the link went off or a config arrived meanwhile.
                    if (vpnActive && config == null) {
                        activate(uuid);
                    }
                });
    }

    /** Provisions at once, not at the hour, when the device or its pairing changed since the 403. */
    public void maybeRetryProvision(String uuid, boolean paired) {
        Pair<String, Boolean> last = lastProvision;
        // Waits on when there is no refused provisioning, the link is off, or uuid and pairing are
        // unchanged; e.g. 403 for (A, false), then apply with (A, true), provisions now.
        if (last == null || !vpnActive || uuid.equals(last.getFirst()) && paired == last.getSecond()) {
            return;
        }
        EventLogger.logWithLong(Tag.NET, EventCode.VPN_STATE, Level.NOTICE, "ev", "provision_retry", "waited_s", (SystemClock.elapsedRealtime() - startedAt) / 1000);
        lastProvision = null;
        // Cancels the scheduled retry so provisioning does not run twice.
        dispose(provisionRetry);
        provisionRetry = null;
        activate(uuid);
    }

    /**
     * Answers the placement command {"region":..,"rev":n}: provisions the link in that region and
     * tells when the new tunnel has a handshake (VpnHealthHandler 6, 7), or the outcome that stops it.
     */
    public Single<PlacementResult> place(String value) {
        PlacementCommand command = SecureLinkPlacementKt.parsePlacementCommand(value);
        return Single.<PlacementResult>create(emitter -> {
            VpnConfig current = config;
            // Checks run in order: ERROR for an unparsable command, INACTIVE, BUSY while another
            // placement is pending, ALREADY_IN_REGION; null means go ahead.
            String outcome = command == null ? PlacementOutcome.ERROR
                    : !vpnActive || deviceUuid == null ? PlacementOutcome.INACTIVE
                    : placementCallback != null ? PlacementOutcome.BUSY
                    : current != null && command.getRegion().equals(current.getRegion()) ? PlacementOutcome.ALREADY_IN_REGION : null;
            if (outcome != null) {
                // The reply's handshake flag is true when the current tunnel's age is 0 to 180 s.
                Long age = tunnel != null ? tunnel.handshakeAgeSeconds() : null;
                emitter.onSuccess(new PlacementResult(outcome, current != null ? current.getRegion() : null,
                        current != null ? current.getVpnIp() : null, age != null && age >= 0 && age <= 180L));
                return;
            }
            // A set placementCallback makes any second place() answer BUSY.
            placementCallback = emitter;
            placementStartMs = SystemClock.elapsedRealtime();
            pendingTunnel = tunnel;
            region = command.getRegion();
            // Disposing the caller's subscription runs DeferredStartAction for this emitter.
            emitter.setCancellable(new DeferredStartAction(this, emitter));
            EventLogger.logPairsWithLong(Tag.NET, EventCode.VPN_STATE, "ev", "placement", "region", region, "rev", command.getRev());
            // After 120 s VpnHealthTask mode 3 runs for this placement.
            placementTimeout = timer(PLACEMENT_TIMEOUT_S, new VpnHealthTask(this, 3));
            // Every 5 s mode 6 yields a Pair that mode 7 consumes; mode 8 takes errors.
            placementWatch = Flowable.interval(CONFIRM_PERIOD_S, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(tick -> (Pair) new VpnHealthHandler(this, 6).invoke(tick))
                    .subscribe(new VpnHealthHandler(this, 7)::invoke, new VpnHealthHandler(this, 8)::invoke);
            // Config is dropped and unkept, so activate provisions anew with the new region.
            cancelHandshakeCheck();
            config = null;
            clearStoredConfig();
            activate(deviceUuid);
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    public void finishPlacement(String outcome, boolean handshake) {
        SingleEmitter<PlacementResult> emitter = placementCallback;
        // Null when no placement is pending; deactivate calls this regardless.
        if (emitter == null) {
            return;
        }
        // State is reset before onSuccess, so the answer never sees a placement still pending.
        clearPlacement(emitter);
        VpnConfig current = config;
        EventLogger.logTwoPairs(Tag.NET, EventCode.VPN_STATE, "ev", "placement", "to", outcome);
        emitter.onSuccess(new PlacementResult(outcome, current != null ? current.getRegion() : null,
                current != null ? current.getVpnIp() : null, handshake));
    }

    /** Ends the placement that request started, unless a newer one has taken its place. */
    public void clearPlacement(Object request) {
        // Compared by reference: a late cancel of an older placement leaves a newer one running.
        if (placementCallback != request) {
            return;
        }
        placementCallback = null;
        if (placementTimeout != null) {
            SubscriptionHelper.cancel(placementTimeout);
        }
        placementTimeout = null;
        dispose(placementWatch);
        placementWatch = null;
        pendingTunnel = null;
        placementStartMs = 0L;
    }

    private void deactivate() {
        // Set first so that callbacks still arriving drop out.
        vpnActive = false;
        EventLogger.logTwoPairs(Tag.NET, EventCode.VPN_STATE, "ev", "disabled", "uuid", String.valueOf(deviceUuid));
        // A pending placement is answered INACTIVE.
        finishPlacement(PlacementOutcome.INACTIVE, false);
        cancelHandshakeCheck();
        dispose(confirmCheck);
        dispose(retryTask);
        dispose(provisionRetry);
        if (adbWatchdog != null) {
            SubscriptionHelper.cancel(adbWatchdog);
        }
        adbWatchdog = null;
        disposables.clear();
        stopTunnel();
        stopRelay();
        String uuid = deviceUuid;
        String key = publicKey;
        // Deprovisions only when both uuid and key are known; this call is not added to
        // disposables, so the clear above cannot cancel it.
        if (uuid != null && key != null) {
            Map<String, String> params = new HashMap<>();
            params.put("uuid", uuid);
            params.put("publicKey", key);
            secureLink(1, "securelink/deprovision", params).subscribe(
                    body -> EventLogger.logTwoPairs(Tag.NET, EventCode.VPN_STATE, "ev", "deprovisioned", "uuid", uuid),
                    new MultiMapper(0)::invoke);
        }
        // Dropped so that the next activation makes new keys and provisions afresh.
        config = null;
        keyPair = null;
        publicKey = null;
        region = null;
        lastProvision = null;
        backoff.round = 0;
        backoff.backoffLevel = 0;
        backoff.pausedUntilMs = 0L;
        transportState.transport = Transport.UDP;
        transportState.probing = false;
        clearStoredConfig();
        resetSession();
    }

    private TransportMode transportMode() {
        // Holds a TransportMode name; absent means AUTO.
        String mode = localStore.prefs.getString("VPN_TRANSPORT", null);
        return mode != null ? TransportMode.valueOf(mode) : TransportMode.AUTO;
    }

    private Single<ApiSecure> signed(String name, String uuid) {
        // Signing happens at subscription, on the thread the caller subscribes on.
        return Single.fromCallable(() -> {
            HashMap<String, Object> map = new HashMap<>();
            map.put("Name", name);
            map.put("UUID", uuid);
            return signer.get().sign(map);
        });
    }

    /** securelink/status (mode 0) or securelink/deprovision through SecureLinkFunction, signed. */
    @SuppressWarnings("unchecked")
    private Single<Map<String, Object>> secureLink(int mode, String name, Map<String, String> params) {
        // Mode 0 is used for status and mode 1 for deprovision.
        SecureLinkFunction call = new SecureLinkFunction(mdmApi, params, mode);
        return signed(name, params.get("uuid"))
                .flatMap(api -> (Single<Map<String, Object>>) call.invoke(api))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private LambdaSubscriber<Long> timer(long seconds, Action action) {
        // A LambdaSubscriber so the caller can cancel it through SubscriptionHelper; its action
        // runs once on the tick.
        LambdaSubscriber<Long> subscriber = new LambdaSubscriber<>(tick -> action.run(), Functions.ON_ERROR_MISSING,
                Functions.EMPTY_ACTION, FlowableInternalHelper.RequestMax.INSTANCE);
        // Fires once after the given seconds, on the main thread.
        Flowable.timer(seconds, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
        return subscriber;
    }

    private static void dispose(Disposable disposable) {
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
