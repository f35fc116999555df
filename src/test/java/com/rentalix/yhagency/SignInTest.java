/*
 * Robolectric tests of the sign-in screen. A known agent id registers the device and moves to
 * Home, while an already authorised agent is forwarded at once. An empty or unknown id keeps the
 * user on the screen with nothing stored.
 */
package com.rentalix.yhagency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.rentalix.yhagency.pref.AgentInfoPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {

    @Test
    public void knownAgentRegistersDeviceAndGoesHome() {
        UserAuthStartActivity start = Robolectric.buildActivity(UserAuthStartActivity.class).setup().get();
        ((EditText) start.findViewById(R.id.etAgentId)).setText("agent01");
        start.findViewById(R.id.btnAuth).performClick();
        // The server check runs asynchronously; its confirmation dialog appears later, and
        // accepting it finishes the screen.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        waitFor(start::isFinishing);

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("김현장", AgentInfoPref.getAgentInfo(start).getAgent_name());
        // The locally saved device id must match the one the server recorded for agent01; the
        // not-null check matters because two nulls would also be equal.
        assertEquals(AgentInfoPref.getDeviceId(start), server.devices.get("agent01"));
        assertNotNull(server.devices.get("agent01"));
    }

    @Test
    public void authorisedAgentGoesStraightHome() {
        signedIn();
        UserAuthStartActivity start = Robolectric.buildActivity(UserAuthStartActivity.class).setup().get();
        // With the agent already authorised, the screen finishes during setup and starts Home
        // without any input.
        assertTrue(start.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyOrUnknownIdStaysHere() {
        UserAuthStartActivity start = Robolectric.buildActivity(UserAuthStartActivity.class).setup().get();
        EditText id = start.findViewById(R.id.etAgentId);
        start.findViewById(R.id.btnAuth).performClick();
        // The empty-id error is set on the field synchronously, so no `waitFor` is needed here.
        assertEquals("아이디를 입력해 주세요.", id.getError().toString());

        id.setText("nobody");
        start.findViewById(R.id.btnAuth).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // An unknown id gets a failure toast, and no agent info is stored.
        assertEquals("인증에 실패하였습니다. 등록되지 않은 아이디입니다.", ShadowToast.getTextOfLatestToast());
        assertNull(AgentInfoPref.getAgentInfo(start));
        assertFalse(start.isFinishing());
    }
}
