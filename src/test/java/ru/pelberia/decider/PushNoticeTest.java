/*
 * Tests the push path end to end. A GCM broadcast reaches GcmBroadcastReceiver, which starts
 * GcmIntentService, and running that service posts a notification whose title, text and tap intent
 * are checked. Tapping the notification opens MainActivity with an int qid, which MainActivity
 * forwards as a string to QuestionActivity, which then loads that question. Other tests check that
 * a later notice carries its own question, that a missing title falls back to the app name, and
 * that a deleted_messages type posts nothing.
 */
package ru.pelberia.decider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushNoticeTest extends ServerTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a GCM message as the system would and runs the service that the receiver started. */
    private List<Notification> receive(Intent message) throws Exception {
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
        // Running the main looper delivers the broadcast, so the receiver has already asked for
        // the service when the next line checks.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records startService, so the service is built and its onHandleIntent is
        // called by hand with the same intent.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void answersNoticeOpensItsQuestion() throws Exception {
        List<Notification> posted = receive(new Intent().putExtra("message",
                "{\"type\":\"answers-notify\",\"question\":3,\"title\":\"New answers\",\"message\":\"Your question got 2 answers\"}"));
        // One message yields exactly one notification.
        assertEquals(1, posted.size());
        assertEquals("New answers", shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals("Your question got 2 answers", shadowOf(posted.get(0)).getContentText().toString());

        // Sending the content intent acts as the user tapping the notice, and Robolectric records
        // the activity it starts.
        posted.get(0).contentIntent.send();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent question = shadowOf(mainActivity).getNextStartedActivity();
        // The int extra 3 from the notice arrives here as the string "3", converted by
        // MainActivity.
        assertEquals("3", question.getStringExtra("qid"));
        QuestionActivity activity = Robolectric.buildActivity(QuestionActivity.class, question).setup().get();
        waitForLoad(activity);
        assertEquals("Is it worth moving to another city for a job?",
                ((TextView) activity.findViewById(R.id.question)).getText().toString());
    }

    @Test
    public void newerNoticeOpensItsOwnQuestion() throws Exception {
        // A first notice for question 1 is posted before the one for question 3.
        receive(new Intent().putExtra("message", "{\"type\":\"answers-notify\",\"question\":1,\"message\":\"a\"}"));
        List<Notification> posted = receive(new Intent().putExtra("message",
                "{\"type\":\"answers-notify\",\"question\":3,\"message\":\"b\"}"));
        posted.get(0).contentIntent.send();
        // The tapped notice must start MainActivity with qid 3, not the 1 from the earlier notice.
        assertEquals(3, shadowOf(app).getNextStartedActivity().getIntExtra("qid", 0));
    }

    @Test
    public void noticeWithoutTitleUsesAppName() throws Exception {
        List<Notification> posted = receive(new Intent().putExtra("message",
                "{\"type\":\"answers-notify\",\"question\":1,\"message\":\"New answers\"}"));
        // With no title in the message, the notification title is the app's name, Decider.
        assertEquals("Decider", shadowOf(posted.get(0)).getContentTitle().toString());
    }

    @Test
    public void deletedMessagesPostNothing() throws Exception {
        // The message_type extra marks this as a deletion notice, and no notification is posted
        // even though a message extra is present.
        assertTrue(receive(new Intent().putExtra("message_type", "deleted_messages")
                .putExtra("message", "{\"type\":\"answers-notify\",\"message\":\"x\"}")).isEmpty());
    }
}
