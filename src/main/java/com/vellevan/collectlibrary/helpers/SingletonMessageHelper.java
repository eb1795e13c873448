/*
 * Holds message state in static fields: a message list, a queue of message DTOs, and two maps.
 * doesItemExist and updateMessageItem work on the static messages list directly, so callers do not
 * need the singleton instance. Replacement builds a new CopyOnWriteArrayList under reportLock and
 * swaps it in, while readers iterate whichever list they fetched.
 */
package com.vellevan.collectlibrary.helpers;

import com.vellevan.rdmscollect.objects.MessageItem;
import com.vellevan.rdmscollect.objects.UserMessageDTO;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SingletonMessageHelper {
	private static SingletonMessageHelper messageInstance = null;
	
	public static CopyOnWriteArrayList<MessageItem> messages;
	public static CopyOnWriteArrayList<UserMessageDTO> messagesQueue;
	/**
	 * userMap maps integer keys to strings and idMap maps strings to integer keys; nothing in this
	 * class reads or fills them.
	 */
	public static HashMap<Integer, String> userMap;
	public static HashMap<String, Integer> idMap;
	
	//lock guarding updates of the messages list
    public static Object reportLock = new Object();
    

	static {
		messages = new CopyOnWriteArrayList<MessageItem>();
		messagesQueue = new CopyOnWriteArrayList<UserMessageDTO>();
		userMap = new HashMap<Integer, String>();
		idMap = new HashMap<String, Integer>();
	}
	
	public static synchronized SingletonMessageHelper getInstance() {
		if (messageInstance == null) {
			messageInstance = new SingletonMessageHelper();
		}
		return messageInstance;
	}
	
	private SingletonMessageHelper() {
	}

	
    //prevent duplicates by searching on messageGuid
    public static boolean doesItemExist(MessageItem newItem) {
        boolean result = false;
        for (MessageItem item : messages){
        	if( item.getMessageGuid().equals(newItem.getMessageGuid())){
        		result = true;
        		break;
        	}
        }
        return result;
    }
    
    /*updates a message based on messageId
     * by replacing the matching item in a new copy of the collection.
     */
    public static void updateMessageItem(MessageItem msgItem){
    	synchronized(reportLock){
     		CopyOnWriteArrayList<MessageItem> tempItems = new CopyOnWriteArrayList<MessageItem>();
    			for (MessageItem tmp : messages) {
    				if(tmp.getMessageId() == msgItem.getMessageId()){
    					tempItems.add(msgItem);
    				} else {
    					tempItems.add(tmp);
    				}
    			}
    			// A reader that already holds the old list reference sees it emptied, while later
    			// reads of messages get the rebuilt copy.
    			messages.clear();
    			messages = tempItems;
  
    	}
    }

}
