/*
 * Logs a snapshot of memory use in megabytes: native heap figures from Debug, Java heap figures
 * from Runtime, and system-wide figures from ActivityManager through the app context. Each byte
 * count is divided by 1048576 (1024 × 1024) and printed with exactly six decimals.
 */
package com.vellevan.collectlibrary.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import com.vellevan.collectlibrary.CollectApp;

import java.text.DecimalFormat;

public class MemoryHelper {
	
	public static void displayMemoryInfo() {
		Double nativeHeapAllocated = Double.valueOf(Debug.getNativeHeapAllocatedSize() / Double.valueOf(1048576));
		Double nativeHeapAvailable = Double.valueOf(Debug.getNativeHeapSize() / Double.valueOf(1048576));
		Double nativeHeapFree = Double.valueOf(Debug.getNativeHeapFreeSize() / Double.valueOf(1048576));
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(6);
		df.setMinimumFractionDigits(6);
		Runtime rt=Runtime.getRuntime();
		// total is the heap the VM currently holds, max the limit it may grow to, and free the
		// unused part of total.
		Double total = rt.totalMemory()/Double.valueOf(1048576);
		Double max = rt.maxMemory()/ Double.valueOf(1048576);
		Double free = rt.freeMemory()/ Double.valueOf(1048576);
	    Log.d("tag","debug. =================================");
	    Log.d("tag","debug.heap native: allocated " + df.format(nativeHeapAllocated) + "MB of " + df.format(nativeHeapAvailable) + "MB (" + df.format(nativeHeapFree) + "MB free)");
	    Log.d("tag", "debug.memory: allocated: "+df.format(total) + "MB of " + df.format(max) + "MB (" + df.format(free) + "MB free)");    
	    
	    
	    ActivityManager am = (ActivityManager) CollectApp.getCollectContext().getSystemService(Context.ACTIVITY_SERVICE);
	    // The per-app heap limit in MB, logged as is.
	    int memoryClass = am.getMemoryClass();
	    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
	    am.getMemoryInfo(memoryInfo);
	    Log.v("tag", "memoryClass:" + Integer.toString(memoryClass));
	    
	    Double availableMemory = Double.valueOf((double)memoryInfo.availMem)/Double.valueOf(1048576);
	    Double nearMemory = Double.valueOf((double)memoryInfo.threshold)/Double.valueOf(1048576);
	    // The margin left before the system treats memory as low; it is negative below the
	    // threshold. Example: 512 MB available with a 128 MB threshold logs 384 remaining.
	    Double remainingMemory = availableMemory-nearMemory;
	    Log.d("tag", "activity.memory: avail: " + df.format(availableMemory) + "MB min: " + df.format(nearMemory) + "MB (" + df.format(remainingMemory) + "MB remaining)");

	}
}
