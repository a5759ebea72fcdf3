// Stand-in for AndroidX Core's FileProvider (androidx.core:core, an AAR without its generated R class):
// serves files under the cache directory as content://<authority>/updates/<relative path>, the one root
// declared in res/xml/file_paths (<cache-path name="updates" path="."/>). Read-only: openFile only.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {
  private static final String ROOT_NAME = "updates";

  public static Uri getUriForFile(Context context, String authority, File file) {
    String root = canonical(context.getCacheDir()).getPath();
    String path = canonical(file).getPath();
    if (!path.startsWith(root + File.separator)) {
      throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }
    Uri.Builder uri = new Uri.Builder().scheme("content").authority(authority).appendPath(ROOT_NAME);
    for (String segment : path.substring(root.length() + 1).split(File.separator)) uri.appendPath(segment);
    return uri.build();
  }

  private static File canonical(File file) {
    try {
      return file.getCanonicalFile();
    } catch (IOException e) {
      throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
    }
  }

  @Override
  public boolean onCreate() { return true; }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    String path = uri.getPath();
    String prefix = "/" + ROOT_NAME + "/";
    if (path == null || !path.startsWith(prefix)) throw new FileNotFoundException("Unknown root in " + uri);
    File root = canonical(getContext().getCacheDir());
    File file = canonical(new File(root, path.substring(prefix.length())));
    if (!file.getPath().startsWith(root.getPath() + File.separator)) {
      throw new SecurityException("Resolved path jumped beyond configured root");
    }
    // Opens read-only whatever the mode argument asks, unlike the real FileProvider, which opens
    // in the requested mode.
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Null here, whereas the real provider returns a cursor with the file's display name and size.
    return null;
  }

  @Override
  public String getType(Uri uri) { return null; }

  @Override
  public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("read-only"); }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("read-only");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("read-only");
  }
}
