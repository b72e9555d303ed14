/*
 * Pairs a zone with an optional channel; an entry that has no channel is flagged as a section.
 */
package com.quabevel.lib.radio;

public class ZoneChannel {
	private Zone zone;
	private Channel channel;
	private boolean isSection = false;

	public ZoneChannel(final Zone zone) {
		setZone(zone);
		setSection(true);
	}

	/**
	 * A null channel sets the section flag, so passing null behaves like the single-argument
	 * constructor.
	 */
	public ZoneChannel(final Zone zone, final Channel channel) {
		setZone(zone);
		setChannel(channel);

		if (channel!=null) {
			setSection(false);
		}
		else {
			setSection(true);
		}
	}

	public Zone getZone() {
		return zone;
	}

	public void setZone(Zone zone) {
		this.zone = zone;
	}

	public Channel getChannel() {
		return channel;
	}

	/**
	 * This does not update isSection, so callers that change the channel must set the flag
	 * themselves.
	 */
	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public boolean isSection() {
		return isSection;
	}

	public void setSection(boolean section) {
		isSection = section;
	}
}
