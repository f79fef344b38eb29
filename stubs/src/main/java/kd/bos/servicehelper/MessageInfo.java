// Stand-in for the host platform's kd.bos API: one message for the message center - title, content,
// receivers, the business entity and record it is about, and the parameters of its link.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageInfo {

    private Long id;
    private String title;
    private String content;
    private List<Long> userIds = new ArrayList<>();
    private Long senderId;
    private String appId;
    private String entityNumber;
    private Object bizDataId;
    private String operation;
    private String tplScene;
    private String notifyType;
    private Map<String, Object> linkParams = new LinkedHashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Object getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Object bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /** The message template scene the host renders the message with, or null. */
    public String getTplScene() {
        return tplScene;
    }

    public void setTplScene(String tplScene) {
        this.tplScene = tplScene;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    /** The link's parameters, by name (for example formId and pkId). */
    public Map<String, Object> getLinkParams() {
        return linkParams;
    }

    public void setLinkParams(Map<String, Object> linkParams) {
        this.linkParams = linkParams;
    }

    @Override
    public String toString() {
        return "MessageInfo[" + title + " -> " + userIds + ", " + entityNumber + "/" + bizDataId + ", " + linkParams
                + "]";
    }
}
