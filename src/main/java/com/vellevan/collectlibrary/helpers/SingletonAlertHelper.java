package com.vellevan.collectlibrary.helpers;

import com.vellevan.rdmscollect.objects.AlertItem;

import java.util.concurrent.CopyOnWriteArrayList;

public class SingletonAlertHelper {
	private static SingletonAlertHelper alertInstance = null;
	
	/**
	 * Copy-on-write, so loops over it work on a snapshot while the list changes.
	 */
	public static CopyOnWriteArrayList<AlertItem> alerts;
	//lock guarding updates of the alerts list
    public static Object reportLock = new Object();
    

	static {
		alerts = new CopyOnWriteArrayList<AlertItem>();
	}
	
	public static synchronized SingletonAlertHelper getInstance() {
		if (alertInstance == null) {
			alertInstance = new SingletonAlertHelper();
		}
		return alertInstance;
	}
	
	private SingletonAlertHelper() {
	}


    //prevent duplicates by searching on alertGuid
    public static boolean doesItemExist(AlertItem newItem) {
        boolean result = false;
        for (AlertItem item : alerts){
        	if( item.getAlertGuid().equals(newItem.getAlertGuid())){
        		result = true;
        		break;
        	}
        }
        return result;
    }
    
    /*updates an alert based on alertId
     * by replacing the matching item in a new copy of the collection.
     */
    public static void updateAlertItem(AlertItem alertItem){
    	// The rebuild and field swap run under reportLock, so two updates can't interleave.
    	synchronized(reportLock){
     		CopyOnWriteArrayList<AlertItem> tempItems = new CopyOnWriteArrayList<AlertItem>();
    			for (AlertItem tmp : alerts) {
    				// Every item with a matching id is replaced. If none matches, alertItem is not
    				// added.
    				if(tmp.getAlertId() == alertItem.getAlertId()){
    					tempItems.add(alertItem);
    				} else {
    					tempItems.add(tmp);
    				}
    			}
    			alerts.clear();
    			alerts = tempItems;
  
    	}
    }

}
