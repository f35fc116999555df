/*
 * Robolectric test that logging out from Home, after sign-in and one kept unsent record, returns
 * to the sign-in screen. It also checks that the stored agent, the auth flag and the record
 * history are cleared.
 */
package com.rentalix.yhagency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.rentalix.yhagency.db.CheckRecordHelper;
import com.rentalix.yhagency.pref.AgentInfoPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends AppTestBase {

    @Test
    public void logoutClearsAgentAndRecordsAndReturnsToSignIn() throws Exception {
        Context ctx = signedIn();
        HistoryTest.keepUnsent(ctx, 101, 1, "");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        home.findViewById(R.id.btnLogout).performClick();
        // Logout goes through a confirmation dialog that must be accepted.
        answerAlert(true);

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(UserAuthStartActivity.class.getName(), next.getComponent().getClassName());
        assertNull(AgentInfoPref.getAgentInfo(ctx));
        assertFalse(AgentInfoPref.getAgentAuth(ctx));
        assertTrue(new CheckRecordHelper(ctx).getHistory().isEmpty());
        // Launched from that intent, the sign-in screen stays open instead of forwarding to Home,
        // because the auth flag is now off.
        UserAuthStartActivity start = Robolectric.buildActivity(UserAuthStartActivity.class, next).setup().get();
        assertFalse(start.isFinishing());
    }
}
