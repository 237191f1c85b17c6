package ccm.sys.worktime;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.os.StrictMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CheckStatusWorktime extends Service {
	private static final String PREFRENCES_NAME = "myprefrences";
	@Override
	public IBinder onBind(Intent intent) {
		return null;
		
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Allow network access on the main thread
		if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
		}
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences settings = getSharedPreferences(PREFRENCES_NAME, MODE_PRIVATE);
		String t_sr=settings.getString("ser", "login.worktime.example/gg3my");
	    String user=settings.getString("user", "");
    	String pass=settings.getString("pass", "");
    	String pw=m_InvertString(pass);
    	
    	String t_url="http://"+t_sr+"/gpsgate.aspx?username="+Uri.encode(user)+"&pw="+pw+"&date=20140603&time=050437";
    	
		new Thread(new Runnable() {
			public void run() {
				URL url = null;
				try {
					url = new URL(t_url);
					HttpURLConnection conn;
					conn = (HttpURLConnection) url.openConnection();

					conn.setRequestMethod("GET");
					conn.setInstanceFollowRedirects(true);
					conn.setUseCaches(false);

					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

						InputStream in = conn.getInputStream(); // get data from server
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						int ch;
						while ((ch = in.read()) != -1) {
							bos.write(ch);
						}
						byte[] data = bos.toByteArray();

						bos.close();
						String m_return = new String(data);


						if (m_return.equals("OK")) {
							settings.edit().putString("return", "ok").commit();
							onCheck();
						}
						if (m_return.equals("ERROR Server disconnected")) {
							settings.edit().putString("return", "error").commit();
							onCheck();

						}
						if (m_return.equals("ERROR Wrong username or password")) {
							settings.edit().putString("return", "error").commit();
							onCheck();

						}
					}
					else {
						settings.edit().putString("return", "disconn").commit();	
						onCheck();
					}
					conn.disconnect();
				} catch (MalformedURLException e) {
					e.printStackTrace();

				} catch (IOException e) {
					e.printStackTrace();
					settings.edit().putString("return", "disconn").commit();
				}
			}
		}).start();

		return super.onStartCommand(intent, flags, startId);
	}
	private String m_InvertString(String p_Text) {
		StringBuilder l_Return = null;

		if (null != p_Text)
        {
            l_Return = new StringBuilder();
			int l_Length = p_Text.length();
			for (int l_Index = (l_Length-1); l_Index >= 0; l_Index--)
			{
				char l_Char = p_Text.charAt(l_Index);

				// is digit ?
				if ((l_Char >= '0') && (l_Char <= '9'))
				{
					// 0 -> 9, 1 -> 8 etc.
					char l_NewChar = (char) (9 - (l_Char - '0') + '0');
					l_Return.append(l_NewChar);
				}
				else if ((l_Char >= 'a') && (l_Char <= 'z'))
				{
					// a -> Z, b -> Y etc.
					char l_NewChar = (char) (25 - (l_Char - 'a') + 'A');
					l_Return.append(l_NewChar);
				}
				else if ((l_Char >= 'A') && (l_Char <= 'Z'))
				{
					// A -> z, B -> y etc.
					char l_NewChar = (char) (25 - (l_Char - 'A') + 'a');
					l_Return.append(l_NewChar);
				}
			}
        }

		return (null != l_Return ? l_Return.toString() : null);
	}
	public void onCheck(){
		SharedPreferences settings = getSharedPreferences(PREFRENCES_NAME, MODE_PRIVATE);
		String t_sr=settings.getString("ser", "login.worktime.example/gg3my");
	    String user=settings.getString("user", "");
    	String pass=settings.getString("pass", "");
    	String pw=m_InvertString(pass);
    	
    	String t_url="http://"+t_sr+"/gpsgate.aspx?username="+Uri.encode(user)+"&pw="+pw+"&date=20140603&time=050437";
    	
    	URL url = null;
		try {
			url = new URL(t_url);
			HttpURLConnection conn;
			conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("GET");
			conn.setInstanceFollowRedirects(true);
			conn.setUseCaches(false);

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				
				InputStream in = conn.getInputStream(); // get data from server
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int ch;
				while ((ch = in.read()) != -1) {
					bos.write(ch);
				}
				byte[] data = bos.toByteArray();

				bos.close();
				String m_return = new String(data);
			

				if (m_return.equals("OK")) {
					settings.edit().putString("return", "ok").commit();
				}
				if (m_return.equals("ERROR Server disconnected")) {
					settings.edit().putString("return", "error").commit();
					
				}
				if (m_return.equals("ERROR Wrong username or password")) {
					settings.edit().putString("return", "error").commit();
					
				}
			}
			else {
				settings.edit().putString("return", "disconn").commit();	
			}
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
			settings.edit().putString("return", "disconn").commit();
		}
	}
}
