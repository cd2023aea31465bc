package ru.pelberia.decider;

import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends MyActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A push notice opens the app here with the int extra qid: show that question
        if (getIntent().hasExtra("qid")) {
            final Intent intent = new Intent(this, QuestionActivity.class);
            intent.putExtra("qid", String.valueOf(getIntent().getIntExtra("qid", 0)));
            startActivity(intent);
        }
        finish();
    }
}
