/*
 * Keeps the signed-in user's messages in memory and in private app files, and works with the web
 * service to send messages and alerts, mark messages read and pull new messages into the user
 * database. Downloaded messages are written by saveMsg to files named by user and guid.
 * loadMessages reads them back into a guid map and a list. The send and read tasks do their
 * network work on AsyncTask threads, then update the shared SingletonMessageHelper or
 * SingletonAlertHelper lists and the database, and broadcast refresh intents. Send results go to
 * the one registered OnMessageDoneListener, and failure text is kept in lastMessageError.
 * getMessagesFromObject stores new messages in the database and then has updateMessagesTable
 * rebuild the shared list from it.
 */
package com.vellevan.collectlibrary.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;
import com.vellevan.collectlibrary.requests.EGRTErrorCode;
import com.vellevan.collectlibrary.requests.GRTBaseResponse;
import com.vellevan.collectlibrary.requests.GetMessageResponse;
import com.vellevan.collectlibrary.requests.NotificationInfoResponse;
import com.vellevan.collectlibrary.requests.PostMessageRequest;
import com.vellevan.collectlibrary.requests.PostMessageResponse;
import com.vellevan.collectlibrary.requests.SendAlertRequest;
import com.vellevan.collectlibrary.requests.SendAlertResponse;
import com.vellevan.rdmscollect.objects.AlertItem;
import com.vellevan.rdmscollect.objects.ETransmissionType;
import com.vellevan.rdmscollect.objects.MessageDTO;
import com.vellevan.rdmscollect.objects.MessageItem;
import com.vellevan.rdmscollect.objects.UserAlertDTO;
import com.vellevan.rdmscollect.objects.UserMessageDTO;
import com.vellevan.rdmscollect.storage.AlertMobileDTOStorage;
import com.vellevan.rdmscollect.storage.MessageMobileDTOStorage;
import com.vellevan.rdmscollect.storage.RemoteUserMobileDTOStorage;
import com.vellevan.rdmscollect.utils.DateMatcher;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;

/*************************************************************************
 *  MessageHelper: A singleton class that handles accessing/storing
 *                 cached message DTOs in application internal storage
 *                 Only the Messages of the logged in user are stored.
 **************************************************************************/
public class MessageHelper {

  /**
   * The single instance, created by the first getInstance call and reused after that.
   */
  public static MessageHelper _instance = null;

  /**
   * Zeroed by the constructor together with userMsgCount, so both start from zero whenever the
   * instance is created.
   */
  public static double devMsgCount = 0;

  /**
   * In-memory list of loaded messages; addMessage puts each new entry at the front.
   */
  private List<MessageItem> messages;
  
  /**
   * Index of the same messages keyed by message guid. containsMessage and updateMessage use it to
   * find an entry that is already loaded.
   */
  private Map<String, MessageItem> _msgMap = new HashMap<String, MessageItem>(25);
  
  /**
   * The only listener; a later setOnMessageDoneListener call replaces it. Both send tasks report
   * their result to it.
   */
  private OnMessageDoneListener messageDone;
  
  /**
   * Text of the latest failure from any task. A later failure overwrites it and success does not
   * clear it.
   */
  private String lastMessageError;
  
  public static int userMsgCount = 0;
  
  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own copy; the background tasks
   * and the UI thread can format dates at the same time. The pattern uses a 12-hour clock with an
   * AM/PM marker, and saveMsg and loadMessages must use the same pattern so that stored timestamps
   * parse back.
   */
  public static final ThreadLocal<SimpleDateFormat> dateFmt = new ThreadLocal<SimpleDateFormat>() {
	  @Override
	  protected SimpleDateFormat initialValue() {
		  return new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
	  }
  };
  
  /**
   * Creates the instance lazily on the first call, which also resets the two static counters
   * through the constructor.
   */
  public static MessageHelper getInstance() {
    if (_instance == null) _instance = new MessageHelper();
    return _instance;
  }
  
  private MessageHelper() {
    messages = new ArrayList<MessageItem>(25);
    
    userMsgCount = 0;
    devMsgCount = 0.0;
  }
  
  /**
   * Matches on the guid only, so two items with the same guid count as the same message even if
   * their other fields differ.
   */
  public boolean containsMessage(MessageItem itm) {
	  return _msgMap.containsKey(itm.getMessageGuid());
  }
  
  public void setOnMessageDoneListener(OnMessageDoneListener listener) {
	messageDone = listener;
  }
  
  public interface OnMessageDoneListener {
	  void onMessageDone(boolean success);
  }
  
  /**
   * Called from the background tasks; the stored text is what a caller reads with getLastMsgError
   * after a false result.
   */
  public void setLastMsgError(String msg) {
      lastMessageError = msg;
  }

  public String getLastMsgError() {
      return lastMessageError;
  }

  /*
   * Starts a background task that sends the alert.
   */
  public void sendAlert(boolean HighPriority, String Body, Context context) {
    try {
      new SendAlertTask(HighPriority, Body, context).execute();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /*
   * Starts a background task that sends the message.
   */
   public void sendMessage(List<String> To, String Body, Context context) {            
      try {
        new SendMessageTask(context, To, Body).execute();        
      } catch(Exception e) {
        e.printStackTrace();
      }//try
   }//sendMessage()
   
   /**
    * Reads the stream line by line and joins the lines with no separator, so line breaks are lost:
    * "a\nb" becomes "ab". If an IOException occurs, the text read so far is returned.
    */
   public static String gets(InputStream in) 
   {
     BufferedReader reader = new BufferedReader(new InputStreamReader(in));
     StringBuilder out = new StringBuilder();
     String line;     
     try {
       while ((line = reader.readLine()) != null) 
         out.append(line);
     } 
     catch (IOException e) 
     {
       e.printStackTrace();
     }
     return out.toString();
   }
   
   /**
    * For each guid, fetches the message and parses it leniently. Only responses with NoError are
    * written to a file by saveMsg. A failure on one guid prints a trace and moves on to the next.
    * After all guids are done, loadMessages brings the new files into memory. A null list does
    * nothing.
    */
   public int syncMessages(List<String> msgGuids)
   {     
     int retVal = -1;
     if (msgGuids != null) 
     {
        for (String msgGuid : msgGuids) 
        {
          ResourceHelper.HttpResponseStream msgData = WebServiceHelper.getMessage(msgGuid, true);
          if (msgData.httpStream != null)
          {
            try 
            {              
              Matcher matcher = new DateMatcher();
              Serializer serializer = new Persister(matcher);
              GetMessageResponse resp = serializer.read(GetMessageResponse.class, msgData.httpStream, false);
              if (resp != null && resp.ErrorCode == EGRTErrorCode.NoError)
                 saveMsg(resp.Message);
            }
            catch (Exception e) 
            {
              e.printStackTrace();
            }     
            // Released on both parse success and parse failure, because the exception is caught
            // inside the loop body.
            WebServiceHelper.releaseStream(msgData.httpStream);
          }
        }
        
        loadMessages();
     }
     return retVal;
   }
   
   /**
    * Writes one message as ten lines in a fixed order: id, guid, type, sender, recipient id,
    * to-user flag, priority, formatted timestamp, read flag, body. loadMessages reads them back in
    * exactly this order. A null field is printed as the text "null", which is why the loader
    * checks for that string.
    */
   static void saveMsg(MessageDTO msgDTO)
   {
     FileOutputStream fos = null;

    if (msgDTO != null) 
     {
         // The name is "msg--" + username + "--" + guid; for user u1 and guid g1 this gives
         // "msg--u1--g1". loadMessages and clearMessages select the files by the "msg--" +
         // username prefix.
         StringBuilder filename = new StringBuilder();
         filename.append("msg");
         filename.append("--");
         filename.append(UserHelper.getCurrentUsername());
         filename.append("--");
         filename.append(msgDTO.MessageGuid);
         try
         {
           Context ctx = CollectApp.getCollectContext(); 
           // MODE_PRIVATE replaces any existing file with the same name, so saving the same guid
           // again overwrites the earlier copy.
           fos = ctx.openFileOutput(filename.toString(), Context.MODE_PRIVATE);
           PrintStream p = new PrintStream(fos);


           p.println(msgDTO.MessageId);
           p.println(msgDTO.MessageGuid);
           p.println(msgDTO.MessageType);      
           p.println(msgDTO.FromUserId);
           p.println(msgDTO.ToId);
           p.println(msgDTO.ToUser);
           p.println(msgDTO.Priority);
           // Timestamp must be non-null here, because getTime() is called on it directly.
           p.println(dateFmt.get().format(msgDTO.Timestamp.getTime()));
           p.println(msgDTO.IsRead);
           // The body is written last because it may contain line breaks. The loader treats every
           // line after the read flag as part of the body.
           p.println(msgDTO.MessageBody);
           p.close();
         }
         catch (FileNotFoundException e) 
         {     
            e.printStackTrace();
         }
         finally
         {
           try 
           {      
              if (fos != null)
                  fos.close();
           } 
           catch (IOException e) 
           {
             e.printStackTrace();
           }
         }
     }     
   }
   
   /**
    * Takes the old entry with the same guid out of the list, then calls addMessage, which replaces
    * the map entry and puts the new item at the front.
    */
   public void updateMessage(MessageItem msg)
   {
	   MessageItem msgOld = _msgMap.get(msg.getMessageGuid());
	   if (msgOld != null && messages.contains(msgOld))
		   messages.remove(msgOld);
	   
	   addMessage(msg);
   }
   
   /**
    * The map entry for the guid is replaced. The loop steps insertIdx down from the last index
    * until it falls below zero, and only then inserts, so every item goes to index 0. With three
    * items, the index goes 2, 1, 0, -1, and the message is inserted at position 0.
    */
   public void addMessage(MessageItem msg)
   {
	   _msgMap.put(msg.getMessageGuid(), msg);
	   
	   int insertIdx = messages.size() - 1;
	   boolean done = false;
	   
	   do {
		   if (insertIdx < 0) {
			   messages.add(0, msg);
			   done = true;
		   } else {
			   insertIdx--;
		   }
	   }
	   while (!done);
   }
     
   /**
    * Scans every app file with the current user's prefix and rebuilds a MessageItem from the
    * ten-line layout written by saveMsg. Each item either replaces the entry with the same guid or
    * is added at the front. An I/O error stops the scan and leaves the messages loaded so far in
    * place.
    */
   public void loadMessages()
   {     
     FileInputStream fis;
  
     Context ctx = CollectApp.getCollectContext();    
     String[] files = ctx.fileList();
     
     try 
     {
       for (String f : files) 
       {
         String userMsgPrefix = "msg--" + UserHelper.getCurrentUsername();
         if(f.startsWith(userMsgPrefix))
         {
           MessageItem mi = new MessageItem();
           fis = ctx.openFileInput(f);
           BufferedInputStream bis = new BufferedInputStream(fis);
           DataInputStream dis = new DataInputStream(bis);
           
           Integer msgid = null;
           String msgguid = null;
           Integer msgtype = null;      
           String fromuser = null;
           String toid = null;
           Boolean touser = null;
           Byte msgpriority = null;
           
           // Defaults to the current time; it stays that way when the stored timestamp is "null"
           // or cannot be parsed.
           Calendar ts = Calendar.getInstance();
           Boolean isread = null;
           
           String msgbody = null;
           
           // Numeric fields are parsed only when they are not the literal "null" that println
           // writes for a null value.
           String strMsgId = dis.readLine();
           if (!"null".equals(strMsgId))
             msgid = Integer.parseInt(strMsgId);
           msgguid = dis.readLine();
           
           String strMsgType = dis.readLine();
           if (!"null".equals(strMsgType))
             msgtype = Integer.parseInt(strMsgType);
           
           fromuser = dis.readLine();
           toid = dis.readLine(); 
         
           String strToUser = dis.readLine();
         
           // parseBoolean gives true only for "true", ignoring case, so a stored "null" becomes
           // false.
           touser = Boolean.parseBoolean(strToUser);
         
           String strPri = dis.readLine();
           // Unlike the other numeric fields, priority is parsed without a "null" check.
           msgpriority = Byte.parseByte(strPri);
         
           String strTimestamp = dis.readLine();           
           if (!"null".equals(strTimestamp))
           {
              try 
              {
                 ts.setTime(dateFmt.get().parse(strTimestamp));
              } 
              catch (ParseException e) 
              {
      	        e.printStackTrace();
              }
           }
           
           String strIsRead = dis.readLine();                
           isread = Boolean.parseBoolean(strIsRead);
         
           // The body is every remaining line, joined back with line breaks.
           msgbody = dis.readLine();
           String nextBodyLine;
           // The msgbody null check ends the loop at once when there is no body line at all.
           // Otherwise the lines are joined back with "\n", so a body saved as "hi" and "there" is
           // restored as "hi\nthere".
           while (msgbody != null && (nextBodyLine = dis.readLine()) != null)
              msgbody = msgbody + "\n" + nextBodyLine;
           
           if (msgid != null)
              mi.setMessageId(msgid);
           else
              Log.v("loadMessage()", "msgid is NULL");
           
           // Guid, sender and recipient strings are set only when they are neither missing nor the
           // stored "null" text.
           if (msgguid != null && !"null".equals(msgguid))
        	  mi.setMessageGuid(msgguid);
           
           if (msgtype != null)
        	   mi.setMessageType(ETransmissionType.getType(msgtype));
           
           if (fromuser != null && !"null".equals(fromuser))
              mi.setFromUser(fromuser);
           
           if (toid != null && !"null".equals(toid))
              mi.setToId(toid);
           
           if (touser != null)
              mi.setToUser(touser);
           
           if (msgpriority != null)
              mi.setPriority(msgpriority);
           
           if (isread != null)
              mi.setRead(isread);
           
           mi.setTimestamp(ts);
           
           if (msgbody != null && !"null".equals(msgbody))
              mi.setMessageBody(msgbody);
            
           fis.close();
           bis.close();
           dis.close();
           
           // Files and memory share the guid key, so reloading a file already in memory replaces
           // the old item and does not add a duplicate.
           if (containsMessage(mi))
        	   updateMessage(mi);
           else
        	   addMessage(mi);
         }
       }     
     }
     catch (FileNotFoundException e) 
     {
       e.printStackTrace();
     } catch (IOException e) {
       e.printStackTrace();
     } 
     
   }
  
  public List<MessageItem> getMessages() {
    return messages;
  }
  
  /**
   * Deletes only the current user's message files; the in-memory list and map are not changed
   * here.
   */
  public static void clearMessages()
  {      
     Context ctx = CollectApp.getCollectContext();
       
     String[] files = ctx.fileList();
      
     for (String strFile : files)
     { 
        String userMsgPrefix = "msg--" + UserHelper.getCurrentUsername();
        if(strFile.startsWith(userMsgPrefix)) {
           ctx.deleteFile(strFile);
        }
     }
  }

  /**
   * Posts a user message and, if the server accepts it, records the sent message in the database
   * and in the shared message list. A blocking progress dialog is shown for the whole request.
   */
  private class SendMessageTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private List<String> msgDest;
    private String msgBody;
    private String messageGuid;
    
    private ProgressDialog dialog;
    
    public SendMessageTask(Context context, List<String> to, String body) {
      this.context = context;
      msgDest = to;
      msgBody = body;
      dialog = new ProgressDialog(context);
    }
    
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      dialog.setMessage(context.getString(R.string.progress_send_message));
      // Not cancelable, so the user cannot leave while the post is running. onPostExecute
      // dismisses the dialog in every case, including failure.
      dialog.setCancelable(false);
      dialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean retVal = false;
      
      PostMessageRequest msg = new PostMessageRequest();
      
      msg.HighPriority = false; // Send Low priority message from a mobile Device
      msg.TransmissionType = ETransmissionType.Unknown; // Set to unknown transmission from a mobile Device
      msg.To = msgDest; // From Constructor
      msg.From = "ignore";
      msg.Body = msgBody; // From Constructor
      
      ResourceHelper.HttpResponseStream xml = WebServiceHelper.postMessage(msg, true);
      if (xml.httpStream != null) {
        try {
          Matcher matcher = new DateMatcher();
          Serializer serializer = new Persister(matcher);
          // Parsed in strict mode, unlike the alert and read responses, so an unexpected element
          // in the response throws and goes to the catch below.
          PostMessageResponse resp = serializer.read(PostMessageResponse.class, xml.httpStream, true);
          if (resp != null) {
            retVal = resp.ErrorCode == EGRTErrorCode.NoError;
            
            if (!retVal)
               MessageHelper.this.setLastMsgError(resp.FaultMessage);
            else
            {
            	// Recipient ids are joined with ", " and their names, looked up in userMap by
            	// integer id, are joined with "; ". For To = ["4","7"] this gives "4, 7" and
            	// "name4; name7". An id that is not a number throws NumberFormatException and is
            	// handled by the catch below.
            	messageGuid = resp.MessageGuid;
            	String dest = null, destNames = null;
            	Iterator<String> it = msg.To.iterator();
            	while(it.hasNext()) {
            		String nextId = it.next();
            		if (dest == null)
            			dest = nextId;
            		else
            			dest = dest + ", " + nextId;
            		String nextName = SingletonMessageHelper.userMap.get(Integer.parseInt(nextId));
            		if (destNames == null)
            			destNames = nextName;
            		else
            			destNames = destNames + "; " + nextName;
                }
                
                UserMessageDTO messageObject = new UserMessageDTO();
                messageObject.MessageBody = msg.Body;
                messageObject.ToUser = false;
                messageObject.MessageGuid = messageGuid;
                messageObject.FromUserId = UserHelper.getUserId(UserHelper.getCurrentUsername());
                messageObject.Timestamp =  Calendar.getInstance().getTime();// pick current time
                messageObject.ToId = UserHelper.getUserId(UserHelper.getCurrentUsername());
                messageObject.toUserNames = destNames;
            	UserDBHelper db = UserHelper.getCurrentUserDB();
            	// Stays 0 when there is no user database, and the list item then carries database
            	// id 0.
            	long rowId = 0;
                if(db != null){
                	MessageMobileDTOStorage mstorage= new MessageMobileDTOStorage();
                	rowId = mstorage.dbInsert(db, messageObject);
                }
                
            	MessageItem mesItem = new MessageItem();            	
                mesItem.setDatabaseId((int) rowId);
                mesItem.setMessageBody(msg.Body);
                mesItem.setToUser(false);
                mesItem.setToId("1");            
                mesItem.setTimestamp(Calendar.getInstance());
                mesItem.settoUserNames(destNames);
                // Put at the front of the shared list so the newest message appears first. The
                // broadcast that follows tells receivers of REFRESH_RECEIVER to redraw.
                SingletonMessageHelper.messages.add(0, mesItem);
                
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.vellevan.rdmscollect.intent.action.REFRESH_RECEIVER");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("Refresh", "Refresh");
                context.sendBroadcast(broadcastIntent);
            }
            
          }
        } catch (Exception e) {
          // Error text is chosen in this order: the text from checkExpectedException, then the raw
          // HTTP result, then the exception's own message.
          String ex = WebServiceHelper.checkExpectedException(e);
          if (ex != null)
             setLastMsgError(ex);
          else if (xml.httpResult != null && !xml.httpResult.isEmpty())
            setLastMsgError(xml.httpResult);
          else
            setLastMsgError(e.getMessage());
        } 
        // Released after both the success path and the catch, because the catch does not return.
        WebServiceHelper.releaseStream(xml.httpStream);
      } else if (xml.httpResult != null && !xml.httpResult.isEmpty())
        setLastMsgError(xml.httpResult);
      else {
            Resources res = CollectApp.getCollectResources();        
            MessageHelper.this.setLastMsgError(res.getString(R.string.error_webservice_error)); 
      }
      
      return retVal;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
      
      // The listener is called on the UI thread before the dialog is closed.
      if (MessageHelper.this.messageDone != null)
        MessageHelper.this.messageDone.onMessageDone(result);
      
      dialog.dismiss();
    }
  } //SendMessageTask
  
  /***********************************************************
   * SendAlertTask - can be called to send a Normal Priority
   *                 Alert
   ***********************************************************/
  private class SendAlertTask extends AsyncTask<Void, Void, Boolean> {
	private Context context;
    private boolean hiPriority; 
    private String msgBody;
    
    public SendAlertTask(boolean hiPri, String body, Context context) {
      hiPriority = hiPri;
      msgBody = body;
      this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean retVal = false;
      SendAlertRequest alert = new SendAlertRequest();
      
      alert.HighPriority = hiPriority; 
      alert.Body = msgBody;
      
      ResourceHelper.HttpResponseStream xml = WebServiceHelper.postNormalPriorityAlert(alert, true);
      if (xml.httpStream != null) {
        try {
          Matcher matcher = new DateMatcher();
          Serializer serializer = new Persister(matcher);
          
          SendAlertResponse resp = serializer.read(SendAlertResponse.class, xml.httpStream, false);
          if (resp != null) {
            retVal = resp.ErrorCode == EGRTErrorCode.NoError;
            
            if (!retVal)
                setLastMsgError(resp.FaultMessage);
            else  {
          	  UserDBHelper db = UserHelper.getCurrentUserDB();
          	  // Stays -1 when there is no user database, and that value becomes the alert item's
          	  // id.
          	  long rowId = -1;
          	  if (db != null) {
          		  AlertMobileDTOStorage astorage= new AlertMobileDTOStorage();
          		  UserAlertDTO userAlertObject = new UserAlertDTO();
          		  // The alert guid is filled from the response's MessageId field.
          		  userAlertObject.AlertGuid = resp.MessageId; //pick from response resp.MessageID
          		  userAlertObject.AlertBody = alert.Body; //pick from alert sent body=alert.body
          		  userAlertObject.Timestamp =  Calendar.getInstance().getTime();// pick current time
          		  rowId = astorage.dbInsert(db, userAlertObject);
          	  }
          	  
          	  AlertItem alertItem = new AlertItem();
                    alertItem.setAlertId((int) rowId);
                    alertItem.setAlertBody(alert.Body);
                  
                    alertItem.setTimestamp(Calendar.getInstance());
                    // Put at the front of the shared alert list; the ALERT_RECEIVER broadcast
                    // below asks listeners to redraw it.
                    SingletonAlertHelper.alerts.add(0, alertItem);
                  
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.vellevan.rdmscollect.intent.action.ALERT_RECEIVER");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("Refresh", "Refresh");
                    context.sendBroadcast(broadcastIntent);
            }
          }
        } catch (Exception e) {
          String ex = WebServiceHelper.checkExpectedException(e);
          if (ex != null)
             MessageHelper.this.setLastMsgError(ex);
          else if (xml.httpResult != null && !xml.httpResult.isEmpty())
            setLastMsgError(xml.httpResult);
          else
            setLastMsgError(e.getMessage());
        } 
        WebServiceHelper.releaseStream(xml.httpStream);
      } else if (xml.httpResult != null && !xml.httpResult.isEmpty())
        setLastMsgError(xml.httpResult);
      else {
            Resources res = CollectApp.getCollectResources();        
            MessageHelper.this.setLastMsgError(res.getString(R.string.error_webservice_error)); 
      }
      
      return retVal;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
      // Uses the same listener as message sending, so a caller cannot tell from the callback
      // whether a message or an alert finished.
      if (MessageHelper.this.messageDone != null)
        MessageHelper.this.messageDone.onMessageDone(result);
    }
  } //SendAlertTask
  
  // marks message as read.
  private static class ReadMessageTaskNew extends AsyncTask<String, Void, Boolean> {
	  Context  context;
	  String   msgId;
	  MessageItem  item= null;

	  /**
	   * msgId must be a numeric string, because it is compared with each item's integer id. The
	   * search stops at the first match.
	   */
	  public ReadMessageTaskNew(Context context, String msgId) {
		  this.context = context;
		  this.msgId = msgId;
		  
		  Iterator <MessageItem> it = SingletonMessageHelper.messages.iterator( ); 
		  while(it.hasNext( )) 
		  { 
			  MessageItem msgItem = it.next();
			  if(msgItem.getMessageId()==Integer.parseInt(msgId)){
				  item = msgItem;
				  break;
			  }
		  } 
	  }

	  @Override
	  protected void onPreExecute() {
		  super.onPreExecute();			
		  // The isReading flag is set on the UI thread before the request, and onPostExecute
		  // clears it whether or not the request succeeded.
		  item.isReading = true;
		  SingletonMessageHelper.updateMessageItem(item);
	  }

	  @Override
	  protected Boolean doInBackground(String... params) {
		  boolean bRet = false;

		  ResourceHelper.HttpResponseStream xml = WebServiceHelper.readMessageWithId(true, msgId);
		  if (xml.httpStream != null) {
			  try {
				  Matcher matcher = new DateMatcher();
				  Serializer serializer = new Persister(matcher);

				  // Only the base error code is checked. On NoError the item is marked read and
				  // pushed back through updateMessageItem.
				  GRTBaseResponse resp = serializer.read(GRTBaseResponse.class, xml.httpStream, false);
				  if (resp != null) {
					  if (resp.ErrorCode == EGRTErrorCode.NoError) {
						  item.setRead(true);
						  SingletonMessageHelper.updateMessageItem(item);
						  bRet = true;
					  }
				  } 
			  } catch (Exception e) {

			  } finally {
				  // The finally releases the stream even when parsing throws; the exception is
				  // otherwise ignored and the result stays false.
				  WebServiceHelper.releaseStream(xml.httpStream);
			  }
		  }

		  return bRet;
	  }

	  @Override
	  protected void onPostExecute(Boolean result) {
		  item.isReading = false;
		  SingletonMessageHelper.updateMessageItem(item);			
	  }
  }
  
  
  /**
   * The params array is empty; the task takes everything it needs from its constructor.
   */
  public static void readMessageNew(Context context, String msgId) {
	  ReadMessageTaskNew readTaskNew = new ReadMessageTaskNew(context, msgId);
	  readTaskNew.execute(new String[] {});
  }
  
  /**
   * Only runs when a user database exists and holds at least one remote user; otherwise it returns
   * true without fetching anything. Each listed id is fetched and parsed in strict mode. Messages
   * not already in the database are inserted, and inserting any new one makes the refresh play the
   * notification sound.
   */
  public static boolean getMessagesFromObject(NotificationInfoResponse nobject) {
	  UserDBHelper db = UserHelper.getCurrentUserDB();
	  if (db != null && RemoteUserMobileDTOStorage.userCount(db)> 0) {
		  boolean newMessage = false;
		  MessageMobileDTOStorage mstorage = new MessageMobileDTOStorage();
		  Iterator<String> iteMessages = nobject.UserMessages.iterator();
		  String messageId;
		  Matcher matcher = new DateMatcher();
		  Serializer serializer = new Persister(matcher);
		  while (iteMessages.hasNext()) {
			  messageId = iteMessages.next();
			  ResourceHelper.HttpResponseStream messageStream = WebServiceHelper.getMessage(messageId, true);
			  if (messageStream.httpStream != null) {
				  GetMessageResponse responseObject;
				  try {
					  // A parse failure releases the stream and returns false at once, so any
					  // remaining ids are skipped and the list is not refreshed.
					  responseObject=serializer.read(GetMessageResponse.class, messageStream.httpStream,true);
				  } catch (Exception e) {
					  e.printStackTrace();
					  WebServiceHelper.releaseStream(messageStream.httpStream);
					  return false;
				  }
				  UserMessageDTO userMessageObject = getUserMessageDTO(responseObject.Message);
				  if (!mstorage.dbExists(db, userMessageObject)) {
					  newMessage = true;
					  mstorage.dbInsert(db, userMessageObject);
				  }				
				  WebServiceHelper.releaseStream(messageStream.httpStream);			
			  }			
		  }
		  return updateMessagesTable(db, newMessage);
	  } else {
		  return true;
	  }
  }
 


  //converter funtion : MessageDTO to  UserMessageDTO
  public  static UserMessageDTO getUserMessageDTO(MessageDTO messageObject) {
	  UserMessageDTO usermessageObject = new UserMessageDTO();
	  usermessageObject.FromUserId = messageObject.FromUserId;
	  usermessageObject.IsRead = messageObject.IsRead;
	  usermessageObject.MessageBody = messageObject.MessageBody;
	  usermessageObject.MessageGuid=messageObject.MessageGuid;
	  usermessageObject.MessageId = messageObject.MessageId;
	  usermessageObject.MessageType = messageObject.MessageType;
	  usermessageObject.Priority = messageObject.Priority;
	  usermessageObject.Timestamp = messageObject.Timestamp;
	  usermessageObject.ToId = messageObject.ToId;
	  usermessageObject.ToUser = messageObject.ToUser;

	  return usermessageObject;
  }
  
  /**
   * Replaces SingletonMessageHelper.messages with a fresh list read from the database, resolving
   * names through userMap. It then sends a REFRESH_RECEIVER broadcast; when playSound is set, it
   * also plays the default notification sound first. It returns true in every path, even when db
   * is null and nothing is done.
   */
  public static boolean updateMessagesTable(UserDBHelper db , boolean playSound) {
	  if (db != null) {
		  // Clearing and repopulating the Message Table
		  SingletonMessageHelper.messages.clear();
		  SingletonMessageHelper.messages = MessageMobileDTOStorage.getMessages(db, SingletonMessageHelper.userMap);

		  Context ctx = CollectApp.getCollectContext();
		  
		  if (playSound) {
		     Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		     Ringtone r = RingtoneManager.getRingtone(ctx, notification);
		     r.play();
		     
		     // The new-message notice is broadcast from a separate thread as a
		     // "com.vellevan.rdmscollect.MSG" intent carrying the text in EXTRA_TEXT.
		     new Thread(new Runnable() {				 
			 @Override
			 public void run() {
			   Context ctx = CollectApp.getCollectContext();
		  	   Resources res = CollectApp.getCollectResources();
			   String toastText = res.getString(R.string.new_message_arrive);
			   Intent errMessage = new Intent("com.vellevan.rdmscollect.MSG");
			   errMessage.putExtra(Intent.EXTRA_TEXT, toastText);
			   ctx.sendBroadcast(errMessage);
			 }
		     }).start();
		  }	

		  Intent broadcastIntent = new Intent();
		  broadcastIntent.setAction("com.vellevan.rdmscollect.intent.action.REFRESH_RECEIVER");
		  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		  broadcastIntent.putExtra("Refresh", "Refresh");
		  ctx.sendBroadcast(broadcastIntent);
	  }
	  return true;
  }
  
}
