/*
 * End-to-end tests of the login screen. From a logged-out question, the underlined auth_for_vote
 * link starts Authourization for a result. A wrong password leaves that screen open with the
 * server's error toast, while the right one finishes it with RESULT_OK and a 32-character SID.
 * Passing that result back to the question must reveal the answer block and hide the link, without
 * the SID ever reaching the log. A second test checks that the restore-password link opens
 * RestorePassword.
 */
package ru.pelberia.decider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AuthourizationTest extends ServerTestBase {
    /**
     * Fills both fields and presses the enter button, which sends the login request.
     */
    private static void enter(Authourization screen, String login, String password) {
        ((EditText) screen.findViewById(R.id.login)).setText(login);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.enter_by_login).performClick();
    }

    @Test
    public void loggingInFromTheQuestionShowsTheAnswerBlock() throws Exception {
        QuestionActivity question = openQuestion("2");
        waitForLoad(question);
        TextView link = (TextView) question.findViewById(R.id.auth_for_vote);
        assertEquals(View.VISIBLE, link.getVisibility());
        // Exactly one UnderlineSpan over the link's whole text.
        assertEquals(1, ((Spanned) link.getText()).getSpans(0, link.length(), UnderlineSpan.class).length);
        assertEquals(View.GONE, question.findViewById(R.id.answer_block).getVisibility());

        link.performClick();
        ShadowActivity.IntentForResult started = shadowOf(question).getNextStartedActivityForResult();
        assertEquals(Authourization.class.getName(), started.intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the login screen is built from that
        // intent by hand.
        Authourization screen = Robolectric.buildActivity(Authourization.class, started.intent).setup().get();

        enter(screen, "alice", "wrong");
        waitForToast("Wrong login or password");
        // The refused login leaves the screen open, and the next enter call reuses the same
        // screen.
        assertFalse(screen.isFinishing());

        enter(screen, "alice", "alice-pass");
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The server's session id is a UUID with its dashes removed: 36 characters minus 4 dashes
        // leaves 32.
        assertEquals(32, Authourization.SID.length());

        // Hands RESULT_OK back to the question as a return from the login screen would, after
        // which the answer block has to appear.
        shadowOf(question).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> question.findViewById(R.id.answer_block).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, link.getVisibility());
        // Checks every captured log message to confirm the session id was never written to the
        // log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(Authourization.SID));
        }
    }

    @Test
    public void restorePasswordLinkOpensRestorePassword() {
        Authourization screen = Robolectric.buildActivity(Authourization.class).setup().get();
        screen.findViewById(R.id.restore_password).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(RestorePassword.class.getName(), next.getComponent().getClassName());
    }
}
