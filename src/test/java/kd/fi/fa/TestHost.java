/*
 * Test helper: starts each test on an empty store and session, and opens forms through the
 * stand-in host as a user would.
 */
package kd.fi.fa;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class TestHost {

    private TestHost() {
    }

    /** An empty store, session, app caches and SQL tables, and the given user as the current one. */
    public static DynamicObject reset(String userName) {
        DataStore.get().clear();
        try (java.sql.Statement st = DB.connection().createStatement();
             java.sql.ResultSet rs = DB.connection().getMetaData().getTables(null, "PUBLIC", "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                st.addBatch("DELETE FROM " + rs.getString("TABLE_NAME"));
            }
            st.executeBatch();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
        SessionManager.getCurrent().clear();
        kd.bos.cache.ThreadCache.clear();
        kd.bos.entity.cache.AppCache.clearAll();
        DynamicObject user = save("bos_user", "name", userName, "number", userName);
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        return user;
    }

    /** Saves a new record of an entity with the given field/value pairs. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** Opens a saved record's form in edit mode. */
    public static FormView open(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(OperationStatus.EDIT);
        return SessionManager.getCurrent().open(p);
    }

    /** Opens a form for a new record. */
    public static FormView openNew(String formId) {
        FormShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        return SessionManager.getCurrent().open(p);
    }
}
