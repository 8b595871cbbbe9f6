package com.galrovex.nrg.player.service;

import com.galrovex.nrg.player.ui.InputDialog.ActionListener;

class PlaybackService$11
	implements ActionListener
{
	final PlaybackService service;
    final int offset;

	PlaybackService$11(PlaybackService service, int offset)
	{
		this.service = service;
        this.offset = offset;
	}

	@Override
	public boolean onCancel(String value)
	{
		return false;
	}

	@Override
	public boolean onSubmit(String value)
	{
		int songId = Integer.parseInt(value);
		service.sendQueueProgress(service.queueLength == 0 ? 0 : (songId + offset) * 100 / service.queueLength);
		service.notifyQueueUpdated(false);
		return false;
	}
}
