/*
 * Checks the arithmetic captcha screen: the launch action resolves to it, and a correct answer
 * reports SUCCESS and closes it. Wrong answers close it with FAILED once the attempt limit is
 * reached, and that limit can be lowered through the launch intent. Results come back through a
 * callback object passed in the intent, which records into one static list. The expected answer is
 * read from the activity's private captcha field, and each submission types it, or a spoiled copy,
 * and clicks Done.
 */
package com.renberen.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ImageView;

import com.renberen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The arithmetic captcha screen for human verification, started by its launch action, and its rules
 * (right answer, wrong answers up to the attempt limit, close).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaptchaActivityTest {

    /**
     * Static, so that whichever Recorder instance the activity calls reports into this one list;
     * it is cleared before each launch.
     */
    static final List<OnCaptchaResultCallback.CaptchaResult> results = new CopyOnWriteArrayList<>();

    /**
     * The callback is Parcelable so that it can go into the intent; Recorder has no state, so it
     * writes nothing to the parcel.
     */
    static class Recorder implements OnCaptchaResultCallback {
        @Override
        public void onCaptchaResult(CaptchaResult result) {
            results.add(result);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    /**
     * Starts the activity with the launch action, a network name and a fresh Recorder, and takes
     * it through setup to the resumed state.
     */
    private ActivityController<CaptchaActivity> launch() {
        results.clear();
        Intent intent = new Intent("com.renberen.captcha.action.LAUNCH");
        intent.putExtra(CaptchaActivity.EXTRA_NETWORKNAME, "Cafe");
        intent.putExtra(CaptchaActivity.EXTRA_CAPTCHA_RESULT, new Recorder());
        return Robolectric.buildActivity(CaptchaActivity.class, intent).setup();
    }

    /**
     * Reads the private captcha field through reflection to get the expected answer.
     */
    private static String answerOf(CaptchaActivity activity) throws Exception {
        Field f = CaptchaActivity.class.getDeclaredField("captcha");
        f.setAccessible(true);
        return ((ArithmeticCaptcha) f.get(activity)).answer;
    }

    private static void submit(CaptchaActivity activity, String answer) {
        ((EditText) activity.findViewById(R.id.inputTextView1)).setText(answer);
        ((ImageView) activity.findViewById(R.id.buttonDone)).performClick();
    }

    @Test
    public void launchActionOpensTheScreenAndTheRightSumPasses() throws Exception {
        Intent intent = new Intent("com.renberen.captcha.action.LAUNCH");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        // The manifest resolves the launch action to CaptchaActivity.
        assertEquals(CaptchaActivity.class.getName(), found.get(0).activityInfo.name);

        CaptchaActivity activity = launch().get();
        submit(activity, answerOf(activity));

        assertEquals(List.of(OnCaptchaResultCallback.CaptchaResult.SUCCESS), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongAnswersFailAtTheAttemptLimit() throws Exception {
        CaptchaActivity activity = launch().get();
        // Adding "9" to the answer always makes it wrong. The answer is read again for each try,
        // so the test holds whether or not a wrong answer brings a new sum. Three wrong answers
        // leave the screen open, and the fourth ends it with FAILED.
        for (int i = 0; i < 3; i++) {
            submit(activity, answerOf(activity) + "9");
            assertTrue("still open after " + (i + 1) + " wrong answers", results.isEmpty());
        }
        submit(activity, answerOf(activity) + "9");

        assertEquals(List.of(OnCaptchaResultCallback.CaptchaResult.FAILED), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLowerAttemptLimitFromTheLaunchIntentEndsWithFailedAtThatLimit() throws Exception {
        results.clear();
        Intent intent = new Intent("com.renberen.captcha.action.LAUNCH");
        intent.putExtra(CaptchaActivity.EXTRA_NETWORKNAME, "Cafe");
        intent.putExtra(CaptchaActivity.EXTRA_CAPTCHA_RESULT, new Recorder());
        // With a limit of 3 passed in, the first wrong answer leaves the screen open and the
        // second ends it with FAILED.
        intent.putExtra(CaptchaActivity.EXTRA_MAXRETRY, 3);
        CaptchaActivity activity = Robolectric.buildActivity(CaptchaActivity.class, intent).setup().get();
        submit(activity, answerOf(activity) + "9");
        assertTrue(results.isEmpty());
        submit(activity, answerOf(activity) + "9");

        assertEquals(List.of(OnCaptchaResultCallback.CaptchaResult.FAILED), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sumsAreSmallAndNeverNegative() {
        for (int i = 0; i < 50; i++) {
            // Across 50 random PLUS_MINUS puzzles every answer lies between 0 and 18, and
            // checkAnswer accepts the puzzle's own answer string.
            ArithmeticCaptcha c = new ArithmeticCaptcha(300, 100, ArithmeticCaptcha.CaptchaType.PLUS_MINUS);
            int value = Integer.parseInt(c.answer);
            assertTrue(value >= 0 && value <= 18);
            assertTrue(c.checkAnswer(c.answer));
        }
    }
}
