/*
 * Lists report filter results, one row per ReportFilterItem, showing its id, posting date and a
 * status label with an icon. Tapping a row first asks SingletonReportHelper whether the report
 * already exists; if it does, an error dialog appears, otherwise a choice dialog offers checkout,
 * read-only, or both. Either path sets an OnCheckoutDoneListener on the shared ReportHelper and
 * then calls checkoutReport. An empty result string opens ReportActivity for the report, with
 * request code 2 after a checkout or 3 after a read-only fetch.
 */
package com.vellevan.collectlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellevan.collectlibrary.helpers.ProgramHelper;
import com.vellevan.collectlibrary.helpers.ReportHelper;
import com.vellevan.collectlibrary.helpers.ReportHelper.OnCheckoutDoneListener;
import com.vellevan.collectlibrary.helpers.ReportHelper.ReportFilterItem;
import com.vellevan.collectlibrary.helpers.ReportStatus;
import com.vellevan.collectlibrary.helpers.SingletonReportHelper;
import com.vellevan.collectlibrary.helpers.ToastMaster;

import java.util.List;

public class FilterAdapter extends BaseAdapter {
	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip the findViewById calls.
	 */
	static class ViewHolder {
		ListView listView;
		TextView topText;
		TextView midText;
		TextView bottonText;
		ImageView icon;
	}

	ListView filterListView;

	/**
	 * The list object passed to the constructor; clear and setItems change it in place.
	 */
	List<ReportFilterItem> filterItems;

	Context context;
	public interface RefreshListListener {
		void refreshList();
	}

	RefreshListListener refreshListListener;

	public void setRefreshListener (RefreshListListener refreshListListener) {
		this.refreshListListener = refreshListListener;
	}
	/**
	 * Runs checkouts for both dialogs, each of which sets its done-listener before starting one.
	 */
	ReportHelper reportHelper;

	Handler handler;
	
	public FilterAdapter(Context context,
			List<ReportFilterItem> filterItems, ListView listview, ReportHelper reportHelper, Handler handler) {
		this.filterItems = filterItems;
		this.context = context;
		this.filterListView = listview;
		this.reportHelper=reportHelper;
		this.handler=handler;
	}

	public void clear() {
		filterItems.clear();
	}

	public void setItems(List<ReportFilterItem> filterItems) {
		// Empties and refills the same list object rather than swapping in the argument.
		clear();
		this.filterItems.addAll(filterItems);
	}

	public int getCount() {
		return filterItems.size();
	}

	/**
	 * Rows read filterItems by position directly, so getItem and getItemId carry no data.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder = null;

		// Only a new row is inflated and given a holder; a recycled convertView reuses the holder
		// stored in its tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.filter_row, null);
			holder = new ViewHolder();
			holder.bottonText = (TextView) convertView
					.findViewById(R.id.bottomtext);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.midText = (TextView) convertView.findViewById(R.id.midtext);
			holder.topText = (TextView) convertView.findViewById(R.id.toptext);
			holder.listView = (ListView) parent;

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The list's item-click listener is set again on every getView call. It uses the clicked
		// pos, not this row's position, so any one of these listeners handles every row.
		filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

				boolean isReportExists=false;
				String rhGuid= filterItems.get(pos).getReportHeaderGuid();
				
				// A non-null report for this guid means the report already exists, so only an
				// error dialog with an OK button is shown.
				if(SingletonReportHelper.getReportItem(rhGuid, false)!=null)
				{
					isReportExists=true;
				}
				if(!isReportExists) {
					showOnClickDialog(pos);
				} else {
    				AlertDialog.Builder bld = new AlertDialog.Builder(context);
 					Resources res = CollectApp.getCollectResources();
  					bld.setMessage(res.getString(R.string.error_report_exists_msg));
  					bld.setTitle(res.getString(R.string.error_report_exists_title));
 					bld.setNeutralButton(res.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
  						public void onClick(DialogInterface dialog, int which) {
  							
  						}
  					});
  					bld.show();

				}

			}
		});

		ReportFilterItem item = filterItems.get(position);
		if (item != null) {
			String itemIdLabel=context.getString(R.string.label_item_id);

			int reportHeaderId=item.getReportHeaderId();
	
			holder.topText.setText(itemIdLabel + reportHeaderId);
			
			String postedLabel=context.getString(R.string.label_subitem_posted);
			String datePosted=item.getDatePosted();
			holder.midText.setText(postedLabel + datePosted);

			StringBuilder sbStatus = new StringBuilder();
			sbStatus.append(context.getString(R.string.label_subitem_status));

			long status = item.getStatus();
			// The first status test that holds picks the icon and the label, so a status that
			// passes several tests shows the earliest one. Reviewed and Edited show no icon.
			if (ReportStatus.New(status)) {
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.newrep));
				sbStatus.append(context.getString(R.string.label_new));
			} else if (ReportStatus.Sent(status)) {
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.sent));
				sbStatus.append(context.getString(R.string.label_sent));
			} else if (ReportStatus.CheckedOut(status)) {
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.checkedout));
				sbStatus.append(context.getString(R.string.label_checkedout));
			}
			else if (ReportStatus.Complete(status)) {
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.complete));
				sbStatus.append(context.getString(R.string.label_complete));
			}
			else if (ReportStatus.ReadOnly(status)) {
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.readonly));
				sbStatus.append(context.getString(R.string.label_readonly));
			}
			else if (ReportStatus.Archived(status)) {
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.archived));
				sbStatus.append(context.getString(R.string.label_archived));
			}

			else if (ReportStatus.Reviewed(status)) {
				holder.icon.setImageDrawable(null);
				sbStatus.append(context.getString(R.string.label_reviewed));
			}
			else if (ReportStatus.Edited(status)) {
				holder.icon.setImageDrawable(null);
				sbStatus.append(context.getString(R.string.label_edited));
			}
			else
				holder.icon.setImageDrawable(null);


			holder.bottonText.setText(sbStatus.toString());
			holder.bottonText.setTag(position);
		}
		return convertView;
	}

	public void showOnClickDialog(int clickedViewTag) {
		//show status dialog
		ReportFilterItem reportFilterItem = filterItems.get(clickedViewTag);
		
		boolean isArchived = false;
		
		if(reportFilterItem != null) {
			long status = reportFilterItem.getStatus();
			// A null item counts as not archived, so it gets both options.
			isArchived = ReportStatus.Archived(status);
		}
		
		
		AlertDialog.Builder alertChoice = new AlertDialog.Builder(context);
		final CharSequence[] itemsWithArchive = { context.getString(R.string.label_checkout), 
				context.getString(R.string.label_get_readonly)
				
		};
		
		final CharSequence[] itemsWithOutArchive = { context.getString(R.string.label_get_readonly)
				};
		
		final CharSequence[] items;
		// Archived reports are offered only the read-only fetch, and all others get checkout and
		// read-only. Example: an archived item shows a single entry, so which = 0 means read-only.
		if(isArchived) {
			items=itemsWithOutArchive;
		}
		else {
			items=itemsWithArchive;
		}
		
		final int position=clickedViewTag;
		alertChoice.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The choice is found by comparing label text rather than by index, because index
				// 0 means checkout in one array and read-only in the other.
				String value=items[which].toString();
				
				if (context.getString(R.string.label_checkout).equals(value))
				{
					showCheckOutDialog(position);
				} else if (context.getString(R.string.label_get_readonly).equals(value)) {
					showReadOnlyDialog(position);
				} 
			}
		});

		alertChoice.show();
		
	}
	
	public void showCheckOutDialog(int position) {
		
		
		
		final ReportFilterItem o=filterItems.get(position);
		
			AlertDialog.Builder dlg = new AlertDialog.Builder(context);
			dlg.setMessage(context.getString(R.string.label_checkout_message));
			dlg.setPositiveButton(context.getString(R.string.label_yes), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The progress dialog cannot be cancelled and stays up until onCheckoutDone
					// dismisses it.
					final ProgressDialog progressDialog = new ProgressDialog(context);
					progressDialog.setMessage(context.getString(R.string.progress_checkout_asmnt));
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.show();
					// The listener is set before checkoutReport is called below.
					reportHelper.setCheckoutDone(new OnCheckoutDoneListener() {
						
						@Override
						public void onCheckoutDone(String result) {
							try {
								progressDialog.dismiss();
								// An empty result opens ReportActivity with request code 2, the
								// program id, its program key and the report guid; context must be
								// an Activity for the cast.
								if("".equals(result))
								{
									Intent i = new Intent(context,
												ReportActivity.class);
							
									i.putExtra("request_code", 2);
									i.putExtra("program_id", o.getProgramId());
									i.putExtra("key", ProgramHelper.getProgramKey(o.getProgramId()));
									i.putExtra("rpt_guid", o.getReportHeaderGuid());
									((Activity)context).startActivityForResult(i, 2);
							
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// A non-empty result is shown after the checkout error text. A null
							// result only dismisses the dialog.
							if (result != null && !result.isEmpty())
								ToastMaster.showShortToast(context, context.getString(R.string.error_checkout_asmnt) + result);
							
						}
					});
					// The flag is true here and false in showReadOnlyDialog; it is the only
					// difference between the two calls.
					reportHelper.checkoutReport(o.getReportHeaderGuid(), true);
				}
			});
			
			dlg.setNegativeButton(context.getString(R.string.label_no), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			dlg.show();
		
	}
	
	public void showReadOnlyDialog(int position) {
		
		
		// Unlike checkout, no confirmation is asked: the progress dialog appears and the fetch
		// starts at once.
		final ReportFilterItem o=filterItems.get(position);
		
					final ProgressDialog progressDialog = new ProgressDialog(context);
					progressDialog.setMessage(context.getString(R.string.progress_checkout_ro_asmnt));
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.show();
					reportHelper.setCheckoutDone(new OnCheckoutDoneListener() {
						
						@Override
						public void onCheckoutDone(String result) {
							try {
								progressDialog.dismiss();
								if("".equals(result))
								{
									Intent i = new Intent(context,
												ReportActivity.class);
							
									// Request code 3 marks a read-only open, against 2 for a
									// checkout.
									i.putExtra("request_code", 3);
									i.putExtra("program_id", o.getProgramId());
									i.putExtra("key", ProgramHelper.getProgramKey(o.getProgramId()));
									i.putExtra("rpt_guid", o.getReportHeaderGuid());
									((Activity)context).startActivityForResult(i, 3);
							
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// A toast always appears: a download message for an empty result,
							// otherwise the read-only error text followed by the result.
							String status = "";
							if("".equals(result))
								status = context.getString(R.string.progress_downloaded_asmnt);
							 else
								status = context.getString(R.string.error_readonly_asmnt) + result;
								
							
							ToastMaster.showShortToast(context, status);
							
						}
					});
					reportHelper.checkoutReport(o.getReportHeaderGuid(), false);
		
	}
	

}
