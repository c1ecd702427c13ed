package jp.evvetro.android.session;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * SessionDataSource
 */
public interface SessionDataSource {
    /**
     * Function to get all the session information managed internally.
     * @param context application context
     * @return List<SessionEntity> session information class list
     */
    List<SessionManager.SessionEntity> getAllSessions(Context context);

    /**
     * Function to update session information to be managed internally.
     * @param context application context
     * @param willUpdateSessions SessionEntity list
     */
    void updateSessions(Context context, ArrayList<Pair<Boolean, SessionManager.SessionEntity>> willUpdateSessions);
}
