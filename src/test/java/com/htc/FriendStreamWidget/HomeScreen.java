/*
 * Builds a host activity with the FriendStreamGroupItem widgets placed, for the tests to drive and
 * inspect. Field initialisers run in declaration order: the application, then a created and
 * started controller, the host, and place, so the views exist by the time the constructor looks
 * them up. The activity is left unresumed until resume is called, which lets tests check the state
 * before resume or interleave resume and pause themselves. The static helpers read text, type into
 * the input field and advance Device; sent and silencePlugin work on the application's broadcast
 * record and its registered receivers.
 */
package com.htc.FriendStreamWidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.example.socialnet.ComposeReceiver;
import com.htc.home.HostActivity;
import com.htc.home.WidgetViewInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import stub.device.Device;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The stand-in host with the views of FriendStreamGroupItem placed, as the start places them. */
final class HomeScreen {

    /**
     * The account type of the plug-in receiver, used by every test as the one network that is
     * installed and logged in.
     */
    static final String NETWORK = ComposeReceiver.ACCOUNT_TYPE;

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).create().start();
    final HostActivity host = controller.get();
    /**
     * place returns the host's wrappers in placement order: index 0 is the large widget (spans
     * 4x4), index 1 the small one (4x2).
     */
    final List<WidgetViewInterface> widgets = host.place(new FriendStreamGroupItem());
    final View large;
    final View small;

    HomeScreen() {
        ViewGroup screen = (ViewGroup) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        // Goes one level into each container, so large and small are the widget views themselves;
        // WidgetJobsTest expects a long press on the refresh bar to report exactly this view.
        large = ((ViewGroup) screen.getChildAt(0)).getChildAt(0);
        small = ((ViewGroup) screen.getChildAt(1)).getChildAt(0);
    }

    /**
     * Returns this so a test can write new HomeScreen().resume() in one expression.
     */
    HomeScreen resume() {
        controller.resume().visible();
        run();
        return this;
    }

    /** Lets the widgets' delayed and posted work run. */
    static void run() {
        Device.run(Duration.ofSeconds(2));
    }

    static String text(View widget, int id) {
        return ((android.widget.TextView) widget.findViewById(id)).getText().toString();
    }

    static void type(View widget, String text) {
        ((EditText) widget.findViewById(R.id.input_field)).setText(text);
    }

    /**
     * Same second-child position of the stream list inside list_panel that Start relies on.
     */
    ListView list() {
        return (ListView) ((ViewGroup) large.findViewById(R.id.list_panel)).getChildAt(1);
    }

    /** Broadcasts sent with this action since the test began. */
    List<Intent> sent(String action) {
        List<Intent> sent = new ArrayList<Intent>();
        // Every broadcast the application sent is recorded, including those the tests send
        // themselves, so this filters by action; the result keeps send order and is empty when
        // none match.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /** Unregisters the plug-in's receiver, so that it answers nothing. */
    void silencePlugin() {
        // Matches by type, so every registered ComposeReceiver is removed; afterwards only
        // responses the test sends by hand reach the widget.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.broadcastReceiver;
            if (receiver instanceof ComposeReceiver) {
                app.unregisterReceiver(receiver);
            }
        }
    }
}
