package com.lanviza;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helps retrieving horizontal amount of data in regards to
 * 	the current device, its operating system and its hardware.
 */
public class DeviceInfo {
    private static final String OS_VERSION_PROPERTY = "os.version";
    private static final String TEST_KEYS_TAG = "test-keys";
    private static final String SUPERUSER_PATH = "/system/app/Superuser.apk";
    private static final String CPU_DIR_PATH = "/sys/devices/system/cpu/";
    private static final String MEMINFO_PATH = "/proc/meminfo";
    
    /**
     * Each byte becomes two lowercase hex digits, e.g. {0x0a, 0xff} gives "0aff".
     */
    private static String toHex(byte[] bytes) {		
		Formatter formatter = new Formatter();
		
		for (byte b : bytes) {
		    formatter.format("%02x", b);
		}

		return formatter.toString();
   }
    
    /**
     * -1 means not yet read; getCpuCount() caches the first result, including its fallback of 1.
     */
    private int cpuCount = -1;
    private int memorySize = -1;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int screenDensity = 0;
    private DisplayMetrics displayMetrics = null;
    
    public String getDeviceId(final Context context) {
    	try {
		    String androidId = Settings.Secure.getString(context
		            .getContentResolver(), Settings.Secure.ANDROID_ID);
		
		    // Ids that are null or shorter than 8 characters are rejected, and the telephony id is
		    // used instead.
		    if (androidId == null || androidId.length() < 8) {
		    	throw new Exception();
		    }
		    else {
		    	return androidId;
		    }
    	}
    	catch (Exception e) {
		    try {
		    	TelephonyManager manager = (TelephonyManager) context
		    			.getSystemService(Context.TELEPHONY_SERVICE);
		    	
		    	return manager.getDeviceId();
		    }
		    catch (Exception e2) {
		    	// Gives up with an empty string, so this method never returns null from its own
		    	// code.
		    	return "";
		    }
    	}
	}
    
    /**
     * Returns amount of RAM in kilobytes
     * 
     * @return int value of memory in kilobytes or 0 if cant tell
     */
    public int getMemorySize() {
    	try {
    		if (memorySize >= 0) {
    			return memorySize;
    		}
    		else {
    			// Set to 0 before reading, so a failed read is cached too and /proc/meminfo is
    			// read at most once.
    			memorySize = 0;
    		}
    		
    	    // Matches lines such as "MemTotal:  3855384 kB" and captures 3855384.
    	    Pattern pattern = Pattern.compile("^MemTotal:\\s*(\\d+)\\s*kB");
    	    BufferedReader reader = new BufferedReader(new FileReader(MEMINFO_PATH));
    	    String line;
    	    
    	    while ((line = reader.readLine()) != null) {
    	    	 Matcher matcher = pattern.matcher(line);
    	        
    	         if (matcher.matches()) {
    	   	    		memorySize = Integer.valueOf(matcher.group(1));    	        	 
    	   	    		break;
    	         }
    	    }
    	    
    	    // Not reached if reading throws, so the reader stays open on that path.
    	    reader.close();    	    
    	    
    	    return memorySize;
    	}
    	catch (Exception e) {
    		Log.e(Constants.LOG_TAG, "failed to get memory size");
    	}
    	
    	return 0;
    } 
    
    public int getCpuCount() {
    	try {
    		if (cpuCount >= 0) {
    			return cpuCount;
    		}
    		
            return (cpuCount = new File(CPU_DIR_PATH).listFiles(
					new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							// Matches cpu and digits, e.g. cpu0..cpu11, so cpufreq or cpuidle are
							// not counted.
							return Pattern.matches("cpu[0-9]+", filename);
						}		
					}).length);
    	}
    	catch (Exception e) {
    		// Any failure, including a null directory listing, is counted as one CPU.
    		cpuCount = 1;
    		
    		return 1;
    	}
    }
    
    /**
     * 	Get OS Version
     * 
     * @return OS version string
     */
	public String getOsVersion() {
		return System.getProperty(OS_VERSION_PROPERTY);
	}

	/**
	 * 	Is test keys? or is there super user?
	 */
	public boolean isRootedOrTestBuild() {
		// "test-keys" in the build tags means a test build
		String buildTags = Build.TAGS;
		
		if (buildTags != null && buildTags.contains(TEST_KEYS_TAG)) {
			return true;
		}
		else {
			// if there is a Superuser APK available, it means it
			// has been rooted
			try {
			    File file = new File(SUPERUSER_PATH);

			    if (file.exists()) {
			    	return true;
			    }
			    else {
			    	return false;
			    }
			}
			catch (Throwable e) {				
			}
			
			return false;
		}
	}

	private void loadDisplayMetrics(Context context) {
		// we don't retrieve screen width & height every time we get a 
		// request since this data is static on a given handheld device
		if (displayMetrics == null) {
			displayMetrics = context.getResources().getDisplayMetrics();	
			screenWidth = displayMetrics.widthPixels;
			screenHeight = displayMetrics.heightPixels;
			screenDensity = displayMetrics.densityDpi;
		}
	}
	
	public int getScreenWidth(Context context) {
		loadDisplayMetrics(context);
		
		return screenWidth;
	}

	public int getScreenHeight(Context context) {
		loadDisplayMetrics(context);
		
		return screenHeight;
	}

	public int getScreenDensity(Context context) {
		loadDisplayMetrics(context);
		
		return screenDensity;
	}
}
