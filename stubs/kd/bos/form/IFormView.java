// Stand-in for the platform's class: what a plug-in may ask of its form's view.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getFormId();

    String getEntityId();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    void cacheFormShowParameter();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    Control getRootControl();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T> T getService(Class<T> type);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> config);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showOperationResult(OperationResult result);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void sendFormAction(IFormView view);

    void executeClientCommand(String command, Object... args);

    void openUrl(String url);
}
