/*
 * Fakes an MMAPI Player through a dynamic proxy, logs each call's name and tracks a start/stop
 * state. It is swapped into a slot of Music's private players array.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/** Test double for an MMAPI player: records its calls and keeps its state; placed into Music by reflection. */
final class RecordingPlayer implements InvocationHandler {

	final StringBuffer calls = new StringBuffer();
	/**
	 * The proxy sends every Player call to invoke on this handler.
	 */
	final Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class }, this);
	int starts, stops;
	int state = Player.PREFETCHED;
	boolean failStart;

	/**
	 * The slot must be a valid index into Music's players array.
	 */
	static RecordingPlayer install(Music music, int slot) throws Exception {
		Field f = Music.class.getDeclaredField("players");
		f.setAccessible(true);
		RecordingPlayer fake = new RecordingPlayer();
		((Player[]) f.get(music))[slot] = fake.player;
		return fake;
	}

	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		String name = m.getName();
		calls.append(name).append(' ');
		if (name.equals("start")) {
			if (failStart) {
				throw new MediaException("no device");
			}
			starts++;
			state = Player.STARTED;
		} else if (name.equals("stop")) {
			stops++;
			state = Player.PREFETCHED;
		} else if (name.equals("getState")) {
			return new Integer(state);
		}
		// Calls returning long, such as setMediaTime, get 0, because a proxy may not return null
		// for a primitive type; other calls return null.
		return m.getReturnType() == long.class ? (Object) new Long(0) : null;
	}
}
