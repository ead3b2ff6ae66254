package com.ixtavio.chinesemusic.fulloffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}. For an ASSET the uri is a file name relative to the
 * playlist's asset folder; for the other types it is an http(s) URL.
 */
public class AudioItem implements Parcelable
{
	/** The names are the values of the AudioNNN_track_types string arrays. */
	public enum Type
	{
		ASSET, REMOTE_FILE, LIVE_STREAM, REMOTE_LIST;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

	public String title, description, uri, artist, album, year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isRemote()
	{
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	public boolean isCacheable()
	{
		return type == Type.REMOTE_FILE;
	}

	/** Same track: same type and uri. */
	public boolean matches(AudioItem other)
	{
		return other != null && type == other.type && TextUtils.equals(uri, other.uri);
	}

	public static boolean same(AudioItem a, AudioItem b)
	{
		return a == null ? b == null : a.matches(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type == null ? null : type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			String type = in.readString();
			AudioItem item = new AudioItem(uri, title, description, type == null ? null : Type.valueOf(type));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
