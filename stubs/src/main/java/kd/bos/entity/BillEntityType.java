// Stand-in for the host platform's kd.bos API: the type of a bill, with the app it belongs to.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private String appId;

    public BillEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
