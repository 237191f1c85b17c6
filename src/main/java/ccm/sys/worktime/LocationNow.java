/*
 * Background service that, once created, starts location updates and reports each fix to a fixed
 * tracking URL as an HTTP GET. For each update it reads the stored "user" and "pass" values and
 * formats the fix time as a UTC date and time. It then builds a query of position, altitude,
 * speed, heading, time, the URL-encoded user and a transformed password, and sends it on a new
 * thread. When the server answers 200 with a body of exactly "OK", the service stops itself, and
 * onDestroy then stops the location updates.
 */
package ccm.sys.worktime;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;

import at.theengine.android.bestlocation.BestLocationListener;
import at.theengine.android.bestlocation.BestLocationProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LocationNow extends Service {

    /**
     * The service is only started, never bound, so it offers no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * initLocation must run before updates start, since it creates both the provider and the
     * listener; starting without them would throw a NullPointerException.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        initLocation();
        mBestLocationProvider.startLocationUpdatesWithListener(mBestLocationListener);

    }

    /**
     * onCreate runs only once per service instance, so further start requests do not register a
     * second listener.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * The listener and provider are created only while the listener is null, so repeated calls
     * keep the existing pair. The provider is created inside that same branch.
     */
    public void initLocation() {
        if (mBestLocationListener == null) {

            mBestLocationListener = new BestLocationListener() {

                @Override
                public void onStatusChanged(String provider, int status,
                                            Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }

                @Override
                public void onLocationUpdateTimeoutExceeded(
                        BestLocationProvider.LocationType type) {

                }

                // Runs for each fix and reads the credentials fresh each time, so newly saved
                // values are used on the next report.
                @Override
                public void onLocationUpdate(Location location,
                                             BestLocationProvider.LocationType type, boolean isFresh) {

                    SharedPreferences settings = getSharedPreferences(
                            PREFRENCES_NAME, MODE_PRIVATE);
                    String name = settings.getString("user", "");
                    String password = settings.getString("pass", "");
                    String surl;
                    surl = "http://as01.tracking-server.example/gg3my/gpsgate.aspx?";

                    // Both formatters use GMT, so the date and time fields are UTC whatever the
                    // device zone is; a fix at 14:05:09 UTC gives time=140509.
                    Date dategps = new Date(location.getTime());

                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyyMMdd");
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                    timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                    String dateUTC = dateFormat.format(dategps);
                    String timeUTC = timeFormat.format(dategps);

                    String slong = "longitude=" + location.getLongitude();
                    String slat = "&latitude=" + location.getLatitude();
                    String salt = "&altitude=" + location.getAltitude();
                    String sspeed = "&speed=" + location.getSpeed();
                    String shead = "&heading=" + location.getBearing();
                    String sdate = "&date=" + dateUTC;
                    String stime = "&time=" + timeUTC;
                    // The user name is URL-encoded. The password goes through m_InvertString,
                    // whose output holds only ASCII letters and digits, so it needs no encoding.
                    String suser = "&username=" + Uri.encode(name);
                    String spwd = "&pw=" + m_InvertString(password);

                    String stotal = surl + slong + slat + salt + sspeed + shead
                            + sdate + stime + suser + spwd;
                    // Each fix sends its request on a separate new thread, which keeps the network
                    // call off the thread that delivers location updates.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                URL urlPost = new URL(stotal);
                                HttpURLConnection conn = (HttpURLConnection) urlPost
                                        .openConnection();

                                conn.setRequestMethod("GET");
                                conn.setInstanceFollowRedirects(true);
                                conn.setUseCaches(false);

                                // The body is read only on a 200 response. It is read byte by byte
                                // and decoded with the platform default charset, and only an exact
                                // "OK" with no extra characters stops the service.
                                int resultServer = conn.getResponseCode();
                                if (resultServer == HttpURLConnection.HTTP_OK) {
                                    InputStream is = conn.getInputStream();
                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                    int i = -1;
                                    while ((i = is.read()) != -1) {
                                        bos.write(i);
                                    }

                                    byte[] result = bos.toByteArray();
                                    bos.close();
                                    String data = new String(result);

                                    if (data.equals("OK")) {
                                        stopSelf();
                                    }

                                }

                                conn.disconnect();
                            } catch (MalformedURLException e) {

                                // Failures are only printed; the service keeps running, and the
                                // next fix sends a new request.
                                e.printStackTrace();

                            } catch (IOException e) {
                                e.printStackTrace();

                            }
                        }
                    }).start();

                }

            };

            //*** Initialize the Best Location Provider ***//
            if (mBestLocationProvider == null) {
                mBestLocationProvider = new BestLocationProvider(this, true,
                        true, 10000, 1000, 2, 0);
            }
        }

    }

    // Reverses the string, mirrors digits (0<->9) and letters (a<->Z, A<->z); other characters are dropped
    private String m_InvertString(String strToInvert) {
        // Works from the last character to the first. For example, "ab1" becomes "8YZ": 1 becomes
        // 8, b becomes Y and a becomes Z. A null input returns null, "" returns "", and non-ASCII
        // letters and symbols are dropped.
        StringBuilder sbk = null;
        if (strToInvert != null) {
            sbk = new StringBuilder();
            int iLength = strToInvert.length();
            char c;
            for (int iIndex = iLength - 1; iIndex >= 0; iIndex--) {
                c = strToInvert.charAt(iIndex);
                if ((c >= '0') && (c <= '9')) {
                    // Each digit d maps to 9 minus d, so 3 becomes 6 and 0 becomes 9.
                    sbk.append((char) (9 - (c - '0') + '0'));
                } else if ((c >= 'a') && (c <= 'z')) {
                    sbk.append((char) (25 - (c - 'a') + 'A'));
                } else if ((c >= 'A') && (c <= 'Z')) {
                    sbk.append((char) (25 - (c - 'A') + 'a'));
                }
            }
        }

        return (sbk != null) ? sbk.toString() : null;
    }

    /**
     * This is the same preferences file name HomeActivity uses, so this service reads the
     * credentials saved from its settings dialog.
     */
    private static final String PREFRENCES_NAME = "myprefrences";
    BestLocationProvider mBestLocationProvider;
    BestLocationListener mBestLocationListener;

    /**
     * Stops the location updates so the listener no longer sends reports after the service ends.
     */
    @Override
    public void onDestroy() {

        this.mBestLocationProvider.stopLocationUpdates();
        stopSelf();
        super.onDestroy();
    }

}
