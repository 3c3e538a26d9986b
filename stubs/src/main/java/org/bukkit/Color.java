// Stand-in for the Bukkit/Paper server API: an RGB colour.
package org.bukkit;

/**
 * Compares by identity, unlike Bukkit's component-wise equals.
 */
public final class Color {
    public static final Color AQUA = fromRGB(0, 255, 255);
    public static final Color BLACK = fromRGB(0, 0, 0);
    public static final Color LIME = fromRGB(0, 255, 0);
    public static final Color RED = fromRGB(255, 0, 0);

    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
            throw new IllegalArgumentException("Colour component out of range 0..255");
        }
        return new Color(red, green, blue);
    }
}
