// Stands in for the Maps SDK's CameraUpdateFactory under its obfuscated name: its delegate, set once the map is ready.
package l2;

public final class b_2 {
    public static CameraFactoryDelegate a;
}
