// Stand-in for the host platform's kd.bos API: the change state of a data entity.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean pushChanged;

    public boolean isPushChanged() {
        return pushChanged;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }
}
