/*
 * Keeps the list of programs a user can pick from and rebuilds one program's local database from a
 * web service. The chosen program id is kept in the default SharedPreferences under
 * "CurrentProgram" through the static methods, while an instance caches programs in programMap and
 * programList, filled from the user database or from UpdateProgramsTask, whose parsed reply goes
 * to getProgramsDone and then the OnProgramsDoneListener. refresh(id) runs RefreshProgramTask,
 * which backs up the program database, downloads program data, sectors and each assessment with
 * its slot bindings and question names, and confirms the refresh with the server. Its
 * onPostExecute then either restores the backup or deletes it and starts DocumentCreator. Both
 * tasks read and write this helper's fields from their worker thread, and refresh only downloads
 * anything for an id already present in programMap.
 */
package com.vellevan.collectlibrary.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;
import com.vellevan.collectlibrary.requests.EGRTErrorCode;
import com.vellevan.collectlibrary.requests.GRTBaseResponse;
import com.vellevan.collectlibrary.requests.GetAssessmentDefinitionResponse;
import com.vellevan.collectlibrary.requests.GetProgramDataResponse;
import com.vellevan.collectlibrary.requests.GetProgramsResponse;
import com.vellevan.collectlibrary.requests.GetQuestionNamesResponse;
import com.vellevan.collectlibrary.requests.GetSectorsResponse;
import com.vellevan.collectlibrary.requests.GetSlotBindingsResponse;
import com.vellevan.rdmscollect.objects.AMDTO;
import com.vellevan.rdmscollect.objects.AssessmentCopyOpMobileDTO;
import com.vellevan.rdmscollect.objects.CategoryMobileDTO;
import com.vellevan.rdmscollect.objects.CustomMobileDTO;
import com.vellevan.rdmscollect.objects.LocationMobileDTO;
import com.vellevan.rdmscollect.objects.LookupMobileDTO;
import com.vellevan.rdmscollect.objects.LookupStatusMobileDTO;
import com.vellevan.rdmscollect.objects.MapServiceMobileDTO;
import com.vellevan.rdmscollect.objects.OpAreaMobileDTO;
import com.vellevan.rdmscollect.objects.ProgramMobileDTO;
import com.vellevan.rdmscollect.objects.QMDTO;
import com.vellevan.rdmscollect.objects.QuestionBranchMobileDTO;
import com.vellevan.rdmscollect.objects.QuestionNameDTO;
import com.vellevan.rdmscollect.objects.SBMDTO;
import com.vellevan.rdmscollect.objects.SectorMobileDTO;
import com.vellevan.rdmscollect.storage.AnswerMobileDTOStorage;
import com.vellevan.rdmscollect.storage.AssessmentCopyOpMobileDTOStorage;
import com.vellevan.rdmscollect.storage.AssessmentMobileDTOStorage;
import com.vellevan.rdmscollect.storage.CategoryMobileDTOStorage;
import com.vellevan.rdmscollect.storage.CheckOutDTOStorage;
import com.vellevan.rdmscollect.storage.CustomMobileDTOStorage;
import com.vellevan.rdmscollect.storage.LocationMobileDTOStorage;
import com.vellevan.rdmscollect.storage.LookupMobileDTOStorage;
import com.vellevan.rdmscollect.storage.LookupStatusMobileDTOStorage;
import com.vellevan.rdmscollect.storage.MapServiceMobileDTOStorage;
import com.vellevan.rdmscollect.storage.OpAreaMobileDTOStorage;
import com.vellevan.rdmscollect.storage.ProgramMobileDTOStorage;
import com.vellevan.rdmscollect.storage.QuestionBranchMobileDTOStorage;
import com.vellevan.rdmscollect.storage.QuestionMobileDTOStorage;
import com.vellevan.rdmscollect.storage.QuestionNameDTOStorage;
import com.vellevan.rdmscollect.storage.ReportDetailMobileDTOStorage;
import com.vellevan.rdmscollect.storage.ReportHeaderMobileDTOStorage;
import com.vellevan.rdmscollect.storage.SectorMobileDTOStorage;
import com.vellevan.rdmscollect.storage.SlotBindingMobileDTOStorage;
import com.vellevan.rdmscollect.utils.DateMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;

public class ProgramHelper
{

	/**
	 * Program records keyed by Id. RefreshProgramTask only proceeds for an id found here and takes
	 * the program name for its progress message from it.
	 */
	private Map<Integer, ProgramMobileDTO> programMap;
	/**
	 * Items shown to the user, rebuilt alongside programMap. An empty list makes getProgramList
	 * reload from the user database.
	 */
	private ArrayList<ProgramItem> programList;
	private OnProgramsDoneListener programsDone;
	private OnProgramRefreshListener programRefresh;

	/**
	 * Set by refresh() just before the task starts and read by the task and its onPostExecute as a
	 * live field, so it must not change while a refresh runs.
	 */
	private int programRefreshId;
	/**
	 * In-memory copy of the persisted current program, -1 meaning none. The refresh task switches
	 * it on its worker thread and may switch it back in onPostExecute.
	 */
	private int currentProgramId;
	private String lastGetProgError;
	private String lastRefreshProgError;

	/**
	 * The "key", "oparea" and "subject" custom records of the current program, loaded by
	 * updateProgramKeys.
	 */
	private CustomMobileDTO dtoKey;
	private CustomMobileDTO dtoOparea;
	private CustomMobileDTO dtoSubject;

	/**
	 * Code 0 to 3 chosen by updateProgramKeys with the same rules as getProgramKey; the label that
	 * goes with it is in currentProgramKeyName.
	 */
	private int currentProgramKey;
	String currentProgramKeyName;
	List<String> currentOpareas;

	public ProgramHelper() {
		programMap = new HashMap<Integer, ProgramMobileDTO>();
		programList = new ArrayList<ProgramItem>();
		programsDone = null;
		// The persisted id is read first, because the cache loads below only run when a program is
		// set.
		currentProgramId = ProgramHelper.getCurrentProgram();

		dtoKey = null;
		dtoOparea = null;
		dtoSubject = null;
		currentProgramKey = 0;
		currentProgramKeyName = "";
		// Must exist before updateOpareas below, which clears and refills it.
		currentOpareas = new ArrayList<String>();

		this.setLastGetProgError("");
		if(currentProgramId != -1)
		{
			// Both loads read the database UserHelper returns for currentProgramId, and then the
			// same id is passed to UserHelper.setCurrentProgramDB.
			updateProgramKeys();
			updateOpareas();
			Context ctx = CollectApp.getCollectContext();
			UserHelper.setCurrentProgramDB(ctx, currentProgramId);
		}
	}

	/**
	 * Returns -1 when preferences are unavailable or the "CurrentProgram" key has never been
	 * written or has been removed.
	 */
	static public int getCurrentProgram()
	{
		int retVal = -1;
		Context ctx = CollectApp.getCollectContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		if(settings != null)
		{
			String key = "CurrentProgram";
			if(settings.contains(key))
			{
				retVal = settings.getInt(key, retVal);
			}
		}
		return(retVal);
	}

	/**
	 * The value is written even when negative, but only a non-negative id is passed to
	 * UserHelper.setCurrentProgramDB. Returns the given id, or -1 when preferences or the editor
	 * are unavailable. For example, setCurrentProgram(-1) stores -1, skips the database call and
	 * returns -1, so a later getCurrentProgram also gives -1.
	 */
	static public int setCurrentProgram(int currentProgram)
	{
		int retVal = currentProgram;
		Context ctx = CollectApp.getCollectContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		if(settings == null)
		{
			retVal = -1;
		}
		else
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor == null)
			{
				retVal = -1;
			}
			else
			{
	    	 	editor.putInt("CurrentProgram", currentProgram);
	    	 	// commit writes synchronously and its boolean result is ignored, so a failed write
	    	 	// still returns the id.
	    	 	editor.commit();
	    	 	if(retVal >= 0)
	    	 	{
		 			UserHelper.setCurrentProgramDB(ctx, currentProgram);
	    	 	}
			}
		}
		return retVal;
	}

	/**
	 * Removing the key makes getCurrentProgram fall back to -1. Returns 0 when the key was removed
	 * and -1 when preferences or the editor were unavailable.
	 */
	static public int clearCurrentProgram()
	{
		int retVal = -1;
		Context ctx = CollectApp.getCollectContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.remove("CurrentProgram");
				editor.commit();
				UserHelper.clearCurrentProgramDB(ctx);
				retVal = 0;
			}
		}
		return retVal;
	}

	/**
	 * Maps the program's "key" custom record to a code: no record or no database gives 0; a key
	 * that is not both Visible and Required gives 1; a Visible and Required key whose DisplayName
	 * is "subject" gives 2 and "oparea" gives 3. Any other DisplayName on a Visible and Required
	 * key leaves 0. For example, Visible true and Required false gives 1 whatever the DisplayName.
	 */
	static public int getProgramKey(int programId)
	{
		int retVal = 0;
		ProgramDBHelper db = UserHelper.getProgramDB(programId);
		if(db != null)
		{
			CustomMobileDTO dtoKey = CustomMobileDTOStorage.getCustomMobileDTO(db, "key");
			if(dtoKey != null)
			{
				if((dtoKey.Visible) && (dtoKey.Required))
				{
					if(dtoKey.DisplayName.contentEquals("oparea"))
					{
						retVal = 3;
					}
					else if(dtoKey.DisplayName.contentEquals("subject"))
					{
						retVal = 2;
					}
				}
				else
				{
					retVal = 1;
				}
			}
		}
		else
		{
			Log.v("ProgramHelper", "getCurrentProgramKey(): program db is NULL!!!");
		}
		return retVal;
	}

	/**
	 * The program database is fetched before clearCurrentProgram runs, and then every program
	 * table is emptied, including the assessment copy-op table that the task's own
	 * clearProgramData leaves alone, followed by the three user-database tables.
	 */
	static public void clearProgramData()
	{
		ProgramDBHelper db = UserHelper.getCurrentProgramDB();

		clearCurrentProgram();
		if(db != null)
		{
			AnswerMobileDTOStorage.clearDBTable(db);
			AssessmentMobileDTOStorage.clearDBTable(db);
			CategoryMobileDTOStorage.clearDBTable(db);
			CheckOutDTOStorage.clearDBTable(db);
			CustomMobileDTOStorage.clearDBTable(db);
			LocationMobileDTOStorage.clearDBTable(db);
			LookupMobileDTOStorage.clearDBTable(db);
			LookupStatusMobileDTOStorage.clearDBTable(db);
			MapServiceMobileDTOStorage.clearDBTable(db);
			OpAreaMobileDTOStorage.clearDBTable(db);
			QuestionBranchMobileDTOStorage.clearDBTable(db);
			QuestionMobileDTOStorage.clearDBTable(db);
			QuestionNameDTOStorage.clearDBTable(db);
			SectorMobileDTOStorage.clearDBTable(db);
			SlotBindingMobileDTOStorage.clearDBTable(db);
			AssessmentCopyOpMobileDTOStorage.clearDBTable(db);
		}
		else
		{
			Log.v("ProgramHelper", "clearProgramData(): program db is NULL!!!");
		}

		UserDBHelper userDb = UserHelper.getCurrentUserDB();
		if(userDb != null)
		{
			ProgramMobileDTOStorage.clearDBTable(userDb);
			ReportDetailMobileDTOStorage.clearDBTable(userDb);
			ReportHeaderMobileDTOStorage.clearDBTable(userDb);
		}
		else
		{
			Log.v("ProgramHelper", "clearProgramData(): user db is NULL!!!");
		}
	}

	/**
	 * Returns "" when the user database is unavailable.
	 */
	static public String getProgramName(int progId)
	{
		String retVal = "";
		UserDBHelper db = UserHelper.getCurrentUserDB();
		if(db != null)
		{
			retVal = ProgramMobileDTOStorage.getProgramName(db, progId);
		}
		else
		{
			Log.v("ProgramHelper", "getProgramName(): user db is NULL!!!");
		}
		return retVal;
	}

// App Program listener

	public void setOnProgramsDoneListener(OnProgramsDoneListener listener)
	{
		programsDone = listener;
	}

	public void setOnProgramRefreshListener(OnProgramRefreshListener listener)
	{
		programRefresh = listener;
	}

	/**
	 * Called from UpdateProgramsTask's onPostExecute through getProgramsDone, so on the UI thread.
	 */
	public interface OnProgramsDoneListener
	{
		void onProgramsDone(boolean success);
	}

	public interface OnProgramRefreshListener
	{
		/**
		 * Called from updateProgress inside doInBackground, so it runs on the task's worker
		 * thread, not the UI thread; implementations must move to the UI thread before touching
		 * views.
		 */
		void onRefreshUpdate(String progressMessage, int progressVal);
		/**
		 * Called from onPostExecute only when the refresh fails; on success the listener is handed
		 * on instead of being called here.
		 */
		void onProgramRefreshDone(int programId, int previousProgId, boolean success, String message);
	}

	public void setLastGetProgError(String lastGetProgError)
	{
		this.lastGetProgError = lastGetProgError;
	}

	public String getLastGetProgError()
	{
		return lastGetProgError;
	}

	/**
	 * A null or empty result leaves the cached list and map as they were and reports false.
	 * Otherwise both are rebuilt and each program is updated in or inserted into the user
	 * database. No report is made when the user database is missing, and the listener is called
	 * without a null check, so it must be set before getPrograms.
	 */
	protected void getProgramsDone(ArrayList<ProgramMobileDTO> result)
	{
		boolean bRet = false;
		UserDBHelper db = UserHelper.getCurrentUserDB();
		if(db != null)
		{
			if(result != null)
			{
				if(result.size() > 0)
				{
					programMap.clear();
					programList.clear();
					for(ProgramMobileDTO prog : result)
					{
						ProgramItem progItem = new ProgramItem();
						progItem.setProgramName(prog.Name);
						progItem.setProgramDesc(prog.Description);
						progItem.programId = prog.Id;
						// Marks the item that matches the in-memory current id, not the persisted
						// one.
						progItem.isCurrent = (prog.Id == currentProgramId);
						programList.add(progItem);
						programMap.put(progItem.programId, prog);
						ProgramMobileDTOStorage progStore = new ProgramMobileDTOStorage();
						if(progStore.dbExists(db, prog))
						{
							progStore.dbUpdate(db, prog);
						}
						else
						{
							progStore.dbInsert(db, prog);
						}
					}
					bRet = true;
				}
			}
			programsDone.onProgramsDone(bRet);
		}
		else
		{
			Log.v("ProgramHelper", "getProgramsDone(): user db is NULL!!!");
		}
	}


	public int getProgramListSize()
	{
		return (programList == null ? 0 : programList.size());
	}


	/**
	 * Returns at once; the programs arrive later through getProgramsDone, and a failure leaves its
	 * text in lastGetProgError.
	 */
	public void getPrograms() {
		try {
			UpdateProgramsTask downloadTask = new UpdateProgramsTask();
			downloadTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void refresh(int programId) {
		// Stored before execute because the task reads this field instead of taking the id as a
		// parameter.
		programRefreshId = programId;
		try {
			RefreshProgramTask refreshTask = new RefreshProgramTask();
			refreshTask.execute();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads lazily: only an empty list is refilled from the user database. When that database
	 * holds no programs, a download is started and the still-empty list is returned, and the
	 * listener later reports when getProgramsDone has filled it.
	 */
	public ArrayList<ProgramItem> getProgramList() {
		if (programList != null && programList.size() == 0) {
			UserDBHelper db = UserHelper.getCurrentUserDB();
			if(db != null)
			{
				List<ProgramMobileDTO> progs = ProgramMobileDTOStorage.getPrograms(db);
				if (programMap.size() > 0) programMap.clear();
				if (progs.size() > 0) {
					for (ProgramMobileDTO prog : progs) {
						ProgramItem pi = new ProgramItem();
						pi.programId = prog.Id;
						pi.setProgramName(prog.Name);
						pi.setProgramDesc(prog.Description);
						pi.isCurrent = (prog.Id == currentProgramId);
						programList.add(pi);
						programMap.put(pi.programId, prog);
					}
				} else {
					getPrograms();
				}
			}
			else
			{
				Log.v("ProgramHelper", "getProgramList(): user db is NULL!!!");
			}
		}

		return programList;
	}

	/**
	 * After picking the code as in getProgramKey, picks its label: for 2 the subject record's
	 * DisplayName when that record exists and is Visible, else "Subject"; for 3 the oparea
	 * record's DisplayName under the same test, else "Oparea"; for 0 and 1 an empty string.
	 * Nothing changes when the program database is missing.
	 */
	private void updateProgramKeys()
	{
		ProgramDBHelper db = UserHelper.getProgramDB(currentProgramId);
		if(db != null)
		{
			dtoKey = CustomMobileDTOStorage.getCustomMobileDTO(db, "key");
			dtoOparea = CustomMobileDTOStorage.getCustomMobileDTO(db, "oparea");
			dtoSubject = CustomMobileDTOStorage.getCustomMobileDTO(db, "subject");

			if(this.dtoKey != null)
			{
				if((this.dtoKey.Visible) && (this.dtoKey.Required))
				{
					if(this.dtoKey.DisplayName.contentEquals("oparea"))
					{
						this.currentProgramKey = 3;
					}
					else if(this.dtoKey.DisplayName.contentEquals("subject"))
					{
						this.currentProgramKey = 2;
					}
				}
				else
				{
					this.currentProgramKey = 1;
				}
			}
			else
			{
				this.currentProgramKey = 0;
			}

			switch (this.currentProgramKey)
			{
				case 0: {
					this.currentProgramKeyName = "";
					break;
				}

				case 1: {
					this.currentProgramKeyName = "";
					break;
				}

				case 2: {
					if((this.dtoSubject != null) && (this.dtoSubject.Visible))
					{
						this.currentProgramKeyName = this.dtoSubject.DisplayName;
					}
					else
					{
						this.currentProgramKeyName = "Subject";
					}
					break;
				}

				case 3: {
					if((this.dtoOparea != null) && (this.dtoOparea.Visible))
					{
						this.currentProgramKeyName = this.dtoOparea.DisplayName;
					}
					else
					{
						this.currentProgramKeyName = "Oparea";
					}
					break;
				}
			}
		}
		else
		{
			Log.v("ProgramHelper", "updateProgramKeys(): program db is NULL!!!");
		}
	}

	public int getCurrenKey()
	{
		return this.currentProgramKey;
	}

	public String getCurrentKeyName()
	{
		return this.currentProgramKeyName;
	}

	/**
	 * Replaces the cached names with those of the op areas stored for the current program, in the
	 * order storage returns them; a missing database leaves the old names.
	 */
	private void updateOpareas()
	{
		ProgramDBHelper db = UserHelper.getProgramDB(currentProgramId);
		if(db != null)
		{
			List<OpAreaMobileDTO> opAreas;
			opAreas = OpAreaMobileDTOStorage.getOpAreas(db);
			currentOpareas.clear();
			for (OpAreaMobileDTO opareaItem : opAreas)
			{
				this.currentOpareas.add(opareaItem.Name);
			}
		}
		else
		{
			Log.v("ProgramHelper", "updateOpareas(): program db is NULL!!!");
		}
	}

	/**
	 * Copies the names into a new array sized to the list, so callers can change the array freely
	 * and an empty list gives an empty array.
	 */
	public CharSequence[] getOpareas()
	{
		CharSequence[] retVal = null;
		try
		{
			retVal = this.currentOpareas.toArray(new CharSequence[this.currentOpareas.size()]);
		}
		catch(ArrayStoreException ase)
		{
		}
		return(retVal);
	}

	public void setLastRefreshProgError(String lastRefreshProgError)
	{
		this.lastRefreshProgError = lastRefreshProgError;
	}

	public String getLastRefreshProgError()
	{
		return lastRefreshProgError;
	}

	public int getCurrentProgramId()
	{
		return(currentProgramId);
	}

	/**
	 * Only changes the in-memory id; clearing programList makes the next getProgramList rebuild
	 * items with isCurrent set from the new id.
	 */
	public void setCurrentProgramId(int progId)
	{
		currentProgramId = progId;
		programList.clear();
	}

//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//...........RefreshProgramTask......................................................
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------


	private class RefreshProgramTask extends AsyncTask<Void, Void, String> {

		/**
		 * Percentage shown to the listener, capped at 100 by the adding overload.
		 */
		public int progressVal;
		/**
		 * The program that was current before the refresh, which onPostExecute restores on
		 * failure.
		 */
		public int previousProgId;
		private String progressMessage;

		/**
		 * Adds to the percentage, capping at 100, notifies the listener and returns what is left.
		 * For example, at 97 a step of 5 gives 100 and returns 0.
		 */
		private int updateProgress(int byAmount)
		{
			if (progressVal + byAmount > 100)
				progressVal = 100;
			else
				progressVal += byAmount;

			if(programRefresh != null)
			{
				programRefresh.onRefreshUpdate(progressMessage, progressVal);
			}

			return 100 - progressVal; // returns amount remaining
		}

		/**
		 * Sets an absolute value with no cap and sends msg directly, without storing it in
		 * progressMessage.
		 */
		private void updateProgress(String msg, int pv)
		{
			this.progressVal = pv;
			if(programRefresh != null)
			{
				programRefresh.onRefreshUpdate(msg, progressVal);
			}
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// Stays "Error" when the program is not in programMap or its database is missing; ""
			// means success.
			String retVal = "Error";
			previousProgId = currentProgramId;

			Resources res = CollectApp.getCollectResources();

			try {
				ProgramDBHelper db = UserHelper.getProgramDB(programRefreshId);
				if(db != null)
				{
					// Taken before any table is cleared, so onPostExecute can restore the old data
					// when a later step fails.
					db.backupDataBase();

					System.currentTimeMillis();

					if (programMap.containsKey(programRefreshId))
					{
						previousProgId = currentProgramId;
						// The switch and its persisting happen before any download because every
						// helper below opens the database of currentProgramId.
						currentProgramId = programRefreshId;
						setCurrentProgram(programRefreshId);

						progressVal = 0;

						StringBuffer sb = new StringBuffer();
						sb.append(res.getString(R.string.progress_refresh_program));
						String programName = programMap.get(programRefreshId).Name;
						sb.append(programName);
						sb.append("...");
						progressMessage = sb.toString();

						// Checks the reply, clears the program tables and stores program-wide
						// data, adding 1 to the progress six times; any non-empty result skips the
						// assessment downloads.
						retVal = buildProgramData();
						if ("".equals(retVal))
						{

							List<SectorMobileDTO> sectList;
							int asmntCount = 0;

							try
							{
								// Up to 10 percent is allowed for storing sectors; getSectors
								// throws instead of returning an error text, so the message is
								// caught here.
								sectList = getSectors(10);
							} catch (Exception e1)
							{
								retVal = e1.getMessage();
								e1.printStackTrace();
								return retVal;
							}
							if (sectList != null)
							{
								// Only sectors with SortOrder above 0 are stored and downloaded,
								// so only their assessments are counted.
								for (SectorMobileDTO s : sectList)
								{
									if (s.SortOrder > 0)
									{
										asmntCount += s.Assessments.size();
									}
								}
								int progressAmount = 0;
								// Worked example: at 10 percent the extra step gives 11 and leaves
								// 89; with 20 assessments each gets 89 / 20 = 4, spent as three
								// steps of 4 / 3 = 1. With 100 assessments, more than 89, each
								// gets 1, and 1 / 3 = 0 leaves the bar still during the downloads.
								int progressRemaining = updateProgress(1);

								if (asmntCount == 0 || asmntCount > progressRemaining)
									progressAmount = 1;
								else
									progressAmount = (progressRemaining / asmntCount);

								for (SectorMobileDTO s : sectList)
								{
									if (s.SortOrder > 0)
									{
										asmntCount += s.Assessments.size();
										for (int asmntId : s.Assessments)
										{
											String asmntName;
											FileUtils.clearJsonFile(currentProgramId, asmntId);
											try
											{
												// Throws on any failure, and its message becomes the
												// result and stops the remaining assessments.
												asmntName = getAssessment(asmntId, progressAmount, progressMessage);
											} catch (Exception ex)
											{
												retVal = ex.getMessage();
												ex.printStackTrace();
												return retVal;
											}

											// Both calls return "" on success; the first non-empty
											// text ends the task with that text.
											retVal = getSlotBindings(asmntId, asmntName,progressAmount);
											if ("".equals(retVal) == false)
												return retVal;

											retVal = getQuestionNames(asmntId, asmntName,progressAmount);
											if ("".equals(retVal) == false)
												return retVal;
										}
									}
								}
							}

							// Progress jumps to 95 whatever was reached, before the server is told
							// the download finished.
							updateProgress(res.getString(R.string.progress_confirm_refresh), 95);
							retVal = confirmRefresh();
							// A null result, from a fault reply without a message, is not returned
							// here but fails the check below, so the task returns null and
							// onPostExecute treats it as failure.
							if (retVal != null && (retVal.isEmpty() == false))
								return retVal;
						}

						if(retVal != null)
						{
							// Only on success are the items re-marked and the key and op-area
							// caches reloaded from the new data before reporting 100.
							if(retVal.isEmpty())
							{
								for (ProgramItem pi : programList)
								{
									pi.isCurrent = (pi.programId == programRefreshId);
								}
								updateProgramKeys();
								updateOpareas();
								updateProgress(res.getString(R.string.progress_refresh_complete), 100);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				retVal = e.getMessage();
			}
			return retVal;
		}

		/**
		 * Downloads and parses one assessment definition and inserts its assessment record,
		 * categories, questions, branches, answers, lookups and copy sources, adding a third of
		 * progressAmount. Returns the assessment name for later error messages; any failure is
		 * thrown as an Exception whose message is the server text or a composed error.
		 */
		private String getAssessment(int asmntId, int progressAmount, String progressMessage) throws Exception
		{
			String retVal = "";
			String asmntName = "";
			Matcher matcher = new DateMatcher();
			Serializer serializer = new Persister(matcher);
			ProgramDBHelper db = UserHelper.getProgramDB(currentProgramId);
			Resources res = CollectApp.getCollectResources();
			if(db != null)
			{
				ResourceHelper.HttpResponseStream asmntData = WebServiceHelper.getAssessment(asmntId, true);
				if(asmntData.httpStream == null)
				{
					if((asmntData.httpResult != null) && (asmntData.httpResult.equals("") == false))
					{
						retVal = asmntData.httpResult;
					}
					else
					{
						StringBuilder sb = new StringBuilder();
						sb.append(res.getString(R.string.error_retrv_asmnt));
						sb.append(res.getString(R.string.error_no_response));
						retVal = sb.toString();
					}
					throw new Exception(retVal);
				}
				else
				{
					try
					{
						GetAssessmentDefinitionResponse asmntResp = serializer.read(GetAssessmentDefinitionResponse.class, asmntData.httpStream, false);
						if(asmntResp != null)
						{
							asmntName = asmntResp.Assessment.Assessment.Name;
							// The children arrive on the outer wrapper and are copied onto the
							// inner record so they are stored with it.
							asmntResp.Assessment.Assessment.Children = asmntResp.Assessment.Children;

							AssessmentMobileDTOStorage asmntStore = new AssessmentMobileDTOStorage();
								asmntStore.dbInsert(db, asmntResp.Assessment.Assessment);

							CategoryMobileDTOStorage catStore = new CategoryMobileDTOStorage();
							for(CategoryMobileDTO cat : asmntResp.Assessment.Categories)
							{
								catStore.dbInsert(db, cat);
							}

							QuestionMobileDTOStorage questStore = new QuestionMobileDTOStorage();
							for(QMDTO quest : asmntResp.Assessment.Questions)
							{
								// Questions and answers take the wrapper's AssessmentId before
								// insert.
								quest.AssessmentId = asmntResp.Assessment.AssessmentId;
								questStore.dbInsert(db, quest);
							}

							QuestionBranchMobileDTOStorage qbStore = new QuestionBranchMobileDTOStorage();
							for(QuestionBranchMobileDTO qb : asmntResp.Assessment.QuestionBranches)
							{
								qbStore.dbInsert(db, qb);
							}

							AnswerMobileDTOStorage answStore = new AnswerMobileDTOStorage();
							for(AMDTO answer : asmntResp.Assessment.Answers)
							{
								answer.AssessmentId = asmntResp.Assessment.AssessmentId;
								answStore.dbInsert(db, answer);
							}

							LookupMobileDTOStorage lookupStore = new LookupMobileDTOStorage();
							for(LookupMobileDTO lookup : asmntResp.Assessment.Lookups)
							{
								lookupStore.dbInsert(db, lookup);
							}

							AssessmentCopyOpMobileDTOStorage asmntCopyStore = new AssessmentCopyOpMobileDTOStorage();
							for(AssessmentCopyOpMobileDTO copyStoreItem : asmntResp.Assessment.SmartCopySources)
							{
								copyStoreItem.DestAssessment = asmntResp.Assessment.AssessmentId;
								// The task's clearProgramData does not empty this table, and each
								// copy source is inserted only when dbExists reports it absent.
								if(asmntCopyStore.dbExists(db, copyStoreItem) == false)
								{
									asmntCopyStore.dbInsert(db, copyStoreItem);
								}
							}
						}
					}
					catch(Exception e)
					{
						// checkExpectedException turns known exceptions into a message; otherwise
						// the HTTP result text is preferred over the exception's own message.
						String ex = WebServiceHelper.checkExpectedException(e);
						if(ex != null)
						{
							throw new Exception(ex);
						}
						else
						{
							if((asmntData.httpResult != null) && (asmntData.httpResult.equals("") == false))
							{
								retVal = asmntData.httpResult;
							}
							else
							{
								retVal = e.getMessage();
							}
							throw new Exception(retVal);
						}
					}

					updateProgress(progressAmount/3);
					WebServiceHelper.releaseStream(asmntData.httpStream);
				}
			}
			else
			{
				Log.v("ProgramHelper", "getAssessment(): program db is NULL!!!");
			}
			return asmntName;
		}

		/**
		 * Returns "" when program data was stored, else an error text. Op areas and locations are
		 * checked before anything is cleared, so a reply missing either leaves the existing tables
		 * as they were.
		 */
		private String buildProgramData()
		{
			String retVal = "";
			Matcher matcher = new DateMatcher();
			Serializer serializer = new Persister(matcher);
			ProgramDBHelper db = UserHelper.getProgramDB(currentProgramId);
			Resources res = CollectApp.getCollectResources();
			if(db != null)
			{
				ResourceHelper.HttpResponseStream progData = WebServiceHelper.getProgramData(programRefreshId, true);
				if ((progData == null) || (null == progData.httpStream))
				{
					if((progData != null) && (progData.httpResult != null) && (progData.httpResult .equals("") == false))
					{
						retVal = progData.httpResult;
					}
					else
					{
						StringBuilder sb = new StringBuilder();
						sb.append(res.getString(R.string.error_retrv_prog));
						sb.append(res.getString(R.string.error_no_response));
						retVal = sb.toString();
					}
				}
				else
				{
					try
					{
						GetProgramDataResponse progrDataResp = serializer.read(GetProgramDataResponse.class, progData.httpStream, false);
						// Only a NoError reply is stored; authentication failures get their own
						// message and other codes append the server's FaultMessage.
						if (progrDataResp.ErrorCode == EGRTErrorCode.NoError)
						{
							if(progrDataResp.ProgramData != null)
							{
								if(progrDataResp.ProgramData.OpAreas.size() == 0)
								{
									retVal = res.getString(R.string.error_no_opareas);
									return retVal;
								}
								if(progrDataResp.ProgramData.Locations.size() == 0)
								{
									retVal = res.getString(R.string.error_no_loctype);
									return retVal;
								}
								// Clearing happens only after both checks pass; a failure after
								// this point relies on the backup restore in onPostExecute.
								clearProgramData(db);
								updateProgress(1);
								OpAreaMobileDTOStorage opareaStore = new OpAreaMobileDTOStorage();
								for(OpAreaMobileDTO oparea : progrDataResp.ProgramData.OpAreas)
								{
									opareaStore.dbInsert(db, oparea);
								}
								updateProgress(1);
								LocationMobileDTOStorage locStore = new LocationMobileDTOStorage();
								for(LocationMobileDTO loctype : progrDataResp.ProgramData.Locations)
								{
									locStore.dbInsert(db, loctype);
								}
								updateProgress(1);
								CustomMobileDTOStorage customStore = new CustomMobileDTOStorage();
								for(CustomMobileDTO cust : progrDataResp.ProgramData.Custom)
								{
									customStore.dbInsert(db, cust);
								}
								updateProgress(1);
								MapServiceMobileDTOStorage mapStore = new MapServiceMobileDTOStorage();
								for(MapServiceMobileDTO mapserv : progrDataResp.ProgramData.MapServices)
								{
									mapStore.dbInsert(db, mapserv);
								}
								updateProgress(1);
								LookupStatusMobileDTOStorage lookstatStore = new LookupStatusMobileDTOStorage();
								for(LookupStatusMobileDTO lookstat : progrDataResp.ProgramData.LookupStatuses)
								{
									lookstatStore.dbInsert(db, lookstat);
								}
								updateProgress(1);
							}
							else
								retVal = res.getString(R.string.error_no_prog_data);
						}
						else
						{
							if(progrDataResp.ErrorCode == EGRTErrorCode.AuthenticationFailure)
							{
								retVal = res.getString(R.string.error_program_auth_failure);
							}
							else
							{
								StringBuilder sb = new StringBuilder();
								sb.append(res.getString(R.string.error_retrv_prog));
								sb.append(progrDataResp.FaultMessage);
								retVal = sb.toString();
							}
						}
					}
					catch(Exception e)
					{
						String ex = WebServiceHelper.checkExpectedException(e);
						if(ex != null)
						{
							retVal = ex;
						}
						else
						{
							if((progData.httpResult != null) && (progData.httpResult.equals("") == false))
							{
								retVal = progData.httpResult;
							}
							else
							{
								retVal = e.getMessage();
							}
						}
					}
					// Runs after both success and a caught failure, since the catch above does not
					// rethrow.
					WebServiceHelper.releaseStream(progData.httpStream);
				}
			}
			else
			{
				Log.v("ProgramHelper", "buildProgramData(): program db is NULL!!!");
			}
			return retVal;
		}

		/**
		 * Downloads all sectors and returns them, storing only those with SortOrder above 0. The
		 * progress step is sectors divided by progressAllowed, cast to int per stored sector: 25
		 * sectors over 10 gives 2.5, so 2 each, while 5 sectors gives 0.5, so 0. Failures are
		 * thrown; a null reply, a null list or a missing database returns null, and the caller
		 * then downloads no assessments.
		 */
		private List<SectorMobileDTO> getSectors(int progressAllowed) throws Exception
		{
			List<SectorMobileDTO> retVal = null;
			Matcher matcher = new DateMatcher();
			Serializer serializer = new Persister(matcher);
			ProgramDBHelper db = UserHelper.getProgramDB(currentProgramId);
			Resources res = CollectApp.getCollectResources();
			if(db != null)
			{
				ResourceHelper.HttpResponseStream sectorData = WebServiceHelper.getSectors(programRefreshId, true);
				if(sectorData.httpStream == null)
				{
					if((sectorData.httpResult != null) && (sectorData.httpResult.equals("") == false))
					{
						throw new Exception(sectorData.httpResult);
					}
					else
					{
						throw new Exception(res.getString(R.string.error_retrv_sect) + res.getString(R.string.error_no_response));
					}
				}
				else
				{
					try
					{
						GetSectorsResponse sectorResp = serializer.read(GetSectorsResponse.class, sectorData.httpStream, false);
						if (sectorResp != null)
						{
							if(sectorResp.Sectors != null)
							{
								retVal = sectorResp.Sectors;
								float progressStep = (float)retVal.size()/(float)progressAllowed;
								SectorMobileDTOStorage sectStore = new SectorMobileDTOStorage();
								for(SectorMobileDTO s : sectorResp.Sectors)
								{
									if(s.SortOrder > 0)
									{
										sectStore.dbInsert(db, s);
										updateProgress((int)progressStep);
									}
								}
							}
						}
					}
					catch(Exception e)
					{
						String ex = WebServiceHelper.checkExpectedException(e);
						if(ex != null)
						{
							throw new Exception(ex);
						}
						else
						{
							if((sectorData.httpResult != null) && (sectorData.httpResult.equals("") == false))
							{
								throw new Exception(sectorData.httpResult);
							}
							else
							{
								throw e;
							}
						}
					}

					WebServiceHelper.releaseStream(sectorData.httpStream);
				}
			}
			else
			{
				Log.v("ProgramHelper", "getSectors(): program db is NULL!!!");
			}
			return retVal;
		}

		/**
		 * Returns "" when bindings were stored, else an error text naming the assessment. A third
		 * of progressAmount is added once a reply parses, even if it carries an error code.
		 */
		private String getSlotBindings(int asmntId, String asmntName, int progressAmount)
		{
			String retVal = "";
			Matcher matcher = new DateMatcher();
			Serializer serializer = new Persister(matcher);
			ProgramDBHelper db = UserHelper.getProgramDB(currentProgramId);
			if(db != null)
			{
				Resources res = CollectApp.getCollectResources();
				ResourceHelper.HttpResponseStream slotBindings = WebServiceHelper.getSlotBindings(asmntId, true);
				if (slotBindings.httpStream == null)
				{
					if ((slotBindings.httpResult != null) && (slotBindings.httpResult.equals("") == false))
					{
						retVal = slotBindings.httpResult;
					}
					else
					{
						retVal = res.getString(R.string.error_retrv_bind) + res.getString(R.string.error_no_response);
					}
				}
				else
				{
					try
					{
						GetSlotBindingsResponse sbResp = serializer.read(GetSlotBindingsResponse.class, slotBindings.httpStream, false);
						if (sbResp != null)
						{
							updateProgress(progressAmount / 3);
							if (sbResp.ErrorCode == EGRTErrorCode.NoError)
							{
								SlotBindingMobileDTOStorage slotStore = new SlotBindingMobileDTOStorage();
								for (SBMDTO sb : sbResp.SlotBindings)
								{
									// Bindings whose St is 19 are updated when dbExists finds them
									// and inserted otherwise; all others are inserted directly.
									if (sb.St == 19)
									{
										if (slotStore.dbExists(db, sb))
										{
											slotStore.dbUpdate(db, sb);
										} else
										{
											slotStore.dbInsert(db, sb);
										}
									} else
									{
										slotStore.dbInsert(db, sb);
									}
								}
							} else
							{
								retVal = res.getString(R.string.error_save_bind) + asmntName + ":\n\n" + sbResp.FaultMessage;
							}
						}
					} catch (Exception e)
					{
						e.printStackTrace();

						String ex = WebServiceHelper.checkExpectedException(e);
						if (ex != null)
						{
							retVal = ex;
						} else
						{
							if ((slotBindings.httpResult != null) && (slotBindings.httpResult.equals("") == false))
							{
								retVal = slotBindings.httpResult;
							} else
							{
								retVal = res.getString(R.string.error_proc_bind) + asmntName + ":\n" + e.getMessage();
							}
						}
					}
					WebServiceHelper.releaseStream(slotBindings.httpStream);
				}

			}
			else
			{
				Log.v("ProgramHelper", "getSlotBindings(): program db is NULL!!!");
			}
			return retVal;
		}

		/**
		 * Returns "" when names were stored, else an error text. Each name takes the assessment id
		 * passed in, not one from the reply.
		 */
		private String getQuestionNames(int asmntId, String asmntName, int progressAmount)
		{
			String retVal = "";
			Matcher matcher = new DateMatcher();
			Serializer serializer = new Persister(matcher);
			ProgramDBHelper db = UserHelper.getProgramDB(currentProgramId);
			if(db != null)
			{
				Resources res = CollectApp.getCollectResources();
				ResourceHelper.HttpResponseStream questionNames = WebServiceHelper.getQuestNames(asmntId, true);
				if (questionNames.httpStream == null)
				{
					if ((questionNames.httpResult != null) && (questionNames.httpResult.equals("") == false))
					{
						retVal = questionNames.httpResult;
					}
					else
					{
						retVal = res.getString(R.string.error_retrv_qname) + res.getString(R.string.error_no_response);
					}
				}
				else
				{
					try
					{
						GetQuestionNamesResponse qnResp = serializer.read(GetQuestionNamesResponse.class, questionNames.httpStream, false);
						if (qnResp != null)
						{
							updateProgress(progressAmount/3);
							QuestionNameDTOStorage qnameStore = new QuestionNameDTOStorage();
							for (QuestionNameDTO qn : qnResp.QuestionNames)
							{
								qn.AssessmentId = asmntId;
								qnameStore.dbInsert(db, qn);
							}
						}
					} catch (Exception e)
					{
						e.printStackTrace();

						String ex = WebServiceHelper.checkExpectedException(e);
						if (ex != null)
						{
							retVal = ex;
						} else
						{
							if ((questionNames.httpResult != null) && (questionNames.httpResult.equals("") == false))
							{
								retVal = questionNames.httpResult;
							} else
							{
								retVal = res.getString(R.string.error_proc_qname) + asmntName + ":\n" + e.getMessage();
							}
						}
					}

					WebServiceHelper.releaseStream(questionNames.httpStream);
				}
			}
			else
			{
				Log.v("ProgramHelper", "getQuestionNames(): program db is NULL!!!");
			}
			return retVal;
		}

		/**
		 * Tells the server the refresh finished. Returns "" for NoError or a reply that parsed to
		 * null, the FaultMessage for other codes, or a composed message when there is no stream or
		 * parsing fails.
		 */
		private String confirmRefresh()
		{
			String retVal = "";
			Matcher matcher = new DateMatcher();
			Serializer serializer = new Persister(matcher);
			ProgramDBHelper db = UserHelper.getProgramDB(currentProgramId);
			if(db != null)
			{
				Resources res = CollectApp.getCollectResources();
				ResourceHelper.HttpResponseStream confirmData = WebServiceHelper.confirmRefresh(programRefreshId, true);
				if (confirmData.httpStream == null)
				{
					retVal = res.getString(R.string.error_confirm_refresh) + res.getString(R.string.error_no_response);
				}
				else
				{
					try
					{
						GRTBaseResponse confResp = serializer.read(GRTBaseResponse.class, confirmData.httpStream, false);
						if (confResp != null)
						{
							if (confResp.ErrorCode == EGRTErrorCode.NoError)
								retVal = "";
							else
							{
								retVal = confResp.FaultMessage;
							}
						}
					} catch (Exception e)
					{
						e.printStackTrace();

						String ex = WebServiceHelper.checkExpectedException(e);
						if (ex != null)
						{
							retVal = ex;
						} else
						{
							if ((confirmData.httpResult != null) && (confirmData.httpResult.equals("") == false))
							{
								retVal = res.getString(R.string.error_confirm_refresh) + confirmData.httpResult;
							} else
							{
								retVal = res.getString(R.string.error_confirm_refresh) + res.getString(R.string.error_no_response);
							}
						}
					}

					WebServiceHelper.releaseStream(confirmData.httpStream);
				}
			}
			else
			{
				Log.v("ProgramHelper", "confirmRefresh(): program db is NULL!!!");
			}
			return retVal;
		}

		/**
		 * Empties the same program tables as the static clearProgramData except the assessment
		 * copy-op table, and leaves the preferences and user database alone. Used before storing
		 * new program data and on rollback.
		 */
		private void clearProgramData(ProgramDBHelper db)
		{
			if(db != null)
			{
				AnswerMobileDTOStorage.clearDBTable(db);
				AssessmentMobileDTOStorage.clearDBTable(db);
				CategoryMobileDTOStorage.clearDBTable(db);
				CheckOutDTOStorage.clearDBTable(db);
				CustomMobileDTOStorage.clearDBTable(db);
				LocationMobileDTOStorage.clearDBTable(db);
				LookupMobileDTOStorage.clearDBTable(db);
				LookupStatusMobileDTOStorage.clearDBTable(db);
				MapServiceMobileDTOStorage.clearDBTable(db);
				OpAreaMobileDTOStorage.clearDBTable(db);
				QuestionBranchMobileDTOStorage.clearDBTable(db);
				QuestionMobileDTOStorage.clearDBTable(db);
				QuestionNameDTOStorage.clearDBTable(db);
				SectorMobileDTOStorage.clearDBTable(db);
				SlotBindingMobileDTOStorage.clearDBTable(db);
			}
			else
			{
				Log.v("ProgramHelper", "clearProgramData(): program db is NULL!!!");
			}
		}

		@Override
		protected void onPostExecute(String result) {
			boolean bRet = "".equals(result);
			// Runs on the UI thread. The database is the one of currentProgramId, which is the
			// refreshed program once doInBackground has switched to it; with no database neither
			// the rollback nor any report happens.
			ProgramDBHelper db = UserHelper.getProgramDB(currentProgramId);
			if(db != null)
			{
				// Any non-empty result, including the initial "Error" text when the program was
				// not in programMap, counts as failure. When the refreshed program is current, its
				// tables are emptied, the previous program is made current again, and the backup
				// taken at the start of doInBackground is restored over the database.
				if(bRet == false && currentProgramId == programRefreshId)
				{
					clearProgramData(db);

					currentProgramId = previousProgId;
					// Persists the previous id; a -1 here is stored but not passed to UserHelper.
					setCurrentProgram(currentProgramId);
					try
					{
						db.restoreDataBase();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				else if(bRet)
				{
					try
					{
						// Success makes the backup taken at the start unnecessary.
						db.deleteBackupDatabase();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}

				if(bRet == false)
				{
					if(programRefresh != null)
					{
						programRefresh.onProgramRefreshDone(programRefreshId, previousProgId, bRet, result);
					}
				}
				else
				{
					// On success, the listener is handed to DocumentCreator along with both
					// program ids.
					DocumentCreator creator = new DocumentCreator(programRefresh, programRefreshId, previousProgId);
					creator.execute();
				}
			}
		}
	}

// UpdatePrograms process


	private class UpdateProgramsTask extends AsyncTask<Void, Void, ArrayList<ProgramMobileDTO>> {

		/**
		 * Returns the downloaded programs, or null when there is no stream, parsing fails or the
		 * reply holds no list; each failure writes its text to lastGetProgError, and null makes
		 * getProgramsDone report false.
		 */
		@Override
		protected ArrayList<ProgramMobileDTO> doInBackground(Void... arg0) {
			ArrayList<ProgramMobileDTO> retVal = null;

			ResourceHelper.HttpResponseStream xml = WebServiceHelper.getPrograms(true);
			if (null == xml.httpStream)
			{
				if((xml.httpResult != null) && (xml.httpResult.equals("") == false) )
				{
					setLastGetProgError(xml.httpResult);
				}
				else
				{
					Resources res = CollectApp.getCollectResources();
					setLastGetProgError(res.getString(R.string.error_webservice_error));
				}
			}
			else
			{
				try
				{
					Matcher matcher = new DateMatcher();
					Serializer serializer = new Persister(matcher);

					GetProgramsResponse resp = serializer
							.read(GetProgramsResponse.class, xml.httpStream, false);
					if (resp != null) {
						if (resp.Programs != null) {
							retVal = resp.Programs;
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();

					e.printStackTrace();

					// Known exceptions get their mapped message; otherwise the HTTP result text is
					// preferred over the exception's own message.
					String ex = WebServiceHelper.checkExpectedException(e);
					if(ex != null)
					{
						setLastGetProgError(ex);
					}
					else
					{
						if((xml.httpResult != null) && (xml.httpResult.equals("") == false) )
						{
							setLastGetProgError(xml.httpResult);
						}
						else
						{
							setLastGetProgError(e.getMessage());
						}
					}

				}
				WebServiceHelper.releaseStream(xml.httpStream);
			}
			return (retVal);
		}

		/**
		 * Runs on the UI thread, so getProgramsDone and its listener update the caches there.
		 */
		@Override
		protected void onPostExecute(ArrayList<ProgramMobileDTO> result) {
			getProgramsDone(result);
		}
	}

}
