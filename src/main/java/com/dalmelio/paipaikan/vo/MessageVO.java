/*
 * Holds one question-and-answer message: asked text and answer, local paths, local and remote
 * message numbers, request and response JSON, status values and times. It is a plain bean; besides
 * the field defaults below, its only behavior is the parameter-to-field mapping in the full
 * constructor.
 */
package com.dalmelio.paipaikan.vo;

public class MessageVO {

    private Integer innerId;

    private String target;

    private String searchWay;

    private String ask;

    private String answer;

    private String localPath, answerSoundFile;
    private String msgNum, localMsgNum;
    private String resJson, updatedFlag;
    /**
     * requestTimes starts at 0; status has no initializer and so also starts at 0.
     */
    private int status, requestTimes = 0;
    /**
     * '-' + "2" is char-plus-String concatenation, so responseStatus starts as the string "-2",
     * not a number; askTime and answerTime start null.
     */
    private String askTime, answerTime, responseStatus = '-' + "2";
    /**
     * actionKey starts as "normal", and the full constructor never overwrites it.
     */
    private String reqJson, actionKey = "normal";

    private String appNum, webSiteNum;

    /**
     * Leaves every field at its declared default: responseStatus "-2", actionKey "normal",
     * requestTimes 0, the rest null or 0.
     */
    public MessageVO() {

    }

    /**
     * Takes fifteen arguments, fourteen of them objects, in an order unlike the field order:
     * target comes last and the json argument is stored as resJson. Swapping two String arguments
     * compiles silently. It leaves appNum, webSiteNum, answerSoundFile, actionKey and requestTimes
     * untouched, so they keep null, null, null, "normal" and 0; set them afterwards if needed.
     */
    public MessageVO(Integer innerId, String searchWay, String ask,
                     String answer, String localPath, String msgNum,
                     String localMsgNum, String json, String updatedFlag, int status,
                     String askTime, String answerTime, String responseStatus, String reqJson,
                     String target) {
        this.innerId = innerId;
        this.target = target;
        this.searchWay = searchWay;
        this.ask = ask;
        this.answer = answer;
        this.localPath = localPath;
        this.msgNum = msgNum;
        this.localMsgNum = localMsgNum;
        this.resJson = json;
        this.updatedFlag = updatedFlag;
        this.status = status;
        this.askTime = askTime;
        this.answerTime = answerTime;
        // Overwrites the "-2" default with whatever is passed, including null.
        this.responseStatus = responseStatus;
        this.reqJson = reqJson;
    }

    public String getActionKey() {
        return actionKey;
    }

    public void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getWebSiteNum() {
        return webSiteNum;
    }

    public void setWebSiteNum(String webSiteNum) {
        this.webSiteNum = webSiteNum;
    }

    public String getResJson() {
        return resJson;
    }

    public void setResJson(String resJson) {
        this.resJson = resJson;
    }

    /**
     * Nothing in this class changes the count except the setter below.
     */
    public int getRequestTimes() {
        return requestTimes;
    }

    public void setRequestTimes(int requestTimes) {
        this.requestTimes = requestTimes;
    }

    public Integer getInnerId() {
        return innerId;
    }

    public void setInnerId(Integer innerId) {
        this.innerId = innerId;
    }

    public String getSearchWay() {
        return searchWay;
    }

    public void setSearchWay(String searchWay) {
        this.searchWay = searchWay;
    }

    public String getAsk() {
        return ask;
    }

    public void setAsk(String ask) {
        this.ask = ask;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getMsgNum() {
        return msgNum;
    }

    public void setMsgNum(String msgNum) {
        this.msgNum = msgNum;
    }

    public String getUpdatedFlag() {
        return updatedFlag;
    }

    public void setUpdatedFlag(String updatedFlag) {
        this.updatedFlag = updatedFlag;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getLocalMsgNum() {
        return localMsgNum;
    }

    public void setLocalMsgNum(String localMsgNum) {
        this.localMsgNum = localMsgNum;
    }

    public String getAskTime() {
        return askTime;
    }

    public void setAskTime(String askTime) {
        this.askTime = askTime;
    }

    public String getAnswerTime() {
        return answerTime;
    }

    public void setAnswerTime(String answerTime) {
        this.answerTime = answerTime;
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getReqJson() {
        return reqJson;
    }

    public void setReqJson(String reqJson) {
        this.reqJson = reqJson;
    }

    public String getAnswerSoundFile() {
        return answerSoundFile;
    }

    public void setAnswerSoundFile(String answerSoundFile) {
        this.answerSoundFile = answerSoundFile;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

}
