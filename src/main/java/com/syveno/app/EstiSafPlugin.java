/*
 * Exposes Android's Storage Access Framework to the app's web layer: each picker method launches a
 * system picker and finishes in the matching activity callback, while the folder methods act on a
 * tree URI the user granted earlier. File contents cross the bridge as Base64 strings, and the
 * picker results also report the URI authority as "provider". pickFolder takes a persistable
 * read/write grant; hasFolder and writeToFolder check that grant by exact URI string match, and
 * releaseFolder drops it. After each write, writeToFolder can delete older files that share a name
 * prefix, keeping the last ones in name order.
 */
package com.syveno.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * EstiSaf — Storage Access Framework (SAF) untuk SyveNo.
 *
 * USER memilih lokasi penyimpanan sendiri lewat Intent
 * ACTION_CREATE_DOCUMENT / OPEN_DOCUMENT / OPEN_DOCUMENT_TREE.
 */
@CapacitorPlugin(name = "EstiSaf")
public class EstiSafPlugin extends Plugin {

    // Batas baca SAF (OPEN_DOCUMENT): 25 MB.
    private static final long MAX_READ = 25L * 1024 * 1024;

    // ── Buat dokumen baru (user memilih lokasi simpan) ──
    @PluginMethod
    public void createDocument(PluginCall call) {
        String name = call.getString("name", "SyveNo-backup.json");
        String mime = call.getString("mime", "application/json");
        // The payload is checked before the picker opens because onCreateDocument reads it again
        // from this same call; without the check, a missing payload would only surface after the
        // user had picked a location.
        String data = call.getString("data");
        if (data == null) {
            call.reject("data kosong");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mime);
        // The MIME type and title are only suggestions to the picker, because the user or the
        // provider may change the name, so the callback reports the name actually stored.
        intent.putExtra(Intent.EXTRA_TITLE, name);
        // The string names the @ActivityCallback method that receives this call back together with
        // the picker result.
        startActivityForResult(call, intent, "onCreateDocument");
    }

    @ActivityCallback
    private void onCreateDocument(PluginCall call, ActivityResult result) {
        // With no call there is nobody to answer, so the result is dropped.
        if (call == null) return;
        // okUri returns null for a cancelled picker, a non-OK result code, or a missing result
        // Intent, and all three are reported as CANCELLED.
        Uri uri = okUri(result);
        if (uri == null) {
            call.reject("Dibatalkan", "CANCELLED");
            return;
        }
        try {
            // Invalid Base64 throws IllegalArgumentException, which the catch below reports as
            // WRITE_FAILED.
            byte[] bytes = Base64.decode(call.getString("data"), Base64.DEFAULT);
            writeBytes(uri, bytes);
            JSObject ret = new JSObject();
            ret.put("uri", uri.toString());
            // Kembalikan nama berkas yang dipakai sistem.
            ret.put("name", displayName(uri));
            ret.put("provider", uri.getAuthority());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Gagal menulis: " + e.getMessage(), "WRITE_FAILED");
        }
    }

    // ── Buka (pilih) dokumen, kembalikan isinya base64 ──
    @PluginMethod
    public void openDocument(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(call, intent, "onOpenDocument");
    }

    @ActivityCallback
    private void onOpenDocument(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Uri uri = okUri(result);
        if (uri == null) {
            call.reject("Dibatalkan", "CANCELLED");
            return;
        }
        // try-with-resources closes the stream on every path, including the size-limit exception
        // thrown inside the loop.
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            if (in == null) throw new Exception("tidak bisa dibuka");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            long total = 0;
            // The running total is checked before each chunk is buffered, so memory stops growing
            // once MAX_READ is passed. For example, a file of exactly 26,214,400 bytes is
            // accepted, while one byte more is rejected.
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > MAX_READ) throw new Exception("berkas terlalu besar");
                bos.write(buf, 0, n);
            }
            byte[] bytes = bos.toByteArray();
            JSObject ret = new JSObject();
            ret.put("name", displayName(uri));
            // NO_WRAP yields a single-line string with no embedded newlines.
            ret.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
            ret.put("provider", uri.getAuthority());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Gagal membaca: " + e.getMessage(), "READ_FAILED");
        }
    }

    // ── Pilih folder (mode backup otomatis berkala) ──
    @PluginMethod
    public void pickFolder(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // These flags request tree access that can be persisted and that covers documents below
        // the chosen folder. The lasting grant itself is taken in onPickFolder.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        startActivityForResult(call, intent, "onPickFolder");
    }

    @ActivityCallback
    private void onPickFolder(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Uri uri = okUri(result);
        if (uri == null) {
            call.reject("Dibatalkan", "CANCELLED");
            return;
        }
        String name = "";
        // Ambil izin PERMANEN (baca & tulis) ke folder yang dipilih.
        try {
            // The persistable grant keeps access across app restarts and adds the URI to the list
            // that persisted() searches.
            getContext().getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            // Provider menolak izin persisten — laporkan, jangan
            // pura-pura berhasil.
            call.reject("Provider ini tidak mengizinkan akses permanen ke folder", "NO_PERSIST");
            return;
        }
        try {
            // A tree URI is not itself a document URI, so it is converted to the root document's
            // URI before its name is queried. Failures leave the name empty.
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri,
                DocumentsContract.getTreeDocumentId(uri));
            name = displayName(docUri);
        } catch (Exception ignored) { }
        JSObject ret = new JSObject();
        // The tree URI is returned rather than the document URI, because persisted() compares
        // against the URI strings in the grant list.
        ret.put("uri", uri.toString());
        ret.put("name", name);
        ret.put("provider", uri.getAuthority());
        call.resolve(ret);
    }

    // ── Cek izin folder masih berlaku ──
    @PluginMethod
    public void hasFolder(PluginCall call) {
        String uri = call.getString("uri");
        JSObject ret = new JSObject();
        // Because the comparison is by exact string, callers must pass back the URI exactly as
        // pickFolder returned it.
        ret.put("ok", persisted(uri));
        call.resolve(ret);
    }

    // ── Cabut izin & lupakan folder ──
    @PluginMethod
    public void releaseFolder(PluginCall call) {
        try {
            // Any exception, such as one for a URI with no held grant, is swallowed, so this call
            // always resolves.
            Uri u = Uri.parse(call.getString("uri", ""));
            getContext().getContentResolver().releasePersistableUriPermission(u,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) { /* sudah tidak berlaku — abaikan */ }
        call.resolve();
    }

    // ── Tulis berkas baru ke dalam folder terpilih ──
    @PluginMethod
    public void writeToFolder(PluginCall call) {
        String folderUri = call.getString("uri");
        String name = call.getString("name", "SyveNo-backup.json");
        String mime = call.getString("mime", "application/json");
        String data = call.getString("data");
        String prefix = call.getString("prefix", "");
        // A keep value of zero or less, or an empty prefix, turns pruning off.
        int keep = call.getInt("keep", 0);
        if (folderUri == null || data == null) {
            call.reject("parameter kurang");
            return;
        }
        // The grant is checked before any provider call, so a revoked folder fails fast with a
        // code the UI can act on.
        if (!persisted(folderUri)) {
            call.reject("Izin folder sudah dicabut — pilih folder lagi", "NO_PERMISSION");
            return;
        }
        ContentResolver cr = getContext().getContentResolver();
        try {
            Uri tree = Uri.parse(folderUri);
            Uri docsUri = DocumentsContract.buildDocumentUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
            // The provider may adjust the requested name, for example to avoid clashing with an
            // existing file.
            Uri created = DocumentsContract.createDocument(cr, docsUri, mime, name);
            if (created == null) throw new Exception("provider menolak membuat berkas");
            writeBytes(created, Base64.decode(data, Base64.DEFAULT));
            int pruned = 0;
            // Pruning runs after the write, so the new file counts among those kept. For example,
            // keep 3 with four matching files deletes one.
            if (keep > 0 && prefix.length() > 0) {
                pruned = prune(tree, prefix, keep);
            }
            JSObject ret = new JSObject();
            ret.put("uri", created.toString());
            ret.put("pruned", pruned);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Gagal menulis ke folder: " + e.getMessage(), "WRITE_FAILED");
        }
    }

    // ── Helper ──

    private Uri okUri(ActivityResult result) {
        // Callers treat null as "cancelled".
        if (result == null || result.getResultCode() != android.app.Activity.RESULT_OK
            || result.getData() == null) return null;
        return result.getData().getData();
    }

    private boolean persisted(String uri) {
        if (uri == null || uri.isEmpty()) return false;
        for (UriPermission p : getContext().getContentResolver().getPersistedUriPermissions()) {
            // Only a grant that includes write access counts, so a read-only grant is treated as
            // missing.
            if (p.getUri().toString().equals(uri) && p.isWritePermission()) return true;
        }
        return false;
    }

    private void writeBytes(Uri uri, byte[] bytes) throws Exception {
        ContentResolver cr = getContext().getContentResolver();
        OutputStream out;
        try {
            // "wt" truncates, so a shorter payload leaves no old trailing bytes. Some providers
            // reject it, so the fallback "w" is used, whose truncation depends on the provider.
            out = cr.openOutputStream(uri, "wt"); // truncate
        } catch (Exception e) {
            out = cr.openOutputStream(uri, "w");
        }
        if (out == null) throw new Exception("tidak bisa membuka berkas untuk ditulis");
        try {
            out.write(bytes);
            out.flush();
        } finally {
            // Closing in finally releases the stream even when the write fails, and the exception
            // still propagates to the caller.
            out.close();
        }
    }

    private String displayName(Uri uri) {
        try (Cursor c = getContext().getContentResolver().query(uri,
            new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            // Column 0 is DISPLAY_NAME, the only column requested, taken from the first row.
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) { }
        return "";
    }

    // Hapus berkas LAMA dengan prefix sama, sisakan `keep` terbaru.
    private int prune(Uri tree, String prefix, int keep) {
        ContentResolver cr = getContext().getContentResolver();
        // Only direct children of the tree's root document are listed, so subfolders are not
        // searched.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
            DocumentsContract.getTreeDocumentId(tree));
        List<String[]> found = new ArrayList<>(); // [docId, name]
        try (Cursor c = cr.query(childrenUri,
            new String[]{ DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                          DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
            while (c != null && c.moveToNext()) {
                String nm = c.getString(1);
                if (nm != null && nm.startsWith(prefix)) {
                    found.add(new String[]{ c.getString(0), nm });
                }
            }
        } catch (Exception e) {
            // If listing fails, nothing is deleted and the newly written file stays.
            return 0;
        }
        if (found.size() <= keep) return 0;
        // Urut alfabet menurut nama; yang di depan dianggap paling lama.
        Collections.sort(found, (a, b) -> a[1].compareTo(b[1]));
        // Files are ordered by String.compareTo on the name, so "oldest" means lowest in name
        // order. For example, with keep 2 and b-01, b-02, b-03, the loop runs once and deletes
        // b-01.
        int n = 0;
        for (int i = 0; i < found.size() - keep; i++) {
            try {
                Uri del = DocumentsContract.buildDocumentUriUsingTree(tree, found.get(i)[0]);
                // Only successful deletes are counted. A failure is skipped, so one undeletable
                // file does not stop the rest.
                if (DocumentsContract.deleteDocument(cr, del)) n++;
            } catch (Exception ignored) { }
        }
        return n;
    }
}
