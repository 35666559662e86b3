package com.lanvetor.csmo;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the downloaded update apk read-only over a content:// URI, so the
 * system installer gets a grantable uri rather than a file:// one.
 */
public final class CsmoApkProvider extends ContentProvider {
    /**
     * Appended to the package name to form the authority, e.g. package a.b gives a.b.csmoupdate;
     * uris are only routed here if the provider is registered under that authority.
     */
    static final String AUTHORITY_SUFFIX = ".csmoupdate";

    // Folder of the last file handed out by uriFor; only existing files
    // directly inside it are served.
    static volatile File folder;

    /**
     * Each call replaces the served folder, so uris handed out earlier for files in a different
     * folder stop resolving.
     */
    static Uri uriFor(Context ctx, File file) {
        folder = file.getParentFile();
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(ctx.getPackageName() + AUTHORITY_SUFFIX)
                .appendPath(file.getName()).build();
    }

    /** Resolve a uri to an existing file directly inside the folder, or throw. */
    File fileFor(Uri uri) throws FileNotFoundException {
        File root = folder;
        String name = uri.getLastPathSegment();
        // Names containing a slash or starting with a dot are refused, so ".." and hidden files
        // never reach the File lookup.
        if (root == null || name == null || name.contains("/")
                || name.startsWith("."))
            throw new FileNotFoundException();
        File file = new File(root, name);
        try {
            // The canonical form resolves symbolic links, so a link inside the folder that points
            // elsewhere gets a different parent and is refused.
            File canon = file.getCanonicalFile();
            if (!canon.getParentFile().equals(root.getCanonicalFile())
                    || !file.isFile())
                throw new FileNotFoundException();
            return file;
        } catch (IOException e) {
            // An I/O error while canonicalising is reported the same way as a missing file.
            throw new FileNotFoundException();
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Any mode containing "w" (w, rw, rwt, wa) is refused; "r" or null opens read-only.
        if (mode != null && mode.contains("w"))
            throw new FileNotFoundException("read only");
        return ParcelFileDescriptor.open(fileFor(uri),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The two openable columns a client reads to learn the file's display name and byte size.
     */
    static final String[] COLUMNS = {
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

    @Override
    public Cursor query(Uri uri, String[] projection, String sel,
            String[] selArgs, String sort) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            // Unknown or refused uris give a null cursor instead of an exception.
            return null;
        }
        // One row: file name and length in bytes.
        MatrixCursor cursor = new MatrixCursor(COLUMNS, 1);
        cursor.addRow(new Object[] { file.getName(), file.length() });
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Same type for every uri, matching the type install sets on its intent.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String sel, String[] selArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String sel,
            String[] selArgs) {
        throw new UnsupportedOperationException();
    }
}
