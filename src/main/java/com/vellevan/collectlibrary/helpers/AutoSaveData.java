package com.vellevan.collectlibrary.helpers;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The draft of an open report, kept as JSON in the report's autosave file (FileUtils) so that edits
 * made since the last save survive a crash. Only what was changed is held: null means "not
 * changed", and an empty answer means the answer was deleted.
 */
public class AutoSaveData {

	private String reportHeaderGuid;
	private String subject;
	private String locType;
	private String opArea;
	private Double lat;
	private Double lon;
	private String mgrs;
	private Map<Integer, String> answers = new HashMap<Integer, String>();
	private String imageList;
	/** Images added to the report's gallery since the last save. */
	private List<String> images = new ArrayList<String>();
	/**
	 * Files of image answers given since the last save. They are new files, so cancelling the
	 * edit deletes them. Gallery images are not deleted: an edited gallery image keeps its name
	 * and may still belong to the saved report.
	 */
	private List<String> answerImages = new ArrayList<String>();

	/** For Gson, so that the lists exist when the JSON lacks them. */
	private AutoSaveData() {
	}

	public AutoSaveData(String reportHeaderGuid) {
		this.reportHeaderGuid = reportHeaderGuid;
	}

	/**
	 * Returns the draft saved for the report, or null when there is none or it cannot be read.
	 */
	public static AutoSaveData loadAutoSaveData(String guid) {
		String json = FileUtils.readAutoSaveFile(guid);
		if (json == null || json.isEmpty()) {
			return null;
		}
		try {
			AutoSaveData data = new Gson().fromJson(json, AutoSaveData.class);
			if (data != null) {
				data.reportHeaderGuid = guid;
			}
			return data;
		} catch (JsonParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getLocType() {
		return locType;
	}

	public void setLocType(String locType) {
		this.locType = locType;
	}

	public String getOpArea() {
		return opArea;
	}

	public void setOpArea(String opArea) {
		this.opArea = opArea;
	}

	public Double getLat() {
		return lat;
	}

	public Double getLon() {
		return lon;
	}

	public String getMgrs() {
		return mgrs;
	}

	public void setLocation(double lat, double lon, String mgrs) {
		this.lat = lat;
		this.lon = lon;
		this.mgrs = mgrs;
	}

	public String getAnswerForId(int questionId) {
		return answers.get(questionId);
	}

	public void setAnswerForId(int questionId, String answer, boolean answerIsImage) {
		answers.put(questionId, answer);
		if (answerIsImage && answer != null && !answer.isEmpty()) {
			answerImages.add(answer);
		}
	}

	public String getImageList() {
		return imageList;
	}

	public void setImageList(String separatedList) {
		this.imageList = separatedList;
	}

	public void addImage(String filename) {
		images.add(filename);
	}

	/**
	 * Writes the draft to the report's autosave file now.
	 */
	public void autoSave() {
		FileUtils.saveAutoSaveFile(reportHeaderGuid, new Gson().toJson(this));
	}

	/**
	 * Removes the saved draft, as after the report itself was saved.
	 */
	public void delete() {
		FileUtils.deleteAutoSaveFile(reportHeaderGuid);
	}

	/**
	 * The user threw the edit away: the draft goes, and so do the image answer files it made.
	 */
	public void onAssessmentCancelled() {
		for (String filename : answerImages) {
			new File(filename).delete();
		}
		delete();
	}
}
