/*
 * Keeps one in-memory, newest-first list of report summaries for the whole app, loads it from the
 * current user database on demand, and tells registered listeners about load results, progress and
 * later edits. requestReportList moves the status from NONE to LOADING, clears the list and starts
 * a LoadList task. That task reads report headers in the background, adds each summary on the main
 * thread, then marks the list READY, sorts it and notifies listeners. The list is an
 * unsynchronized ArrayList, so every read and write happens on the main thread: getters throw when
 * called elsewhere, and mutators post their work to a main-looper Handler. The status is an
 * AtomicInteger so any thread can read it, and listeners are held weakly so registering does not
 * keep them alive.
 */
package com.vellevan.collectlibrary.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.rdmscollect.objects.ReportHeaderMobileDTO;
import com.vellevan.rdmscollect.storage.ReportHeaderMobileDTOStorage;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

//Singleton Class to load the Report List if needed and serve it out

public class SingletonReportHelper {
    /**
     * Lazy holder: the instance is created when getInstance first touches this class, and JVM
     * class initialisation makes that creation happen once even across threads.
     */
    private static class Holder {
        static final SingletonReportHelper INSTANCE = new SingletonReportHelper();
    }

    /**
     * Load states held in atomicStatus: NONE means no usable list, LOADING that a LoadList task is
     * running, READY that the list is filled and sorted.
     */
    public static final int NONE = 1;
    public static final int LOADING = 2;
    public static final int READY = 3;

    /**
     * Shared summary list, read and written only on the main thread; 25 is just the starting
     * capacity.
     */
    private final List<ReportSummary> reportSummaries = new ArrayList<>(25);
    private final AtomicInteger atomicStatus = new AtomicInteger(NONE);
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread, where the list may
     * be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) ;

    private SingletonReportHelper() {
    };

    public static SingletonReportHelper getInstance() {
        return Holder.INSTANCE;
    }

    //Must be called from the UI Thread
    public ReportSummary[] getReportSummaries() {
        if (!isUIThread()) {
            CollectApp.debugThread("SingletonReportHelper", "getReportSummaries");
            final String msg = "SingletonReportHelper.getReportSummaries must be called from the UI Thread";
            Log.e("ROWAN", msg);
            throw new RuntimeException(msg);
        }

        // Returns a snapshot array sized to the list, so callers can iterate it without seeing
        // later list changes, even from another thread as sendReports does.
        ReportSummary[] summaries = new ReportSummary[reportSummaries.size()];
        return reportSummaries.toArray(summaries);
    }

    /**
     * Static form of the list-empty check, with the same main-thread rule as the instance getters.
     */
    public static boolean isEmpty() {
        if (!isUIThread()) {
            CollectApp.debugThread("SingletonReportHelper", "isEmpty");
            final String msg = "SingletonReportHelper.isEmpty must be called from the UI Thread";
            Log.e("ROWAN", msg);
            throw new RuntimeException(msg);
        }
        return getInstance().reportSummaries.isEmpty();
    }

    //Must be called from the UI Thread
    public ReportSummary getReport(int position) {
        if (!isUIThread()) {
            CollectApp.debugThread("SingletonReportHelper", "getReport");
            final String msg = "SingletonReportHelper.getReport must be called from the UI Thread";
            Log.e("ROWAN", msg);
            throw new RuntimeException(msg);
        }

        // Out-of-range positions, including any position on an empty list, yield null instead of
        // throwing.
        if ((position >= 0) && (position < reportSummaries.size())) {
            return reportSummaries.get(position);
        }
        return null;
    }

    //Must be called from the UI Thread
    public ReportSummary getReport(String reportHeaderGuid) {
        // The null check comes before the thread check, so a null guid returns null from any
        // thread.
        if (reportHeaderGuid == null)
            return null;

        if (!isUIThread()) {
            CollectApp.debugThread("SingletonReportHelper", "getReport");
            final String msg = "SingletonReportHelper.getReport must be called from the UI Thread";
            Log.e("ROWAN", msg);
            throw new RuntimeException(msg);
        }

        return lookupReport(reportHeaderGuid);
    }

    /**
     * Linear search by guid that returns the position or -1; onProgressUpdate uses it to spot a
     * summary already in the list. The guid must not be null.
     */
    private int indexOf(String reportHeaderGuid) {
        final int len = reportSummaries.size();
        if (len != 0) {
            for (int i = 0; i < len; i++) {
                final ReportSummary rs = reportSummaries.get(i);
                if (reportHeaderGuid.equals(rs.reportHeaderGuid)) {
                    return i;
                }
            }
            return -1;
        }
        else
            return -1;
    }

    /**
     * Same linear search as indexOf, but returns the first matching summary itself, or null when
     * none matches.
     */
    private ReportSummary lookupReport(String reportHeaderGuid) {
        for (ReportSummary rs : reportSummaries) {
            if (reportHeaderGuid.equals(rs.reportHeaderGuid))
                return rs;
        }
        return null;
    }

    //Must be called from the UI Thread
    public ReportItem getReportItemAtIndex(int index) {
        if (!isUIThread()) {
            CollectApp.debugThread("SingletonReportHelper", "getReportItemAtIndex");
            final String msg = "SingletonReportHelper.getReportItemAtIndex must be called from the UI Thread";
            Log.e("ROWAN", msg);
            throw new RuntimeException(msg);
        }

        // Unlike getReport(int), there is no range check here, so an index outside the list throws
        // from ArrayList.get. The item is then re-read shallowly from the database rather than
        // built from the cached summary.
        ReportSummary reportSummary = reportSummaries.get(index);
        if (reportSummary != null)
            return getReportItem(reportSummary.reportHeaderGuid, false);
        else
            return null;
    }

    /**
     * Backs up the user database and then the program database, each on its own, so a missing
     * helper or an IOException on the first does not stop the second. No thread check is made, so
     * the copy runs on the calling thread.
     */
    public static void doDatabaseBackup() {
        UserDBHelper dbHelper = UserHelper.getCurrentUserDB();
        if (dbHelper != null) {
            try {
                dbHelper.backupDataBase();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        else {
            Log.d("ROWAN", "SingletonReportHelper.doDatabaseBackup - UserDBHelper null");
        }

        ProgramDBHelper programDBHelper = UserHelper.getCurrentProgramDB();
        if (programDBHelper != null) {
            try {
                programDBHelper.backupDataBase();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.d("ROWAN", "SingletonReportHelper.doDatabaseBackup - ProgramDBHelper null");
        }
    }

    /**
     * Reads a report header by guid straight from the current user database on the calling thread,
     * bypassing the cached list; doDeep is handed to the storage call. Returns null when no
     * database is open or no report matches.
     */
    public static ReportItem getReportItem(String reportGuid, boolean doDeep) {
        UserDBHelper dbHelper = UserHelper.getCurrentUserDB();
        if (dbHelper == null) {
            Log.e("ROWAN", "SingletonReportHelper.getReportItem - UserDBHelper was null.");
            return null;
        }
        else {
            ReportHeaderMobileDTO rep = ReportHeaderMobileDTOStorage.getReportByGuid(dbHelper, reportGuid, doDeep);
            if (rep != null) {
                return new ReportItem(rep);
            }
            else {
                return null;
            }
        }
    }

    public static ReportItem getFullReportItem(String reportGuid) {
        return getReportItem(reportGuid, true);
    }

    public List<String> getSentAssessments() {
        if (!isUIThread()) {
            CollectApp.debugThread("SingletonReportHelper", "getSentAssessments");
            final String msg = "SingletonReportHelper.getSentAssessments must be called from the UI Thread";
            Log.e("ROWAN", msg);
            throw new RuntimeException(msg);
        }

        // Collects the guids of summaries whose status counts as sent and that are not flagged as
        // a pending assessment; the list size serves only as the initial capacity.
        List<String> sentList = new ArrayList<>(getReportCount());
        for (ReportSummary rs : reportSummaries) {
            if (ReportStatus.Sent(rs.getStatus())) {
                if (!rs.pendingAssessment) {
                    sentList.add(rs.reportHeaderGuid);
                }
            }
        }
        return sentList;
    }

        /**
         * One load pass: doInBackground reads headers off the main thread and passes each summary
         * to publishProgress, which delivers it to onProgressUpdate on the main thread, so the
         * shared list only changes there.
         */
        private class LoadList extends AsyncTask<Void, ReportSummary, Boolean> {
            private String errorMessage = "";
            /**
             * total is the number of headers read and successCount the number that produced a
             * summary; the background loop sets both and onProgressUpdate reads them.
             */
            private int total = 0;
            private int successCount = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean success = true;
                UserDBHelper dbHelper = UserHelper.getCurrentUserDB();
                // Only a missing database counts as failure; a null or empty header list still
                // succeeds with total 0, so the status becomes READY with an empty list.
                if (dbHelper == null) {
                    success = false;
                    errorMessage = "Could not open the database";
                }
                else {
                    List<ReportHeaderMobileDTO> rhList = ReportHeaderMobileDTOStorage.getReports(dbHelper, false);
                    if (rhList != null && !rhList.isEmpty()) {
                        total = rhList.size();
                        successCount = 0;
                        for (ReportHeaderMobileDTO rh : rhList) {
                            ReportItem rep = new ReportItem(rh);
                            ReportSummary rs = ReportSummary.createReportSummary(rep);
                            // Headers whose summary cannot be built are skipped without failing
                            // the load; for example, 10 headers with 2 unusable give successCount
                            // 8 against total 10.
                            if (rs != null) {
                                successCount++;
                                publishProgress(rs);
                            }
                        }
                    }
                }

                return success;
            }

            @Override
            protected void onProgressUpdate(ReportSummary... rs) {
                ReportSummary repSummary = rs[0];
                // A guid already in the list, for example one added by addNewAssessment during the
                // load, is replaced only when the new summary has a strictly later loadedTime; on
                // a tie the existing entry stays.
                int index = indexOf(repSummary.reportHeaderGuid);
                if (index != -1) {
                    ReportSummary rsOld = reportSummaries.get(index);
                    // Keep the more recently loaded summary
                    if (repSummary.loadedTime > rsOld.loadedTime) {
                        reportSummaries.set(index, repSummary);
                    }
                }
                else {
                    reportSummaries.add(repSummary);
                }
                updateProgress(successCount, total);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The status is set before listeners are called, so a listener that checks
                // getStatus or calls requestReportList sees READY, or NONE after a failure, rather
                // than LOADING.
                if (success) {
                    setStatus(READY);
                }
                else {
                    setStatus(NONE);
                }

                // Summaries arrive in database order, so the list is sorted once here, before
                // listeners are told it is filled.
                sortList();

                onLoadListComplete(success, errorMessage);
            }
        }

    private void sortList() {
        if (!reportSummaries.isEmpty()) {
            // Sort the list, descending - newest first
            Collections.sort(reportSummaries, new Comparator<ReportSummary>() {
                @Override
                public int compare(ReportSummary rep1, ReportSummary rep2) {
                    return (rep1.timeCreated == rep2.timeCreated) ? 0 : (rep1.timeCreated < rep2.timeCreated) ? 1 : -1;
                }
            });
        }
    }

    /**
     * reportListFilled or reportListFetchFailed fire after a load, or at once from
     * requestReportList when the list is already READY, on the caller's thread in that case.
     * onProgressChanged fires once per delivered summary, and reportListChanged fires on the main
     * thread after an add, remove or replace.
     */
    public interface ReportListListener {
        void reportListFilled();
        void reportListFetchFailed(final String errorMessage);
        void onProgressChanged(int successCount, int total);
        void reportListChanged(); //called when ReportSummaries have been added, removed or replaced
    }

    /**
     * Weak references let a registered listener still be collected; the copy-on-write list lets
     * listeners register or unregister while a notification loop is iterating.
     */
    private final List<WeakReference<ReportListListener>> listeners = new CopyOnWriteArrayList<>();

    //Must be called from the UI Thread
    public void removeReport(final String reportHeaderGuid) {
        // Does nothing unless the status is READY, so a removal requested during a load is not
        // applied. The lookup and removal run on the main thread, and listeners are told only if a
        // summary was actually removed.
        int status = getStatus();
        if (status != READY)
            return;

        if (reportHeaderGuid == null)
            return;

        Runnable rl = new Runnable() {
            @Override
            public void run() {
                ReportSummary rs = lookupReport(reportHeaderGuid);
                // The list never holds null, so for an unknown guid lookupReport gives null,
                // remove returns false and no change is reported.
                boolean didRemove = reportSummaries.remove(rs);
                if (didRemove) {
                    reportListChanged();
                }
            }
        };
        if (!isUIThread()) {
            handler.post(rl);
        }
        else {
            rl.run();
        }
    }

    public void sendReports(final Context context) {

        // The snapshot is taken on the main thread, as getReportSummaries requires, and the
        // sending then runs on a new plain thread, off the UI thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final ReportSummary[] list = getReportSummaries(); //Must be called from the UI thread

                Runnable bl = new Runnable() {
                    @Override
                    public void run() {
                        sendReportsInBackground(context, list);
                    }
                };

                Thread t = new Thread(bl);
                t.start();
            }
        };

        if (!isUIThread()) {
            handler.post(runnable);
        }
        else {
            runnable.run();
        }
    }

    private static void sendReportsInBackground(Context mContext, ReportSummary[] list) {
        if (mContext == null || list == null || list.length == 0)
            return;

        final int sendAndroidVersion = 0;

        for (ReportSummary rsToSend : list) {
            // Only summaries that report themselves complete are sent; the rest of the snapshot is
            // skipped.
            if (rsToSend.isComplete()) {
                ReportHelper.sendReport(mContext, rsToSend, sendAndroidVersion);
            }
        }
    }

    //Must be called from the UI Thread
    public void addNewAssessment(final ReportItem currentRep) {
        // Adds without checking the status or looking for the guid, then re-sorts and notifies; a
        // load started later clears the list first, in loadListRunnable.
        final ReportSummary rs = ReportSummary.createReportSummary(currentRep);
        if (rs != null) {
            Runnable rl = new Runnable() {
                @Override
                public void run() {
                    reportSummaries.add(rs);
                    sortList();
                    reportListChanged();
                }
            };
            if (!isUIThread()) {
                handler.post(rl);
            }
            else {
                rl.run();
            }
        }
    }

    //Must be called from the UI Thread
    public void replaceAssessment(final ReportItem currentRep) {
        // Applies only when READY: the summary with the same guid is swapped in place. An unknown
        // guid changes nothing, because indexOf(null) gives -1 on a list without nulls.
        int status = getStatus();
        if (status == READY) {
            final ReportSummary rs = ReportSummary.createReportSummary(currentRep);
            if (rs != null) {
                Runnable rl = new Runnable() {
                    @Override
                    public void run() {
                        final ReportSummary oldRep = lookupReport(rs.reportHeaderGuid);
                        int index = reportSummaries.indexOf(oldRep);
                        if (index != -1) {
                            reportSummaries.set(index, rs);
                            //Re-sort only when the creation time changed
                            if (oldRep.timeCreated != rs.timeCreated) {
                                sortList();
                            }
                            reportListChanged();
                        }
                    }
                };
                if (!isUIThread()) {
                    handler.post(rl);
                }
                else {
                    rl.run();
                }
            }
        }
    }

    private void setStatus(int newStatus) {
        // Atomic set, so a status written here is visible to getStatus on any thread.
        atomicStatus.set(newStatus);
    }

    /**
     * Marks the list as not loaded without clearing it, so the next requestReportList reloads from
     * the database and clears the old entries first.
     */
    public static void resetStatus() {
            getInstance().setStatus(NONE);
    }

    //Must be called from the UI Thread
    public int getReportCount() {
        if (!isUIThread()) {
            CollectApp.debugThread("SingletonReportHelper", "getReportCount");
            final String msg = "SingletonReportHelper.getReportCount must be called from the UI Thread";
            Log.e("ROWAN", msg);
            throw new RuntimeException(msg);
        }

        return reportSummaries.size();
    }

    public int getStatus() {
        return atomicStatus.get();
    }

    /**
     * Maps the three status constants to display text; any other value, for example 0, gives
     * "Unknown Status".
     */
    public static String getStatusString(int status) {
        String currentStatus;
        switch(status) {
            case NONE:
                currentStatus = "None";
                break;
            case LOADING:
                currentStatus = "Loading";
                break;
            case READY:
                currentStatus = "Ready";
                break;
            default:
                currentStatus = "Unknown Status";
                break;
        }
        return currentStatus;
    }

    /**
     * Registers the listener, then acts on the current status and returns it. When READY, every
     * registered listener, not just this one, gets reportListFilled at once. Otherwise the status
     * is set to LOADING before the load starts, so a second call during a load only registers its
     * listener and shares the result. Off the main thread the load is posted to the handler,
     * because AsyncTask.execute must run on the main thread.
     */
    public int requestReportList(final ReportListListener listener) {

        if (listener != null) {
            registerListener(listener);
        }

        final int status = getStatus();
        if (status == READY) {
            onLoadListComplete(true, ""); //success = true, errorMessage not needed
        }
        else {

            if (status != LOADING) {
                setStatus(LOADING);

                if (!isUIThread()) {
                    handler.post(loadListRunnable);
                } else {
                    loadListRunnable.run();
                }
            }

            // Read again after starting the load; usually LOADING.
            return getStatus();
        }

        return status;
    }

    private void onLoadListComplete(boolean success, String errorMessage) {

        // Cleared weak references are skipped here but stay in the list; only unregisterListener
        // removes them.
        for (WeakReference<ReportListListener> listenerRef : listeners) {
            final ReportListListener listener = listenerRef.get();
            if (listener != null) {
                if (success) {
                    listener.reportListFilled();
                } else {
                    listener.reportListFetchFailed(errorMessage);
                }
            }
        }
    }

    public void registerListener(final ReportListListener listener) {

        if (listener == null)
            return;
        // Duplicates are found with equals, so registering the same listener twice leaves one
        // entry and gives one callback per event.
        for (final WeakReference<ReportListListener> listenerRef : listeners) {
            final ReportListListener currentListener = listenerRef.get();
            if ((currentListener != null) && (currentListener.equals(listener))) {
                return;
            }
        }

        listeners.add(new WeakReference<>(listener));
    }

    public void unregisterListener(final ReportListListener listener) {

        // Matches are gathered first and removed in a second pass. Cleared references are purged
        // too, so passing null only does that purge.
        ArrayList<WeakReference<ReportListListener>> removeList = new ArrayList<>(listeners.size());
        for (WeakReference<ReportListListener> listenerRef : listeners) {
            ReportListListener currentListener = listenerRef.get();
            if (currentListener == null) {
                //Throw out broken references.
                removeList.add(listenerRef);
            } else {
                if (currentListener.equals(listener)) {
                    removeList.add(listenerRef);
                }
            }
        }

        for (WeakReference<ReportListListener> listenerRef : removeList) {
            listeners.remove(listenerRef);
        }

    }

    private void updateProgress(int successCount, int total) {

        for (final WeakReference<ReportListListener> listenerRef : listeners) {
            final ReportListListener listener = listenerRef.get();
            if (listener != null) {
                listener.onProgressChanged(successCount, total);
            }
        }
    }

    private void reportListChanged() {
        if (!isUIThread()) {
            handler.post(reportListChangedRunnable);
        }
        else {
            reportListChangedRunnable.run();
        }
    }

    private static boolean isUIThread() {
        return CollectApp.isUIThread();
    }

    /**
     * Runs on the main thread: it clears old summaries so the load starts from empty, then
     * executes LoadList, whose callbacks refill the list.
     */
    private Runnable loadListRunnable = new Runnable() {
        @Override
        public void run() {
            reportSummaries.clear();
            LoadList ll = new LoadList();
            ll.execute((Void [])null);
        }
    };

    /**
     * One shared runnable, so reportListChanged can post the same notification to the main thread
     * from any caller.
     */
    private Runnable reportListChangedRunnable = new Runnable() {
        @Override
        public void run() {
            for (WeakReference<ReportListListener> listenerRef : listeners) {
                final ReportListListener listener = listenerRef.get();
                if (listener != null) {
                    listener.reportListChanged();
                }
            }
        }
    };
}
