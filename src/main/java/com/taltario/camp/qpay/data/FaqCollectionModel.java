/*
 * One FAQ entry: plant, question type and its name, question and answer text in the TW, CN and EN
 * variants, plus an id, a sort number, and default and enable flags. Every String setter calls
 * isEmpty on its argument and needs non-null input. The String getters likewise need their field
 * set first; getAnswerTW is the only getter that checks for null and returns "" instead.
 */
package com.taltario.camp.qpay.data;

public class FaqCollectionModel {

    private String companyPlant;
    public String getCompanyPlant() {
        return companyPlant.isEmpty() ? "" : companyPlant;
    }

    public void setCompanyPlant(String value) {
        companyPlant = value.isEmpty() ? "" : value;
    }

    private String questionType;
    public String getQuestionType() {
        return questionType.isEmpty() ? "" : questionType;
    }

    public void setQuestionType(String value) {
        questionType = value.isEmpty() ? "" : value;
    }

    private String questionTypeName;
    public String getQuestionTypeName() {
        return questionTypeName.isEmpty() ? "" : questionTypeName;
    }

    public void setQuestionTypeName(String value) {
        questionTypeName = value.isEmpty() ? "" : value;
    }

    private String questionTW;
    public String getQuestionTW() {
        return questionTW.isEmpty() ? "" : questionTW;
    }

    public void setQuestionTW(String value) {
        questionTW = value.isEmpty() ? "" : value;
    }

    private String answerTW;
    /**
     * Returns "" when answerTW is null, so unlike the other String getters here it can be read
     * before setAnswerTW runs.
     */
    public String getAnswerTW() {
        return (answerTW != null && !answerTW.isEmpty()) ? answerTW : "";
    }

    public void setAnswerTW(String value) {
        // Unlike its getter, this setter has no null check and requires a non-null value.
        answerTW = value.isEmpty() ? "" : value;
    }


    private String questionCN;
    public String getQuestionCN() {
        return questionCN.isEmpty() ? "" : questionCN;
    }

    public void setQuestionCN(String value) {
        questionCN = value.isEmpty() ? "" : value;
    }


    private String answerCN;
    public String getAnswerCN() {
        return answerCN.isEmpty() ? "" : answerCN;
    }

    public void setAnswerCN(String value) {
        answerCN = value.isEmpty() ? "" : value;
    }


    private String questionEN;
    public String getQuestionEN() {
        return questionEN.isEmpty() ? "" : questionEN;
    }

    public void setQuestionEN(String value) {
        questionEN = value.isEmpty() ? "" : value;
    }


    private String answerEN;
    public String getAnswerEN() {
        return answerEN.isEmpty() ? "" : answerEN;
    }

    public void setAnswerEN(String value) {
        answerEN = value.isEmpty() ? "" : value;
    }


    private int id;
    public int getId() {
        return id;
    }

    public void setId(int value) {
        id = value;
    }

    /**
     * id and sortNumber are plain ints; no ordering or uniqueness is applied in this class.
     */
    private int sortNumber;
    public int getSortNumber() {
        return sortNumber;
    }

    public void setSortNumber(int value) {
        sortNumber = value;
    }

    /**
     * isDefault and enable are independent flags, both false until they are set.
     */
    private boolean isDefault;
    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean value) {
        isDefault = value;
    }

    private boolean enable;
    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean value) {
        enable = value;
    }

}
