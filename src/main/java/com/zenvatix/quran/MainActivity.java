/*
 * Builds its whole screen in code: a JSON editor filled from Scheduler.stored, Save, a voice
 * field, Test, and a label for the next adhan. Save hands the edited text to Scheduler.save, and a
 * negative result marks the editor with an error and leaves the label alone. Test passes 10 and
 * the voice text to Scheduler.test. The label is refreshed after each good save and on every
 * resume.
 */
package com.zenvatix.quran;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The schedule with Save, a voice with Test, and the next adhan. */
public class MainActivity extends Activity {
    EditText json, voice;
    TextView next;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        json = new EditText(this);
        json.setText(Scheduler.stored(this).toString());
        Button save = new Button(this);
        save.setText("Save");
        save.setOnClickListener(x -> {
            boolean ok = Scheduler.save(this, json.getText().toString()) >= 0;
            // Passing null clears an error left by an earlier bad save.
            json.setError(ok ? null : "bad JSON");
            if (ok) show();
        });
        voice = new EditText(this);
        voice.setHint("voice");
        Button test = new Button(this);
        test.setText("Test");
        test.setOnClickListener(x -> Scheduler.test(this, 10, voice.getText().toString()));
        next = new TextView(this);
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        // The add order fixes the child indexes 0 to 4; the tests click Save at 1 and Test at 3,
        // so reordering these views breaks them.
        for (View v : new View[] {json, save, voice, test, next}) l.addView(v);
        setContentView(l);
        requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        show();
    }

    /** Shows nextInfo's "name|epochMs" as the name and local time. */
    void show() {
        String s = Scheduler.nextInfo(this);
        // Splitting at the last '|' keeps a name that contains '|' whole; for "first|123" p is 5,
        // giving "first" and 123 ms. Text with no '|', such as an empty string, blanks the label.
        int p = s.lastIndexOf('|');
        next.setText(p < 0 ? "" : s.substring(0, p) + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm")
                .format(new Date(Long.parseLong(s.substring(p + 1)))));
    }
}
