/*
 * Backs the report list screen: each row shows a report summary read from the shared
 * SingletonReportHelper, and tapping a row opens an action menu whose entries depend on that
 * report's status. getView binds a summary to a recycled row, getItemListForReportItem decides
 * which actions apply, and showDialog adds repeat and export entries before dispatching the chosen
 * label to dialogs, activity launches, document generation or background send tasks. Long work
 * runs off the UI thread in a plain thread, AsyncTasks or ReportHelper callbacks, and results come
 * back through the Handler, listener interfaces or toasts. The singleton's list callbacks refresh
 * the rows, and static flags expose checkout and logout state to other code.
 */
package com.vellevan.collectlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellevan.collectlibrary.helpers.DocumentCreator;
import com.vellevan.collectlibrary.helpers.FileUtils;
import com.vellevan.collectlibrary.helpers.InputHelper;
import com.vellevan.collectlibrary.helpers.ProgramDBHelper;
import com.vellevan.collectlibrary.helpers.ProgramHelper;
import com.vellevan.collectlibrary.helpers.ReportHelper;
import com.vellevan.collectlibrary.helpers.ReportItem;
import com.vellevan.collectlibrary.helpers.ReportStatus;
import com.vellevan.collectlibrary.helpers.ReportSummary;
import com.vellevan.collectlibrary.helpers.SingletonReportHelper;
import com.vellevan.collectlibrary.helpers.ToastMaster;
import com.vellevan.collectlibrary.helpers.UserHelper;
import com.vellevan.collectlibrary.helpers.WebServiceHelper;
import com.vellevan.rdmscollect.objects.AssessmentCopyOpMobileDTO;
import com.vellevan.rdmscollect.objects.AssessmentMobileDTO;
import com.vellevan.rdmscollect.storage.AssessmentCopyOpMobileDTOStorage;
import com.vellevan.rdmscollect.storage.AssessmentMobileDTOStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds no list of its own: every count and row is read from SingletonReportHelper, and the
 * ReportListListener callbacks tell the adapter when to rebind.
 */
public class ReportAdapter extends BaseAdapter implements SingletonReportHelper.ReportListListener
{	
	/**
	 * Owns every dialog and is cast to Activity to start ReportActivity, so it must be an Activity
	 * for those menu actions; the document-generation paths check this first and do nothing
	 * otherwise.
	 */
	Context context;
	/**
	 * Called on the handler's thread after a deletion finishes; it must be set before any delete
	 * is confirmed, because deleteDone is invoked without a null check.
	 */
	onDeleteDoneListener deleteDoneListener;
	ListView listView;

	/**
	 * Loaded once in the constructor and shared by every row's upload spinner and by
	 * SendReportTask.
	 */
	Animation rotateAnimation;

	/** flag set once a report checkout has completed **/
	public static boolean checkedOut = false;

	/** flag to indicate whether to stop processing and log out **/
	private static final AtomicBoolean stopAndLogout = new AtomicBoolean(false);
	public static boolean shouldStopAndLogout() {
		return stopAndLogout.get();
	}
	public static void setShouldStopAndLogout(boolean val) {
		stopAndLogout.set(val);
	}

	/**
	 * Receives the deletion completion callback and is also passed to InputHelper for the clone
	 * dialog's text field.
	 */
	private Handler handler; 

	private ReportHelper reportHelper;

	// -----------------------------------------------------------------
	// ReportListListener iface methods
	// -----------------------------------------------------------------
	@Override
	public void reportListFetchFailed(String errorString) {
	}
	/**
	 * The filled, changed and progress callbacks all just rebind the visible rows, since getCount
	 * and getView read the singleton directly.
	 */
	@Override
	public void reportListFilled()  {
		notifyDataSetChanged();
	}
	@Override
	public void reportListChanged()  {
		notifyDataSetChanged();
	}
	@Override
	public void onProgressChanged(int prog, int max)  {
		notifyDataSetChanged();
	}
	
	
	public void setDeleteDoneListener(onDeleteDoneListener listener)
	{
		this.deleteDoneListener = listener;
	}
	
	/**
	 * Optional; after an undo-checkout attempt it receives the same result string, which is empty
	 * on success.
	 */
	ReportHelper.OnUndoCheckoutDoneListener undoCheckoutDoneListener;
	public void setOnUndoCheckoutDoneListener(ReportHelper.OnUndoCheckoutDoneListener listener)
	{
		undoCheckoutDoneListener = listener;
	}
	
	public ReportAdapter(Context context, ListView listView, Handler handler, ReportHelper reportHelper)
	{
		super();
		this.context = context;
		this.listView = listView;
		this.handler = handler;
		this.reportHelper = reportHelper;
		
		// R.anim.rotate drives the spinning icon shown while a report uploads.
		rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
	}
	
	@Override
	public int getCount() {
		// The count comes straight from the shared list, so any change there must be followed by
		// notifyDataSetChanged before the list draws again.
		return SingletonReportHelper.getInstance().getReportCount();
	}

	/**
	 * May return null; getView, the item click handler and the dialogs all skip a null summary.
	 */
	private static ReportSummary getReportSummary(int position) {
		return SingletonReportHelper.getInstance().getReport(position);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Cached in the row's tag so recycled rows skip findViewById; listView is the list the row was
	 * inflated into.
	 */
	static class ViewHolder {
		TextView midText;
		TextView bottonText;
		ImageView icon;
		TextView topText;
		ImageView errorIcon;
		ImageView rotateIcon;
		ListView listView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		ViewHolder holder;

		// New rows are inflated without attaching to the parent, since the list attaches them
		// itself, and get a fresh holder; recycled rows reuse the holder stored in their tag.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			holder = new ViewHolder();
			int resId = R.layout.report_row;
			v = vi.inflate(resId, parent, false);
			holder.bottonText = (TextView) v.findViewById(R.id.bottomtext);
			holder.icon = (ImageView) v.findViewById(R.id.icon);
			holder.midText = (TextView) v.findViewById(R.id.midtext);
			holder.topText = (TextView) v.findViewById(R.id.toptext);
			holder.errorIcon = (ImageView) v.findViewById(R.id.errorIcon);
			holder.rotateIcon = (ImageView) v.findViewById(R.id.rotateIcon);
			// The parent is cast to ListView, so this adapter can only serve a ListView.
			holder.listView = (ListView) parent;
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		ReportSummary ro = getReportSummary(position);
		if (ro != null) 
		{
			final ReportSummary summary = ro;

			// Three exclusive states: uploading shows the spinner and hides the error icon,
			// pending hides both, and otherwise the spinner is stopped and the error icon depends
			// on send error and completeness.
			if (summary.isUploading()) {
				holder.rotateIcon.setVisibility(View.VISIBLE);
				holder.rotateIcon.startAnimation(rotateAnimation);
				holder.errorIcon.setVisibility(View.GONE);
			} 
			else if (summary.pendingAssessment) {
				holder.rotateIcon.setVisibility(View.GONE);
				holder.errorIcon.setVisibility(View.GONE);
			}
			else {
				holder.rotateIcon.setVisibility(View.GONE);
				holder.rotateIcon.clearAnimation();
				boolean hideFlag = false;
				// A non-empty send error always shows the error icon; with no error the icon is
				// hidden only when the report is complete. For example, a complete report whose
				// send error is "timeout" still shows it, and an incomplete report with no error
				// shows it as well.
				if (summary.getSendError() != null && !(summary.getSendError().isEmpty())) {
					hideFlag = false;
				} else {
					hideFlag = summary.isComplete();
				}
				if (hideFlag) {
					holder.errorIcon.setVisibility(View.GONE);
				} else {
					holder.errorIcon.setVisibility(View.VISIBLE);
					//Set the tag to tell us which position this is for.
					holder.errorIcon.setTag(Integer.valueOf(position));
				}
			}

			// Error icon click shows the send error, or why the report is incomplete
			holder.errorIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Reads the position tagged onto the icon when it was made visible; the
					// message itself comes from the summary captured for this binding.
					int pos = ((Integer)v.getTag()).intValue();
					String errMsg = null;
					
					// get the send error string from the summary
					if (null != (errMsg = summary.getSendError()) && 
							(!(errMsg.isEmpty()))) { 

						//show the error message next to the error icon
						int [] location = new int [2];

						//get position from view 
						View vp1 = (View) v.getParent();
						// The toast is placed at the vertical screen position of the icon's parent
						// row; with no parent the location stays at 0.
						if (vp1 != null) {
							vp1.getLocationOnScreen(location);
						}

						ToastMaster.showToastAtLocation(context, errMsg, 0, 49, 0, location[1]);

					} else if (!summary.isComplete()) {
						// With no send error, an incomplete report gets one of two messages: an
						// autosave file for its guid selects the app-quit message, otherwise the
						// generic incomplete message is used.
						String guid = summary.reportHeaderGuid;
						boolean hasAutoSave = FileUtils.hasAutoSaveFile(guid);
						if (hasAutoSave) {
							errMsg = context.getResources().getString(R.string.error_app_quit);
						} else {
							errMsg = context.getResources().getString(R.string.error_incomplete_report_msg);
						}
						if (errMsg != null && !(errMsg.isEmpty())) {
							//show the error message next to the error icon
							int [] location = new int [2];

							//get position from view
							View vp1 = (View) v.getParent();
							if (vp1 != null) {
								vp1.getLocationOnScreen(location);
							}

							ToastMaster.showToastAtLocation(context, errMsg, 0, 49, 0, location[1]);
						}
					}

				}
			});

			/////////////////////////////////////////////////////////////////////
			// List view item click handler 
			/////////////////////////////////////////////////////////////////////
			holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// The list's item click listener is replaced on every bind; it looks the summary
				// up again by the clicked position and ignores rows that are uploading.
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ReportSummary ro = getReportSummary(position);
					if ((ro != null) && (!ro.isUploading()))
					{
						showDialog(parent, view, position, id);
					}
				}
			});

			/////////////////////////////////////////////////////////////////////
			// row layout initialization
			/////////////////////////////////////////////////////////////////////

			String assmntName = summary.assessmentName;
			holder.topText.setText(assmntName);
			String string1 = context.getString(R.string.label_subitem_created);
			String dateCreated = summary.dateCreated;
			holder.midText.setText(string1 + "" + dateCreated);
			// Orphaned wins over pending for the bottom line, which then names the owning program
			// in red; pending shows the assigned label and every other report shows its subtitle.
			if (summary.orphaned) {
				String progName = ProgramHelper.getProgramName(summary.progId);
				holder.bottonText.setText(context.getString(R.string.label_rept_orphaned_help, progName));
				holder.bottonText.setTextColor(Color.RED);
			} else if (summary.pendingAssessment) {
				holder.bottonText.setText(context.getString(R.string.label_assigned_to_you));
			} else {
				holder.bottonText.setText(summary.subTitle);				
			}
			holder.bottonText.setTag(Integer.valueOf(position));

			// The first matching check picks the icon, so a new report shows the new icon even
			// when it is pending, and pending wins over every later status; when no check matches
			// the icon is cleared.
			long status = summary.getStatus();
			if (ReportStatus.New(status)) {
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.newrep));
			} else if (summary.pendingAssessment) {
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.pending));
			}else if (ReportStatus.Sent(status)) {
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.sent));
			} else if (ReportStatus.CheckedOut(status)) {
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.checkedout));
			} else if (ReportStatus.Archived(status)) {
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.archived));
			} else if (ReportStatus.ReadOnly(status)) {
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.readonly));
			} else if (ReportStatus.Complete(status)) {
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.complete));
			} else {
				holder.icon.setImageDrawable(null);
			}
		}

		return v;
	}
	
	/**
	 * Starts a DocumentCreator task asynchronously; docFormat is the label the user picked in
	 * showReportFormats, and no output filename is passed here.
	 */
	private static void generateServerReport(Activity activity, String reportName, String guid,
											String docFormat) {
		DocumentCreator creator = new DocumentCreator(activity, guid, reportName, null, null, false,
				docFormat);
		creator.execute((Void) null);
	}
	
	/**
	 * Returns false only when no template exists for reportName; true means generation into
	 * reportName plus .docx was started, not that it finished.
	 */
	private static boolean generateLocalReport(Activity activity, String reportName, String guid) {
		boolean result = true;
		// first, make sure the template exists
		File templateFile = FileUtils.getTemplate(reportName);
		if (templateFile == null) {
			result = false;
		} else {
			String outputFilename = reportName + ".docx";
			DocumentCreator documentCreator =
					new DocumentCreator(activity, guid, reportName, outputFilename, null, true,
							"Word");
			documentCreator.execute((Void) null);
		}
		return result;
	}

	/**
	 * Offers three formats; the tapped entry's display text itself, not its index, is passed on as
	 * the document format.
	 */
	private void showReportFormats(final String reportName, final String reportHeaderGuid) {

		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final CharSequence[] items = new CharSequence[3];
			items[0] = context.getString(R.string.word);
			items[1] = context.getString(R.string.excel);
			items[2] = context.getString(R.string.pdf);
			CharSequence title = context.getString(R.string.title_select_format);

			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					String documentFormat = (String) items[i];

					// Generation needs an Activity; with any other context the tap does nothing.
					if (context != null && context instanceof Activity) {
						Activity act = (Activity)context;

						generateServerReport(act, reportName, reportHeaderGuid, documentFormat);
					}
				}
			});
			builder.setTitle(title);
			builder.show();
		}

	}

	/**
	 * With more than one name the user picks one first; a single name goes straight to the format
	 * chooser, and a null list does nothing.
	 */
	private void showReportList(final String[] reportList, final String reportHeaderGuid) {
		if (reportList != null) {
			if (reportList.length > 1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setItems(reportList, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						String documentName = reportList[i];
						showReportFormats(documentName, reportHeaderGuid);
					}
				});

				builder.show();
			} else
			{
				String documentName = reportList[0];
				showReportFormats(documentName, reportHeaderGuid);
			}
		}
		return;
	}
	
	/**
	 * Same choice pattern as showReportList, but the chosen name is generated locally from its
	 * template with no format step.
	 */
	private void showMobileReportList(final String[] reportList, final String reportHeaderGuid) {
		if (reportList != null) {
			if (reportList.length > 1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setItems(reportList, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						String reportName = reportList[i];
						runLocalReport(reportHeaderGuid, reportName);
					}
				});

				builder.show();
			} else {
				String reportName = reportList[0];
				runLocalReport(reportHeaderGuid, reportName);
			}
		}
		return;
	}

	/**
	 * Used for checked-out reports: the user must press OK before the server report list is shown,
	 * and cancel just closes the dialog.
	 */
	private void showConfirmReportGenerationDialog(final String[] reportList,
												   final String reportHeaderGuid) {
		if (context != null && context instanceof Activity) {

			final Activity act = (Activity)context;

			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setTitle(act.getString(R.string.label_appname));
			builder.setMessage(act.getString(R.string.doc_gen_confirm));
			builder.setPositiveButton(act.getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showReportList(reportList, reportHeaderGuid);
						}
					});

			builder.setNegativeButton(act.getString(R.string.label_cancel), null);
			builder.create().show();
		}
	}

	// generates a mobile report from its local template
	private void runLocalReport(String reportHeaderGuid, String reportName) {
		// A missing template is reported with a long toast; a non-Activity context skips
		// generation silently.
		if (context != null && context instanceof Activity) {

			final Activity act = (Activity)context;

			boolean okGen = generateLocalReport(act, reportName, reportHeaderGuid);

			if (!okGen) {
				ToastMaster.showLongToast(context, context.getString(R.string.label_missing_template));
			}
		}
	}
	
	/**
	 * Builds the row's action menu as label strings; showDialog dispatches on these same labels,
	 * so a label added here needs a matching branch there. The local checkedOut shadows the static
	 * field of the same name.
	 */
	public CharSequence[] getItemListForReportItem(ReportSummary repItem) {
		boolean hasConnectivity = WebServiceHelper.isNetworkAvailable();

		List<String> itemList = new ArrayList<String>(10);
		CharSequence[] tempItemList;
		CharSequence[] returnItemList;

		boolean checkedOut = ReportStatus.CheckedOut(repItem.getStatus());
		boolean sent = ReportStatus.Sent(repItem.getStatus());
		boolean readonly = ReportStatus.ReadOnly(repItem.getStatus());
		// Server reports are offered only for sent or checked-out reports, only when the server
		// list exists, and (below) only with a network connection.
		boolean hasServerReports = (((sent || checkedOut) && (DocumentCreator.getServerReportsList() != null)) ? true : false );
		boolean hasLocalReports = (((DocumentCreator.getMobileReportsList() != null)) ? true : false );
		boolean archived = ReportStatus.Archived(repItem.getStatus());
		boolean orphaned = repItem.orphaned;
		boolean pending = repItem.pendingAssessment;
		boolean complete = repItem.isComplete();
		boolean showEdit;
		boolean showView;
		boolean showCheckout;
		boolean showUndoCheckout;
		boolean showPurge;
		boolean showDelete;
		boolean showReports;
		boolean showSend;
		boolean showSendAll;
		boolean showMobileReports;

		String editItem = context.getString(R.string.label_edit);
		String viewItem = context.getString(R.string.label_view);
		String checkoutItem = context.getString(R.string.label_checkout);
		String undoCheckoutItem = context.getString(R.string.label_checkout_undo);
		String purgeItem = context.getString(R.string.label_purge);
		String deleteItem = context.getString(R.string.label_delete);
		String sendAllItem = context.getString(R.string.label_send_all);
		String sendItem = context.getString(R.string.label_send);
		String reportsItem = context.getString(R.string.label_reports);
		String mobileReportsItem = context.getString(R.string.label_mobile_reports);

		// First let's figure out active buttons, based on various conditions
		
		showEdit = (((!readonly) && (!sent)) ? true : false);

		showView = (showEdit == false);

		// read-only reports and sent, unarchived reports can be checked out
		if (readonly || ((sent) && (! archived))){
			showCheckout = true;
			showUndoCheckout = false;
		} else if (checkedOut ) {
			showCheckout = false;
			showUndoCheckout = true;
		} else {
			showCheckout = false;
			showUndoCheckout = false;					
		}

		///////////////////////////////////////////////
		showDelete = !checkedOut;

		showReports = (hasServerReports && hasConnectivity);

		// Mobile reports need a local report list and a report that is complete, checked out or
		// sent.
		showMobileReports = !hasLocalReports ? false :
					((complete || checkedOut || sent) ? true : false);

		// Purge appears for every non-pending report; pending reports take their own branch below
		// anyway.
		showPurge = (pending == false);

		// Send and Send all follow the same rule: not sent, read-only or archived, and either
		// checked out or complete. A complete, unsent, unarchived report gets both; once it is
		// sent it gets neither.
		showSend = ((!sent) && (!readonly) && (!archived) && (checkedOut || complete)); 
		showSendAll = ((!sent) && (!readonly) && (!archived) && (checkedOut || complete)); 
		
		// ----------------------------------------------------------
		// By this point, we have essentially decided on the correct set of enabled buttons
		// inactive ones were set to false
		// -----------------------------------------------------------

		// Here, we build the list of menu items

		if (!orphaned) {

			// A pending assignment offers only Checkout. For example, a sent, complete, unarchived
			// report that is neither read-only nor checked out gets View, Delete, Checkout and
			// Purge, plus Reports and Mobile reports when their conditions hold.
			if (pending) {
				itemList.add(checkoutItem);
			} else { 
				
				if (showSendAll) {
					itemList.add(sendAllItem);
				}
				
				if (showSend) {
					itemList.add(sendItem);
				} 

				if (showEdit) {
					itemList.add(editItem);
				}

				if (showView) {
					itemList.add(viewItem);
				}

				if (showDelete) {
					itemList.add(deleteItem);
				}

				if (showCheckout) {
					itemList.add(checkoutItem);			
				} else if (showUndoCheckout) {
					itemList.add(undoCheckoutItem);
				}

				if (showPurge ) {
					itemList.add(purgeItem);
				}

				if (showReports) {
					itemList.add(reportsItem);
				}
				
				if (showMobileReports) {
					itemList.add(mobileReportsItem);
				}
				
			} 
			
			tempItemList = itemList.toArray(new CharSequence[itemList.size()]);
			returnItemList = tempItemList;

		} else { // for orphaned report, no buttons
			// An orphaned report gets a one-slot array whose only entry is null; showDialog shows
			// the detached-report message for orphaned rows instead of building a menu.
			tempItemList = new CharSequence [1];
			returnItemList = tempItemList;
		}

		return returnItemList;
	}

	/**
	 * Orphaned reports get a detached-report message instead of the menu, and no menu appears when
	 * the report's program database is unavailable. The report-name arrays and the row holder are
	 * captured here for the click handler.
	 */
	public void showDialog(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		final String[] documentList = DocumentCreator.getServerReportsList();
		final String[] localDocumentList = DocumentCreator.getMobileReportsList();

		// The row's ViewHolder lets SendReportTask animate this row's spinner.
		final ViewHolder holder = (ViewHolder) view.getTag();

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		final ReportSummary ri = getReportSummary(position);

		CharSequence [] actualItems;

		actualItems = getItemListForReportItem(ri);

		if (ri != null) {
			final ReportSummary repItem = ri;
			final boolean checkedOut = ReportStatus.CheckedOut(repItem.getStatus());
			if (repItem.orphaned) 
			{
				AlertDialog.Builder dlg = new AlertDialog.Builder(context);
				dlg.setMessage(context.getString(R.string.error_detatched_report_msg));
				dlg.setTitle(context.getString(R.string.error_detatched_report_title));
				dlg.show();
			} else {

				final int tempItemSize = actualItems.length;

				ProgramDBHelper db = UserHelper.getProgramDB(repItem.progId);
				if (null != db) {

					final int assessmentId =  repItem.assessmentId;

					// Copy operations defined for this assessment become extra menu entries, but
					// only for complete reports; otherwise repeatSize stays 0 and the menu holds
					// only the actions.
					final List<AssessmentCopyOpMobileDTO> repeatDto = AssessmentCopyOpMobileDTOStorage.getCopyObjects(db, assessmentId);

					int repeatSize;
					if ((null != repeatDto) 
							&& (repItem.isComplete()))
					{
						repeatSize = repeatDto.size();
					} else {
						repeatSize = 0;
					}

					// Action labels fill the first tempItemSize slots and copy entries follow in
					// repeatDto order, which lets the click handler map a copy choice back to its
					// repeatDto entry.
					final CharSequence[] items = new CharSequence[tempItemSize + repeatSize];

					int i = 0;

					// fill in the buttons
					for (; i < actualItems.length; i++) {
						items[i] = actualItems[i];
					}

					if (repItem.isComplete()) {
						for (int idx = 0; idx < repeatSize; idx++) {
							CharSequence msg = "";

							AssessmentMobileDTO dto = AssessmentMobileDTOStorage.getAssessmentById(db, repeatDto.get(idx).DestAssessment);

							// A destination equal to the source assessment is labelled as a
							// repeat, any other as an export; the copy's name is appended with
							// underscores turned into spaces.
							if (repeatDto.get(idx).DestAssessment == assessmentId) {
								msg = context.getString(R.string.label_repeat_with, dto.Name);
								msg = msg + repeatDto.get(idx).Name.replaceAll("_", " ");
							} else {
								msg =  context.getString(R.string.label_export_to, dto.Name);
								msg = msg + repeatDto.get(idx).Name.replaceAll("_", " ");
							}

							items[i] = msg;
							i++;
						}
					}

					builder.setItems(items, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The choice is identified by comparing its text with localized
							// labels, so if two actions share the same text the first matching
							// branch handles both.
							String tempStr = items[which].toString();
							// Check to see what option the user selected
							if(context.getString(R.string.label_reports).equals(tempStr) && (documentList != null)) 
							{
								// Checked-out reports ask for confirmation before the server
								// report list appears.
								if (checkedOut) {
									showConfirmReportGenerationDialog(documentList, repItem.reportHeaderGuid);
								} else {
									showReportList(documentList, repItem.reportHeaderGuid);
								}
							} else if(context.getString(R.string.label_mobile_reports).equals(tempStr) && (localDocumentList != null)) {

								showMobileReportList(localDocumentList, repItem.reportHeaderGuid);

							} else if(context.getString(R.string.label_delete).equals(tempStr))
							{
								// delete the report item at the selected index
								if (!(ReportHelper.isSendReportServiceRunning(context))) {
									showDeleteDialog(position);
								}
							} else if(context.getString(R.string.label_send).equals(tempStr))
							{
								// The shared flag is raised before the task starts, so other code
								// sees that a send is in progress.
								ViewTab.areReportsBeingSent = true;
								new SendReportTask(context, holder, position).execute();
							} else if(context.getString(R.string.label_edit).equals(tempStr))
							{
								// Request code 2 opens the report for editing, adding isCheckedout
								// only for checked-out reports; View below uses code 3 without
								// that extra. Both pass the row position back as list_index.
								Intent i = new Intent(context, ReportActivity.class);
								if (checkedOut) {
									i.putExtra("isCheckedout", true);
								}
								i.putExtra("request_code", 2);
								i.putExtra("program_id", repItem.progId);
								i.putExtra("key", repItem.progKey);
								i.putExtra("rpt_guid", repItem.reportHeaderGuid);
								i.putExtra("list_index", position);
								((Activity) context).startActivityForResult(i, 2);
							} else if(context.getString(R.string.label_view).equals(tempStr))
							{
								Intent i = new Intent(context, ReportActivity.class);
								i.putExtra("request_code", 3);
								i.putExtra("program_id", repItem.progId);
								i.putExtra("key", repItem.progKey);
								i.putExtra("rpt_guid", repItem.reportHeaderGuid);
								i.putExtra("list_index", position);
								((Activity) context).startActivityForResult(i, 3);

							} else if(context.getString(R.string.label_checkout).equals(tempStr))
							{
								showCheckOutDialog(position);
							} else if(context.getString(R.string.label_checkout_undo).equals(tempStr))
							{
								showUndoCheckOutDialog(position);
							}else if(context.getString(R.string.label_purge).equals(tempStr))
							{
								showPurgeDialog(position);
							}else if(context.getString(R.string.label_clone).equals(tempStr))
							{
								showCloneDialog(position);
							}
							else if(context.getString(R.string.label_send_all).equals(tempStr)) {
								ViewTab.areReportsBeingSent = true;
								new SendAllReportsTask().execute();
							}
							else if(tempStr.startsWith(context.getString(R.string.label_import_to)))
							{
								// An import entry starts a new child report with request code 1,
								// passing this report's guid as parent_guid.
								String result = tempStr.replaceFirst(context.getString(R.string.label_import_to), "");
								Intent i = new Intent(context, ReportActivity.class);
								i.putExtra("request_code", 1);
								i.putExtra("program_id", repItem.progId);
								i.putExtra("sector_id", repItem.sectorId);
								i.putExtra("assessment_id", repItem.childAssessmentId);
								i.putExtra("key", repItem.progKey);
								i.putExtra("value", "");
								i.putExtra("parent_guid", repItem.reportHeaderGuid);
								i.putExtra("list_index", position);
								((Activity) context).startActivityForResult(i, 1);

							} else if ((tempStr.startsWith(context.getString(R.string.label_repeat_cmp)))
									|| (tempStr.startsWith(context.getString(R.string.label_export_cmp)))) {
								// Copy entries sit after the action labels, so subtracting
								// tempItemSize gives the repeatDto index: with 5 actions and 2
								// copies, which 6 maps to repeatDto entry 1.
								int destDto = which - tempItemSize;

								// get repeat object
								AssessmentCopyOpMobileDTO copyDto = repeatDto.get(destDto);

								// get the dest asessment
								ProgramDBHelper db = UserHelper.getProgramDB(repItem.progId);
								// The database is looked up again at click time, and the
								// destination assessment supplies the sector and assessment ids
								// for request code 4.
								if (null != db) {
									AssessmentMobileDTO asmntDto = AssessmentMobileDTOStorage.getAssessmentById(db, copyDto.DestAssessment);

									Intent i = new Intent(context, ReportActivity.class);
									i.putExtra("request_code", 4);
									i.putExtra("program_id", repItem.progId);
									i.putExtra("sector_id", asmntDto.SectorId);
									i.putExtra("assessment_id", asmntDto.Id);
									i.putExtra("key", repItem.progKey);
									i.putExtra("value", "");
									i.putExtra("repeat_dto", copyDto.Name);
									i.putExtra("repeat_aid", copyDto.SourceAssessment);
									i.putExtra("repeat_guid", repItem.reportHeaderGuid);
									((Activity) context).startActivityForResult(i, 4);

								}

							}
						}

					});
					builder.show();
				}
			}
		} 
	}

	public void showDeleteDialog(final int position)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(context.getString(R.string.label_asmnt_delete_title));
		alert.setMessage(context.getString(R.string.label_asmnt_delete_message));

		// delete report item
		alert.setPositiveButton(context.getString(R.string.label_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) { 
				// The non-cancellable progress dialog blocks further input while a background
				// thread does the deletion; anything thrown while setting this up is only printed.
				try {

					final ProgressDialog progressDialog = new ProgressDialog(context);
					progressDialog.setMessage(context.getString(R.string.progress_del_asmnt));
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.show();

					SingletonReportHelper helper = SingletonReportHelper.getInstance();
					// The item is fetched on the UI thread before the thread starts; a null item
					// skips deletion but still dismisses the dialog and calls deleteDone.
					final ReportItem item = helper.getReportItemAtIndex(position); 
					Thread th = new Thread(new Runnable() 
					{
						public void run() 
						{
							//Perform the deletion in a thread.
							if (item != null)
							{								
								// The guid is taken before Delete runs and then used to remove the
								// matching entry from the shared list.
								String guidToDelete = item.getRepHdrGuid();
								item.Delete();
								SingletonReportHelper.getInstance().removeReport(guidToDelete);									
							}

							// post a callback, so the main thread can hide the
							// progress dialog and remove the selected item from the list
							handler.post( new Runnable()
							{
								public void run()
								{
									progressDialog.dismiss();

									deleteDoneListener.deleteDone();
								}
							});
						}
					});

					th.start();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		// delete cancelled
		alert.setNegativeButton(context.getString(R.string.label_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		alert.show();            

	}


	/**
	 * Confirms first, then shows a non-cancellable progress dialog and asks ReportHelper to check
	 * out the report at this position.
	 */
	public void showCheckOutDialog(final int position)
	{
		ReportSummary ro = getReportSummary(position);
		if (ro != null) {
			final ReportSummary o = ro;

			AlertDialog.Builder dlg = new AlertDialog.Builder(context);
			dlg.setMessage(context.getString(R.string.label_checkout_message));
			dlg.setPositiveButton(context.getString(R.string.label_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					final ProgressDialog progressDialog = new ProgressDialog(context);
					progressDialog.setMessage(context.getString(R.string.progress_checkout_asmnt));
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.show();

					// Registered before checkoutReport is called; an empty result means success
					// and reopens the report for editing as checked out, while any other text is
					// appended to the error toast.
					reportHelper.setCheckoutDone(new ReportHelper.OnCheckoutDoneListener()
					{
						public void onCheckoutDone(String result)
						{
							progressDialog.dismiss();

							try {
								if ("".equals(result)) {
									Intent i = new Intent(context, ReportActivity.class);
									i.putExtra("request_code", 2);
									i.putExtra("program_id", o.progId);
									i.putExtra("key", o.progKey);
									i.putExtra("rpt_guid", o.reportHeaderGuid);
									i.putExtra("list_index", position);
									i.putExtra("isCheckedout", true);
									((Activity) context).startActivityForResult(i, 2);

								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							CharSequence text;
							if ((result != null) && (result.isEmpty())) {
								text = context.getString(R.string.progress_asmnt_checkedout);
							} else {
								text = context.getString(R.string.error_checkout_asmnt) + result;
							}

							ToastMaster.showLongToast(context, text);

							// Raised after every checkout callback, failures included.
							checkedOut = true;
						}
					});
					reportHelper.checkoutReport(position, o.reportHeaderGuid, true);
				}
			});

			//cancelled
			dlg.setNegativeButton(context.getString(R.string.label_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			dlg.show();
		}
	}

	public void showUndoCheckOutDialog(final int position)
	{
		ReportSummary ro = getReportSummary(position);
		if (ro != null) {
			final ReportSummary o = ro;

			AlertDialog.Builder dlg = new AlertDialog.Builder(context);
			dlg.setTitle(context.getString(R.string.label_asmnt_undo_title));
			dlg.setMessage(context.getString(R.string.label_asmnt_undo_message));
			dlg.setPositiveButton(context.getString(R.string.label_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					final ProgressDialog progressDialog = new ProgressDialog(context);
					progressDialog.setMessage(context.getString(R.string.progress_checkout_rel_asmnt));
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.show();

					// Same callback pattern as checkout: an empty result means the release
					// succeeded, any other text follows the error label, and the optional external
					// listener then gets the same result.
					reportHelper.setUndoCheckoutDone(new ReportHelper.OnUndoCheckoutDoneListener()
					{
						public void onUndoCheckoutDone(String result)
						{
							progressDialog.dismiss();

							CharSequence text;
							if ("".equals(result)) {
								text = context.getString(R.string.progress_release_asmnt);
							} else {
								text = context.getString(R.string.error_release_asmnt) + result;
							}

							ToastMaster.showShortToast(context, text);

							if (undoCheckoutDoneListener != null)
							{
								undoCheckoutDoneListener.onUndoCheckoutDone(result);
							}
						}
					});

					reportHelper.undoCheckoutReport(position, o.reportHeaderGuid);
				}
			});

			//undo cancelled
			dlg.setNegativeButton(context.getString(R.string.label_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			dlg.show();
		}
	}

	public void showPurgeDialog(final int position)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(context.getString(R.string.label_asmnt_purge_title));
		dlg.setMessage(context.getString(R.string.label_asmnt_purge_message));
		dlg.setPositiveButton(context.getString(R.string.label_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				// Purges sent assessments through ReportHelper and confirms with a long toast.
				reportHelper.purgeSentAssessments();
				ToastMaster.showLongToast(context, context.getString(R.string.label_asmnts_purged));
			}
		});

		//cancelled
		dlg.setNegativeButton(context.getString(R.string.label_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		dlg.show();
	}

	public void showCloneDialog(final int position)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		final EditText input = new EditText(context);
		input.setText("1");
		dlg.setTitle(context.getString(R.string.label_num_copies));
		InputHelper.addFocusListeners(input, handler);
		// Only the ten digits are accepted, so the copies field cannot take signs or separators;
		// it starts at 1.
		input.setKeyListener(new NumberKeyListener()
		{
			@Override
			protected char[] getAcceptedChars()
			{
				char[] digits = new char[]{'1','2','3','4','5','6','7','8','9','0'};
				return digits;
			}

			@Override
			public int getInputType()
			{
				return InputType.TYPE_CLASS_NUMBER;
			}
		});
		// Set the dialog view
		dlg.setView(input);

		dlg.setPositiveButton(context.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				final String numCopies = input.getText().toString();

				final ProgressDialog progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(context.getString(R.string.progress_clone_asmnt));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		});

		//cancelled
		dlg.setNegativeButton(context.getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		dlg.show();
	}

	/**
	 * Sends one report in the background; the summary is looked up on the UI thread in
	 * onPreExecute, and if that position no longer has a report, doInBackground skips the send.
	 */
	private class SendReportTask extends AsyncTask<Void, Void, Void> {
		Context context;
		ViewHolder holder;
		ReportSummary reportSummary = null;
		int position;

		public SendReportTask(Context context, ViewHolder holder, int position) {
			this.context = context;
			this.holder = holder;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			reportSummary = SingletonReportHelper.getInstance().getReport(position);

			// Starts the spinner on the captured row holder at once, before the send begins.
			holder.rotateIcon.setVisibility(View.VISIBLE);
			holder.rotateIcon.startAnimation(rotateAnimation);
			holder.errorIcon.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (reportSummary != null) {
				ReportHelper.sendReport(context, reportSummary, 0);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The success toast appears whenever the task finishes, including when no summary was
			// found.
			ToastMaster.showLongToast(context, context.getString(R.string.label_send_item_ok));
		}

	}

	/**
	 * Sends every report through the shared singleton in the background; the confirmation toast
	 * appears as the task starts, and each progress update rebinds the list.
	 */
	private class SendAllReportsTask extends AsyncTask<Void, Void, Void> {

		public SendAllReportsTask() {}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ToastMaster.showLongToast(context, context.getString(R.string.label_send_post_ok));
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			SingletonReportHelper.getInstance().sendReports(context);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}

	}

	/**
	 * deleteDone runs on the handler's thread after the report has been deleted and removed from
	 * the shared list.
	 */
	public interface onDeleteDoneListener
	{
		void deleteDone();
	}

}
