package com.telbevik.lovelyzsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Android host's part for a screen under Robolectric: starts the screen through its
 * launcher entry, joins AudioService to the screen's bindService and delivers the intents the
 * screen started to that service. Every track plays for TRACK_MS.
 */
final class ScreenHarness {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service = Robolectric.buildService(AudioService.class).create().get();
    /** Started intents for services other than AudioService, in order. */
    final List<Intent> otherStarted = new ArrayList<>();
    ActivityController<? extends Activity> controller;
    private int startId;

    static final String[] SCREENS = {"Audio306324", "Audio306329", "Audio306335"};
    static final int[] TRACK_TITLES = {R.array.Audio306324_track_titles,
            R.array.Audio306329_track_titles, R.array.Audio306335_track_titles};

    /** Every data source a MediaPlayer is given plays for this long (ms). */
    static final int TRACK_MS = 1500;

    ScreenHarness() {
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
    }

    /** The launcher entries of the manifest, by activity class name. */
    static List<String> launcherActivities() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0))
            names.add(info.activityInfo.name);
        return names;
    }

    /** Starts the screen named by its simple class name as the launcher would. */
    @SuppressWarnings("unchecked")
    Activity launch(String screen) throws ClassNotFoundException {
        String className = app.getPackageName() + "." + screen;
        if (!launcherActivities().contains(className))
            throw new IllegalArgumentException(screen + " has no launcher entry");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, className);
        controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(className), intent).setup();
        idle();
        return controller.get();
    }

    /** Runs the main looper and hands each started AudioService intent to the service. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component != null && AudioService.class.getName().equals(component.getClassName()))
                service.onStartCommand(intent, 0, ++startId);
            else
                otherStarted.add(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    RecyclerView list() {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The title shown by each row of the list. */
    List<String> rowTitles() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title))
                    .getText().toString());
        return titles;
    }

    String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    boolean visible(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }
}
