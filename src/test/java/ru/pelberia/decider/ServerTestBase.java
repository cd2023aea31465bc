/*
 * Base class for the Robolectric tests. Each test gets a freshly seeded AppServer and cleared
 * login statics, and the server is stopped afterwards unless the test already stopped it. Helpers
 * open a QuestionActivity for a qid, poll for a condition, a toast or a finished load while
 * driving the main looper, and build the comment rows through the list's wrapped adapter.
 */
package ru.pelberia.decider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import appserver.AppServer;

/** Starts the stand-in server before each test, logged out, and waits for the app's loaders. */
abstract class ServerTestBase {
    /**
     * Package-visible so a test can stop the server and set this to null, which stopServer then
     * skips.
     */
    AppServer server;

    @Before
    public void startServer() throws Exception {
        // SID and isAuthorized are static, so without this reset a login from one test would carry
        // into the next.
        Authourization.SID = null;
        Authourization.isAuthorized = false;
        // A new server per test gives every test the same seeded users, questions and votes.
        server = new AppServer();
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 15 seconds. The final assert fails the test if the condition still does
        // not hold by then.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round runs the main looper's due tasks over 20 ms of virtual time, then sleeps
            // 20 ms of real time so work on other threads, such as the server's replies, can move
            // on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static void waitForToast(String text) throws InterruptedException {
        // Compares only against the latest toast, so a later toast with other text hides an
        // earlier match.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static QuestionActivity openQuestion(String qid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionActivity.class).putExtra("qid", qid);
        // setup() takes the activity through create, start and resume, so its onCreate work has
        // already run when this returns.
        return Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
    }

    static void waitForLoad(QuestionActivity activity) throws InterruptedException {
        // The tests treat the empty view turning GONE as the question having loaded.
        waitFor(() -> activity.findViewById(R.id.empty).getVisibility() == View.GONE);
    }

    /** The comment rows as the list shows them. */
    static List<View> commentRows(QuestionActivity activity) {
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // The pull-to-refresh ListView wraps the adapter for its header views, so the rows come
        // from the wrapped adapter.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<View> rows = new ArrayList<>();
        // getView with a null convertView builds each row afresh, covering every item whether or
        // not it is on screen.
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getView(i, null, list));
        return rows;
    }
}
