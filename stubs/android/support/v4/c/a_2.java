package android.support.v4.c;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Stand-in for the obfuscated DocumentFile of a newer support library, as DocumentFileUtils calls
 * it: a document inside a granted document tree, worked through DocumentsContract. a(context,
 * treeUri) opens the tree's root, a() is the document's URI, c() deletes it, b(name) finds a child,
 * a(name) makes a child directory and a(mime, name) a child file.
 */
public class a_2 {

    private final Context context;
    private final Uri uri;

    private a_2(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public static a_2 a(Context context, Uri treeUri) {
        return new a_2(context, DocumentsContract.buildDocumentUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri)));
    }

    public Uri a() {
        return uri;
    }

    public boolean c() {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }

    /** The child named name, or null when there is none or the tree can't be read. */
    public a_2 b(String name) {
        ContentResolver resolver = context.getContentResolver();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME};
        try (Cursor cursor = resolver.query(children, columns, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (name.equals(cursor.getString(1))) {
                    return new a_2(context, DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)));
                }
            }
        } catch (Exception e) {
            // an unreadable tree has no such child
        }
        return null;
    }

    public a_2 a(String name) {
        return a(DocumentsContract.Document.MIME_TYPE_DIR, name);
    }

    /** The new child, or null when the provider refuses it. */
    public a_2 a(String mimeType, String name) {
        try {
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, name);
            return created == null ? null : new a_2(context, created);
        } catch (Exception e) {
            return null;
        }
    }
}
