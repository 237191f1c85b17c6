package ccm.sys.worktime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Connectivity extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    			Intent in=new Intent(context, StartLocation.class);
				context.startService(in);
    }
    
}
