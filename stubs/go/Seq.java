// Stand-in for gomobile's runtime class go.Seq, which loads libgojni.so and tracks Go references.
// The Go library is itself a stand-in here (Robolectric shadows), so there is nothing to load or track.
package go;

public class Seq {
	public interface Proxy {
		int incRefnum();
	}

	public static void touch() {}

	public static void incGoRef(int refnum, Proxy p) {}

	public static void trackGoRef(int refnum, Proxy p) {}
}
