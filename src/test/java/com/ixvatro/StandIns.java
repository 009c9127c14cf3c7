package com.ixvatro;

import android.content.Context;
import android.os.Looper;

import com.ixvatro.ChicagoCompanion.ChicagoAppConfig;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.profile.ProfileManager;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stubs.CommunityServer;
import stubs.EfaServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test support: the stand-in servers on 127.0.0.1 and the Chicago config pointed at them. */
public final class StandIns {
    public static EfaServer efa;
    public static CommunityServer community;

    /** Starts the stand-ins (free ports) and installs the app's config as the app does, pointed at them. */
    public static void start() throws Exception {
        efa = EfaServer.start(0);
        community = CommunityServer.start(0);
    }

    public static void stop() {
        efa.stop();
        community.stop();
    }

    public static Context initApp() {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.init(new ChicagoAppConfig() { });
        AppConfig.getInstance().EfaConfigs.get("Efa1").BaseUrl = efa.baseUrl();
        AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl = community.baseUrl();
        ProfileManager.getInstance(context);
        GlobalDataManager.getInstance().setContext(context);
        return context;
    }

    /** Runs the main looper until done is true (the HTTP callbacks are posted to it), at most 15 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
