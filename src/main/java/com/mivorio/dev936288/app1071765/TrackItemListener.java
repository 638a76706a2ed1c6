package com.mivorio.dev936288.app1071765;

final class TrackItemListener implements MetadataFetchTask.ItemListener {
	final Audio627289 activity;
	final AudioItem item;

	TrackItemListener(Audio627289 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String uri, int code)
	{
		// Only codes -3 and -1 store the uri in lastBadUri; other codes are ignored.
		if(code == -3 || code == -1){
			activity.lastBadUri = uri;
		}
	}
}
