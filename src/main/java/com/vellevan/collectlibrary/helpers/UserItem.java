/*
 * Holds a user's account id, name, user id, enabled flag and last-update time. The constructor
 * fills defaults that isValidUser rejects, and isNewer compares the last-update times of two
 * items.
 */
package com.vellevan.collectlibrary.helpers;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class UserItem {
	
	public UserItem(){
		setAccountId(-1);
		setUserName("");
		setUserId(-1);
		setUserEnabled(false);
		// Every calendar field is set to its minimum, so any real update time compares as later
		// than a default item's time.
		Calendar c = GregorianCalendar.getInstance();
		c.set(c.getMinimum(Calendar.YEAR),c.getMinimum(Calendar.MONTH), c.getMinimum(Calendar.DATE), 
				c.getMinimum(Calendar.HOUR_OF_DAY), c.getMinimum(Calendar.MINUTE), c.getMinimum(Calendar.SECOND));
		setLastUpdated(c);
	}
	
	public boolean isValidUser()
	{
		// Requires a non-empty name and both ids other than -1, so a freshly constructed item is
		// never valid until all three are set.
		return (!"".equals(getUserName()) && getAccountId()!=-1 && getUserId() !=-1);
	}
	
	public boolean isNewer(UserItem compareItem)
	{
		// True only when strictly later; equal times return false.
		return lastUpdated.after(compareItem.getLastUpdated());
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getUserId() {
		return userId;
	}
	
	public void setUserEnabled(boolean userEnabled) {
		this.userEnabled = userEnabled;
	}

	public boolean isUserEnabled() {
		return userEnabled;
	}
	
	public void setLastUpdated(Calendar lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public Calendar getLastUpdated() {
		return lastUpdated;
	}

	private int accountId;
	private String userName;
	private int userId;
	private boolean userEnabled;
	private Calendar lastUpdated;
}
