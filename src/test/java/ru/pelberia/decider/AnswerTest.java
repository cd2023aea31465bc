/*
 * Robolectric tests of answering a question. A logged-in user's anonymous "no" with a comment is
 * counted, listed and then refused on a second send; pressing send with nothing chosen posts
 * nothing; and a stopped server gets the answer refused. Each test logs in on the server directly,
 * skipping the login screen, and waits for the question to load with its answer block showing.
 */
package ru.pelberia.decider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnswerTest extends ServerTestBase {
    private QuestionActivity openLoggedIn(String qid) throws Exception {
        // SID is set before the question opens. The assertion below then confirms the loaded page
        // offered an answer, which the server allows only for a known session that has not yet
        // voted on this question.
        Authourization.SID = server.login("alice", "alice-pass");
        QuestionActivity activity = openQuestion(qid);
        waitForLoad(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.answer_block).getVisibility());
        return activity;
    }

    @Test
    public void anonymousNoWithCommentIsCountedAndListedThenRefusedOnceMore() throws Exception {
        QuestionActivity activity = openLoggedIn("3");
        // Opens the comment block before choosing no, going anonymous and typing the comment.
        activity.findViewById(R.id.comment_control).performClick();
        activity.findViewById(R.id.no_block).performClick();
        activity.findViewById(R.id.anonymously).performClick();
        ((EditText) activity.findViewById(R.id.comment)).setText("Stay with your friends");
        activity.findViewById(R.id.send).performClick();

        waitForToast("Thank you, your answer is counted");
        // Question 3 is seeded with one yes vote, so this no makes one yes and one no, shown as
        // 50% (1).
        assertEquals(1, server.count(3, false));
        assertEquals("50% (1)", ((TextView) activity.findViewById(R.id.no_count)).getText().toString());
        // Question 3's seeded vote has no comment, so this answer's comment is the only row.
        View row = commentRows(activity).get(0);
        // The server stores an anonymous comment with an empty nick, and the list shows it as
        // "anonymous".
        assertEquals("anonymous", ((TextView) row.findViewById(R.id.nick)).getText().toString());
        assertEquals("Stay with your friends", ((TextView) row.findViewById(R.id.comment)).getText().toString());
        assertEquals(R.drawable.ic_no,
                shadowOf(((ImageView) row.findViewById(R.id.answer)).getDrawable()).getCreatedFromResId());
        // After the counted answer, the reloaded page hides the answer block because this user has
        // now voted.
        assertEquals(View.GONE, activity.findViewById(R.id.answer_block).getVisibility());

        // A second send is refused by the server as a repeat vote, and the no count stays at 1.
        activity.findViewById(R.id.send).performClick();
        waitForToast("Your answer was not accepted");
        assertEquals(1, server.count(3, false));
    }

    @Test
    public void sendWithNothingChosenPostsNothing() throws Exception {
        QuestionActivity activity = openLoggedIn("2");
        // Clears earlier toasts so the assertion sees only the toast from this click.
        ShadowToast.reset();
        activity.findViewById(R.id.send).performClick();
        assertEquals("Choose yes or no first", ShadowToast.getTextOfLatestToast());
        // Gives any stray request time to reach the server before checking that question 2, which
        // has no seeded votes, still has none.
        Thread.sleep(300);
        assertEquals(0, server.count(2, true) + server.count(2, false));
    }

    @Test
    public void unreachableServerRefusesTheAnswer() throws Exception {
        QuestionActivity activity = openLoggedIn("2");
        // Setting server to null keeps stopServer from stopping it a second time.
        server.stop();
        server = null;
        activity.findViewById(R.id.yes_block).performClick();
        activity.findViewById(R.id.send).performClick();
        waitForToast("Your answer was not accepted");
    }
}
