/*
 * Shows a password restore screen with a text view filled from an HTML string resource with
 * tappable links, an email field and a restore button. A click posts the entered address under the
 * key "mail" through DataLoader. The XML document it returns drives an alert whose message is the
 * text of the first "error" element. A code attribute of "0" makes the dialog's OK button close
 * the screen, and any other code leaves the user on it to retry.
 */
package ru.pelberia.decider;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import org.w3c.dom.Document;

public class RestorePassword extends MyActivity {
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_password);
        final TextView auth_additional_way = (TextView) findViewById(R.id.additional_way);
        // The link movement method lets links in the HTML text respond to taps; without it they
        // render but do nothing.
        auth_additional_way.setMovementMethod(LinkMovementMethod.getInstance());
        auth_additional_way.setText(Html.fromHtml(getString(R.string.restore_password_text)));
        // Touching the text clears any error set on it below, and returning false lets the touch
        // still reach the link handling.
        auth_additional_way.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((TextView) v).setError(null);
                return false;
            }
        });
        // When the resource text is empty, the view gets an error and the restore button never
        // gets a click listener, so tapping it does nothing.
        if (auth_additional_way.length() == 0) {
            auth_additional_way.setError(getString(R.string.error_empty_field));
        } else {
            findViewById(R.id.restore_password).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText email = (EditText) RestorePassword.this.findViewById(R.id.email);
                    // An empty email stops here with an inline error, and no request is made.
                    if (email.length() == 0) {
                        email.setError(getString(R.string.error_empty_field));
                        return;
                    }
                    HashMap<String, String> post = new HashMap<String, String>();
                    post.put("mail", email.getText().toString());
                    DataLoader data_loader = new DataLoader(RestorePassword.this, "https://app-server.example/lost.php", post);
                    data_loader.setOnFinishListener(new DataLoader.OnFinishListener() {
                        @Override
                        public void onFinish(Document document) {
                            try {
                                AlertDialog.Builder answer = new AlertDialog.Builder(RestorePassword.this);
                                answer.setMessage(document.getElementsByTagName("error").item(0).getFirstChild().getNodeValue());
                                answer.setTitle(R.string.app_name);
                                // Only the exact string "0" counts as success; for example, code
                                // "3" gives a plain OK that just dismisses the dialog.
                                if (document.getElementsByTagName("error").item(0).getAttributes().getNamedItem("code").getNodeValue().equals("0")) {
                                    answer.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            RestorePassword.this.finish();
                                        }
                                    });
                                } else {
                                    answer.setPositiveButton(R.string.ok, null);
                                }
                                answer.show();
                            } catch (NullPointerException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    data_loader.start();
                }
            });
        }
    }
}
