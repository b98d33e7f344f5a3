/*
 * Test helper: starts each test on an empty store and session, and opens forms through the
 * stand-in host as a user would.
 */
package kd.fi.fa;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class TestHost {

    private TestHost() {
    }

    /** An empty store, session, app caches and SQL tables, and the given user as the current one. */
    public static DynamicObject reset(String userName) {
        DataStore.get().clear();
        Connection connection = DB.connection();
        try (Statement st = connection.createStatement();
             ResultSet rs = connection.getMetaData().getTables(null, "PUBLIC", "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                st.addBatch("DELETE FROM " + rs.getString("TABLE_NAME"));
            }
            st.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        SessionManager.getCurrent().clear();
        ThreadCache.clear();
        AppCache.clearAll();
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

    /** Opens a phone page with custom parameters (key, value, ...). */
    public static MobileFormView openMobile(String formId, Object... params) {
        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return (MobileFormView) SessionManager.getCurrent().open(p);
    }

    /** Runs SQL on the product's tables. */
    public static void sql(String sql, Object... params) {
        DB.execute(DBRoute.of("fa"), sql, params);
    }

    /** The date of a "yyyy-MM-dd" text. */
    public static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
