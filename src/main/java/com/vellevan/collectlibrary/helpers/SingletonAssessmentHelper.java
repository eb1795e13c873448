/*
 * Keeps one lazily created, process-wide list of cloned assessments as a backup.
 * setbackupAssessmentList fills it, recoverAssessmentList and getbackupAssessmentList return it,
 * and clearbackupAssessmentList empties it.
 */
package com.vellevan.collectlibrary.helpers;

import java.util.concurrent.CopyOnWriteArrayList;

public class SingletonAssessmentHelper {
	private static SingletonAssessmentHelper messageInstance = null;

	private CopyOnWriteArrayList<AssessmentItem> backupasmntList; //stores backup copies of assessments

	public static synchronized SingletonAssessmentHelper getInstance() {
		if (messageInstance == null) {
			messageInstance = new SingletonAssessmentHelper();
		}
		return messageInstance;
	}

	private SingletonAssessmentHelper() {
		backupasmntList = new CopyOnWriteArrayList<AssessmentItem>();
	}

	public CopyOnWriteArrayList<AssessmentItem> getbackupAssessmentList() {
		return backupasmntList;
	}
	
	/**
	 * Appends a clone of each given item without clearing first, so two calls without a clear in
	 * between leave both sets in the backup.
	 */
	public void setbackupAssessmentList(CopyOnWriteArrayList<AssessmentItem> assList) {	
		for (AssessmentItem assessmentItem : assList){
			backupasmntList.add(assessmentItem.clone());
		}
	}	

	/**
	 * Returns the live backup list itself, so a later clear also empties what the caller received.
	 */
	public CopyOnWriteArrayList<AssessmentItem> recoverAssessmentList() {
		return backupasmntList;
	}
	
	public void clearbackupAssessmentList() {
		backupasmntList.clear();
	}

	
}
