/*
 * Edits the camera list the service sends to the watch, kept in the MyPrefsFile preferences under
 * the keys cam1n to cam9n, cam1u to cam9u and fps, and records each opening of the app. onCreate
 * fills the nine name and URL fields and the rate field from those keys, with fps defaulting to
 * 200, and wires the save button to save, which writes them back trimmed. Each onResume stores the
 * time in seconds as startTime. It also shows the message that the service's stat query stored, at
 * most until the user puts that message version away. The static visibility flag works as
 * FrmActivity's does.
 */
package com.mideno.gear.ipcamviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/*
 * The camera list: up to nine cameras (name, image URL) and the frame rate that the watch receives.
 */
public class MainActivity extends Activity {
    private static boolean activityVisible = false;

    private SharedPreferences prefs;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // Keys and view ids share names, so field can find each view by the key it is saved under.
        for (int i = 1; i <= 9; i++) {
            field("cam" + i + "n").setText(prefs.getString("cam" + i + "n", ""));
            field("cam" + i + "u").setText(prefs.getString("cam" + i + "u", ""));
        }
        field("fps").setText(String.valueOf(prefs.getInt("fps", 200)));
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Looks the view up by resource name at run time; getIdentifier gives 0 for a name with no
     * matching id.
     */
    private EditText field(String key) {
        return (EditText) findViewById(getResources().getIdentifier(key, "id", getPackageName()));
    }

    private void save() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 1; i <= 9; i++) {
            editor.putString("cam" + i + "n", field("cam" + i + "n").getText().toString().trim());
            editor.putString("cam" + i + "u", field("cam" + i + "u").getText().toString().trim());
        }
        // Text that is not a whole number, including one with spaces, makes parseInt throw
        // NumberFormatException before apply, so nothing at all is saved; an empty field leaves
        // the stored rate as it was.
        String fps = field("fps").getText().toString();
        if (fps.length() > 0) {
            editor.putInt("fps", Integer.parseInt(fps));
        }
        // apply updates the in-memory preferences at once and the file later, so the service reads
        // the new list straight away.
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
        // The service gives full replies for an hour after the app was last opened.
        prefs.edit().putLong("startTime", System.currentTimeMillis() / 1000).apply();

        // The message is due only when it is non-empty and its version is above dontShowVersion:
        // with version 3 and dontShowVersion 2 it shows, with 3 and 3 it does not.
        final String message = prefs.getString("AppMessage", "");
        final int messageVersion = prefs.getInt("AppMessageVersion", 0);
        if (message.length() > 0 && messageVersion > prefs.getInt("dontShowVersion", 0)) {
            new AlertDialog.Builder(this)
                    .setTitle("INFORMATION !")
                    .setMessage(message)
                    .setPositiveButton("Don't show again", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only this button stores the version, so closing the dialog with OK
                            // brings the same message back on the next resume.
                            prefs.edit().putInt("dontShowVersion", messageVersion).apply();
                        }
                    })
                    .setNegativeButton("OK", null)
                    .show();
        }
    }

    @Override
    protected void onPause() {
        activityVisible = false;
        super.onPause();
    }
}
