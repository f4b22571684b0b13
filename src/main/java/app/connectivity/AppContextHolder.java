package app.connectivity;

import android.content.Context;

import com.melrizo.androidutils.App;
import com.melrizo.androidutils.data.entity.WifiAccessPoints;

import io.reactivex.Single;

import util.ViewUtil;

/**
 * The MDM service ("MDMService"): here only the two calls the SD-card auto-config makes. The MDM
 * service's issue brings the class whole; the 802.1X hand-off belongs to NetworkAuthCommand.
 */
public final class AppContextHolder {
    public final App app;
    public final Context context;

    public AppContextHolder(App app) {
        this.app = app;
        this.context = app.getApplicationContext();
    }

    /** Adds and joins the network (ADD_WIFI, SD-card auto-config); 2 when done. */
    public Integer connectToWifiNw(WifiAccessPoints ap) {
        ViewUtil.connectToWifi(context, ap.getSsid(), ap.getPassword(), ap.getType(), ap.getHidden());
        return 2;
    }

    /** Applies a version-3 network-auth envelope (setNetworkAuthConfig); not in this build yet. */
    public Single<Integer> submitPayload(String payload) {
        return Single.error(new UnsupportedOperationException("setNetworkAuthConfig"));
    }
}
