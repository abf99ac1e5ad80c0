/*
 * Stand-in for the phone the widget runs on, which can't be had here: under Robolectric it loads
 * the device's own resources, installs the companion app with its preferences provider and a
 * social network's plug-in with its account, and connects the network.
 */
package stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.example.socialnet.ComposeReceiver;
import com.example.socialnet.StreamAdapter;
import com.htc.friendstream.FriendStreamProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

public final class Device {

    /** The device's resource package, built from stubs/device by the Maven build. */
    private static final String RESOURCES = "target/android/device-res.apk";
    /** The plug-in's resources, built from stubs/plugin, and the id aapt gives its label there. */
    private static final String PLUGIN_RESOURCES = "target/android/plugin-res.apk";
    private static final int PLUGIN_LABEL = 0x7f020000;
    public static final String ACCOUNT_NAME = "someone";

    private Device() {
    }

    /** Sets up the phone; Robolectric resets it before each test, so each one calls this first. */
    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AssetManager.getSystem().addAssetPath(RESOURCES);
        app.getAssets().addAssetPath(RESOURCES);

        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(packageInfo("com.htc.friendstream"));
        Robolectric.setupContentProvider(FriendStreamProvider.class,
                "com.htc.friendstream.provider.FriendStreamProvider");

        String network = ComposeReceiver.ACCOUNT_TYPE;
        PackageInfo networkPackage = packageInfo(network);
        networkPackage.applicationInfo = new ApplicationInfo();
        networkPackage.applicationInfo.packageName = network;
        networkPackage.applicationInfo.sourceDir = networkPackage.applicationInfo.publicSourceDir =
                new File(PLUGIN_RESOURCES).getAbsolutePath();
        packages.installPackage(networkPackage);
        ResolveInfo compose = new ResolveInfo();
        compose.activityInfo = new ActivityInfo();
        compose.activityInfo.packageName = network;
        compose.activityInfo.name = ComposeReceiver.class.getName();
        compose.activityInfo.nonLocalizedLabel = "Social network";
        compose.activityInfo.metaData = new Bundle();
        compose.activityInfo.metaData.putString("com.htc.friendstream.intent.metadata.ACCOUNT_TYPE", network);
        packages.addResolveInfoForIntent(new Intent("com.htc.friendstream.intent.action.COMPOSE_MESSAGE"), compose);
        ResolveInfo stream = new ResolveInfo();
        stream.serviceInfo = new ServiceInfo();
        stream.serviceInfo.packageName = network;
        stream.serviceInfo.name = StreamAdapter.class.getName();
        packages.addResolveInfoForIntent(new Intent("AddFriendStreamAdapter"), stream);
        IntentFilter plugin = new IntentFilter("com.htc.friendstream.intent.action.COMPOSE_MESSAGE");
        plugin.addAction("com.htc.friendstream.intent.action.SYNC_STREAM");
        app.registerReceiver(new ComposeReceiver(), plugin);
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT_NAME, network));
        shadowOf(AccountManager.get(app)).addAuthenticator(
                new AuthenticatorDescription(network, network, PLUGIN_LABEL, 0, 0, 0));

        setNetwork(NetworkInfo.State.CONNECTED);
    }

    public static void setNetwork(NetworkInfo.State state) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(state == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.IDLE, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /**
     * Lets time pass in steps of 100 ms: at each step the main and worker threads run what they
     * have due, until all are idle.
     */
    public static void run(Duration duration) {
        long end = SystemClock.uptimeMillis() + duration.toMillis();
        while (true) {
            boolean idle;
            do {
                idle = true;
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    idle &= shadowOf(looper).isIdle();
                    shadowOf(looper).idle();
                }
            } while (!idle);
            if (SystemClock.uptimeMillis() >= end) {
                return;
            }
            // On a phone the clock runs by itself, but under Robolectric it moves only when this
            // call advances the main looper by 100 ms, so any work that is still due later stays
            // queued when run returns.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static PackageInfo packageInfo(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        return info;
    }
}
