// Stand-in for the host platform's kd.bos API: the result of an operation: success, and the validation message that stopped it.
package kd.bos.entity.operate.result;

public class OperationResult {

    private boolean success = true;
    private boolean showMessage = true;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
