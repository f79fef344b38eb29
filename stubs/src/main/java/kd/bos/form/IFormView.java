// Stand-in for the host platform's kd.bos API: an open form as its plug-ins see it.
package kd.bos.form;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    String getPageId();

    <T extends Control> T getControl(String key);

    IFormView getView(String pageId);

    void createControlIndex(List<Control> controls);

    OperationResult invokeOperation(String operateKey);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView(String key);

    void sendFormAction(IFormView view);

    void download(String url);
}
