/*
 * Cordova host activity. On its first creation in a process it copies bundled database files from
 * assets into the app's data directories. It also locks the screen to the current rotation for a
 * while, reads preference entries from the config xml into a Bundle, and loads the Cordova start
 * page. Static fields expose the latest instance, the BluetoothManager, a device list and the
 * connected device to other code through static getters. When a result for request code 111 comes
 * back it asks for coarse location, and on destroy it stops LE scanning and blanks the page.
 */
package cz.pelvonix.mbk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.welrilia.Brsp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends CordovaActivity 
{
	private Brsp _brsp;
    private BluetoothDevice _selectedDevice;

    /**
     * Fields to make the whole thing work as a singleton    
     */



    private static ArrayList<BluetoothDevice> _deviceList = new ArrayList<BluetoothDevice>();
    /**
     * Holds only what setConnectedDevice stores; starts null.
     */
    private static BluetoothDevice _connectedDevice = null;
    private static boolean _firstCreateApp = false;

    /**
     * Set in onCreate, so it is null before the first creation and points to the newest activity
     * afterwards.
     */
    private static MainActivity _instance;

    /**
     * Assigned in onCreate; getBleManager returns null before that.
     */
    static private BluetoothManager _bluetoothManager;
    public static BluetoothManager getBleManager(){
        return _bluetoothManager;
    }

    /**
     * Returns the static list itself, not a copy, so changes made by a caller are seen by every
     * other caller.
     */
    public static ArrayList DeviceList(){
        return _deviceList;
    }

    public static BluetoothDevice ConnectedDevice()
    {
        return _connectedDevice;
    }

    public static void setConnectedDevice(BluetoothDevice d){
        _connectedDevice = d;
    }

	public static MainActivity Instance(){
		return _instance;
	}

    // Delay before the manifest orientation is restored
    private static final int SPLASH_DISPLAY_TIMEOUT = 100000;
    
    // Splash screen override preference name
    private static final String SHOW_SPLASH_SCREEN_PREFERENCE_NAME = "showsplashscreen";
    
    // Preferences loaded from the config xml
    private Bundle preferences;

    /**
     * Log tag, also reused as the print job name elsewhere.
     */
    private static final String TAG = "MBC";
    
    /**
     * Request code passed to requestPermissions in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;  

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        // Must run first so the Cordova activity is set up before the URL and configuration steps
        // below.
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        _instance = this;

        // The static flag makes the assets copy once per process, not on each activity
        // re-creation. A new process copies again, but copy keeps the files that exist.
        if (!_firstCreateApp) {
            initDatabase(); // copy the bundled database files
            _firstCreateApp = true;
        }

        // Saves the orientation requested by the manifest before it is overridden below.
        int defaultOrientation = this.getRequestedOrientation();        
        this.setRequestedOrientation(getCurentOrientation());        
        
        Handler handler = new Handler();
        // Restores the saved orientation after SPLASH_DISPLAY_TIMEOUT + 100 = 100100 ms, about 100
        // seconds, using a Handler on the thread that runs onCreate.
        handler.postDelayed(
                  new Runnable() {
                      @Override public void run()
                      {
                         // The Runnable captures defaultOrientation, which works because that
                         // local variable is never reassigned.
                         MainActivity.this.setRequestedOrientation(defaultOrientation);
                      }
                  },
                  SPLASH_DISPLAY_TIMEOUT+100);
          
        keepRunning = false;                
        
        // Preferences are read before the start URL loads.
        this.loadConfiguration();        
        super.loadUrl(Config.getStartUrl());
        this.getApplicationContext();

        // Stored in a static field, so getBleManager stays usable from static code after the
        // activity is created.
        _bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
        super.onResume();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result for request code 111 triggers the permission check.
        if (requestCode == 111) {
            // On SDK >= 23 (Marshmallow) request the location permission if it is not granted yet
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Goes through Instance(), the newest activity, rather than this. Before API 23,
                // location permission is granted at install time, which is why the check is
                // skipped there.
                if (Instance().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Instance().requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                }
            }
        }
    }

    @Override
    public void onDestroy() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Depends on onCreate having set _bluetoothManager.
            _bluetoothManager.getAdapter().stopLeScan(null);
        }

        Log.v(TAG, "onDestroy, before super" );

        // Replaces the page with about:blank before the superclass teardown runs.
        loadUrl("about:blank");

        super.onDestroy();
    }
    
    
	/**
	 * Get string property for name from preference setting.
	 *
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	private String getStringPreference(String name, String defaultValue) {
		String value;
		// Returns defaultValue when loadConfiguration has not filled the bundle yet, or when the
		// name is missing from it.
		if (this.preferences != null) {
			value = this.preferences.getString(name);
			if (value != null) {
				return value;
			}
		}
		return defaultValue;
	}
    
    

	/**
	 * Detect if current orientation is portrait or landscape and returns flags according to screen rotation
	 *
	 * @return
	 */
	 private int getCurentOrientation() 
	 {
	       // getWidth and getHeight give the size of the display as it is currently rotated.
	       Display getOrient = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	       int orientation = Configuration.ORIENTATION_UNDEFINED;
	       // Square displays count as landscape because of the >= comparison. For example,
	       // 1080x1920 at ROTATION_0 gives false and PORTRAIT, while 1920x1080 at ROTATION_270
	       // gives true and REVERSE_LANDSCAPE.
	       boolean defaultAsLandscape = (getOrient.getWidth() >= getOrient.getHeight() ? true : false);
	       switch(getOrient.getRotation())
	       {
	           case Surface.ROTATION_0:       
	               if(defaultAsLandscape)
	                   orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	               else 
	                   orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;             
	               break;
	               
	           case Surface.ROTATION_90:
	               if(defaultAsLandscape)
	                   orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	               else 
	                   orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;               
	               break;
	               
	           case Surface.ROTATION_180:
	               if(defaultAsLandscape)
	                   orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	               else 
	                   orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;            
	               break;
	               
	           case Surface.ROTATION_270: 
	               if(defaultAsLandscape)
	                   orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	               else 
	                   orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;               
	               break;
	               
	           // Any rotation value other than the four Surface constants leaves the orientation
	           // unspecified.
	           default:
	              orientation =  ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;             
	       }
	   	return orientation;
	} // of method
	 
	 
	   /**
	    * Load configuration from cordova/config files
	    */
	   private void loadConfiguration() {
	       // An existing bundle is kept, so repeated loads merge and a later value replaces an
	       // earlier one with the same name.
	       if (this.preferences == null) {
	           this.preferences = new Bundle();
	       }

	       // getIdentifier returns 0 when no resource matches, so config.xml is tried first and
	       // cordova.xml second.
	       int id = getResources().getIdentifier("config", "xml", getPackageName());
	       if (id == 0) {
	           id = getResources().getIdentifier("cordova", "xml", getPackageName());
	           Log.i("CordovaLog", "config.xml missing, reverting to cordova.xml");
	       }
	       if (id == 0) {
	           Log.i("CordovaLog", "cordova.xml missing. Ignoring...");
	           return;
	       }
	       XmlResourceParser xml = getResources().getXml(id);
	       // Starting at -1 means the first pass skips the tag check and calls next() to reach the
	       // first event.
	       int eventType = -1;
	       while (eventType != XmlResourceParser.END_DOCUMENT) {
	           if (eventType == XmlResourceParser.START_TAG) {
	               String strNode = xml.getName();
	               // Only preference elements are stored, as name/value string pairs.
	               if (strNode.equals("preference")) {
	                   String name = xml.getAttributeValue(null, "name");
	                   String value = xml.getAttributeValue(null, "value");
	                   Log.d("CordovaLog", "Found preference for " + name + "=" + value);
	                   this.preferences.putString(name, value);
	               }
	           }
	           // Parser exceptions are printed and not rethrown, and the loop continues with the
	           // previous eventType.
	           try {
	               eventType = xml.next();
	           } catch (XmlPullParserException e) {
	               e.printStackTrace();
	           } catch (IOException e) {
	               e.printStackTrace();
	           }
	       }
	       // Releases the parser once END_DOCUMENT is reached.
	       xml.close();
	   }
	   
    
  /* ##################################  PRIVATE  ######################################### */
  	private void initDatabase() {
		try {

			  // Every target path below is built from this class's package name under /data/data.
			  String pName = this.getClass().getPackage().getName();

		      String dirName = "/data/data/" + pName + "/app_database/";
		      String fileNameSrc = "Databases.db";
		      String fileNameTrg = "Databases.db";

		      String dirNameMd5 = "/data/data/" + pName + "/app_database/file__0/";
			  String fileNameMd5Src = "0000000000000001.db";
			  String fileNameMd5Trg = "0000000000000001.db";

		      // Order matters because copy creates only one directory level. This copy creates
		      // app_database/, which the next copy needs before it can create file__0/ inside it.
		      copy(fileNameSrc, dirName, fileNameTrg);
			  copy(fileNameMd5Src, dirNameMd5, fileNameMd5Trg);


			  //HTML5
			  File checkDirectoryHtml5 = new File("/data/data/" + pName + "/app_webview");
			  // Creates app_webview so the following copy can create databases/ as a single level.
			  if (!checkDirectoryHtml5.exists()) {
				  checkDirectoryHtml5.mkdir();
			  }
			  String dirNameHtml5 = "/data/data/" + pName + "/app_webview/databases/";
			  String dirNameMd5Html5 = "/data/data/" + pName + "/app_webview/databases/file__0/";
			  String fileNameHtml5Src = "Databases2.db";
			  String fileNameHtml5Trg = "Databases.db";
			  String fileNameMd5Html5Src = "0000000000000001.db";
			  // The target name differs from the source name; the asset is stored as "1".
			  String fileNameMd5Html5Trg = "1";

			  // Must run before the next copy, since it creates databases/, the parent of
			  // file__0/.
			  copy(fileNameHtml5Src, dirNameHtml5, fileNameHtml5Trg);
			  copy(fileNameMd5Html5Src, dirNameMd5Html5, fileNameMd5Html5Trg);

		  }

		catch (IOException e) {}
  	}
  	
  	
	/**
	 * Copies an asset to dirNameTrg + fileNameTrg unless that file exists already. dirNameTrg
	 * must end with "/" and its parent must exist, because mkdir creates one level and its result
	 * is not checked.
	 */
	void copy(String fileNameSrc, String dirNameTrg, String fileNameTrg) throws IOException  {

	      // The mkdir result is ignored. If creation fails, the FileOutputStream below throws.
	      File CheckDirectory;
	      CheckDirectory = new File(dirNameTrg);
	      if (!CheckDirectory.exists()) {
			    CheckDirectory.mkdir();
	      }
	      // A file that already exists is never overwritten, so a changed asset does not replace
	      // an earlier copy.
	      if (new File(dirNameTrg + fileNameTrg).exists()) {
	    	  return;
	      }
	 
	      // fileNameSrc is looked up in the app's assets.
	      InputStream in = this.getApplicationContext().getAssets().open(fileNameSrc);
	      OutputStream out = new FileOutputStream(dirNameTrg + fileNameTrg);
	 
	      // Transfer bytes from in to out
	      byte[] buf = new byte[1024];
	      int len;
	      // The loop ends when read returns -1 at the end of the asset; each pass writes only the
	      // len bytes actually read.
	      while ((len = in.read(buf)) > 0) {
	    	      out.write(buf, 0, len);
	      }

	      // Both streams are closed only on this normal path.
	      in.close();
	      out.close();
	}
}
