package com.vellevan.collectlibrary.helpers;

/**
 * One assessment (form) of a program, with the names of its program and sector, as listed on the
 * Add screen, in the search picker and in launcher shortcuts.
 */
public class AssessmentItem implements Cloneable {
	private int programId;
	private int sectorId;
	private int assessmentId;
	private String assessmentName;
	private String programName;
	private String sectorName;

	public AssessmentItem(int programId, int sectorId, int assessmentId,
			String assessmentName, String programName, String sectorName) {
		this.programId = programId;
		this.sectorId = sectorId;
		this.assessmentId = assessmentId;
		this.assessmentName = assessmentName;
		this.programName = programName;
		this.sectorName = sectorName;
	}

	public int getProgramId() {
		return programId;
	}

	public int getSectorId() {
		return sectorId;
	}

	public int getAssessmentId() {
		return assessmentId;
	}

	public String getAssessmentName() {
		return assessmentName;
	}

	public String getProgramName() {
		return programName;
	}

	public String getSectorName() {
		return sectorName;
	}

	@Override
	public AssessmentItem clone() {
		try {
			return (AssessmentItem) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen: this class is Cloneable.
			throw new AssertionError(e);
		}
	}
}
