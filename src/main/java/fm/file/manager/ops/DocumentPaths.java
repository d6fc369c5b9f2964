/*
 * Converts a storage-access tree Uri into a filesystem path string. getPathFromUri splits the tree
 * document id at its first colon. The part before the colon names a volume, which getVolumePath
 * resolves to a mount path by scanning the storage manager's volumes. The part after the colon is
 * appended as a relative path. On N and later the public volume list is scanned and only getPath
 * is called reflectively; earlier releases reach the whole list through reflection.
 */
package fm.file.manager.ops;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;

public class DocumentPaths {

    /**
     * Example: tree id "primary:Music/Rock" with the primary volume mounted at
     * "/storage/emulated/0/" trims the trailing slash, adds one separator and gives
     * "/storage/emulated/0/Music/Rock". A null Uri gives null.
     */
    public static String getPathFromUri(Context context, Uri treeUri) {
        if (treeUri == null) {
            return null;
        }
        String volumePath = getVolumePath(context, getVolumeId(treeUri));
        if (volumePath == null) {
            // Reached below Lollipop, when the id has no colon (volume id null matches nothing),
            // when no volume matches, or when a reflective call failed; the caller then gets "/"
            // rather than null.
            return File.separator;
        }
        // Both sides are trimmed of a trailing separator so that joining them inserts exactly one.
        if (volumePath.endsWith(File.separator)) {
            volumePath = volumePath.substring(0, volumePath.length() - 1);
        }
        String relativePath = getTreeRelativePath(treeUri);
        if (relativePath.endsWith(File.separator)) {
            relativePath = relativePath.substring(0, relativePath.length() - 1);
        }

        // A tree at the volume root has id like "primary:", whose relative part is empty, so only
        // the volume path is returned.
        if (relativePath.length() > 0) {
            if (relativePath.startsWith(File.separator)) {
                volumePath += relativePath;
            } else {
                volumePath += File.separator;
                volumePath += relativePath;
            }
        }

        return volumePath;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String getVolumeId(Uri uri) {
        // An id without a colon yields a null volume id.
        String docId = DocumentsContract.getTreeDocumentId(uri);
        int index = docId.indexOf(':');
        return index == -1 ? null : docId.substring(0, index);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String getTreeRelativePath(Uri uri) {
        String docId = DocumentsContract.getTreeDocumentId(uri);
        String[] split = docId.split(":", 2);
        // Everything after the first colon is kept ("v:a:b" gives "a:b"); a missing part becomes a
        // separator.
        return (split.length < 2 || split[1] == null) ? File.separator : split[1];
    }

    @SuppressLint("ObsoleteSdkInt")
    private static String getVolumePath(Context context, String volumeId) {
        String result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Object storageVolumeObj;
                Class<?> storageVolumeClazz = null;
                Method getVolumeList = null;
                Method getUuid = null;
                Method getPath = null;
                Method isPrimary = null;
                StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // getPath is looked up reflectively and invoked on each matching
                    // StorageVolume.
                    Method getPathObj = StorageVolume.class.getMethod("getPath");
                    List<StorageVolume> storageVolumes = mStorageManager.getStorageVolumes();
                    for (StorageVolume storageVolume : storageVolumes) {
                        String uuid = storageVolume.getUuid();
                        boolean primary = storageVolume.isPrimary();
                        // The primary volume has no uuid and is named "primary" in tree ids; the
                        // first match wins.
                        if ((uuid != null && uuid.equals(volumeId)) || (primary && "primary".equals(volumeId))) {
                            result = (String) getPathObj.invoke(storageVolume);
                            break;
                        }
                    }
                } else {
                    // before N the volume list is only reachable through reflection
                    storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
                    getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
                    getUuid = storageVolumeClazz.getMethod("getUuid");
                    getPath = storageVolumeClazz.getMethod("getPath");
                    isPrimary = storageVolumeClazz.getMethod("isPrimary");
                    storageVolumeObj = getVolumeList.invoke(mStorageManager);
                    int length = Array.getLength(storageVolumeObj);
                    for (int i = 0; i < length; i++) {
                        Object storageVolumeElement = Array.get(storageVolumeObj, i);
                        String uuid = (String) getUuid.invoke(storageVolumeElement);
                        // Any failure from these invocations, including unboxing a null Boolean,
                        // lands in the catch below and leaves result null.
                        Boolean primary = (Boolean) isPrimary.invoke(storageVolumeElement);
                        if ((uuid != null && uuid.equals(volumeId)) || (primary && "primary".equals(volumeId))) {
                            result = (String) getPath.invoke(storageVolumeElement);
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }
}
