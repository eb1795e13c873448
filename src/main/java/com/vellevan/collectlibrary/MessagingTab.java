/*
 * Shows the shared message list held in SingletonMessageHelper.messages, with a navigation drawer
 * beside it, and lets the user write, reply to, delete or purge messages. onCreate makes this
 * activity MessageHelper's send-result listener, builds the drawer, attaches MessageAdapter and
 * registers RefreshReceiver; onDestroy unregisters the receiver. MessageAdapter has no copy of the
 * list and reads the singleton list on every call, so a change appears after notifyDataSetChanged.
 * The receiver, the delete handler and the purge handler each call notifyDataSetChanged. Writing
 * and replying use managed dialogs built in onCreateDialog, and replyTo carries the tapped row's
 * sender into the reply dialog.
 */
package com.vellevan.collectlibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.vellevan.collectlibrary.controls.AmazingListView;
import com.vellevan.collectlibrary.controls.MessageDialog;
import com.vellevan.collectlibrary.helpers.AppHelper;
import com.vellevan.collectlibrary.helpers.LauncherIcon;
import com.vellevan.collectlibrary.helpers.MessageHelper;
import com.vellevan.collectlibrary.helpers.SingletonMessageHelper;
import com.vellevan.collectlibrary.helpers.ToastMaster;
import com.vellevan.collectlibrary.helpers.UserDBHelper;
import com.vellevan.collectlibrary.helpers.UserHelper;
import com.vellevan.rdmscollect.objects.MessageItem;
import com.vellevan.rdmscollect.storage.MessageMobileDTOStorage;

import java.text.SimpleDateFormat;

public class MessagingTab extends ActionBarActivity implements MessageHelper.OnMessageDoneListener {
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private ActionBarDrawerToggle mDrawerToggle;
	private SectionNavigationAdapter adapter;
	/**
	 * These dialog ids are passed to showDialog and removeDialog, and onCreateDialog switches on
	 * them to pick the kind of dialog to build.
	 */
	private static final int REPLY_MSG_DIALOG_ID = 241;
	private static final int NEW_MSG_DIALOG_ID = 242;
	private MessageAdapter m_msgAdapter;
	/**
	 * Holds the sender of the tapped message between the Reply choice and onCreateDialog, which
	 * reads it and resets it to "".
	 */
	private String replyTo;
	/**
	 * Holds the open compose dialog; it is set back to null when a send succeeds or the dialog is
	 * cancelled.
	 */
	private MessageDialog msgDlg;
	/**
	 * Holds the message count seen by the previous getCount call. It starts at -1, which a list
	 * size can never equal, so the first getCount always sets the empty-text visibility.
	 */
	private int lastMsgCount;
	private TextView txtViewEmpty;
	private MessageHelper msgHelper;
	private RefreshReceiver receiver;
	/**
	 * This is the intent extra key for the action bar title; without it the default messaging
	 * label is used.
	 */
	public static final String TITLE = "Title";
	private LayoutInflater inflater;

	/**
	 * A RefreshReceiver broadcast redraws the list only if it carries this extra; the extra's
	 * value is never read.
	 */
	public static final String REFRESH = "Refresh";
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		AppHelper.applySharedTheme(this);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
		// MessageHelper is one shared instance, so setting the listener here sends its send
		// results to this activity's onMessageDone.
		msgHelper = MessageHelper.getInstance();
		msgHelper.setOnMessageDoneListener(this);
		
        setContentView(R.layout.msgtab);
        
        // The title is the TITLE extra when present; a null intent, null extras or a missing key
        // all fall back to label_tab_title_msg.
        Bundle extras = null;
        if(getIntent() != null) {
        	extras = getIntent().getExtras();
        }
        if(extras != null) {
        	if(extras.containsKey(TITLE)) {
        		if(extras.containsKey(TITLE)) {
        			mTitle = mDrawerTitle = extras.getString(TITLE);
        		} else {
        			mTitle = mDrawerTitle = getString(R.string.label_tab_title_msg);
        		}
        	} else {
        		mTitle = mDrawerTitle = getString(R.string.label_tab_title_msg);
        	}
        } else {
        	mTitle = mDrawerTitle = getString(R.string.label_tab_title_msg);
        }

		// This must follow setContentView, because it looks up drawer_layout and left_drawer. It
		// must also follow the title assignment, because the drawer callbacks reuse mTitle and
		// mDrawerTitle.
		buildMenuDrawer();

        lastMsgCount = -1;
		txtViewEmpty = (TextView)findViewById(R.id.textViewNoResults);
		txtViewEmpty.setText(getString(R.string.label_msgs_empty));
		TextView tv = (TextView)findViewById(R.id.title);
		tv.setText(getString(R.string.label_msgs_title));
		ListView lvMessages = (ListView) findViewById(R.id.conf_msg_list);
		// The resource id only satisfies the ArrayAdapter constructor; the overridden getView
		// inflates its own row layouts and never uses it.
		m_msgAdapter = new MessageAdapter(this, R.id.container);

		lvMessages.setAdapter(m_msgAdapter);
		replyTo = "";

		ActionBar ab = getSupportActionBar();
		ab.setTitle(mTitle);

		IntentFilter filter = new IntentFilter(RefreshReceiver.ACTION);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new RefreshReceiver();
		// The receiver stays registered until onDestroy, so list refreshes arrive only while this
		// activity exists.
		registerReceiver(receiver, filter);
		registerForContextMenu(lvMessages);
		
    }

    /**
     * Both dialog kinds remove themselves on success or cancel, so the next showDialog builds a
     * fresh one. A failed send keeps the dialog open and shows a toast with the error text. Any
     * other id returns null.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		MessageDialog dialog = null;

		switch (id) {
		case REPLY_MSG_DIALOG_ID:
			msgDlg = new MessageDialog(MessagingTab.this, msgHelper, new MessageDialog.OnMessageEventListener() {
				@Override
				public void messageEvent(boolean status, String text) {
					if(status) {
						removeDialog(REPLY_MSG_DIALOG_ID);
						msgDlg = null;
					} else {
						ToastMaster.showLongCenteredToast(MessagingTab.this, MessagingTab.this.getString(R.string.error_send_msg) + text);
					}
				}
			}, replyTo);
			msgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(REPLY_MSG_DIALOG_ID);
					msgDlg = null;
				}
			});
			// The pending recipient is used here and then cleared, so a later dialog cannot pick
			// up an old name; the body is also emptied.
			msgDlg.setToReply(replyTo);
			replyTo = "";
			msgDlg.setBody("");
			dialog = msgDlg;
			break;
		case NEW_MSG_DIALOG_ID:
			// A new message passes null as the recipient, where the reply dialog passes replyTo.
			msgDlg = new MessageDialog(MessagingTab.this, msgHelper, new MessageDialog.OnMessageEventListener() {
				@Override
				public void messageEvent(boolean status, String text) {
					if(status) {
						removeDialog(NEW_MSG_DIALOG_ID);
						msgDlg = null;
					} else {
						ToastMaster.showLongCenteredToast(MessagingTab.this, MessagingTab.this.getString(R.string.error_send_msg) + text);
					}
					
				}
			}, null);
			msgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(NEW_MSG_DIALOG_ID);
					msgDlg = null;
				}
			});
			
			dialog = msgDlg;
			break;
		}
		
		return dialog;
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.msg_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the app-icon touch first. Otherwise action_new opens the
        // new-message dialog, and any other item goes to super.
        boolean result = true;
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (!mDrawerToggle.onOptionsItemSelected(item)) {
			// Handle item selection
			if (item.getItemId() == R.id.action_new) {
				showDialog(NEW_MSG_DIALOG_ID);
			} else {
				result = super.onOptionsItemSelected(item);
			}
        } else {
        	result = true;
        }
		return result;
	}
    
	/**
	 * Walks the view tree depth-first, clearing each background drawable's callback and then
	 * removing each group's children. An AdapterView throws UnsupportedOperationException from
	 * removeAllViews; that exception is swallowed so the walk still covers the remaining views.
	 */
	private static void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            try {
            	((ViewGroup) view).removeAllViews();
            }catch(UnsupportedOperationException ex)
            {
            	// Ignore if any exception in clicking of Referesh list that <view> may not be a AdapterView exception
            	// ex. UnsupportedOperationException: addView(View) is not supported in AdapterView
            }
        }
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(receiver != null) {
			unregisterReceiver(receiver);
		}
		// Starts the unbind from the root content view, after the receiver has been unregistered.
		View v = findViewById(android.R.id.content);
		unbindDrawables(v);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// activityResumed here pairs with activityPaused in onPause.
		CollectApp.activityResumed();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The tracker start here pairs with activityStop in onStop.
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	    // Plays the reverse slide when going back, the opposite of the drawer's forward
	    // transition.
	    this.overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);
	}

	@Override
	public void onMessageDone(boolean success) {
		// Called by MessageHelper after a send, with a short toast for success or failure.
		ToastMaster.showShortToast(MessagingTab.this, success ? getString(R.string.label_msg_sent) : getString(R.string.error_msg_send_failed));
    }
	
	/**
	 * This is an inner class so it can reach m_msgAdapter, and it ignores any broadcast that lacks
	 * the REFRESH extra.
	 */
	public class RefreshReceiver extends BroadcastReceiver{
		public static final String ACTION = "com.vellevan.rdmscollect.intent.action.REFRESH_RECEIVER";
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.hasExtra(REFRESH)) {
				m_msgAdapter.notifyDataSetChanged();
			}
		}
		
	}
	
    /**
     * The ArrayAdapter's own backing array stays empty; getCount, getItem and getView all read
     * SingletonMessageHelper.messages by position.
     */
    private class MessageAdapter extends ArrayAdapter<MessageItem> {
        /**
         * Holds the row built by the latest getView call and is overwritten on every call.
         */
        private MessageItem msgItem; 
        
        public MessageAdapter(Context context, int textViewResourceId) {
                super(context, textViewResourceId);               
        }
        
        @Override
        public int getCount() {

            final int msgCount = SingletonMessageHelper.messages.size();

            // getCount also switches the empty text, but only when the count changed since the
            // last call. For example, going from 3 to 0 shows txtViewEmpty and going from 0 to 1
            // hides it; repeated calls with the same count do nothing.
            if(msgCount != lastMsgCount) {

                lastMsgCount = msgCount;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(txtViewEmpty != null) {
                            if(msgCount == 0) {
                                txtViewEmpty.setVisibility(View.VISIBLE);
                            } else {
                                txtViewEmpty.setVisibility(View.GONE);
                            }
                        }
                    }
                });

            }

            return msgCount;
        }
        
        @Override
        public MessageItem getItem(int position) {
            return SingletonMessageHelper.messages.get(position);
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	 View v = null;
        	 
        	 String personStr;
             msgItem = SingletonMessageHelper.messages.get(position);

            // The layout depends on direction. A received message uses msg_custom_2 with its
            // sender; a sent chat message uses msg_custom_1 with the recipients' names; any other
            // sent message uses msg_custom_3 with the current username.
            if (msgItem.getToUser())
            {
            	v = inflater.inflate(R.layout.msg_custom_2, null);
            	personStr = msgItem.getFromUser();
            	// A received message that is neither read nor isReading goes to readMessageNew
            	// with its id as a string. A negative id skips that call.
            	if (!msgItem.isRead() && !msgItem.isReading)
            	{
            		Context ctx = CollectApp.getCollectContext();
            		if (msgItem.getMessageId() >= 0)
            		{
	            		MessageHelper.readMessageNew(ctx, Integer.toString(msgItem.getMessageId()));            			
            		}
            	}
            } else {
            	if (msgItem.isChatMessage())
            	{
            		v = inflater.inflate(R.layout.msg_custom_1, null);
                	personStr = msgItem.gettoUserNames();
            	} else {
            		v = inflater.inflate(R.layout.msg_custom_3, null);
                	personStr = UserHelper.getCurrentUsername();
            	}	
            }
            String strdate = null;
	        SimpleDateFormat sdf = new SimpleDateFormat("MMM d , yyyy, h:mm a");
	        // With a null timestamp, strdate stays null and the time view is given null text.
	        if (msgItem.getTimestamp() != null)
	        {
	        	strdate = sdf.format(msgItem.getTimestamp().getTime());	            	
	        }
            
                // The null checks let a row layout leave out any of the user, time and body views.
                // A null body leaves the body view's text as inflated.
                if (v != null) {
                    // Set user name Textview
                    TextView userView = (TextView) v.findViewById(R.id.tvUser);
                    if(userView!=null)
                    {
                        userView.setText(personStr);
                    }
    
                    // Set Timestamp TextView
                    TextView timeView = (TextView) v.findViewById(R.id.tvTime);
                    if (timeView != null) {
                            timeView.setText(strdate);
                    }
                            
                    // Set Message Body TextView
                    TextView bodyView = (TextView) v.findViewById(R.id.tvBody);
                    if (bodyView != null) {
                            String msgBody;
                            msgBody = msgItem.getMessageBody();
                            if(msgBody != null){
                                    bodyView.setText(msgBody);
                            }
                    }
            }

            // Each getView call replaces the list's item-click listener. The handler uses the
            // position passed at click time, not the one from this getView call.
            ListView lv = (ListView) parent;
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parentView, View itemView, final int position, long itemId) {

					AlertDialog.Builder alertChoice = new AlertDialog.Builder(MessagingTab.this);

					final CharSequence[] alertItems = {getString(R.string.label_delete), getString(R.string.label_msgs_purge)};
					final CharSequence[] msgItems = {getString(R.string.label_reply),getString(R.string.label_delete), getString(R.string.label_msgs_purge)};

					final MessageItem tappedItem = SingletonMessageHelper.messages.get(position);
					// A message that is not a received message and has a to-id of "0" offers only
					// Delete and Purge; every other message also offers Reply.
					boolean isAlertMessage = SingletonMessageHelper.messages.get(position).getToId().equals("0");
					final CharSequence[] items = (!SingletonMessageHelper.messages.get(position).getToUser() && isAlertMessage) ? alertItems : msgItems;

					alertChoice.setItems(items,  new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// The choice is matched by label text rather than index, because
							// Delete and Purge sit at different indexes in the two arrays.
							final String value = items[item].toString();
							if(getString(R.string.label_delete).equals(value)) {
								AlertDialog.Builder alert = new AlertDialog.Builder(MessagingTab.this);
								
								alert.setTitle(getString(R.string.label_msg_delete_title));
								alert.setMessage(getString(R.string.label_msg_delete_message));
								
								alert.setPositiveButton(getString(R.string.label_yes), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// The database delete runs on a worker thread, and the
										// list change and notify run back on the UI thread. If
										// there is no current user database, only the in-memory
										// item is removed.
										new Thread(new Runnable() {
											@Override
											public void run() {
												UserDBHelper db = UserHelper.getCurrentUserDB();
												if(db != null) {
														// Delete the tapped message, not the last one rendered
														MessageMobileDTOStorage.deleteMessageById(db, tappedItem.getDatabaseId());
												}
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														// By identity: messages sent in this session share an empty GUID, which equals compares.
														for (int i = 0; i < SingletonMessageHelper.messages.size(); i++) {
															if (SingletonMessageHelper.messages.get(i) == tappedItem) {
																SingletonMessageHelper.messages.remove(i);
																break;
															}
														}
														m_msgAdapter.notifyDataSetChanged();
													}
												});
											}
										}).start();
									}
								});
								
								alert.setNegativeButton(getString(R.string.label_no), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Canceled.
									}
								});
								
								alert.show();
							} else if(getString(R.string.label_reply).equals(value)) {
								// replyTo is set from the tapped position before showDialog, since
								// onCreateDialog reads it.
								replyTo = SingletonMessageHelper.messages.get(position).getFromUser();
								showDialog(REPLY_MSG_DIALOG_ID);
							} else if(getString(R.string.label_msgs_purge).equals(value)) {
								// Purge deletes every stored message on a worker thread, then
								// empties the shared list and redraws on the UI thread.
								new Thread(new Runnable() {
									@Override
									public void run() {
										UserDBHelper db = UserHelper.getCurrentUserDB();
										if(db != null) {
												MessageMobileDTOStorage.deleteAllMessages(db);
										}
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												SingletonMessageHelper.messages.clear();
												m_msgAdapter.notifyDataSetChanged();
											}
										});
									}
								}).start();
							}
						}
			        });

					alertChoice.show();
				}
            	
            });
            
            return v;

        }

    }
    
	/**
	 * A drawer entry with no intent closes this activity with the back animation. An entry whose
	 * intent has "request_code" starts for result with code 1 and keeps this activity. Any other
	 * entry replaces this activity.
	 */
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        LauncherIcon li = adapter.getItem(position);

	        if(li.intent == null) {
	            finish();
	            overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);
	        } else {
	            if(li.intent.hasExtra("request_code")) {
	                startActivityForResult(li.intent, 1);
	                overridePendingTransition(R.anim.right_slide_out, R.anim.left_slide_in);
	            } else {
	                finish();
	                startActivity(li.intent);
	                overridePendingTransition(R.anim.right_slide_out, R.anim.left_slide_in);
	            }
	        }
			
	    }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		CollectApp.activityPaused();
	}

	
	/**
	 * The toggle sets the action bar title to mDrawerTitle when the drawer is open and to mTitle
	 * when it is closed; onCreate gives both the same value. The drawer entries come from
	 * AppHelper.buildMenu and use a pinned section header.
	 */
	private void buildMenuDrawer() {
		DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
			}

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		AmazingListView mDrawerList = (AmazingListView) findViewById(R.id.left_drawer);
		adapter = new SectionNavigationAdapter(AppHelper.buildMenu(this));
		mDrawerList.setAdapter(adapter);

		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		LayoutInflater inflater = LayoutInflater.from(this);
		mDrawerList.setPinnedHeaderView(inflater.inflate(R.layout.item_nav_header, mDrawerList, false));
		// These two calls turn the home icon into the drawer toggle that onOptionsItemSelected
		// passes to mDrawerToggle.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

}
