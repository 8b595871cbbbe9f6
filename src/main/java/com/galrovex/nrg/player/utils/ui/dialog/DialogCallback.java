package com.galrovex.nrg.player.utils.ui.dialog;

//объект для связи между диалогом и его получателем.
//при создании диалога нужно проставить this, чтоб диалог мог вызывать методы.
public interface DialogCallback {
	/**
	 * The returned flag picks the success or failure toast in message and list dialogs.
	 */
	boolean onConfirm( String arg );

	boolean onReject( String arg );
}
