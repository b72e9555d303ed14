/*
 * Edits and stores the app's connection settings (server IP and port) and its interface language,
 * inside a parent tab activity. onCreate first loads the stored values into the shared AppParams,
 * then applies AppParams.LANGUAGETMP as the locale before inflating the layout. The language
 * dialog sets LANGUAGETMP, runs onCreate again to rebuild the screen in the new locale, and tells
 * the parent tab. Saving writes the fields to SharedPreferences. If the IP or port differs from
 * the loaded AppParams values, the parent's TCP connection is torn down and rebuilt.
 */
package com.quabevel.safedispatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabevel.adapters.LanguageSpinnerAdapter;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.SM;

import java.util.Locale;

public class SetupActivity extends Activity {
    //Android
    private Context context;
    private Bundle savedInstanceState;

    //View
    private EditText appServerIP, appServerPort;
    private LinearLayout layoutPath, layoutSpinnerLanguage;
    private Button btn_save;
    private TextView textViewSpinnerLanguage;
    private ImageView imageLanguage;

    //OBJ
    private TabLayoutActivity parentTab;
    private SharedPreferences.Editor editor;

    /**
     * These English names are replaced in onCreate by localized strings. Their order (en, de, tr,
     * ro, ru, es) must match the switch indexes in LanguageListener.
     */
    private String[] Languages = {"English", "German", "Turkish", "Romanian", "Russian", "Spanish"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        context = this;
        parentTab = (TabLayoutActivity) this.getParent();
        // Runs before the locale step so AppParams.prefs, IP and PORT are set before the fields
        // are filled further down.
        loadSettings();
        Locale locale = new Locale(AppParams.LANGUAGETMP);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // The names are read after the locale is applied, so they appear in the selected language.
        Languages = new String[] {getString(R.string.en), getString(R.string.de),
                getString(R.string.tr), getString(R.string.ro), getString(R.string.ru), getString(R.string.es)};
        setContentView(R.layout.tabsetup);

        layoutSpinnerLanguage = (LinearLayout) findViewById(R.id.layoutSpinnerLanguage);
        layoutSpinnerLanguage.setOnClickListener(LanguageListener);

        imageLanguage = (ImageView) findViewById(R.id.imageLanguage);
        textViewSpinnerLanguage = (TextView) findViewById(R.id.textViewSpinnerLanguage);
        // Shows the flag and name for the current code. A code outside these six leaves the layout
        // defaults in place.
        if (AppParams.LANGUAGETMP.equals("en")) {
            imageLanguage.setImageResource(R.drawable.en);
            textViewSpinnerLanguage.setText(getString(R.string.en));
        } else if (AppParams.LANGUAGETMP.equals("de")) {
            imageLanguage.setImageResource(R.drawable.de);
            textViewSpinnerLanguage.setText(getString(R.string.de));
        } else if (AppParams.LANGUAGETMP.equals("tr")) {
            imageLanguage.setImageResource(R.drawable.tr);
            textViewSpinnerLanguage.setText(getString(R.string.tr));
        } else if (AppParams.LANGUAGETMP.equals("ro")) {
            imageLanguage.setImageResource(R.drawable.ro);
            textViewSpinnerLanguage.setText(getString(R.string.ro));
        } else if (AppParams.LANGUAGETMP.equals("es")) {
            imageLanguage.setImageResource(R.drawable.es);
            textViewSpinnerLanguage.setText(getString(R.string.es));
        } else if (AppParams.LANGUAGETMP.equals("ru")) {
            imageLanguage.setImageResource(R.drawable.ru);
            textViewSpinnerLanguage.setText(getString(R.string.ru));
        }

        //TextView
        appServerIP = (EditText) findViewById(R.id.appServerIP);
        appServerPort = (EditText) findViewById(R.id.appServerPort);

        layoutPath = (LinearLayout) findViewById(R.id.layoutPath);
        // The path row is always hidden on this screen.
        layoutPath.setVisibility(View.GONE);

        //onClick
        btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });

        //only if different of n/a
        if (!AppParams.IP.equals("n/a")) {
            // A value of "n/a" leaves the field empty, so the user sees the hint instead of a
            // placeholder.
            appServerIP.setText(AppParams.IP);
        }
        if (!AppParams.PORT.equals("n/a")) {
            appServerPort.setText(AppParams.PORT);
        }
    }

    /**
     * Opens a dialog listing Languages through LanguageSpinnerAdapter. The position picked selects
     * both the flag and the language code.
     */
    private View.OnClickListener LanguageListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final LanguageSpinnerAdapter adapter = new LanguageSpinnerAdapter(context, android.R.layout.simple_spinner_item,
                    Languages, getLayoutInflater());// setup the alert builder
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.selLanguage));

            // add a list
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            textViewSpinnerLanguage.setText(adapter.getItem(which));
                            // Index to code: 0 en, 1 de, 2 tr, 3 ro, 4 ru, 5 es. The same order is
                            // used in the Languages array.
                            switch (which) {
                                case 0: {
                                    imageLanguage.setImageResource(R.drawable.en);
                                    AppParams.LANGUAGETMP = "en";
                                    // Calling onCreate again reapplies the locale and reinflates
                                    // the layout, so every label switches to the new language. The
                                    // saved Bundle is passed back unchanged.
                                    onCreate(savedInstanceState);
                                    // Runs after this screen is rebuilt, so the parent tab sees
                                    // the new AppParams.LANGUAGETMP.
                                    parentTab.changeLanguage();
                                    break;
                                }
                                case 1: {
                                    imageLanguage.setImageResource(R.drawable.de);
                                    AppParams.LANGUAGETMP = "de";
                                    onCreate(savedInstanceState);
                                    parentTab.changeLanguage();
                                    break;
                                }
                                case 2: {
                                    imageLanguage.setImageResource(R.drawable.tr);
                                    AppParams.LANGUAGETMP = "tr";
                                    onCreate(savedInstanceState);
                                    parentTab.changeLanguage();
                                    break;
                                }
                                case 3: {
                                    imageLanguage.setImageResource(R.drawable.ro);
                                    AppParams.LANGUAGETMP = "ro";
                                    onCreate(savedInstanceState);
                                    parentTab.changeLanguage();
                                    break;
                                }
                                case 4: {
                                    imageLanguage.setImageResource(R.drawable.ru);
                                    AppParams.LANGUAGETMP = "ru";
                                    onCreate(savedInstanceState);
                                    parentTab.changeLanguage();
                                    break;
                                }
                                case 5: {
                                    imageLanguage.setImageResource(R.drawable.es);
                                    AppParams.LANGUAGETMP = "es";
                                    onCreate(savedInstanceState);
                                    parentTab.changeLanguage();
                                    break;
                                }
                            }
                        }
                    }

            );
            builder.create().show();
        }

    };

    //override onBackPressed so user needs to confirm back button
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.exit)).setCancelable(false).setNeutralButton(getString(R.string.logout),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        parentTab.whenBackPressed(AppParams.ActivityResult.logout);
                    }
                }).setPositiveButton(getString(R.string.ext),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        parentTab.whenBackPressed(AppParams.ActivityResult.exit);
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void loadSettings() {
        try {
            // Stores the preferences object in AppParams, because saveSettings edits it later and
            // so needs this to have run first.
            AppParams.prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

            // When nothing is stored yet, these defaults fill IP and PORT.
            AppParams.IP = AppParams.prefs.getString("ip", "192.168.2.100");
            AppParams.PORT = AppParams.prefs.getString("port", "13589");
            // A missing stored language falls back to the parent tab's databaseLanguage. If
            // parentTab is null, this line throws and the catch below only logs it.
            AppParams.LANGUAGE = AppParams.prefs.getString("language", parentTab.databaseLanguage);
        } catch (Exception e) {
            Log.e("Exception", "loadSettings exception");
        }
    }

    /**
     * Writes all three keys, then compares the field texts with AppParams.IP and PORT, which still
     * hold the previously loaded values. The comparison ignores case, so an IP typed in another
     * letter case does not count as a change.
     */
    public void saveSettings() {
        editor = AppParams.prefs.edit();
        String oldIP = AppParams.IP;
        String oldPORT = AppParams.PORT;

        //Params
        editor.putString("ip", appServerIP.getText().toString());
        editor.putString("port", appServerPort.getText().toString());
        // Stores the language last chosen in the dialog, not the one that was loaded.
        editor.putString("language", AppParams.LANGUAGETMP);

        // commit writes synchronously and returns whether it succeeded. The toast reports that
        // result, but the reconnect below runs either way.
        Boolean result = editor.commit();
        if (result) {
            Toast.makeText(context, "Settings saved successfully.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "Settings failed to complete!", Toast.LENGTH_LONG).show();
        }

        //reset the connection if the IP or Port changed
        if (!appServerIP.getText().toString().equalsIgnoreCase(AppParams.IP)
                || !appServerPort.getText().toString().equalsIgnoreCase(AppParams.PORT)) {
            // Demo mode skips the reconnect entirely, so a changed address is used only after a
            // later reload.
            if (!AppParams.DEMO) {
                SM.Debug("### SETTINGS ###", "IP and/or PORT had been changed");
                // Order matters here. The parent reloads the new settings, then detaches its
                // listener and stops the old connection before opening a new one.
                parentTab.loadSettings();
                parentTab.removeITCPListener();
                parentTab.stopTCP();
                parentTab.recreateTCPConnection();
            }
        }
    }

    /**
     * Builds a cancelable dialog whose title and text depend on ok.
     */
    public void showDialog(Boolean ok) {
        Dialog dialog = new Dialog(context);
        if (ok) {
            dialog.setTitle("Save Completed");
        } else {
            dialog.setTitle("Save Failed");
        }
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        //now that the dialog is set up, it's time to show it
        final TextView text = (TextView) dialog.findViewById(R.id.text);
        final ImageView image = (ImageView) dialog.findViewById(R.id.image);
        if (ok) {
            image.setImageResource(R.drawable.error);
            text.setText("Settings saved successfully.");
        } else {
            image.setImageResource(R.drawable.error);
            text.setText("Settings failed to complete!");
        }
        dialog.show();
    }

}
