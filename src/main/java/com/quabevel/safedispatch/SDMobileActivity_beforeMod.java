/*
 * Runs the login screen of the dispatch client. onCreate loads saved preferences into the static
 * AppParams fields, applies the chosen locale and builds the views. Outside demo mode it binds
 * TCPService; the service callback and connectTask set tcp, and connectParserTask sets tcpParser
 * and registers a listener. When that listener reports the connection up, it shows the loading
 * dialog and after a delay requests the user list; onLoginReceived fills AppParams.allUsers and
 * allLogin. The login button checks the typed credentials against that list and starts
 * TabLayoutActivity for a result, and onActivityResult then handles logout, restart, connection
 * loss or exit. AppParams statics and the fields tcp, tcpParser and myService are written from
 * background threads and read on the main thread through myHandler.
 */
package com.quabevel.safedispatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quabevel.adapters.LanguageSpinnerAdapter;
import com.quabevel.interfaces.ITCPListener;
import com.quabevel.interfaces.TCPEvent;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.Contact;
import com.quabevel.lib.LoginMSG;
import com.quabevel.lib.Radio;
import com.quabevel.lib.SM;
import com.quabevel.lib.TCPmsg;
import com.quabevel.lib.User;
import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.Emerg;
import com.quabevel.lib.radio.IncCall;
import com.quabevel.lib.radio.RadioStatus;
import com.quabevel.libpad.PadRecording;
import com.quabevel.libpad.PadTextMessage;
import com.quabevel.services.TCPService;
import com.quabevel.services.TCPhandler;
import com.quabevel.services.TCPmsgParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every view update from a background thread or timer is posted through myHandler, so it runs on
 * the main thread. The screen is re-entered by calling onCreate directly with a bundle when the
 * language changes, so onCreate must tolerate running twice on one instance.
 */
public class SDMobileActivity_beforeMod extends Activity {

    private Button buttonLogin;
    private CheckBox checkBoxSaveDefault;
    private TextView textViewSpinnerUsername;
    private Context context;
    private Activity activity;
    private ImageView imageLanguage, imageLoading;
    private LinearLayout layoutSpinnerUsername;
    private EditText passwordBox;
    private Dialog loadingDialog;
    private RelativeLayout layoutTCP;
    private SharedPreferences.Editor editor;
    private ImageView imageSettings;
    /**
     * onCreate replaces these with localized strings. The order must match the indices 0 to 5
     * handled in LanguageListener's switch.
     */
    private String[] Languages = {"English", "German", "Turkish", "Romanian", "Russian", "Spanish"};
    /**
     * Holds the login names in the same order as AppParams.allUsers. It backs the username picker
     * and is rebuilt from allUsers whenever the user list changes.
     */
    private ArrayList<String> allLogin = new ArrayList<>();
    /**
     * Holds the most recent error dialog from showDialog. onStart cancels it, and
     * updateUIwithTCPStatus hides it once the connection is up.
     */
    private Dialog dialog = null;
    /**
     * Created during field initialisation on the main thread, so runnables posted to it run on the
     * UI thread even when they are posted from timers or worker threads.
     */
    private final Handler myHandler = new Handler();
    /**
     * Starts true, so the first "up" status does not trigger a user reload in
     * updateUIwithTCPStatus. The down callback sets it false, and the next "up" handled while the
     * loading dialog is hidden then fetches users again.
     */
    private Boolean lastTCPstatus = true;
    private TCPService myService;
    /**
     * Guards onStop so it unbinds only after onServiceConnected has run and before a disconnect
     * was reported.
     */
    private boolean isBound = false;
    /**
     * Polls the connection state every 500 ms until a connection up or down callback, or a login,
     * cancels it through CancelTimerLogin.
     */
    protected Timer timerLogin;
    /**
     * Fallback language code used by loadSettings when no "language" preference is stored.
     */
    public String databaseLanguage = "en";

    protected TCPhandler tcp;
    protected TCPmsgParser tcpParser;
    protected int userID;
    protected ITCPListener itcpListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the theme for the main screen

        if (AppParams.theme == AppParams.Theme.SAFENET) {
            setTheme(R.style.Theme_Safenet);
        } else {
            setTheme(R.style.AppTheme);

        }

        // Loads the saved preferences
        loadSettings();

        // Applies the language passed in the bundle, or the saved one
        if (savedInstanceState != null && savedInstanceState.getString("language") != null) {
            AppParams.LANGUAGETMP = savedInstanceState.getString("language");
        } else {
            AppParams.LANGUAGETMP = AppParams.LANGUAGE;
        }
        // The locale is pushed into the base resources before any getString call or layout
        // inflation, so the strings on the next lines and the layout come out in the chosen
        // language.
        Locale locale = new Locale(AppParams.LANGUAGETMP);
        Locale.setDefault(locale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources()
                .getDisplayMetrics());

        // The language names are rebuilt after the locale change, so the picker lists them in the
        // newly chosen language.
        Languages = new String[]{getString(R.string.en), getString(R.string.de), getString(R.string.tr), getString(R.string.ro), getString(R.string.ru), getString(R.string.es),};
        setContentView(R.layout.main);

        context = this;
        activity = this;


        // Demo mode depends only on the package name: any package containing "demo" skips the
        // server and uses a built-in account.
        AppParams.DEMO = this.getPackageName().contains("demo");

        // Keeps the screen on and hides the soft keyboard
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        // Initialize the layout properties
        checkBoxSaveDefault = (CheckBox) findViewById(R.id.checkBoxSaveDefault);
        // "n/a" is the value that marks an unset preference everywhere in this class. The checkbox
        // starts checked only when both a username and a password were saved.
        if (!AppParams.USERNAME.equals("n/a") && !AppParams.PASSWORD.equals("n/a")) {
            checkBoxSaveDefault.setChecked(true);
        }

        layoutSpinnerUsername = (LinearLayout) findViewById(R.id.layoutSpinnerUsername);
        textViewSpinnerUsername = (TextView) findViewById(R.id.textViewSpinnerUsername);
        // The SAFENET theme uses the plain editUserName field, made visible further down, and
        // forces the keyboard. Other themes open the username picker dialog when the row is
        // tapped.
        if (AppParams.theme == AppParams.Theme.SAFENET) {
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(layoutSpinnerUsername, InputMethodManager.SHOW_FORCED);

        } else {
            layoutSpinnerUsername.setOnClickListener(selectUsernameListener);

        }

        imageLoading = (ImageView) findViewById(R.id.imageLoading);
        // The frame animation is installed as the background; the settings button starts and stops
        // it.
        imageLoading.setBackgroundResource(R.drawable.loading);

        imageLanguage = (ImageView) findViewById(R.id.imageLanguage);
        // The flag icon follows the language code; a code outside these six leaves the layout's
        // own image in place.
        if (AppParams.LANGUAGETMP.equals("en")) {
            imageLanguage.setImageResource(R.drawable.en);
        } else if (AppParams.LANGUAGETMP.equals("de")) {
            imageLanguage.setImageResource(R.drawable.de);
        } else if (AppParams.LANGUAGETMP.equals("tr")) {
            imageLanguage.setImageResource(R.drawable.tr);
        } else if (AppParams.LANGUAGETMP.equals("ro")) {
            imageLanguage.setImageResource(R.drawable.ro);
        } else if (AppParams.LANGUAGETMP.equals("es")) {
            imageLanguage.setImageResource(R.drawable.es);
        } else if (AppParams.LANGUAGETMP.equals("ru")) {
            imageLanguage.setImageResource(R.drawable.ru);
        }
        imageLanguage.setOnClickListener(LanguageListener);

        layoutTCP = (RelativeLayout) findViewById(R.id.layoutTCP);

        editUserName = (EditText) findViewById(R.id.editUserName);
        passwordBox = (EditText) findViewById(R.id
                .Password);
        buttonLogin = (Button) findViewById(R.id.buttonLogin);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Demo login skips the credential check and passes whatever userID currently
                // holds, which is 0 unless it was set earlier.
                if (AppParams.DEMO) {
                    Intent intent = new Intent(context, TabLayoutActivity.class);
                    intent.putExtra("userID", userID);
                    intent.putExtra("userName", textViewSpinnerUsername.getText().toString());
                    intent.putExtra("demo", AppParams.DEMO);
                    startActivityForResult(intent, 0);

                } else {

                    if (AppParams.theme == AppParams.Theme.SAFENET) {
                    } else {
                        boolean loged = false;
                        // Compares the picker text and the typed password with every user. The
                        // loop does not break, so if two entries match, the id of the last one
                        // wins.
                        for (User user : AppParams.allUsers) {
                            if (user.login.equals(textViewSpinnerUsername.getText().toString()) && passwordBox.getText().toString()
                                    .equals(user.password)) {
                                userID = user.id;
                                SM.Debug("Loged userID (LoginActivity):" + userID);
                                loged = true;
                            }
                        }
                        // An empty password with no match gives "Password is empty!"; a non-empty
                        // password with no match gives the other message. Example: with a user
                        // "op1" whose password is "1", typing "op1" and "" gives the first
                        // message, and "op1" and "2" gives the second.
                        if (!loged && passwordBox.getText().toString().length() < 1) {// if user name password or user is not ok


                            showDialog("Password is empty!");
                        } else if (!loged) {

                            showDialog("Incorrect password!");
                        } else {// if user name password and password are ok
                            // saveSettings always stores the language. It keeps the credentials
                            // only when the box is checked and otherwise resets them to "n/a".
                            if (checkBoxSaveDefault.isChecked()) {
                                saveSettings(true);
                            } else {
                                saveSettings(false);
                            }

                            if (!AppParams.DEMO) {
                                // Removes this screen's listener before leaving, so it does not
                                // react to parser events while the tab activity runs.
                                // connectParserTask registers a new one after logout.
                                if (tcpParser != null && itcpListener != null) {
                                    tcpParser.removeTCPListener(itcpListener);
                                }
                            }
                            // Stops the status polling; the timer is not recreated when this
                            // screen returns.
                            CancelTimerLogin();
                            // The global username and id are set before the launch, for use by
                            // code that reads AppParams.
                            AppParams.USERNAME = textViewSpinnerUsername.getText().toString();
                            AppParams.USERID = userID;
                            Intent intent = new Intent(context, TabLayoutActivity.class);
                            intent.putExtra("userID", userID);
                            intent.putExtra("userName", textViewSpinnerUsername.getText
                                    ().toString());
                            intent.putExtra("demo", AppParams.DEMO);
                            // Request code 0 is the only one that onActivityResult acts on.
                            startActivityForResult(intent, 0);

                        }
                    }
                }

            }
        });


        imageSettings = (ImageView) findViewById(R.id.imageSettings);
        imageSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the server address dialog and also toggles the looping loading animation
                // on each tap.
                changeIP();
                AnimationDrawable frameAnimation = (AnimationDrawable) imageLoading.getBackground();
                frameAnimation.setOneShot(false);
                if (frameAnimation.isRunning()) {
                    frameAnimation.stop();
                } else {
                    frameAnimation.start();
                }

            }
        });

        // Hidden at first; updateUIwithTCPStatus shows it when the connection is down and no
        // loading dialog covers the screen.
        layoutTCP.setVisibility(View.INVISIBLE);
        // There are three cases. If users are loaded and the bundle came from the language picker,
        // the typed fields are restored. If users are loaded and there is no such bundle, the
        // saved credentials are shown and allLogin is rebuilt. If no users are loaded yet, both
        // fields are cleared.
        if (AppParams.allUsers.size() > 0 && savedInstanceState != null && savedInstanceState.getString("username") != null) {
            SM.Exception("LANGUAGE CHANGE ", "USer: " + savedInstanceState.getString("username"));
            textViewSpinnerUsername.setText(savedInstanceState.getString("username"));
            passwordBox.setText(savedInstanceState.getString("password"));
            checkBoxSaveDefault.setChecked(savedInstanceState.getBoolean("checked"));
        } else if (AppParams.allUsers.size() > 0 && (savedInstanceState == null || savedInstanceState.getString("username") == null)) {
            textViewSpinnerUsername.setText(AppParams.USERNAME);
            passwordBox.setText(AppParams.PASSWORD);
            SM.Exception("Logout CHANGE", "USer: " + AppParams.USERNAME);
            allLogin = new ArrayList<>();
            for (User user : AppParams.allUsers) {
                allLogin.add(user.login);
            }
        } else {
            SM.Exception("NORMAL CREATE ", "allUsers size : " + AppParams.allUsers.size());
            textViewSpinnerUsername.setText("");
            passwordBox.setText("");
        }

        // loadingDialog must exist before updateUIwithTCPStatus, onBackPressed or the listener
        // callbacks run, because they call isShowing on it without a null check.
        createLoadingDialog(getString(R.string.getUsers));
        if (AppParams.theme == AppParams.Theme.SAFENET) {
            imageSettings.setVisibility(View.INVISIBLE);
            layoutSpinnerUsername.setVisibility(View.GONE);
            editUserName.setVisibility(View.VISIBLE);
            editUserName.setText(AppParams.USERNAME);

        }


        if (!AppParams.DEMO) {
            if (savedInstanceState == null) {

                updateUIwithTCPStatus(false);
            }
            if (savedInstanceState == null) {

                updateUIwithTCPStatus(false);
                // Starts after 1 s and fires every 500 ms on the timer's own thread, asking tcp to
                // fire a connection-state event. It does nothing until tcp is set, and it runs
                // only on a fresh create, not on language re-entry.
                timerLogin = new Timer();
                timerLogin.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if (tcp != null) {
                            tcp.triggerTCPConnectionStateEvent();
                        }
                    }
                }, 1000, 500);
            }
            // The bind goes through the application context with BIND_AUTO_CREATE, so the service
            // is created if needed. The result arrives in serviceConnection.onServiceConnected,
            // which sets myService and tcp. This also runs on every language re-entry.
            getApplicationContext().bindService(new Intent(this, TCPService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the loading dialog; otherwise the user is asked to
        // confirm leaving the app.
        if (loadingDialog.isShowing()) {
            CancelLoadingDialog();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(getString(R.string.exit)).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(
                        DialogInterface dialog,
                        int id) {
                    // Confirming shuts down the connection and ends the whole process, not just
                    // this activity.
                    whenBackPressed();

                }
            }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        SM.Debug("##### onSTOP #####");
        // isBound keeps a second onStop from unbinding twice; whenBackPressed catches the
        // exception from unbinding instead.
        if (isBound) {
            getApplicationContext().unbindService(this.serviceConnection);
            isBound = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SM.Debug("##### onSTART #####");

        // Demo mode replaces the user list with one account whose login and password are both
        // "demo", so the login check always matches it.
        if (AppParams.DEMO) {
            allLogin.clear();
            allLogin.add("demo");
            AppParams.allUsers.clear();
            AppParams.allUsers.add(new User(0, "demo", "demo", "demo", "demo",
                    1, 1));

            passwordBox.setText("demo");
            textViewSpinnerUsername.setText("demo");
        }
        if (dialog != null) {
            dialog.cancel();
        }

        // Starts the connection setup only when both address values are configured. The new thread
        // just posts initTCPRUN, so tcpInit itself runs on the main thread and launches the
        // AsyncTasks.
        if (!AppParams.IP.equals("n/a") && !AppParams.PORT.equals("n/a") && !AppParams.DEMO) {
            new Thread(new Runnable() {
                public void run() {
                    myHandler.post(initTCPRUN);
                }
            }).start();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // The child activity reports its outcome as an AppParams.ActivityResult stored
                // under "result".
                AppParams.ActivityResult result = (AppParams.ActivityResult) data.
                        getSerializableExtra("result");
                // On logout the inputs are re-enabled and the picker list is rebuilt. tcp is
                // refreshed from the service, or the service is bound again if it was never
                // connected.
                if (result == AppParams.ActivityResult.logout) {
                    SM.Debug("### RESULT ###", "LOGOUT");
                    updateUIwithTCPStatus(true);
                    allLogin = new ArrayList<>();
                    for (User user : AppParams.allUsers) {
                        allLogin.add(user.login);
                    }

                    if (myService != null) {
                        SM.Exception("SERVICe is noT NULL");
                        tcp = myService.getTCPConnection();
                    } else {
                        SM.Exception("SERVICe is NULL");
                        getApplicationContext().bindService(new Intent(this, TCPService.class), serviceConnection, Context.BIND_AUTO_CREATE);

                    }


                    // On the default serial executor of AsyncTask, the parser task registers the
                    // listener before connectTask refreshes tcp.
                    new connectParserTask().execute("");
                    new connectTask().execute("");

                    // The 1.3 s delay gives the tasks and any new binding time to set tcp before
                    // getUsersRUN checks it.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(1300);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            myHandler.post(getUsersRUN);

                        }
                    }).start();

                } else if (result == AppParams.ActivityResult.restart) {
                    if (myService != null) {
                        tcp = myService.getTCPConnection();
                    }
                    SM.Debug("### RESULT ###", "RESTART");

                    // Waits 1 s, then on the main thread shows the loading dialog and refreshes
                    // tcp, but only if the connection is up by then. The "login" argument is not
                    // read by connectTask.
                    final Timer restartTimer = new Timer();
                    restartTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Cancelling the one-shot timer from inside its own task lets its
                            // thread end.
                            restartTimer.cancel();
                            myHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (tcp != null && tcp.isConnectionUP) {
                                        if (!loadingDialog.isShowing()) {
                                            loadingDialog.show();
                                        }
                                        updateUIwithTCPStatus(true);
                                        layoutTCP.setVisibility(View.INVISIBLE);
                                        new connectTask()
                                                .execute("login");
                                    }
                                }
                            });
                        }
                    }, 1000);

                } else if (result == AppParams.ActivityResult.tcpDown) {
                    SM.Debug("### RESULT ###", "TCP DOWN");
                    // Disables the inputs and shows the connection-down banner if no loading
                    // dialog is showing.
                    updateUIwithTCPStatus(false);
                } else if (result == AppParams.ActivityResult.exit) {
                    SM.Debug("### RESULT ###", "EXIT");
                    whenBackPressed();
                }

            }
        }
        // Runs for every result, including non-OK results and other request codes, so each return
        // to this screen starts with empty session data.
        resetAppLists();
    }

    /**
     * Clears the shared lists and replaces each current-selection object with a new instance, so
     * the next session sees no data from the previous one.
     */
    private void resetAppLists() {
        SM.Exception("################ RESET ##############");
        AppParams.listContacts.clear();
        AppParams.listRecordings.clear();
        AppParams.hashTextMessagesByRadioID.clear();
        AppParams.listZones.clear();

        AppParams.crtAckedTextMessage = new PadTextMessage();
        AppParams.crtChannel = new Channel();
        AppParams.crtContact = new Contact();
        AppParams.crtEmergencyState = new Emerg();
        AppParams.crtIncCall = new IncCall();
        AppParams.crtRadio = new Radio();
        AppParams.crtRadioStatus = new RadioStatus();
        AppParams.crtReceivedTextMessage = new PadTextMessage();
        AppParams.crtRecording = new PadRecording();
        AppParams.crtSentTextMessage = new PadTextMessage();


    }

    /**
     * Stops the connection, and the parser if present, only when tcp was obtained. Unbinding
     * throws IllegalArgumentException when the service is not bound, and that exception is
     * ignored. finish is followed by killing the process and System.exit, so nothing after these
     * calls is expected to run.
     */
    private void whenBackPressed() {
        if (tcp != null) {
            tcp.Stop();
            if (tcpParser != null) {
                tcpParser.Stop();
            }
        }

        try {
            getApplicationContext().unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
        }

        activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public void onPause() {
        super.onPause();
        SM.Debug("##### onPAUSE #####");
    }

    @Override
    public void onResume() {
        super.onResume();
        SM.Debug("##### onRESUME #####");

        // Prompts for a server only when both the address and the port are still unset; if just
        // one is set, no prompt appears.
        if (AppParams.IP.equals("n/a") && AppParams.PORT.equals("n/a") && !AppParams.DEMO) {
            changeIP();
        }

    }

    /**
     * Posts a UI update that mirrors tcp.isConnectionUP, treating a missing tcp as down, and
     * records the status in lastTCPstatus.
     */
    private void TimerMethod() {
        if (tcp != null) {
            if (!tcp.isConnectionUP) {

                SM.Debug("TCP connection with:" + tcp.serverHostname + " is DOWN!!!");
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateUIwithTCPStatus(false);
                    }
                });
            } else {

                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateUIwithTCPStatus(true);
                    }
                });
            }
            lastTCPstatus = tcp.isConnectionUP;
        } else {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateUIwithTCPStatus(false);
                }
            });
        }
    }

    /**
     * In the up case, a user reload starts only when the previous status was down and no loading
     * dialog is showing. Example: after onTCPConnectionDown set lastTCPstatus to false, the logout
     * result calling this with true shows the dialog and posts getUsersRUN.
     */
    private void updateUIwithTCPStatus(boolean isUp) {
        if (isUp) {

            if (!lastTCPstatus && !loadingDialog.isShowing()) {
                loadingDialog.show();
                myHandler.post(getUsersRUN);

            }
            layoutTCP.setVisibility(View.INVISIBLE);
            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.hide();
            }
        } else {
            // The down banner stays hidden while the loading dialog is up, so the two do not
            // overlap.
            if (!loadingDialog.isShowing()) {
                layoutTCP.setVisibility(View.VISIBLE);
            }
        }

        // All login inputs follow the connection status, so a login cannot be attempted while
        // disconnected.
        buttonLogin.setEnabled(isUp);
        passwordBox.setEnabled(isUp);
        checkBoxSaveDefault.setEnabled(isUp);
        layoutSpinnerUsername.setEnabled(isUp);
    }

    /**
     * Setting the field to null makes repeated calls from the callbacks and the login button
     * harmless.
     */
    private void CancelTimerLogin() {
        if (timerLogin != null) {
            timerLogin.cancel();
            timerLogin = null;
        }
    }

    /**
     * Posted to myHandler from onStart and changeIP, so tcpInit starts its AsyncTasks from the
     * main thread.
     */
    final Runnable initTCPRUN = new Runnable() {
        public void run() {
            SM.Debug("##### initTCPRUN");
            if (!AppParams.DEMO) {
                tcpInit();
            }
        }
    };


    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            SM.Debug("Service is disconnected");
            // Clears the bound flag but keeps myService and tcp as they were.
            isBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            SM.Debug("Service is connected");
            // The binder is cast to TCPService.TCPBinder, so this connection only works with that
            // service.
            TCPService.TCPBinder b = (TCPService.TCPBinder) binder;
            myService = b.getService();

            if (myService != null) {
                tcp = myService.getTCPConnection();

            }
            isBound = true;
        }
    };


    /**
     * Although it is posted to the main thread, the work runs on a new thread, so the network
     * write and the 5 s wait stay off the UI thread. On failure, the error dialog is posted back
     * to the main thread. After the wait the loading dialog is cancelled in every case, which acts
     * as a timeout.
     */
    final Runnable getUsersRUN = new Runnable() {
        public void run() {
            Thread thread = new Thread(new Runnable() {
                public void run() {

                    try {
                        SM.Debug("##### getUsersRUN()");
                        if (!getUsers()) {
                            loadingDialog.cancel();

                            myHandler.post(new Runnable() {
                                public void run() {
                                    showDialog(getString(R.string.notloadUser));
                                }
                            });
                        }
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                        SM.Exception(ex.toString());
                    }
                    myHandler.post(CancelLoadingDialogRUN);
                }
            });
            thread.start();
        }
    };

    final Runnable CancelLoadingDialogRUN = new Runnable() {
        public void run() {
            CancelLoadingDialog();
        }
    };

    private void CancelLoadingDialog() {
        loadingDialog.cancel();
    }

    /**
     * The port is parsed only for the debug message, and a non-numeric value such as "abc" shows
     * as 0. The connection itself comes from the service through the two tasks.
     */
    private void tcpInit() {

        int port = 0;
        try {
            port = Integer.valueOf(AppParams.PORT);
        } catch (Exception e) {
            SM.Debug("PORT is not an integer");
        }

        SM.Debug("new TCP on IP: " + AppParams.IP + " | PORT: " + port);
        new connectParserTask().execute("");
        new connectTask().execute("");
    }

    /**
     * Reads the preference file named after the package. Missing keys fall back to "n/a", the
     * default language, or "0#0" for the server the credentials were saved with. If anything
     * throws, the AppParams values already assigned stay as they are.
     */
    public void loadSettings() {
        try {
            AppParams.prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            AppParams.LANGUAGE = AppParams.prefs.getString("language", databaseLanguage);

            AppParams.USERNAME = AppParams.prefs.getString("username", "n/a");
            AppParams.PASSWORD = AppParams.prefs.getString("password", "n/a");
            AppParams.IP = AppParams.prefs.getString("ip", "n/a");
            AppParams.PORT = AppParams.prefs.getString("port", "n/a");
            AppParams.DEFAULT = AppParams.prefs.getString("default", "0#0");
            SM.Debug(
                    "LOAD SETTINGS ###  UserName: " + AppParams.USERNAME + " |IP: " + AppParams.IP + " |PORT: " + AppParams.PORT);

        } catch (Exception ex) {
            Log.e("Exception", "loadSettings exception");
        }
    }

    /**
     * Empty fields are stored as "n/a". When saving, "default" records the current IP and PORT
     * joined by "#", so the password is prefilled later only for the same server. Example: IP
     * "srv" and PORT "5000" are stored as "srv#5000".
     */
    public void saveSettings(Boolean save) {
        editor = AppParams.prefs.edit();
        editor.putString("language",
                AppParams.LANGUAGETMP);
        if (save) {
            if (textViewSpinnerUsername.getText().toString().length() > 0) {
                editor.putString("username",
                        textViewSpinnerUsername
                                .getText().toString());
            } else {
                editor.putString("username", "n/a");
            }
            if (passwordBox.getText().toString().length() > 0) {
                editor.putString("password",
                        passwordBox.getText().toString
                                ());
            } else {
                editor.putString("password", "n/a");
            }
            editor.putString("default", AppParams.IP + "#" + AppParams.PORT);
        } else {
            editor.putString("username", "n/a");
            editor.putString("password", "n/a");
            editor.putString("default", "0#0");
        }
        SM.Debug(
                "SAVE SETTINGS ###  UserName: " + AppParams.USERNAME + " |IP: " + AppParams.IP + " |PORT: " + AppParams.PORT);

        // commit writes synchronously on the calling thread, here the main thread.
        editor.commit();
    }

    /**
     * Replaces the dialog field, so only the newest error dialog is tracked. The title is always
     * the connection error string, even for password messages.
     */
    public void showDialog(String msg) {
        dialog = new Dialog(context);
        dialog.setTitle(getString(R.string.connectionError));
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        //set up text
        TextView text = (TextView) dialog.findViewById(R.id.text);
        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        image.setImageResource(R.drawable.error);

        text.setText(msg);

        dialog.show(); // Show Dialog;
    }

    /**
     * Builds the dialog without showing it; callers show it on demand. The cancel button is
     * hidden, and back can close it but a touch outside cannot.
     */
    public void createLoadingDialog(String msg) {
        loadingDialog = new Dialog(context);
        loadingDialog.requestWindowFeature(
                Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.dialogloading);
        loadingDialog.setCancelable(true);
        loadingDialog
                .setCanceledOnTouchOutside(false);
        Button cancelLogging = (Button) loadingDialog
                .findViewById(R.id.buttonCancel);
        cancelLogging.setVisibility(View.GONE);

        TextView text = (TextView) loadingDialog
                .findViewById(R.id.textView1);
        text.setText(msg);
    }

    /**
     * Builds a modal dialog that cannot be cancelled, prefilled with the current address. Apply
     * stores the values, clears the user lists and asks the service to rebuild the connection for
     * the new server.
     */
    public void changeIP() {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogip);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final EditText ipText = (EditText) dialog
                .findViewById(R.id.editTextIP);
        final EditText portText = (EditText) dialog
                .findViewById(R.id.editTextPort);
        if (!AppParams.IP.equals("n/a")) {
            ipText.setText(AppParams.IP);
        }
        SM.Debug("######## PORT " + AppParams.PORT);
        if (!AppParams.PORT.equals("n/a")) {
            portText.setText(AppParams.PORT);
        }

        Button buttonCancel = (Button) dialog
                .findViewById(R.id.buttonCancelIP);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // Cancel also hides the soft keyboard again, since the text fields may have opened
                // it.
                getWindow()
                        .setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            }
        });

        Button buttonApply = (Button) dialog
                .findViewById(R.id.buttonApplyIP);
        buttonApply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                EditText ipInput = (EditText) dialog
                        .findViewById(R.id.editTextIP);
                EditText portInput = (EditText) dialog
                        .findViewById(R.id.editTextPort);

                getWindow()
                        .setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // An empty address or port is stored as "n/a", which other methods treat as unset.
                AppParams.IP = ipInput.getText().toString();
                if (AppParams.IP.length() < 1) {
                    AppParams.IP = "n/a";
                }
                editor = AppParams.prefs.edit();
                editor.putString("ip", AppParams.IP);
                // The dialog is dismissed inside the try block; if any step there throws, the
                // dialog stays open with the port field focused.
                try {
                    AppParams.PORT = portInput.getText().toString();
                    if (AppParams.PORT.length() < 1) {
                        AppParams.PORT = "n/a";
                    }
                    editor.putString("port", AppParams.PORT);
                    dialog.dismiss();
                } catch (Exception e) {
                    portInput.requestFocus();
                }

                editor.commit();
                // Users from the previous server are dropped so they cannot be picked for the new
                // one. Demo mode gets its single built-in account back.
                allLogin = new ArrayList<>();
                AppParams.allUsers = new ArrayList<>();
                if (AppParams.DEMO) {
                    allLogin.add("demo");
                    AppParams.allUsers.add(new User(0, "demo", "demo",
                            "demo", "demo", 1, 1));
                }

                textViewSpinnerUsername.setText("");
                passwordBox.setText("");
                if (!AppParams.DEMO) {
                    // The old connection is stopped and dropped, so status checks treat it as
                    // absent until connectTask fetches the recreated one.
                    if (tcp != null) {
                        tcp.Stop();
                        if (tcpParser != null) {
                            tcpParser.clearMsgList();
                        }
                        tcp = null;
                    }

                    // Posted to run after this click handler returns. It needs the bound service:
                    // it stops the connection, recreates it for the new address and then reruns
                    // tcpInit to pick up the new parser and connection.
                    myHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (myService != null) {
                                myService.stopTCPConnection();
                                myService.recreateTCPConnection(AppParams.IP, AppParams.PORT);
                                myHandler.post(initTCPRUN);

                            }

                            SM.Debug("RECREATE TCP", "IP: " + AppParams.IP + "  |   Port: " + AppParams.PORT);
                        }
                    });
                    // The loading dialog stays up until users arrive or one of the timeouts
                    // cancels it.
                    if (!loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }

                }
            }
        });
        dialog.show();

    }

    /**
     * Returns false without sending when there is no connection or it is down. Otherwise it
     * returns the result of the write. This runs on the worker thread started by getUsersRUN.
     */
    public boolean getUsers() {
        if (tcp == null) {
            return false;
        } else if (!tcp.isConnectionUP) {
            return false;
        }
        // requests the users list from the app server
        boolean sent = tcp.Write("0.0",
                "#20#");

        // After a successful send, a second 5 s timeout is scheduled that cancels the loading
        // dialog even if no user list arrives.
        if (sent) {
            SM.Debug("Message sent to app server");
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        SM.Exception(e.toString());

                    }
                    myHandler.post(CancelLoadingDialogRUN);
                }
            }).start();
        } else {
            SM.Debug("Could not send message!!");
        }
        return sent;
    }


    private ArrayAdapter<String> adapterUsername;

    /**
     * Runs on the main thread through UpdateResults after a user list arrives. It closes the
     * loading dialog and picks the username to display. Example: with "default" set to "srv#5000",
     * IP "srv", PORT "5000" and allLogin ["admin","op1"], a saved name "op1" is shown with its
     * saved password. With PORT "5001", "admin" is shown and the password is left empty.
     */
    private void updateResultsInUi() {
        try {
            loadingDialog.cancel();
        } catch (IllegalArgumentException e) {
            SM.Exception(e.toString());
        }
        SM.Debug("SET adapter");
        textViewSpinnerUsername = (TextView) findViewById(R.id.textViewSpinnerUsername);
        try {
            loadingDialog.cancel();
        } catch (Exception e) {
            SM.Exception(e.toString());

        }

        adapterUsername = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, allLogin);
        adapterUsername.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        adapterUsername.notifyDataSetChanged();

        // With an empty list the current fields are left untouched.
        if (allLogin.isEmpty()) return;
        // DEFAULT must contain "#", as "0#0" and the values saveSettings writes do, so that index
        // 1 exists.
        final String[] default_ipPort = AppParams.DEFAULT.split("#");
        if (default_ipPort[0].equals(AppParams.IP) && default_ipPort[1].equals(AppParams.PORT)) {
            if (!AppParams.USERNAME.equals("n/a") && allLogin.contains(AppParams.USERNAME)) {
                textViewSpinnerUsername.setText(AppParams.USERNAME);
                passwordBox.setText(AppParams.PASSWORD);
            } else {
                textViewSpinnerUsername.setText(allLogin.get(0));
                passwordBox.setText("");
            }
        } else {
            textViewSpinnerUsername.setText(allLogin.get(0));
            passwordBox.setText("");
        }
    }

    /**
     * Runs on a background thread. It takes the parser from the service, calls clearITCPListeners
     * and then adds one new listener, which is kept in itcpListener so the login button can remove
     * it. The result is always null.
     */
    public class connectParserTask extends AsyncTask<String, Void, TCPhandler> {

        @Override
        protected TCPhandler doInBackground(String... params) {

            if (myService != null) {
                tcpParser = myService.getTCPmsgParser();

            }
            if (tcpParser != null) {
                tcpParser.clearITCPListeners();

                tcpParser.addTCPListener(itcpListener = new
                        ITCPListener() {
                            /**
                             * Parses the incoming user list
                             */
                            public void onLoginReceived(TCPEvent event) {
                                SM.Debug("LoginReceived", "LoginReceived");
                                TCPmsg msg = event.msg();
                                LoginMSG loginMsg = new LoginMSG(msg);
                                SM.Debug("userList:" + loginMsg.userList.size());

                                for (User user : loginMsg.userList) {
                                    SM.Debug("$$$$$$ user:" + user.login + " id:" + user.id);
                                }
                                allLogin = new ArrayList<>();
                                AppParams.allUsers = loginMsg.userList;
                                for (User user : AppParams.allUsers) {
                                    allLogin.add(user.login);
                                }
                                myHandler.post(UpdateResults);

                            }

                            @Override
                            public void alarmLiveRecv(TCPEvent event) {

                            }

                            @Override
                            public void onConnectionReplyReceived(TCPEvent event) {

                            }

                            @Override
                            public void onContactsListReceived(TCPEvent event) {
                            }

                            @Override
                            public void onTextMessagesListReceived(
                                    TCPEvent event) {
                            }

                            @Override
                            public void onRecordingsListReceived(TCPEvent event) {
                            }

                            @Override
                            public void onRadioMsgReceived(TCPEvent event) {
                            }

                            public void onPollReceived(TCPEvent event) {

                            }

                            @Override
                            public void onTCPConnectionDown(boolean disconnect) {
                                SM.Debug("TCP Connection Down");
                                // Setting the flag false makes the next "up" handled by
                                // updateUIwithTCPStatus reload the users. The loading dialog is
                                // closed, the inputs are disabled and polling stops.
                                lastTCPstatus = false;
                                myHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                        }
                                        updateUIwithTCPStatus(false);
                                    }
                                });
                                CancelTimerLogin();
                            }

                            @Override
                            public void onLastPositionsReceived(TCPEvent event) {
                            }

                            @Override
                            public void onTCPConnectionUp(boolean isConnected) {
                                SM.Debug("TCP Connection UP");
                                // Marks the connection up, enables the inputs and, when a server
                                // is configured, shows the loading dialog and fetches users after
                                // a delay. Polling stops because the status is now reported by
                                // events.
                                lastTCPstatus = true;
                                myHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        updateUIwithTCPStatus(true);
                                        if (!AppParams.IP.equals("n/a") && !AppParams.PORT.equals("n/a") && !AppParams.DEMO) {
                                            if (tcp == null) {
                                                new Thread(new Runnable() {
                                                    public void run() {
                                                        try {
                                                            Thread.sleep(300);
                                                        } catch (InterruptedException ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                }).start();
                                            }
                                            if (!loadingDialog.isShowing()) {
                                                loadingDialog.show();
                                            }

                                            // The 1.3 s wait runs on its own thread, so the main
                                            // thread is not blocked before getUsersRUN is posted.
                                            new Thread(new Runnable() {
                                                public void run() {

                                                    try {
                                                        Thread.sleep(1300);
                                                    } catch (InterruptedException e1) {
                                                        e1.printStackTrace();
                                                    }
                                                    myHandler.post(getUsersRUN);

                                                }
                                            }).start();
                                        }
                                    }
                                });
                                CancelTimerLogin();
                            }

                            @Override
                            public void onRecordingPlayReceived(TCPEvent event) {

                            }

                            @Override
                            public void onVehiclesReceived(TCPEvent event) {

                            }

                            @Override
                            public void onAlarmsReceived(TCPEvent event) {

                            }

                            @Override
                            public void onAlarmAckReceived(TCPEvent event) {

                            }

                            @Override
                            public void onHistoryPositionsCountReceived(TCPEvent event) {

                            }

                            @Override
                            public void onHistoryPositionsReceived(TCPEvent event) {

                            }

                            @Override
                            public void onGPSReceived(TCPEvent event) {

                            }

                            @Override
                            public void onSMSReceived(TCPEvent event) {

                            }

                            @Override
                            public void onNewSMSReceived(TCPEvent event) {

                            }

                            @Override
                            public void onSMSAckReceived(TCPEvent event) {

                            }

                            @Override
                            public void onLastSMSsReceived(TCPEvent event) {

                            }

                            @Override
                            public void onPONGReceived() {

                            }

                            @Override
                            public void onTCPConnectionStatusReceived(boolean isConnectionUP, boolean previousConnectionWasUP) {

                            }
                        });
            }
            return null;
        }
    }

    /**
     * Wraps updateResultsInUi so the parser callback can post it to myHandler.
     */
    final Runnable UpdateResults = new
            Runnable() {
                public void run() {
                    updateResultsInUi();
                }
            };

    /**
     * Refreshes tcp from the bound service on a background thread and returns nothing. It has no
     * effect before onServiceConnected has set myService.
     */
    public class connectTask extends AsyncTask<String, Void, TCPhandler> {

        @Override
        protected TCPhandler doInBackground(String... params) {
            if (myService != null) {
                tcp = myService.getTCPConnection();
            }
            return null;
        }
    }

    /*
     * Creates a shortcut on Android devices
     */
    public static boolean setShortCut(String appName, Context ctx) throws Exception {
        //Receive packagemanager
        PackageManager pm;
        // Intent start with main
        Intent shortcutIntent, intent, installer;
        // Scans launcher activities for the first one whose label equals appName. If one is found,
        // it builds a launch intent for it and broadcasts a shortcut-install request with its name
        // and icon. It returns true whenever nothing throws, including when no activity matched.
        boolean check = false;
        int sizeApplist = 0;
        int index = -1;
        try {
            pm = ctx.getPackageManager();
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List applist = pm.queryIntentActivities(intent, 0);
            sizeApplist = applist.size();
            // Stops at the first label match, so index points to that entry.
            for (int i = 0; i < sizeApplist; i++) {
                String name = ((ResolveInfo) applist.get(i)).activityInfo.loadLabel(pm).toString();

                if (name.equals(appName)) {
                    index = i;
                    check = true;
                    break;
                }
            }
            if (check) {
                ActivityInfo appinfo = ((ResolveInfo) (applist.get(index))).activityInfo;
                shortcutIntent = new Intent();
                shortcutIntent.setClassName(appinfo.packageName, appinfo.name);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                shortcutIntent.addCategory(Intent.ACTION_PICK_ACTIVITY);
                installer = new Intent();
                installer.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                installer.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
                // The icon is cast to BitmapDrawable, so an icon of another drawable type throws a
                // ClassCastException, which is rethrown.
                installer.putExtra(Intent.EXTRA_SHORTCUT_ICON, ((BitmapDrawable) ((ResolveInfo) (applist.get(index))).activityInfo
                        .loadIcon(pm).getCurrent()).getBitmap());
                installer.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                ctx.sendBroadcast(installer);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // Exceptions are printed and then rethrown to the caller unchanged.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return true;
    }


    /**
     * Shows the language list. The chosen index sets the flag icon and AppParams.LANGUAGETMP, and
     * the current username, password and checkbox state are packed into a bundle.
     */
    private View.OnClickListener LanguageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final LanguageSpinnerAdapter languageAdapter = new LanguageSpinnerAdapter(context, android.R.layout.simple_spinner_item, Languages, getLayoutInflater());

            AlertDialog.Builder builderlanguage = new AlertDialog.Builder(context);
            builderlanguage.setTitle(getString(R.string.selLanguage));
            builderlanguage.setAdapter(languageAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Bundle b = new Bundle();
                    b.putString("username", textViewSpinnerUsername.getText().toString());
                    b.putString("password", passwordBox.getText().toString());
                    b.putBoolean("checked", checkBoxSaveDefault.isChecked());
                    // Indices follow the order of the Languages array built in onCreate; any other
                    // index sets no language.
                    switch (which) {
                        case 0: // English
                            imageLanguage.setImageResource(R.drawable.en);
                            AppParams.LANGUAGETMP = "en";
                            b.putString("language", "en");
                            break;
                        case 1: // German
                            imageLanguage.setImageResource(R.drawable.de);
                            AppParams.LANGUAGETMP = "de";
                            b.putString("language", "de");
                            break;
                        case 2: // Turkish
                            imageLanguage.setImageResource(R.drawable.tr);
                            AppParams.LANGUAGETMP = "tr";
                            b.putString("language", "tr");
                            break;
                        case 3: // Romanian
                            imageLanguage.setImageResource(R.drawable.ro);
                            AppParams.LANGUAGETMP = "ro";
                            b.putString("language", "ro");
                            break;
                        case 4: // Russian
                            imageLanguage.setImageResource(R.drawable.ru);
                            AppParams.LANGUAGETMP = "ru";
                            b.putString("language", "ru");
                            break;
                        case 5: // Spanish
                            imageLanguage.setImageResource(R.drawable.es);
                            AppParams.LANGUAGETMP = "es";
                            b.putString("language", "es");
                            break;
                    }
                    // Calling onCreate with this non-null bundle rebuilds the screen in the new
                    // locale. It skips the polling timer and the initial disabling, and restores
                    // the typed fields when users are already loaded.
                    onCreate(b);
                }
            });
            AlertDialog languageDialog = builderlanguage.create();
            languageDialog.show();
        }


    };
    /**
     * Used only by the SAFENET theme, where it replaces the username picker row.
     */
    private EditText editUserName;
    /**
     * Shows allLogin as a list, and the chosen name fills the username field. The saved password
     * is filled in only when the saved server matches the current one and the chosen name equals
     * the saved username. Example: if "op1" was saved for "srv#5000" and the current server is
     * "srv"/"5000", picking "op1" restores its password, while picking "admin" clears the password
     * field.
     */
    private View.OnClickListener selectUsernameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ArrayAdapter<String> adapterUsers = new ArrayAdapter<>(
                    activity, android.R.layout.simple_dropdown_item_1line, allLogin);
            AlertDialog.Builder usernameBuilder = new AlertDialog.Builder(context);
            usernameBuilder.setTitle(getString(R.string.selUsername));
            usernameBuilder.setAdapter(adapterUsers, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, final int which) {
                    if (AppParams.DEMO) {
                        textViewSpinnerUsername.setText("demo");
                        passwordBox.setText("demo");
                    } else {
                        // The name is set right away; the branches below set it again and decide
                        // whether the password is prefilled or cleared.
                        textViewSpinnerUsername.setText(allLogin.get
                                (which));
                        final String[] default_ipPort = AppParams.DEFAULT.split("#");

                        SM.Debug(" ################## " + AppParams.DEFAULT);

                        if (default_ipPort[0].equals(AppParams.IP) && default_ipPort[1].equals(AppParams.PORT)) {
                            if (AppParams.USERNAME.equals(allLogin.get(which))) {
                                textViewSpinnerUsername.setText(AppParams.USERNAME);
                                passwordBox.setText(AppParams.PASSWORD);
                            } else {
                                textViewSpinnerUsername.setText(allLogin.get(which));
                                passwordBox.setText("");
                            }
                        } else {
                            textViewSpinnerUsername.setText(allLogin.get(which));
                            passwordBox.setText("");
                        }
                    }
                }
            });
            AlertDialog usernameDialog = usernameBuilder.create();
            usernameDialog.show();
        }
    };

}
