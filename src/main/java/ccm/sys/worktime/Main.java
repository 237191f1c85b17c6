/*
 * Runs the attendance screen: three buttons submit a check-in, check-out or sick-leave report.
 * Each button is gated by a state string kept under the key "check" in private preferences, and
 * then by a chain of preconditions: stored credentials, a connected network, both location
 * providers enabled, and automatic time. A report that passes stops the CheckLocation service and
 * runs an AsyncTask that reads the last stored position and UTC date and time from the same
 * preferences, sends them as query parameters with the user name and a transformed password, and
 * hands the reply text to a result handler on the UI thread. On an exact "OK" the handler records
 * the new state, time and coordinates; check-in arms a repeating alarm for LocationNow, check-out
 * cancels it, and every outcome restarts CheckLocation. While the activity is resumed, a receiver
 * for "MY_ACTION" broadcasts updates the location-source label and moves a single map marker.
 */
package ccm.sys.worktime;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.theengine.android.bestlocation.BestLocationListener;
import at.theengine.android.bestlocation.BestLocationProvider;

import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Main extends FragmentActivity {

	/**
	 * Name of the private preferences file used by every read and write in this activity,
	 * including the local lookup inside the sick-leave dialog.
	 */
	private static final String PREFRENCES_NAME = "myprefrences";

	LinearLayout btnIn,btnOut,sick;
	FontAwesomeText imgOn,imgOff;
	FontAwesomeText btnQr,btninfo;
	public static final int REQUEST_QR_SCAN = 0;
	/**
	 * First trigger time for the repeating alarm, fixed at one second after onCreate ran; a
	 * check-in made later passes a time already in the past, so AlarmManager fires the first run
	 * at once.
	 */
	Calendar cal;
	Typeface Font;
	CountDownTimer cdt;
	TextView internet,txtOut,txtSick;
	LocationManager locationManager;
	EditText username;
	EditText password,edtsick;
	/**
	 * Repeat period passed to setRepeating when a check-in succeeds.
	 */
	private static long interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
	/**
	 * Service PendingIntent for LocationNow built in onCreate; the same object arms the alarm in
	 * showSuscess and cancels it in showSuscessOut, which is why it is kept in a field.
	 */
	private PendingIntent pendingIntent;
	AlarmManager alarm;
	/**
	 * Holds the credentials ("user", "pass"), the state flag "check", the last position and UTC
	 * time read by the tasks, and the saved sick-leave text.
	 */
	SharedPreferences settings;
	public static final int DIALOG_UPLOAD_PROGRESS = 0;
	private ProgressDialog mProgressDialog; 
	String workNow;
    /**
     * Stays null if the map lookup in onCreate fails; MyReceiver checks this before touching the
     * map.
     */
    GoogleMap mMap;
    /**
     * The one marker currently on the map; MyReceiver removes it before adding the next, so at
     * most one is shown.
     */
    Marker mMarker;
    String log,lat;
    String alt = "Unknown";
    TextView gps,textView,textView1,content;
    BestLocationProvider mBestLocationProvider;
    BestLocationListener mBestLocationListener;
    /**
     * Created anew in each onResume and unregistered in onPause, so every registration has exactly
     * one matching unregistration.
     */
    MyReceiver myReceiver;
    String dateUTC,timeUTC;
    /**
     * Coordinates copied from preferences by the most recent background task and written back
     * under "latitude" and "longitude" by the result handlers once the server answers OK.
     */
    String longitude,latitude;
    float spe,bea;
    String gpsCheck;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.activity_login);
		
		// Replaces the main-thread StrictMode policy with one that permits every operation, so
		// disk or network access on the UI thread is not reported or penalised.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll()
					.build();
					StrictMode.setThreadPolicy(policy);
		}

		// Any failure while getting the map (missing fragment, cast error, map not available) is
		// swallowed and leaves mMap null; the rest of the screen works without a map.
		try{
				mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mMapView)).getMap();
				mMap.getUiSettings().setZoomControlsEnabled(false);
		} catch(Exception e) {

		}
		
		// Computed once here, so every check-in made from this activity instance uses this same
		// first trigger time.
		cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, 1); 
	
		// Request code 0 and flags 0 make repeated calls resolve to the same PendingIntent, so
		// cancel() in showSuscessOut matches the alarm set in showSuscess.
		Intent intent = new Intent(this, LocationNow.class);
		pendingIntent = PendingIntent.getService(this, 0, intent, 0);
		alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
		
		// One builder is shared by every sick-leave tap; each tap sets a freshly inflated view and
		// new buttons on it before showing it.
		final AlertDialog.Builder popDialog = new AlertDialog.Builder(this);	
		final LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);		

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		
		btnIn = (LinearLayout) findViewById(R.id.btn2);
		btnOut =	(LinearLayout) findViewById(R.id.btn3);
		sick = (LinearLayout) findViewById(R.id.btn4);
		
		TextView txt1 = (TextView) findViewById(R.id.textView1);
		TextView txt2 = (TextView) findViewById(R.id.textView2);
		TextView txt3 = (TextView) findViewById(R.id.textView3);
		TextView txt4 = (TextView) findViewById(R.id.textView4);
		internet =	(TextView) findViewById(R.id.txtStatus);
		imgOn = (FontAwesomeText) findViewById(R.id.gps);
		imgOff = (FontAwesomeText) findViewById(R.id.network);
		FontAwesomeText btnHome	= (FontAwesomeText) findViewById(R.id.btnHome);
		
		Font = Typeface.createFromAsset(this.getAssets(),"RSU_BOLD.ttf");
		
		txt1.setTypeface(Font);
		txt2.setTypeface(Font);
		txt3.setTypeface(Font);
		txt4.setTypeface(Font);
		internet.setTypeface(Font);

		settings = getSharedPreferences(PREFRENCES_NAME, MODE_PRIVATE);

		// Check-in is refused only while the state flag is "1"; any other value, including the
		// empty default on first use, opens the confirmation dialog.
		btnIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final String c = settings.getString("check", "");
				if(c.equals("1"))
				{
					final AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main.this);
					alertDialog.setTitle("แจ้งเตือน");
					alertDialog.setIcon(R.drawable.ic_action_cancel);
					alertDialog.setMessage("คุณไม่สามารถเลือก ''เข้างาน''");

					alertDialog.setPositiveButton("ตกลง",null);
					AlertDialog dialog = alertDialog.show();
					TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
					messageText.setTypeface(Font);
					dialog.show();
				}else{
					final AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main.this);
					alertDialog.setTitle("คุณต้องการเลือก");
					alertDialog.setMessage("เข้างาน");
					alertDialog.setIcon(R.drawable.ic_action_send_now);

					alertDialog.setPositiveButton("ตกลง",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {

							// The preconditions run in a fixed order and only the first failing
							// one is reported: missing credentials, no connected network, network
							// location off, GPS off, automatic time off. The task starts only when
							// all of them pass.
							final String name = settings.getString("user", "");
							final String password = settings.getString("pass", "");
							// Reads the system automatic-time setting with a default of 0, so a
							// device where the setting cannot be read counts as off and is sent to
							// the date settings.
							int autoTime = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.AUTO_TIME,0);	
							
							if (name.trim().length() == 0 || password.trim().length() == 0) {
								DialogMiss();
							}
							else if (isConnectInternet().equals("2")) {
								// Styles the toast by reaching into its default view, which
								// assumes a LinearLayout whose first child is the message
								// TextView.
								Toast toastS = Toast.makeText(getApplicationContext(), "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้", Toast.LENGTH_LONG);
								LinearLayout toastLayoutS = (LinearLayout) toastS.getView();
								TextView toastTV = (TextView) toastLayoutS.getChildAt(0);
								toastTV.setTypeface(Font);
								toastTV.setTextSize(20);
								toastTV.setTextColor(Color.RED);
								toastS.show();
							}
							else if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
							{
								showNetworkDisabledAlertToUser();
							}
							else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
							{
								showGPSDisabledAlertToUser();
							}
							else if (autoTime!=1) {
								showDateTime();
							}
							else
							{
								// CheckLocation is stopped before the request; whichever branch of
								// showSuscess runs restarts it.
								Intent i = new Intent(Main.this,CheckLocation.class);
								stopService(i);
								
								new CheckInAsync().execute();
							}
						}
					});
					alertDialog.setNegativeButton("ยกเลิก",null);
					// The dialog is shown through the builder before its message view is looked
					// up, because that view only exists once the dialog content is installed; the
					// message is then centred and given the custom font.
					AlertDialog dialog = alertDialog.show();
					TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
					messageText.setTypeface(Font);
					dialog.show();
				}			
			}
		});

		// Check-out is refused for "2", "3", "0" and the empty default, so it is allowed after a
		// check-in ("1") or for any other stored value.
		btnOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String c = settings.getString("check", "");
				if(c.equals("2") ||c.equals("3") ||c.equals("0") ||c.equals("") )
				{

					final AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main.this);
					alertDialog.setTitle("แจ้งเตือน");
					alertDialog.setIcon(R.drawable.ic_action_cancel);
					alertDialog.setMessage("คุณไม่สามารถเลือก ''เลิกงาน''");

					alertDialog.setPositiveButton("ตกลง",null);
					AlertDialog dialog = alertDialog.show();
					TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
					messageText.setTypeface(Font);
					dialog.show();
				}else{
					final AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main.this);
					alertDialog.setTitle("คุณต้องการเลือก");
					alertDialog.setMessage("เลิกงาน");
					alertDialog.setIcon(R.drawable.ic_action_send_now);

					alertDialog.setPositiveButton("ตกลง",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {

							final String name = settings.getString("user", "");
							final String password = settings.getString("pass", "");						
							int autoTime = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.AUTO_TIME,0);			
							if (name.trim().length() == 0 || password.trim().length() == 0) {
								DialogMiss();

							}
							else if (isConnectInternet().equals("2")) {
								Toast toastS = Toast.makeText(getApplicationContext(), "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้", Toast.LENGTH_LONG);
								LinearLayout toastLayoutS = (LinearLayout) toastS.getView();
								TextView toastTV = (TextView) toastLayoutS.getChildAt(0);
								toastTV.setTypeface(Font);
								toastTV.setTextSize(20);
								toastTV.setTextColor(Color.RED);
								toastS.show();
							}
							else if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
							{
								showNetworkDisabledAlertToUser();
							}
							else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
							{
								showGPSDisabledAlertToUser();
							}
							else if (autoTime!=1) {
								showDateTime();
							}
							else
							{
								// Same order as check-in: location polling stops here and
								// showSuscessOut restarts it when the reply arrives.
								Intent i = new Intent(Main.this,CheckLocation.class);
								stopService(i);

								new CheckOutAsync().execute();
							}
						}
					});
					alertDialog.setNegativeButton("ยกเลิก",null);
					AlertDialog dialog = alertDialog.show();
					TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
					messageText.setTypeface(Font);
					dialog.show();
				}			
			}
		});

		// Sick leave is refused while the state is "1" or "3"; after a check-out ("2") or with no
		// stored state it is allowed.
		sick.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String c = settings.getString("check", "");
				if(c.equals("3") || c.equals("1"))
				{
					final AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main.this);
					alertDialog.setTitle("แจ้งเตือน");
					alertDialog.setIcon(R.drawable.ic_action_cancel);
					alertDialog.setMessage("คุณไม่สามารถเลือก ''ลาป่วย ''");
					alertDialog.setPositiveButton("ตกลง",null);
						AlertDialog dialog = alertDialog.show();
						TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
						messageText.setTypeface(Font);
						dialog.show();
				}else{
					final AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main.this);
					alertDialog.setTitle("คุณต้องการเลือก");
					alertDialog.setMessage("ลาป่วย");
					alertDialog.setIcon(R.drawable.ic_action_send_now);

					alertDialog.setPositiveButton("ตกลง",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {

							// A new view is inflated on every tap because a view can belong to
							// only one dialog at a time; edtsick is rebound to the new field so
							// the OK handler reads this dialog's text.
							final View Viewlayout = inflater.inflate(R.layout.sick,(ViewGroup) findViewById(R.id.layout_dialog1));
							edtsick = (EditText) Viewlayout.findViewById(R.id.et_sick);

							TextView sicktxt = (TextView) Viewlayout.findViewById(R.id.textView1);
							edtsick.setTypeface(Font);
							sicktxt.setTypeface(Font);

							// Pre-fills the last saved reason and puts the cursor at its end.
							String sicka = settings.getString("strsick","");
							edtsick.setText(sicka);
							edtsick.setSelection(edtsick.getText().length());
							popDialog.setView(Viewlayout);

							popDialog.setPositiveButton("ตกลง",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
		
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									// Hides the keyboard before the dialog is dismissed so it does
									// not stay on screen afterwards.
									imm.hideSoftInputFromWindow(edtsick.getWindowToken(), 0);

									dialog.dismiss();
									String str = edtsick.getText().toString();

									SharedPreferences settings = getSharedPreferences(PREFRENCES_NAME,MODE_PRIVATE);
									// The reason is saved before the preconditions are checked, so
									// text typed during a failed attempt is still there next time;
									// CheckSickAsync reads it back from this key, not from the
									// field.
									settings.edit().putString("strsick",str).commit();

									final String name = settings.getString("user", "");
									final String password = settings.getString("pass", "");

									int autoTime = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.AUTO_TIME,0);			
									if (name.trim().length() == 0 || password.trim().length() == 0) {
										DialogMiss();

									}
									else if (isConnectInternet().equals("2")) {
										Toast toastS = Toast.makeText(getApplicationContext(), "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้", Toast.LENGTH_LONG);
										LinearLayout toastLayoutS = (LinearLayout) toastS.getView();
										TextView toastTV = (TextView) toastLayoutS.getChildAt(0);
										toastTV.setTypeface(Font);
										toastTV.setTextSize(20);
										toastTV.setTextColor(Color.RED);
										toastS.show();
									}
									else if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
									{
										showNetworkDisabledAlertToUser();
									}
									else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
									{
										showGPSDisabledAlertToUser();
									}
									else if (autoTime!=1) {
										showDateTime();
									}
									else
									{
										Intent i = new Intent(Main.this,CheckLocation.class);
										stopService(i);

										new CheckSickAsync().execute();
									}

								}

							})
							.setNegativeButton("ยกเลิก",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
								}
							});
							// The dialog returned by create() is discarded; show() builds and
							// shows its own dialog from the builder.
							popDialog.create();
							popDialog.show();
						}
					});
					alertDialog.setNegativeButton("ยกเลิก",null);
					AlertDialog dialog = alertDialog.show();
					TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
					messageText.setTypeface(Font);
					dialog.show();
				}
			}

		});
		
		// Only finishes the activity; the lifecycle callbacks that follow stop CheckLocation and
		// unregister the receiver.
		btnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();

		
		// Location polling and broadcast listening run only between onResume and onPause; the
		// receiver registered here is unregistered in onPause.
		Intent i = new Intent(this,CheckLocation.class);
		startService(i);
		
		myReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("MY_ACTION");
		registerReceiver(myReceiver, intentFilter);
	}

	@Override
	public void onStop() {
		
		super.onStop();

		// Stops CheckLocation again; stopService on a service that is not running has no further
		// effect, so repeating it after onPause changes nothing.
		Intent i = new Intent(this,CheckLocation.class);
		stopService(i);
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();		
		
		Intent i = new Intent(this,CheckLocation.class);
		stopService(i);

	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		Intent i = new Intent(this,CheckLocation.class);
		stopService(i);
		// Must pair with registerReceiver in onResume, because unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		unregisterReceiver(myReceiver);

	}

	// Reverses the string, mirrors digits and letters and swaps letter case; other characters are dropped.
	private String m_InvertString(String strToInvert)
	{
		// Returns null for null input and an empty string for empty input. Example: "a1Z" is read
		// from the end, so 'Z' becomes 'a', '1' becomes '8' (9 - 1) and 'a' becomes 'Z' (25 - 0 +
		// 'A'), giving "a8Z".
		StringBuilder sbReturn = null;
		if (strToInvert != null)
		{
			sbReturn = new StringBuilder();
			final int iLength = strToInvert.length();
			for (int iIndex = iLength - 1; iIndex >= 0; --iIndex)
			{
				char c = strToInvert.charAt(iIndex);
				if (c >= '0' && c <= '9')
					sbReturn.append(((char)(9 - (c - '0') + '0') ));
				else if (c >= 'a' && c <= 'z')
					sbReturn.append(((char)(25 - (c - 'a') + 'A')) );
				else if (c >= 'A' && c <= 'Z')
					sbReturn.append(((char)(25 - (c - 'A') + 'a')) );
			}
		}
		return sbReturn != null ? sbReturn.toString() : null;
	}

	/**
	 * Returns "1" as soon as any reported network is in the CONNECTED state, and "2" otherwise,
	 * including when the service or its network list is unavailable; callers only test for "2".
	 */
	public String isConnectInternet() {
		ConnectivityManager connect = null;

		connect = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connect != null) {
			NetworkInfo[] info = connect.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return "1";
					}
				}
			}
		}
		return "2";
	}

	/**
	 * Shown when automatic time is off; its single button opens the system date and time settings,
	 * and because it is cancelable a back press just closes it.
	 */
	private void showDateTime() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle("เปิดการใช้วันที่และเวลาอัตโนมัติ")
		.setIcon(R.drawable.ic_action_settings)
		.setMessage("ใช้เวลาที่เครือข่ายให้มา")
		.setCancelable(true)
		.setPositiveButton("ตั้งค่า",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
				startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
			}
		});


		AlertDialog dialog = alertDialogBuilder.show();
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		messageText.setTypeface(Font);
		dialog.show();
	}

	/**
	 * Shown when the GPS provider is off; its button opens the location source settings.
	 */
	private void showGPSDisabledAlertToUser(){

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle("เปิดการใช้ดาวเทียม GPS")
		.setIcon(R.drawable.ic_action_settings)
		.setMessage("ตำแหน่งกำหนดโดย ดาวเทียม GPS")
		.setCancelable(true)
		.setPositiveButton("ตั้งค่า",
				new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				dialog.dismiss();
				Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(callGPSSettingIntent);
			}
		});


		AlertDialog dialog = alertDialogBuilder.show();
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		messageText.setTypeface(Font);
		dialog.show();
	}

	/**
	 * Shown when the network location provider is off; it opens the same location source settings
	 * screen as the GPS alert.
	 */
	private void showNetworkDisabledAlertToUser(){

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle("เปิดการใช้เครือข่ายไร้สาย");
		alertDialogBuilder.setIcon(R.drawable.ic_action_settings);
		alertDialogBuilder.setMessage("ตำแหน่งกำหนดโดย Wi-Fi และเครือข่ายมือถือ");
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setPositiveButton("ตั้งค่า",
				new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				dialog.dismiss();
				Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(callGPSSettingIntent);

			}

		});

		AlertDialog dialog = alertDialogBuilder.show();
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		messageText.setTypeface(Font);
		dialog.show();
	}

	/**
	 * Shown by each result handler when the server replies with exactly the wrong-credentials
	 * text.
	 */
	public void DialogPass() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main.this);
		alertDialog.setTitle("แจ้งเตือน");
		alertDialog.setIcon(R.drawable.ic_action_person);
		alertDialog.setMessage("Username หรือ Password ไม่ถูกต้อง");
		alertDialog.setPositiveButton("ตกลง",null);
				AlertDialog dialog = alertDialog.show();
				TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
				messageText.setTypeface(Font);
				dialog.show();
	}

	/**
	 * Shown when the stored user name or password is empty or only whitespace.
	 */
	public void DialogMiss() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main.this);
		alertDialog.setTitle("แจ้งเตือน");
		alertDialog.setIcon(R.drawable.ic_action_person);
		alertDialog.setMessage("กรุณาระบุ Username และ Password");
		alertDialog.setPositiveButton("ตกลง",null);
		AlertDialog dialog = alertDialog.show();
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		messageText.setTypeface(Font);
		dialog.show();
	}

	/**
	 * Fallback for any other server reply, for the empty reply left by a failed or non-200
	 * request, and for an exception inside a result handler.
	 */
	public void DialogError() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main.this);
		alertDialog.setTitle("แจ้งเตือน");
		alertDialog.setIcon(R.drawable.ic_action_send_now);
		alertDialog.setMessage("Error Server Disconnected.");
		alertDialog.setPositiveButton("ตกลง",null);
		AlertDialog dialog = alertDialog.show();
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		messageText.setTypeface(Font);
		dialog.show();
	}

	/**
	 * Handles the check-in reply. Matching is exact and case-sensitive, so a reply such as "OK"
	 * followed by a newline falls through to DialogError. Every branch restarts CheckLocation,
	 * which was stopped before the request.
	 */
	public void showSuscess(String resServer) {

		if (resServer.equals("OK")) {

			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("คุณได้ทำการแจ้ง");
			alertDialog.setIcon(R.drawable.ic_action_send_now);
			alertDialog.setMessage("เข้างาน");
			alertDialog.setPositiveButton("ตกลง", null);
			AlertDialog dialog = alertDialog.show();

			TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			messageText.setTypeface(Font);
			dialog.show();
			
			final Calendar c = Calendar.getInstance();
			final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			final String formattedDate = df.format(c.getTime());
			
			// Each value is committed on its own; the coordinates stored are the ones the task
			// sent, copied into the latitude and longitude fields in doInBackground.
			settings.edit().putString("check","1").commit();
			settings.edit().putString("time",formattedDate).commit();
			settings.edit().putString("latitude",latitude).commit();
			settings.edit().putString("longitude",longitude).commit();
			
			// Arms a wake-up RTC alarm that repeats every interval; setting it again with the same
			// PendingIntent replaces the earlier alarm rather than adding a second one.
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),interval, pendingIntent);
			
			Intent i = new Intent(Main.this,CheckLocation.class);
			startService(i);
		} else if (resServer.equals("ERROR Wrong username or password")) {
			DialogPass();

			Intent i = new Intent(Main.this,CheckLocation.class);
			startService(i);
		} else {
			DialogError();
			startService(new Intent(Main.this,CheckLocation.class));
		}
	}

	/**
	 * Check-out reply handler: on OK it cancels the LocationNow alarm first, stores state "2" with
	 * the time and coordinates, and starts StartLocation in addition to restarting CheckLocation.
	 */
	public void showSuscessOut(String resServer) {

		if (resServer.equals("OK")) {

			alarm.cancel(pendingIntent);
			
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main.this);
			alertDialog.setTitle("คุณได้ทำการแจ้ง");
			alertDialog.setIcon(R.drawable.ic_action_send_now);
			alertDialog.setMessage("เลิกงาน");
			alertDialog.setPositiveButton("ตกลง", null);
			AlertDialog dialog = alertDialog.show();

			TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			messageText.setTypeface(Font);
			dialog.show();
			
			final Calendar c = Calendar.getInstance();
			final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			final String formattedDate = df.format(c.getTime());
			
			settings.edit().putString("check","2").commit();
			settings.edit().putString("time",formattedDate).commit();
			settings.edit().putString("latitude",latitude).commit();
			settings.edit().putString("longitude",longitude).commit();
			
			Intent i = new Intent(Main.this,CheckLocation.class);
			startService(i);
			
			Intent ii = new Intent(Main.this,StartLocation.class);
			startService(ii);
		} else if (resServer.equals("ERROR Wrong username or password")) {
			DialogPass();

			Intent i = new Intent(Main.this,CheckLocation.class);
			startService(i);
		} else {
			DialogError();
			startService(new Intent(Main.this,CheckLocation.class));
		}
	}

	/**
	 * Sick-leave reply handler: on OK it stores state "3" with the time and coordinates and leaves
	 * the alarm untouched; the other branches match the check-in handler.
	 */
	public void showSuscessSick(String resServer) {

		if (resServer.equals("OK")) {
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main.this);
			alertDialog.setTitle("คุณได้ทำการแจ้ง");
			alertDialog.setIcon(R.drawable.ic_action_send_now);
			alertDialog.setMessage("ลาป่วย");
			alertDialog.setPositiveButton("ตกลง", null);
			AlertDialog dialog = alertDialog.show();

			TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			messageText.setTypeface(Font);
			dialog.show();
			
			final Calendar c = Calendar.getInstance();
			final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			final String formattedDate = df.format(c.getTime());
			
			settings.edit().putString("check","3").commit();
			settings.edit().putString("time",formattedDate).commit();
			settings.edit().putString("latitude",latitude).commit();
			settings.edit().putString("longitude",longitude).commit();

			Intent i = new Intent(Main.this,CheckLocation.class);
			startService(i);
		} else if (resServer.equals("ERROR Wrong username or password")) {
			DialogPass();

			Intent i = new Intent(Main.this,CheckLocation.class);
			startService(i);
		} else {
			DialogError();
			startService(new Intent(Main.this,CheckLocation.class));
		}

	}
	/**
	 * Builds the progress spinner requested by showDialog(DIALOG_UPLOAD_PROGRESS). It cannot be
	 * cancelled, so it stays until onPostExecute dismisses it; removeDialog then discards the
	 * instance so the next request builds a new one here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_UPLOAD_PROGRESS:
			mProgressDialog = new ProgressDialog(Main.this); 
			mProgressDialog.setMessage("Please Wait..."); 
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
			mProgressDialog.setCancelable(false); 
			mProgressDialog.show(); 
			return mProgressDialog; 
		default: 
			return null;
		}
	}
	/**
	 * onPreExecute shows the spinner on the UI thread, doInBackground makes the HTTP call and
	 * keeps the body in resServer, and onPostExecute passes it to showSuscess. resServer stays
	 * empty when the status is not 200 or any exception occurs, which leads to DialogError.
	 */
	public class CheckInAsync extends AsyncTask<String, Void, Void> { 

		String resServer = "";

		@Override
		protected void onPreExecute(){
			super.onPreExecute();

			showDialog(DIALOG_UPLOAD_PROGRESS);
		}     
		@Override 
		protected Void doInBackground(String... params) {

			String resMessage = "";
			
			// Position, altitude, heading, speed and UTC date and time are whatever was last
			// stored under these keys; a missing key sends an empty parameter.
			String name = settings.getString("user", "");
			String password = settings.getString("pass", "");
			String lat = settings.getString("nlat", "");
			String lon = settings.getString("nlon", "");
			String alt = settings.getString("nalt", "");
			String bea = settings.getString("nbear", "");
			String spe = settings.getString("nspeed", "");
			String date = settings.getString("dateUTC", "");
			String time = settings.getString("timeUTC", "");
			
			// Written from the background thread; the result handler later saves these fields, so
			// it records the position that was actually sent.
			longitude = lon;
			latitude = lat;

			try {

				URL url;
				String URL1;
				
				// Only the user name is URL-encoded here; the other values are appended as stored.
				// Analog1=100 with Text1=check-in distinguishes this request from check-out (200)
				// and sick leave (300).
				URL1 = "http://worktime-gateway.example/gg3my/gpsgate.aspx?" + "longitude=" + lon + "&" + "latitude=" + lat + "&" +"altitude=" + alt + "&" +"speed=" + spe + "&"+ "heading=" + bea + "&"+"date=" + date + "&" + "time=" + time + "&" +"username=" + URLEncoder.encode(name, "UTF-8") + "&" +"pw=" + m_InvertString(password) + "&Button1=0&Button2=0&Button3=0&Analog1=100&Text1=check-in";	
			url = new URL(URL1);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				// All data travels in the query string and the POST has no body; getResponseCode()
				// is the call that connects and sends the request.
				conn.setRequestMethod("POST");
				// Allows 15 seconds to connect and 10 seconds between reads; exceeding either
				// throws and leaves resServer empty.
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				final int resultServer = conn.getResponseCode();
				if (resultServer == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int read = 0;
					// Reads the body one byte at a time until the end of the stream; new
					// String(result) then decodes it with the platform default charset.
					while ((read = is.read()) != -1) {
						bos.write(read);
					}
					byte[] result = bos.toByteArray();
					bos.close();
					resMessage = new String(result);
				}
				resServer = resMessage;
				
				conn.disconnect();

			} catch (Exception e) {

			}
			return null; 
		} 

		@Override 
		protected void onPostExecute(Void result) {
			// showSuscess runs before the spinner is dismissed; if it throws, the catch still
			// dismisses and removes the spinner and shows DialogError.
			try {
				showSuscess(resServer);

				// To dismiss the dialog 
				dismissDialog(DIALOG_UPLOAD_PROGRESS); 
				removeDialog(DIALOG_UPLOAD_PROGRESS); 
			} catch (Exception e) {
				dismissDialog(DIALOG_UPLOAD_PROGRESS);
				removeDialog(DIALOG_UPLOAD_PROGRESS);
				DialogError();
				
			} 
		}
	}
	
	/**
	 * Same request flow as CheckInAsync, with Analog1=200 and Text1=check-out, and the reply
	 * handled by showSuscessOut.
	 */
	public class CheckOutAsync extends AsyncTask<String, Void, Void> { 

		String resServer = "";

		@Override
		protected void onPreExecute(){
			super.onPreExecute();

			showDialog(DIALOG_UPLOAD_PROGRESS);
		}     
		@Override 
		protected Void doInBackground(String... params) {

			String resMessage = "";

			String name = settings.getString("user", "");
			String password = settings.getString("pass", "");
			String lat = settings.getString("nlat", "");
			String lon = settings.getString("nlon", "");
			String alt = settings.getString("nalt", "");
			String bea = settings.getString("nbear", "");
			String spe = settings.getString("nspeed", "");
			String date = settings.getString("dateUTC", "");
			String time = settings.getString("timeUTC", "");
			longitude = lon;
			latitude = lat;
			try {

				URL url;
				String URL1;

				URL1 = "http://worktime-gateway.example/gg3my/gpsgate.aspx?" + "longitude=" + lon + "&" + "latitude=" + lat + "&" +"altitude=" + alt + "&" +"speed=" + spe + "&"+ "heading=" + bea + "&"+"date=" + date + "&" + "time=" + time + "&" +"username=" + URLEncoder.encode(name, "UTF-8") + "&" +"pw=" + m_InvertString(password) + "&Button1=0&Button2=0&Button3=0&Analog1=200&Text1=check-out";
				url = new URL(URL1);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				final int resultServer = conn.getResponseCode();
				if (resultServer == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int read = 0;
					while ((read = is.read()) != -1) {
						bos.write(read);
					}
					byte[] result = bos.toByteArray();
					bos.close();
					resMessage = new String(result);
				}
				resServer = resMessage;
				conn.disconnect();

			} catch (Exception e) {

			}
			return null; 
		} 

		@Override 
		protected void onPostExecute(Void result) {
			try {
				showSuscessOut(resServer);

				// To dismiss the dialog 
				dismissDialog(DIALOG_UPLOAD_PROGRESS); 
				removeDialog(DIALOG_UPLOAD_PROGRESS); 
			} catch (Exception e) {
				dismissDialog(DIALOG_UPLOAD_PROGRESS);
				removeDialog(DIALOG_UPLOAD_PROGRESS);
				DialogError();
			} 
		}
	}
	
	/**
	 * Same request flow as CheckInAsync, with Analog1=300; it also sends the saved sick-leave
	 * reason, URL-encoded and appended after "sick-" in Text1, and the reply goes to
	 * showSuscessSick.
	 */
	public class CheckSickAsync extends AsyncTask<String, Void, Void> { 

		String resServer = "";

		@Override
		protected void onPreExecute(){
			super.onPreExecute();

			showDialog(DIALOG_UPLOAD_PROGRESS);
		}     
		@Override 
		protected Void doInBackground(String... params) {

			String resMessage = "";

			String name = settings.getString("user", "");
			String password = settings.getString("pass", "");
			String lat = settings.getString("nlat", "");
			String lon = settings.getString("nlon", "");
			String alt = settings.getString("nalt", "");
			String bea = settings.getString("nbear", "");
			String spe = settings.getString("nspeed", "");
			String date = settings.getString("dateUTC", "");
			String time = settings.getString("timeUTC", "");
			String sick = settings.getString("strsick", "");
			
			longitude = lon;
			latitude = lat;
			try {

				URL url;
				String URL1;
				// For example, the reason "fever 38" is encoded as "fever+38", so Text1 becomes
				// "sick-fever+38".
				String type=URLEncoder.encode(sick, "UTF-8");

				URL1 = "http://worktime-gateway.example/gg3my/gpsgate.aspx?" + "longitude=" + lon + "&" + "latitude=" + lat + "&" +"altitude=" + alt + "&" +"speed=" + spe + "&"+ "heading=" + bea + "&"+"date=" + date + "&" + "time=" + time + "&" +"username=" + URLEncoder.encode(name, "UTF-8") + "&" +"pw=" + m_InvertString(password) + "&Button1=0&Button2=0&Button3=0&Analog1=300&Text1=sick-"+ type;	
				url = new URL(URL1);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				final int resultServer = conn.getResponseCode();
				if (resultServer == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int read = 0;
					while ((read = is.read()) != -1) {
						bos.write(read);
					}
					byte[] result = bos.toByteArray();
					bos.close();
					resMessage = new String(result);
				}
				resServer = resMessage;
				conn.disconnect();

			} catch (Exception e) {

			}
			return null; 
		} 

		@Override 
		protected void onPostExecute(Void result) {
			try {
				showSuscessSick(resServer);

				// To dismiss the dialog 
				dismissDialog(DIALOG_UPLOAD_PROGRESS); 
				removeDialog(DIALOG_UPLOAD_PROGRESS); 
			} catch (Exception e) {
				dismissDialog(DIALOG_UPLOAD_PROGRESS);
				removeDialog(DIALOG_UPLOAD_PROGRESS);
				DialogError();
				
			} 
		}
	}
	/**
	 * Registered in onResume for the "MY_ACTION" action. Each broadcast must carry DATAPASSED,
	 * datalat and datalon as strings; the coordinates are parsed with Double.parseDouble, which
	 * throws for a missing or non-numeric value.
	 */
	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String datapassed = intent.getStringExtra("DATAPASSED");
			
			Double lat = Double.parseDouble(intent.getStringExtra("datalat"));
			Double lng = Double.parseDouble(intent.getStringExtra("datalon"));
			// Only the exact value "network" selects the red cell label and the network icon; any
			// other value is shown as GPS in green.
			if(datapassed.equals("network")){
				internet.setText("Location : Cell ID");
				internet.setTextColor(Color.parseColor("#E74D43"));
				imgOff.setVisibility(View.VISIBLE);
				imgOn.setVisibility(View.INVISIBLE);
			}else{
				internet.setText("Location : GPS");
				internet.setTextColor(Color.parseColor("#3CBB53"));	
				imgOn.setVisibility(View.VISIBLE);
				imgOff.setVisibility(View.INVISIBLE);
			}
			// The label and icons are updated even without a map; only the marker and camera work
			// needs mMap.
			if (mMap == null) return;
			final LatLng coordinate = new LatLng(lat, lng);
			// Removing the previous marker first keeps a single marker showing the latest
			// position.
			if (mMarker != null) {
				mMarker.remove();
			}
			mMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(lat,lng)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
			// Animates the camera to the new position at zoom level 16.
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 16));
		}
	}
}
