package com.vellevan.collectlibrary.helpers;

import android.util.Log;

import com.vellevan.rdmscollect.objects.AssessmentMobileDTO;
import com.vellevan.rdmscollect.storage.AssessmentMobileDTOStorage;
import com.vellevan.rdmscollect.storage.SectorMobileDTOStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The assessments of the current program. The list is loaded from the program's database when it
 * is asked for while empty, so after clearAssessmentList() and a change of program it holds the
 * new program's assessments.
 */
public class AssessmentHelper {

	private final CopyOnWriteArrayList<AssessmentItem> assessmentList = new CopyOnWriteArrayList<AssessmentItem>();

	public AssessmentHelper() {
	}

	/**
	 * Never null; empty when no program is current or it has no assessments.
	 */
	public synchronized CopyOnWriteArrayList<AssessmentItem> getAssessmentList() {
		if (assessmentList.isEmpty()) {
			int progId = ProgramHelper.getCurrentProgram();
			if (progId != -1) {
				assessmentList.addAll(loadAssessments(progId));
			}
		}
		return assessmentList;
	}

	public synchronized void clearAssessmentList() {
		assessmentList.clear();
	}

	/**
	 * Drops the current program's assessments, in memory and in its database (after the user lost
	 * access to the program).
	 */
	public synchronized void purgeAssessments() {
		assessmentList.clear();
		int progId = ProgramHelper.getCurrentProgram();
		if (progId != -1) {
			ProgramDBHelper db = programDB(progId);
			if (db != null) {
				AssessmentMobileDTOStorage.clearDBTable(db);
			}
		}
	}

	/**
	 * Puts back the assessments saved before a refresh that failed.
	 */
	public synchronized void recoverAssessmentList(CopyOnWriteArrayList<AssessmentItem> backup) {
		assessmentList.clear();
		if (backup != null) {
			for (AssessmentItem item : backup) {
				assessmentList.add(item.clone());
			}
		}
	}

	/**
	 * Finds an assessment of the current program by its name, or by the label "name(sector)" the
	 * search screen shows. Returns null when none matches.
	 */
	public AssessmentItem getAssessmentByName(String text) {
		if (text == null)
			return null;
		for (AssessmentItem item : getAssessmentList()) {
			String label = item.getAssessmentName() + "(" + item.getSectorName() + ")";
			if (text.equals(label) || text.equals(item.getAssessmentName())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * The assessment with the given id in the given program's database, or null when it is not
	 * there.
	 */
	public static AssessmentItem getAssessmentById(int programId, int assessmentId) {
		ProgramDBHelper db = programDB(programId);
		if (db == null)
			return null;
		AssessmentMobileDTO dto = AssessmentMobileDTOStorage.getAssessmentById(db, assessmentId);
		if (dto == null)
			return null;
		return new AssessmentItem(programId, dto.SectorId, dto.Id, dto.Name,
				ProgramHelper.getProgramName(programId),
				SectorMobileDTOStorage.getSectorName(db, dto.SectorId));
	}

	/**
	 * The program's assessments in their sort order, with program and sector names.
	 */
	private static List<AssessmentItem> loadAssessments(int programId) {
		List<AssessmentItem> retVal = new ArrayList<AssessmentItem>();
		ProgramDBHelper db = programDB(programId);
		if (db != null) {
			String programName = ProgramHelper.getProgramName(programId);
			Map<Integer, String> sectorNames = new HashMap<Integer, String>();
			for (AssessmentMobileDTO dto : AssessmentMobileDTOStorage.getAssessments(db)) {
				String sectorName = sectorNames.get(dto.SectorId);
				if (sectorName == null) {
					sectorName = SectorMobileDTOStorage.getSectorName(db, dto.SectorId);
					sectorNames.put(dto.SectorId, sectorName);
				}
				retVal.add(new AssessmentItem(programId, dto.SectorId, dto.Id, dto.Name,
						programName, sectorName));
			}
		}
		return retVal;
	}

	/**
	 * The program's database, or null when no user is logged in or it cannot be opened.
	 */
	private static ProgramDBHelper programDB(int programId) {
		if (UserHelper.getCurrentUserDB() == null) {
			Log.v("AssessmentHelper", "no user database");
			return null;
		}
		return UserHelper.getProgramDB(programId);
	}
}
