/*
 * Drives the EstiSaf plugin end to end. Each test sets the folder, launches MainActivity through
 * Start and posts plugin calls as the WebView would. Any system picker is answered with a pick
 * string that FolderProvider turns into a document in a temporary folder. Replies come back as the
 * JSON the bridge evaluates, and the tests read either data or error from them. A grant taken by
 * pickFolder lasts for the rest of its test, so permission refusals are checked before that call.
 */
package com.syveno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.syveno.app.stubs.FolderProvider;
import com.syveno.app.stubs.Start;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Set;

/** Jobs 2 to 7: EstiSaf called through MainActivity's bridge, the picker answered by the start. */
@RunWith(RobolectricTestRunner.class)
public class EstiSafPluginTest {
    private static final String TREE = "content://" + FolderProvider.AUTHORITY + "/tree/root";
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private MainActivity app;

    @Before
    public void launch() {
        // FolderProvider reads this property on every call, so each test's documents land in its
        // own temporary folder, which the rule deletes after the test.
        System.setProperty("saf.folder", dir.getRoot().getPath());
        app = Start.launch();
    }

    private JSONObject call(String method, String options, String pick) throws Exception {
        return Start.call(app, method, options, pick);
    }

    private static String error(JSONObject reply) throws Exception {
        JSONObject e = reply.getJSONObject("error");
        // optString evaluates its fallback first, so a code wins when present, yet a missing
        // message throws even then. Errors with only a message, such as "data kosong", are
        // compared by that message.
        return e.optString("code", e.getString("message"));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()));
    }

    private boolean hasFolder(String uri) throws Exception {
        return call("hasFolder", new JSONObject().put("uri", uri).toString(), null).getJSONObject("data").getBoolean("ok");
    }

    @Test
    public void createDocumentWritesTheDecodedDataWhereThePickerSaid() throws Exception {
        // The options are lax JSON with single quotes and bare keys, which org.json accepts. Pick
        // "." keeps the title the plugin put in the picker.
        JSONObject data = call("createDocument", "{name: 'a.json', data: 'eyJhIjoxfQ=='}", ".").getJSONObject("data");
        assertEquals("a.json", Start.picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("a.json", data.getString("name"));
        assertEquals("{\"a\":1}", read("a.json"));
        // Missing data is refused before any picker opens, as the null picker on the next line
        // shows.
        assertEquals("data kosong", error(call("createDocument", "{name: 'b.json'}", "b.json")));
        assertNull(Start.picker);
        // A null pick cancels the picker, so the reply is CANCELLED even though data is present.
        assertEquals("CANCELLED", error(call("createDocument", "{data: 'MQ=='}", null)));
        // 'A' is a lone base64 character, which cannot be decoded, and the plugin reports that as
        // WRITE_FAILED.
        assertEquals("WRITE_FAILED", error(call("createDocument", "{data: 'A'}", "c.json")));
    }

    @Test
    public void openDocumentReturnsNameAndBase64UpTo25MB() throws Exception {
        Files.write(new File(dir.getRoot(), "n.txt").toPath(), "hello".getBytes());
        JSONObject data = call("openDocument", "{}", "n.txt").getJSONObject("data");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, Start.picker.getAction());
        assertEquals("n.txt", data.getString("name"));
        assertEquals("aGVsbG8=", data.getString("data"));
        // A sparse file of 25 * 1024 * 1024 + 1 = 26,214,401 bytes is the smallest size past the
        // limit and must be refused with READ_FAILED.
        try (RandomAccessFile big = new RandomAccessFile(new File(dir.getRoot(), "big"), "rw")) {
            big.setLength(25L * 1024 * 1024 + 1);
        }
        assertEquals("READ_FAILED", error(call("openDocument", "{}", "big")));
    }

    @Test
    public void pickFolderTakesAPersistedWriteGrant() throws Exception {
        // For a tree picker Start ignores the pick and answers with the provider's root tree, so
        // any non-null pick grants that folder.
        JSONObject data = call("pickFolder", "{}", ".").getJSONObject("data");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, Start.picker.getAction());
        assertEquals(TREE, data.getString("uri"));
        // The root document is named after the folder it stands for, so the returned name is the
        // temporary folder's name.
        assertEquals(dir.getRoot().getName(), data.getString("name"));
        assertTrue(hasFolder(TREE));
    }

    @Test
    public void hasFolderHoldsOnlyForAWriteGrantOnThatUriUntilReleased() throws Exception {
        call("pickFolder", "{}", ".");
        // Matching is by exact URI string, so a trailing slash or an empty uri is not the granted
        // folder.
        assertFalse(hasFolder(TREE + "/"));
        assertFalse(hasFolder(""));
        assertTrue(call("releaseFolder", new JSONObject().put("uri", TREE).toString(), null).getBoolean("success"));
        assertFalse(hasFolder(TREE));
        // A persisted read-only grant on the same URI does not count, because hasFolder needs
        // write access.
        app.getContentResolver().takePersistableUriPermission(Uri.parse(TREE), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertFalse(hasFolder(TREE));
        // Releasing with no uri still reports success.
        assertTrue(call("releaseFolder", "{}", null).getBoolean("success"));
    }

    @Test
    public void writeToFolderPrunesTheFirstByNameDownToKeep() throws Exception {
        // The options string is left open after prefix, and each call appends its own prefix value
        // and the closing brace.
        String options = "{uri: '" + TREE + "', data: 'MQ==', keep: 2, name: 'bk-3', prefix: ";
        assertEquals("parameter kurang", error(call("writeToFolder", "{data: 'MQ=='}", null)));
        assertEquals("parameter kurang", error(call("writeToFolder", "{uri: '" + TREE + "'}", null)));
        // Before pickFolder there is no grant, so a complete request is refused with
        // NO_PERMISSION.
        assertEquals("NO_PERMISSION", error(call("writeToFolder", options + "'bk-'}", null)));
        call("pickFolder", "{}", ".");
        for (String name : new String[]{ "bk-2", "bk-1", "other" }) new File(dir.getRoot(), name).createNewFile();
        // Once bk-3 is written, three names start with bk- and keep is 2, so one is pruned. The
        // asserts below show it is bk-1, the first by name.
        assertEquals(1, call("writeToFolder", options + "'bk-'}", null).getJSONObject("data").getInt("pruned"));
        assertEquals("1", read("bk-3"));
        assertEquals(Set.of("bk-2", "bk-3", "other"), Set.of(dir.getRoot().list()));
        // An empty prefix prunes nothing here. bk-3 is already taken, so the provider creates
        // "bk-3 (1)" instead, leaving four files.
        assertEquals(0, call("writeToFolder", options + "''}", null).getJSONObject("data").getInt("pruned"));
        assertEquals(4, dir.getRoot().list().length);
    }
}
