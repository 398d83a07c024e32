package com.talteria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.talteria.android.concurrent.BackgroundExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /** Runs the main looper, while the app's background threads work, until the condition holds (at most 5 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            for (int task = 0; task < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); task++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the work queued on the app's BackgroundExecutor so far has delivered its result. */
    static void waitForBackgroundWork() throws InterruptedException {
        boolean[] done = new boolean[1];
        BackgroundExecutor.run(() -> BackgroundExecutor.Result.success(true), new BackgroundExecutor.Callback<Boolean>() {
            public void onSuccess(Boolean result) {
                done[0] = true;
            }

            public void onError(String errorMessage) {
            }
        });
        waitFor(() -> done[0]);
    }

    private static int dot(Activity screen, int id) {
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void theTourFollowsItsPagesAndAPlanTapEndsUnpaidWithoutEndlessReconnects() throws Exception {
        TalteriaApplication app = Screens.loggedIn();
        Intent intent = new Intent(app, UpgradeFlowActivity.class).putExtra("source", "go_pro_button").putExtra("page", 2);
        Activity upgrade = Robolectric.buildActivity(UpgradeFlowActivity.class, intent).setup().get();
        assertEquals(R.drawable.pin_circle_filled, dot(upgrade, R.id.dot3));

        ((ViewPager) upgrade.findViewById(R.id.pager)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.pin_circle_empty, dot(upgrade, R.id.dot3));
        assertEquals(R.drawable.pin_circle_filled, dot(upgrade, R.id.dot5));
        assertTrue(Screens.texts(upgrade.findViewById(R.id.pager)).contains("Calendar"));

        upgrade.findViewById(R.id.upgrade_now_button).performClick();
        assertEquals(View.GONE, upgrade.findViewById(R.id.dots).getVisibility());
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.payment_buttons).getVisibility());
        upgrade.findViewById(R.id.yearly).performClick();

        waitFor(() -> upgrade.getString(R.string.purchase_error).equals(ShadowToast.getTextOfLatestToast()));
        // The failed billing setup is not retried over and over: the main looper runs empty.
        waitFor(shadowOf(Looper.getMainLooper())::isIdle);
        assertFalse(app.isUserPro());
        assertFalse(upgrade.isFinishing());
    }

    @Test
    public void goProFromTheLoginDialogOpensTheTourAndGoProLockingCloses() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.showDialog(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity goPro = Screens.next();
        assertEquals(GoProActivity.class, goPro.getClass());

        goPro.findViewById(R.id.gopro_btn).performClick();
        waitFor(() -> shadowOf(goPro).peekNextStartedActivity() != null);
        Intent tour = shadowOf(goPro).getNextStartedActivity();
        assertEquals(UpgradeFlowActivity.class.getName(), tour.getComponent().getClassName());
        assertEquals("gopro", tour.getStringExtra("source"));

        Screens.loggedIn();
        Activity goProLocking = Robolectric.buildActivity(GoProLockingActivity.class).setup().get();
        goProLocking.findViewById(R.id.close).performClick();
        assertTrue(goProLocking.isFinishing());
    }
}
