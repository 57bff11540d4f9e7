package com.syveno.app.stubs;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the phone's storage provider: a DocumentsProvider over the files of one folder,
 * named by the system property saf.folder (default target/saf). Document "root" is the folder,
 * "root/NAME" a file in it.
 */
public class FolderProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.syveno.app.stubs.documents", ROOT = "root";

    /** Installs it as the phone does: exported, guarded by MANAGE_DOCUMENTS. */
    public static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
    }

    public static File folder() {
        File dir = new File(System.getProperty("saf.folder", "target/saf"));
        dir.mkdirs();
        return dir;
    }

    private static File file(String id) throws FileNotFoundException {
        File f = id.equals(ROOT) ? folder() : new File(folder(), id.substring(ROOT.length() + 1));
        if (!f.exists()) throw new FileNotFoundException(id);
        return f;
    }

    private static Cursor rows(String[] projection, File... files) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection
            : new String[]{ Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME });
        File dir = folder();
        for (File f : files) {
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, f.equals(dir) ? ROOT : ROOT + "/" + f.getName())
                .add(Document.COLUMN_DISPLAY_NAME, f.getName());
        }
        return c;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // Roots are rows of document columns only. Root columns a caller asks for, such as
        // COLUMN_ROOT_ID or COLUMN_FLAGS, come back null, where a phone's provider fills them.
        return rows(projection, folder());
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        return rows(projection, file(documentId));
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        return rows(projection, file(parentDocumentId).listFiles());
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    /** Like a phone's provider it overwrites nothing: a taken name gets " (n)" before its extension. */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        // mimeType is ignored, so even a directory type makes an empty file here, where a phone's
        // provider makes a folder.
        File dir = file(parentDocumentId), f = new File(dir, displayName);
        int dot = displayName.lastIndexOf('.');
        if (dot <= 0) dot = displayName.length();
        for (int n = 1; f.exists(); n++) {
            f = new File(dir, displayName.substring(0, dot) + " (" + n + ")" + displayName.substring(dot));
        }
        try {
            f.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ROOT + "/" + f.getName();
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!file(documentId).delete()) throw new FileNotFoundException(documentId);
    }
}
