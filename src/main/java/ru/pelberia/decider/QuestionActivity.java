/*
 * Shows one question's poll screen: it reads a question id from the launching intent, fetches that
 * question's XML from the server and fills in the question text, yes/no tallies, a percentage bar
 * and a comment list. Both load() and the answer-posting request hand their response to parse(),
 * so both refresh the same views and the shared comments list that backs the adapter.
 * Pull-to-refresh and an OK result from the authorization screen (request code 1) each call load()
 * again. parse() also chooses between the answer form and the sign-in prompt, based on
 * Authourization.isAuthorized.
 */
package ru.pelberia.decider;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QuestionActivity extends MyActivity {

    /**
     * Mirrors whether comment_block is visible; showComment() keeps the two in step, and the
     * comment_control click flips it.
     */
    private boolean commentState;
    /**
     * Backing list for the adapter; parse() clears and refills it in place, so this reference must
     * stay the one passed to the adapter.
     */
    private ArrayList<HashMap<String, Object>> comments;
    private MySimpleAdapter adapter;
    /**
     * Set only from the "qid" extra; without it the activity finishes at once.
     */
    private String qid;
    private PullToRefreshListView mPullRefreshListView;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question);

        final Intent intent = getIntent();
        // When the extra is absent qid stays null, and TextUtils.isEmpty treats null as empty, so
        // both cases reach finish().
        if (intent.hasExtra("qid")) qid = intent.getStringExtra("qid");
        if (TextUtils.isEmpty(qid)) {
            finish();
        } else {
            mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
            View header = getLayoutInflater().inflate(R.layout.question_header, null);
            // The header is added before setAdapter below and is not selectable, so taps on the
            // question area are not list clicks.
            mPullRefreshListView.getRefreshableView().addHeaderView(header, null, false);

            comments = new ArrayList<HashMap<String, Object>>();
            // Keys bind to view ids by position, so nick goes to R.id.nick and so on; "answer"
            // holds a drawable resource id, not text.
            adapter = new MySimpleAdapter(this,
                                          comments,
                                          R.layout.question_comments_item,
                                          new String[] {"nick", "comment", "date", "answer"},
                                          new int[] {R.id.nick, R.id.comment, R.id.date, R.id.answer});

            mPullRefreshListView.setAdapter(adapter);
            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    load();
                }
            });

            findViewById(R.id.comment_control).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showComment(!commentState);
                }
            });
            // The comment block starts collapsed.
            showComment(false);

            TextView authForVote = (TextView) findViewById(R.id.auth_for_vote);
            SpannableString text = new SpannableString(authForVote.getText());
            // Underlines the whole existing text so the prompt reads as a link.
            text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
            authForVote.setText(text);

            authForVote.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final Intent intent = new Intent(QuestionActivity.this, Authourization.class);
                    // Request code 1 is the one onActivityResult checks before reloading.
                    startActivityForResult(intent, 1);
                }
            });

            final Typeface typeface = Typeface.createFromAsset(getAssets(), "terminator_cyr_v4.ttf");
            ((TextView) findViewById(R.id.total_answers_count)).setTypeface(typeface);
            ((TextView) findViewById(R.id.yes_label)).setTypeface(typeface);
            ((TextView) findViewById(R.id.no_label)).setTypeface(typeface);
            Button send = (Button) findViewById(R.id.send);
            send.setTypeface(typeface);

            send.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int ynState = ((YesNoControl) findViewById(R.id.yes_no_control)).getState();
                    // Sending is refused until yes or no is picked.
                    if (ynState == YesNoControl.STATE_NONE) {
                        Toast.makeText(QuestionActivity.this, R.string.error_answer_not_checked, Toast.LENGTH_SHORT).show();
                    } else {
                        final HashMap<String, String> post = new HashMap<String, String>();
                        post.put("qid", qid);
                        // Since STATE_NONE was handled above, any state other than STATE_YES is
                        // sent as "2".
                        post.put("answer", ynState == YesNoControl.STATE_YES ? "1" : "2");
                        boolean anon = ((CheckBox) findViewById(R.id.anonymously)).isChecked();
                        // The anon[] field is present only when the box is checked; otherwise the
                        // request omits it.
                        if (anon) post.put("anon[]", "1");
                        post.put("comment", ((EditText) findViewById(R.id.comment)).getText().toString());
                        DataLoader loader = new DataLoader(QuestionActivity.this, "http://wap.app-host.example/decisionmaker.php", post);
                        loader.showProgress();
                        loader.setOnFinishListener(new DataLoader.OnFinishListener() {
                            @Override
                            public void onFinish(Document document) {
                                // The response is parsed first, so the screen shows the server's
                                // updated data whatever the result code is. A code of 0 then shows
                                // the server's "error" text; any other value, including the -1
                                // default, shows the generic sending error.
                                parse(document);
                                int code = Utils.parseInt(document, "error", "code", -1);
                                if (code == 0) {
                                    Toast.makeText(QuestionActivity.this, Utils.parseString(document, "error"), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(QuestionActivity.this, R.string.error_answer_sending, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        loader.start();
                    }
                }
            });

            load();
        }
    }

    private void load() {
        // Same endpoint as the answer post, but a GET with qid appended as a query parameter.
        DataLoader loader = new DataLoader(this, "http://wap.app-host.example/decisionmaker.php?qid=" + qid);
        loader.setOnFinishListener(new DataLoader.OnFinishListener() {
            @Override
            public void onFinish(Document document) {
                parse(document);
            }
        });
        loader.start();
    }

    private void parse(Document document) {
        // Stays true when document is null, so an authorized user still sees the answer block
        // after a failed load.
        boolean isAnswerAvailable = true;
        if (document != null) {
            // Only the exact string "true" enables answering.
            isAnswerAvailable = Utils.parseString(document, "answer-available").equals("true");
            ((TextView) findViewById(R.id.question)).setText(Utils.parseString(document, "question"));

            final String note = Utils.parseString(document, "note");
            TextView noteText = (TextView) findViewById(R.id.note);
            if (TextUtils.isEmpty(note)) {
                noteText.setVisibility(View.GONE);
            } else {
                noteText.setVisibility(View.VISIBLE);
                noteText.setText(note);
            }

            // Missing counts default to 0, which leads to the no-answers branch below.
            final int yes = Utils.parseInt(document, "yes", 0);
            final int no = Utils.parseInt(document, "no", 0);
            final int total = yes + no;
            // Guards the division. For example yes=2 and no=1 give total 3, yesPercents 200/3 = 66
            // by integer division, and "no" shows 34%, so the two shares always add up to 100.
            if (total > 0) {
                final int yesPercents = yes * 100 / total;
                ((TextView) findViewById(R.id.yes_count)).setText(yesPercents + "% (" + yes + ")");
                ((TextView) findViewById(R.id.no_count)).setText((100 - yesPercents) + "% (" + no + ")");
                ((TextView) findViewById(R.id.total_answers_count)).setText(String.format(getString(R.string.total_answers_count), total));
                ((ProgressBar) findViewById(R.id.yes_no_progress)).setProgress(yesPercents);

                findViewById(R.id.no_answers).setVisibility(View.GONE);
                findViewById(R.id.answers_block).setVisibility(View.VISIBLE);

                try {
                    // If there is no comments element, item(0) is null and the resulting
                    // NullPointerException is caught below, leaving the previous list unchanged.
                    Node commentsNode = document.getElementsByTagName("comments").item(0);
                    // The list is cleared only when the element has children, so an empty comments
                    // element keeps the old entries on screen.
                    if (commentsNode.hasChildNodes()) {
                        comments.clear();
                        final NodeList childNodes = commentsNode.getChildNodes();
                        // Each child is handled on its own; a child that throws is skipped without
                        // affecting the rest. Whitespace text nodes have no first child and are
                        // dropped this way.
                        for (int i = 0; i < childNodes.getLength(); i++) {
                            try {
                                final Node node = childNodes.item(i);
                                final String comment = node.getFirstChild().getNodeValue();
                                if (!TextUtils.isEmpty(comment)) {
                                    final HashMap<String, Object> item = new HashMap<String, Object>();
                                    // A missing nick attribute throws and skips the comment; an
                                    // empty one is shown as the anonymous label.
                                    String nick = node.getAttributes().getNamedItem("nick").getNodeValue();
                                    if (TextUtils.isEmpty(nick)) nick = getString(R.string.anonymous);
                                    item.put("nick", nick);
                                    item.put("comment", comment);
                                    long date = 0;
                                    try {
                                        // The attribute is taken as seconds and scaled to
                                        // milliseconds; a non-numeric value leaves 0, while a
                                        // missing attribute throws and skips the item.
                                        date = Long.valueOf(node.getAttributes().getNamedItem("date").getNodeValue()) * 1000;
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    final Calendar calendar = Calendar.getInstance();
                                    calendar.setTimeInMillis(date);
                                    // Builds "hour:minute day/month"; Calendar months are
                                    // zero-based, hence the +1.
                                    item.put("date", Utils.padDate(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + Utils.padDate(calendar.get(Calendar.MINUTE))
                                                     + " " + calendar.get(Calendar.DAY_OF_MONTH) + "/" + Utils.padDate(calendar.get(Calendar.MONTH) + 1));
                                    // Only the exact value "yes" gets the yes icon; any other
                                    // value shows the no icon.
                                    item.put("answer", node.getAttributes().getNamedItem("answer").getNodeValue().equals("yes")
                                                       ? R.drawable.ic_yes
                                                       : R.drawable.ic_no);
                                    comments.add(item);
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            } catch (DOMException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // Called even when parsing failed, so the adapter always matches the current list
                // contents.
                adapter.notifyDataSetChanged();
            } else {
                findViewById(R.id.no_answers).setVisibility(View.VISIBLE);
                findViewById(R.id.answers_block).setVisibility(View.GONE);
            }
            // Hides the placeholder once a response has been parsed; onActivityResult shows it
            // again before reloading.
            findViewById(R.id.empty).setVisibility(View.GONE);
        }

        // Runs even with a null document, so the auth prompt and answer block always follow the
        // current login state.
        if (Authourization.isAuthorized) {
            findViewById(R.id.auth_for_vote).setVisibility(View.GONE);
            findViewById(R.id.answer_block).setVisibility(isAnswerAvailable ? View.VISIBLE : View.GONE);
        } else {
            findViewById(R.id.answer_block).setVisibility(View.GONE);
            findViewById(R.id.auth_for_vote).setVisibility(View.VISIBLE);
        }

        // Ends the pull-to-refresh indicator on every path, including a failed load.
        mPullRefreshListView.onRefreshComplete();
    }

    private void showComment(boolean state) {
        commentState = state;
        findViewById(R.id.comment_block).setVisibility(state ? View.VISIBLE : View.GONE);
        ((ImageView) findViewById(R.id.comment_control_image)).setImageResource(state ? R.drawable.collapse : R.drawable.expand);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the authorization screen started with request code 1
        // triggers a reload.
        if (resultCode == RESULT_OK && requestCode == 1) {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
            load();
        }
    }
}
