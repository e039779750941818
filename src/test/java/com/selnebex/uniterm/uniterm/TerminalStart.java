/*
 * Launches the main screen as the launcher would, with device settings stored but no login. It
 * prints the title, tab titles and visible buttons, expects three fixed tabs and three buttons,
 * and expects that no further activity was started. A second test empties the default preferences
 * and expects the first start to open settings flagged as an initial launch.
 */
package com.selnebex.uniterm.uniterm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.tabs.TabLayout;
import com.selnebex.uniterm.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the terminal's main screen as the launcher does and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalStart {
    @Test
    public void showsMainScreen() {
        // A null user skips the login, so only the Bluetooth device settings are stored.
        Terminal.setUp(null, null);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(Terminal.context(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        Terminal.waitFor(() -> true);

        TabLayout tabs = main.findViewById(R.id.tab_layout);
        List<String> tabTitles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) tabTitles.add(String.valueOf(tabs.getTabAt(i).getText()));
        List<String> buttons = new ArrayList<>();
        // Buttons are collected from the sale button's parent down. Sale, Preauth and Return must
        // therefore share that container.
        collectButtons((View) main.findViewById(R.id.button_sale).getParent(), buttons);

        System.out.println("Screen:  " + main.getTitle());
        System.out.println("Tabs:    " + String.join(" | ", tabTitles));
        System.out.println("Buttons: " + String.join(" | ", buttons));

        assertEquals(List.of("Transactions", "Reports", "Diagnostics"), tabTitles);
        assertEquals(List.of("Sale", "Preauth", "Return"), buttons);
        // With device settings present, nothing else is started, settings included.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void firstStartOpensSettings() {
        // This is the default shared-preferences file, named as the package plus "_preferences".
        // Clearing it removes every stored setting.
        Terminal.context().getSharedPreferences(Terminal.context().getPackageName() + "_preferences", 0).edit().clear().commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(true, started.getBooleanExtra("initialLaunch", false));
    }

    private static void collectButtons(View view, List<String> out) {
        // isShown needs the view and all its ancestors visible, so buttons hidden at any level are
        // left out.
        if (view instanceof Button && view.isShown()) out.add(((Button) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectButtons(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
