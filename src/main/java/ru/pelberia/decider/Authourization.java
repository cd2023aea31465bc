/*
 * The login screen. Pressing the enter button posts the typed login and password to the login URL
 * through a DataLoader that shows progress. When a reply document arrives, the static isAuthorized
 * flag picks the outcome: if set, the reply's sid goes into the static SID and the screen finishes
 * with RESULT_OK; if not, the reply's error text is toasted. The restore-password link opens
 * RestorePassword.
 */
package ru.pelberia.decider;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import org.w3c.dom.Document;

public class Authourization extends MyActivity {
    /**
     * Public and static: AnswerTest assigns it directly, and ServerTestBase resets it to null
     * before each test.
     */
    public static String SID;
    /**
     * This class only reads the flag and never writes it, yet it decides which branch onFinish
     * takes.
     */
    public static boolean isAuthorized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authorization_login);
        findViewById(R.id.restore_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Authourization.this, RestorePassword.class));
            }
        });
        findViewById(R.id.enter_by_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> post = new HashMap<String, String>();
                post.put("login", ((EditText) findViewById(R.id.login)).getText().toString());
                post.put("password", ((EditText) findViewById(R.id.password)).getText().toString());
                DataLoader loader = new DataLoader(Authourization.this, "https://app-server.example/login.php", post);
                loader.showProgress();
                loader.setOnFinishListener(new DataLoader.OnFinishListener() {
                    @Override
                    public void onFinish(Document document) {
                        // A null document ends the handler without reading any tag or finishing
                        // the screen.
                        if (document == null) return;
                        if (isAuthorized) {
                            // parseString gives "" when the reply has no sid element, so SID is
                            // then empty rather than null.
                            SID = Utils.parseString(document, "sid");
                            // The result is set before finish() so the caller receives RESULT_OK.
                            // AuthourizationTest hands it on to QuestionActivity.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // This shows the reply's error text, such as "Wrong login or
                            // password". A reply with no error element gives an empty toast.
                            Toast.makeText(Authourization.this, Utils.parseString(document, "error"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                loader.start();
            }
        });
    }
}
