/*
 * Shows a splash screen with fade and slide animations, then, after a three-second delay, asks a
 * server for a version string and compares it with the installed versionName. The Handler starts
 * CheckVerAsync, whose doInBackground stores the response body in the shared field resServer. Its
 * onPostExecute then passes that value to showSuscess on the UI thread. A matching or empty
 * response, or any exception in that step, leads through DialogError to HomeActivity. A different
 * response opens an update dialog whose positive button closes this screen and opens a download
 * link in a browser.
 */
package ccm.sys.worktime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.FontAwesomeText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SpalshScreenActivity extends Activity {

	Typeface Font;
	TextView logo;
	TextView txt;

	private ProgressDialog mProgressDialog;
	public static final int DIALOG_UPLOAD_PROGRESS = 0;

	/**
	 * Stays null if the package lookup fails; showSuscess then throws, and the catch in
	 * onPostExecute routes to DialogError.
	 */
	String version ;
	/**
	 * Written on the background thread and read in onPostExecute. It stays null if the request
	 * throws before it is assigned.
	 */
	String resServer ;
	Handler myHandler;

	// ===== onCreate ===============================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spalsh);

		StartAnimations();

		logo = (TextView) findViewById(R.id.logo);
		txt = (TextView) findViewById(R.id.textView2);

		Font = Typeface.createFromAsset(getAssets(), "RSU_BOLD.ttf");
		txt.setTypeface(Font);

		logo.setTypeface(Font);
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// check the server version after the splash delay
		myHandler = new Handler();
		// The delayed runnable is removed in onDestroy, so the check never starts after this
		// activity is gone.
		myHandler.postDelayed(new Runnable() {
			public void run() {
				new CheckVerAsync().execute();
			}
		}, 3000);
			
	}
	

	@Override
	protected void onDestroy() {
		// A null token removes every pending callback and message on this handler, including the
		// delayed version check.
		myHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void StartAnimations() {
		// วางฟอนต์
		Typeface Font = Typeface.createFromAsset(getAssets(), "RSU_BOLD.ttf");
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha);
		anim.reset();

		LinearLayout l = (LinearLayout) findViewById(R.id.lin_lay);
		l.clearAnimation();
		l.startAnimation(anim);

		anim = AnimationUtils.loadAnimation(this, R.anim.translate);
		anim.reset();

		TextView logo = (TextView) findViewById(R.id.logo);
		logo.clearAnimation();
		logo.setTypeface(Font);
		
		
		logo.startAnimation(anim);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Only id 0 builds a dialog; any other id returns null.
		case DIALOG_UPLOAD_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Please Wait...");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			return mProgressDialog;
		default:
			return null;
		}
	}
	
	public class CheckVerAsync extends AsyncTask<String, Void, Void> {
		FontAwesomeText txtLo  ;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			txtLo = (FontAwesomeText) findViewById(R.id.lblOne);
			txtLo.setVisibility(View.VISIBLE);
			txt.setVisibility(View.VISIBLE);
			txtLo.startRotate(SpalshScreenActivity.this, false, FontAwesomeText.AnimationSpeed.MEDIUM);
		}

		@Override
		protected Void doInBackground(String... params) {

			String resMessage 	= "";
			String URL1 		= "http://www.worktime.example/ver/wt/wkt.php";
			try {

				URL url 				= new URL(URL1);
				HttpURLConnection conn 	= (HttpURLConnection) url.openConnection();

				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				// The request is sent as POST but no body is ever written.
				conn.setRequestMethod("POST");
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(10000);
				// For any non-200 status, resMessage stays empty, so resServer becomes "" and
				// showSuscess goes straight to HomeActivity.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is 					= conn.getInputStream();
					ByteArrayOutputStream 	bos 	= new ByteArrayOutputStream();
					// Copies the stream one byte at a time until read returns -1 at end of stream.
					for (int ch; (ch = is.read()) != -1;) {
						bos.write(ch);
					}
					byte[] result = bos.toByteArray();
					bos.close();
					// The bytes are decoded with the platform default charset, and the result is
					// compared with version character for character.
					resMessage = new String(result);
				}
				resServer = resMessage;
				conn.disconnect();

			} catch (Exception ex) {
			} 

			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			try{
				txtLo.stopAnimation();
				// If version or resServer is null, showSuscess throws, and the catch falls back to
				// DialogError.
				showSuscess(resServer);
			}catch( Exception ex ){
				txtLo.stopAnimation();
				DialogError();
			}
		}
	}

	public void showSuscess( String resServer ){
		// For example, an installed "1.2" with a server reply of "1.2" or "" goes home, while a
		// reply of "1.3" shows the update dialog.
		if(version.equals(resServer) || resServer.equals("")){
			DialogError();
		}else{
			DialogUpdate();
		}
	}

	/* Dialog Function Start */
	
	public void DialogUpdate(){

		final AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(
				SpalshScreenActivity.this);
		alertDialog2.setTitle("อัพเดทเวอร์ชั่น");
		alertDialog2.setCancelable(false);
		alertDialog2.setIcon(R.drawable.ic_action_settings);
		
		alertDialog2.setMessage("เวอร์ชั่นซอฟต์แวร์ใหม่ ("+resServer+") คุณต้องการดาวน์โหลดเวอร์ชั่นนี้ ตอนนี้หรือไม่");
		alertDialog2.setPositiveButton("ดาวน์โหลด",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// The activity finishes before the browser starts, so Back does not return
						// to the splash screen.
						finish();

						Uri uriUrl = Uri
								.parse("http://www.worktime.example/download/worktime.apk");
						Intent launchBrowser = new Intent(
								Intent.ACTION_VIEW, uriUrl);
						startActivity(launchBrowser);
					}
				});

		alertDialog2.setNegativeButton("ยกเลิก",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling continues to HomeActivity, the same as when no update is
						// found.
						DialogError();
					}
				});
		AlertDialog dialog2 = alertDialog2.show();
		// The message view exists only after the dialog is shown, so it is looked up after show().
		TextView messageText2 = (TextView) dialog2
				.findViewById(android.R.id.message);
		messageText2.setGravity(Gravity.CENTER);
		messageText2.setTypeface(Font);
		dialog2.show();
	}


	public void DialogError(){
		// go to Home
		finish();

		// This screen finishes first, then HomeActivity opens with a bottom-in, top-out
		// transition.
		Intent goMain = new Intent(getApplicationContext(), HomeActivity.class);
		startActivity(goMain);
		overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
	}

	/* Dialog Function End */


}
