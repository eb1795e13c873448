/*
 * Receives an answer string and its task index, and returns a boolean.
 */
package com.vellevan.collectlibrary.controls.answerdialogs;

public interface OnAnswerListener {
	boolean onAnswer(String answer, int taskIndex);
}
