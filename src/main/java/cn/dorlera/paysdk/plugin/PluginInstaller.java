/*
 * Hands a downloaded apk to the system installer without using a file URI. install names the apk
 * in a content URI. Its authority is the host package name plus ".paysdk.plugin", and its only
 * path segment is the file name. Provider maps that name back to download/ under the app's
 * external files directory. The two sides agree only through that directory, so install works only
 * for files placed directly in it.
 */
package cn.dorlera.paysdk.plugin;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class PluginInstaller {

    private final static String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * 打开系统安装界面安装apk，apk须在外部文件目录的download/下
     */
    public static void install(Activity activity, File apk) {
        //authority与AndroidManifest.xml中Provider的android:authorities一致
        Uri uri = new Uri.Builder().scheme("content").authority(activity.getPackageName() + ".paysdk.plugin").appendPath(apk.getName()).build();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_TYPE);
        // Grants the started installer read access to this one URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * 向系统安装程序提供下载的插件apk（Android 7起不能把file://交给其他应用）
     */
    public static class Provider extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File apk = new File(getContext().getExternalFilesDir(null), "download/" + uri.getLastPathSegment());
            // A missing file throws FileNotFoundException, which reaches whoever opened the URI.
            return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return APK_TYPE;
        }

        /**
         * Only file reads are served; query and the write methods do nothing and report nothing
         * changed.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
