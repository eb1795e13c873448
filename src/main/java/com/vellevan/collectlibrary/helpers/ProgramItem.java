/*
 * Holds a program's name, description, id and whether it is the current one.
 */
package com.vellevan.collectlibrary.helpers;

public class ProgramItem {
	private String programName;
	private String programDesc;
	public int programId;
	public boolean isCurrent;
	
	public void setProgramDesc(String programDesc) {
		this.programDesc = programDesc;
	}

	public String getProgramDesc() {
		return programDesc;
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}

	public String getProgramName() {
		return programName;
	}

}
