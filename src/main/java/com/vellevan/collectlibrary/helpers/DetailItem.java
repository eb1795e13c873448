/*
 * Holds one question's display and answer state: its texts, its type, its ids, its required and
 * visible eval strings, and the linked QMDTO. A static list shared by all items records which ones
 * now have a visibility that differs from the value saved by resetToDefault. setVisible keeps that
 * list up to date, and visibilityChanged reports whether it has any entries. Answers and answer
 * values are stored as single strings separated by semicolons, and parseString turns them into
 * lists.
 */
package com.vellevan.collectlibrary.helpers;

import com.vellevan.rdmscollect.objects.QMDTO;
import com.vellevan.rdmscollect.utils.QuestionType;

import java.util.ArrayList;
import java.util.List;

public class DetailItem {

    /**
     * Does nothing while no QMDTO is attached. Otherwise it makes the question visible and not
     * required on the DTO, restores answerRequired from defaultRequired, and saves the earlier
     * visibility into wasVisible.
     */
    public void resetToDefault()
    {
        if (questionDTO !=null)
        {
            questionDTO.IsVis=true;
            questionDTO.Req = false;
            wasVisible = isVisible;
            // isVisible is assigned directly, skipping setVisible, so the reset itself never adds
            // this item to changeList.
            isVisible = true;
            answerRequired = defaultRequired;
        }
    }

    /**
     * Static and shared by every instance. It holds each item at most once, and it is cleared only
     * by clearChangeList.
     */
    private static final java.util.List<DetailItem> changeList = new ArrayList<DetailItem>(50);

    /**
     * True while at least one item's visibility differs from its saved wasVisible.
     */
    static boolean visibilityChanged()
    {
        return (changeList.size()>0);
    }
    static void clearChangeList()
    {
        changeList.clear();
    }

    private boolean isSubject;
    private boolean isLocType;
    private boolean isOpArea;

    public void markAsSubject()
    {
        isSubject = true;
    }

    public boolean isSubject()
    {
        return isSubject;
    }

    public void markAsLocType()
    {
        isLocType = true;
    }

    public boolean isLocType()
    {
        return isLocType;
    }

    public void markAsOpArea()
    {
        isOpArea = true;
    }

    public boolean isOpArea()
    {
        return isOpArea;
    }

    private int id;
    private String questionText;
    private String helpText;
    private String noteText;
    private String answerText;
    private String defaultValue;
    private String answerValues;
    private QuestionType questionType;
    private boolean defaultRequired;
    private boolean answerRequired;
    private int questionId;
    private int categoryId;
    private String requiredEval;
    private String visibleEval;
    private boolean isVisible;
    private boolean wasVisible;

    private boolean answerDeleted;

    private QMDTO questionDTO;

    //The Collector property of the Question
    private String collectorType;

    public DetailItem()
    {
        answerDeleted = false;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
    }

    /**
     * Splits on ";". A null or empty string gives null, not an empty list. For example, "a;b;c"
     * gives [a, b, c], and "a;b;" gives [a, b], because String.split drops trailing empty parts.
     */
    public ArrayList<CharSequence> parseString(String strVal) {
        ArrayList<CharSequence> retVal = null;

        if (strVal != null) {
            String tempStr = strVal;
            tempStr.replace(" ","");

            if (!"".equals(tempStr))
                retVal = new ArrayList<CharSequence>();
            else
                return retVal;

            // ";" alone splits to zero parts, so the result is an empty list rather than null.
            String [] parts = tempStr.split(";");
            int count = parts.length;
            for (int i=0; i<count; i++)
            {
                CharSequence c = parts[i];
                retVal.add(c);
            }
        }

        return retVal;
    }

    /**
     * Callers must handle null, which comes back when answerText is null or empty.
     */
    public ArrayList<CharSequence> getAnswers() {
        return parseString(answerText);
    }

    public String getAnswerText(boolean decode) {
        return answerText;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setAnswerValues(String answerValues) {
        this.answerValues = answerValues;
    }

    public ArrayList<CharSequence> getAnswerValues() {
        return parseString(answerValues);
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setAnswerRequired(boolean answerRequired) {
        this.answerRequired = answerRequired;
    }

    public boolean isAnswerRequired() {
        return answerRequired;
    }

    public void setQuestionType(QuestionType questionType) {
        this.questionType = questionType;
    }

    public QuestionType getQuestionType() {
        return questionType;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public String getNoteText() {
        return noteText;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setRequiredEval(String reqEval) {
        this.requiredEval = reqEval;
    }

    public String getRequiredEval() {
        return this.requiredEval;
    }

    public void setVisibleEval(String visEval) {
        this.visibleEval = visEval;
    }

    public String getVisibleEval() {
        return this.visibleEval;
    }

    /**
     * Records the new visibility and keeps changeList in step. For example, an item saved as
     * visible goes onto the list after setVisible(false) and comes off after setVisible(true), so
     * visibilityChanged then returns false again if no other item differs.
     */
    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;

        if(this.isVisible == wasVisible)
        {
            changeList.remove(this);
        }
        else
        {
            // The contains check stops duplicates when the same hidden state is set again.
            if (!changeList.contains(this))
                changeList.add(this);
        }

    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setAnswerDeleted(boolean answerDeleted) {
        this.answerDeleted = answerDeleted;
    }

    public boolean isAnswerDeleted() {
        return answerDeleted;
    }

    public void setQuestionDTO(QMDTO questionDTO)
    {
        this.questionDTO = questionDTO;
    }

    public QMDTO getQuestionMobileDTO()
    {
        return this.questionDTO;
    }

    public boolean isDefaultRequired() {
        return defaultRequired;
    }

    public void setDefaultRequired(boolean defaultRequired) {
        this.defaultRequired = defaultRequired;
    }

    public String getCollectorType() {
        return collectorType;
    }

    public void setCollectorType(String collectorType) {
        this.collectorType = collectorType;
    }
}
