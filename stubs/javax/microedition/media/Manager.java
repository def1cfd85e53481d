/*
 * Stands in for the phone's media player (JSR-135), which MicroEmulator 2.0.4 does not have: its
 * players play nothing aloud, but keep the time of the track as if they did (128 kbit/s), tell
 * their listeners, and print one line for each start, seek, end and close.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class Manager {

	private static final Timer clock = new Timer(true);

	public static Player createPlayer(String locator) throws IOException, MediaException {
		return new SilentPlayer(Connector.openInputStream(locator), locator);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		return new SilentPlayer(stream, type);
	}

	private static final class SilentPlayer implements Player {

		private final String name;
		private final long duration;
		private int state = UNREALIZED;
		// media time when last started or stopped, and when that was
		private long mediaTime;
		private long startedAt;
		private TimerTask end;
		private final Vector listeners = new Vector();

		SilentPlayer(InputStream in, String name) throws IOException {
			this.name = name;
			long length = 0;
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				length += n;
			}
			in.close();
			// microseconds at 128 kbit/s
			duration = length * 1000000 / 16000;
		}

		public synchronized void realize() {
			if (state == UNREALIZED) {
				state = REALIZED;
			}
		}

		public synchronized void prefetch() {
			realize();
			if (state == REALIZED) {
				state = PREFETCHED;
			}
		}

		public synchronized void start() {
			prefetch();
			if (state == PREFETCHED) {
				state = STARTED;
				run("start");
				tell(PlayerListener.STARTED, new Long(mediaTime));
			}
		}

		/** Runs the clock from the current media time and sets the end of media. */
		private void run(String what) {
			System.out.println("Player: " + what + " " + name + " at " + mediaTime / 1000 + " ms");
			startedAt = System.currentTimeMillis();
			if (end != null) {
				end.cancel();
			}
			end = new TimerTask() {
				public void run() {
					reachEnd();
				}
			};
			clock.schedule(end, (duration - mediaTime) / 1000);
		}

		private synchronized void reachEnd() {
			if (state == STARTED) {
				mediaTime = duration;
				state = PREFETCHED;
				System.out.println("Player: end " + name);
				tell(PlayerListener.END_OF_MEDIA, new Long(duration));
			}
		}

		public synchronized void stop() {
			if (state == STARTED) {
				mediaTime = getMediaTime();
				end.cancel();
				state = PREFETCHED;
			}
		}

		/**
		 * This does nothing in this stub, whereas in JSR-135 deallocate on a PREFETCHED player
		 * releases its resources and moves it back to REALIZED.
		 */
		public void deallocate() {
		}

		public synchronized void close() {
			if (state != CLOSED) {
				stop();
				System.out.println("Player: close " + name);
				tell(PlayerListener.CLOSED, null);
				state = CLOSED;
				listeners.removeAllElements();
			}
		}

		public synchronized long setMediaTime(long now) {
			mediaTime = Math.max(0, Math.min(now, duration));
			if (state == STARTED) {
				run("seek");
			}
			return mediaTime;
		}

		public synchronized long getMediaTime() {
			if (state != STARTED) {
				return mediaTime;
			}
			return Math.min(duration, mediaTime + (System.currentTimeMillis() - startedAt) * 1000);
		}

		public int getState() {
			return state;
		}

		public long getDuration() {
			return duration;
		}

		/**
		 * This stub always returns audio/mpeg, whatever the stream held; a real player reports the
		 * type of its content.
		 */
		public String getContentType() {
			return "audio/mpeg";
		}

		/**
		 * The count is ignored here, so a track plays once; a JSR-135 player repeats it that many
		 * times.
		 */
		public void setLoopCount(int count) {
		}

		public void addPlayerListener(PlayerListener listener) {
			listeners.addElement(listener);
		}

		public void removePlayerListener(PlayerListener listener) {
			listeners.removeElement(listener);
		}

		private void tell(String event, Object data) {
			for (int i = 0; i < listeners.size(); i++) {
				((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
			}
		}

		/**
		 * There are no controls in this stub, so a request for VolumeControl gives null where a
		 * real player may offer one.
		 */
		public Control[] getControls() {
			return new Control[0];
		}

		public Control getControl(String type) {
			return null;
		}
	}
}
