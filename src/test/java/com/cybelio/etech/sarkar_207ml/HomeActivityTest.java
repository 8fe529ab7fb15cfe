package com.cybelio.etech.sarkar_207ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

public class HomeActivityTest extends AppTestBase {

    @Test
    public void launcherShowsGridMenu() {
        HomeActivity home = startHome();
        String shown = text(home.findViewById(R.id.main_frame));
        assertTrue(shown, shown.contains("Search\nReports\nSurvey\nGraphs\nSettings\nRegistration\nमराठी"));
    }
}
