package com.mivorio.dev442089.app510882;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  private static final String FOLDER = "Audio77324";
  private static final String ASSET = "track01.mp3";
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<Intent> results = new ArrayList<>();

  @Before
  public void setUp() {
    IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
    filter.addAction(SetRingtoneService.ACTION_ERROR);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        results.add(intent);
      }
    }, filter);
  }

  /** The intent Audio77324.setAsSound sends. */
  private void setAsSound(AudioItem item, int type) {
    Intent intent = new Intent(context, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev442089.app510882.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev442089.app510882.SetRingtoneService.AUDIO_FOLDER", FOLDER);
    intent.putExtra("com.mivorio.dev442089.app510882.SetRingtoneService.RINGTONE_TYPE", type);
    Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void assetTrackBecomesTheDefaultAlarm() throws Exception {
    setAsSound(new AudioItem("Track", "", ASSET, AudioItem.Source.ASSET), RingtoneManager.TYPE_ALARM);

    Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
    File file;
    try (Cursor row = context.getContentResolver().query(alarm,
        new String[] {MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.IS_ALARM}, null, null, null)) {
      assertTrue(row.moveToFirst());
      file = new File(row.getString(0));
      assertEquals(1, row.getInt(1));
    }
    // Robolectric's media store adds a number to every name, as a device's does to a taken one.
    assertEquals(Environment.DIRECTORY_ALARMS, file.getParentFile().getName());
    assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", FOLDER, ASSET)),
        Files.readAllBytes(file.toPath()));
    assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, results.get(0).getAction());
  }

  @Test
  public void unreadableTrackEndsInError() {
    setAsSound(new AudioItem("Gone", "", "gone.mp3", AudioItem.Source.ASSET), RingtoneManager.TYPE_ALARM);
    assertEquals(SetRingtoneService.ACTION_ERROR, results.get(0).getAction());
    assertNotNull(results.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
  }
}
