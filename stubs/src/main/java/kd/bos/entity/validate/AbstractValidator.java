// Stand-in for the host platform's kd.bos API: the base of an operation validator; an error message stops the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private String operateKey;
    private ExtendedDataEntity[] dataEntities;
    private final List<String> errorMessages = new ArrayList<>();

    /** Gives the validator its operation and data, as the host does before validate(). */
    public void initialize(String operateKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        // The entity argument is dropped in this stub, so a message is not tied to its row, unlike
        // the platform, which files each error under its data entity.
        errorMessages.add(message);
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
