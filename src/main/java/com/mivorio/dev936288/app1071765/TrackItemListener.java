package com.mivorio.dev936288.app1071765;

final class TrackItemListener implements MetadataFetchTask.ItemListener {
	final Audio627289 activity;
	final AudioItem item;

	TrackItemListener(Audio627289 activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo itemresult)
	{
		activity.showTrackInfo(item, itemresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 store the returned text in lastBadHtml; other codes are ignored.
		if(i == -3 || i == -1){
			activity.lastBadHtml = s;
		}
	}
}
