/*
 * Shows the user's vehicles in a grid and their last known positions as markers on a Google map,
 * lets the user pick which vehicles are drawn, and sends enable, disable and poll commands for one
 * unit. The parent tab delivers results through vehiclesReceived, pollReceived,
 * vehicleStatusReceived and refreshMap, and each of these posts its UI work to a main-looper
 * Handler. Three lists (liveVehicle, displayedVehicles, disabledVehicles) share one index per
 * vehicle, and displayVehicle rebuilds every marker from displayedVehicles and the parent's
 * super-vehicle hash. A broadcast with action "250" carries "imei#status" and updates one
 * vehicle's disabled flag. Map work does nothing until onMapReady has stored googleMap.
 */
package com.quabevel.safedispatch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quabevel.activities.AbstractLiveActivity;
import com.quabevel.activities.AbstractSDParentActivity;
import com.quabevel.adapters.VehiclesGridViewAdapter;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.SM;
import com.quabevel.lib.SuperVehicle;
import com.quabevel.lib.Vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class LiveActivity extends AbstractLiveActivity implements OnMapReadyCallback {
	/**
	 * Both values lie outside the valid ranges (±90 latitude, ±180 longitude) and are passed where
	 * no polled position applies; displayVehicle does not read its coordinates.
	 */
	private static final double LAT_OUTLIMIT = 91.0;
	private static final double LNG_OUTLIMIT = 181.0;
	/**
	 * Menu item ids for IconContextMenu; optionForUnit also receives them as the command code it
	 * sends.
	 */
	private static final int MENU_ENABLE = 150;
	private static final int MENU_DISABLE = 151;
	private static final int MENU_POLL = 154;
	private static final int MENU_REMOTE = 161;

	private IconContextMenu iconContextMenu = null;
	/**
	 * Bound to the main looper, so every Runnable posted here runs on the UI thread whatever
	 * thread posts it.
	 */
	private final Handler myHandler = new Handler(Looper.getMainLooper());
	/**
	 * Guards onStart so the loading dialog and its timeout start only once per instance.
	 */
	private boolean isFirstRun = true;
	private boolean isFirstMap = true;
	/**
	 * Set by vehiclesReceived and read by the timeout thread in onStart to decide whether the
	 * "Could not get Vehicles" toast is shown.
	 */
	private boolean isAck = false;
	private Dialog loadingDialog;
	private boolean showVehicle = true;
	private Thread threadUI;

	/**
	 * These three lists are index-aligned: entry i of each describes the same vehicle, and
	 * vehiclesReceived rebuilds all three together.
	 */
	private ArrayList<Vehicle> liveVehicle = new ArrayList<>();
	private ArrayList<Boolean> displayedVehicles = new ArrayList<>();
	private ArrayList<Boolean> disabledVehicles = new ArrayList<>();

	@SuppressLint("UseSparseArrays")
	private final HashMap<Integer, ArrayList<SuperVehicle>> tableHashOverlay = new HashMap<>();
	private Context context;
	private Activity activity;
	private Resources res;
	private ImageButton imageViewCheckAll;
	private Button displayButton;

	/**
	 * Written by pollReceived and read later by updatePollResults, so a second poll arriving
	 * before the posted Runnable runs overwrites the first.
	 */
	private double latPoll = 0, lngPoll = 0;
	private int position;
	private int vehStatus;
	/**
	 * Markers added by displayVehicle; scanned at the next redraw to find which marker had its
	 * info window open.
	 */
	private ArrayList<Marker> markers = new ArrayList<>();

	private GoogleMap googleMap;

	private VehiclesGridViewAdapter adapter;
	private GridView gridVehicle;

	final Runnable cancelLoadingDialogRUN = this::cancelLoadingDialog;

	final Runnable updateResultsRUN = this::updateResultsUI;

	final Runnable updateMapResults = () -> displayVehicle(false, LAT_OUTLIMIT, LNG_OUTLIMIT);

	/**
	 * A position of -1 means the polled unit has no grid cell, so only the redraw happens.
	 */
	final Runnable updatePollResults = () -> {
		if(position != -1) {
			SM.Debug("updatePosition :" + position +" last value:" + displayedVehicles.get(position));
			displayedVehicles.set(position, true);
			adapter.changeDisplayed(position, true);
		}
		displayVehicle(true, latPoll, lngPoll);
	};

	/**
	 * Index into liveVehicle of the vehicle the context menu or a status reply acts on, set by a
	 * long click, vehicleStatusReceived, updatePosition or the broadcast receiver.
	 */
	private int contextMenuPosition;

	final Runnable updateOptionsRUN = this::updateOptionsUI;

	/*
    RECEIVE AT 0x0FA RESPONSE COMING BACK FROM SC UNIT TO INDICATE IF SC UNIT WAS DISABLE OR ENABLE SUCCESFULLY
     */
	public final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Must match the action registered in registerBroadcastIntents. The extra has the form
			// "imei#status", and a status of 0 reports a disabled unit. A missing extra or a
			// non-numeric field throws inside the try and is only logged.
			if (action.equals("250")) {

				try {
					//intent has imei char # status
					StringBuilder statusDisabledEnableCadena;
					statusDisabledEnableCadena = new StringBuilder();
					String[] extra = intent.getStringExtra("unitStatus").split("#");
					SM.Debug("extra has " + extra.length + " objects");
					if (Integer.parseInt(extra[1]) == 0)
						statusDisabledEnableCadena.append("Unit was DISABLED");
					else
						statusDisabledEnableCadena.append("Unit was ENABLED");
					Toast.makeText(context, statusDisabledEnableCadena, Toast.LENGTH_LONG).show();

					// The index lookup and the list change run later on the main looper, outside
					// this try block; status 1 stores false (enabled) and any other value stores
					// true.
					myHandler.post(() -> {
						vehStatus = Integer.parseInt(extra[1]);
						contextMenuPosition = getPositionFromImei(Long.parseLong(extra[0]));
						// A unit missing from this list (-1) has no flag to change.
						if (contextMenuPosition < 0) return;

						// The flag is replaced in place (remove, then add at the same index) so
						// the list keeps its size and stays aligned with liveVehicle.
						disabledVehicles.remove(contextMenuPosition);
						disabledVehicles.add(contextMenuPosition, vehStatus != 1);

						adapter.changeDisabled(contextMenuPosition, disabledVehicles.get(contextMenuPosition));
					});
				} catch (Exception e) {
					SM.Exception("Exception in live BroadCastReceived" + e.toString());
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity runs inside a tab host whose parent activity gives access to the shared
		// vehicles and the network calls.
		setSavedInstanceState(savedInstanceState);

		setParentTab((AbstractSDParentActivity) this.getParent());
		// Lets the parent tab call back into this activity; if the parent is not a
		// TabLayoutActivity the cast fails and the error is ignored.
		try {
			//Give reference to me for callback
			((TabLayoutActivity) getParentTab()).liveActivity = this;
		} catch (Exception ex){
		}

		context = this;
		activity = this;
		res = getResources();

		//Change locale
		Locale locale = new Locale(AppParams.LANGUAGETMP);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		if (isFirstMap) {
			setContentView(R.layout.tablive);
			isFirstMap = false;
		}

		// googleMap stays null until onMapReady, so the map buttons below return early and
		// displayVehicle draws nothing before then.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		if (mapFragment != null) {
			mapFragment.getMapAsync(this);
		}

		createIconContextMenu();

		final ImageView changeMapButtonType = findViewById(R.id.changeMapType);
		// Toggles between satellite and normal map; the icon shows the type the next tap will
		// switch to.
		changeMapButtonType.setOnClickListener(v -> {
			if (googleMap == null) return;
			if (googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
				changeMapButtonType.setImageResource(R.drawable.satellite);
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			} else {
				changeMapButtonType.setImageResource(R.drawable.map);
				googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
		});

		final ImageView changeTraffic = findViewById(R.id.changeTraffic);
		// Toggles the traffic layer; here the icon shows the current traffic state.
		changeTraffic.setOnClickListener(v -> {
			if (googleMap == null) return;
			if (googleMap.isTrafficEnabled()) {
				changeTraffic.setImageResource(R.drawable.traffic_off);
				googleMap.setTrafficEnabled(false);
			} else {
				changeTraffic.setImageResource(R.drawable.traffic);
				googleMap.setTrafficEnabled(true);
			}
		});

		final TextView title = findViewById(R.id.textView1);
		Typeface font = Typeface.createFromAsset(getAssets(), "Sketch_Block.ttf");
		title.setTypeface(font);
		title.setTextSize(24);

		gridVehicle = findViewById(R.id.gridVehicle);
		// In demo mode the disabled flags come from the parent's vehicles at once: status false
		// gives disabled true.
		if(AppParams.DEMO) {
			disabledVehicles = new ArrayList<>();
			for (Vehicle v : getParentTab().getAllVehicle()) {
				disabledVehicles.add(!v.status);
			}
		}

		// This first adapter uses the parent's vehicle list; vehiclesReceived replaces it once
		// this activity's own list arrives.
		adapter = new VehiclesGridViewAdapter(activity, context, getParentTab().getAllVehicle(), disabledVehicles);
		adapter.notifyDataSetChanged();
		gridVehicle.setAdapter(adapter);
		gridVehicle.setOnItemClickListener((parent, v, clickedPosition, id) -> {
			// The worker thread only posts itemClick back to the main handler, so the toggle
			// itself runs on the UI thread.
			threadUI = new Thread(() -> {
				myHandler.post(() -> itemClick(clickedPosition, v));
				threadUI.interrupt();
			});
			threadUI.start();
		});

		gridVehicle.setOnItemLongClickListener((parent, v, newPosition, id) -> {
			// Returning true consumes the long click, so it does not also count as a normal item
			// click.
			contextMenuPosition = newPosition;
			iconContextMenu.createMenu(getString(R.string.options)).show();
			return true;
		});

		final LinearLayout slideLayout = findViewById(R.id.slidelayout);
		final ImageView slideLayoutImage = findViewById(R.id.slideLayoutImage);
		final LinearLayout layoutBig = findViewById(R.id.layoutBig);

		slideLayout.setOnClickListener(v -> {
			if (showVehicle) {
				layoutBig.setVisibility(View.GONE);
				slideLayoutImage.setImageResource(R.drawable.arrow_right);
				showVehicle = false;
			} else {
				layoutBig.setVisibility(View.VISIBLE);
				slideLayoutImage.setImageResource(R.drawable.arrow_left);
				showVehicle = true;
			}
		});

		imageViewCheckAll = findViewById(R.id.imageCheckAll);
		imageViewCheckAll.setSelected(false);

		// The button's selected state records whether all vehicles are shown. Every SuperVehicle
		// is marked needUpdate, all display flags are set to true or false, and the map is
		// redrawn. Only the first visible grid cell's check image is set here; the adapter
		// receives the new state through changeDisplayAll.
		imageViewCheckAll.setOnClickListener(v -> {
			for (int i = 0; i < displayedVehicles.size(); i++) {
				displayedVehicles.set(i, true);
			}

			adapter.changeDisplayAll(!imageViewCheckAll.isSelected());
			VehiclesGridViewAdapter.ViewHolder holderImg;
			holderImg = (VehiclesGridViewAdapter.ViewHolder) gridVehicle.getChildAt(0).getTag();
			if (!imageViewCheckAll.isSelected()) {
				holderImg.imgViewChecked.setImageResource(R.drawable.checked);
			} else {
				holderImg.imgViewChecked.setImageResource(R.drawable.unchecked);
			}

			for (Object key : getParentTab().getSuperVehHash().keySet()) {
				SuperVehicle superVehicle = getParentTab().getSuperVehHash().get(key);
				Objects.requireNonNull(superVehicle).needUpdate = true;
			}
			if (!imageViewCheckAll.isSelected()) {
				imageViewCheckAll.setSelected(true);
				imageViewCheckAll.setBackgroundResource(R.drawable.check_all);
				displayButton.setText(getString(R.string.hideAll));
				for (int i = 0; i < displayedVehicles.size(); i++) {
					displayedVehicles.set(i, true);
				}

			} else {
				imageViewCheckAll.setSelected(false);
				imageViewCheckAll.setBackgroundResource(R.drawable.uncheck_all);
				displayButton.setText(getString(R.string.displayAll));

				for (int i = 0; i < displayedVehicles.size(); i++) {
					displayedVehicles.set(i, false);
				}
			}
			displayVehicle(true, LAT_OUTLIMIT, LNG_OUTLIMIT);
		});


		displayButton = findViewById(R.id.buttonDisplay);
		displayButton.setText(getString(R.string.displayAll));
		// The button's label holds the mode: while it reads displayAll, a tap shows all vehicles
		// and relabels it hideAll; otherwise it hides all and relabels it displayAll. Every
		// SuperVehicle is marked needUpdate first.
		displayButton.setOnClickListener(v -> {
			for (int i = 0; i < displayedVehicles.size(); i++) {
				// Cambiamos el estado de la visualizaciÃ³n para esa MV...
				displayedVehicles.set(i, true);
			}
			for (Object key : getParentTab().getSuperVehHash().keySet()) {
				SuperVehicle superVehicle = getParentTab().getSuperVehHash().get(key);
				Objects.requireNonNull(superVehicle).needUpdate = true;
			}
			// Si estamos en modo Display, hay que pasar el botown a modo Hide...
			if (displayButton.getText().toString().equals(getString(R.string.displayAll))) {
				displayButton.setText(getString(R.string.hideAll));
				for (int i = 0; i < displayedVehicles.size(); i++) {
					// Cambiamos el estado de la visualizacion para esa MV...
					displayedVehicles.set(i, true);
				}
			}
			// Estamos en modo Hide, hay que pasar el boton a modo Display...
			else {
				displayButton.setText(getString(R.string.displayAll));
				for (int i = 0; i < displayedVehicles.size(); i++) {
					// Cambiamos el estado de la visualizacion para esa MV...
					displayedVehicles.set(i, false);
				}
			}
			displayVehicle(true, LAT_OUTLIMIT, LNG_OUTLIMIT);
		});
		// Before onMapReady this call draws nothing.
		displayVehicle(true, LAT_OUTLIMIT, LNG_OUTLIMIT);

		// Paired with unregisterReceiver in onDestroy.
		registerBroadcastIntents();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		// The info window adapter reads the parent's super-vehicle hash for the contents of each
		// bubble.
		GoogleMapsInfoBubble infoBubble = new GoogleMapsInfoBubble(getLayoutInflater(), this, getParentTab().getSuperVehHash());

		this.googleMap.setInfoWindowAdapter(infoBubble);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open loading dialog; otherwise it asks whether to log out, exit or
		// cancel, and the parent tab handles the first two choices.
		if (loadingDialog.isShowing()) {
			cancelLoadingDialog();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.exit)).setCancelable(false)
					.setNeutralButton(getString(R.string.logout), (dialog, id) ->
							getParentTab().whenBackPressed(AppParams.ActivityResult.logout))
					.setPositiveButton(getString(R.string.ext), (dialog, id) ->
							getParentTab().whenBackPressed(AppParams.ActivityResult.exit))
					.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// On the first start the activity registers with the parent so that vehiclesReceived can
		// be called, then a thread waits 3 seconds. If isAck is still false by then, the dialog is
		// cancelled on the main thread and the failure toast is shown.
		if (isFirstRun) {
			showLoadingDialog("Getting vehicles from database...");
			getParentTab().setLiveActivity((AbstractLiveActivity) activity);
			isAck = false;
			new Thread(() -> {
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
					SM.Exception(e.toString());
					Thread.currentThread().interrupt();
				}
				if (!isAck) {
					myHandler.post(cancelLoadingDialogRUN);
				}
			}).start();
			SM.Debug("GetVehs");

			isFirstRun = false;
		}
	}

	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		SM.Debug("onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		SM.Debug("onResume");
		// Redraws the markers each time the activity returns to the foreground.
		displayVehicle(true, LAT_OUTLIMIT, LNG_OUTLIMIT);
	}

	/**
	 * Used both by the timeout in onStart and by onBackPressed. Errors from cancelling are only
	 * logged, and the toast appears only while no vehicle list has arrived.
	 */
	private void cancelLoadingDialog() {
		try {
			loadingDialog.cancel();
		} catch (Exception e) {
			SM.Exception(e.toString());
		}
		if (!isAck) {
			Toast.makeText(context, "Could not get Vehicles... ", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds the long-press menu with enable, disable and poll items; each acts on liveVehicle at
	 * contextMenuPosition. The command always goes out through optionForUnit. In demo mode, enable
	 * and disable answer themselves by calling vehicleStatusReceived with status 1 or 0, and poll
	 * asks the parent to make up a position. An id with no case throws IllegalStateException.
	 */
	public void createIconContextMenu() {
		iconContextMenu = new IconContextMenu(this, 1);

		iconContextMenu.addItem(res, R.string.enable, R.drawable.enable, MENU_ENABLE);
		iconContextMenu.addItem(res, R.string.disable, R.drawable.disable, MENU_DISABLE);
		iconContextMenu.addItem(res, R.string.poll, R.drawable.poll, MENU_POLL);

		iconContextMenu.setOnClickListener(menuId -> {
			switch (menuId) {
				case MENU_ENABLE: // enable
					optionForUnit(30, MENU_ENABLE, "" + liveVehicle.get(contextMenuPosition).id);
					if (AppParams.DEMO) {
						vehicleStatusReceived(liveVehicle.get(contextMenuPosition).id, 101, 1);
					}
					SM.Debug("MENU: Enable for " + liveVehicle.get(contextMenuPosition).id);
					break;

				case MENU_DISABLE: // disable
					optionForUnit(30, MENU_DISABLE, "" + liveVehicle.get(contextMenuPosition).id);
					if (AppParams.DEMO) {
						vehicleStatusReceived(liveVehicle.get(contextMenuPosition).id, 101, 0);
					}
					SM.Debug("MENU: Disable for " + liveVehicle.get(contextMenuPosition).id);
					break;

				case MENU_POLL: //P
					optionForUnit(30, MENU_POLL, "" + liveVehicle.get(contextMenuPosition).id);
					if (AppParams.DEMO) {
						getParentTab().setImei("" + liveVehicle.get(contextMenuPosition).sc_id);
						getParentTab().updateDemoPosition();
						getParentTab().updateResultsPollInUi("realpha");
					}
					SM.Debug("MENU: P for " + liveVehicle.get(contextMenuPosition).id);
					break;

				// Remote start
				case MENU_REMOTE:
					optionForUnit(30, MENU_REMOTE, "" + liveVehicle.get(contextMenuPosition).id);
					SM.Debug("MENU: Remote for " + liveVehicle.get(contextMenuPosition).id);
					break;

				default:
					throw new IllegalStateException("Unexpected value: " + menuId);
			}
		});
	}

	/**
	 * Remembers the title of the marker whose info window is open, clears the map, and adds one
	 * marker for each displayed vehicle that has a SuperVehicle in the parent hash. The hash key
	 * is the imei parsed as a Long, so the imei must be a decimal string. Each marker's title is
	 * its imei, so the reopened window follows the same vehicle. The force flag and the
	 * coordinates are not read, and every call redraws the same way.
	 */
	public void displayVehicle(boolean force, double latR, double longR) {
		if (googleMap != null) {
			String title = "";

			for (Marker m : markers) {
				if (m.isInfoWindowShown()) {
					title = m.getTitle();
				}
			}
			googleMap.clear();

			for (int i = 0; i < displayedVehicles.size(); i++) {
				if (displayedVehicles.get(i)) {
					SuperVehicle oldSuperVehicle = getParentTab().getSuperVehHash().get(Long.valueOf(liveVehicle.get(i).imei));

					if ((oldSuperVehicle != null)) {

						LatLng latLng = new LatLng(oldSuperVehicle.lat, oldSuperVehicle.lng);
						MarkerOptions myMarker = new MarkerOptions()
								.position(latLng)
								.title(liveVehicle.get(i).imei);
						myMarker.icon(getProperBitmap(oldSuperVehicle.getLargeIcon(), oldSuperVehicle.name));
						Marker mk = googleMap.addMarker(myMarker);
						if (title.equals(mk.getTitle()))
							mk.showInfoWindow();
						markers.add(mk);
					}
				}
			}
		}
	}

	/**
	 * Builds the marker image from the vehicle icon with its name label underneath.
	 */
	private BitmapDescriptor getProperBitmap(int drawable_id, String name) {
		Bitmap bitmapImage = BitmapFactory.decodeResource(getResources(), drawable_id);
		Bitmap bitmapText = getTextAsDrawable(this, name);
		Bitmap bitmap_ready = overlay(bitmapImage, bitmapText);
		return BitmapDescriptorFactory.fromBitmap(bitmap_ready);
	}

	/**
	 * Stacks bitmap2 under bitmap1 on a canvas as wide as the wider one and as tall as both
	 * together. A 48x48 icon and an 80x20 label give an 80x68 result. Both inputs are recycled, so
	 * callers must not use them afterwards.
	 */
	public static Bitmap overlay(Bitmap bitmap1, Bitmap bitmap2) {
		Bitmap result = Bitmap.createBitmap(Math.max(bitmap1.getWidth(), bitmap2.getWidth()), bitmap1.getHeight() + bitmap2.getHeight(), bitmap1.getConfig());

		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bitmap1, new Matrix(), null);
		canvas.drawBitmap(bitmap2, 0, bitmap1.getHeight(), null);

		bitmap1.recycle();
		bitmap2.recycle();
		return result;
	}

	/**
	 * Sizes the bitmap to the text bounds plus 5 px of height, fills it with the dark card color,
	 * and centers the white text. x and y come from the same bounds; y is the baseline, so with a
	 * 20 px high text the image is 25 px and the baseline lands at (25 + 20) / 2 = 22. An empty
	 * text has zero width, which Bitmap.createBitmap rejects.
	 */
	public Bitmap getTextAsDrawable(Context context, String text) {
		Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTypeface(tf);
		paint.setTextSize(convertToPixels(context, 16));

		Rect textRect = new Rect();
		paint.getTextBounds(text, 0, text.length(), textRect);

		Bitmap image = Bitmap.createBitmap(textRect.width(), textRect.height() + 5, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		paint.setColor(getResources().getColor(R.color.cardview_dark_background));
		canvas.drawRect(0, 0, image.getWidth(), image.getHeight(), paint);

		paint.setColor(Color.rgb(255, 255, 255));// text color

		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		int x = (image.getWidth() - bounds.width()) / 2;
		int y = (image.getHeight() + bounds.height()) / 2;

		canvas.drawText(text, x, y, paint);
		return image;
	}

	public int convertToPixels(Context context, int nDP) {
		// Converts dp to pixels rounded to the nearest pixel: 16 dp at density 2.625 gives 42 +
		// 0.5, truncated to 42.
		final float conversionScale = context.getResources().getDisplayMetrics().density;
		return (int) ((nDP * conversionScale) + 0.5f);
	}


	public void showLoadingDialog(String message) {
		// Each call replaces loadingDialog. The Back key can cancel the dialog, but a touch
		// outside it cannot, and its cancel button is hidden.
		loadingDialog = new Dialog(context);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setContentView(R.layout.dialogloading);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);

		Button buttonCancel = loadingDialog.findViewById(R.id.buttonCancel);
		buttonCancel.setVisibility(View.GONE);

		TextView text = loadingDialog.findViewById(R.id.textView1);
		text.setText(message);

		loadingDialog.show();
	}

	@Override
	public void vehiclesReceived(ArrayList<Vehicle> vList) {
		SM.Debug("vehiclesReceived");
		// Set before anything else so the onStart timeout no longer reports failure.
		isAck = true;
		liveVehicle = vList;
		disabledVehicles = new ArrayList<>();
		displayedVehicles = new ArrayList<>();
		int index = 0;

		SM.Debug("DISPLAY LIVE VEHICLE");
		//llenamos la TABLE de todos los vehiculos del usuario
		for (Vehicle v : vList) {
			SM.Debug(v.toString());
			// liveVehicle is vList itself, so this writes sc_id into v's own id field.
			liveVehicle.get(index).id = v.sc_id;
			index++;
			displayedVehicles.add(false);

			// In demo mode only the units with sc_id 101 and 102 start out drawn; every other
			// vehicle starts hidden.
			if(AppParams.DEMO) {
				if (v.sc_id == 101 || v.sc_id == 102) {
					displayedVehicles.set(displayedVehicles.size() - 1, true);
				}
			}
			disabledVehicles.add(!(v.status));
			//add it now to driver's hash table
			if (tableHashOverlay.get((int) v.driver_id) == null) {
				ArrayList<SuperVehicle> superVehs = new ArrayList<>();
				SuperVehicle s = new SuperVehicle(v.sc_id,v.imei,v.lp,v.name,v.driver_id,v.time_route, v.GPS_reporting_interval, v.is_stolen);
				superVehs.add(s);
				tableHashOverlay.put((int) v.driver_id, superVehs);
			}
			else {
				ArrayList<SuperVehicle> superVehs;
				superVehs = tableHashOverlay.get((int) v.driver_id);
				SuperVehicle s = new SuperVehicle(v.sc_id,v.imei,v.lp,v.name,v.driver_id,v.time_route, v.GPS_reporting_interval, v.is_stolen);
				if (superVehs != null) {
					superVehs.add(s);
				}
			}
		}
		adapter = new VehiclesGridViewAdapter(activity, context, vList, disabledVehicles);
		adapter.notifyDataSetChanged();
		// Attaching the adapter to the grid is posted so that it happens on the UI thread.
		myHandler.post(updateResultsRUN);
		loadingDialog.cancel();

		// Outside demo mode, the last positions are requested once the vehicle list is in place.
		if(!AppParams.DEMO) {
			getLastPos();
		}
	}

	private void updateResultsUI() {
		// Runs on the main looper. The dialog may already have been cancelled by vehiclesReceived,
		// so errors here are only logged.
		gridVehicle.setAdapter(adapter);
		try {
			loadingDialog.cancel();
		} catch (Exception e) {
			SM.Exception(e.toString());
		}
	}

	@Override
	public void refreshMap() {
		// May be called from any thread; the redraw is posted to the main looper.
		myHandler.post(updateMapResults);
	}

   /* --------------------------------------
  HANDLER CALLBACKS
   --------------------------------------*/

	@Override
	public void pollReceived(int position, double latPoll, double lngPoll) {
		this.latPoll = latPoll;
		this.lngPoll = lngPoll;
		this.position = position;
		myHandler.post(updatePollResults);
	}

	@Override
	public void vehicleStatusReceived(long imei, int opCode, int vehStatus) {
		// Unlike the broadcast path, this leaves disabledVehicles unchanged and only tells the
		// adapter, in updateOptionsUI, that status 1 is enabled and any other value is disabled.
		this.vehStatus = vehStatus;
		SM.Debug("UpdateOptions from APP with-> imei: " + imei + " | opCode: " + opCode + " | status: " + this.vehStatus);
		contextMenuPosition = getPositionFromImei(imei);
		myHandler.post(updateOptionsRUN);
	}


	@Override
	public void emergencyAlarmReceived(int position, double lat, double lng) {
		pollReceived(position, lat, lng);  // THE SAME BEVAHIOUR
	}

	public void updatePosition(int newPosition) {
		contextMenuPosition = newPosition;
	}

	private void updateOptionsUI() {
		SM.Debug("REFRESH" + "DisableEnable" + (Boolean.TRUE.equals(disabledVehicles.get(contextMenuPosition)) ? "true" : "false"));

		adapter.changeDisabled(contextMenuPosition, vehStatus != 1);
	}

	private void itemClick(int position, View v) {

		// Flips the clicked vehicle's display flag and updates its check image. If all flags then
		// match, the check-all button follows them: with [true, false], clicking index 1 gives
		// [true, true] and selects it. Mixed flags leave the button as it is.
		displayedVehicles.set(position, !Boolean.TRUE.equals(displayedVehicles.get(position)));
		adapter.changeDisplayed(position, displayedVehicles.get(position));

		VehiclesGridViewAdapter.ViewHolder holderImg = (VehiclesGridViewAdapter.ViewHolder) v.getTag();
		if (Boolean.TRUE.equals(displayedVehicles.get(position))) {
			holderImg.imgViewChecked.setImageResource(R.drawable.checked);
		} else {
			holderImg.imgViewChecked.setImageResource(R.drawable.unchecked);
		}

		boolean all_same = true;
		for (Boolean b : displayedVehicles) {
			if (!Objects.equals(b, displayedVehicles.get(0))) {
				all_same = false;
				break;
			}
		}

		if (all_same && Boolean.TRUE.equals(displayedVehicles.get(0))) {
			imageViewCheckAll.setSelected(true);
			imageViewCheckAll.setBackgroundResource(R.drawable.check_all);
		} else if (all_same && Boolean.TRUE.equals(!displayedVehicles.get(0))) {
			imageViewCheckAll.setSelected(false);
			imageViewCheckAll.setBackgroundResource(R.drawable.uncheck_all);
		}
		displayVehicle(true, LAT_OUTLIMIT, LNG_OUTLIMIT);
	}

	/*
	Sending message (NETWORK STUFF)
	*/
	private void getLastPos(){
		// Sends command "4" with the user id through the parent's network call; the replies come
		// back through the parent's callbacks.
		String[] myStringArray = new String[]{"4", "" + AppParams.USERID};
		getParentTab().executeNetworkStuff(myStringArray);
	}

	public void optionForUnit(int option, int position, String imei) {
		// The position argument is a menu id. Disable is sent with the MENU_ENABLE code and status
		// "0", so enable and disable share one code and differ only by status; disabling gives
		// {"8", "30", "150", imei, "0"}. The callers pass the vehicle's id (its sc_id) as imei.
		String status = position == MENU_DISABLE ? "0" : "1";
		if(position == MENU_DISABLE){
			position = MENU_ENABLE;
		}
		String[] myStringArray = new String[]{
				"8", "" + option, "" + position, imei, status
		};
		getParentTab().executeNetworkStuff(myStringArray);
	}

	/*
	 HELPERS
	 */

	private int getPositionFromImei(long imei) {
		// Compares the imei as text against each vehicle; the last match wins, and -1 means no
		// vehicle has that imei.
		int posSC = -1;
		for (int i = 0; i < liveVehicle.size(); i++) {
			if (liveVehicle.get(i).imei.equalsIgnoreCase("" + imei)) {
				posSC = i;
			}
		}
		SM.Debug("Position: " + posSC);
		return posSC;
	}

	public void showOpenedBalloon(boolean show) {
	}

	@Override
	public GoogleMap getMap() {
		// Null until onMapReady has run.
		return googleMap;
	}

	/*
  Registers broadcastMessages.
	*/
	private void registerBroadcastIntents() {

		// Listens for the action that mReceiver checks in onReceive.
		IntentFilter filterDisEnable = new IntentFilter("250");
		this.registerReceiver(mReceiver, filterDisEnable);

	}
}
