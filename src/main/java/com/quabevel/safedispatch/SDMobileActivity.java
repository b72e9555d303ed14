/*
 * Runs the login screen of the app. It loads saved credentials, server address and language from
 * shared preferences into static AppParams fields, applies the chosen locale, binds to TCPService
 * and, after a short delay in onStart, gets the TCP handler and message parser from that service.
 * A listener registered on the parser compares the user list returned after a login request with
 * the typed username and password, then opens TabLayoutActivity with the matching id. The result
 * that activity returns decides whether this screen listens again, logs in again, shows the
 * connection as down or exits the process.
 */
package com.quabevel.safedispatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SDMobileActivity extends Activity {

  // SHARED PREF.
  private static final String DEFAULT = "default";
  /**
   * Used both as shared-preference keys and as Bundle keys in LanguageListener; onCreate reads
   * that Bundle back with the literal strings "username", "password" and "language", so these
   * values must keep matching them.
   */
  private static final String PASSWORD = "password";
  private static final String USERNAME = "username";
  private static final String LANGUAGE = "language";
  private static final String LOGIN = "login";
  /**
   * Language code stored when preferences hold none yet; it must be one of the six codes handled
   * by the switch in onCreate.
   */
  private static final String DATABASE_LANGUAGE = "en";

  private Context context;
  /**
   * Null until connectTask("tcp") runs while the service is bound, and set back to null when the
   * server address changes, so every use checks for null first.
   */
  protected TCPhandler tcp;

  protected TCPmsgParser tcpParser;
  /**
   * Kept in a field so startTabActivity and the login success path can remove exactly this
   * listener from the parser.
   */
  protected ITCPListener itcpListener;

  /**
   * Set by onLoginReceived from the matching user and passed on to the tab activity.
   */
  protected int userID;       //client's id

  private EditText etUsername;
  private EditText etPassword;

  private SharedPreferences.Editor editor;

  /**
   * Shows an IP:port dialog prefilled from AppParams; the IP is passed through as typed, while the
   * port must parse as an integer in 1..65535 before saveIPandRestartTCP is called.
   */
  private View.OnClickListener changeIPListener = new View.OnClickListener() {
    public void onClick(View v) {
      LinearLayout alertD_LL = new LinearLayout(context);
      alertD_LL.setOrientation(LinearLayout.HORIZONTAL);
      final EditText ipText = new EditText(activity);
      ipText.setSelectAllOnFocus(true);
      ipText.setText(AppParams.IP);
      ipText.setMinWidth(190);
      ipText.setHint(getString(R.string.hintIP));
      ipText.setGravity(Gravity.CENTER);
      alertD_LL.addView(ipText, 0);
      TextView tvPoint = new TextView(context);
      tvPoint.setText(":");
      tvPoint.setTextColor(Color.WHITE);
      alertD_LL.addView(tvPoint, 1);
      final EditText portText = new EditText(activity);
      portText.setSelectAllOnFocus(true);
      portText.setText(AppParams.PORT);
      portText.setHint(getString(R.string.hintPort));
      portText.setMinWidth(90);
      portText.setInputType(InputType.TYPE_CLASS_NUMBER);
      portText.setGravity(Gravity.CENTER);
      alertD_LL.addView(portText, 2);
      alertD_LL.setGravity(Gravity.CENTER);
      new AlertDialog.Builder(activity)
          .setTitle(getString(R.string.appServerIP))
          .setMessage(getString(R.string.enterIPPort))
          .setView(alertD_LL)
          .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            Editable etIP = ipText.getText();
            Editable etPort = portText.getText();
            try {
              // For example "13589" passes, "0" or "70000" gives the invalid-port toast, and "" or
              // "abc" throws NumberFormatException, which the catch below turns into the same
              // toast.
              if (Integer.parseInt(etPort.toString()) > 0 && Integer.parseInt(etPort.toString()) <= 65535) {
                saveIPandRestartTCP(etIP.toString(), etPort.toString());
              } else {
                Toast.makeText(context, getString(R.string.invalidPort), Toast.LENGTH_SHORT).show();
              }
            } catch (Exception e) {
              Toast.makeText(context, getString(R.string.invalidPort), Toast.LENGTH_SHORT).show();
            }
          })
          .setNegativeButton(getString(R.string.cancel), (dialog, whichButton) -> {
            dialog.dismiss();
            // Keeps the soft keyboard hidden after the dialog closes.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
          })
          .show();
    }
  };
  /**
   * Replaced in onCreate with localized names; its order (en, de, tr, ro, ru, es) must match the
   * item indices handled in LanguageListener.
   */
  private String[] languages = {"English", "German", "Turkish", "Romanian", "Russian", "Spanish"};
  private CheckBox checkBoxSaveDefault;

  private Button btLogin;
  private ImageView imageLanguage;
  private LinearLayout llUsername;
  private LinearLayout llPassword;
  private RelativeLayout layoutTCP;
  private Dialog loadingDialog;
  private Activity activity;
  protected Timer timerLogin;

  /**
   * Bound to the main looper so timer threads and AsyncTask background threads can post UI changes
   * back to the UI thread.
   */
  private final Handler uiHandler = new Handler(Looper.getMainLooper());
  /**
   * Assigned in the constructor; posted from onStart and saveIPandRestartTCP to get the handler
   * and parser from the service.
   */
  final Runnable initTCPRUN;

  private TCPService myService;
  /**
   * Lets onStop unbind only while a binding is active.
   */
  private boolean isBound = false;

  /**
   * Last connection state seen by the parser listener; the up and down callbacks compare against
   * it so they do not redo the UI update on every repeated state event.
   */
  private Boolean prevTCPState = false;

  /**
   * onServiceConnected stores the service from its binder; onServiceDisconnected only shows a
   * toast and clears isBound.
   */
  ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
      Toast.makeText(context, getString(R.string.serviceDisconnected), Toast.LENGTH_SHORT).show();
      isBound = false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      TCPService.TCPBinder binder = (TCPService.TCPBinder) service;
      myService = binder.getService();
      isBound = true;
    }
  };

  public SDMobileActivity() {
    // In demo builds no TCP work is done, so the runnable does nothing there.
    this.initTCPRUN = () -> {
      SM.Debug("##### initTCPRUN");
      if (!AppParams.DEMO) {
        tcpInit();
      }
    };
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SM.Debug("##### onCREATE ##### with LANGUAGE " + AppParams.LANGUAGETMP);
    AppParams.theme = AppParams.Theme.SAFEDISPATCH;
    // setTheme has to run before setContentView below, or the theme is not applied to the inflated
    // layout.
    if (AppParams.theme == AppParams.Theme.SAFENET) {
      setTheme(R.style.Theme_Safenet);
    } else if (AppParams.theme == AppParams.Theme.VISION) {
      setTheme(R.style.Theme_Vision);
    } else if (AppParams.theme == AppParams.Theme.HYTERA) {
      setTheme(R.style.Theme_Hytera);
    } else {
      setTheme(R.style.AppTheme);
    }
    context = this;
    activity = this;
    // Must run before the language, username and password checks below, which read the AppParams
    // fields it fills.
    loadSettings();
    // Any package name containing "demo" switches the whole screen into demo mode: no binding, no
    // TCP, and login goes straight to the tabs.
    AppParams.DEMO = context.getPackageName().contains("demo");
    // A language in the Bundle comes from LanguageListener, which calls onCreate directly after a
    // selection; otherwise the language saved in preferences is used.
    if (savedInstanceState != null && savedInstanceState.getString("language") != null) {
      AppParams.LANGUAGETMP = savedInstanceState.getString("language");
    } else {
      AppParams.LANGUAGETMP = AppParams.LANGUAGE;
    }
    // The locale is applied to the base resources before the getString calls and setContentView
    // below, so both use the selected language.
    Locale crtLCL = new Locale(AppParams.LANGUAGETMP);
    Locale.setDefault(crtLCL);
    Configuration config = new Configuration();
    config.locale = crtLCL;
    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    languages = new String[]{
        getString(R.string.en),
        getString(R.string.de),
        getString(R.string.tr),
        getString(R.string.ro),
        getString(R.string.ru),
        getString(R.string.es)};

    setContentView(R.layout.login_h);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    checkBoxSaveDefault = findViewById(R.id.checkBoxSaveDefault);
    // "n/a" is the value stored when no credentials were saved, so the checkbox is only ticked
    // when both are real values.
    if (!AppParams.USERNAME.equals("n/a") && !AppParams.PASSWORD.equals("n/a")) {
      checkBoxSaveDefault.setChecked(true);
    }

    ImageView imageLoading = findViewById(R.id.imageLoading);
    imageLoading.setBackgroundResource(R.drawable.loading);

    imageLanguage = findViewById(R.id.imageLanguage);

    // Any stored code outside these six throws, which aborts onCreate.
    switch (AppParams.LANGUAGETMP) {
      case "de":
        imageLanguage.setImageResource(R.drawable.de);
        break;
      case "tr":
        imageLanguage.setImageResource(R.drawable.tr);
        break;
      case "ro":
        imageLanguage.setImageResource(R.drawable.ro);
        break;
      case "ru":
        imageLanguage.setImageResource(R.drawable.ru);
        break;
      case "es":
        imageLanguage.setImageResource(R.drawable.es);
        break;
      case "en":
        imageLanguage.setImageResource(R.drawable.en);
        break;
      default:
        throw new IllegalStateException("Unexpected value: " + AppParams.LANGUAGETMP);
    }

    imageLanguage.setOnClickListener(LanguageListener);
    etUsername = findViewById(R.id.etUsername);
    etPassword = findViewById(R.id.etPassword);

    btLogin = findViewById(R.id.btLogin);
    // In demo mode login opens the tabs with user id 0; otherwise it checks both fields, saves
    // settings, shows the loading dialog and starts the login request.
    btLogin.setOnClickListener(v -> {
      if (AppParams.DEMO) {
        startTabActivity(0);
      } else if (etPassword.getText().toString().length() < 1 || etUsername.getText().toString().length() < 1) {
        showInfoDialog(getResources().getString(R.string.password));
      } else {
        saveSettings(checkBoxSaveDefault.isChecked());
        // loadingDialog is created later in onCreate, but clicks can only arrive after onCreate
        // returns, so it exists here.
        if (!loadingDialog.isShowing()) {
          loadingDialog.show();
        }
        new connectTask().execute("login");
      }
    });
    ImageView imageSettings = findViewById(R.id.imageSettings);
    imageSettings.setOnClickListener(changeIPListener);

    // The Bundle path keeps what the user typed across a language change; otherwise saved
    // credentials are shown, with the "n/a" value replaced by an empty field.
    if (savedInstanceState != null && savedInstanceState.getString("username") != null) {
      etUsername.setText(savedInstanceState.getString("username"));
      etPassword.setText(savedInstanceState.getString("password"));
      checkBoxSaveDefault.setChecked(savedInstanceState.getBoolean("checked"));
    } else {
      etUsername.setText(AppParams.USERNAME.equalsIgnoreCase("n/a") ? "" : AppParams.USERNAME);
      etPassword.setText(!AppParams.PASSWORD.equalsIgnoreCase("n/a") ? AppParams.PASSWORD : "");
    }

    layoutTCP = findViewById(R.id.layoutTCP);
    llUsername = findViewById(R.id.llUsername);
    llPassword = findViewById(R.id.llPassword);

    // On a fresh activity tcp is null, so the fields start disabled until a connection-up callback
    // enables them; demo mode enables them at once.
    if (tcp != null && tcp.isConnectionUP) {
      layoutTCP.setVisibility(View.INVISIBLE);
      enableUI(true);
    } else if (AppParams.DEMO) {
      enableUI(true);
      layoutTCP.setVisibility(View.INVISIBLE);
    } else {
      enableUI(false);
    }

    if (!AppParams.DEMO) {
      Intent i = new Intent(this, TCPService.class);
      // Binding through the application context means onStop and whenBackPressed must unbind
      // through the same context; BIND_AUTO_CREATE starts the service if needed.
      getApplicationContext().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // Created here because the login button, onBackPressed and the parser callbacks all call
    // methods on loadingDialog.
    createLoadingDialog(getString(R.string.checkingUser));

    // Every 500 ms after a 1 s delay it asks the handler, when one exists, to trigger its
    // connection-state event; the timer stops when cancelTimerLogin cancels and clears timerLogin.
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

  /**
   * Both branches set the same background, so only the enabled state of the checkbox, button and
   * fields differs.
   */
  private void enableUI(boolean enable) {
    checkBoxSaveDefault.setEnabled(enable);
    btLogin.setEnabled(enable);
    etPassword.setEnabled(enable);
    etUsername.setEnabled(enable);
    if (enable) {
      llUsername.setBackgroundResource(R.drawable.textboxx);
      llPassword.setBackgroundResource(R.drawable.textboxx);
    } else {
      llUsername.setBackgroundResource(R.drawable.textboxx);
      llPassword.setBackgroundResource(R.drawable.textboxx);
    }
  }

  @Override
  public void onBackPressed() {
    // While a login is in progress, back only closes the loading dialog; otherwise it asks before
    // exiting.
    if (loadingDialog.isShowing()) {
      cancelLoadingDialog();
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(getString(R.string.exit))
          .setCancelable(false)
          .setPositiveButton(getString(R.string.yes), (dialog, id) -> whenBackPressed())
          .setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.cancel());
      builder.create().show();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    SM.Debug("##### onSTOP #####");
    // The isBound check prevents a second unbind when onStop runs again before the service has
    // reconnected.
    if (isBound) {
      getApplicationContext().unbindService(serviceConnection);
      isBound = false;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    SM.Debug("##### onSTART #####");
    // Demo mode always shows demo/demo, overriding any restored credentials.
    if (AppParams.DEMO) {
      etPassword.setText("demo");
      etUsername.setText("demo");
    }
    // Closes a loading dialog left open when the screen returns from the tab activity.
    if (loadingDialog != null) {
      loadingDialog.cancel();
    }

    // The connection is set up only when none exists, both IP and port are set and it is not a
    // demo build; the 300 ms sleep runs on a separate thread, and initTCPRUN is then posted back
    // to the main thread.
    if (tcp == null && !AppParams.IP.equals("n/a") && !AppParams.PORT.equals("n/a") && !AppParams.DEMO) {
      Thread t = new Thread(() -> {
        try {
          Thread.sleep(300);
        } catch (InterruptedException e) {
          e.printStackTrace();
          // Restores the interrupt flag that catching InterruptedException cleared.
          Thread.currentThread().interrupt();
        }
        uiHandler.post(initTCPRUN);
      });
      t.start();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 0 is the one startTabActivity uses when it opens TabLayoutActivity.
    if (requestCode == 0) {
      if (resultCode == RESULT_OK) {
        AppParams.ActivityResult result = (AppParams.ActivityResult) data.getSerializableExtra("result");
        if (result == AppParams.ActivityResult.logout) {
          SM.Debug("### RESULT ###", "LOGOUT");
          // startTabActivity removed the parser listener, so on logout connectParserTask registers
          // a fresh one after the UI is shown as connected.
          updateUIwithTCPStatus(true);
          new connectParserTask().execute("");
        } else if (result == AppParams.ActivityResult.restart) {
          // Restart gets the handler again, then after 1 s logs in again on the main thread, but
          // only if the connection is up.
          if (myService != null) {
            tcp = myService.getTCPConnection();
          }
          SM.Debug("### RESULT ###", "RESTART");
          new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
              uiHandler.post(() -> {
                if (tcp != null && tcp.isConnectionUP) {
                  if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                  }
                  enableUI(true);
                  layoutTCP.setVisibility(View.INVISIBLE);
                  new connectTask().execute("login");
                }
              });
            }
          }, 1000);
        } else if (result == AppParams.ActivityResult.tcpDown) {
          SM.Debug("### RESULT ###", "TCP DOWN");
          updateUIwithTCPStatus(false);
        } else if (result == AppParams.ActivityResult.exit) {
          SM.Debug("### RESULT ###", "EXIT");
          whenBackPressed();
        }
      }
    }
    // Runs for every returned result, including non-OK ones, so shared lists and current items
    // never carry over to the next session.
    resetAppLists();
  }

  /**
   * Empties the shared lists and map and replaces each current item with a new empty instance,
   * which is what later screens start from.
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
   * Stops the handler and parser, cancels the timer and unbinds, ignoring the
   * IllegalArgumentException thrown when no binding exists, then finishes and ends the whole
   * process.
   */
  private void whenBackPressed() {
    if (tcp != null) {
      tcp.Stop();
      if (tcpParser != null) {
        tcpParser.Stop();
      }
    }
    cancelTimerLogin();
    try {
      getApplicationContext().unbindService(serviceConnection);
    } catch (IllegalArgumentException e) {
      //not connected
    }
    activity.finish();
    android.os.Process.killProcess(android.os.Process.myPid());
    System.exit(0);
  }

  @Override
  public void onPause() {
    super.onPause();
    SM.Debug("##### onPAUSE #####");
  }

  @Override
  public void onResume() {
    super.onResume();
    SM.Debug("##### onRESUME #####");
  }

  /**
   * The user id goes into the Intent as a long together with the typed credentials, and is also
   * copied into AppParams for other screens.
   */
  private void startTabActivity(long userID) {
    Intent intent;
    intent = new Intent(context, TabLayoutActivity.class);
    intent.putExtra("userID", userID);
    intent.putExtra("username", etUsername.getText().toString());
    intent.putExtra("password", etPassword.getText().toString());

    AppParams.USERNAME = etUsername.getText().toString();
    AppParams.PASSWORD = etPassword.getText().toString();
    AppParams.USERID = userID;

    if (!AppParams.DEMO) {
      // The login listener is removed so this screen no longer reacts to parser events while the
      // tab activity is in front.
      if (tcpParser != null) {
        if (itcpListener != null) {
          tcpParser.removeTCPListener(itcpListener);
        }
      }
    }
    startActivityForResult(intent, 0);
  }

  /**
   * true hides the offline banner and enables input; false shows the banner and disables input.
   */
  private void updateUIwithTCPStatus(boolean isServerOK) {
    SM.Debug("UPDATE UI :" + isServerOK);
    if (isServerOK) {
      layoutTCP.setVisibility(View.INVISIBLE);
    } else {
      layoutTCP.setVisibility(View.VISIBLE);
      //OFF
    }
    enableUI(isServerOK);
  }

  private void cancelLoadingDialog() {
    if (loadingDialog != null) {
      loadingDialog.cancel();
    }
  }

  /**
   * Clearing the field after cancelling lets later calls do nothing instead of cancelling an
   * already cancelled Timer.
   */
  private void cancelTimerLogin() {
    if (timerLogin != null) {
      timerLogin.cancel();
      timerLogin = null;
    }
  }

  /**
   * The port is parsed only for the log line and shows as 0 when it is not a number.
   * AsyncTask.execute runs tasks one at a time in order, so the handler is fetched before the
   * parser listener is registered.
   */
  private void tcpInit() {
    int port = 0;
    try {
      port = Integer.parseInt(AppParams.PORT);
    } catch (Exception e) {
      SM.Debug("PORT is not an integer");
    }
    SM.Debug("new TCP on IP: " + AppParams.IP + " | PORT: " + port);
    new connectTask().execute("tcp");
    new connectParserTask().execute("");
  }

  /**
   * "tcp" copies the handler from the bound service. "login" sends the user-list request and arms
   * a 10 s timeout that closes the loading dialog and shows an error unless onLoginReceived or a
   * connection callback cancels it first. It always returns null.
   */
  public class connectTask extends AsyncTask<String, Void, TCPhandler> {
    @Override
    protected TCPhandler doInBackground(String... strings) {
      if (strings[0].equals("tcp")) {
        if (myService != null) {
          tcp = myService.getTCPConnection();
        }
      } else if (strings[0].equals("login")) {
        getUsers();
        // This replaces the timer held in timerLogin, including the polling timer created in
        // onCreate, so cancelTimerLogin afterwards cancels only this timeout.
        timerLogin = new Timer();
        timerLogin.schedule(new TimerTask() {
          @Override
          public void run() {
            uiHandler.post(() -> {
              loadingDialog.cancel();
              showErrorDialog("Login Error", "Could not receive response for login. Check connectivity and try again");
            });
          }
        }, 10000);
      }
      return null;
    }
  }

  /**
   * Gets the parser from the service, clears every listener on it and registers the one below;
   * only the login, connection up/down and connection reply callbacks do any work.
   */
  public class connectParserTask extends AsyncTask<String, Void, TCPhandler> {
    @Override
    protected TCPhandler doInBackground(String... strings) {
      if (myService != null) {
        tcpParser = myService.getTCPmsgParser();
      }
      if (tcpParser != null) {
        tcpParser.clearITCPListeners();
        tcpParser.addTCPListener(itcpListener = new ITCPListener() {
          @Override
          public void onRadioMsgReceived(TCPEvent evt) {

          }

          @Override
          public void onSMSReceived(TCPEvent evt) {

          }

          @Override
          public void onNewSMSReceived(TCPEvent evt) {

          }

          @Override
          public void onLastSMSsReceived(TCPEvent evt) {

          }

          @Override
          public void onSMSAckReceived(TCPEvent evt) {

          }

          @Override
          public void onGPSReceived(TCPEvent evt) {

          }

          @Override
          public void onLastPositionsReceived(TCPEvent evt) {

          }

          @Override
          public void onHistoryPositionsReceived(TCPEvent evt) {

          }

          @Override
          public void onHistoryPositionsCountReceived(TCPEvent evt) {

          }

          @Override
          public void onVehiclesReceived(TCPEvent evt) {

          }

          @Override
          public void onLoginReceived(TCPEvent evt) {
            SM.Debug("LoginReceived", "LoginReceived");
            TCPmsg msg = evt.msg();
            LoginMSG loginMsg = new LoginMSG(msg);
            SM.Debug("userList:" + loginMsg.userList.size());
            for (User u : loginMsg.userList) {
              SM.Debug("$$$$$$ user:" + u.login + " id:" + u.id);
            }
            AppParams.allUsers = loginMsg.userList;
            // The loop compares the typed username exactly, with case, and then the password; if
            // several users match, the last match's id wins.
            int ok = 0;
            //login and pass check
            for (User u : AppParams.allUsers) {
              if (u.login.equals(etUsername.getText().toString())) {
                if (etPassword.getText().toString().equals(u.password)) {
                  ok = 1;
                  userID = u.id;
                  SM.Debug("Loged userID (LoginActivity):" + userID);
                }
              }
            }
            // Runs on the main thread and stops the timeout, so the user sees only the
            // invalid-user dialog and not also the timeout error.
            if (ok == 0) {
              SM.Debug("Invalid username or password");
              uiHandler.post(() -> {
                cancelLoadingDialog();
                cancelTimerLogin();
                showErrorDialog("Login Error", getString(R.string.invalidUser));
              });
              return;
            } else {
              // On success the listener is removed before the tabs open, so a later login reply is
              // not handled here twice.
              uiHandler.post(() -> {
                cancelTimerLogin();
                tcpParser.removeTCPListener(itcpListener);
                AppParams.USERNAME = etUsername.getText().toString();
                AppParams.USERID = userID;
                startTabActivity(userID);
              });
            }
          }

          @Override
          public void onTextMessagesListReceived(TCPEvent evt) {

          }

          @Override
          public void onContactsListReceived(TCPEvent evt) {

          }

          @Override
          public void onPollReceived(TCPEvent evt) {

          }

          @Override
          public void onTCPConnectionUp(boolean success) {
            SM.Debug("TCP connection with:" + (tcp != null ? tcp.serverHostname : AppParams.RADIOIP) + " is UP!!!");
            //update status if not connecting
            if (Boolean.TRUE.equals(!prevTCPState) || layoutTCP.getVisibility() == View.VISIBLE) {
              uiHandler.post(() -> updateUIwithTCPStatus(true));
            }
            if (tcp != null) {
              prevTCPState = tcp.isConnectionUP;
            }
            // Cancels whatever is in timerLogin, which may be the polling timer or a pending login
            // timeout.
            cancelTimerLogin();
          }

          @Override
          public void onTCPConnectionDown(boolean success) {
            SM.Debug("TCP connection with:" + (tcp != null ? tcp.serverHostname : AppParams.RADIOIP) + ":" + (tcp != null ? tcp.getPort() : 0) + " is DOWN!!!");
            //update status if not connecting
            if (tcp != null && prevTCPState.equals(tcp.isConnectionUP)) {
              uiHandler.post(() -> {
                updateUIwithTCPStatus(false);
                if (loadingDialog.isShowing()) {
                  cancelLoadingDialog();
                  cancelTimerLogin();
                }
              });
            }
            if (tcp != null) {
              prevTCPState = tcp.isConnectionUP;
            }
            cancelTimerLogin();
          }

          @Override
          public void onTCPConnectionStatusReceived(boolean successTCP, boolean successRADIO) {

          }

          @Override
          public void onConnectionReplyReceived(TCPEvent evt) {
            SM.Debug("Connection Ack Received", "##### Connection Ack Received #####");
          }

          @Override
          public void onPONGReceived() {

          }

          @Override
          public void alarmLiveRecv(TCPEvent evt) {

          }

          @Override
          public void onAlarmsReceived(TCPEvent evt) {

          }

          @Override
          public void onAlarmAckReceived(TCPEvent evt) {

          }

          @Override
          public void onRecordingsListReceived(TCPEvent evt) {

          }

          @Override
          public void onRecordingPlayReceived(TCPEvent evt) {

          }
        });
      }
      return null;
    }
  }

  /**
   * Returns false without sending when there is no handler or it is down; otherwise it returns the
   * result of the write. connectTask ignores the value and relies on its 10 s timeout instead.
   */
  public boolean getUsers() {
    if (tcp == null) {
      return false;
    } else {
      if (Boolean.FALSE.equals(tcp.isConnectionUP)) {
        return false;
      } else {
        boolean result = tcp.Write("0.0", "#20#");
        if (result) {
          SM.Debug("Message sent to app server");
        } else {
          SM.Debug("Could not send message!!");
        }
        return result;
      }
    }
  }

  /**
   * Every key has a fallback used when it is missing; if a read throws, the fields read before it
   * keep their new values and the rest keep their old ones.
   */
  public void loadSettings() {
    try {
      AppParams.prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
      AppParams.LANGUAGE = AppParams.prefs.getString(LANGUAGE, DATABASE_LANGUAGE);
      AppParams.USERNAME = AppParams.prefs.getString(USERNAME, "n/a");
      AppParams.PASSWORD = AppParams.prefs.getString(PASSWORD, "n/a");
      AppParams.IP = AppParams.prefs.getString("ip", "192.168.2.100");
      AppParams.RADIOID = AppParams.prefs.getInt("radioId", 100);
      AppParams.RADIOIP = AppParams.prefs.getString("radioIp", "192.168.10.40");
      AppParams.PORT = AppParams.prefs.getString("port", "13589");
      AppParams.DEFAULT = AppParams.prefs.getString(DEFAULT, "0#0");
      AppParams.SOURCE = AppParams.prefs.getString("source", "TCP");
      SM.Debug("LOAD SETTINGS ###  UserName: " + AppParams.USERNAME + " |IP: "
          + AppParams.IP + " |PORT: " + AppParams.PORT + "  | LANGUAGE: " + AppParams.LANGUAGE);
    } catch (Exception e) {
      SM.Exception("Exception", "loadSettings exception");
      return;
    }
  }

  public void saveSettings(boolean saveDefault) {
    editor = AppParams.prefs.edit();
    // The language is always saved, under both the plain key and the "tmp" key, whatever the
    // checkbox says.
    editor.putString(LANGUAGE, AppParams.LANGUAGETMP);
    editor.putString(LANGUAGE + "tmp", AppParams.LANGUAGETMP);
    // When the checkbox is ticked, empty fields are stored as "n/a" and DEFAULT becomes "IP#PORT";
    // when it is not, the credentials are reset to "n/a" and DEFAULT to "0#0".
    if (saveDefault) {
      if (etUsername.getText().toString().length() > 0) {
        editor.putString(USERNAME, etUsername.getText().toString());
      } else {
        editor.putString(USERNAME, "n/a");
      }
      if (etPassword.getText().toString().length() > 0) {
        editor.putString(PASSWORD, etPassword.getText().toString());
      } else {
        editor.putString(PASSWORD, "n/a");
      }
      editor.putString(DEFAULT, AppParams.IP + "#" + AppParams.PORT);
    } else {
      editor.putString(USERNAME, "n/a");
      editor.putString(PASSWORD, "n/a");
      editor.putString(DEFAULT, "0#0");
    }

    // AppParams takes the typed credentials whether or not they were stored.
    AppParams.USERNAME = etUsername.getText().toString();
    AppParams.PASSWORD = etPassword.getText().toString();
    SM.Debug("SAVE SETTINGS ###  UserName: " + AppParams.USERNAME + " |IP: "
        + AppParams.IP + " |PORT: " + AppParams.PORT);

    // commit writes synchronously on the UI thread, so the values are on disk before the login
    // request starts.
    editor.commit();
  }

  /**
   * The dialog closes with back but not with a touch outside it, and its cancel button is hidden,
   * so back or code are the only ways to close it.
   */
  public void createLoadingDialog(String msg) {
    loadingDialog = new Dialog(context);
    loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    loadingDialog.setContentView(R.layout.dialogloading);
    // set the custom loadingDialog components - text, image and button
    loadingDialog.setCancelable(true);
    loadingDialog.setCanceledOnTouchOutside(false);
    Button buttonCancel = loadingDialog.findViewById(R.id.buttonCancel);
    buttonCancel.setVisibility(View.GONE);
    TextView textView1 = loadingDialog.findViewById(R.id.textView1);
    textView1.setText(msg);
  }

  /**
   * Shows fixed connection-error title and user/password error text from resources, with the error
   * image; the second text line is hidden.
   */
  public void showInfoDialog(String info) {
    final Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_login);
    TextView title = dialog.findViewById(R.id.textTitle);
    TextView textView = dialog.findViewById(R.id.text);
    TextView textView2 = dialog.findViewById(R.id.text2);
    ImageView img = dialog.findViewById(R.id.image);
    title.setText(getString(R.string.connectionError));
    img.setImageResource(R.drawable.error);
    textView.setText(getString(R.string.userPassError));
    textView2.setVisibility(View.GONE);

    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    try {
      dialog.show();
    } catch (Exception e) {
      // Any exception from show is swallowed, so a failed dialog does not stop the caller.
      e.toString();
    }
  }

  /**
   * Uses the same layout as showInfoDialog but with caller-supplied title and message; show is not
   * guarded here.
   */
  public void showErrorDialog(String title, String error) {
    final Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_login);
    // set the custom loadingDialog components - text, image and button
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    TextView dialogtitle = dialog.findViewById(R.id.textTitle);
    TextView textView = dialog.findViewById(R.id.text);
    TextView textView2 = dialog.findViewById(R.id.text2);
    textView2.setVisibility(View.GONE);
    ImageView img = dialog.findViewById(R.id.image);
    img.setImageResource(R.drawable.error);
    dialogtitle.setText(title);
    textView.setText(error);

    dialog.show();
  }

  /**
   * A selected item sets the flag image and both language fields, puts the typed credentials,
   * checkbox state and code in a Bundle, then calls onCreate with it so the screen is rebuilt in
   * the new locale.
   */
  private final View.OnClickListener LanguageListener = new View.OnClickListener() {
    public void onClick(View v) {

      ListAdapter languageSpinnerAdapter = new LanguageSpinnerAdapter(context, android.R.layout.simple_spinner_item, languages, getLayoutInflater());
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(getString(R.string.selLanguage));

      builder.setAdapter(languageSpinnerAdapter, (dialogInterface, item) -> {
        Bundle savedInstanceState = new Bundle();
        savedInstanceState.putString(USERNAME, SDMobileActivity.this.etUsername.getText().toString());
        savedInstanceState.putString(PASSWORD, SDMobileActivity.this.etPassword.getText().toString());
        savedInstanceState.putBoolean("checked", checkBoxSaveDefault.isChecked());
        switch (item) {
          case 0:
            SDMobileActivity.this.imageLanguage.setImageResource(R.drawable.en);
            savedInstanceState.putString(LANGUAGE, "en");
            AppParams.LANGUAGETMP = "en";
            AppParams.LANGUAGE = "en";
            break;
          case 1:
            SDMobileActivity.this.imageLanguage.setImageResource(R.drawable.de);
            savedInstanceState.putString(LANGUAGE, "de");
            AppParams.LANGUAGETMP = "de";
            AppParams.LANGUAGE = "de";
            break;
          case 2:
            SDMobileActivity.this.imageLanguage.setImageResource(R.drawable.tr);
            savedInstanceState.putString(LANGUAGE, "tr");
            AppParams.LANGUAGETMP = "tr";
            AppParams.LANGUAGE = "tr";
            break;
          case 3:
            SDMobileActivity.this.imageLanguage.setImageResource(R.drawable.ro);
            savedInstanceState.putString(LANGUAGE, "ro");
            AppParams.LANGUAGETMP = "ro";
            AppParams.LANGUAGE = "ro";
            break;
          case 4:
            SDMobileActivity.this.imageLanguage.setImageResource(R.drawable.ru);
            savedInstanceState.putString(LANGUAGE, "ru");
            AppParams.LANGUAGETMP = "ru";
            AppParams.LANGUAGE = "ru";
            break;
          case 5:
            SDMobileActivity.this.imageLanguage.setImageResource(R.drawable.es);
            savedInstanceState.putString(LANGUAGE, "es");
            AppParams.LANGUAGETMP = "es";
            AppParams.LANGUAGE = "es";
            break;
          default:
            throw new IllegalStateException("Unexpected value: " + item);
        }
        // on language select restart activity:
        SDMobileActivity.this.onCreate(savedInstanceState);
      });
      AlertDialog alert = builder.create();
      alert.show();
    }
  };

  // OPEN TCP with specified IP
  private void saveIPandRestartTCP(String ip, String port) {
    // A value shorter than two characters, for example "" or "1", keeps the previous IP while the
    // port is still replaced.
    if (ip.length() > 1) {
      AppParams.IP = ip;
    }
    editor = AppParams.prefs.edit();
    editor.putString("ip", AppParams.IP);

    //PORT
    AppParams.PORT = port;
    // An empty port is stored as "n/a", which also stops onStart from starting a connection.
    if (AppParams.PORT.length() < 1) {
      AppParams.PORT = "n/a";
    }
    editor.putString("port", AppParams.PORT);

    editor.commit();
    SM.Exception("TCP CHANGED WITH IP AND PORT " + ip + "  | " + port);
    // The old handler is stopped and cleared first; then on the main thread the service rebuilds
    // its connection and initTCPRUN gets the new handler and registers the listener again. Nothing
    // is rebuilt while the service is unbound.
    if (!AppParams.DEMO) {
      if (tcp != null) {
        tcp.Stop();
        if (tcpParser != null) {
          tcpParser.clearMsgList();
        }
        tcp = null;
      }
      uiHandler.post(() -> {
        if (myService != null) {
          myService.stopTCPConnection();
          myService.recreateTCPConnection();
          uiHandler.post(initTCPRUN);
        }
        SM.Debug("RECREATE TCP", "IP: " + AppParams.IP + "  |   Port: " + AppParams.PORT);
      });
    }
  }
}
