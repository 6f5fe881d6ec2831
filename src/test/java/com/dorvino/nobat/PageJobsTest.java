/*
 * Checks the page-facing ClinicTools jobs through the bridge: integrity check, sharing, closing,
 * adding a calendar event and opening a map. Success is read from each answer and from the next
 * started activity. assertRejected requires success false with a non-empty error message. Some
 * tests turn on checkActivities(true) to imitate a device where no app handles the intent. sign
 * rewrites the package's signingInfo so the integrity result can be driven, and sha256 gives the
 * lowercase hex digests that integrityIssue compares.
 */
package com.dorvino.nobat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import org.json.JSONObject;
import org.junit.Test;

import java.math.BigInteger;
import java.security.MessageDigest;

public class PageJobsTest extends BridgeTest {
    /**
     * A fixed fake signing certificate; its bytes only need to be stable, so its digest is
     * predictable.
     */
    private static final Signature KEY = new Signature(new byte[] {1, 2, 3});

    /**
     * Replaces the signers recorded for this app's own package, which the integrity check reads.
     */
    private void sign(Signature... signers) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signers);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = info;
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Pads to 64 hex digits, so a digest with leading zero bytes still gives the full 32-byte
        // string.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }

    private static void assertRejected(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        assertFalse(answer.getJSONObject("error").getString("message").isEmpty());
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void checkIntegrityReportsThisBuildsSigner() throws Exception {
        // Before any signer is set, the check can't run and reports "check_unavailable".
        assertEquals("check_unavailable", call("checkIntegrity", "{}").getJSONObject("data").getString("kind"));
        sign(KEY);
        JSONObject data = call("checkIntegrity", "{}").getJSONObject("data");
        assertFalse(data.getBoolean("ok"));
        assertEquals("signature_mismatch", data.getString("kind"));
        // The version is reported even when the check fails.
        assertEquals("2.9", data.getString("version"));
    }

    @Test
    public void integrityIssueNeedsTheOneSignerAndEveryListedAsset() throws Exception {
        sign(KEY);
        String signer = sha256(KEY.toByteArray());
        String[] page = {"index.html"};
        // Hashes the bundled asset at public/index.html, so this pair of page and hash matches.
        String[] hash = {sha256(activity.getAssets().open("public/index.html").readAllBytes())};
        // An empty string means no issue was found.
        assertEquals("", ClinicTools.integrityIssue(activity, signer, page, hash));
        assertEquals("signature_mismatch", ClinicTools.integrityIssue(activity, sha256(new byte[1]), page, hash));
        assertEquals("asset_mismatch", ClinicTools.integrityIssue(activity, signer, page, new String[] {sha256(new byte[1])}));
        // An asset that can't be opened gives "check_unavailable", not "asset_mismatch".
        assertEquals("check_unavailable", ClinicTools.integrityIssue(activity, signer, new String[] {"missing.js"}, hash));
        // With two signers, the check fails even though one of them matches the expected digest.
        sign(KEY, new Signature(new byte[] {4}));
        assertEquals("signature_mismatch", ClinicTools.integrityIssue(activity, signer, page, hash));
    }

    @Test
    public void shareInvitationOpensTheChooserWithTheText() throws Exception {
        assertTrue(call("shareInvitation", "{\"text\":\"به مطب بیایید\"}").getBoolean("success"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("به مطب بیایید", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareInvitationRejectsMissingEmptyAndLongText() throws Exception {
        assertRejected(call("shareInvitation", "{}"));
        assertRejected(call("shareInvitation", "{\"text\":\"\"}"));
        // 2001 characters is over the accepted length.
        assertRejected(call("shareInvitation", "{\"text\":\"" + "a".repeat(2001) + "\"}"));
        // None of the rejected calls started an activity.
        assertNull(started());
    }

    @Test
    public void closeAppMovesTheTaskToTheBack() throws Exception {
        assertTrue(call("closeApp", "{}").getBoolean("success"));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void addCalendarOpensTheInsertScreen() throws Exception {
        // The end is 3,600,000 ms after the start, which is one hour.
        assertTrue(call("addCalendar", "{\"location\":\"تهران\",\"start\":1767225600000,\"end\":1767229200000}").getBoolean("success"));
        Intent insert = started();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(Events.CONTENT_URI, insert.getData());
        assertEquals("نوبت مطب", insert.getStringExtra(Events.TITLE));
        assertEquals("تهران", insert.getStringExtra(Events.EVENT_LOCATION));
        assertEquals(1767225600000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1767229200000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void addCalendarRejectsBadTimesAndNoCalendarApp() throws Exception {
        assertRejected(call("addCalendar", "{\"start\":1767225600000}"));
        // An end equal to the start is rejected, like a missing end.
        assertRejected(call("addCalendar", "{\"start\":1767225600000,\"end\":1767225600000}"));
        assertNull(started());
        // From here on, startActivity throws ActivityNotFoundException when no activity resolves
        // the intent, so the call must report failure.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertRejected(call("addCalendar", "{\"start\":1767225600000,\"end\":1767229200000}"));
    }

    @Test
    public void openMapOpensOnlyAllowedLinks() throws Exception {
        assertTrue(call("openMap", "{\"url\":\"https://maps.app.goo.gl/abc\"}").getBoolean("success"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://maps.app.goo.gl/abc"), view.getData());
        // Plain http is rejected, and the address is not used as a fallback when a bad url is
        // given.
        assertRejected(call("openMap", "{\"url\":\"http://maps.app.goo.gl/abc\",\"address\":\"تهران\"}"));
        // A host outside the allowed set is rejected even though it looks like a map link.
        assertRejected(call("openMap", "{\"url\":\"https://maps.www.google.com/abc\",\"address\":\"تهران\"}"));
        assertNull(started());
    }

    @Test
    public void openMapQueriesTheAddressThenFallsBackToWebSearch() throws Exception {
        // The spaces and "&" check that the address is encoded into the query rather than
        // splitting it.
        String address = "خیابان آزادی 12 & 14";
        assertTrue(call("openMap", "{\"address\":\"" + address + "\"}").getBoolean("success"));
        Uri geo = started().getData();
        assertEquals("geo", geo.getScheme());
        // Wraps the encoded query in a hierarchical URI so getQueryParameter can decode q and
        // compare it with the original address.
        assertEquals(address, Uri.parse("geo://?" + geo.getEncodedQuery()).getQueryParameter("q"));
        shadowOf(activity.getApplication()).checkActivities(true);
        // With activity checking on and nothing handling the geo intent, the call is rejected.
        assertRejected(call("openMap", "{\"address\":\"" + address + "\"}"));
        // Registers a browser that handles https VIEW intents, so the web-search fallback can
        // resolve.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        assertTrue(call("openMap", "{\"address\":\"" + address + "\"}").getBoolean("success"));
        Uri search = started().getData();
        // The fallback is a web search link whose "query" parameter carries the decoded address.
        assertEquals("www.google.com", search.getHost());
        assertEquals(address, search.getQueryParameter("query"));
    }

    @Test
    public void openMapRejectsEmptyAndLongAddress() throws Exception {
        assertRejected(call("openMap", "{\"address\":\"\"}"));
        // 1001 characters is over the accepted address length.
        assertRejected(call("openMap", "{\"address\":\"" + "a".repeat(1001) + "\"}"));
        assertNull(started());
    }
}
