/*
 * Robolectric tests for the recorder configuration screen, run with the account "demo", a local
 * backend, an object-storage server in a temporary folder and a simulated USB recorder. The
 * recorder holds a text header, 1234 seeded random ECG bytes and a short trailing block. The tests
 * pull the data and upload it, then read the stored zip back. Others cover a recorder that does
 * not answer, a firmware update that survives one rejected packet, the stored upload-mode choice,
 * recording open and close, and the saved upload path.
 */
package com.jalnolia.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnolia.TestSupport;
import com.jalnolia.config.AccountChecker;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.PacketParser;

import backend.BackendServer;
import backend.ObjectStorageServer;
import device.UsbRecorder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConfiguratorActivityTest {

	/**
	 * The temporary folder is the storage server's root and is discarded after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BackendServer backend;

	private ObjectStorageServer storage;

	private UsbRecorder recorder;

	/**
	 * Filled in setup by Random(7), so each run produces the same bytes to compare against the
	 * upload.
	 */
	private final byte[] ecg = new byte[1234];

	private ConfiguratorActivity activity;

	@Before
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		backend = BackendServer.start();
		storage = ObjectStorageServer.start(folder.getRoot().toPath());
		TestSupport.login("demo");
		new Random(7).nextBytes(ecg);
		// The header's date and time set the upload name: the zip is expected as the account name
		// joined to the recorded date and time down to the minute, with the seconds dropped.
		recorder = UsbRecorder.attach("User Flag:1001\nRecord Date:2026-12-01\nRecord Time:08:30:00\n".getBytes(StandardCharsets.UTF_8),
				ecg, new byte[] { 1, 2, 3, 4, 5 });
		activity = Robolectric.buildActivity(ConfiguratorActivity.class).setup().get();
	}

	@After
	public void stop() {
		backend.stop();
		storage.stop();
	}

	/**
	 * Returns an empty string when no alert dialog exists or it is not showing, so polling waits
	 * can compare without a null check.
	 */
	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? "" : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void theRecordingsDataIsPulledOutPackedUploadedAndRegistered() throws Exception {
		activity.findViewById(R.id.incon_get_local_data_tw).performClick();
		TestSupport.waitUntil(() -> activity.getString(R.string.pull_out_success).equals(latestMessage()));
		// Confirming the pull-out dialog is what starts the upload.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> activity.getString(R.string.upload_success).equals(latestMessage()));

		assertEquals("demo_202612010830.zip", backend.recordings("demo").getString(0));
		// The zip is read straight from the storage folder, in bucket "ecg-data" under key
		// dat/demo/<name>.
		File zip = storage.objectFile("ecg-data", "dat/demo/demo_202612010830.zip").toFile();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			// Returns at the first entry whose name ends in RKeXECG.DAT after its bytes match; if
			// no entry matches, the loop ends and the AssertionError below is thrown.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				if (entry.getName().endsWith("RKeXECG.DAT")) {
					assertArrayEquals(ecg, in.readAllBytes());
					return;
				}
			}
		}
		throw new AssertionError("no RKeXECG.DAT in the upload");
	}

	@Test
	public void aRecorderThatDoesNotAnswerIsReported() throws Exception {
		// A silent recorder must end the pull with the pull-out-failure message.
		recorder.goSilent();
		activity.findViewById(R.id.incon_get_local_data_tw).performClick();
		TestSupport.waitUntil(() -> activity.getString(R.string.pull_out_fail).equals(latestMessage()));
	}

	@Test
	public void aFirmwareUpdateReachesTheRecorderWholeDespiteASpoiltPacket() throws Exception {
		byte[] image = new byte[3000];
		// A seeded 3000-byte image is written as Mi_Rhythm.bin under the packet parser's base
		// directory; mkdirs creates the folder when it is missing.
		new Random(3).nextBytes(image);
		File file = new File(PacketParser.getBaseDir(), "Mi_Rhythm.bin");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), image);
		// The recorder rejects one packet, yet the firmware it ends up with must equal the image
		// byte for byte and be marked installed.
		recorder.rejectPackets(1);
		activity.findViewById(R.id.incon_update_device_tw).performClick();
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_lv);
		// The update dialog's first item starts the transfer.
		items.performItemClick(null, 0, 0);
		TestSupport.waitUntil(() -> activity.getString(R.string.update_success).equals(latestMessage()));
		assertArrayEquals(image, recorder.firmware.toByteArray());
		assertTrue(recorder.firmwareInstalled);
	}

	@Test
	public void aChosenSettingIsKeptAndRecordingOpensAndCloses() throws Exception {
		activity.findViewById(R.id.con_updata_rl).performClick();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing item 1 stores upload mode 1 for "demo"; a newly built screen then labels the
		// setting "upload only on Wi-Fi".
		shadowOf(options).clickOnItem(1);
		assertEquals(1, new AccountChecker(activity, "demo").getUploadMode());
		ConfiguratorActivity again = Robolectric.buildActivity(ConfiguratorActivity.class).setup().get();
		assertEquals(activity.getString(R.string.upload_only_wifi), ((TextView) again.findViewById(R.id.incon_updata_tw)).getText().toString());

		activity.findViewById(R.id.con_open_record_tw).performClick();
		// Opening a recording must set the recorder's flag and show the opened toast; closing must
		// clear it.
		TestSupport.waitUntil(() -> recorder.recording && activity.getString(R.string.record_opened).equals(TestSupport.latestToast()));
		activity.findViewById(R.id.con_close_record_tw).performClick();
		TestSupport.waitUntil(() -> !recorder.recording && activity.getString(R.string.record_closed).equals(TestSupport.latestToast()));
	}

	@Test
	public void theUploadPathIsKept() throws Exception {
		activity.findViewById(R.id.incon_upload_tw).performClick();
		// The path screen is built from the intent the configurator started.
		SetPathActivity path = Robolectric.buildActivity(SetPathActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		((EditText) path.findViewById(R.id.path_value_tv)).setText("upload.example.org");
		((TextView) path.findViewById(R.id.path_port_tv)).setText("9000");
		path.findViewById(R.id.path_save_url_btn).performClick();
		activity.findViewById(R.id.incon_upload_tw).performClick();
		SetPathActivity reopened = Robolectric.buildActivity(SetPathActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// Runs pending main-thread work so the reopened screen has filled its fields from the
		// saved host and port.
		ShadowLooper.idleMainLooper();
		assertEquals("upload.example.org", TestSupport.text(reopened, R.id.path_value_tv));
		assertEquals("9000", TestSupport.text(reopened, R.id.path_port_tv));
	}
}
