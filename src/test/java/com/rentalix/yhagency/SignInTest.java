package com.rentalix.yhagency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.rentalix.yhagency.pref.AgentInfoPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {

    @Test
    public void knownAgentRegistersDeviceAndGoesHome() {
        UserAuthStartActivity start = Robolectric.buildActivity(UserAuthStartActivity.class).setup().get();
        ((EditText) start.findViewById(R.id.etAgentId)).setText("agent01");
        start.findViewById(R.id.btnAuth).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        waitFor(start::isFinishing);

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("김현장", AgentInfoPref.getAgentInfo(start).getAgent_name());
        assertEquals(AgentInfoPref.getDeviceId(start), server.devices.get("agent01"));
        assertNotNull(server.devices.get("agent01"));
    }
}
