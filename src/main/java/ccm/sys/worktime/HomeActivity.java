/*
 * Main screen of the work-time app. It shows the last recorded attendance state from the shared
 * preferences file as coloured text plus a single map marker, and it offers three actions. The
 * check button opens Main unless the stored check code is "11", and the info button opens a fixed
 * web page in the browser. The settings button first asks for an admin code; if the code matches,
 * a second dialog edits the credentials stored under "user" and "pass", which can also be filled
 * by scanning a QR code. onCreate binds views and listeners, onResume redraws the status each time
 * the activity returns, and onActivityResult feeds scanned credentials into the open settings
 * dialog's fields.
 */
package ccm.sys.worktime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.zxing.client.android.CaptureActivity;

public class HomeActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; calling this after the content
        // is set makes Android throw an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // On API levels above 9 the thread policy permits every operation, so StrictMode does not
        // report or penalise disk or network calls made on the UI thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);

        }

        // Only txt2 and txt4 are kept in fields, because onResume rewrites their text and colour;
        // the other labels only need their font set once here.
        TextView txt1 = (TextView) findViewById(R.id.textView1);
        txt2 = (TextView) findViewById(R.id.textView2);
        TextView txt3 = (TextView) findViewById(R.id.textView3);
        txt4 = (TextView) findViewById(R.id.textView4);
        TextView txt5 = (TextView) findViewById(R.id.textView5);
        TextView txt6 = (TextView) findViewById(R.id.textView6);
        btninfo = (FontAwesomeText) findViewById(R.id.info);
        lMap = (LinearLayout) findViewById(R.id.linearLayout1);
        imgClock = (FontAwesomeText) findViewById(R.id.lblOneclock);
        imgMale = (FontAwesomeText) findViewById(R.id.lblOnemale);

        // One builder is shared by both settings dialogs. Each click on settings sets the admin
        // view and buttons again, and a correct code later overwrites them with the credentials
        // view before the second show.
        final AlertDialog.Builder popDialog = new AlertDialog.Builder(this);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Font is shared by every label, toast and dialog field on this screen, including views
        // inflated later inside click handlers.
        Font = Typeface.createFromAsset(getAssets(), "RSU_BOLD.ttf");
        // The settings field is read later by the check button, the settings dialog and onResume,
        // so it must be set before any of them can run.
        settings = getSharedPreferences(PREFRENCES_NAME, Context.MODE_PRIVATE);

        txt1.setTypeface(Font);
        txt2.setTypeface(Font);
        txt3.setTypeface(Font);
        txt4.setTypeface(Font);
        txt5.setTypeface(Font);
        txt6.setTypeface(Font);

        // If the map fragment lookup or getMap fails, the exception is swallowed and mMap can stay
        // null; every showMap method returns early in that case.
        try {
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
                    R.id.mMapView)).getMap();

            mMap.getUiSettings().setZoomControlsEnabled(
                    false);
        } catch (Exception e) {
        }

        // Opens a fixed page through an ACTION_VIEW intent, so whichever browser handles the URI
        // shows it.
        btninfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uriUrl = Uri
                        .parse("http://www.worktime-app.example/apps/worktime.html");
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchBrowser);
            }
        });
        btnCheck = (LinearLayout) findViewById(R.id.btnCheck);

        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A missing "check" value reads as "", which does not equal "11", so the user
                    // goes on to Main. Only code "11", shown in onResume as the OT check-in state,
                    // blocks the check screen.
                    String c = settings.getString("check", "");
                    if (c.equals("11")) {

                        Toast toast = Toast
                                .makeText(
                                        getApplicationContext(),
                                        "คุณไม่อยู่ในเงี่ยนไขการบันทึกเวลา เข้า - ออก",
                                        Toast.LENGTH_LONG);

                        // Restyling relies on the default toast view being a LinearLayout whose
                        // first child is the message TextView; another layout would throw a
                        // ClassCastException here.
                        LinearLayout toastLayout = (LinearLayout) toast
                                .getView();
                        TextView toastTV = (TextView) toastLayout.getChildAt(0);
                        toastTV.setTypeface(Font);
                        toastTV.setGravity(Gravity.CENTER);
                        toastTV.setTextSize(18);
                        toastTV.setTextColor(Color.RED);
                        toast.show();

                    } else {
                        Intent intent = new Intent(HomeActivity.this,
                                Main.class);
                        startActivity(intent);

                    }

                } catch (Exception e) {
                    // Any exception in the branch above ends up here and shows the same red
                    // message instead of opening Main.
                    Toast toast = Toast
                            .makeText(
                                    getApplicationContext(),
                                    "คุณไม่อยู่ในเงี่ยนไขการบันทึกเวลา เข้า - ออก",
                                    Toast.LENGTH_LONG);

                    LinearLayout toastLayout = (LinearLayout) toast.getView();
                    TextView toastTV = (TextView) toastLayout.getChildAt(0);
                    toastTV.setTypeface(Font);
                    toastTV.setTextSize(18);
                    toastTV.setGravity(Gravity.CENTER);
                    toastTV.setTextColor(Color.RED);
                    toast.show();

                }

            }
        });

        btnSetting = (LinearLayout) findViewById(R.id.btnSetting);
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A fresh admin view is inflated on every click, so the dialog never gets a view
                // that already has a parent from an earlier show.
                View Viewlayout1 = inflater.inflate(R.layout.admin,
                        (ViewGroup) findViewById(R.id.layout_dialog2));
                final EditText edtAdmin = (EditText) Viewlayout1
                        .findViewById(R.id.et_admin);

                TextView txt = (TextView) Viewlayout1
                        .findViewById(R.id.textView1);

                edtAdmin.setTypeface(Font);
                txt.setTypeface(Font);

                popDialog.setView(Viewlayout1);
                popDialog.setPositiveButton("ตกลง",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,

                                                int which) {
                                // The admin dialog is dismissed before the code is checked, so on
                                // either outcome only the next dialog or the toast stays on
                                // screen.
                                dialog.dismiss();

                                // The entered code is trimmed before the exact comparison, so
                                // surrounding spaces are accepted; any other input leads to the
                                // error toast.
                                if (edtAdmin.getText().toString().trim()
                                        .equals("ccmccm")) {

                                    View Viewlayout = inflater.inflate(
                                            R.layout.setting,
                                            (ViewGroup) findViewById(R.id.layout_dialog));
                                    // These assignments point the username and password fields at
                                    // this dialog's inputs; onActivityResult writes scanned values
                                    // into whatever these fields last referenced.
                                    username = (EditText) Viewlayout
                                            .findViewById(R.id.et_password);
                                    password = (EditText) Viewlayout
                                            .findViewById(R.id.et_phone);

                                    TextView txt = (TextView) Viewlayout
                                            .findViewById(R.id.textView1);
                                    TextView txt2 = (TextView) Viewlayout
                                            .findViewById(R.id.txt);
                                    TextView txt3 = (TextView) Viewlayout
                                            .findViewById(R.id.txt1);

                                    FontAwesomeText button = (FontAwesomeText) Viewlayout
                                            .findViewById(R.id.btnScan);
                                    // Starts the QR scanner for a result tagged REQUEST_QR_SCAN;
                                    // the scanned text comes back through onActivityResult while
                                    // this dialog stays open.
                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(
                                                    getApplicationContext(),
                                                    CaptureActivity.class);
                                            startActivityForResult(intent,
                                                    REQUEST_QR_SCAN);
                                        }
                                    });
                                    username.setTypeface(Font);
                                    password.setTypeface(Font);
                                    txt.setTypeface(Font);
                                    txt2.setTypeface(Font);
                                    txt3.setTypeface(Font);

                                    // Pre-fills the dialog with the saved credentials; each is
                                    // empty if it was never saved.
                                    String name = settings.getString("user", "");
                                    String password1 = settings.getString(
                                            "pass", "");

                                    username.setText(name);
                                    password.setText(password1);

                                    // Reusing popDialog with a new view and new buttons turns the
                                    // same builder into the credentials dialog; the admin dialog
                                    // was already dismissed above.
                                    popDialog.setView(Viewlayout);

                                    popDialog
                                            .setPositiveButton(
                                                    "ตกลง",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            dialog.dismiss();
                                                            // The field values are read at click time, so a QR
                                                            // scan made after the dialog opened is included.
                                                            String strUser = username
                                                                    .getText()
                                                                    .toString();
                                                            String strPass = password
                                                                    .getText()
                                                                    .toString();
                                                            // This local settings shadows the field but opens
                                                            // the same file in the same mode, so both refer to
                                                            // the same stored values.
                                                            SharedPreferences settings = getSharedPreferences(
                                                                    PREFRENCES_NAME,
                                                                    Context.MODE_PRIVATE);
                                                            // Each value goes through its own synchronous
                                                            // commit, so "user" is written before "pass".
                                                            settings.edit()
                                                                    .putString(
                                                                            "user",
                                                                            strUser)
                                                                    .commit();
                                                            settings.edit()
                                                                    .putString(
                                                                            "pass",
                                                                            strPass)
                                                                    .commit();
                                                            // The service is started only on OK and only after
                                                            // both values have been committed, so it runs after
                                                            // the credentials are stored.
                                                            startService(new Intent(HomeActivity.this,
                                                                    CheckStatusWorktime.class));
                                                        }
                                                    })
                                            .setNegativeButton(
                                                    "ยกเลิก",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int id) {

                                                            // Cancel leaves the stored credentials untouched,
                                                            // even if the fields were edited or filled by a
                                                            // scan.
                                                            dialog.cancel();

                                                        }
                                                    });
                                    popDialog.show();

                                } else {
                                    // A wrong admin code only shows this red toast; the
                                    // credentials dialog is never built.
                                    Toast toast = Toast
                                            .makeText(
                                                    getApplicationContext(),
                                                    "Password ไม่ถูกต้อง",
                                                    Toast.LENGTH_LONG);
                                    LinearLayout toastLayout = (LinearLayout) toast
                                            .getView();
                                    TextView toastTV = (TextView) toastLayout
                                            .getChildAt(0);
                                    toastTV.setTypeface(Font);
                                    toastTV.setTextSize(20);
                                    toastTV.setTextColor(Color.RED);
                                    toast.show();
                                }

                            }
                        }).setNegativeButton("ยกเลิก",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                popDialog.show();

            }
        });
        // Called last, after Font is loaded, because setHeader applies Font to the title.
        setHeader("ระบบเข้างาน - ออกงาน");
    }


    /**
     * Inflates the header stub, then sets the title text and font. A ViewStub inflates only once
     * and is then replaced in the hierarchy, so a second call finds no stub and fails; Font must
     * already be loaded.
     */
    public void setHeader(String barHeader) {
        ViewStub stub = (ViewStub) findViewById(R.id.vsHeader);
        View inflated = stub.inflate();

        TextView txtTitle = (TextView) inflated.findViewById(R.id.txtHeading12);
        txtTitle.setText(barHeader);
        txtTitle.setTypeface(Font);
    }

    public void btnDrop(View v) {
    }

    /**
     * Redraws the status from preferences on every resume, so values saved by other screens appear
     * on return. The checks are separate ifs: c picks the text, colour, icon and marker, and cq
     * adds the QR line. For example, c "2" shows the second label, a newline and the stored time
     * in orange, shows the clock icon and places an orange marker at the stored coordinates.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The code is kept in the field c; the other values are only needed for this redraw.
        c = settings.getString("check", "");
        String cq = settings.getString("checkqr", "");
        String t = settings.getString("time", "");
        String tq = settings.getString("timeqr", "");
        String q = settings.getString("qr", "");
        String d = settings.getString("strde", "");
        String s = settings.getString("strsick", "");

        if (c.equals("1")) {
            lMap.setVisibility(View.VISIBLE);
            imgMale.setVisibility(View.INVISIBLE);
            imgClock.setVisibility(View.VISIBLE);
            // Every non-zero state places a marker, so each parses the stored latitude and
            // longitude strings into numbers first.
            Double lat = Double.parseDouble(settings.getString("latitude", ""));
            Double lng = Double.parseDouble(settings.getString("longitude", ""));
            txt2.setText("เข้างาน \n" + t);
            txt2.setTextColor(Color.parseColor("#3CBB53"));
            showMapIn(lat, lng);

        }
        if (c.equals("2")) {
            lMap.setVisibility(View.VISIBLE);
            imgMale.setVisibility(View.INVISIBLE);
            imgClock.setVisibility(View.VISIBLE);
            Double lat = Double.parseDouble(settings.getString("latitude", ""));
            Double lng = Double.parseDouble(settings.getString("longitude", ""));
            txt2.setText("เลิกงาน" + "\n" + t);
            txt2.setTextColor(Color.parseColor("#F7AC39"));
            showMapOut(lat, lng);
        }
        if (c.equals("3")) {
            lMap.setVisibility(View.VISIBLE);
            imgMale.setVisibility(View.INVISIBLE);
            imgClock.setVisibility(View.VISIBLE);
            Double lat = Double.parseDouble(settings.getString("latitude", ""));
            Double lng = Double.parseDouble(settings.getString("longitude", ""));
            txt2.setText("ลาป่วย \nรายละเอียด - " + s + "\n" + t);
            txt2.setTextColor(Color.parseColor("#E74D43"));
            showMapSick(lat, lng);
        }
        // The OT states "11" and "12" show the other icon instead of the clock, and both use the
        // cyan OT marker; only the label and text colour differ.
        if (c.equals("11")) {
            lMap.setVisibility(View.VISIBLE);
            imgClock.setVisibility(View.INVISIBLE);
            imgMale.setVisibility(View.VISIBLE);
            Double lat = Double.parseDouble(settings.getString("latitude", ""));
            Double lng = Double.parseDouble(settings.getString("longitude", ""));
            txt2.setText("เข้างาน (OT)" + "\n" + t);
            txt2.setTextColor(Color.parseColor("#3CBB53"));
            showMapOt(lat, lng);
        }
        if (c.equals("12")) {
            lMap.setVisibility(View.VISIBLE);
            imgClock.setVisibility(View.INVISIBLE);
            imgMale.setVisibility(View.VISIBLE);
            Double lat = Double.parseDouble(settings.getString("latitude", ""));
            Double lng = Double.parseDouble(settings.getString("longitude", ""));
            txt2.setText("เลิกงาน (OT)" + "\n" + t);
            txt2.setTextColor(Color.parseColor("#F7AC39"));
            showMapOt(lat, lng);
        }

        // QR state "4" writes the QR value, its detail and its time into txt4 in red; it does not
        // move the map or the marker.
        if (cq.equals("4")) {
            txt4.setText("QR - " + q + "\nรายละเอียด - " + d + "\n" + tq);

            txt4.setTextColor(Color.parseColor("#E74D43"));

        }
        // Codes not listed here leave txt2 and the map as they already were.
        if (c.equals("0")) {
            txt2.setText("");
            lMap.setVisibility(View.INVISIBLE);
        }
        // This check runs last, so cq "0" hides the map even after a marker was placed above; for
        // example, c "1" with cq "0" ends with the map hidden.
        if (cq.equals("0")) {
            txt4.setText("");
            lMap.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Every showMap variant works the same way and differs only in marker hue: In green, Out
     * orange, Sick red, Qr azure and Ot cyan. Each removes the previous marker, so at most one
     * marker stays on the map, and then animates the camera to zoom 16 centred on the point. With
     * mMap null it does nothing.
     */
    public void showMapIn(Double latitude, Double longitude) {
        if (mMap == null) return;
        LatLng latlng = new LatLng(latitude, longitude);
        if (mMarker != null) {
            mMarker.remove();
        }
        mMarker = mMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude)).icon(
                        BitmapDescriptorFactory
                                .defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16));

    }

    /**
     * Same steps as showMapIn, with an orange marker for the check-out state.
     */
    public void showMapOut(Double latitude, Double longitude) {
        if (mMap == null) return;
        LatLng latlng = new LatLng(latitude, longitude);
        if (mMarker != null) {
            mMarker.remove();
        }
        mMarker = mMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .icon(BitmapDescriptorFactory
                        .defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16));


    }

    /**
     * Same steps as showMapIn, with a red marker for the sick-leave state.
     */
    public void showMapSick(Double latitude, Double longitude) {
        if (mMap == null) return;
        LatLng latlng = new LatLng(latitude, longitude);
        if (mMarker != null) {
            mMarker.remove();
        }
        mMarker = mMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .icon(BitmapDescriptorFactory
                        .defaultMarker(BitmapDescriptorFactory.HUE_RED)));

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16));

    }

    /**
     * Same steps as showMapIn, with an azure marker.
     */
    public void showMapQr(Double latitude, Double longitude) {
        if (mMap == null) return;
        LatLng latlng = new LatLng(latitude, longitude);
        if (mMarker != null) {
            mMarker.remove();
        }
        mMarker = mMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude)).icon(
                        BitmapDescriptorFactory
                                .defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16));

    }

    /**
     * Same steps as showMapIn, with a cyan marker for both OT states.
     */
    public void showMapOt(Double latitude, Double longitude) {
        if (mMap == null) return;
        LatLng latlng = new LatLng(latitude, longitude);
        if (mMarker != null) {
            mMarker.remove();
        }
        mMarker = mMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude)).icon(
                        BitmapDescriptorFactory
                                .defaultMarker(BitmapDescriptorFactory.HUE_CYAN)));

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16));

    }

    /**
     * Only a successful scan started with REQUEST_QR_SCAN is handled; a cancelled scan or any
     * other request leaves the credential fields unchanged. The CONTENT, FORMAT and TYPE extras
     * are read from the scanner's result intent.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == REQUEST_QR_SCAN) {
            if(resultCode == RESULT_OK){
                String content = intent.getStringExtra("CONTENT");
                String format = intent.getStringExtra("FORMAT");
                String type = intent.getStringExtra("TYPE");
                try {
                    // A null content or format throws here or in the check below, and the catch
                    // turns it into the error toast.
                    int slash = content.indexOf("/");

                    // The QR text carries "user/password"
                    if(format.equals("QR_CODE") && type.equals("TEXT") && (slash != -1)){
                        // For "bob/1234" the result is user "bob" and pass "1234"; "a/b/c" keeps
                        // only "a" and "b". For "bob/" the split drops the trailing empty part, so
                        // reading ar[1] throws and the catch shows the toast.
                        String[] ar = content.split("/");
                        String user = ar[0];
                        String pass = ar[1];
                        // If the settings dialog was never opened, username is still null; the
                        // resulting exception is caught and shown as the scan-error toast.
                        username.setText(user);
                        password.setText(pass);
                    } else {
                        // Reached when the result is not QR text or has no slash, so the fields
                        // are left as they were.
                        Toast toast = Toast.makeText(getApplicationContext(), "Can't Scan a QR-Code.", Toast.LENGTH_LONG);
                        LinearLayout toastLayout = (LinearLayout) toast.getView();
                        TextView toastTV = (TextView)toastLayout. getChildAt(0);
                        toastTV.setTypeface(Font);
                        toastTV.setTextSize(18);
                        toastTV.setTextColor(Color.RED);
                        toast.show();
                    }
                } catch (Exception e) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Can't Scan a QR-Code.", Toast.LENGTH_LONG);
                    LinearLayout toastLayout = (LinearLayout) toast.getView();
                    TextView toastTV = (TextView)toastLayout. getChildAt(0);
                    toastTV.setTypeface(Font);
                    toastTV.setTextSize(18);
                    toastTV.setTextColor(Color.RED);
                    toast.show();
                }

            }
        }
    }


    /**
     * Assigned in onCreate, then shared by the click handlers and onResume.
     */
    SharedPreferences settings;
    private static final String PREFRENCES_NAME = "myprefrences";
    LinearLayout btnCheck, btnSetting;
    /**
     * Both are null until the credentials dialog is first built; after that they refer to the
     * inputs of the most recently built dialog.
     */
    EditText username, password;
    FontAwesomeText btninfo, imgClock, imgMale;
    int count = 0;
    LinearLayout lMap;
    TextView txt2, txt4;
    Typeface Font;
    /**
     * The last "check" code read by onResume.
     */
    String c;
    LocationManager lm;
    /**
     * The single marker now on the map; each showMap call removes it and replaces it with a new
     * one.
     */
    Marker mMarker;
    /**
     * Stays null if map setup failed in onCreate; showMap methods test it before use.
     */
    GoogleMap mMap;
    double lat;
    double lng;
    /**
     * Request code passed to the scanner and matched in onActivityResult.
     */
    public static final int REQUEST_QR_SCAN = 0;
}
