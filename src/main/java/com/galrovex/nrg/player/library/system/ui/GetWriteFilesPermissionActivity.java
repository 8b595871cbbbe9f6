/*
 * Runs a one-shot screen that asks the user to confirm, then opens the system document-tree picker
 * and keeps lasting access to the folder they choose. onCreate shows the confirmation dialog only
 * when some app can handle the tree intent; otherwise it finishes at once. Confirming starts the
 * picker with request code 112, while rejecting or cancelling finishes with RESULT_CANCELED.
 * onActivityResult takes the persistable permission for the returned URI, records it through
 * DocumentFileUtils.addTreeUri, then hands the picker's result code back to the caller and
 * finishes.
 */
package com.galrovex.nrg.player.library.system.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.galrovex.nrg.player.NrgApplication;
import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.DocumentFileUtils;
import com.galrovex.nrg.player.utils.PackageUtils;
import com.galrovex.nrg.player.utils.activity.NrgActivity;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.MessageDialog;

public class GetWriteFilesPermissionActivity extends NrgActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a handler for the tree intent there is nothing to pick with, so the dialog is
		// skipped and the caller sees the default result.
		if(PackageUtils.canHandleIntent(this, DocumentFileUtils.createOpenTreeIntent())){
			PermissionDialogCallback callback = new PermissionDialogCallback();
			MessageDialog dialog = new MessageDialog(this);
			dialog.setYesTextResource(R.string.ok);
			dialog.setNoTextResource(R.string.cancel);
			dialog.setTitle(R.string.nrg_dialog_confirm_file_access_ttl);
			dialog.setMessageResource(R.string.nrg_dialog_confirm_file_access_msg);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			});
			dialog.setListener(callback);
			dialog.show2();
		}else{
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			// document tree picker started from the confirmation dialog
			case 112:
				if (resultCode == Activity.RESULT_OK) {
                        // Only the read and write grant bits are kept from the returned intent,
                        // because takePersistableUriPermission accepts just those two flags.
                        int modeFlags =  data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						NrgApplication.getAppContext().getContentResolver().takePersistableUriPermission(data.getData(), modeFlags);
						DocumentFileUtils.addTreeUri(data.getData());
				}
				break;
		}
		// Runs for any request code, so this screen always closes after the first result it
		// receives.
		setResult(resultCode);
		finish();
	}

	private final class PermissionDialogCallback implements DialogCallback {

		@Override
		public boolean onConfirm(String tag) {
			Intent intent = DocumentFileUtils.createOpenTreeIntent();
			startActivityForResult(intent, 112);

			return false;
		}

		@Override
		public boolean onReject(String tag) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return false;
		}
	}


}
