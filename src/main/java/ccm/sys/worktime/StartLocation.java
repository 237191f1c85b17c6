/*
 * Schedules or cancels a repeating alarm that starts LocationNow, based on the "check" preference,
 * then stops itself during onCreate. The values "1" or "11" schedule it, and any other value,
 * including a missing one, cancels it. The alarm first fires one second after creation and then
 * repeats every fifteen minutes.
 */
package ccm.sys.worktime;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;

import java.util.Calendar;

public class StartLocation extends Service {

	private static final String PREFRENCES_NAME = "myprefrences";
	Calendar cal;
    AlarmManager alarm;
    private static long interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES; // fifteen minute loop
    private PendingIntent pendingIntent;
    SharedPreferences settings;
    
	@Override
    public IBinder onBind(Intent intent){
         return null;
    }
	
	@SuppressLint("NewApi")
	@Override
    public void onCreate(){
                    super.onCreate();
                    
                    // On API levels above 9, the thread policy is relaxed to permit everything on
                    // this thread.
                    if (Build.VERSION.SDK_INT>9) {
        				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        				StrictMode.setThreadPolicy(policy);
        			}
                    
                    cal = Calendar.getInstance();
                    cal.add(Calendar.SECOND, 1);
                    
                    Intent i = new Intent(this, LocationNow.class);
                    // Both branches use this same intent and request code 0, so cancel matches an
                    // alarm set by an earlier run.
                    pendingIntent = PendingIntent.getService(this, 0, i,0);
                   
                    alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
                   
                    SharedPreferences settings = getSharedPreferences(PREFRENCES_NAME,MODE_PRIVATE);
                    String c = settings.getString("check", "");
                    
                    if( c.equals("1") || c.equals("11") ){
                    	// RTC_WAKEUP wakes the device at each wall-clock trigger; setting again
                    	// replaces any alarm with a matching PendingIntent.
                    	alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval, pendingIntent);
                    	stopSelf();
                    }else{
                    	alarm.cancel(pendingIntent);
                    	stopSelf();
                    }

    }
         
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {              
        return super.onStartCommand(intent, flags, startId);
    }
     
    @Override
    public void onDestroy(){
          stopSelf();
          super.onDestroy();
    }
}
