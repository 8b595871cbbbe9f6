/*
 * Opens files for writing and deletes files and directories, falling back by API level when plain
 * java.io access fails. On API 21 and later it walks a document tree the user granted; the tree
 * URIs are kept in default preferences under "treeUris". On exactly API 19 it goes through
 * MediaStore's external files table instead. A tree is mapped to a filesystem path by resolving
 * its volume id through StorageManager via reflection and appending the tree's relative root. A
 * file is reached only when its canonical path lies under one of those roots, and every method
 * takes the application context from NrgApplication.
 */
package com.galrovex.nrg.player.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galrovex.nrg.player.NrgApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

public final class DocumentFileUtils {
   /**
    * Uses a plain FileOutputStream only when canWriteFile says the path is writable. Otherwise, on
    * API 21+ it resolves the file in a granted tree, creating missing parent folders; on API 19 it
    * gets a MediaStore URI. Either way it then opens the stream through the content resolver. It
    * returns null when no route applies (for example on API 20 with an unwritable path) or when
    * any step throws. The caller owns a non-null stream and must close it.
    */
   @TargetApi(21)
   public static OutputStream openOutputStream2(File file) {
      OutputStream res = null;

      try {
         if(canWriteFile(file)) {
            res = new FileOutputStream(file);
         } else {
            Uri imageUri;
            if(AndroidVersion.isApiLevelAtLeast(21)) {
               android.support.v4.c.a_2 documentFile = findDocumentFile(file, false, true);
               if(documentFile != null) {
                  imageUri = documentFile.a();
                  res = NrgApplication.getAppContext().getContentResolver().openOutputStream(imageUri);
               }
            } else if(AndroidVersion.isKitKat()) {
               // getMediaUri may add a MediaStore row for this path when none exists yet.
               imageUri = getMediaUri(file.getAbsolutePath());
               if(imageUri != null) {
                  res = NrgApplication.getAppContext().getContentResolver().openOutputStream(imageUri);
               }
            }
         }
      } catch (Exception e) {
         Logger.errorWithThrowable("NRG::Application", "Error when getting file output stream from " + file.getAbsolutePath(), e);
      }

      return res;
   }

   public static boolean deleteFilePath(String filePath) {
      return deleteFile(new File(filePath));
   }

   /**
    * Returns true when java.io deletion succeeds; otherwise a fallback decides. On API 21+ the
    * tree document must be found without creating missing parent folders, and its c() must return
    * true. On API 19 success means the file is gone after its MediaStore row is deleted. On other
    * levels success means the file does not exist at all.
    */
   public static boolean deleteFile(File file) {
      boolean result = true;
      if(!file.delete()) {
         if(AndroidVersion.isApiLevelAtLeast(21)) {
            android.support.v4.c.a_2 documentFile = findDocumentFile(file, false, false);
            if(documentFile == null || !documentFile.c()) {
               result = false;
            }
         } else if(AndroidVersion.isKitKat()) {
            ContentResolver resolver = NrgApplication.getAppContext().getContentResolver();

            try {
               Uri uri = getMediaUri(file.getAbsolutePath());
               if(uri != null) {
                  resolver.delete(uri, null, null);
               }

               // The resolver's delete count is ignored; only whether the file still exists on
               // disk counts.
               if(file.exists()) {
                  result = false;
               }
            } catch (Exception e) {
               Logger.errorWithThrowable("NRG::Application", "Error when deleting file " + file.getAbsolutePath(), e);
               result = false;
            }
         } else if(file.exists()) {
            result = false;
         }
      }

      return result;
   }

   /**
    * A missing directory counts as deleted and returns true. A plain file, or a directory with any
    * entries, returns false without being touched, so only empty directories are removed.
    */
   public static boolean deleteDirectory(File dir) {
      boolean result = true;
      if(dir.exists()) {
         if(!dir.isDirectory()) {
            result = false;
         } else {
            String[] files = dir.list();
            // list() returns null on an I/O error; that case goes on to the delete attempt just
            // like an empty directory.
            if(files != null && files.length > 0) {
               result = false;
            } else if(!dir.delete()) {
               if(AndroidVersion.isApiLevelAtLeast(21)) {
                  // isDirectory true sends a missing final segment to the one-argument a instead
                  // of a("image", name). createDirectories true means missing parent segments do
                  // not make the lookup return null.
                  android.support.v4.c.a_2 documentDir = findDocumentFile(dir, true, true);
                  if(documentDir == null || !documentDir.c()) {
                     result = false;
                  }
               } else {
                  ContentResolver resolver;
                  if(AndroidVersion.isKitKat()) {
                     // A row for the directory path is inserted into the images table, then any
                     // files-table row whose _data equals that path is deleted. The result rests
                     // only on the exists check below.
                     resolver = NrgApplication.getAppContext().getContentResolver();
                     ContentValues values = new ContentValues();
                     values.put("_data", dir.getAbsolutePath());
                     resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                     resolver.delete(MediaStore.Files.getContentUri("external"), "_data=?", new String[]{dir.getAbsolutePath()});
                  }

                  if(dir.exists()) {
                     result = false;
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * Probes writability by opening in append mode, which leaves existing content intact. If the
    * file did not exist before, the probe created it, so it is deleted again. Returns false when
    * the stream cannot be opened, otherwise the value of File.canWrite().
    */
   private static boolean canWriteFile(File file) {
      boolean exists = file.exists();

      try {
         FileOutputStream stream = new FileOutputStream(file, true);

         try {
            stream.close();
         } catch (IOException ignored) {
         }
      } catch (FileNotFoundException notFound) {
         return false;
      }

      boolean canWrite = file.canWrite();
      if(!exists) {
         file.delete();
      }

      return canWrite;
   }

   /**
    * Resolves the file inside one of the granted document trees,
    * creating missing parts of the path when allowed.
    */
   @TargetApi(21)
   private static android.support.v4.c.a_2 findDocumentFile(File file, boolean isDirectory, boolean createDirectories) {
      android.support.v4.c.a_2 found = null;
      Uri[] treeUris = getTreeUris();
      if(treeUris.length == 0) {
         return null;
      } else {
         String fileCanonicalPath;
         try {
            fileCanonicalPath = file.getCanonicalPath();
         } catch (IOException e) {
            return null;
         }

         String uriCanonicalPath = null;
         Uri uri = null;

         // Stops at the first tree whose mapped root equals the file's canonical path or is a
         // parent of it; after the loop, uri still holds that tree. Example: tree id
         // "primary:Music" with the primary volume at /mnt/vol maps to /mnt/vol/Music. That
         // matches /mnt/vol/Music/a/b.mp3 but not /mnt/vol/Music2/x, because a separator must
         // follow the root.
         for(int i = 0; uriCanonicalPath == null && i < treeUris.length; ++i) {
            uri = treeUris[i];
            if(uri == null) {
               uriCanonicalPath = null;
            } else {
               // The document id is split on ':'. The first part is looked up as a volume id and
               // the second, when present, is the folder under that volume.
               String[] id = DocumentsContract.getTreeDocumentId(uri).split(":");
               String volumePath = getVolumePath(id.length > 0?id[0]:null);
               if(volumePath != null) {
                  if(volumePath.endsWith(File.separator)) {
                     volumePath = volumePath.substring(0, volumePath.length() - 1);
                  }

                  String[] id1 = DocumentsContract.getTreeDocumentId(uri).split(":");
                  String rootPath;
                  if(id1.length >= 2 && id1[1] != null) {
                     rootPath = id1[1];
                  } else {
                     // With nothing after the colon the root is the volume itself: "/" is trimmed
                     // to an empty string below and nothing is appended.
                     rootPath = File.separator;
                  }

                  if(rootPath.endsWith(File.separator)) {
                     rootPath = rootPath.substring(0, rootPath.length() - 1);
                  }

                  if(rootPath.length() > 0) {
                     if(rootPath.startsWith(File.separator)) {
                        volumePath = volumePath + rootPath;
                     } else {
                        volumePath = volumePath + File.separator + rootPath;
                     }
                  }
               }

               uriCanonicalPath = volumePath;
            }

            // A tree whose volume cannot be resolved, or whose root does not contain the file,
            // clears uriCanonicalPath so the loop tries the next tree.
            if(uriCanonicalPath == null || !(fileCanonicalPath.equals(uriCanonicalPath) || fileCanonicalPath.startsWith(uriCanonicalPath + File.separator))) {
               uriCanonicalPath = null;
            }
         }

         if(uriCanonicalPath != null) {
            android.support.v4.c.a_2 document = android.support.v4.c.a_2.a(NrgApplication.getAppContext(), uri);

            // When the file is the tree root itself, the tree's own document is returned.
            // Otherwise the path below the root, e.g. "a/b.mp3", is split on "/" into segments
            // that are walked in order.
            if(fileCanonicalPath.length() > uriCanonicalPath.length()) {
               String remainingPath = fileCanonicalPath.substring(uriCanonicalPath.length() + 1);
               String[] parts = remainingPath.split("\\/");

               for(int i = 0; i < parts.length; ++i) {
                  android.support.v4.c.a_2 nextDocument = document.b(parts[i]);

                  if(nextDocument == null) {
                     // A missing intermediate segment returns null unless createDirectories is
                     // set. A missing last segment is always passed to a, with "image" as the
                     // first argument when isDirectory is false.
                     if(i < parts.length - 1) {
                        if(!createDirectories) {
                           return null;
                        }

                        nextDocument = document.a(parts[i]);
                     } else if(isDirectory) {
                        nextDocument = document.a(parts[i]);
                     } else {
                        nextDocument = document.a("image", parts[i]);
                     }
                  }

                  document = nextDocument;
               }
            }

            found = document;
         }

         return found;
      }
   }

   // Tree URIs are stored in preferences joined by "--||--"
   @TargetApi(21)
   private static Uri[] getTreeUris() {
      // A missing or empty preference yields an empty array, which makes findDocumentFile return
      // null at once. Example: "uriA--||--uriB" becomes two parsed URIs in stored order.
      String uriStrings = PreferenceManager.getDefaultSharedPreferences(NrgApplication.getAppContext()).getString("treeUris", null);
      Uri[] treeUris;
      if(TextUtils.isEmpty(uriStrings)) {
         treeUris = new Uri[0];
      } else {
         // Pattern.quote is needed because split takes a regex, and | would otherwise act as
         // alternation.
         String[] uris = uriStrings.split(Pattern.quote("--||--"));
         treeUris = new Uri[uris.length];

         for(int i = 0; i < uris.length; ++i) {
            String uri = uris[i];
            if(!TextUtils.isEmpty(uriStrings)) {
               treeUris[i] = Uri.parse(uri);
            }
         }
      }

      return treeUris;
   }

   /**
    * Stores the URI only when no equal one is saved yet, writing it first and the old ones after
    * it, so the newest grant is tried first. Example: stored "A--||--B" plus C becomes
    * "C--||--A--||--B".
    */
   @TargetApi(21)
   public static void addTreeUri(Uri newTreeUri) {
      Uri[] treeUris = getTreeUris();
      boolean found = false;

      for(Uri treeUri : treeUris) {
         if(treeUri.equals(newTreeUri)) {
            found = true;
            break;
         }
      }

      if(!found) {
         StringBuilder value = new StringBuilder(newTreeUri.toString());

         for(Uri treeUri : treeUris) {
            value.append("--||--" + treeUri.toString());
         }

         PreferenceManager.getDefaultSharedPreferences(NrgApplication.getAppContext()).edit().putString("treeUris", value.toString()).apply();
      }

   }

   /**
    * Calls StorageManager.getVolumeList and StorageVolume's getUuid, getPath and isPrimary through
    * reflection. The id "primary" matches the primary volume, and any other id must equal a
    * volume's UUID. A null id, no match, API below 21 or any reflection failure yields null.
    */
   @TargetApi(21)
   private static String getVolumePath(String volumeUUID) {
      if(Build.VERSION.SDK_INT < 21) {
         return null;
      } else {
         try {
            StorageManager storageManager = (StorageManager)NrgApplication.getAppContext().getSystemService("storage");
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            Method getUuid = storageVolumeClazz.getMethod("getUuid");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
            Object result = getVolumeList.invoke(storageManager);
            int length = Array.getLength(result);

            for(int i = 0; i < length; ++i) {
               Object storageVolumeElement = Array.get(result, i);
               String uuid = (String)getUuid.invoke(storageVolumeElement);
               Boolean primary = (Boolean)isPrimary.invoke(storageVolumeElement);
               if(primary.booleanValue() && "primary".equals(volumeUUID)) {
                  return (String)getPath.invoke(storageVolumeElement);
               }

               if(uuid != null && uuid.equals(volumeUUID)) {
                  return (String)getPath.invoke(storageVolumeElement);
               }
            }

            return null;
         } catch (Exception e) {
            return null;
         }
      }
   }

   /**
    * Finds the external files row whose _data equals the path, newest date_added first, and
    * returns the files URI with its id appended (id 42 adds "/42"). With no match, it inserts a
    * row for the path and returns the insert's URI. A null cursor gives null.
    */
   @TargetApi(19)
   private static Uri getMediaUri(String path) {
      ContentResolver resolver = NrgApplication.getAppContext().getContentResolver();
      Uri filesUri = MediaStore.Files.getContentUri("external");
      String selection = "_data = ?";
      String[] selectionArgs = new String[]{path};
      String sortOrder = "date_added desc";
      Cursor imageCursor = resolver.query(filesUri, new String[]{"_id"}, selection, selectionArgs, sortOrder);
      if(imageCursor == null) {
         return null;
      } else {
         // On an empty cursor moveToFirst fails and isAfterLast is true, which is how a missing
         // row is detected.
         imageCursor.moveToFirst();
         if(imageCursor.isAfterLast()) {
            imageCursor.close();
            ContentValues image = new ContentValues();
            image.put("_data", path);
            return resolver.insert(MediaStore.Files.getContentUri("external"), image);
         } else {
            int id = imageCursor.getInt(imageCursor.getColumnIndex("_id"));
            Uri uri = MediaStore.Files.getContentUri("external").buildUpon().appendPath(Integer.toString(id)).build();
            imageCursor.close();
            return uri;
         }
      }
   }

   /**
    * Builds the intent for picking a document tree, with the SHOW_ADVANCED extra set to true.
    */
   @TargetApi(21)
   public static Intent createOpenTreeIntent() {
      Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
      intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
      return intent;
   }
}
