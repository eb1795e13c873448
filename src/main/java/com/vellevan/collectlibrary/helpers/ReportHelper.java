/*
 * Coordinates a report's life on the device: loading or creating the current report, searching
 * reports on the server, checking reports out and undoing checkouts, purging sent reports, turning
 * server notifications into pending assessment headers, and starting the send service. Public
 * methods record state in fields and then start an AsyncTask. Each task does its database and
 * web-service work in doInBackground, then onPostExecute updates the shared SingletonReportHelper
 * cache and calls the listener registered through the matching setter. Tasks signal success with
 * an empty string or true and failure with error text, some of it staged in filterError or
 * unlockError. Static helpers manage the send receiver and service, JSON copies of report items
 * and UTC date parsing.
 */
package com.vellevan.collectlibrary.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;
import com.vellevan.collectlibrary.requests.EGRTErrorCode;
import com.vellevan.collectlibrary.requests.FilterTableRequest;
import com.vellevan.collectlibrary.requests.FilterTableResponse;
import com.vellevan.collectlibrary.requests.GRTBaseResponse;
import com.vellevan.collectlibrary.requests.GetAssessmentDataResponse;
import com.vellevan.collectlibrary.requests.NotificationInfoResponse;
import com.vellevan.rdmscollect.objects.AssessmentMobileDTO;
import com.vellevan.rdmscollect.objects.ReportDetailMobileDTO;
import com.vellevan.rdmscollect.objects.ReportHeaderMobileDTO;
import com.vellevan.rdmscollect.storage.AssessmentMobileDTOStorage;
import com.vellevan.rdmscollect.storage.ReportDetailMobileDTOStorage;
import com.vellevan.rdmscollect.storage.ReportHeaderMobileDTOStorage;
import com.vellevan.rdmscollect.utils.Base64;
import com.vellevan.rdmscollect.utils.DateMatcher;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;

public class ReportHelper
{
	/*====================================================================================================
	 * Constants
	 *===================================================================================================*/
    public static final String VALID_ANSWER = "";
	/**
	 * Splits the program;sector;assessment path that getPendingAssessments receives for each
	 * pending assessment, e.g. "3;7;12" gives ids 3, 7 and 12.
	 */
	private static final Pattern SEMI_COLON_PATTERN = Pattern.compile(";");
	
	/**
	 * Search input for getFilterItems. FilterTask always sends progId, sectId and asmntId as
	 * equality filters and adds questionId only when it is above zero. searchVal is matched
	 * against the answer text in that case and against the subject otherwise.
	 */
	public static class ReportFilterReq
	{
		public int     progId;
		public int     sectId;
		public int     asmntId;
		public int     questionId;
		public String  searchCol;
		public String  searchVal;
	}
	
	/**
	 * One row of a server search result, built by FilterTask. programId is copied from the request
	 * rather than read from the server. datePosted holds a local-time display string, or the
	 * server's text unchanged when that text could not be parsed.
	 */
	public static class ReportFilterItem
	{
		private String   reportHeaderGuid;
		private int      reportHeaderId;
		private String   datePosted;
		/**
		 * Holds the value decoded by decodeStatus from the row's Base64 status column, or 0 when
		 * decoding that row's status threw.
		 */
		private long     status;
		private int      programId;
		
		public void setReportHeaderGuid(String reportHeaderGuid)
		{
			this.reportHeaderGuid = reportHeaderGuid;
		}
		
		public String getReportHeaderGuid()
		{
			return reportHeaderGuid;
		}
		
		public void setReportHeaderId(int reportHeaderId)
		{
			this.reportHeaderId = reportHeaderId;
		}
		
		public int getReportHeaderId()
		{
			return reportHeaderId;
		}
		
		public void setDatePosted(String datePosted)
		{
			this.datePosted = datePosted;
		}
		
		public String getDatePosted()
		{
			return datePosted;
		}
		
		public void setStatus(long status)
		{
			this.status = status;
		}
		
		public long getStatus()
		{
			return status;
		}
		
		public void setProgramId(int programId)
		{
			this.programId = programId;
		}
		
		public int getProgramId()
		{
			return programId;
		}
	}

	/*====================================================================================================
	 * Public Interfaces
	 *===================================================================================================*/
	public interface OnReportUpdateListener
	{
		/**
		 * Called with an empty string when a report load or a single thumbnail download succeeds,
		 * and with error text otherwise. Thumbnail notices arrive on the background thread; load
		 * results arrive on the UI thread.
		 */
		void onReportUpdate(String Result) throws InterruptedException;
	}

    public interface OnFilterDoneListener
    {
        /**
         * Receives null on failure, and also when the reply had no rows or an unexpected column
         * count. getFilterError holds a message only when an error was reported or an exception
         * was caught.
         */
        void onFilterDone(ArrayList<ReportFilterItem> result);
    }
    
    public interface OnCheckoutDoneListener
    {
        /**
         * Receives an empty string when the fetch and local storage succeeded. Otherwise it
         * receives the server fault, the HTTP result or the exception text.
         */
        void onCheckoutDone(String result);
    }
    
    public interface OnUndoCheckoutDoneListener
    {
        /**
         * Receives an empty string on success, otherwise the text staged in unlockError.
         */
        void onUndoCheckoutDone(String result);
    }

	public interface OnPurgeSentDoneListener
	{
		/**
		 * Called on the UI thread after every sent report with a loadable item has been deleted.
		 */
		void onPurgeSentDone();
	}

	/*====================================================================================================
	 * Member Variables
	 *===================================================================================================*/
	private ReportItem  currentReport = null;
	private boolean     readOnlyReport = false;
	/**
	 * Ids of the report in use, -1 until Build or Get sets them. GetReportTask picks the program
	 * database from currentPid, so the field must be set before the task starts.
	 */
	private int         currentPid = -1;
	/**
	 * Only Build sets currentSid. Get passes whatever value it holds, which is -1 if Build never
	 * ran on this helper.
	 */
	private int         currentSid = -1;
	private int         currentAid = -1;
	/**
	 * Set by Get and also passed by Build, so a Build after a Get carries the earlier guid into
	 * its init params.
	 */
	private String      currentReportGuid = "";
	/**
	 * Stops a second thumbnail download from starting while one runs. It is cleared in the task's
	 * onPostExecute.
	 */
	private boolean     thumbnailTaskRunning = false;

	private OnReportUpdateListener onReportUpdateListener = null;
    /**
     * undoCheckoutReport swaps this listener temporarily: it installs a one-shot listener and
     * restores the caller's listener afterwards.
     */
    private OnCheckoutDoneListener checkoutDone = null;
    private OnUndoCheckoutDoneListener undoCheckoutDone;

    private OnFilterDoneListener filterDone;
    private OnPurgeSentDoneListener	purgeSentDone;
    private boolean newReport;
    /**
     * Written by FilterTask on the background thread and read by callers through getFilterError
     * after onFilterDone. getFilterItems clears it before each search.
     */
    private String filterError;
    /**
     * Whether the next CheckoutReportTask asks the server to lock the report. The task reads this
     * field in the background rather than taking it as an argument, so a later checkoutReport call
     * made before the task runs changes what that task does.
     */
    private boolean lockCheckout;
    /**
     * Error text for a failed undo. UndoCheckoutReportTask writes it in doInBackground and passes
     * it to the listener in onPostExecute.
     */
    private String unlockError;


    /*====================================================================================================
	 * Public Methods
	 *===================================================================================================*/
	public ReportHelper()
	{
	}

	/**
	 * Starts building a new report for the given program, sector and assessment. The outcome goes
	 * through getReportDone, and the built item becomes getCurrentReport. The init params get true
	 * here and false in Get. readOnlyReport keeps whatever value an earlier call left.
	 */
	public void Build(int pid, int sid, int aid, String pkv, int pk, String rrg, String rn, int assignToUser)
	{
		currentPid = pid;
		currentSid = sid;
		currentAid = aid;
		newReport = true;

		ReportItem.ReportItemInitParams params =
			new ReportItem.ReportItemInitParams(pid, sid, aid, pk, assignToUser, pkv, rrg, rn, true, currentReportGuid);
		try
		{
			// Must be called on the UI thread like any AsyncTask.execute. An exception while
			// starting the task is only printed, and the listener is then never called.
			new GetReportTask().execute(params);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Loads an existing report by header guid into currentReport. readonly is stored for
	 * isReadOnlyReport; only a successful checkout resets it to false. Assign-to-user is passed as
	 * -1 and the text params as empty strings.
	 */
	public void Get(int programId, String reprHdrGuid, int pk, boolean readonly, int assessmentId)
	{
		currentReportGuid = reprHdrGuid;
		newReport = false;
		currentPid = programId;
		currentAid = assessmentId;
		readOnlyReport = readonly;
		ReportItem.ReportItemInitParams params =
				new ReportItem.ReportItemInitParams(currentPid, currentSid, currentAid, pk, -1, "", "", "", false, currentReportGuid);
		try
		{
			new GetReportTask().execute(params);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when the current user's database holds at least one report header that is
	 * flagged complete and whose status is checked out, new or complete. Returns false when there
	 * is no user database. The loop does not stop at the first match, so the whole list is
	 * scanned.
	 */
	public static boolean UnsentReports()
	{
		boolean retVal = false;
		UserDBHelper db = UserHelper.getCurrentUserDB();
		if (db != null)
		{
			List<ReportHeaderMobileDTO> rhList = ReportHeaderMobileDTOStorage.getReports(db, false);
			if (rhList != null)
			{
				for (ReportHeaderMobileDTO dto : rhList)
				{
					if ((ReportStatus.CheckedOut(dto.getStatus()) ||
						ReportStatus.New(dto.getStatus()) ||
						ReportStatus.Complete(dto.getStatus())) &&
						dto.isComplete)
					{
						retVal = true;
					}
				}
			}
		}
		else
		{
			Log.v("ReportHelper", "UnsentReports(): user db is NULL!!!");
		}
		
		Log.v("ReportHelper", "UnsentReports(): returns " + Boolean.toString(retVal));
		return retVal;
	}

	public void purgeSentAssessments()
	{
		// The sent list is captured in onPreExecute on the calling thread, so this has to be
		// called from the UI thread.
		new PurgeSentAssessmentsTask().execute();
	}

    /*====================================================================================================
     * Setters/Getters
     *===================================================================================================*/	
	public void setOnReportUpdateListener(OnReportUpdateListener listener)
	{
		onReportUpdateListener = listener;
	}
	
    public void setOnFilterDoneListener(OnFilterDoneListener listener)
    {
        filterDone = listener;
    }

	private void setCurrentReport(ReportItem currentReport)
	{
		this.currentReport = currentReport;
	}

	public ReportItem getCurrentReport()
	{
		return currentReport;
	}

	private void setReadOnlyReport(boolean readOnlyReport)
	{
		this.readOnlyReport = readOnlyReport;
	}

	public boolean isReadOnlyReport()
	{
		return readOnlyReport;
	}

	private OnReportUpdateListener getOnReportUpdateListener()
	{
		return onReportUpdateListener;
	}

	/*====================================================================================================
	 * Event Handlers
	 *===================================================================================================*/
	protected void getReportDone(String Result) throws InterruptedException
	{
		Log.v("GetReportTask", "getReportDone(): " + Result);
		if (onReportUpdateListener != null)
			onReportUpdateListener.onReportUpdate(Result);
	}
	
	/**
	 * Fetches one full image for the current report. A finished Build or Get must have set
	 * currentReport first, because its header guid is read here.
	 */
	public String downloadImage(String mediaGuid)
	{
		return WebServiceHelper.getImage(currentReport.getRepHdrGuid(), mediaGuid, true);
	}
	
	/**
	 * Starts at most one thumbnail download at a time. A call made while one runs is ignored, not
	 * queued, so media added in the meantime is fetched only on a later call.
	 */
	public void downloadReportThubnails()
	{
		if (!thumbnailTaskRunning)
		{
			thumbnailTaskRunning = true;
    	    new DownloadReportThumbnailsTask().execute();
		}
    }
	
    /**
     * Parses dateString with the given pattern in the GMT zone and the US locale, so month and
     * AM/PM names are read in English whatever the device language. Returns null when parsing
     * fails; callers then fall back to the raw text or skip the entry.
     */
    public static Date getUTCDate(String dateString, String formatString)
    {
        SimpleDateFormat utc_formatter = new SimpleDateFormat(formatString, Locale.US);
        utc_formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date _utcDate = null;
        try
        {
            _utcDate = utc_formatter.parse(dateString);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return _utcDate;
    }
    
    public void getFilterItems(ReportFilterReq req)
    {
        // Clears the previous error before the search, so a stale message cannot explain a new
        // null result.
        filterError = "";
    	new FilterTask().execute(req);
    }
    
    protected void filterDone(ArrayList<ReportFilterItem> result)
    {
        if (filterDone != null)
            filterDone.onFilterDone(result);
    }
    
    /**
     * This overload creates the task in pending mode, which does not write the header before its
     * status is set. The local store is then written once, with the final status. lock decides
     * whether the server locks the report or returns it unlocked.
     */
    public void checkoutReport(int position, String repHdrGuid, boolean lock)
    {
    	lockCheckout = lock;
        new CheckoutReportTask(position).execute(repHdrGuid);
    }

	/**
	 * This overload stores the fetched header first, so the local item and its completion flag
	 * exist before the status is adjusted and the header is stored again.
	 */
	public void checkoutReport(String repHdrGuid, boolean lock)
	{
		lockCheckout = lock;
		new CheckoutReportTask().execute(repHdrGuid);
	}

	public void setCheckoutDone(OnCheckoutDoneListener checkoutDone)
	{
		this.checkoutDone = checkoutDone;
	}

	/**
	 * Runs on the UI thread after the cache and the current report have been updated. It passes
	 * the task's result to the listener unchanged.
	 */
	protected void checkoutReportDone(String result)
    {
        Log.v("ReportHelper", "getReportDone(): " + result);
        if (checkoutDone != null)
        {
        	Log.v("ReportHelper", "onReportUpdate()");
        	checkoutDone.onCheckoutDone(result);
        }
    }
    
    /**
     * Releases the server lock, then fetches the report again without locking so the local copy
     * matches the server. The caller's checkout listener is parked in tempCheckoutDone, and a
     * one-shot listener takes its place. The internal fetch therefore never reaches the caller,
     * and when it finishes the caller's listener is put back. The undo outcome itself is reported
     * through undoCheckoutDone.
     */
    public void undoCheckoutReport(int position, String repHdrGuid)
    {
    	final OnCheckoutDoneListener tempCheckoutDone = checkoutDone;
        new ReportHelper.UndoCheckoutReportTask(position).execute(repHdrGuid);
        checkoutDone = new OnCheckoutDoneListener()
        {
			@Override
			public void onCheckoutDone(String result)
			{
				setCheckoutDone(tempCheckoutDone);
			}
		};
		// Uses the pending overload with lock false, so the fetched header is stored with status
		// 128 unless the server reports it archived.
		checkoutReport(position, repHdrGuid, false);
    }
    
    public void setUndoCheckoutDone(OnUndoCheckoutDoneListener undoCheckoutDone)
    {
        this.undoCheckoutDone = undoCheckoutDone;
    }
    
    protected void undoCheckoutReportDone(String result)
    {
        if (undoCheckoutDone != null)
        	undoCheckoutDone.onUndoCheckoutDone(result);
    }

	public void setPurgeSentDone(OnPurgeSentDoneListener purgeSentDone)
	{
		this.purgeSentDone = purgeSentDone;
	}

    public void setUnlockError(String err)
    {
        unlockError = err;
    }

	public void setFilterError(String err)
    {
        filterError = err;
    }
    
    public String getFilterError()
    {
        return filterError;
    }
    
	/**
	 * Sends a report only when its summary is new or checked out; a null summary or any other
	 * status does nothing. The static receiver is registered for two actions that carry the report
	 * guid, so it hears only this report's broadcasts. SendReportService is then started with the
	 * guid and the retry count. createSendReceiver must have run first.
	 */
	public static void sendReport(Context context, ReportSummary reportSummary, int retry)
	{
		IntentFilter filter;

		if (reportSummary != null &&
			(ReportStatus.New(reportSummary.getStatus()) ||
			ReportStatus.CheckedOut(reportSummary.getStatus())))
		{
			String reportGuid = reportSummary.reportHeaderGuid;

			filter = new IntentFilter("SendReportService_" + reportGuid);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			context.registerReceiver(receiver, filter);
			
			filter = new IntentFilter("com.vellevan.intent.action.MESSAGE_PROCESSED." + reportGuid);
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        context.registerReceiver(receiver, filter);

			Intent msgIntent = new Intent(context, SendReportService.class);
			msgIntent.putExtra("reportGuid", reportGuid);
			msgIntent.putExtra("retry", retry);
			context.startService(msgIntent);
		}
	}

	/**
	 * Shared by all sends. createSendReceiver creates it, and each sent report registers it again.
	 * The listener setters below use it directly, so they also need createSendReceiver to have
	 * run.
	 */
	private static SendReportReceiver receiver = null;

	public static boolean hasOnSendReportListener()
	{
		return (receiver == null) ? false : receiver.hasOnSendReportListener();
	}

	public static void setOnSendReportListener(SendReportReceiver.OnSendReportListener listener)
	{
		receiver.setOnSendReportListener(listener);
	}

	public static void clearOnSendReportListener()
	{
		receiver.clearOnSendReportListener();
	}

	public static void createSendReceiver()
	{
		// Creates the receiver only once; later calls keep the existing receiver and its listener.
		if (receiver == null)
			receiver = new SendReportReceiver();	
	}
	
	public static void destroyService()
	{
		Context ctx = CollectApp.getCollectContext();
		Intent msgIntent = new Intent(ctx, SendReportService.class);
		ctx.stopService(msgIntent);
	}

	/**
	 * Unregisters the receiver only when one of up to 40 running services has a process name
	 * containing the receiver's class name; otherwise it stays registered.
	 */
	public static void destroySendReceiver()
	{
		// unregister the IntentService's receiver (if necessary)
		Context ctx = CollectApp.getCollectContext();
    	ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
    	boolean found = false;
    	String recvName = receiver.getClass().getCanonicalName();    	
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(40);
		if (services != null)
		{
			for (ActivityManager.RunningServiceInfo svc : services)
			{
				if (svc.process.indexOf(recvName) != -1)
				{
					found = true;
					break;
				}
			}
		}
		if (found)
		{
	        ctx.unregisterReceiver(receiver);
		}
	}

	/**
	 * Scans the running services that ActivityManager returns and matches SendReportService by its
	 * fully qualified class name. A null list counts as not running.
	 */
	public static boolean isSendReportServiceRunning(Context context)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
	    if (services != null)
	    {
		    for (ActivityManager.RunningServiceInfo service : services)
		    {
		        if (SendReportService.class.getName().equals(service.service.getClassName()))
		        	return true;
		    }
	    }
	    return false;
	}

	/**
	 * Brings the pending assessment headers in the current user's database in line with the server
	 * notification. The sync needs a user database, a current program of 0 or more and a non-empty
	 * assessment list. Whether or not it runs, the method returns MessageHelper's result for the
	 * same notification.
	 */
	public static boolean getPendingAssessments(NotificationInfoResponse nobject)
	{
		boolean playSound = false;
		boolean needsRefresh = false;
		int currentProg = ProgramHelper.getCurrentProgram();
		AssessmentHelper assessmentHelper = new AssessmentHelper();
		CopyOnWriteArrayList<AssessmentItem> assessments = assessmentHelper.getAssessmentList();

		UserDBHelper db = UserHelper.getCurrentUserDB();
		if (db != null && currentProg >= 0 && assessments != null && !assessments.isEmpty()) {
			// clean up old pending assessments before processing new ones
			List<ReportHeaderMobileDTO> headerList = ReportHeaderMobileDTOStorage.getReports(db, false);
			// Deletes each local pending header whose guid the notification no longer lists, so
			// withdrawn assignments disappear. Headers not flagged pending are left alone.
			for (ReportHeaderMobileDTO reportDTO : headerList) {
				if (reportDTO.isPendingAssessment) {
					if (!infoResponseContainsAssessment(reportDTO, nobject)) {
						ReportHeaderMobileDTOStorage.deleteReportById(db, reportDTO.ReportHeaderGuid);
						needsRefresh = true;
					}
				}
			}

			// now process pending assessments
			ReportHeaderMobileDTOStorage dtoStorage = new ReportHeaderMobileDTOStorage();
			// PendingAssessmentPSAPath and PendingAssessmentAssignDate are read with the same
			// index as PendingAssessments, so they must be at least as long and in the same order.
			int len = nobject.PendingAssessments.size();
			for (int i = 0; i < len; i++) {
				String guid = nobject.PendingAssessments.get(i);
				boolean assessmentExists = false;
				// make sure assessment doesn't exist already
				ReportHeaderMobileDTO existingDTO =
						ReportHeaderMobileDTOStorage.getReportByGuid(db, guid, false);
				if (existingDTO != null) {
					assessmentExists = true;
				}

				if (!assessmentExists) {
					final ReportHeaderMobileDTO reportHeaderObject = new ReportHeaderMobileDTO();

					reportHeaderObject.ReportHeaderGuid = guid;

					// The path must hold three integer fields; e.g. "3;7;12" gives program 3,
					// sector 7 and assessment 12. A shorter path or a non-numeric field throws out
					// of this method.
					String[] path = SEMI_COLON_PATTERN.split(nobject.PendingAssessmentPSAPath.get(i));
					reportHeaderObject.ProgramId = Integer.parseInt(path[0]);
					reportHeaderObject.SectorId = Integer.parseInt(path[1]);
					reportHeaderObject.AssessmentId = Integer.parseInt(path[2]);

					reportHeaderObject.ProgramName = nobject.PendingAssessmentProgramName.get(0);

					reportHeaderObject.isPendingAssessment = true;

					reportHeaderObject.DeviceGuid = DeviceHelper.getDeviceId();
					String pendingAssessmentAssignDate = nobject.PendingAssessmentAssignDate.get(i);
					// The assign date is parsed as UTC. A header is inserted, and the sound and
					// refresh are triggered, only when the date parses, so an unparsable date
					// skips that assessment until a later notification.
					Date reportDate = ReportHelper.getUTCDate(pendingAssessmentAssignDate, "yyyy-MM-dd'T'HH:mm:ss");
					if (reportDate != null) {
						reportHeaderObject.DateCreated = reportDate;
						playSound = true;
						dtoStorage.dbInsert(db, reportHeaderObject);
						needsRefresh = true;
					}
				}
			}
			// Any insert or delete makes the cached report status stale, so SingletonReportHelper
			// is reset before the view is told to refresh.
			if ( needsRefresh)
				SingletonReportHelper.resetStatus();

			if ( needsRefresh) {
				// tell view to refresh itself
				new Thread(new Runnable() {
					@Override
					public void run() {
						Context ctx = CollectApp.getCollectContext();
						Intent viewRefresh = new Intent("com.vellevan.rdmscollect.ASMNT");
						ctx.sendBroadcast(viewRefresh);
					}
				}).start();
			}
			
			Context ctx = CollectApp.getCollectContext();

			// Plays the default notification sound once per call, however many assessments
			// arrived. It then broadcasts the localized arrival message for the UI to show.
			if (playSound)
			{
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(ctx, notification);
				r.play();
				
				new Thread(new Runnable()
				{
					public void run()
					{
						Context ctx = CollectApp.getCollectContext();
						Resources res = CollectApp.getCollectResources();
						String toastText = res.getString(R.string.pending_assessments_arrive);
						Intent errMessage = new Intent("com.vellevan.rdmscollect.MSG");
						errMessage.putExtra(Intent.EXTRA_TEXT, toastText);
						ctx.sendBroadcast(errMessage);
					}
				}).start();
			}

			// Sent whenever the notification lists any pending assessment, even when none of them
			// was new.
			if ( nobject.PendingAssessments.size() > 0)
			{
				final Context context = CollectApp.getCollectContext();
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.vellevan.rdmscollect.reportupdate");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				context.sendBroadcast(broadcastIntent);
			}
		}

		return MessageHelper.getMessagesFromObject(nobject);
	}

	/**
	 * Linear search of the notification's pending guid list. A header with a null guid never
	 * matches, so the caller deletes it.
	 */
	private static boolean infoResponseContainsAssessment(ReportHeaderMobileDTO reportDTO, NotificationInfoResponse infoResponse) {
		boolean contains = false;

		List<String> pendingAssessmentsList = infoResponse.PendingAssessments;

		String guid = reportDTO.ReportHeaderGuid;
		if (guid != null) {
			for (String assessmentGuid : pendingAssessmentsList) {
				if (guid.equals(assessmentGuid)) {
					contains = true;
					break;
				}
			}
		}
		return contains;
	}

	/**
	 * Writes the whole report item as JSON to a private app file named from its program and
	 * assessment ids. Any earlier file for that pair is replaced. jsontoReportItem reads the file
	 * back. I/O errors are only printed.
	 */
	public static void reportItemtoJson(ReportItem reportItem)
	{
		Gson gson = new Gson();

		int progId = reportItem.getProgId();
		int assId = reportItem.getAsmntId();
		String fileName = com.vellevan.collectlibrary.helpers.FileUtils.getJsonFileName(progId, assId);

		String jsonString = gson.toJson(reportItem);

		try
		{
			FileOutputStream fos = CollectApp.getCollectContext().openFileOutput( fileName,
					Context.MODE_PRIVATE);

			// String.getBytes encodes with the platform default charset.
			fos.write( jsonString.getBytes() );

			// Forces the bytes to the storage device before closing, so the copy survives a crash
			// right after the call.
			fos.getFD().sync();
			fos.flush();
			fos.close();
		}
		catch ( FileNotFoundException e1 )
		{
			e1.printStackTrace();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the file is missing, unreadable or not valid JSON, because every exception
	 * is caught.
	 */
	public static ReportItem jsontoReportItem(String fileName)
	{
		Gson gson = new Gson();
		ReportItem item;
		try
		{
			FileInputStream fos = CollectApp.getCollectContext().openFileInput(fileName);
			String result = com.vellevan.collectlibrary.helpers.FileUtils.readFile(fos);
			item = gson.fromJson(result,ReportItem.class);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			item = null;
		}

		return item;
	}

	public static void deleteUserFiles(String userName)
	{
		FileUtils.deleteUserFiles(userName);
	}


	/**
	 * Looks up the assessment in the program's database and returns its sector id, or -1 when the
	 * database or the assessment is missing.
	 */
	public static int findSectorId(int programId, int assessmentId)
	{
		int i = -1;
		ProgramDBHelper db = UserHelper.getProgramDB(programId);
		if (db != null)
		{
			AssessmentMobileDTO assessmentDTO = AssessmentMobileDTOStorage.getAssessmentById(db, assessmentId);
			if (assessmentDTO != null)
			{
				i = assessmentDTO.SectorId;
			}
		}
		return i;
	}

	public static void deleteAssessmentPrototype(int programId, int assessmentId)
	{
		// Clears, through FileUtils, the JSON file kept for this program and assessment pair.
		FileUtils.clearJsonFile(programId, assessmentId);
	}

	/*====================================================================================================
	 * Private Classes
	 *===================================================================================================*/
	private class GetReportTask extends AsyncTask<ReportItem.ReportItemInitParams, Void, String>
	{
		@Override
		protected String doInBackground(ReportItem.ReportItemInitParams... reportItemInitParamses)
		{
			Thread.currentThread().setName("GetReportTask");
			String retVal = "";
	        ReportItem rptItem;
	        ReportItem.ReportItemInitParams params = reportItemInitParamses[0];
            Resources res = CollectApp.getCollectResources();
			try
			{
				// The database comes from the currentPid field, not from the params. A missing
				// database yields an empty result and leaves currentReport unchanged.
				ProgramDBHelper db = UserHelper.getProgramDB(currentPid);
				if (db != null)
				{
					rptItem = ReportItem.createReport(db, params);
					// When createReport returns null, currentReport is still overwritten with
					// null, because setCurrentReport runs after this check.
					if (rptItem == null)
					{
                        retVal = res.getString(R.string.error_proc_repdata) + " Unknown Error";
					}
		        	setCurrentReport(rptItem);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
                retVal = res.getString(R.string.error_proc_repdata) + e.toString();
			}
			return retVal;
		}

		@Override
		protected void onPostExecute(String result)
		{
			try
			{
				getReportDone(result);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
    /**
     * Downloads 200 by 200 thumbnails for those of the current report's media files that have
     * neither a full image nor a thumbnail on the device.
     */
    private class DownloadReportThumbnailsTask extends AsyncTask<Void, Void, String>
    {
    	private List<String> mediaFiles;
    	
    	@Override
    	protected void onPreExecute()
    	{
    		// The media list is taken on the UI thread before the background work starts, so later
    		// changes to the report are not seen by this run.
    		if (currentReport != null)
    			mediaFiles = currentReport.getMediaList();
    	}

        @Override
        protected String doInBackground(Void... params)
        {
            String retVal = "";
            Resources res = CollectApp.getCollectResources();
        	
        	if (currentReport == null)
            {
                retVal = res.getString(R.string.error_proc_repdata);
            }
        	else
        	{
    			thumbnailTaskRunning = true;
                try
                {
                    Thread.currentThread().setName("DownloadReportThumbnailsTask");
                    if (mediaFiles != null)
                    {
                        for (String mediaFile : mediaFiles)
                        {
                            if (mediaFile != null && !mediaFile.isEmpty() && !FileUtils.imageFileExists(mediaFile))
                            {
                                if (!FileUtils.thumbnailExists(mediaFile))
                                {
                                    String result = WebServiceHelper.getThumbnail(currentReport.getRepHdrGuid(), FileUtils.getImageMediaGuid(mediaFile),
                                            200, 200, true, true);
                                    // Each successful download (empty result) notifies the report
                                    // listener from this background thread so the UI can redraw.
                                    // Failures are only logged, and the loop moves on.
                                    if (result != null && result.isEmpty())
                                    {
                                        if (getOnReportUpdateListener() != null)
                                        {
                                            getOnReportUpdateListener().onReportUpdate(result);
                                        }
                                    }
                                    else
                                    {
                                        Log.v("ReportHelper", "DownloadReportImagesTask(): getThumbnail(0 returns " + result);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    retVal = res.getString(R.string.error_proc_repdata) + " " + e.toString();
                }
        	}
        	return retVal;
        }
        
        @Override
        protected void onPostExecute(String result)
        {
       		// Clearing the flag on the UI thread lets downloadReportThubnails start a new run.
       		thumbnailTaskRunning = false;
        }
    }
	
    /**
     * Builds a filter request from the search input and posts it. The XML reply is parsed with a
     * date-aware matcher, and the flat result list is turned into filter items.
     */
    private class FilterTask extends AsyncTask<ReportFilterReq, Void, ArrayList<ReportFilterItem>>
    {
        @Override
        protected ArrayList<ReportFilterItem> doInBackground(ReportFilterReq... requests)
        {
            ArrayList<ReportFilterItem> retVal = null;
            Resources res = CollectApp.getCollectResources();
        	
            try
            {
            	Log.v("FilterTask","doInBackground(): begin");
            	
            	if (requests != null && requests.length > 0)
                {
                	ReportFilterReq req = requests[0];
                	boolean isbyQuestion;
                	
                    FilterTableRequest theRequest = new FilterTableRequest();
                    theRequest.FilterColumnNames = new ArrayList<String>(10);
                    theRequest.FilterColumnNames.add("ProgramID");
                    theRequest.FilterColumnNames.add("SectorID");
                    theRequest.FilterColumnNames.add("AssessmentID");
                    // The name, value and operator lists must stay the same length and order, one
                    // entry per filter. With a question id they get five entries (program, sector,
                    // assessment, question, answer text); without one they get four (program,
                    // sector, assessment, subject).
                    if (req.questionId > 0)
                    {
                    	isbyQuestion = true;
                        theRequest.FilterColumnNames.add("QuestionID");
                        theRequest.FilterColumnNames.add("AnswerText");
                    }
                    else
                    {
                    	isbyQuestion = false;
						Log.i("subject eklendi","subject eklendi");
                        theRequest.FilterColumnNames.add("Subject");
                    }
                    theRequest.FilterColumnValues = new ArrayList<String>(10);
                    theRequest.FilterColumnValues.add(Integer.toString(req.progId));
                    theRequest.FilterColumnValues.add(Integer.toString(req.sectId));
                    theRequest.FilterColumnValues.add(Integer.toString(req.asmntId));
                    if (req.questionId > 0)
                        theRequest.FilterColumnValues.add(Integer.toString(req.questionId));
                    // searchVal fills the last filter in both cases: the answer text or the
                    // subject.
                    theRequest.FilterColumnValues.add(req.searchVal);
                    theRequest.FilterColumnOperators = new ArrayList<String>(10);
                    theRequest.FilterColumnOperators.add("EQ");
                    theRequest.FilterColumnOperators.add("EQ");
                    theRequest.FilterColumnOperators.add("EQ");
                    theRequest.FilterColumnOperators.add("EQ");
                    if (req.questionId > 0)
                        theRequest.FilterColumnOperators.add("EQ");
                    // These four response columns set the expected Stride to 4. A reply with a
                    // different stride is ignored, and the listener gets null.
                    theRequest.ResponseColumns = new ArrayList<String>(10);
                    theRequest.ResponseColumns.add("ReportHeaderGuid");
                    theRequest.ResponseColumns.add("ReportHeaderID");
                    theRequest.ResponseColumns.add("DatePosted");
                    theRequest.ResponseColumns.add("Status");
	                
                    ResourceHelper.HttpResponseStream postData = WebServiceHelper.filterAssessment(theRequest, true, isbyQuestion);
                    if (postData != null)
                    {
                        // Parse the data
                        Matcher matcher = new DateMatcher();
                        Serializer serializer = new Persister(matcher);
                        FilterTableResponse resp;
                        try
                        {
                            resp = serializer.read(FilterTableResponse.class, postData.httpStream, false);
                            if (resp != null)
                            {
                                boolean bRet = (resp.ErrorCode == EGRTErrorCode.NoError);
                                if (!bRet)
                                {
                                    setFilterError(res.getString(R.string.error_proc_filter) + resp.FaultMessage);
                                }
                                else if (resp.RowCount > 0 && resp.Stride == theRequest.ResponseColumns.size())
                                {
                                    retVal = new ArrayList<ReportFilterItem>(10);
                                    // results are column-major; index 0 of each column is skipped
                                	for (int i = 1; i < resp.RowCount; i++)
                                	{
                                        // With RowCount 3, the flat list holds guids at 0 to 2,
                                        // ids at 3 to 5, dates at 6 to 8 and statuses at 9 to 11.
                                        // The loop reads rows 1 and 2; row 1, for example, uses
                                        // indexes 1, 4, 7 and 10.
                                        String  guid = resp.Results.get(i);
                                        int     id = Integer.parseInt(resp.Results.get(i + resp.RowCount));
                                        String  datePosted = resp.Results.get(i + (2 * resp.RowCount));

                                        // The posted date arrives as 12-hour UTC text and is shown
                                        // in the device's time zone as a 24-hour string. When it
                                        // cannot be parsed, the raw text is kept.
                                        Date utcDate= getUTCDate(datePosted,"MM/dd/yyyy hh:mm:ss a");
                                        SimpleDateFormat local_formatter = new SimpleDateFormat("EEE MMM dd, yyyy @ HH:mm:ss");
                                        local_formatter.setTimeZone(TimeZone.getDefault());
                                        ReportFilterItem item = new ReportFilterItem();
                                        item.setProgramId(req.progId);
                                        item.setReportHeaderGuid(guid);
                                        item.setReportHeaderId(id);
                                        item.setDatePosted(utcDate != null ? local_formatter.format(utcDate) : datePosted);
                                        try
                                        {
                                        	String strStat = resp.Results.get(i + (3 * resp.RowCount));
                                            item.setStatus(decodeStatus(strStat));
                                        }
                                        catch (Exception e)
                                        {
                                        	e.printStackTrace();
                                            item.setStatus(0L);
                                        }
                                        retVal.add(item);
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            // Parse failures prefer a known-exception message from
                            // WebServiceHelper, otherwise the HTTP result text.
                            String ex = WebServiceHelper.checkExpectedException(e);
                            if (ex != null)
                                setFilterError(ex);
                            else
                                setFilterError(res.getString(R.string.error_proc_filter) + postData.httpResult);
                        }
                        // The stream is released after parsing, whether or not parsing threw.
                        WebServiceHelper.releaseStream(postData.httpStream);
                    }
                    else
                    {
                        setFilterError(res.getString(R.string.error_send_filter_req) + res.getString(R.string.error_no_data));
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                String ex = WebServiceHelper.checkExpectedException(e);
                if (ex != null)
                	setFilterError(ex);
                else
                	setFilterError(res.getString(R.string.error_send_filter_req) + e.toString());
            }
            Log.v("FilterTask","doInBackground(): returns " + retVal);
            
            return retVal;
        }

        /**
         * Turns the Base64 status into a long from the first eight decoded bytes in big-endian
         * order; seven zero bytes followed by 0x05 give 5. If decoding fails or yields fewer than
         * eight bytes, the exception is caught and the bytes already added stay in the result.
         */
        public long decodeStatus(String status)
        {
        	long val2 = 0;
        	try
        	{
				// big-endian 64-bit value from Base64
				byte val1[] = Base64.decode(status);
				// Masking with 0xFF stops sign extension, so a byte such as 0x80 adds 128 shifted
				// into place rather than a negative value.
				val2 = (long) (val1[0] & 0xFF) << 56;
			    val2 += (long) (val1[1] & 0xFF) << 48;
			    val2 += (long) (val1[2] & 0xFF) << 40;
			    val2 += (long) (val1[3] & 0xFF) << 32;
			    val2 += (long) (val1[4] & 0xFF) << 24;
			    val2 += (long) (val1[5] & 0xFF) << 16;
			    val2 += (long) (val1[6] & 0xFF) << 8;
			    val2 += val1[7] & 0xFF;
			}
        	catch (Exception e)
			{
				e.printStackTrace();
			}
        	return val2;
        }

        @Override
        protected void onPostExecute(ArrayList<ReportFilterItem> result)
        {
            // Runs on the UI thread and hands the list, which may be null, to the filter listener.
            filterDone(result);
        }
    }
    	
    /**
     * Fetches a report from the server, locking it if requested. The header is written to the
     * user's database with its new local status, the details are synced, and the resulting item is
     * kept for onPostExecute to put into the shared cache.
     */
    private class CheckoutReportTask extends AsyncTask<String, Void, String>
    {
    	int index;
    	
    	/**
    	 * True for the position-taking constructor. In that mode the header is not stored before
    	 * its status is adjusted.
    	 */
    	private boolean isPending;
    	/**
    	 * Set in doInBackground and read in onPostExecute. It is null when no local item could be
    	 * built.
    	 */
    	private ReportItem updatedItem;

    	/**
    	 * Reads the header fresh from the database and returns null when no header has that guid.
    	 */
    	private ReportItem getReportItem(UserDBHelper db, String guid)
		{
    		ReportItem item = null;
			ReportHeaderMobileDTO dto = ReportHeaderMobileDTOStorage.getReportByGuid(db, guid, false);
			if (dto != null)
				item = new ReportItem(dto);
			return item;
		}
    	
    	public CheckoutReportTask(int position)
    	{
    		index = position;
    		isPending = true;
    	}
        
        public CheckoutReportTask()
        {
        	isPending = false;
        }
        
        @Override
        protected String doInBackground(String... guid)
        {
        	String retVal = "";
        	Resources res = CollectApp.getCollectResources();
        	ReportItem reportItem = null;
        	
            UserDBHelper db = UserHelper.getCurrentUserDB();
            if (db != null)
            {
				try
                {
                	String rptHdrGuid = guid[0];

    				Matcher matcher = new DateMatcher();
    				Serializer serializer = new Persister(matcher);
    				// The lock flag is the lockCheckout value at the moment the background work
    				// runs.
    				ResourceHelper.HttpResponseStream rhData = WebServiceHelper.getAssessment(rptHdrGuid, lockCheckout, true);
                    if (rhData.httpStream != null)
                    {
                    	try
                        {
        	                GetAssessmentDataResponse resp = serializer.read(GetAssessmentDataResponse.class, rhData.httpStream, false);
        	                if (resp != null)
        	                {
        	                    if (resp.ErrorCode == EGRTErrorCode.NoError)
        	                    {
        	    	    			ReportHeaderMobileDTOStorage rhStore = new ReportHeaderMobileDTOStorage();
        	    	    			if (!isPending)
        	    	    			{
		        	    	    		if (rhStore.dbExists(db, resp.Assessment))
		        	    	    			rhStore.dbUpdate(db, resp.Assessment);
		        	    	            else
		        	    	            	rhStore.dbInsert(db, resp.Assessment);
		        	    	    		reportItem = getReportItem(db, rptHdrGuid);
        	    	    			}
        	    	    			// The local copy's completion flag overwrites the server's
        	    	    			// value, so work marked complete on this device is kept. It is
        	    	    			// false when no local header exists yet.
        	    	    			boolean reportComplete = false;
									if (reportItem == null)
										reportItem = getReportItem(db, rptHdrGuid);
									if (reportItem != null)
										reportComplete = reportItem.getReportComplete();
        	    	            	// A locked checkout gets status 32 and loses its pending flag.
        	    	            	// An unlocked fetch gets status 128, unless the server reports
        	    	            	// it archived, in which case the server status stays.
        	    	            	if (lockCheckout)
                    	            {
                    	            	resp.Assessment.setStatus(32L);
                    	            	resp.Assessment.isComplete = reportComplete;
                    	            	resp.Assessment.isPendingAssessment = false;
                    	            }
                    	            else
                    	            {
                    	            	if( !ReportStatus.Archived(resp.Assessment.getStatus()) )
                    	            	{
                    	            		resp.Assessment.setStatus(128L);
                    	            	}
                    	            	resp.Assessment.isComplete = reportComplete;
                    	            }
        	    					// The header is stored again with the adjusted status, and the
        	    					// item is reloaded from it so updatedItem carries the final
        	    					// status and date.
        	    					if (rhStore.dbExists(db, resp.Assessment))
            		            		rhStore.dbUpdate(db, resp.Assessment);
        	    	            else
        	    	            	rhStore.dbInsert(db, resp.Assessment);
        		    				reportItem = getReportItem(db, rptHdrGuid);
        		    				reportItem.updateDate();
        		    				
        	    					// Details are synced only when the server sent a list; a null
        	    					// list leaves the local details untouched.
        	    					if (resp.Assessment.Details != null)
                                    {
        	    						ReportDetailMobileDTOStorage repDetStore = new ReportDetailMobileDTOStorage();
										// remove Report Details that were deleted from ReportHeader
	    								List<ReportDetailMobileDTO> detailList =
	    										ReportDetailMobileDTOStorage.getDetails(db, resp.Assessment.ReportHeaderGuid);
										if (detailList != null) {
											for(ReportDetailMobileDTO rdDto : detailList) {
												// contains matches local details against the server
												// list through ReportDetailMobileDTO.equals.
												if (!resp.Assessment.Details.contains(rdDto)) {
													repDetStore.dbDeleteMe(db, rdDto);
												}
											}
										}

                                        // add new details, update existing details
                                        for (ReportDetailMobileDTO det : resp.Assessment.Details)
                                        {
                                        	// Each detail is tied to the parent header's guid
                                        	// before storing, so a detail the server sent under
                                        	// another guid is stored under this report.
                                        	if (!det.ReportHeaderGuid.equals(resp.Assessment.ReportHeaderGuid))
                                        		det.ReportHeaderGuid = resp.Assessment.ReportHeaderGuid;
                                        	if (repDetStore.dbExists(db, det))
                                        		repDetStore.dbUpdate(db, det);
                                        	else
                                        		repDetStore.dbInsert(db, det);
                                        }
                                    }
        	                    }
        	                    else
        	                    {
        	                    	// When the server refuses because the report is already
        	                    	// locked, the checkout still succeeds locally if checkoutByMe
        	                    	// finds the lock belongs to this device and user.
        	                    	if (resp.ErrorCode == EGRTErrorCode.RequestDenied && resp.FaultMessage.contains("Already Locked"))
        	                    	{
        	                    		if (checkoutByMe(rptHdrGuid))
        	                    		{
	        	                    		ReportHeaderMobileDTOStorage repHdrStore = new ReportHeaderMobileDTOStorage();
	    	    	    					ReportHeaderMobileDTO dto = ReportHeaderMobileDTOStorage.getReportByGuid(db, rptHdrGuid, false);
						                    // If a local header exists, only its status is raised
						                    // to 32. Otherwise the report is fetched again without
						                    // locking and inserted with status 32 together with
						                    // its details.
						                    if (dto != null)
						                    {
						                    	dto.setStatus(32L);
						                    	repHdrStore.dbUpdate(db, dto);
						                    	reportItem = getReportItem(db, rptHdrGuid);
						                    }
	                        				else
	            				    			{
        						            	
						                    	rhData = WebServiceHelper.getAssessment(rptHdrGuid, false, true);
						        				if (rhData != null)
						        				{
									                GetAssessmentDataResponse roResp = serializer.read(GetAssessmentDataResponse.class, rhData.httpStream);
									                if (roResp != null)
									                {
									                    if (roResp.ErrorCode == EGRTErrorCode.NoError)
									                    {
									                    	roResp.Assessment.setStatus(32L);
									                		repHdrStore.dbInsert(db, roResp.Assessment);
									                    	dto = ReportHeaderMobileDTOStorage.getReportByGuid(db, rptHdrGuid, false);
	    		                                            reportItem = new ReportItem(dto);
	    		                                            if (roResp.Assessment.Details != null)
	    	                                                {
	    		                                            	ReportDetailMobileDTOStorage repDetStore = new ReportDetailMobileDTOStorage();
	    		                                            	// add new details, update existing details
	    	                                                    for (ReportDetailMobileDTO det : roResp.Assessment.Details)
	    	                                                    {
	    	                                                        if (repDetStore.dbExists(db, det))
	    	                                                            repDetStore.dbUpdate(db, det);
	    	                                                        else
	    	                                                            repDetStore.dbInsert(db, det);
	    	                                                    }
	    	                                                }
									                    }
									                    else
									                    {
									                    	retVal = roResp.FaultMessage;
									                    }
									                }
									                else
									                {
									                	retVal = res.getString(R.string.error_webservice_error);
									                }
									            }
									            else
									            {
									            	retVal = res.getString(R.string.error_webservice_error);
									            }
        				    					}
        	                    		}
	        	                    	else
	        	    	                {
	        	                    		retVal = resp.FaultMessage;
	        	                    	}
        	                    	}
        	                    	else
        	    	                {
        	                    		// Any other refusal passes the server's fault message to
        	                    		// the listener.
        	                    		retVal = resp.FaultMessage;
        	                    	}
        	                    }
        	                }
        	                else
        	                {
        	                	retVal = res.getString(R.string.error_webservice_error);
        	                }
                        }
                        catch (Exception e)
                        {
                        	// Error text is chosen in this order: a known-exception message, then
                        	// a non-empty HTTP result, then the exception message.
                        	String ex = WebServiceHelper.checkExpectedException(e);
                            if (ex != null)
                                retVal = ex;
                            else
                            {
                            	String httpResult = rhData != null ? rhData.httpResult : null;
                            	if (httpResult != null && !httpResult.isEmpty())
                            		retVal = httpResult;
                            	else
                            		retVal = e.getMessage();
                            }
                        }
                        WebServiceHelper.releaseStream(rhData != null ? rhData.httpStream : null);
                    }
                    else
                    {
                    	// With no stream, the result is the HTTP result text if there is one,
                    	// otherwise a generic web-service error.
                    	if (rhData.httpResult != null && !rhData.httpResult.isEmpty())
                    		retVal = rhData.httpResult;
                    	else
                    		retVal = res.getString(R.string.error_webservice_error);
                    }
                }
                catch (Exception e)
                {
                	e.printStackTrace();
                	String ex = WebServiceHelper.checkExpectedException(e);
                    if (ex != null)
                        retVal = ex;
                    else
                        retVal = res.getString(R.string.error_rpt_checkout) + e.toString();
                }
            }
            // updatedItem is set whenever a local item exists, even after a partial failure, which
            // is why onPostExecute checks the result string first.
            if (reportItem != null)
            {
            	updatedItem = reportItem;
            }
            return retVal;
        }
		
		/**
		 * Asks the server's CheckOut table for the newest checkout of this report made from this
		 * device. The current user is added as a filter when a user id above zero is known, so the
		 * name, value and operator lists grow together to two or three entries. Returns false on
		 * any error, empty result or parse failure; a parse failure is only logged.
		 */
		protected boolean checkoutByMe(String hrGuid)
        {
			boolean bRet = false;
            FilterTableRequest theRequest = new FilterTableRequest();
            int userId = UserHelper.getUserId(UserHelper.getCurrentUsername());

            theRequest.FilterColumnNames = new ArrayList<String>(3);
            theRequest.FilterColumnNames.add("ReportHeaderGuid");
            theRequest.FilterColumnNames.add("DeviceGuid");
            if (userId > 0)
            	theRequest.FilterColumnNames.add("UserId");
            
            theRequest.FilterColumnValues = new ArrayList<String>(3);
            theRequest.FilterColumnValues.add(hrGuid);
            theRequest.FilterColumnValues.add(DeviceHelper.getDeviceId());
            if (userId > 0)
            	theRequest.FilterColumnValues.add(Integer.toString(userId));
            
            theRequest.FilterColumnOperators = new ArrayList<String>(3); 
            theRequest.FilterColumnOperators.add("EQ");
            theRequest.FilterColumnOperators.add("EQ");
            if (userId > 0)
            	theRequest.FilterColumnOperators.add("EQ");
            
            theRequest.ResponseColumns = new ArrayList<String>(3);
            theRequest.ResponseColumns.add("ReportHeaderGuid");
            theRequest.ResponseColumns.add("DateCheckedOut");
            theRequest.ResponseColumns.add("refCheckOutStatusId");
            
            // Sorted newest first and limited to one row, so only the latest checkout decides the
            // answer.
            theRequest.AscendingOrder = false;
            theRequest.MaxRowsToReturn = 1;
            theRequest.OrderBycolumn = "DateCheckedOut";
            
            ResourceHelper.HttpResponseStream postData = WebServiceHelper.filterTable("CheckOut", theRequest, true);
            if (postData.httpStream != null)
            {
                // Parse the data
                Matcher matcher = new DateMatcher();
                Serializer serializer = new Persister(matcher);
                try
                {
                    FilterTableResponse resp = serializer.read(FilterTableResponse.class, postData.httpStream, false);
                    if (resp != null)
                    {
                        bRet = (resp.ErrorCode == EGRTErrorCode.NoError);
                        if (bRet)
                        {
                        	if (resp.Results != null && resp.Results.size() > 0)
                        	{
                        		bRet = resp.Results.get(5).equals("1");
                        	}
                        	else
                        	{
                        		bRet = false;
                        	}
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    if (postData.httpResult != null && !postData.httpResult.isEmpty())
                        Log.v("ReportHelper.checkoutByMe", postData.httpResult);
                    else
                    	Log.v("ReportHelper.checkoutByMe", e.getMessage());
                }
                WebServiceHelper.releaseStream(postData.httpStream);
            }
            else
            {
            	if (postData.httpResult != null && !postData.httpResult.isEmpty())
            		Log.v("ReportHelper.checkoutByMe", postData.httpResult);
            }
			return bRet;
        }
        
        @Override
        protected void onPostExecute(String result)
        {
        	// On success, the shared cache gets the fresh item: it replaces an existing summary or
        	// is added as new, and the cache is reset when no item was built. The helper then
        	// allows editing and sets currentReport's status to 32. The listener is called in
        	// every case.
        	if (result != null && result.isEmpty())
            {
				SingletonReportHelper singletonReportHelper = SingletonReportHelper.getInstance();
				if(updatedItem!=null){

					ReportSummary summary = singletonReportHelper.getReport(updatedItem.getRepHdrGuid());
					if(summary!=null){
						singletonReportHelper.replaceAssessment(updatedItem);
					}else{
						singletonReportHelper.addNewAssessment(updatedItem);
					}
				}else{
					SingletonReportHelper.resetStatus();
				}
                setReadOnlyReport(false);
    			if (currentReport != null)
    				currentReport.setStatus(32L);
            }
            checkoutReportDone(result);
        }
    }
    
    /**
     * Asks the server to release the lock on a report. On success, the local header is set to
     * status 128 and the resulting item is kept for the cache update.
     */
    private class UndoCheckoutReportTask extends AsyncTask<String, Void, Boolean>
    {
    	int index;
    	private ReportItem updatedItem;
    	
        public UndoCheckoutReportTask(int position)
        {
        	index = position;
        }
        
        @Override
        protected Boolean doInBackground(String... guid)
        {
            boolean bRet = false;
            Resources res = CollectApp.getCollectResources();
            
            try
            {
            	UserDBHelper db = UserHelper.getCurrentUserDB();
                if (db != null)
                {
                	String rptHdrGuid = guid[0];
                	
    				Matcher matcher = new DateMatcher();
    				Serializer serializer = new Persister(matcher);
    				
    				ResourceHelper.HttpResponseStream rhData = WebServiceHelper.undoCheckoutAssessment(rptHdrGuid, true);
                    if (rhData.httpStream != null)
                    {
                    	try
                        {
        	                GRTBaseResponse resp = serializer.read(GRTBaseResponse.class, rhData.httpStream, false);
        	                if (resp != null)
        	                {
        	                    bRet = (resp.ErrorCode == EGRTErrorCode.NoError);
        	                    if (!bRet)
        	                    {
        	                    	// A reply saying the report is not locked is treated as
        	                    	// released, so the local status can still be reset.
        	                    	if (resp.FaultMessage.startsWith("Invalid checkout state: Not Locked"))
        	                    		bRet = true;
        	                    }
        	                    if (!bRet)
    	                        {
        	                    	setUnlockError(resp.FaultMessage);
        	                    }
        	                    else
        	                    {
		                        	// The header is expected to exist locally from an earlier
		                        	// checkout. If it is missing, the status update throws, and
		                        	// the catch below turns that into an unlock error.
		                        	ReportHeaderMobileDTO dto = ReportHeaderMobileDTOStorage.getReportByGuid(db, rptHdrGuid, false);
		                        	ReportHeaderMobileDTOStorage repHdrStore = new ReportHeaderMobileDTOStorage();
			    	            	dto.setStatus(128L);
			    	            	repHdrStore.dbUpdate(db, dto);
			    				    updatedItem = new ReportItem(dto);
			    	            	bRet = true;
        	                    }
        	                }
                        }
        	            catch (Exception ex)
        	            {
        	                String e = WebServiceHelper.checkExpectedException(ex);
        	                if (e != null)
        	                    setUnlockError(e);
        	                else
                            {
        	                	String httpResult = rhData != null ? rhData.httpResult : null;
                            	if (httpResult != null && !httpResult.isEmpty())
                            		setUnlockError(httpResult);
                            	else
                            		setUnlockError(ex.getMessage());
                            }
        	            }
                        WebServiceHelper.releaseStream(rhData.httpStream);
                    }
                    else
                    {
                    	if (rhData.httpResult != null && !rhData.httpResult.isEmpty())
                    		setUnlockError(res.getString(R.string.error_rpt_checkout) + rhData.httpResult);
                    	else
                    		setUnlockError(res.getString(R.string.error_rpt_checkout) + res.getString(R.string.error_no_response));
                    }
                }
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            	String ex = WebServiceHelper.checkExpectedException(e);
                if (ex != null)
                	setUnlockError(ex);
                else
                	setUnlockError(res.getString(R.string.error_rpt_checkout) + e.toString());
            }
            Log.v("UndoCheckoutReportTask", "doInBackground(): returns " + Boolean.toString(bRet));
            return bRet;
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            // The cache is updated before the listener hears of success, so the listener already
            // sees the new status.
            if (result)
            {
				SingletonReportHelper singletonReportHelper = SingletonReportHelper.getInstance();
				if(updatedItem!=null){

					ReportSummary summary = singletonReportHelper.getReport(updatedItem.getRepHdrGuid());
					if(summary!=null){
						singletonReportHelper.replaceAssessment(updatedItem);
					}else{
						singletonReportHelper.addNewAssessment(updatedItem);
					}
				}
                undoCheckoutReportDone("");
            }
            else
            {
                undoCheckoutReportDone(unlockError);
            }
        }
    }

    /**
     * Removes each report the shared cache lists as sent, deleting both its stored data through
     * ReportItem.Delete and its cache entry.
     */
    private class PurgeSentAssessmentsTask extends AsyncTask<Void, Void, Void>
	{
		List<String> sentList;

		@Override
		protected void onPreExecute()
		{
			// Taken on the UI thread before the background loop starts; reports sent after this
			// point are left for a later purge.
			sentList = SingletonReportHelper.getInstance().getSentAssessments();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			for (String guid : sentList)
			{
				ReportItem item = SingletonReportHelper.getReportItem(guid, false);
				// Guids with no loadable item are skipped and stay in the cache.
				if (item != null)
				{
					item.Delete();
					SingletonReportHelper.getInstance().removeReport(guid);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (purgeSentDone != null)
				purgeSentDone.onPurgeSentDone();
		}
	}
}
