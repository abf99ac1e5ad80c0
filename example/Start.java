/*
 * Runs the single test start as a plain program through JUnitCore, printing each failure's trace
 * and exiting with 0 only when every test passed. The test prepares Device, builds HostActivity
 * through create and start, and places FriendStreamGroupItem before resume, so the widgets already
 * exist when the resume callbacks reach them. After each step Device runs for a while so posted
 * work settles, and show prints the large widget's refresh bar, list rows or empty text, the input
 * state of both widgets, and the latest dialog and toast.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.FriendStreamWidget.FriendStreamGroupItem;
import com.htc.FriendStreamWidget.R;
import com.htc.home.HostActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.device.Device;

import java.time.Duration;

/**
 * The start: does the home-screen host's part under Robolectric, the device here. It places the
 * widgets of FriendStreamGroupItem, resumes them, posts a status from the small one, and prints
 * what a person would see after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The exit status lets a calling shell tell pass from fail; failures are printed before
     * exiting, because System.exit ends the process at once.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Device.setUp();
        // The controller stops after start on purpose: resume is called later, after place, so the
        // placed widgets see the resume.
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).create().start();
        HostActivity host = controller.get();
        host.place(new FriendStreamGroupItem());
        controller.resume().visible();
        // Two seconds of device time lets delayed and posted work from resume finish before
        // anything is read.
        Device.run(Duration.ofSeconds(2));
        // The content root holds one container whose children 0 and 1 are the large and small
        // widgets, in the order place added them; findViewById searches descendants, so any
        // wrapper inside each child does not matter here.
        ViewGroup screen = (ViewGroup) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        View large = screen.getChildAt(0);
        View small = screen.getChildAt(1);
        show("Placed and resumed", large, small);

        ((EditText) small.findViewById(R.id.input_field)).setText("Hello from the home screen");
        small.findViewById(R.id.update_btn).performClick();
        Device.run(Duration.ofSeconds(1));
        show("Posted a status from the small widget", large, small);
    }

    private static void show(String step, View large, View small) {
        System.out.println("== " + step);
        System.out.println("Large widget (4x4)");
        System.out.println("  refresh bar: \"" + text(large, R.id.refreshTime).trim() + "\"");
        // The stream list is taken as the second child of list_panel, so reordering that layout
        // breaks this cast.
        ListView list = (ListView) ((ViewGroup) large.findViewById(R.id.list_panel)).getChildAt(1);
        // A missing adapter and an adapter with zero rows both fall back to the empty view's text,
        // with newlines flattened so it prints on one line.
        if (list.getAdapter() != null && list.getAdapter().getCount() > 0) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("  list row " + i + ": " + list.getAdapter().getItem(i));
            }
        } else {
            System.out.println("  empty list: \"" + text(large, R.id.empty).replace('\n', ' ') + "\"");
        }
        showInput(large);
        System.out.println("Small widget (4x2)");
        showInput(small);
        // The latest dialog is kept even after it closes, so isShowing decides between its title
        // and "none".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : "none"));
        System.out.println("Last toast: " + (ShadowToast.getLatestToast() == null ? "none" : ShadowToast.getTextOfLatestToast()));
    }

    private static void showInput(View widget) {
        TextView counter = widget.findViewById(R.id.remainingWords);
        // The colour prints as eight hex digits including alpha; for example Color.RED gives
        // #ffff0000.
        System.out.println("  input: \"" + text(widget, R.id.input_field) + "\", counter " + counter.getText()
                + String.format(" (colour #%08x)", counter.getCurrentTextColor())
                + ", Update " + (widget.findViewById(R.id.update_btn).isEnabled() ? "enabled" : "disabled"));
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if no view
     * has it.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
