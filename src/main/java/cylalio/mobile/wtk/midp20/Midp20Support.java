package cylalio.mobile.wtk.midp20;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sounds, played through MMAPI. A sound whose player cannot be created, realized or
 * prefetched (a device without audio) is no sound: play() skips it and isPlaying() stays false,
 * so nothing ever waits on it.
 */
public final class Midp20Support {

	private Player[] players = new Player[0];
	private Player current;
	private boolean enabled = true;

	public Midp20Support() {
		}

	/**
	 * Loads one MIDI player per resource path; play() takes an index into these paths.
	 */
	public final void loadSounds(String[] paths) {

		players = new Player[paths.length];

		for ( int i = 0; i < paths.length; i++ ) {
			try {
				Player p = Manager.createPlayer(getClass().getResourceAsStream(paths[i]), "audio/midi");
				if ( p != null && p.getState() != Player.CLOSED ) {
					p.realize();
					p.prefetch();
					players[i] = p;
					}
			} catch ( Throwable t ) {
				}
			}
		}

	/**
	 * Sets the volume of every loaded sound, from 0 to 100.
	 */
	public final void setVolume(int volume) {
		for ( int i = 0; i < players.length; i++ ) {
			if ( players[i] == null ) continue;
			VolumeControl vc = (VolumeControl) players[i].getControl("VolumeControl");
			if ( vc != null ) vc.setLevel(volume);
			}
		}

	public final void setEnabled(boolean on) {
		enabled = on;
		if ( !on ) stop();
		}

	public final boolean isEnabled() {
		return enabled;
		}

	/**
	 * Starts a sound from its beginning, stopping the one playing. Does nothing while disabled.
	 */
	public final void play(int index) {

		if ( !enabled || players[index] == null ) return;

		stop();
		current = players[index];
		try { current.setMediaTime(0); } catch ( Throwable t ) { }
		try {
			current.start();
		} catch ( Throwable t ) {
			current = null;
			}
		}

	public final void stop() {
		if ( current == null ) return;
		try { current.stop(); } catch ( Throwable t ) { }
		current = null;
		}

	public final boolean isPlaying() {
		return current != null && current.getState() == Player.STARTED;
		}
	}
