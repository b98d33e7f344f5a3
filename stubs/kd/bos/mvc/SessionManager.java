// Stand-in for the platform's class: the host's session. It opens forms from their metadata
// (view of the form's kind, model, plug-ins, open sequence) and keeps every open page by its id.
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, FormView> pages = new LinkedHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** Opens a form as the platform does when a user opens it. */
    public FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    public FormView open(FormShowParameter parameter, FormView parent) {
        if (parameter.getFormId() == null && parameter instanceof ListShowParameter) {
            // A list opened for a bill alone shows that bill's own list layout.
            String bill = ((ListShowParameter) parameter).getBillFormId();
            parameter.setFormId(bill + (parameter instanceof MobileListShowParameter ? "_moblist" : "_list"));
        }
        JSONObject config = EntityMetadataCache.getFormConfig(parameter.getFormId());
        String kind = config.getString("type") == null ? "" : config.getString("type");
        FormView view;
        switch (kind) {
            case "mobile form":
            case "mobile bill":
                view = new MobileFormView();
                break;
            case "list":
                view = new ListView();
                break;
            case "mobile list":
                view = new MobileListView();
                break;
            default:
                view = parameter instanceof ListShowParameter ? new ListView() : new FormView();
        }
        String entity = parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null
                ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        pages.put(parameter.getPageId(), view);
        view.init(parameter, config, parent, new BillModel(EntityMetadataCache.getDataEntityType(entity)));
        view.open();
        return view;
    }

    public FormView getView(String pageId) {
        return pages.get(pageId);
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        FormView view = pages.get(pageId);
        return view == null ? null : view.getFormShowParameter();
    }

    /** Closes every page (a test's fresh start). */
    public void clear() {
        pages.clear();
    }
}
