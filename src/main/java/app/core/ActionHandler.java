package app.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.ParcelFileDescriptor;

import app.connectivity.ConfigPoller;
import app.connectivity.GeoConfigLoader;
import app.logging.EventLogger;

import com.google.gson.Gson;
import com.melrizo.androidutils.data.entity.GoogleGeolocation;
import com.melrizo.androidutils.data.entity.WifiScanData;
import com.melrizo.androidutils.data.remote.ApiSecure;
import com.melrizo.androidutils.data.remote.RemoteApiClient;
import com.melrizo.androidutils.data.remote.SignedRequestCallable;
import com.melrizo.androidutils.service.StringListType;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Tag;

import comms.MapCallback;

import io.reactivex.Single;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What is done with an exported optlog zip (null when nothing was exported).
 * Kind 5 opens it read-only for the export provider; kind 6 reports it ready after the broadcast.
 * Kind 19 hands a config poll's map to the poller's callback; kinds 20 to 22 are steps of the
 * location request (geolocate the scan, compare with the cached scan, post the location).
 */
public final class ActionHandler {
    public final int kind;
    public final Object first;
    public final Object second;

    public ActionHandler(int kind) {
        this(kind, null, null);
    }

    public ActionHandler(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @SuppressWarnings("unchecked")
    public Object invoke(Object value) throws FileNotFoundException {
        switch (kind) {
            case 19: {
                // A failed fetch arrives as an empty map and is dropped.
                Map config = (Map) value;
                if (!config.isEmpty()) {
                    ((ConfigPoller) first).updatePollingInterval(config);
                    ((MapCallback) second).invoke(config);
                }
                return null;
            }
            case 20: {
                GeoConfigLoader loader = (GeoConfigLoader) first;
                Context context = loader.context;
                return loader.restService.googleApi.geolocate(context.getPackageName(), certSha1(context),
                        loader.restService.appKey, (WifiScanData) second);
            }
            case 21: {
                // True when the scan differs from the cached one (value: the cache's JSON, or "").
                String cached = (String) value;
                List<String> previous = cached.isEmpty() ? null
                        : new Gson().fromJson(cached, new StringListType().getType());
                return previous == null || !new HashSet<>(previous).equals(new HashSet<>((List<String>) first));
            }
            case 22: {
                GeoConfigLoader loader = (GeoConfigLoader) first;
                String uuid = (String) second;
                GoogleGeolocation geolocation = (GoogleGeolocation) value;
                HashMap<String, Object> params = new HashMap<>();
                params.put("UUID", uuid);
                params.put("payload", geolocation);
                RemoteApiClient client = loader.restService;
                return Single.fromCallable((Callable<ApiSecure>) new SignedRequestCallable(client, params, 1))
                        .flatMap(secure -> client.restApi.updateGeolocation(uuid, secure.accessKeyId, secure.signature,
                                secure.expires, geolocation));
            }
            default:
                break;
        }
        File zip = (File) value;
        if (kind == 5) {
            return zip == null ? null : ParcelFileDescriptor.open(zip, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        EventLogger.logStringAndLong(Tag.RING, EventCode.LOG_STATE, "ev", zip == null ? "export_empty" : "export_done",
                "bytes", zip == null ? 0L : zip.length());
        return zip;
    }

    /** The SHA-1 of this app's signing certificate in hex, as the geolocation API's key check wants; null if unknown. */
    private static String certSha1(Context context) {
        try {
            Signature[] signers = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo.getApkContentsSigners();
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(signers[0].toByteArray())) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
