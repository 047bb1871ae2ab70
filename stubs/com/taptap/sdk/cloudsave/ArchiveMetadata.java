/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-cloudsave): what an archive says of itself.
 */
package com.taptap.sdk.cloudsave;

public final class ArchiveMetadata {
	final String name;
	final String summary;
	final String extra;
	final long playtime;

	private ArchiveMetadata(Builder builder) {
		name = builder.name;
		summary = builder.summary;
		extra = builder.extra;
		playtime = builder.playtime;
	}

	public static final class Builder {
		private String name = "";
		private String summary = "";
		private String extra = "";
		private long playtime = 0L;

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		public Builder setSummary(String summary) {
			this.summary = summary;
			return this;
		}

		public Builder setExtra(String extra) {
			this.extra = extra;
			return this;
		}

		public Builder setPlaytime(long playtime) {
			this.playtime = playtime;
			return this;
		}

		public ArchiveMetadata build() {
			return new ArchiveMetadata(this);
		}
	}
}
