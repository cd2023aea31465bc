/*
 * Tests how QuestionActivity renders a question loaded from the AppServer: the text and note, the
 * yes and no percentages and the total, the comment rows with nick, time and yes/no icon, and the
 * login link shown to a logged-out user. Other tests cover the no-answers block giving way once a
 * pull-to-refresh brings a new vote, the comment arrow toggling its block, and the toasts for an
 * unreachable server and a non-200 reply.
 */
package ru.pelberia.decider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionActivityTest extends ServerTestBase {
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // The resource id the answer icon's drawable was created from, used to tell the yes icon
        // from the no icon.
        return shadowOf(((ImageView) row.findViewById(R.id.answer)).getDrawable()).getCreatedFromResId();
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pullDown(View list) {
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // Moves from y 30 to 450 in 30-pixel steps, 15 moves in all; the test relies on this drag
        // and the release below to trigger a refresh.
        for (int y = 30; y <= 450; y += 30) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 50, 450, 0));
    }

    @Test
    public void showsQuestionVotesAndComments() throws Exception {
        // Pins the default zone so the time asserted for the first comment does not depend on the
        // machine it runs on.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        QuestionActivity activity = openQuestion("1");
        waitForLoad(activity);
        View root = activity.getWindow().getDecorView();

        assertEquals("Should I learn to play the guitar?", text(root, R.id.question));
        assertEquals("I am 30 and have never played an instrument.", text(root, R.id.note));
        // Question 1 is seeded with two yes votes and one no. Two of three is 66.7%, shown as 66%,
        // and no shows 34%, so the pair adds up to 100.
        assertEquals("66% (2)", text(root, R.id.yes_count));
        assertEquals("34% (1)", text(root, R.id.no_count));
        assertEquals("Total answers: 3", text(root, R.id.total_answers_count));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.answers_block).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_answers).getVisibility());

        List<View> rows = commentRows(activity);
        // Only two rows although three people voted: carol's vote has an empty comment, and the
        // server stores no comment for an empty text.
        assertEquals(2, rows.size());
        assertEquals("Alice", text(rows.get(0), R.id.nick));
        assertEquals("Go for it, it is never too late!", text(rows.get(0), R.id.comment));
        assertEquals("10:05 1/01", text(rows.get(0), R.id.date));
        assertEquals(R.drawable.ic_yes, icon(rows.get(0)));
        // bob's comment was seeded as anonymous, so its nick is stored empty and shown as
        // "anonymous".
        assertEquals("anonymous", text(rows.get(1), R.id.nick));
        assertEquals(R.drawable.ic_no, icon(rows.get(1)));

        // Not logged in: the answer block is hidden and the login link shows
        assertEquals(View.GONE, activity.findViewById(R.id.answer_block).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.auth_for_vote).getVisibility());
    }

    @Test
    public void noVotesShowNoAnswersBlockUntilRefreshBringsOne() throws Exception {
        QuestionActivity activity = openQuestion("2");
        waitForLoad(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_answers).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.answers_block).getVisibility());

        // The vote is added on the server after the first load, so the pull below has to reload
        // for it to appear.
        server.vote(2, "bob", true, false, "Cats are great", 1767261900L);
        pullDown(activity.findViewById(R.id.pull_refresh_list));
        waitFor(() -> activity.findViewById(R.id.answers_block).getVisibility() == View.VISIBLE);
        // One yes out of one vote is 100%.
        assertEquals("100% (1)", ((TextView) activity.findViewById(R.id.yes_count)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.no_answers).getVisibility());
        assertEquals("Cats are great", text(commentRows(activity).get(0), R.id.comment));
    }

    @Test
    public void commentArrowOpensAndClosesCommentBlock() throws Exception {
        QuestionActivity activity = openQuestion("1");
        View block = activity.findViewById(R.id.comment_block);
        // The block starts hidden, and each click on the arrow flips it.
        assertEquals(View.GONE, block.getVisibility());
        activity.findViewById(R.id.comment_control).performClick();
        assertEquals(View.VISIBLE, block.getVisibility());
        activity.findViewById(R.id.comment_control).performClick();
        assertEquals(View.GONE, block.getVisibility());
    }

    @Test
    public void unreachableServerShowsLoadingError() throws Exception {
        server.stop();
        // Setting server to null keeps stopServer from stopping the already stopped server.
        server = null;
        openQuestion("1");
        waitForToast("Loading error. Check the connection and try again.");
    }

    @Test
    public void non200ReplyShowsServerErrorWithStatus() throws Exception {
        // There is no question 99, so the server answers 404 with an empty body, and the screen
        // reports that status code.
        openQuestion("99");
        waitForToast("Server error: 404");
    }
}
