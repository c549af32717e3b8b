/*
 * Drives PermissionHandler under Robolectric. Each test seeds the SDK's preferences file, and
 * sometimes the default preferences or granted permissions, calls one entry point, then inspects
 * started activities, broadcasts and stored values. setUp clears the handler's static fields
 * first, since statics outlive a test in the same JVM and would otherwise carry opt-in or activity
 * state into the next test. nextStarted removes one started intent per call, so a null from a
 * later call proves nothing more was started.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.calldorado.Calldorado;
import com.calldorado.permissions.OptInActivity;
import com.calldorado.permissions.PermissionCheckActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The opt-in and permission flow. The SDK's server values are written into the "calldorado"
 * preferences, as the SDK would.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionHandlerTest {

	private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
	private static final String CONTACTS = Manifest.permission.WRITE_CONTACTS;
	private static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
	/**
	 * A settings action string rather than a manifest permission; the handler lists it last among
	 * the permissions it reports.
	 */
	private static final String OVERLAY = "android.settings.action.MANAGE_OVERLAY_PERMISSION";

	private Activity activity;

	/**
	 * Clears PermissionHandler's process-wide state.
	 */
	public static void reset() throws IllegalAccessException {
		// Only static non-final fields are reset, so constants stay. Booleans become false,
		// Strings the empty string and everything else null, so the handler may hold no other
		// primitive static: setting null on one throws IllegalArgumentException. It is public
		// because MainActivityTest calls it too.
		for (Field field : PermissionHandler.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
				field.setAccessible(true);
				field.set(null, field.getType() == boolean.class ? false : field.getType() == String.class ? "" : null);
			}
		}
	}

	@Before
	public void setUp() throws Exception {
		reset();
		// Built after reset, so no activity recorded by an earlier test can be returned by the
		// handler.
		activity = Robolectric.setupActivity(Activity.class);
	}

	private SharedPreferences sdk() {
		// Mode 0 is Context.MODE_PRIVATE; this is the same file ConfigStore opens.
		return activity.getSharedPreferences("calldorado", 0);
	}

	private String nextStarted() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void initRejectsNullArguments() {
		// A null activity and a null presentation type must each make init return before it writes
		// any preference or records the activity.
		PermissionHandler.initCalldorado(null, true, Calldorado.OptInPresentationType.Dialog, null);
		PermissionHandler.initCalldorado(activity, true, null, null);

		assertTrue(sdk().getAll().isEmpty());
		assertNull(PermissionHandler.getCurrentActivity());
	}

	@Test
	public void initBroadcastsToAnUninitializedSdkWithoutSkipAfterAnOptIn() {
		// optInHasBeenShown is set but sdkIsInitialized is not: init must broadcast the init
		// action to its own package and start no activity, and with false passed it must leave
		// skipChecks unset.
		sdk().edit().putBoolean("optInHasBeenShown", true).commit();

		PermissionHandler.initCalldorado(activity, false, Calldorado.OptInPresentationType.Dialog, null);

		Intent broadcast = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.calldorado.android.intent.INITSDK", broadcast.getAction());
		assertEquals(activity.getPackageName(), broadcast.getPackage());
		assertFalse(sdk().contains("skipChecks"));
		// The presentation type is stored by its enum name.
		assertEquals("Dialog", sdk().getString("optInPresentationType", ""));
		assertNull(nextStarted());
	}

	@Test
	public void runtimeRequestRewritesTheStatusAndAsksForTheRest() {
		// Initialized SDK, runtimeRequest on, phone already granted: init must rewrite the
		// default-preferences status from "200" to "000" and start PermissionCheckActivity.
		sdk().edit().putBoolean("sdkIsInitialized", true).putBoolean("runtimeRequest", true).commit();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		prefs.edit().putString("permissionDeniedDoNotAskAgainStatus", "200").commit();
		shadowOf(activity.getApplication()).grantPermissions(PHONE);

		PermissionHandler.initCalldorado(activity, true, Calldorado.OptInPresentationType.ServerControlled, null);

		assertEquals("000", prefs.getString("permissionDeniedDoNotAskAgainStatus", ""));
		Intent check = shadowOf(activity).getNextStartedActivity();
		assertEquals(PermissionCheckActivity.class.getName(), check.getComponent().getClassName());
		// The ask-again list holds only the defaults still ungranted, without the overlay entry;
		// the full list keeps the four defaults in the order phone, contacts, location, overlay.
		assertEquals(Arrays.asList(CONTACTS, LOCATION), check.getSerializableExtra("askAgainPermissionList"));
		assertEquals(Arrays.asList(PHONE, CONTACTS, LOCATION, OVERLAY), check.getSerializableExtra("calldoradoPermissions"));
		assertEquals(activity.getPackageName(), check.getStringExtra("callerPackageName"));
		// Once the check has started, updateRequestFlag answers false.
		assertFalse(PermissionHandler.updateRequestFlag());
	}

	@Test
	public void callerListIsPaddedAndDeniedEntriesAreNotAskedAgain() {
		sdk().edit().putBoolean("sdkIsInitialized", true).putBoolean("runtimeRequest", true).commit();
		// With "020" stored, contacts is left out of the ask-again list below even though it is
		// not granted.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("permissionDeniedDoNotAskAgainStatus", "020").commit();

		// The caller passes camera and phone; phone duplicates a default and must appear only once
		// in each list.
		PermissionHandler.initCalldorado(activity, true, Calldorado.OptInPresentationType.Dialog,
				new ArrayList<>(Arrays.asList(Manifest.permission.CAMERA, PHONE)));

		Intent check = shadowOf(activity).getNextStartedActivity();
		// Camera comes after the three defaults in both lists and, in the full list, before the
		// overlay entry.
		assertEquals(Arrays.asList(PHONE, LOCATION, Manifest.permission.CAMERA), check.getSerializableExtra("askAgainPermissionList"));
		assertEquals(Arrays.asList(PHONE, CONTACTS, LOCATION, Manifest.permission.CAMERA, OVERLAY), check.getSerializableExtra("calldoradoPermissions"));
	}

	@Test
	public void pendingCheckRestartsTheOptInOnce() {
		// Initialized SDK with false passed: init itself starts nothing, and only the later
		// checkPermissions call starts the opt-in.
		sdk().edit().putBoolean("sdkIsInitialized", true).commit();
		PermissionHandler.initCalldorado(activity, false, Calldorado.OptInPresentationType.Dialog, null);
		assertNull(nextStarted());

		PermissionHandler.checkPermissions(activity);
		assertEquals(OptInActivity.class.getName(), nextStarted());
		// The first handleOptInAndPermissions call after the check starts the opt-in again; the
		// second must start nothing.
		PermissionHandler.handleOptInAndPermissions("test");
		assertEquals(OptInActivity.class.getName(), nextStarted());
		PermissionHandler.handleOptInAndPermissions("test");
		assertNull(nextStarted());
	}

	@Test
	public void optInStartsOncePerProcessWithRuntimeRequestsAndWaitsForTheOdTimeout() {
		// odTimeout a minute ahead of now holds startOptInActivity back; a minute behind, it
		// starts the opt-in.
		sdk().edit().putLong("odTimeout", System.currentTimeMillis() + 60000).commit();
		PermissionHandler.startOptInActivity(activity, true, null);
		assertNull(nextStarted());

		sdk().edit().putLong("odTimeout", System.currentTimeMillis() - 60000).commit();
		PermissionHandler.startOptInActivity(activity, true, null);
		assertEquals(OptInActivity.class.getName(), nextStarted());

		// After one start in this process, a further call starts nothing even with runtimeRequest
		// on, and checkPermissions then starts nothing either.
		sdk().edit().putBoolean("runtimeRequest", true).commit();
		PermissionHandler.startOptInActivity(activity, true, null);
		assertNull(nextStarted());
		PermissionHandler.checkPermissions(activity);
		assertNull(nextStarted());
	}

	@Test
	public void answersFromTheStore() {
		ArrayList<String> permissions = new ArrayList<>(Arrays.asList(Manifest.permission.CAMERA, PHONE));
		sdk().edit().putBoolean("optInHasBeenShown", true).commit();
		// The getters must return the activity, type and list that init stored.
		PermissionHandler.initCalldorado(activity, true, Calldorado.OptInPresentationType.Dialog, permissions);

		assertSame(activity, PermissionHandler.getCurrentActivity());
		assertEquals(Calldorado.OptInPresentationType.Dialog, PermissionHandler.getOptInPresentationType());
		assertEquals(permissions, PermissionHandler.getPermissionList());
		// Tracks shouldRequestPermissions: true until markChecked writes permissionsChecked.
		assertTrue(PermissionHandler.updateRequestFlag());
		ConfigHolder.from(activity).getStore().markChecked();
		assertFalse(PermissionHandler.updateRequestFlag());

		// A stored name that matches no enum constant must fall back to FullScreen rather than
		// throw.
		sdk().edit().putString("optInPresentationType", "Bogus").commit();
		assertEquals(Calldorado.OptInPresentationType.FullScreen, PermissionHandler.getOptInPresentationType());
	}

	@Test
	public void permissionObjectsReadGrantsAndTexts() {
		shadowOf(activity.getApplication()).grantPermissions(CONTACTS);
		// The overlay grant comes from setCanDrawOverlays, not from a runtime grant like contacts.
		ShadowSettings.setCanDrawOverlays(true);
		PermissionObject permissionObject = new PermissionObject();

		assertTrue(PermissionObject.isPermissionGranted(activity, OVERLAY));
		// Granted contacts and overlay drop out; the denied ones keep their input order.
		assertEquals(Arrays.asList(Manifest.permission.CAMERA, PHONE), permissionObject.getDeniedPermissions(activity,
				new ArrayList<>(Arrays.asList(Manifest.permission.CAMERA, CONTACTS, PHONE, OVERLAY))));

		ArrayList<PermissionObject> built = permissionObject.buildPermissionObjects(activity,
				new ArrayList<>(Arrays.asList(CONTACTS, Manifest.permission.CAMERA)));
		// Contacts takes its catalog title and a non-empty granted text; camera, absent from the
		// catalog, falls back to its own name and an empty text.
		assertEquals("Contacts", built.get(0).getTitle());
		assertTrue(built.get(0).isGranted());
		assertFalse(built.get(0).getDescription(true).isEmpty());
		assertEquals(Manifest.permission.CAMERA, built.get(1).getTitle());
		assertEquals("", built.get(1).getDescription(false));
		assertFalse(built.get(1).isGranted());

		ShadowSettings.setCanDrawOverlays(false);
		// With drawing denied, requesting the overlay must not raise a runtime permission request;
		// it opens the overlay settings screen for result exactly once, with request code 7.
		permissionObject.requestPermission(activity, OVERLAY, 7);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
		assertEquals(7, overlay.requestCode);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
