/*
 * Runs the overtime check-in and check-out screen: each of two buttons opens a confirmation
 * dialog, and on confirmation the code checks the stored credentials, connectivity, both location
 * providers and automatic time before it starts a background HTTP request. The request reads the
 * last location fix from the shared preferences and sends it as query parameters, together with
 * the user name and a transformed password. The server's reply text goes to a result method, which
 * shows a dialog and, on "OK", records the new state, time and position in the preferences. The
 * "check" preference is the shared state that decides which button is allowed. While the screen is
 * resumed, a CheckLocation service runs and broadcasts fixes to an inner receiver that updates the
 * status label and the map marker; pausing stops the service and unregisters the receiver.
 */
package ccm.sys.worktime;

import android.annotation.SuppressLint;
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
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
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

public class OtActivity extends FragmentActivity{
	
	/**
	 * Created by onCreateDialog for DIALOG_UPLOAD_PROGRESS; after a removeDialog, the next
	 * showDialog builds a new one.
	 */
	private ProgressDialog mProgressDialog;
	EditText username,password;
	LinearLayout btnOut,btnIn;
	/**
	 * Name of the private preferences file holding the credentials, the last location fix and the
	 * check state; every read and write here goes through settings.
	 */
	private static final String PREFRENCES_NAME = "myprefrences";
	SharedPreferences settings; 
	/**
	 * Only alt gets an initial value, so gpsCheck, latitude and longitude start as null. The
	 * background tasks overwrite latitude and longitude, and the result methods then save them.
	 */
	String gpsCheck,latitude,longitude,alt = "Unknown";
	LocationManager locationManager;
	/**
	 * Id passed to showDialog, dismissDialog and removeDialog for the spinner shown while a
	 * request runs.
	 */
	public static final int DIALOG_UPLOAD_PROGRESS = 0;
	public static final int REQUEST_QR_SCAN = 0;
	/**
	 * Repeat period for the LocationNow alarm that is scheduled after a successful check-in.
	 */
	private static   long interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
	
	BestLocationProvider mBestLocationProvider;
	BestLocationListener mBestLocationListener;
	TextView gps,internet,content;
	EditText edtsick;
	TextView txtOut;
	float bea,spe;
	TextView txtSick;
	String dateUTC,timeUTC,workNow,log,lat;
	Typeface Font;
	MyReceiver myReceiver;

	FontAwesomeText btnQr;
	FontAwesomeText btninfo,imgOff;
	FontAwesomeText imgOn;
	TextView textView,textView1;
	/**
	 * Stays null when the map fragment yields no map; the receiver then skips all marker and
	 * camera work.
	 */
	GoogleMap mMap;
	/**
	 * The single marker on the map; it is replaced on each broadcast fix.
	 */
	Marker mMarker;

    /**
     * Targets the LocationNow service. It is kept in a field because showSuscess schedules it and
     * showSuscessOut cancels the same object.
     */
    private PendingIntent pendingIntent;
    AlarmManager alarm;
    CountDownTimer cdt; 
    /**
     * Start time for the repeating alarm, fixed once in onCreate.
     */
    Calendar cal;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.activity_ot);

		// StrictMode exists from API 9 on. With permitAll, the thread policy no longer flags disk
		// or network work on the main thread.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

        // If the fragment returns no map, the call on mMap throws and the empty catch lets setup
        // continue; later code checks mMap for null instead.
        try {
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mMapView))
                    .getMap();
            mMap.getUiSettings().setZoomControlsEnabled(false);
        } catch (Exception e) {
        }

        // call AlarmManager every 15mins
        cal = Calendar.getInstance();
        // One second after the activity was created. A start time that has already passed when
        // setRepeating runs makes AlarmManager fire the first run at once.
        cal.add(Calendar.SECOND, 1);

        Intent intent = new Intent(OtActivity.this, LocationNow.class);
        // getService wraps the intent so that AlarmManager can start LocationNow later,
        // independently of this activity.
        pendingIntent = PendingIntent.getService(OtActivity.this, 0, intent, 0);
        alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

		locationManager = (LocationManager) OtActivity.this.getSystemService(Context.LOCATION_SERVICE);

		btnIn = (LinearLayout) this.findViewById(R.id.btn2);
		btnOut = (LinearLayout) this.findViewById(R.id.btn3);

		final TextView txt1 = (TextView) this.findViewById(R.id.textView1);
		final TextView txt2 = (TextView) this.findViewById(R.id.textView2);
		final TextView txt3 = (TextView) this.findViewById(R.id.textView3);
		internet = (TextView) this.findViewById(R.id.txtStatus);
		imgOn = (FontAwesomeText) this.findViewById(R.id.gps);
		imgOff = (FontAwesomeText) this.findViewById(R.id.network);
		btninfo = (FontAwesomeText) this.findViewById(R.id.info);

		FontAwesomeText btnHome = (FontAwesomeText) this.findViewById(R.id.btnHome);
		
		// Loaded from the app's assets; the same typeface is applied to every dialog message and
		// toast this screen shows.
		Font = Typeface.createFromAsset(getAssets(), "RSU_BOLD.ttf");
		txt1.setTypeface(Font);
		txt2.setTypeface(Font);
		txt3.setTypeface(Font);
		internet.setTypeface(Font);
		
		settings = getSharedPreferences(PREFRENCES_NAME, MODE_PRIVATE); 


		// Check-in is refused only when the check preference is exactly "1". Any other value,
		// including "11" after an earlier OT check-in, goes on to the confirmation dialog.
		btnIn.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("DefaultLocale") @Override
			public void onClick(View v) {
				if(settings.getString("check", "").equals("1")){

					AlertDialog.Builder alertDialog = new AlertDialog.Builder(OtActivity.this);
					alertDialog.setTitle("แจ้งเตือน");
					alertDialog.setIcon(R.drawable.ic_action_cancel);
					alertDialog.setMessage("คุณไม่สามารถเลือก ''เข้างาน (OT)''");
					alertDialog.setPositiveButton("ตกลง", null);
					AlertDialog dialog = alertDialog.show();  
					// The message TextView exists only after show(), so it is looked up once the
					// dialog is displayed and is then centred and given the custom font.
					TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
					messageText.setTypeface(Font);
					dialog.show();

				}else{

					AlertDialog.Builder alertDialog = new AlertDialog.Builder(OtActivity.this);
					alertDialog.setTitle("คุณต้องการเลือก");
					alertDialog.setMessage("เข้างาน (OT)");
					alertDialog.setIcon(R.drawable.ic_action_send_now);
					alertDialog.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The confirm handler tests in this order and stops at the first
							// failure: stored credentials, any connected network, the network
							// location provider, the GPS provider, then automatic time. Each
							// failure shows its own dialog instead of sending.
							String pref_user = settings.getString("user", ""); 
							String pref_pass = settings.getString("pass", "");
							// AUTO_TIME reads 1 when the device takes its time from the network; a
							// missing setting defaults to 0 and counts as off.
							int autoTime = Settings.System.getInt(getContentResolver(), Settings.System.AUTO_TIME, 0);

							// Credentials made only of whitespace count as empty, so a user name
							// of "  " leads to DialogMiss.
							if(pref_user.trim().length() == 0 || pref_pass.trim().length() == 0){
								DialogMiss();
							}else{
								if(isConnectInternet().equals("2")){
									Toast toast = Toast.makeText(getApplicationContext(), "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้", Toast.LENGTH_LONG);
									// Relies on the default toast view being a LinearLayout whose
									// first child is the text view; the casts throw if that layout
									// differs.
									LinearLayout toastLayout = (LinearLayout) toast.getView();
									TextView toastTV = (TextView) toastLayout.getChildAt(0);
									toastTV.setTypeface(Font);
									toastTV.setTextSize(20);
									toastTV.setTextColor(Color.RED);
									toast.show();

								}else{
									if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
										showNetworkDisabledAlertToUser();
									}else if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
										showGPSDisabledAlertToUser();
									}else if(autoTime != 1){
										showDateTime();
									}else{
										// CheckLocation is stopped before the request, and every
										// branch of showSuscess starts it again.
										Intent i = new Intent(OtActivity.this, CheckLocation.class); 
										stopService(i);	
										new CheckInAsync().execute();
									}			
								}			
							}

						}                       
					});
					alertDialog.setNegativeButton("ยกเลิก", null);

					AlertDialog dialog = alertDialog.show();  
					TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
					messageText.setTypeface(Font);
					dialog.show();

				}

			}
		});

		// Check-out is refused when the state is "2", "3", "0" or unset. For example, "11" after a
		// successful OT check-in, or "1", lets the user confirm.
		btnOut.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("DefaultLocale") @Override
			public void onClick(View v) {
				String check = settings.getString("check", "");

				if(check.equals("2") || check.equals("3") || check.equals("0") || check.equals("")){

					AlertDialog.Builder alertDialog = new AlertDialog.Builder(OtActivity.this);
					alertDialog.setTitle("แจ้งเตือน");
					alertDialog.setIcon(R.drawable.ic_action_cancel);
					alertDialog.setMessage("คุณไม่สามารถเลือก ''เลิกงาน (OT)''");
					alertDialog.setPositiveButton("ตกลง", null);
					AlertDialog dialog = alertDialog.show();  
					TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
					messageText.setTypeface(Font);
					dialog.show();

				}else{			
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(OtActivity.this);
					alertDialog.setTitle("คุณต้องการเลือก");
					alertDialog.setMessage("เลิกงาน (OT)");
					alertDialog.setIcon(R.drawable.ic_action_send_now);
					alertDialog.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							String pref_user = settings.getString("user", ""); 
							String pref_pass = settings.getString("pass", "");
							int autoTime = Settings.System.getInt(getContentResolver(), Settings.System.AUTO_TIME, 0);

							if(pref_user.trim().length() == 0 || pref_pass.trim().length() == 0){
								DialogMiss();
							}else{
								if(isConnectInternet().equals("2")){
									Toast toast = Toast.makeText(getApplicationContext(), "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้", Toast.LENGTH_LONG);
									LinearLayout toastLayout = (LinearLayout) toast.getView();
									TextView toastTV = (TextView) toastLayout.getChildAt(0);
									toastTV.setTypeface(Font);
									toastTV.setTextSize(20);
									toastTV.setTextColor(Color.RED);
									toast.show();
								}else{
									if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
										showNetworkDisabledAlertToUser();
									}else if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
										showGPSDisabledAlertToUser();
									}else if(autoTime != 1){
										showDateTime();
									}else{
										// As in check-in, CheckLocation is stopped here and
										// showSuscessOut restarts it in all three outcomes.
										Intent i = new Intent(OtActivity.this, CheckLocation.class); 
										stopService(i);
										new CheckOutAsync().execute();
									}							
								}		
							}

						}                       
					});
					alertDialog.setNegativeButton("ยกเลิก", null);

					AlertDialog dialog = alertDialog.show();  
					TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
					messageText.setTypeface(Font);
					dialog.show();

				}

			}
		});

		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving the screen goes through onPause, onStop and onDestroy, each of which
				// stops CheckLocation.
				finish();
			}
		});
		
	}

	@Override
    public void onResume(){
	    super.onResume();

	    // Starts the location service and registers a new receiver each time the screen comes to
	    // the front. onPause undoes both, so registration and unregistration stay paired.
	    Intent i = new Intent(this, CheckLocation.class); 
	    startService(i); 
	    myReceiver = new MyReceiver();
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("MY_ACTION");
	    registerReceiver(myReceiver, intentFilter);
  	}
    
    @Override
    public void onStop() {
		super.onStop();

	    Intent i = new Intent(this, CheckLocation.class); 
	    // stopService on a service that is not running has no effect, so stopping it again here
	    // after onPause changes nothing.
	    stopService(i); 
    }
   
    @Override
    public void onDestroy(){
	    super.onDestroy();

		Intent i = new Intent(this, CheckLocation.class);
		// Same stop as in onPause and onStop; whichever runs first actually stops the service.
		stopService(i); 
    }

    @Override
    public void onPause(){
	    super.onPause();

		Intent i = new Intent(this, CheckLocation.class);
		stopService(i);
		// Must match the registerReceiver call in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(myReceiver);
	}
   
	 // reverses the string and mirrors digits and letters, swapping letter case
	 private String m_InvertString(String strToInvert){
		// sb stays null only for null input, which the return turns back into null; an empty
		// string gives an empty result.
		StringBuilder sb = null;
		if (null != strToInvert){
			 sb = new StringBuilder();
	    
			int iLength = strToInvert.length();

			for (int iIndex = iLength-1; iIndex >= 0; iIndex-- ){
				char cCurrent = strToInvert.charAt(iIndex);

				// Worked example: "a1Z" is read from the end, so 'Z' becomes 'a', '1' becomes
				// '9'-'1'+'0' = '8', and 'a' becomes 'Z', giving "a8Z". Any character outside 0-9,
				// a-z and A-Z matches no branch and is dropped, so "p@ss" comes out three
				// characters long.
				if (cCurrent >= '0' && cCurrent <= '9'){
					sb.append((char)((('9'-cCurrent) + '0')));
				}else if (cCurrent >= 'a' && cCurrent <= 'z'){
					sb.append((char)((('z'-cCurrent) + 'A')));
				}else if (cCurrent >= 'A' && cCurrent <= 'Z'){
					sb.append((char)((('Z'-cCurrent) + 'a')));
				}
			}
		}
	    return (null != sb)? sb.toString(): null;
	}
	 
	/**
	 * Returns "1" as soon as any network reported by getAllNetworkInfo is CONNECTED, and "2"
	 * otherwise, including when the manager or the array is null. Callers compare the result
	 * against "2".
	 */
	public String isConnectInternet(){ 
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
	        NetworkInfo[] info = cm.getAllNetworkInfo();
	        if (info != null){
	            for (int i = 0; i<info.length; i++){
	                if (info[i].getState() == NetworkInfo.State.CONNECTED){
	                    return "1";
	                }
	            }
	        }
        }
		return "2";    
    }
	
	/**
	 * Opens the system date settings so the user can turn on automatic time. Nothing is sent from
	 * here; the user has to confirm the button again afterwards.
	 */
	private void showDateTime() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OtActivity.this);
		alertDialogBuilder.setTitle("เปิดการใช้วันที่และเวลาอัตโนมัติ")
		.setIcon(R.drawable.ic_action_settings)
		.setMessage("ใช้เวลาที่เครือข่ายให้มา")
		.setCancelable(true)
		.setPositiveButton("ตั้งค่า",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
				Intent callGPSSettingIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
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
	 * Opens the location source settings; the network-provider dialog below opens the same screen
	 * with a different message.
	 */
	private void showGPSDisabledAlertToUser() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OtActivity.this);
		alertDialogBuilder.setTitle("เปิดการใช้ดาวเทียม GPS")
		.setIcon(R.drawable.ic_action_settings)
		.setMessage("ตำแหน่งกำหนดโดย ดาวเทียม GPS")
		.setCancelable(true)
		.setPositiveButton("ตั้งค่า",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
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
	 * Shown first when the network location provider is off, since the handlers test that provider
	 * before GPS.
	 */
	private void showNetworkDisabledAlertToUser() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OtActivity.this);
		alertDialogBuilder.setTitle("เปิดการใช้เครือข่ายไร้สาย");
		alertDialogBuilder.setIcon(R.drawable.ic_action_settings);
		alertDialogBuilder.setMessage("ตำแหน่งกำหนดโดย Wi-Fi และเครือข่ายมือถือ");
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setPositiveButton("ตั้งค่า",
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog,int id) {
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
	 * Shown when the server's reply equals the wrong-credentials text exactly.
	 */
	public void DialogPass() {      
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(OtActivity.this);
		alertDialog.setTitle("แจ้งเตือน");
		alertDialog.setIcon(R.drawable.ic_action_person);
		alertDialog.setMessage("Username หรือ Password ไม่ถูกต้อง");
		alertDialog.setPositiveButton("ตกลง", null);
		AlertDialog dialog = alertDialog.show();  
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		messageText.setTypeface(Font);
		dialog.show();  
	}
	
	/**
	 * Shown before any request when the stored user name or password is blank.
	 */
	public void DialogMiss() {    
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(OtActivity.this);
		alertDialog.setTitle("แจ้งเตือน");
		alertDialog.setIcon(R.drawable.ic_action_person);
		alertDialog.setMessage("กรุณาระบุ Username และ Password");
		alertDialog.setPositiveButton("ตกลง", null);
		AlertDialog dialog = alertDialog.show();  
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		messageText.setTypeface(Font);
		dialog.show();  
	}
	
    /**
     * Shown for any reply other than "OK" or the wrong-credentials text. That includes the empty
     * reply left by a failed request or a non-200 status.
     */
    public void DialogError() {      
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(OtActivity.this);
		alertDialog.setTitle("แจ้งเตือน");
		alertDialog.setIcon(R.drawable.ic_action_send_now);
		alertDialog.setMessage("Error Server Disconnected.");
		alertDialog.setPositiveButton("ตกลง", null);
		AlertDialog dialog = alertDialog.show();  
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		messageText.setTypeface(Font);
		dialog.show();    
    }

	/**
	 * Handles the check-in reply by exact string match. On "OK" it stores check "11", the current
	 * local time as yyyy-MM-dd HH:mm:ss, and the latitude and longitude that CheckInAsync read,
	 * then schedules LocationNow every 15 minutes with RTC_WAKEUP.
	 */
	@SuppressLint("SimpleDateFormat") public void showSuscess(String resServer){

		if(resServer.equals("OK")){
	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(OtActivity.this);
			alertDialog.setTitle("คุณได้ทำการแจ้ง");
			alertDialog.setIcon(R.drawable.ic_action_send_now);
			alertDialog.setMessage("เข้างาน (OT)");
			alertDialog.setPositiveButton("ตกลง", null);
			AlertDialog dialog = alertDialog.show();  
			TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			messageText.setTypeface(Font);
			dialog.show();  
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String formattedDate = df.format(c.getTime());
			// Each putString uses its own editor and commit, so the four values are written one
			// after another rather than as one unit.
			settings.edit().putString("check", "11").commit();
	        settings.edit().putString("time", formattedDate).commit();
	        settings.edit().putString("latitude", latitude).commit();
	        settings.edit().putString("longitude", longitude).commit();

	        // Repeats from cal, which was set in onCreate; showSuscessOut cancels the same
	        // pendingIntent.
	        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval, pendingIntent);
            Intent i = new Intent(this, CheckLocation.class);
            // All three branches restart CheckLocation, which the confirm handler stopped before
            // the request.
            startService(i); 
		}else if(resServer.equals("ERROR Wrong username or password")){
			DialogPass();
	        Intent i = new Intent(this, CheckLocation.class);
	        startService(i); 
		}else{
			DialogError();
			startService(new Intent(this, CheckLocation.class));
		}
		
    }
    
    /**
     * Check-out counterpart: on "OK" it first cancels the repeating LocationNow alarm, then stores
     * check "12" with the time and position, and starts both CheckLocation and StartLocation.
     */
    @SuppressLint("SimpleDateFormat") public void showSuscessOut(String resServer){

		if(resServer.equals("OK")){

			alarm.cancel(pendingIntent);

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(OtActivity.this);
        	alertDialog.setTitle("คุณได้ทำการแจ้ง");
        	alertDialog.setIcon(R.drawable.ic_action_send_now);
        	alertDialog.setMessage("เลิกงาน (OT)");
        	alertDialog.setPositiveButton("ตกลง", null);
        	AlertDialog dialog = alertDialog.show();  
        	TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
        	messageText.setGravity(Gravity.CENTER);
        	messageText.setTypeface(Font);
        	dialog.show();  
        	Calendar c = Calendar.getInstance();
		    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    String formattedDate = df.format(c.getTime());

			settings.edit().putString("check", "12").commit();
	        settings.edit().putString("time", formattedDate).commit();
	        settings.edit().putString("latitude", latitude).commit();
	        settings.edit().putString("longitude", longitude).commit();

	        Intent i = new Intent(this, CheckLocation.class);
	        startService(i);

	        Intent ii = new Intent(this, StartLocation.class);
	        startService(ii);            
        }else if(resServer.equals("ERROR Wrong username or password")){
			DialogPass();
	        Intent i = new Intent(this, CheckLocation.class);
	        startService(i); 
		}else{
			DialogError();
			startService(new Intent(this, CheckLocation.class));
		}
    }

	/**
	 * Same pattern with its own confirmation message. "OK" stores check "3", a state in which the
	 * check-out button refuses.
	 */
	@SuppressLint("SimpleDateFormat") public void showSuscessSick(String resServer){

		if(resServer.equals("OK")){
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(OtActivity.this);
			alertDialog.setTitle("คุณได้ทำการแจ้ง");
			alertDialog.setIcon(R.drawable.ic_action_send_now);
			alertDialog.setMessage("ลาป่วย");
			alertDialog.setPositiveButton("ตกลง", null);
			AlertDialog dialog = alertDialog.show();
			TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			messageText.setTypeface(Font);
			dialog.show();
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String formattedDate = df.format(c.getTime());
			settings.edit().putString("check", "3").commit();
			settings.edit().putString("time", formattedDate).commit();
			settings.edit().putString("latitude", latitude).commit();
			settings.edit().putString("longitude", longitude).commit();

			Intent i = new Intent(this, CheckLocation.class);
			startService(i);
		}else if(resServer.equals("ERROR Wrong username or password")){
			DialogPass();
			Intent i = new Intent(this, CheckLocation.class);
			startService(i);
		}else{
			DialogError();
			startService(new Intent(this, CheckLocation.class));
		}

	}

    /**
     * Runs the check-in request: onPreExecute shows the spinner on the UI thread, doInBackground
     * sends the request, and onPostExecute passes the reply to showSuscess.
     */
    public class CheckInAsync extends AsyncTask<String, Void, Void>{
		/**
		 * Stays "" if the request throws or the status is not 200, which sends showSuscess to its
		 * DialogError branch.
		 */
		String resServer = "";
        @Override
        protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_UPLOAD_PROGRESS);
        }
        @SuppressLint("DefaultLocale") @Override
        protected Void doInBackground(String... params) {
					
			String resMessage="";
			String user = settings.getString("user", ""); 
			String pass = settings.getString("pass", ""); 
	    	// Writes the activity's latitude and longitude fields from the background thread;
	    	// showSuscess later stores these same values.
	    	latitude = settings.getString("nlat", "");
	    	longitude = settings.getString("nlon", "");  
	    	String nalt = settings.getString("nalt", "");
	    	String nbear = settings.getString("nbear", "");
	    	String nspeed = settings.getString("nspeed", "");
	    	String dateUTC = settings.getString("dateUTC", "");
	    	String timeUTC = settings.getString("timeUTC", "");

			try {		
				// All data travels in the query string. The password passes through
				// m_InvertString, and only the user name is URL-encoded. Analog1=150 and
				// Text1=check-in mark this as a check-in, against 250 and check-out in
				// CheckOutAsync.
				String URL1 = "http://gps.example/gg3my/gpsgate.aspx?longitude="+longitude+"&"+"latitude="+latitude+"&"+"altitude="+nalt+"&"+"speed="+nspeed+"&"+"heading="+nbear+"&"+"date="+dateUTC+"&"+"time="+timeUTC+"&"+"username="+URLEncoder.encode(user, "UTF-8")+"&"+"pw="+m_InvertString(pass)+"&"+"Button1=0"+"&"+"Button2=0"+"&"+"Button3=0"+"&"+"Analog1="+"150"+"&"+"Text1=check-in";
				
				URL url1 = new URL(URL1);   
				HttpURLConnection conn1 = (HttpURLConnection)url1.openConnection();        
				conn1.setDoInput(true);
				conn1.setDoOutput(true);
				conn1.setUseCaches(false);
				conn1.setRequestMethod("POST");
				// A read taking longer than 10 s or a connect taking longer than 15 s throws, and
				// the empty catch then leaves resServer as "".
				conn1.setReadTimeout(10000);
				conn1.setConnectTimeout(15000);
					
				// No body is written; getResponseCode is what sends the request and waits for the
				// status.
				int resultServer = conn1.getResponseCode();		
		    	if (resultServer == HttpURLConnection.HTTP_OK){

					InputStream is = conn1.getInputStream();

					ByteArrayOutputStream bos = new ByteArrayOutputStream();						
					int b;							
					// Reads the reply into memory one byte at a time. The result must equal "OK"
					// or the error text exactly, so any extra whitespace in the reply leads to
					// DialogError.
					while((b = is.read()) != -1){
						bos.write(b);
					}							
					byte[] result = bos.toByteArray();
					bos.close();
					// Decodes the bytes with the platform default charset.
					resMessage = new String(result);
				} 

				resServer = resMessage;
				conn1.disconnect();
					
			}catch (Exception e) {
			}
			return null;
        }
        @Override
        protected void onPostExecute(Void result) {
			try{
				// The spinner is dismissed after the result dialog appears; if showSuscess throws,
				// the catch still dismisses it and shows DialogError.
				showSuscess(resServer);
				dismissDialog(DIALOG_UPLOAD_PROGRESS);
				removeDialog(DIALOG_UPLOAD_PROGRESS);
			 
			}catch (Exception e) {
				dismissDialog(DIALOG_UPLOAD_PROGRESS);
				removeDialog(DIALOG_UPLOAD_PROGRESS);
				DialogError();
			}
        }
    }

    /**
     * Same as CheckInAsync except for Analog1=250, Text1=check-out, and passing the reply to
     * showSuscessOut.
     */
    public class CheckOutAsync extends AsyncTask<String, Void, Void>{
		String resServer = "";
        @Override
        protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_UPLOAD_PROGRESS);
        }
        @SuppressLint("DefaultLocale") @Override
        protected Void doInBackground(String... params) {
					
			String resMessage="";
			String user = settings.getString("user", ""); 
			String pass = settings.getString("pass", ""); 
	    	// As in check-in, these fields are later saved by showSuscessOut.
	    	latitude = settings.getString("nlat", "");
	    	longitude = settings.getString("nlon", "");  
	    	String nalt = settings.getString("nalt", "");
	    	String nbear = settings.getString("nbear", "");
	    	String nspeed = settings.getString("nspeed", "");
	    	String dateUTC = settings.getString("dateUTC", "");
	    	String timeUTC = settings.getString("timeUTC", "");

			try {		
				String URL1 = "http://gps.example/gg3my/gpsgate.aspx?longitude="+longitude+"&"+"latitude="+latitude+"&"+"altitude="+nalt+"&"+"speed="+nspeed+"&"+"heading="+nbear+"&"+"date="+dateUTC+"&"+"time="+timeUTC+"&"+"username="+URLEncoder.encode(user, "UTF-8")+"&"+"pw="+m_InvertString(pass)+"&"+"Button1=0"+"&"+"Button2=0"+"&"+"Button3=0"+"&"+"Analog1="+"250"+"&"+"Text1=check-out";
				
				URL url1 = new URL(URL1);   
				HttpURLConnection conn1 = (HttpURLConnection)url1.openConnection();        
				conn1.setDoInput(true);
				conn1.setDoOutput(true);
				conn1.setUseCaches(false);
				conn1.setRequestMethod("POST");
				conn1.setReadTimeout(10000);
				conn1.setConnectTimeout(15000);
					
				int resultServer = conn1.getResponseCode();		
		    	if (resultServer == HttpURLConnection.HTTP_OK){

					InputStream is = conn1.getInputStream();

					ByteArrayOutputStream bos = new ByteArrayOutputStream();						
					int b;							
					while((b = is.read()) != -1){
						bos.write(b);
					}							
					byte[] result = bos.toByteArray();
					bos.close();
					resMessage = new String(result);
				} 

				resServer = resMessage;
				conn1.disconnect();
					
			}catch (Exception e) {
			}
			return null;
        }
        @Override
        protected void onPostExecute(Void result) {
			try{
				showSuscessOut(resServer);
				dismissDialog(DIALOG_UPLOAD_PROGRESS);
				removeDialog(DIALOG_UPLOAD_PROGRESS);
			 
			}catch (Exception e) {
				dismissDialog(DIALOG_UPLOAD_PROGRESS);
				removeDialog(DIALOG_UPLOAD_PROGRESS);
				DialogError();
			}
        }
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_UPLOAD_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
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
	 * Receives MY_ACTION broadcasts while the screen is resumed. The extras DATAPASSED, datalat
	 * and datalon must all be present: a missing coordinate makes parseDouble throw, and a missing
	 * DATAPASSED fails on equals.
	 */
	private class MyReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	    String datapassed = intent.getStringExtra("DATAPASSED");
    	    Double lat = Double.parseDouble(intent.getStringExtra("datalat"));
    	    Double lng = Double.parseDouble(intent.getStringExtra("datalon"));

    	    // "network" shows the Cell ID label in red with imgOff visible; any other value is
    	    // treated as GPS and shown in green with imgOn.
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
    	    
			// The status label is updated even without a map; only the marker and camera work
			// needs mMap.
			if(mMap == null) return;
			LatLng coordinate = new LatLng(lat, lng);

			// Removes the previous marker before adding the new one, so the map shows just the
			// latest fix.
			if(mMarker != null){
				mMarker.remove();
			}
			
			mMarker = mMap.addMarker(new MarkerOptions()
	        .position(new LatLng(lat, lng))
	        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
			
            //Moving the Camera to a Location with animation
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 16));
    	    
    	}
    }
}
