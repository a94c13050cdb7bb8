/*
 * Sets up the app's single activity on top of JaltatraActivity: it keeps the screen on, sets the
 * launcher icon, can fix the orientation, and on Android N or later installs a VM policy with no
 * checks enabled. It picks a splash image that matches the current orientation and loads MultiDex
 * when the base context is attached. GetResourceID hands the base class an array of layout, view,
 * sound and color IDs for the capture screen, and SetQRCode shows any code it receives as a toast.
 */
package de.sf.sf;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import com.jaltatra.mobile.amp.JaltatraActivity;
import androidx.multidex.MultiDex;

public class MainActivity extends JaltatraActivity {

	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The keep-screen-on flag is set before super.onCreate, so the window carries it from the
		// start.
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		this.setApplicationIcon(R.drawable.launcher_icon);
		// Fixed at 0, so neither branch runs and the system default orientation applies. A value
		// of 1 would force landscape and 2 would force portrait.
		int ScreenOrientation=0;//0default;1landscape;2portrait;
		if(ScreenOrientation==1)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if(ScreenOrientation==2)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
	    if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N)
	    {
			// The builder has no detections enabled, so this replaces any earlier VM policy with
			// one that checks nothing.
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
	    }

	}

	@Override
	public void onStartSplash(ImageView splashView) {
		// Any orientation other than landscape, including undefined, gets the portrait image.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			splashView.setImageResource(R.drawable.launcher_image_landscape);
		}
		else
		{
			splashView.setImageResource(R.drawable.launcher_image_portrait);
		}
		// FIT_XY stretches the image to fill the view and ignores its aspect ratio.
		splashView.setScaleType(ScaleType.FIT_XY);
	}

	@Override
	public void onEndSplash() {
	}

	@Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base); 
		// Runs after super.attachBaseContext, because MultiDex needs the base context in place.
		MultiDex.install(this);
    }
	
	@Override
	public int[] GetResourceID()
	{
		// Each position holds the meaning given in its trailing label, and 0 fills slots with no
		// resource.
		int[] arrID={	0,//int Sound_IDs;
						0,//int Handler_IDs;
						R.layout.capture,//int Layout_IDs;
						R.id.viewfinder_view,//int Layout_viewfinder_view;
						0,//int Layout_camera_Preview;
						R.id.preview_view,//int Layout_preview_view;
						R.raw.beep,//int Raw_beep;
						R.id.auto_focus,//int ID_Auto_focus;
						R.id.restart_preview,//int ID_Restart_Preview;
						R.id.decode_succeeded,//int ID_decode_succeeded;
						R.id.decode_failed,//int ID_decode_failed;
						R.id.decode,//int ID_decode;
						R.id.return_scan_result,//int ID_return_scan_result;
						R.id.launch_product_query,//int ID_launch_product_query;
						R.id.quit,//int ID_quit;
						R.color.viewfinder_mask,//int Color_viewfinder_mask;
						R.color.result_view,//int Color_result_view;
						R.color.viewfinder_frame,//int Color_viewfinder_frame;
						R.color.viewfinder_laser,//int Color_viewfinder_laser;
						R.color.possible_result_points,//int Color_possible_result_points;
		};
		return arrID;
	}

	@Override
	public void SetQRCode(String szCode) {
		Toast.makeText(this, szCode, Toast.LENGTH_LONG).show();
	}
	
	static {
	    // Runs once when the class loads, before any instance exists.
	    initNDK(null);
	  }
}
